/*
 * Single-method callback passing a Booking for the listener to refresh.
 */
package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;

public interface BookingDetailsAddEditActionsCallBack {

    void refreshBooking(Booking booking);
}
