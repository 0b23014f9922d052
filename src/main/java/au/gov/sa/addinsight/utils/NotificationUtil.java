/*
 * Holds the fixed ids the app's notifications are posted under. On Android O and later it also
 * checks whether a notification channel can show anything, and opens the system settings page for
 * one channel so the user can change it there.
 */
package au.gov.sa.addinsight.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Notification ids and the app's notification channels.
 */
public class NotificationUtil {

    /**
     * Each constant wraps the int id returned by getValue: 1 for background activity monitoring
     * and 2 for beacon detection.
     */
    public enum NotificationId {
        BACKGROUND_ACTIVITY_MONITORING(1),
        BEACON_DETECTION(2);

        private final int mValue;

        NotificationId(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * A channel that does not exist yet, or that the user has set to no importance, is not
     * enabled.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean isNotificationChannelEnabled(Context context, String channelId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void openChannelNotificationSettings(Context context, String channelId) {
        // The extras name this app's package and the channel, so settings opens that one channel's
        // page rather than the app's general notification page.
        Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channelId);
        context.startActivity(intent);
    }
}
