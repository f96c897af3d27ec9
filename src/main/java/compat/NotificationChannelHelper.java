/*
 * Builds the channel used for tracking notifications, and builders bound to it. createChannel and
 * configureChannel prepare the channel, and newNotificationBuilder ties posts to the same
 * CHANNEL_ID. NotificationChannel and this Builder constructor exist only from API 26.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The "hunter_tracking" notification channel (API 26+) that TrackingService posts to.
 */
public final class NotificationChannelHelper {
    public static final String CHANNEL_ID = "hunter_tracking";

    private NotificationChannelHelper() {}

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Tracking posizione", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Makes the channel silent: no sound, vibration or badge.
     */
    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription("Invio della posizione del cacciatore");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
