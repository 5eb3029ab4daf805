package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A customer property chosen for a booking: the property name, the names of its selected values
 * joined with ", ", and their ids joined with "," (for example "4,7").
 */
@DatabaseTable(tableName = "bookingSelectedProperties")
public class BookingSelectedProperties implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_VALUE_IDS = "value_ids";
    public static final String KEY_BOOKING_ID = "booking_id";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @SerializedName("name")
    @DatabaseField(columnName = KEY_NAME)
    private String name;

    @SerializedName("value")
    @DatabaseField(columnName = KEY_VALUE)
    private String value;

    @SerializedName("value_ids")
    @DatabaseField(columnName = KEY_VALUE_IDS)
    private String value_ids;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true)
    private transient Booking booking;

    public BookingSelectedProperties() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue_ids() {
        return value_ids;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public void save() {
        try {
            MainApplication.bookingSelectedPropertiesDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
