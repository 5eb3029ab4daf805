/*
 * Stores the field worker's unavailable times and answers the calendar's day, month and full-list
 * queries for them. Each row carries int sync flags. is_online and is_synced start at 1 unless
 * they are set otherwise. Every read query drops rows whose is_deleted is not 0. Writes go
 * straight to the DAO held on MainApplication, and reads return an empty list, not null, on a
 * database error.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.api.adapters.DateStringSQLiteType;
import au.jallemex.app.api.adapters.NumberToBooleanAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A time the field worker is not available, shown in the calendar beside the bookings, table
 * "unavailable". Rows made offline have is_online 0 until the server has a copy; rows deleted
 * offline keep is_deleted 1 until the server is told.
 */
@DatabaseTable(tableName = "unavailable")
public class Unavailable implements BookingUnavailable {

    private static final String KEY_ID = "_id";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_END_DATE = "end_date";
    private static final String KEY_IS_ONLINE = "is_online";
    private static final String KEY_IS_SYNCED = "is_synced";
    private static final String KEY_IS_DELETED = "is_deleted";

    /**
     * The id is generated on insert, but allowGeneratedIdInsert keeps an id already set, so a row
     * parsed with an id keeps it.
     */
    @SerializedName("id")
    @DatabaseField(columnName = KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @SerializedName("title")
    @DatabaseField(columnName = "title")
    private String title;

    @SerializedName("start_date")
    @DatabaseField(columnName = KEY_START_DATE, persisterClass = DateStringSQLiteType.class)
    private Date start_date;

    @SerializedName("end_date")
    @DatabaseField(columnName = KEY_END_DATE, persisterClass = DateStringSQLiteType.class)
    private Date end_date;

    /**
     * The row the worker entered, as opposed to the repeats made from it; only main rows are sent.
     */
    @SerializedName("main")
    @JsonAdapter(NumberToBooleanAdapter.class)
    @DatabaseField(columnName = "main")
    private boolean main = true;

    /**
     * isOnline and isSynced start at 1, so an object saved without setting them is stored with
     * both flags at 1.
     */
    @SerializedName("is_online")
    @DatabaseField(columnName = KEY_IS_ONLINE)
    private int isOnline = 1;

    @SerializedName("is_synced")
    @DatabaseField(columnName = KEY_IS_SYNCED)
    private int isSynced = 1;

    @SerializedName("is_deleted")
    @DatabaseField(columnName = KEY_IS_DELETED)
    private int isDeleted;

    public Unavailable() {
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getStart_date() {
        return start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public boolean isMain() {
        return main;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public void setIsSynced(int isSynced) {
        this.isSynced = isSynced;
    }

    /**
     * These BookingUnavailable accessors read and write the same start_date and end_date fields as
     * the plain getters, so a change made through either is seen by both.
     */
    @Override
    public Date getStartDateBU() {
        return start_date;
    }

    @Override
    public void setStartDateBU(Date startDate) {
        this.start_date = startDate;
    }

    @Override
    public Date getEndDateBU() {
        return end_date;
    }

    @Override
    public void setEndDateBU(Date endDate) {
        this.end_date = endDate;
    }

    ///////////////////////////////////////////////////////////////////////////
    // functions
    ///////////////////////////////////////////////////////////////////////////

    public static void updateFlags(Unavailable unavailable) {
        // createOrUpdate writes the whole object, not just the flags, so every field set on it is
        // saved.
        try {
            MainApplication.unavailableDao.createOrUpdate(unavailable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void delete(Unavailable unavailable) {
        try {
            MainApplication.unavailableDao.delete(unavailable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the offline rows whose server copy has been stored in their place.
     */
    public static void deleteUnOffline() {
        try {
            DeleteBuilder<Unavailable, Integer> deleteBuilder = MainApplication.unavailableDao.deleteBuilder();
            // Removes every row with is_online 0, whatever its is_deleted or is_synced value.
            deleteBuilder.where().eq(KEY_IS_ONLINE, 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every unavailable time not deleted, by start.
     */
    public static List<Unavailable> getUnavailablesOrderByTime() {
        try {
            // Rows lacking either date are dropped, so callers can use both dates without a null
            // check.
            return MainApplication.unavailableDao.queryBuilder().orderBy(KEY_START_DATE, true).where()
                    .eq(KEY_IS_DELETED, 0).and().isNotNull(KEY_START_DATE).and().isNotNull(KEY_END_DATE).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * The unavailable times overlapping the local day of date, by start.
     */
    public static List<Unavailable> getUnavailablesOrderByDay(Date date) {
        // The day bounds follow the device's default time zone; for an input at 14:30, the window
        // runs from 00:00:00.000 to 23:59:59 of the same day.
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // end is copied from start, so its milliseconds are already 0 and only the hour, minute
        // and second need setting.
        Calendar end = Calendar.getInstance();
        end.setTime(start.getTime());
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        try {
            // This is an overlap test: a row counts when it starts no later than the day's end and
            // ends no earlier than its start, so a time from 22:00 the day before to 01:00 is
            // included.
            return MainApplication.unavailableDao.queryBuilder().orderBy(KEY_START_DATE, true).where()
                    .eq(KEY_IS_DELETED, 0).and().le(KEY_START_DATE, end.getTime()).and().ge(KEY_END_DATE, start.getTime()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * One date per day of the month that an unavailable time covers, at the time's start hour.
     */
    public static List<Date> getUnavailablesOrderByMonth(DateTime dateTime) {
        List<Date> dates = new ArrayList<>();
        Date monthStart = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
        Date monthEnd = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
        try {
            List<Unavailable> unavailables = MainApplication.unavailableDao.queryBuilder().orderBy(KEY_START_DATE, true).where()
                    .eq(KEY_IS_DELETED, 0).and().le(KEY_START_DATE, monthEnd).and().ge(KEY_END_DATE, monthStart).query();
            for (Unavailable unavailable : unavailables) {
                // day keeps the row's start time of day, while dayStart is the same day at
                // midnight; both advance one day per pass, so each added date carries the start
                // hour.
                Calendar day = Calendar.getInstance();
                day.setTime(unavailable.start_date);
                Calendar dayStart = Calendar.getInstance();
                dayStart.setTime(unavailable.start_date);
                dayStart.set(Calendar.HOUR_OF_DAY, 0);
                dayStart.set(Calendar.MINUTE, 0);
                dayStart.set(Calendar.SECOND, 0);
                dayStart.set(Calendar.MILLISECOND, 0);
                // Walks each calendar day from the start day to the one containing end_date; a
                // time from 09:00 on the 3rd to 12:00 on the 5th adds the 3rd, 4th and 5th, each
                // at 09:00.
                while (!dayStart.getTime().after(unavailable.end_date)) {
                    // Days outside the month are skipped, so a time spanning a month boundary adds
                    // only the days inside the requested month.
                    if (!dayStart.getTime().before(monthStart) && !dayStart.getTime().after(monthEnd)) {
                        // Several times on one day each add their own date, so the list can hold
                        // the same day more than once.
                        dates.add(day.getTime());
                    }
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    dayStart.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dates;
    }
}
