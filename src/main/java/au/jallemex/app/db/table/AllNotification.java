/*
 * Keeps the user's downloaded notifications in the "allNotification" table, with Gson mapping the
 * server's field names onto columns. The static helpers go through the shared DAO in
 * MainApplication to list rows newest first, mark all rows seen and count unseen rows. Each helper
 * catches SQLException and falls back to an empty list, no change, or 0.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One notification of the logged-in user, as downloaded from the server.
 */
@DatabaseTable(tableName = "allNotification")
public class AllNotification implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TYPE = "type";
    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_CREATED = "created";
    private static final String KEY_SEEN = "seen";

    /**
     * The server's notification_id is the primary key, so a notification downloaded again replaces
     * its stored row instead of adding a second one.
     */
    @SerializedName("notification_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName("message")
    @DatabaseField(columnName = KEY_MESSAGE)
    private String message;

    @SerializedName("type")
    @DatabaseField(columnName = KEY_TYPE)
    private String type;

    @SerializedName("booking_id")
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("created")
    @DatabaseField(columnName = KEY_CREATED)
    private String created;

    /**
     * The JSON value passes through NumberToBooleanAdapter before it reaches this boolean, which
     * the unseen count compares with false.
     */
    @SerializedName("seen")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_SEEN)
    private boolean seen;

    public AllNotification() {
    }

    public String getMessage() {
        return message;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public String getCreated() {
        return created;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * Every stored notification, newest first.
     */
    public static List<AllNotification> getAllNotifications() {
        try {
            // created is a String column, so "newest first" is the descending text order of the
            // stored values.
            return MainApplication.allNotificationDao.queryBuilder().orderBy(KEY_CREATED, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Marks every stored notification seen.
     */
    public static void setAllSeen() {
        try {
            // The update has no where clause, so it changes every row in the table, whichever
            // booking or user the rows belong to.
            UpdateBuilder<AllNotification, Integer> updateBuilder = MainApplication.allNotificationDao.updateBuilder();
            updateBuilder.updateColumnValue(KEY_SEEN, true);
            updateBuilder.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of stored notifications not yet seen; 0 on a database error.
     */
    public static int getUnSeenNotifications() {
        try {
            // countOf returns a long, which is cast to int for the badge count.
            return (int) MainApplication.allNotificationDao.queryBuilder().where().eq(KEY_SEEN, false).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
