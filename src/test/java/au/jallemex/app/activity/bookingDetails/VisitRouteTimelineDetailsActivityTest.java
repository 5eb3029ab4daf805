/*
 * Sends four status reports for visit 7005 dated yesterday, saves the booking that the last answer
 * carries and refreshes the open details screen. It then opens the route timeline from the visit's
 * schedule row and checks each row's label and time, and the first row's coordinates. One status
 * table drives both the sending loop and the checks, so its order fixes the expected row order.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.BookingDetailesActivityNewTest.scheduleRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.db.table.Booking;

/** The timeline of an attended visit, from its row of the booking's schedule, against the backend stand-in. */
public class VisitRouteTimelineDetailsActivityTest extends DashboardTestCase {

    @Test
    public void anAttendedVisitShowsItsStatusesWithTheirTimesAndPlacesInOrder() throws Exception {
        BookingDetailesActivityNew details = open(-1, "Olivia");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Builds "yyyy-MM-dd " with a trailing space, adding one because Calendar months start at
        // zero, so that appending "12:31" and ":00" gives a full timestamp.
        String day = String.format("%04d-%02d-%02d ", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH));
        MsgTypeResponse answer = null;
        // As the today process sends them: on my way, arrived, started, finished.
        Object[][] statuses = {{2, "12:31", -33.8123, 151.1876}, {3, "12:58", -33.838, 151.199}, {4, "13:02", -33.838, 151.199}, {5, "14:07", -33.8381, 151.1991}};
        for (Object[] status : statuses) {
            // Each row is status code, time, latitude, longitude; only the last answer is kept,
            // and its booking is what gets saved below.
            answer = RequestWrapper.getTodayScheduledVisitJobStatus((Integer) status[0], true, 7005, 1004, day + status[1] + ":00",
                    (Double) status[2], (Double) status[3], null, "", "", 0, "", "");
        }
        // Saving and refreshing is needed before the schedule row reflects the statuses whose
        // route icon is checked next.
        Booking.saveBookings(answer.getBooking().getResult());
        details.refreshBooking(details.booking);

        View route = scheduleRow(details, 7005).findViewById(R.id.iv_route_details);
        assertEquals(View.VISIBLE, route.getVisibility());
        route.performClick();
        VisitRouteTimelineDetailsActivity timeline = started(VisitRouteTimelineDetailsActivity.class);
        RecyclerView rows = timeline.findViewById(R.id.rv_results);
        // The adapter is set only once the timeline has loaded; layOut then creates the child
        // views that getChildAt reads.
        await("the timeline loads", () -> rows.getAdapter() != null);
        layOut(rows);
        assertEquals(4, rows.getAdapter().getItemCount());
        String[] labels = {"On my way", "Have arrived", "Job started", "Job completed"};
        for (int i = 0; i < labels.length; i++) {
            assertTrue(labels[i], shows(rows.getChildAt(i), labels[i]));
            // The expected time goes through the app's own time format, so the check holds
            // whatever that format is.
            String time = Utils.getTimeFormat().format(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + statuses[i][1]));
            assertTrue(labels[i], shows(rows.getChildAt(i), time));
        }
        // Only the first row's place is checked, as latitude and longitude joined by a comma and a
        // space.
        assertTrue(shows(rows.getChildAt(0), "-33.8123, 151.1876"));
    }
}
