// Stand-in for Google Play services' fused location provider, which needs Play services on the
// device: it hands the platform LocationManager's fixes from its enabled providers to a w.c.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import w.c;

public final class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<c, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Returns false when no location provider is enabled, so no fix can come.
    @SuppressLint("MissingPermission")
    public boolean requestLocationUpdates(long intervalMillis, c callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.a(new LocationResult(Collections.singletonList(location)));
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

    public void removeLocationUpdates(c callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
    }
}
