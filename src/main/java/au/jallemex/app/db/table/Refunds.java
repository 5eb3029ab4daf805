/*
 * Refund row holding the amount and the creation time as received, keyed by the server's refund
 * id.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A refund recorded against a booking.
 */
@DatabaseTable(tableName = "refunds")
public class Refunds implements Serializable {

    @SerializedName("refund_id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    /**
     * A plain int rather than a foreign field, so no join ties the refund to a stored booking.
     */
    @SerializedName("booking_id")
    @DatabaseField(columnName = "booking_id")
    private int booking_id;

    @SerializedName("amount")
    @DatabaseField(columnName = "amount")
    private double amount;

    @SerializedName("created")
    @DatabaseField(columnName = "created")
    private String created;

    public Refunds() {
    }
}
