/*
 * Maps one row of the bookingDashboard table to a scheduled visit: its start and end dates, a
 * foreign link to its Booking and to its BookingMultipleDays visit, its visit status, and the
 * contractor and subworker ids assigned to it. The static methods build ORMLite QueryBuilders on
 * the Booking, BookingMultipleDays and BookingDashboard DAOs held by MainApplication, join them,
 * and in most cases keep only rows where the logged-in user is the contractor or the subworker.
 * The paged list methods make two passes. First they read a page of visits and collect each
 * distinct midnight date. Then they query each whole day again, emitting a CustomDate header with
 * that day's row count, followed by the rows, and skipping headers already in the caller's grouped
 * list. The count methods use the same filters as their list counterparts, so the UI can size the
 * lists. SQL failures are printed rather than thrown, and the method then returns an empty list,
 * null or zero.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.interfaces.CustomDate;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Instances come back from bookingDashboardDao queries. Because the class implements
 * BookingHeaderSectionItem, a row can sit in the same list as the CustomDate headers that the
 * grouping methods build.
 */
@DatabaseTable(tableName = "bookingDashboard")
public class BookingDashboard implements BookingUnavailable, BookingHeaderSectionItem {
    /**
     * The primary key. generatedId is false, so the code that inserts a row must supply this
     * value. searchInDashboard compares rows by it to avoid adding the same visit twice.
     */
    @DatabaseField(columnName = "_id", generatedId = false, id = true)
    private Integer _id;
    /**
     * Stored through DateStringSQLiteType. The between, ge and gt date windows in the query
     * methods compare against this column. The raw query in getBookingsByUserOrderByMonth compares
     * it with text from Utils.sdfDateCalenderFormat and parses it back with that format, so the
     * persisted text and that format have to agree.
     */
    @DatabaseField(columnName = "start_date", persisterClass = DateStringSQLiteType.class)
    private Date start_date;
    /**
     * getBookingDashboardInWeekAndMonth filters on this column rather than on start_date. A visit
     * that began before the window but ends inside it is therefore still returned.
     */
    @DatabaseField(columnName = "end_date", persisterClass = DateStringSQLiteType.class)
    private Date end_date;
    /**
     * A foreign key stored in the column named by KEY_BOOKING_ID. foreignAutoRefresh loads the
     * Booking as each row is read. The join(bookingQueryBuilder) calls in this class reach the
     * booking table through this field.
     */
    @DatabaseField(columnName = KEY_BOOKING_ID, foreign = true, foreignAutoRefresh = true)
    private Booking booking;
    /**
     * A foreign key to the visit row. The join(bookingMultipleDaysQueryBuilder) calls go through
     * this field. getBookingDashboardByBookingIdAndVisitId matches its visitID argument against
     * this column.
     */
    @DatabaseField(columnName = "booking_multiple_id", foreign = true, foreignAutoRefresh = true)
    private BookingMultipleDays bookingMultipleDays;
    /**
     * A plain int kept in the local_booking_id column, separate from the foreign booking column.
     * getBooking falls back to Booking.getByID with this value when the foreign object is null.
     */
    @DatabaseField(columnName = KEY_LOCAL_BOOKING_ID)
    private int booking_id;
    @DatabaseField(columnName = "count_visit")
    private int countVisit;
    /**
     * The queries here compare this column with "pending" and "declined". The getter turns a null
     * into "".
     */
    @DatabaseField(columnName = "visit_status")
    private String visit_status;
    /**
     * The subworker column. Nearly every filter ORs it with contractor_id against the logged-in
     * user's id, so a user sees visits where they hold either role.
     */
    @DatabaseField(columnName = "subworker_id")
    private int subworker_id;
    @DatabaseField(columnName = "contractor_id")
    private int contractor_id;
    /**
     * Not annotated, so it is never persisted. getBookingDashboardByDate fills it only when
     * checkMapShow is true.
     */
    private BitmapDescriptor markIcon;

    /**
     * ORMLite needs a no-argument constructor to create an instance for each row it reads.
     */
    public BookingDashboard() {
    }

    private final String KEY_COUNT = "count_visit";
    /**
     * These column names are passed to the QueryBuilder and Where calls. They must match the
     * columnName values in the annotations above.
     */
    private static final String KEY_ID = "_id";
    public static final String KEY_VISIT_STATUS = "visit_status";
    public static final String KEY_SUBWORKER_ID = "subworker_id";
    public static final String KEY_CONTRACTOR_ID = "contractor_id";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_END_DATE = "end_date";
    /**
     * Also used against the BookingMultipleDays table in getVisitForRunningLateAlarm, which
     * assumes that table has a column with the same name. It is the foreign key column, not the
     * int column named by KEY_LOCAL_BOOKING_ID.
     */
    public static final String KEY_BOOKING_ID = "booking_id";
    private static final String KEY_BOOKING_MULTIPLE_ID = "booking_multiple_id";
    public static final String KEY_LOCAL_BOOKING_ID = "local_booking_id";

    public int getSubworker_id() {
        return subworker_id;
    }

    public void setSubworker_id(int subworker_id) {
        this.subworker_id = subworker_id;
    }

    public String getVisit_status() {
        // Maps a null status to "" so callers can compare strings without their own null check.
        return visit_status != null ? visit_status : "";
    }

    public void setVisit_status(String visit_status) {
        this.visit_status = visit_status;
    }

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public BitmapDescriptor getMarkIcon() {
        return markIcon;
    }

    public void setMarkIcon(BitmapDescriptor markIcon) {
        this.markIcon = markIcon;
    }

    /**
     * Returns the first row whose booking foreign key equals bookingID and whose visit foreign key
     * equals visitID. It returns null when no row matches, or when the query throws; in that case
     * the exception is also recorded to Crashlytics.
     */
    public static BookingDashboard getBookingDashboardByBookingIdAndVisitId(int bookingID, int visitID) {
        BookingDashboard dashboard = null;
        try {
            QueryBuilder<BookingDashboard, Integer> queryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            queryBuilder.where().eq(KEY_BOOKING_ID, bookingID).and().eq(KEY_BOOKING_MULTIPLE_ID, visitID);
            dashboard = queryBuilder.queryForFirst();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return dashboard;
    }

    /**
     * Builds an in-memory dashboard from the Booking record instead of reading the
     * bookingDashboard table, and never saves it. The dates come from the booking's start and end,
     * and countVisit is fixed at 1. Any exception returns null. For example, a null booking fails
     * on getBooking_end, the failure is recorded to Crashlytics, and the caller gets null.
     */
    public static BookingDashboard getBookingDashboardByBookingId(int bookingID) {
        BookingDashboard dashboard = null;
        try {
            Booking bookingId = Booking.getByID(bookingID);
            dashboard = new BookingDashboard();
            dashboard.setBooking(bookingId);
            dashboard.setEnd_date(bookingId.getBooking_end());
            dashboard.setStart_date(bookingId.getBooking_start());
            dashboard.setCountVisit(1);
            // The base visit becomes the linked visit, and visit_status is taken from that same
            // base visit.
            for (BookingMultipleDays bookingMultipleDays : bookingId.getBookingMultipleDays()) {
                if (bookingMultipleDays.is_base()) {
                    dashboard.setBookingMultipleDays(bookingMultipleDays);
                    dashboard.setVisit_status(bookingMultipleDays.getVisit_status());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
        return dashboard;
    }

    /**
     * Removes every dashboard row whose booking foreign key equals bookingID, which is all visits
     * of that booking. A failure is only printed, so the caller cannot tell whether rows were
     * removed.
     */
    public static void delete(int bookingID) {
        try {
            DeleteBuilder<BookingDashboard, Integer> deleteBuilder = MainApplication.bookingDashboardDao.deleteBuilder();
            Where<BookingDashboard, Integer> where = deleteBuilder.where();
            where.eq(KEY_BOOKING_ID, bookingID);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the visits whose end_date falls in a window that starts at midnight of showDate and
     * runs for several days. The window length and the filters both depend on
     * mustBeNoDeclinedVisit. The result is ordered by start_date ascending. A null user, or any
     * exception, gives an empty list.
     */
    public static List<BookingDashboard> getBookingDashboardInWeekAndMonth(User user, Date showDate, boolean mustBeNoDeclinedVisit) {
        List<BookingDashboard> bookingList = new ArrayList<>();
        if (user == null)
            return bookingList;

        try {
            // The start is showDate with the time cleared. For example, 10 Mar 14:20 becomes 10
            // Mar 00:00:00.000.
            Calendar start = Calendar.getInstance();
            start.setTime(showDate);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            // The end starts at the last millisecond of showDate's own day, and the branch below
            // then pushes it forward.
            Calendar end = Calendar.getInstance();
            end.setTime(showDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);

            // With the flag set, the end moves 35 days ahead (10 Mar becomes 14 Apr 23:59:59.999).
            // Otherwise it moves 5 days ahead (15 Mar 23:59:59.999). Calendar.add rolls over month
            // ends by itself.
            if (mustBeNoDeclinedVisit) {
                end.add(Calendar.DAY_OF_MONTH, 35);
            } else {
                end.add(Calendar.DAY_OF_MONTH, 5);
            }


            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();

            // With the flag set, the booking must have a booking_start and belong to the user's
            // id. It must also not be a job request, not be ON HOLD or CANCELLED
            // ("Cancelled".toUpperCase()), and not be an estimate.
            if (mustBeNoDeclinedVisit) {
                bookingQueryBuilder.where().isNotNull("booking_start")
                        .and().eq("user_id", user.getId())
                        .and().ne("job_request", true)
                        .and().ne("status", "ON HOLD")
                        .and().ne("status", "Cancelled".toUpperCase())
                        .and().ne("convert_status", Booking.ConvertStatus.estimate);
            } else {
                // Without the flag, a fresh builder replaces the first one. It has no user_id or
                // booking_start condition, and it also excludes TO SCHEDULE along with ON HOLD,
                // CANCELLED and estimates.
                QueryBuilder<Booking, Integer> bookingQueryBuilder2 = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder2.where()
                        .ne("status", "ON HOLD")
                        .and().ne("status", "Cancelled".toUpperCase())
                        .and().ne("status", "To Schedule".toUpperCase())
                        .and().ne("convert_status", Booking.ConvertStatus.estimate);
                bookingQueryBuilder = bookingQueryBuilder2;
            }

            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            // The visit side matches the logged-in user from MainApplication, not the user
            // argument. Without the flag, it also drops visits whose visit_status is declined or
            // whose is_visited is 3.
            Where<BookingMultipleDays, Integer> multiDayWhere = bookingMultipleDaysQueryBuilder.where();
            if (mustBeNoDeclinedVisit) {
                multiDayWhere.or(multiDayWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), multiDayWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id()));
            } else {
                multiDayWhere.and(multiDayWhere.or(multiDayWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), multiDayWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())), multiDayWhere.and(multiDayWhere.ne(KEY_VISIT_STATUS, "declined"), multiDayWhere.ne("is_visited", 3)));
            }

            // ORMLite join() builds inner joins, so a dashboard row is returned only if its
            // booking and its visit both pass their own filters.
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);

            // Filters on end_date, so a visit from 8 Mar to 11 Mar is found for a showDate of 10
            // Mar even though it started earlier.
            bookingDashboardQueryBuilder.where().between(KEY_END_DATE, start.getTime(), end.getTime());
            // DISTINCT keeps each dashboard row once in the result.
            bookingDashboardQueryBuilder.distinct();
            bookingList = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query();
            // Logs the SQL that was built, after the query has already run.
            Log.i("BookingDashboard ", "getBookingDashboardInWeekAndMonth " + bookingDashboardQueryBuilder.prepareStatementString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bookingList;
    }

    /**
     * Returns the visits shown for one day: those starting that day plus multi-day visits that
     * span it. When checkMapShow is true, it also gives each row a map marker and sets the static
     * Utils.BookingCount and Utils.totalCost. Other screens read those two static fields, and each
     * call overwrites them.
     */
    public static List<BookingDashboard> getBookingDashboardByDate(User user, Date showDate, boolean checkMapShow, boolean checkQuotePlusGst, boolean addContractorShare, boolean mustBeNoDeclinedVisit) {
        List<BookingDashboard> bookingDashboards = new ArrayList<>();
        if (user == null)
            return bookingDashboards;

        // The counters are cleared before the query, so a failed query leaves them at zero. A null
        // user returns before this line and leaves the previous values in place.
        Utils.BookingCount = 0;
        Utils.totalCost = 0.0;
        List<Integer> idCheck;
        try {
            Calendar start = Calendar.getInstance();
            start.setTime(showDate);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            Calendar end = Calendar.getInstance();
            end.setTime(showDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            end.set(Calendar.MILLISECOND, 999);


            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();

            // These booking filters are the same as the two branches in
            // getBookingDashboardInWeekAndMonth. Keep them in step so the day view and the
            // multi-day merge select the same bookings.
            if (mustBeNoDeclinedVisit) {
                bookingQueryBuilder.where().isNotNull("booking_start")
                        .and().eq("user_id", user.getId())
                        .and().ne("job_request", true)
                        .and().ne("status", "ON HOLD")
                        .and().ne("status", "Cancelled".toUpperCase())
                        .and().ne("convert_status", Booking.ConvertStatus.estimate);
            } else {
                QueryBuilder<Booking, Integer> bookingQueryBuilder2 = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder2.where()
                        .ne("status", "ON HOLD")
                        .and().ne("status", "Cancelled".toUpperCase())
                        .and().ne("status", "To Schedule".toUpperCase())
                        .and().ne("convert_status", Booking.ConvertStatus.estimate);
                bookingQueryBuilder = bookingQueryBuilder2;
            }


            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> multiDayWhere = bookingMultipleDaysQueryBuilder.where();
            // These visit filters also match getBookingDashboardInWeekAndMonth. They are keyed to
            // the logged-in user, and without the flag they drop declined visits and visits whose
            // is_visited is 3.
            if (mustBeNoDeclinedVisit) {
                multiDayWhere.or(multiDayWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), multiDayWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id()));
            } else {
                multiDayWhere.and(multiDayWhere.or(multiDayWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), multiDayWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())), multiDayWhere.and(multiDayWhere.ne(KEY_VISIT_STATUS, "declined"), multiDayWhere.ne("is_visited", 3)));
            }

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);

            // Unlike the week query, this one filters on start_date within the single day, from
            // 00:00:00.000 to 23:59:59.999.
            bookingDashboardQueryBuilder.where().between(KEY_START_DATE, start.getTime(), end.getTime());
            bookingDashboardQueryBuilder.distinct();
            List<BookingDashboard> dayDashboards = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query();
            Log.i("BookingDashboard ", "getBookingDashboardByDate " + bookingDashboardQueryBuilder.prepareStatementString());

            // Adds visits that started on an earlier day but overlap this one. Those come from the
            // wider end_date query, because the start_date window above cannot find them.
            dayDashboards = addVisitInMultiDaysToDashboard(user, showDate, start, end, dayDashboards, mustBeNoDeclinedVisit);

            // The map path copies rows into bookingDashboards and computes the totals. When
            // checkMapShow is false, the rows are returned unchanged and the counters stay at
            // zero.
            if (checkMapShow) {
                idCheck = new ArrayList<>();
                for (int i = 0; i < dayDashboards.size(); i++) {
                    BookingDashboard bookingDashboard = dayDashboards.get(i);

                    try {
                        // The marker colour comes from the booking's status, or "" when there is
                        // no booking. An icon failure is caught per row, so that row is still
                        // added without a marker.
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(AllowedBookingStatus.getColorByStatus(bookingDashboard.getBooking() != null ? bookingDashboard.getBooking().getStatus() : "")));
                        if (icon != null) {
                            bookingDashboard.setMarkIcon(icon);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    bookingDashboards.add(bookingDashboard);
                    //count total Booking and Total Cost
                    if (!idCheck.contains(bookingDashboard.getBooking().getId())) {
                        idCheck.add(bookingDashboard.getBooking().getId());
                        Utils.BookingCount++;
                        // The quote takes priority over the contractor share. If neither flag is
                        // set, bookings are counted but totalCost stays at 0.0.
                        if (checkQuotePlusGst) {
                            Utils.totalCost += bookingDashboard.getBooking().getQoute();
                        } else if (addContractorShare) {
                            Utils.totalCost += bookingDashboard.getBooking().getmContractor_share();
                        }
                    }
                }
                return bookingDashboards;
            }
            return dayDashboards;

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception. It returns an empty list, or the rows the map loop had
        // already added.
        return bookingDashboards;
    }

    /**
     * Appends to the given day list the visits that run across more than one day. A visit
     * qualifies if it either starts before the day's start and ends after the day's end, or ends
     * on the same day as end. Candidates come from getBookingDashboardInWeekAndMonth, using
     * showDate and checkDecline. The passed list is changed in place and then returned.
     */
    public static List<BookingDashboard> addVisitInMultiDaysToDashboard(User user, Date showDate, Calendar start, Calendar end, List<BookingDashboard> bookingDashboards, boolean checkDecline){
        List<BookingDashboard> newBookingDashboards = BookingDashboard.getBookingDashboardInWeekAndMonth(user, showDate,checkDecline);
        if(!newBookingDashboards.isEmpty())
            for(int i = 0; i < newBookingDashboards.size() ; i++){
                BookingDashboard bookingDashboard = newBookingDashboards.get(i);

                // Worked examples for the day of 10 Mar. A visit from 8 Mar 09:00 to 12 Mar 17:00
                // qualifies because it straddles the whole day. A visit from 9 Mar 09:00 to 10 Mar
                // 11:00 qualifies because it ends that day. A visit from 10 Mar 09:00 to 11 Mar
                // 10:00 does not qualify here, but the start_date query has already found it.
                if(!Utils.isSameDay(bookingDashboard.getStart_date(), bookingDashboard.getEnd_date())
                        && ((bookingDashboard.getEnd_date().after(end.getTime())
                        && bookingDashboard.getStart_date().before(start.getTime()))
                        || Utils.isSameDay(bookingDashboard.getEnd_date(), end.getTime()))) {

                    // Skips visits the start_date query already returned, matching on _id, so the
                    // same visit is never listed twice.
                    if (!searchInDashboard(bookingDashboards, bookingDashboard)) {
                       bookingDashboards.add(bookingDashboard);
                    }
                }
            }

        return bookingDashboards;
    }

    /**
     * A linear scan that compares primary keys, not object identity. It prints the matching id to
     * standard output before returning true.
     */
    public static boolean searchInDashboard(List<BookingDashboard> bookingDashboards, BookingDashboard dashboard){
        for(BookingDashboard bDashboard: bookingDashboards) {
            if(bDashboard.get_id() == dashboard.get_id()) {
                System.out.println(bDashboard.get_id());
                return true;
            }
        }
        return false;
    }

    /**
     * Returns visits whose start_date is strictly after midnight of showDate, ordered by
     * start_date ascending. Anything later on showDate itself counts as after, but a visit at
     * exactly 00:00:00.000 is left out. The booking filter has no user_id condition. It only
     * excludes estimates, ON HOLD and CANCELLED bookings.
     */
    public static List<BookingDashboard> getBookingDashboardByNextDate(User user, Date showDate) {
        List<BookingDashboard> bookingDashboards = new ArrayList<>();
        if (user == null)
            return bookingDashboards;

        try {
            Calendar start = Calendar.getInstance();
            start.setTime(showDate);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Date startDate = start.getTime();

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where()
                    .ne("convert_status" ,Booking.ConvertStatus.estimate)
                    .and().ne("status" ,"ON HOLD")
                    .and().ne("status","Cancelled".toUpperCase());

            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> multiDayWhere = bookingMultipleDaysQueryBuilder.where();
            // The visit side matches the logged-in user, as contractor or subworker. It also drops
            // declined visits and visits whose is_visited is 3, the same rule as in the week
            // query.
            multiDayWhere.and(multiDayWhere.or(multiDayWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), multiDayWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())), multiDayWhere.and(multiDayWhere.ne(KEY_VISIT_STATUS,"declined"), multiDayWhere.ne("is_visited" ,3)));

            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);

            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.distinct().where().gt(KEY_START_DATE, startDate);

            bookingDashboards = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookingDashboards;
    }

    /**
     * Counts the dashboard rows of the user's non-estimate bookings where the logged-in user is
     * contractor or subworker. It counts visits, not bookings, and casts the long count to int.
     */
    public static int getBookingsUserDateCount(User user) {
        if (user == null)
            return 0;

        long totalCount = 0;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId()).and()
                    .ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());

            totalCount = bookingDashboardQueryBuilder.countOf();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) totalCount;
    }

    /**
     * Builds one page of a date-grouped list of all the user's visits. It reads 20 rows from
     * offset, newest start first, and collects their distinct calendar days in that order. For
     * each day it queries getBookingsByUser again and adds a CustomDate header followed by that
     * day's rows. A day whose header is already in grouped is skipped. grouped.contains relies on
     * CustomDate.equals.
     */
    public static List<BookingHeaderSectionItem> getBookingsUserDate(User user, long offset, List<BookingHeaderSectionItem> grouped) {
        List<Date> dates = new ArrayList<>();
        List<BookingHeaderSectionItem> resultBookings = new ArrayList<>();
        if (user == null)
            return resultBookings;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());

            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false);
            // The page size of 20 applies only to choosing which days appear. Each day section
            // then holds every row of that day, so one page can return more than 20 rows.
            bookingDashboardQueryBuilder.limit(20L);
            bookingDashboardQueryBuilder.offset(offset);

            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();

            for (BookingDashboard b : bookings) {
                Calendar calExecutionDate = Calendar.getInstance();
                // Clears the time part so that visits at 10:00 and 14:00 on 5 Mar map to the same
                // 5 Mar 00:00 key, and dates.contains sees a duplicate.
                calExecutionDate.setTime(b.getStart_date());
                calExecutionDate.set(Calendar.HOUR_OF_DAY, 0);
                calExecutionDate.set(Calendar.MINUTE, 0);
                calExecutionDate.set(Calendar.SECOND, 0);
                calExecutionDate.set(Calendar.MILLISECOND, 0);

                Date calWithoutTime = calExecutionDate.getTime();

                if (!dates.contains(calWithoutTime)) {
                    dates.add(calWithoutTime);
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                // The count on the header is the size of the full-day list from this query, not
                // the number of rows from that day on the current page.
                List<BookingDashboard> filterBookings = getBookingsByUser(user, date);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    resultBookings.add(sticky);
                    resultBookings.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return resultBookings;
    }

    /**
     * Show PENDING 4 status (TO DO, TO VISIT, IN PROGRESS, TENTATIVE) and DECLINED booking.visit_status
     */
    public static List<BookingDashboard> getBookingsByDateAndAcceptStatus(User user, String status, Date date) {
        // With any other status value, no branch runs and the empty list is returned.
        List<BookingDashboard> bookings = new ArrayList<>();

        if (user == null || status == null)
            return bookings;

        try {
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Date startDate = start.getTime();

            // The end is built from the start, whose milliseconds are already zero, so the window
            // closes at 23:59:59.000. A visit at 23:59:59.500 falls outside it.
            Calendar end = Calendar.getInstance();
            end.setTime(startDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            Date endDate = end.getTime();

            if (status.equalsIgnoreCase("pending")) {
                // In the pending branch, the booking must belong to the user's id and have one of
                // the four listed statuses. The results are ordered by start_date ascending.
                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
                customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                        customerWhere3.eq("status", "TO DO"),
                        customerWhere3.eq("status", "IN PROGRESS"),
                        customerWhere3.eq("status", "TENTATIVE"),
                        customerWhere3.eq("status", "TO VISIT")
                    )
                );

                /**
                 * BookingDashboard check, Contractor or Subworker is login user
                 * BookingDashboard visit_status == pending
                 * BookingDashboard start_date between startDate & endDate
                 */
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                bookingDashboardQueryBuilder.distinct();
                Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                customerWhere2.and(
                        customerWhere2.or(
                                customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                        ),
                        customerWhere2.and(
                                customerWhere2.eq(KEY_VISIT_STATUS, "pending"),
                                customerWhere2.between(KEY_START_DATE, startDate, endDate)
                        )
                );
                bookings.addAll(bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query());

            } else if (status.equalsIgnoreCase("declined")) {
                /**
                 * BookingDashboard check, Contractor or Subworker is login user
                 * BookingDashboard visit_status == declined
                 * BookingDashboard start_date between startDate & endDate
                 */
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                customerWhere2.and(
                    customerWhere2.or(
                        customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                        customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.and(
                        customerWhere2.eq(KEY_VISIT_STATUS, "declined"),
                        customerWhere2.between(KEY_START_DATE, startDate, endDate)
                    )
                );
                bookingDashboardQueryBuilder.distinct();
                bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false).query();
            }
            return bookings;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookings;
    }

    /**
     * Returns one day's visits for the logged-in user, grouped by a keyword. UpcomingBookings,
     * PendingBookings and PastBookings each select a set of booking statuses. TO DO, IN PROGRESS
     * or TO VISIT select that single status. Any other text is matched with LIKE. The method
     * returns null, not an empty list, when user or status is null, or when the query throws.
     */
    public static List<BookingDashboard> getBookingsByUserAndStatus(User user, String status, Date date, boolean asc) {
        if (user != null && status != null) {
            List<BookingDashboard> bookings = null;

            try {
                Calendar start = Calendar.getInstance();
                start.setTime(date);
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);
                Date startCalendar = start.getTime();

                // As in getBookingsByDateAndAcceptStatus, the end inherits zero milliseconds, so
                // the day window runs from 00:00:00.000 to 23:59:59.000.
                Calendar end = Calendar.getInstance();
                end.setTime(startCalendar);
                end.set(Calendar.HOUR_OF_DAY, 23);
                end.set(Calendar.MINUTE, 59);
                end.set(Calendar.SECOND, 59);
                Date endCalendar = end.getTime();

                if (status.equalsIgnoreCase("UpcomingBookings")) {
                    QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
                    // Upcoming means the user's bookings that are not job requests and are TO DO,
                    // TO VISIT or IN PROGRESS. Only this branch and the next two honour the asc
                    // argument.
                    customerWhere3.and(
                            customerWhere3.and(
                                    customerWhere3.eq("user_id", user.getId()),
                                    customerWhere3.ne("job_request", true)
                            ),
                            customerWhere3.or(
                                    customerWhere3.eq("status", "TO DO"),
                                    customerWhere3.eq("status", "TO VISIT"),
                                    customerWhere3.eq("status", "IN PROGRESS")
                            )
                    );

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.distinct();
                    Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                    customerWhere2.and(
                            customerWhere2.or(
                                    customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                    customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                            ),
                            customerWhere2.between(KEY_START_DATE, startCalendar, endCalendar)
                    );
                    bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc).query();
                } else if (status.equalsIgnoreCase("PendingBookings")) {
                    QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
                    // Pending covers AWAITING UPDATE, QUOTED, TENTATIVE and ON HOLD. These
                    // literals are already upper case, so toUpperCase leaves them unchanged.
                    customerWhere3.and(
                            customerWhere3.eq("user_id", user.getId()),
                            customerWhere3.or(
                                    customerWhere3.eq("status", "AWAITING UPDATE".toUpperCase()),
                                    customerWhere3.eq("status", "QUOTED".toUpperCase()),
                                    customerWhere3.eq("status", "TENTATIVE".toUpperCase()),
                                    customerWhere3.eq("status", "ON HOLD".toUpperCase())
                            )
                    );

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.distinct();
                    Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                    customerWhere2.and(
                            customerWhere2.or(
                                    customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                    customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                            ),
                            customerWhere2.between(KEY_START_DATE, startCalendar, endCalendar)
                    );
                    bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc).query();
                } else if (status.equalsIgnoreCase("PastBookings")) {
                    QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
                    // Past covers COMPLETED, FAILED and CANCELLED bookings.
                    customerWhere3.and(
                            customerWhere3.eq("user_id", user.getId()),
                            customerWhere3.or(
                                    customerWhere3.eq("status", "COMPLETED".toUpperCase()),
                                    customerWhere3.eq("status", "FAILED".toUpperCase()),
                                    customerWhere3.eq("status", "CANCELLED".toUpperCase())
                            )
                    );

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.distinct();
                    Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                    customerWhere2.and(
                            customerWhere2.or(
                                    customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                    customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                            ),
                            customerWhere2.between(KEY_START_DATE, startCalendar, endCalendar)
                    );
                    bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc).query();
                } else if (status.toUpperCase().equalsIgnoreCase("TO DO")
                        || status.toUpperCase().equalsIgnoreCase("IN PROGRESS")
                        || status.toUpperCase().equalsIgnoreCase("TO VISIT")) {

                    QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    bookingQueryBuilder.where().eq("user_id", user.getId()).and()
                            .eq("status", status.toUpperCase());

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.distinct();
                    Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                    customerWhere2.and(
                            customerWhere2.or(
                                    customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                    customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                            ),
                            customerWhere2.between(KEY_START_DATE, startCalendar, endCalendar)
                    );
                    bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query();
                } else {
                    QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                    // LIKE is given the status text with no wildcards added, so it matches the
                    // whole value. SQLite's LIKE ignores case for ASCII letters. This branch
                    // always sorts newest first, so QUOTED sections from
                    // getBookingDashBoardByBookingStatus end up descending.
                    bookingQueryBuilder.where().eq("user_id", user.getId()).and()
                            .like("status", status);

                    QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                    bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                    bookingDashboardQueryBuilder.distinct();
                    Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
                    customerWhere2.and(
                            customerWhere2.or(
                                    customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                    customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                            ),
                            customerWhere2.between(KEY_START_DATE, startCalendar, endCalendar)
                    );
                    bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false).query();
                }
                return bookings;
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the day's visits of the user's bookings flagged is_change, where the logged-in user
     * is contractor or subworker, newest first. status is only checked for null. Its value plays
     * no other part.
     */
    public static List<BookingDashboard> getBookingsByAwaitingApprove(User user, String status, Date date) {
        List<BookingDashboard> bookings = new ArrayList<>();
        if (user == null || status == null)
            return bookings;

        try {
            // Only the milliseconds are cleared, so the window starts at the time of day carried
            // by date. The one caller in this class passes midnight dates, which covers the whole
            // day up to 23:59:59.000.
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            start.set(Calendar.MILLISECOND, 0);
            Date startDate = start.getTime();

            Calendar end = Calendar.getInstance();
            end.setTime(startDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            Date endDate = end.getTime();

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.eq("is_change", true)
            );

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.distinct();
            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.and(
                    customerWhere2.or(
                            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.between(KEY_START_DATE, startDate, endDate)
            );
            bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookings;
    }

    /**
     * Returns every visit of the user's bookings that starts on date's day and has the logged-in
     * user as contractor or subworker, newest first. getBookingsUserDate uses this to fill each
     * date section.
     */
    public static List<BookingDashboard> getBookingsByUser(User user, Date date) {
        List<BookingDashboard> bookings = new ArrayList<>();
        if (user == null)
            return bookings;

        try {
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Date startDate = start.getTime();

            Calendar end = Calendar.getInstance();
            end.setTime(startDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            Date endDate = end.getTime();

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("user_id", user.getId());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.and(
                    customerWhere2.or(
                            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.between(KEY_START_DATE, startDate, endDate)
            );

            bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return bookings;
    }

    /**
     * Counts distinct bookings, not visits. For example, three pending visits spread over two
     * bookings count as 2. Pending means booking status TO DO, TO VISIT, IN PROGRESS or TENTATIVE,
     * visit_status pending, and a start at or after today's midnight. Declined counts declined
     * visits of any date. Any other status returns 0.
     */
    public static int getBookingsDateByBookingAcceptStatusCount(User user, String status) {
        int totalDate = 0;
        if (user == null)
            return totalDate;

        try {
            if (status.equalsIgnoreCase("pending")) {
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);

                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                // This booking filter has no user_id condition. Only the visit-side condition on
                // the logged-in user limits whose bookings are counted.
                bookingQueryBuilder.where().eq("status", "TO DO").or().eq("status", "TO VISIT").or().eq("status", "IN PROGRESS").or().eq("status", "TENTATIVE");
                bookingQueryBuilder.orderBy("booking_start", true);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                Where<BookingDashboard, Integer> customerWhere3 = bookingDashboardQueryBuilder.where();
                customerWhere3.and(
                        customerWhere3.or(
                                customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                        ),
                        customerWhere3.and(
                                customerWhere3.eq(KEY_VISIT_STATUS, "pending"),
                                customerWhere3.ge(KEY_START_DATE, start.getTime())
                        )
                );
                // The DISTINCT(booking_id) expression makes countOf count unique bookings. This
                // differs from the visit-by-visit paging in
                // getBookingDashboardByBookingAcceptStatus.
                totalDate = (int) bookingDashboardQueryBuilder.countOf("DISTINCT(" + KEY_BOOKING_ID + ")");
                Log.i("PENDING Count", bookingDashboardQueryBuilder.prepareStatementString());
            } else if (status.equalsIgnoreCase("declined")) {
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                Where<BookingDashboard, Integer> customerWhere3 = bookingDashboardQueryBuilder.where();
                customerWhere3.and(
                        customerWhere3.or(
                                customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                        ),
                        customerWhere3.eq(KEY_VISIT_STATUS, "declined")
                );
                totalDate = (int) bookingDashboardQueryBuilder.countOf("DISTINCT(" + KEY_BOOKING_ID + ")");
                Log.i("DECLINED Count", bookingDashboardQueryBuilder.prepareStatementString());
            }
            return totalDate;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Counts the visits of the user's bookings in the given status, upper-cased, where the
     * logged-in user is contractor or subworker. A null user returns 0.
     */
    public static int getBookingsDateBybookingStatusCount(User user, String status) {
        long totalCount = 0;
        if (user == null)
            return (int) totalCount;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("user_id", user.getId()).and()
                    .eq("status", status.toUpperCase());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            totalCount = bookingDashboardQueryBuilder.countOf();

            // For QUOTED, a second count replaces the first. That recount drops the contractor and
            // subworker condition but adds the non-estimate condition on the booking.
            if (status.equalsIgnoreCase("QUOTED")) {
                QueryBuilder<Booking, Integer> bookingQueryBuilder2 = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder2.orderBy("booking_start", false);
                bookingQueryBuilder2.where().eq("user_id", user.getId()).and()
                        .eq("status", status.toUpperCase()).and()
                        .ne("convert_status", Booking.ConvertStatus.estimate);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder2 = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder2.join(bookingQueryBuilder2);
                totalCount = bookingDashboardQueryBuilder2.countOf();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) totalCount;
    }

    /**
     * Counts the visits of the user's non-estimate bookings that are flagged is_change and have
     * the logged-in user as contractor or subworker. It uses the same filters as
     * getBookingDashboardByWaitingApprove, so it can size that paged list.
     */
    public static int getBookingsByWaitingApproveCount(User user) {
        long totalCount = 0;
        if (user == null)
            return (int) totalCount;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("is_change", true).and().eq("user_id", user.getId()).and()
                    .ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            totalCount = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (int) totalCount;
    }


    /**
     * Returns visits of the logged-in user whose start is after exactly 24 hours ago, unordered.
     * Unlike most methods here, a null user returns null rather than an empty list.
     */
    public static List<BookingDashboard> getBookingsByDateGreaterThanToday(User user) {
        if (user == null)
            return null;

        List<BookingDashboard> resultBookings = new ArrayList<>();
        try {
            Calendar calendar = Calendar.getInstance();
            // Subtracts one day but keeps the current time. At 10 Mar 15:00 the cutoff is 9 Mar
            // 15:00, so a visit from yesterday evening is still included.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date today = calendar.getTime();
            // The booking side only excludes ON HOLD and CANCELLED. It has no user_id or estimate
            // condition.
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where()
                    .ne("status","ON HOLD")
                    .and().ne("status","Cancelled".toUpperCase());

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.and(
                    customerWhere.or(
                            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere.gt(KEY_START_DATE, today)
            );

            Log.i("BookingDashboard", bookingDashboardQueryBuilder.prepareStatementString());

            resultBookings =  bookingDashboardQueryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultBookings;
    }

    /**
     * Returns the start date of every qualifying visit in dateTime's month, as raw SQL, in
     * ascending order. Duplicates are kept, so a day with two visits appears twice. Unlike the
     * ORMLite queries, it matches contractor and subworker against the passed user's user_id, not
     * the logged-in user.
     */
    public static List<Date> getBookingsByUserOrderByMonth(User user, DateTime dateTime) {
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dates;

        try {
            // The date4j month bounds are turned into milliseconds in the device's default time
            // zone before they are formatted into the SQL.
            Date startDate = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date endDate = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));

            // The booking conditions mirror the flagged branch of
            // getBookingDashboardInWeekAndMonth, but the booking_start, status and estimate checks
            // are written out as SQL text. job_request is compared as the string '1'.
            String query = " SELECT `bookingDashboard`.start_date FROM `bookingDashboard` INNER JOIN `booking` ON `bookingDashboard`.`booking_id` = `booking`.`_id` "
                    + "WHERE `bookingDashboard`.`start_date` BETWEEN "
                    + "\'" + Utils.sdfDateCalenderFormat.format(startDate) + "\'" + " AND "
                    + "\'" + Utils.sdfDateCalenderFormat.format(endDate) + "\'"
                    + " AND (`bookingDashboard`.`contractor_id`= " + user.getUser_id() + " OR `bookingDashboard`.`subworker_id`= " + user.getUser_id() + " )"
                    + " AND (((((`booking`.`booking_start` IS NOT NULL ) AND `booking`.`status` <> 'ON HOLD' )"
                    + " AND `booking`.`status` <> 'CANCELLED' ) AND `booking`.`convert_status` <> 'estimate' ) AND `booking`.`job_request` <> '1' ) ORDER BY `bookingDashboard`.`start_date`";

            List<String[]> results = MainApplication.bookingDashboardDao.queryRaw(query).getResults();

            for (String[] result : results) {
                try {
                    // The column comes back as text and is parsed with the same format used to
                    // build the BETWEEN bounds. A row that does not parse is recorded and skipped,
                    // and the loop carries on.
                    dates.add(Utils.sdfDateCalenderFormat.parse(result[0]));//Month days
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dates;
    }


    /**
     * Lists each calendar day touched by a visit in the month, for calendar markers. The visits
     * come from getBookingDashboardInWeekAndMonth with the flag set, which selects by end_date
     * from the first of the month through 35 days later. Days early in the next month can
     * therefore appear. Duplicates across visits are not removed.
     */
    public static List<Date> getDaysOfBookingsInMonth(User user, DateTime dateTime) {
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dates;

        Date visitDate;
        List<BookingDashboard> bookingDashboards = BookingDashboard.getBookingDashboardInWeekAndMonth(user, new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault())), true);
        for (int i = 0; i < bookingDashboards.size(); i++) {
            BookingDashboard dashboard = bookingDashboards.get(i);
            visitDate = dashboard.getStart_date();
            dates.add(visitDate);
            // For a multi-day visit, betweenDays is Joda's whole-day count between the two local
            // dates in the default zone. From 3 Mar to 5 Mar that count is 2, so up to two more
            // dates follow the start date. Each one comes from Utils.addDays on the previous date.
            if (!Utils.isSameDay(dashboard.getStart_date(), dashboard.getEnd_date())) {
                int betweenDays = Days.daysBetween(new LocalDate(dashboard.getStart_date().getTime()), new LocalDate(dashboard.getEnd_date().getTime())).getDays();
                for (int j = 0; j < betweenDays; j++) {
                    visitDate = Utils.addDays(visitDate, 1);
                    // A step that equals end_date to the millisecond is left out. A step with the
                    // same day but a different time is kept.
                    if (visitDate.compareTo(dashboard.getEnd_date()) != 0)
                        dates.add(visitDate);
                }
            }
        }

        return dates;
    }

    /**
     * Returns the day's visits for the calendar day view, earliest first. It uses the same booking
     * filter as the flagged week query, but does not join the BookingMultipleDays table.
     */
    public static List<BookingDashboard> getBookingsByUserOrderByDay(User user, Date showDate) {
        List<BookingDashboard> bookingDashboards = new ArrayList<>();
        if (user == null)
            return bookingDashboards;

        try {
            Calendar start = Calendar.getInstance();
            start.setTime(showDate);
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            // The end is built from showDate and its milliseconds are never cleared, so they carry
            // over into the 23:59:59 bound.
            Calendar end = Calendar.getInstance();
            end.setTime(showDate);
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where()
                    .isNotNull("booking_start")
                    .and().eq("user_id", user.getId())
                    .and().ne("job_request", true)
                    .and().ne("status", "ON HOLD")
                    .and().ne("status", "Cancelled".toUpperCase())
                    .and().ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.and(
                    customerWhere.or(
                            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere.between(KEY_START_DATE, start.getTime(), end.getTime())
            );
            Log.i("Calander", bookingDashboardQueryBuilder.prepareStatementString());

            bookingDashboards = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true).query();

        } catch (SQLException e) {
            e.printStackTrace();
            return bookingDashboards;
        }

        return bookingDashboards;
    }

    /**
     * Builds one page of date-grouped visits for the pending or declined tab. It reads up to 20
     * rows from offset, collects their distinct days, and fills each day through
     * getBookingsByDateAndAcceptStatus. A day already in grouped is skipped. Any other
     * acceptStatus returns an empty list.
     */
    public static List<BookingHeaderSectionItem> getBookingDashboardByBookingAcceptStatus(User user, String acceptStatus, long offset, List<BookingHeaderSectionItem> grouped) {
        List<BookingHeaderSectionItem> dateBookingDashboards = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dateBookingDashboards;

        try {
            if (acceptStatus.equalsIgnoreCase("pending")) {
                // Pending rows must start at or after today's midnight, and they are paged
                // earliest first.
                Calendar start = Calendar.getInstance();
                start.set(Calendar.HOUR_OF_DAY, 0);
                start.set(Calendar.MINUTE, 0);
                start.set(Calendar.SECOND, 0);
                start.set(Calendar.MILLISECOND, 0);

                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.where().eq("status", "TO DO").or().eq("status", "TO VISIT").or().eq("status", "IN PROGRESS").or().eq("status", "TENTATIVE");
                bookingQueryBuilder.orderBy("booking_start", true);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);
                Where<BookingDashboard, Integer> customerWhere3 = bookingDashboardQueryBuilder.where();
                customerWhere3.and(
                        customerWhere3.or(
                                customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                        ),
                        customerWhere3.and(
                                customerWhere3.eq(KEY_VISIT_STATUS, "pending"),
                                customerWhere3.ge(KEY_START_DATE, start.getTime())
                        )
                );
                bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit(20L);
                List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();
                for (BookingDashboard b : bookings) {
                    Calendar calStartDate = Calendar.getInstance();
                    calStartDate.setTime(b.getStart_date());
                    calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                    calStartDate.set(Calendar.MINUTE, 0);
                    calStartDate.set(Calendar.SECOND, 0);
                    calStartDate.set(Calendar.MILLISECOND, 0);
                    Date calWithoutTime = calStartDate.getTime();
                    if (!dates.contains(calWithoutTime)) {
                        dates.add(calWithoutTime);
                    }
                }
            } else if (acceptStatus.equalsIgnoreCase("declined")) {
                // Declined rows have no date limit, and they are paged newest first, so the date
                // headers come out newest first.
                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                Where<BookingDashboard, Integer> customerWhere3 = bookingDashboardQueryBuilder.where();
                customerWhere3.and(
                        customerWhere3.or(
                                customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                                customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                        ),
                        customerWhere3.eq(KEY_VISIT_STATUS, "declined")
                );
                bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit(20L);
                Log.i("bookingDashboardQuery", bookingDashboardQueryBuilder.prepareStatementString());
                List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();
                for (BookingDashboard b : bookings) {
                    Calendar calStartDate = Calendar.getInstance();
                    calStartDate.setTime(b.getStart_date());
                    calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                    calStartDate.set(Calendar.MINUTE, 0);
                    calStartDate.set(Calendar.SECOND, 0);
                    calStartDate.set(Calendar.MILLISECOND, 0);
                    Date calWithoutTime = calStartDate.getTime();
                    if (!dates.contains(calWithoutTime)) {
                        dates.add(calWithoutTime);
                    }
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                // The per-day query applies its own filters and returns every matching row of that
                // day. It is not limited to the 20 rows on the page.
                List<BookingDashboard> filterBookings = getBookingsByDateAndAcceptStatus(user, acceptStatus, date);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    dateBookingDashboards.add(sticky);
                    dateBookingDashboards.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateBookingDashboards;
    }

    /**
     * Builds one page of date-grouped visits for a booking status tab, 20 rows from offset. TO DO,
     * IN PROGRESS, TO VISIT and QUOTED use an exact upper-case match, earliest first. Any other
     * status uses LIKE, newest first. Each day is then filled through getBookingsByUserAndStatus,
     * and the asc flag is passed on to it.
     */
    public static List<BookingHeaderSectionItem> getBookingDashBoardByBookingStatus(User user, String bookingStatus, long offset, List<BookingHeaderSectionItem> grouped) {
        List<BookingHeaderSectionItem> dateBookingDashboards = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dateBookingDashboards;

        try {
            boolean asc = false;

            List<BookingDashboard> visits = null;

            if (bookingStatus.equalsIgnoreCase("TO DO")
                    || bookingStatus.equalsIgnoreCase("IN PROGRESS")
                    || bookingStatus.equalsIgnoreCase("TO VISIT")
                    || bookingStatus.equalsIgnoreCase("QUOTED")) {

                asc = true;

                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.orderBy("booking_start", asc);
                bookingQueryBuilder.where().eq("user_id", user.getId()).and().eq("status", bookingStatus.toUpperCase());

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);

                Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
                customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
                bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit(20L);
                visits = bookingDashboardQueryBuilder.query();
            } else {

                QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
                bookingQueryBuilder.orderBy("booking_start", asc);
                bookingQueryBuilder.where().eq("user_id", user.getId()).and().like("status", bookingStatus);

                QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
                bookingDashboardQueryBuilder.join(bookingQueryBuilder);

                Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
                customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
                bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc);
                bookingDashboardQueryBuilder.offset(offset);
                bookingDashboardQueryBuilder.limit(20L);
                visits = bookingDashboardQueryBuilder.query();
            }


            for (BookingDashboard visit : visits) {
                try {
                    // Rows without a start_date are skipped, so they produce no date header.
                    if (visit.getStart_date() != null) {
                        Calendar calStartDate = Calendar.getInstance();
                        calStartDate.setTime(visit.getStart_date());
                        calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                        calStartDate.set(Calendar.MINUTE, 0);
                        calStartDate.set(Calendar.SECOND, 0);
                        calStartDate.set(Calendar.MILLISECOND, 0);
                        Date calWithoutTime = calStartDate.getTime();
                        if (!dates.contains(calWithoutTime))
                            dates.add(calWithoutTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                // The status string is passed through unchanged. Keywords such as UpcomingBookings
                // here would select that keyword's status set for each day, even though the paging
                // query matched them with LIKE.
                List<BookingDashboard> filterBookings = getBookingsByUserAndStatus(user, bookingStatus, date, asc);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    dateBookingDashboards.add(sticky);
                    dateBookingDashboards.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dateBookingDashboards;
    }

    /**
     * Builds one page of date-grouped visits for the user's non-estimate bookings flagged
     * is_change. It reads 20 rows newest first, then fills each day through
     * getBookingsByAwaitingApprove.
     */
    public static List<BookingHeaderSectionItem> getBookingDashboardByWaitingApprove(User user, long offset, List<BookingHeaderSectionItem> grouped) {
        List<BookingHeaderSectionItem> dateBookingDashboards = new ArrayList<>();
        List<Date> dates = new ArrayList<>();
        if (user == null)
            return dateBookingDashboards;

        try {

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.orderBy("booking_start", false);
            bookingQueryBuilder.where().eq("is_change", true).and().eq("user_id", user.getId()).and()
                    .ne("convert_status", Booking.ConvertStatus.estimate);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere = bookingDashboardQueryBuilder.where();
            customerWhere.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false);
            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit(20L);

            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();

            for (BookingDashboard b : bookings) {
                try {
                    if (b.getStart_date() != null) {
                        Calendar calStartDate = Calendar.getInstance();
                        calStartDate.setTime(b.getStart_date());
                        calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                        calStartDate.set(Calendar.MINUTE, 0);
                        calStartDate.set(Calendar.SECOND, 0);
                        calStartDate.set(Calendar.MILLISECOND, 0);
                        Date calWithoutTime = calStartDate.getTime();
                        if (!dates.contains(calWithoutTime))
                            dates.add(calWithoutTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                // The empty status string only needs to be non-null to pass the callee's check.
                // Because date is a midnight here, the callee's window spans the whole day.
                List<BookingDashboard> filterBookings = getBookingsByAwaitingApprove(user, "", date);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    dateBookingDashboards.add(sticky);
                    dateBookingDashboards.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dateBookingDashboards;
    }

    /**
     * Counts the logged-in user's visits that start at or after today's midnight, on the user's
     * bookings that are not job requests and are TO DO, TO VISIT or IN PROGRESS. It uses the same
     * filter as the paging query in getUpcomingBookingDashBoard.
     */
    public static long getUpcomingBookingDashBoardCount(User user) {
        if (user == null)
            return 0L;

        long totalCount = 0L;
        try {
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.and(
                            customerWhere3.eq("user_id", user.getId()),
                            customerWhere3.ne("job_request", true)
                    ),
                    customerWhere3.or(
                            customerWhere3.eq("status", "TO DO"),
                            customerWhere3.eq("status", "TO VISIT"),
                            customerWhere3.eq("status", "IN PROGRESS")
                    )

            );
            bookingQueryBuilder.orderBy("booking_start", true);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.and(
                    customerWhere2.or(
                            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.ge(KEY_START_DATE, start.getTime())
            );
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, true);

            Log.i("BookingDashboard", "BookingDashboard>>>  " + bookingDashboardQueryBuilder.prepareStatementString());

            totalCount = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * Builds one page of date-grouped upcoming visits. It reads limit rows from offset, starting
     * at today's midnight, in the order given by asc. Each day is then filled through the
     * UpcomingBookings branch of getBookingsByUserAndStatus.
     */
    public static List<BookingHeaderSectionItem> getUpcomingBookingDashBoard(User user, long offset, long limit, List<BookingHeaderSectionItem> grouped, boolean asc) {
        // The midnight cutoff is computed before the null check. A null user still returns an
        // empty list.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        List<Date> dates = new ArrayList<>();
        List<BookingHeaderSectionItem> resultBookingList = new ArrayList<>();
        if (user == null)
            return resultBookingList;

        try {

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.and(
                            customerWhere3.eq("user_id", user.getId()),
                            customerWhere3.ne("job_request", true)
                    ),
                    customerWhere3.or(
                            customerWhere3.eq("status", "TO DO"),
                            customerWhere3.eq("status", "TO VISIT"),
                            customerWhere3.eq("status", "IN PROGRESS")
                    )
            );
            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.and(
                    customerWhere2.or(
                            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.ge(KEY_START_DATE, start.getTime())
            );

            bookingDashboardQueryBuilder.offset(offset);
            bookingDashboardQueryBuilder.limit(limit);
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc);

            Log.i("BookingDashboard", "BookingDashboard>>>  " + bookingDashboardQueryBuilder.prepareStatementString());

            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();

            for (BookingDashboard b : bookings) {
                Calendar calStartDate = Calendar.getInstance();
                calStartDate.setTime(b.getStart_date());
                calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                calStartDate.set(Calendar.MINUTE, 0);
                calStartDate.set(Calendar.SECOND, 0);
                calStartDate.set(Calendar.MILLISECOND, 0);
                Date calWithoutTime = calStartDate.getTime();
                if (!dates.contains(calWithoutTime))
                    dates.add(calWithoutTime);
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                List<BookingDashboard> filterBookings = getBookingsByUserAndStatus(user, "UpcomingBookings", date, asc);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    resultBookingList.add(sticky);
                    resultBookingList.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return resultBookingList;
    }

    /**
     * Counts all visits of the user's AWAITING UPDATE, QUOTED, ON HOLD or TENTATIVE bookings where
     * the logged-in user is contractor or subworker. There is no date limit.
     */
    public static long getPendingBookingDashBoardCount(User user) {
        if (user == null)
            return 0L;

        long totalCount = 0;
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                            customerWhere3.eq("status", "AWAITING UPDATE"),
                            customerWhere3.eq("status", "QUOTED"),
                            customerWhere3.eq("status", "ON HOLD"),
                            customerWhere3.eq("status", "TENTATIVE")
                    )
            );
            bookingQueryBuilder.orderBy("booking_start", false);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false);
            totalCount = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * Returns the pending visits grouped under today and tomorrow only, without paging, with the
     * days newest first. Each day is filled through the PendingBookings branch of
     * getBookingsByUserAndStatus.
     */
    public static List<BookingHeaderSectionItem> getPendingBookingDashBoardToday(User user, List<BookingHeaderSectionItem> grouped) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 999);

        // Tomorrow is today's midnight plus one calendar day, so 31 Mar becomes 1 Apr 00:00. Its
        // end is that date at 23:59:59.999.
        Calendar startTomorrow = Calendar.getInstance();
        startTomorrow.set(Calendar.HOUR_OF_DAY, 0);
        startTomorrow.set(Calendar.MINUTE, 0);
        startTomorrow.set(Calendar.SECOND, 0);
        startTomorrow.set(Calendar.MILLISECOND, 0);
        startTomorrow.add(Calendar.DATE, 1);

        Calendar endTomorrow = Calendar.getInstance();
        endTomorrow.setTime(startTomorrow.getTime());
        endTomorrow.set(Calendar.HOUR_OF_DAY, 23);
        endTomorrow.set(Calendar.MINUTE, 59);
        endTomorrow.set(Calendar.SECOND, 59);
        endTomorrow.set(Calendar.MILLISECOND, 999);

        List<Date> dates = new ArrayList<>();
        List<BookingHeaderSectionItem> resultList = new ArrayList<>();
        if (user == null)
            return resultList;

        try {

            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                            customerWhere3.eq("status", "AWAITING UPDATE"),
                            customerWhere3.eq("status", "QUOTED"),
                            customerWhere3.eq("status", "ON HOLD"),
                            customerWhere3.eq("status", "TENTATIVE")
                    )
            );

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            // The two between clauses are ORed, so rows from today and from tomorrow both pass.
            customerWhere2.and(
                    customerWhere2.or(
                            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()),
                            customerWhere2.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())
                    ),
                    customerWhere2.or(
                            customerWhere2.between(KEY_START_DATE, start.getTime(), end.getTime()),
                            customerWhere2.between(KEY_START_DATE, startTomorrow.getTime(), endTomorrow.getTime())
                    )
            );

            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false).query();

            for (BookingDashboard b : bookings) {
                Calendar calStartDate = Calendar.getInstance();
                calStartDate.setTime(b.getStart_date());
                calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                calStartDate.set(Calendar.MINUTE, 0);
                calStartDate.set(Calendar.SECOND, 0);
                calStartDate.set(Calendar.MILLISECOND, 0);
                Date calWithoutTime = calStartDate.getTime();
                if (!dates.contains(calWithoutTime)) {
                    dates.add(calWithoutTime);
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                List<BookingDashboard> filterBookings = getBookingsByUserAndStatus(user, "PendingBookings", date, false);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    resultList.add(sticky);
                    resultList.addAll(sectionItems);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Builds one page of date-grouped pending visits, with no date limit. It reads limit rows from
     * offset in the order given by asc, then fills each day through the PendingBookings branch
     * with the same asc.
     */
    public static List<BookingHeaderSectionItem> getPendingBookingDashBoard(User user, long offset, long limit, List<BookingHeaderSectionItem> grouped, boolean asc) {
        List<Date> dates = new ArrayList<>();
        List<BookingHeaderSectionItem> resultList = new ArrayList<>();
        if (user == null)
            return resultList;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                            customerWhere3.eq("status", "AWAITING UPDATE"),
                            customerWhere3.eq("status", "QUOTED"),
                            customerWhere3.eq("status", "ON HOLD"),
                            customerWhere3.eq("status", "TENTATIVE")
                    )
            );
            bookingQueryBuilder.orderBy("booking_start", asc);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.limit(limit);
            bookingDashboardQueryBuilder.offset(offset);

            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc);

            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();

            for (BookingDashboard b : bookings) {
                Calendar calStartDate = Calendar.getInstance();
                calStartDate.setTime(b.getStart_date());
                calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                calStartDate.set(Calendar.MINUTE, 0);
                calStartDate.set(Calendar.SECOND, 0);
                calStartDate.set(Calendar.MILLISECOND, 0);
                Date calWithoutTime = calStartDate.getTime();
                if (!dates.contains(calWithoutTime)) {
                    dates.add(calWithoutTime);
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);
                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                List<BookingDashboard> filterBookings = getBookingsByUserAndStatus(user, "PendingBookings", date, asc);
                sectionItems.addAll(filterBookings);
                if (!grouped.contains(sticky)) {
                    int count = sectionItems.size();
                    sticky.setCount(count);
                    resultList.add(sticky);
                    resultList.addAll(sectionItems);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Counts all visits of the user's COMPLETED, FAILED or CANCELLED bookings where the logged-in
     * user is contractor or subworker.
     */
    public static long getPastBookingDashBoardCount(User user) {
        long totalCount = 0L;
        if (user == null)
            return 0L;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                            customerWhere3.eq("status", "COMPLETED"),
                            customerWhere3.eq("status", "FAILED"),
                            customerWhere3.eq("status", "CANCELLED")
                    )
            );
            bookingQueryBuilder.orderBy("booking_start", false);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, false);
            totalCount = bookingDashboardQueryBuilder.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * Builds one page of date-grouped past visits. It reads limit rows from offset, and each day
     * is filled through the PastBookings branch. There is no grouped parameter, so every call adds
     * a header for each of its days, even one a previous page already showed.
     */
    public static List<BookingHeaderSectionItem> getPastBookingDashBoard(User user, long offset, long limit, boolean asc) {
        List<Date> dates = new ArrayList<>();
        List<BookingHeaderSectionItem> resultList = new ArrayList<>();
        if (user == null)
            return resultList;

        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            Where<Booking, Integer> customerWhere3 = bookingQueryBuilder.where();
            customerWhere3.and(
                    customerWhere3.eq("user_id", user.getId()),
                    customerWhere3.or(
                            customerWhere3.eq("status", "COMPLETED"),
                            customerWhere3.eq("status", "FAILED"),
                            customerWhere3.eq("status", "CANCELLED")
                    )
            );
            bookingQueryBuilder.orderBy("booking_start", asc);

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();
            bookingDashboardQueryBuilder.join(bookingQueryBuilder);

            Where<BookingDashboard, Integer> customerWhere2 = bookingDashboardQueryBuilder.where();
            customerWhere2.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()).or().eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id());
            bookingDashboardQueryBuilder.orderBy(KEY_START_DATE, asc);
            bookingDashboardQueryBuilder.limit(limit);
            bookingDashboardQueryBuilder.offset(offset);
            List<BookingDashboard> bookings = bookingDashboardQueryBuilder.query();

            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            Date startToday = start.getTime();

            Calendar startTomorrow = Calendar.getInstance();
            startTomorrow.setTime(startToday);
            startTomorrow.add(Calendar.DATE, 1);
            Date endToday = startTomorrow.getTime();

            Calendar startYesterday = Calendar.getInstance();
            startYesterday.setTime(startToday);
            startYesterday.add(Calendar.DATE, 2);
            Date endYesterDay = startYesterday.getTime();


            for (BookingDashboard b : bookings) {
                Calendar calStartDate = Calendar.getInstance();
                calStartDate.setTime(b.getStart_date());
                calStartDate.set(Calendar.HOUR_OF_DAY, 0);
                calStartDate.set(Calendar.MINUTE, 0);
                calStartDate.set(Calendar.SECOND, 0);
                calStartDate.set(Calendar.MILLISECOND, 0);
                Date calWithoutTime = calStartDate.getTime();
                if (!dates.contains(calWithoutTime)) {
                    dates.add(calWithoutTime);
                }
            }

            for (Date date : dates) {
                CustomDate sticky = new CustomDate(date);

                List<BookingHeaderSectionItem> sectionItems = new ArrayList<>();
                List<BookingDashboard> filterBookings = getBookingsByUserAndStatus(user, "PastBookings", date, asc);
                sectionItems.addAll(filterBookings);
                int count = sectionItems.size();
                sticky.setCount(count);
                resultList.add(sticky);
                resultList.addAll(sectionItems);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return resultList;
    }


    /**
     * Finds the visit the late-running alarm applies to, or returns null. The booking must have
     * the given id, a business_address of 0, and a status among the BookingStatus rows flagged
     * can_run_today_process_for. The visit must be accepted and assigned to the logged-in user,
     * and must pass several excluded status codes.
     */
    public static BookingDashboard getVisitForRunningLateAlarm(int bookingId, int multipleDayID, int start_date) {
        BookingDashboard dashboard = null;
        try {
            QueryBuilder<Booking, Integer> bookingQueryBuilder = MainApplication.bookingDao.queryBuilder();
            bookingQueryBuilder.where().eq("_id", bookingId);

            QueryBuilder<BookingStatus, String> queryBuilderBookingStatus = MainApplication.bookingStatusDao.queryBuilder();
            queryBuilderBookingStatus.where().eq("can_run_today_process_for", true);
            // These statuses are loaded first, so the booking filter below can be limited to them
            // with IN.
            List<BookingStatus> notAllowStatusList = queryBuilderBookingStatus.query();

            bookingQueryBuilder.where().eq("_id", bookingId).and().eq("business_address", 0).and().in("status", notAllowStatusList);

            QueryBuilder<BookingMultipleDays, Integer> bookingMultipleDaysQueryBuilder = MainApplication.bookingMultipleDaysDao.queryBuilder();
            Where<BookingMultipleDays, Integer> customerWhere3 = bookingMultipleDaysQueryBuilder.where();
            // A start_date value of 1 selects the booking's base visit, and multipleDayID is then
            // ignored. Any other value selects the non-base visit whose _id equals multipleDayID.
            if (start_date == 1) {
                customerWhere3.and(customerWhere3.or(customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())),
                        customerWhere3.and(
                                customerWhere3.eq(KEY_BOOKING_ID, bookingId), customerWhere3.eq("is_base", true),
                                customerWhere3.ne("scheduled_visit_job_status", 2),
                                customerWhere3.ne("scheduled_visit_job_status", 3),
                                customerWhere3.ne("scheduled_visit_job_status", 4),
                                customerWhere3.ne("scheduled_visit_job_status", 5),
                                customerWhere3.ne("scheduled_visit_job_status", 6),
                                customerWhere3.ne("scheduled_visit_job_status", 8),
                                customerWhere3.ne("is_visited", 3),
                                customerWhere3.ne("is_visited", 1),
                                customerWhere3.ne("is_visited", 4),
                                customerWhere3.ne("is_visited", 0),
                                customerWhere3.ne("notify_admins", "1"),
                                customerWhere3.eq(KEY_VISIT_STATUS, "accepted")));
            } else {
                customerWhere3.and(customerWhere3.or(customerWhere3.eq(KEY_CONTRACTOR_ID, MainApplication.getLoginUser().getUser_id()), customerWhere3.eq(KEY_SUBWORKER_ID, MainApplication.getLoginUser().getUser_id())),
                        customerWhere3.and(
                                customerWhere3.eq(KEY_BOOKING_ID, bookingId),
                                customerWhere3.eq("is_base", false),
                                customerWhere3.eq(KEY_ID, multipleDayID),
                                customerWhere3.ne("scheduled_visit_job_status", 2),
                                customerWhere3.ne("scheduled_visit_job_status", 3),
                                customerWhere3.ne("scheduled_visit_job_status", 4),
                                customerWhere3.ne("scheduled_visit_job_status", 5),
                                customerWhere3.ne("scheduled_visit_job_status", 6),
                                customerWhere3.ne("scheduled_visit_job_status", 8),
                                customerWhere3.ne("is_visited", 3),
                                customerWhere3.ne("is_visited", 1),
                                customerWhere3.ne("is_visited", 4),
                                customerWhere3.ne("is_visited", 0),
                                customerWhere3.ne("notify_admins", "1"),
                                customerWhere3.eq(KEY_VISIT_STATUS, "accepted")));
            }

            QueryBuilder<BookingDashboard, Integer> bookingDashboardQueryBuilder = MainApplication.bookingDashboardDao.queryBuilder();

            bookingDashboardQueryBuilder.join(bookingQueryBuilder);
            bookingDashboardQueryBuilder.join(bookingMultipleDaysQueryBuilder);

            Log.i("BookingDashboard", "getVisitForRunningLateAlarm " + bookingDashboardQueryBuilder.prepareStatementString());
            // Both joins are inner joins, so the result is null unless the booking and the visit
            // both pass their filters.
            dashboard = bookingDashboardQueryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dashboard;
    }

    public BookingMultipleDays getBookingMultipleDays() {
        return bookingMultipleDays;
    }

    public void setBookingMultipleDays(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getCountVisit() {
        return countVisit;
    }

    public void setCountVisit(int countVisit) {
        this.countVisit = countVisit;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    /**
     * Returns the foreign Booking if ORMLite loaded it. Otherwise it looks the booking up by the
     * local_booking_id value and caches it, so later calls do not query again.
     */
    public Booking getBooking() {
        if (booking != null)
            return booking;

        booking = Booking.getByID(getBooking_id());
        setBooking(booking);
        return booking;
    }

    public int getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(int booking_id) {
        this.booking_id = booking_id;
    }

    /**
     * The tag, together with isBooking, isDate and isEstimate, lets list code tell a visit row
     * from the CustomDate headers mixed into the same list.
     */
    @Override
    public String getTag() {
        return "booking";
    }

    @Override
    public boolean isBooking() {
        return true;
    }

    @Override
    public boolean isDate() {
        return false;
    }

    @Override
    public boolean isEstimate() {
        return false;
    }

    @Override
    public BookingDashboard getBookingDashboard() {
        return this;
    }

    /**
     * A visit is not a header, so it returns no CustomDate. Headers come from the CustomDate
     * objects the grouping methods insert.
     */
    @Override
    public CustomDate getCustomDate() {
        return null;
    }

    /**
     * The BookingUnavailable accessors map straight onto start_date and end_date, so setting
     * through either interface changes the same fields.
     */
    @Override
    public Date getStartDateBU() {
        return getStart_date();
    }

    @Override
    public void setStartDateBU(Date startDate) {
        setStart_date(startDate);
    }

    @Override
    public Date getEndDateBU() {
        return getEnd_date();
    }

    @Override
    public void setEndDateBU(Date endDate) {
        setEnd_date(endDate);
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }
}
