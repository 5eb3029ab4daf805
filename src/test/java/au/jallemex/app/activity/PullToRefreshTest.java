/*
 * Opens the dashboard offline with no bookings, where it shows 0. It then goes online and fires
 * the refresh the way a pull does, waiting for the spinner to stop and the count to read 2.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

/** Pull to refresh on the dashboard, on a server that has not yet sent the worker's bookings. */
public class PullToRefreshTest extends DashboardTestCase {

    @Test
    public void pullToRefreshDownloadsWhatTheServerHasNew() throws Exception {
        signInWithoutBookings();
        // isConnected is false while the dashboard opens, so the "0" is read before any download.
        MainApplication.isConnected = false;
        ContractorDashBoardNew dashboard = openDashboard();
        assertEquals("0", count(dashboard));
        MainApplication.isConnected = true;
        SwipeRefreshLayout pull = dashboard.findViewById(R.id.dashScrollview_new);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it lets
        // the test call onRefresh after setRefreshing(true), as a real pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();

        await("the refresh ends", () -> !pull.isRefreshing());
        await("today's visits show", () -> count(dashboard).equals("2"));
    }
}
