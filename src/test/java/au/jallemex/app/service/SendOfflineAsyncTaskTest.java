/*
 * Checks that SendOfflineAsyncTask sends changes stored while offline to the test server and then
 * clears them from the local database. Before each test the worker is signed in and synced, so the
 * bookings and visits read below exist locally. Each test stores pending changes through the app's
 * own table classes and runs the task with replay. replay waits for both the task's end and a
 * condition on the server. The tests cover a full send, a send while the server is stopped that
 * must keep everything for the next run, and a run with nothing pending.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;

public class SendOfflineAsyncTaskTest extends DashboardTestCase {

    @Before
    public void syncTheWorker() throws Exception {
        // The tests read bookings 1001 to 1004 and visits 7002 and 7003 from the local database,
        // so the sync has to fill it before any of them runs.
        signInAndSync();
        // After this step, the third test expects exactly one Unavailable entry both locally and
        // on the server.
        HelloActivity.saveUnavailable();
    }

    /**
     * Waiting for FINISHED alone may not be enough, so the caller's condition must also hold. For
     * example, the first test waits until the server's booking 1003 has images and no offline
     * image is left. Passing () -> true waits only for the task itself.
     */
    private static void replay(BooleanSupplier sent) throws InterruptedException {
        SendOfflineAsyncTask task = new SendOfflineAsyncTask();
        task.execute();
        await("the replay ends", () -> task.getStatus() == AsyncTask.Status.FINISHED && sent.getAsBoolean());
    }

    /**
     * The JSON's is_online, is_synced and is_deleted flags choose the state. In these tests, id 5
     * is a new entry made offline and not yet synced, and id 301 is an online, synced entry marked
     * as deleted.
     */
    private static void saveUnavailable(String json) {
        Unavailable.updateFlags(MainApplication.gson.fromJson(json, Unavailable.class));
    }

    /**
     * Three bytes are enough to give the row a real file to upload, and deleteOnExit removes the
     * file when the JVM ends. The row ties the photo to booking 1003 with the comment "Before",
     * which the first test then looks for on the server.
     */
    private static void savePhoto() throws Exception {
        File photo = File.createTempFile("grout", ".jpg");
        photo.deleteOnExit();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        MainApplication.ImageOfflineDao.create(MainApplication.gson.fromJson("{\"booking\":1003,\"service\":2,\"tag\":1,\"comment\":\"Before\","
                + "\"imagePath\":\"" + photo.getPath() + "\",\"question_id\":0}", ImageOffline.class));
    }

    @Test
    public void changesMadeOfflineReachTheServerAndAreClearedLocally() throws Exception {
        // On the way to the pool job while offline, as LeaveNowBookingDetailsDialog stores it.
        Booking pool = Booking.getByID(1003);
        // The leading 2 is the job status that visit 7003 must show on the server after the
        // replay, as checked at the assertions below.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(2, true, 7003, 1003, new Date(), -33.83, 151.24, null, "08:15", 1);
        pool.setJob_extra_comments("Two coats of sealer");
        pool.updateBooking();
        SmsJobStatus.saveSmsJobStatus(1003, new Date(), "on the way", true, 7003);
        // The cafe visit accepted from the alarm, as AcceptDeclineServicesAlarmAdapter marks it offline.
        BookingMultipleDays cafe = BookingMultipleDays.getByID(7002, true, 1002);
        cafe.setUpdate_visit_status_offline(true);
        cafe.setVisit_status("accepted");
        BookingMultipleDays.createOrupdateDate(cafe);
        // Booking 1002 is flagged as not synced alongside the visit's offline flag, and the replay
        // must leave visit 7002 marked as accepted on the server.
        Booking.setIsSyncByBookingID(1002, false);
        Booking laundry = Booking.getByID(1004);
        laundry.setStatus("Failed");
        // The status is stored as "Failed", but the server's booking 1004 is expected to read
        // "FAILED".
        laundry.setChange_status(true);
        laundry.updateBooking();
        saveUnavailable("{\"id\":5,\"title\":\"School pickup\",\"start_date\":\"2030-01-07 15:00:00\",\"end_date\":\"2030-01-07 15:30:00\","
                + "\"main\":1,\"is_online\":0,\"is_synced\":0,\"is_deleted\":0}");
        // The two entries together check both directions. After the replay, the server's list
        // holds only School pickup, so the new entry arrives and the deleted Dentist entry goes.
        saveUnavailable("{\"id\":301,\"title\":\"Dentist\",\"main\":1,\"is_online\":1,\"is_synced\":1,\"is_deleted\":1}");
        savePhoto();

        replay(() -> server.booking(1003).has("images") && ImageOffline.getAllOfflineImages().isEmpty());

        JsonObject booking = server.booking(1003);
        assertEquals("Two coats of sealer", booking.get("job_extra_comments").getAsString());
        assertEquals(2, server.visit(7003).get("scheduled_visit_job_status").getAsInt());
        assertEquals("on the way", booking.getAsJsonArray("messages").get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("Before", booking.getAsJsonArray("images").get(0).getAsJsonObject().get("comment").getAsString());
        assertEquals("accepted", server.visit(7002).get("visit_status").getAsString());
        assertEquals("FAILED", server.booking(1004).get("status").getAsString());
        JsonArray unavailable = server.held(EMAIL, "Unavailable");
        assertEquals(1, unavailable.size());
        assertEquals("School pickup", unavailable.get(0).getAsJsonObject().get("title").getAsString());

        // Every offline queue must be empty after the replay, and the one local Unavailable row
        // must carry the id the server holds, which is compared rather than assumed to be 5.
        assertTrue(Booking.getBookingsNotSync(MainApplication.getLoginUser()).isEmpty());
        assertEquals(0, MainApplication.bookingTodayScheduledVisitJobStatusDao.countOf());
        assertEquals(0, MainApplication.smsJobStatusDao.countOf());
        assertEquals(0, MainApplication.ImageOfflineDao.countOf());
        List<Unavailable> local = MainApplication.unavailableDao.queryForAll();
        assertEquals(1, local.size());
        assertEquals(unavailable.get(0).getAsJsonObject().get("id").getAsInt(), (int) local.get(0).getId());
    }

    @Test
    public void aCheckInADeletionAndAPhotoThatDoNotReachTheServerAreKeptAndSentOnTheNextReplay() throws Exception {
        // The check-in below belongs to booking 1003, which is flagged as unsynced here.
        Booking.setIsSyncByBookingID(1003, false);
        BookingAttendancee checkIn = new BookingAttendancee();
        checkIn.setBooking(1003);
        checkIn.setUser(MainApplication.getLoginUser().getUser_id());
        checkIn.setVisit_id(7003);
        checkIn.setCheckCase(BookingAttendancee.CHECK_IN);
        checkIn.setCheck_in_time(new Date());
        checkIn.save();
        saveUnavailable("{\"id\":301,\"title\":\"Dentist\",\"main\":1,\"is_online\":1,\"is_synced\":1,\"is_deleted\":1}");
        savePhoto();

        server.stop();
        // With the server stopped, the condition is only () -> true, and the asserts that follow
        // expect the check-in, the deletion and the photo all to be kept locally.
        replay(() -> true);
        assertEquals(0, MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 1).size());
        assertEquals(1, MainApplication.unavailableDao.queryForEq("is_deleted", 1).size());
        assertEquals(1, MainApplication.ImageOfflineDao.countOf());

        startServer();
        // The started server knows no session yet: the worker signs in to it again.
        MainApplication.userDao.createOrUpdate(RequestWrapper.login(EMAIL, PASSWORD).getUser());
        replay(() -> server.booking(1003).has("images") && ImageOffline.getAllOfflineImages().isEmpty());
        // On the second run, the server's booking shows one attendance, the local check-in becomes
        // synced, and the Unavailable entry is gone on both sides.
        assertEquals(1, server.booking(1003).getAsJsonArray("attendance").size());
        assertEquals(1, MainApplication.bookingAttendanceeDao.queryForEq("is_synced", 1).size());
        assertEquals(0, server.held(EMAIL, "Unavailable").size());
        assertEquals(0, MainApplication.unavailableDao.countOf());
        // The next test starts from the server's own data.
        server.stop();
        startServer();
    }

    @Test
    public void nothingIsSentWhenEveryChangeIsSynced() throws Exception {
        Booking booking = Booking.getByID(1001);
        booking.setJob_extra_comments("Kept on the phone");
        // Only the static updateBooking is called, and nothing flags booking 1001 as unsynced. The
        // asserts expect the server's booking to gain no job_extra_comments and the single
        // Unavailable entry from setup to stay on both sides.
        Booking.updateBooking(booking);

        replay(() -> true);

        assertFalse(server.booking(1001).has("job_extra_comments"));
        assertEquals(1, server.held(EMAIL, "Unavailable").size());
        assertEquals(1, MainApplication.unavailableDao.countOf());
    }
}
