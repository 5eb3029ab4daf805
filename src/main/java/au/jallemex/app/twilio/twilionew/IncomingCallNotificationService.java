/*
 * Handles two intent actions, one for a new call and one for a cancelled call, then stops itself
 * after each start request. A new call is stored in MainApplication.mActiveCallInvite, and its
 * notification id is saved under the call SID before the notification is posted. A cancellation
 * looks up that id, removes the notification and the saved entry, and clears the active invite
 * only if it is the same call.
 */
package au.jallemex.app.twilio.twilionew;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;

import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;

/**
 * Shows the notification of an incoming Twilio call handed on by MyFirebaseMessagingService and
 * removes it when the caller cancels. The notification id of each call is kept by call SID in the
 * "TwilioCallPreferences" file, which MainApplication empties on each start.
 */
public class IncomingCallNotificationService extends Service {

    private static final String TAG = "IncomingCallService";
    private static final String PREFS = "TwilioCallPreferences";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action does nothing, but the service still stops below.
        if (intent != null && intent.getAction() != null) {
            SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            switch (intent.getAction()) {
                case "ACTION_INCOMING_CALL":
                    CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
                    // Defaults to 0 when the sender gave no id.
                    int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
                    if (callInvite != null) {
                        MainApplication.mActiveCallInvite = callInvite;
                        // Saved so that a later cancellation, which brings only the call SID, can
                        // find the notification to remove.
                        prefs.edit().putInt(callInvite.getCallSid(), notificationId).apply();
                        Intent open = new Intent(this, ContractorDashBoardNew.class);
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The notification id also serves as the request code, so the
                        // PendingIntents of different calls stay distinct. FLAG_IMMUTABLE is
                        // required for PendingIntents on recent Android versions.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.createNotificationChannel(this))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(getString(R.string.incoming_call_from, callInvite.getFrom()))
                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true);
                        if (notificationManager != null) {
                            // Posted under the same id that was saved for the call SID, so
                            // cancel(id) below removes exactly this notification.
                            notificationManager.notify(notificationId, builder.build());
                        }
                    }
                    break;
                case "ACTION_CANCEL_CALL":
                    CancelledCallInvite cancelledCallInvite = intent.getParcelableExtra("CANCELLED_CALL_INVITE");
                    if (cancelledCallInvite != null) {
                        // A result of -1 means no notification was recorded for this call.
                        int id = prefs.getInt(cancelledCallInvite.getCallSid(), -1);
                        if (id != -1 && notificationManager != null) {
                            notificationManager.cancel(id);
                        }
                        // The entry is removed even when no notification was found.
                        prefs.edit().remove(cancelledCallInvite.getCallSid()).apply();
                        // Another call may have replaced the active invite, so it is cleared only
                        // when its SID matches the cancelled one.
                        if (MainApplication.mActiveCallInvite != null && cancelledCallInvite.getCallSid() != null
                                && cancelledCallInvite.getCallSid().equals(MainApplication.mActiveCallInvite.getCallSid())) {
                            MainApplication.mActiveCallInvite = null;
                        }
                    }
                    break;
                default:
                    Log.i(TAG, "unknown action " + intent.getAction());
            }
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
