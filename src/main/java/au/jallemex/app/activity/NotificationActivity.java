package au.jallemex.app.activity;

/**
 * The field worker's notifications ("comeFromNotification").
 */
public class NotificationActivity extends BaseActivity {
}
