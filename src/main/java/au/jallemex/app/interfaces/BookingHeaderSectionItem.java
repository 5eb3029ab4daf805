package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.BookingDashboard;

/**
 * A row of a sectioned booking list: either a date header (CustomDate) or a booking row
 * (BookingDashboard).
 */
public interface BookingHeaderSectionItem {

    String getTag();

    boolean isBooking();

    boolean isDate();

    boolean isEstimate();

    BookingDashboard getBookingDashboard();

    CustomDate getCustomDate();
}
