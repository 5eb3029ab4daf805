/*
 * Save callbacks: plain success, success with the new Booking, or an edit with position, booking
 * and customer ids.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

public interface OnSaveCustomerProperties {

    void onSuccess();

    void onSuccessFromBooking(Booking newBooking);

    void onEditFromBookingDetails(int editPosition, String isEditPosition, int booking_id, int customerId);
}
