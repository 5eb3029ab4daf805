package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Tax total of one booking for one tax rate, when the booking's services use several rates.
 */
@DatabaseTable(tableName = "bookingDifferentTaxRate")
public class BookingDifferentTaxRate implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = "booking_id", foreign = true)
    private transient Booking booking;

    @SerializedName("tax_rate_id")
    @DatabaseField(columnName = "tax_rate_id")
    private int tax_rate_id;

    @SerializedName("tax_rate_name")
    @DatabaseField(columnName = "tax_rate_name")
    private String tax_rate_name;

    @SerializedName("tax_rate_value")
    @DatabaseField(columnName = "tax_rate_value")
    private double tax_rate_value;

    @SerializedName("tax_amount")
    @DatabaseField(columnName = "tax_amount")
    private double tax_amount;

    public BookingDifferentTaxRate() {
    }
}
