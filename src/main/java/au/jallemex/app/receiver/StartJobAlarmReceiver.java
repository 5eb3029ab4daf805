package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * Reminds the field worker to start the job of a visit at its start time; the notification opens
 * the dashboard, where the visit card starts the job. Keyed by booking id.
 */
public class StartJobAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "StartJobAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("booking_id", 0);
        Log.i(TAG, "onReceive: booking_id " + bookingId);
        if (MainApplication.getLoginUser() == null) {
            return;
        }
        Alarms.notify(context, StartJobAlarmReceiver.class, TAG, bookingId, context.getString(R.string.alarm_start_job_msg), Alarms.dashboard(context), false);
    }

    /**
     * Arms the reminder at the visit start, or periodMinutes from now once the start has passed.
     */
    public void setAlarm(Context context, int periodMinutes, int bookingId, BookingMultipleDays visit) {
        long now = System.currentTimeMillis();
        long triggerAtMillis = visit.getDateStart() != null && visit.getDateStart().getTime() > now
                ? visit.getDateStart().getTime() : now + periodMinutes * 60000L;
        Intent extras = new Intent();
        extras.putExtra("booking_id", bookingId);
        Alarms.set(context, StartJobAlarmReceiver.class, bookingId, triggerAtMillis, extras);
    }

    public static void stopAlarmAndNotification(Context context, int bookingId) {
        Alarms.cancel(context, StartJobAlarmReceiver.class, bookingId);
        Alarms.cancelNotification(context, TAG, bookingId);
    }
}
