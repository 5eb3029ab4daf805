/*
 * ORMLite and Gson model of booking-assignment notifications, holding the booking id, message text
 * and creation time as given by the server.
 */
package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A booking-assignment notification received for the logged-in user.
 */
@DatabaseTable(tableName = "assignBookingNotification")
public class AssignBookingNotification implements Serializable {

    /**
     * With allowGeneratedIdInsert, a row that already has an id, for example one read from the
     * JSON "id", is inserted under that id; a row whose id is null gets one from the database.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("booking_id")
    @DatabaseField(columnName = "booking_id")
    private int booking_id;

    @SerializedName("message")
    @DatabaseField(columnName = "message")
    private String message;

    @SerializedName("created")
    @DatabaseField(columnName = "created")
    private String created;

    public AssignBookingNotification() {
    }
}
