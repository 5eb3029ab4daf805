package au.jallemex.app.hirondelle.date4j;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A calendar date and time with no time zone of its own; the zone is given only when it is turned
 * into milliseconds. Month and day are 1-based, as written on a calendar.
 */
public final class DateTime implements Serializable {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final int nanoseconds;

    private DateTime(int year, int month, int day, int hour, int minute, int second, int nanoseconds) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.nanoseconds = nanoseconds;
    }

    public static DateTime forDateOnly(Integer year, Integer month, Integer day) {
        return new DateTime(year, month, day, 0, 0, 0, 0);
    }

    /**
     * The date and time that the instant shows on a clock in the given zone.
     */
    public static DateTime forInstant(long milliseconds, TimeZone timeZone) {
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(milliseconds);
        return new DateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND) * 1000000);
    }

    /**
     * The first day of this month at 00:00:00.
     */
    public DateTime getStartOfMonth() {
        return new DateTime(year, month, 1, 0, 0, 0, 0);
    }

    /**
     * The last day of this month at 23:59:59.999999999.
     */
    public DateTime getEndOfMonth() {
        Calendar calendar = new GregorianCalendar(year, month - 1, 1);
        return new DateTime(year, month, calendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59, 999999999);
    }

    /**
     * Milliseconds since the epoch of this date and time read in the given zone. Nanoseconds below
     * a millisecond are dropped.
     */
    public long getMilliseconds(TimeZone timeZone) {
        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, nanoseconds / 1000000);
        return calendar.getTimeInMillis();
    }
}
