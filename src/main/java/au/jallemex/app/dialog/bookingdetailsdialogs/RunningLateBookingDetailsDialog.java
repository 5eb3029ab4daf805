/*
 * Shows a dialog where a contractor reports running late to a booking visit and picks an estimated
 * arrival time, then records that status online or offline. The picker starts at now plus a
 * driving duration, looked up from the current GPS position to the booking's coordinates when
 * isGranted is true, or at now plus 30 minutes otherwise; Refresh repeats this. When connected,
 * Confirm sends the estimate and the visit status through RequestWrapper on a worker thread, then
 * updates the local booking tables and may offer an SMS. When offline, it stores the status and an
 * SMS job locally. setData must run before onCreateDialog so the booking, visit day and GPS
 * tracker are loaded, and worker threads reach the UI through
 * MainApplication.sLastActivity.runOnUiThread.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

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

import au.jallemex.app.R;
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
import au.jallemex.app.service.GPSTracker;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class RunningLateBookingDetailsDialog extends DialogFragment {

    private TimePicker timePicker;
    private TextView tv_error, tv_confirm, tv_cancel;

    /**
     * Loaded by setData from the local table. onCreateDialog and every confirm path read it, and
     * onCreateDialog dismisses the dialog if it is null.
     */
    private Booking booking;
    private int bookingID;
    private GPSTracker gps;
    /**
     * Chooses between the route-duration lookup and the plain 30-minute default, both when the
     * dialog opens and on Refresh.
     */
    private boolean isGranted;
    /**
     * The visit day the status applies to. Its is_base flag decides whether the parent Booking row
     * is updated too, or only the BookingMultipleDays row.
     */
    private BookingMultipleDays visitDay;
    /**
     * Shown in place of the confirm button while a status save or upload runs. It is hidden again
     * when the request fails, so the user can retry.
     */
    private ProgressBar progressBar2;
    private ScrollView scrollView;
    /**
     * Loading overlay shown instead of scrollView while the driving duration is being fetched.
     */
    private ViewGroup rlProgressBarGetDirection;
    /**
     * Status code sent with the visit update. onCreateDialog resets it to 2 when the visit already
     * has status 2, and to 6 otherwise.
     */
    private int jobStatus = 6;
    /**
     * Flag sent next to the status. It is 1 when the visit should switch to running late, and 0
     * when status 2 is kept.
     */
    private int changeJobStatusToRunningLate = 1;

    /**
     * A fragment built only with this constructor has no booking or visit day, so onCreateDialog
     * dismisses it straight away.
     */
    public RunningLateBookingDetailsDialog() {
    }


    /**
     * Builds the dialog and loads its data at once. This factory is the intended way to create it,
     * because the booking data is held in fields rather than in an arguments bundle.
     */
    public static DialogFragment getInstance(int bookingID, boolean isBase, int visitDayId, boolean isGranted) {
        RunningLateBookingDetailsDialog frag = new RunningLateBookingDetailsDialog();
        frag.setData(bookingID, isBase, visitDayId, isGranted);
        return frag;
    }

    /**
     * Must run before the dialog is created. It uses MainApplication.sLastActivity for the GPS
     * tracker, so an activity has to be current at call time.
     */
    public void setData(int bookingID, boolean isBase, int visitDayId, boolean isGranted) {
        this.bookingID = bookingID;
        this.isGranted = isGranted;

        gps = new GPSTracker(MainApplication.sLastActivity);
        booking = Booking.getByID(bookingID);

        // isBase and bookingID are passed on so the lookup can find the visit row that belongs to
        // this booking.
        visitDay = BookingMultipleDays.getByID(visitDayId, isBase, bookingID);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens, because the dialog only holds a
        // time picker and buttons.
        if (getDialog().getWindow()!=null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clears the window's default background so that only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Builds a plain Dialog and places the layout in its window at the end of this method,
        // instead of relying on onCreateView.
        final Dialog dialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.leave_now_layout, null);
        timePicker = view.findViewById(R.id.timePicker);
        TextView tv_refresh = view.findViewById(R.id.tv_refresh);
        tv_confirm = view.findViewById(R.id.tv_confirm);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        progressBar2 = view.findViewById(R.id.progressBar2);
        scrollView = view.findViewById(R.id.leave_now_layout_scrollView);
        rlProgressBarGetDirection = view.findViewById(R.id.rlProgressBarGetDirection);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        tv_error = view.findViewById(R.id.tv_error);

        // Starts in the ready state: the confirm button is shown and the spinner is hidden until
        // Confirm is pressed.
        progressBar2.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.Running_late);
        tv_msg.setText(R.string.running_late_message);

        try {
            // Without both records the dialog has nothing to update, so it is dismissed instead of
            // shown. Any exception during setup is only printed.
            if (visitDay != null && booking != null) {
                // status 2 is kept as is, without switching it to running late
                if(visitDay.getScheduled_visit_job_status() == 2){
                    jobStatus = 2;
                    changeJobStatusToRunningLate = 0;
                }else{
                    jobStatus = 6;
                    changeJobStatusToRunningLate = 1;
                }

                if (booking != null) {
                    try {
                        // Colours the confirm and refresh labels by the booking's status colour. A
                        // failed lookup leaves the layout's default colours.
                        int allowedBookingColor = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                        tv_confirm.setTextColor(allowedBookingColor);
                        tv_refresh.setTextColor(allowedBookingColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Pre-fills the picker with an arrival estimate. For example, a route of 610
                // seconds at 14:00 gives 14:11, and the fallback at 14:00 gives 14:30.
                if (isGranted)
                    getDistanceAndDurationFromGoogle();
                else
                    add30MinToCurrentTime();
            } else {
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refresh recomputes the estimate the same way as on open, overwriting any time the user
        // picked.
        tv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGranted)
                    getDistanceAndDurationFromGoogle();
                else
                    add30MinToCurrentTime();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Shows the error text when the picked time is not later than now. The time is always
        // taken as today, so at 23:50 picking 00:20 counts as earlier and shows the error. The
        // error is only shown; Confirm still works.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int min) {
                // Seconds and milliseconds come from this instance, which is created just before
                // calendarCurrent, so picking the current minute also shows the error.
                Calendar calendar = Calendar.getInstance();
                // From API 23 onward getHour and getMinute are used; older devices use
                // getCurrentHour and getCurrentMinute. The same split recurs wherever the picker
                // is read or set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                    calendar.set(Calendar.MINUTE, timePicker.getMinute());
                } else {
                    calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                    calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                }

                Calendar calendarCurrent = Calendar.getInstance();
                if (calendarCurrent.before(calendar))
                    tv_error.setVisibility(View.GONE);
                else
                    tv_error.setVisibility(View.VISIBLE);
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Disabling Cancel during the upload keeps the user from closing the dialog
                    // while the worker thread still refers to its views.
                    if (MainApplication.isConnected) {
                        tv_cancel.setEnabled(false);
                        sendContractorLocation();
                    } else {

                        // Users with the subworker role get only a no-connection message when
                        // offline, and nothing is saved. Other roles fall through to the offline
                        // save.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            MsgWrapper.MsgNoInternetConnection();
                        } else {
                            // Queues the status change locally and also swaps the confirm button
                            // for the spinner.
                            saveOfflineTodayScheduledVisitJobStatus();

                            // At this point the calendar holds the current time, used as the
                            // status time. It must be read before the calendar is reset to the
                            // picked hour further down.
                            Calendar calendar = Calendar.getInstance();
                            // A base visit also stamps the status and time on the Booking row.
                            // Both branches store the visit day with the current GPS coordinates.
                            if (visitDay.is_base()) {
                                booking.setScheduled_visit_job_status(jobStatus);
                                booking.setJob_status_time(calendar.getTime());

                                visitDay.setJob_status_time(calendar.getTime());
                                visitDay.setScheduled_visit_job_status(jobStatus);
                                visitDay.setVisit_latitude(gps.getLatitude());
                                visitDay.setVisit_longitude(gps.getLongitude());
                                BookingMultipleDays.createOrupdateDate(visitDay);
                            } else {
                                visitDay.setScheduled_visit_job_status(jobStatus);
                                visitDay.setJob_status_time(calendar.getTime());
                                visitDay.setVisit_latitude(gps.getLatitude());
                                visitDay.setVisit_longitude(gps.getLongitude());
                                BookingMultipleDays.createOrupdateDate(visitDay);
                            }

                            // Runs in both branches; for a non-base visit the booking has no
                            // changed fields from this handler.
                            booking.updateBooking();
                            // Reuses the same calendar, now moved to today at the picked hour and
                            // minute, as the arrival time for the queued SMS job.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                                calendar.set(Calendar.MINUTE, timePicker.getMinute());
                            } else {
                                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                            }

                            // Stores a pending running late SMS for this booking and visit day,
                            // keyed by the picked arrival time.
                            SmsJobStatus.saveSmsJobStatus(booking.getId(), calendar.getTime(), "running late", visitDay.is_base(), visitDay.getId());
                            NotificationUtils.stopLockScreen(true);

                            // Shown only when the host is one of the two activities that
                            // showSnackBar recognises.
                            showSnackBar(getString(R.string.No_Internet_Connection));
                            dismissAllowingStateLoss();
                        }
                    }
                } catch (Exception e) {
                    // Any failure on either path refreshes the dashboard and closes the dialog
                    // rather than leaving it half updated.
                    e.printStackTrace();
                    refreshTheDashboardView();
                    dismissAllowingStateLoss();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // requestFeature has to come before setContentView on the window, so this call must stay
        // above the content line.
        if (dialog.getWindow()!=null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Full width and content height, centred by the gravity set just above.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    /**
     * Hides the form behind the loading overlay while the route duration is fetched off the UI
     * thread. Every failure branch falls back to add30MinToCurrentTime, which switches back to the
     * UI thread itself.
     */
    private void getDistanceAndDurationFromGoogle() {
        rlProgressBarGetDirection.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    GPSTracker gps = checkGPS();
                    // Blocking network call made on this worker thread, using the device position,
                    // the booking's latitude and longitude, and car mode.
                    LocationResponse locationResponse = RequestWrapper.getDistanceAndDurationFromGoogle(gps.getLatitude(), gps.getLongitude(), booking.getLat(), booking.getLon(), BookingAttendancee.CAR_MODE_STRING);
                    // The overlay is removed as soon as the call returns, whatever the result, and
                    // before the response is parsed.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rlProgressBarGetDirection.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    });
                    // Only the first leg of the first route is used. A null response, no routes or
                    // no legs all lead to the 30-minute default.
                    if (locationResponse != null && locationResponse.getRoutes() != null) {
                        if (!locationResponse.getRoutes().isEmpty()) {
                            RoutesResponse routesResponse = locationResponse.getRoutes().get(0);
                            List<LegsResponse> legsResponse = routesResponse.getLegs();
                            if(legsResponse!=null && !legsResponse.isEmpty()) {
                                LegsResponse legs = legsResponse.get(0);
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Treats the duration value as seconds and rounds up to
                                        // whole minutes. For example, 610 seconds gives 10.17,
                                        // which becomes 11 minutes. If now is 23:55, the picker
                                        // shows 00:06.
                                        int min = (int) Math.ceil(legs.getDuration().getValue() / 60.0);

                                        Calendar calendar = Calendar.getInstance();
                                        calendar.add(Calendar.MINUTE, min);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                                            timePicker.setMinute(calendar.get(Calendar.MINUTE));
                                        } else {
                                            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                        }
                                    }
                                });
                            }
                            else
                                add30MinToCurrentTime();
                        } else
                            add30MinToCurrentTime();
                    } else
                        add30MinToCurrentTime();
                } else
                    add30MinToCurrentTime();
            }
        }).start();
    }

    /**
     * Posts the creation of a fresh tracker to the UI thread and asks the user to turn on GPS when
     * no location is available. It returns the gps field as it is when the method returns.
     */
    private GPSTracker checkGPS() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gps = new GPSTracker(MainApplication.sLastActivity);
                if (!gps.canGetLocation()) {
                    gps.enablingGPS();
                }
            }
        });

        return gps;
    }

    /**
     * Can be called from any thread, because all view work is posted to the UI thread. It also
     * clears the loading overlay that the route lookup may have left visible.
     */
    private void add30MinToCurrentTime() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollView.setVisibility(View.VISIBLE);
                rlProgressBarGetDirection.setVisibility(View.GONE);

                Calendar calendar = Calendar.getInstance();
                // Calendar.add carries over into the hour and the day. For example, 14:45 becomes
                // 15:15 and 23:45 becomes 00:15, and only the hour and minute reach the picker.
                calendar.add(Calendar.MINUTE, 30);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
            }
        });
    }


    /**
     * Offline counterpart of the status upload. It stores the same values locally instead of
     * sending them, and it runs on the UI thread.
     */
    private void saveOfflineTodayScheduledVisitJobStatus() {
        progressBar2.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.GONE);

        Calendar calendar1 = Calendar.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar1.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar1.set(Calendar.MINUTE, timePicker.getMinute());
        } else {
            calendar1.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar1.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        }

        // The arrival time is stored as 12-hour text in the format held by Utils.sdfTime12Hours,
        // the same format sent by the online path.
        String estimated_hours = Utils.sdfTime12Hours.format(calendar1.getTime());

        // Saves status 6 with the current time and GPS position. The null argument takes the place
        // of the JSON array that the online request sends empty.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(6, visitDay.is_base(), visitDay.getId(), booking.getId(),
                Calendar.getInstance().getTime(), gps.getLatitude(), gps.getLongitude(), null, estimated_hours, changeJobStatusToRunningLate);
    }

    /**
     * Reads the picker on the UI thread, then makes two blocking requests on a worker thread: the
     * customer notice, then the visit status. Only the second response decides whether the dialog
     * closes.
     */
    private void sendContractorLocation() {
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

        // Formatted before the thread starts, so the worker never reads the TimePicker view.
        String estimated_hours = Utils.sdfTime12Hours.format(calendar.getTime());

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Asks for the customer to be told the contractor is running late with this
                // estimate. The dialog uses the reply only to choose the message shown after a
                // successful status update.
                final MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(booking.getId(),
                        "running late", estimated_hours, 0, visitDay.is_base(), visitDay.getId());

                // Sends status 6 with the current date-time, GPS position and the running-late
                // flag. An empty JSON array and empty strings fill the remaining parameters.
                MsgTypeResponse checkResponse = RequestWrapper.getTodayScheduledVisitJobStatus(6,
                        visitDay.is_base(), visitDay.getId(), booking.getId(), Utils.sdfDateTimeToSend.format(Calendar.getInstance().getTime())
                        , gps.getLatitude(), gps.getLongitude(), new JSONArray(), null, estimated_hours, changeJobStatusToRunningLate, "", "");

                // A null response or null type is handled like an error, in the else branch below.
                if (checkResponse != null && checkResponse.getType()!=null) {
                    switch (checkResponse.getType()) {
                        // On an error the dialog stays open. The spinner is swapped back for
                        // Confirm and Cancel is re-enabled, so the user can retry or close it.
                        case error:
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);
                                            showSnackBar(getString(R.string.please_try_again_later));
                                            refreshTheDashboardView();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                        // On success the local records are updated from this worker thread. The
                        // current time is stored as the status time, as in the offline path.
                        case success:
                            NotificationUtils.stopLockScreen(true);
                            if (visitDay.is_base()) {
                                Booking.updateTodayScheduledVisitJobStatus(jobStatus, booking.getId(), Calendar.getInstance().getTime());
                                Booking.updateTodayScheduledVisitEstimateTimeArrival(booking.getId(), estimated_hours);
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, visitDay.getId(), Calendar.getInstance().getTime(), bookingID, visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimated_hours, booking.getId(), visitDay.is_base());
                            } else {
                                BookingMultipleDays.updateTodayScheduledVisitJobStatus(jobStatus, visitDay.getId(), Calendar.getInstance().getTime(), bookingID, visitDay.is_base());
                                BookingMultipleDays.updateTodayScheduledVisitEstimateTimeToArrive(visitDay.getId(), estimated_hours, booking.getId(), visitDay.is_base());
                            }

                            // The UI step restores the buttons, reports the customer-notice
                            // result, then closes the dialog and refreshes the dashboard.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            progressBar2.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            tv_cancel.setEnabled(true);

                                            // The reply text is compared without regard to case.
                                            // success reports the customer as notified, and error
                                            // is only logged.
                                            if (msgResponse != null && msgResponse.getMsg() != null) {
                                                if (msgResponse.getMsg().equalsIgnoreCase("success"))
                                                    showSnackBar(getString(R.string.customer_successfully_notified));
                                                else if (msgResponse.getMsg().equalsIgnoreCase("error")){
                                                    Log.i("sms", "updated, no need for sms end time passed");
                                                }
                                                else {
                                                    // For any other reply, an SMS text in the response
                                                    // lets the user send the message from the device,
                                                    // and no text reports a failed notice.
                                                    if (msgResponse.getSms() != null)
                                                        showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());
                                                    else
                                                        showSnackBar(getString(R.string.failed_notify_customer));
                                                }
                                            } else
                                                showSnackBar(getString(R.string.failed_notify_customer));


                                            // Dismissal comes before the refresh.
                                            // refreshTheDashboardView posts its work to the UI
                                            // thread and checks the host activity only when that
                                            // work runs.
                                            dismissAllowingStateLoss();
                                            refreshTheDashboardView();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }else{
                    // Reached when the status response or its type is null. The recovery is the
                    // same as in the error case.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar2.setVisibility(View.GONE);
                                    tv_confirm.setVisibility(View.VISIBLE);
                                    tv_cancel.setEnabled(true);
                                    showSnackBar(getString(R.string.please_try_again_later));
                                    refreshTheDashboardView();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reloads the selected date only when the host is ContractorDashBoardNew. Any other host, or
     * no host, makes this a no-op, and exceptions are printed.
     */
    private void refreshTheDashboardView() {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getActivity() instanceof ContractorDashBoardNew) {
                        ((ContractorDashBoardNew) getActivity()).refreshSelectedDate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The snackbar is anchored to a view that depends on the host activity. With any other host
     * the message is dropped silently.
     */
    private void showSnackBar(String msg) {
        ViewGroup viewParent = null;
        if (getActivity() instanceof BookingDetailesActivityNew)
            viewParent = ((BookingDetailesActivityNew) getActivity()).viewPager;
        else if (getActivity() instanceof ContractorDashBoardNew)
            viewParent = ((ContractorDashBoardNew) getActivity()).toolbarBottom;

        if (viewParent != null) {
            Snackbar snackbar = Snackbar.make(viewParent, msg, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    /**
     * Asks whether to text the customer. Send opens the device's messaging app with the number and
     * text prefilled, so the message goes out only if the user sends it there.
     */
    private void showNotifyCustomerDialog(final String msg, final String phoneNumber) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // An smsto URI with an sms_body extra fills in the
                                            // recipient and body. A failure to start the app is
                                            // printed and recorded to Crashlytics.
                                            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                                            sms_intent.putExtra("sms_body", msg);
                                            MainApplication.sLastActivity.startActivity(sms_intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                })
                                .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    // Cancel only closes this prompt, and the running late status
                                    // already saved stays in place.
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
        }
    }
}
