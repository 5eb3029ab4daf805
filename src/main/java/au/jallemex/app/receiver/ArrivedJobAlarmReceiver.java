/*
 * Arms, fires and cancels the arrived reminder through the shared Alarms helper. setAlarm puts the
 * booking id in the extras and arms the alarm; onReceive reads that id back and posts the
 * notification under it and TAG; stopAlarmAndNotification cancels both with the same id and TAG.
 */
package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * After "on my way", reminds the field worker to mark the visit arrived, at the visit start plus
 * periodMinutes; the notification opens the dashboard. Keyed by booking id.
 */
public class ArrivedJobAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "ArrivedJobAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("booking_id", 0);
        Log.i(TAG, "onReceive: booking_id " + bookingId);
        // With nobody logged in, the alarm ends without posting a notification.
        if (MainApplication.getLoginUser() == null) {
            return;
        }
        Alarms.notify(context, ArrivedJobAlarmReceiver.class, TAG, bookingId, context.getString(R.string.alarm_arrived_job_msg), Alarms.dashboard(context), false);
    }

    public void setAlarm(Context context, int periodMinutes, int bookingId, BookingMultipleDays visit) {
        // Without a visit start it counts from now: periodMinutes 15 rings 900000 ms after
        // setAlarm runs.
        long triggerAtMillis = (visit.getDateStart() != null ? visit.getDateStart().getTime() : System.currentTimeMillis())
                + periodMinutes * 60000L;
        Intent extras = new Intent();
        extras.putExtra("booking_id", bookingId);
        Alarms.set(context, ArrivedJobAlarmReceiver.class, bookingId, triggerAtMillis, extras);
    }

    public static void stopAlarmAndNotification(Context context, int bookingId) {
        Alarms.cancel(context, ArrivedJobAlarmReceiver.class, bookingId);
        // Cancels with TAG, as onReceive posted it, so other receivers' notifications for the same
        // booking id stay.
        Alarms.cancelNotification(context, TAG, bookingId);
    }
}
