/*
 * Exercises MainActivity under Robolectric, from the side of its WebView page. Each test starts a
 * fresh activity with TestSupport.start and then drives the WebView client, the chrome client or
 * the JavaScript bridge by hand. Results are read back through shadows: the last data loaded into
 * the WebView, the last JavaScript evaluated, intents started and permissions requested. Links are
 * checked for where they go: to bundled pages, to the network or to outside apps. Location and
 * compass readings are checked as they reach the page, and the bridge's distance and bearing math
 * is checked on points whose answers are known.
 */
package eu.cyvano.app;

import static eu.cyvano.app.TestSupport.bridge;
import static eu.cyvano.app.TestSupport.lastJs;
import static eu.cyvano.app.TestSupport.request;
import static eu.cyvano.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application shadow is where tests read started intents, grant permissions and turn on
     * checkActivities, so every test that changes it does so through this helper.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startShowsTheHomePageThenHidesSplashAndShowsErrors() {
        MainActivity activity = start();
        ShadowWebView web = shadowOf(activity.webView);
        // The page arrives through loadDataWithBaseURL, so its HTML is handed over as data under
        // the site's address instead of being fetched by the WebView.
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals("https://www.balloonchase.example/", page.baseUrl);
        assertTrue(page.data.contains("<title>CyvaNo Hunter</title>"));
        assertTrue(web.getJavascriptInterface("Android") instanceof JsBridge);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());

        // At 40 percent the progress bar shows, but the splash stays up; only a finished page
        // removes it.
        web.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        web.getWebViewClient().onPageFinished(activity.webView, page.baseUrl);
        // The main looper is drained so that any work onPageFinished posted to it has run before
        // the splash is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.splash.getVisibility());

        // Error code -2 is the host-lookup failure. The request proxy answers true to every
        // boolean method, so it also counts as a main-frame request for the page's own URL.
        web.getWebViewClient().onReceivedError(activity.webView, request(page.baseUrl), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, activity.errorView.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void sitePagesLoadTheirAssetAndOtherLinksOpenOutside() {
        MainActivity activity = start();
        WebView view = activity.webView;
        ShadowWebView web = shadowOf(view);
        // A site page returns true: the app takes over the navigation and loads its own copy of
        // that page under the same base URL, which is why the data holds that page's script names.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, request("https://www.balloonchase.example/rdzsonde.html")));
        assertEquals("https://www.balloonchase.example/rdzsonde.html", web.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("onTtgoState"));
        // The host without the www prefix still counts as the site.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, request("https://balloonchase.example/live.html")));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("reportRecoveryToSondeHub"));
        // An /api path returns false, so the WebView fetches it from the network itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(view, request("https://www.balloonchase.example/api/list")));

        // A foreign host is also consumed (true), but it is started as an outside activity with
        // the URL as its data.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, request("https://example.org/map")));
        assertEquals(Uri.parse("https://example.org/map"), app().getNextStartedActivity().getData());
        // A phone link has no host and no path: the dialer opens and the page stays.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, request("tel:+390212345678")));
        assertEquals(Uri.parse("tel:+390212345678"), app().getNextStartedActivity().getData());
        assertEquals("https://www.balloonchase.example/live.html", web.getLastLoadDataWithBaseURL().baseUrl);

        // No navigation app: the geo: fallback with the same point opens instead.
        app().checkActivities(true);
        // With checkActivities on, only intents that something resolves can start. The navigation
        // intent fails, and this geo: URI is the only target registered. Its data must match
        // exactly, so for q=45.1,9.2 the app has to build geo:45.1,9.2?q=45.1,9.2 with that label.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.1,9.2?q=45.1,9.2(Atterraggio previsto)"));
        resolvable(geo);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, request("google.navigation:q=45.1,9.2")));
        assertEquals(geo.getData(), app().getNextStartedActivity().getData());
    }

    /**
     * Registers a made-up outside activity for the intent, so that under checkActivities the
     * package manager reports it as handled.
     */
    private static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Robolectric's WebView has no provider behind GeolocationPermissions: this records what is allowed. */
    @Implements(GeolocationPermissions.class)
    public static class RecordingGeolocationPermissions {
        /**
         * Collects each origin passed to allow; only the test that installs this shadow reads it.
         */
        static final List<String> allowed = new ArrayList<>();

        @Implementation
        protected static GeolocationPermissions getInstance() {
            // Hands back a plain instance so the activity's call goes through; allow on it is then
            // caught below.
            return new GeolocationPermissions();
        }

        @Implementation
        protected void allow(String origin) {
            allowed.add(origin);
        }
    }

    @Test
    @Config(shadows = RecordingGeolocationPermissions.class)
    public void webGeolocationIsGrantedWithPermissionElseAskedFor() {
        // Location permission is not yet granted here, so the prompt callback must not be answered
        // at once.
        MainActivity activity = start();
        List<String> granted = new ArrayList<>();
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://a.example/",
                (origin, allow, retain) -> granted.add(origin + allow));
        assertTrue(granted.isEmpty());
        // The activity asks for permission with request code 1001 and keeps the origin queued
        // until the result arrives.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of("https://a.example/"), activity.pendingGeolocationOrigins);

        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A result of 0 is PERMISSION_GRANTED. Each queued origin is then allowed through
        // GeolocationPermissions and the queue is emptied.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(List.of("https://a.example/"), RecordingGeolocationPermissions.allowed);
        assertTrue(activity.pendingGeolocationOrigins.isEmpty());
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://b.example/",
                (origin, allow, retain) -> granted.add(origin + allow));
        assertEquals(List.of("https://b.example/true"), granted);
    }

    @Test
    public void versionComesFromTheManifest() {
        JsBridge bridge = bridge(start());
        // Both values come back as strings, the code included.
        assertEquals("1.0", bridge.getAppVersionName());
        assertEquals("1", bridge.getAppVersionCode());
    }

    @Test
    public void powerSettingsOpenTheBatteryScreenOrAppDetails() {
        MainActivity activity = start();
        // checkActivities is off by default, so the first choice, the battery-optimization request
        // for this package, simply starts.
        bridge(activity).openPowerSettings();
        Intent intent = app().getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent.getAction());
        assertEquals("package:eu.cyvano.app", intent.getDataString());

        // With checkActivities on and only the app-details screen registered, the battery intent
        // cannot start, and the app falls back to the details screen.
        app().checkActivities(true);
        resolvable(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:eu.cyvano.app")));
        bridge(activity).openPowerSettings();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app().getNextStartedActivity().getAction());
    }

    @Test
    public void phoneLocationReachesThePageOrItsAbsenceIsReported() throws Exception {
        MainActivity activity = start();
        // The recovery feed reports its absence through the same page callback as the receiver
        // feed; here the missing permission is the reason.
        bridge(activity).startRecoveryLocation();
        assertTrue(lastJs(activity).contains("onMySondyLocationUnavailable(\"Permesso posizione mancante\")"));

        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = activity.getSystemService(LocationManager.class);
        // With permission held but both GPS and network providers off, the page is told no
        // position is available.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bridge(activity).startMySondyLocation();
        assertTrue(lastJs(activity).contains("onMySondyLocationUnavailable(\"Posizione non disponibile\")"));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge(activity).startMySondyLocation();
        // The fix comes from the GPS provider, yet the page is given source "fused"; the field
        // labels the app's feed, not the provider.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.25);
        fix.setAccuracy(4f);
        shadowOf(manager).simulateLocation(fix);
        String js = lastJs(activity);
        JSONObject json = TestSupport.pageArgument(js, "onMySondyLocation");
        assertEquals(45.5, json.getDouble("lat"), 0);
        assertEquals(9.25, json.getDouble("lon"), 0);
        assertEquals(4.0, json.getDouble("accuracy"), 0);
        assertEquals("fused", json.getString("source"));

        // stopRecoveryLocation also ends the feed that startMySondyLocation began, so the later
        // fix at latitude 46 never reaches the page.
        bridge(activity).stopRecoveryLocation();
        fix.setLatitude(46);
        shadowOf(manager).simulateLocation(fix);
        assertFalse(lastJs(activity).contains("46"));
    }

    @Test
    public void compassHeadingReachesThePage() throws Exception {
        MainActivity activity = start();
        // No rotation-vector sensor exists yet, so the page gets the compass-unavailable message.
        bridge(activity).startRecoveryHeading();
        assertTrue(lastJs(activity).contains("Bussola non disponibile"));

        SensorManager sensors = activity.getSystemService(SensorManager.class);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        bridge(activity).startMySondyCompass();
        // Turned 90 degrees clockwise about the vertical axis: facing east.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, -0.70710677f, 0.70710677f}).setTimestamp(1L).build());
        String js = lastJs(activity);
        JSONObject json = TestSupport.pageArgument(js, "onMySondyCompass");
        assertEquals(90.0, json.getDouble("heading"), 0.01);
        assertEquals("rotation_vector", json.getString("source"));

        bridge(activity).stopMySondyCompass();
        // Stopping unregisters the listener, leaving none on the sensor manager.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void distanceAndBearingOnKnownPoints() {
        JsBridge bridge = bridge(start());
        // One degree of longitude on the equator.
        assertEquals(111194.9, bridge.geoDistanceMeters(0, 0, 0, 1), 0.1);
        // The MySondy-named methods give the same results as the geo ones for the same points.
        assertEquals(bridge.geoDistanceMeters(45, 9, 46, 10), bridge.mySondyDistanceMeters(45, 9, 46, 10), 0);
        // Bearings run clockwise from north in the range 0 to 360: due east is 90, due west is 270
        // rather than -90, and due south is 180.
        assertEquals(90.0, bridge.geoBearingTo(0, 0, 0, 1), 1e-9);
        assertEquals(0.0, bridge.mySondyBearingTo(45, 9, 46, 9), 1e-9);
        assertEquals(270.0, bridge.geoBearingTo(0, 1, 0, 0), 1e-9);
        assertEquals(180.0, bridge.geoBearingTo(46, 9, 45, 9), 1e-9);
    }
}
