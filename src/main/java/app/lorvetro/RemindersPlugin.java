/*
 * Exposes the single reminder to JS as the Capacitor plugin "Reminders". schedule writes the
 * reminder into Prefs, then asks Reminders to arm it. cancel erases the keys and the alarm.
 * pending hands back the id that a notification tap left behind.
 */
package app.lorvetro;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Reminders")
public class RemindersPlugin extends Plugin {

  @PluginMethod
  public void schedule(PluginCall call) {
    Long at = call.getLong("at");
    // Only at is required. A missing id, title or text is stored as null, which removes that key,
    // so the notification later uses its "Cita" title default.
    if (at == null) { call.reject("at requerido"); return; }
    // apply updates the in-memory preferences at once, so the arm call on the next line already
    // reads the new AT. A time in the past is still stored and the call still resolves, but no
    // alarm is set.
    Prefs.of(getContext()).edit()
        .putLong(Reminders.AT, at)
        .putString(Reminders.ID, call.getString("id"))
        .putString(Reminders.TITLE, call.getString("title"))
        .putString(Reminders.TEXT, call.getString("text"))
        .apply();
    Reminders.arm(getContext());
    call.resolve();
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    Context ctx = getContext();
    Prefs.of(ctx).edit().remove(Reminders.AT).remove(Reminders.ID)
        .remove(Reminders.TITLE).remove(Reminders.TEXT).apply();
    ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(Reminders.alarm(ctx));
    call.resolve();
  }

  // Id del recordatorio cuya notificación abrió la app, una sola vez; {} si no hay.
  @PluginMethod
  public void pending(PluginCall call) {
    SharedPreferences p = Prefs.of(getContext());
    JSObject r = new JSObject();
    r.put("id", p.getString(Reminders.PENDING, null));
    // Removing the key is what makes the id come back only once: a second call resolves with an
    // empty object.
    p.edit().remove(Reminders.PENDING).apply();
    call.resolve(r);
  }
}
