// Stand-in for an NFC tag device: holds an NDEF message, is writable or read-only, has a size, and
// is NDEF, only formatable, or neither. tag() gives the android.nfc.Tag that the reader sees, its
// service a proxy of the hidden INfcTag that reads and writes this device.
package stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

public class NfcTag {

  public final byte[] id;
  public NdefMessage message;
  public boolean ndef = true;
  public boolean formatable;
  public boolean writable = true;
  public int size = 137;

  public NfcTag(byte[] id, NdefMessage message) {
    this.id = id;
    this.message = message;
  }

  public Tag tag() {
    int tech = ndef ? TagTechnology.NDEF : formatable ? TagTechnology.NDEF_FORMATABLE : TagTechnology.NFC_A;
    Bundle extras = new Bundle();
    if (ndef) {
      extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
      extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, size);
      extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
      extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
    }
    INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
        new Class<?>[] {INfcTag.class}, (proxy, method, a) -> {
          switch (method.getName()) {
            case "isTagUpToDate": case "isPresent": case "canMakeReadOnly": return true;
            case "connect": case "reconnect": return 0;
            case "isNdef": return ndef;
            case "ndefIsWritable": return writable;
            case "ndefRead": return message;
            case "getMaxTransceiveLength": return 253;
            // Any message is stored, even one longer than size, where a real tag has no room for
            // it and the write fails.
            case "ndefWrite":
              if (!writable) return -1;
              message = (NdefMessage) a[1];
              return 0;
            case "ndefMakeReadOnly":
              writable = false;
              return 0;
            case "formatNdef":
              if (!formatable) return -1;
              ndef = true;
              formatable = false;
              return 0;
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
    Tag t = new Tag(id, new int[] {tech}, new Bundle[] {extras}, 1, 0L, service);
    // Robolectric's connect() only flips a flag: the tag itself is marked connected here.
    t.setConnectedTechnology(tech);
    return t;
  }
}
