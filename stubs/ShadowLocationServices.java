// Stand-in for Play services' fused location provider, which has no Play services behind it under
// Robolectric: the client hands the calls that TrackerService makes on to Android's LocationManager
// (GPS provider), whose fixes the host gives with simulateLocation.
package stubs;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

  @Implementation
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context ctx) {
    // One LocationManager for the whole app, as the fused provider is one for the whole phone.
    LocationManager lm = ctx.getApplicationContext().getSystemService(LocationManager.class);
    Map<LocationCallback, LocationListener> live = new HashMap<>();
    return (FusedLocationProviderClient) Proxy.newProxyInstance(
        FusedLocationProviderClient.class.getClassLoader(),
        new Class<?>[] {FusedLocationProviderClient.class},
        (proxy, method, a) -> {
          TaskCompletionSource<Object> task = new TaskCompletionSource<>();
          // The priority and cancellation token passed here are ignored: the answer is simply the
          // next GPS fix.
          if (method.getName().equals("getCurrentLocation")) {
            lm.getCurrentLocation(LocationManager.GPS_PROVIDER, null, ctx.getMainExecutor(), task::setResult);
          } else if (method.getName().equals("requestLocationUpdates") && a[1] instanceof LocationCallback) {
            LocationRequest request = (LocationRequest) a[0];
            LocationCallback cb = (LocationCallback) a[1];
            LocationListener l = loc -> cb.onLocationResult(LocationResult.create(Collections.singletonList(loc)));
            live.put(cb, l);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getMinUpdateIntervalMillis(),
                request.getMinUpdateDistanceMeters(), l, (Looper) a[2]);
            task.setResult(null);
          } else if (method.getName().equals("removeLocationUpdates") && live.containsKey(a[0])) {
            lm.removeUpdates(live.remove(a[0]));
            task.setResult(null);
          } else {
            // Calls that the real client answers, such as getLastLocation or updates sent to a
            // PendingIntent or an Executor, throw here.
            throw new UnsupportedOperationException(method.getName());
          }
          return task.getTask();
        });
  }
}
