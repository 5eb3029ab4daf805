/*
 * Maps one row of the serviceAvailabilityItem table from JSON and has no lookups or accessors of
 * its own. The day and the time window are kept exactly as the strings received.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One weekly time window in which a service can be booked.
 */
@DatabaseTable(tableName = "serviceAvailabilityItem")
public class ServiceAvailabilityItem implements Serializable {

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    @SerializedName("service_id")
    @DatabaseField(columnName = "service_id")
    private int service_id;

    @SerializedName("day")
    @DatabaseField(columnName = "day")
    private String day;

    /**
     * The JSON keys from and to are stored under the columns time_from and time_to, not under
     * their own names.
     */
    @SerializedName("from")
    @DatabaseField(columnName = "time_from")
    private String from;

    @SerializedName("to")
    @DatabaseField(columnName = "time_to")
    private String to;

    public ServiceAvailabilityItem() {
    }
}
