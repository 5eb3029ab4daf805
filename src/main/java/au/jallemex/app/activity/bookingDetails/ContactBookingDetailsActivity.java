package au.jallemex.app.activity.bookingDetails;

import au.jallemex.app.activity.BaseActivity;

/**
 * The contact of a booking's customer with the customer's properties and custom fields.
 */
public class ContactBookingDetailsActivity extends BaseActivity {

    /**
     * A property was added: the screen is built again from the stored customer.
     */
    public void setCustomerPropertiesAndCustomField() {
        recreate();
    }
}
