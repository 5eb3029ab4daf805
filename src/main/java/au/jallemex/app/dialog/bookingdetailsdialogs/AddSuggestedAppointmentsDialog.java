/*
 * Lets the user propose other appointment times for a booking and submit them to the server.
 * newInstance passes in the booking, a list of TimeInterval entries and an onSave callback. That
 * one list backs the RecyclerView adapter, the add-more action and the request body, so all three
 * see the same entries. Submitting runs on a new thread that packs each complete from/to pair into
 * JSON, posts it with the booking id and timezone, and saves any bookings returned. Results appear
 * as alerts on MainApplication.sLastActivity; confirming a success alert hands the list to onSave,
 * while confirming the cancel prompt hands over an empty list.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.AddAvailableTimeAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.models.TimeInterval;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddSuggestedAppointmentsDialog extends DialogFragment {

    Booking booking;
    /**
     * The entries the user edits; setData replaces this list with the caller's, and
     * addNewAvailableTime appends to it.
     */
    ArrayList<TimeInterval> suggested_appointment = new ArrayList<>();
    AddAvailableTimeAdapter addAvailableTimeAdapter;
    onSave onSave;
    RecyclerView rv_available_time;
    TextView tv_submit;
    ProgressBar pb_load;
    /**
     * Total service time of the booking in hours, shown as the estimated duration and passed to
     * the adapter.
     */
    double booking_duration;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public AddSuggestedAppointmentsDialog() {
    }

    public static DialogFragment newInstance(Booking booking, ArrayList<TimeInterval> suggested_appointment, onSave onSave) {
        AddSuggestedAppointmentsDialog frag = new AddSuggestedAppointmentsDialog();
        frag.setData(booking, suggested_appointment, onSave);
        return frag;
    }

    public void setData(Booking booking, ArrayList<TimeInterval> suggested_appointment, onSave onSave) {
        this.booking = booking;
        this.suggested_appointment = suggested_appointment;
        this.onSave = onSave;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog appears and removes the window's default
        // background.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Recreated by the system, the fragment has lost the booking and onSave set by setData.
        if (onSave == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        View view = View.inflate(getActivity(), R.layout.dialog_add_suggested_appointments, null);

        rv_available_time = view.findViewById(R.id.rv_available_time);
        TextView tv_add_more = view.findViewById(R.id.tv_add_more);
        tv_submit = view.findViewById(R.id.tv_submit);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        pb_load = view.findViewById(R.id.pb_load);
        TextView tv_est_duration = view.findViewById(R.id.tv_est_duration);
        // Example: services of 1.5 and 0.75 hours sum to 2.25, which is converted from decimal
        // hours for the duration label.
        booking_duration = getSumOfEstimatedHours();
        tv_est_duration.setText(Utils.getDurationByUnit(Utils.convertDecimalToTime("hour", booking_duration)));

        // An empty list gets one blank entry, so the form opens with a row to fill in.
        if (suggested_appointment.isEmpty()) {
            addNewAvailableTime();
        }
        rv_available_time.setNestedScrollingEnabled(false);
        rv_available_time.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity));
        addAvailableTimeAdapter = new AddAvailableTimeAdapter(suggested_appointment, booking_duration);
        rv_available_time.setAdapter(addAvailableTimeAdapter);
        tv_add_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    addNewAvailableTime();
                    // addNewAvailableTime appends at the end, so the new row sits at size minus
                    // one; with two entries already present, the insert is reported at position 2.
                    addAvailableTimeAdapter.notifyItemInserted(suggested_appointment.size() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAvailableTimes();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // Touches outside do not close this dialog, so a stray tap cannot discard entries still
        // being edited.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Fills the screen in both directions and uses DialogAnimation for window transitions.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        return dialog;

    }

    /**
     * The whole request runs off the UI thread, including the progress toggle. Entries are read
     * from the list the adapter edits, as they stand when the thread runs.
     */
    private void sendAvailableTimes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_load, tv_submit);
                    String _zonId = "";
                    JSONArray arr = new JSONArray();
                    // Each TimeInterval holds its own list of BookingTimeSuggestions, and only
                    // pairs with both from and to set are sent, formatted by
                    // Utils.sdfDateTimeToSend. Example: one entry with a complete slot plus one
                    // whose to is still null gives a one-element array.
                    if (!suggested_appointment.isEmpty()) {
                        for (int i = 0; i < suggested_appointment.size(); i++) {
                            for (int j = 0; j < suggested_appointment.get(i).getIntervals().size(); j++) {
                                if (suggested_appointment.get(i).getIntervals().get(j).getFrom() != null && suggested_appointment.get(i).getIntervals().get(j).getTo() != null) {
                                    JSONObject json = new JSONObject();
                                    Log.i("sssssssssss", "onClick: " + suggested_appointment.get(i).getIntervals().get(j).getFrom() + "      -----     "  + suggested_appointment.get(i).getIntervals().get(j).getTo());
                                    json.put("from",Utils.sdfDateTimeToSend.format(suggested_appointment.get(i).getIntervals().get(j).getFrom()));
                                    json.put("to", Utils.sdfDateTimeToSend.format(suggested_appointment.get(i).getIntervals().get(j).getTo()));
                                    arr.put(json);
                                }
                            }
                        }
                    }

                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("booking_id", "" + booking.getId());
                    // The array is sent as a JSON string inside a form field, not as a JSON
                    // request body.
                    formBuilder.add("intervals", "" + arr.toString());
                    // Sends the booking's own timezone, or _zonId when the booking has none.
                    formBuilder.add("timezone", "" + (booking.getTimezone() != null ? booking.getTimezone() : _zonId));

                    AcceptStatusResponse response = RequestWrapper.saveFieldworkerTimeSuggestions(formBuilder);
                    // If the response or its type is null, the only effect is that the progress
                    // ring is removed and the dialog stays open; the same happens when any step
                    // throws.
                    if (response != null && response.getType() != null) {
                        switch (response.getType()) {
                            case success:
                                if (response.getResultObject() != null) {
                                    // This local name shadows the booking field inside the block,
                                    // and returned bookings are stored only when the list is not
                                    // empty.
                                    ArrayList<Booking> booking = response.getResultObject().getBookings();
                                    if (booking != null && booking.size() > 0) {
                                        Booking.saveBookings(booking);
                                    }
                                }
                                // The OK button of this alert, not this line, triggers onSave and
                                // closes the fragment.
                                showAlertDialog(getString(R.string.Success), response.getMsg());
                                break;
                            case error:
                                showAlertDialog(getString(R.string.Error), response.getMsg());
                                break;
                        }
                    }
                    MsgWrapper.dismissRingProgress(pb_load, tv_submit);

                } catch (Exception e) {
                    MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Appends a TimeInterval holding a single blank BookingTimeSuggestions, so each new row starts
     * with one empty slot.
     */
    private void addNewAvailableTime() {
        try {
            TimeInterval timeInterval = new TimeInterval();
            ArrayList<BookingTimeSuggestions> suggestions = new ArrayList<>();
            BookingTimeSuggestions suggestions1 = new BookingTimeSuggestions();
            suggestions.add(suggestions1);
            timeInterval.setIntervals(suggestions);
            suggested_appointment.add(timeInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Alert Dialog
    public void showAlertDialog(final String title, final String subtitle) {
        // Called from the request thread, so the alert is built on the UI thread of the last
        // recorded activity; if there is no such activity, nothing is shown.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity);
                        alertDialog.setTitle(title);
                        alertDialog.setMessage(subtitle);
                        alertDialog.setCancelable(true);
                        alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Success is recognised by matching the title against the
                                // localized Success string, so only that alert ends the flow.
                                // After an error alert the dialog stays open for changes.
                                if (title.equalsIgnoreCase(getString(R.string.Success))) {
                                    if (onSave != null) {
                                        onSave.onSuccess(suggested_appointment);
                                    }
                                    dismissAllowingStateLoss();
                                }
                            }
                        });
                        alertDialog.create().show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showCancelDialog() {
        try {
            // Asks for confirmation before the suggestions are abandoned; the negative button
            // closes only this prompt.
            final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getString(R.string.confirm))
                    .setMessage(getString(R.string.are_you_sure_cancel_add_suggest_times))
                    .setPositiveButton(getString(R.string.yes_i_cant_accept_this_booking_at_anytime).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming the cancel reports an empty list, unlike the success
                            // path. onSave is set whenever the dialog shows.
                            onSave.onSuccess(new ArrayList<TimeInterval>());
                            dismissAllowingStateLoss();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_label).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // The buttons exist only once the alert is shown, so the positive button's
                    // gravity is set in the show listener.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setGravity(Gravity.END);
                }
            });

            dialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds getService_time over a copy of the booking's services. It returns 0.0 when the booking
     * or its service list is null or empty; if an exception occurs, the loop stops and the sum
     * reached so far is returned.
     */
    private double getSumOfEstimatedHours() {
        double total_time = 0.0;
        try {
            if (booking != null && booking.getBookingService() != null && !booking.getBookingService().isEmpty()) {
                final ArrayList<BookingService> bookingServiceList = new ArrayList<>(booking.getBookingService());
                for (int i = 0; i < bookingServiceList.size(); i++) {
                    total_time += bookingServiceList.get(i).getService_time();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return total_time;
    }

    /**
     * Receives the submitted entries after a confirmed success, or an empty list when the user
     * confirms cancelling.
     */
    public interface onSave {
        void onSuccess(ArrayList<TimeInterval> suggesteAppointment);
    }

    public interface onAddNewInterval {
        void onSuccess(BookingTimeSuggestions intervals, int intervalIndex);
    }

}
