/*
 * Hosts the hunter pages in a WebView and performs the native work they request: device location
 * and compass, the Bluetooth and TTGO providers, the tracking service, APK upgrades, telemetry
 * fetches and recovery uploads. onCreate sets up the views, the WebView clients, the bridge and
 * the providers, then loads hunter_app.html from the assets; onDestroy stops the providers,
 * location, compass and executor. Slow network jobs run on a single background thread and post
 * their outcome with runOnUiThread, and the static forward methods pass values into the page
 * through callPage. Both location paths request with REQUEST_LOCATION, whose result releases
 * queued geolocation origins and resumes a parked tracking start.
 */
package eu.cyvano.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import api.ApiParser;

import standin.FusedLocationStandIn;

/**
 * The start: a WebView showing the local pages, with JsBridge as their way to the native jobs.
 */
public final class MainActivity extends Activity {
    /**
     * Page scripts reach the JsBridge object under this global name, as window.Android.
     */
    public static final String JS_INTERFACE_NAME = "Android";
    static final int REQUEST_LOCATION = 1001;
    /**
     * onRequestPermissionsResult returns early for every code except REQUEST_LOCATION, so nothing
     * in this class resumes after a Bluetooth grant.
     */
    private static final int REQUEST_BLUETOOTH = 1002;
    /**
     * Both are requested together; hasLocationPermission accepts either one.
     */
    static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String APK_AUTHORITY = "eu.cyvano.app.apkprovider";
    private static final String SONDEHUB_RECOVERY_URL = "https://api.v2.sondehub.org/recovery";
    /**
     * Mean Earth radius in metres; haversine distances scale linearly with it.
     */
    private static final double EARTH_RADIUS_M = 6371000.0;

    public WebView webView;
    public ProgressBar progressBar;
    public View errorView;
    public View splash;
    /**
     * Origins waiting for a location grant; onRequestPermissionsResult allows them only if
     * permission is then held, and empties the list either way.
     */
    public final List<String> pendingGeolocationOrigins = new ArrayList<>();
    public MySondyBleClient mySondyGoProvider;
    public SondeStatePublisher rdzTtgoProvider;
    // Downloads and reports run here, off the UI thread.
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Tracking request parked while the permission dialog is open; onRequestPermissionsResult
     * consumes it once.
     */
    private String pendingTrackingArgument;

    /**
     * Set before updates are requested, and cleared again when the request fails or updates stop.
     */
    public boolean mySondyLocationActive;
    private FusedLocationStandIn fusedLocationClient;
    private MySondyLocationCallback mySondyLocationCallback;

    public boolean mySondyCompassActive;
    public final float[] mySondyAccelerometer = new float[3];
    public final float[] mySondyMagnetometer = new float[3];
    public boolean hasMySondyAccelerometer;
    public boolean hasMySondyMagnetometer;
    // Negative until the sensor reports its accuracy.
    public float mySondyBearingAccuracyDegrees = -1f;
    private SensorManager sensorManager;
    private MySondyCompassListener mySondyCompassListener;

    /**
     * Order matters here: the views can only be found after setContentView, and the bridge has to
     * be added before loadHunterAsset, because WebView injects a JavaScript interface only on the
     * next page load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        errorView = findViewById(R.id.errorView);
        splash = findViewById(R.id.splash);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage gives the pages localStorage, and geolocation enables navigator.geolocation,
        // whose permission prompts go to the WebChromeClient.
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new WebNavClient(this));
        webView.setWebChromeClient(new GeoChromeClient(this));
        webView.addJavascriptInterface(new JsBridge(this), JS_INTERFACE_NAME);

        MainActivityHolder holder = new MainActivityHolder(this);
        mySondyGoProvider = new MySondyBleClient(this, holder);
        rdzTtgoProvider = new SondeStatePublisher(new ApiParser(), holder);
        fusedLocationClient = new FusedLocationStandIn(this);
        mySondyLocationCallback = new MySondyLocationCallback(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mySondyCompassListener = new MySondyCompassListener(this);

        // The base URL gives the inline HTML an https origin, which relative links resolve against
        // and which web storage and geolocation permissions are keyed by.
        loadHunterAsset("hunter_app.html", "https://www.balloonchase.example/");
    }

    /**
     * shutdown lets a queued download or upload finish but accepts no new tasks.
     */
    @Override
    protected void onDestroy() {
        rdzTtgoProvider.disconnect();
        mySondyGoProvider.stopScan();
        mySondyGoProvider.resetConnection();
        stopMySondyLocation();
        stopMySondyCompass();
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Any IOException, such as a missing asset, shows errorView and leaves the WebView's current
     * content in place; on success errorView is hidden before loading.
     */
    public void loadHunterAsset(String asset, String baseUrl) {
        try {
            String html = ApiParser.readText(getAssets().open(asset));
            errorView.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        } catch (IOException e) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    public void hideSplash() {
        // Posting to the WebView runs the task on the UI thread, so this can be called from the
        // bridge's own thread.
        webView.post(new ActionTask(0, this));
    }

    public static void runHideSplash(MainActivity activity) {
        // GONE rather than INVISIBLE, so the splash stops taking layout space; this must run on
        // the UI thread.
        activity.splash.setVisibility(View.GONE);
    }

    // System bars in the app's colour, so the pages sit in one frame.
    public void applySystemBarColors() {
        int color = getColor(R.color.hunter_dark);
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
    }

    public boolean hasLocationPermission() {
        // Coarse alone is enough, so location and tracking can start with only approximate
        // positions.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) return;
        // The argument is taken and cleared first, so a later result cannot start tracking a
        // second time.
        String tracking = pendingTrackingArgument;
        pendingTrackingArgument = null;
        if (hasLocationPermission()) {
            for (String origin : pendingGeolocationOrigins) GeolocationPermissions.getInstance().allow(origin);
            if (tracking != null) startNativeTracking(tracking);
        }
        // Origins are dropped even after a denial, so a denied request is not retried from here.
        pendingGeolocationOrigins.clear();
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
     * location for BLE scans. If any one is missing, the whole set is requested and false is
     * returned. For example, CONNECT missing on Android 12 asks for both. True means every one is
     * already granted.
     */
    public boolean ensureBluetoothPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(needed, REQUEST_BLUETOOTH);
                return false;
            }
        }
        return true;
    }

    /**
     * Empty string when the package info cannot be read; appVersionCode falls back the same way.
     */
    public String appVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public String appVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // The page hands {"callsign", "token", "target"} as one JSON string.
    public void startNativeTracking(String argument) {
        // Without permission, the argument is parked and the dialog opened;
        // onRequestPermissionsResult calls back in here once permission is granted.
        if (!hasLocationPermission()) {
            pendingTrackingArgument = argument;
            requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
            return;
        }
        JSONObject options;
        try {
            // Malformed JSON falls back to an empty object, so every extra becomes an empty string
            // and the service still starts.
            options = new JSONObject(argument);
        } catch (Exception e) {
            options = new JSONObject();
        }
        Intent intent = new Intent(this, TrackingService.class)
                .setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_CALLSIGN, options.optString("callsign"))
                .putExtra(TrackingService.EXTRA_TOKEN, options.optString("token"))
                .putExtra(TrackingService.EXTRA_TARGET, options.optString("target"));
        // From Android 8, startForegroundService is used, and the started service must then call
        // startForeground within a few seconds or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public void startMySondyCompass() {
        // Repeat calls while active do nothing, so listeners are not registered twice.
        if (mySondyCompassActive) return;
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Needs the rotation vector, or else both accelerometer and magnetometer; otherwise the
        // page is sent an unavailable status and nothing is registered.
        if (rotation == null && (accelerometer == null || magnetometer == null)) {
            runOnUiThread(new MainActivityTask(2, this, "{\"available\":false,\"message\":\"Bussola non disponibile\"}"));
            return;
        }
        hasMySondyAccelerometer = false;
        hasMySondyMagnetometer = false;
        mySondyCompassActive = true;
        // The rotation vector is preferred; the fallback registers both raw sensors on the same
        // listener.
        if (rotation != null) {
            sensorManager.registerListener(mySondyCompassListener, rotation, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.registerListener(mySondyCompassListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(mySondyCompassListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopMySondyCompass() {
        mySondyCompassActive = false;
        // Unregistering by listener alone removes it from every sensor, so this covers both
        // registration paths and does nothing when none was made.
        sensorManager.unregisterListener(mySondyCompassListener);
    }

    /**
     * Turns the sensor accuracy status into a rough error in degrees; UNRELIABLE and any other
     * value give the widest, 45.
     */
    public float sensorAccuracyToDegrees(int accuracy) {
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                return 5f;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                return 15f;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                return 30f;
            default:
                return 45f;
        }
    }

    public void dispatchMySondyHeadingFromRotation(float[] rotationMatrix, String source) {
        float[] orientation = SensorManager.getOrientation(rotationMatrix, new float[3]);
        // Azimuth comes back in radians from −π to π; adding 360 and taking the remainder maps it
        // to 0–360, so −90° becomes 270°.
        double heading = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
        JSONObject json = new JSONObject();
        try {
            // Accuracy stays JSON null until something has set a non-negative value.
            json.put("heading", heading)
                    .put("accuracy", mySondyBearingAccuracyDegrees >= 0 ? mySondyBearingAccuracyDegrees : JSONObject.NULL)
                    .put("source", source);
        } catch (JSONException ignored) {
        }
        runOnUiThread(new MainActivityTask(2, this, json.toString()));
    }

    public void startMySondyLocation() {
        // Without permission, the dialog is shown and the page is sent the reason.
        // onRequestPermissionsResult does not restart location updates, so the page has to call
        // again.
        if (!hasLocationPermission()) {
            requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
            runOnUiThread(new MainActivityTask(1, this, "Permesso posizione mancante"));
            return;
        }
        mySondyLocationActive = true;
        // Updates arrive on the main looper; a false return undoes the active flag and queues a
        // reason for the page.
        if (!fusedLocationClient.requestLocationUpdates(2000L, mySondyLocationCallback, Looper.getMainLooper())) {
            mySondyLocationActive = false;
            runOnUiThread(new MainActivityTask(1, this, "Posizione non disponibile"));
        }
    }

    public void stopMySondyLocation() {
        mySondyLocationActive = false;
        fusedLocationClient.removeLocationUpdates(mySondyLocationCallback);
    }

    public void dispatchMySondyLocation(Location location, String source) {
        JSONObject json = new JSONObject();
        try {
            // Missing optional fields are written as JSON null instead of being left out, so the
            // page always sees the same keys; time is milliseconds since the epoch.
            json.put("lat", location.getLatitude())
                    .put("lon", location.getLongitude())
                    .put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
                    .put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL)
                    .put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL)
                    .put("bearing", location.hasBearing() ? location.getBearing() : JSONObject.NULL)
                    .put("time", location.getTime())
                    .put("source", source);
        } catch (JSONException ignored) {
        }
        runOnUiThread(new MainActivityTask(0, this, json.toString()));
    }

    // Great-circle (haversine) distance.
    public double nativeDistanceMeters(double fromLat, double fromLon, double toLat, double toLon) {
        double phi1 = Math.toRadians(fromLat);
        double phi2 = Math.toRadians(toLat);
        double halfDPhi = Math.sin((phi2 - phi1) / 2);
        double halfDLambda = Math.sin(Math.toRadians(toLon - fromLon) / 2);
        // a is the squared half-chord; atan2 of its roots gives half the central angle without the
        // precision loss asin has near antipodal points.
        double a = halfDPhi * halfDPhi + Math.cos(phi1) * Math.cos(phi2) * halfDLambda * halfDLambda;
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Initial bearing, 0 to 360 degrees clockwise from north.
    public double nativeBearingDegrees(double fromLat, double fromLon, double toLat, double toLon) {
        double phi1 = Math.toRadians(fromLat);
        double phi2 = Math.toRadians(toLat);
        double dLambda = Math.toRadians(toLon - fromLon);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // From (0,0) to (0,1), y is positive and x is 0, so atan2 gives 90, due east; negative
        // atan2 results are folded into 0–360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    public void downloadUpgradeApk(String url) {
        // The single-thread executor runs downloads and recovery uploads one at a time, in the
        // order queued.
        backgroundExecutor.execute(new MainActivityTask(5, this, url));
    }

    // Runs off the UI thread: the APK goes into the cache, where HunterApkProvider serves it.
    public static void forwardDownloadUpgradeApk(MainActivity activity, String url) {
        // Null or blank URLs are rejected before any network or file work.
        if (url == null || url.trim().isEmpty()) {
            activity.runOnUiThread(new MainActivityTask(3, activity, "Indirizzo aggiornamento non valido"));
            return;
        }
        // Always the same cache file name, so each download replaces the previous APK.
        File apk = new File(activity.getCacheDir(), HunterApkProvider.APK_FILE_NAME);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url.trim(), 30000);
            int status = connection.getResponseCode();
            // Non-2xx answers are turned into an IOException so they share the cleanup and error
            // path below.
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            activity.runOnUiThread(new TaskRunnable(activity, apk, 1));
        } catch (Exception e) {
            // Deletes whatever was written, so no partial APK is left in the cache.
            apk.delete();
            activity.runOnUiThread(new MainActivityTask(3, activity, "Download non riuscito: " + e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static void forwardInstallUpgradeApk(MainActivity activity, File apk) {
        Uri uri = new Uri.Builder().scheme("content").authority(APK_AUTHORITY).appendPath(apk.getName()).build();
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, activity.getContentResolver().getType(uri))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            forwardUpgradeError(activity, "Installer non disponibile");
        }
    }

    // Runs on the bridge's thread and returns the endpoints' answers as JSON text.
    public String fetchPicoTelemetryJson(String endpointsJson) {
        // Invalid input is treated as an empty list, which yields an error object instead of
        // results.
        try {
            JSONArray endpoints;
            try {
                endpoints = new JSONArray(endpointsJson);
            } catch (Exception e) {
                endpoints = new JSONArray();
            }
            if (endpoints.length() == 0) return new JSONObject().put("error", "Nessun endpoint valido").toString();
            JSONArray results = new JSONArray();
            // Endpoints are fetched one after another, with 4-second connect and read timeouts, so
            // several slow endpoints can block the calling thread for many seconds. Example
            // result: {"results":[{"url":…,"ok":true,"status":200,"body":{…}}]}.
            for (int i = 0; i < endpoints.length(); i++) {
                String url = endpoints.optString(i);
                JSONObject item = new JSONObject().put("url", url);
                HttpURLConnection connection = null;
                try {
                    connection = openConnection(url, 4000);
                    int status = connection.getResponseCode();
                    String body = responseText(connection, status);
                    Object parsed;
                    try {
                        // Answers that are not JSON are kept as plain text; a 4xx or 5xx body is
                        // still recorded, with ok false.
                        parsed = new JSONTokener(body).nextValue();
                    } catch (JSONException e) {
                        parsed = body;
                    }
                    item.put("ok", status >= 200 && status < 300).put("status", status).put("body", parsed);
                } catch (Exception e) {
                    // Per-endpoint failures, such as a bad URL or a timeout, are recorded and the
                    // loop goes on; String.valueOf turns a null message into "null".
                    item.put("ok", false).put("error", String.valueOf(e.getMessage()));
                } finally {
                    if (connection != null) connection.disconnect();
                }
                results.put(item);
            }
            return new JSONObject().put("results", results).toString();
        } catch (JSONException e) {
            return "{\"error\":\"JSON\"}";
        }
    }

    public void sendSondeHubRecovery(String payloadJson) {
        backgroundExecutor.execute(new MainActivityTask(4, this, payloadJson));
    }

    // Runs off the UI thread; the outcome reaches the page through runRecoveryResultCallback.
    public static void forwardSondeHubRecovery(MainActivity activity, String payloadJson) {
        // status stays 0 unless an HTTP answer was received.
        boolean ok = false;
        int status = 0;
        String message;
        JSONObject payload = null;
        try {
            payload = new JSONObject(payloadJson);
        } catch (Exception ignored) {
        }
        // Unparsable payloads are reported without any network call.
        if (payload == null) {
            message = "Dati recupero non validi";
        } else {
            HttpURLConnection connection = null;
            try {
                connection = openConnection(SONDEHUB_RECOVERY_URL, 15000);
                // The payload is re-serialised from the parsed object and sent with PUT as a UTF-8
                // JSON body.
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                ok = status >= 200 && status < 300;
                // The server's answer text becomes the message, read from the error stream for 4xx
                // and 5xx.
                message = responseText(connection, status);
            } catch (IOException e) {
                message = "Invio non riuscito: " + e.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ok", ok).put("status", status).put("message", message);
        } catch (JSONException ignored) {
        }
        // The result object is assembled on every path above and posted to the UI thread.
        activity.runOnUiThread(new TaskRunnable(activity, result, 0));
    }

    /**
     * The same limit applies to connect and to read; nothing is sent until getResponseCode or
     * getOutputStream is called.
     */
    private static HttpURLConnection openConnection(String url, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        return connection;
    }

    private static String responseText(HttpURLConnection connection, int status) throws IOException {
        // getInputStream throws for 4xx and 5xx, so those are read from the error stream, which
        // may be null and then gives "".
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return stream == null ? "" : ApiParser.readText(stream);
    }

    // Hands a value to a page callback, when the page that is shown has it.
    private void callPage(String function, String argument) {
        // Builds, for example, window.onTtgoState && window.onTtgoState({...}); the guard makes a
        // missing callback a no-op instead of a script error. The argument is inserted as
        // JavaScript source, so callers pass JSON text or a JSONObject.quote result.
        // evaluateJavascript must be called on the UI thread.
        webView.evaluateJavascript("window." + function + " && window." + function + "(" + argument + ")", null);
    }

    public static void forwardMySondyLocation(MainActivity activity, String json) {
        activity.callPage("onMySondyLocation", json);
    }

    public static void forwardMySondyLocationUnavailable(MainActivity activity, String reason) {
        // quote turns the reason into a JavaScript string literal, escaping quotes and
        // backslashes.
        activity.callPage("onMySondyLocationUnavailable", JSONObject.quote(reason));
    }

    public static void forwardMySondyCompass(MainActivity activity, String json) {
        activity.callPage("onMySondyCompass", json);
    }

    public static void forwardUpgradeError(MainActivity activity, String message) {
        activity.callPage("onUpgradeError", JSONObject.quote(message));
    }

    public static void forwardMySondyState(MainActivity activity, JSONObject state) {
        activity.callPage("onMySondyState", state.toString());
    }

    public static void forwardTtgoState(MainActivity activity, JSONObject state) {
        activity.callPage("onTtgoState", state.toString());
    }

    public static void runRecoveryResultCallback(MainActivity activity, JSONObject result) {
        activity.callPage("onSondeHubRecoveryResult", result.toString());
    }
}
