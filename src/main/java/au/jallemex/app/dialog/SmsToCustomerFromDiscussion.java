/*
 * Asks whether to send a posted discussion message to the customer by SMS. On Send, sendSms posts
 * the booking, customer, mobile and text from a background thread. On the UI thread of
 * MainApplication.sLastActivity it then shows the server's success message or a server error, or
 * opens the device's SMS app addressed to the mobile with the text the server returned.
 */
package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;

/**
 * After a discussion message is posted, offers to send the same text to the customer's mobile.
 * The server sends the SMS; when it cannot, the device's SMS app opens with the text it returns.
 */
public class SmsToCustomerFromDiscussion extends DialogFragment {
    private int bookingId;
    private int customerId;
    private String mobile;
    private String message;

    /**
     * The values live in plain fields set here, not in the fragment's arguments.
     */
    public static SmsToCustomerFromDiscussion newInstance(int bookingId, int customerId, String mobile, String message) {
        SmsToCustomerFromDiscussion dialog = new SmsToCustomerFromDiscussion();
        dialog.bookingId = bookingId;
        dialog.customerId = customerId;
        dialog.mobile = mobile;
        dialog.message = message;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The prompt, formatted with the mobile, is followed by a blank line and then the message
        // itself. The negative button has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sms_customer_title)
                .setMessage(getString(R.string.sms_customer_msg, mobile) + "\n\n" + message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is already closing when the thread runs, so results are shown
                        // through sLastActivity rather than through this fragment.
                        sendSms();
                    }
                })
                .create();
    }

    private void sendSms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder params = new FormBody.Builder();
                    params.add("booking_id", bookingId + "");
                    params.add("customer_id", customerId + "");
                    params.add("to_mobile", mobile);
                    // A null message is sent as an empty string.
                    params.add("msg", message != null ? message : "");
                    final MsgResponse response = RequestWrapper.sendSMSToCustomer(params);
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response without an authorisation field counts as a server error.
                            if (response == null || response.getAuthrezed() == null) {
                                MsgWrapper.MsgServerErrors();
                            } else if (response.isSuccess()) {
                                MsgWrapper.MsgshowSuccessDialog(response.getMsg());
                            } else {
                                // Taken when success is false: smsto: addresses the mobile, and
                                // sms_body pre-fills the server's sms text, which need not equal
                                // message.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
                                intent.putExtra("sms_body", response.getSms());
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }
}
