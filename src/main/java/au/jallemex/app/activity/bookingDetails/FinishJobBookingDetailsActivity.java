/*
 * Finishes a visit's job. done validates the finish time and any next visit, asking first when the
 * finish time is a minute or more away from the booked end. save builds a check-out record, then
 * either stores everything locally for later sending or runs the requests on a worker thread. The
 * worker thread sends the finished job status, posts the check-out, sends a changed booking status
 * and creates the next visit in that order. isSaving spans the whole save and blocks back presses
 * and repeated taps until finishFinishJobProcess or a failure clears it.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.fragment.bookingdetials.finishJob.FinishTimeBookingDetailsFragment;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

import java.util.Calendar;

import okhttp3.FormBody;

/**
 * Finishes the job of a visit ("booking_id", "booking_multi_id", "is_base", "Status", "cancelable",
 * "showDiffrentTimePopUp"): the finish time and note of FinishTimeBookingDetailsFragment, then job
 * status 5 with the check-out, the booking's new status and, while more visits are needed, the next
 * visit. Offline the status, the check-out and the booking are queued for SendOfflineAsyncTask.
 * Answers RESULT_OK with "booking_id".
 */
public class FinishJobBookingDetailsActivity extends BaseActivity {
    /**
     * Job status number sent and stored for a finished visit.
     */
    private static final int FINISHED = 5;
    private int booking_id, booking_multi_id;
    /**
     * isSaving is true from the start of save until it succeeds or fails; cancelable false forbids
     * leaving without finishing.
     */
    private boolean is_base, cancelable, showDiffrentTimePopUp, isSaving;
    private String Status;
    private Booking booking;
    private BookingMultipleDays visit;
    private FinishTimeBookingDetailsFragment finishTimeFragment;
    private Toolbar my_toolbar;
    private TextView tv_done;
    private ProgressBar pb_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_job);
        my_toolbar = findViewById(R.id.my_toolbar);
        tv_done = findViewById(R.id.tv_done);
        pb_done = findViewById(R.id.pb_done);
        setSupportActionBar(my_toolbar);
        // Ids default to -1; if either the booking or the visit is not found locally, the activity
        // closes at once.
        booking_id = getIntent().getIntExtra("booking_id", -1);
        booking_multi_id = getIntent().getIntExtra("booking_multi_id", -1);
        is_base = getIntent().getBooleanExtra("is_base", false);
        Status = getIntent().getStringExtra("Status");
        cancelable = getIntent().getBooleanExtra("cancelable", true);
        showDiffrentTimePopUp = getIntent().getBooleanExtra("showDiffrentTimePopUp", false);
        booking = Booking.getByID(booking_id);
        visit = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
        // Returning here keeps the rest of onCreate from touching a null booking or visit.
        if (booking == null || visit == null) {
            finish();
            return;
        }
        my_toolbar.setBackgroundColor(AllowedBookingStatus.getColorByStatus(Status));
        ((TextView) findViewById(R.id.tv_booking_num)).setText(booking.getBooking_num());
        finishTimeFragment = new FinishTimeBookingDetailsFragment();
        Bundle args = new Bundle();
        args.putString("Status", Status);
        args.putInt("booking_id", booking_id);
        finishTimeFragment.setArguments(args);
        // commitNow runs the transaction before onCreate returns instead of queuing it, so the
        // fragment is attached when done first reads from it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_finish_job, finishTimeFragment).commitNow();
        findViewById(R.id.ll_back).setOnClickListener(v -> onBackPressed());
        tv_done.setOnClickListener(v -> done());
    }

    @Override
    public void onBackPressed() {
        // A running save takes priority over the non-cancelable message.
        if (isSaving) {
            Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
        } else if (!cancelable) {
            Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
        } else {
            finish();
        }
    }

    /** The next visit is asked for while the fragment shows its add-visit panel (more visits needed). */
    private boolean hasNextVisit() {
        // requireView throws if the fragment has no view; hasNextVisit is only reached from done
        // and save, which follow a tap on the shown screen.
        View ll_add_visit = finishTimeFragment.requireView().findViewById(R.id.ll_add_visit);
        return ll_add_visit.getVisibility() == View.VISIBLE;
    }

    /** A next visit starts tomorrow or later and ends after it starts; a finish time other than the booked end is confirmed first. */
    private void done() {
        if (isSaving) {
            return;
        }
        // The finish time is read before validation so the confirmation and the save use the same
        // value.
        final Calendar finishTime = finishTimeFragment.saveFinishTime();
        if (hasNextVisit()) {
            // Midnight at the start of tomorrow; for example, at 15:40 on the 10th this gives
            // 00:00:00.000 on the 11th, so a next visit at 23:00 on the 10th is refused and one at
            // 00:00 on the 11th is accepted.
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            if (finishTimeFragment.saveNewStartTime().before(tomorrow)) {
                Snackbar.make(my_toolbar, getString(R.string.can_not_be_past_date), Snackbar.LENGTH_LONG).show();
                return;
            }
            // An end equal to the start is refused too, since after is strict.
            if (!finishTimeFragment.saveNewEndTime().after(finishTimeFragment.saveNewStartTime())) {
                Snackbar.make(my_toolbar, getString(R.string.invalid_date), Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        // A gap under 60000 ms counts as the booked time: finishing at 17:00:30 for a 17:00 end
        // asks nothing, while 17:01 asks. Cancel saves nothing and leaves the screen as it is.
        if (showDiffrentTimePopUp && visit.getDateEnd() != null
                && Math.abs(finishTime.getTimeInMillis() - visit.getDateEnd().getTime()) >= 60000) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(getString(R.string.finish_at_different_time, Utils.getTimeFormat().format(visit.getDateEnd()), Utils.getTimeFormat().format(finishTime.getTime())))
                    .setPositiveButton(getString(R.string.yes).toUpperCase(), (dialog, which) -> save(finishTime))
                    .setNegativeButton(getString(R.string.cancel_label).toUpperCase(), null)
                    .show();
        } else {
            save(finishTime);
        }
    }

    private void save(final Calendar finishTime) {
        boolean subworker = MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker");
        // An offline subworker cannot finish the job at all; other roles go down the offline path
        // below.
        if (!MainApplication.isConnected && subworker) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // Set on the UI thread before any work, so back presses and further done taps are refused
        // while saving.
        isSaving = true;
        MsgWrapper.showRingProgress(pb_done, tv_done);
        final String note = finishTimeFragment.saveNote();
        // Read here on the UI thread, because it touches the fragment's views; the worker thread
        // uses only the captured value.
        final boolean nextVisit = hasNextVisit();
        // The same GPS reading goes into both the check-out and the job status request.
        final GPSTracker gps = new GPSTracker(this);
        final BookingAttendancee checkOut = new BookingAttendancee();
        checkOut.setBooking(booking_id);
        checkOut.setUser(MainApplication.getLoginUser().getUser_id());
        // The distance from the current position to the booking's location is stored in the
        // check-in distance field, even for a check-out.
        checkOut.setCheck_in_distance(BookingAttendancee.getDistance(gps.getLatitude(), gps.getLongitude(), booking.getLat(), booking.getLon()));
        checkOut.setCheck_in_lat(gps.getLatitude());
        checkOut.setCheck_in_lon(gps.getLongitude());
        checkOut.setNotes(note);
        checkOut.setCheckCase(BookingAttendancee.CHECK_OUT);
        checkOut.setIs_base(is_base);
        checkOut.setVisit_id(booking_multi_id);
        checkOut.setCheck_out_time(finishTime.getTime());
        // The check-out is built before this branch, so the online and offline paths save the same
        // record.
        if (!MainApplication.isConnected) {
            finishOffline(finishTime, note, gps, checkOut);
            return;
        }
        new Thread(() -> {
            boolean finished = false;
            try {
                String time = Utils.sdfDateTimeToSend.format(finishTime.getTime());
                MsgTypeResponse output = RequestWrapper.getTodayScheduledVisitJobStatus(FINISHED, is_base, booking_multi_id, booking_id,
                        time, gps.getLatitude(), gps.getLongitude(), new JSONArray(), "", null, 1, "", note);
                // The request counts as done only with a non-null response of success type that
                // carries a booking.
                finished = output != null && output.getType() == Utils.MessageType.success && output.getBooking() != null;
                if (finished) {
                    Booking.saveBookings(output.getBooking().getResult());
                    // The check-out is saved locally either way; is_synced is 1 only if posting it
                    // succeeded.
                    checkOut.setIs_synced(RequestWrapper.postCheckOut(checkOut, time) ? 1 : 0);
                    checkOut.save();
                    // Compared with the booking loaded in onCreate; a status change is sent only
                    // when the chosen status differs from it.
                    if (!Status.equalsIgnoreCase(booking.getStatus())) {
                        FormBody.Builder form = new FormBody.Builder().add("booking_id", "" + booking_id)
                                .add("bookingStatus", BookingStatus.getStatusID(Status)).add("why", Utils.fixRequestObjects(note));
                        SaveBookingOFResponse changed = RequestWrapper.sendBookingStatus(form);
                        // A failed status change does not turn the save into a failure; the
                        // bookings are stored only when a result came back.
                        if (changed != null && changed.getResult() != null) {
                            Booking.saveBookings(changed.getResult().getBookings());
                        }
                    }
                    if (nextVisit) {
                        // finished is cleared around addNextVisit, so if it throws the catch
                        // leaves it false and the failure message shows, even though the job
                        // status was already sent.
                        finished = false;
                        addNextVisit();
                        finished = true;
                    }
                }
            } catch (Exception e) {
                // Any exception ends the attempt with finished at whatever value it held, which is
                // false unless everything before it succeeded.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Copied into a final local so the UI-thread lambda can capture it.
            final boolean done = finished;
            runOnUiThread(() -> {
                if (done) {
                    finishFinishJobProcess();
                } else {
                    // On failure the button comes back and isSaving is cleared, so the user can
                    // try again.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);
                    MsgWrapper.MsgWrongFromServer();
                }
            });
        }).start();
    }

    /** The next visit as AddNextScheduleVisitDialog sends one: a new visit of the booking's service. */
    private void addNextVisit() {
        // These are the times already checked in done: the start is tomorrow or later and the end
        // is after the start.
        Calendar start = finishTimeFragment.saveNewStartTime();
        Calendar end = finishTimeFragment.saveNewEndTime();
        FormBody.Builder body = new FormBody.Builder();
        body.add("booking_id", booking_id + "");
        body.add("start_date", Utils.sdfDateToSend.format(start.getTime()));
        body.add("start_time", Utils.sdfTimeSecToSend.format(start.getTime()));
        body.add("end_date", Utils.sdfDateToSend.format(end.getTime()));
        body.add("end_time", Utils.sdfTimeSecToSend.format(end.getTime()));
        body.add("timezone", booking.getTimezone() != null ? booking.getTimezone() : "");
        body.add("service_id", visit.getService_id() + "");
        // The new visit is sent as not the base visit.
        body.add("is_base", "0");
        AddEditScheduledVisitResponse response = RequestWrapper.editScheduledVisit(body);
        if (response != null && response.getType() == Utils.MessageType.success && response.getBooking() != null) {
            Booking.saveBookings(response.getBooking().getBookings());
        } else {
            // Thrown so that save's catch turns the whole attempt into a failure.
            throw new IllegalStateException("next visit not saved");
        }
    }

    /** The visit finished here, its status, check-out and booking queued for the offline replay. */
    private void finishOffline(Calendar finishTime, String note, GPSTracker gps, BookingAttendancee checkOut) {
        // The finished status is queued with is_synced-style flag 1 for the offline replay, with
        // the same time and position as the online request.
        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(FINISHED, is_base, booking_multi_id, booking_id,
                finishTime.getTime(), gps.getLatitude(), gps.getLongitude(), null, null, 1);
        // Marked unsynced so the check-out is posted later.
        checkOut.setIs_synced(0);
        checkOut.save();
        visit.setScheduled_visit_job_status(FINISHED);
        visit.setJob_status_time(finishTime.getTime());
        visit.setJob_finish_time(finishTime.getTime());
        visit.setIs_visited(1);
        BookingMultipleDays.createOrupdateDate(visit);
        // For the base visit the booking itself also carries the job status and times.
        if (is_base) {
            booking.setScheduled_visit_job_status(FINISHED);
            booking.setJob_status_time(finishTime.getTime());
            booking.setJob_finish_time(finishTime.getTime());
            booking.setIs_visited(1);
        }
        // change_status marks the new status and its reason for sending later.
        if (!Status.equalsIgnoreCase(booking.getStatus())) {
            booking.setStatus(Status);
            booking.setWhy(note);
            booking.setChange_status(true);
        }
        // Everything here runs on the UI thread with local writes only, then the screen closes as
        // on success.
        booking.updateBooking();
        finishFinishJobProcess();
    }

    private void finishFinishJobProcess() {
        isSaving = false;
        MsgWrapper.dismissRingProgress(pb_done, tv_done);
        // Stops the finish-job alarm and its notification for this booking.
        FinishJobAlarmReceiver.stopAlarmAndNotification(this, booking_id);
        // The caller receives RESULT_OK with the booking id.
        setResult(Activity.RESULT_OK, new Intent().putExtra("booking_id", booking_id));
        finish();
    }
}
