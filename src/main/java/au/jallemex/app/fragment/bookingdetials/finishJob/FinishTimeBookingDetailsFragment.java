/*
 * Builds the finish-job screen for one booking, loaded by the id passed in the arguments. It shows
 * a disabled clock for the finish time, an optional note, and a date with start and end times that
 * default to tomorrow and span three hours. For virtual bookings it also shows those times in the
 * booking's own timezone. setNote and setOnBackPress only take effect when called before the view
 * is created, because afterViews reads them once. The host reads the results back through
 * saveNote, saveNewStartTime, saveNewEndTime and saveFinishTime.
 */
package au.jallemex.app.fragment.bookingdetials.finishJob;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FinishTimeBookingDetailsFragment extends Fragment {

    /**
     * Status comes from the "Status" argument and drives the note colours and the in-process check
     * in showAddVisit; it stays null when the argument is missing.
     */
    private String Status;
    /**
     * Stays 0 when no arguments were supplied, and that 0 is then passed to Booking.getByID.
     */
    private int booking_id;
    /**
     * Holds a note pushed in by setNote before the view exists; afterViews copies it into tv_note,
     * and saveNote reads tv_note, not this field.
     */
    private String note;
    /**
     * When true, afterViews keeps both calendars as they are instead of moving them to tomorrow.
     */
    private boolean onBackPress;
    /**
     * Both calendars start at the moment the fragment is constructed; afterViews then moves the
     * start forward a day, and each afterViews run without onBackPress adds another day.
     */
    private final Calendar endCalendar = Calendar.getInstance();
    private final Calendar startCalendar = Calendar.getInstance();

    private Booking booking;


    private TextView tv_customer, tv_address;
    private LinearLayout ll_add_visit;
    private TextView tv_reset, tv_add_note, tv_remove_note, tv_note;
    private LinearLayout ll_note;
    private TimePicker tp_end_job;
    private LinearLayout ll_spinner_date;
    private TextView tv_date;
    private LinearLayout ll_spinner_start_time;
    private TextView tv_start_time;
    private LinearLayout ll_spinner_end_time;
    private TextView tv_end_time;
    private TextView tv_time_at_customer, tv_your_timezone, tv_local_time_for_customer;


    public FinishTimeBookingDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key just leaves the default value, so Status can stay null and booking_id can
        // stay 0.
        if (getArguments() != null) {
            try {
                Status = getArguments().getString("Status");
                booking_id = getArguments().getInt("booking_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view field is bound here before afterViews, because its listeners and helpers use
        // them directly.
        View view = inflater.inflate(R.layout.fragment_finish_job_finish_time, container, false);
        tp_end_job = view.findViewById(R.id.tp_end_job);
        // Disabled, so the finish time keeps its initial value and changes only through the reset
        // link.
        tp_end_job.setEnabled(false);
        tv_reset = view.findViewById(R.id.tv_reset);
        tv_add_note = view.findViewById(R.id.tv_add_note);
        tv_remove_note = view.findViewById(R.id.tv_remove_note);
        ll_note = view.findViewById(R.id.ll_note);
        tv_note = view.findViewById(R.id.tv_note);
        ll_add_visit = view.findViewById(R.id.ll_add_visit);

        ll_spinner_date = view.findViewById(R.id.ll_spinner_date);
        ll_spinner_start_time = view.findViewById(R.id.ll_spinner_start_time);
        ll_spinner_end_time = view.findViewById(R.id.ll_spinner_end_time);

        tv_date = view.findViewById(R.id.tv_date);
        tv_start_time = view.findViewById(R.id.tv_start_time);
        tv_end_time = view.findViewById(R.id.tv_end_time);

        tv_time_at_customer = view.findViewById(R.id.tv_time_at_customer);
        tv_your_timezone = view.findViewById(R.id.tv_your_timezone);
        tv_local_time_for_customer = view.findViewById(R.id.tv_local_time_for_customer);

        tv_customer = view.findViewById(R.id.tv_customer);
        tv_address = view.findViewById(R.id.tv_address);
        afterViews();
        return view;
    }

    public void afterViews() {
        // Loaded once; setCustomerName, setAddress and setTimeAtCustomer all dereference this
        // booking.
        booking = Booking.getByID(booking_id);

        // Reset puts the clock back to the current time and clears the note field, but leaves
        // tv_note as it is, so saveNote still returns any note already shown.
        tv_reset.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            // setHour and setMinute exist only from API 23; older devices use the deprecated
            // setCurrentHour and setCurrentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp_end_job.setMinute(calendar.get(Calendar.MINUTE));
                tp_end_job.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            } else {
                tp_end_job.setCurrentMinute(calendar.get(Calendar.MINUTE));
                tp_end_job.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            }
            note = "";
        });

        tp_end_job.setVisibility(View.VISIBLE);


        // The dialog gets the note views so it can fill and show them itself when the note is
        // saved.
        tv_add_note.setOnClickListener(view -> {
            try {
                AddEditNoteDialog.getInstance(booking, tv_add_note, tv_remove_note, tv_note, ll_note).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        // Clearing tv_note is what makes saveNote return an empty string afterwards.
        tv_remove_note.setOnClickListener(view -> {
            tv_remove_note.setVisibility(View.GONE);
            ll_note.setVisibility(View.GONE);
            tv_add_note.setVisibility(View.VISIBLE);
            tv_note.setText("");
        });


        // Tapping a shown note reopens the dialog with its current text so it can be edited.
        ll_note.setOnClickListener(view -> {
            try {
                AddEditNoteDialog.getInstance(booking, tv_note.getText().toString(), tv_add_note, tv_remove_note, tv_note, ll_note).show(MainApplication.sLastActivity.getSupportFragmentManager(), "AddNote");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });


        setColors();
        setCustomerName();
        setAddress();

        // Sets the default window, for example: created at 22:30, the start becomes tomorrow 22:30
        // and the end becomes 01:30 on the day after tomorrow.
        if (!onBackPress) {
            startCalendar.add(Calendar.DATE, 1);
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.HOUR_OF_DAY, 3);
        }

        tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));

        setTimeAtCustomer();

        ll_spinner_date.setOnClickListener(v -> {
            try {
                DatePickerDialog dpd = new DatePickerDialog(MainApplication.sLastActivity, (DatePicker view, int year, int month, int dayOfMonth) -> {
                    // Captured before the start date is overwritten, because the comparison needs
                    // the old dates. With the 22:30 default, the end lies on a later day, so a
                    // picked date D gives an end of D+1 at 01:30.
                    boolean endNextDay = endCalendar.get(Calendar.YEAR) != startCalendar.get(Calendar.YEAR)
                            || endCalendar.get(Calendar.DAY_OF_YEAR) != startCalendar.get(Calendar.DAY_OF_YEAR);
                    startCalendar.set(Calendar.YEAR, year);
                    startCalendar.set(Calendar.MONTH, month);
                    startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // The end takes the same date as the start, or the day after it when the end
                    // was already on the following day; their hours and minutes are left as they were.
                    endCalendar.set(Calendar.YEAR, year);
                    endCalendar.set(Calendar.MONTH, month);
                    endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    if (endNextDay) {
                        endCalendar.add(Calendar.DATE, 1);
                    }


                    // Midnight of the picked date is compared with midnight today, so only a date
                    // strictly after today clears the error; today or earlier sets it.
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, dayOfMonth, 0, 0, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);

                    if (cal.getTime().compareTo(now.getTime()) > 0) {
                        tv_date.setError(null);
                    } else {
                        tv_date.setError(getResources().getString(R.string.can_not_be_past_date));
                    }

                    tv_date.setText(Utils.getDateFormat(false).format(startCalendar.getTime()));
                    setTimeAtCustomer();
                }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));

                // Only dates from tomorrow onwards can be picked
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, 1);

                // The lower bound is the current clock time tomorrow, less one second.
                dpd.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1000);

                dpd.show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        ll_spinner_start_time.setOnClickListener(v -> {
            try {
                // Only the hour and minute of the start change; its date stays. A start not before
                // the end is still stored and shown, with an error on the start field.
                new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
                    startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    startCalendar.set(Calendar.MINUTE, minute);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);
                    if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                        tv_start_time.setError(null);
                        tv_end_time.setError(null);
                    } else {
                        tv_start_time.setText(Utils.getTimeFormat().format(startCalendar.getTime()));
                        tv_start_time.setError(getResources().getString(R.string.invalid_date));
                    }
                    setTimeAtCustomer();
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        ll_spinner_end_time.setOnClickListener(v -> {
            try {
                // The end keeps its own date, so a time that would fall after midnight does not
                // roll it over. With start and end on the same day, picking an end earlier than
                // the start stores it and flags the error.
                final TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
                    endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    endCalendar.set(Calendar.MINUTE, minute);
                    endCalendar.set(Calendar.SECOND, 0);
                    endCalendar.set(Calendar.MILLISECOND, 0);
                    if (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) {
                        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                        tv_end_time.setError(null);
                        tv_start_time.setError(null);
                    } else {
                        tv_end_time.setText(Utils.getTimeFormat().format(endCalendar.getTime()));
                        tv_end_time.setError(getResources().getString(R.string.invalid_date));
                    }
                    setTimeAtCustomer();
                }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), false);
                mTimePicker.show();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });


        // Subworkers never get the add-note link; for others a note passed in earlier is shown
        // with its remove link.
        try {
            showAddVisit();
            // A null role would throw here; the catch below leaves the note views as the layout
            // set them.
            if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                tv_add_note.setVisibility(View.GONE);
            } else {
                if (note != null && !note.equalsIgnoreCase("")) {
                    tv_add_note.setVisibility(View.GONE);
                    tv_remove_note.setVisibility(View.VISIBLE);
                    ll_note.setVisibility(View.VISIBLE);
                    tv_note.setText(note);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAddVisit() {
        try {
            // The add-visit row shows only for a logged-in non-subworker whose booking has no
            // future visits and whose status matches the in-process tab label. A null Status
            // throws here and the catch leaves the row's visibility unchanged.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")
                    || checkHaveFutureVisits()
                    || !Status.equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.statustabs_inprocess))) {
                ll_add_visit.setVisibility(View.GONE);
            } else {
                ll_add_visit.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every date or time change. For virtual bookings it formats the start and end in
     * the booking's timezone, using the logged-in user's date and time patterns; all other
     * bookings hide the three views.
     */
    private void setTimeAtCustomer() {
        if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
            tv_time_at_customer.setVisibility(View.VISIBLE);
            tv_your_timezone.setVisibility(View.VISIBLE);
            tv_local_time_for_customer.setVisibility(View.VISIBLE);

            tv_your_timezone.setText(getString(R.string.time_zone_title) + " (" + TimeZone.getDefault().getID() + ")");

            // TimeZone.getTimeZone falls back to GMT when the ID is not recognised.
            TimeZone timeZone = TimeZone.getTimeZone(booking.getTimezone());
            StringBuilder dateSB = new StringBuilder();

            SimpleDateFormat sdfDate = new SimpleDateFormat(MainApplication.loginUser.getDate_format(), Locale.US);
            SimpleDateFormat sdfTime = new SimpleDateFormat(MainApplication.loginUser.getTime_format(), Locale.US);

            sdfDate.setTimeZone(timeZone);
            sdfTime.setTimeZone(timeZone);

            String date = sdfDate.format(startCalendar.getTime());
            String startTime = sdfTime.format(startCalendar.getTime());
            String endTime = sdfTime.format(endCalendar.getTime());

            // The customer's date is shown only when it differs from the local date
            if (!date.equalsIgnoreCase(MainApplication.sdfDateFormat.format(startCalendar.getTime()))) {
                dateSB.append(date).append("\n");
            }

            // Appends to dateSB, so the text is an optional date line and then "start - end (zone
            // ID)", for example "09:00 - 12:00" followed by the zone ID in brackets.
            StringBuilder titleSB = dateSB
                    .append(startTime)
                    .append(" - ")
                    .append(endTime)
                    .append(" (")
                    .append(timeZone.getID())
                    .append(")");

            tv_time_at_customer.setText(titleSB);
        } else {
            tv_your_timezone.setVisibility(View.GONE);
            tv_time_at_customer.setVisibility(View.GONE);
            tv_local_time_for_customer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the booking is missing or the lookup throws, which leaves the add-visit
     * row eligible to show.
     */
    private boolean checkHaveFutureVisits() {
        try {
            if (booking != null) {
                return !BookingMultipleDays.getFutureVisitsByDateTime(booking.getId()).isEmpty();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void setNote(String note) {
        try {
            this.note = note;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the trimmed note text, or an empty string before the view exists.
     */
    public String saveNote() {
        try {
            if (tv_note != null)
                return tv_note.getText().toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the live calendar, so later picker changes also show up in the caller's reference.
     */
    public Calendar saveNewStartTime() {
        return startCalendar;
    }

    public Calendar saveNewEndTime() {
        return endCalendar;
    }


    /**
     * Today's date with the clock's hour and minute; seconds and milliseconds stay those of the
     * call. Before the view exists it returns the current time.
     */
    public Calendar saveFinishTime() {
        Calendar cal = Calendar.getInstance();
        try {
            if (tp_end_job != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cal.set(Calendar.HOUR_OF_DAY, tp_end_job.getHour());
                    cal.set(Calendar.MINUTE, tp_end_job.getMinute());
                } else {
                    cal.set(Calendar.HOUR_OF_DAY, tp_end_job.getCurrentHour());
                    cal.set(Calendar.MINUTE, tp_end_job.getCurrentMinute());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal;
    }


    /**
     * Commercial customers are shown by business name; all others by first and last name joined
     * with a space.
     */
    private void setCustomerName() {
        try {
            if (booking.getCustomer() != null) {
                if (booking.getCustomer().getCustomer_type() != null &&
                        booking.getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
                    tv_customer.setText(booking.getCustomer().getBusiness_name());
                } else {
                    tv_customer.setText(booking.getCustomer().getFirst_name1() + " " + booking.getCustomer().getLast_name1());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Virtual bookings show a fixed label. Otherwise the non-blank address parts are joined in
     * order as unit, street number, street, suburb, postcode and state, leaving a trailing space.
     */
    private void setAddress() {
        try {
            if (booking.getBusiness_type() != null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                tv_address.setText(MainApplication.sLastActivity.getString(R.string.virtual_meeting));
            } else {
                StringBuilder sb = new StringBuilder();
                if (booking.getUnit_lot_number() != null && !booking.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getUnit_lot_number()).append(", ");
                }
                if (booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getStreet_number()).append(" ");
                }
                if (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getStreet_address()).append(" ");
                }
                if (booking.getSuburb() != null && !booking.getSuburb().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getSuburb()).append(" ");
                }
                if (booking.getPostcode() != null && !booking.getPostcode().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getPostcode()).append(" ");
                }
                if (booking.getState() != null && !booking.getState().trim().equalsIgnoreCase("")) {
                    sb.append(booking.getState()).append(" ");
                }
                if (tv_address != null) {
                    tv_address.setText(sb.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only tv_add_note is null-checked, so before onCreateView this only looks up the colour.
     */
    private void setColors() {
        int color = AllowedBookingStatus.getColorByStatus(Status);
        if (tv_add_note != null) {
            tv_add_note.setTextColor(color);
            tv_remove_note.setTextColor(color);
        }
    }

    /**
     * Updates the status for colouring only; showAddVisit is not run again.
     */
    public void setColors(String status) {
        this.Status = status;
        setColors();
    }

    /**
     * Has effect only if called before afterViews runs.
     */
    public void setOnBackPress() {
        onBackPress = true;
    }
}
