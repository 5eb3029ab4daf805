package au.jallemex.app.activity.newbooking;

import au.jallemex.app.activity.BaseActivity;

/**
 * Finds or creates the customer of a new booking, invoice or estimate ("isBookingInvoiceEstimate").
 */
public class SearchOrCreateCustomerActivity extends BaseActivity {
}
