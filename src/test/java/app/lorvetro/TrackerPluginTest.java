/*
 * Tests the Tracker plugin's calls under Robolectric. Each test gets a fresh Phone, an ApiServer
 * on a free local port that accepts the token "tok", and the raw Prefs, so tests can seed keys and
 * inspect what the plugin wrote.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class TrackerPluginTest {

  private Phone phone;
  private ApiServer api;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    phone = new Phone();
    // Port 0 lets the system choose a free port. apiUrl reads the chosen port back.
    api = new ApiServer(0, "tok");
    prefs = Prefs.of(phone.app);
  }

  @After
  public void tearDown() {
    // The server is stopped with no delay after each test.
    api.http.stop(0);
  }

  private String apiUrl() {
    return "http://127.0.0.1:" + api.http.getAddress().getPort();
  }

  private JSONObject data(String method, String options) throws Exception {
    JSONObject r = phone.call("Tracker", method, options);
    // The whole reply is the assertion message, so a failure shows what came back. optJSONObject
    // returns null when there is no data.
    assertTrue(r.toString(), r.getBoolean("success"));
    return r.optJSONObject("data");
  }

  @Test
  public void startStoresTheOptionsAndRunsTheService() throws Exception {
    // paused and needsLogin are seeded as true to show that start clears both.
    prefs.edit().putBoolean("paused", true).putBoolean("needsLogin", true).apply();
    JSONObject s = data("start", "{\"apiUrl\":\"" + apiUrl() + "\",\"token\":\"tok\",\"intervalMin\":15,"
        + "\"live\":false,\"winDays\":\"1234567\",\"winStart\":0,\"winEnd\":1440}");
    assertTrue(s.getBoolean("running"));
    assertFalse(s.getBoolean("paused"));
    assertFalse(s.getBoolean("needsLogin"));
    assertEquals(15, s.getInt("intervalMin"));
    assertEquals("1234567", prefs.getString("winDays", null));
    assertEquals(1440, prefs.getInt("winEnd", 0));
    assertTrue(prefs.getLong("tokenAt", 0) > 0);
    // The service ran: it set its next wake.
    assertFalse(shadowOf(phone.app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
  }

  @Test
  public void stopPausesAndTheServiceCancelsItsAlarm() throws Exception {
    data("start", "{\"apiUrl\":\"" + apiUrl() + "\",\"token\":\"tok\"}");
    JSONObject s = data("stop", "{}");
    assertTrue(s.getBoolean("paused"));
    assertFalse(s.getBoolean("running"));
    assertTrue(shadowOf(phone.app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
  }

  @Test
  public void setSiteAndClearSite() throws Exception {
    prefs.edit().putLong("lastInside", 5).apply();
    // No radius is given, so the 150 default is expected.
    data("setSite", "{\"lat\":19.5,\"lng\":-99,\"name\":\"Oficina\"}");
    // 19.5 and -99 are exact as floats, so a delta of 0 is enough.
    assertEquals(19.5f, prefs.getFloat("geoLat", 0), 0);
    assertEquals(-99f, prefs.getFloat("geoLng", 0), 0);
    assertEquals(150f, prefs.getFloat("geoR", 0), 0);
    assertTrue(prefs.getLong("geoSince", 0) > 0);
    assertFalse(prefs.contains("lastInside"));
    assertEquals("Oficina", data("status", "{}").getString("site"));
    data("clearSite", "{}");
    assertFalse(prefs.contains("geoLat") || prefs.contains("geoName") || prefs.contains("geoR"));
    // After clearSite, status leaves out the site field entirely.
    assertFalse(data("status", "{}").has("site"));
    assertEquals("lat y lng requeridos",
        phone.call("Tracker", "setSite", "{\"lat\":1}").getJSONObject("error").getString("message"));
  }

  @Test
  public void flushUploadsTheQueueToTheApi() throws Exception {
    prefs.edit().putString("apiUrl", apiUrl()).putString("token", "tok")
        .putLong("tokenAt", System.currentTimeMillis()).apply();
    PingStore.get(phone.app).add("a", "2026-01-01T00:00:00.000Z", 19.4, -99.1, 5f, 0.5, "gps");
    // The second ping has null accuracy and battery, to show the queue and upload accept them.
    PingStore.get(phone.app).add("b", "2026-01-01T00:01:00.000Z", 19.4, -99.1, null, null, "gps");
    assertEquals(2, data("status", "{}").getInt("pending"));
    JSONObject r = data("flush", "{}");
    assertEquals(0, r.getInt("pending"));
    // A null lastError is left out of the reply, so the key is absent.
    assertFalse(r.has("lastError"));
    assertEquals(2, api.kept.size());
  }
}
