/*
 * Maps an estimate row that points at a booking, and exposes that booking's start and end as its
 * own calendar dates through BookingUnavailable. The static lookups share one query. It builds a
 * booking query filtered by user, by a non-null start and optionally by a start range, then joins
 * estimates onto it so that only estimates of matching bookings come back. The day and month
 * helpers compute the range bounds in the default time zone and pass them to that shared query.
 * Errors are printed and yield null or an empty list.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The estimate (quote) of a booking, table "estimate"; it arrives inside the booking JSON as
 * "estimates". In the calendar it takes the booking's start and end.
 */
@DatabaseTable(tableName = "estimate")
public class Estimate implements Serializable, BookingUnavailable {

    private static final String KEY_BOOKING_ID = "booking_id";

    /**
     * With id = true the key is not generated, so it must come from the server JSON before the row
     * is stored.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("estimate_number")
    @DatabaseField(columnName = "estimate_number")
    private String estimate_number;

    /**
     * foreignAutoRefresh loads the booking along with the estimate, so the date getters below see
     * real values without a separate refresh.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    public Estimate() {
    }

    public Integer getId() {
        return id;
    }

    public String getEstimate_number() {
        return estimate_number;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    @Override
    public Date getStartDateBU() {
        // A missing booking gives a null start; getAllEstimatesByMonth skips such entries.
        return booking == null ? null : booking.getBooking_start();
    }

    @Override
    public void setStartDateBU(Date startDate) {
        // Writes through to the in-memory booking only; nothing is saved here, and with no booking
        // the call does nothing.
        if (booking != null) {
            booking.setBooking_start(startDate);
        }
    }

    @Override
    public Date getEndDateBU() {
        return booking == null ? null : booking.getBooking_end();
    }

    @Override
    public void setEndDateBU(Date endDate) {
        if (booking != null) {
            booking.setBooking_end(endDate);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////

    public static Estimate getEstimateByID(int id) {
        try {
            return MainApplication.estimateDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Estimates of the user's bookings whose start falls between from and to (null: no bound), by
     * start.
     */
    private static List<Estimate> getEstimates(User user, Date from, Date to) {
        // Without a user, no query runs.
        if (user == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> where = bookingQueryBuilder.where();
            where.eq(Booking.KEY_USER_ID, user.getId()).and().isNotNull(Booking.KEY_BOOKING_START);
            // The range applies only when both bounds are given; one bound alone adds no filter.
            // between includes both ends.
            if (from != null && to != null) {
                where.and().between(Booking.KEY_BOOKING_START, from, to);
            }
            bookingQueryBuilder.orderBy(Booking.KEY_BOOKING_START, true);
            QueryBuilder<Estimate, Integer> estimateQueryBuilder = MainApplication.estimateDao.queryBuilder();
            // The join matches estimates to bookings through the booking foreign column and
            // returns estimate rows; the booking query only filters them.
            estimateQueryBuilder.join(bookingQueryBuilder);
            return estimateQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<Estimate> getAllEstimates(User user) {
        return getEstimates(user, null, null);
    }

    /**
     * Example: for a date at 14:30, start becomes 00:00:00.000 of that day and end becomes
     * 23:59:59 of the same day.
     */
    public static List<Estimate> getEstimatesByDay(User user, Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = Calendar.getInstance();
        // end copies start, so its milliseconds are already 0; only the hour, minute and second
        // are changed.
        end.setTime(start.getTime());
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        return getEstimates(user, start.getTime(), end.getTime());
    }

    /**
     * The start of each estimate's booking in the month of dateTime.
     */
    public static List<Date> getAllEstimatesByMonth(User user, DateTime dateTime) {
        List<Date> dates = new ArrayList<>();
        // Both month bounds are converted with the device's default time zone, the same zone the
        // day helper's Calendar uses.
        Date from = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
        Date to = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
        for (Estimate estimate : getEstimates(user, from, to)) {
            // Estimates whose booking could not be read give a null start and are left out, so the
            // list can be shorter than the query result.
            if (estimate.getStartDateBU() != null) {
                dates.add(estimate.getStartDateBU());
            }
        }
        return dates;
    }
}
