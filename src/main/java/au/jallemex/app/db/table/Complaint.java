/*
 * Stores complaints in a local table and reads them from JSON. The created timestamp is turned
 * into a Date by an adapter and stored as a long. Each complaint links to a Booking in two ways: a
 * foreign key column booking_id, and a plain int column local_booking_id that is not read from
 * JSON. The static queries split complaints into closed and not closed by whether
 * new_complaint_status starts with "close", listing the newest first. Database errors are printed
 * and turn into null, 0 or no change.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "complaint")
public class Complaint implements Serializable {
    @DatabaseField(columnName = "_id", id = true)
    @SerializedName("complaint_id")
    private Integer id;

    @SerializedName("complaint_type_id")
    @DatabaseField(columnName = "complaint_type_id")
    private int complaint_type_id;
    @SerializedName("comment")
    @DatabaseField(columnName = "comment")
    private String comment;

    @JsonAdapter(TimestampToDate.class)
    @DatabaseField(columnName = "created", dataType = DataType.DATE_LONG)
    @SerializedName(value = "created")
    private Date created;

    @SerializedName("complaint_num")
    @DatabaseField(columnName = "complaint_num")
    private String complaint_num;

    @SerializedName("complaint_status")
    @DatabaseField(columnName = "complaint_status")
    private String complaint_status;

    @SerializedName("discussions_count")
    @DatabaseField(columnName = "discussions_count")
    private int discussions_count;

    @SerializedName("new_complaint_status")
    @DatabaseField(columnName = "new_complaint_status")
    private String new_complaint_status;

    /**
     * Not mapped from JSON, so after parsing it stays 0 until setBookingID is called; getBooking
     * uses it when no Booking is loaded.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int bookingID;

    /**
     * Only the Booking's id is stored in booking_id. foreignAutoRefresh loads the full Booking
     * each time a Complaint is read from the table.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    private static final String KEY_COMPLAINT_ID = "_id";
    private final String KEY_COMPLAINT_TYPE_ID = "complaint_type_id";
    private final String KEY_COMMENT = "comment";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_LOCAL_BOOKING_ID = "local_booking_id";
    private static final String KEY_CREATED = "created";
    private final String KEY_COMPLAINT_NUM = "complaint_num";
    private static final String KEY_COMPLAINT_STATUS = "complaint_status";
    private final String KEY_DISCUSSIONS_COUNT = "discussions_count";
    private static final String KEY_NEW_COMPLAINT_STATUS = "new_complaint_status";

    private final String JSON_COMPLAINT_ID = "complaint_id";
    private final String JSON_COMPLAINT_TYPE_ID = "complaint_type_id";
    private final String JSON_COMMENT = "comment";

    public final String JSON_BOOKING_ID = "booking_id";
    public final String JSON_CREATED = "created";
    private final String JSON_COMPLAINT_NUM = "complaint_num";
    private final String JSON_COMPLAINT_STATUS = "complaint_status";
    private final String JSON_DISCUSSIONS_COUNT = "discussions_count";
    private final String JSON_NEW_COMPLAINT_STATUS = "new_complaint_status";

    public Complaint() {
    }

    /**
     * Unboxes the Integer id, so it throws NullPointerException while id is still null, as on a
     * newly constructed Complaint.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getComplaint_type_id() {
        return complaint_type_id;
    }

    public void setComplaint_type_id(int complaint_type_id) {
        this.complaint_type_id = complaint_type_id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getComplaint_num() {
        return complaint_num;
    }

    public void setComplaint_num(String complaint_num) {
        this.complaint_num = complaint_num;
    }

    public String getComplaint_status() {
        return complaint_status;
    }

    public void setComplaint_status(String complaint_status) {
        this.complaint_status = complaint_status;
    }

    public int getBookingID() {
        return bookingID;
    }

    public void setBookingID(int bookingID) {
        this.bookingID = bookingID;
    }

    /**
     * Returns the loaded Booking if there is one. Otherwise it looks the Booking up by the
     * local_booking_id value and keeps the result. If that lookup returns null, the next call
     * looks it up again.
     */
    public Booking getBooking() {
        if (booking != null)
            return booking;
        else {
            setBooking(booking = Booking.getByID(getBookingID()));
            return booking;
        }
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public int getDiscussions_count() {
        return discussions_count;
    }

    public void setDiscussions_count(int discussions_count) {
        this.discussions_count = discussions_count;
    }

    public String getNew_complaint_status() {
        return new_complaint_status;
    }

    public void setNew_complaint_status(String new_complaint_status) {
        this.new_complaint_status = new_complaint_status;
    }

    public void createOrupdate() {
        try {
            MainApplication.complaintsDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static long getComplaintsCount() {
        try {
            // With no where clause this counts every row. A failure also returns 0, the same as an
            // empty table.
            return MainApplication.complaintsDao.queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static List<Complaint> getComplaints(String type) {
        try {
            QueryBuilder<Complaint, Integer> qb = MainApplication.complaintsDao.queryBuilder();
            // The match is case-insensitive, so "close" or "CLOSE" picks closed complaints and any
            // other non-null value picks the rest; a null type throws NullPointerException, which
            // the SQLException catch does not handle. For example, a status of "closed" matches
            // "close%" and "open" does not. A NULL new_complaint_status fails both LIKE and NOT
            // LIKE in SQL, so such rows appear in neither list.
            if (type.equalsIgnoreCase("close")) {
                qb.where().like("new_complaint_status", "close%");
            } else {
                qb.where().not().like("new_complaint_status", "close%");
            }
            // Descending order on the stored epoch value puts the newest complaint first.
            qb.orderBy("created", false);
            Log.i("query statment ", qb.prepareStatementString() + "     ");
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<Complaint> getComplaintsByBookingIdAndStatus(int bookingID, String type) {
        // With no logged-in user it returns null without querying, the same result a database
        // error gives.
        if(MainApplication.getLoginUser() == null)
            return null;
        try {
            QueryBuilder<Complaint, Integer> qb = MainApplication.complaintsDao.queryBuilder();
            if (type.equalsIgnoreCase("close")) {
                // Filters on the foreign booking_id column, not on local_booking_id.
                qb.where().eq(KEY_BOOKING_ID, bookingID).and().like("new_complaint_status", "close%");
            } else {
                qb.where().eq(KEY_BOOKING_ID, bookingID).and().not().like("new_complaint_status", "close%");
            }
            qb.orderBy("created", false);
            Log.i("query statment ", qb.prepareStatementString() + "     ");
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null id returns null at once, with no query.
     */
    public static Complaint getComplaintByID(Integer imported_id) {
        if (imported_id == null)
            return null;
        try {
            QueryBuilder<Complaint, Integer> qb = MainApplication.complaintsDao.queryBuilder();
            qb.where().eq("_id", imported_id);
            return qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs a raw statement through updateRaw, and only SQLException is caught.
     */
    public static void updateComplaintStatus(String status, int booking_id, int is_approved) {
        try {
            // the status is bound as an argument rather than concatenated into the SQL
            String query = "update complaint set complaint_status = ?, is_approved = " + is_approved + "  where _id = " + booking_id;
            // String.valueOf turns a null status into the text "null", so that string is stored
            // instead of SQL NULL.
            MainApplication.bookingStatusDao.updateRaw(query, String.valueOf(status));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(int bookingID) {
        try {
            DeleteBuilder<Complaint, Integer> db = MainApplication.complaintsDao.deleteBuilder();
            // Deletes every complaint whose booking_id column equals the argument;
            // local_booking_id is not checked.
            db.where().eq(KEY_BOOKING_ID, bookingID);
            db.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
