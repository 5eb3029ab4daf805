/*
 * Receives Firebase Cloud Messaging data messages and refreshed registration tokens, and turns
 * each payload into a Twilio Voice call event, an app notification, or both. onMessageReceived
 * first hands the data map to the Twilio Voice SDK, whose callbacks forward invites to
 * IncomingCallNotificationService. It then routes the same map by audience: a signed-in User, a
 * customer account, or otherwise the office path. Each audience has its own sender that turns the
 * payload's limited HTML into styled text, picks the screen to open, and posts under the static
 * NOTIFICATION_ID counter, which it then advances. onNewToken sends a new token to the server for
 * the same audiences on a worker thread.
 */
package au.jallemex.app.service.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.EstimatesDetailesActivity;
import au.jallemex.app.activity.InvoicesDetailesActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.activity.NotificationActivity;
import au.jallemex.app.activity.PaymentDetailsActivity;
import au.jallemex.app.activity.PushNotificationToSpecificViewActivity;
import au.jallemex.app.activity.RefundDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.office.activity.OfficeUserActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.Calendar;

/**
 * Firebase calls onMessageReceived and onNewToken on this service; the class holds no instance
 * state, only the static counter below.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageService";
    /**
     * These are values of the payload's "type" key. onMessageReceived and sendNotification compare
     * them case-insensitively, so "Booking Deleted" matches BOOKING_DELETED.
     */
    public static final String BOOKING_ASSIGNED_TO_CONTRACTOR = "booking assigned to contractor";
    public static final String SERVICE_ASSIGNED_TO_CONTRACTOR = "service assigned to contractor";
    final String PREVIOUS_DAY_ALARM = "previous day alarm";
    public static final String ASSIGNMENT_METHOD_ALARM = "assignment method alarm";
    final String CANCEL_PREVIOUS_DAY_ALARM = "cancel alarm";
    final String REJECTED_BOOKING_FROM_OTHER_DEVICE_PREVIOUS_DAY_ALARM = "contractor rejected booking from another device";
    public static final String INFORM_OFFICE_USERS_BOOKING_ASSIGNED_TO_CONTRACTOR = "inform office users booking assigned to contractor";
    public static final String JOB_ASSIGNMENT_WITH_REPEAT_BOOKINGS = "job assignment with repeat bookings";
    public static final String REPEATED_BOOKINGS_ASSIGNED_TO_CONTRACTOR = "repeated bookings assigned to contractor";
    public static String CONTRACTOR_AGREEMENT_CHANGE = "contractor agreement change";
    public static final String CONFIRM_ATTENDANCE = "confirm attendance";
    public static String BOOKING_DELETED = "booking deleted";
    public static String BOOKING_DELETED_FOREVER = "booking deleted forever";
    public static String BOOKING_MOVED_TO_OTHER = "booking moved to another contractor";

    /**
     * All three senders share this as both the notification id and the PendingIntent request code.
     * Each post uses the current value and then increments it, so ids run 4, 5, 6 for the life of
     * the process and start again at 4 after a restart.
     */
    public static int NOTIFICATION_ID = 4;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The service can start with no activity running, so the signed-in user is reloaded from
        // the local database into MainApplication before any branch tests getLoginUser. If none is
        // stored, the value already held is left unchanged.
        User userDataBase = User.getUserDataBase();
        if (userDataBase != null) {
            MainApplication.setLoginUser(userDataBase);
        }


        String from = message.getFrom();
        Log.d(TAG, "From: " + from);
        if (message.getNotification() != null) {
            Log.d(TAG, "getNotification: found");
        }
        if (message.getData() != null) {
            Log.d(TAG, "data : " + message.getData());

            // Check if message contains a data payload.
            if (message.getData().size() > 0) {
                // Twilio's handler returns false for maps that are not Voice payloads, and that
                // case is only logged. Either way the same map continues to the routing below,
                // where a payload without a text key posts no notification.
                if (!Voice.handleMessage(this, message.getData(), new MessageListener() {
                    @Override
                    public void onCallInvite(CallInvite callInvite) {
                        // The millisecond clock is cast to int, keeping only its low 32 bits, so
                        // this id can be negative.
                        int notificationId = (int) System.currentTimeMillis();
                        handleInvite(callInvite, notificationId);
                    }

                    @Override
                    public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException) {
                        handleCanceledCallInvite(cancelledCallInvite);
                    }
                })) {
                    /*
                     * The message sent was not a valid Twilio Voice SDK payload
                     */
                    Log.e(TAG, "The message was not a valid Twilio Voice SDK payload: " +
                            message.getData());
                }

            }

            // A signed-in User wins, then the customer-account flag, and anything else takes the
            // office path.
            if (MainApplication.getLoginUser() != null) {
                String type = message.getData().get("type");
                if (type != null) {
                    try {
                        // This only sets a flag and a 24-hour timestamp in the
                        // "contractor_agreement_change" preferences. Any message text is still
                        // posted below like any other type.
                        if (type.equalsIgnoreCase(CONTRACTOR_AGREEMENT_CHANGE)) {
                            try {
                                SharedPreferences sharedPreferenceContractorAgreementChange = this.getSharedPreferences("contractor_agreement_change", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferenceContractorAgreementChange.edit();
                                editor.putBoolean("is_contractor_agreement_changed", true);
                                Calendar calendar = Calendar.getInstance();
                                Log.i("Timeeeeeee", "" + calendar.getTime() + "    " + Utils.sdfDateTime24hoursWithSecond.format(calendar.getTime()));
                                editor.putString("contractor_agreement_changed_time", "" + Utils.sdfDateTime24hoursWithSecond.format(calendar.getTime()));
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (type.equalsIgnoreCase(BOOKING_DELETED) || type.equalsIgnoreCase(BOOKING_DELETED_FOREVER) || type.equalsIgnoreCase(BOOKING_MOVED_TO_OTHER)) {
                            // If booking_id is not a number, parseInt throws and the outer catch
                            // skips the local delete. The notification below is still posted.
                            String strBookingId = message.getData().get("booking_id");
                            if (strBookingId != null) {
                                int bookingId = Integer.parseInt(strBookingId);
                                Booking.DeleteBookingByID(bookingId);
                                // An open details screen is finished only when the booking id it
                                // saved in preferences equals the deleted one, so screens for
                                // other bookings stay open.
                                if (MainApplication.sLastActivity != null && (MainApplication.sLastActivity instanceof BookingDetailesActivityNew ||
                                        MainApplication.sLastActivity instanceof InvoicesDetailesActivity ||
                                        MainApplication.sLastActivity instanceof EstimatesDetailesActivity ||
                                        MainApplication.sLastActivity instanceof PaymentDetailsActivity ||
                                        MainApplication.sLastActivity instanceof RefundDetailsActivity)) {
                                    if (SharedPreferenceConstant.getSharedPreferenceLastBookingDetailsActivityNewBookingID(MainApplication.sLastActivity) == bookingId) {
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.finish();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "type " + type + " booking_id " + message.getData().get("booking_id") + " visit_id " + message.getData().get("visit_id") + " is_base " + message.getData().get("is_base"));


                    // Text comes from "msg", falling back to "message". Unlike the customer and
                    // office paths, "notification_text" is not read here.
                    String msg = message.getData().get("msg");
                    if (msg == null) {
                        msg = message.getData().get("message");
                    }
                    // booking_id reaches sendNotification only on this path, where type is known
                    // to be non-null, and sendNotification relies on that when it compares type.
                    if (message.getData().get("booking_id") != null) {
                        Log.i(TAG, "onMessageReceived: getData found booking id");
                        if (msg != null) {
                            sendNotification(msg, message.getData().get("booking_id"), type);
                        }
                    } else {
                        Log.i(TAG, "onMessageReceived: getData not found booking id");
                        if (msg != null) {
                            sendNotification(msg, null, type);
                        }
                    }
                } else {
                    String msg = message.getData().get("msg");
                    if (msg != null) {
                        sendNotification(msg, null, null);
                    } else {
                        msg = message.getData().get("message");
                        if (msg != null) {
                            sendNotification(msg, null, null);
                        }
                    }
                }
                try {
                    // The sync runs after every signed-in message, including ones that posted
                    // nothing. A failure is printed and does not affect a notification already
                    // shown.
                    Utils.getSyncDataForGSMNotification(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(this)) {
                String msg = message.getData().get("msg");
                if (msg == null) {
                    msg = message.getData().get("message");
                }
                if (msg == null) {
                    msg = message.getData().get("notification_text");
                }
                if (msg != null) {
                    sendCustomerNotification(msg);
                }
            } else {
                String msg = message.getData().get("msg");
                if (msg == null) {
                    msg = message.getData().get("message");
                }
                if (msg == null) {
                    msg = message.getData().get("notification_text");
                }
                String office_user_link = message.getData().get("office_user_link");
                if (msg != null) {
                    sendOfficeUserNotification(msg, office_user_link);
                }
            }
        }

    }


    /**
     * Applies the same HTML rewrite as sendNotification, then picks the target screen from the
     * stored office session rather than from the payload type.
     */
    private void sendOfficeUserNotification(String msg, String office_user_link) {

        msg = Utils.decodeRequestObjects(msg);
        // These steps rewrite inline CSS colors into font tags that Html.fromHtml understands. For
        // example, <b style="color:red;">Hi</b> becomes <b><font color="red;">Hi</font></b> after
        // the first two steps, and the semicolon removal below leaves <b><font
        // color="red">Hi</font></b>.
        msg = msg.replace("<b style=\"color:", "<b><font color=\"");
        msg = msg.replace("</b>", "</font></b>");
        // Only the span tag names are replaced, so visible words containing "span" are kept.
        msg = msg.replace("<span", "<font").replace("</span>", "</font>");
        // This handles color styles on tags other than b, such as a span already renamed above:
        // <font style="color:blue;"> becomes <font color="blue;">.
        msg = msg.replace("style=\"color:", "color=\"");
        // Every semicolon in the text is removed, including the one left at the end of each color
        // value.
        msg = msg.replace(";", "");
        Spanned notifText;
        // FROM_HTML_MODE_LEGACY needs API 24. Older devices use the deprecated overload, which
        // parses in the same legacy way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            notifText = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
        } else {
            notifText = Html.fromHtml(msg, new ImageGetter(), null);
        }


        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        SharedPreferences preferences = getSharedPreferences("office_user_preference", Context.MODE_PRIVATE);
        String url = preferences.getString("last_url_visited", "");
        // A stored last URL marks an office session. The link from the payload is appended to the
        // file path; without a link, the last visited URL is opened.
        if (url != null && !url.trim().equalsIgnoreCase("")) {
            intent = new Intent(this, OfficeUserActivity.class);
            intent.putExtra("url", office_user_link != null ? RequestWrapper.FILE_PATH + office_user_link : url);
            intent.putExtra("fromNotification", true);
        } else if (getPackageName().trim().equals("au.octopuspro.app")) {
            intent = new Intent(this, MainActivityNew.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // Each notification's own id is its request code, so FLAG_CANCEL_CURRENT leaves the
        // PendingIntents of older notifications still showing in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        // The channel id returned here is passed both to the builder constructor and again through
        // setChannelId.
        String notificationChannelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
                        .setLargeIcon(icon)
                        .setContentText(notifText);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // The pattern is a 1000 ms wait followed by 1000 ms of vibration. On Android 8.0 and
        // later, sound, vibration and lights come from the channel instead of these builder calls.
        notificationBuilder.setVibrate(new long[]{1000, 1000});
        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(notificationChannelId);
        notificationBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
        notificationBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

        // getSystemService may return null, in which case nothing is posted, yet the counter below
        // still advances.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
        NOTIFICATION_ID++;

    }

    /**
     * onMessageReceived calls this only after seeing a signed-in user, but the check runs again
     * here and nothing is posted if getLoginUser is null by now.
     */
    private void sendNotification(String msg, String booking_id, String type) {

        if (MainApplication.getLoginUser() != null) {
            msg = Utils.decodeRequestObjects(msg);
            msg = msg.replace("<b style=\"color:", "<b><font color=\"");
            msg = msg.replace("</b>", "</font></b>");
            msg = msg.replace("<span", "<font").replace("</span>", "</font>");
            msg = msg.replace("style=\"color:", "color=\"");
            msg = msg.replace(";", "");
            Spanned notifText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                notifText = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
            } else {
                notifText = Html.fromHtml(msg, new ImageGetter(), null);
            }


            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent;
            // Booking messages open the single booking view with their id and type. The
            // repeat-booking and attendance types are the exception: like messages without a
            // booking, they open the notification list. type cannot be null here, because a
            // booking id is only passed together with a non-null type.
            if (booking_id != null && !type.equalsIgnoreCase(MyFirebaseMessagingService.JOB_ASSIGNMENT_WITH_REPEAT_BOOKINGS) &&
                    !type.equalsIgnoreCase(MyFirebaseMessagingService.REPEATED_BOOKINGS_ASSIGNED_TO_CONTRACTOR) &&
                    !type.equalsIgnoreCase(MyFirebaseMessagingService.CONFIRM_ATTENDANCE)) {
                intent = new Intent(this, PushNotificationToSpecificViewActivity.class);
                intent.putExtra("bookingID", booking_id);
                intent.putExtra("type", type);
            } else {
                intent = new Intent(this, NotificationActivity.class);
                intent.putExtra("comeFromNotification", true);
            }
            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task. It
            // removes the screens above it and delivers the intent to that instance instead of
            // stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            String notificationChannelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, notificationChannelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
                            .setLargeIcon(icon)
                            .setContentText(notifText);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setVibrate(new long[]{1000, 1000});
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(notificationChannelId);
            notificationBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
            notificationBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            NOTIFICATION_ID++;
        }
    }

    /**
     * Every customer notification opens MenuItemsActivity with fragmentType 5, whatever the
     * payload says. The whole body sits in a try, so a message that fails is printed and dropped.
     */
    private void sendCustomerNotification(String msg) {

        try {
            msg = Utils.decodeRequestObjects(msg);
            msg = msg.replace("<b style=\"color:", "<b><font color=\"");
            msg = msg.replace("</b>", "</font></b>");
            msg = msg.replace("<span", "<font").replace("</span>", "</font>");
            msg = msg.replace("style=\"color:", "color=\"");
            msg = msg.replace(";", "");
            Spanned notifText;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                notifText = Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY, new ImageGetter(), null);
            } else {
                notifText = Html.fromHtml(msg, new ImageGetter(), null);
            }


            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent;
            intent = new Intent(this, MenuItemsActivity.class);
            intent.putExtra("fragmentType", 5);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            String notificationChannelId = NotificationUtils.createNotificationChannel(MyFirebaseMessagingService.this);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, notificationChannelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notifText))
                            .setLargeIcon(icon)
                            .setContentText(notifText);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setVibrate(new long[]{1000, 1000});
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(notificationChannelId);
            notificationBuilder.setLights(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary), 500, 500);
            notificationBuilder.setColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            NOTIFICATION_ID++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by Firebase when the registration token changes. The new token is reported to the
     * server for whichever audience is active.
     */
    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        Log.i(TAG, "Notification token received");

        //Thread for sending the new token to the server
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The server posts run on a new thread. The audience checks here run in a
                // different order from onMessageReceived: an office session is tested before the
                // customer flag.
                SharedPreferences preferences = getSharedPreferences("office_user_preference", Context.MODE_PRIVATE);
                String url = preferences.getString("last_url_visited", "");
                if (MainApplication.getLoginUser() != null) {
                    RequestWrapper.postGcmRegistrationID(token);
                    // The token is stored together with the signed-in user's access token.
                    SharedPreferenceConstant.setSharedPreferenceRegistrationIDAndAcessToken(MainApplication.getLoginUser().getAccess_token(), token);
                } else if (url != null && !url.trim().equalsIgnoreCase("")) {
                    RequestWrapper.postGcmRegistrationIDOfficeUser(token);
                    SharedPreferenceConstant.setSharedPreferenceFCMRegistrationID(token);
                    // After a new token, the incoming-call registration flag is set back to false.
                    SharedPreferenceConstant.setRegisteredReceivingIncomingCall(MainApplication.getContext(), false);
                } else {
                    boolean sharedPreferenceCustomerLoginAsAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext());
                    if (sharedPreferenceCustomerLoginAsAccount) {
                        RequestWrapper.postGcmRegistrationIDCustomer(token);
                    }
                    // The token is stored whether or not a customer is signed in; only the server
                    // post depends on the flag.
                    SharedPreferenceConstant.setSharedPreferenceFCMRegistrationID(token);
                }
                // The broadcast carries no extras. It only signals, within this app's process,
                // that a token arrived after the storing above.
                Intent intent = new Intent("ACTION_FCM_TOKEN");
                LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(intent);
            }
        }).start();
    }


    /**
     * Html.fromHtml calls this for each img tag with its src. The src must be a decimal drawable
     * resource id, because it is parsed with parseInt.
     */
    private class ImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String resId) {

            Drawable drawable = null;

            try {
                drawable = ContextCompat.getDrawable(MainApplication.getContext(), Integer.parseInt(resId));

                if (drawable != null) {

                    // Bounds are set to the drawable's own size, because a drawable with empty
                    // bounds draws nothing inside the text.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            } catch (Resources.NotFoundException e) {
                // A numeric src that names no resource is recorded to Crashlytics and yields null,
                // as does a non-numeric src in the catch below.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } catch (NumberFormatException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                //it means it is not image
                e.printStackTrace();
            }

            // null is returned on any failure, and Html.fromHtml then decides how to show the
            // missing image.
            return drawable;
        }
    }

    //region InvitationVoice
    private void handleInvite(CallInvite callInvite, int notificationId) {
        // The invite is forwarded to IncomingCallNotificationService, which reads it back under
        // these action and extra keys along with the id chosen in onCallInvite.
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);
        startService(intent);
    }

    private void handleCanceledCallInvite(CancelledCallInvite cancelledCallInvite) {
        // The cancel intent carries no notification id, only the cancelled invite, under its own
        // action string.
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_CANCEL_CALL");
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite);
        startService(intent);
    }

    //endregion
}
