package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * Edits the contact of a booking's customer with the customer's properties.
 */
public class EditContactBookingDetailsActivity extends BaseActivity {

    /**
     * A property was added: the screen is built again from the stored customer.
     */
    public void refreshCustomerProperties() {
        recreate();
    }
}
