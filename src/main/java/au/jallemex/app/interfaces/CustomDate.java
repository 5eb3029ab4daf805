package au.jallemex.app.interfaces;

import java.util.Date;

import au.jallemex.app.db.table.BookingDashboard;

/**
 * Date header row of a sectioned booking list: the day and how many bookings follow it. Two headers
 * are equal when they are for the same date, so a day already in a list is not added twice.
 */
public class CustomDate implements BookingHeaderSectionItem {

    private Date date;
    private int count;

    public CustomDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String getTag() {
        return "date";
    }

    @Override
    public boolean isBooking() {
        return false;
    }

    @Override
    public boolean isDate() {
        return true;
    }

    @Override
    public boolean isEstimate() {
        return false;
    }

    @Override
    public BookingDashboard getBookingDashboard() {
        return null;
    }

    @Override
    public CustomDate getCustomDate() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomDate)) return false;
        CustomDate other = (CustomDate) o;
        return date == null ? other.date == null : date.equals(other.date);
    }

    @Override
    public int hashCode() {
        return date == null ? 0 : date.hashCode();
    }
}
