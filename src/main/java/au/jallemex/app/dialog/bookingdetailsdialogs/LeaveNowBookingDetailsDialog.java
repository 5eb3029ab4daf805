/*
 * Shows a "leave now" dialog in which a worker picks an estimated arrival time for a booking visit
 * and then marks that visit as on the way (job status 2). The time picker is filled in first from
 * a route duration request, or from now plus 30 minutes when the location grant flag is false.
 * Confirm checks the location permission, location services and connectivity in that order.
 * Online, two requests run on a worker thread and their responses decide the local table updates
 * and any follow-up dialog. Offline, or after a failed status request, the status is saved locally
 * for a later send. The fields set by setData must be filled before onCreateDialog runs, and all
 * UI work goes through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;

/**
 * Booking data lives only in plain fields set by setData, not in the fragment arguments, so
 * onCreateDialog sees it only on an instance built through getInstance.
 */
public class LeaveNowBookingDetailsDialog extends DialogFragment {

    /**
     * The is_base flag of this visit decides whether the Booking row is updated along with the
     * BookingMultipleDays row, or only the latter.
     */
    private BookingMultipleDays visitDay;
    private Booking booking;
    private TextView tv_cancel;
    private TextView tv_confirm;

    private ProgressBar progressBar2;
    private TextView tv_error;
    private TimePicker timePicker;
    private ViewGroup rlProgressBarGetDirection;
    private ScrollView scrollView;
    /**
     * Supplies the latitude and longitude sent with the status. It is created in setData and
     * replaced by checkGPS each time the route request runs.
     */
    private GPSTracker gps;
    /**
     * Chooses between the route-based and the 30-minute prefill, and gates startSendLocation. An
     * online confirm sets it to true.
     */
    private boolean isGranted;
    /**
     * Told onSuccess once the on-the-way status is recorded, on the online success path and in
     * leaveNowOfflineErrorAction.
     */
    private GeneralCallback generalCallback;


    /**
     * Fills the new dialog through setData, so callers get a ready instance without touching
     * fields one by one.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        DialogFragment dialog = new LeaveNowBookingDetailsDialog();
        ((LeaveNowBookingDetailsDialog) dialog).setData(booking, visitDay, isGranted, generalCallback);
        return dialog;
    }

    public void setData(Booking booking, BookingMultipleDays visitDay, boolean isGranted, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = visitDay;
        this.generalCallback = generalCallback;
        this.isGranted = isGranted;
        // Builds the tracker from MainApplication.sLastActivity, so that activity must be set when
        // this runs.
        gps = new GPSTracker(MainApplication.sLastActivity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard and clears the window background, so only the inflated layout's
        // own background shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog on sLastActivity instead of the fragment's context, and wires
        // every view before returning it.
        Dialog builder = new Dialog(MainApplication.sLastActivity);

        LayoutInflater layoutInflater = MainApplication.sLastActivity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.leave_now_layout, null);
        timePicker = view.findViewById(R.id.timePicker);
        TextView tv_refresh = view.findViewById(R.id.tv_refresh);

        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        tv_error = view.findViewById(R.id.tv_error);

        // The progress bar and the confirm button swap places while a status request is pending,
        // which keeps a second confirm from being sent.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        if (visitDay == null || booking == null) {
            dismissAllowingStateLoss();
        }
        if (booking != null) {
            // A status without a mapped colour throws here and is caught, so the buttons keep
            // their default colour.
            try {
                int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                tv_confirm.setTextColor(color);
                tv_refresh.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first prefill uses the same choice as the refresh button below, so both give the
        // same result for the same grant flag.
        if (isGranted) {
            getDistanceAndDurationFromGoogle();
        } else {
            add30MinToCurrentTime();
        }

        tv_refresh.setOnClickListener(v -> {
            if (isGranted) {
                getDistanceAndDurationFromGoogle();
            } else {
                add30MinToCurrentTime();
            }
        });
        tv_cancel.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int min) {
                // The candidate time keeps today's date and the current seconds, and only hour and
                // minute come from the picker. At 14:20:30, picking 14:20 gives 14:20:30 today;
                // the fresh Calendar taken next is slightly later, so the error shows. Picking
                // 14:21 hides it. At 23:50, picking 00:30 means 00:30 today and shows the error,
                // because the day never rolls over.
                Calendar timeSet = Calendar.getInstance();
                // API 23 and up use getHour/getMinute; older versions fall back to
                // getCurrentHour/getCurrentMinute. Every picker read and write in this file uses
                // the same split.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                    timeSet.set(Calendar.MINUTE, timePicker.getMinute());
                } else {
                    timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    timeSet.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }
                if (Calendar.getInstance().before(timeSet)) {
                    tv_error.setVisibility(View.GONE);
                } else {
                    tv_error.setVisibility(View.VISIBLE);
                }
            }
        });
        tv_confirm.setOnClickListener(v -> {

            // Without the permission the request is started and the click ends here, so the user
            // must tap confirm again after granting.
            if (!CheckAndRequestPermission.hasLocationPermission()) {
                CheckAndRequestPermission.requestLocationPermissionLeaveNow(getActivity());
                return;
            }
            // When location services are off, the user is asked to enable GPS and nothing is sent
            // on this click.
            if (!SmartLocation.with(tv_confirm.getContext()).location().state().locationServicesEnabled()) {
                if (gps == null) {
                    gps = new GPSTracker(tv_confirm.getContext());
                }
                gps.enablingGPS();
                return;
            }
            if (MainApplication.isConnected) {
                // Setting the flag here lets startSendLocation start tracking even if the dialog
                // opened without the grant. Cancel stays disabled until the online success path
                // turns it back on.
                isGranted = true;
                tv_cancel.setEnabled(false);
                sendContractorLocation();
            } else {//No Internet Connection
                // A subworker only sees the no-connection message and nothing is saved. Any other
                // role takes the offline path with the flag true, which queues the request and the
                // SMS.
                if (MainApplication.getLoginUser() != null &&
                        MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                    MsgWrapper.MsgNoInternetConnection();
                } else {
                    leaveNowOfflineErrorAction(true);
                }
            }

        });
        builder.setCanceledOnTouchOutside(true);
        if (builder.getWindow() != null) {
            // The no-title feature has to be requested before setContentView below, because
            // Android rejects feature requests once content has been added.
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        builder.getWindow().setGravity(Gravity.CENTER);
        builder.getWindow().setContentView(view);
        // Full width with content height, so the picker layout spans the screen and is centred
        // vertically by the gravity above.
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return builder;
    }

    /**
     * onError
     */
    private void leaveNowOfflineErrorAction(boolean showMsgNoInternetConnection) {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar timeSet = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            timeSet.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            timeSet.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        // A base visit also carries its status and time on the Booking itself. A non-base visit
        // changes only its own BookingMultipleDays row.
        if (visitDay.is_base()) {

            visitDay.setScheduled_visit_job_status(2);//onTheWay
            booking.setScheduled_visit_job_status(2);//onTheWay
            booking.setJob_status_time(timeSet.getTime());
            visitDay.setJob_status_time(timeSet.getTime());

            // The coordinates are whatever the current tracker holds at this moment, and they are
            // stored on the visit before it is saved.
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        } else {
            visitDay.setScheduled_visit_job_status(2);//onTheWay
            visitDay.setJob_status_time(timeSet.getTime());

            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);
        }
        // Tracking starts only when isGranted is true; see startSendLocation.
        startSendLocation();//start onTheWay
        // The flag is true only when there was no connection. In that case the request and the SMS
        // are queued for a later send, and the arrival alarm is set here. The false path is
        // reached after a server error or a missing response, where the caller has already queued
        // the request, and there only the booking is saved.
        if (showMsgNoInternetConnection) {
            String timeToShow = Utils.sdfTime12Hours.format(timeSet.getTime());

            //SAVE OFFLINE requestParams for the [onTheWay + Offline]
            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2, visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(), gps.getLatitude(), gps.getLongitude(), null, timeToShow, 1);
            booking.updateBooking();
            // Schedules the arrival alarm for this booking and visit, which the online success
            // path also does.
            new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);
            //SAVE OFFLINE REQUEST SMS
            SmsJobStatus.saveSmsJobStatus(booking.getId(), timeSet.getTime(), "on the way", visitDay.is_base(), visitDay.getId());
            showSnackBar(getString(R.string.No_Internet_Connection));
        } else {
            Booking.updateBooking(booking);
        }
        // The navigate dialog is posted first, then the callback runs, then this dialog closes.
        // The callback's exceptions are caught so the dismiss still happens.
        showNavigateDialog();
        try {
            if (generalCallback != null) {
                generalCallback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissAllowingStateLoss();

    }

    private void getDistanceAndDurationFromGoogle() {
        // The spinner hides the form until the route request finishes; the UI post below brings
        // the form back whatever the outcome.
        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread. checkGPS waits until the tracker has been rebuilt on the
                // UI thread, so the route request uses the coordinates of that new tracker.
                GPSTracker gpsTemp = checkGPS();
                // Requests a driving route from the fresh tracker's position to the booking's
                // stored latitude and longitude.
                LocationResponse response = RequestWrapper.getDistanceAndDurationFromGoogle(gpsTemp.getLatitude(), gpsTemp.getLongitude(), booking.getLat(), booking.getLon(), BookingAttendancee.CAR_MODE_STRING);
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlProgressBarGetDirection.setVisibility(View.GONE);
                        scrollView.setVisibility(View.VISIBLE);
                    }
                });
                // A missing response, an empty route list or a first route with no legs all fall
                // back to now plus 30 minutes. add30MinToCurrentTime posts its own work to the UI
                // thread, so it can be called from this worker thread.
                if (response != null && response.getRoutes() != null) {
                    if (!response.getRoutes().isEmpty()) {
                        RoutesResponse routes = response.getRoutes().get(0);

                        List<LegsResponse> legs = routes.getLegs();
                        if (legs != null && !legs.isEmpty()) {
                            LegsResponse legsResponse = legs.get(0);
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The leg duration is in seconds and is turned into whole
                                    // minutes rounded up; the cast to double keeps integer
                                    // division from dropping the remainder. For example, 1230 s
                                    // gives 20.5, then 21, so at 10:00 the picker shows 10:21.
                                    int value = (int) Math.ceil((double) legsResponse.getDuration().getValue() / 60);

                                    Calendar cal = Calendar.getInstance();
                                    // Calendar.add rolls past midnight, and the picker shows only
                                    // the hour and minute: 23:50 plus 21 minutes shows 00:11.
                                    cal.add(Calendar.MINUTE, value);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setMinute(cal.get(Calendar.MINUTE));
                                    } else {
                                        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                                    }

                                }
                            });
                        } else {
                            add30MinToCurrentTime();
                        }
                    } else {
                        add30MinToCurrentTime();
                    }
                } else {
                    add30MinToCurrentTime();
                }
            }
        }).start();
    }

    @NonNull
    private GPSTracker checkGPS() {
        // The new tracker is built on the UI thread, and enablingGPS is called only when no
        // location is available. This method waits for that Runnable to run before returning.
        CountDownLatch latch = new CountDownLatch(1);
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    gps = new GPSTracker(MainApplication.sLastActivity);
                    if (!gps.canGetLocation()) {
                        gps.enablingGPS();
                    }
                } finally {
                    // Counting down in finally means the waiting thread is released even when the
                    // tracker constructor or enablingGPS throws.
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns whatever gps holds at
            // that point, which may still be the earlier tracker.
            Thread.currentThread().interrupt();
        }
        return gps;
    }

    private void add30MinToCurrentTime() {
        // Posts to the UI thread, so both the main thread and the route worker can call it. It
        // restores the form, then sets the picker 30 minutes ahead, for example 10:45 to 11:15, or
        // 23:45 to 00:15.
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 30);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(cal.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                }
            }
        });
    }

    /**
     * Queues the on-the-way request with the same values as the online status request. The failure
     * paths call it just before leaveNowOfflineErrorAction(false), which skips the queuing done on
     * its own true path.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar timeSet = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            timeSet.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            timeSet.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            timeSet.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }
        String timeToShow = Utils.sdfTime12Hours.format(timeSet.getTime());

        //SAVE OFFLINE requestParams for the [onTheWay + Offline]
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2, visitDay.is_base(), visitDay.getId(), booking.getId(), Calendar.getInstance().getTime(), gps.getLatitude(), gps.getLongitude(), null, timeToShow, 1);
    }

    /**
     * Send VISIT With [use selected time + online]
     */
    private void sendContractorLocation() {
        // The picker is read here on the UI thread, and the time is kept in calendar and
        // finalTimeToShow, so the worker thread never touches the picker.
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }

        String timeToShow = Utils.sdfTime12Hours.format(calendar.getTime());
        String finalTimeToShow = timeToShow;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // First request: asks the server to tell the customer the worker is on the way,
                // with the picked time as a 12-hour string. Its message decides only which
                // follow-up the user sees.
                MsgResponse response = RequestWrapper.postContractorLocationToCustomer(booking.getId(), "on the way",
                        finalTimeToShow, 0, visitDay.is_base(), visitDay.getId());
                // Second request, run after the first on the same thread: sends status 2 with the
                // current time, the tracker coordinates and an empty JSON array. Its type alone
                // decides whether local tables are updated as online or the offline fallback runs.
                MsgTypeResponse responseTodayScheduledVisit = RequestWrapper.getTodayScheduledVisitJobStatus(2,
                        visitDay.is_base(), visitDay.getId(), booking.getId(),
                        Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime()),
                        gps.getLatitude(), gps.getLongitude(), new JSONArray(), null, finalTimeToShow,
                        1, "", "");
                // A missing response or a missing type skips the switch and goes to the fallback
                // at the end, which queues the request but shows no retry snackbar.
                if (responseTodayScheduledVisit != null && responseTodayScheduledVisit.getType() != null) {
                    switch (responseTodayScheduledVisit.getType()) {
                        case success:
                            //ONLINE RESPONSE
                            if (visitDay.is_base()) {//booking table
                                Booking.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getBooking().getId(),
                                        calendar.getTime());

                                //UPDATE today_scheduled_visit_job_status_estimate_time_to_arrive
                                Booking.updateTodayScheduledVisitEstimateTimeArrival(visitDay.getBooking().getId(), finalTimeToShow);

                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getId(),
                                        calendar.getTime(),
                                        booking.getId(),
                                        visitDay.is_base());

                                //UPDATE today_scheduled_visit_job_status_estimate_time_to_arrive
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), finalTimeToShow, booking.getId(), visitDay.is_base());

                            } else {//multiple table

                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(2,
                                        visitDay.getId(), calendar.getTime(), booking.getId(), visitDay.is_base());

                                //UPDATE today_scheduled_visit_job_status_estimate_time_to_arrive
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), finalTimeToShow, booking.getId(), visitDay.is_base());

                            }

                            // Tracking and the arrival alarm are started from this worker thread,
                            // before any UI update is posted.
                            startSendLocation();//start onTheWay
                            new ArrivedJobAlarmReceiver().setAlarm(MainApplication.getContext(), 0, booking.getId(), visitDay);

                            // The UI follow-up runs only when an activity is available. Without
                            // one the tables are updated but the form is not reset and the dialog
                            // stays open.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Restores the confirm button and re-enables cancel,
                                            // which was disabled when the request started.
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            try {
                                                if (generalCallback != null) {
                                                    generalCallback.onSuccess();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Message values are compared without regard to case.
                                            // "success" shows navigation and a notified snackbar;
                                            // "error" shows navigation and only logs; any other
                                            // message with an SMS body offers a manual SMS.
                                            // Otherwise navigation shows with a failure snackbar.
                                            if (response != null && response.getMsg() != null) {
                                                if (response.getMsg().equalsIgnoreCase("success")) {

                                                    showNavigateDialog();
                                                    showSnackBar(MainApplication.sLastActivity.getString(R.string.customer_successfully_notified));
                                                } else if (response.getMsg().equalsIgnoreCase("error")) {

                                                    showNavigateDialog();
                                                    Log.i("sms", "updated, no need for sms end time passed");
                                                } else if (response.getSms() != null) {

                                                    // The navigate dialog is not posted here;
                                                    // showNotifyCustomerDialog posts it after either
                                                    // button is pressed.
                                                    showNotifyCustomerDialog(response.getSms(), response.getMobile1_formatted());
                                                } else {
                                                    showNavigateDialog();
                                                    showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                                }
                                            } else {
                                                showNavigateDialog();
                                                showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                            }
                                            dismissAllowingStateLoss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Queues the request, then records the status locally
                                            // without the no-connection snackbar, and asks the
                                            // user to try again later.
                                            saveOfflineTodayScheduledVisitJobStatus();
                                            leaveNowOfflineErrorAction(false);
                                            showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveOfflineTodayScheduledVisitJobStatus();
                                    leaveNowOfflineErrorAction(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }


    private void showSnackBar(String msg) {
        // The snackbar anchors to the pager on the booking details screen or the bottom toolbar on
        // the dashboard. Any other host activity gets no snackbar.
        ViewGroup layout = null;
        if (getActivity() instanceof BookingDetailesActivityNew) {
            layout = ((BookingDetailesActivityNew) getActivity()).viewPager;
        } else if (getActivity() instanceof ContractorDashBoardNew) {
            layout = ((ContractorDashBoardNew) getActivity()).toolbarBottom;
        }
        if (layout != null) {
            Snackbar.make(layout, msg, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the navigation dialog for this booking on the UI thread, through sLastActivity's
     * fragment manager, with a state-loss-tolerant commit, since this dialog may already be
     * dismissing.
     */
    private void showNavigateDialog() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (booking != null) {
                            DialogFragment dialogTemp = NavigateBookingDetailsDialog.getInstance(booking);
                            // When the activity is finishing, the navigation dialog is skipped,
                            // but the lock screen is still stopped in the line after.
                            if (!MainApplication.sLastActivity.isFinishing()) {
                                FragmentTransaction transaction = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                                transaction.add(dialogTemp, getClass().getSimpleName());
                                transaction.commitAllowingStateLoss();
                            }
                            NotificationUtils.stopLockScreen(true);
                        }
                    } catch (Exception e) {
                        // The lock screen is stopped on the failure path too, so an error while
                        // adding the dialog does not leave it running.
                        NotificationUtils.stopLockScreen(true);
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Asks the worker to text the customer manually with the server-provided body and number. Both
     * buttons lead on to the navigation dialog.
     */
    private void showNotifyCustomerDialog(String smsBody, String mobile1_formatted) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // An ACTION_SENDTO intent with an smsto: URI opens the
                                            // messaging app with the number and the sms_body extra
                                            // filled in. The user still has to send the text.
                                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile1_formatted));
                                            smsIntent.putExtra("sms_body", smsBody);
                                            MainApplication.sLastActivity.startActivity(smsIntent);

                                            showNavigateDialog();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                })
                                .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        showNavigateDialog();
                                    }
                                })
                                .create()
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }

    /**
     * Starts the tracking service only when isGranted is true and the service is not already
     * running, so repeated calls from the online and offline paths start it only once. Failures
     * are caught so they don't break the status flow.
     */
    private void startSendLocation() {
        try {
            if (isGranted) {
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                    Intent intent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                    MainApplication.sLastActivity.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
