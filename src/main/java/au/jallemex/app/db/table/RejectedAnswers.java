package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * An answer given when a booking was rejected. answers holds the chosen option id for a
 * multiple-choice question (one row per option) or the text for a text question; others holds the
 * free text typed for an "other" option.
 */
@DatabaseTable(tableName = "rejectedAnswers")
public class RejectedAnswers implements Serializable {

    private static final String KEY_BOOKING_ID = "booking_id";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @SerializedName("booking_id")
    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @SerializedName("question_id")
    @DatabaseField(columnName = "question_id")
    private int question_id;

    @SerializedName("answers")
    @DatabaseField(columnName = "answers")
    private String answers;

    @SerializedName("others")
    @DatabaseField(columnName = "others")
    private String others;

    public RejectedAnswers() {
    }

    public int getQuestion_id() {
        return question_id;
    }

    public String getAnswers() {
        return answers;
    }

    public String getOthers() {
        return others;
    }

    /**
     * The booking's rejection answers; null on a database error.
     */
    public static List<RejectedAnswers> getAllRejectedAnswersByBookingID(int bookingId) {
        try {
            return MainApplication.rejectedAnswersDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
