package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddSuggestedAppointmentsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.models.TimeInterval;
import au.jallemex.app.receiver.StartJobAlarmReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of one booking ("bookingID"), the host of the booking-details fragments and dialogs.
 */
public class BookingDetailesActivityNew extends BaseActivity {

    public Booking booking;
    public ViewPager viewPager;
    public View ll_on_my_way;
    TextView tv_chat_badge;
    BookingDiscussionResponse discussionBooking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detailes_new);
        viewPager = findViewById(R.id.viewPager);
        ll_on_my_way = findViewById(R.id.ll_on_my_way);
        tv_chat_badge = findViewById(R.id.tv_chat_badge);
        ll_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLeaveNowDialog(true);
            }
        });
        booking = Booking.getByID(getIntent().getIntExtra("bookingID", 0));
        if (booking == null) {
            finish();
            return;
        }
        SharedPreferenceConstant.setSharedPreferenceLastBookingDetailsActivityNewBookingID(this, booking.getId());
        refreshBookingDetails();
    }

    /**
     * Reloads the booking; "on my way" shows while today has a visit of it not yet on its way.
     */
    public void refreshBookingDetails() {
        booking = Booking.getByID(booking.getId());
        BookingMultipleDays visit = getTodayVisit();
        ll_on_my_way.setVisibility(visit != null && visit.getScheduled_visit_job_status() < 2 ? View.VISIBLE : View.GONE);
    }

    private BookingMultipleDays getTodayVisit() {
        if (booking == null) {
            return null;
        }
        List<BookingMultipleDays> todayVisits = BookingMultipleDays.getTodayDatesWithAction(booking.getId());
        return todayVisits == null || todayVisits.isEmpty() ? null : todayVisits.get(0);
    }

    public void failedVisit(int bookingId) {
        StartJobAlarmReceiver.stopAlarmAndNotification(this, bookingId);
        refreshBookingDetails();
    }

    public void missedVisit(int bookingId) {
        StartJobAlarmReceiver.stopAlarmAndNotification(this, bookingId);
        refreshBookingDetails();
    }

    public void openLeaveNowDialog(boolean isGranted) {
        BookingMultipleDays visit = getTodayVisit();
        if (visit == null || isFinishing()) {
            return;
        }
        try {
            DialogFragment dialog = LeaveNowBookingDetailsDialog.getInstance(booking, visit, isGranted, refreshCallback());
            dialog.show(getSupportFragmentManager(), "LeaveNowBookingDetailsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The booking's status is updated through the finish-job status dialog of its last visit.
     */
    public void openChangeStatusBookingDetailsDialog() {
        List<BookingMultipleDays> visits = BookingMultipleDays.getVisitsByBookingAndContractorId(booking.getId());
        if (visits == null || visits.isEmpty() || isFinishing()) {
            return;
        }
        try {
            FinishJobStatusBookingDetailsDialog.getInstance(booking, visits.get(visits.size() - 1), true, false)
                    .show(getSupportFragmentManager(), "FinishJobStatusBookingDetailsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * isNew opens the dialog without the suggestions already made (by day).
     */
    public void openAddSuggestedAppointmentsDialog(boolean isNew, ArrayList<TimeInterval> suggestions) {
        ArrayList<TimeInterval> intervals = isNew || suggestions == null ? new ArrayList<TimeInterval>() : suggestions;
        AddSuggestedAppointmentsDialog.newInstance(booking, intervals, new AddSuggestedAppointmentsDialog.onSave() {
            @Override
            public void onSuccess(ArrayList<TimeInterval> suggesteAppointment) {
                refreshBookingDetails();
            }
        }).show(getSupportFragmentManager(), "AddSuggestedAppointmentsDialog");
    }

    public void setDiscussionBooking(BookingDiscussionResponse discussionBooking) {
        this.discussionBooking = discussionBooking;
    }

    /**
     * The number of discussion messages on the chat badge, hidden at 0.
     */
    public void setChatBadgeView(int count) {
        tv_chat_badge.setText(String.valueOf(count));
        tv_chat_badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private GeneralCallback refreshCallback() {
        return new GeneralCallback() {
            @Override
            public void onSuccess() {
                refreshOnUiThread();
            }

            @Override
            public void onSuccess(int position) {
                refreshOnUiThread();
            }

            @Override
            public void onFailed() {
            }
        };
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBookingDetails();
            }
        });
    }
}
