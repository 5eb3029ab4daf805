package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import java.util.List;

/**
 * Reminds the field worker of bookings waiting to be accepted or declined. The notification opens
 * the dashboard, which shows AcceptDeclineServicesAlarmDialog while any is pending. Under
 * "accept_decline_alarm" it keeps the armed booking id and how many times the alarm rang since the
 * pending bookings were last all answered.
 */
public class AcceptDeclineServicesAlarmReceiver extends BroadcastReceiver {

    /**
     * Minutes from arming to the first ring.
     */
    public static final int INIT_PERIOD = 1;

    private static final String PREFS = "accept_decline_alarm";
    private static final String TAG = "AcceptDeclineAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("booking_id", 0);
        Log.i(TAG, "onReceive: booking_id " + bookingId);
        if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_accept_reject_alarm()) {
            return;
        }
        List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
        if (acceptDeclineBookings == null || acceptDeclineBookings.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putInt("accept_decline_alarm_count", prefs.getInt("accept_decline_alarm_count", 0) + 1).apply();
        // Null tag and the booking id, as AcceptDeclineServicesAlarmDialog cancels it.
        Alarms.notify(context, AcceptDeclineServicesAlarmReceiver.class, null, bookingId, context.getString(R.string.alarm_accept_decline_msg), Alarms.dashboard(context), false);
    }

    /**
     * Arms the reminder to ring periodMinutes from now.
     */
    public void setAlarm(Context context, int periodMinutes, int bookingId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("accept_decline_alarm_id_booking_id", bookingId).apply();
        Intent extras = new Intent();
        extras.putExtra("booking_id", bookingId);
        Alarms.set(context, AcceptDeclineServicesAlarmReceiver.class, bookingId,
                System.currentTimeMillis() + periodMinutes * 60000L, extras);
        Log.i(TAG, "setAlarm: booking_id " + bookingId + " in " + periodMinutes + " min");
    }

    /**
     * Cancels the alarm and notification. reset (all pending bookings answered) also sets the
     * count back to 0, so the next pending booking arms a new alarm.
     */
    public static void stopAlarmAndNotification(Context context, int bookingId, boolean reset) {
        Alarms.cancel(context, AcceptDeclineServicesAlarmReceiver.class, bookingId);
        Alarms.cancelNotification(context, null, bookingId);
        if (reset) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("accept_decline_alarm_count", 0)
                    .remove("accept_decline_alarm_id_booking_id").apply();
        }
    }
}
