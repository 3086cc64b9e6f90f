/*
 * Tests the Nfc plugin against Robolectric's NFC adapter and NfcTag objects made by Phone. call
 * waits for a reply. post only sends, and phone.reply later collects the answer by id. phone.touch
 * presents a tag to the reader. The tests cover status, scan, write with and without locking,
 * cancel, tags that launched the app, and opening settings.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.NfcTag;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {

  private final Phone phone = new Phone();
  /**
   * This shadow of the app's default adapter is what the tests switch off, remove and ask whether
   * reader mode is on.
   */
  private final ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(phone.app));

  private JSONObject call(String method, String options) throws Exception {
    return phone.call("Nfc", method, options);
  }

  // The reply once the tag is at the reader; reader mode is off after it.
  private JSONObject touch(String method, String options, NfcTag tag) throws Exception {
    String id = phone.post("Nfc", method, options);
    // Waiting for reader mode means the tag is presented only once the plugin is listening for it.
    phone.until(() -> adapter.isInReaderMode(), 5000);
    phone.touch(tag);
    JSONObject r = phone.reply(id);
    // Each scan or write turns reader mode off again after it answers.
    assertFalse(adapter.isInReaderMode());
    return r;
  }

  private static String error(JSONObject r) throws Exception {
    return r.getJSONObject("error").getString("message");
  }

  @Test
  public void statusFollowsTheAdapter() throws Exception {
    assertTrue(call("status", "{}").getJSONObject("data").getBoolean("enabled"));
    adapter.setEnabled(false);
    JSONObject off = call("status", "{}").getJSONObject("data");
    assertTrue(off.getBoolean("supported"));
    assertFalse(off.getBoolean("enabled"));
    // With the adapter off, scan is rejected at once, with no tag needed.
    assertEquals("NFC apagado", error(call("scan", "{}")));
    // With no NFC hardware, status reports unsupported and write is refused before any tag is
    // read.
    ShadowNfcAdapter.setNfcHardwareExists(false);
    assertFalse(call("status", "{}").getJSONObject("data").getBoolean("supported"));
    assertEquals("NFC no disponible en este teléfono", error(call("write", "{\"url\":\"https://a.b\"}")));
  }

  @Test
  public void scanGivesTheUidAndUrlAndASecondScanCancelsTheFirst() throws Exception {
    // Two scans are posted back to back. The first is rejected with "cancelled", and only the
    // second receives the tag.
    String first = phone.post("Nfc", "scan", "{}"), second = phone.post("Nfc", "scan", "{}");
    assertEquals("cancelled", error(phone.reply(first)));
    phone.touch(phone.tag("04a1ff", "https://lorvetro.app/t/1"));
    JSONObject r = phone.reply(second);
    // The uid comes back in upper case: "04a1ff" is reported as "04A1FF".
    assertEquals("04A1FF", r.getJSONObject("data").getString("uid"));
    assertEquals("https://lorvetro.app/t/1", r.getJSONObject("data").getString("url"));
    NfcTag blank = phone.tag("02", null);
    blank.ndef = false;
    // A tag without NDEF still gives its uid, but the reply has no url key.
    assertFalse(touch("scan", "{}", blank).getJSONObject("data").has("url"));
  }

  @Test
  public void writeWritesTheUrlAndTheAppRecordThenLocks() throws Exception {
    NfcTag tag = phone.tag("01", null);
    JSONObject r = touch("write", "{\"url\":\"https://lorvetro.app/t/9\"}", tag).getJSONObject("data");
    // With no lock option the tag is locked, leaving it read-only.
    assertTrue(r.getBoolean("locked"));
    assertFalse(tag.writable);
    NdefRecord[] records = tag.message.getRecords();
    assertEquals("https://lorvetro.app/t/9", records[0].toUri().toString());
    // The first record holds the URL and the second is the app record for the package.
    assertEquals(NdefRecord.createApplicationRecord("app.lorvetro"), records[1]);
    NfcTag open = phone.tag("02", null);
    // lock false leaves the tag writable.
    assertFalse(touch("write", "{\"url\":\"https://a.b\",\"lock\":false}", open).getJSONObject("data").getBoolean("locked"));
    assertTrue(open.writable);
    NfcTag formatable = phone.tag("03", null);
    formatable.ndef = false;
    formatable.formatable = true;
    assertTrue(touch("write", "{\"url\":\"https://a.b\"}", formatable).getJSONObject("data").getBoolean("locked"));
    // A formatable tag without NDEF is formatted to NDEF and locked.
    assertTrue(formatable.ndef && !formatable.writable);
  }

  @Test
  public void writeRefusesTagsAndUrlsItCannotUse() throws Exception {
    NfcTag readOnly = phone.tag("01", null), small = phone.tag("02", null), other = phone.tag("03", null);
    readOnly.writable = false;
    small.size = 10;
    other.ndef = false;
    assertEquals("read-only", error(touch("write", "{\"url\":\"https://a.b\"}", readOnly)));
    assertEquals("capacity", error(touch("write", "{\"url\":\"https://a.b\"}", small)));
    assertEquals("not compatible", error(touch("write", "{\"url\":\"https://a.b\"}", other)));
    // An http URL is refused before any tag is needed, while the https URLs above are accepted.
    assertEquals("url inválida", error(call("write", "{\"url\":\"http://a.b\"}")));
  }

  @Test
  public void cancelRejectsThePendingScan() throws Exception {
    String scan = phone.post("Nfc", "scan", "{}");
    assertTrue(phone.until(() -> adapter.isInReaderMode(), 5000));
    // cancel resolves successfully, and the scan that was waiting is rejected with "cancelled".
    assertTrue(call("cancel", "{}").getBoolean("success"));
    assertEquals("cancelled", error(phone.reply(scan)));
    assertFalse(adapter.isInReaderMode());
  }

  @Test
  public void aLaunchTagIsPendingOnceAndALaterOneIsAnEvent() throws Exception {
    // ndefDiscovered delivers the tag as if it had launched the app. The plugin keeps it until
    // pending is called, and only once.
    phone.ndefDiscovered(phone.tag("0A", "https://lorvetro.app/t/2"));
    JSONObject pending = call("pending", "{}").getJSONObject("data");
    assertEquals("0A", pending.getString("uid"));
    assertEquals("https://lorvetro.app/t/2", pending.getString("url"));
    // The second pending call returns an empty object.
    assertEquals(0, call("pending", "{}").getJSONObject("data").length());
    String listener = phone.post("Nfc", "addListener", "{\"eventName\":\"tag\"}");
    call("status", "{}"); // calls run in order: the listener is added
    phone.ndefDiscovered(phone.tag("0B", "https://lorvetro.app/t/3"));
    // Once a listener is in place, a new tag goes to the listener as an event instead of being
    // kept as pending.
    assertEquals("0B", phone.reply(listener).getJSONObject("data").getString("uid"));
  }

  @Test
  public void openSettingsStartsTheNfcSettings() throws Exception {
    call("openSettings", "{}");
    // openSettings starts the system NFC settings screen.
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
  }
}
