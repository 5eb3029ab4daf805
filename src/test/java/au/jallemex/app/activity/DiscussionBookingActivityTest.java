/*
 * Drives the discussion screen of booking 1001 through Robolectric and checks what the server
 * holds against what the screen lists. Each test starts signed in and synced. Most tests open the
 * screen with discussion(), which waits until the screen's list is as long as the server's. They
 * then type, tap send and call runUpload before awaiting the outcome. Shared state sits outside
 * the tests: the server object, MainApplication's HTTP client and the app's tables. The retry test
 * swaps the client and restores it before retrying.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.SmsToCustomerFromDiscussion;

import okhttp3.OkHttpClient;

/**
 * A booking's discussion: messages with text and a photo or with a recording go through
 * UploadImageService to the stand-in and come back onto the open screen; a failed send is retried.
 */
public class DiscussionBookingActivityTest extends DashboardTestCase {

    @Before
    public void syncTheWorker() throws Exception {
        // A signed-in, synced worker must exist before any screen is built, since each test opens
        // one straight away.
        signInAndSync();
    }

    private static DiscussionBookingActivity discussion() throws InterruptedException {
        // The extras name the discussion's owner, type "booking" with id 1001, which is the same
        // booking held() reads from the server.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionBookingActivity.class)
                .putExtra("type", "booking").putExtra("type_id", 1001);
        DiscussionBookingActivity screen = Robolectric.buildActivity(DiscussionBookingActivity.class, intent).setup().get();
        // The server's count is taken first, so the wait ends once the screen has fetched every
        // message the server holds for 1001.
        int held = held().size();
        await("the discussion loads", () -> screen.allDiscussion.size() == held);
        return screen;
    }

    /**
     * Types into the comment box, taps send, then calls runUpload; callers still await the result
     * because the reply reaches the screen asynchronously.
     */
    private static void send(DiscussionBookingActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_comment)).setText(text);
        screen.findViewById(R.id.tv_send).performClick();
        runUpload();
    }

    /**
     * The end of the array counts as the newest message; an empty array fails with an index error,
     * so callers use this only after a message has arrived.
     */
    private static JsonObject last(JsonArray messages) {
        return messages.get(messages.size() - 1).getAsJsonObject();
    }

    /**
     * Same as above for the screen's list, so server and screen entries can be compared side by
     * side.
     */
    private static <T> T last(java.util.List<T> messages) {
        return messages.get(messages.size() - 1);
    }

    /**
     * Re-reads the server on each call, so counts taken before and after a send differ by the
     * messages the server accepted.
     */
    private static JsonArray held() {
        return server.booking(1001).getAsJsonArray("discussion");
    }

    @Test
    public void aMessageWithTextAndAPhotoReachesTheServerShowsAndIsOfferedToTheCustomer() throws Exception {
        DiscussionBookingActivity screen = discussion();
        // Attach starts an activity for result, and the test answers it itself with code 999 and a
        // file_path_arg extra; the imagePaths check shows the screen accepted that shape.
        screen.findViewById(R.id.tv_attach).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(camera.intent, 999, new Intent().putExtra("file_path_arg", file("grout sample").getPath()));
        assertEquals(1, screen.imagePaths.size());
        ((CheckBox) screen.findViewById(R.id.cb_notify_customer)).setChecked(true);
        int before = held().size();
        send(screen, "The grout sample is in the van");

        // The list grows by exactly one, so the text and photo arrive as a single message.
        await("the message shows", () -> screen.allDiscussion.size() == before + 1);
        JsonObject message = last(held());
        assertEquals("The grout sample is in the van", message.get("user_message").getAsString());
        assertServesJpeg(message.getAsJsonArray("images").get(0).getAsString());
        // The id the server gave the message equals the screen's newest entry, so the screen shows
        // the server's copy.
        assertEquals(message.get("discussion_id").getAsInt(), last(screen.allDiscussion).getDiscussion_id());
        // The pending-message row is hidden once the send succeeds.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_comment_to_send).getVisibility());
        dialog(screen, SmsToCustomerFromDiscussion.class);
    }

    @Test
    public void aRecordingIsSentAsAnAudioMessageAndDeletedOnceSent() throws Exception {
        DiscussionBookingActivity screen = discussion();
        int before = held().size();
        // RECORD_AUDIO is granted first, so the tap below starts the recorder and
        // audioRecorder.path is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.findViewById(R.id.tv_record).performClick();
        // The first tap starts recording; the test writes known bytes at the recorder's path so
        // that the second tap, which sends, uploads content it can compare.
        File recording = new File(screen.audioRecorder.path);
        Files.write(recording.toPath(), "recorded voice".getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.tv_record).performClick();
        runUpload();

        await("the message shows", () -> screen.allDiscussion.size() == before + 1);
        JsonObject message = last(held());
        // is_audio is the string "1" on both the server and the screen.
        assertEquals("1", message.get("is_audio").getAsString());
        assertEquals("recorded voice", served(message.get("audio_file").getAsString()));
        assertEquals("1", last(screen.allDiscussion).getIsAudio());
        // The local recording file is deleted after the send.
        assertFalse(recording.exists());
    }

    @Test
    public void aMessageThatFailsToSendOffersRetryAndTheRetrySendsIt() throws Exception {
        DiscussionBookingActivity screen = discussion();
        OkHttpClient client = MainApplication.client;
        // Wraps the app's shared client so that requests whose path ends in api/discussion/add
        // throw an IOException, while other requests proceed.
        MainApplication.client = client.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("api/discussion/add")) {
                throw new IOException("the network dropped");
            }
            return chain.proceed(chain.request());
        }).build();
        int before = held().size();
        send(screen, "Running ten minutes late");
        await("the retry shows", () -> screen.findViewById(R.id.tv_retry).getVisibility() == View.VISIBLE);
        // The failed send left the server's discussion unchanged.
        assertEquals(before, held().size());

        // Putting the original client back before tapping retry lets the second attempt reach the
        // server.
        MainApplication.client = client;
        screen.findViewById(R.id.tv_retry).performClick();
        runUpload();
        await("the message shows", () -> screen.allDiscussion.size() == before + 1);
        assertEquals("Running ten minutes late", last(held()).get("user_message").getAsString());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_retry).getVisibility());
    }

    @Test
    public void aMessageSentWhileTheMessagesTabIsInFrontRefreshesTheTabAndNotTheDiscussion() throws Exception {
        DiscussionBookingActivity screen = discussion();
        int before = screen.allDiscussion.size();
        ((EditText) screen.findViewById(R.id.et_comment)).setText("See you at nine");
        // Send is tapped but runUpload waits until the messages tab is built, so the reply arrives
        // while the tab is the screen in front.
        screen.findViewById(R.id.tv_send).performClick();
        BottomBarMessagesActivity tab = Robolectric.buildActivity(BottomBarMessagesActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.lv_conversations);
        // The server gives two conversations, and the sent text is expected on the second row's
        // tv_value.
        await("the conversations load", () -> list.getAdapter().getCount() == 2);
        runUpload();

        await("the tab shows the sent message", () -> ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_value))
                .getText().toString().equals("See you at nine"));
        // The discussion's list keeps its old size, so the reply went to the tab only.
        assertEquals(before, screen.allDiscussion.size());
    }

    @Test
    public void theJobPageCountsAMessageSentInTheDiscussionItOpened() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class).putExtra("bookingID", 1001);
        BookingDetailesActivityNew details = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent).setup().get();
        // The job fragment's view appears after setup returns, hence the wait.
        await("the job page shows", () -> details.jobFragment.getView() != null);
        TextView count = details.jobFragment.requireView().findViewById(R.id.tv_discussion_count);
        int before = held().size();
        // The count is the number of messages in brackets, e.g. "(3)" when the server holds three.
        await("the discussion is counted", () -> count.getText().toString().equals("(" + before + ")"));
        details.jobFragment.requireView().findViewById(R.id.tv_view_discussion).performClick();
        // The job page opens the discussion for result, and the test builds that activity from the
        // same intent so it carries the job page's extras.
        ShadowActivity.IntentForResult opened = shadowOf(details).getNextStartedActivityForResult();
        DiscussionBookingActivity screen = Robolectric.buildActivity(DiscussionBookingActivity.class, opened.intent).setup().get();
        send(screen, "Done for today");
        await("the message shows", () -> screen.allDiscussion.size() == before + 1);

        // Robolectric does not pass results between activities by itself, so the discussion's
        // result code and intent are handed back by hand; the count then rises by one, e.g. "(3)"
        // to "(4)".
        shadowOf(details).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await("the job page counts it", () -> count.getText().toString().equals("(" + (before + 1) + ")"));
    }
}
