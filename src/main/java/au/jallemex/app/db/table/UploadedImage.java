/*
 * Records each file picked for a message as a row, so a send can later be looked up or cleared by
 * object or by kind of object. Instances are filled through the setters and written by save. The
 * static helpers build ORMLite queries and deletes on two columns at a time, pairing object_id or
 * object_type with request_number or is_audio. Every helper goes through the DAO held on
 * MainApplication and prints any SQLException instead of throwing it.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

/**
 * A file handed to UploadImageService for a message: objectType says which kind of message
 * (3 complaint, 4 booking discussion, 5 contractor chat, ...), objectID which object it belongs
 * to, requestNumber which send request. isAudio is "1" for the voice file of the message.
 */
@DatabaseTable(tableName = "uploadedImage")
public class UploadedImage implements Serializable {

    private static final String KEY_OBJECT_TYPE = "object_type";
    private static final String KEY_OBJECT_ID = "object_id";
    private static final String KEY_REQUEST_NUMBER = "request_number";
    private static final String KEY_IS_AUDIO = "is_audio";

    /**
     * The database assigns this on first insert; until then it is null, so createOrUpdate inserts
     * a new row instead of updating one.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    @DatabaseField(columnName = KEY_OBJECT_TYPE)
    private int objectType;

    @DatabaseField(columnName = KEY_OBJECT_ID)
    private int objectID;

    @DatabaseField(columnName = "object_message")
    private String objectMessage;

    @DatabaseField(columnName = "image_path")
    private String imagePath;

    @DatabaseField(columnName = KEY_REQUEST_NUMBER)
    private int requestNumber;

    /**
     * Held as text, so a query matches only rows stored with exactly the same string; asking for
     * "1" skips rows saved with any other text.
     */
    @DatabaseField(columnName = KEY_IS_AUDIO)
    private String isAudio;

    /**
     * Written through its setter, but nothing in this class reads or filters on it.
     */
    @DatabaseField(columnName = "is_uploaded")
    private int isUploaded;

    public UploadedImage() {
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public void setObjectMessage(String objectMessage) {
        this.objectMessage = objectMessage;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setRequestNumber(int requestNumber) {
        this.requestNumber = requestNumber;
    }

    public void setIsAudio(String isAudio) {
        this.isAudio = isAudio;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    public void save() {
        try {
            MainApplication.uploadedImageDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row.
     */
    public static void delete() {
        try {
            // A delete builder with no where clause removes every row of the table.
            MainApplication.uploadedImageDao.deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both conditions are joined with AND. For example, deleteBy(KEY_OBJECT_ID, 12, 2) removes
     * object 12's rows from request 2 and leaves its rows from request 1.
     */
    private static void deleteBy(String column, int value, int requestNumber) {
        try {
            DeleteBuilder<UploadedImage, Integer> deleteBuilder = MainApplication.uploadedImageDao.deleteBuilder();
            deleteBuilder.where().eq(column, value).and().eq(KEY_REQUEST_NUMBER, requestNumber);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * otherValue is Object so the same helper can take the int request number or the string audio
     * flag; each is compared against its own column.
     */
    private static List<UploadedImage> queryBy(String column, int value, String otherColumn, Object otherValue) {
        try {
            return MainApplication.uploadedImageDao.queryBuilder().where().eq(column, value).and().eq(otherColumn, otherValue).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after an error, so callers must tell null (failure) apart from an empty
        // list (no matching rows).
        return null;
    }

    public static void deleteUploadedImagesByObjectID(int objectID, int requestNumber) {
        deleteBy(KEY_OBJECT_ID, objectID, requestNumber);
    }

    /**
     * Matches on the kind of message rather than one object, so rows of every object of that type
     * with this request number are removed.
     */
    public static void deleteUploadedImagesByObjectType(int objectType, int requestNumber) {
        deleteBy(KEY_OBJECT_TYPE, objectType, requestNumber);
    }

    /**
     * Rows of the object with this isAudio flag; null on a database error.
     */
    public static List<UploadedImage> getSpecificUploadedFiles(int objectID, String isAudio) {
        return queryBy(KEY_OBJECT_ID, objectID, KEY_IS_AUDIO, isAudio);
    }

    /**
     * Spans every object of the given type, unlike the objectID variant above; returns null on a
     * database error.
     */
    public static List<UploadedImage> getSpecificUploadedFilesByType(int objectType, String isAudio) {
        return queryBy(KEY_OBJECT_TYPE, objectType, KEY_IS_AUDIO, isAudio);
    }

    /**
     * Rows of the object's send request; null on a database error.
     */
    public static List<UploadedImage> getUploadedObject(int objectID, int requestNumber) {
        return queryBy(KEY_OBJECT_ID, objectID, KEY_REQUEST_NUMBER, requestNumber);
    }

    /**
     * Returns the rows of every object of this type sent under the request number; null on a
     * database error.
     */
    public static List<UploadedImage> getUploadedObjectByType(int objectType, int requestNumber) {
        return queryBy(KEY_OBJECT_TYPE, objectType, KEY_REQUEST_NUMBER, requestNumber);
    }
}
