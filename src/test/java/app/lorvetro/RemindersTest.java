/*
 * Drives the Reminders plugin and receiver under Robolectric. It checks the alarm type, the
 * notification that appears when the alarm fires, the single hand-back of the tapped id,
 * cancelling, and re-arming at boot. Times come from ShadowSystem, the same clock that
 * Reminders.arm compares AT against.
 */
package app.lorvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

  private final Phone phone = new Phone();
  private final ShadowAlarmManager alarms = shadowOf(phone.app.getSystemService(AlarmManager.class));

  private JSONObject call(String method, String options) throws Exception {
    return phone.call("Reminders", method, options);
  }

  private JSONObject schedule(long inMs) throws Exception {
    // inMs is added to the current time; a negative value stores a reminder that is already past.
    return call("schedule", "{\"id\":\"c1\",\"at\":" + (ShadowSystem.currentTimeMillis() + inMs)
        + ",\"title\":\"Cita\",\"text\":\"Dentista 10:30\"}");
  }

  @Test
  public void theAlarmNotifiesAndTheTapGivesTheIdOnce() throws Exception {
    // 3_600_000 ms is one hour, and advancing 61 minutes moves past the trigger time, so the alarm
    // fires.
    schedule(3_600_000L);
    assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
    assertTrue(alarms.peekNextScheduledAlarm().allowWhileIdle);
    phone.advance(Duration.ofMinutes(61));
    // 7303 is the notification id that Reminders posts under.
    Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(7303);
    assertEquals("Cita", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dentista 10:30", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    phone.tapNotification();
    // The id is available only after the tap. The second call comes back empty.
    assertEquals("c1", call("pending", "{}").getJSONObject("data").getString("id"));
    assertEquals(0, call("pending", "{}").getJSONObject("data").length());
  }

  @Test
  public void aTapThatLaunchesTheAppCountsToo() throws Exception {
    // Only ID is stored and no alarm is armed. The broadcast is sent directly, so the notification
    // is built from whatever Prefs holds when it arrives.
    Prefs.of(phone.app).edit().putString(Reminders.ID, "c2").apply();
    phone.app.sendBroadcast(new Intent(phone.app, Reminders.class));
    // pump lets the broadcast run before the tap.
    phone.pump();
    phone.tapNotification();
    assertEquals("c2", call("pending", "{}").getJSONObject("data").getString("id"));
  }

  @Test
  public void cancelRemovesTheAlarmAndBootReArmsOnlyAReminderAhead() throws Exception {
    schedule(3_600_000L);
    call("cancel", "{}");
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    schedule(3_600_000L);
    // A reboot clears the alarms.
    phone.app.getSystemService(AlarmManager.class).cancel(Reminders.alarm(phone.app));
    // Boot arms the alarm again from the AT still stored in Prefs.
    phone.boot();
    assertEquals(1, alarms.getScheduledAlarms().size());
    phone.app.getSystemService(AlarmManager.class).cancel(Reminders.alarm(phone.app));
    // A reminder one second in the past is stored but not armed, and boot does not arm it either.
    schedule(-1000L);
    phone.boot();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // A call without at is rejected, and nothing is stored.
    assertEquals("at requerido", call("schedule", "{\"id\":\"c3\"}").getJSONObject("error").getString("message"));
  }
}
