/*
 * Drives tracking end to end under Robolectric: the page bridge starts or stops tracking, the test
 * runs TrackingService with the intent the app sent, GPS fixes are fed through the shadow
 * LocationManager, and posts reach a local HTTP server whose answer each test sets. Results are
 * read from the bodies that server received, the notification with id 31, and the offline queue
 * kept as a JSON array under offline_queue in the hunter_tracking preferences. setUp grants fine
 * location and opens the activity before each test, so tests that need a denial must revoke it
 * first.
 */
package eu.cyvano.app;

import static eu.cyvano.app.TestSupport.await;
import static eu.cyvano.app.TestSupport.bridge;
import static eu.cyvano.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Key under which the server files POST bodies: method, one space, path.
     */
    private static final String POSTED = "POST /api/position.php";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpStandIn endpoint;
    private MainActivity activity;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own server.
        endpoint = new HttpStandIn(0);
        TestSupport.redirectHttpsTo(endpoint);
        // Default success answer; tests that need failures replace it for the same path.
        endpoint.answer("/api/position.php", 200, "{\"ok\":true}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = start();
        locations = app.getSystemService(LocationManager.class);
        // Moving the clock 5 minutes ahead keeps fix() timestamps positive: a 50-second-old fix
        // sits at about 250 s of elapsed realtime instead of below zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
    }

    @After
    public void tearDown() {
        endpoint.close();
    }

    /**
     * Builds a GPS fix at the given latitude, longitude 9.0 and 5 m accuracy, stamped ageSeconds
     * in the past; for example ageSeconds 50 sets its time 50_000_000_000 ns before now.
     */
    private Location fix(double latitude, long ageSeconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(9.0);
        fix.setAccuracy(5f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        return fix;
    }

    // Starts tracking from the page and runs the service with the intent the app sent.
    private TrackingService startTracking(String options) {
        bridge(activity).startTracking(options);
        // The shadow hands back started-service intents one at a time, so this is the intent from
        // this very start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, intent.getAction());
        // This start uses startId 1; later STOP commands use 2.
        return Robolectric.buildService(TrackingService.class, intent).create().startCommand(0, 1).get();
    }

    private String notificationText() {
        // Throws NullPointerException when no notification 31 is posted, so callers need the
        // service to have posted one.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void freshFixIsPostedAndNotified() throws Exception {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.5, 2));
        // The callsign goes in lowercase; the check below expects it sent in uppercase.
        TrackingService service = startTracking("{\"callsign\":\"iz1abc\",\"token\":\"t0k\",\"target\":\"S123\"}");
        await(() -> endpoint.received(POSTED).size() == 1 && notificationText().contains("Posizione inviata"));
        JSONObject sent = new JSONObject(endpoint.received(POSTED).get(0));
        assertEquals("IZ1ABC", sent.getString("callsign"));
        assertEquals("t0k", sent.getString("token"));
        assertEquals("S123", sent.getString("target_serial"));
        // Timestamp must be UTC to whole seconds, ending in Z.
        assertTrue(sent.getString("ts_utc").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals(45.5, sent.getJSONObject("coords").getDouble("lat"), 0);
        assertTrue(notificationText().startsWith("IZ1ABC · "));
        service.onDestroy();
    }

    @Test
    public void failedPostsAreQueuedAndSentFirstInOrder() throws Exception {
        JSONArray full = new JSONArray();
        for (int i = 0; i < 200; i++) full.put("q" + i);
        // commit() writes synchronously, so the full queue of 200 is there before the service
        // starts.
        app.getSharedPreferences("hunter_tracking", 0).edit().putString("offline_queue", full.toString()).commit();
        // Every post now fails, so the fix must go to the queue.
        endpoint.answer("/api/position.php", 503, "");
        TrackingService service = startTracking("{\"callsign\":\"IZ1ABC\",\"token\":\"t\"}");
        shadowOf(locations).simulateLocation(fix(45.1, 0));
        // The count stays at 200 after adding the failed fix, so q0 was dropped.
        await(() -> notificationText().contains("Offline: posizione salvata") && notificationText().endsWith("coda 200"));
        // The oldest entry made room; the failed fix is last.
        JSONArray queue = new JSONArray(app.getSharedPreferences("hunter_tracking", 0).getString("offline_queue", null));
        assertEquals("q1", queue.getString(0));
        assertEquals(endpoint.received(POSTED).get(1), queue.getString(199));

        // The GPS comes back with a new fix: the next send posts the queue first, in order.
        endpoint.answer("/api/position.php", 200, "{}");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(45.2, 0));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 203 posts: 2 from the failed phase, 199 left from the prefilled queue plus the failed
        // fix, then the new 45.2 fix.
        await(() -> endpoint.received(POSTED).size() >= 203);
        List<String> posted = endpoint.received(POSTED);
        assertEquals("q1", posted.get(2));
        assertEquals(posted.get(1), posted.get(201));
        assertEquals(45.2, new JSONObject(posted.get(202)).getJSONObject("coords").getDouble("lat"), 0);
        // The queue is left as an empty array rather than removed.
        assertEquals("[]", app.getSharedPreferences("hunter_tracking", 0).getString("offline_queue", null));
        service.onDestroy();
    }

    @Test
    public void stopDuringAPostLeavesNoNotification() throws Exception {
        // This socket accepts a connection but never answers, holding the post open.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("standin.port", String.valueOf(silent.getLocalPort()));
            TrackingService service = startTracking("{\"callsign\":\"IZ1ABC\",\"token\":\"t\"}");
            shadowOf(locations).simulateLocation(fix(45.1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // If no post arrives in 10 seconds, accept() throws and the test fails instead of
            // hanging.
            silent.setSoTimeout(10_000);
            Socket post = silent.accept();
            service.onStartCommand(new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_STOP), 0, 2);
            service.onDestroy();
            // The post fails once STOP has removed the notification: the fix is queued, not shown.
            post.close();
            await(() -> app.getSharedPreferences("hunter_tracking", 0).getString("offline_queue", "[]").contains("45.1"));
            // Gives any late notification time to appear before checking that none did.
            Thread.sleep(300);
            assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31));
        }
    }

    @Test
    public void staleFixIsNotSent() throws Exception {
        TrackingService service = startTracking("{\"callsign\":\"IZ1ABC\",\"token\":\"t\"}");
        // A fix 50 seconds old must be rejected.
        shadowOf(locations).simulateLocation(fix(45.1, 50));
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves time for any background send before asserting nothing was posted.
        Thread.sleep(300);
        assertTrue(endpoint.received(POSTED).isEmpty());
        assertFalse(notificationText().contains("GPS agganciato"));
        service.onDestroy();
    }

    @Test
    public void trackingWaitsForTheLocationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge(activity).startTracking("{\"callsign\":\"IZ1ABC\",\"token\":\"t\"}");
        assertNull(shadowOf(app).getNextStartedService());
        // The activity asks for the permission with request code 1001 instead of starting the
        // service.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED; the deferred start then goes ahead.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals("IZ1ABC", shadowOf(app).getNextStartedService().getStringExtra(TrackingService.EXTRA_CALLSIGN));
    }

    @Test
    public void noCallsignOrStopEndsTheService() {
        // Options without a callsign make the service stop itself right after starting.
        assertTrue(shadowOf(startTracking("{\"token\":\"t\"}")).isStoppedBySelf());

        TrackingService service = startTracking("{\"callsign\":\"IZ1ABC\",\"token\":\"t\"}");
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31);
        // The notification's first action must carry a STOP intent, like the page's stop.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("STOP", notification.actions[0].title);
        assertEquals(TrackingService.ACTION_STOP, stop.getAction());

        bridge(activity).stopTracking();
        Intent fromPage = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_STOP, fromPage.getAction());
        // The page's STOP intent is delivered by hand, as Robolectric does not run it.
        service.onStartCommand(fromPage, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
