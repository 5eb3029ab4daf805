/*
 * Accepts a pending booking from its dashboard card after the app is put offline, then checks that
 * the visit is accepted locally but still pending on the server and marked as waiting for sync.
 * The app is then put back online and SendOfflineAsyncTask is run, and the test waits until the
 * server has the visit accepted and nothing is left unsynced.
 */
package au.jallemex.app.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.service.SendOfflineAsyncTask;
import io.reactivex.schedulers.Schedulers;

/** Accepting a booking on the dashboard's card while offline, then the replay once online. */
public class AcceptOfflineTest extends DashboardTestCase {

    @Test
    public void anOfflineAcceptIsStoredUnsyncedAndSentWhenOnlineAgain() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        // Day 5 is the day on which Mia Patel's card shows.
        pickDay(dashboard, 5);
        View pending = card(dashboard, "Mia Patel");
        await("the card offers accept", () -> pending.findViewById(R.id.ll_accept_reject_new).getVisibility() == View.VISIBLE);
        // The internet probe stops first: an answer of it still on its way would bring the app back online.
        Schedulers.shutdown();
        ShadowLooper.idleMainLooper();
        // With isConnected false, the accept takes the offline path and is only stored locally.
        MainApplication.isConnected = false;

        pending.findViewById(R.id.tv_accept).performClick();

        // getBookingsNotSync for 1005 returns non-null while the booking waits to be sent and null
        // once it has been sent.
        await("the booking waits to be synced", () -> Booking.getBookingsNotSync(MainApplication.getLoginUser(), 1005) != null);
        assertEquals("accepted", MainApplication.bookingMultipleDaysDao.queryForId(7006).getVisit_status());
        assertEquals("pending", server.visit(7006).get("visit_status").getAsString());

        MainApplication.isConnected = true;
        new SendOfflineAsyncTask().execute();

        await("the server has the booking accepted", () -> server.visit(7006).get("visit_status").getAsString().equals("accepted"));
        await("the booking is synced here", () -> Booking.getBookingsNotSync(MainApplication.getLoginUser(), 1005) == null);
    }
}
