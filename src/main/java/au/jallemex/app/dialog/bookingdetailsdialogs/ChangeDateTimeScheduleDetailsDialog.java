/*
 * Shows a dialog for moving one scheduled visit of a booking to a new date and a new start and end
 * time, then sends the change to the server. The booking and visit ids come from
 * newInstance/setData, or from the saved bundle after recreation, and must be set before
 * onCreateDialog runs, because the dialog loads the visit and booking from them. The date picker
 * writes the same calendar date into both startCalendar and endCalendar, while each time picker
 * writes the hour and minute of only one of them, and all three update the error flags and the
 * submit button's state. Submitting runs editVisit on a worker thread, which formats both
 * calendars into a form body, posts it, and on the UI thread saves the returned bookings, notifies
 * the host activity and the caller's callback, and closes the dialog.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.PartOfDay;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * The host activity is expected to implement AddNextScheduleVisitCallBack; if it does not, the
 * listener stays null and a successful save is neither stored locally nor reported.
 */
public class ChangeDateTimeScheduleDetailsDialog extends DialogFragment {

    /**
     * Visit being edited, loaded in onCreateDialog; editVisit reads its service id, visit id, base
     * flag and break-down ids from here.
     */
    private BookingMultipleDays bookingMultipleDays;
    private Booking booking;
    private TextView tvSubmit;
    private TextView tv_date, tv_start_time, tv_end_time, tv_error, tv_service_title;
    /**
     * Both calendars always carry the same calendar date as each other after a date pick, and
     * differ only in hour and minute; they start at the visit's stored start and end.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * endTimeErrorFlag is true while start is not strictly before end; dateErrorFlag is true while
     * the picked date is before today. Submit only acts when both are false.
     */
    private boolean endTimeErrorFlag, dateErrorFlag;
    private AddNextScheduleVisitCallBack listener;
    private int booking_id;
    private boolean is_base;
    private int booking_multiple_days_id;
    private Spinner sp_service_title;
    private ViewGroup ll_service_title;
    private ProgressBar pb_loading;
    private Spinner spPartOfDay;
    private TextView tv_time_at_customer;
    private ViewGroup ll_local_time_for_customer;
    private TextView tv_your_timezone;
    private ArrayAdapter<PartOfDay> partOfDayArrayAdapter;
    /**
     * The part-of-day list and its adapter are filled only by setPartOfDaySpinner, which appends
     * to this list, so calling that method twice would double the entries.
     */
    ArrayList<PartOfDay> partOfDays = new ArrayList<>();
    PartOfDay partOfDaysSelected = null;
    GeneralCallback generalCallback;

    /**
     * The ids and callback are stored with setData rather than fragment arguments, so they survive
     * recreation only through onSaveInstanceState.
     */
    public static ChangeDateTimeScheduleDetailsDialog newInstance(int booking_multiple_days_id, boolean is_base, int booking_id, GeneralCallback generalCallback) {
        ChangeDateTimeScheduleDetailsDialog dialog = new ChangeDateTimeScheduleDetailsDialog();
        dialog.setData(booking_multiple_days_id, is_base, booking_id, generalCallback);
        return dialog;
    }

    public void setData(int booking_multiple_days_id, boolean is_base, int booking_id, GeneralCallback generalCallback) {
        this.generalCallback = generalCallback;
        this.booking_id = booking_id;
        this.is_base = is_base;
        this.booking_multiple_days_id = booking_multiple_days_id;
        // Loaded from the local table by id and may be null; most later uses check for null or run
        // inside a try block.
        booking = Booking.getByID(booking_id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the three ids written in onSaveInstanceState; generalCallback is not in the
        // bundle, so after recreation it stays null and onSuccess is not called.
        if (savedInstanceState != null) {
            this.booking_multiple_days_id = savedInstanceState.getInt("booking_multiple_days_id");
            this.is_base = savedInstanceState.getBoolean("is_base");
            this.booking_id = savedInstanceState.getInt("booking_id");
            booking = Booking.getByID(booking_id);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("booking_multiple_days_id", booking_multiple_days_id);
        outState.putBoolean("is_base", is_base);
        outState.putInt("booking_id", booking_id);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens and clears the window background so
        // the layout's own shape shows through.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content view is set on the Dialog's window in onCreateDialog, so the fragment itself
        // supplies no view here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the view becomes the whole content of the dialog
        // window below.
        View view = View.inflate(getActivity(), R.layout.dialog_change_date_time_schedule, null);

        tvSubmit = view.findViewById(R.id.tv_submit);
        pb_loading = view.findViewById(R.id.pb_loading);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        LinearLayout ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        LinearLayout ll_spinner_start_time = view.findViewById(R.id.ll_spinner_start_time);
        LinearLayout ll_spinner_end_time = view.findViewById(R.id.ll_spinner_end_time);
        ll_service_title = view.findViewById(R.id.ll_service_title);
        // The service title row and its spinner are hidden; this dialog only edits date and time.
        ll_service_title.setVisibility(View.GONE);
        tv_date = view.findViewById(R.id.tv_date);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        tv_service_title = view.findViewById(R.id.tv_service_title);
        sp_service_title = view.findViewById(R.id.sp_service_title);
        sp_service_title.setVisibility(View.GONE);
        tv_error = view.findViewById(R.id.tv_error);
        SwitchCompat switchNoSpecifiedTime = view.findViewById(R.id.switchNoSpecifiedTime);
        ViewGroup llFromToTime = view.findViewById(R.id.llFromToTime);
        ViewGroup llPartOfDay = view.findViewById(R.id.llPartOfDay);
        spPartOfDay = view.findViewById(R.id.spPartOfDay);
        tv_time_at_customer = view.findViewById(R.id.tv_time_at_customer);
        ll_local_time_for_customer = view.findViewById(R.id.ll_local_time_for_customer);
        tv_your_timezone = view.findViewById(R.id.tv_your_timezone);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        try {
            // This local variable shadows the field; setVisitData copies it into the field that
            // editVisit later reads. A null result makes setVisitData throw, which the catch below
            // only prints.
            BookingMultipleDays bookingMultipleDays = BookingMultipleDays.getByID(this.booking_multiple_days_id, is_base, booking_id);

            setVisitData(bookingMultipleDays);
            // When the booking's status matches the "to schedule" status string, ignoring case,
            // the dialog is titled as scheduling rather than changing a visit.
            if (booking != null && booking.getStatus() != null && booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                tvTitle.setText(getString(R.string.schedule_booking));
                tvMsg.setText(getString(R.string.msg_for_scheduled_visits));
            }

            ll_spinner_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(MainApplication.sLastActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The picked date goes into both calendars while each keeps its own
                            // hour and minute, so the visit keeps its times but moves to the new
                            // day.
                            startCalendar.set(Calendar.YEAR, year);
                            startCalendar.set(Calendar.MONTH, monthOfYear);
                            startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            endCalendar.set(Calendar.YEAR, year);
                            endCalendar.set(Calendar.MONTH, monthOfYear);
                            endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // Both sides are set to midnight so only the calendar day is compared.
                            // Example: today is 10 Mar at 15:30; picking 10 Mar compares 00:00
                            // with 00:00, giving 0, so it is accepted; picking 9 Mar gives a
                            // negative result and shows the past-date error.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            Calendar current_calendar = Calendar.getInstance();
                            current_calendar.set(Calendar.HOUR_OF_DAY, 0);
                            current_calendar.set(Calendar.MINUTE, 0);
                            current_calendar.set(Calendar.SECOND, 0);
                            current_calendar.set(Calendar.MILLISECOND, 0);
                            if (calendar.getTime().compareTo(current_calendar.getTime()) >= 0) {
                                dateErrorFlag = false;
                                tv_date.setError(null);
                                // Enabling here does not clear a time error, because the submit
                                // click still checks endTimeErrorFlag before sending.
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                tv_date.setError(getResources().getString(R.string.can_not_be_past_date));
                                dateErrorFlag = true;
                                tvSubmit.setEnabled(false);
                                setBookingColorEnableDisable(tvSubmit, false);
                            }

                            // The label shows the chosen date even when it was rejected, so the
                            // user can see what caused the error.
                            tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
                            // The customer-zone preview depends on the date too, since a zone
                            // change can move the visit to another day.
                            setTimeAtCustomer();

                        }
                    }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                    // Blocks earlier days in the picker itself; the callback's check above still
                    // applies to whatever date is returned.
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

                    datePickerDialog.show();
                }
            });

            ll_spinner_start_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds and milliseconds are cleared so the comparison with the end
                            // time depends only on hour and minute.
                            startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCalendar.set(Calendar.MINUTE, minute);
                            startCalendar.set(Calendar.SECOND, 0);
                            startCalendar.set(Calendar.MILLISECOND, 0);
                            // The comparison is strict, so an equal start and end is an error.
                            // Example: start 09:00 and end 09:00 on the same day fails; start
                            // 09:00 and end 09:30 passes.
                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(null);
                                // Clears the end field's error too, because the pair as a whole is
                                // now valid.
                                tv_end_time.setError(null);
                                endTimeErrorFlag = false;
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                // The rejected time is still shown, and endTimeErrorFlag is shared
                                // by both time pickers, so fixing either side can clear it.
                                tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                                tv_start_time.setError(getResources().getString(R.string.invalid_date));
                                endTimeErrorFlag = true;
                                tvSubmit.setEnabled(false);
                                setBookingColorEnableDisable(tvSubmit, false);
                            }
                            // Refreshes the customer-zone preview even when the time was rejected,
                            // so it always matches the labels.
                            setTimeAtCustomer();
                        }
                    }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
                }
            });
            ll_spinner_end_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Same rules as the start picker, applied to the end calendar; the
                            // check again requires start strictly before end.
                            endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCalendar.set(Calendar.MINUTE, minute);
                            endCalendar.set(Calendar.SECOND, 0);
                            endCalendar.set(Calendar.MILLISECOND, 0);
                            if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                                tv_end_time.setError(null);
                                // Clears the start field's error as well, since it may have been
                                // set by an earlier start pick that this end time now makes valid.
                                tv_start_time.setError(null);
                                endTimeErrorFlag = false;
                                tvSubmit.setEnabled(true);
                                setBookingColorEnableDisable(tvSubmit, true);
                            } else {
                                tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                                tv_end_time.setError(getResources().getString(R.string.invalid_date));
                                endTimeErrorFlag = true;
                                tvSubmit.setEnabled(false);
                                setBookingColorEnableDisable(tvSubmit, false);
                            }
                            setTimeAtCustomer();

                        }
                    }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false).show();
                }
            });
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes without saving; the state-loss variant avoids an exception if the
                    // activity has already saved its state.
                    dismissAllowingStateLoss();
                }
            });
            tvSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing while either error flag is set; when offline it shows the
                    // no-internet message instead of sending.
                    if (!endTimeErrorFlag && !dateErrorFlag) {
                        if (MainApplication.isConnected)
                            editVisit();
                        else
                            MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });


        } catch (Exception e) {
            // A setup failure is only printed; the dialog is still built and shown, possibly with
            // missing listeners.
            e.printStackTrace();
        }
        // Built on the application's last shown activity instead of the fragment's own activity.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);

        // Touching outside does not close the dialog, so an edit is only left through cancel or a
        // completed submit.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // Stretches the dialog to full screen width while its height follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            // Colours the submit text by the booking's status; a null booking or unknown status
            // throws here and the default colour stays.
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            tvSubmit.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.show();

        return dialog;
    }

    private void setTimeAtCustomer() {
        // The customer-zone preview is shown only for virtual bookings; for all other types both
        // its rows are hidden.
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            ll_local_time_for_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            // Labels the picker times as being in the device's default time zone by showing that
            // zone's id.
            tv_your_timezone.setText(getString(R.string.time_zone_title) + " (" + TimeZone.getDefault().getID() + ")");
            TimeZone time_zone = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder formatted_text = new StringBuilder();
            // Uses the logged-in user's own date and time patterns with US locale, set to the
            // booking's time zone, so the same instants are shown as the customer sees them.
            SimpleDateFormat sdfDate = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);
            sdfDate.setTimeZone(time_zone);
            sdfTime.setTimeZone(time_zone);
            String date_string = sdfDate.format(startCalendar.getTime());
            String start_time_string = sdfTime.format(startCalendar.getTime());
            String end_time_string = sdfTime.format(endCalendar.getTime());
            // The date line is added only when the customer's date differs from the user's date
            // for the same start. Example: a 23:00 start for a user eight hours ahead of the
            // customer's zone shows the customer's date one day earlier.
            if (!date_string.equalsIgnoreCase(MainApplication.sdfDateFormat.format(startCalendar.getTime())))
                formatted_text.append(date_string).append("\n");
            // The end time is formatted without its date, so an end on a later customer day
            // appears as a time only.
            formatted_text.append(start_time_string)
                    .append(" - ").append(end_time_string).append(" (").append(time_zone.getID()).append(")");
            tv_time_at_customer.setText(formatted_text);
        } else {
            ll_local_time_for_customer.setVisibility(View.GONE);
            tv_your_timezone.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the part-of-day list with nine fixed named ranges in 24-hour "HH:mm" text, ordered
     * from 01:00 to midnight, then binds them to spPartOfDay.
     */
    private void setPartOfDaySpinner() {
        PartOfDay partOfDay = new PartOfDay();
        partOfDay.setPart("Early morning/ wee hours");
        partOfDay.setBegin("01:00");
        partOfDay.setEnd("03:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Dawn");
        partOfDay.setBegin("04:00");
        partOfDay.setEnd("05:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Morning");
        partOfDay.setBegin("06:00");
        partOfDay.setEnd("08:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Mid-morning");
        partOfDay.setBegin("09:00");
        partOfDay.setEnd("11:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Noon");
        partOfDay.setBegin("12:00");
        partOfDay.setEnd("13:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Afternoon");
        partOfDay.setBegin("14:00");
        partOfDay.setEnd("15:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Evening");
        partOfDay.setBegin("16:00");
        partOfDay.setEnd("20:59");
        partOfDays.add(partOfDay);
        partOfDay = new PartOfDay();
        partOfDay.setPart("Night");
        partOfDay.setBegin("21:00");
        partOfDay.setEnd("23:59");
        partOfDays.add(partOfDay);
        // Midnight is added last, so the list position does not follow clock order.
        partOfDay = new PartOfDay();
        partOfDay.setPart("Mid-night");
        partOfDay.setBegin("00:00");
        partOfDay.setEnd("00:59");
        partOfDays.add(partOfDay);
        // The overrides only delegate to the default ArrayAdapter behaviour; rows and the
        // drop-down use the same item layout and its tv_title view.
        partOfDayArrayAdapter = new ArrayAdapter<PartOfDay>(MainApplication.sLastActivity, R.layout.multiple_visit_service_spinner_item, R.id.tv_title, partOfDays) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };
        partOfDayArrayAdapter.setDropDownViewResource(R.layout.multiple_visit_service_spinner_item);
        spPartOfDay.setAdapter(partOfDayArrayAdapter);
        spPartOfDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes straight into partOfDays, so list order and adapter
                    // order must stay the same.
                    PartOfDay partOfDay = partOfDays.get(position);
                    Log.i("sssssss", "onItemSelected: " + partOfDay.getPart());
                    if (partOfDay.getBegin() != null) {
                        // Only hour and minute of the parsed range are copied, so the visit's date
                        // stays as it was. Example: choosing Evening sets start to 16:00 and end
                        // to 20:59 on the current date.
                        Date startDate = Utils.sdfTime24hours.parse(partOfDay.getBegin());
                        Calendar start = Calendar.getInstance();
                        if (startDate != null) {
                            start.setTime(startDate);
                            // Seconds and the error flags are left unchanged here, unlike in the
                            // time pickers.
                            startCalendar.set(Calendar.HOUR_OF_DAY, start.get(Calendar.HOUR_OF_DAY));
                            startCalendar.set(Calendar.MINUTE, start.get(Calendar.MINUTE));
                            Log.i("ssssssssss", "startCalendar onItemSelected: Hour: " + startCalendar.get(Calendar.HOUR_OF_DAY) + "    Minute: " + startCalendar.get(Calendar.MINUTE));
                        }
                    }
                    if (partOfDay.getEnd() != null) {
                        Date endDate = Utils.sdfTime24hours.parse(partOfDay.getEnd());
                        Calendar end = Calendar.getInstance();
                        if (endDate != null) {
                            end.setTime(endDate);
                            endCalendar.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
                            endCalendar.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
                            Log.i("ssssssssss", "endCalendar onItemSelected: Hour: " + endCalendar.get(Calendar.HOUR_OF_DAY) + "    Minute: " + endCalendar.get(Calendar.MINUTE));
                        }
                    }
                } catch (ParseException e) {
                    // An unparsable begin or end text leaves that calendar as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Seeds both calendars and the three labels from the stored visit; the views must already be
     * found, since this is called during onCreateDialog.
     */
    private void setVisitData(BookingMultipleDays bookingMultipleDays) {
        this.bookingMultipleDays = bookingMultipleDays;
        startCalendar.setTime(bookingMultipleDays.getDateStart());
        endCalendar.setTime(this.bookingMultipleDays.getDateEnd());

        tv_date.setText(Utils.getDateFormat(false).format(this.bookingMultipleDays.getDateStart()));
        tv_start_time.setText(Utils.getTimeFormat().format(this.bookingMultipleDays.getDateStart()));
        tv_end_time.setText(Utils.getTimeFormat().format(this.bookingMultipleDays.getDateEnd()));

        // Fills the customer-zone preview once at startup so it is visible before any picker is
        // used.
        setTimeAtCustomer();
    }

    /**
     * Either attach path sets the listener only when the host implements the callback interface;
     * otherwise it stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddNextScheduleVisitCallBack) {
            listener = (AddNextScheduleVisitCallBack) context;
        }
    }

    /**
     * Disabled state uses the status colour at alpha 50 out of 255, about one fifth opacity; a
     * null booking is caught and leaves the colour unchanged.
     */
    private void setBookingColorEnableDisable(TextView tv, boolean enable) {
        try {
            int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
            if (!enable) {
                tv.setTextColor(ColorUtils.setAlphaComponent(color, 50));
            } else {
                tv.setTextColor(color);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole request on a new thread so the network call does not block the UI; results
     * are posted back to the UI thread.
     */
    private void editVisit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A booking id or service id of zero means the visit cannot be sent, so the
                    // wrong-from-server message is shown and no request is made.
                    if (booking != null && booking.getId() != 0
                            && bookingMultipleDays != null && bookingMultipleDays.getService_id() != 0) {
                        // Puts the submit button into its loading state for the duration of the
                        // request.
                        MsgWrapper.showRingProgress(pb_loading, tvSubmit);
                        FormBody.Builder body = new FormBody.Builder();
                        // Treats an end hour earlier than the start hour on the same day as ending
                        // after midnight. Example: start 22:00 and end 02:00 on 10 Mar moves end
                        // to 02:00 on 11 Mar before formatting.
                        if (endCalendar.get(Calendar.HOUR_OF_DAY) < startCalendar.get(Calendar.HOUR_OF_DAY) && endCalendar.get(Calendar.DAY_OF_MONTH) == startCalendar.get(Calendar.DAY_OF_MONTH)) {
                            endCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        // These values are in the device's zone; for virtual bookings they are
                        // replaced below by the same instants in the booking's zone.
                        String start_date = Utils.sdfDateToSend.format(startCalendar.getTime());
                        String start_time = Utils.sdfTimeSecToSend.format(startCalendar.getTime());
                        String end_date = Utils.sdfDateToSend.format(endCalendar.getTime());
                        String end_time = Utils.sdfTimeSecToSend.format(endCalendar.getTime());
                        Log.i("sssssssss", "addVisit: start_date " + start_date + "      " + start_time);
                        Log.i("sssssssss", "addVisit: end_date " + end_date + "      " + end_time);
                        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            // The shared "Local" formatters are pointed at the booking's zone
                            // before each use, so the sent date and time are the customer's
                            // wall-clock values.
                            Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            start_date = Utils.sdfDateToSendLocal.format(startCalendar.getTime());
                            start_time = Utils.sdfTimeSecToSendLocal.format(startCalendar.getTime());
                            end_date = Utils.sdfDateToSendLocal.format(endCalendar.getTime());
                            end_time = Utils.sdfTimeSecToSendLocal.format(endCalendar.getTime());
                            Log.i("sssssssss", "addVisit:converted start_date " + start_date + "      " + start_time);
                            Log.i("sssssssss", "addVisit:converted end_date " + end_date + "      " + end_time);
                        }
                        // Converts the visit's stored id string into a JSON array sent as
                        // break_down_ids.
                        JSONArray breakDownIds = BookingMultipleDays.getBreakDownIds(bookingMultipleDays.getOriginal_visit_ids_string());
                        body.add("booking_id", booking.getId() + "");
                        body.add("start_date", "" + start_date);
                        body.add("start_time", "" + start_time);
                        body.add("end_date", "" + end_date);
                        body.add("end_time", "" + end_time);
                        // Sends an empty string when the booking has no time zone, so the field is
                        // always present.
                        body.add("timezone", (booking.getTimezone() != null) ? booking.getTimezone() : "");
                        body.add("is_visited", bookingMultipleDays.getIs_visited() + "");
                        body.add("service_id", bookingMultipleDays.getService_id() + "");
                        body.add("break_down_ids", breakDownIds.toString());
                        body.add("clone",bookingMultipleDays.getClone()+"");
                        // A base visit is identified by is_base=1 alone; any other visit sends
                        // is_base=0 plus its own visit_id.
                        if (bookingMultipleDays.is_base()) {
                            body.add("is_base", "1");
                        } else {
                            body.add("is_base", "0");
                            body.add("visit_id", bookingMultipleDays.getId() + "");
                        }

                        // Blocking call on this worker thread; a null result means no usable
                        // response and leads only to closing the dialog below.
                        final AddEditScheduledVisitResponse addScheduledVisitResponse = RequestWrapper.editScheduledVisit(body);
                        /*
                         * In the case we successfully get the response what ever negative or positive
                         * we need to hide loading view
                         * */
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only an authorized response is inspected by type; an error
                                    // type shows the server's message.
                                    if (addScheduledVisitResponse != null && addScheduledVisitResponse.isAuthrezed()) {
                                        switch (addScheduledVisitResponse.getType()) {
                                            case error:
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addScheduledVisitResponse.getMsg());
                                                break;
                                            case success:
                                                // Success is acted on only when the response holds
                                                // at least one booking; the first one is passed to
                                                // the listener.
                                                if (addScheduledVisitResponse.getBooking() != null && addScheduledVisitResponse.getBooking().getBookings() != null &&
                                                        !addScheduledVisitResponse.getBooking().getBookings().isEmpty()) {
                                                    // Saving and both notifications happen only when a
                                                    // host listener exists; generalCallback is reached
                                                    // only inside this check.
                                                    if (listener != null) {
                                                        Booking.saveBookings(addScheduledVisitResponse.getBooking().getBookings());
                                                        listener.refreshSchedule(addScheduledVisitResponse.getBooking().getBookings().get(0));
                                                        if (generalCallback != null) {
                                                            generalCallback.onSuccess();
                                                        }
                                                    }
                                                }
                                                break;
                                            default:

                                                break;
                                        }
                                    } else if (addScheduledVisitResponse != null && !addScheduledVisitResponse.isAuthrezed()) {
                                        // An unauthorized response shows the server's message as
                                        // an error dialog.
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addScheduledVisitResponse.getMsg());
                                    }
                                    /*
                                     * no matter what is the result of
                                     * call we need to dismiss loading view after getting result
                                     * */
                                    MsgWrapper.dismissRingProgress(pb_loading, tvSubmit);
                                    // After any response, including errors, the loading state is
                                    // cleared and the dialog is closed.
                                    dismissAllowingStateLoss();

                                }
                            });
                    } else {
                        MsgWrapper.MsgWrongFromServer();

                    }
                } catch (Exception e) {
                    // Any failure during building or sending is only printed, leaving the dialog
                    // open with the loading state as it was.
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
