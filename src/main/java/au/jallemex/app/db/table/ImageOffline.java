/*
 * Queues photos taken offline in a local table, keyed by booking id and question id, until they
 * can be uploaded. Callers create a row with the two-argument constructor and save it, read rows
 * back all at once or by booking and question, and remove them one at a time or in bulk. Question
 * id 0 separates booking photos from question photos, and the bulk delete relies on that. On
 * database errors the reads return null and the writes do nothing.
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
 * A photo taken while offline, kept until it can be uploaded. question_id is 0 for a booking
 * photo and the question's id for a photo answering a check-in question.
 */
@DatabaseTable(tableName = "imageOffline")
public class ImageOffline implements Serializable {

    private static final String KEY_BOOKING = "booking_id";
    private static final String KEY_QUESTION_ID = "question_id";

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;

    /**
     * A plain int rather than a foreign field, so no join or cascade ties this row to a stored
     * booking row.
     */
    @DatabaseField(columnName = KEY_BOOKING)
    private int booking;

    @DatabaseField(columnName = "service_id")
    private int service;

    @DatabaseField(columnName = "tag_id")
    private int tag;

    @DatabaseField(columnName = "comment")
    private String comment;

    @DatabaseField(columnName = "image_path")
    private String imagePath;

    /**
     * Left at 0 by the two-argument constructor, which marks the row as a booking photo.
     */
    @DatabaseField(columnName = KEY_QUESTION_ID)
    private int question_id;

    public ImageOffline() {
    }

    /**
     * A booking photo, with no service, tag or comment.
     */
    public ImageOffline(int booking, String imagePath) {
        // service and tag stay 0 and comment stays null.
        this.booking = booking;
        this.imagePath = imagePath;
    }

    public void save() {
        try {
            // create, not createOrUpdate: each call inserts a new row with a generated id, so
            // saving the same object twice stores two rows.
            MainApplication.ImageOfflineDao.create(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getBooking() {
        return booking;
    }

    public int getService() {
        return service;
    }

    public int getTag() {
        return tag;
    }

    public String getComment() {
        return comment;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getQuestion_id() {
        return question_id;
    }

    /**
     * Every stored offline photo; null on a database error.
     */
    public static List<ImageOffline> getAllOfflineImages() {
        try {
            // Callers must handle null here as distinct from an empty list.
            return MainApplication.ImageOfflineDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<ImageOffline> getOfflineImagesByBookingAndQuestion(int bookingId, int questionId) {
        try {
            // Example: booking 12 with question 0 returns only the booking's own photos; a
            // positive question id returns that question's photos.
            return MainApplication.ImageOfflineDao.queryBuilder().where().eq(KEY_BOOKING, bookingId).and().eq(KEY_QUESTION_ID, questionId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void delete(ImageOffline imageOffline) {
        try {
            MainApplication.ImageOfflineDao.delete(imageOffline);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the booking photos, keeping the photos that answer questions.
     */
    public static void DeleteAllImagesWithOutQuestionImages() {
        try {
            DeleteBuilder<ImageOffline, Integer> deleteBuilder = MainApplication.ImageOfflineDao.deleteBuilder();
            // Only rows with question_id 0 match, so photos answering check-in questions survive.
            deleteBuilder.where().eq(KEY_QUESTION_ID, 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing questionId 0 removes the booking photos of that booking.
     */
    public static void DeleteImagesByBookingAndQuestion(int bookingId, Integer questionId) {
        try {
            DeleteBuilder<ImageOffline, Integer> deleteBuilder = MainApplication.ImageOfflineDao.deleteBuilder();
            deleteBuilder.where().eq(KEY_BOOKING, bookingId).and().eq(KEY_QUESTION_ID, questionId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
