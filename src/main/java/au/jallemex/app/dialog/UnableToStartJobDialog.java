/*
 * A dialog that asks why a job cannot be started and records that reason against a visit.
 * Submitting requires a reason of at least 8 characters. It then sets job status 8 and is_visited
 * 4 on the visit record, and also on the booking when the visit is the base one. Next it either
 * calls the server on a background thread or, when offline, stores a local status entry and shows
 * an alert. Both paths end by calling the callback, stopping TrackingServiceNew when no visits for
 * today still need action, and dismissing. The booking, visit and callback must be supplied
 * through getInstance or setData before the dialog is shown.
 */
package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * The three data fields are plain instance fields, set only through setData and not kept in the
 * fragment's arguments Bundle.
 */
public class UnableToStartJobDialog extends DialogFragment {
    private TextView tv_submit, tv_cancel;
    private ProgressBar pb_load;
    /**
     * Parent booking: its id is sent with every status change, and its status fields are
     * overwritten only when the visit is the base visit.
     */
    Booking booking;
    /**
     * Visit the status change applies to; when it is null, convertUnableToStartJob returns before
     * touching anything.
     */
    private BookingMultipleDays bookingMultipleDays;
    private GeneralCallback generalCallback;

    /**
     * Creates the fragment and injects the data directly with setData instead of through
     * arguments.
     */
    public static UnableToStartJobDialog getInstance(Booking booking,BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        UnableToStartJobDialog mixedVisitSendCommentDialog = new UnableToStartJobDialog();
        mixedVisitSendCommentDialog.setData(booking,bookingMultipleDays, generalCallback);
        return mixedVisitSendCommentDialog;
    }

    public void setData(Booking _booking,BookingMultipleDays _bookingMultipleDays, GeneralCallback _generalCallback) {
        this.booking = _booking;
        this.bookingMultipleDays = _bookingMultipleDays;
        this.generalCallback = _generalCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keeps the keyboard hidden when the dialog opens, even though the layout contains a text
        // field.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The transparent window background lets the inflated layout's own background show as the
        // dialog's shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The visible content does not come from here; onCreateDialog places the layout straight
        // into the dialog window.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        return v;


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the view is handed to the window later with
        // setContentView.
        View dialogLayout = View.inflate(getActivity(), R.layout.unable_to_start_dialog, null);


        TextInputEditText ed_why=dialogLayout.findViewById(R.id.ed_why);
        tv_cancel = dialogLayout.findViewById(R.id.tv_cancel);
        tv_submit = dialogLayout.findViewById(R.id.tv_submit);
        pb_load = dialogLayout.findViewById(R.id.pb_load);

        TextInputLayout til_ed_why=dialogLayout.findViewById(R.id.til_ed_why);

        // A plain Dialog is used and filled by hand; touches outside are ignored so the reason is
        // not lost by accident.
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);

        // Submit validates the reason, locks the dialog, shows the progress ring in place of the
        // button, hides the keyboard and starts the conversion.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A null Editable leaves the dialog unchanged with no error shown.
                    if (ed_why.getText() == null )
                        return;
                    String ed_why_text = ed_why.getText().toString();
                    // The length test is "< 8", so a reason needs at least 8 characters, as the
                    // message asks. For example "abcdefg" (7) is rejected and "abcdefgh" (8) is
                    // accepted. The empty-string check is already covered by the length test.
                    if (ed_why_text.equalsIgnoreCase("") || ed_why_text.toCharArray().length < 8) {
                        til_ed_why.setErrorEnabled(true);
                        til_ed_why.setError(getString(R.string.at_least_8_char));
                        return;
                    }else{
                        // Clears an error left by an earlier too-short attempt before the request
                        // goes out.
                        til_ed_why.setError("");
                        til_ed_why.setErrorEnabled(false);
                    }
                    Log.i("UnableToStartDialog", "ed_why = " + ed_why_text);

                    // Cancel stays disabled while the status change is in flight; only an error
                    // response from the server enables it again.
                    tv_cancel.setEnabled(false);
                    MsgWrapper.showRingProgress(pb_load, tv_submit);
                    Utils.hideMyKeyboard(view);
                    convertUnableToStartJob(ed_why_text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // requestFeature has to run before any content is set on the window, or Android throws, so
        // it comes before setContentView.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(dialogLayout);
        // The width is set after the content so the dialog spans the screen while its height
        // follows the layout.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }



    /**
     * Updates the in-memory models first, then picks the online or offline path. For a base visit
     * both the booking and the visit receive status 8, is_visited 4 and the reason. For any other
     * visit only the visit changes.
     */
    private void convertUnableToStartJob(String reason) {
        try {
            if (bookingMultipleDays==null)
                return;
            if (bookingMultipleDays.is_base()) {
                booking.setScheduled_visit_job_status(8);
                booking.setIs_visited(4);
                booking.setJob_extra_comments(reason);

                bookingMultipleDays.setScheduled_visit_job_status(8);
                bookingMultipleDays.setIs_visited(4);
                bookingMultipleDays.setExtra_comments(reason);
            } else {
                bookingMultipleDays.setScheduled_visit_job_status(8);
                bookingMultipleDays.setIs_visited(4);
                bookingMultipleDays.setExtra_comments(reason);
            }

            // The static connectivity flag alone decides the path; a request that fails while the
            // flag says connected does not fall back to the offline path.
            if (MainApplication.isConnected) {
                editVisitOnline(bookingMultipleDays,reason);
            } else {
                editVisitOffline(bookingMultipleDays);
            }

        } catch (Exception exp) {
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    private void editVisitOffline(BookingMultipleDays bookingMultipleDays) {
        // Uses the last known location, which can be null; in that case 0,0 is stored as the
        // coordinates.
        Location mCurrentLocation = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
        if (mCurrentLocation != null) {
            // Stores status 8 with the base flag, visit id, booking id and current time. Unlike
            // the online call, the reason is not passed here; it travels only in the visit's extra
            // comments.
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(8,
                    bookingMultipleDays.is_base(),
                    bookingMultipleDays.getId(),
                    booking.getId(), new Date(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), null,
                    null, 1);
        } else {
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(8,
                    bookingMultipleDays.is_base(),
                    bookingMultipleDays.getId(),
                    booking.getId(), new Date(), 0d, 0d, null,
                    null, 1);
        }
        // The booking is flagged as not synced before updateBooking, so the stored row carries the
        // flag.
        booking.setSyncStatus(false);
        BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

        booking.updateBooking();
        try {
            // The alert is built on MainApplication.sLastActivity rather than this fragment's
            // activity and cannot be cancelled, so the user must press OK.
            new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode_booking))
                    .setCancelable(false)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                if (generalCallback!=null)
                                    generalCallback.onSuccess(booking.getId());

                                // TrackingServiceNew is stopped only when getTodayDatesWithAction
                                // returns null or an empty list, meaning nothing else today still
                                // needs tracking.
                                List<BookingMultipleDays> mTodayDates = BookingMultipleDays.getTodayDatesWithAction();
                                if (mTodayDates == null || mTodayDates.isEmpty()) {
                                    Intent serviceIntent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                                    MainApplication.sLastActivity.stopService(serviceIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Placed outside the try so the dialog closes even if the callback or
                            // the service check throws.
                            dismiss();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The request in run() is a blocking call that returns its response directly, so it runs off
     * the main thread; UI changes go back through runOnUiThread.
     */
    private void editVisitOnline(BookingMultipleDays bookingMultipleDay, String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Location mCurrentLocation = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                    double mCurrentLatitude = 0;
                    double mCurrentLongitude = 0;
                    if (mCurrentLocation != null) {
                        mCurrentLatitude = mCurrentLocation.getLatitude();
                        mCurrentLongitude = mCurrentLocation.getLongitude();
                    }
                    Date mCurrentDate = new Date();
                    // By default the time is formatted with the shared send formatter, and the
                    // timezone sent is the empty string.
                    String job_status_time = Utils.sdfDateTimeToSend.format(mCurrentDate);
                    Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time);
                    String timezone = "";
                    // For virtual bookings the time is reformatted in the booking's own timezone,
                    // and that zone is sent with the request. For example, a booking in a zone
                    // ahead of the device gets a later wall-clock time.
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        timezone = booking.getTimezone();
                        // This changes the timezone on a static, shared formatter, and the change
                        // stays in place for later users of Utils.sdfDateTimeToSendLocal.
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                        job_status_time = Utils.sdfDateTimeToSendLocal.format(mCurrentDate);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + job_status_time);
                    }
                    // Same status 8 and identifiers as the offline path, plus the formatted time,
                    // timezone and reason; an empty JSONArray is passed for the list argument.
                    MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(8,
                            bookingMultipleDay.is_base(), bookingMultipleDay.getId(),
                            booking.getId(), job_status_time, mCurrentLatitude, mCurrentLongitude, new JSONArray(), null, null,
                            1, timezone,reason);

                    // With no current activity there is nowhere to post the result, so the outcome
                    // is dropped.
                    if (MainApplication.sLastActivity == null)
                        return;

                    MsgTypeResponse finalResponse = response;
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A missing response or type leaves the dialog as it is.
                            if (finalResponse == null || finalResponse.getType() == null)
                                return;

                            // Only success and error are handled; any other type changes nothing.
                            switch (finalResponse.getType()) {

                                case success:
                                    try {
                                        // The bookings returned by the server are saved locally
                                        // before the callback runs, so the callback sees the
                                        // updated data.
                                        Booking.saveBookings(finalResponse.getBooking().getResult());
                                        if (generalCallback!=null)
                                            generalCallback.onSuccess(booking.getId());

                                        List<BookingMultipleDays> mTodayDates = BookingMultipleDays.getTodayDatesWithAction();

                                        if (mTodayDates == null || mTodayDates.isEmpty()) {
                                            Intent serviceIntent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                                            MainApplication.sLastActivity.stopService(serviceIntent);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dismiss();
                                    break;
                                case error:
                                    // On error the submit button comes back and Cancel is enabled
                                    // again; the dialog stays open with the reason so the user can
                                    // retry.
                                    MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), finalResponse.getMsg());
                                    tv_cancel.setEnabled(true);
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
