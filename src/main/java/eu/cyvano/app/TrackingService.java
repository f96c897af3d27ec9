/*
 * Runs a foreground service that follows GPS and network fixes and posts each accepted position as
 * JSON to a fixed HTTPS endpoint. onStartCommand stores the callsign, token and target, shows the
 * notification and registers for updates. onLocationChanged drops stale fixes, allows at most one
 * send every five seconds and hands the payload to a single-thread executor. On that thread
 * sendOrQueue first flushes the persisted offline queue in order, then posts the new payload or
 * appends it to the queue. The notification shows trackingStatus, the last accuracy and the queue
 * length, and is refreshed after most state changes.
 */
package eu.cyvano.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import compat.NotificationChannelHelper;

public final class TrackingService extends Service implements LocationListener {
    public static final String ACTION_START = "eu.cyvano.app.START_TRACKING";
    public static final String ACTION_STOP = "eu.cyvano.app.STOP_TRACKING";
    public static final String EXTRA_CALLSIGN = "callsign";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TARGET = "target";

    private static final String ENDPOINT = "https://www.positions.example/api/position.php";
    private static final String PREFS_NAME = "hunter_tracking";
    private static final String PREF_QUEUE = "offline_queue";
    /**
     * Oldest entries are dropped once the queue holds this many; for example, a 201st entry evicts
     * the first.
     */
    private static final int MAX_OFFLINE_QUEUE = 200;
    private static final int NOTIFICATION_ID = 31;
    private static final String CHANNEL_ID = "hunter_tracking";
    /**
     * Used both as the requested update interval and as the minimum gap between two sends.
     */
    private static final long MIN_TIME_MS = 5_000L;
    private static final float MIN_DISTANCE_M = 2f;
    /**
     * Fixes older than 45 s, measured on the elapsed-realtime clock, are ignored.
     */
    private static final long MAX_LOCATION_AGE_MS = 45_000L;

    /**
     * One thread keeps the posts, and the queue reads and writes around them, in submission order.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    private LocationManager locationManager;
    private String callsign = "";
    private String token = "";
    private String target = "";
    /**
     * 0 lets the next fresh fix be sent whatever the throttle.
     */
    private long lastSentAt = 0L;
    private String trackingStatus = "In attesa del GPS";
    /**
     * -1 means the last fix had no accuracy, which hides the ±m part of the notification.
     */
    private float lastAccuracy = -1f;
    // Set once STOP or destroy has removed the notification, so a post still running leaves it
    // removed.
    private boolean stopped = false;

    // Sends (or queues) the payload on the calling thread; used by TaskRunnable.
    public static void deliverPosition(TrackingService service, String payload) {
        service.sendOrQueue(payload);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a sticky restart, keeps the current callsign, token and target.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            stopTracking();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            callsign = safe(intent.getStringExtra(EXTRA_CALLSIGN)).toUpperCase(Locale.ROOT);
            token = safe(intent.getStringExtra(EXTRA_TOKEN));
            target = safe(intent.getStringExtra(EXTRA_TARGET));
        }

        // The service runs only with both a callsign and a token; otherwise it stops without going
        // to the foreground.
        if (callsign.isEmpty() || token.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        trackingStatus = "Tracking attivo";
        // Clears a stop from an earlier run so that notification updates resume.
        synchronized (this) { stopped = false; }
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        synchronized (this) { stopped = true; }
        stopForeground(true);
        // Sends already waiting still run, so their positions are posted or queued, not lost.
        networkExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Either fine or coarse permission is enough; with neither, the status is shown and the
        // service stops.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            trackingStatus = "Permesso posizione mancante";
            updateNotification();
            stopSelf();
            return;
        }
        if (locationManager == null) return;
        // Clears any earlier registration, since onProviderEnabled calls this again.
        locationManager.removeUpdates(this);
        // Each provider is requested on its own, so a missing provider, which throws
        // IllegalArgumentException, does not stop the other from registering.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (IllegalArgumentException ignored) {
        }
        // Sends a recent cached fix at once instead of waiting for the first update.
        sendBestLastKnownLocation();
    }

    @SuppressLint("MissingPermission")
    private void sendBestLastKnownLocation() {
        if (locationManager == null) return;
        boolean canReadLocation =
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!canReadLocation) return;

        Location best = null;
        try {
            best = betterLocation(best, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (Exception ignored) {
        }
        try {
            best = betterLocation(best, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        } catch (Exception ignored) {
        }

        // Resetting lastSentAt lets the cached fix pass the five-second throttle in
        // onLocationChanged.
        if (best != null && !isStale(best)) {
            lastSentAt = 0L;
            onLocationChanged(best);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stale fixes leave the status and the notification unchanged.
        if (location == null || isStale(location)) return;

        trackingStatus = "GPS agganciato";
        lastAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
        updateNotification();

        long now = System.currentTimeMillis();
        // The notification still updates for throttled fixes; for example, fixes at 0 s and 3 s
        // send only the first, and a fix at 5 s sends again.
        if (now - lastSentAt < MIN_TIME_MS) return;
        lastSentAt = now;
        sendPosition(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Set when either provider turns off, even while the other still reports.
        trackingStatus = "Segnale GPS perso";
        updateNotification();
    }

    @Override
    public void onProviderEnabled(String provider) {
        trackingStatus = "GPS ripreso";
        updateNotification();
        lastSentAt = 0L;
        startLocationUpdates();
        sendBestLastKnownLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void stopTracking() {
        // Tears down like onDestroy, and stopSelf then leads to onDestroy.
        if (locationManager != null) locationManager.removeUpdates(this);
        synchronized (this) { stopped = true; }
        stopForeground(true);
        stopSelf();
    }

    private void sendPosition(Location location) {
        final String payload = buildPayload(location);
        // Kind 4 makes TaskRunnable call deliverPosition, so the post runs on networkExecutor.
        networkExecutor.execute(new TaskRunnable(this, payload, 4));
    }

    private void sendOrQueue(String payload) {
        // Queued positions are retried first so that the server receives them before the newer
        // one.
        flushQueuedPositions();
        if (postPayload(payload)) {
            trackingStatus = "Posizione inviata " + localTime();
        } else {
            // A failed post is kept for the next send instead of being dropped.
            enqueueOffline(payload);
            trackingStatus = "Offline: posizione salvata";
        }
        updateNotification();
    }

    private String buildPayload(Location location) {
        try {
            JSONObject coords = new JSONObject()
                    .put("lat", location.getLatitude())
                    .put("lon", location.getLongitude())
                    .put("acc_m", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
                    .put("alt_m", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL)
                    .put("speed_mps", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL)
                    .put("heading_deg", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            return new JSONObject()
                    .put("callsign", callsign)
                    .put("token", token)
                    .put("target_serial", target.isEmpty() ? JSONObject.NULL : target)
                    .put("ts_utc", utcNow())
                    .put("coords", coords)
                    .toString();
        } catch (Exception e) {
            // If serialization fails the result is an empty object, which is still posted or
            // queued.
            return "{}";
        }
    }

    private boolean isStale(Location location) {
        // Example: a fix taken 50 000 ms ago gives ageMs 50000, which is above 45000, so it is
        // stale.
        long ageMs = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
        return ageMs > MAX_LOCATION_AGE_MS;
    }

    private boolean postPayload(String json) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Streams exactly the UTF-8 body length instead of buffering the whole body.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // Only a 2xx status counts as delivered; any other status, a timeout or any exception
            // returns false.
            return status >= 200 && status < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void enqueueOffline(String json) {
        JSONArray queue = readQueue();
        while (queue.length() >= MAX_OFFLINE_QUEUE) queue.remove(0);
        queue.put(json);
        writeQueue(queue);
    }

    private void flushQueuedPositions() {
        JSONArray queue = readQueue();
        if (queue.length() == 0) return;

        JSONArray remaining = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            String payload = queue.optString(i, "");
            // Empty entries are dropped when the queue is rewritten.
            if (payload.isEmpty()) continue;
            // Stops at the first failed post and keeps that entry and all later ones in their
            // order, so one failure ends the flush with no further posts.
            if (!postPayload(payload)) {
                remaining.put(payload);
                for (int j = i + 1; j < queue.length(); j++) {
                    String rest = queue.optString(j, "");
                    if (!rest.isEmpty()) remaining.put(rest);
                }
                break;
            }
        }
        // Entries posted before a failure are removed; a flush in which every post succeeds writes
        // an empty array.
        writeQueue(remaining);
    }

    private JSONArray readQueue() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString(PREF_QUEUE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void writeQueue(JSONArray queue) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next readQueue sees the new queue.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(PREF_QUEUE, queue.toString()).apply();
    }

    private Notification buildNotification() {
        Intent stopIntent = new Intent(this, TrackingService.class).setAction(ACTION_STOP);
        // Request codes 100 and 101 keep the stop and open PendingIntents separate.
        PendingIntent stopPending = PendingIntent.getService(this, 100, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(this, 101, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannelHelper.newNotificationBuilder(this)
                : new Notification.Builder(this);

        // Reads the persisted queue on every build so that the count shown matches what is stored.
        int pending = readQueue().length();
        String suffix = pending > 0 ? " · coda " + pending : "";
        String accuracy = lastAccuracy >= 0 ? " · ±" + Math.round(lastAccuracy) + "m" : "";
        return builder
                .setSmallIcon(R.drawable.ic_stat_tracking)
                .setContentTitle("Hunter Tracker attivo")
                .setContentText(callsign + " · " + trackingStatus + accuracy + suffix)
                .setContentIntent(openPending)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(0, "STOP", stopPending)
                .build();
    }

    /**
     * Runs on both the main thread and networkExecutor; the lock orders its check of stopped
     * against the stop paths.
     */
    private synchronized void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Skipped until a start command has set a callsign, and after a stop.
        if (manager != null && !stopped && !callsign.isEmpty()) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = NotificationChannelHelper.createChannel();
        NotificationChannelHelper.configureChannel(channel);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Location betterLocation(Location current, Location candidate) {
        // Prefers a candidate that has an accuracy over one without, and otherwise the more
        // accurate one, with ties going to the candidate; null or stale candidates are ignored.
        // Example: 8 m beats 20 m.
        if (candidate == null || isStale(candidate)) return current;
        if (current == null) return candidate;
        if (candidate.hasAccuracy() && !current.hasAccuracy()) return candidate;
        if (candidate.hasAccuracy() && candidate.getAccuracy() <= current.getAccuracy()) return candidate;
        return current;
    }

    private String safe(String value) {
        // Maps null to an empty string and trims, so extras made only of whitespace count as
        // missing.
        return value == null ? "" : value.trim();
    }

    private String utcNow() {
        // Formats the current instant in UTC to whole seconds, with a literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String localTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
