package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * One booked service (service id plus clone number) done on a visit (BookingMultipleDays).
 */
@DatabaseTable(tableName = "bookingServiceIdsWithClone")
public class BookingServiceIdsWithClone implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_SERVICE_ID = "service_id";
    private static final String KEY_CLONE = "clone";
    public static final String KEY_BOOKING_MULTIPLE_DAYS_ID = "booking_multiple_id";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName("service_id")
    @DatabaseField(columnName = KEY_SERVICE_ID)
    private int service_id;

    @SerializedName("clone")
    @DatabaseField(columnName = KEY_CLONE)
    private int clone;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_MULTIPLE_DAYS_ID, foreign = true)
    private transient BookingMultipleDays bookingMultipleDays;

    public BookingServiceIdsWithClone() {
    }

    public int getService_id() {
        return service_id;
    }

    public int getClone() {
        return clone;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    public void save() {
        try {
            MainApplication.bookingServiceIdsWithCloneDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
