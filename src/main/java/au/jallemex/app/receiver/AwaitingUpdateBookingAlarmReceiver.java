package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

/**
 * Reminds the field worker of a booking awaiting an update. The notification opens the dashboard
 * with "bookingID", which goes on to that booking's details.
 */
public class AwaitingUpdateBookingAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AwaitingUpdateAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        int bookingId = intent.getIntExtra("booking_id", 0);
        Log.i(TAG, "onReceive: booking_id " + bookingId);
        if (MainApplication.getLoginUser() == null) {
            return;
        }
        Intent open = Alarms.dashboard(context);
        open.putExtra("bookingID", bookingId);
        Alarms.notify(context, AwaitingUpdateBookingAlarmReceiver.class, TAG, bookingId, context.getString(R.string.alarm_awaiting_update_msg), open, false);
    }

    /**
     * Arms the reminder to ring periodMinutes from now.
     */
    public void setAlarm(Context context, int periodMinutes, int bookingId) {
        Intent extras = new Intent();
        extras.putExtra("booking_id", bookingId);
        Alarms.set(context, AwaitingUpdateBookingAlarmReceiver.class, bookingId,
                System.currentTimeMillis() + periodMinutes * 60000L, extras);
    }
}
