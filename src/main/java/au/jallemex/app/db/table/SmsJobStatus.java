/*
 * Queues customer status messages in the smsJobStatus table. saveSmsJobStatus inserts one row per
 * call, and delete removes a row by its generated id. Database errors are printed and swallowed,
 * so the caller cannot tell when an insert or delete failed. Unlike the neighbouring tables, it
 * has no Gson names and does not implement Serializable.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

/**
 * A message to the customer ("on the way", "arrived", "running late") made while offline, table
 * "smsJobStatus". SendOfflineAsyncTask sends the rows of a booking in order and deletes each one
 * the server answered.
 */
@DatabaseTable(tableName = "smsJobStatus")
public class SmsJobStatus {

    /**
     * This is a plain generated id without allowGeneratedIdInsert, so create fills it in, and it
     * is the key that delete expects.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "booking_id")
    private int booking_id;

    /**
     * The date is stored through DateStringSQLiteType rather than ORMLite's default date handling.
     */
    @DatabaseField(columnName = "estimate_time", persisterClass = DateStringSQLiteType.class)
    private Date estimate_time;

    @DatabaseField(columnName = "status")
    private String status;

    @DatabaseField(columnName = "is_base")
    private boolean is_base;

    @DatabaseField(columnName = "visit_id")
    private int visit_id;

    public SmsJobStatus() {
    }

    public int getId() {
        return id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public Date getEstimate_time() {
        return estimate_time;
    }

    public String getStatus() {
        return status;
    }

    public boolean getIs_base() {
        return is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public static void saveSmsJobStatus(int bookingId, Date estimateTime, String status, boolean isBase, int visitId) {
        SmsJobStatus smsJobStatus = new SmsJobStatus();
        smsJobStatus.booking_id = bookingId;
        smsJobStatus.estimate_time = estimateTime;
        smsJobStatus.status = status;
        smsJobStatus.is_base = isBase;
        smsJobStatus.visit_id = visitId;
        try {
            // This uses create, not createOrUpdate, so each call adds a new row; the same status
            // saved twice is queued twice.
            MainApplication.smsJobStatusDao.create(smsJobStatus);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(int id) {
        try {
            MainApplication.smsJobStatusDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
