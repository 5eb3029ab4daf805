/*
 * Builds a two-button alert whose positive button starts a background thread that calls
 * RequestWrapper.requestEditAccess. The result is then shown on the UI thread of
 * MainApplication.sLastActivity. Once the button is clicked, the request is no longer tied to the
 * dialog, so its outcome is shown even after the dialog is gone.
 */
package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shown when the edit rules do not let the worker change the booking ("booking_id" argument):
 * asks whether to request edit access from the office and sends the request.
 */
public class DialogAccessRequestConfirm extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments or no booking_id key, the id falls back to 0, and that 0 is still sent
        // if the worker confirms.
        final int bookingId = getArguments() != null ? getArguments().getInt("booking_id", 0) : 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.access_request_title);
        builder.setMessage(R.string.access_request_msg);
        // A null listener makes Cancel simply dismiss the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.request_access, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendRequest(bookingId);
            }
        });
        return builder.create();
    }

    /**
     * Static and given only the id, so the thread's runnables hold no reference to the fragment.
     */
    private static void sendRequest(final int bookingId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.requestEditAccess(bookingId);
                    // When no activity is recorded there is nowhere to show a result, so the
                    // response is dropped.
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing response and a response without a type are both reported
                            // as a server error.
                            if (response == null || response.getType() == null) {
                                MsgWrapper.MsgServerErrors();
                                return;
                            }
                            // Only the success type gets the success dialog; every other type
                            // shows the server's message under the Error title.
                            switch (response.getType()) {
                                case success:
                                    MsgWrapper.MsgshowSuccessDialog(response.getMsg());
                                    break;
                                default:
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure is printed, sent to Crashlytics, and shown as a generic server
                    // error when an activity is available.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.MsgServerErrors();
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
