/*
 * Bridges JS to background location tracking. Each call writes settings into the shared Prefs file
 * and then pokes TrackerService, which reads them. start and stop both end by answering with the
 * same snapshot that status builds. status gathers its fields from Prefs, the Prefs helpers
 * shouldRun and intervalMs, and the PingStore queue count. flush runs the Uploader on a separate
 * thread and answers with what is still queued.
 */
package app.lorvetro;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Puente del JS al rastreo: guarda en Prefs lo que leen TrackerService y Uploader, y lee lo que escriben.
@CapacitorPlugin(name = "Tracker")
public class TrackerPlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    SharedPreferences.Editor e = Prefs.of(getContext()).edit();
    // Only the options that are given are stored; the others keep their saved values.
    String api = call.getString("apiUrl");
    if (api != null) e.putString(Prefs.API, api);
    String token = call.getString("token");
    if (token != null) {
      // A new token is stamped with the time it arrived, and the needs-login flag is cleared, so
      // status reports needsLogin false right away.
      e.putString(Prefs.TOKEN, token).putLong(Prefs.TOKEN_AT, System.currentTimeMillis())
          .remove(Prefs.NEEDS_LOGIN);
    }
    Integer interval = call.getInt("intervalMin");
    if (interval != null) e.putInt(Prefs.INTERVAL, interval);
    Boolean live = call.getBoolean("live");
    if (live != null) e.putBoolean(Prefs.LIVE, live);
    String days = call.getString("winDays");
    if (days != null) e.putString(Prefs.WIN_DAYS, days);
    Integer winStart = call.getInt("winStart");
    if (winStart != null) e.putInt(Prefs.WIN_START, winStart);
    Integer winEnd = call.getInt("winEnd");
    if (winEnd != null) e.putInt(Prefs.WIN_END, winEnd);
    // PAUSED is cleared on every start, even one with no options, so start also resumes after a
    // stop.
    e.remove(Prefs.PAUSED).apply();
    // The service is started only after apply, so it reads the options just stored.
    TrackerService.start(getContext());
    // status resolves this same call, so the reply to start is the status object.
    status(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // The service sees paused, cancels its alarm and stops.
    Prefs.of(getContext()).edit().putBoolean(Prefs.PAUSED, true).apply();
    // The pause goes through the same start entry point as a normal run; the service reads PAUSED
    // from Prefs.
    TrackerService.start(getContext());
    status(call);
  }

  @PluginMethod
  public void setSite(PluginCall call) {
    Double lat = call.getDouble("lat"), lng = call.getDouble("lng");
    if (lat == null || lng == null) { call.reject("lat y lng requeridos"); return; }
    // The service reads the site with getFloat, and 150 m is its default radius.
    Prefs.of(getContext()).edit()
        .putFloat(Prefs.GEO_LAT, lat.floatValue())
        .putFloat(Prefs.GEO_LNG, lng.floatValue())
        .putFloat(Prefs.GEO_R, call.getFloat("radius", 150f))
        .putString(Prefs.GEO_NAME, call.getString("name"))
        .putLong(Prefs.GEO_SINCE, System.currentTimeMillis())
        .remove(Prefs.LAST_INSIDE)
        .apply();
    call.resolve();
  }

  @PluginMethod
  public void clearSite(PluginCall call) {
    Prefs.of(getContext()).edit().remove(Prefs.GEO_LAT).remove(Prefs.GEO_LNG).remove(Prefs.GEO_R)
        .remove(Prefs.GEO_NAME).remove(Prefs.GEO_SINCE).remove(Prefs.LAST_INSIDE).apply();
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    Context ctx = getContext();
    SharedPreferences p = Prefs.of(ctx);
    JSObject r = new JSObject();
    r.put("running", Prefs.shouldRun(ctx));
    r.put("paused", p.getBoolean(Prefs.PAUSED, false));
    r.put("live", p.getBoolean(Prefs.LIVE, false));
    // intervalMs is in milliseconds, so dividing by 60000 gives whole minutes; for example 900000
    // ms becomes 15.
    r.put("intervalMin", Prefs.intervalMs(ctx) / 60000);
    r.put("pending", PingStore.get(ctx).count());
    r.put("lastCaptureAt", p.getLong(Prefs.LAST_CAPTURE, 0));
    r.put("lastSentAt", p.getLong(Prefs.LAST_SENT, 0));
    r.put("lastError", p.getString(Prefs.LAST_ERROR, null));
    r.put("needsLogin", p.getBoolean(Prefs.NEEDS_LOGIN, false));
    // A site counts as set only while GEO_LAT exists. A null value makes the JSON put drop the
    // key, so the reply then has no site field at all.
    r.put("site", p.contains(Prefs.GEO_LAT) ? p.getString(Prefs.GEO_NAME, null) : null);
    call.resolve(r);
  }

  @PluginMethod
  public void flush(PluginCall call) {
    // The upload waits on the network, so it runs on a thread of its own.
    new Thread(() -> {
      JSObject r = new JSObject();
      // The count is whatever is still queued after the upload attempt. LAST_ERROR is read after
      // flush returns, so it reflects this attempt.
      r.put("pending", Uploader.flush(getContext()));
      r.put("lastError", Prefs.of(getContext()).getString(Prefs.LAST_ERROR, null));
      call.resolve(r);
    }).start();
  }
}
