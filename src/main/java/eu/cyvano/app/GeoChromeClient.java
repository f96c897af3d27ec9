/*
 * Answers WebView geolocation prompts according to the app's location permission and drives the
 * page loading bar.
 */
package eu.cyvano.app;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class GeoChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public GeoChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (activity.hasLocationPermission()) {
            // Grants the origin without retaining the decision (remember false), so WebView asks
            // again on a later request.
            callback.invoke(origin, true, false);
        } else {
            // Without permission the callback is not invoked here; the origin is queued on the
            // activity and a REQUEST_LOCATION permission request starts.
            activity.pendingGeolocationOrigins.add(origin);
            activity.requestPermissions(MainActivity.LOCATION_PERMISSIONS, MainActivity.REQUEST_LOCATION);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        // The bar is hidden once progress reaches 100.
        activity.progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }
}
