/*
 * Single-field form that saves one value of a customer property to the server. Factories fill
 * package-private fields; subclasses also set the existing value's id, its text and their
 * callback. onCreateDialog builds the form, and submit checks the text and calls save. save posts
 * a form on a background thread and returns to the UI thread through
 * MainApplication.sLastActivity. On a success response onSaved notifies whichever callbacks are
 * set and the dialog closes; any other outcome leaves it open.
 */
package au.jallemex.app.dialog.newbooking;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import okhttp3.FormBody;

/**
 * Adds a value to one of the customer's properties (for example another site under "Sites") and
 * saves it on the server. EditPropertiesDialog and ViewPropertiesDialog change an existing value
 * through the same form.
 */
public class AddPropertiesDialog extends DialogFragment {
    boolean isFromContractor;
    /**
     * Id of the value being changed; getInstance never sets it, so adding sends 0 as
     * customer_property_id.
     */
    int customerPropertyId;
    String value = "";
    String title;
    int customerId;
    int propertyId;
    /**
     * Sent as booking_id only when booking is null; a value above 0 also makes onSaved report the
     * edit back with position.
     */
    int bookingId;
    int position;
    Booking booking;
    GeneralCallback generalCallback;
    OnSaveCustomerProperties onSaveCustomerProperties;

    public static AddPropertiesDialog getInstance(boolean isFromContractor, int propertyId, String propertyName, int customerId, Booking booking, GeneralCallback generalCallback) {
        AddPropertiesDialog dialog = new AddPropertiesDialog();
        dialog.isFromContractor = isFromContractor;
        dialog.propertyId = propertyId;
        dialog.title = propertyName;
        dialog.customerId = customerId;
        dialog.booking = booking;
        dialog.generalCallback = generalCallback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        final EditText ed_text = view.findViewById(R.id.ed_text);
        ed_text.setText(value);
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        tv_submit.setText(R.string.save);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input made only of spaces shows the required error
                // and is not sent.
                String text = ed_text.getText().toString().trim();
                if (text.isEmpty()) {
                    ed_text.setError(getString(R.string.required));
                } else if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                } else {
                    save(text, pb_load, tv_submit);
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

    private void save(final String text, final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        final FormBody.Builder form = new FormBody.Builder();
        form.add("is_contractor", isFromContractor ? "1" : "0");
        form.add("customer_id", customerId + "");
        form.add("property_id", propertyId + "");
        form.add("customer_property_id", customerPropertyId + "");
        form.add("customer_property_name", text);
        // booking takes precedence over bookingId: a booking with id 42 sends "42", while a null
        // booking with bookingId -1 sends "-1".
        form.add("booking_id", (booking != null ? booking.getId() : bookingId) + "");
        // saveCustomerProperty returns its response directly, so the call runs on this worker
        // thread rather than on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.saveCustomerProperty(form);
                    // With no activity to post to, the thread ends here and the progress indicator
                    // and the dialog are left as they are.
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                            // A null response or a null type shows the generic server error.
                            // Success notifies and closes the dialog. Any other type shows the
                            // server message and keeps the dialog open for another try.
                            if (response == null || response.getType() == null) {
                                MsgWrapper.MsgServerErrors();
                            } else if (response.getType() == Utils.MessageType.success) {
                                onSaved(text);
                                dismissAllowingStateLoss();
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures in the request or in posting are printed and recorded with
                    // Crashlytics only; the user sees no message.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }

    /**
     * Example: EditPropertiesDialog with bookingId -1 triggers only onSuccess.
     * ViewPropertiesDialog with bookingId 15 and position 2 also calls onEditFromBookingDetails
     * with the value id, the new text, the property id and 2.
     */
    void onSaved(String text) {
        if (generalCallback != null) {
            generalCallback.onSuccess();
        }
        if (onSaveCustomerProperties != null) {
            onSaveCustomerProperties.onSuccess();
            if (bookingId > 0) {
                onSaveCustomerProperties.onEditFromBookingDetails(customerPropertyId, text, propertyId, position);
            }
        }
    }
}
