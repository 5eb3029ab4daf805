/*
 * Checks that the on-my-way action, taken with no connection, is kept on the device. The expected
 * result is one queued status row of 2 for booking 1001 and one queued SMS job status, while visit
 * 7001 stays at status 1 on the server. The card moving on to the arrived action shows the local
 * state advanced even though nothing was sent.
 */
package au.jallemex.app.dialog;

import static au.jallemex.app.dialog.TodayProcessTest.action;
import static au.jallemex.app.dialog.TodayProcessTest.serverStatus;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;

/** "On my way" from a dashboard card without a connection (its own server: the visit is still to set off). */
public class TodayProcessOfflineTest extends DashboardTestCase {

    @Test
    public void onMyWayOfflineIsQueuedWithItsMessageAndTheCardMovesOn() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        deviceAt(dashboard, -33.8380, 151.1990);
        // Set after the dashboard has opened and synced, so only the action below runs offline.
        MainApplication.isConnected = false;

        action(dashboard, "Olivia Nguyen", R.string.on_my_may).performClick();
        dialog(dashboard, LeaveNowBookingDetailsDialog.class).findViewById(R.id.tv_confirm).performClick();

        // Waits until the card offers the arrived action; the returned button is not clicked.
        action(dashboard, "Olivia Nguyen", R.string.have_arrived);
        List<BookingTodayScheduledVisitJobStatus> queued = BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1001);
        assertEquals(1, queued.size());
        assertEquals(2, queued.get(0).getScheduled_visit_job_status());
        assertEquals(1, MainApplication.smsJobStatusDao.countOf());
        assertEquals(1, serverStatus(7001));
    }
}
