/*
 * Maps the rejectedVisitComments table for ORMLite and Gson, and reads a booking's visit-decline
 * comments through the DAO held on MainApplication. Each row belongs to a booking and is either
 * marked is_base or carries a visit id. The one-argument lookup takes the is_base rows, and the
 * two-argument overload matches a visit id. Both print the error and return null when the query
 * fails.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * The comment typed when a visit was declined; is_base marks the booking's base visit.
 */
@DatabaseTable(tableName = "rejectedVisitComments")
public class RejectedVisitComments implements Serializable {

    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_VISIT_ID = "visit_id";
    private static final String KEY_IS_BASE = "is_base";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("booking_id")
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("visit_id")
    @DatabaseField(columnName = KEY_VISIT_ID)
    private int visit_id;

    @SerializedName("is_base")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    @SerializedName("comment")
    @DatabaseField(columnName = "comment")
    private String comment;

    public RejectedVisitComments() {
    }

    public String getComment() {
        return comment;
    }

    /**
     * Comments for the booking's base visit; null on a database error.
     */
    public static List<RejectedVisitComments> getRejectedCommentByBookingID(int bookingId) {
        try {
            // Requires is_base to be true, so comments stored against the booking's other visits
            // are left out.
            return MainApplication.rejectedVisitCommentsDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Comments for the booking's visit with this id; null on a database error.
     */
    public static List<RejectedVisitComments> getRejectedCommentByBookingID(int bookingId, int visitId) {
        try {
            // Unlike the one-argument overload, this does not test is_base, so any row matching
            // both the booking and the visit id is returned whatever its is_base value.
            return MainApplication.rejectedVisitCommentsDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_VISIT_ID, visitId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
