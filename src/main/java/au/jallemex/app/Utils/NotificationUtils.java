package au.jallemex.app.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

public class NotificationUtils {
    public static final String CHANNEL_ID = "jallemex_notification_channel_id";
    /**
     * Id of the notification that the leave-now alarm shows on the lock screen.
     */
    public static final int LOCK_SCREEN_NOTIFICATION_ID = 7001;
    private static final String LOCK_SCREEN_PREFERENCES = "lock_screen_arrive_now";

    /**
     * Creates the app's notification channel the first time and returns its id; below Android O
     * the id is returned for the builder only.
     */
    public static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return CHANNEL_ID;
    }

    /**
     * Removes the leave-now notification from the lock screen. With clearScheduledAlarm the stored
     * visit and alarm time are forgotten too, so the next preparation schedules the alarm again.
     */
    public static void stopLockScreen(boolean clearScheduledAlarm) {
        Context context = MainApplication.getContext();
        if (context == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(LOCK_SCREEN_NOTIFICATION_ID);
        }
        if (clearScheduledAlarm) {
            context.getSharedPreferences(LOCK_SCREEN_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
