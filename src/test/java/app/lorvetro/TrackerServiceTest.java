/*
 * Tests TrackerService end to end through the Tracker plugin under Robolectric. Phone supplies
 * location permission, fixes, the clock, wake-lock state and boot, and ApiServer records each
 * uploaded ping in kept. The tests cover one capture per interval, waiting when a capture is not
 * yet due, errors kept in lastError, the work window, live mode's upload rate, leaving the site,
 * and failures when starting in the foreground.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

import stubs.ApiServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

  /**
   * tenOClock replaces the default time zone, so the original is saved here and restored in
   * tearDown.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Phone phone;
  private ApiServer api;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    phone = new Phone();
    api = new ApiServer(0, "tok");
    prefs = Prefs.of(phone.app);
  }

  @After
  public void tearDown() {
    api.http.stop(0);
    TimeZone.setDefault(zone);
  }

  private void start(String options) throws Exception {
    assertTrue(phone.call("Tracker", "start", "{\"apiUrl\":\"http://127.0.0.1:" + api.http.getAddress().getPort()
        + "\",\"token\":\"tok\"" + options + "}").getBoolean("success"));
  }

  // Milliseconds from now to the service's next wake.
  private long nextAlarm() {
    // The trigger time is measured against elapsedRealtime, so the service's alarm is read on the
    // elapsed clock.
    return shadowOf(phone.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime
        - SystemClock.elapsedRealtime();
  }

  // Makes the local time 10:00 today by the zone's offset; returns today's ISO day (1 = Monday).
  private static int tenOClock() {
    // ofDay is the number of ms since UTC midnight. An offset of 10 h minus ofDay makes local time
    // exactly 10:00. For example, at 07:30 UTC ofDay is 27,000,000 and the offset is 9,000,000
    // (2.5 h). At 22:00 UTC the offset is -12 h, so the local date stays the UTC date.
    long ofDay = Math.floorMod(new Date().getTime(), 86_400_000L);
    TimeZone.setDefault(new SimpleTimeZone((int) (10 * 3_600_000L - ofDay), "10:00"));
    // Calendar counts Sunday as 1 and Saturday as 7. (d + 5) % 7 + 1 maps Monday (2) to 1 and
    // Sunday (1) to 7.
    return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
  }

  // Waits for the capture to end: it releases its wake lock last.
  private void captured() {
    assertTrue(phone.until(() -> !phone.awake(), 5000));
  }

  @Test
  public void aDueStartTakesOneFixQueuesUploadsAndWakesAnIntervalLater() throws Exception {
    phone.allowLocation();
    // A capacity of 85 is expected in the ping as a battery fraction of 0.85.
    shadowOf(phone.app.getSystemService(BatteryManager.class))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
    start(",\"intervalMin\":15");
    phone.fix(19.4326, -99.1332, 12);
    assertTrue(phone.until(() -> api.kept.size() == 1, 5000));
    JSONObject ping = new JSONObject(api.kept.get(0));
    // The timestamp is ISO 8601 in UTC with milliseconds.
    assertTrue(ping.getString("ts"), ping.getString("ts").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    assertEquals(19.4326, ping.getDouble("lat"), 1e-9);
    assertEquals(-99.1332, ping.getDouble("lng"), 1e-9);
    assertEquals(12, ping.getDouble("accuracy"), 0);
    assertEquals(0.85, ping.getDouble("battery"), 1e-9);
    assertEquals("gps", ping.getString("source"));
    // After the capture, the next wake is exactly one interval away.
    assertEquals(15 * 60_000L, nextAlarm());
  }

  @Test
  public void aStartThatIsNotDueWakesWhenItIs() throws Exception {
    phone.allowLocation();
    long last = ShadowSystem.currentTimeMillis() - 10 * 60_000L;
    prefs.edit().putLong("lastCaptureAt", last).apply();
    start(",\"intervalMin\":15");
    // The last capture was 10 minutes ago with a 15-minute interval, so the service sleeps the
    // remaining 5 minutes and takes no fix.
    assertEquals(5 * 60_000L, nextAlarm(), 1000);
    assertEquals(last, prefs.getLong("lastCaptureAt", 0));
  }

  @Test
  public void noPermissionOrNoFixIsKeptAsLastError() throws Exception {
    start("");
    assertEquals("sin permiso de ubicación", prefs.getString("lastError", null));
    // Without permission, no capture time is recorded.
    assertFalse(prefs.contains("lastCaptureAt"));
    phone.allowLocation();
    TrackerService.start(phone.app);
    // 31 seconds without a fix is long enough for the service to give up. The attempt still sets
    // lastCaptureAt.
    phone.advance(Duration.ofSeconds(31));
    assertTrue(phone.until(() -> "sin señal de ubicación".equals(prefs.getString("lastError", null)), 5000));
    assertTrue(prefs.contains("lastCaptureAt"));
  }

  @Test
  public void outsideTheWorkWindowItSleepsUntilTheWindowOpens() throws Exception {
    // today % 7 + 1 gives tomorrow, wrapping Sunday (7) to Monday (1).
    int today = tenOClock(), tomorrow = today % 7 + 1;
    phone.allowLocation();
    start(",\"winDays\":\"" + today + "\",\"winStart\":660,\"winEnd\":720");
    // The window runs from minute 660 to minute 720 (11:00 to 12:00), so at 10:00 the service
    // sleeps one hour and captures nothing.
    assertEquals(3_600_000L, nextAlarm(), 1000);
    assertFalse(prefs.contains("lastCaptureAt"));
    prefs.edit().putString("winDays", "" + tomorrow).putInt("winStart", 480).apply();
    // From 10:00 today to 08:00 (minute 480) tomorrow is 22 hours.
    assertEquals(22 * 3_600_000L, Prefs.msUntilWindow(phone.app), 1000);
    prefs.edit().putString("winDays", "" + today).putInt("winStart", 540).apply();
    // With the start at 09:00 and the end still at 12:00, 10:00 falls inside the window, so there
    // is no wait.
    assertEquals(0, Prefs.msUntilWindow(phone.app));
    prefs.edit().remove("winDays").apply();
    // With no winDays there is no window, so the wait is zero.
    assertEquals(0, Prefs.msUntilWindow(phone.app));
  }

  @Test
  public void liveModeQueuesEachFixAndUploadsAtMostEvery10s() throws Exception {
    phone.allowLocation();
    // A fresh lastCaptureAt makes the start not due, so the fixes below come only from live mode.
    prefs.edit().putLong("lastCaptureAt", ShadowSystem.currentTimeMillis()).apply();
    start(",\"live\":true");
    phone.fix(19.4326, -99.1332, 10);
    assertTrue(phone.until(() -> api.kept.size() == 1 && PingStore.get(phone.app).count() == 0, 5000));
    // Six seconds after the first upload, the second fix is queued but not sent.
    phone.advance(Duration.ofSeconds(6));
    phone.fix(19.4336, -99.1332, 10);
    assertFalse(phone.until(() -> api.kept.size() > 1, 500));
    assertEquals(1, PingStore.get(phone.app).count());
    phone.advance(Duration.ofSeconds(5));
    phone.fix(19.4346, -99.1332, 10);
    // At 11 seconds, past the 10-second gap, the third fix's upload sends both queued pings.
    assertTrue(phone.until(() -> api.kept.size() == 3, 5000));
  }

  @Test
  public void leavingTheSiteChecksOutAtTheLastFixInside() throws Exception {
    phone.allowLocation();
    start("");
    assertTrue(phone.call("Tracker", "setSite", "{\"lat\":19.4326,\"lng\":-99.1332,\"name\":\"Oficina\"}").getBoolean("success"));
    phone.fix(19.4326, -99.1332, 20);
    captured();
    // The first fix, at the site's centre, records the time it was inside.
    assertTrue(prefs.contains("lastInside"));
    long inside = prefs.getLong("lastInside", 0);
    // 190 m out with 30 m accuracy is between inside (180 m) and outside (200 m); 1 km at 200 m is too vague.
    for (double[] fix : new double[][] {{19.43431, 30}, {19.4416, 200}}) {
      phone.advance(Duration.ofMinutes(30));
      phone.fix(fix[0], -99.1332, (float) fix[1]);
      captured();
      // Each uncertain fix is still uploaded, but it does not move lastInside or pause tracking.
      assertEquals(fix[1] == 30 ? 2 : 3, api.kept.size());
      assertEquals(inside, prefs.getLong("lastInside", 0));
      assertFalse(prefs.getBoolean("paused", false));
    }
    phone.advance(Duration.ofMinutes(30));
    // A fix 1 km away with 10 m accuracy is clearly outside. This pauses tracking, clears the site
    // and posts notification 7302.
    phone.fix(19.4416, -99.1332, 10);
    captured();
    assertTrue(prefs.getBoolean("paused", false));
    assertFalse(prefs.contains("geoLat"));
    Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(7302);
    assertEquals("Saliste de Oficina sin checar salida", n.extras.getString(Notification.EXTRA_TITLE));
    // The checkout time is the last inside fix, formatted as HH:mm in the default zone.
    assertEquals("Tu salida se registra a las " + new SimpleDateFormat("HH:mm").format(new Date(inside)) + ".",
        n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void aFixThatComesAfterTrackingStopsIsStillSent() throws Exception {
    phone.allowLocation();
    start("");
    // A fix that arrives after stop is still uploaded.
    phone.call("Tracker", "stop", "{}");
    phone.fix(19.4326, -99.1332, 12);
    assertTrue(phone.until(() -> api.kept.size() == 1, 5000));
  }

  @Test
  public void withoutARunItStopsAndAFailedForegroundIsKept() {
    ServiceController<TrackerService> c = Robolectric.buildService(TrackerService.class).create();
    // With nothing to run, the service stops itself and leaves the foreground.
    c.startCommand(0, 1);
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    assertTrue(shadowOf(c.get()).isForegroundStopped());
    c = Robolectric.buildService(TrackerService.class).create();
    shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("no permitido"));
    c.startCommand(0, 1);
    // The failure is kept in lastError with the prefix "servicio: ".
    assertEquals("servicio: no permitido", prefs.getString("lastError", null));
  }

  @Test
  public void bootResumesTrackingAndKeepsAFailureToStart() throws Exception {
    // An API URL and token are stored and paused is not set, so boot resumes tracking with the
    // default 30-minute interval.
    prefs.edit().putString("apiUrl", "http://127.0.0.1:9").putString("token", "tok").apply();
    phone.boot();
    assertEquals(30 * 60_000L, nextAlarm());
    // This wrapper makes startForegroundService throw, so the receiver's failure can be checked.
    new BootReceiver().onReceive(new ContextWrapper(phone.app) {
      @Override
      public ComponentName startForegroundService(Intent service) {
        throw new IllegalStateException("no permitido");
      }
    }, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // A failure at boot is kept with the prefix "arranque: ".
    assertEquals("arranque: no permitido", prefs.getString("lastError", null));
  }
}
