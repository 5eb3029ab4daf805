/*
 * Factory-only subclass that opens the form prefilled with an existing value and its id, so save
 * updates that value and onSaved reports to OnSaveCustomerProperties.
 */
package au.jallemex.app.dialog.newbooking;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

/**
 * Renames an existing value of a customer's property on the server (bookingId -1 when not opened
 * from a booking).
 */
public class EditPropertiesDialog extends AddPropertiesDialog {

    /**
     * Both booking and bookingId are kept. The booking's id goes into the form when booking is
     * non-null, but only bookingId decides whether onEditFromBookingDetails fires.
     */
    public static EditPropertiesDialog getInstance(boolean isFromContractor, int customerPropertyId, String customerPropertyName, int customerId, int propertyId, int bookingId, Booking booking, OnSaveCustomerProperties onSaveCustomerProperties) {
        EditPropertiesDialog dialog = new EditPropertiesDialog();
        dialog.isFromContractor = isFromContractor;
        dialog.customerPropertyId = customerPropertyId;
        dialog.value = customerPropertyName;
        dialog.title = customerPropertyName;
        dialog.customerId = customerId;
        dialog.propertyId = propertyId;
        dialog.bookingId = bookingId;
        dialog.booking = booking;
        dialog.onSaveCustomerProperties = onSaveCustomerProperties;
        return dialog;
    }
}
