/*
 * Edits a list of suggested days, where each TimeInterval holds a date (its parent) and a list of
 * BookingTimeSuggestions start/end pairs. Tapping the date opens a date picker; choosing a new
 * date moves every interval that already has a start onto that day, keeping its clock time.
 * Tapping an interval opens a time picker, and setStart stores the chosen start and an end one
 * duration later. The list is changed in place, and each edit triggers notifyItemChanged so the
 * row is rebuilt from the changed data.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingTimeSuggestions;
import au.jallemex.app.models.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Days the worker suggests for the booking, each with one or more start times. A start time sets
 * its end to start plus the booking's estimated duration (hours). Changes go straight into the
 * TimeInterval list the dialog sends.
 */
public class AddAvailableTimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<TimeInterval> days;
    /**
     * Converted to whole minutes in setStart; for example, 1.5 hours becomes 90 minutes.
     */
    private final double durationHours;

    public AddAvailableTimeAdapter(ArrayList<TimeInterval> days, double durationHours) {
        this.days = days;
        this.durationHours = durationHours;
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.available_time_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final TimeInterval day = days.get(position);
        final Context context = holder.itemView.getContext();
        final TextView tv_date = holder.itemView.findViewById(R.id.tv_date);
        tv_date.setText(day.getParent() != null ? Utils.getDateFormat(true).format(day.getParent()) : "");
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                if (day.getParent() != null) {
                    calendar.setTime(day.getParent());
                }
                DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Time of day is reset to midnight; interval times are taken again from
                        // their old start below.
                        calendar.set(year, month, dayOfMonth, 0, 0, 0);
                        day.setParent(calendar.getTime());
                        tv_date.setError(null);
                        // Re-anchors existing intervals. For example, an interval starting at
                        // 14:30 on the old day starts at 14:30 on the new day and gets a new end.
                        // Intervals with no start are left as they are.
                        for (BookingTimeSuggestions interval : day.getIntervals()) {
                            if (interval.getFrom() != null) {
                                setStart(interval, intervalStart(day, interval.getFrom()));
                            }
                        }
                        // The current adapter position is used instead of the bound one because
                        // earlier removals may have shifted this row.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Past days cannot be picked; setting the minimum one second before now keeps
                // today available.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                picker.show();
            }
        });
        holder.itemView.findViewById(R.id.tv_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // The last remaining day cannot be removed, and a row that is no longer in the
                // adapter is ignored.
                if (index != RecyclerView.NO_POSITION && days.size() > 1) {
                    days.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });
        holder.itemView.findViewById(R.id.tv_add_interval).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new empty suggestion is shown with the pick-start-time label until a time is
                // chosen.
                day.getIntervals().add(new BookingTimeSuggestions());
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        LinearLayout ll_intervals = holder.itemView.findViewById(R.id.ll_intervals);
        // Recycled rows still hold the interval views of the day they showed before, so those are
        // cleared before rebuilding.
        ll_intervals.removeAllViews();
        for (final BookingTimeSuggestions interval : day.getIntervals()) {
            TextView tv_interval = new TextView(context);
            tv_interval.setPadding(24, 12, 8, 12);
            tv_interval.setText(interval.getFrom() != null && interval.getTo() != null
                    ? Utils.getTimeFormat().format(interval.getFrom()) + " - " + Utils.getTimeFormat().format(interval.getTo())
                    : context.getString(R.string.pick_start_time));
            tv_interval.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A time needs a day to attach to, so without a date the error is shown on the
                    // date field and no picker opens.
                    if (day.getParent() == null) {
                        tv_date.setError(context.getString(R.string.pick_date));
                        return;
                    }
                    Calendar start = Calendar.getInstance();
                    if (interval.getFrom() != null) {
                        start.setTime(interval.getFrom());
                    }
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar chosen = Calendar.getInstance();
                            // The date part comes from the day's current date; only the hour and
                            // minute come from the picker, which is shown in 12-hour mode.
                            chosen.setTime(day.getParent());
                            chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            chosen.set(Calendar.MINUTE, minute);
                            setStart(interval, chosen);
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), false).show();
                }
            });
            ll_intervals.addView(tv_interval);
        }
    }

    /**
     * Combines the day's current date with the hour and minute of the old start.
     */
    private static Calendar intervalStart(TimeInterval day, java.util.Date oldFrom) {
        Calendar old = Calendar.getInstance();
        old.setTime(oldFrom);
        Calendar start = Calendar.getInstance();
        start.setTime(day.getParent());
        start.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
        return start;
    }

    private void setStart(BookingTimeSuggestions interval, Calendar start) {
        interval.setFrom(start.getTime());
        Calendar end = (Calendar) start.clone();
        // For example, with 2.25 hours a start of 09:00 gives an end of 11:15, since 2.25 × 60 =
        // 135 minutes. The end can fall on the next day if it passes midnight.
        end.add(Calendar.MINUTE, (int) Math.round(durationHours * 60));
        interval.setTo(end.getTime());
    }
}
