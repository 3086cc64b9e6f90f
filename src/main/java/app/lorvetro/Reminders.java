/*
 * Keeps one reminder in Prefs under AT, ID, TITLE and TEXT, and shows it as a notification when
 * its time comes. arm reads AT and sets a wake-up alarm whose PendingIntent, built by alarm(),
 * broadcasts back to this receiver. onReceive then posts a high-priority notification. Tapping it
 * starts MainActivity with ACTION_OPEN and the stored id. setPending, given the activity's intent,
 * copies that id into PENDING for the JS side to collect. The reminder must be saved before arm is
 * called, because arm reads only what Prefs holds.
 */
package app.lorvetro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

// Recordatorio de cita: uno solo, guardado en Prefs; la alarma lo notifica y el toque abre la app.
public class Reminders extends BroadcastReceiver {

  static final String AT = "reminderAt"; // epoch ms
  static final String ID = "reminderId";
  static final String TITLE = "reminderTitle";
  static final String TEXT = "reminderText";
  static final String PENDING = "reminderPending"; // id del recordatorio que abrió la app
  static final String ACTION_OPEN = "app.lorvetro.REMINDER";

  private static final String CHANNEL = "citas";
  /**
   * A fixed id means each new reminder's notification replaces the one before instead of stacking.
   */
  private static final int NOTIF_ID = 7303;

  // Arma la alarma del recordatorio guardado, si todavía está por venir.
  static void arm(Context ctx) {
    long at = Prefs.of(ctx).getLong(AT, 0);
    // A missing AT reads as 0, which is always in the past, so with no reminder stored nothing is
    // armed. A reminder whose time has passed is skipped the same way.
    if (at <= System.currentTimeMillis()) return;
    ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
        .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(ctx));
  }

  // The same request code and intent give the same PendingIntent, so re-arming replaces it.
  static PendingIntent alarm(Context ctx) {
    // RemindersPlugin.cancel relies on this call giving back an equal PendingIntent, so the
    // request code and intent here must stay as they are. Code 3 does not clash with the activity
    // PendingIntent in onReceive, because broadcast and activity PendingIntents are kept apart.
    return PendingIntent.getBroadcast(ctx, 3, new Intent(ctx, Reminders.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // Keeps the id of the reminder whose notification opened the app; other intents are ignored.
  static void setPending(Context ctx, Intent intent) {
    if (intent == null || !ACTION_OPEN.equals(intent.getAction())) return;
    // If the intent has no ID extra, putString with null removes PENDING rather than storing an
    // empty value.
    Prefs.of(ctx).edit().putString(PENDING, intent.getStringExtra(ID)).apply();
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    SharedPreferences p = Prefs.of(ctx);
    NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
    // Channels exist only from Android O. Creating the same channel id again on every alarm keeps
    // the settings the existing channel already has.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mgr.createNotificationChannel(new NotificationChannel(
          CHANNEL, "Citas", NotificationManager.IMPORTANCE_HIGH));
    }
    // The id is read when the alarm fires, not when it was armed, so the tap reports whatever
    // reminder is stored at that moment.
    Intent open = new Intent(ctx, MainActivity.class).setAction(ACTION_OPEN)
        .putExtra(ID, p.getString(ID, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The title falls back to "Cita" when TITLE is absent. A null TEXT leaves the notification
    // with no body line.
    Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_popup_reminder)
        .setContentTitle(p.getString(TITLE, "Cita"))
        .setContentText(p.getString(TEXT, null))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(ctx, 3, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
        .build();
    // A SecurityException from notify is dropped, so no notification appears but the receiver
    // still returns normally.
    try {
      mgr.notify(NOTIF_ID, n);
    } catch (SecurityException ignored) {
    }
  }
}
