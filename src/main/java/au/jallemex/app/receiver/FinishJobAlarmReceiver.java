package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * Reminds the field worker to finish a started job at the visit end plus periodMinutes; the
 * notification opens the dashboard. Keyed by booking id.
 */
public class FinishJobAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "FinishJobAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("booking_id", 0);
        Log.i(TAG, "onReceive: booking_id " + bookingId);
        if (MainApplication.getLoginUser() == null) {
            return;
        }
        Alarms.notify(context, FinishJobAlarmReceiver.class, TAG, bookingId, context.getString(R.string.alarm_finish_job_msg), Alarms.dashboard(context), false);
    }

    /**
     * jobStartedNow is true when the job has just been started: if the planned end has already
     * passed, the reminder rings after the visit's planned length from now.
     */
    public void setAlarm(Context context, boolean jobStartedNow, int periodMinutes, int bookingId, BookingMultipleDays visit) {
        long now = System.currentTimeMillis();
        long end = visit.getDateEnd() != null ? visit.getDateEnd().getTime() : now;
        if (jobStartedNow && end < now && visit.getDateStart() != null) {
            end = now + Math.max(0, end - visit.getDateStart().getTime());
        }
        Intent extras = new Intent();
        extras.putExtra("booking_id", bookingId);
        Alarms.set(context, FinishJobAlarmReceiver.class, bookingId, end + periodMinutes * 60000L, extras);
    }

    public static void stopAlarmAndNotification(Context context, int bookingId) {
        Alarms.cancel(context, FinishJobAlarmReceiver.class, bookingId);
        Alarms.cancelNotification(context, TAG, bookingId);
    }
}
