package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * Assigns an invoice to a booking ("booking_id").
 */
public class AssignInvoiceActivity extends BaseActivity {
}
