package au.jallemex.app.activity;

/**
 * The bookings tab of the dashboard's bottom bar.
 */
public class BottomBarBookingActivity extends BaseActivity {
}
