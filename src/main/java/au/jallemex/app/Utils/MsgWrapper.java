/*
 * Shows snackbars, dialogs, a ring progress state and a top status bar from any thread. Most
 * methods resolve their strings on the caller's thread, then pass a Runnable to the private
 * runOnUiThread. That Runnable looks up MainApplication.sLastActivity again when it runs, because
 * the screen in front may have changed in the meantime. MsgInternetIsOfflineBookingStatus and the
 * view-based methods instead post to the activity or view they are given. Exceptions thrown while
 * showing go to Crashlytics rather than crashing the UI thread.
 */
package au.jallemex.app.Utils;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Messages, dialogs, snackbars and the connectivity bar, all shown on the screen in front
 * (MainApplication.sLastActivity). Every method may be called from any thread; with no screen in
 * front nothing is shown.
 */
public class MsgWrapper {
    private static final String CROUTON_TAG = "msg_wrapper_crouton";
    /**
     * Parsed once; the two colours tell the two connectivity bars apart.
     */
    private static final int COLOR_NO_INTERNET = Color.parseColor("#F57C00");
    private static final int COLOR_NO_NETWORK = Color.parseColor("#D32F2F");

    private static void runOnUiThread(final Runnable runnable) {
        // Checked when the work is posted; the posted code looks the screen up again on its own.
        final AppCompatActivity activity = MainApplication.sLastActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure while building a snackbar or dialog is recorded and swallowed, so a
                // message never takes the app down.
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    private static String getString(int resId) {
        // Uses the MainApplication context, so strings can be read without a screen and before
        // anything is posted.
        return MainApplication.getContext().getString(resId);
    }

    /**
     * A snackbar at the bottom of the screen in front.
     */
    private static void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read at run time, so the snackbar lands on whatever screen is in front by then.
                AppCompatActivity activity = MainApplication.sLastActivity;
                if (activity != null) {
                    // android.R.id.content is the screen's root content frame, which every
                    // activity has.
                    Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private static void showDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = MainApplication.sLastActivity;
                // The front screen may have started finishing between posting and running, and a
                // dialog cannot be shown on it then.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public static void MsgNoInternetConnection() {
        showMessage(getString(R.string.No_Internet_Connection));
    }

    public static void MsgServerErrors() {
        showMessage(getString(R.string.msgwrapper_server_error));
    }

    public static void MsgWrongFromServer() {
        showMessage(getString(R.string.msgwrapper_wrong_from_server));
    }

    public static void MsgBookingIsEditedOffline() {
        showMessage(getString(R.string.msgwrapper_offline_refresh));
    }

    public static void MsgInternetIsOfflineBookings() {
        showMessage(getString(R.string.msgwrapper_offline_bookings));
    }

    public static void MsgInternetIsOfflineBookingService() {
        showMessage(getString(R.string.msgwrapper_offline_booking_service));
    }

    public static void MsgInternetIsOfflineRequestAccess() {
        showMessage(getString(R.string.msgwrapper_offline_request_access));
    }

    /**
     * The status change needs the server; a dialog on the given screen says so.
     */
    public static void MsgInternetIsOfflineBookingStatus(final AppCompatActivity activity) {
        // Unlike the other dialogs, this one goes on the activity given, not on sLastActivity, and
        // is not wrapped by the exception handler.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since the activity may have started finishing
                // after the call.
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.Offline_mode_title)
                        .setMessage(R.string.msgwrapper_offline_booking_status)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public static void MsgshowErrorDialog(String title, String message) {
        showDialog(title, message);
    }

    public static void MsgshowSuccessDialog(String message) {
        showDialog(getString(R.string.Success), message);
    }

    public static void showNotAuthorizedDialog() {
        showDialog(getString(R.string.Error), getString(R.string.msgwrapper_not_authorized));
    }

    /**
     * Tells the user the booking is awaiting an update; the update button hands the dialog to the
     * action.
     */
    public static void updateRequiredDialog(final UpdateAction updateAction) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = MainApplication.sLastActivity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_needed)
                        .setMessage(R.string.edit_denied_awaiting_update)
                        .setPositiveButton(R.string.update_booking, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is handed over open; the action decides when to
                                // dismiss it.
                                updateAction.onUpdate(dialog);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    public static void showSnackBar(final View view, final String message) {
        // Without a view the message falls back to the screen in front.
        if (view == null) {
            showMessage(message);
            return;
        }
        // Posting through the view runs the snackbar on the UI thread, whatever thread called.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * The button label gives way to a spinning ring while a request runs.
     */
    public static void showRingProgress(final ProgressBar progressBar, final TextView label) {
        setRingProgress(progressBar, label, true);
    }

    public static void dismissRingProgress(final ProgressBar progressBar, final TextView label) {
        setRingProgress(progressBar, label, false);
    }

    private static void setRingProgress(final ProgressBar progressBar, final TextView label, final boolean running) {
        // Either view can carry the post, because both belong to the same UI thread; with neither
        // view there is nothing to change.
        View anyView = progressBar != null ? progressBar : label;
        if (anyView == null) {
            return;
        }
        anyView.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
                }
                if (label != null) {
                    // INVISIBLE keeps the label's space, so the button keeps its size while the
                    // ring shows, and disabling it stops a second tap during the request.
                    label.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
                    label.setEnabled(!running);
                }
            }
        });
    }

    /**
     * Orange bar: a network is there but the internet cannot be reached.
     */
    public static void showNoInternetCrouton() {
        showCrouton(getString(R.string.msgwrapper_no_internet_bar), COLOR_NO_INTERNET);
    }

    /**
     * Red bar: no network at all.
     */
    public static void showNoNetworkCrouton() {
        showCrouton(getString(R.string.msgwrapper_no_network_bar), COLOR_NO_NETWORK);
    }

    public static void hideCrouton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = MainApplication.sLastActivity;
                if (activity == null) {
                    return;
                }
                ViewGroup content = activity.findViewById(android.R.id.content);
                // Found by its tag, so hideCrouton removes the bar showCrouton added without
                // keeping a reference to it.
                View crouton = content != null ? content.findViewWithTag(CROUTON_TAG) : null;
                if (crouton != null) {
                    content.removeView(crouton);
                }
            }
        });
    }

    /**
     * Lays one bar over the top of the screen in front; a second call replaces its text and
     * colour.
     */
    private static void showCrouton(final String text, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppCompatActivity activity = MainApplication.sLastActivity;
                if (activity == null) {
                    return;
                }
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                // The tag lookup makes a second call reuse the existing bar rather than stacking a
                // new one.
                TextView crouton = content.findViewWithTag(CROUTON_TAG);
                if (crouton == null) {
                    crouton = new TextView(activity);
                    crouton.setTag(CROUTON_TAG);
                    crouton.setGravity(Gravity.CENTER);
                    crouton.setTextColor(Color.WHITE);
                    int padding = Utils.dp2pxInt(6);
                    crouton.setPadding(padding, padding, padding, padding);
                    // Gravity in FrameLayout.LayoutParams takes effect when the content frame is a
                    // FrameLayout, pinning the bar to the top over the screen's own views.
                    content.addView(crouton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                }
                crouton.setText(text);
                crouton.setBackgroundColor(color);
            }
        });
    }
}
