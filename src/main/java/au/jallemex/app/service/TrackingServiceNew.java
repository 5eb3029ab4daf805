/*
 * Runs a loop on the main thread's handler that checks once a minute whether tracking is still
 * needed and, if so, posts the tracker's current coordinates from a background thread. onCreate
 * builds the handler and a GPSTracker, onStartCommand restarts the loop, and onDestroy stops both
 * the loop and the location updates.
 */
package au.jallemex.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

/**
 * While today has visits needing an action, sends the field worker's position to the server every
 * minute (when online), so the office and the customer can follow the way to the job. It stops
 * itself when no such visit is left or nobody is signed in.
 */
public class TrackingServiceNew extends Service {

    private static final String TAG = "TrackingServiceNew";
    private static final long INTERVAL_MILLIS = 60000;

    private Handler handler;
    private GPSTracker gpsTracker;

    private final Runnable sendLocation = new Runnable() {
        @Override
        public void run() {
            try {
                List<BookingMultipleDays> todayDatesWithAction = BookingMultipleDays.getTodayDatesWithAction();
                // The loop ends here without rescheduling itself; stopSelf leads to onDestroy,
                // which releases the tracker.
                if (MainApplication.getLoginUser() == null || todayDatesWithAction == null || todayDatesWithAction.isEmpty()) {
                    stopSelf();
                    return;
                }
                // A position of exactly 0,0 counts as unknown, as that is the tracker's value
                // before its first fix.
                if (MainApplication.isConnected && gpsTracker.canGetLocation()
                        && (gpsTracker.getLatitude() != 0 || gpsTracker.getLongitude() != 0)) {
                    final double lat = gpsTracker.getLatitude();
                    final double lon = gpsTracker.getLongitude();
                    // The network call runs off the main thread, and its failures are recorded
                    // without ending the loop.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RequestWrapper.postTrackingLocation(lat, lon);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Rescheduled even after an exception, so a single failed check does not stop
            // tracking.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        gpsTracker = new GPSTracker(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Removing first keeps a single loop running when the service is started again.
        handler.removeCallbacks(sendLocation);
        handler.post(sendLocation);
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        handler.removeCallbacks(sendLocation);
        gpsTracker.stopUsingGPS();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
