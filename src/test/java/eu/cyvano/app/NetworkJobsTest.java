/*
 * Runs the bridge's network jobs against a local HTTP server: downloading an upgrade APK and
 * handing it to the installer through the app's content provider, reporting download failures,
 * fetching telemetry from several endpoints, and sending recovery reports to SondeHub. Download
 * and report jobs run off the main thread and post to the page later, so these tests wait with
 * await or awaitJs. Those helpers drain the main looper until the condition holds or 10 s pass. A
 * fresh server and activity are made for each test, and the server is closed afterwards.
 */
package eu.cyvano.app;

import static eu.cyvano.app.TestSupport.await;
import static eu.cyvano.app.TestSupport.awaitJs;
import static eu.cyvano.app.TestSupport.bridge;
import static eu.cyvano.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiParser;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private HttpStandIn server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; host() then gives the host and port that the
        // URLs below use.
        server = new HttpStandIn(0);
        activity = start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void upgradeApkIsDownloadedAndServedToTheInstaller() throws Exception {
        server.answer("/hunter.apk", 200, "PK-apk-bytes");
        bridge(activity).startUpgradeDownload("http://" + server.host() + "/hunter.apk");
        Intent[] install = new Intent[1];
        // The download runs on another thread, so the loop polls until the installer intent
        // appears.
        await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Uri uri = Uri.parse("content://eu.cyvano.app.apkprovider/" + HunterApkProvider.APK_FILE_NAME);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(uri, install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The read grant lets the installer open the provider URI without its own access to the
        // cache.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(activity.getCacheDir(), HunterApkProvider.APK_FILE_NAME);
        assertEquals("PK-apk-bytes", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

        // The provider serves that file read-only, and nothing else.
        // Read through the descriptor's stream, which closes it (Robolectric cannot close the descriptor itself on Java 17).
        ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(uri, "r");
        assertEquals("PK-apk-bytes", ApiParser.readText(new FileInputStream(file.getFileDescriptor())));
        try {
            // Any name other than the APK's fixed name is refused with FileNotFoundException.
            activity.getContentResolver().openFileDescriptor(Uri.parse("content://eu.cyvano.app.apkprovider/other.apk"), "r");
            fail("another name was served");
        } catch (FileNotFoundException expected) {
        }
        // Once the cached file is deleted, even the known name is refused.
        apk.delete();
        try {
            activity.getContentResolver().openFileDescriptor(uri, "r");
            fail("a missing APK was served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void failedDownloadReachesThePage() {
        bridge(activity).startUpgradeDownload("http://" + server.host() + "/missing.apk");
        // The server returns 404 for this path, so the page gets the status in its error and no
        // file is left in the cache.
        awaitJs(activity, "onUpgradeError(\"Download non riuscito: HTTP 404\")");
        assertFalse(new File(activity.getCacheDir(), HunterApkProvider.APK_FILE_NAME).exists());
        // A blank address is rejected before any request is made.
        bridge(activity).startUpgradeDownload(" ");
        awaitJs(activity, "onUpgradeError(\"Indirizzo aggiornamento non valido\")");
    }

    @Test
    public void picoTelemetryGivesEachEndpointsAnswer() throws Exception {
        server.answer("/telemetry", 200, "{\"batt\":3.9,\"temp\":21}");
        // deadPort frees its socket before returning, so a connection there is refused.
        String dead = "http://127.0.0.1:" + TestSupport.deadPort() + "/telemetry";
        // This call is synchronous. Results keep the order of the URLs: the first carries ok, the
        // status and the parsed JSON body, and the second carries its url, ok false and an error.
        JSONArray results = new JSONObject(bridge(activity).fetchPicoTelemetry(
                new JSONArray().put("http://" + server.host() + "/telemetry").put(dead).toString())).getJSONArray("results");
        assertTrue(results.getJSONObject(0).getBoolean("ok"));
        assertEquals(200, results.getJSONObject(0).getInt("status"));
        assertEquals(3.9, results.getJSONObject(0).getJSONObject("body").getDouble("batt"), 0);
        assertEquals(dead, results.getJSONObject(1).getString("url"));
        assertFalse(results.getJSONObject(1).getBoolean("ok"));
        assertTrue(results.getJSONObject(1).has("error"));

        // Input that is not a JSON array, or an empty array, gives one top-level error instead of
        // results.
        assertTrue(new JSONObject(bridge(activity).fetchPicoTelemetry("not a list")).has("error"));
        assertTrue(new JSONObject(bridge(activity).fetchPicoTelemetry("[]")).has("error"));
    }

    @Test
    public void recoveryReportIsSentToSondeHub() throws Exception {
        // The recovery endpoint is a fixed https address, so https connections are sent to the
        // local server.
        TestSupport.redirectHttpsTo(server);
        server.answer("/recovery", 200, "Recovery added");
        bridge(activity).reportRecoveryToSondeHub("{\"serial\":\"S1234567\",\"lat\":45.1,\"lon\":9.2,\"recovered\":true}");
        String js = awaitJs(activity, "onSondeHubRecoveryResult(");
        // The report JSON is sent as the body of a PUT to /recovery.
        assertEquals("S1234567", new JSONObject(server.received("PUT /recovery").get(0)).getString("serial"));
        JSONObject result = TestSupport.pageArgument(js, "onSondeHubRecoveryResult");
        assertTrue(result.getBoolean("ok"));
        assertEquals(200, result.getInt("status"));
        assertEquals("Recovery added", result.getString("message"));

        // Text that is not JSON is rejected with a message to the page, and nothing more is sent:
        // the PUT count stays at 1.
        bridge(activity).reportRecoveryToSondeHub("serial=S1");
        awaitJs(activity, "\"message\":\"Dati recupero non validi\"");
        assertEquals(1, server.received("PUT /recovery").size());
    }
}
