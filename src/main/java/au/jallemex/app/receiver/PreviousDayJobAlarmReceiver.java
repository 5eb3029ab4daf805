package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import java.util.Calendar;

/**
 * The day before an accepted visit, asks the field worker to confirm the coming jobs: the
 * notification opens the dashboard with type 4, which shows PreviousDayJobAlarmDialog. The armed
 * booking and visit are kept under "prev_day_alarm".
 */
public class PreviousDayJobAlarmReceiver extends BroadcastReceiver {

    private static final String PREFS = "prev_day_alarm";
    private static final String TAG = "PreviousDayAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("alarm_id_booking_id", 0);
        int visitId = intent.getIntExtra("visit_id", 0);
        boolean showReminderMe = intent.getBooleanExtra("showReminderMe", true);
        Log.i(TAG, "onReceive: booking_id " + bookingId + " visit_id " + visitId);
        if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isEnable_previous_day_alarm()) {
            return;
        }
        Intent open = Alarms.dashboard(context);
        open.putExtra("type", 4);
        open.putExtra("alarm_id_booking_id", bookingId);
        open.putExtra("visit_id", visitId);
        open.putExtra("showReminderMe", showReminderMe);
        open.putExtra("from_prev_alarm_screen", true);
        // Null tag and the booking id, as PreviousDayJobAlarmDialog cancels it.
        Alarms.notify(context, PreviousDayJobAlarmReceiver.class, null, bookingId, context.getString(R.string.alarm_previous_day_msg), open, false);
    }

    /**
     * Arms the alarm at time plus minutesLater (0 for the day-before alarm, the chosen delay for a
     * reminder), replacing the one armed before.
     */
    public void setAlarm(Calendar time, Context context, boolean showReminderMe, int minutesLater, int bookingId, int visitId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Alarms.cancel(context, PreviousDayJobAlarmReceiver.class, prefs.getInt("alarm_id_booking_id", 0));
        prefs.edit().putInt("alarm_id_booking_id", bookingId).putInt("visit_id", visitId).apply();

        Intent extras = new Intent();
        extras.putExtra("alarm_id_booking_id", bookingId);
        extras.putExtra("visit_id", visitId);
        extras.putExtra("showReminderMe", showReminderMe);
        long triggerAtMillis = time.getTimeInMillis() + minutesLater * 60000L;
        Alarms.set(context, PreviousDayJobAlarmReceiver.class, bookingId, triggerAtMillis, extras);
        Log.i(TAG, "setAlarm: booking_id " + bookingId + " visit_id " + visitId + " at " + triggerAtMillis);
    }

    /**
     * Cancels the alarm and notification of the booking. clear also forgets the armed visit, so
     * the next visit found gets its alarm.
     */
    public static void stopAlarmAndNotification(Context context, int bookingId, boolean clear) {
        Alarms.cancel(context, PreviousDayJobAlarmReceiver.class, bookingId);
        Alarms.cancelNotification(context, null, bookingId);
        if (clear) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
