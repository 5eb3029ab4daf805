/*
 * Lookup row of payment types, keyed by the server's id, with Gson mapping JSON names onto the
 * columns.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Payment type lookup, keyed by the server's id.
 */
@DatabaseTable(tableName = "paymentType")
public class PaymentType implements Serializable {

    /**
     * A text key given by the server, not generated.
     */
    @SerializedName("payment_type_id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @SerializedName("name")
    @DatabaseField(columnName = "name")
    private String name;

    public PaymentType() {
    }
}
