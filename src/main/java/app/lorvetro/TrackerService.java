/*
 * Runs a foreground location service that, on each start, either stops, sleeps until the work
 * window opens, or records a fix and arms a one-shot alarm that starts it again. Prefs supplies
 * whether to run, the window, the interval and live mode. Live mode streams fused-location
 * updates, while the periodic path takes one current location per interval. Each fix becomes a
 * ping in PingStore on the single io thread, and Uploader.flush then sends the queue. When a
 * stored site exists, checkGeofence pauses tracking on a fix clearly outside it, and a restart
 * through start lets onStartCommand shut the service down.
 */
package app.lorvetro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackerService extends Service {

    /**
     * Set on the alarm intent, but onStartCommand never reads the intent, so an alarm start takes
     * the same path as start().
     */
    static final String ACTION_TICK = "app.lorvetro.TICK";

    private static final String CHANNEL = "tracker";
    /**
     * The same id on every start, so each start replaces the one ongoing notification.
     */
    private static final int NOTIF_ID = 7301;

    private FusedLocationProviderClient fused;
    private LocationCallback liveCb;
    /**
     * One thread, so the ping writes, prefs updates and flushes from both the live and one-shot
     * paths run one at a time and off the main looper.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    static void start(Context context) {
        // A service started this way must call startForeground soon after, which is why
        // onStartCommand does that before anything else.
        ContextCompat.startForegroundService(
                context, new Intent(context, TrackerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fused = LocationServices.getFusedLocationProviderClient(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the ongoing notification quiet; creating the channel again on a
            // later onCreate is harmless.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, "Registro de ubicación",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built on every start, so the text follows the current LIVE flag and interval; integer
        // division shows 900000 ms as 15 min and 90000 ms as 1 min.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Lorvetro activo")
                .setContentText(Prefs.of(this).getBoolean(Prefs.LIVE, false)
                        ? "Ubicación en tiempo real mientras te mueves."
                        : "Registra tu ubicación cada "
                                + (Prefs.intervalMs(this) / 60000) + " min.")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        try {
            // Entering the foreground comes before every early exit, because a foreground-started
            // service must do so even when it stops at once. A failure is kept in LAST_ERROR, and
            // the service stops without asking to be recreated.
            ServiceCompat.startForeground(this, NOTIF_ID, notification,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (Exception e) {
            Prefs.of(this).edit().putString(Prefs.LAST_ERROR,
                    "servicio: " + e.getMessage()).apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!Prefs.shouldRun(this)) {
            // Removes both sources of later restarts, live updates and the armed alarm, before
            // stopping.
            stopLive();
            cancelAlarm();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        long waitMs = Prefs.msUntilWindow(this);
        if (waitMs > 0) {
            // Outside the work window: sleep until it opens, at least a minute out.
            stopLive();
            // For example, a window opening in 30 s still gets an alarm at 60 s, and that start
            // checks the window again.
            scheduleNext(Math.max(60_000L, waitMs));
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Prefs.of(this).getBoolean(Prefs.LIVE, false)) {
            startLive();
        } else {
            stopLive();
        }

        long interval = Prefs.intervalMs(this);
        long now = System.currentTimeMillis();
        long last = Prefs.of(this).getLong(Prefs.LAST_CAPTURE, 0);
        // A capture up to two minutes early counts as due; a last capture in the
        // future (clock changed) also does.
        boolean due = last > now || (now - last) >= interval - 120_000L;
        // With a 15 min interval (900000 ms), a last capture 13 min ago gives 780000 >= 780000, so
        // a capture is due; a capture 10 min ago is not.
        if (due) {
            capture();
        }
        // When due, the next alarm is one full interval out; otherwise it fires when the interval
        // ends, e.g. last + 900000 - now = 300000 ms for a capture 10 min ago, never sooner than a
        // minute.
        scheduleNext(Math.max(60_000L, due ? interval : (last + interval) - now));
        // Lets the system recreate the service after killing it; that start runs this same path.
        return START_STICKY;
    }

    private PendingIntent tick() {
        Intent intent = new Intent(this, TrackerService.class).setAction(ACTION_TICK);
        // The same request code and an equal intent each time give one shared PendingIntent, so
        // re-arming replaces the previous alarm and cancelAlarm can cancel it by building an equal
        // one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Targeting the service itself re-enters the full start path, so the run, the
        // window, the guard and the notification are all checked again.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, 1, intent, flags)
                : PendingIntent.getService(this, 1, intent, flags);
    }

    private void scheduleNext(long delayMs) {
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Elapsed realtime ignores wall-clock changes and counts deep sleep, and the WAKEUP type
        // wakes the device when the alarm is due.
        long at = SystemClock.elapsedRealtime() + delayMs;
        // One-shot alarm, re-armed on each start; allowed to fire while idle.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, tick());
    }

    private void cancelAlarm() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(tick());
    }

    private void startLive() {
        // Keeps an existing registration; without fine location, live mode does nothing and the
        // periodic capture still runs.
        if (liveCb != null) return;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // High accuracy every 10 s, never faster than 5 s, and only after at least 20 m of
        // movement.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
                .setMinUpdateIntervalMillis(5_000L)
                .setMinUpdateDistanceMeters(20f)
                .setWaitForAccurateLocation(false)
                .build();
        liveCb = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                List<Location> fixes = result.getLocations();
                // Fixes arrive on the main looper and are handed to io, so storage and network
                // work stay off the main thread.
                io.execute(() -> {
                    SharedPreferences p = Prefs.of(TrackerService.this);
                    for (Location loc : fixes) {
                        // Skips fixes whose accuracy radius is worse than 100 m; a fix that
                        // reports no accuracy is kept.
                        if (loc.hasAccuracy() && loc.getAccuracy() > 100) continue;
                        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? loc.isMock() : loc.isFromMockProvider();
                        // Each ping gets a fresh random id, which the server echoes back when it
                        // acknowledges the ping. A zero fix time falls back to now, and mock fixes
                        // are tagged as such.
                        PingStore.get(TrackerService.this).add(
                                UUID.randomUUID().toString(),
                                iso(loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis()),
                                loc.getLatitude(), loc.getLongitude(),
                                loc.hasAccuracy() ? loc.getAccuracy() : null,
                                battery(), mock ? "mock" : "gps");
                    }
                    long now = System.currentTimeMillis();
                    // Updating LAST_CAPTURE here makes the periodic due check in onStartCommand
                    // count live updates as captures.
                    p.edit().putLong(Prefs.LAST_CAPTURE, now).remove(Prefs.LAST_ERROR).apply();
                    // Flushes at most once per 10 s; with updates every 5 s, roughly every other
                    // batch triggers an upload.
                    if (now - p.getLong(Prefs.LAST_FLUSH, 0) >= 10_000) {
                        p.edit().putLong(Prefs.LAST_FLUSH, now).apply();
                        Uploader.flush(TrackerService.this);
                    }
                    // Once tracking should stop, a restart lets onStartCommand shut down.
                    if (!Prefs.shouldRun(TrackerService.this)) start(TrackerService.this);
                });
            }
        };
        try {
            // If permission was revoked between the check and this call, the callback is cleared
            // so a later start can try again.
            fused.requestLocationUpdates(request, liveCb, Looper.getMainLooper());
        } catch (SecurityException e) {
            liveCb = null;
        }
    }

    private void stopLive() {
        if (liveCb != null) {
            fused.removeLocationUpdates(liveCb);
            // Cleared so that startLive can register again later.
            liveCb = null;
        }
    }

    // Set while a one-shot capture is in flight.
    private volatile boolean capturing;
    // Set at destroy: a capture still in flight then shuts io down when it ends.
    private volatile boolean destroyed;

    private void capture() {
        // Skips the request while one is in flight. Either fine or coarse permission is enough;
        // with neither, the reason goes to LAST_ERROR.
        if (capturing) return;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Prefs.of(this).edit().putString(Prefs.LAST_ERROR, "sin permiso de ubicación").apply();
            return;
        }
        capturing = true;
        // Keeps the CPU awake until the fix has been stored, for at most 90 seconds.
        PowerManager.WakeLock wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lorvetro:capture");
        wake.acquire(90_000L);
        // Stamped when the attempt starts, so the next due check counts from this attempt whether
        // or not it finds a fix.
        Prefs.of(this).edit().putLong(Prefs.LAST_CAPTURE, System.currentTimeMillis()).apply();
        // Accepts a cached fix up to 60 s old, or else waits up to 45 s for a new one, within the
        // 90 s wake lock.
        final CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setDurationMillis(45_000L)
                .setMaxUpdateAgeMillis(60_000L)
                .build();
        try {
            fused.getCurrentLocation(request, null).addOnCompleteListener(task -> {
                // A failed task and a null result both end up as "no signal" below.
                final Location loc = task.isSuccessful() ? task.getResult() : null;
                io.execute(() -> {
                    try {
                        SharedPreferences p = Prefs.of(this);
                        if (loc != null) {
                            boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? loc.isMock() : loc.isFromMockProvider();
                            PingStore.get(this).add(UUID.randomUUID().toString(),
                                    iso(loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis()),
                                    loc.getLatitude(), loc.getLongitude(),
                                    loc.hasAccuracy() ? loc.getAccuracy() : null,
                                    battery(), mock ? "mock" : "gps");
                            p.edit().remove(Prefs.LAST_ERROR).apply();
                            // Geofence checks run only on one-shot fixes.
                            checkGeofence(loc);
                        } else {
                            p.edit().putString(Prefs.LAST_ERROR, "sin señal de ubicación").apply();
                        }
                        // Runs even without a fix, so pings queued earlier still get sent.
                        Uploader.flush(this);
                        if (!Prefs.shouldRun(this)) start(this);
                    } finally {
                        // Always clear the guard and release the wake lock.
                        capturing = false;
                        if (wake.isHeld()) wake.release();
                        if (destroyed) io.shutdown();
                    }
                });
            });
        } catch (SecurityException e) {
            // The completion listener was never registered, so its finally block will not run; the
            // guard and wake lock are cleared here instead.
            capturing = false;
            if (wake.isHeld()) wake.release();
        }
    }

    // While a site is set, a fix clearly outside its radius pauses tracking, forgets
    // the site and tells the employee that the checkout is taken from the last fix
    // inside. Fixes too inaccurate to decide are ignored.
    private static final int ID_GEOFENCE = 7302;

    private void checkGeofence(Location loc) {
        SharedPreferences p = Prefs.of(this);
        // A stored GEO_LAT marks a site as set. It is removed on leaving, so at most one exit is
        // reported per site.
        if (!p.contains(Prefs.GEO_LAT)) return;
        float[] out = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
                p.getFloat(Prefs.GEO_LAT, 0f), p.getFloat(Prefs.GEO_LNG, 0f), out);
        // A missing accuracy counts as 999 m, which is above 150, so such a fix can count as
        // inside but never as leaving.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 999f;
        float r = p.getFloat(Prefs.GEO_R, 150f);
        long locTime = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();

        // With a 150 m radius and 30 m accuracy, a fix is inside at up to 180 m and leaving only
        // beyond 200 m; with 120 m accuracy, the bounds become 250 m and 270 m.
        if (out[0] <= r + Math.min(acc, 100f)) {
            // Inside: remember when.
            p.edit().putLong(Prefs.LAST_INSIDE, locTime).apply();
            return;
        }
        // Too inaccurate, or possibly still inside: no decision.
        if (acc > 150f || out[0] <= r + Math.max(acc, 50f)) return;
        // Checkout time: the last fix inside, else when the site was set.
        long left = p.getLong(Prefs.LAST_INSIDE, 0);
        if (left == 0) left = p.getLong(Prefs.GEO_SINCE, 0);
        String atClock = left > 0
                ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(left))
                : "tu último registro";
        String place = p.getString(Prefs.GEO_NAME, "tu sitio");
        // Pause tracking and forget the site.
        p.edit().putBoolean(Prefs.PAUSED, true)
                .remove(Prefs.GEO_LAT).remove(Prefs.GEO_LNG).apply();

        NotificationManager mgr = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A separate high-importance channel, created on each exit; recreating an existing
            // channel does not change its importance.
            mgr.createNotificationChannel(new NotificationChannel(
                    "jornada", "Jornada", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification n = new NotificationCompat.Builder(this, "jornada")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Saliste de " + place + " sin checar salida")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Tu salida se registra a las "
                        + atClock
                        + ", tu último registro dentro del sitio. El tiempo después de esa hora no cuenta en tu jornada."))
                .setContentText("Tu salida se registra a las " + atClock + ".")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 2,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        try {
            // The pause and the removed site are already saved, so a refused notification is
            // ignored.
            mgr.notify(ID_GEOFENCE, n);
        } catch (SecurityException ignored) {
        }
    }

    private Double battery() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY is a percentage; e.g. 85 becomes 0.85, and a negative or
        // out-of-range value gives null.
        int pct = bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return pct < 0 || pct > 100 ? null : pct / 100.0;
    }

    private static String iso(long millis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; e.g. 0
        // formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Override
    public void onDestroy() {
        // Stops live updates first, so no new fixes are queued on io after it shuts down.
        stopLive();
        // Queued io tasks still finish, but new ones are rejected. A capture in flight still needs
        // io for its fix, so it shuts io down when it ends.
        destroyed = true;
        if (!capturing) io.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }
}
