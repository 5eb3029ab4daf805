package au.jallemex.app.db.table;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A choice of a multiple-choice UpdateBookingQuestions question.
 */
@DatabaseTable(tableName = "updateBookingOptions")
public class UpdateBookingOptions implements Serializable {

    public static final String KEY_QUESTION_ID = "question_id";

    @SerializedName("id")
    @DatabaseField(columnName = "_id", id = true)
    private String id;

    @SerializedName("option")
    @DatabaseField(columnName = "option_text")
    private String option;

    // transient: Gson and Java serialization skip this link back to the parent, which
    // would otherwise loop; ORMLite still stores the column.
    @DatabaseField(columnName = KEY_QUESTION_ID, foreign = true)
    private transient UpdateBookingQuestions question;

    public UpdateBookingOptions() {
    }

    public void setQuestion(UpdateBookingQuestions question) {
        this.question = question;
    }
}
