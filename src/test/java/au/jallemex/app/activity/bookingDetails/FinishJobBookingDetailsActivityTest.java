/*
 * Tests the finish screen for a started visit: a full finish reached from the schedule row, with a
 * note and a next visit, the refusal of a past day or a reversed time range, back-press rules, and
 * an offline finish replayed later. The full test first starts the visit through
 * StartJobBookingDetailsActivityTest's helpers, then finishes it and checks the visit, the
 * booking's status, its last attendance entry and the new next visit on the server. Since
 * Robolectric only records the intents a click starts, each started screen is built by hand from
 * the recorded intent, and results are handed back with returnTo. The next visit is always chosen
 * through the real date and time pickers in nextVisit.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.BookingDetailesActivityNewTest.scheduleRow;
import static au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest.fillPageTwo;
import static au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest.onScreen;
import static au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest.startedActivity;
import static au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest.subWorker;
import static au.jallemex.app.dialog.TodayProcessTest.serverStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditNoteDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;

/** Finishing a started visit from its row of the booking's schedule, with a note and the next visit, against the backend stand-in. */
public class FinishJobBookingDetailsActivityTest extends DashboardTestCase {

    @Test
    public void aStartedVisitIsFinishedWithANoteAndItsNextVisit() throws Exception {
        BookingDetailesActivityNew details = startedFromItsRow();
        scheduleRow(details, 7005).performClick();
        // Tapping the row of an already started visit shows a dialog whose completed-my-work
        // option opens the finish status dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.completed_my_work_for_this).performClick();
        ViewGroup options = dialog(details, FinishJobStatusBookingDetailsDialog.class).findViewById(R.id.ll_options);
        // The second option is the one that starts FinishJobBookingDetailsActivity, as the next
        // line requires.
        options.getChildAt(1).performClick();
        Intent request = startedActivity(FinishJobBookingDetailsActivity.class);
        // The finish screen is built from the recorded intent, so it sees exactly the extras the
        // row's flow put into it.
        FinishJobBookingDetailsActivity finish = Robolectric.buildActivity(FinishJobBookingDetailsActivity.class, request).setup().get();

        finish.findViewById(R.id.tv_reset).performClick();
        finish.findViewById(R.id.tv_add_note).performClick();
        android.app.Dialog note = dialog(finish, AddEditNoteDialog.class);
        ((EditText) note.findViewById(R.id.ed_text)).setText("Grout needs a second coat");
        note.findViewById(R.id.tv_submit).performClick();
        Calendar day = Calendar.getInstance();
        // Two days ahead keeps the next visit clear of the past-date check the next test triggers
        // with today's date.
        day.add(Calendar.DAY_OF_MONTH, 2);
        nextVisit(finish, day, 10, 12);
        finish.findViewById(R.id.tv_done).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the finish screen closes", finish::isFinishing);
        JsonObject visit = server.visit(7005);
        assertEquals(5, visit.get("scheduled_visit_job_status").getAsInt());
        assertEquals(1, visit.get("is_visited").getAsInt());
        assertEquals("Grout needs a second coat", visit.get("job_status_comment").getAsString());
        JsonObject booking = server.booking(1004);
        assertEquals("IN PROGRESS", booking.get("status").getAsString());
        JsonArray attendance = booking.getAsJsonArray("attendance");
        // The check-out is the latest attendance entry, after the check-in made when the visit
        // started.
        JsonObject checkOut = attendance.get(attendance.size() - 1).getAsJsonObject();
        assertEquals(2, checkOut.get("check_case").getAsInt());
        long checkedOut = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(checkOut.get("check_out_time").getAsString()).getTime();
        // The check-out time must lie within two minutes (120000 ms) of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - checkedOut) < 120000);
        // Calendar months count from 0, hence the + 1 in the yyyy-MM-dd string the server uses.
        String date = String.format("%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        // Entry 1 is the newly booked visit, following the visit just finished.
        JsonObject next = booking.getAsJsonArray("bookingMultipleDays").get(1).getAsJsonObject();
        assertEquals(date + " 10:00:00", next.get("dateStart").getAsString());
        assertEquals(date + " 12:00:00", next.get("dateEnd").getAsString());

        StartJobBookingDetailsActivityTest.returnTo(details, request, finish);
        assertTrue(scheduleRow(details, next.get("id").getAsInt()).isShown());
        ContractorDashBoardNew dashboard = openDashboard();
        pickDay(dashboard, 2);
        card(dashboard, "Olivia Nguyen");
    }

    @Test
    public void aNextVisitOnAPastDayOrEndingBeforeItStartsIsRefused() throws Exception {
        FinishJobBookingDetailsActivity finish = open(true);
        Calendar today = Calendar.getInstance();
        // Even today counts as a past day for the next visit, so the date field shows the
        // past-date error.
        nextVisit(finish, today, 10, 12);
        assertEquals(finish.getString(R.string.can_not_be_past_date), ((TextView) finish.findViewById(R.id.tv_date)).getError().toString());
        finish.findViewById(R.id.tv_done).performClick();
        assertTrue(onScreen(finish, finish.getString(R.string.can_not_be_past_date)));

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        // The end hour 10 precedes the start hour 12, so the end time is marked invalid.
        nextVisit(finish, later, 12, 10);
        assertEquals(finish.getString(R.string.invalid_date), ((TextView) finish.findViewById(R.id.tv_end_time)).getError().toString());
        finish.findViewById(R.id.tv_done).performClick();
        assertTrue(onScreen(finish, finish.getString(R.string.invalid_date)));
        assertFalse(finish.isFinishing());
    }

    @Test
    public void onlyACancelableFinishMayBeLeft() throws Exception {
        FinishJobBookingDetailsActivity fixed = open(false);
        fixed.onBackPressed();
        assertTrue(onScreen(fixed, fixed.getString(R.string.all_steps_required)));
        assertFalse(fixed.isFinishing());
        // Only the cancelable extra differs from the screen above, so the back press is judged on
        // that flag alone.
        FinishJobBookingDetailsActivity free = Robolectric.buildActivity(FinishJobBookingDetailsActivity.class, intent(1004, 7005, true)).setup().get();
        free.onBackPressed();
        assertTrue(free.isFinishing());
    }

    @Test
    public void offlineAFinishIsQueuedForTheReplayButRefusedToASubWorker() throws Exception {
        signInAndSync();
        FinishJobBookingDetailsActivity finish = Robolectric.buildActivity(FinishJobBookingDetailsActivity.class, intent(1003, 7003, true)).setup().get();
        MainApplication.isConnected = false;
        // The role is changed after the screen is built, so it is read when done is tapped.
        subWorker();
        finish.findViewById(R.id.tv_done).performClick();
        assertTrue(onScreen(finish, finish.getString(R.string.No_Internet_Connection)));
        assertFalse(finish.isFinishing());

        // The stored user record is read back from the database to undo the sub-worker role before
        // trying again.
        MainApplication.setLoginUser(au.jallemex.app.db.table.User.getUserDataBase());
        finish.findViewById(R.id.tv_done).performClick();
        assertTrue(finish.isFinishing());
        // While offline the finish is only written locally: the visit's status row, one unsynced
        // attendance entry and the visit marked visited.
        assertEquals(5, BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(), 1003).get(0).getScheduled_visit_job_status());
        assertEquals(1, MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 0).size());
        assertEquals(1, BookingMultipleDays.getByID(7003, true, 1003).getIs_visited());

        MainApplication.isConnected = true;
        au.jallemex.app.service.SendOfflineAsyncTask replay = new au.jallemex.app.service.SendOfflineAsyncTask();
        // The replay runs as an AsyncTask and is polled until its status is FINISHED before the
        // server is read.
        replay.execute();
        await("the replay ends", () -> replay.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(5, serverStatus(7003));
        assertEquals("IN PROGRESS", server.booking(1003).get("status").getAsString());
        assertEquals(2, server.booking(1003).getAsJsonArray("attendance").get(0).getAsJsonObject().get("check_case").getAsInt());
    }

    /** Olivia's visit of yesterday, started from its row of the booking's schedule ("yes, I went"). */
    public static BookingDetailesActivityNew startedFromItsRow() throws Exception {
        // The visit is yesterday's, so the schedule row leads through the question of whether the
        // worker went, answered yes.
        BookingDetailesActivityNew details = open(-1, "Olivia");
        // The check-in questions are saved first so that the start screen's second page has
        // questions to answer.
        HelloActivity.saveUpdateBookingQuestion();
        scheduleRow(details, 7005).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        Intent request = startedActivity(StartJobBookingDetailsActivity.class);
        StartJobBookingDetailsActivity start = StartJobBookingDetailsActivityTest.open(request);
        start.tvNext.performClick();
        fillPageTwo(start, "Yes");
        start.tv_done.performClick();
        await("the visit starts", start::isFinishing);
        // The start result is handed back so the job page shows the visit as started before the
        // caller taps its row again.
        StartJobBookingDetailsActivityTest.returnTo(details, request, start);
        return details;
    }

    /** A visit's finish screen, more visits needed. */
    private static Intent intent(int bookingId, int visitId, boolean cancelable) {
        return new Intent(MainApplication.getContext(), FinishJobBookingDetailsActivity.class).putExtra("booking_id", bookingId)
                .putExtra("booking_multi_id", visitId).putExtra("is_base", true).putExtra("Status", "IN PROGRESS").putExtra("cancelable", cancelable);
    }

    /** The finish screen for Olivia's visit of yesterday (begun, none after it), after the sync. */
    private static FinishJobBookingDetailsActivity open(boolean cancelable) throws Exception {
        signInAndSync();
        return Robolectric.buildActivity(FinishJobBookingDetailsActivity.class, intent(1004, 7005, cancelable)).setup().get();
    }

    /** The next visit's day, start and end hours, picked as a user does. */
    private static void nextVisit(FinishJobBookingDetailsActivity finish, Calendar day, int startHour, int endHour) {
        // The date picker's listener is invoked directly with the chosen day, as if the user had
        // confirmed it.
        finish.findViewById(R.id.ll_spinner_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(date).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Each pair holds the view that opens a time picker and the hour to pick; minutes are
        // always 0.
        for (int[] pick : new int[][]{{R.id.ll_spinner_start_time, startHour}, {R.id.ll_spinner_end_time, endHour}}) {
            finish.findViewById(pick[0]).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(pick[1], 0);
            time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The picker's answer is posted, so the looper is drained before the next picker opens
            // or the fields are read.
            ShadowLooper.idleMainLooper();
        }
    }
}
