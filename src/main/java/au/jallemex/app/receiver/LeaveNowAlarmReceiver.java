package au.jallemex.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.app.MainApplication;

import java.util.Calendar;

/**
 * Lock-screen alarm for the nearest visit of the today process. It rings first as "leave now"
 * (dashboard type 1), then as "running late" (type 2) at the visit start and as "no longer
 * attending" (type 3). The visit and the alarm time are kept under "lock_screen_arrive_now" so that
 * ContractorDashBoardNew.prepareLeaveNowAlarms does not arm the same alarm twice;
 * NotificationUtils.stopLockScreen(true) clears them, which ends the steps still to ring.
 */
public class LeaveNowAlarmReceiver extends BroadcastReceiver {

    public static final int LEAVE_NOW = 1;
    public static final int RUNNING_LATE = 2;
    public static final int NO_LONGER_ATTENDING = 3;

    private static final String PREFS = "lock_screen_arrive_now";
    private static final String TAG = "LeaveNowAlarmReceiver";
    private static final int REQUEST_CODE = 0;
    /**
     * The leave-now alarm rings this long before the visit start, so the next step rings at it.
     */
    private static final long NEXT_STEP_MILLIS = 600000;

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra("type", LEAVE_NOW);
        int bookingId = intent.getIntExtra("booking_id", 0);
        int visitId = intent.getIntExtra("visit_id", 0);
        int isBase = intent.getIntExtra("is_base", 1);
        Log.i(TAG, "onReceive: type " + type + " booking_id " + bookingId + " visit_id " + visitId);
        if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_leave_now_alarm()
                || context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("visit_id_temp", 0) != visitId) {
            return;
        }

        Intent open = Alarms.dashboard(context);
        open.putExtra("type", type);
        open.putExtra("booking_id", bookingId);
        open.putExtra("visit_id", visitId);
        open.putExtra("is_base", isBase);
        open.putExtra("from_alarm_screen", true);
        int text = type == LEAVE_NOW ? R.string.alarm_leave_now_msg
                : type == RUNNING_LATE ? R.string.alarm_running_late_msg : R.string.alarm_no_longer_attending_msg;
        Alarms.notify(context, LeaveNowAlarmReceiver.class, null, NotificationUtils.LOCK_SCREEN_NOTIFICATION_ID, context.getString(text), open, true);

        if (type < NO_LONGER_ATTENDING) {
            schedule(context, bookingId, visitId, isBase, type + 1, System.currentTimeMillis() + NEXT_STEP_MILLIS);
        }
    }

    /**
     * Arms the alarm of a visit. visitID is the booking id for a recurring (base) visit and the
     * visit row id otherwise; isRecurring is 1 for a base visit. isLeaveNow false arms the running
     * late step directly.
     */
    public void setAlarm(Context context, int bookingId, int visitID, int isRecurring, long alarmTime, Calendar alarmCalendar, boolean isLeaveNow) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putInt("visit_id_temp", visitID);
        editor.putLong("alarm_time", alarmTime);
        editor.apply();
        Alarms.cancelNotification(context, null, NotificationUtils.LOCK_SCREEN_NOTIFICATION_ID);
        schedule(context, bookingId, visitID, isRecurring, isLeaveNow ? LEAVE_NOW : RUNNING_LATE, alarmCalendar.getTimeInMillis());
        Log.i(TAG, "setAlarm: booking_id " + bookingId + " visit_id " + visitID + " at " + alarmCalendar.getTime());
    }

    private static void schedule(Context context, int bookingId, int visitId, int isBase, int type, long triggerAtMillis) {
        Intent extras = new Intent();
        extras.putExtra("type", type);
        extras.putExtra("booking_id", bookingId);
        extras.putExtra("visit_id", visitId);
        extras.putExtra("is_base", isBase);
        Alarms.set(context, LeaveNowAlarmReceiver.class, REQUEST_CODE, triggerAtMillis, extras);
    }
}
