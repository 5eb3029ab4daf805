package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * Adds or edits an address of a booking ("booking_id", "isAdd", "isJobAddress", "position").
 */
public class AddEditBookingAddressActivity extends BaseActivity {
}
