/*
 * Extends a started visit by 30 minutes through the need-more-time dialog, reached from the
 * visit's schedule row, and checks the result on the server. The visit's end is read from the
 * server before any click, so the expected new end is that value plus 30 minutes.
 */
package au.jallemex.app.dialog;

import static au.jallemex.app.activity.BookingDetailesActivityNewTest.scheduleRow;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivityTest;

/** More time for a started visit, from its row of the booking's schedule, against the backend stand-in. */
public class NeedMoreTimeDialogTest extends DashboardTestCase {

    @Test
    public void aStartedVisitIsExtendedOnTheServer() throws Exception {
        BookingDetailesActivityNew details = FinishJobBookingDetailsActivityTest.startedFromItsRow();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The string is parsed with the same pattern the server stores, so end plus 30 minutes
        // formats back to a comparable string; for example, 10:00:00 becomes 10:30:00.
        LocalDateTime end = LocalDateTime.parse(server.visit(7005).get("dateEnd").getAsString(), format);
        scheduleRow(details, 7005).performClick();
        // The schedule row first opens a confirmation, and its yes button leads on to
        // NeedMoreTimeDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_still_need_more_time).performClick();
        Dialog more = dialog(details, NeedMoreTimeDialog.class);
        more.findViewById(R.id.tv_add_30).performClick();
        more.findViewById(R.id.tv_submit).performClick();

        // notify_case is absent before the extension, so waiting for it keeps dateEnd from being
        // read too early.
        await("the stand-in extends the visit", () -> server.visit(7005).has("notify_case"));
        assertEquals("extend_visit_time", server.visit(7005).get("notify_case").getAsString());
        assertEquals(end.plusMinutes(30).format(format), server.visit(7005).get("dateEnd").getAsString());
    }
}
