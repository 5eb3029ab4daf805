/*
 * Maps the rejectedQuestionsComments table for ORMLite and Gson, and reads a booking's rejection
 * comments through the DAO held on MainApplication. The lookup prints the error and returns null
 * rather than throwing when the query fails.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * The comment typed when a booking was rejected.
 */
@DatabaseTable(tableName = "rejectedQuestionsComments")
public class RejectedQuestionsComments implements Serializable {

    private static final String KEY_BOOKING_ID = "booking_id";

    /**
     * The id is generated on insert, but allowGeneratedIdInsert keeps an id that is already set,
     * such as one parsed from JSON.
     */
    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("booking_id")
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("comment")
    @DatabaseField(columnName = "comment")
    private String comment;

    public RejectedQuestionsComments() {
    }

    public String getComment() {
        return comment;
    }

    /**
     * The booking's rejection comments; null on a database error.
     */
    public static List<RejectedQuestionsComments> getRejectedCommentByBookingID(int bookingId) {
        try {
            // Matches on booking_id alone, so every comment stored for the booking comes back, or
            // an empty list when there is none.
            return MainApplication.rejectedQuestionsCommentsDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
