/*
 * Stores files attached to question answers in the "answerAttachment" table, one row per server
 * attachment id. Gson fills the fields from the attachment JSON, and save inserts the row or
 * replaces the one with the same id through the shared DAO.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * A file attached to a question answer: the server's attachment id, the answer it belongs to and
 * the compressed file path.
 */
@DatabaseTable(tableName = "answerAttachment")
public class AnswerAttachment implements Serializable {

    private static final String KEY_ID = "_id";
    private static final String KEY_ANSWER_ID = "answer_id";
    private static final String KEY_COMPRESSED_FILE = "compressed_file";

    /**
     * The server's attachment id is the primary key that save matches on, so saving the same
     * attachment twice leaves one row.
     */
    @SerializedName("attachment_id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    @SerializedName("answer_id")
    @DatabaseField(columnName = KEY_ANSWER_ID)
    private int answer_id;

    @SerializedName("compressed_file")
    @DatabaseField(columnName = KEY_COMPRESSED_FILE)
    private String compressed_file;

    public AnswerAttachment() {
    }

    public Integer getId() {
        return id;
    }

    /**
     * Takes a plain int, which is boxed into the Integer key.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(int answer_id) {
        this.answer_id = answer_id;
    }

    public String getCompressed_file() {
        return compressed_file;
    }

    public void setCompressed_file(String compressed_file) {
        this.compressed_file = compressed_file;
    }

    public void save() {
        try {
            // Errors are only printed, so a caller cannot tell whether the row was written.
            MainApplication.answerAttachmentDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
