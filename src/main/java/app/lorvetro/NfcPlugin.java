/*
 * Lets JavaScript read and write NFC tags through a Capacitor plugin named Nfc. A tag that
 * launched or re-opened the activity becomes a uid and URL object, which is either emitted as a
 * "tag" event or kept for pending. scan and write enable reader mode and keep one call open in
 * current until onTag resolves or rejects it, or until cancel or a newer operation rejects it.
 * done, the failure path and cancel turn reader mode off. The fields current, op, writeUrl and
 * writeLock change only under the instance lock.
 */
package app.lorvetro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Nfc")
public class NfcPlugin extends Plugin {

  /**
   * The one scan or write call still waiting for a tag; while it is null, onTag ignores every tag.
   */
  private PluginCall current;
  private String op;
  private String writeUrl;
  private boolean writeLock;
  // La app se lanzó al acercar una etiqueta: el intent trae el tag antes de que el JS escuche.
  // Lo guardamos y el JS lo lee vía pending().
  private JSObject launchTag;

  private NfcAdapter adapter() {
    return NfcAdapter.getDefaultAdapter(getContext());
  }

  @Override
  public void load() {
    Activity a = getActivity();
    if (a != null && handleIntent(a.getIntent(), true)) {
      a.setIntent(new Intent(a, a.getClass())); // consumir el tag del intent
    }
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    handleIntent(intent, false);
  }

  // Devuelve true si el intent traía una etiqueta NDEF.
  private boolean handleIntent(Intent intent, boolean fromLaunch) {
    if (intent == null || !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) return false;
    Tag tag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class)
        : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    String url = intent.getDataString();
    // The intent's data URI wins; otherwise the first URI record found across the attached NDEF
    // messages is used, or null if there is none.
    if (url == null) url = urlFrom(intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
    JSObject data = obj(tag, url);
    // At launch the tag is always stored; later it is emitted only when JavaScript has a tag
    // listener. A stored tag replaces any earlier unread one.
    if (fromLaunch || !hasListeners("tag")) launchTag = data;
    else notifyListeners("tag", data);
    return true;
  }

  @PluginMethod
  public void status(PluginCall call) {
    NfcAdapter a = adapter();
    JSObject r = new JSObject();
    r.put("supported", a != null);
    r.put("enabled", a != null && a.isEnabled());
    call.resolve(r);
  }

  // Etiqueta con la que se lanzó la app (si la hay). Consume el dato para no re-disparar.
  @PluginMethod
  public void pending(PluginCall call) {
    JSObject d = launchTag != null ? launchTag : new JSObject();
    launchTag = null;
    call.resolve(d);
  }

  @PluginMethod
  public void openSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { getContext().startActivity(i); }
    catch (Exception e) { getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    call.resolve();
  }

  @PluginMethod
  public synchronized void scan(PluginCall call) { begin(call, "scan"); }

  @PluginMethod
  public synchronized void write(PluginCall call) {
    writeUrl = call.getString("url");
    writeLock = Boolean.TRUE.equals(call.getBoolean("lock", true));
    if (writeUrl == null || !writeUrl.startsWith("https://")) { call.reject("url inválida"); return; }
    begin(call, "write");
  }

  @PluginMethod
  public synchronized void cancel(PluginCall call) {
    finish();
    if (current != null) { current.setKeepAlive(false); current.reject("cancelled"); current = null; }
    call.resolve();
  }

  private void begin(PluginCall call, String operation) {
    NfcAdapter a = adapter();
    if (a == null) { call.reject("NFC no disponible en este teléfono"); return; }
    if (!a.isEnabled()) { call.reject("NFC apagado"); return; }
    // A newer scan or write supersedes the open call, which is rejected with "cancelled" so it
    // does not hang.
    if (current != null) { current.setKeepAlive(false); current.reject("cancelled"); }
    current = call;
    op = operation;
    // Keep-alive keeps the call usable after this method returns, until done, the failure path or
    // cancel ends it.
    call.setKeepAlive(true);
    Bundle opts = new Bundle();
    opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
    // Reader mode is enabled on the UI thread with onTag as the callback, for NFC-A, -B, -F and -V
    // tags, with tag presence checked every 250 ms.
    getActivity().runOnUiThread(() -> a.enableReaderMode(getActivity(), this::onTag,
        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, opts));
  }

  private void finish() {
    NfcAdapter a = adapter();
    Activity act = getActivity();
    if (a != null && act != null) {
      act.runOnUiThread(() -> { try { a.disableReaderMode(act); } catch (Exception ignored) {} });
    }
  }

  private synchronized void onTag(Tag tag) {
    // Se ejecuta en un hilo binder: ninguna excepción puede salir de acá. Está sincronizado con
    // scan, write y cancel, que cambian la operación en curso.
    PluginCall call = current;
    if (call == null) return;
    try {
      if ("scan".equals(op)) {
        String url = null;
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
          // The message cached at discovery is used first; the tag is connected only when none was
          // cached, and it is closed afterwards even on error.
          NdefMessage msg = ndef.getCachedNdefMessage();
          if (msg == null) {
            try { ndef.connect(); msg = ndef.getNdefMessage(); }
            finally { try { ndef.close(); } catch (Exception ignored) {} }
          }
          url = urlFrom(msg);
        }
        // A tag with no NDEF support or no URI record still resolves, with url null.
        done(call, obj(tag, url));
        return;
      }

      // Escritura: registro URI más registro de aplicación con el paquete de esta app.
      NdefMessage msg = new NdefMessage(new NdefRecord[] {
          NdefRecord.createUri(writeUrl),
          NdefRecord.createApplicationRecord(getContext().getPackageName())
      });
      boolean locked = true;
      Ndef ndef = Ndef.get(tag);
      if (ndef != null) {
        ndef.connect();
        try {
          if (!ndef.isWritable()) throw new Exception("read-only");
          if (ndef.getMaxSize() < msg.getByteArrayLength()) throw new Exception("capacity");
          ndef.writeNdefMessage(msg);
          // Locking is attempted only when it was requested and the tag supports it; the reported
          // value is makeReadOnly's own result, otherwise false.
          locked = writeLock && ndef.canMakeReadOnly() ? ndef.makeReadOnly() : false;
        } finally { try { ndef.close(); } catch (Exception ignored) {} }
      } else {
        // A tag without NDEF support is formatted with the message if it can be formatted;
        // otherwise the write fails with "not compatible".
        NdefFormatable fmt = NdefFormatable.get(tag);
        if (fmt == null) throw new Exception("not compatible");
        fmt.connect();
        try {
          if (writeLock) fmt.formatReadOnly(msg);
          else { fmt.format(msg); locked = false; }
        } finally { try { fmt.close(); } catch (Exception ignored) {} }
      }
      JSObject r = new JSObject();
      r.put("uid", hex(tag.getId()));
      r.put("locked", locked);
      done(call, r);
    } catch (Exception e) {
      // Any failure, including "read-only" or "capacity" above, clears the open call, turns reader
      // mode off and rejects with the exception message, or with "error" when there is none.
      current = null;
      finish();
      call.setKeepAlive(false);
      call.reject(e.getMessage() == null ? "error" : e.getMessage());
    }
  }

  private void done(PluginCall call, JSObject result) {
    current = null;
    finish();
    call.setKeepAlive(false);
    call.resolve(result);
  }

  private static String urlFrom(Parcelable[] msgs) {
    if (msgs == null) return null;
    for (Parcelable p : msgs) {
      String u = urlFrom((NdefMessage) p);
      if (u != null) return u;
    }
    return null;
  }

  private static String urlFrom(NdefMessage msg) {
    if (msg == null) return null;
    for (NdefRecord r : msg.getRecords()) {
      Uri u = r.toUri();
      // Records that do not convert to a URI are skipped; the first one that does is returned.
      if (u != null) return u.toString();
    }
    return null;
  }

  private static JSObject obj(Tag tag, String url) {
    JSObject r = new JSObject();
    r.put("uid", tag != null ? hex(tag.getId()) : null);
    r.put("url", url);
    return r;
  }

  private static String hex(byte[] b) {
    if (b == null || b.length == 0) return null;
    StringBuilder s = new StringBuilder();
    // Each byte becomes two uppercase hex digits, read as unsigned, so an id of 0x04, 0xA1 gives
    // "04A1"; a null or empty id gives null.
    for (byte x : b) s.append(String.format("%02X", x));
    return s.toString();
  }
}
