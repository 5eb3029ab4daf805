/*
 * Tests the dashboard's bookings tab, where each status row shows a count and opens that status's
 * list. openTab signs in and syncs the worker's data, opens the dashboard and taps its bottom-bar
 * item, then builds the screen that the tap started. row finds a status row by its exact title,
 * and open taps that row and builds the BookingActivity it started. Both tests depend on the
 * synced data, which has four TO VISIT bookings and no COMPLETED ones.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import au.jallemex.app.R;

public class BottomBarBookingActivityTest extends DashboardTestCase {

    /** The bookings tab as a tap on the dashboard's bottom bar opens it. */
    private static BottomBarBookingActivity openTab() throws Exception {
        // The status counts come from the bookings that the sync stores, so the sync runs before
        // the dashboard is built.
        signInAndSync();
        openDashboard().findViewById(R.id.ll_booking).performClick();
        return started(BottomBarBookingActivity.class);
    }

    /** The row of this list: its count, and the list it opens once tapped. */
    private static View row(BottomBarBookingActivity tab, String title) {
        ViewGroup rows = tab.findViewById(R.id.ll_statuses);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The title must match in full and the first such row wins, so "TO VISIT" does not
            // match a row titled "TO VISIT (4)".
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // Throwing here fails the test with the missing title named, rather than with a later
        // NullPointerException.
        throw new AssertionError("no row " + title);
    }

    private static BookingActivity open(View row) {
        row.performClick();
        return started(BookingActivity.class);
    }

    @Test
    public void theTabCountsEachStatusesVisitsAndItsListOpensABooking() throws Exception {
        BottomBarBookingActivity tab = openTab();
        assertTrue(tab.findViewById(R.id.ll_booking).isSelected());
        View toVisit = row(tab, "TO VISIT");
        assertEquals("4", ((TextView) toVisit.findViewById(R.id.tv_value)).getText().toString());

        BookingActivity list = open(toVisit);
        assertEquals("TO VISIT", list.getIntent().getStringExtra("englishBookingStatus"));
        RecyclerView rows = list.findViewById(R.id.list);
        // The list fills after setup, so the test waits for at least two children before it taps
        // the second.
        await("the visits show", () -> rows.getAdapter() != null && rows.getChildCount() > 1);
        rows.getChildAt(1).performClick();

        Intent details = startedIntent(BookingDetailesActivityNew.class);
        // With 0 as the default, a missing extra fails this equality rather than throwing.
        assertEquals(1004, details.getIntExtra("bookingID", 0));
    }

    @Test
    public void aStatusWithNoBookingsCountsNoneAndItsListShowsSo() throws Exception {
        BottomBarBookingActivity tab = openTab();
        View completed = row(tab, "COMPLETED");
        assertEquals("0", ((TextView) completed.findViewById(R.id.tv_value)).getText().toString());

        BookingActivity list = open(completed);
        await("the empty list shows", () -> list.findViewById(R.id.ll_no_bookings).getVisibility() == View.VISIBLE);
    }
}
