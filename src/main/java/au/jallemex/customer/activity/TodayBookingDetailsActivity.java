package au.jallemex.customer.activity;

import au.jallemex.app.activity.BaseActivity;

/**
 * The customer's view of today's booking ("booking_id", "visit_id").
 */
public class TodayBookingDetailsActivity extends BaseActivity {
}
