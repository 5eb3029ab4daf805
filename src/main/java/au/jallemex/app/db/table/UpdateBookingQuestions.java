/*
 * Maps one form question between the server's JSON, through Gson names, and a local ORMLite row
 * that points at its parent form and owns a lazily loaded collection of options. The only write
 * path is save, which attaches the parent form, writes the question row, and then walks the
 * options, pointing each back at this question before writing it. The photo list lives in the
 * object only and is set and read through its accessor pair.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A question of a QuestionForms form. answer_attachment holds the photos picked for it while the
 * form is being filled in and is not stored.
 */
@DatabaseTable(tableName = "updateBookingQuestions")
public class UpdateBookingQuestions implements Serializable {

    private static final String KEY_ID = "_id";
    public static final String KEY_FORM_ID = "form_id";

    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private String id;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_FORM_ID, foreign = true)
    private transient QuestionForms questionForm;

    @SerializedName("question_text")
    @DatabaseField(columnName = "question_text")
    private String question_text;

    @SerializedName("display_name")
    @DatabaseField(columnName = "display_name")
    private String display_name;

    /**
     * Typed with the QuestionType enum of UpdateBookingAnswer, so Gson maps the JSON value onto
     * one of its constants.
     */
    @SerializedName("question_type")
    @DatabaseField(columnName = "question_type")
    private UpdateBookingAnswer.QuestionType question_type;

    /**
     * Read through NumberToBooleanAdapter instead of Gson's default boolean handling; when the key
     * is absent the primitive stays false.
     */
    @SerializedName("mandatory")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "mandatory")
    private boolean mandatory;

    @SerializedName("require_photos")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "require_photos")
    private boolean require_photos;

    /**
     * Column renamed to question_order because ORDER is an SQL keyword and would clash as a bare
     * column name.
     */
    @SerializedName("order")
    @DatabaseField(columnName = "question_order")
    private int order;

    /**
     * Has no column of its own: when loaded from the database, ORMLite fills it with a lazy
     * collection that queries options by their question_id on iteration. When parsed by Gson, it
     * is a plain collection built from the JSON.
     */
    @SerializedName("options")
    @ForeignCollectionField(eager = false)
    private Collection<UpdateBookingOptions> options;

    /**
     * Without ORMLite annotations it gets no column, but Gson still reads and writes it under its
     * field name because it is neither transient nor static.
     */
    private ArrayList<AnswerAttachment> answer_attachment;

    public UpdateBookingQuestions() {
    }

    public String getId() {
        return id;
    }

    public String getQuestion_text() {
        return question_text;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public boolean getRequire_photos() {
        return require_photos;
    }

    public int getOrder() {
        return order;
    }

    public ArrayList<AnswerAttachment> getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(ArrayList<AnswerAttachment> answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    /**
     * Stores the question under its form, then its options under it.
     */
    public void save(QuestionForms form) {
        try {
            // Assigned before the write so the form_id column receives the form's id.
            questionForm = form;
            MainApplication.updateBookingQuestionsDao.createOrUpdate(this);
            // Null when the JSON had no "options" key, in which case only the question row is
            // written.
            if (options != null) {
                for (UpdateBookingOptions option : options) {
                    // The back link is transient and absent from the JSON, so without this step
                    // the option's question_id column would stay empty.
                    option.setQuestion(this);
                    // Keyed by the option's string id, so saving the same question again replaces
                    // its option rows instead of adding copies.
                    MainApplication.updateBookingOptionsDao.createOrUpdate(option);
                }
            }
        } catch (SQLException e) {
            // A failed question write skips all option writes, a failed option write skips the
            // ones after it, and the caller gets no signal either way.
            e.printStackTrace();
        }
    }
}
