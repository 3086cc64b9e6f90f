package app.lorvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Al encenderse el teléfono: rearmar el recordatorio de cita y, si el rastreo estaba activo, reanudarlo.
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Reminders are re-armed even when tracking is paused or there is no session, and a failure
    // here must not block the tracker start below.
    try { Reminders.arm(ctx); } catch (Exception ignored) {}
    if (!Prefs.shouldRun(ctx)) return;
    try {
      TrackerService.start(ctx);
    } catch (Exception e) {
      // Boot failures are stored in LAST_ERROR with an "arranque: " prefix, because nothing else
      // reports errors from this receiver.
      Prefs.of(ctx).edit().putString(Prefs.LAST_ERROR, "arranque: " + e.getMessage()).apply();
    }
  }
}
