/*
 * Tests the start screen for a visit: its first page with a note and a finish time, its second
 * page with a check-in photo and check-in questions, and what happens when it is online, offline
 * or refused. The full path goes through arrived, which walks the dashboard card through its
 * steps. openDirectly builds the screen from an intent instead, and page waits until a step's
 * fragment is showing. Camera results are faked with result code 999 in takePhoto, and the uploads
 * handed to UploadImageService are drained and sorted by location in uploads and images. Many
 * helpers are public static because the finish-screen tests reuse them to start a visit first.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.dialog.TodayProcessTest.action;
import static au.jallemex.app.dialog.TodayProcessTest.serverStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.EstimateTimeBookingDetailsFragment;
import au.jallemex.app.service.SendOfflineAsyncTask;
import au.jallemex.app.service.UploadImageService;

/**
 * Starting a visit from its dashboard card: the note and finish time, the check-in photo and the
 * check-in questions (one mandatory, one asking for a photo), against the backend stand-in.
 */
public class StartJobBookingDetailsActivityTest extends DashboardTestCase {

    @Test
    public void aVisitStartsOnlineWithItsAnswersPhotosAndCheckIn() throws Exception {
        ContractorDashBoardNew dashboard = arrived();
        Intent request = startedActivity(StartJobBookingDetailsActivity.class);
        StartJobBookingDetailsActivity start = open(request);
        ((EditText) page(start, EstimateTimeBookingDetailsFragment.class).findViewById(R.id.ed_note)).setText("Side gate");
        Calendar end = Calendar.getInstance();
        end.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.visit(7001).get("dateEnd").getAsString()));
        // The end time is 90 minutes past the later of the visit's scheduled end and now; with a
        // scheduled end of 14:00 at 11:00 it is 15:30, so the finish time is pushed beyond the
        // visit.
        end.setTime(new java.util.Date(Math.max(end.getTimeInMillis(), System.currentTimeMillis()) + 90 * 60000));
        page(start, EstimateTimeBookingDetailsFragment.class).findViewById(R.id.tv_end_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        start.tvNext.performClick();
        fillPageTwo(start, "Yes");
        // Services started before done are cleared, so uploads() later sees only the uploads done
        // triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        start.tv_done.performClick();

        await("the start job screen closes", start::isFinishing);
        assertEquals(4, serverStatus(7001));
        await("the stand-in extends the visit", () -> server.visit(7001).has("notify_case"));
        JsonObject visit = server.visit(7001);
        assertEquals("extend_visit_time", visit.get("notify_case").getAsString());
        // Characters from index 11 on are the HH:mm:ss part of the yyyy-MM-dd HH:mm:ss value.
        assertEquals(String.format("%02d:%02d:00", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)), visit.get("dateEnd").getAsString().substring(11));
        JsonObject held = server.booking(1001);
        await("the stand-in holds the check-in", () -> server.booking(1001).has("attendance"));
        JsonObject checkIn = server.booking(1001).getAsJsonArray("attendance").get(0).getAsJsonObject();
        assertEquals(BookingAttendancee.CHECK_IN, checkIn.get("check_case").getAsInt());
        assertFalse(checkIn.get("check_in_time").getAsString().isEmpty());
        assertTrue(held.getAsJsonArray("updateBookingAnswers").toString().contains("\"answer_text\":\"Yes\""));
        // The local database also keeps exactly one check-in for the visit.
        assertEquals(1, MainApplication.bookingAttendanceeDao.queryForEq("check_case", BookingAttendancee.CHECK_IN).size());

        List<Intent> uploads = uploads();
        assertEquals(2, uploads.size());
        // Location 10 carries the answer photo of question 3, the work-area photo, and location 1
        // carries the check-in photo.
        ImageRequestObjectBookingDetails answerPhoto = images(uploads, 10).get(0);
        assertEquals("3", answerPhoto.getQuestion_id());
        assertEquals("/sdcard/area.jpg", answerPhoto.getImageFile());
        assertEquals("/sdcard/site.jpg", images(uploads, 1).get(0).getImageFile());

        // The start screen's own result and data are delivered back to the dashboard.
        shadowOf(dashboard).receiveResult(request, shadowOf(start).getResultCode(), shadowOf(start).getResultIntent());
        await("the card shows the finish timer", () -> dashboard.findViewById(R.id.ll_finish_job) != null
                && card(dashboard, "Olivia Nguyen").findViewById(R.id.ll_finish_job).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMandatoryPhotoAndAMandatoryQuestionBlockDone() throws Exception {
        StartJobBookingDetailsActivity start = openDirectly(true);
        start.tvNext.performClick();
        page(start, BeforePhotoBookingDetailsFragment.class);
        // Done is tapped before any photo is taken, so the mandatory photo is what blocks it.
        start.tv_done.performClick();
        assertTrue(onScreen(start, start.getString(R.string.photo_add_mandatory)));

        // The photos are now present but the mandatory answer is blank, so the required-fields
        // message blocks done.
        fillPageTwo(start, "");
        start.tv_done.performClick();
        assertTrue(onScreen(start, start.getString(R.string.required_fields)));
        assertEquals(1, serverStatus(7001));
        assertFalse(start.isFinishing());
    }

    @Test
    public void aVisitStartedOfflineIsQueuedAndTheReplaySendsIt() throws Exception {
        ContractorDashBoardNew dashboard = arrived();
        StartJobBookingDetailsActivity start = open(startedActivity(StartJobBookingDetailsActivity.class));
        start.tvNext.performClick();
        fillPageTwo(start, "Yes");
        MainApplication.isConnected = false;
        start.tv_done.performClick();

        // Going offline, done writes the start to the local queue rather than the server.
        await("the start is queued", () -> BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1001).size() == 1);
        await("the answers are kept", () -> !UpdateBookingAnswer.getAnswersByBookingId("1001").isEmpty());
        List<BookingAttendancee> attendance = MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 0);
        assertEquals(1, attendance.size());
        assertEquals(3, serverStatus(7001));
        // The attendance array may not exist yet, so the count before the replay is taken with a
        // fallback of 0.
        int checkIns = server.booking(1001).has("attendance") ? server.booking(1001).getAsJsonArray("attendance").size() : 0;

        MainApplication.isConnected = true;
        SendOfflineAsyncTask replay = new SendOfflineAsyncTask();
        replay.execute();
        await("the replay ends", () -> replay.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(4, serverStatus(7001));
        assertEquals(checkIns + 1, server.booking(1001).getAsJsonArray("attendance").size());
        assertTrue(server.booking(1001).getAsJsonArray("updateBookingAnswers").toString().contains("\"answer_text\":\"Yes\""));
        // After the replay no attendance row is left unsynced.
        assertEquals(0, MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 0).size());
    }

    @Test
    public void onlyACancelableStartMayBeLeftFromItsFirstStep() throws Exception {
        StartJobBookingDetailsActivity fixed = openDirectly(false);
        fixed.onBackPressed();
        assertTrue(onScreen(fixed, fixed.getString(R.string.all_steps_required)));
        assertFalse(fixed.isFinishing());

        // This intent has no cancelable extra, so the screen's default applies and back leads to a
        // confirmation rather than a refusal.
        StartJobBookingDetailsActivity free = open(new Intent(MainApplication.getContext(), StartJobBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("booking_multi_id", 7001).putExtra("is_base", true));
        page(free, EstimateTimeBookingDetailsFragment.class);
        free.onBackPressed();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(free.isFinishing());
    }

    @Test
    public void aSubWorkerCanNotStartOffline() throws Exception {
        StartJobBookingDetailsActivity start = openDirectly(true);
        // The role is changed after the screen opens, so it is read when done is tapped.
        subWorker();
        start.tvNext.performClick();
        fillPageTwo(start, "Yes");
        MainApplication.isConnected = false;
        start.tv_done.performClick();
        assertTrue(onScreen(start, start.getString(R.string.No_Internet_Connection)));
        assertEquals(0, BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1001).size());
        assertFalse(start.isFinishing());
    }

    /** The signed-in worker becomes a sub-worker. */
    public static void subWorker() throws Exception {
        // The role field is set through reflection on the live login user object, so no other user
        // fields change.
        java.lang.reflect.Field role = User.class.getDeclaredField("user_role");
        role.setAccessible(true);
        role.set(MainApplication.getLoginUser(), "subworker");
    }

    /** Signs in, syncs and arrives at Olivia's visit of today from its card, which then offers "Start job" and opens the screen. */
    public static ContractorDashBoardNew arrived() throws Exception {
        signInAndSync();
        HelloActivity.saveUpdateBookingQuestion();
        ContractorDashBoardNew dashboard = openDashboard();
        // The device is placed at a fixed point before the card's steps are tapped.
        deviceAt(dashboard, -33.8380, 151.1990);
        action(dashboard, "Olivia Nguyen", R.string.on_my_may).performClick();
        dialog(dashboard, LeaveNowBookingDetailsDialog.class).findViewById(R.id.tv_confirm).performClick();
        // Each step waits for the server to record it before the next button is tapped.
        await("the server has the worker on the way", () -> serverStatus(7001) == 2);
        action(dashboard, "Olivia Nguyen", R.string.have_arrived).performClick();
        dialog(dashboard, ArrivingNowBookingDetailsDialog.class).findViewById(R.id.tv_navigate).performClick();
        await("the server has the worker arrived", () -> serverStatus(7001) == 3);
        // The start job button starts StartJobBookingDetailsActivity; callers pick that intent up
        // with startedActivity.
        action(dashboard, "Olivia Nguyen", R.string.start_job).performClick();
        return dashboard;
    }

    /** The start screen for Olivia's visit of today as a card opens it, after the sync. */
    private static StartJobBookingDetailsActivity openDirectly(boolean cancelable) throws Exception {
        signInAndSync();
        HelloActivity.saveUpdateBookingQuestion();
        StartJobBookingDetailsActivity start = open(new Intent(MainApplication.getContext(), StartJobBookingDetailsActivity.class)
                .putExtra("booking_id", 1001).putExtra("booking_multi_id", 7001).putExtra("is_base", true).putExtra("cancelable", cancelable));
        page(start, EstimateTimeBookingDetailsFragment.class);
        return start;
    }

    public static StartJobBookingDetailsActivity open(Intent intent) throws InterruptedException {
        // Location permission is granted before setup so the screen sees it when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        StartJobBookingDetailsActivity start = Robolectric.buildActivity(StartJobBookingDetailsActivity.class, intent).setup().get();
        LocationManager manager = (LocationManager) start.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on only after setup, once the screen has its
        // LocationManager.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return start;
    }

    /** Back on the screen that started this one for its result: the result arrives, the screen comes to the front again. */
    public static void returnTo(Activity screen, Intent request, Activity closed) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        // The result is delivered while the screen is paused, so it is handled before the resume
        // that follows.
        shadowOf(screen).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        instrumentation.callActivityOnResume(screen);
    }

    /** The next started screen of this class, others passed over. */
    public static Intent startedActivity(Class<? extends Activity> type) {
        // Every intent read is removed from the queue, so starts of other classes passed over here
        // are gone for later calls.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /** The step's view once the screen shows it. */
    public static View page(StartJobBookingDetailsActivity start, Class<? extends Fragment> step) throws InterruptedException {
        await(step.getSimpleName() + " shows", () -> {
            // Step fragments are tagged with their class's full name; the wait ends only when the
            // fragment has a view and is visible.
            Fragment fragment = start.getSupportFragmentManager().findFragmentByTag(step.getName());
            return fragment != null && fragment.getView() != null && fragment.isVisible();
        });
        return start.getSupportFragmentManager().findFragmentByTag(step.getName()).requireView();
    }

    /** A check-in photo, a photo for the work-area question and this answer to the mandatory question, each taken with the camera screen. */
    public static void fillPageTwo(StartJobBookingDetailsActivity start, String answer) throws InterruptedException {
        View page = page(start, BeforePhotoBookingDetailsFragment.class);
        page.findViewById(R.id.tv_add_photo).performClick();
        takePhoto(start, "/sdcard/site.jpg");
        RecyclerView questions = page.findViewById(R.id.rv_questions);
        // The RecyclerView is laid out first so that rows 0 and 2 exist.
        layOut(questions);
        ((EditText) questions.getChildAt(0).findViewById(R.id.ed_answer)).setText(answer);
        // Row 2 is the question that asks for a photo; its button starts the camera for a result
        // like the check-in photo does.
        questions.getChildAt(2).findViewById(R.id.tv_question_photo).performClick();
        takePhoto(start, "/sdcard/area.jpg");
    }

    /** The camera screen answers as Camera2Activity does: result 999 with the file and the question it was asked for. */
    private static void takePhoto(StartJobBookingDetailsActivity start, String path) {
        Intent camera = shadowOf(start).getNextStartedActivityForResult().intent;
        // The question id is copied from the request, so the answer photo is bound to its
        // question, while the check-in photo's request carries none and sends back 0.
        shadowOf(start).receiveResult(camera, 999, new Intent().putExtra("file_path_arg", path).putExtra("QuestionsId", camera.getIntExtra("QuestionsId", 0)));
    }

    /** The answer-photo and booking-photo uploads handed to UploadImageService. */
    static List<Intent> uploads() {
        List<Intent> uploads = new ArrayList<>();
        // Started services are drained, so a second call finds nothing.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(UploadImageService.class.getName())) {
                uploads.add(intent);
            }
        }
        return uploads;
    }

    @SuppressWarnings("unchecked")
    static List<ImageRequestObjectBookingDetails> images(List<Intent> uploads, int location) {
        for (Intent upload : uploads) {
            // The first upload with the given location is taken; a missing one fails the test.
            if (upload.getIntExtra("UploadImageLocation", 0) == location) {
                assertEquals(1001, upload.getIntExtra("bookingID", 0));
                return (List<ImageRequestObjectBookingDetails>) upload.getSerializableExtra("imgList");
            }
        }
        throw new AssertionError("no upload to location " + location);
    }

    /**
     * Whether the screen shows this text; a snackbar shows once the one before it, maybe of an
     * earlier screen, has had its time, so the main looper's clock moves on a little at a time.
     */
    public static boolean onScreen(Activity screen, String text) {
        // Up to 24 steps of 250 ms move the clock on by at most six seconds of looper time.
        for (int i = 0; i < 24; i++) {
            ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (holds(screen.getWindow().getDecorView(), text)) {
                // The message runs out before the test goes on: Material holds a snackbar that
                // waits behind another only weakly, so a collection could drop it.
                ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
                return true;
            }
        }
        return false;
    }

    private static boolean holds(View root, String text) {
        // The view tree is searched depth first for a TextView whose text matches exactly; partial
        // matches do not count.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (holds(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
