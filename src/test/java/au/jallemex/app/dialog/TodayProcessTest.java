/*
 * Drives a visit through the main button on a dashboard card, from on my way to arrived, and
 * checks that each step reaches the server as status 2 and then 3. serverStatus reads a visit's
 * status as the server holds it, and action waits until a customer's card offers a given label;
 * the offline test uses both helpers too. The test ends by checking that the navigate dialog
 * survives the activity being recreated and that its third option starts a geo intent.
 */
package au.jallemex.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.NavigateBookingDetailsDialog;

/** The day's visit actions from a dashboard card and the dialogs they open. */
public class TodayProcessTest extends DashboardTestCase {

    public static int serverStatus(int visitId) {
        return server.visit(visitId).get("scheduled_visit_job_status").getAsInt();
    }

    /** The card's main action button, once it offers this action. */
    public static TextView action(ContractorDashBoardNew dashboard, String customer, int label) throws InterruptedException {
        // The label is resolved from its resource, so the comparison uses the same text the card
        // shows.
        String text = dashboard.getString(label);
        // The card is looked up again on each poll and again for the returned view, instead of
        // holding on to one view.
        await("the card offers " + text, () -> ((TextView) card(dashboard, customer).findViewById(R.id.tv_on_my_way)).getText().toString().equals(text));
        return card(dashboard, customer).findViewById(R.id.tv_on_my_way);
    }

    @Test
    public void onMyWayThenArrivedSendEachStatusAndMoveTheCardOn() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        // The same coordinates reappear in the geo link asserted at the end.
        deviceAt(dashboard, -33.8380, 151.1990);

        action(dashboard, "Olivia Nguyen", R.string.on_my_may).performClick();
        dialog(dashboard, LeaveNowBookingDetailsDialog.class).findViewById(R.id.tv_confirm).performClick();

        // The next action is taken only once status 2 has reached the server.
        await("the server has the worker on the way", () -> serverStatus(7001) == 2);
        action(dashboard, "Olivia Nguyen", R.string.have_arrived).performClick();
        dialog(dashboard, ArrivingNowBookingDetailsDialog.class).findViewById(R.id.tv_navigate).performClick();

        await("the server has the worker arrived", () -> serverStatus(7001) == 3);
        action(dashboard, "Olivia Nguyen", R.string.start_job);
        // The offer to navigate that leaving opened is whole again after a rotation.
        dialog(dashboard, NavigateBookingDetailsDialog.class);
        // getChildAt(2) picks the third map option by position, so reordering the options changes
        // which intent is checked.
        ViewGroup maps = dialog(recreated(dashboard), NavigateBookingDetailsDialog.class).findViewById(R.id.ll_options);
        maps.getChildAt(2).performClick();
        assertEquals("geo:-33.838,151.199?q=-33.838,151.199", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
    }
}
