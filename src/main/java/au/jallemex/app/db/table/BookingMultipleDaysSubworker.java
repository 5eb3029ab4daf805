/*
 * Maps one subworker of a visit: Gson fills it from the server's JSON and ORMLite keeps it as a
 * row. setBookingMultipleDays has to be called before save, because the foreign column
 * booking_multiple_id is written from that link.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A subworker assigned to one visit (BookingMultipleDays).
 */
@DatabaseTable(tableName = "bookingMultipleDaysSubworker")
public class BookingMultipleDaysSubworker implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_SUBWORKER_ID = "subworker_id";
    private static final String KEY_SUBWORKER_NAME = "subworker_name";
    /**
     * This is the only public column name here, and it names the foreign column that holds the
     * parent visit's id.
     */
    public static final String KEY_BOOKING_MULTIPLE_DAYS_ID = "booking_multiple_id";

    /**
     * The id is a boxed generated id, so a new object has null here and createOrUpdate inserts it,
     * letting SQLite assign the number.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private Integer id;

    @SerializedName("subworker_id")
    @DatabaseField(columnName = KEY_SUBWORKER_ID)
    private int subworker_id;

    @SerializedName("subworker_name")
    @DatabaseField(columnName = KEY_SUBWORKER_NAME)
    private String subworker_name;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_MULTIPLE_DAYS_ID, foreign = true)
    private transient BookingMultipleDays bookingMultipleDays;

    public BookingMultipleDaysSubworker() {
    }

    public String getSubworker_name() {
        return subworker_name;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    /**
     * A failed write is only printed, and the caller gets no signal that nothing was stored.
     */
    public void save() {
        try {
            MainApplication.bookingMultipleDaysSubworkerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
