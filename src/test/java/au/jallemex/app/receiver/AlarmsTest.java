/*
 * Checks the alarms the dashboard arms and how their intents lead back to dashboard dialogs. An
 * alarm is found by the receiver class named in its PendingIntent. Its saved intent is then either
 * delivered to the receiver by hand or used to launch the dashboard. The tests cover three things:
 * the accept-decline alarm carries the pending booking, and its notification reopens the dashboard
 * on that dialog; the previous-day alarm is set one day before the next accepted visit and
 * remembers it; and alarm types 1 to 4 each open their own dialog.
 */
package au.jallemex.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.dialog.dashboard.NoLongerAttendingDialog;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;

public class AlarmsTest extends DashboardTestCase {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000, written as a long so products such as
     * 2 * DAY use long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The alarm armed for this receiver. */
    private static ShadowAlarmManager.ScheduledAlarm alarmOf(Class<?> receiver) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The first scheduled alarm whose intent targets the receiver is returned; if there is
        // none, the test fails with the receiver's name.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    private static ContractorDashBoardNew open(Intent intent) {
        // setup takes the activity through its lifecycle to visible with the given intent, the way
        // a notification tap or an alarm intent would start it.
        return Robolectric.buildActivity(ContractorDashBoardNew.class, intent).setup().get();
    }

    @Test
    public void thePendingBookingsArmTheAcceptDeclineAlarmWhoseNotificationOpensTheDashboardDialog() throws Exception {
        signInAndSync();
        Application app = RuntimeEnvironment.getApplication();

        ContractorDashBoardNew.prepareAcceptDeclineAlarm();

        Intent ring = shadowOf(alarmOf(AcceptDeclineServicesAlarmReceiver.class).operation).getSavedIntent();
        assertEquals(1002, ring.getIntExtra("booking_id", 0));

        // The receiver is called directly with the alarm's intent rather than waiting for the
        // alarm to fire; it posts a notification whose content intent launches the dashboard.
        new AcceptDeclineServicesAlarmReceiver().onReceive(app, ring);
        // get(0) takes the first notification posted in this test.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        ContractorDashBoardNew dashboard = open(shadowOf(notification.contentIntent).getSavedIntent());
        dialog(dashboard, AcceptDeclineServicesAlarmDialog.class);
    }

    @Test
    public void thePreviousDayAlarmIsArmedADayBeforeTheNextAcceptedVisit() throws Exception {
        signInAndSync();
        Application app = RuntimeEnvironment.getApplication();

        ContractorDashBoardNew.preparePreviousDayAlarm();

        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(PreviousDayJobAlarmReceiver.class);
        Intent ring = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(7003, ring.getIntExtra("visit_id", 0));
        // The trigger time is exactly one day before the visit's start, so a start at 9:00 arms
        // the alarm for 9:00 on the previous day.
        assertEquals(BookingMultipleDays.getByID(7003, true, 1003).getDateStart().getTime() - DAY, alarm.triggerAtTime);
        // The alarmed visit is also stored in the prev_day_alarm preferences.
        assertEquals(7003, app.getSharedPreferences("prev_day_alarm", 0).getInt("visit_id", 0));
    }

    @Test
    public void eachAlarmTypeOpensItsDialogForTheVisit() throws Exception {
        signInAndSync();
        // The previous-day dialog lists tomorrow's visits: one of them moves to tomorrow.
        BookingMultipleDays visit = BookingMultipleDays.getByID(7004, false, 1003);
        // Start and end both move by 2 × 86,400,000 ms, so the visit keeps its length;
        // createOrupdateDate then saves the change.
        visit.setDateStart(new Date(visit.getDateStart().getTime() - 2 * DAY));
        visit.setDateEnd(new Date(visit.getDateEnd().getTime() - 2 * DAY));
        BookingMultipleDays.createOrupdateDate(visit);
        List<Class<? extends DialogFragment>> dialogs = Arrays.asList(LeaveNowBookingDetailsDialog.class, RunningLateBookingDetailsDialog.class,
                NoLongerAttendingDialog.class, PreviousDayJobAlarmDialog.class);
        // Type n opens the dialog at index n − 1, so types 1 to 4 map to leave now, running late,
        // no longer attending and previous day, in that order.
        for (int type = 1; type <= 4; type++) {
            // A fresh dashboard is built for each type from the same booking and visit extras;
            // only the type changes.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContractorDashBoardNew.class)
                    .putExtra("type", type).putExtra("booking_id", 1003).putExtra("alarm_id_booking_id", 1003)
                    .putExtra("visit_id", 7003).putExtra("is_base", 1);
            dialog(open(intent), dialogs.get(type - 1));
        }
    }
}
