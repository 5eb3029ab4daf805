/*
 * Holds one answer to a booking-update form question and carries it three ways: as a row of the
 * updateBookingAnswer table through ORMLite, as JSON through Gson, and between Android components
 * as a Parcel. Answers belong to a booking through the booking_id foreign column, and the static
 * helpers read or delete them by booking, by form within a booking, or by booking and question.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. Every
 * database helper prints a SQLException and returns its default instead of rethrowing.
 */
package au.jallemex.app.db.table;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "updateBookingAnswer")
public class UpdateBookingAnswer implements Serializable, Parcelable {

    /**
     * The queries name columns by these strings, so each must match the columnName given in the
     * DatabaseField annotations below.
     */
    public final String KEY_ID = "_id";
    private final String JSON_ID = "id";
    private final String JSON_QUESTION_ID = "update_booking_question_id";
    private static final String KEY_QUESTION_TEXT = "question_text";
    public static final String KEY_FORM_ID = "form_id";
    private final String JSON_FORM_ID = "form_id";
    private final String JSON_FORM_NAME = "form_name";
    public static final String KEY_FORM_NAME = "form_name";
    private final String JSON_DISPLAY_NAME = "display_name";
    private final String JSON_QUESTION_TYPE = "question_type";
    public static final String KEY_QUESTION_TYPE = "question_type";
    private final String JSON_ANSWER_TEXT_NAMES = "answer_text_names";
    public static final String KEY_ANSWER_TEXT_NAMES = "answer_text_names";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_ANSWERS = "answer";

    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_QUESTION_ID = "question_id";
    private final String JSON_ANSWER_ATTACHMENT = "answer_attachment";
    private static final String KEY_ANSWER_TEXT = "answer_text";
    /**
     * JSON_ANSWER_TEXT and JSON_QUESTION_TEXT are declared further down; annotations may use them
     * because they are compile-time constants.
     */
    @DatabaseField(columnName = KEY_ANSWER_TEXT)
    @SerializedName(JSON_ANSWER_TEXT)
    private String answer_text;

    @DatabaseField(columnName = KEY_QUESTION_TEXT)
    @SerializedName(JSON_QUESTION_TEXT)
    private String mQuestion_text;

    /**
     * The server id doubles as the primary key, so createOrUpdate in save matches rows by it. A
     * null id is allowed in memory and is parceled as absent.
     */
    @SerializedName(JSON_ID)
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName(JSON_QUESTION_ID)
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;
    @DatabaseField(columnName = KEY_ANSWERS)
    private String answers;
    private final String JSON_ANSWER_TEXT = "answer_text";
    private final String JSON_QUESTION_TEXT = "question_text";

    @SerializedName(JSON_FORM_ID)
    @DatabaseField(columnName = KEY_FORM_ID)
    private int form_id;

    /**
     * Has no DatabaseField, so it is not stored: it survives a Parcel round trip but is lost when
     * a row is reloaded from the table.
     */
    private String signature_url;
    public String getSignature_url() {
        return signature_url;
    }
    public void setSignature_url(String signature_url) {
        this.signature_url = signature_url;
    }
    public String getAnswer_text() {
        return answer_text;
    }
    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getmQuestion_text() {
        return mQuestion_text;
    }

    public void setmQuestion_text(String mQuestion_text) {
        this.mQuestion_text = mQuestion_text;
    }

    /**
     * Constant names must match the question_type strings sent in JSON; _boolean carries an
     * underscore because boolean is a Java keyword, so it is mapped by @SerializedName.
     */
    public enum QuestionType {
        multiple,
        text,
        date,
        @SerializedName(value = "boolean", alternate = "_boolean")
        _boolean,
        signature
    }


    /**
     * Comes only from JSON: it is neither stored nor written to the Parcel, so an answer rebuilt
     * from a row or a Parcel has a null list.
     */
    @SerializedName(JSON_ANSWER_ATTACHMENT)
    private ArrayList<AnswerAttachment> answer_attachment;

    public ArrayList<AnswerAttachment> getAnswer_attachment() {
        return answer_attachment;
    }

    public void setAnswer_attachment(ArrayList<AnswerAttachment> answer_attachment) {
        this.answer_attachment = answer_attachment;
    }

    public String getAnswer_text_names() {
        return answer_text_names;
    }

    public void setAnswer_text_names(String answer_text_names) {
        this.answer_text_names = answer_text_names;
    }

    @SerializedName(JSON_ANSWER_TEXT_NAMES)
    @DatabaseField(columnName = KEY_ANSWER_TEXT_NAMES)
    private String answer_text_names;

    public int getForm_id() {
        return form_id;
    }

    public void setForm_id(int form_id) {
        this.form_id = form_id;
    }

    public String getForm_name() {
        return form_name;
    }

    public void setForm_name(String form_name) {
        this.form_name = form_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    @SerializedName(JSON_FORM_NAME)
    @DatabaseField(columnName = KEY_FORM_NAME)
    private String form_name;



    @SerializedName(JSON_DISPLAY_NAME)
    @DatabaseField(columnName = KEY_DISPLAY_NAME)
    private String display_name;


    /**
     * ORMLite stores an enum field by constant name by default, so renaming a constant breaks
     * existing rows as well as JSON matching.
     */
    @SerializedName(JSON_QUESTION_TYPE)
    @DatabaseField(columnName = KEY_QUESTION_TYPE)
    private QuestionType question_type;

    public QuestionType getQuestion_type() {
        return question_type;
    }

    public void setQuestion_type(QuestionType question_type) {
        this.question_type = question_type;
    }

    /**
     * ORMLite builds each row object through this no-argument constructor.
     */
    public UpdateBookingAnswer() {
    }

    /**
     * Only the booking's id is stored in booking_id, and foreignAutoRefresh reloads the Booking
     * when a row is read; the static helpers compare this column to a plain id value.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID,foreign = true, foreignAutoRefresh = true)
    private Booking booking;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public String getAnswers() {
        return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A leading byte of 0 means id
     * was null, and a type of -1 means no question_type. Example: id 15 with type date arrives as
     * byte 1, then int 15, and ends with int 2, the ordinal of date.
     */
    protected UpdateBookingAnswer(Parcel in) {
        byte tmpId = in.readByte();
        id = tmpId == 0 ? null : in.readInt();
        question_id = in.readInt();
        answers = in.readString();
        form_id = in.readInt();
        form_name = in.readString();
        display_name = in.readString();
        answer_text_names = in.readString();
        mQuestion_text = in.readString();
        booking = in.readParcelable(Booking.class.getClassLoader());
        answer_text = in.readString();
        signature_url = in.readString();
        int tmpQuestion_type = in.readInt();
        question_type = tmpQuestion_type == -1 ? null : QuestionType.values()[tmpQuestion_type];
    }

    /**
     * Removes every answer whose booking_id equals bookingId in one DELETE statement; a failure is
     * not reported to the caller.
     */
    public static void delete(int bookingId) {
        try {

            DeleteBuilder<UpdateBookingAnswer, String> deleteBuilder = MainApplication.updateBookingAnswerDao.deleteBuilder();

            deleteBuilder.where()
                    .eq(UpdateBookingAnswer.KEY_BOOKING_ID, bookingId);

            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save() {
        try {
            MainApplication.updateBookingAnswerDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the booking id to the ? placeholder rather than pasting it into the SQL, and returns
     * each distinct form_id once, in no set order. Raw results come back as strings, hence the
     * parseInt; an empty list means either no answers or a failed query.
     */
    public static List<Integer> getFormIdList(String bookingId) {

        List<Integer> formId = new ArrayList<>();
        try {
            GenericRawResults<String[]> results;
            String query = "SELECT DISTINCT form_id from updateBookingAnswer WHERE " + KEY_BOOKING_ID + "=?";
            results = MainApplication.updateBookingAnswerDao.queryRaw(query, bookingId);
            for (String[] strings : results.getResults()) {
                formId.add(Integer.parseInt(strings[0]));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return formId;
    }

    /**
     * Both conditions must hold, so the result is the answers of one form within one booking; the
     * prepared SQL is logged before it runs.
     */
    public static List<UpdateBookingAnswer> getAnswersByFormId(int formId, String bookingId) {

        List<UpdateBookingAnswer> updateBookingAnswers = new ArrayList<>();
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder = MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_FORM_ID, formId).and().eq(KEY_BOOKING_ID, bookingId);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            updateBookingAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updateBookingAnswers;
    }

    /**
     * Returns every answer of the booking across all its forms, or an empty list on failure.
     */
    public static List<UpdateBookingAnswer> getAnswersByBookingId(String bookingId) {
        List<UpdateBookingAnswer> updateBookingAnswers = new ArrayList<>();
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder = MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingId);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            updateBookingAnswers = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updateBookingAnswers;
    }

    /**
     * answerId is matched against the booking_id column and questionId against question_id;
     * returns the first match, or null when none exists or the query fails.
     */
    public static UpdateBookingAnswer getAnswersByBookingIdAndQuestionsId(String answerId, int questionId) {
        UpdateBookingAnswer updateBookingAnswers = null;
        try {
            QueryBuilder<UpdateBookingAnswer, String> queryBuilder = MainApplication.updateBookingAnswerDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, answerId).and().eq(KEY_QUESTION_ID, questionId);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            updateBookingAnswers = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return updateBookingAnswers;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A presence byte precedes id because writeInt cannot carry null; the Parcel constructor
        // reads this byte first.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(id);
        }
        dest.writeInt(question_id);
        dest.writeString(answers);
        dest.writeInt(form_id);
        dest.writeString(form_name);
        dest.writeString(display_name);
        dest.writeString(answer_text_names);
        dest.writeString(mQuestion_text);
        // The Parcel constructor passes Booking's class loader to readParcelable to rebuild this
        // object.
        dest.writeParcelable(booking, flags);
        dest.writeString(answer_text);
        dest.writeString(signature_url);
        // -1 stands for null because ordinals start at 0.
        dest.writeInt(question_type == null ? -1 : question_type.ordinal());
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays of this type when reading from a
     * Parcel.
     */
    public static final Creator<UpdateBookingAnswer> CREATOR = new Creator<UpdateBookingAnswer>() {
        @Override
        public UpdateBookingAnswer createFromParcel(Parcel in) {
            return new UpdateBookingAnswer(in);
        }

        @Override
        public UpdateBookingAnswer[] newArray(int size) {
            return new UpdateBookingAnswer[size];
        }
    };
}
