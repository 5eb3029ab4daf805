/*
 * Shows one week as seven day cells from Monday and reports the chosen date-time to a
 * CalenderListener. Two fields hold the state: selected is the chosen date-time and weekStart is
 * the Monday being shown. Arrows and flings move only weekStart. A day tap, the date picker or
 * setSelected change both fields and notify the listener. drawWeek rebuilds every cell from these
 * two fields after each change. The listener and SwipeRefreshLayout should be set before
 * onViewCreated so the first selection is reported and pull-to-refresh is managed.
 */
package au.jallemex.app.fragment.dashboardCalendar;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.CalenderListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Week strip of the dashboard: seven days from Monday, arrows or a horizontal swipe change the
 * week, the month title opens a date picker. Every selection is reported to the listener.
 */
public class RWeekCalendar extends Fragment {
    /**
     * May be null; every call through it is guarded.
     */
    private CalenderListener calenderListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LocalDateTime selected = LocalDateTime.now();
    /**
     * This initializer reads selected, so it depends on selected being declared above it.
     */
    private LocalDate weekStart = startOfWeek(selected.toLocalDate());
    private LinearLayout ll_days;
    private TextView tv_month;
    /**
     * Held in a field so drawWeek can attach it to every day cell. It is created in onCreateView
     * before drawWeek can get past its ll_days check.
     */
    private View.OnTouchListener stripTouchListener;

    public void setCalenderListener(CalenderListener calenderListener) {
        this.calenderListener = calenderListener;
    }

    public void setSwipeEnableListener(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    /**
     * Moves the strip to the week that contains dateTime. Before the view exists drawWeek returns
     * early, but the listener is still notified.
     */
    public void setSelected(LocalDateTime dateTime) {
        selected = dateTime;
        weekStart = startOfWeek(dateTime.toLocalDate());
        drawWeek();
        if (calenderListener != null) {
            calenderListener.onSelectDate(dateTime);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rweek_calendar, container, false);
        ll_days = view.findViewById(R.id.ll_days);
        tv_month = view.findViewById(R.id.tv_month);
        view.findViewById(R.id.tv_prev_week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWeek(-1);
            }
        });
        view.findViewById(R.id.tv_next_week).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveWeek(1);
            }
        });
        tv_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event keeps the detector following the gesture, so
                // it can recognise the fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are mostly vertical are left alone. With dx 40 and dy 120 this
                // returns false and the week stays.
                if (e1 == null || e2 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // A swipe toward the left (the end x is smaller) shows the next week; a swipe
                // toward the right shows the previous week.
                moveWeek(e2.getX() < e1.getX() ? 1 : -1);
                return true;
            }
        });
        stripTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pull-to-refresh stays off while a finger is on the week strip.
                if (swipeRefreshLayout != null) {
                    int action = event.getActionMasked();
                    // DOWN and MOVE disable the refresh layout; only UP or CANCEL turn it back on,
                    // when the gesture ends.
                    swipeRefreshLayout.setEnabled(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
                }
                gestureDetector.onTouchEvent(event);
                // Returning false lets the touched view keep its own handling, so taps on day
                // cells still reach their click listeners.
                return false;
            }
        };
        ll_days.setOnTouchListener(stripTouchListener);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws the first week and reports the initial selection once the view is attached.
        drawWeek();
        if (calenderListener != null) {
            calenderListener.onSelectDate(selected);
        }
    }

    private static LocalDate startOfWeek(LocalDate date) {
        // Joda weeks start on Monday, so a Sunday maps back six days to its Monday.
        return date.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    private void moveWeek(int weeks) {
        // Only the visible week changes. The selection and the listener are left untouched.
        weekStart = weekStart.plusWeeks(weeks);
        drawWeek();
    }

    private void openPicker() {
        if (calenderListener != null) {
            // The listener hears that the picker opened before the dialog is shown.
            calenderListener.onSelectPicker();
        }
        LocalDate date = selected.toLocalDate();
        new DatePickerDialog(requireContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months run 0 to 11 and Joda months 1 to 12, hence the +1 here and the
                // -1 for the initial month. The time of day is reset to midnight.
                setSelected(new LocalDateTime(year, month + 1, dayOfMonth, 0, 0));
            }
        }, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth()).show();
    }

    private void drawWeek() {
        // Nothing is drawn before onCreateView or while the fragment has no context.
        if (ll_days == null || getContext() == null) {
            return;
        }
        try {
            ll_days.removeAllViews();
            // The title follows weekStart, so a week that spans two months shows the month of its
            // Monday.
            tv_month.setText(weekStart.toString("MMMM yyyy"));
            LocalDate selectedDate = selected.toLocalDate();
            LocalDate today = LocalDate.now();
            for (int i = 0; i < 7; i++) {
                final LocalDate day = weekStart.plusDays(i);
                TextView tv_day = new TextView(getContext());
                // Width 0 with weight 1 gives seven equal columns.
                tv_day.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                tv_day.setGravity(Gravity.CENTER);
                tv_day.setPadding(0, 12, 0, 12);
                tv_day.setText(day.toString("EEE") + "\n" + day.getDayOfMonth());
                // The selected highlight takes precedence. The today colour applies only when
                // today is not the selected day.
                if (day.equals(selectedDate)) {
                    tv_day.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.calendar_selected));
                    tv_day.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_selected_text));
                } else {
                    tv_day.setTextColor(ContextCompat.getColor(getContext(), day.equals(today) ? R.color.calendar_today_text : R.color.calendar_text));
                }
                tv_day.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves the selection to this day but keeps the previous time of day.
                        setSelected(day.toLocalDateTime(selected.toLocalTime()));
                    }
                });
                // Clickable cells take the touches themselves, so each one needs the shared
                // listener for swipes that start on it.
                tv_day.setOnTouchListener(stripTouchListener);
                ll_days.addView(tv_day);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
