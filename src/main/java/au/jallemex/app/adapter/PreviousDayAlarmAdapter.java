/*
 * Builds one page per upcoming visit for the previous-day alarm and records each visit's answer.
 * Attending runs confirmAttendance on a background thread, which either sends the status straight
 * away or, when offline, stores it locally and flags the booking as unsynced. The result is then
 * posted back to the UI thread. Not attending goes through TodayProcessNotAttendingDialog and
 * counts only when that dialog's onSuccess(int) callback fires. Both paths end in visitAnswered,
 * which collects answers in a shared set, stops the alarm once every visit is answered and
 * refreshes the dashboard.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages of the previous-day alarm: one coming visit each. "Attending" confirms it (job status 1;
 * offline it is queued like the other visit statuses), "Not attending" opens the not-attending
 * dialog. When the last visit is answered the alarm is stopped.
 */
public class PreviousDayAlarmAdapter extends PagerAdapter {
    /**
     * This value is sent as the job status, both online and in the offline record.
     */
    public static final int ATTENDANCE_CONFIRMED = 1;
    private final ContractorDashBoardNew contractorDashBoardNew;
    private final List<BookingMultipleDays> visits;
    /**
     * Kept across page destruction, so a page rebuilt for a visit that was already answered comes
     * back with its buttons disabled. Membership depends on BookingMultipleDays' equals and
     * hashCode.
     */
    private final Set<BookingMultipleDays> answered = new HashSet<>();

    public PreviousDayAlarmAdapter(ContractorDashBoardNew contractorDashBoardNew, List<BookingMultipleDays> visits) {
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.visits = visits;
    }

    @Override
    public int getCount() {
        return visits.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final BookingMultipleDays visit = visits.get(position);
        final Booking booking = visit.getBooking();
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.alarm_page, container, false);
        if (booking != null) {
            ((TextView) view.findViewById(R.id.tv_booking_num)).setText(booking.getBooking_num());
            if (booking.getCustomer() != null) {
                ((TextView) view.findViewById(R.id.tv_customer)).setText(booking.getCustomer().getName());
            }
            ((TextView) view.findViewById(R.id.tv_address)).setText(booking.getBooking_address());
        }
        if (visit.getDateStart() != null && visit.getDateEnd() != null) {
            ((TextView) view.findViewById(R.id.tv_date)).setText(Utils.getDateFormat(true).format(visit.getDateStart()) + " "
                    + Utils.getTimeFormat().format(visit.getDateStart()) + " - " + Utils.getTimeFormat().format(visit.getDateEnd()));
        }
        final TextView tv_yes = view.findViewById(R.id.tv_yes);
        final TextView tv_no = view.findViewById(R.id.tv_no);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        tv_yes.setText(R.string.attending);
        tv_no.setText(R.string.not_attending);
        // The buttons are disabled again here because each rebuilt page starts from a freshly
        // inflated layout.
        if (answered.contains(visit)) {
            tv_yes.setEnabled(false);
            tv_no.setEnabled(false);
        }
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no booking there is nothing to send, so the tap is ignored and both buttons
                // stay enabled.
                if (booking == null) {
                    return;
                }
                // Both buttons are disabled before the thread starts, so further taps cannot send
                // a second request while one is in flight.
                tv_yes.setEnabled(false);
                tv_no.setEnabled(false);
                pb_load.setVisibility(View.VISIBLE);
                confirmAttendance(booking, visit, tv_yes, tv_no, pb_load);
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only onSuccess(int) marks the visit as answered. The other two callbacks are
                    // empty, so cancelling or failing in the dialog leaves the page open to answer
                    // again.
                    DialogFragment dialog = TodayProcessNotAttendingDialog.getInstance(MainApplication.sLastActivity, visit, new GeneralCallback() {
                        @Override
                        public void onSuccess(int position) {
                            tv_yes.setEnabled(false);
                            tv_no.setEnabled(false);
                            // The position passed to the callback is not used; the visit is the
                            // one captured for this page.
                            visitAnswered(visit);
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    dialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * RequestWrapper returns its response directly and blocks until then, which is why this work
     * runs on its own thread and the views are only touched from the UI thread afterwards.
     */
    private void confirmAttendance(final Booking booking, final BookingMultipleDays visit, final TextView tv_yes, final TextView tv_no, final ProgressBar pb_load) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                Date now = Calendar.getInstance().getTime();
                try {
                    if (MainApplication.isConnected) {
                        // Only a response of type success counts. A null response, any other type
                        // or an exception leaves done false.
                        MsgTypeResponse response = RequestWrapper.getTodayScheduledVisitJobStatus(ATTENDANCE_CONFIRMED, visit.is_base(), visit.getId(), booking.getId(),
                                Utils.sdfDateTimeToSend.format(now), 0, 0, new JSONArray(), null, null, 1, "", "");
                        if (response != null && response.getType() == Utils.MessageType.success) {
                            if (response.getBooking() != null && response.getBooking().getResult() != null) {
                                // Bookings that come back with the success response are saved
                                // locally.
                                Booking.saveBookings(response.getBooking().getResult());
                            }
                            done = true;
                        }
                    } else {
                        // Offline, the status is stored with the current time as a Date, rather
                        // than the formatted string the online call sends, and the booking is then
                        // flagged as not synced.
                        BookingTodayScheduledVisitJobStatus.saveBookingTodayScheduledVisitJobStatus(ATTENDANCE_CONFIRMED, visit.is_base(), visit.getId(), booking.getId(), now, 0, 0, null, null, 1);
                        Booking.setIsSyncByBookingID(booking.getId(), false);
                        done = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Copied into a final variable so the UI-thread Runnable can read it.
                final boolean success = done;
                // With no last activity, nothing is posted back: the progress bar stays visible,
                // both buttons stay disabled and the visit is not counted as answered, even if the
                // status was sent.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_load.setVisibility(View.GONE);
                            if (success) {
                                tv_yes.setText(R.string.attendance_confirmed);
                                visitAnswered(visit);
                            } else {
                                // On failure, both buttons are enabled again so the worker can
                                // retry, and a server-error message is shown.
                                tv_yes.setEnabled(true);
                                tv_no.setEnabled(true);
                                MsgWrapper.MsgServerErrors();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread from both answer paths.
     */
    private void visitAnswered(BookingMultipleDays visit) {
        answered.add(visit);
        // The alarm stops only when the set holds as many visits as the list; with 3 visits, the
        // third distinct answer stops it. Answering the same visit again does not grow the set.
        if (answered.size() >= visits.size()) {
            // The booking id comes from the visit answered last, or is 0 when that visit has no
            // booking.
            int bookingId = visit.getBooking() != null ? visit.getBooking().getId() : 0;
            PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, true);
        }
        if (contractorDashBoardNew != null) {
            contractorDashBoardNew.refreshSelectedDate();
        }
    }
}
