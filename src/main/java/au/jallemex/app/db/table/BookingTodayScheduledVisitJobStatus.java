/*
 * Keeps the visit job status changes made on the device, one row per change, holding the visit,
 * booking, user, time, position and estimates. saveBookingTodayScheduledVisitJobStatus adds each
 * row, getBookingTodayScheduledVisitJobStatusByBookingID reads one booking's rows for a given user
 * in creation order, and delete removes one booking's rows for the logged-in user. Because every
 * row carries the user id current when it was made, reads and deletes for one user leave other
 * users' rows untouched.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.app.MainApplication;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A visit job status (on the way, arrived, job started, ...) set while offline, table
 * "bookingTodayScheduledVisitJobStatus". SendOfflineAsyncTask sends the rows of a booking in the
 * order they were made and then deletes them. The statuses the server recorded for a visit come in
 * the same form (RequestWrapper.getVisitJobStatuses).
 */
@DatabaseTable(tableName = "bookingTodayScheduledVisitJobStatus")
public class BookingTodayScheduledVisitJobStatus {

    private static final String KEY_ID = "_id";
    private static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_USER_ID = "user_id";

    /**
     * A primitive generated id: it is 0 until create assigns the next number, and reads order by
     * it to recover creation order.
     */
    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = "scheduled_visit_job_status")
    private int scheduled_visit_job_status;

    @DatabaseField(columnName = "is_base")
    private boolean is_base;

    @DatabaseField(columnName = "visit_id")
    private int visit_id;

    @DatabaseField(columnName = KEY_BOOKING_ID)
    private int booking_id;

    @DatabaseField(columnName = KEY_USER_ID)
    private int user_id;

    /**
     * Stored through DateStringSQLiteType instead of ORMLite's default date handling, as is
     * estimate_time_to_finish below.
     */
    @DatabaseField(columnName = "job_status_time", persisterClass = DateStringSQLiteType.class)
    private Date job_status_time;

    @DatabaseField(columnName = "lat")
    private double lat;

    @DatabaseField(columnName = "lon")
    private double lon;

    @DatabaseField(columnName = "estimate_time_to_finish", persisterClass = DateStringSQLiteType.class)
    private Date estimate_time_to_finish;

    @DatabaseField(columnName = "estimated_time_arrival")
    private String estimated_time_arrival;

    @DatabaseField(columnName = "change_job_status_to_running_late")
    private int change_job_status_to_running_late;

    public BookingTodayScheduledVisitJobStatus() {
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public boolean getIs_base() {
        return is_base;
    }

    public int getVisit_id() {
        return visit_id;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public Date getJob_status_time() {
        return job_status_time;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public Date getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public String getEstimated_time_arrival() {
        return estimated_time_arrival;
    }

    public int getChange_job_status_to_running_late() {
        return change_job_status_to_running_late;
    }

    public static void saveBookingTodayScheduledVisitJobStatus(int scheduledVisitJobStatus, boolean isBase, int visitId, int bookingId,
                                                               Date jobStatusTime, double lat, double lon, Date estimateTimeToFinish,
                                                               String estimatedTimeArrival, int changeJobStatusToRunningLate) {
        BookingTodayScheduledVisitJobStatus jobStatus = new BookingTodayScheduledVisitJobStatus();
        jobStatus.scheduled_visit_job_status = scheduledVisitJobStatus;
        jobStatus.is_base = isBase;
        jobStatus.visit_id = visitId;
        jobStatus.booking_id = bookingId;
        // With nobody logged in, the row is stored under user id 0. The read below returns nothing
        // for a null user, while delete then targets user 0.
        jobStatus.user_id = MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getId() : 0;
        jobStatus.job_status_time = jobStatusTime;
        jobStatus.lat = lat;
        jobStatus.lon = lon;
        jobStatus.estimate_time_to_finish = estimateTimeToFinish;
        jobStatus.estimated_time_arrival = estimatedTimeArrival;
        jobStatus.change_job_status_to_running_late = changeJobStatusToRunningLate;
        try {
            // Uses create, not createOrUpdate, so every call adds a new row and repeated statuses
            // for one visit are all kept. A failed insert is only printed.
            MainApplication.bookingTodayScheduledVisitJobStatusDao.create(jobStatus);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static List<BookingTodayScheduledVisitJobStatus> getBookingTodayScheduledVisitJobStatusByBookingID(User user, int bookingId) {
        // A null user yields an empty list without running any query.
        if (user == null) {
            return new ArrayList<>();
        }
        try {
            // Sorting ascending by generated id returns the rows oldest first, and both the
            // booking and the user id must match.
            return MainApplication.bookingTodayScheduledVisitJobStatusDao.queryBuilder().orderBy(KEY_ID, true).where()
                    .eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_USER_ID, user.getId()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after an SQL error, so to callers an error looks the same as having no
        // stored statuses.
        return new ArrayList<>();
    }

    public static void delete(int bookingId) {
        try {
            DeleteBuilder<BookingTodayScheduledVisitJobStatus, Integer> deleteBuilder = MainApplication.bookingTodayScheduledVisitJobStatusDao.deleteBuilder();
            // Removes every row of this booking for the logged-in user (or user 0 when nobody is),
            // leaving rows of other users in place.
            deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId).and()
                    .eq(KEY_USER_ID, MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getId() : 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
