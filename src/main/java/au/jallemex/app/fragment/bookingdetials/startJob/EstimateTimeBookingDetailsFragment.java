/*
 * Lets the worker set the expected finish time of a visit and write a note before the job starts.
 * onCreateView works out the scheduled end once and copies it into endTime. The time picker then
 * replaces endTime, and showEndTime redraws both times after each change. The host reads the
 * results back through saveNote and saveEndTime, and it can push a note in with setNote before or
 * after the view exists.
 */
package au.jallemex.app.fragment.bookingdetials.startJob;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingMultipleDays;

import java.util.Calendar;

/**
 * First step of starting a job: when the worker expects to finish (the visit's scheduled end,
 * or a time picked from now on) and a note. ll_changed_time shows when the finish differs from
 * the schedule.
 */
public class EstimateTimeBookingDetailsFragment extends Fragment {
    public LinearLayout ll_changed_time;
    /**
     * The estimated finish. saveEndTime hands out this same instance, so a later pick also changes
     * what an earlier caller holds.
     */
    private final Calendar endTime = Calendar.getInstance();
    /**
     * Stays null until the first onCreateView. The null check stops a recreated view from
     * resetting a time the worker already picked.
     */
    private Calendar scheduledEnd;
    private TextView tv_end_time, tv_changed_time;
    private EditText ed_note;
    /**
     * Kept outside the EditText so a note given to setNote before the view exists is still shown
     * once ed_note is created.
     */
    private String note = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.estimate_time_fragment, container, false);
        tv_end_time = view.findViewById(R.id.tv_end_time);
        tv_changed_time = view.findViewById(R.id.tv_changed_time);
        ll_changed_time = view.findViewById(R.id.ll_changed_time);
        ed_note = view.findViewById(R.id.ed_note);
        ed_note.setText(note);
        // Without arguments an empty Bundle is used, so the lookup gets 0 for both ids and false
        // for is_base.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        BookingMultipleDays visit = BookingMultipleDays.getByID(args.getInt("booking_multi_id"), args.getBoolean("is_base"), args.getInt("booking_id"));
        if (scheduledEnd == null) {
            scheduledEnd = Calendar.getInstance();
            // A visit end that is already past is not used. For example, with the end at 14:00 and
            // now 15:30, the scheduled end becomes 16:30.
            if (visit != null && visit.getDateEnd() != null && visit.getDateEnd().after(scheduledEnd.getTime())) {
                scheduledEnd.setTime(visit.getDateEnd());
            } else {
                scheduledEnd.add(Calendar.HOUR_OF_DAY, 1);
            }
            endTime.setTime(scheduledEnd.getTime());
        }
        showEndTime();
        tv_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        picked.set(Calendar.MINUTE, minute);
                        picked.set(Calendar.SECOND, 0);
                        // A time earlier than now means the job runs past midnight.
                        if (picked.before(Calendar.getInstance())) {
                            picked.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        endTime.setTime(picked.getTime());
                        showEndTime();
                    }
                }, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE), false).show();
            }
        });
        return view;
    }

    private void showEndTime() {
        tv_end_time.setText(Utils.getTimeFormat().format(endTime.getTime()));
        // Differences under one minute count as unchanged. A pick of 16:30:00 against a scheduled
        // 16:30:42 keeps the row hidden.
        boolean changed = Math.abs(endTime.getTimeInMillis() - scheduledEnd.getTimeInMillis()) >= 60000;
        ll_changed_time.setVisibility(changed ? View.VISIBLE : View.GONE);
        // The text is filled in even while the row is hidden, so it is already correct when the
        // row is shown.
        tv_changed_time.setText(getString(R.string.finish_changed, Utils.getTimeFormat().format(scheduledEnd.getTime()), Utils.getTimeFormat().format(endTime.getTime())));
    }

    public String saveNote() {
        if (ed_note != null) {
            note = ed_note.getText().toString().trim();
        }
        return note;
    }

    public Calendar saveEndTime() {
        return endTime;
    }

    public void setNote(String note) {
        // A null note is stored as an empty string, so saveNote never returns null.
        this.note = note != null ? note : "";
        if (ed_note != null) {
            ed_note.setText(this.note);
        }
    }
}
