/*
 * Forwards fused location updates to the activity while MySondy location tracking is active.
 */
package eu.cyvano.app;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.util.List;

public final class MySondyLocationCallback extends LocationCallback {

    public final MainActivity activity;

    public MySondyLocationCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // Updates that arrive after the flag is cleared are dropped.
        if (!activity.mySondyLocationActive || result == null) return;
        // The most recent fix is the last entry of the result
        List<Location> locations = result.getLocations();
        Location location = locations.isEmpty() ? null : locations.get(locations.size() - 1);
        // An empty batch yields no location and nothing is dispatched; the fused tag marks the
        // source.
        if (location != null) {
            activity.dispatchMySondyLocation(location, "fused");
        }
    }
}
