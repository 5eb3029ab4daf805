/*
 * Shows a confirmation dialog that marks a booking visit as arrived. Confirming runs a chain of
 * checks in order: location permission, location services, then whether the device is close enough
 * to the booking's coordinates. If the device is too far away, the attempt is logged on a
 * background thread and a PreventArrivingNowDialog opens instead. If it is close enough and
 * online, changeVisitOnline posts the arrival to the server on a worker thread and updates local
 * records and the UI on the UI thread; offline, changeVisitOfflineErrorAction stores the status
 * locally. The booking, visit day, GPS tracker and callback must be set through getInstance or
 * setData before the dialog is built, and most UI work goes through MainApplication.sLastActivity.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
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
import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * Dialog fragment whose whole flow is driven from the confirm button built in onCreateDialog; the
 * other private methods are the branches that button can take.
 */
public class ArrivingNowBookingDetailsDialog extends DialogFragment {

    private TextView tv_confirm, tv_cancel;
    private Booking booking;
    /**
     * Selects the visit being marked; its is_base flag decides whether the Booking row is updated
     * too and which visit_id the activity log sends.
     */
    private BookingMultipleDays visitDay;
    /**
     * Created once in setData; its latitude and longitude are read again at each use, so the
     * distance check, the log and the saved status each take the position current at that moment.
     */
    private GPSTracker gps;
    /**
     * May be null; onSuccess is called only after the arrival is stored locally or confirmed by
     * the server.
     */
    private GeneralCallback generalCallback;
    /**
     * Shown in place of tv_confirm while the online request runs, and swapped back in every branch
     * that reports a server result.
     */
    private ProgressBar progressBar3;

    /**
     * The data travel through setData rather than an arguments Bundle, so they live only in this
     * instance's fields.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        DialogFragment dialog = new ArrivingNowBookingDetailsDialog();
        ((ArrivingNowBookingDetailsDialog) dialog).setData(booking, bookingMultipleDays, generalCallback);
        return dialog;
    }

    /**
     * Must run before onCreateDialog, which reads booking and visitDay; the GPSTracker takes
     * sLastActivity as its context, so that must already be set.
     */
    public void setData(Booking booking, BookingMultipleDays bookingMultipleDays, GeneralCallback generalCallback) {
        this.booking = booking;
        this.visitDay = bookingMultipleDays;
        this.generalCallback = generalCallback;
        gps = new GPSTracker(MainApplication.sLastActivity);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    /**
     * Hides the soft keyboard and makes the window background transparent so only the inflated
     * layout's own background shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog().getWindow() != null) {

            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Builds a plain Dialog by hand from the shared navigate_layout, hiding its address row and
     * reusing its navigate button as the confirm button.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(MainApplication.sLastActivity);

        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.navigate_layout, null);

        tv_confirm = view.findViewById(R.id.tv_navigate);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_title = view.findViewById(R.id.tv_title);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        LinearLayout ll_address = view.findViewById(R.id.ll_address);
        progressBar3 = view.findViewById(R.id.progressBar3);

        ll_address.setVisibility(View.GONE);
        progressBar3.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        if (visitDay == null || booking == null) {

            dismissAllowingStateLoss();

        }

        // The confirm text takes the booking status colour; if the lookup throws, the layout's
        // default colour stays.
        try {

            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tv_confirm.setTextColor(color);

        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_confirm.setText(MainApplication.sLastActivity.getString(R.string.confirm));
        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.arriving_now_message));
        tv_title.setText(MainApplication.sLastActivity.getString(R.string.arriving_now));

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Each early return leaves this dialog open, so the user can grant permission or enable
        // location and tap confirm again.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!CheckAndRequestPermission.hasLocationPermission()) {

                    CheckAndRequestPermission.requestLocationPermission(ArrivingNowBookingDetailsDialog.this.getActivity());
                    return;

                } else {

                    // Location services off: calls enablingGPS on a fresh GPSTracker bound to the
                    // view's context and saves nothing.
                    if (!SmartLocation.with(tv_confirm.getContext()).location().state().locationServicesEnabled()) {

                        new GPSTracker(tv_confirm.getContext()).enablingGPS();
                        return;

                    } else {

                        // Too far from the site: the distance is computed again for the log, the
                        // prevent dialog is shown and this dialog closes without changing the
                        // visit.
                        if (!fieldworkerOnSite()) {

                            double distance = BookingAttendancee.getDistance(gps.getLatitude(),
                                    gps.getLongitude(),
                                    booking.getLat(),
                                    booking.getLon());

                            savePreventArriveLog(distance);

                            preventArrivingNow();
                            dismissAllowingStateLoss();

                        } else {

                            if (MainApplication.isConnected) {

                                // Cancel stays disabled until a server branch in changeVisitOnline
                                // re-enables it, so the dialog cannot be dismissed mid-request.
                                tv_cancel.setEnabled(false);
                                changeVisitOnline();

                            } else {

                                // Offline, a "subworker" role only gets the no-internet message
                                // and nothing is stored; any other role, or no logged-in user,
                                // stores the arrival locally.
                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {

                                    MsgWrapper.MsgNoInternetConnection();

                                } else {
                                    changeVisitOfflineErrorAction(true);
                                }

                            }

                        }

                    }

                }
            }
        });

        // A tap outside cancels the dialog, like the cancel button.
        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {

            // requestFeature must come before setContentView, or Android throws, which fixes the
            // order of these calls.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(view);
            // Width fills the screen and height wraps the layout; applied after the content view
            // is set.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        }

        return dialog;

    }

    /**
     * Adds PreventArrivingNowDialog to sLastActivity's fragment manager, tagged with this class's
     * simple name, and skips it if that activity is finishing. commitAllowingStateLoss avoids the
     * exception a normal commit throws after state is saved; any failure is printed and recorded
     * in Crashlytics.
     */
    private void preventArrivingNow() {
        try {

            DialogFragment dialog = PreventArrivingNowDialog.getInstance(booking, booking.getId());

            if (!MainApplication.sLastActivity.isFinishing()) {

                FragmentTransaction ft = MainApplication.sLastActivity.getSupportFragmentManager().beginTransaction();
                ft.add(dialog, this.getClass().getSimpleName());
                ft.commitAllowingStateLoss();

            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the activity-log form and hands it to RequestWrapper.saveActivityLog on a new thread,
     * off the UI thread; failures are only printed.
     */
    private void savePreventArriveLog(double distance) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("user_role", "contractor");
                    formBody.add("customer_id", "");
                    formBody.add("lat", "" + gps.getLatitude());
                    formBody.add("lon", "" + gps.getLongitude());
                    formBody.add("booking_id", "" + booking.getId());
                    // A base visit is logged with visit_id "0"; any other visit sends its own id.
                    if (visitDay.is_base()) {

                        formBody.add("visit_id", "0");

                    } else {

                        formBody.add("visit_id", "" + visitDay.getId());

                    }
                    // The distance is sent as Java's default double text, so 812.5 becomes
                    // "812.5".
                    formBody.add("distance", distance + "");
                    formBody.add("action_name", "prevent_arrive_action");

                    RequestWrapper.saveActivityLog(formBody);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns true when the booking has no usable coordinates (latitude or longitude exactly 0) or
     * when getDistance from the current GPS fix is below 500.0. Example: a booking with lat 0
     * counts as on site wherever the device is; a distance of 499.9 passes, while 500.0 does not.
     */
    private boolean fieldworkerOnSite() {

        return booking.getLat() == 0 ||
                booking.getLon() == 0 ||
                (BookingAttendancee.getDistance(gps.getLatitude(),
                        gps.getLongitude(),
                        booking.getLat(),
                        booking.getLon())) < 500.0;

    }

    /**
     * Stores the arrival locally as status 3. The flag is true on the plain offline path: the
     * booking is saved through its instance method, an "arrived" SmsJobStatus row is added and a
     * no-internet snackbar is shown. It is false when the server gave no usable response: the
     * booking is saved through Booking.updateBooking with no SMS row and no snackbar. Both paths
     * then stop the arrival alarm, reschedule the start-job alarm, notify the callback and close
     * the dialog.
     */
    private void changeVisitOfflineErrorAction(boolean addNotificationAndShowToast) {

        Date date = Calendar.getInstance().getTime();

        // One Date supplies both the stored date and its 12-hour time text, so the two always
        // agree.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(3,
                visitDay.is_base(),
                visitDay.getId(),
                booking.getId(),
                date,
                this.gps.getLatitude(),
                this.gps.getLongitude(),
                null,
                Utils.sdfTime12Hours.format(date),
                1);

        // For a base visit, the Booking itself carries the same status and time as the visit day;
        // for other visits, only the BookingMultipleDays row changes.
        if (visitDay.is_base()) {

            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            booking.setScheduled_visit_job_status(3);
            booking.setJob_status_time(new Date());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);

        } else {

            visitDay.setScheduled_visit_job_status(3);
            visitDay.setJob_status_time(new Date());
            visitDay.setVisit_latitude(gps.getLatitude());
            visitDay.setVisit_longitude(gps.getLongitude());
            BookingMultipleDays.createOrupdateDate(visitDay);

        }

        if (addNotificationAndShowToast) {

            booking.updateBooking();
            SmsJobStatus.saveSmsJobStatus(booking.getId(), Calendar.getInstance().getTime(), "arrived", visitDay.is_base(), visitDay.getId());

            showSnackBar(getString(R.string.No_Internet_Connection));

        } else {
            Booking.updateBooking(booking);
        }

        // The booking's arrival alarm and notification are cleared because the visit now counts as
        // arrived.
        ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());

        ContractorDashBoardNew.prepareStartJobAlarm();

        if (generalCallback != null) {

            generalCallback.onSuccess();

        }

        dismissAllowingStateLoss();

    }

    /**
     * Starts TrackingServiceNew if it is not already running and swaps confirm for the progress
     * bar. A worker thread then sends the "arrived" location message and the status-3 job update,
     * both stamped with one shared time. The job update's type decides what is stored and shown,
     * and all view changes go back through sLastActivity.runOnUiThread.
     */
    private void changeVisitOnline() {

        if (MainApplication.sLastActivity != null) {

            if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {

                MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));

            }

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progressBar3.setVisibility(View.VISIBLE);
                    tv_confirm.setVisibility(View.GONE);

                }
            });

        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (booking != null && visitDay != null) {

                        Date time = Calendar.getInstance().getTime();

                        // Final so the UI runnable can read it; this response only decides how the
                        // customer notification is reported, while msgTypeResponse decides whether
                        // the visit is saved.
                        final MsgResponse msgResponse = RequestWrapper.postContractorLocationToCustomer(booking.getId(),
                                "arrived",
                                Utils.sdfTime12Hours.format(time),
                                0,
                                visitDay.is_base(),
                                visitDay.getId());

                        // The same instant is sent twice: once as a full date-time in the send
                        // format and once as 12-hour time text.
                        MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(3,
                                visitDay.is_base(),
                                visitDay.getId(),
                                booking.getId(),
                                Utils.sdfDateTimeToSend.format(time),
                                gps.getLatitude(),
                                gps.getLongitude(),
                                new JSONArray(),
                                null,
                                Utils.sdfTime12Hours.format(time),
                                1,
                                "",
                                "");

                        // A null response or null type falls back to the local offline save with
                        // no SMS row.
                        if (msgTypeResponse != null && msgTypeResponse.getType() != null) {

                            switch (msgTypeResponse.getType()) {

                                // Server accepted: local rows are updated with the same time sent
                                // to the server, and a base visit also updates the Booking row.
                                case success: {

                                    if (visitDay.is_base()) {

                                        Booking.updateTodayScheduledVisitJobStatus(3, booking.getId(), time);
                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(3, visitDay.getId(), time, booking.getId(), visitDay.is_base());

                                    } else {

                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(3, visitDay.getId(), time, booking.getId(), visitDay.is_base());

                                    }

                                    ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.sLastActivity, booking.getId());

                                    ContractorDashBoardNew.prepareStartJobAlarm();

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    progressBar3.setVisibility(View.GONE);
                                                    tv_confirm.setVisibility(View.VISIBLE);

                                                    if (generalCallback != null) {

                                                        generalCallback.onSuccess();

                                                    }

                                                    // A msg of "success" shows a notified snackbar and
                                                    // "error" only logs. Any other text offers the SMS
                                                    // dialog when sms text is present, otherwise shows a
                                                    // failure snackbar; a missing msg also shows the
                                                    // failure snackbar.
                                                    if (msgResponse != null && msgResponse.getMsg() != null) {

                                                        if (msgResponse.getMsg().equalsIgnoreCase("success")) {

                                                            showSnackBar(MainApplication.sLastActivity.getString(R.string.customer_successfully_notified));

                                                        } else if (msgResponse.getMsg().equalsIgnoreCase("error")) {
                                                            Log.i("sms", "updated, no need for sms end time passed");

                                                        } else {

                                                            if (msgResponse.getSms() != null) {

                                                                showNotifyCustomerDialog(msgResponse.getSms(), msgResponse.getMobile1_formatted());

                                                            } else {

                                                                showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));

                                                            }

                                                        }

                                                    } else {
                                                        showSnackBar(MainApplication.sLastActivity.getString(R.string.failed_notify_customer));
                                                    }

                                                    // The dialog closes only after the outcome has been
                                                    // reported, and cancel is re-enabled.
                                                    dismissAllowingStateLoss();
                                                    tv_cancel.setEnabled(true);

                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                }
                                break;

                                // Server rejected: the controls are restored and a retry message
                                // is shown; nothing is stored and the dialog stays open for
                                // another attempt.
                                case error: {
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {

                                                    progressBar3.setVisibility(View.GONE);
                                                    tv_confirm.setVisibility(View.VISIBLE);
                                                    tv_cancel.setEnabled(true);

                                                    showSnackBar(MainApplication.sLastActivity.getString(R.string.please_try_again_later));

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                    }
                                }
                                break;

                            }

                        } else {

                            // No usable response: controls are restored and the arrival is stored
                            // locally with addNotificationAndShowToast false.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            tv_cancel.setEnabled(true);
                                            progressBar3.setVisibility(View.GONE);
                                            tv_confirm.setVisibility(View.VISIBLE);
                                            changeVisitOfflineErrorAction(false);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                        }

                    } else {

                        // Booking or visit day missing: the dialog closes and a server-error
                        // message is shown instead of sending anything.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        dismissAllowingStateLoss();
                                        MsgWrapper.MsgServerErrors();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Anchors the snackbar to the viewPager of BookingDetailesActivityNew or the toolbarBottom of
     * ContractorDashBoardNew. Any other host, or a null activity after detach, shows nothing.
     */
    private void showSnackBar(String title) {

        ViewGroup parentView = null;

        if (getActivity() instanceof BookingDetailesActivityNew) {

            parentView = ((BookingDetailesActivityNew) getActivity()).viewPager;

        } else if (getActivity() instanceof ContractorDashBoardNew) {

            parentView = ((ContractorDashBoardNew) getActivity()).toolbarBottom;

        }


        if (parentView != null) {

            Snackbar.make(parentView, title, Snackbar.LENGTH_LONG).show();

        }
    }

    /**
     * Called from the UI thread in changeVisitOnline, and runOnUiThread then runs the block at
     * once. Send opens the messaging app through an smsto: URI with the number and message
     * prefilled, so the user still sends it; Cancel only closes the alert.
     */
    private void showNotifyCustomerDialog(String message, String number) {

        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setTitle(MainApplication.sLastActivity.getString(R.string.notify_customer_sms)).setMessage(MainApplication.sLastActivity.getString(R.string.notify_customer_sms_msg))
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.send_capital), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {
                                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                                            sendIntent.putExtra("sms_body", message);
                                            MainApplication.sLastActivity.startActivity(sendIntent);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                }).setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

        }
    }
}
