/*
 * Opens a booking's job page and follows its nearest-bookings link, checking that the rows run by
 * distance and that a row opens that booking's details.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import au.jallemex.app.R;

/** The worker's bookings nearest to the one open, from its job page. */
public class NearestBookingActivityTest extends DashboardTestCase {

    @Test
    public void theOtherBookingsAreListedNearestFirstAndOpenTheirDetails() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        details.jobFragment.requireView().findViewById(R.id.nearest_bookings).performClick();
        NearestBookingActivity nearest = started(NearestBookingActivity.class);
        RecyclerView rows = nearest.findViewById(R.id.rv_results);
        // layOut gives the RecyclerView a size so its rows exist as child views to read.
        layOut(rows);

        // Four other bookings are listed; the first is at the same address and shows 0.00km.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue("the same address", shows(rows.getChildAt(0), "B-1004"));
        assertTrue(shows(rows.getChildAt(0), "4 Bay Road Waverton 2060 NSW (0.00km)"));
        assertTrue(shows(rows.getChildAt(3), "B-1002"));
        // The last row's distance begins "5.", so distances grow from 0.00km at the top to over
        // 5km at the bottom.
        assertTrue(shows(rows.getChildAt(3), "(5."));
        rows.getChildAt(3).performClick();
        assertEquals(1002, startedIntent(BookingDetailesActivityNew.class).getIntExtra("bookingID", 0));
    }
}
