/*
 * Works a pending booking's dashboard card in both directions. An accept is sent to the server,
 * and the card then shows the day's actions instead of accept and decline. A decline first opens a
 * reasons dialog that refuses to submit until a question is checked, then sends the decline with
 * the chosen answer. visitStatusHere reads a visit's local status so each test can check that the
 * local copy matches the server.
 */
package au.jallemex.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

import java.sql.SQLException;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.RejectedQuestionsDialog;

/** Accepting and declining a pending booking from its dashboard card. */
public class BookingDashBoardNewPagerAdapterTest extends DashboardTestCase {

    /**
     * SQLException is checked, so it is rethrown unchecked to let the lookup be used inside
     * await's lambdas.
     */
    private static String visitStatusHere(int visitId) {
        try {
            return MainApplication.bookingMultipleDaysDao.queryForId(visitId).getVisit_status();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void acceptingAPendingBookingSendsItAndTheCardOffersTheDaysActions() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        View pending = card(dashboard, "Brown's Cafe");
        await("the card offers accept", () -> pending.findViewById(R.id.ll_accept_reject_new).getVisibility() == View.VISIBLE);

        pending.findViewById(R.id.tv_accept).performClick();

        await("the server has the booking accepted", () -> server.visit(7002).get("visit_status").getAsString().equals("accepted"));
        // card is called again rather than reusing pending, so the card is read as currently
        // shown.
        await("the card offers the day's actions", () -> card(dashboard, "Brown's Cafe").findViewById(R.id.ll_today).getVisibility() == View.VISIBLE);
        assertEquals("accepted", visitStatusHere(7002));
    }

    @Test
    public void decliningAsksForAReasonAndSendsItWithTheDecline() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        pickDay(dashboard, 5);
        View pending = card(dashboard, "Mia Patel");
        await("the card offers decline", () -> pending.findViewById(R.id.ll_accept_reject_new).getVisibility() == View.VISIBLE);

        pending.findViewById(R.id.ll_accept_reject_tv_decline).performClick();
        Dialog reasons = dialog(dashboard, RejectedQuestionsDialog.class);
        reasons.findViewById(R.id.tv_submit).performClick();
        // Submitting with nothing chosen sets an error on the comment field and sends nothing, so
        // the server still has the visit pending.
        assertNotNull(((EditText) reasons.findViewById(R.id.ed_comment)).getError());
        assertEquals("pending", server.visit(7006).get("visit_status").getAsString());

        ((CheckBox) ((ViewGroup) reasons.findViewById(R.id.ll_questions)).getChildAt(1)).setChecked(true);
        reasons.findViewById(R.id.tv_submit).performClick();

        await("the server has the booking declined", () -> server.visit(7006).get("visit_status").getAsString().equals("declined"));
        assertEquals("1", server.visit(7006).getAsJsonArray("reject_answers").get(0).getAsJsonObject().get("answers").getAsString());
        await("the visit is declined here too", () -> "declined".equals(visitStatusHere(7006)));
    }
}
