// Stand-in for Google Play services' LocationResult, under the shrunk field name the app reads
// (a: the fixes, newest last).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    public final List<Location> a;

    public LocationResult(List<Location> a) {
        this.a = a;
    }
}
