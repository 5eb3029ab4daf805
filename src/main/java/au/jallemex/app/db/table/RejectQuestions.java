/*
 * Stores rejection questions with their options, and reads back a question's type or text by
 * numeric id. save writes the question, then attaches each option to it and writes the option. The
 * id is text, so lookups convert the int id before matching. A missing question gives a null type
 * or empty text, and errors are printed.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * A question asked when a booking or visit is rejected: multiple choice (answers are
 * RejectedOptions ids) or free text.
 */
@DatabaseTable(tableName = "rejectQuestions")
public class RejectQuestions implements Serializable {

    private static final String KEY_ID = "_id";

    /**
     * Constant names must match the type strings received; Gson leaves the field null for a name
     * it cannot map.
     */
    public enum RejectQuestionsType {
        multiple,
        text
    }

    @SerializedName("question_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    @SerializedName("question")
    @DatabaseField(columnName = "question")
    private String question;

    @SerializedName("type")
    @DatabaseField(columnName = "type")
    private RejectQuestionsType type;

    @SerializedName("options")
    @ForeignCollectionField(eager = false)
    private Collection<RejectedOptions> options;

    public RejectQuestions() {
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public RejectQuestionsType getType() {
        return type;
    }

    /**
     * Stores the question, then its options under it.
     */
    public void save() {
        try {
            MainApplication.rejectQuestionsDao.createOrUpdate(this);
            if (options != null) {
                for (RejectedOptions option : options) {
                    // Setting the parent first makes the option's foreign column point at this
                    // question when it is written.
                    option.setQuestion(this);
                    MainApplication.rejectedOptionsDao.createOrUpdate(option);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every stored reject question; null on a database error.
     */
    public static List<RejectQuestions> getAllRejectQuestions() {
        try {
            return MainApplication.rejectQuestionsDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static RejectQuestions getByID(int questionId) {
        try {
            // Example: 17 becomes "17" to match the text key; queryForFirst returns null when no
            // row matches.
            return MainApplication.rejectQuestionsDao.queryBuilder().where().eq(KEY_ID, String.valueOf(questionId)).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The question's type, or null when the question is not stored.
     */
    public static RejectQuestionsType getRejectedQuestionsTypeByQuestionsID(int questionId) {
        RejectQuestions rejectQuestion = getByID(questionId);
        return rejectQuestion != null ? rejectQuestion.type : null;
    }

    /**
     * The question's text, or "" when the question is not stored.
     */
    public static String getListRejectedQuestionsByQuestionsID(int questionId) {
        RejectQuestions rejectQuestion = getByID(questionId);
        // A stored question with null text also yields "", so callers never get null.
        return rejectQuestion != null && rejectQuestion.question != null ? rejectQuestion.question : "";
    }
}
