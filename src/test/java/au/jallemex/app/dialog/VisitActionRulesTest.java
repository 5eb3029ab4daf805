/*
 * Opens each visit action dialog directly on the signed-in dashboard, each on a visit of its own,
 * and checks the rule it enforces and what reaches the server. Unable to start and not attending
 * need a reason of at least eight characters, then send status 8 and 7. Running late sends 6 with
 * an arrival estimate. Arriving far from the job is refused and logged with no status change.
 * Offline, a status is queued on the device while the server keeps 1.
 */
package au.jallemex.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.PreventArrivingNowDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;

/** The rules of the visit action dialogs that a card opens, each on a visit of its own. */
public class VisitActionRulesTest extends DashboardTestCase {

    private ContractorDashBoardNew dashboard;

    @Before
    public void openSignedInDashboard() throws Exception {
        signInAndSync();
        dashboard = openDashboard();
    }

    /**
     * Shows the fragment under a fixed tag, then waits through the base class for a dialog of that
     * fragment's class.
     */
    private Dialog show(DialogFragment fragment) throws InterruptedException {
        fragment.show(dashboard.getSupportFragmentManager(), "action");
        return dialog(dashboard, fragment.getClass());
    }

    private static int serverStatus(int visitId) {
        return server.visit(visitId).get("scheduled_visit_job_status").getAsInt();
    }

    @Test
    public void unableToStartNeedsAReasonOfEightCharactersThenSendsStatus8() throws Exception {
        Dialog unable = show(UnableToStartJobDialog.getInstance(Booking.getByID(1003), BookingMultipleDays.getByID(7003, true, 1003), null));
        EditText why = unable.findViewById(R.id.ed_why);

        // Seven characters is one short of the minimum, so submit flags the field with an error
        // instead of going on.
        why.setText("abcdefg");
        unable.findViewById(R.id.tv_submit).performClick();
        assertTrue(((TextInputLayout) unable.findViewById(R.id.til_ed_why)).isErrorEnabled());

        why.setText("abcdefgh");
        unable.findViewById(R.id.tv_submit).performClick();
        await("the server has the visit unable to start", () -> serverStatus(7003) == 8);
        assertEquals("abcdefgh", server.visit(7003).get("job_status_comment").getAsString());
        // is_visited is 4 for a visit that could not be started, compared with 0 for the missed
        // visit in the next test.
        assertEquals("failed", 4, server.visit(7003).get("is_visited").getAsInt());
        // The device's copy of the visit is awaited separately from the server's.
        await("the visit is unable to start here too", () -> BookingMultipleDays.getByID(7003, true, 1003).getScheduled_visit_job_status() == 8);
    }

    @Test
    public void notAttendingShowsThePolicyThenNeedsEightCharactersAndSendsStatus7() throws Exception {
        Dialog notAttending = show(TodayProcessNotAttendingDialog.getInstance(dashboard, BookingMultipleDays.getByID(7004, false, 1003), null));
        TextView confirm = notAttending.findViewById(R.id.tv_confirm);
        // The policy counts as loaded once the confirm text reads the I-understand label and the
        // progress bar is no longer visible.
        await("the policy loads", () -> confirm.getText().toString().equals(dashboard.getString(R.string.i_understand))
                && notAttending.findViewById(R.id.progress_bar).getVisibility() != android.view.View.VISIBLE);

        // The WebView's last loaded data is Base64 text, so it is decoded before the fee wording
        // is searched for.
        String policy = new String(Base64.decode(shadowOf((WebView) notAttending.findViewById(R.id.webView)).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(policy.contains("call-out fee of $60"));

        // The first confirm acknowledges the policy. After that, with a seven-character reason the
        // confirm view is disabled, and with eight it sends.
        notAttending.findViewById(R.id.rl_confirm).performClick();
        ((EditText) notAttending.findViewById(R.id.ed_why)).setText("1234567");
        assertFalse(notAttending.findViewById(R.id.rl_confirm).isEnabled());
        ((EditText) notAttending.findViewById(R.id.ed_why)).setText("12345678");
        notAttending.findViewById(R.id.rl_confirm).performClick();

        await("the server has the visit not attended", () -> serverStatus(7004) == 7);
        assertEquals("12345678", server.visit(7004).get("job_status_comment").getAsString());
        assertEquals("missed", 0, server.visit(7004).get("is_visited").getAsInt());
        await("the visit is not attended here too", () -> BookingMultipleDays.getByID(7004, false, 1003).getScheduled_visit_job_status() == 7);
    }

    @Test
    public void notAttendingClosesWhenARotationRebuildsTheDashboard() throws Exception {
        show(TodayProcessNotAttendingDialog.getInstance(dashboard, BookingMultipleDays.getByID(7004, false, 1003), null));
        // recreated rebuilds the activity as a rotation would, and the dialog must not be restored
        // into the new dashboard.
        assertTrue(holdsNo(recreated(dashboard), TodayProcessNotAttendingDialog.class));
    }

    @Test
    public void runningLateSendsStatus6WithTheNewArrivalTime() throws Exception {
        Dialog late = show(RunningLateBookingDetailsDialog.getInstance(1004, true, 7005, false));
        late.findViewById(R.id.tv_confirm).performClick();

        await("the server has the worker running late", () -> serverStatus(7005) == 6);
        // Only the presence of the arrival estimate is checked, not its value.
        assertTrue(server.visit(7005).has("estimate_time_to_arrive"));
        await("the worker is running late here too", () -> BookingMultipleDays.getByID(7005, true, 1004).getScheduled_visit_job_status() == 6);
    }

    @Test
    public void arrivingFarFromTheJobIsRefusedWithTheMapAndLogged() throws Exception {
        // A position far from the job: the logged distance must be over 500, and the visit stays
        // at status 1 on the server.
        deviceAt(dashboard, -33.8688, 151.2093);
        Dialog arriving = show(ArrivingNowBookingDetailsDialog.getInstance(Booking.getByID(1002), BookingMultipleDays.getByID(7002, true, 1002), null));

        arriving.findViewById(R.id.tv_navigate).performClick();

        dialog(dashboard, PreventArrivingNowDialog.class);
        // The refusal is held on the server under the signed-in email's activity_log, and the
        // first entry names the booking and its distance.
        await("the refused arrival is logged", () -> server.held(EMAIL, "activity_log") != null);
        JsonArray log = server.held(EMAIL, "activity_log");
        assertEquals("1002", log.get(0).getAsJsonObject().get("booking_id").getAsString());
        assertTrue(log.get(0).getAsJsonObject().get("distance").getAsDouble() > 500);
        assertEquals(1, serverStatus(7002));
    }

    @Test
    public void offlineTheStatusIsQueuedAndNothingIsSent() throws Exception {
        // Offline is set before the dialog is shown, so the action has no connection from the
        // start.
        MainApplication.isConnected = false;
        Dialog late = show(RunningLateBookingDetailsDialog.getInstance(1005, true, 7006, false));
        late.findViewById(R.id.tv_confirm).performClick();

        await("the status waits in the queue", () -> !BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1005).isEmpty());
        // The queued row and the visit row on the device both hold 6, while the server still has
        // 1.
        assertEquals(6, BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1005).get(0).getScheduled_visit_job_status());
        assertEquals(6, BookingMultipleDays.getByID(7006, true, 1005).getScheduled_visit_job_status());
        assertEquals(1, serverStatus(7006));
    }
}
