package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A choice of a multiple-choice RejectQuestions question.
 */
@DatabaseTable(tableName = "rejectedOptions")
public class RejectedOptions implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_QUESTION_ID = "question_id";

    @SerializedName("option_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @SerializedName("option")
    @DatabaseField(columnName = "option_text")
    private String option;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_QUESTION_ID, foreign = true)
    private transient RejectQuestions question;

    public RejectedOptions() {
    }

    public String getId() {
        return id;
    }

    public String getOption() {
        return option;
    }

    public void setQuestion(RejectQuestions question) {
        this.question = question;
    }

    /**
     * Options of the question, or null on a database error.
     */
    public static List<RejectedOptions> getOptionsByQuestionID(String questionId) {
        try {
            return MainApplication.rejectedOptionsDao.queryBuilder().where().eq(KEY_QUESTION_ID, new SelectArg(questionId)).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Texts of the options whose ids are listed comma-separated (for example "3,5"), joined with
     * ", ". Returns null when the ids are null or none of them is stored.
     */
    public static String getListRejectedOptionsByOptionsID(String optionIds) {
        if (optionIds == null)
            return null;
        try {
            List<SelectArg> ids = new ArrayList<>();
            for (String id : optionIds.split(","))
                ids.add(new SelectArg(id.trim()));
            List<RejectedOptions> options = MainApplication.rejectedOptionsDao.queryBuilder().where().in(KEY_ID, ids).query();
            if (options.isEmpty())
                return null;
            StringBuilder text = new StringBuilder();
            for (RejectedOptions option : options) {
                if (text.length() > 0)
                    text.append(", ");
                text.append(option.option);
            }
            return text.toString();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
