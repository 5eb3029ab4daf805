/*
 * Draws a month grid of day cells starting on Monday, tinting the chosen day and each day that the
 * Controller reports as holding a visit, an unavailable time or (with billing shown) an estimate,
 * and lists the chosen day's items below it. The state is `month` and `selected`: the arrows move
 * `month`, a tap on a day moves `selected`, and each change redraws. onResume rebuilds both the
 * grid and the list every time the screen comes back.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarBookingRecyclerViewAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.controller.Controller;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Estimate;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;
import au.jallemex.app.view.BottomNavigation;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The field worker's month calendar, opened from the dashboard's bottom bar. The days that hold
 * visits or unavailable times are marked; the arrows change the month; the chosen day's visits and
 * unavailable times (and estimates, when the worker sees billing) are listed below, and a visit
 * opens its booking.
 */
public class CalendarActivity extends BaseActivity {

    /**
     * Always the first of the shown month; drawMonth uses it to find the grid's first Monday and
     * to decide when the last week has been drawn.
     */
    private LocalDate month = LocalDate.now().withDayOfMonth(1);
    /**
     * Starts as today and the arrows leave it alone, so after a month change the chosen day may
     * lie outside the grid and show no highlight, while the list below still shows its items.
     */
    private LocalDate selected = LocalDate.now();
    TextView tv_month;
    LinearLayout ll_month;
    LinearLayout ll_day_items;
    BottomNavigation bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        tv_month = findViewById(R.id.tv_month);
        ll_month = findViewById(R.id.ll_month);
        ll_day_items = findViewById(R.id.ll_day_items);
        bottomBar = findViewById(R.id.bottom_nav);
        findViewById(R.id.tv_prev_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the grid is redrawn; the list below keeps the chosen day's items.
                month = month.minusMonths(1);
                drawMonth();
            }
        });
        findViewById(R.id.tv_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                month = month.plusMonths(1);
                drawMonth();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar.setSelectedItem();
        bottomBar.setBookingsCount();
        drawMonth();
        showDay();
    }

    private boolean showEstimates() {
        // With no signed-in user, estimates are left out of both the marks and the list.
        return MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
    }

    /**
     * Weeks from Monday; only the days of the month are numbered and can be chosen.
     */
    private void drawMonth() {
        tv_month.setText(month.toString("MMMM yyyy"));
        Set<LocalDate> marked = new HashSet<>();
        // The Controller takes the month as a date4j date on its first day; each returned Date
        // becomes a Joda LocalDate in the default zone, dropping its time, so it can be matched
        // against the grid's days.
        for (Date date : Controller.allBookingsAndUnavailableDatesByMonth(DateTime.forDateOnly(month.getYear(), month.getMonthOfYear(), 1), showEstimates())) {
            marked.add(new LocalDate(date));
        }
        ll_month.removeAllViews();
        // withDayOfWeek stays in the same Monday-to-Sunday week, so this is the Monday on or
        // before the 1st; if the 1st is a Wednesday, the grid starts two days earlier, in the
        // previous month.
        LocalDate day = month.withDayOfWeek(DateTimeConstants.MONDAY);
        // Each pass draws one week and moves day on by seven. The isBefore test keeps the first
        // pass going when that Monday is in the previous year: for January it is in December,
        // whose month number 12 is not 1. The loop stops once day reaches the next month, giving
        // four to six rows.
        while (day.getMonthOfYear() == month.getMonthOfYear() || day.isBefore(month)) {
            LinearLayout week = new LinearLayout(this);
            for (int i = 0; i < 7; i++, day = day.plusDays(1)) {
                final LocalDate date = day;
                TextView tv_day = new TextView(this);
                // Zero width with weight 1 shares the row equally, so the blank cells of other
                // months still hold their columns.
                tv_day.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                tv_day.setGravity(Gravity.CENTER);
                tv_day.setPadding(0, 16, 0, 16);
                if (date.getMonthOfYear() == month.getMonthOfYear()) {
                    tv_day.setText(String.valueOf(date.getDayOfMonth()));
                    // The chosen colour wins over the mark, so a chosen day with visits shows only
                    // as chosen.
                    if (date.equals(selected)) {
                        tv_day.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_selected));
                        tv_day.setTextColor(ContextCompat.getColor(this, R.color.calendar_selected_text));
                    } else if (marked.contains(date)) {
                        tv_day.setBackgroundColor(ContextCompat.getColor(this, R.color.calendar_marked));
                        tv_day.setTextColor(ContextCompat.getColor(this, R.color.calendar_text));
                    }
                    tv_day.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The grid is redrawn to move the highlight, then the list is rebuilt
                            // for the new day.
                            selected = date;
                            drawMonth();
                            showDay();
                        }
                    });
                }
                week.addView(tv_day);
            }
            ll_month.addView(week);
        }
    }

    private void showDay() {
        ll_day_items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (BookingUnavailable item : Controller.allBookingsAndUnavailables(selected.toDate(), showEstimates())) {
            if (item instanceof Unavailable) {
                View row = inflater.inflate(R.layout.two_line_row, ll_day_items, false);
                ((TextView) row.findViewById(R.id.tv_title)).setText(((Unavailable) item).getTitle());
                ((TextView) row.findViewById(R.id.tv_value)).setText(Utils.getTimeFormat().format(item.getStartDateBU())
                        + " - " + Utils.getTimeFormat().format(item.getEndDateBU()));
                ll_day_items.addView(row);
                // Unavailable times have no booking, so they get a title-and-times row with no tap
                // action.
                continue;
            }
            // Every other item is taken to be an Estimate or a BookingDashboard, both of which
            // carry the booking that the row opens.
            final Booking booking = item instanceof Estimate ? ((Estimate) item).getBooking() : ((BookingDashboard) item).getBooking();
            View row = inflater.inflate(R.layout.booking_row, ll_day_items, false);
            BottomBarBookingRecyclerViewAdapter.BookingRowBinder.bind(row, booking, item.getStartDateBU(), item.getEndDateBU());
            // Set after the binder, so the estimate number replaces the booking number that the
            // binder wrote.
            if (item instanceof Estimate) {
                ((TextView) row.findViewById(R.id.tv_booking_num)).setText(((Estimate) item).getEstimate_number());
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CalendarActivity.this, BookingDetailesActivityNew.class);
                    intent.putExtra("bookingID", booking.getId());
                    startActivity(intent);
                }
            });
            ll_day_items.addView(row);
        }
        // Counted after the loop, so the message shows only when the day had no rows of any kind.
        if (ll_day_items.getChildCount() == 0) {
            TextView tv_empty = new TextView(this);
            tv_empty.setPadding(24, 24, 24, 24);
            tv_empty.setText(R.string.there_are_no_bookings);
            ll_day_items.addView(tv_empty);
        }
    }
}
