package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * Finishes the job of a visit ("booking_id", "booking_multi_id", "is_base", "Status", "cancelable", "showDiffrentTimePopUp").
 */
public class FinishJobBookingDetailsActivity extends BaseActivity {
}
