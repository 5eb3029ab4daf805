package au.jallemex.app.activity;

/**
 * The bookings nearest to a booking ("bookingID").
 */
public class NearestBookingActivity extends BaseActivity {
}
