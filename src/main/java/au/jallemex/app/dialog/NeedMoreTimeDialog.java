package au.jallemex.app.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Extends the end time of a visit that is still running: the worker adds 15, 30 or 60 minutes
 * or picks the new end time, and the changed visit is sent to the server.
 */
public class NeedMoreTimeDialog extends DialogFragment {
    private int bookingId;
    private int visitId;
    private String start;
    private String end;
    private boolean isBase;
    private GeneralCallback generalCallback;
    private final Calendar startCalendar = Calendar.getInstance();
    private final Calendar endCalendar = Calendar.getInstance();
    private TextView tv_new_end;

    public static NeedMoreTimeDialog getInstance(int bookingId, int visitId, String start, String end, boolean isBase, GeneralCallback generalCallback) {
        NeedMoreTimeDialog dialog = new NeedMoreTimeDialog();
        dialog.setData(bookingId, visitId, start, end, isBase, generalCallback);
        return dialog;
    }

    public void setData(int bookingId, int visitId, String start, String end, boolean isBase, GeneralCallback generalCallback) {
        this.bookingId = bookingId;
        this.visitId = visitId;
        this.start = start;
        this.end = end;
        this.isBase = isBase;
        this.generalCallback = generalCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.need_more_time_dialog, null);
        TextView tv_current_time = view.findViewById(R.id.tv_current_time);
        tv_new_end = view.findViewById(R.id.tv_new_end);
        final TextView tv_submit = view.findViewById(R.id.tv_submit);
        final TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        try {
            startCalendar.setTime(Utils.sdfDateTime12hours.parse(start));
            endCalendar.setTime(Utils.sdfDateTime12hours.parse(end));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            tv_submit.setEnabled(false);
        }
        tv_current_time.setText(start + " - " + end);
        showNewEnd();

        setAddMinutes(view.findViewById(R.id.tv_add_15), 15);
        setAddMinutes(view.findViewById(R.id.tv_add_30), 30);
        setAddMinutes(view.findViewById(R.id.tv_add_60), 60);
        tv_new_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        endCalendar.set(Calendar.MINUTE, minute);
                        showNewEnd();
                    }
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (generalCallback != null) {
                    generalCallback.onFailed();
                }
                dismissAllowingStateLoss();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!endCalendar.after(startCalendar)) {
                    MsgWrapper.showSnackBar(tv_new_end, getString(R.string.end_after_start));
                    return;
                }
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                extendVisit(pb_load, tv_submit);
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

    private void setAddMinutes(View view, final int minutes) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCalendar.add(Calendar.MINUTE, minutes);
                showNewEnd();
            }
        });
    }

    private void showNewEnd() {
        tv_new_end.setText(Utils.sdfDateTime12hours.format(endCalendar.getTime()));
    }

    private void extendVisit(final ProgressBar pb_load, final TextView tv_submit) {
        MsgWrapper.showRingProgress(pb_load, tv_submit);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AddEditScheduledVisitResponse response = null;
                try {
                    Booking booking = Booking.getByID(bookingId);
                    BookingMultipleDays visit = BookingMultipleDays.getByID(visitId, isBase, bookingId);
                    if (booking != null && visit != null) {
                        FormBody.Builder body = new FormBody.Builder();
                        body.add("booking_id", bookingId + "");
                        body.add("start_date", Utils.sdfDateToSend.format(startCalendar.getTime()));
                        body.add("start_time", Utils.sdfTimeSecToSend.format(startCalendar.getTime()));
                        body.add("end_date", Utils.sdfDateToSend.format(endCalendar.getTime()));
                        body.add("end_time", Utils.sdfTimeSecToSend.format(endCalendar.getTime()));
                        body.add("timezone", (booking.getTimezone() != null) ? booking.getTimezone() : "");
                        body.add("is_visited", visit.getIs_visited() + "");
                        body.add("service_id", visit.getService_id() + "");
                        body.add("break_down_ids", BookingMultipleDays.getBreakDownIds(visit.getOriginal_visit_ids_string()).toString());
                        body.add("clone", visit.getClone() + "");
                        body.add("notify_case", "extend_visit_time");
                        body.add("is_base", isBase ? "1" : "0");
                        if (!isBase) {
                            body.add("visit_id", visitId + "");
                        }
                        response = RequestWrapper.editScheduledVisit(body);
                        if (response != null && response.isAuthrezed() && response.getType() == Utils.MessageType.success
                                && response.getBooking() != null && response.getBooking().getBookings() != null) {
                            Booking.saveBookings(response.getBooking().getBookings());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                final AddEditScheduledVisitResponse result = response;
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
                                if (generalCallback != null) {
                                    generalCallback.onSuccess(visitId);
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
