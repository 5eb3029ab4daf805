/*
 * Downloads the user's bookings page by page in a foreground service and stores them locally,
 * after first fetching any reference data sets not yet marked as synced. runService starts it only
 * when online, not already running, and the "COUNT" preferences show pages still to fetch.
 * onCreate posts the foreground notification, and onStartCommand starts a worker thread. That
 * thread syncs the reference data, then calls getBookingsInBackground in a loop. Each call reads
 * the page number from "COUNT", fetches and saves that page, then advances the number or records
 * the last page. stop() sets both loop flags so the worker exits, and onDestroy broadcasts a stop
 * action and runs SendOfflineAsyncTask.
 */
package au.jallemex.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.customer.activity.LoginActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class GetDataByCount extends Service {
    /**
     * Exit conditions for the worker loop; stop() sets both together, so either one is enough to
     * end the loop.
     */
    boolean IS_LAST_REQUEST = false;
    boolean IS_DESTROY = false;

    /**
     * Current page number as text, shared statically; it is overwritten from the intent extra and
     * again from preferences before every request.
     */
    public static String count = "2";

    private static final String TAG = "GetDataByCount";

    /**
     * A fixed id, so each start replaces the same notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 555;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // Nothing left to download: stop right away, otherwise run in the foreground
            SharedPreferences sharedPreferences = MainApplication.getContext().getSharedPreferences("COUNT", MODE_PRIVATE);
            // A missing key reads as "0", so with no stored page the service stops instead of
            // going to the foreground.
            String countStop = sharedPreferences.getString("count", "0");
            if (countStop.equals("0")) {
                stopForeground(true);
                stopSelf();
            } else {
                PendingIntent pendingIntent = null;
                String currentApp = getPackageName().trim();
                // The notification's tap target depends on the package name: one fixed package
                // opens MainActivityNew, any other opens LoginActivity.
                if (currentApp.equals("au.octopuspro.app")) {
                    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivityNew.class), PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), PendingIntent.FLAG_MUTABLE);
                }
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                // The channel id comes from createNotificationChannel, which makes sure the
                // channel exists on API 26+ before the notification is built.
                Notification notification = new NotificationCompat.Builder(this, createNotificationChannel())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getString(R.string.getDataByCount_downloading))
                        .setContentIntent(pendingIntent).build();

                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so strings such as the notification text resolve in the app's
        // chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * Always returns the same id; on API 26+ it creates the channel only if none exists under that
     * id, so repeated calls change nothing.
     */
    private String createNotificationChannel() {
        String channelId = "tile_cleaners_downloading_notification_channel_id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "Downloading Your Data",
                        NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return channelId;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Code that reads MainApplication.sContext from here on gets this service as its context.
        MainApplication.sContext = this;
        final Runnable r = new Runnable() {
            public void run() {
                try {


                    // After a sticky restart the intent is null, so count keeps its previous
                    // value; the loop re-reads the stored count anyway.
                    if (intent != null) {
                        count = intent.getStringExtra("count");
                    }

                    // Each flag marks a reference data set already downloaded; a missing key reads
                    // as false, so on a first run every set is fetched.
                    SharedPreferences pref = getSharedPreferences("SYNCED", MODE_PRIVATE);
                    boolean contractorServicesSynced = pref.getBoolean("contractor_services", false);
                    boolean onBodingStatusSynced = pref.getBoolean("booking-status", false);
                    boolean updateBookingQuestionsSynced = pref.getBoolean("update-booking-questions", false);
                    boolean allPropertyTypesSynced = pref.getBoolean("all-property-type", false);
                    boolean paymentTypesSynced = pref.getBoolean("payment-type", false);
                    boolean complaintTypesSynced = pref.getBoolean("complaint-types", false);
                    boolean rejectQuestionsSynced = pref.getBoolean("all-reject-questions", false);
                    boolean imageTagsSynced = pref.getBoolean("image-tags", false);
                    boolean unavailableSynced = pref.getBoolean("Unavailable", false);
                    boolean notificationSynced = pref.getBoolean("Notification", false);
                    boolean allowedBookingStatusSynced = pref.getBoolean("allowed-booking-status", false);
                    boolean serviceAvailabilityDataSynced = pref.getBoolean("ServiceAvailabilityData", false);
                    pref.getBoolean("CitiesApplyTax", false);

                    // Flags are saved on every start, unlike the data sets below, which are
                    // skipped once marked as synced.
                    HelloActivity.saveFlags();

                    if (!onBodingStatusSynced) {
                        HelloActivity.saveBookingStatus();
                    }
                    if (!allowedBookingStatusSynced) {
                        HelloActivity.saveAllowedBookingStatus();
                    }
                    if (!updateBookingQuestionsSynced) {
                        HelloActivity.saveUpdateBookingQuestion();
                    }
                    if (!allPropertyTypesSynced) {
                        HelloActivity.saveAllPropertyType();
                    }
                    if (!paymentTypesSynced) {
                        HelloActivity.savePaymentsTypes();
                    }
                    if (!complaintTypesSynced) {
                        HelloActivity.saveComplaintType();
                    }
                    if (!rejectQuestionsSynced) {
                        HelloActivity.saveRejectQuestions();
                    }
                    if (!contractorServicesSynced) {
                        HelloActivity.saveContractorServices();
                    }
                    if (!imageTagsSynced) {
                        RequestWrapper.saveImageTags();
                    }
                    if (!notificationSynced) {
                        HelloActivity.saveNotification();
                    }
                    if (!unavailableSynced) {
                        HelloActivity.saveUnavailable();
                    }
                    if (!serviceAvailabilityDataSynced) {
                        HelloActivity.saveServiceAvailabilityData();
                    }

                    // Fetch booking pages until the last one arrives or the service is stopped
                    while (!IS_LAST_REQUEST && !IS_DESTROY) {
                        // Each call handles one page; the loop ends only when that call reaches
                        // stop(), which sets both flags.
                        getBookingsInBackground();
                    }
                } catch (Exception e) {
                    // A failure while syncing reference data stops the service before any bookings
                    // are fetched.
                    stop();
                    e.printStackTrace();
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

        // Asks the system to recreate the service after it is killed, in which case onStartCommand
        // receives a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    public void getBookingsInBackground() {
        // When offline, stop() is called at once, so the worker loop exits after this call.
        if (MainApplication.isConnected) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("COUNT", MODE_PRIVATE);
                // Missing key defaults to "1", the first page; the stored value wins over whatever
                // count held before.
                count = sharedPreferences.getString("count", "1");
                String response = RequestWrapper.getBookingsByCount(String.valueOf(count));
                // A null parse result takes the final else branch and stops the service without
                // touching the stored page.
                GetAllBookingResponse getAllBookingResponse = MainApplication.gson.fromJson(response, GetAllBookingResponse.class);
                if (getAllBookingResponse != null) {
                    if (getAllBookingResponse.getAuthrezed()) {
                        GetAllBookingResponse.ResultAllBookingObject getAllBookingResponses = getAllBookingResponse.getResultAllBookingObject();

                        if (getAllBookingResponses != null) {

                            ArrayList<Booking> bookings = getAllBookingResponses.getBookings();

                            // An empty page saves nothing but still moves the page number on
                            // below.
                            if (bookings != null && bookings.size() > 0) {
                                // Bookings are stored locally before postUpdateSync is called with
                                // the same list.
                                Booking.saveBookings(bookings);

                                RequestWrapper.postUpdateSync(bookings);
                            }

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Persisted so runService will not start the service again once the
                            // last page has arrived.
                            editor.putBoolean("last_request", getAllBookingResponse.getIs_last_request());
                            if (getAllBookingResponse.getIs_last_request()) {
                                // "0" marks the download as done; both onCreate and runService
                                // treat it as nothing to fetch.
                                editor.putString("count", "0");
                                editor.apply();
                                // Runs only once the final page has been saved.
                                ContractorDashBoardNew.prepareAcceptDeclineAlarm();
                                stop();

                            } else {
                                // Example: a stored count of "3" becomes "4", so the next loop
                                // pass requests page 4. A non-numeric count throws, and the catch
                                // below calls stop().
                                count = String.valueOf((Integer.parseInt(count) + 1));
                                editor.putString("count", count);
                                editor.apply();
                                IS_LAST_REQUEST = false;
                            }

                        } else {
                            // Same as the other stop branches: the stored page is kept, so a later
                            // runService retries it.
                            stop();
                        }
                    } else {
                        stop();
                    }

                } else {
                    stop();
                }
            } catch (Exception e) {
                // Reported to Crashlytics, then stopped with the count unchanged, so the same page
                // is fetched again on the next start.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                stop();
            }
        } else {
            stop();
        }
    }


    /**
     * Stop service
     */
    private void stop() {
        // Setting both flags ends the worker loop after its current call. stop() can run again
        // from onDestroy, and setting the flags twice has the same effect.
        IS_LAST_REQUEST = true;
        IS_DESTROY = true;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try {
            Log.i(TAG, "onDestroy: GetDataByCount");
            super.onDestroy();
            // Sets the loop flags here too, so a worker thread still running exits even when the
            // service is stopped from outside through stopService.
            stop();

            Intent intent = new Intent();
            // The action comes from a string resource, and "my_action" = "stop" tells a listening
            // receiver that downloading has ended.
            intent.setAction(getString(R.string.downloading_bar_receiver));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("my_action", "stop");
            this.sendBroadcast(intent);

            // Runs on every destroy, whether the download finished or stopped early.
            new SendOfflineAsyncTask().execute();
        } catch (Exception e) {
            stop();
            e.printStackTrace();
        }
    }

    /**
     * Start the service
     *
     * @param context - reference to the activity
     */
    public static void runService(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences("COUNT", MODE_PRIVATE);
            boolean isLastReq = sp.getBoolean("last_request", false);
            String reqCount = sp.getString("count", "0");
            // Example: online, not running, last_request false and count "5" starts the service
            // with the extra "5"; a count of "0" or a true last_request starts nothing.
            if (MainApplication.isConnected && !Utils.isMyServiceRunning(GetDataByCount.class) && !isLastReq && !reqCount.equalsIgnoreCase("0")) {
                Intent i = new Intent(context.getApplicationContext(), GetDataByCount.class);
                i.putExtra("count", reqCount);

                // A service started this way must call startForeground soon, which onCreate does
                // whenever the stored count is not "0", a condition checked just above.
                ContextCompat.startForegroundService(context, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop the running service
     *
     * @param context - reference to the activity
     */
    public static void stopService(Context context) {
        // Stopping the service triggers onDestroy, which sends the stop broadcast and runs
        // SendOfflineAsyncTask.
        context.stopService(new Intent(context, GetDataByCount.class));
    }
}
