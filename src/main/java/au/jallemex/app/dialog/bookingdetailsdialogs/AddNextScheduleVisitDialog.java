/*
 * Picks a date and start and end times for a booking's next visit and sends them to the server.
 * Two Calendar fields hold the choice: onCreateDialog sets the defaults, the date and time pickers
 * write into the fields, and showTimes redraws the three rows after every change. Submit checks
 * that the end is after the start and that the device is online. addVisit then posts the form on a
 * background thread and stores any returned bookings. On the UI thread of
 * MainApplication.sLastActivity it shows an error, or refreshes the listener and the dashboard
 * before closing.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Schedules the next visit of a booking: a date with start and end time, sent to the server as a
 * new visit. The host screen is told to refresh its schedule (the dashboard reloads its day).
 */
public class AddNextScheduleVisitDialog extends DialogFragment {
    private Booking booking;
    /**
     * Set in onAttach only when the host implements AddNextScheduleVisitCallBack. Otherwise it
     * stays null and that refresh is skipped.
     */
    private AddNextScheduleVisitCallBack listener;
    /**
     * Both calendars start at the moment of construction; onCreateDialog moves them to the
     * defaults.
     */
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private TextView tv_date, tv_start_time, tv_end_time;

    public static AddNextScheduleVisitDialog newInstance(Booking booking) {
        AddNextScheduleVisitDialog dialog = new AddNextScheduleVisitDialog();
        dialog.booking = booking;
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.add_next_schedule_visit_dialog, null);
        tv_date = view.findViewById(R.id.tv_date);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);

        // The default visit is tomorrow at the current hour, on the hour. For example, created at
        // 14:37, the start becomes 14:00 the next day and the end 15:00.
        startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        // The end copies the start before an hour is added. A start of 23:00 therefore gives an
        // end of 00:00 on the following day, because Calendar.add carries into the date.
        endCalendar.setTime(startCalendar.getTime());
        endCalendar.add(Calendar.HOUR_OF_DAY, 1);
        showTimes();

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Sets the same date on both calendars and keeps their hours and minutes.
                        // The month is zero-based, as both DatePicker and Calendar use it.
                        startCalendar.set(year, month, dayOfMonth);
                        endCalendar.set(year, month, dayOfMonth);
                        showTimes();
                    }
                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Each row's picker is bound to its own calendar, so picking a start time never moves the
        // end.
        setTimePicker(tv_start_time, startCalendar);
        setTimePicker(tv_end_time, endCalendar);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end must be strictly after the start. Equal times are rejected with a
                // snackbar, and nothing is sent.
                if (!endCalendar.after(startCalendar)) {
                    MsgWrapper.showSnackBar(tv_end_time, getString(R.string.end_after_start));
                } else if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                } else {
                    addVisit(pb_load, tv_submit);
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

    private void setTimePicker(final TextView textView, final Calendar calendar) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the calendar's current hour and minute, in 12-hour mode.
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Before an end time is applied, the end is moved back to the start's
                        // date, so an end that rolled over to the next day returns to it. For
                        // example, with start 23:00 and end 00:00 the next day, picking 23:30
                        // gives 23:30 on the same day.
                        if (calendar == endCalendar) {
                            endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                        }
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        showTimes();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
            }
        });
    }

    private void showTimes() {
        // Only the start's date is shown. The end shares it, except after the 23:00 rollover.
        tv_date.setText(Utils.getDateFormat(true).format(startCalendar.getTime()));
        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
    }

    private void addVisit(final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when an exception is thrown before the request returns. The UI step
                // reports that as a wrong server answer.
                AddEditScheduledVisitResponse response = null;
                try {
                    FormBody.Builder body = new FormBody.Builder();
                    body.add("booking_id", booking.getId() + "");
                    body.add("start_date", Utils.sdfDateToSend.format(startCalendar.getTime()));
                    body.add("start_time", Utils.sdfTimeSecToSend.format(startCalendar.getTime()));
                    body.add("end_date", Utils.sdfDateToSend.format(endCalendar.getTime()));
                    body.add("end_time", Utils.sdfTimeSecToSend.format(endCalendar.getTime()));
                    // A booking without a timezone sends an empty string.
                    body.add("timezone", (booking.getTimezone() != null) ? booking.getTimezone() : "");
                    body.add("service_id", booking.getServiceId() + "");
                    body.add("is_base", "0");
                    response = RequestWrapper.editScheduledVisit(body);
                    // Bookings are stored only when the answer is authorised, successful and
                    // carries bookings. This happens before the UI step reads them back by id.
                    if (response != null && response.isAuthrezed() && response.getType() == Utils.MessageType.success
                            && response.getBooking() != null && response.getBooking().getBookings() != null) {
                        Booking.saveBookings(response.getBooking().getBookings());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                final AddEditScheduledVisitResponse result = response;
                // This step runs after an exception too, so the progress ring is still dismissed.
                // With no current activity, nothing is shown.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MsgWrapper.dismissRingProgress(pb_load, tv_submit);
                            if (result == null) {
                                MsgWrapper.MsgWrongFromServer();
                            } else if (!result.isAuthrezed() || result.getType() != Utils.MessageType.success) {
                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), result.getMsg());
                            } else {
                                if (listener != null) {
                                    // The listener gets the booking reread from local storage by
                                    // id.
                                    listener.refreshSchedule(Booking.getByID(booking.getId()));
                                }
                                // The dashboard reloads its selected day whether or not it is also
                                // the listener.
                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                    ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                                }
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
