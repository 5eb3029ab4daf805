package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The customer's view of a booking not on today ("booking_id").
 */
public class NotTodayBookingDetailsActivity extends BaseActivity {
}
