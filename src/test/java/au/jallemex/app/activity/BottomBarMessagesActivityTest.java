/*
 * Tests the Messages tab and the chat screens it leads to. send builds a chat screen from an
 * intent and waits until either its empty view or its discussion list is visible. It then types
 * the text, taps send and calls runUpload so the send completes before the screen is returned.
 * title renders one adapter row to read its title. The first test checks the unread badge, the
 * conversation titles, a sent office message, the refresh after the chat is read, and a booking
 * conversation. The second test sends a complaint message from a job page.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import au.jallemex.app.R;

/**
 * The dashboard's Messages tab lists the worker's conversations with the messages not read yet and
 * opens each; the office chat and a complaint's messages are sent through UploadImageService.
 */
public class BottomBarMessagesActivityTest extends DashboardTestCase {

    /**
     * The ChatScreenActivity<?> bound lets one helper drive both ContractorMessagesActivity and
     * ComplaintMessagesActivity, because each has llNoData and the shared view ids.
     */
    private static <T extends ChatScreenActivity<?>> T send(Class<T> type, Intent intent, String text) throws InterruptedException {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Either view means the load is done: a conversation with no messages shows llNoData
        // instead of the list.
        await("the discussion loads", () -> screen.llNoData.getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.rv_discussion).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.et_comment)).setText(text);
        screen.findViewById(R.id.tv_send).performClick();
        // The send goes through an upload step, and runUpload drives it, so callers can wait on
        // the screen's lists straight after.
        runUpload();
        return screen;
    }

    private static String title(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so this reads the adapter's
        // current data even for a row that is not on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void theTabListsTheConversationsWithTheirUnreadCountsAndOpensEachAndTheOfficeChatSends() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        View messagesTab = dashboard.findViewById(R.id.ta_messages);
        // The badge is the second child of the tab's parent. The wait passes only when the parent
        // holds exactly two children and that child reads "2", which is the one unread message in
        // each of the two conversations below.
        await("the badge counts the unread messages", () -> messagesTab.getParent() instanceof ViewGroup
                && ((ViewGroup) messagesTab.getParent()).getChildCount() == 2
                && ((TextView) ((ViewGroup) messagesTab.getParent()).getChildAt(1)).getText().toString().equals("2"));
        dashboard.findViewById(R.id.ll_messages).performClick();
        // The tab is kept as an ActivityController so that it can be paused and resumed later to
        // reload.
        ActivityController<BottomBarMessagesActivity> tab = Robolectric.buildActivity(BottomBarMessagesActivity.class, startedIntent(BottomBarMessagesActivity.class)).setup();
        ListView list = tab.get().findViewById(R.id.lv_conversations);
        await("the conversations load", () -> list.getAdapter().getCount() == 2);
        assertEquals("Office (1 new)", title(list, 0));
        assertEquals("B-1001  4 Bay Road, Waverton (1 new)", title(list, 1));

        // performItemClick with a null view still fires the list's item listener, here for
        // position 0, the office conversation.
        list.performItemClick(null, 0, 0);
        ContractorMessagesActivity office = send(ContractorMessagesActivity.class, startedIntent(ContractorMessagesActivity.class), "Picking the van up at four");
        await("the sent message shows", () -> office.ContractorDiscussionsList.size() == 2);
        // The sent text is at index 1 of the office_chat array on the server, after the one
        // message held before, which matches the discussion's size of 2.
        assertEquals("Picking the van up at four", server.held(EMAIL, "office_chat").get(1).getAsJsonObject().get("user_message").getAsString());

        // Pausing and resuming makes the tab load again, so the office title drops its "(1 new)"
        // once the chat has been read.
        tab.pause().resume();
        await("the office chat is read", () -> title(list, 0).equals("Office"));
        list.performItemClick(null, 1, 1);
        Intent discussion = startedIntent(DiscussionBookingActivity.class);
        assertEquals("booking", discussion.getStringExtra("type"));
        assertEquals(1001, discussion.getIntExtra("type_id", 0));
    }

    @Test
    public void aComplaintOnTheJobPageOpensItsMessagesWhichSend() throws Exception {
        // Today's card for Brown. The final assertion shows that it belongs to booking 1002.
        BookingDetailesActivityNew details = open(0, "Brown");
        ListView complaints = details.jobFragment.requireView().findViewById(R.id.rv_booking_complaint);
        complaints.getAdapter().getView(0, null, complaints).performClick();

        ComplaintMessagesActivity complaint = send(ComplaintMessagesActivity.class, startedIntent(ComplaintMessagesActivity.class), "Regrouting on Monday");
        await("the sent message shows", () -> complaint.allDiscussionBooking.size() == 1);
        assertEquals(View.VISIBLE, complaint.complaintDiscussionList.getVisibility());
        assertEquals(7001, complaint.complaintID);
        // The message is held under the booking's first complaint, in that complaint's discussion
        // array.
        assertEquals("Regrouting on Monday", server.booking(1002).getAsJsonArray("complaints").get(0).getAsJsonObject()
                .getAsJsonArray("discussion").get(0).getAsJsonObject().get("user_message").getAsString());
    }
}
