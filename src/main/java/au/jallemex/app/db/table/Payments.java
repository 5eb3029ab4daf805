/*
 * Payment row holding the amount, the type and the creation time as received from the server,
 * keyed by the server's payment id.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A payment recorded against a booking.
 */
@DatabaseTable(tableName = "payments")
public class Payments implements Serializable {

    @SerializedName("payment_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    /**
     * A plain int rather than a foreign field, so no join ties the payment to a stored booking.
     */
    @SerializedName("booking_id")
    @DatabaseField(columnName = "booking_id")
    private int booking_id;

    @SerializedName("amount")
    @DatabaseField(columnName = "amount")
    private double amount;

    @SerializedName("payment_type")
    @DatabaseField(columnName = "payment_type")
    private String payment_type;

    /**
     * Stored as the text received, not parsed into a date.
     */
    @SerializedName("created")
    @DatabaseField(columnName = "created")
    private String created;

    public Payments() {
    }
}
