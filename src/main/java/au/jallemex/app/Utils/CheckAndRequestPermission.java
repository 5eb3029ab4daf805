/*
 * Static helpers that check, request and explain Android runtime permissions. A screen asks
 * through one of the request methods. Android then answers in that screen's
 * onRequestPermissionsResult with the same request code. There the screen can pass the grant
 * results to isFoundPermissionDenied and the asked permissions to isNeverAskSelected, and open the
 * settings dialog when asking again would have no effect. The photo permission list depends on the
 * Android version, so callers should take it from getMediaImagesStoragePermissions rather than
 * naming the permissions themselves.
 */
package au.jallemex.app.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Runtime permission checks and requests. The request codes match the cases the screens handle in
 * onRequestPermissionsResult: 3 for location, 333 for leave now, 55 for notifications.
 */
public class CheckAndRequestPermission {
    private static final int REQUEST_LOCATION = 3;
    private static final int REQUEST_LOCATION_LEAVE_NOW = 333;
    private static final int REQUEST_NOTIFICATIONS = 55;

    /**
     * Fine and coarse are always asked for together, and hasLocationPermission needs both granted,
     * so a user who allows only approximate location counts as not having location permission.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public static boolean hasLocationPermission() {
        // Checks against MainApplication.getContext(), so it can be called where no activity is at
        // hand.
        return hasPermissions(MainApplication.getContext(), LOCATION_PERMISSIONS);
    }

    /**
     * True only when every permission given is granted; with no permissions at all the loop does
     * not run and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION);
    }

    public static void requestLocationPermissionLeaveNow(Activity activity) {
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION_LEAVE_NOW);
    }

    /**
     * The caller picks the request code, so each screen can tell its own photo request apart in
     * onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, getMediaImagesStoragePermissions(), requestCode);
    }

    /**
     * From Android 13 notifications need a runtime permission; it is asked once the dashboard
     * opens, and only while it is not granted.
     */
    public static void shouldShowRequestNotificationPermission(Activity activity) {
        // POST_NOTIFICATIONS exists only from API 33, so below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
    }

    /**
     * Android 13 reads photos with READ_MEDIA_IMAGES; older versions need the storage pair.
     */
    public static String[] getMediaImagesStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static String getGrantMsgMediaImagesStoragePermissions() {
        return MainApplication.getContext().getString(R.string.permission_msg_grant_storage_click_on_setting);
    }

    public static String getGrantMsgCameraAndStoragePermissions() {
        return MainApplication.getContext().getString(R.string.permission_msg_grant_camera_storage_click_on_setting);
    }

    /**
     * Android hands back empty result arrays when a request is interrupted; the loop then finds
     * nothing and this returns false.
     */
    public static boolean isFoundPermissionDenied(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a refused permission can no longer be asked for, because the user chose "don't
     * ask again"; only the settings screen can grant it then.
     */
    public static boolean isNeverAskSelected(String[] permissions, Activity activity) {
        // shouldShowRequestPermissionRationale is also false before the first request, so this
        // only means "never ask" when called after a refusal, such as in
        // onRequestPermissionsResult.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explains why the permission is needed and offers to open the app's settings page.
     */
    public static void requestPermissionWithSettingsActionDialog(final Activity activity, String message) {
        try {
            // A dialog shown on a finishing activity has no window to attach to and fails, so the
            // call is skipped then.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_caps)
                    .setMessage(message)
                    .setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI with this app's package name opens this app's own
                            // details page, where the user can switch permissions on.
                            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
