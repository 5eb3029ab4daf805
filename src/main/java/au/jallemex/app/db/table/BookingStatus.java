package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A status a booking, estimate or invoice can take on the server, table "bookingStatus". Bookings
 * store the status name; the server is sent its id.
 */
@DatabaseTable(tableName = "bookingStatus")
public class BookingStatus {

    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAN_RUN_TODAY_PROCESS_FOR = "can_run_today_process_for";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @SerializedName("name")
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    /**
     * booking, estimate or invoice, as Booking.ConvertStatus names them.
     */
    @SerializedName("type")
    @DatabaseField(columnName = KEY_TYPE)
    private String type;

    /**
     * Whether bookings in this status go through the today process (on my way, arrived, start
     * and finish job).
     */
    @SerializedName("can_run_today_process_for")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_CAN_RUN_TODAY_PROCESS_FOR)
    private boolean can_run_today_process_for;

    public BookingStatus() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The name, which is what a booking's status column holds.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * The server id of the named status, or "" when unknown.
     */
    public static String getStatusID(String status) {
        if (status == null) {
            return "";
        }
        try {
            for (BookingStatus bookingStatus : MainApplication.bookingStatusDao.queryForAll()) {
                if (status.equalsIgnoreCase(bookingStatus.name)) {
                    return bookingStatus.id;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True when the visit needs the worker on location and the booking's status allows the today
     * process.
     */
    public static boolean canRunTodayProcess(String status, int needVisitLocation) {
        if (status == null || needVisitLocation != 1) {
            return false;
        }
        try {
            for (BookingStatus bookingStatus : MainApplication.bookingStatusDao.queryBuilder().where().eq(KEY_CAN_RUN_TODAY_PROCESS_FOR, true).query()) {
                if (status.equalsIgnoreCase(bookingStatus.name)) {
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The statuses of the given type a booking can be moved to, its current status left out.
     */
    public static List<BookingStatus> getBookingStatusByName(Booking.ConvertStatus type, String currentStatus, int bookingId) {
        List<BookingStatus> result = new ArrayList<>();
        try {
            for (BookingStatus bookingStatus : MainApplication.bookingStatusDao.queryBuilder().where().eq(KEY_TYPE, type.name()).query()) {
                if (currentStatus == null || !currentStatus.equalsIgnoreCase(bookingStatus.name)) {
                    result.add(bookingStatus);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
