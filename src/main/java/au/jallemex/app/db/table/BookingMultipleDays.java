/*
 * Stores the visits of a booking in an ORMLite table reached through the shared DAOs on
 * MainApplication, and works out which of the login user's visits need which action. Rows are
 * written through createOrupdateDate, which fills default status values, while saveChildren writes
 * each visit's subworkers and service ids and deleteByBookingId removes children before their
 * visits. Most list queries go through getLoginUserVisits, which selects rows assigned to the
 * login user sorted by start, then filter in memory with isOpen, isToday, the day-boundary helpers
 * and the booking's status. Day boundaries come from the device's default calendar at the time of
 * the call.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One visit of a booking, table "bookingMultipleDays". The base visit (is_base) carries the
 * booking's own dates; the others are the further scheduled visits. A visit is found by its id,
 * its is_base flag and its booking.
 *
 * scheduled_visit_job_status: 1 scheduled, 2 on the way, 3 arrived, 4 job started, 5 finished,
 * 6 running late, 7 not attending, 8 unable to start. is_visited: 0 missed, 1 attended, 3 not
 * attending, 4 failed, any other value while the visit still waits for its update.
 */
@DatabaseTable(tableName = "bookingMultipleDays")
public class BookingMultipleDays implements Serializable {

    /**
     * Column names for the query builders below; each must equal the columnName of its annotated
     * field, or the where clauses name a column the table lacks.
     */
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOKING_ID = "booking_id";
    public static final String KEY_IS_BASE = "is_base";
    public static final String KEY_DATE_START = "date_start";
    public static final String KEY_DATE_END = "date_end";
    public static final String KEY_VISIT_STATUS = "visit_status";
    public static final String KEY_CONTRACTOR_ID = "contractor_id";
    public static final String KEY_SUBWORKER_ID = "subworker_id";
    public static final String KEY_SCHEDULED_VISIT_JOB_STATUS = "scheduled_visit_job_status";
    public static final String KEY_IS_VISITED = "is_visited";
    public static final String KEY_UPDATE_VISIT_STATUS_OFFLINE = "update_visit_status_offline";

    /**
     * Not generated, so the id comes with the row and createOrupdateDate matches on it; getId
     * turns a missing id into 0.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, id = true)
    private Integer id;

    /**
     * foreignAutoRefresh loads the whole Booking when a visit is queried, which
     * canRunTodayProcess, getPastVisitsNeededUpdate and getAcceptedTomorrowFutureBooking read; a
     * null here makes them skip the visit.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;

    @SerializedName("is_base")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = KEY_IS_BASE)
    private boolean is_base;

    /**
     * Of the queries here, only getFutureVisitsByDateTime leaves out rows with this flag set.
     */
    @SerializedName("is_deleted")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_deleted")
    private boolean is_deleted;

    @SerializedName("is_new")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_new")
    private boolean is_new;

    /**
     * Stored through DateStringSQLiteType; the orderBy on date_start and the gt against the
     * current time in getFutureVisitsByDateTime work on whatever form that persister writes.
     */
    @SerializedName("dateStart")
    @DatabaseField(columnName = KEY_DATE_START, persisterClass = DateStringSQLiteType.class)
    private Date dateStart;

    @SerializedName("dateEnd")
    @DatabaseField(columnName = KEY_DATE_END, persisterClass = DateStringSQLiteType.class)
    private Date dateEnd;

    /**
     * pending, accepted or declined.
     */
    @SerializedName("visit_status")
    @DatabaseField(columnName = KEY_VISIT_STATUS)
    private String visit_status;

    /**
     * Starts at 1, scheduled, so a new visit counts as not started in getStartJobVisits and can
     * still take the today process; 5, 7 and 8 close it in isOpen.
     */
    @SerializedName("scheduled_visit_job_status")
    @DatabaseField(columnName = KEY_SCHEDULED_VISIT_JOB_STATUS)
    private int scheduled_visit_job_status = 1;

    @SerializedName("contractor_id")
    @DatabaseField(columnName = KEY_CONTRACTOR_ID)
    private int contractor_id;

    @SerializedName("subworker_id")
    @DatabaseField(columnName = KEY_SUBWORKER_ID)
    private int subworker_id;

    @SerializedName("service_id")
    @DatabaseField(columnName = "service_id")
    private int service_id;

    @SerializedName("clone")
    @DatabaseField(columnName = "clone")
    private int clone;

    /**
     * Ids of the server visits this visit stands for, for example "12,13" or "[12,13]".
     */
    @SerializedName("original_visit_ids_string")
    @DatabaseField(columnName = "original_visit_ids_string")
    private String original_visit_ids_string;

    @SerializedName("extra_comments")
    @DatabaseField(columnName = "extra_comments")
    private String extra_comments;

    @SerializedName("onsite_client_name")
    @DatabaseField(columnName = "onsite_client_name")
    private String onsite_client_name;

    /**
     * The default 2 is none of 0, 1, 3 or 4, so isOpen treats a visit with no outcome set as still
     * waiting.
     */
    @SerializedName("is_visited")
    @DatabaseField(columnName = KEY_IS_VISITED)
    private int is_visited = 2;

    @SerializedName("job_start_time")
    @DatabaseField(columnName = "job_start_time", persisterClass = DateStringSQLiteType.class)
    private Date job_start_time;

    @SerializedName("job_finish_time")
    @DatabaseField(columnName = "job_finish_time", persisterClass = DateStringSQLiteType.class)
    private Date job_finish_time;

    @SerializedName("job_status_time")
    @DatabaseField(columnName = "job_status_time", persisterClass = DateStringSQLiteType.class)
    private Date job_status_time;

    @SerializedName("estimate_time_to_arrive")
    @DatabaseField(columnName = "estimate_time_to_arrive")
    private String estimate_time_to_arrive;

    @SerializedName("estimate_time_to_finish")
    @DatabaseField(columnName = "estimate_time_to_finish")
    private String estimate_time_to_finish;

    /**
     * 1 when the worker has to go to the address, which is what the today process (on my way,
     * arrived, start and finish job) is for.
     */
    @SerializedName("need_visit_location")
    @DatabaseField(columnName = "need_visit_location")
    private int need_visit_location = 1;

    /**
     * createOrupdateDate stores "0" when this is null.
     */
    @SerializedName("notify_admins")
    @DatabaseField(columnName = "notify_admins")
    private String notify_admins;

    @SerializedName("is_added_offline")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_added_offline")
    private boolean is_added_offline;

    @SerializedName("is_all_day")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "is_all_day")
    private boolean is_all_day;

    @DatabaseField(columnName = "visit_latitude")
    private double visit_latitude;

    @DatabaseField(columnName = "visit_longitude")
    private double visit_longitude;

    /**
     * Set when the visit was accepted or declined offline and the answer is still to be sent.
     */
    @DatabaseField(columnName = KEY_UPDATE_VISIT_STATUS_OFFLINE)
    private boolean update_visit_status_offline;

    /**
     * Whether the visit is among those an accept or decline applies to; all are by default.
     */
    private transient boolean checked = true;

    /**
     * Lazy collections: a visit read from the database fetches these rows only when iterated,
     * while one parsed from JSON holds the parsed list that saveChildren writes out.
     */
    @SerializedName("subworkers")
    @ForeignCollectionField(eager = false)
    private Collection<BookingMultipleDaysSubworker> subworkers;

    @SerializedName("service_ids_with_clone")
    @ForeignCollectionField(eager = false)
    private Collection<BookingServiceIdsWithClone> bookingServiceIdsWithClones;

    public BookingMultipleDays() {
    }

    public int getId() {
        // A visit with no id yet reports 0 instead of failing on unboxing.
        return id == null ? 0 : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public boolean is_base() {
        return is_base;
    }

    public void setIs_base(boolean is_base) {
        this.is_base = is_base;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public boolean is_new() {
        return is_new;
    }

    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getVisit_status() {
        // Null reads as "" so callers can compare with equals without a null check.
        return visit_status == null ? "" : visit_status;
    }

    public void setVisit_status(String visit_status) {
        this.visit_status = visit_status;
    }

    public int getScheduled_visit_job_status() {
        return scheduled_visit_job_status;
    }

    public void setScheduled_visit_job_status(int scheduled_visit_job_status) {
        this.scheduled_visit_job_status = scheduled_visit_job_status;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public int getSubworker_id() {
        return subworker_id;
    }

    public int getService_id() {
        return service_id;
    }

    public int getClone() {
        return clone;
    }

    public String getOriginal_visit_ids_string() {
        return original_visit_ids_string;
    }

    public String getExtra_comments() {
        return extra_comments;
    }

    public void setExtra_comments(String extra_comments) {
        this.extra_comments = extra_comments;
    }

    public String getOnsite_client_name() {
        return onsite_client_name;
    }

    public int getIs_visited() {
        return is_visited;
    }

    public void setIs_visited(int is_visited) {
        this.is_visited = is_visited;
    }

    public Date getJob_start_time() {
        return job_start_time;
    }

    public void setJob_start_time(Date job_start_time) {
        this.job_start_time = job_start_time;
    }

    public Date getJob_finish_time() {
        return job_finish_time;
    }

    public void setJob_finish_time(Date job_finish_time) {
        this.job_finish_time = job_finish_time;
    }

    public Date getJob_status_time() {
        return job_status_time;
    }

    public void setJob_status_time(Date job_status_time) {
        this.job_status_time = job_status_time;
    }

    public String getEstimate_time_to_arrive() {
        return estimate_time_to_arrive;
    }

    public String getEstimate_time_to_finish() {
        return estimate_time_to_finish;
    }

    public int getNeed_visit_location() {
        return need_visit_location;
    }

    public boolean isIs_added_offline() {
        return is_added_offline;
    }

    public void setIs_added_offline(boolean is_added_offline) {
        this.is_added_offline = is_added_offline;
    }

    public boolean isIs_all_day() {
        return is_all_day;
    }

    public void setIs_all_day(boolean is_all_day) {
        this.is_all_day = is_all_day;
    }

    public void setVisit_latitude(double visit_latitude) {
        this.visit_latitude = visit_latitude;
    }

    public void setVisit_longitude(double visit_longitude) {
        this.visit_longitude = visit_longitude;
    }

    public void setUpdate_visit_status_offline(boolean update_visit_status_offline) {
        this.update_visit_status_offline = update_visit_status_offline;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Collection<BookingMultipleDaysSubworker> getSubworkers() {
        return subworkers;
    }

    public Collection<BookingServiceIdsWithClone> getBookingServiceIdsWithClones() {
        return bookingServiceIdsWithClones;
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Stores the visit. A visit without an answer yet is pending, and one without a notify flag
     * has not notified the admins, so the status queries (which compare with <>) still find it.
     */
    public static void createOrupdateDate(BookingMultipleDays bookingMultipleDays) {
        // Mutates the passed visit: one with no visit_status is stored as "pending", so
        // getNotConfirmedVisitsByBookingId and getAcceptAndReject then count it as waiting for an
        // answer.
        if (bookingMultipleDays.visit_status == null) {
            bookingMultipleDays.visit_status = "pending";
        }
        if (bookingMultipleDays.notify_admins == null) {
            bookingMultipleDays.notify_admins = "0";
        }
        try {
            // Updates the row with this id if there is one, otherwise inserts; a failure is
            // printed and the caller is not told.
            MainApplication.bookingMultipleDaysDao.createOrUpdate(bookingMultipleDays);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the subworkers and service ids that came with a downloaded visit.
     */
    void saveChildren() {
        // Each child gets this visit as its parent before save, because the child's foreign column
        // holds this visit's id and deleteByBookingId deletes children by that id. The copy into a
        // new list finishes iterating before any write starts.
        if (subworkers != null) {
            for (BookingMultipleDaysSubworker subworker : new ArrayList<>(subworkers)) {
                subworker.setBookingMultipleDays(this);
                subworker.save();
            }
        }
        if (bookingServiceIdsWithClones != null) {
            for (BookingServiceIdsWithClone serviceIds : new ArrayList<>(bookingServiceIdsWithClones)) {
                serviceIds.setBookingMultipleDays(this);
                serviceIds.save();
            }
        }
    }

    static void deleteByBookingId(int bookingId) throws SQLException {
        // The visit rows are read first because their ids are the only link to the children;
        // deleting the visits before the children would leave those rows with no way to find them
        // by booking.
        List<BookingMultipleDays> visits = MainApplication.bookingMultipleDaysDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).query();
        for (BookingMultipleDays visit : visits) {
            // Two delete statements per visit: a booking with three visits runs six here, plus the
            // query and the final delete.
            DeleteBuilder<BookingMultipleDaysSubworker, Integer> subworkers = MainApplication.bookingMultipleDaysSubworkerDao.deleteBuilder();
            subworkers.where().eq(BookingMultipleDaysSubworker.KEY_BOOKING_MULTIPLE_DAYS_ID, visit.getId());
            subworkers.delete();
            DeleteBuilder<BookingServiceIdsWithClone, Integer> serviceIds = MainApplication.bookingServiceIdsWithCloneDao.deleteBuilder();
            serviceIds.where().eq(BookingServiceIdsWithClone.KEY_BOOKING_MULTIPLE_DAYS_ID, visit.getId());
            serviceIds.delete();
        }
        // Unlike the other methods, a SQLException here propagates to the caller instead of being
        // printed.
        DeleteBuilder<BookingMultipleDays, Integer> deleteBuilder = MainApplication.bookingMultipleDaysDao.deleteBuilder();
        deleteBuilder.where().eq(KEY_BOOKING_ID, bookingId);
        deleteBuilder.delete();
    }

    /**
     * The base visit is the booking's one base row, whatever its id; any other visit is matched on
     * its id within the booking.
     */
    public static BookingMultipleDays getByID(int id, boolean isBase, int bookingId) {
        try {
            // Example: getByID(99, true, 5) returns booking 5's base row even if its id is 7,
            // because the id is ignored for the base; getByID(99, false, 5) needs a non-base row
            // with id 99 in booking 5.
            Where<BookingMultipleDays, Integer> where = MainApplication.bookingMultipleDaysDao.queryBuilder().where();
            where.eq(KEY_BOOKING_ID, bookingId).and().eq(KEY_IS_BASE, isBase);
            if (!isBase) {
                where.and().eq(KEY_ID, id);
            }
            // queryForFirst gives null when nothing matches; a database error also ends in null.
            return where.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void updateTodayScheduledVisitJobStatus(int jobStatus, int visitId, Date jobStatusTime, int bookingId, boolean isBase) {
        // Reads the stored row, changes the status and its time, and writes it back through
        // createOrupdateDate; when no row matches, nothing is written.
        BookingMultipleDays visit = getByID(visitId, isBase, bookingId);
        if (visit != null) {
            visit.setScheduled_visit_job_status(jobStatus);
            visit.setJob_status_time(jobStatusTime);
            createOrupdateDate(visit);
        }
    }

    public static void updateTodayScheduledVisitEstimateTimeToArrive(int visitId, String estimateTimeToArrive, int bookingId, boolean isBase) {
        // Same read, change and write as the job status update, for the arrival estimate only.
        BookingMultipleDays visit = getByID(visitId, isBase, bookingId);
        if (visit != null) {
            visit.estimate_time_to_arrive = estimateTimeToArrive;
            createOrupdateDate(visit);
        }
    }

    /**
     * Reads "12,13" or "[12,13]" into a JSON array of ids; null or blank gives an empty array.
     */
    public static JSONArray getBreakDownIds(String originalVisitIds) {
        JSONArray ids = new JSONArray();
        if (originalVisitIds == null || originalVisitIds.trim().isEmpty()) {
            return ids;
        }
        String text = originalVisitIds.trim();
        try {
            // A bracketed value is first parsed as JSON: "[12,13]" gives the numbers 12 and 13. A
            // parse failure, such as "[12,13", is reported to Crashlytics and falls through to the
            // split below.
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Brackets are dropped and the rest split on commas: "12, ,13" gives 12 and 13 with the
        // blank piece skipped, and a piece that is not an integer, such as "x9", is kept as the
        // string "x9".
        for (String id : text.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                try {
                    ids.put(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    ids.put(id.trim());
                }
            }
        }
        return ids;
    }

    /**
     * Visits assigned to the login user, as contractor or subworker, by start time. A null
     * bookingId or visitStatus does not filter.
     */
    private static List<BookingMultipleDays> getLoginUserVisits(Integer bookingId, String visitStatus, boolean offlineOnly) {
        // With no login user there is no id to match, so the list is empty without a query.
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return new ArrayList<>();
        }
        try {
            QueryBuilder<BookingMultipleDays, Integer> queryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> where = queryBuilder.where();
            where.or(where.eq(KEY_CONTRACTOR_ID, user.getUser_id()), where.eq(KEY_SUBWORKER_ID, user.getUser_id()));
            if (bookingId != null) {
                where.and().eq(KEY_BOOKING_ID, bookingId);
            }
            if (visitStatus != null) {
                where.and().eq(KEY_VISIT_STATUS, visitStatus);
            }
            if (offlineOnly) {
                where.and().eq(KEY_UPDATE_VISIT_STATUS_OFFLINE, true);
            }
            // Ascending start time, so every list built from this one keeps nearest first unless
            // reversed.
            queryBuilder.orderBy(KEY_DATE_START, true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * True while the visit has no final outcome yet: not finished, not declared not attending or
     * unable to start, and not marked visited, missed or failed.
     */
    private boolean isOpen() {
        // Example: status 4 with is_visited 2 is open; status 5, or is_visited 1 with any status,
        // is closed.
        return scheduled_visit_job_status != 5 && scheduled_visit_job_status != 7 && scheduled_visit_job_status != 8
                && is_visited != 0 && is_visited != 1 && is_visited != 3 && is_visited != 4;
    }

    private boolean canRunTodayProcess() {
        // No loaded booking means no today process; otherwise BookingStatus decides from the
        // booking's status and need_visit_location.
        return booking != null && BookingStatus.canRunTodayProcess(booking.getStatus(), need_visit_location);
    }

    private boolean isToday(Date now) {
        if (dateStart == null || dateEnd == null) {
            return false;
        }
        // True when the visit overlaps today at all: it starts no later than 23:59:59.999 and ends
        // no earlier than 00:00 today, so a visit from 22:00 yesterday to 02:00 today counts, as
        // does one spanning several days around today.
        return !dateStart.after(endOfDay(now, 0)) && !dateEnd.before(startOfDay(now, 0));
    }

    private static Date startOfDay(Date date, int addDays) {
        // Uses the device's default time zone; the days are added before the time is cleared, so
        // startOfDay(the 10th at 15:30, 1) is the 11th at 00:00:00.000, with month ends handled by
        // Calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, addDays);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date endOfDay(Date date, int addDays) {
        Calendar calendar = Calendar.getInstance();
        // One millisecond before the next day's start: endOfDay(the 10th at 15:30, 0) is the 10th
        // at 23:59:59.999.
        calendar.setTime(startOfDay(date, addDays + 1));
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The login user's accepted, open visits running today whose booking allows the today process.
     */
    public static List<BookingMultipleDays> getTodayDatesWithAction() {
        return todayDatesWithAction(null);
    }

    public static List<BookingMultipleDays> getTodayDatesWithAction(int bookingId) {
        // The int is boxed, so every id here filters; only the no-argument form passes null and
        // covers all bookings.
        return todayDatesWithAction(bookingId);
    }

    private static List<BookingMultipleDays> todayDatesWithAction(Integer bookingId) {
        List<BookingMultipleDays> result = new ArrayList<>();
        // One time is taken for the whole loop, so every visit is tested against the same day.
        Date now = new Date();
        for (BookingMultipleDays visit : getLoginUserVisits(bookingId, "accepted", false)) {
            if (visit.isOpen() && visit.isToday(now) && visit.canRunTodayProcess()) {
                result.add(visit);
            }
        }
        return result;
    }

    /**
     * Today's visits with action whose job has not started yet.
     */
    public static List<BookingMultipleDays> getStartJobVisits() {
        List<BookingMultipleDays> result = new ArrayList<>();
        for (BookingMultipleDays visit : getTodayDatesWithAction()) {
            // Keeps 1 scheduled, 2 on the way, 3 arrived and 6 running late; 4 means the job is
            // already running, and 5, 7 and 8 never reach here because isOpen drops them.
            if (visit.scheduled_visit_job_status < 4 || visit.scheduled_visit_job_status == 6) {
                result.add(visit);
            }
        }
        return result;
    }

    /**
     * Accepted visits of the login user whose job was started and not finished.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededFinishJob() {
        List<BookingMultipleDays> result = new ArrayList<>();
        Date now = new Date();
        for (BookingMultipleDays visit : getLoginUserVisits(null, "accepted", false)) {
            // Not limited to today: a job started on an earlier day and never finished is listed,
            // as long as its start is not in the future.
            if (visit.scheduled_visit_job_status == 4 && visit.isOpen() && visit.dateStart != null && !visit.dateStart.after(now)) {
                result.add(visit);
            }
        }
        return result;
    }

    /**
     * Accepted visits of the login user on the way (status 2) to the customer.
     */
    public static List<BookingMultipleDays> getVisitsNeededArrived() {
        List<BookingMultipleDays> result = new ArrayList<>();
        for (BookingMultipleDays visit : getLoginUserVisits(null, "accepted", false)) {
            // Any start date qualifies; only status 2 and an open outcome matter.
            if (visit.scheduled_visit_job_status == 2 && visit.isOpen()) {
                result.add(visit);
            }
        }
        return result;
    }

    /**
     * Accepted visits of the login user that have started and still wait for their outcome, the
     * latest first. Estimates and job requests are left out.
     */
    public static List<BookingMultipleDays> getPastVisitsNeededUpdate() {
        List<BookingMultipleDays> result = new ArrayList<>();
        Date now = new Date();
        for (BookingMultipleDays visit : getLoginUserVisits(null, "accepted", false)) {
            Booking booking = visit.getBooking();
            // A visit whose booking did not load is skipped, as are job requests and bookings
            // still at the estimate stage.
            if (booking == null || booking.isJob_request() || booking.getConvert_status() == Booking.ConvertStatus.estimate) {
                continue;
            }
            if (visit.isOpen() && visit.dateStart != null && !visit.dateStart.after(now)) {
                result.add(visit);
            }
        }
        // getLoginUserVisits sorted by ascending start, so reversing puts the latest started visit
        // first.
        Collections.reverse(result);
        return result;
    }

    /**
     * Accepted, open visits of the login user starting tomorrow (onlyTomorrow) or from tomorrow
     * on, nearest first.
     */
    public static List<BookingMultipleDays> getAcceptedTomorrowFutureBooking(boolean onlyTomorrow) {
        List<BookingMultipleDays> result = new ArrayList<>();
        Date now = new Date();
        // Tomorrow from 00:00:00.000 to 23:59:59.999 in local time; a visit later today starts
        // before from and is skipped.
        Date from = startOfDay(now, 1);
        Date to = endOfDay(now, 1);
        for (BookingMultipleDays visit : getLoginUserVisits(null, "accepted", false)) {
            if (visit.booking == null || visit.dateStart == null || !visit.isOpen() || visit.dateStart.before(from)) {
                continue;
            }
            // Without onlyTomorrow the upper bound is not used, so every later accepted open visit
            // is kept.
            if (onlyTomorrow && visit.dateStart.after(to)) {
                continue;
            }
            result.add(visit);
        }
        return result;
    }

    /**
     * The login user's visits of the booking that still wait for an accept or decline.
     */
    public static List<BookingMultipleDays> getNotConfirmedVisitsByBookingId(int bookingId) {
        return getLoginUserVisits(bookingId, "pending", false);
    }

    /**
     * Accepted visits of the login user still to start from now on, whose worker has not set off
     * yet and whose booking allows the today process, nearest first. bookingId 0 means every
     * booking; todayOnly keeps the visits starting today.
     */
    public static List<BookingMultipleDays> getFutureDatesAppliedForTodayProcess(int bookingId, boolean todayOnly) {
        List<BookingMultipleDays> result = new ArrayList<>();
        Date now = new Date();
        Date endOfToday = endOfDay(now, 0);
        // 0 becomes null, which getLoginUserVisits treats as no booking filter.
        for (BookingMultipleDays visit : getLoginUserVisits(bookingId == 0 ? null : bookingId, "accepted", false)) {
            // dateStart before now excludes a visit that began even a minute ago, though it is
            // still today.
            if (visit.dateStart == null || visit.dateStart.before(now) || !visit.isOpen() || !visit.canRunTodayProcess()) {
                continue;
            }
            // Keeps statuses below 2 and 6 running late, so a worker who is on the way, has
            // arrived or has started no longer sees the visit here.
            if (visit.scheduled_visit_job_status >= 2 && visit.scheduled_visit_job_status != 6) {
                continue;
            }
            // With todayOnly, endOfToday caps the start at 23:59:59.999 today.
            if (todayOnly && visit.dateStart.after(endOfToday)) {
                continue;
            }
            result.add(visit);
        }
        return result;
    }

    /**
     * Visits of the booking, whoever they are assigned to, that start after now.
     */
    public static List<BookingMultipleDays> getFutureVisitsByDateTime(int bookingId) {
        try {
            // Unlike the user queries, this one does not filter on contractor or subworker; the
            // start must be strictly after the time of the call.
            return MainApplication.bookingMultipleDaysDao.queryBuilder().orderBy(KEY_DATE_START, true).where()
                    .eq(KEY_BOOKING_ID, bookingId).and().gt(KEY_DATE_START, new Date()).and().eq("is_deleted", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<BookingMultipleDays> getVisitsByBookingAndContractorId(Integer bookingId) {
        return getLoginUserVisits(bookingId, null, false);
    }

    public static List<BookingMultipleDays> getVisitsByBookingAndContractorIdAndVisitStatus(int bookingId, String visitStatus) {
        return getLoginUserVisits(bookingId, visitStatus, false);
    }

    /**
     * The login user's visits of the booking that were accepted or declined offline.
     */
    public static List<BookingMultipleDays> getVisitsByBookingAndContractorIdOfflineMode(int bookingId) {
        return getLoginUserVisits(bookingId, null, true);
    }

    public static List<BookingMultipleDays> getVisitsByVisitStatusAndBookingAndContractorIdOfflineMode(int bookingId, String visitStatus) {
        return getLoginUserVisits(bookingId, visitStatus, true);
    }

    /**
     * True when a visit of the booking assigned to the login user still waits for accept or
     * decline.
     */
    public static boolean getAcceptAndReject(int bookingId) {
        // Exact negation of canEditBookingIfVisitsIsAccepted for the same booking; a database
        // error reads as no pending visits here and as editable there.
        return !getLoginUserVisits(bookingId, "pending", false).isEmpty();
    }

    /**
     * True when no visit of the booking assigned to the login user still waits for accept or
     * decline.
     */
    public static boolean canEditBookingIfVisitsIsAccepted(int bookingId) {
        return getLoginUserVisits(bookingId, "pending", false).isEmpty();
    }

    /**
     * True when the booking's visits are assigned to more than one worker.
     */
    public static boolean checkBookingHasMoreThanOneUser(int bookingId) {
        // Ids of 0 mean no worker and are left out; the set drops repeats, so visits (contractor
        // 3, subworker 0) and (3, 8) give {3, 8} and true. On a query error the set stays empty
        // and the answer is false.
        Set<Integer> users = new HashSet<>();
        try {
            for (BookingMultipleDays visit : MainApplication.bookingMultipleDaysDao.queryBuilder().where().eq(KEY_BOOKING_ID, bookingId).query()) {
                if (visit.contractor_id != 0) {
                    users.add(visit.contractor_id);
                }
                if (visit.subworker_id != 0) {
                    users.add(visit.subworker_id);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return users.size() > 1;
    }
}
