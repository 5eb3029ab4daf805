package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.User;
import au.jallemex.app.view.BottomNavigation;

/**
 * The bookings tab of the dashboard's bottom bar: the lists of BookingActivity (all, upcoming,
 * booking requests, awaiting approval, then each booking status the company allows) with the
 * number of visits each holds. A tap opens the list.
 */
public class BottomBarBookingActivity extends BaseActivity {

    LinearLayout ll_statuses;
    BottomNavigation bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_bar_booking);
        ll_statuses = findViewById(R.id.ll_statuses);
        bottomBar = findViewById(R.id.bottom_nav);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar.setSelectedItem();
        bottomBar.setBookingsCount();
        showStatuses();
    }

    /**
     * The counts are read again each time the screen shows, so they follow what was done on the
     * lists.
     */
    private void showStatuses() {
        ll_statuses.removeAllViews();
        User user = MainApplication.getLoginUser();
        String allBookings = getString(R.string.all_bookings);
        addRow(allBookings, BookingDashboard.getBookingsUserDateCount(user), Color.BLACK, "allBookings", allBookings);
        String upcoming = getString(R.string.upcomingBookingsString);
        addRow(upcoming, BookingDashboard.getUpcomingBookingDashBoardCount(user), Color.BLACK, "up_coming", upcoming);
        addRow(getString(R.string.statustabs_bookingrequests), BookingDashboard.getBookingsDateByBookingAcceptStatusCount(user, "pending"), Color.BLACK, "visit_status", "pending");
        String awaitingApproval = getString(R.string.awaitingApprovalString);
        addRow(awaitingApproval, BookingDashboard.getBookingsByWaitingApproveCount(user), Color.BLACK, "Awaiting_Approval", awaitingApproval);
        for (AllowedBookingStatus status : AllowedBookingStatus.getAllowedBookingStatus()) {
            if ("booking".equalsIgnoreCase(status.getType())) {
                addRow(status.getName(), Long.parseLong(Booking.getTotalStatus(status.getName(), true)),
                        AllowedBookingStatus.getColorByStatus(status.getName()), "bookingStatus", status.getName());
            }
        }
    }

    /**
     * A row that opens BookingActivity with the extra it reads for this list; a status list also
     * gets the status under englishBookingStatus, which its queries use.
     */
    private void addRow(String title, long count, int color, final String extra, final String value) {
        View row = LayoutInflater.from(this).inflate(R.layout.two_line_row, ll_statuses, false);
        TextView tv_title = row.findViewById(R.id.tv_title);
        tv_title.setText(title);
        tv_title.setTextColor(color);
        ((TextView) row.findViewById(R.id.tv_value)).setText(String.valueOf(count));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BottomBarBookingActivity.this, BookingActivity.class);
                intent.putExtra(extra, value);
                if (extra.equals("bookingStatus")) {
                    intent.putExtra("englishBookingStatus", value);
                }
                startActivity(intent);
            }
        });
        ll_statuses.addView(row);
    }
}
