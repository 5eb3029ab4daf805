package au.jallemex.app.activity;

/**
 * Opened from a push message about a booking ("bookingID", "type").
 */
public class PushNotificationToSpecificViewActivity extends BaseActivity {
}
