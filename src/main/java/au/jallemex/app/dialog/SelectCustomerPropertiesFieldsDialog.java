/*
 * Shows one checkbox per value of a customer property and returns the ticked ones in one of two
 * ways. newInstance stores every input in plain fields. onCreateDialog builds the boxes in the
 * same order as the property's values, and the submit handler pairs box i with value i to set each
 * value's checked flag and collect the ticked ids. Outside booking details the callback's
 * onSuccess runs straight away. Inside it, save posts a form on a background thread, stores the
 * returned booking and finishes on the UI thread of MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.OnSaveCustomerProperties;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Picks which values of one customer property apply to the booking (ticked: the ids already on
 * it). From the booking details the choice is saved on the server and the booking it answers is
 * stored; otherwise the ticks are kept on the values and the caller is told.
 */
public class SelectCustomerPropertiesFieldsDialog extends DialogFragment {
    /**
     * Used only for the is_contractor form field: "1" when true, "0" when false.
     */
    private boolean isFromContractor;
    /**
     * Picks the path on save: false means no network call and no connectivity check, true means
     * the server round trip through save.
     */
    private boolean isFromBookingDetails;
    /**
     * Sent as booking_id only when booking is null; otherwise booking.getId() is used.
     */
    private int bookingId;
    private int customerId;
    /**
     * Ids are held as strings and matched against String.valueOf of each value's numeric id, so a
     * value with id 7 starts ticked when this list holds "7".
     */
    private List<String> selectedIds;
    private CustomerProperities customerProperities;
    private Booking booking;
    private OnSaveCustomerProperties onSaveCustomerProperties;
    /**
     * Filled in step with the values list, so index i in both lists names the same value; the
     * submit loop relies on this pairing.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public static DialogFragment newInstance(boolean isFromContractor, boolean isFromBookingDetails, int bookingId, int customerId, List<String> selectedIds, CustomerProperities customerProperities, Booking booking, OnSaveCustomerProperties onSaveCustomerProperties) {
        SelectCustomerPropertiesFieldsDialog dialog = new SelectCustomerPropertiesFieldsDialog();
        dialog.isFromContractor = isFromContractor;
        dialog.isFromBookingDetails = isFromBookingDetails;
        dialog.bookingId = bookingId;
        dialog.customerId = customerId;
        // A null list becomes an empty one, so the contains check in onCreateDialog needs no null
        // guard and every box starts unticked.
        dialog.selectedIds = selectedIds != null ? selectedIds : new ArrayList<String>();
        dialog.customerProperities = customerProperities;
        dialog.booking = booking;
        dialog.onSaveCustomerProperties = onSaveCustomerProperties;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated by the system, the fragment has lost what newInstance set.
        if (customerProperities == null) {
            dismissAllowingStateLoss();
            // onCreateDialog must still return a Dialog, so the base one is handed back while the
            // dismissal goes through.
            return super.onCreateDialog(savedInstanceState);
        }
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(customerProperities.getProperty_name());
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        // Emptied before filling, so building the view a second time does not leave the first
        // build's boxes ahead of the new ones and shift the index pairing.
        checkBoxes.clear();
        // A null values list is treated as empty: no boxes are shown, and a booking-details save
        // sends an empty array.
        final List<CustomerProperitiesValues> values = customerProperities.getValues() != null ? customerProperities.getValues() : new ArrayList<CustomerProperitiesValues>();
        for (CustomerProperitiesValues value : values) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(value.getCustomer_property_name());
            checkBox.setChecked(selectedIds.contains(String.valueOf(value.getCustomer_property_id())));
            ll_options.addView(checkBox);
            checkBoxes.add(checkBox);
        }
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
                JSONArray ids = new JSONArray();
                for (int i = 0; i < values.size(); i++) {
                    // The flags are written onto the values of customerProperities. onSuccess
                    // takes no arguments, so these flags are the only place the choice is left for
                    // the caller.
                    values.get(i).setChecked(checkBoxes.get(i).isChecked());
                    if (checkBoxes.get(i).isChecked()) {
                        // Collects ticked ids in list order. For example, values 3, 4 and 5 with
                        // the first and last ticked give [3,5].
                        ids.put(values.get(i).getCustomer_property_id());
                    }
                }
                // The local path comes first, so it works offline. The connectivity check guards
                // only the server path, and the dialog stays open when offline.
                if (!isFromBookingDetails) {
                    onSaveCustomerProperties.onSuccess();
                    dismissAllowingStateLoss();
                } else if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                } else {
                    FormBody.Builder form = new FormBody.Builder();
                    form.add("is_contractor", isFromContractor ? "1" : "0");
                    form.add("booking_id", (booking != null ? booking.getId() : bookingId) + "");
                    form.add("customer_id", customerId + "");
                    form.add("property_id", customerProperities.getProperty_id() + "");
                    // The whole selection goes as one JSON array text, such as "[3,5]", or "[]"
                    // when nothing is ticked.
                    form.add("customer_property_ids", ids.toString());
                    save(form, pb_load, tv_submit);
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own background show, and
            // MATCH_PARENT stretches the dialog across the screen width.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void save(final FormBody.Builder form, final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MsgTypeResponse response = RequestWrapper.saveBookingProperties(form);
                    Booking saved = null;
                    // The booking is stored only on success with a non-empty result, which also
                    // keeps get(0) below in range.
                    if (response != null && response.getType() == Utils.MessageType.success
                            && response.getBooking() != null && response.getBooking().getResult() != null && !response.getBooking().getResult().isEmpty()) {
                        Booking.saveBookings(response.getBooking().getResult());
                        // Reads the stored row back by the first result's id, so the callback gets
                        // the booking as saved locally.
                        saved = Booking.getByID(response.getBooking().getResult().get(0).getId());
                    }
                    final Booking savedBooking = saved;
                    // Without a current activity there is no UI thread to post to, so the outcome
                    // is dropped.
                    if (MainApplication.sLastActivity == null) {
                        return;
                    }
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                            // A missing type is treated as a server error, not as a failure with a
                            // message.
                            if (response == null || response.getType() == null) {
                                MsgWrapper.MsgServerErrors();
                            } else if (response.getType() == Utils.MessageType.success) {
                                // On success the dialog closes even when no booking came back;
                                // only the callback is skipped.
                                if (savedBooking != null) {
                                    onSaveCustomerProperties.onSuccessFromBooking(savedBooking);
                                }
                                dismissAllowingStateLoss();
                            } else {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), response.getMsg());
                            }
                        }
                    });
                } catch (Exception e) {
                    // A thrown exception is logged and recorded with Crashlytics, and no UI step
                    // is posted.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }).start();
    }
}
