/*
 * Exposes app functions to the page's JavaScript through @JavascriptInterface methods. WebView
 * invokes these methods on its own background thread, so calls that touch Bluetooth, sensors,
 * services or TTGO state are wrapped in BridgeActionTask, BridgeCommandTask, DeferredActionTask or
 * MySondyControlTask and posted with runOnUiThread. The version getters, geo maths, telemetry
 * fetch, upgrade download and SondeHub report call the activity directly on the calling thread.
 * The integer passed to each task selects its branch, so every code must match a case in that task
 * class.
 */
package eu.cyvano.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) { this.activity = activity; }

    /**
     * These run directly on the bridge thread and return the value to JavaScript synchronously.
     */
    @JavascriptInterface public String getAppVersionName() { return activity.appVersionName(); }
    @JavascriptInterface public String getAppVersionCode() { return activity.appVersionCode(); }

    @JavascriptInterface
    public void startTracking(String token) {
        activity.runOnUiThread(new BridgeCommandTask(this, token, 3));
    }

    @JavascriptInterface
    public void stopTracking() {
        activity.runOnUiThread(new BridgeActionTask(this, 2));
    }

    @JavascriptInterface
    public void openPowerSettings() {
        activity.runOnUiThread(new BridgeActionTask(this, 3));
    }

    @JavascriptInterface
    public void startUpgradeDownload(String url) {
        // Called on the bridge thread, not posted to the UI thread.
        activity.downloadUpgradeApk(url);
    }

    @JavascriptInterface
    public void testTtgo(String host) {
        activity.runOnUiThread(new BridgeCommandTask(this, host, 0));
    }

    @JavascriptInterface
    public void startTtgo(String host) {
        activity.runOnUiThread(new BridgeCommandTask(this, host, 1));
    }

    @JavascriptInterface
    public String getLastTtgoHost() {
        // Reads the host that BridgeCommandTask kind 1 saved; before any save it returns
        // rdzsonde.local.
        return activity.getSharedPreferences("hunter_rdz_ttgo", Context.MODE_PRIVATE)
                .getString("last_host", "rdzsonde.local");
    }

    @JavascriptInterface
    public void stopTtgo() {
        activity.runOnUiThread(new BridgeActionTask(this, 0));
    }

    @JavascriptInterface
    public void scanMySondy() {
        // Code 10 in BridgeActionTask starts the BLE scan and posts its 9-second follow-up task.
        activity.runOnUiThread(new BridgeActionTask(this, 10));
    }

    @JavascriptInterface
    public void connectMySondy(String address) {
        activity.runOnUiThread(new BridgeCommandTask(this, address, 2));
    }

    @JavascriptInterface
    public void disconnectMySondy() {
        activity.runOnUiThread(new BridgeActionTask(this, 8));
    }

    @JavascriptInterface
    public void sendMySondyControl(String command, String message, boolean waitingForData, boolean storeLastStatus) {
        // MySondyControlTask carries all four values to the UI thread.
        activity.runOnUiThread(new MySondyControlTask(this, command, message, waitingForData, storeLastStatus));
    }

    @JavascriptInterface
    public void sendMySondySettings(String json, String defaultUnit) {
        // The default unit travels as the task's extra and reaches applySettings together with the
        // JSON.
        activity.runOnUiThread(new DeferredActionTask(this, json, defaultUnit, 0));
    }

    @JavascriptInterface
    public void requestMySondySettings() {
        activity.runOnUiThread(new BridgeActionTask(this, 7));
    }

    @JavascriptInterface
    public void sendMySondyFrequency(String mhz) {
        // Kind 4 has no case of its own and lands in BridgeCommandTask's default branch, which
        // passes the value to applySettings with an empty unit.
        activity.runOnUiThread(new BridgeCommandTask(this, mhz, 4));
    }

    @JavascriptInterface
    public void startMySondyLocation() {
        activity.runOnUiThread(new BridgeActionTask(this, 11));
    }

    @JavascriptInterface
    public void stopMySondyLocation() {
        activity.runOnUiThread(new BridgeActionTask(this, 5));
    }

    @JavascriptInterface
    public void startMySondyCompass() {
        activity.runOnUiThread(new BridgeActionTask(this, 4));
    }

    @JavascriptInterface
    public void stopMySondyCompass() {
        // Code 13 falls into BridgeActionTask's default branch, which stops the compass.
        activity.runOnUiThread(new BridgeActionTask(this, 13));
    }

    @JavascriptInterface
    public void startRecoveryLocation() {
        // Recovery location and heading share the MySondy code paths: 1 and 12 start and stop
        // location, and 9 and 6 start and stop the compass.
        activity.runOnUiThread(new BridgeActionTask(this, 1));
    }

    @JavascriptInterface
    public void stopRecoveryLocation() {
        activity.runOnUiThread(new BridgeActionTask(this, 12));
    }

    @JavascriptInterface
    public void startRecoveryHeading() {
        activity.runOnUiThread(new BridgeActionTask(this, 9));
    }

    @JavascriptInterface
    public void stopRecoveryHeading() {
        activity.runOnUiThread(new BridgeActionTask(this, 6));
    }

    @JavascriptInterface
    public double mySondyDistanceMeters(double fromLat, double fromLon, double toLat, double toLon) {
        // The MySondy and generic geo helpers delegate to the same native distance and bearing
        // methods.
        return activity.nativeDistanceMeters(fromLat, fromLon, toLat, toLon);
    }

    @JavascriptInterface
    public double mySondyBearingTo(double fromLat, double fromLon, double toLat, double toLon) {
        return activity.nativeBearingDegrees(fromLat, fromLon, toLat, toLon);
    }

    @JavascriptInterface
    public double geoDistanceMeters(double fromLat, double fromLon, double toLat, double toLon) {
        return activity.nativeDistanceMeters(fromLat, fromLon, toLat, toLon);
    }

    @JavascriptInterface
    public double geoBearingTo(double fromLat, double fromLon, double toLat, double toLon) {
        return activity.nativeBearingDegrees(fromLat, fromLon, toLat, toLon);
    }

    @JavascriptInterface
    public String fetchPicoTelemetry(String endpointsJson) {
        // Returns synchronously, so the JavaScript call waits until fetchPicoTelemetryJson
        // finishes.
        return activity.fetchPicoTelemetryJson(endpointsJson);
    }

    @JavascriptInterface
    public void reportRecoveryToSondeHub(String payloadJson) {
        activity.sendSondeHubRecovery(payloadJson);
    }
}
