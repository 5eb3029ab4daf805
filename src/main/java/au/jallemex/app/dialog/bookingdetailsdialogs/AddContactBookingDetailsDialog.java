/*
 * Collects a contact's name, mobile and e-mail for the booking's customer and adds the contact on
 * the server. The submit handler validates the fields. send then shows progress, posts the form on
 * a background thread and saves any returned bookings locally. On the UI thread of
 * MainApplication.sLastActivity it either shows the server's error or, when the host implements
 * BookingDetailsAddEditActionsCallBack, hands it the booking reread from local storage. Saving
 * happens before the UI step, so the reread sees the server's version.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;

/**
 * Adds a contact person (name, mobile, e-mail) to the booking's customer on the server, saves the
 * booking it answers and refreshes the booking details.
 */
public class AddContactBookingDetailsDialog extends DialogFragment {
    /**
     * Set only through getInstance. Its id and customer go into the form, so it must be non-null
     * by the time of submit.
     */
    private Booking booking;

    public static AddContactBookingDetailsDialog getInstance(Booking booking) {
        AddContactBookingDetailsDialog dialog = new AddContactBookingDetailsDialog();
        dialog.booking = booking;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.add_contact_dialog, null);
        final EditText ed_first_name = view.findViewById(R.id.ed_first_name);
        final EditText ed_last_name = view.findViewById(R.id.ed_last_name);
        final EditText ed_mobile = view.findViewById(R.id.ed_mobile);
        final EditText ed_email = view.findViewById(R.id.ed_email);
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are trimmed, so a field of spaces counts as empty.
                String firstName = ed_first_name.getText().toString().trim();
                String mobile = ed_mobile.getText().toString().trim();
                String email = ed_email.getText().toString().trim();
                // The checks run in order and stop at the first failure, which gets the error:
                // first name, then at least one of mobile or e-mail, then the e-mail format only
                // when an e-mail is given. For example, "Ann" with no mobile and "ann@" fails on
                // the e-mail format.
                if (firstName.isEmpty()) {
                    ed_first_name.setError(getString(R.string.required));
                } else if (mobile.isEmpty() && email.isEmpty()) {
                    ed_mobile.setError(getString(R.string.mobile_or_email));
                } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    ed_email.setError(getString(R.string.invalid_email));
                } else if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                } else {
                    FormBody.Builder form = new FormBody.Builder();
                    form.add("booking_id", booking.getId() + "");
                    // A booking without a customer sends customer_id "0".
                    form.add("customer_id", booking.getCustomer() != null ? booking.getCustomer().getId() + "" : "0");
                    form.add("first_name", firstName);
                    // The last name is optional and goes as typed, possibly empty. An empty mobile
                    // or e-mail is also sent as an empty string.
                    form.add("last_name", ed_last_name.getText().toString().trim());
                    form.add("mobile1", mobile);
                    form.add("email1", email);
                    send(form, pb_load, tv_submit);
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void send(final FormBody.Builder form, final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.addBookingContact(form);
                    // Stored on the worker thread before switching threads, so getByID in the
                    // success branch reads the updated row.
                    if (response != null && response.getType() == Utils.MessageType.success
                            && response.getBooking() != null && response.getBooking().getResult() != null) {
                        Booking.saveBookings(response.getBooking().getResult());
                    }
                    // With no current activity there is nothing to post to, so the result is
                    // dropped and the progress ring stays as it is.
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                            // Returns before the switch, because switching on a null enum throws a
                            // NullPointerException.
                            if (response == null || response.getType() == null) {
                                MsgWrapper.MsgServerErrors();
                                return;
                            }
                            switch (response.getType()) {
                                case success:
                                    // Hosts that do not implement the callback get no refresh, but
                                    // the dialog still closes.
                                    if (MainApplication.sLastActivity instanceof BookingDetailsAddEditActionsCallBack) {
                                        ((BookingDetailsAddEditActionsCallBack) MainApplication.sLastActivity).refreshBooking(Booking.getByID(booking.getId()));
                                    }
                                    dismissAllowingStateLoss();
                                    break;
                                // Any type other than success shows the server's message under the
                                // error title and keeps the dialog open.
                                default:
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions are logged and recorded with Crashlytics, and no UI step follows.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }
}
