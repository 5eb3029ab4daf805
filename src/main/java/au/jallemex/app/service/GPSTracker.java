/*
 * Reads a position once in the constructor and then keeps it current through listener callbacks.
 * getLocation registers this object for updates from each enabled provider and seeds latitude and
 * longitude from the providers' last known fixes, with a GPS fix taking precedence over a network
 * fix. onLocationChanged then overwrites the coordinates, and the provider callbacks keep
 * canGetLocation in step with the device settings. The listener stays registered until
 * stopUsingGPS is called, so each owner must call it when done.
 */
package au.jallemex.app.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import au.jallemex.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The device's current position from the GPS or network provider, read once when it is built and
 * kept up to date while it lives. Latitude and longitude are 0 when no position is known.
 */
public class GPSTracker implements LocationListener {

    /**
     * Request code of the location settings screen opened by enablingGPS.
     */
    public static final int REQUEST_ENABLE_GPS = 199;

    /**
     * Passed to requestLocationUpdates as its minimum time and distance: an update comes at most
     * about once a minute and only after a move of at least 10 metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 60000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private LocationManager locationManager;
    /**
     * Stays false until getLocation finds at least one provider enabled.
     */
    private boolean canGetLocation = false;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    private void getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // Without a location manager, canGetLocation stays false and both coordinates stay 0.
            if (locationManager == null) {
                return;
            }
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Set before any request is made, so a later SecurityException can reset it to false.
            canGetLocation = isGPSEnabled || isNetworkEnabled;

            Location location = null;
            // The network fix is read first so that a GPS fix, when one exists, replaces it; if
            // GPS has no last known fix, the network fix is kept.
            if (isNetworkEnabled) {
                // Callbacks run on the main looper, so the tracker can be built on a thread that
                // has no looper, and the fields are then written on the main thread.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLocation != null) {
                    location = gpsLocation;
                }
            }
            // With no last known fix, the coordinates stay 0 until the first onLocationChanged.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            // No location permission: no position.
            canGetLocation = false;
            Log.e("GPSTracker", "no location permission", e);
        } catch (Exception e) {
            // Any other failure keeps whatever was set before it was thrown.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            // One call removes the updates from both providers, since the same listener was
            // registered for each.
            locationManager.removeUpdates(this);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * Asks the user to switch location on and opens the location settings. From an activity the
     * settings screen is opened for result with REQUEST_ENABLE_GPS.
     */
    public void enablingGPS() {
        // Any failure while building or showing the dialog is only printed.
        try {
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.gps_settings_title)
                    .setMessage(R.string.gps_settings_message)
                    .setPositiveButton(R.string.gps_settings_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Only an Activity can start a screen for a result; other contexts
                            // start it plainly.
                            if (mContext instanceof Activity) {
                                ((Activity) mContext).startActivityForResult(intent, REQUEST_ENABLE_GPS);
                            } else {
                                // Starting an activity from a context that is not an Activity
                                // needs FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix overwrites both values whichever provider sent it, so a network fix can replace
        // a more recent GPS one.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Marks the location as available as soon as any provider is switched on.
        canGetLocation = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Checks both providers again, so switching one off leaves the flag true while the other
        // is still on.
        canGetLocation = locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
