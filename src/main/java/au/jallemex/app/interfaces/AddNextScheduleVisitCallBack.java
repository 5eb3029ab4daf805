package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * Told when a scheduled visit of a booking was added, edited or moved, so the screen can reload it.
 */
public interface AddNextScheduleVisitCallBack {

    void refreshSchedule(Booking booking);

    void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking, boolean isEdit);
}
