// Stand-in for the fused location provider of Google Play services, which runs on the device: it
// hands the platform LocationManager's fixes from its enabled providers to a LocationCallback.
package standin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationStandIn {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationStandIn(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Returns false when no location provider is enabled, so no fix can come.
    @SuppressLint("MissingPermission")
    public boolean requestLocationUpdates(long intervalMillis, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        boolean requested = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager != null && manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, intervalMillis, 0f, listener, looper);
                requested = true;
            }
        }
        if (requested) listeners.put(callback, listener);
        return requested;
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
