package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A proposed visit of a job request booking.
 */
@DatabaseTable(tableName = "bookingJobRequestMultipleDays")
public class BookingJobRequestMultipleDays implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = "booking_id", foreign = true)
    private transient Booking booking;

    @SerializedName("dateStart")
    @DatabaseField(columnName = "date_start")
    private String dateStart;

    @SerializedName("dateEnd")
    @DatabaseField(columnName = "date_end")
    private String dateEnd;

    public BookingJobRequestMultipleDays() {
    }
}
