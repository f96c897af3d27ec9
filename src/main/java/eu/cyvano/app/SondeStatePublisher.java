/*
 * Turns connection states into JSON payloads and delivers them on the main thread. publish maps a
 * code from 1 to 8 to a state name and packs it with the message, host, raw JSON, the reading's
 * JSON and the current time. It then posts a TaskRunnable with the value 3 to the main-looper
 * handler. disconnect stops scheduled work and publishes IDLE.
 */
package eu.cyvano.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

import api.ApiParser;

public final class SondeStatePublisher {
	public final ApiParser connection;
	public final MainActivityHolder listener;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public String host = "";
	public ScheduledExecutorService executor;
	public ScheduledFuture<?> pendingTask;

	public SondeStatePublisher(ApiParser connection, MainActivityHolder listener) {
		this.connection = connection;
		this.listener = listener;
	}

	public void publish(int state, String message, String rawJson, SondeReading reading) {
		JSONObject payload = new JSONObject();
		try {
			String stateName;
			switch (state) {
				case 1:
					stateName = "IDLE";
					break;
				case 2:
					stateName = "CONNECTING";
					break;
				case 3:
					stateName = "CONNECTED";
					break;
				case 4:
					stateName = "NO_SONDE";
					break;
				case 5:
					stateName = "INVALID_RESPONSE";
					break;
				case 6:
					stateName = "UNREACHABLE";
					break;
				case 7:
					stateName = "TIMEOUT";
					break;
				case 8:
					stateName = "ERROR";
					break;
				default:
					// A code such as 0 or 9 throws here. The catch swallows it, and an empty
					// payload is still posted.
					throw new IllegalArgumentException("state " + state);
			}
			payload.put("state", stateName);
			payload.put("message", message);
			payload.put("host", host);
			payload.put("rawJson", rawJson == null ? JSONObject.NULL : rawJson);
			payload.put("data", reading == null ? JSONObject.NULL : reading.toJson());
			payload.put("receivedAt", System.currentTimeMillis());
		} catch (Exception ignored) {}
		mainHandler.post(new TaskRunnable(this, payload, 3));
	}

	/**
	 * Synchronized so cancelling and clearing the task and executor do not interleave with another
	 * caller. Nulling both fields makes a repeated call skip them, but IDLE is published every
	 * time.
	 */
	public synchronized void disconnect() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		// 1 = IDLE
		publish(1, "TTGO non connesso", null, null);
	}
}
