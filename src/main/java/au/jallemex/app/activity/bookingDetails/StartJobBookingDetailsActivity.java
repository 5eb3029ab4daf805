/*
 * Runs the start-job screen for one booking visit. It has a step for the estimated finish time and
 * an optional step for before photos and check-in questions, then a save that gives the visit job
 * status 4 and records a check-in. The intent extras pick the booking and visit, which are loaded
 * from the local database, and a worker thread loads the check-in questions before the fragments
 * are built. The Next and Done buttons move through the steps, and finishing runs the
 * location-permission check and then an online or an offline save path. When a visit exists, both
 * paths write the status, note and times locally, save a BookingAttendancee row, return RESULT_OK
 * with the booking id and close the screen. The isSaving flag is shared by the worker threads and
 * the back handlers so the user cannot leave while a save is running.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditScheduledVisitResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.QuestionForms;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.UpdateBookingQuestions;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.EstimateTimeBookingDetailsFragment;
import au.jallemex.app.models.ImageRequestObject;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.GPSTracker;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;

/**
 * Keeps the booking, the visit, the note, the chosen end time and the question lists in fields, so
 * that the results of both fragments and the later save steps, which run on several threads, all
 * read the same values.
 */
public class StartJobBookingDetailsActivity extends BaseActivity {

    RelativeLayout llBack;
    Toolbar my_toolbar;
    public TextView tvNext, tv_booking_num, tv_done;
    ProgressBar pb_save;
    public ProgressBar pb_done;
    TextView step_one, step_two;
    ViewGroup ll_steps, ll_root, rl_progress_bar;
    /**
     * Read from the is_base extra, false if absent, and passed with both ids to the visit lookup.
     */
    boolean is_base;

    /**
     * True while a save is running. The toolbar back arrow and onBackPressed show a please-wait
     * message instead of leaving while it is set. Several worker threads reset it to false as they
     * end.
     */
    boolean isSaving = false;
    /**
     * From the cancelable extra, default true. When false, leaving from the first step is refused
     * with an all-steps-required message, and a finished save also schedules the finish-job alarm.
     */
    boolean cancelable = true;
    /**
     * Both default to -1 when the intent lacks them. booking_multi_id is also written to the
     * attendance row as its visit id.
     */
    int booking_multi_id, booking_id;
    private Booking booking;
    private BookingMultipleDays bookingMultipleDays;
    /**
     * Captured once in afterViews when the screen opens. The start time, status time and check-in
     * time sent later are therefore the moment the screen appeared, not the moment Done was
     * pressed.
     */
    private Date job_start_time;
    /**
     * Copied from the estimate fragment when Next is pressed, and written back into it when the
     * user returns from step two. It is saved as the visit's and the booking's extra comments.
     */
    private String note = "";
    /**
     * Set when the estimate fragment's changed-time row is visible at Next. The save then moves
     * the visit's end to calendar's time (and the booking's end for a base visit), and the new
     * time is sent to the server before the check-in.
     */
    boolean endTimeChanged = false;

    /**
     * Starts as the current time and is replaced by the end time returned from the estimate
     * fragment. Its time is the estimated finish passed to both save paths.
     */
    Calendar calendar = Calendar.getInstance();
    private EstimateTimeBookingDetailsFragment estimateTimeFragment;
    private BeforePhotoBookingDetailsFragment beforePhotoFragment;
    /**
     * The two values that isEstimate can hold. 1 is the estimate step and 2 is the photo and
     * question step. They choose what Next and back do.
     */
    final int ESTIMATE_TIME_FRAGMENT = 1;
    final int UPLOAD_PHOTO_FRAGMENT = 2;
    private int isEstimate = ESTIMATE_TIME_FRAGMENT;
    /**
     * Check-in questions matching the booking status and the visit's service, filled on the loader
     * thread. A non-empty list, or the user's check-in photo flag, adds the second step.
     */
    public ArrayList<UpdateBookingQuestions> questions = new ArrayList<UpdateBookingQuestions>();
    /**
     * Existing answers keyed by question id, so a later answer for the same question replaces an
     * earlier one. updateBookingAnswerList is rebuilt from these values after every insert.
     */
    public HashMap<Integer, UpdateBookingAnswer> updateBookingAnswerHashMap = new HashMap<>();
    public List<UpdateBookingAnswer> updateBookingAnswerList = new ArrayList<>();
    /**
     * Ids, as strings, of questions flagged mandatory or requiring photos. On step two, Next only
     * completes the job when both lists are empty, and otherwise shows the required-fields
     * message.
     */
    public ArrayList<String> mandatoryQuestions = new ArrayList<>(), requirePhotos = new ArrayList<>();
    public String Status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_job);
        llBack = findViewById(R.id.ll_back);
        tvNext = findViewById(R.id.tv_next);
        my_toolbar = findViewById(R.id.my_toolbar);
        pb_save = findViewById(R.id.pb_save);
        step_one = findViewById(R.id.step_one);
        step_two = findViewById(R.id.step_two);
        ll_steps = findViewById(R.id.fragment_job_start_before_photo_ll_steps);
        ll_root = findViewById(R.id.ll_root);
        rl_progress_bar = findViewById(R.id.rl_progress_bar);
        tv_done = findViewById(R.id.tv_done);
        pb_done = findViewById(R.id.pb_done);
        tv_booking_num = findViewById(R.id.tv_booking_num);
        setSupportActionBar(my_toolbar);
        // afterInject must run first. afterViews reads booking for the status color and number,
        // and starts the question loader, which depends on both booking and the visit.
        afterInject();
        afterViews();
    }

    public void afterInject() {
        if (getIntent() != null) {
            try {
                // Missing extras fall back to -1 for the ids, false for is_base and true for
                // cancelable.
                booking_id = getIntent().getIntExtra("booking_id", -1);
                booking_multi_id = getIntent().getIntExtra("booking_multi_id", -1);
                is_base = getIntent().getBooleanExtra("is_base", false);
                cancelable = getIntent().getBooleanExtra("cancelable", true);
                this.booking = Booking.getByID(booking_id);
                if (this.booking != null) {
                    // The visit is looked up only when the booking exists, using the visit id, the
                    // base flag and the booking id together.
                    this.bookingMultipleDays = BookingMultipleDays.getByID(booking_multi_id, is_base, booking_id);
                }

                // finish() only schedules closing the activity. onCreate still goes on into
                // afterViews, so the code there treats a missing booking as an empty status and
                // number, and the loader finishes again.
                if (booking == null) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void afterViews() {
        // Taken before any step is shown. Every later save reuses this single value as the job
        // start time.
        job_start_time = Calendar.getInstance().getTime();
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save in progress wins over every other rule. Otherwise a non-cancelable screen
                // refuses to close, and a cancelable one asks for confirmation first.
                if (isSaving) {
                    Snackbar.make(my_toolbar, getString(R.string.please_wait),
                            Snackbar.LENGTH_LONG).show();
                } else {
                    if (!cancelable) {
                        Snackbar.make(my_toolbar, getString(R.string.all_steps_required),
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        confirmExit();
                    }
                }
            }
        });
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Step one: store the note and end time from the estimate fragment, then
                    // either move to step two or, when there is nothing to ask, start the save
                    // straight away.
                    if (isEstimate == ESTIMATE_TIME_FRAGMENT) {
                        // Reset on every Next, so the flag only reflects the fragment's state at
                        // the last press.
                        endTimeChanged = false;
                        if (estimateTimeFragment != null) {
                            note = estimateTimeFragment.saveNote();
                            calendar = estimateTimeFragment.saveEndTime();
                            if (estimateTimeFragment.ll_changed_time != null && estimateTimeFragment.ll_changed_time.getVisibility() == View.VISIBLE) {
                                endTimeChanged = true;
                            }
                        }
                        // Same condition that prepareFragment uses to build beforePhotoFragment,
                        // so step two is only opened when that fragment exists.
                        if (MainApplication.getLoginUser().isUpload_photos_check_in()
                                || !questions.isEmpty()) {
                            openBeforePhotoFragment();
                            selectSteps(step_two);
                        } else {
                            doneProcess();
                        }
                    } else if (isEstimate == UPLOAD_PHOTO_FRAGMENT) {
                        // Photos are mandatory only when the user has both the check-in photo flag
                        // and its type flag. The check reads the before-photo fragment's static
                        // image list.
                        if (MainApplication.getLoginUser() != null &&
                                MainApplication.getLoginUser().isUpload_photos_check_in()
                                && MainApplication.getLoginUser().isType_upload_photos_check_in()
                                && isImageEmpty(BeforePhotoBookingDetailsFragment.imgList)) {
                            Snackbar.make(v, getResources().getString(R.string.photo_add_mandatory), Snackbar.LENGTH_LONG).show();
                        } else if (beforePhotoFragment.isImages()) {
                            if (mandatoryQuestions.isEmpty() && requirePhotos.isEmpty()) {
                                doneProcess();
                            } else {
                                // Redraws the question list before the required-fields message, so
                                // the fragment's question view is brought up to date.
                                if (beforePhotoFragment != null
                                        && beforePhotoFragment.updateBookingQuestionsAdapter != null) {
                                    beforePhotoFragment.updateBookingQuestionsAdapter.notifyDataSetChanged();
                                }
                                Snackbar.make(v, getResources().getString(R.string.required_fields), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done runs the same handler as Next, so both buttons follow one set of step
                // rules.
                tvNext.performClick();
            }
        });
        try {
            // The status color colors the toolbar, the Done button and its progress ring. A
            // missing booking gives an empty status string for the color lookup.
            String booking_status = booking != null ? booking.getStatus() : "";
            int color = AllowedBookingStatus.getColorByStatus(booking_status);
            my_toolbar.setBackgroundColor(color);
            setColors(color);

            // The status bar gets a color that Utils derives from the toolbar color. The
            // translucent flag is cleared and system-bar background drawing is turned on, which
            // setStatusBarColor needs in order to take effect.
            int with_stroke_color = Utils.changeStatusBarColor(color);
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(with_stroke_color);

            tv_booking_num.setText(booking != null ? booking.getBooking_num() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must run last, because it builds the fragments only after the questions are loaded, so
        // both fragments see the final question list.
        prepareQuestionFormsAndFragment();
    }

    /**
     * Builds the step fragments once questions are known, then shows step one.
     */
    private void prepareFragment() {
        try {
            // Without a visit no estimate fragment is built. replaceFragment ignores null, so step
            // one then shows an empty frame.
            if (bookingMultipleDays != null) {
                estimateTimeFragment = new EstimateTimeBookingDetailsFragment();
                Bundle args = new Bundle();
                args.putInt("booking_id", booking.getId());
                args.putInt("booking_multi_id", bookingMultipleDays.getId());
                args.putBoolean("is_base", bookingMultipleDays.is_base());
                estimateTimeFragment.setArguments(args);
            }
            // The photo and question fragment is only built when a second step exists, using the
            // same test as the Next handler and openEstimateTimeFragment.
            if(MainApplication.getLoginUser().isUpload_photos_check_in() ||
                    !questions.isEmpty()) {
                beforePhotoFragment = new BeforePhotoBookingDetailsFragment();
                Bundle args = new Bundle();
                args.putInt("booking_id", booking.getId());
                args.putString("status", booking.getStatus());
                args.putBoolean("is_before", true);
                // The service id is 0 when there is no visit.
                args.putInt("service_id", bookingMultipleDays != null ? 
                        bookingMultipleDays.getService_id() : 0);
                beforePhotoFragment.setArguments(args);
            }
            openEstimateTimeFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables both step labels and then enables only the given one, so exactly one label shows as
     * current.
     */
    private void selectSteps(TextView step) {
        try {
            step_one.setEnabled(false);
            step_two.setEnabled(false);
            step.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads questions and existing answers off the UI thread, then goes back to the UI thread to
     * show the content and build the fragments.
     */
    public void prepareQuestionFormsAndFragment() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Hides the content and the progress container before the database
                                // reads start.
                                ll_root.setVisibility(View.GONE);
                                rl_progress_bar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    if (booking != null) {
                        // The service filter holds at most the visit's own service id, and is
                        // empty when there is no visit.
                        ArrayList<Integer> currentServiceIds = new ArrayList<>();
                        if (bookingMultipleDays != null) {
                            currentServiceIds.add(bookingMultipleDays.getService_id());
                        }
                        // Filtered by the "Check in" form type and the booking's status.
                        questions = new ArrayList<>(QuestionForms.getFilteredQuestions("Check in",
                                booking.getStatus(), currentServiceIds));
                        if (booking != null && booking.getUpdateBookingAnswers() != null
                                && !booking.getUpdateBookingAnswers().isEmpty()) {
                            for (UpdateBookingAnswer updateBookingAnswer : booking.getUpdateBookingAnswers()) {
                                if (updateBookingAnswer != null) {
                                    // Copies answer_text into the answers field. A text that
                                    // starts with http is also stored as the signature URL.
                                    updateBookingAnswer.setAnswers(updateBookingAnswer.getAnswer_text());
                                    if (updateBookingAnswer.getAnswer_text() != null && updateBookingAnswer.getAnswer_text().startsWith("http")) {
                                        updateBookingAnswer.setSignature_url(updateBookingAnswer.getAnswer_text());
                                    }
                                    // Example: if two answers for question 12 arrive, the map
                                    // keeps the second one, and the list rebuilt after each put
                                    // holds a single entry for 12.
                                    updateBookingAnswerHashMap.put(updateBookingAnswer.getQuestion_id(), updateBookingAnswer);
                                    updateBookingAnswerList.clear();
                                    updateBookingAnswerList.addAll(updateBookingAnswerHashMap.values());
                                }
                            }
                        }
                        // Recomputed after questions is replaced, so the mandatory and photo lists
                        // match the loaded questions.
                        checkMandatoryQuestionsAndRequirePhotos();
                        // Back on the UI thread: show the content and build the fragments.
                        // prepareFragment opens step one.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ll_root.setVisibility(View.VISIBLE);
                                    rl_progress_bar.setVisibility(View.GONE);
                                    prepareFragment();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * True for an empty list. The list itself must not be null.
     */
    private boolean isImageEmpty(ArrayList<ImageRequestObject> images){
        return !(images.size() > 0);
    }


    /**
     * Rebuilds both id lists from scratch. Example: questions 3 (mandatory), 4 (requires photos)
     * and 5 (both) give mandatory ["3","5"] and photos ["4","5"].
     */
    private void checkMandatoryQuestionsAndRequirePhotos() {
        try {
            mandatoryQuestions.clear();
            requirePhotos.clear();
            if (questions != null && !questions.isEmpty()) {
                for (int i = 0; i < questions.size(); i++) {
                    UpdateBookingQuestions question = questions.get(i);
                    if (question.getMandatory()) {
                        mandatoryQuestions.add("" + question.getId());
                    }
                    if (question.getRequire_photos()) {
                        requirePhotos.add("" + question.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the start locally. isOffline is true when there is no connection, and false when this
     * runs as the fallback from a failed online call.
     */
    private void changeVisitOffline(final GPSTracker gps, final Date estimateTimeToFinish, final boolean isOffline) {
        isSaving = true;
        // Starts the location tracking service from the app's last activity if it is not already
        // running.
        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
            MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tvNext);
                    MsgWrapper.showRingProgress(pb_done, tv_done);
                    if (bookingMultipleDays != null) {
                        isSaving = false;
                        // For a base visit, both the booking row and the visit get status 4 with
                        // the start time. For any other visit, only the visit does.
                        if (bookingMultipleDays.is_base()) {
                            Booking.updateTodayScheduledVisitJobStatus(4, booking_id, job_start_time);
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(4,
                                    bookingMultipleDays.getId(), job_start_time, booking_id, bookingMultipleDays.is_base());
                        } else {
                            BookingMultipleDays.updateTodayScheduledVisitJobStatus(4,
                                    bookingMultipleDays.getId(), job_start_time, booking_id, bookingMultipleDays.is_base());
                        }
                        // With no connection, a status record flagged 1 is stored with the GPS
                        // position and estimated finish, and the fragment keeps answers locally.
                        // As the online fallback, question photos are uploaded instead.
                        if (isOffline) {
                            BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(4,
                                    bookingMultipleDays.is_base(), bookingMultipleDays.getId(),
                                    booking_id, job_start_time, gps.getLatitude(), gps.getLongitude(),
                                    estimateTimeToFinish, null, 1);

                            if (beforePhotoFragment != null) {
                                beforePhotoFragment.saveAnswerOffline();
                            }
                        } else {
                            sendQuestionImages();
                        }
                        // Writes the note, times and position into the visit and booking and
                        // persists them.
                        saveNote(job_start_time, estimateTimeToFinish, gps);

                    } else {
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvNext);
                        MsgWrapper.dismissRingProgress(pb_done, tv_done);

                        MsgWrapper.showSnackBar(my_toolbar,
                                getString(R.string.please_try_again_later));
                    }
                    // Runs after either branch, so the spinners on both buttons are cleared
                    // whatever happened.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvNext);
                    MsgWrapper.dismissRingProgress(pb_done, tv_done);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // checkInVisit runs at once on the calling thread, alongside the worker started above, not
        // after it. From the online fallback, that calling thread is the online worker.
        checkInVisit(gps);
    }

    /**
     * Sends the start to the server first. Only a success response writes the status locally
     * through this path, and a failure or no response falls back to changeVisitOffline.
     */
    private void changeVisitOnline(final GPSTracker gps, final Date estimateTimeToFinish) {
        isSaving = true;
        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
            MainApplication.sLastActivity.startService(new Intent(MainApplication.sLastActivity, TrackingServiceNew.class));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tvNext);
                    MsgWrapper.showRingProgress(pb_done, tv_done);
                    if (bookingMultipleDays != null) {
                        // Answers come from the before-photo fragment. Without that fragment an
                        // empty array is sent.
                        JSONArray answers = new JSONArray();
                        if(beforePhotoFragment != null) answers = beforePhotoFragment.sendAnswerOnline();
                        // Times are first formatted with the default send format and an empty
                        // timezone.
                        String job_status_time = Utils.sdfDateTimeToSend.format(job_start_time);
                        String estimateTimeToFinishS = Utils.sdfDateTimeToSend.format(
                                estimateTimeToFinish);
                        Log.i("mmmm", "getTodayScheduledVisitJobStatus: job_status_time " + job_status_time
                                + "\nconverted estimateTimeToFinishS " + estimateTimeToFinishS);
                        String timezone = "";
                        // For a virtual business, both times are formatted again in the booking's
                        // own timezone, and that timezone name is sent with the request.
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            timezone = booking.getTimezone();
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                            job_status_time = Utils.sdfDateTimeToSendLocal.format(job_start_time);
                            estimateTimeToFinishS = Utils.sdfDateTimeToSendLocal.format(
                                    estimateTimeToFinish);
                            Log.i("mmmm", "getTodayScheduledVisitJobStatus:converted job_status_time " + job_status_time
                                    + "\nconverted estimateTimeToFinishS " + estimateTimeToFinishS);
                        }
                        // Requests job status 4 with the GPS position, answers and estimated
                        // finish, and blocks this worker thread until the server answers.
                        MsgTypeResponse output = RequestWrapper.getTodayScheduledVisitJobStatus(4,
                                bookingMultipleDays.is_base(), bookingMultipleDays.getId(),
                                booking_id, job_status_time, gps.getLatitude(),
                                gps.getLongitude(), answers, estimateTimeToFinishS,
                                null, 1, timezone, "");
                        if (output != null && output.getType() != null) {
                            switch (output.getType()) {
                                // Success: store status 4 locally as the offline path does,
                                // replace the stored answers with the server's, post saveNote and
                                // checkInVisit to the last activity's UI thread, and queue the
                                // question photos.
                                case success:
                                    isSaving = false;
                                    if (bookingMultipleDays.is_base()) {
                                        Booking.updateTodayScheduledVisitJobStatus(4, booking_id, job_start_time);
                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(4,
                                                bookingMultipleDays.getId(), job_start_time, booking_id, bookingMultipleDays.is_base());
                                    } else {
                                        BookingMultipleDays.updateTodayScheduledVisitJobStatus(4,
                                                bookingMultipleDays.getId(), job_start_time, booking_id, bookingMultipleDays.is_base());

                                    }
                                    saveAnswer(output);
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveNote(job_start_time, estimateTimeToFinish, gps);
                                                checkInVisit(gps);
                                            }
                                        });
                                    }
                                    sendQuestionImages();
                                    break;
                                // Server error: save locally with isOffline false, so the status
                                // is kept locally and photos are still uploaded, then show
                                // try-again. That call also records the check-in.
                                case error:
                                    changeVisitOffline(gps, calendar.getTime(), false);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvNext);
                                    MsgWrapper.dismissRingProgress(pb_done, tv_done);

                                    MsgWrapper.showSnackBar(my_toolbar,
                                            getString(R.string.please_try_again_later));
                                    break;
                            }
                        } else {
                            // No response or no type: the same local fallback, without a message.
                            changeVisitOffline(gps, calendar.getTime(), false);
                            isSaving = false;
                            MsgWrapper.dismissRingProgress(pb_save, tvNext);
                            MsgWrapper.dismissRingProgress(pb_done, tv_done);

                        }
                    } else {
                        // No visit: nothing is saved, and the user is asked to try later.
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvNext);
                        MsgWrapper.dismissRingProgress(pb_done, tv_done);

                        MsgWrapper.showSnackBar(my_toolbar,
                                getString(R.string.please_try_again_later));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Turns every answer attachment into one upload entry tagged with the booking and question id.
     * Example: question 7 with two attachments and question 9 with one give three entries.
     */
    private void sendQuestionImages() {
        try {
            if (questions != null && !questions.isEmpty()) {
                ArrayList<ImageRequestObjectBookingDetails> imgList = new ArrayList<>();
                for (int i = 0; i < questions.size(); i++) {
                    UpdateBookingQuestions question = questions.get(i);
                    if (question != null && question.getAnswer_attachment() != null &&
                            !question.getAnswer_attachment().isEmpty()) {
                        for (int j = 0; j < question.getAnswer_attachment().size(); j++) {
                            ImageRequestObjectBookingDetails imageRequestObject = new ImageRequestObjectBookingDetails();
                            imageRequestObject.setBookingId(String.valueOf(booking_id));
                            imageRequestObject.setQuestion_id(String.valueOf(question.getId()));
                            // Uploads the compressed file of each attachment, not the raw image.
                            imageRequestObject.setImageFile(question.getAnswer_attachment().get(j).
                                    getCompressed_file());
                            imgList.add(imageRequestObject);
                        }
                    }
                }

                // The upload service starts only when there is at least one image. The booking id
                // is read back from the first entry, and every entry carries the same id.
                if (!imgList.isEmpty()) {
                    Intent intent = new Intent(StartJobBookingDetailsActivity.this, UploadImageService.class);
                    intent.putExtra("imgList", imgList);
                    intent.putExtra("bookingID", Utils.ParseInteger(imgList.get(0).getBookingId()));
                    intent.putExtra("UploadImageLocation", 10);
                    // ContextCompat starts it as a foreground service on API 26 and later, and as
                    // a plain service before that.
                    ContextCompat.startForegroundService(MainApplication.sLastActivity, intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces this booking's stored answers with the ones in the server response. Deletion
     * happens whenever that collection is non-null, so an empty collection leaves the booking with
     * no stored answers. Each answer is linked to the booking before it is saved.
     */
    private void saveAnswer(MsgTypeResponse output) {
        try {
            if (output.getBooking() != null
                    && output.getBooking().getResult() != null
                    && !output.getBooking().getResult().isEmpty()
                    && output.getBooking().getResult().get(0).getUpdateBookingAnswers() != null) {
                UpdateBookingAnswer.delete(booking_id);
                Collection<UpdateBookingAnswer> priceBreakdowns = output.getBooking().getResult().get(0).getUpdateBookingAnswers();
                if (priceBreakdowns != null && priceBreakdowns.size() > 0) {
                    for (UpdateBookingAnswer priceBreakdown : priceBreakdowns) {
                        priceBreakdown.setBooking(booking);
                        priceBreakdown.save();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows step one. Also used when going back from step two.
     */
    public void openEstimateTimeFragment() {
        try {
            isEstimate = ESTIMATE_TIME_FRAGMENT;
            selectSteps(step_one);
            // Single-step case: both buttons read Done and the step indicator is hidden. Otherwise
            // they read Next and the indicator shows.
            if (!MainApplication.getLoginUser().isUpload_photos_check_in()
                    && questions.isEmpty()) {
                tvNext.setText(getString(R.string.done));
                tv_done.setText(getString(R.string.done));
                ll_steps.setVisibility(View.GONE);
            } else {
                tvNext.setText(getString(R.string.next));
                tv_done.setText(getString(R.string.next));
                ll_steps.setVisibility(View.VISIBLE);
            }
            replaceFragment(estimateTimeFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Step two is always the last step, so both buttons read Done.
     */
    public void openBeforePhotoFragment() {
        try {
            isEstimate = UPLOAD_PHOTO_FRAGMENT;
            tvNext.setText(getString(R.string.done));
            tv_done.setText(getString(R.string.done));
            replaceFragment(beforePhotoFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the fragment's class name as both the tag and the back-stack name. If the fragment is
     * already on the back stack, it pops back to it. Otherwise it replaces the frame's content and
     * pushes a new entry.
     */
    public void replaceFragment(Fragment mFragment) {
        if (mFragment != null) {
            try {
                String backStateName = mFragment.getClass().getName();
                FragmentManager manager = getSupportFragmentManager();
                // Flag 0 pops the entries above the named one but keeps that entry, and returns
                // true when the name was found.
                boolean fragmentPopped = manager.popBackStackImmediate(
                        backStateName, 0);

                // Adds only when neither the back stack nor the fragment manager knows the tag, so
                // returning to a step shows the instance already there.
                if (!fragmentPopped && manager.findFragmentByTag(backStateName) == null) {
                    FragmentTransaction ft = manager.beginTransaction();
                    ft.replace(R.id.frame_start_job, mFragment, backStateName);
                    ft.addToBackStack(backStateName);
                    // commitAllowingStateLoss lets this run even after the activity's state has
                    // been saved, for example from the loader's UI post. The transaction is then
                    // not kept if the state is restored.
                    ft.commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * super is never called. System back follows the toolbar arrow's rules on step one, and on
     * step two returns to step one with the saved note restored.
     */
    @Override
    public void onBackPressed() {
        try {
            if (isSaving) {
                Snackbar.make(my_toolbar, getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            } else {
                switch (isEstimate) {
                    case ESTIMATE_TIME_FRAGMENT:
                        if (!cancelable) {
                            Snackbar.make(my_toolbar, getString(R.string.all_steps_required), Snackbar.LENGTH_LONG).show();
                        } else {
                            confirmExit();
                        }
                        break;
                    case UPLOAD_PHOTO_FRAGMENT:
                        // Without an estimate fragment, back on step two does nothing.
                        if (estimateTimeFragment != null) {
                            estimateTimeFragment.setNote(note);
                            openEstimateTimeFragment();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before leaving. Only Yes closes the screen, and Cancel just dismisses the dialog.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartJobBookingDetailsActivity.this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit));
        builder.setPositiveButton(
                getString(R.string.yes).toUpperCase(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The before-photo fragment's URL list is static, so it is cleared here to
                        // keep it from carrying over to the next time the screen is opened.
                        BeforePhotoBookingDetailsFragment.mUrls.clear();
                        finish();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_label).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Below API 23 the location permission is granted at install, so the save goes ahead. On newer
     * versions a missing permission starts a request, and onRequestPermissionsResult continues the
     * save when it is granted.
     */
    public void doneProcess() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!CheckAndRequestPermission.hasLocationPermission()) {
                    CheckAndRequestPermission.requestLocationPermission(StartJobBookingDetailsActivity.this);
                } else {
                    saveStartJobProcess();
                }
            } else {
                saveStartJobProcess();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the note, times, status 4 and GPS position into the visit (and for a base visit into
     * the booking too), then persists the booking.
     */
    private void saveNote(Date job_start_time, Date estimateTimeToFinish, GPSTracker gps) {
        try {
            // Non-base visit: only the visit row is updated.
            if (bookingMultipleDays != null && !bookingMultipleDays.is_base()) {
                bookingMultipleDays.setJob_start_time(job_start_time);
                bookingMultipleDays.setJob_finish_time(estimateTimeToFinish);
                bookingMultipleDays.setExtra_comments(note);
                bookingMultipleDays.setJob_status_time(job_start_time);
                bookingMultipleDays.setScheduled_visit_job_status(4);
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                if (endTimeChanged) {
                    bookingMultipleDays.setDateEnd(calendar.getTime());
                }
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else if (bookingMultipleDays != null && booking != null) {
                bookingMultipleDays.setScheduled_visit_job_status(4);
                bookingMultipleDays.setJob_start_time(job_start_time);
                bookingMultipleDays.setJob_finish_time(estimateTimeToFinish);
                bookingMultipleDays.setExtra_comments(note);
                bookingMultipleDays.setJob_status_time(job_start_time);
                bookingMultipleDays.setVisit_latitude(gps.getLatitude());
                bookingMultipleDays.setVisit_longitude(gps.getLongitude());
                if (endTimeChanged) {
                    bookingMultipleDays.setDateEnd(calendar.getTime());
                }
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                booking.setScheduled_visit_job_status(4);
                booking.setJob_start_time(job_start_time);
                booking.setJob_finish_time(estimateTimeToFinish);
                booking.setJob_status_time(job_start_time);
                if (endTimeChanged) {
                    booking.setBooking_end(calendar.getTime());
                }
                booking.setJob_extra_comments(note);
            }

            // When connected, the booking is saved through updateStartJob, otherwise through
            // updateBooking. This also runs for non-base visits, where the booking's fields were
            // not changed here.
            if (MainApplication.isConnected) {
                if(booking != null) {
                    booking.updateStartJob();
                }
            } else {
                if(booking != null) booking.updateBooking();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the new visit end to the server with notify_case extend_visit_time. It blocks on the
     * network and is called only from checkInVisit's worker thread.
     */
    private void changeBookingTime() {
        try {
            // The start comes from the visit's own start and the end from calendar's chosen time,
            // each split into a date string and a time string.
            String dateStart = Utils.sdfDateToSend.format(bookingMultipleDays.getDateStart());
            String timeStart = Utils.sdfTimeSecToSend.format(bookingMultipleDays.getDateStart());
            String dateEnd = Utils.sdfDateToSend.format(calendar.getTime());
            String timeEnd = Utils.sdfTimeSecToSend.format(calendar.getTime());
            Log.i("sssssssss", "addVisit: start_date " + dateStart + "      " + timeStart);
            Log.i("sssssssss", "addVisit: end_date " + dateEnd + "      " + timeEnd);
            // A virtual business formats all four strings again in the booking's timezone.
            if(booking.getBusiness_type() != null &&
                    booking.getBusiness_type() == Booking.BusinessType.virtual) {
                Utils.sdfDateToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                Utils.sdfTimeSecToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                dateStart = Utils.sdfDateToSendLocal.format(bookingMultipleDays.getDateStart());
                timeStart = Utils.sdfTimeSecToSendLocal.format(bookingMultipleDays.getDateStart());
                dateEnd = Utils.sdfDateToSendLocal.format(calendar.getTime());
                timeEnd = Utils.sdfTimeSecToSendLocal.format(calendar.getTime());
                Log.i("sssssssss", "addVisit:converted start_date " + dateStart + "      " + timeStart);
                Log.i("sssssssss", "addVisit:converted end_date " + dateEnd + "      " + timeEnd);
            }
            // break_down_ids is built from the visit's stored original visit ids string.
            final JSONArray visitId = BookingMultipleDays.getBreakDownIds(bookingMultipleDays.getOriginal_visit_ids_string());
            FormBody.Builder bodyRequest = new FormBody.Builder();
            bodyRequest.add("booking_id", "" + booking.getId());
            bodyRequest.add("start_date", dateStart);
            bodyRequest.add("start_time", timeStart);
            bodyRequest.add("end_date", dateEnd);
            bodyRequest.add("end_time", timeEnd);
            bodyRequest.add("timezone", booking.getTimezone());
            bodyRequest.add("is_visited", "" + bookingMultipleDays.getIs_visited());
            bodyRequest.add("service_id", "" + bookingMultipleDays.getService_id());
            bodyRequest.add("clone", "" + bookingMultipleDays.getClone());
            bodyRequest.add("break_down_ids", visitId.toString());
            bodyRequest.add("notify_case", "extend_visit_time");
            bodyRequest.add("extra_comments", Utils.fixRequestObjects("" + bookingMultipleDays.getExtra_comments()));
            // A base visit sends is_base 1 with no visit id. Any other visit sends 0 together with
            // its own id.
            if (bookingMultipleDays.is_base()) {
                bodyRequest.add("is_base", "1");
            } else {
                bodyRequest.add("is_base", "0");
                bodyRequest.add("visit_id", "" + bookingMultipleDays.getId());
            }
            final AddEditScheduledVisitResponse addEditScheduledVisitResponse = RequestWrapper.editScheduledVisit(bodyRequest);
            // A null or unauthorised response shows the generic server-error message. Otherwise
            // the result is handled on the last activity's UI thread.
            if (addEditScheduledVisitResponse != null && addEditScheduledVisitResponse.isAuthrezed()) {
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                switch (addEditScheduledVisitResponse.getType()) {
                                    case success:
                                        // Success moves the local visit's end to the new time and
                                        // saves any bookings the server returned.
                                        bookingMultipleDays.setDateEnd(calendar.getTime());
                                        if (addEditScheduledVisitResponse.getBooking() != null &&
                                                addEditScheduledVisitResponse.getBooking().getBookings() != null &&
                                                !addEditScheduledVisitResponse.getBooking().getBookings().isEmpty()) {
                                            Booking.saveBookings(addEditScheduledVisitResponse.getBooking().getBookings());
                                        }
                                        break;
                                    case error:
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error),
                                                "" + addEditScheduledVisitResponse.getMsg());
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                MsgWrapper.MsgServerErrors();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the actual save, reached from doneProcess, a granted permission result or
     * the GPS settings result.
     */
    private void saveStartJobProcess() {
        try {
            if (bookingMultipleDays != null) {
                final GPSTracker gps = new GPSTracker(StartJobBookingDetailsActivity.this);
                // With location services off, enablingGPS asks the user to turn them on, and
                // onActivityResult retries this method on success.
                if (SmartLocation.with(this).location().state().locationServicesEnabled()) {
                    if (MainApplication.isConnected) {
                        changeVisitOnline(gps, calendar.getTime());
                    } else {
                        // With no connection, a user whose role is subworker only gets a
                        // no-connection message and nothing is saved. Any other role saves offline
                        // with isOffline true.
                        if (MainApplication.getLoginUser() != null &&
                                MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                            MsgWrapper.MsgNoInternetConnection();
                        } else {
                            changeVisitOffline(gps, calendar.getTime(), true);
                        }
                    }
                } else {
                    gps.enablingGPS();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the check-in attendance row from the current GPS fix and the job start time, then
     * posts it (when connected) and finishes the flow.
     */
    private void checkInVisit(final GPSTracker gps){
        try {
            isSaving = false;
            final double latitude = gps.getLatitude();
            final double longitude = gps.getLongitude();
            // Distance between the current fix and the booking's stored coordinates.
            final double check_in_distance_ = BookingAttendancee.getDistance(latitude,
                    longitude, booking.getLat(), booking.getLon());
            final BookingAttendancee bAttendance = new BookingAttendancee();
            bAttendance.setBooking(booking.getId());
            bAttendance.setUser(MainApplication.getLoginUser().getUser_id());
            bAttendance.setCheck_in_distance(check_in_distance_);
            bAttendance.setCheck_in_lat(latitude);
            bAttendance.setCheck_in_lon(longitude);
            bAttendance.setNotes("");
            bAttendance.setCheckCase(BookingAttendancee.CHECK_IN);
            // Marked as a manual check-in with 0, tied to the visit's base flag and to
            // booking_multi_id.
            bAttendance.setIs_auto_checkin_checkout(0);
            bAttendance.setIs_base(bookingMultipleDays.is_base());
            bAttendance.setVisit_id(booking_multi_id);
            bAttendance.setCheck_in_time(job_start_time);
            if (MainApplication.isConnected) {
                // Marked synced only once the server has answered postCheckIn.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The new end time is sent before the check-in, on the same worker thread,
                        // so the two calls run one after the other.
                        if (endTimeChanged) {
                            changeBookingTime();
                        }
                        // Same formatting rule as the status call: default send format, then the
                        // booking's timezone for a virtual business.
                        String check_in_time = Utils.sdfDateTimeToSend.format(job_start_time);
                        Log.i("mmmm", "check_in_time " + check_in_time);
                        if(booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            Utils.sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                            check_in_time = Utils.sdfDateTimeToSendLocal.format(job_start_time);
                            Log.i("mmmm", "converted job_status_time " + check_in_time);
                        }
                        bAttendance.setIs_synced(RequestWrapper.postCheckIn(bAttendance, check_in_time) ? 1 : 0);
                        StartJobBookingDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Image saving in the before-photo fragment is posted to the
                                    // UI thread, while the finish step below continues on the
                                    // worker thread.
                                    if(beforePhotoFragment != null) beforePhotoFragment.saveImages();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        finishStartJobProcess(bAttendance);
                    }
                }).start();
            } else {
                // Offline: the row is saved unsynced and the flow finishes on the calling thread.
                bAttendance.setIs_synced(0);
                finishStartJobProcess(bAttendance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the attendance row, returns the booking id as RESULT_OK, stops the start-job alarm,
     * and for a non-cancelable screen schedules the finish-job alarm before closing.
     */
    private void finishStartJobProcess(BookingAttendancee bAttendance){
        try {
            bAttendance.save();
            final Intent intent = new Intent();
            intent.putExtra("booking_id", booking_id);


            // When this activity is embedded in a parent, the result is set on the parent instead.
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                getParent().setResult(Activity.RESULT_OK, intent);
            }
            StartJobAlarmReceiver.stopAlarmAndNotification(StartJobBookingDetailsActivity.this,
                    booking.getId());
            // The finish-job alarm for this booking and visit is set only when the screen was
            // opened as non-cancelable.
            if (!cancelable) {
                final FinishJobAlarmReceiver finishJobAlarmReceiver = new FinishJobAlarmReceiver();
                finishJobAlarmReceiver.setAlarm(MainApplication.getContext(), true, 0,
                        booking_id, bookingMultipleDays);
                ContractorDashBoardNew.prepareFinishJobAlarm();
            }
            Log.i("StartJobBookingDetails", "start job details ended ");
            finish();
            // finish() does not return early, so the flag and spinners are still reset after it.
            isSaving = false;
            MsgWrapper.dismissRingProgress(pb_save, tvNext);
            MsgWrapper.dismissRingProgress(pb_done, tv_done);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Done text turns white, and both the button and its progress ring take the status color as
     * background.
     */
    private void setColors(int default_color) {
        try {
            if (tv_done != null) {
                tv_done.setTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.white));
                tv_done.setBackground(Utils.setBackgroundColor(default_color));
            }
            if (pb_done != null) {
                pb_done.setBackground(Utils.setBackgroundColor(default_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ENABLE_GPS is the settings result from gps.enablingGPS(). A successful return retries the
        // save.
        if (requestCode == GPSTracker.REQUEST_ENABLE_GPS && resultCode == Activity.RESULT_OK) {
            saveStartJobProcess();
        } else if (resultCode == 999 || (resultCode == Activity.RESULT_OK &&
                data != null && data.getBooleanExtra("fromMultiselect", false))) {
            beforePhotoFragment.onActivityResult(368, Activity.RESULT_OK, data);
        } else {
            // Other results are forwarded by request code: 200 as 368 and 6666 as itself, both
            // with RESULT_OK whatever the real result code was. Any other code is dropped.
            switch (requestCode) {
                case 200:
                    beforePhotoFragment.onActivityResult(368, Activity.RESULT_OK, data);
                    break;
                case 6666:
                    beforePhotoFragment.onActivityResult(6666, Activity.RESULT_OK, data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request 3: when the first result is granted, the save resumes and the tracking
            // service is started if it is not running.
            case 3:
                try {
                    if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        saveStartJobProcess();
                        if (!Utils.isMyServiceRunning(TrackingServiceNew.class)) {
                            startService(new Intent(this,
                                    TrackingServiceNew.class));
                        }
                    } else {
                        // Denied with never-ask-again selected: a dialog points the user to the
                        // settings to grant location access. A plain denial shows nothing.
                        boolean isNever = CheckAndRequestPermission.isNeverAskSelected(permissions, this);
                        if (isNever) {
                            CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_location_access_click_on_setting));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Request 8: if any permission was denied and never-ask-again is selected, the camera
            // and storage settings dialog is shown.
            case 8:
                try {
                    if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)
                            && CheckAndRequestPermission.isNeverAskSelected(permissions, MainApplication.sLastActivity)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(MainApplication.sLastActivity, CheckAndRequestPermission.getGrantMsgCameraAndStoragePermissions());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
