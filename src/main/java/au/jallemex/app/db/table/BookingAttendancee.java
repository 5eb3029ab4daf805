/*
 * Records one attendance event, either a check-in or a check-out, as an ORMLite row and as a Gson
 * object whose JSON keys follow the column names. The booking and user are kept as plain int ids,
 * not as foreign objects. save writes the row through the shared DAO on MainApplication.
 * getDistance measures how far apart two coordinates are, in metres.
 */
package au.jallemex.app.db.table;

import android.location.Location;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

/**
 * One check-in or check-out of the field worker at a visit, table "bookingAttendancee". Rows made
 * offline keep is_synced 0 until SendOfflineAsyncTask has sent them.
 */
@DatabaseTable(tableName = "bookingAttendancee")
public class BookingAttendancee {

    /**
     * CHECK_IN and CHECK_OUT are the two values held in checkCase.
     */
    public static final int CHECK_IN = 1;
    public static final int CHECK_OUT = 2;
    /**
     * Travel mode asked of the directions service.
     */
    public static final String CAR_MODE_STRING = "driving";

    /**
     * The id is generated locally on insert, and this field has no JSON key.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    /**
     * A plain int id, not a foreign reference, so reading an attendance row never loads the
     * Booking with it.
     */
    @SerializedName("booking_id")
    @DatabaseField(columnName = "booking_id")
    private int booking;

    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    private int user;

    @SerializedName("visit_id")
    @DatabaseField(columnName = "visit_id")
    private int visit_id;

    @SerializedName("is_base")
    @DatabaseField(columnName = "is_base")
    private boolean is_base;

    /**
     * Holds CHECK_IN (1) or CHECK_OUT (2) to tell which kind of event this row is.
     */
    @SerializedName("check_case")
    @DatabaseField(columnName = "check_case")
    private int checkCase;

    /**
     * The custom persister class converts the Date to and from the column's stored form.
     */
    @SerializedName("check_in_time")
    @DatabaseField(columnName = "check_in_time", persisterClass = DateStringSQLiteType.class)
    private Date check_in_time;

    @SerializedName("check_out_time")
    @DatabaseField(columnName = "check_out_time", persisterClass = DateStringSQLiteType.class)
    private Date check_out_time;

    @SerializedName("check_in_distance")
    @DatabaseField(columnName = "check_in_distance")
    private double check_in_distance;

    @SerializedName("check_in_lat")
    @DatabaseField(columnName = "check_in_lat")
    private double check_in_lat;

    @SerializedName("check_in_lon")
    @DatabaseField(columnName = "check_in_lon")
    private double check_in_lon;

    @SerializedName("notes")
    @DatabaseField(columnName = "notes")
    private String notes;

    /**
     * An int flag, not a boolean, unlike is_base.
     */
    @SerializedName("is_auto_checkin_checkout")
    @DatabaseField(columnName = "is_auto_checkin_checkout")
    private int is_auto_checkin_checkout;

    @DatabaseField(columnName = "is_synced")
    private int is_synced;

    public BookingAttendancee() {
    }

    public int getBooking() {
        return booking;
    }

    public void setBooking(int booking) {
        this.booking = booking;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public void setVisit_id(int visit_id) {
        this.visit_id = visit_id;
    }

    public boolean isIs_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public int getCheckCase() {
        return checkCase;
    }

    public void setCheckCase(int checkCase) {
        this.checkCase = checkCase;
    }

    public Date getCheck_in_time() {
        return check_in_time;
    }

    public void setCheck_in_time(Date check_in_time) {
        this.check_in_time = check_in_time;
    }

    public Date getCheck_out_time() {
        return check_out_time;
    }

    public void setCheck_out_time(Date check_out_time) {
        this.check_out_time = check_out_time;
    }

    public void setCheck_in_distance(double check_in_distance) {
        this.check_in_distance = check_in_distance;
    }

    public void setCheck_in_lat(double check_in_lat) {
        this.check_in_lat = check_in_lat;
    }

    public void setCheck_in_lon(double check_in_lon) {
        this.check_in_lon = check_in_lon;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setIs_auto_checkin_checkout(int is_auto_checkin_checkout) {
        this.is_auto_checkin_checkout = is_auto_checkin_checkout;
    }

    public void setIs_synced(int is_synced) {
        this.is_synced = is_synced;
    }

    /**
     * Inserts the row or updates it, depending on whether the id is already in the table.
     */
    public void save() {
        try {
            // With id 0, a new row is created and the generated id is written back into this
            // object. A later save of the same object then updates that row.
            MainApplication.bookingAttendanceeDao.createOrUpdate(this);
        } catch (SQLException e) {
            // The failure is only printed. The caller gets no signal, so a row that was not saved
            // goes unnoticed.
            e.printStackTrace();
        }
    }

    /**
     * Distance in metres between two points.
     */
    public static double getDistance(double fromLat, double fromLon, double toLat, double toLon) {
        // Location.distanceBetween writes the distance into element 0. It adds bearings only when
        // the array is longer, so one element is enough here.
        float[] results = new float[1];
        // The distance is computed on the WGS84 ellipsoid. Two identical points give 0.
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, results);
        return results[0];
    }
}
