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
 * An answer given when a visit was declined, stored like RejectedAnswers. Answers for the
 * booking's base visit are marked is_base; others belong to the visit with visit_id.
 */
@DatabaseTable(tableName = "rejectedVisitAnswers")
public class RejectedVisitAnswers implements Serializable {

    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_VISIT_ID = "visit_id";
    private static final String KEY_IS_BASE = "is_base";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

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

    @SerializedName("question_id")
    @DatabaseField(columnName = "question_id")
    private int question_id;

    @SerializedName("answers")
    @DatabaseField(columnName = "answers")
    private String answers;

    @SerializedName("others")
    @DatabaseField(columnName = "others")
    private String others;

    public RejectedVisitAnswers() {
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
     * Answers given for the booking's base visit; null on a database error.
     */
    public static List<RejectedVisitAnswers> getAllRejectedAnswersBase(int bookingId) {
        try {
            return MainApplication.rejectedVisitAnswersDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Answers given for the visit with this id; null on a database error.
     */
    public static List<RejectedVisitAnswers> getAllRejectedAnswersByDateID(int visitId) {
        try {
            return MainApplication.rejectedVisitAnswersDao.queryBuilder().where().eq(KEY_VISIT_ID, visitId).and().eq(KEY_IS_BASE, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
