/*
 * Date and time pickers edit one Calendar, start, and save() updates the labels after each pick.
 * The booking times are written only once a time has been picked. A date picked before that
 * changes just the date label, and it is applied when the time is chosen. onNextClick shows an
 * error on the time field until a time exists.
 */
package au.jallemex.app.fragment.newbooking;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.MakeBookingActivity;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.interfaces.IOnNextClickListener;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Wizard step: the day and start time of the new booking. It ends when the services' estimated
 * hours are over (one hour at least); both are kept in Utils.newBooking. Next needs a time.
 */
public class CustomerAvailabilityFragment extends Fragment implements IOnNextClickListener {

    /**
     * Starts at the current moment. Seconds and milliseconds are cleared in onCreateView, so
     * stored times are whole minutes.
     */
    private final Calendar start = Calendar.getInstance();
    /**
     * False until the time picker returns; both save and onNextClick check it.
     */
    private boolean timeChosen;
    private TextView tv_date, tv_time;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_availability, container, false);
        tv_date = view.findViewById(R.id.tv_date);
        tv_time = view.findViewById(R.id.tv_time);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // DatePicker and Calendar both number months from 0, so the month is
                        // passed as it is. The time of day already set is kept.
                        start.set(year, month, day);
                        save();
                    }
                }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tv_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(requireContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        start.set(Calendar.HOUR_OF_DAY, hour);
                        start.set(Calendar.MINUTE, minute);
                        timeChosen = true;
                        // Clears the error left by a refused Next.
                        tv_time.setError(null);
                        save();
                    }
                }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), false).show();
            }
        });
        return view;
    }

    private void save() {
        // The date label is refreshed on every save, even before a time exists.
        tv_date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(start.getTime()));
        if (!timeChosen) {
            return;
        }
        tv_time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(start.getTime()));
        // Example: services of 1.5 and 2 hours give 3.5, so the end is start + 12,600,000 ms. An
        // empty list or a total of 0 gives one hour.
        double hours = 0;
        for (NewBookingServices service : Utils.newBookingServicesList) {
            hours += service.getEstimate_hours();
        }
        Utils.newBooking.setStartTime(start.getTimeInMillis());
        // The cast to long drops any fraction of a millisecond.
        Utils.newBooking.setEndTime(start.getTimeInMillis() + (long) (Math.max(hours, 1) * 3600000));
    }

    @Override
    public boolean onNextClick() {
        if (!timeChosen) {
            tv_time.setError(getString(R.string.time_required));
            return false;
        }
        return true;
    }

    /**
     * Empty; the check is done in the boolean onNextClick.
     */
    @Override
    public void onNextClick(MakeBookingActivity makeBookingActivity) {
    }
}
