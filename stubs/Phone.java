// The phone that the app runs on under Robolectric, as the host (Android) joins the app: it starts
// MainActivity from its launcher intent, posts the web layer's calls to the bridge as
// native-bridge.js does, records every reply and event, runs the services that are started, and
// gives the device's events (time, alarms, boot, fixes, tags, accounts, notification taps).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import app.lorvetro.MainActivity;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

public class Phone {

  public final Application app = RuntimeEnvironment.getApplication();
  /** Each reply and event that reached the web layer, as window.Capacitor.fromNative got it. */
  public final List<JSONObject> out = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<String, NfcTag> tags = new HashMap<>();
  private ActivityController<MainActivity> activity;
  private String lastJs;
  private int calls;

  public Phone() {
    // A new process: the queue's helper from an earlier run is gone.
    try {
      Field store = Class.forName("app.lorvetro.PingStore").getDeclaredField("instance");
      store.setAccessible(true);
      store.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // The app's clock (Robolectric's) starts at this machine's time, and alarms fire as it passes.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    ShadowAlarmManager.setAutoSchedule(true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
  }

  public MainActivity activity() {
    if (activity == null) deliver(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    return activity.get();
  }

  /** Android hands an intent to the app: it starts MainActivity or, as singleTask, gives it the intent. */
  public void deliver(Intent intent) {
    if (activity == null) activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    else activity.newIntent(intent);
    pump();
  }

  /** Posts the web layer's call and returns its callback id. */
  public String post(String pluginId, String method, String options) throws JSONException {
    String id = String.valueOf(++calls);
    WebView webView = activity().getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** The latest reply to that call, waited for up to 5 s; null when none came. */
  public JSONObject reply(String id) {
    JSONObject[] r = new JSONObject[1];
    until(() -> {
      for (JSONObject o : out) if (id.equals(o.optString("callbackId"))) r[0] = o;
      return r[0] != null;
    }, 5000);
    return r[0];
  }

  public JSONObject call(String pluginId, String method, String options) throws JSONException {
    return reply(post(pluginId, method, options));
  }

  /** Runs what is due on the main thread, recording each reply, then the services started. */
  public void pump() {
    while (true) {
      String js = activity == null ? null
          : shadowOf(activity.get().getBridge().getWebView()).getLastEvaluatedJavascript();
      // Only the script evaluated last is seen after each task, so when one task sends two replies
      // only the second is recorded, where a WebView runs both.
      if (js != null && js != lastJs && js.startsWith("window.Capacitor.fromNative(")) {
        try {
          out.add(new JSONObject(js.substring(28, js.length() - 1)));
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
      }
      lastJs = js;
      ShadowLooper main = shadowOf(Looper.getMainLooper());
      // One task at a time, of those due now: a delayed one waits for time to pass.
      boolean due = !main.isIdle() && main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis();
      if (due) main.runOneTask();
      else if (!runService()) return;
    }
  }

  // Runs the next service start that was asked for: the running instance gets it, as on Android.
  private boolean runService() {
    Intent intent = shadowOf(app).getNextStartedService();
    if (intent == null) return false;
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> c = services.get(name);
    try {
      if (c == null) {
        c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, c);
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // Every start gets start id 0 and flags 0, where Android gives each start of a service a new,
    // rising id.
    c.withIntent(intent).startCommand(0, 0);
    if (shadowOf(c.get()).isStoppedBySelf()) services.remove(name).destroy();
    return true;
  }

  /** Pumps until the condition holds (other threads may be working) or the time is up. */
  public boolean until(BooleanSupplier done, long ms) {
    long end = System.nanoTime() + ms * 1_000_000;
    while (true) {
      pump();
      if (done.getAsBoolean()) return true;
      if (System.nanoTime() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        return false;
      }
    }
  }

  /**
   * Time passes, a minute at a time: alarms fire and the services they start run. Work that holds a
   * wake lock gets real time to end first, as the clock here runs far faster than the threads.
   */
  public void advance(Duration d) {
    for (Duration left = d; !left.isZero(); ) {
      until(() -> !awake(), 2000);
      Duration step = left.compareTo(Duration.ofMinutes(1)) < 0 ? left : Duration.ofMinutes(1);
      shadowOf(Looper.getMainLooper()).idleFor(step);
      pump();
      left = left.minus(step);
    }
  }

  /** Whether the app holds a wake lock: work such as a capture is under way. */
  public boolean awake() {
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    return lock != null && lock.isHeld();
  }

  public void boot() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    pump();
  }

  /** The user turns location on and allows it to the app in the system settings. */
  public void allowLocation() {
    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).setLocationEnabled(true);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  /** A GPS fix, stamped with the app's clock. */
  public void fix(double lat, double lng, float accuracy) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(accuracy);
    l.setTime(ShadowSystem.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    pump();
  }

  public void addGoogleAccount(String email) {
    shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
  }

  /** The tag device with this id (hex), made on first use with an https URL record or empty. */
  public NfcTag tag(String hexId, String url) {
    NfcTag t = tags.computeIfAbsent(hexId, k -> new NfcTag(hex(k), null));
    if (url != null) t.message = new NdefMessage(NdefRecord.createUri(url));
    return t;
  }

  /** The tag is held to the reader. */
  public void touch(NfcTag t) {
    shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(t.tag());
    pump();
  }

  /** Android finds the app for the tag by its manifest's NDEF filter and hands it the tag. */
  public void ndefDiscovered(NfcTag t) {
    Uri uri = t.message.getRecords()[0].toUri();
    Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, uri)
        .putExtra(NfcAdapter.EXTRA_TAG, t.tag())
        .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {t.message});
    ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
    deliver(intent.setClassName(r.activityInfo.packageName, r.activityInfo.name));
  }

  /** The user taps the newest notification that is not an ongoing one. */
  public void tapNotification() throws PendingIntent.CanceledException {
    StatusBarNotification newest = null;
    for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (!n.isOngoing() && (newest == null || n.getPostTime() >= newest.getPostTime())) newest = n;
    }
    // Sending the content intent leaves the notification posted, even one with auto-cancel, which
    // Android removes when the user taps it.
    newest.getNotification().contentIntent.send();
    pump();
    deliver(shadowOf(app).getNextStartedActivity());
  }

  private static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    return b;
  }
}
