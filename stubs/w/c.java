// Stand-in for Google Play services' location callback, under its shrunk name (w.c, with
// a(LocationResult) receiving the fixes).
package w;

import com.google.android.gms.location.LocationResult;

public abstract class c {
    public abstract void a(LocationResult result);
}
