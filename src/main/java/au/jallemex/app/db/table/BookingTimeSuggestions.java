package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.models.TimeInterval;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * A time range the field worker suggested for a booking.
 */
@DatabaseTable(tableName = "bookingTimeSuggestions")
public class BookingTimeSuggestions implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_FROM = "time_from";
    private static final String KEY_TO = "time_to";
    public static final String KEY_BOOKING_ID = "booking_id";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("from")
    @DatabaseField(columnName = KEY_FROM)
    private Date from;

    @SerializedName("to")
    @DatabaseField(columnName = KEY_TO)
    private Date to;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private transient Booking booking;

    public BookingTimeSuggestions() {
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public void save() {
        try {
            MainApplication.bookingTimeSuggestions.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups the suggestions by the day they start on, one TimeInterval per day in the order the
     * days first appear, each holding that day's suggestions. Suggestions without a start are
     * left out.
     */
    public static ArrayList<TimeInterval> getBookingTimeSuggestions(Collection<BookingTimeSuggestions> suggestions) {
        ArrayList<TimeInterval> days = new ArrayList<>();
        if (suggestions == null)
            return days;
        Calendar day = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        for (BookingTimeSuggestions suggestion : suggestions) {
            if (suggestion.getFrom() == null)
                continue;
            day.setTime(suggestion.getFrom());
            TimeInterval found = null;
            for (TimeInterval interval : days) {
                other.setTime(interval.getParent());
                if (day.get(Calendar.YEAR) == other.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)) {
                    found = interval;
                    break;
                }
            }
            if (found == null) {
                found = new TimeInterval();
                found.setParent(suggestion.getFrom());
                found.setIntervals(new ArrayList<BookingTimeSuggestions>());
                days.add(found);
            }
            found.getIntervals().add(suggestion);
        }
        return days;
    }
}
