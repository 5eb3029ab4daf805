package au.jallemex.app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

public class TodayProcessNotAttendingDialog extends DialogFragment {

    /**
     * The activity, the booking and the callback come only from setData. The booking is the stored
     * Booking reloaded by the day's booking id, and it is the copy that offline saves and status
     * requests use.
     */
    private Activity activity;
    private Booking booking;
    private GeneralCallback generalCallback;


    /**
     * rl_confirm is the single action button for both steps. rl_cancellation holds the policy
     * WebView and is hidden once the reason step starts.
     */
    private ViewGroup rl_confirm, rl_cancellation;
    /**
     * Its text doubles as the step marker that the confirm click handler reads.
     */
    private TextView tv_confirm;
    private TextView tv_char_num;
    private TextView tv_title;

    private BookingMultipleDays bookingMultipleDays;

    /**
     * progress_bar covers the policy load; pb_submit is the ring shown on the button while a
     * submit is in flight.
     */
    private ProgressBar progress_bar, pb_submit;
    private WebView webView;

    /**
     * These make up the reason step: sv_tell_why stays hidden until nextToSubmit shows it, and
     * ed_why holds the comment that is sent.
     */
    private ScrollView sv_tell_why;
    private EditText ed_why;


    /**
     * State is passed in through setData rather than arguments, so a fragment recreated by the
     * system has null activity, bookingMultipleDays and callback, and closes itself.
     */
    public static DialogFragment getInstance(Activity activity, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        TodayProcessNotAttendingDialog todayProcessActivityDialog = new TodayProcessNotAttendingDialog();
        todayProcessActivityDialog.setData(activity, bookingMultipleDays, generalCallback);
        return todayProcessActivityDialog;
    }

    /**
     * bookingMultipleDays must be non-null, because its booking id is read at once to reload the
     * Booking from the database. A null argument throws here and never reaches the check in
     * onCreateDialog.
     */
    public void setData(Activity activity, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        this.activity = activity;
        this.bookingMultipleDays = bookingMultipleDays;
        this.generalCallback = generalCallback;
        booking = Booking.getByID(this.bookingMultipleDays.getBooking().getId());
    }


    public TodayProcessNotAttendingDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog window first opens.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //set bg for dialog
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content view is set on the dialog window in onCreateDialog, not returned from here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning the base dialog still gives the framework a Dialog while the dismiss takes
        // effect.
        if (activity == null || bookingMultipleDays == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Built on the stored activity, so the layout inflater and theme come from that activity
        // and not from the fragment's context.
        Dialog mDialog = new Dialog(activity);

        @SuppressLint("InflateParams") View mView = activity.getLayoutInflater().inflate(R.layout.dialog_today_process_not_attending, null);

        rl_confirm = mView.findViewById(R.id.rl_confirm);
        tv_confirm = mView.findViewById(R.id.tv_confirm);
        tv_title = mView.findViewById(R.id.tv_title);

        ImageView iv_close = mView.findViewById(R.id.iv_close);

        rl_cancellation = mView.findViewById(R.id.rl_cancellation);
        webView = mView.findViewById(R.id.webView);
        progress_bar = mView.findViewById(R.id.progress_bar);

        pb_submit = mView.findViewById(R.id.pb_submit);


        sv_tell_why = mView.findViewById(R.id.sv_tell_why);
        ed_why = mView.findViewById(R.id.ed_why);
        tv_char_num = mView.findViewById(R.id.tv_char_num);


        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        rl_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tv_confirm.getText().toString().equalsIgnoreCase(getString(R.string.i_understand))) {
                        nextToSubmit();
                    } else if (tv_confirm.getText().toString().equalsIgnoreCase(getString(R.string.submit))) {

                        sendNotAttending(bookingMultipleDays, ed_why.getText().toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });


        // Runs before the text watcher is attached. When offline it calls nextToSubmit at once,
        // which needs only the views bound above.
        getCancellationPolicy();

        ed_why.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Submit is enabled only at 8 or more characters after trimming, but the counter
                // shows the raw length. For example, "  hi there " trims to 8 characters and
                // enables the button, while the counter reads 11 / 200. This watcher does not cap
                // the length at 200.
                if (editable.toString().trim().length() < 8) {
                    rl_confirm.setEnabled(false);
                } else rl_confirm.setEnabled(true);

                tv_char_num.setText(editable.length() + " / 200");

            }
        });


        // Tapping outside closes the dialog without sending anything.
        mDialog.setCanceledOnTouchOutside(true);

        // The title feature has to be requested before setContentView below, because Android
        // rejects feature requests once content is set.
        if (mDialog.getWindow() != null)
            mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.getWindow().setContentView(mView);
        // full width, height wraps content
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return mDialog;
    }


    /**
     * When connected, shows the policy title and spinner, then fetches the policy off the main
     * thread using the logged-in user's access token. When not connected, goes straight to the
     * reason step.
     */
    private void getCancellationPolicy() {
        if (MainApplication.isConnected) {
            progress_bar.setVisibility(View.VISIBLE);
            tv_title.setText(getString(R.string.cancellation_policy));

            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultFontSize(15);
            // Scripts inside the returned policy HTML run in this WebView.
            webSettings.setJavaScriptEnabled(true);


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CancellationPolicy cancellationPolicy = RequestWrapper.getCancellationPolicy(MainApplication.getLoginUser().getAccess_token());

                        // The result is posted through MainApplication.sLastActivity rather than
                        // the activity field set in setData.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The confirm button is shown whatever the result, so the user can
                                // move on after an empty or failed load.
                                rl_confirm.setVisibility(View.VISIBLE);

                                if (cancellationPolicy != null) {
                                    if (cancellationPolicy.getCancelation_policy() != null) {

                                        String strBase0 = "<html><body style=\"background-color:#ffffff;\" color: #696d6e;>"
                                                + cancellationPolicy.getCancelation_policy() + "</body></html>";

                                        // An empty policy string is replaced by a fixed "No
                                        // Cancellation Policy" page. A null policy text loads
                                        // nothing, so the WebView stays blank while the spinner is
                                        // hidden.
                                        if (cancellationPolicy.getCancelation_policy().equalsIgnoreCase("")) {
                                            strBase0 = "<html><body style=\"background-color:#ffffff;\" color: #696d6e;>No Cancellation Policy</body></html>";
                                        }
                                        try {
                                            String unencodedHtml = strBase0;
                                            // Base64 lets loadData take the HTML as it is; with
                                            // the plain encoding, characters such as the '#' in
                                            // the colour values would need percent-escaping.
                                            String encodedHtml = Base64.encodeToString(unencodedHtml.getBytes("UTF-8"), Base64.DEFAULT);
                                            webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // A null response shows the generic server error, and the
                                    // dialog stays on the policy step with the button visible.
                                    MsgWrapper.MsgServerErrors();
                                }
                                progress_bar.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        // If the request throws, nothing is posted back to the UI thread. The
                        // spinner stays visible, and the confirm button is not made visible here.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        } else nextToSubmit();
    }


    /**
     * Switches to the reason step. The policy panel hides, the button text becomes the "Submit"
     * marker the click handler checks, and the counter resets to its zero text. The button stays
     * disabled until the watcher sees 8 trimmed characters.
     */
    private void nextToSubmit() {
        rl_cancellation.setVisibility(View.GONE);
        sv_tell_why.setVisibility(View.VISIBLE);

        rl_confirm.setVisibility(View.VISIBLE);
        tv_confirm.setText(getString(R.string.submit));
        tv_char_num.setText(R.string.zero_char_200);
        tv_title.setText(getString(R.string.tell_us_why));
        rl_confirm.setEnabled(false);
    }


    /**
     * The status change is applied in memory before the online or offline branch. For a base day
     * the stored booking gets the same status 7, is_visited 0 and comment as the day record; any
     * other day changes only the day record.
     */
    private void sendNotAttending(BookingMultipleDays bookingMultipleDays, String comment) {

        if (bookingMultipleDays == null) return;
        try {
            // Dims the button and shows the ring for the length of the send; each failure path
            // below restores both.
            changeSubmitButtonState(false);
            MsgWrapper.showRingProgress(pb_submit, tv_confirm);

            if (bookingMultipleDays.is_base()) {
                booking.setScheduled_visit_job_status(7);
                booking.setIs_visited(0);
                booking.setJob_extra_comments(comment);

                bookingMultipleDays.setScheduled_visit_job_status(7);
                bookingMultipleDays.setIs_visited(0);
                bookingMultipleDays.setExtra_comments(comment);

            } else {
                bookingMultipleDays.setScheduled_visit_job_status(7);
                bookingMultipleDays.setIs_visited(0);
                bookingMultipleDays.setExtra_comments(comment);
            }


            if (MainApplication.isConnected) {
                editVisit(bookingMultipleDays, comment);
            } else {
                // Subworkers cannot queue offline changes. They only see a no-connection message,
                // and the button is re-enabled so they can try again.
                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                    MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                    changeSubmitButtonState(true);
                    MsgWrapper.MsgNoInternetConnection();
                } else {

                    // The last known location is used as it is, and 0.0, 0.0 is stored when there
                    // is none.
                    Location location = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                    if (location != null) {
                        // Records status 7 locally for this day and booking, stamped with the
                        // device's current Date. The comment is not part of this row and travels
                        // only on the saved records.
                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(7,
                                bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking.getId(), new Date(),
                                location.getLatitude(), location.getLongitude(), null,
                                null, 1);
                    } else {
                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(7,
                                bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking.getId(), new Date(),
                                0.0, 0.0, null,
                                null, 1);
                    }

                    // The booking is flagged unsynced and both records are written. For a non-base
                    // day this rewrites the stored booking with its unchanged fields.
                    booking.setSyncStatus(false);
                    BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                    booking.updateBooking();

                    try{
                        // The alert cannot be cancelled, so the callback and the dismiss happen
                        // only when the user taps OK. If showing it fails, the failure is recorded
                        // and this dialog stays open.
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode_booking))
                                .setCancelable(false)
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.ok_), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The keyboard is hidden from tv_title before the dialog
                                        // goes away.
                                        Utils.hideMyKeyboard(tv_title);

                                        if (generalCallback != null)
                                            generalCallback.onSuccess(booking.getId());


                                        dismiss();
                                    }
                                }).show();
                    }catch (Exception e){
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }


                }
            }


        } catch (Exception e) {
            // Exceptions are only recorded, and the dialog keeps whatever state it had reached
            // when the failure happened.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard from the given view and starts ContractorDashBoardNew, building the
     * intent from the app's last activity.
     */
    void backToDashboard(View view) {
        Utils.hideMyKeyboard(view);
        Intent intentWorkerDashboard = new Intent(MainApplication.sLastActivity, ContractorDashBoardNew.class);
        startActivity(intentWorkerDashboard);
    }

    /**
     * Sends status 7 with the comment on a background thread and reports the outcome on the UI
     * thread through sLastActivity. Nothing is posted if that activity is null.
     */
    private void editVisit(BookingMultipleDays bookingMultipleDays, String comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Coordinates default to 0.0 when no last known location exists.
                    double lat = 0.0, lng = 0.0;
                    Location location = SmartLocation.with(MainApplication.sLastActivity).location().getLastLocation();
                    if (location != null) {
                        lat = location.getLatitude();
                        lng = location.getLongitude();
                    }

                    Date date = new Date();
                    // A device-time stamp from the shared formatter, which the virtual-business
                    // branch below replaces.
                    String access_time = Utils.sdfDateTimeToSend.format(date);

                    Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + access_time);
                    // Stays empty for non-virtual bookings, and that empty string is what the
                    // request sends as the timezone.
                    String tz_local = "";
                    // virtual businesses send the time in the booking's own timezone
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        tz_local = booking.getTimezone();
                        // This sets the timezone on a shared static formatter, and the zone stays
                        // set on it after this call.
                        Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(tz_local));
                        access_time = Utils.sdfDateTimeToSendLocal.format(date);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + access_time);

                    }

                    // An empty array fills the request's array argument.
                    JSONArray array = new JSONArray();

                    // The call runs on this worker thread and blocks here until the server answers
                    // or throws.
                    final MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(7, bookingMultipleDays.is_base(), bookingMultipleDays.getId(), booking.getId(), access_time, lat, lng, array,
                            null, null, 1, tz_local, comment);

                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null response or null type resets the button, shows a server
                                // error message and tells the callback.
                                if (msgTypeResponse != null && msgTypeResponse.getType() != null)
                                    switch (msgTypeResponse.getType()) {

                                        case success:
                                            MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
                                            // The button is restored before the dialog is
                                            // dismissed.
                                            changeSubmitButtonState(true);

                                            Utils.hideMyKeyboard(tv_title);
                                            if (msgTypeResponse.getBooking() != null && msgTypeResponse.getBooking().getResult() != null && !msgTypeResponse.getBooking().getResult().isEmpty()) {
                                                // The day record takes the first returned booking,
                                                // and every returned booking is saved locally. A
                                                // missing or empty result leaves both as they were.
                                                bookingMultipleDays.setBooking(msgTypeResponse.getBooking().getResult().get(0));

                                                Booking.saveBookings(msgTypeResponse.getBooking().getResult());
                                            }
                                            // The callback receives the id of the booking loaded
                                            // in setData, not an id from the response.
                                            if (generalCallback != null)
                                                generalCallback.onSuccess(booking.getId());

                                            dismiss();

                                            break;

                                        // On error the spinner and disabled state are reset, a
                                        // message is shown and the callback is told. The dialog
                                        // stays open.
                                        case error:
                                            sendFailed();
                                            break;
                                    }
                                else
                                    sendFailed();
                            }
                        });

                } catch (Exception e) {
                    // Any exception, including one from the request itself, ends in sendFailed on
                    // the UI thread.
                    e.printStackTrace();
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendFailed();
                            }
                        });
                }
            }
        }).start();

    }

    /**
     * A refused or failed send: the button comes back, a server error shows and the callback is
     * told. The dialog stays open.
     */
    private void sendFailed() {
        MsgWrapper.dismissRingProgress(pb_submit, tv_confirm);
        changeSubmitButtonState(true);
        MsgWrapper.MsgServerErrors();
        if (generalCallback != null)
            generalCallback.onFailed();
    }

    /**
     * Disabled uses colorPrimary with alpha 50 of 255, about 20% opacity, while enabled uses it
     * fully opaque. The colour is read through sLastActivity, and any failure only prints its
     * stack trace.
     */
    private void changeSubmitButtonState(Boolean state) {
        try {
            int colorFrom = ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary);
            if (!state) {
                tv_confirm.setEnabled(false);
                tv_confirm.setBackground(Utils.setBackgroundColor(ColorUtils.setAlphaComponent(colorFrom, 50)));
            } else {
                tv_confirm.setEnabled(true);
                tv_confirm.setBackground(Utils.setBackgroundColor(colorFrom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
