package au.jallemex.app.Utils;

import java.util.Calendar;

/**
 * Holds the day picked on the dashboard calendar.
 */
public class DashCalUtils {
    private Calendar dashSelectedDate;

    /**
     * Today at midnight in the default time zone.
     */
    public static Calendar getNow() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        return now;
    }

    public void setDashSelectedDate(Calendar dashSelectedDate) {
        this.dashSelectedDate = dashSelectedDate;
    }
}
