package au.jallemex.app.dialog.newbooking;

import au.jallemex.app.interfaces.OnSaveCustomerProperties;

/**
 * Shows a property value chosen on a booking and lets it be changed; the change is reported back
 * with the value's position in the booking's list.
 */
public class ViewPropertiesDialog extends AddPropertiesDialog {

    public static ViewPropertiesDialog getInstance(boolean isFromContractor, int customerPropertyId, String customerPropertyName, int bookingId, int customerId, int propertyId, int position, OnSaveCustomerProperties onSaveCustomerProperties) {
        ViewPropertiesDialog dialog = new ViewPropertiesDialog();
        dialog.isFromContractor = isFromContractor;
        dialog.customerPropertyId = customerPropertyId;
        dialog.value = customerPropertyName;
        dialog.title = customerPropertyName;
        dialog.bookingId = bookingId;
        dialog.customerId = customerId;
        dialog.propertyId = propertyId;
        dialog.position = position;
        dialog.onSaveCustomerProperties = onSaveCustomerProperties;
        return dialog;
    }
}
