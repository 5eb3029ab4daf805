/*
 * Holds one status name with the number of bookings under it, read by Gson from JSON and stored
 * with a SQLite-generated id; it has no accessors or save.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Number of bookings the server reports under one status.
 */
@DatabaseTable(tableName = "bookingStatusCount")
public class BookingStatusCount implements Serializable {

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    @SerializedName("status")
    @DatabaseField(columnName = "status")
    private String status;

    @SerializedName("count")
    @DatabaseField(columnName = "count")
    private int count;

    public BookingStatusCount() {
    }
}
