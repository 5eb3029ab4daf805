package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * The route timeline of a visit ("booking_id", "visit_id", "is_base").
 */
public class VisitRouteTimelineDetailsActivity extends BaseActivity {
}
