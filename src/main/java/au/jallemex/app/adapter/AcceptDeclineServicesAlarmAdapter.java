/*
 * Builds one pager page per pending booking, where accept runs on a worker thread and decline goes
 * through the reasons dialog. Both read the booking's pending visits from the local table; online
 * they go to the server, offline markOffline sets each visit's new status with its offline flag
 * and marks the booking unsynced. Pages are added to the container on creation and removed on
 * destroy. onFinish gets onSuccess for each handled booking and onFailed when an accept fails.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.interfaces.AlarmCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the accept/decline alarm: one pending booking each, with accept and decline. Accepting
 * sends the pending visits as accepted (offline: stored unsynced for the next sync); declining
 * asks the reasons first. Each handled booking is reported to the dialog.
 */
public class AcceptDeclineServicesAlarmAdapter extends PagerAdapter {
    private final ContractorDashBoardNew contractorDashBoardNew;
    /**
     * The page count follows this list, which is held by reference.
     */
    private final List<Booking> bookings;
    private final AcceptDeclineServicesAlarmDialog.OnFinishConfirmAcceptDeclineAlarm onFinish;

    public AcceptDeclineServicesAlarmAdapter(ContractorDashBoardNew contractorDashBoardNew, List<Booking> bookings, AcceptDeclineServicesAlarmDialog.OnFinishConfirmAcceptDeclineAlarm onFinish) {
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.bookings = bookings;
        this.onFinish = onFinish;
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page view is also the key object returned by instantiateItem.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Booking booking = bookings.get(position);
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.alarm_page, container, false);
        ((TextView) view.findViewById(R.id.tv_booking_num)).setText(booking.getBooking_num());
        // Customer and date are shown only when present; the date is formatted as date then time.
        if (booking.getCustomer() != null) {
            ((TextView) view.findViewById(R.id.tv_customer)).setText(booking.getCustomer().getName());
        }
        if (booking.getBooking_start() != null) {
            ((TextView) view.findViewById(R.id.tv_date)).setText(Utils.getDateFormat(true).format(booking.getBooking_start()) + " " + Utils.getTimeFormat().format(booking.getBooking_start()));
        }
        ((TextView) view.findViewById(R.id.tv_address)).setText(booking.getBooking_address());
        final TextView tv_yes = view.findViewById(R.id.tv_yes);
        final TextView tv_no = view.findViewById(R.id.tv_no);
        final ProgressBar pb_load = view.findViewById(R.id.pb_load);
        tv_yes.setText(R.string.accept);
        tv_no.setText(R.string.decline);
        // Both buttons are disabled before the request so the booking is not sent twice while it
        // is in flight; a failure re-enables them.
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_yes.setEnabled(false);
                tv_no.setEnabled(false);
                pb_load.setVisibility(View.VISIBLE);
                accept(booking, tv_yes, tv_no, pb_load);
            }
        });
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline leaves the buttons enabled until the reasons dialog reports back.
                decline(booking, tv_yes, tv_no);
            }
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    private void accept(final Booking booking, final TextView tv_yes, final TextView tv_no, final ProgressBar pb_load) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // done stays false when the response is null or unauthorised, or when any
                // exception is thrown.
                boolean done = false;
                try {
                    List<BookingMultipleDays> pendingVisits = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(booking.getId(), "pending");
                    if (MainApplication.isConnected) {
                        AcceptStatusResponse response = RequestWrapper.acceptOrRejectVisits(Utils.getJsonObjectVisitStatus(pendingVisits, "accepted", true), booking.getId());
                        // Returned bookings are saved only when the list is non-empty; success
                        // does not depend on them.
                        if (response != null && response.getAuthrezed()) {
                            if (response.getResultObject() != null && response.getResultObject().getBookings() != null
                                    && !response.getResultObject().getBookings().isEmpty()) {
                                Booking.saveBookings(response.getResultObject().getBookings());
                            }
                            done = true;
                        }
                    } else {
                        // Offline always counts as success, because the change is stored locally
                        // for the next sync.
                        markOffline(booking, pendingVisits, "accepted");
                        done = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                final boolean success = done;
                // UI changes are posted through the last activity; if there is none, only the
                // callback below runs.
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb_load.setVisibility(View.GONE);
                            if (success) {
                                tv_yes.setText(R.string.accepted);
                            } else {
                                tv_yes.setEnabled(true);
                                tv_no.setEnabled(true);
                                MsgWrapper.MsgServerErrors();
                            }
                        }
                    });
                }
                // The callback runs on this worker thread, and may run before the UI update posted
                // above.
                if (success) {
                    onFinish.onSuccess(booking);
                } else {
                    onFinish.onFailed();
                }
            }
        }).start();
    }

    private void decline(final Booking booking, final TextView tv_yes, final TextView tv_no) {
        // Read before the connection check, so both paths work on the same visits.
        List<BookingMultipleDays> pendingVisits = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(booking.getId(), "pending");
        // Offline, the reasons dialog is skipped and the booking counts as declined at once.
        if (!MainApplication.isConnected) {
            markOffline(booking, pendingVisits, "declined");
            tv_yes.setEnabled(false);
            tv_no.setEnabled(false);
            tv_no.setText(R.string.declined);
            onFinish.onSuccess(booking);
            return;
        }
        try {
            JSONObject visitStatus = Utils.getJsonObjectVisitStatus(pendingVisits, "declined", true);
            // Only refresh reacts, by locking the buttons and reporting success; the dialog is
            // shown on the dashboard's fragment manager, or the last activity's when no dashboard
            // was given.
            RejectedQuestionsDialog.getInstance(booking, 0, visitStatus, new ArrayList<>(), new AlarmCallback() {
                @Override
                public void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse response, boolean isComplete) {

                }

                @Override
                public void refresh(String bookingJson, Utils.MessageType message) {
                    tv_yes.setEnabled(false);
                    tv_no.setEnabled(false);
                    tv_no.setText(R.string.declined);
                    onFinish.onSuccess(booking);
                }
            }).show(contractorDashBoardNew != null ? contractorDashBoardNew.getSupportFragmentManager() : MainApplication.sLastActivity.getSupportFragmentManager(), "RejectedQuestionsDialog");
        } catch (Exception e) {
            // A failure building the status or showing the dialog is recorded, leaving the buttons
            // enabled and onFinish uncalled.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private static void markOffline(Booking booking, List<BookingMultipleDays> visits, String status) {
        // With no visit list only the booking is marked unsynced.
        if (visits != null) {
            for (BookingMultipleDays visit : visits) {
                visit.setUpdate_visit_status_offline(true);
                visit.setVisit_status(status);
                // Each visit is saved with its new status and offline flag.
                BookingMultipleDays.createOrupdateDate(visit);
            }
        }
        // The unsynced mark is set for the booking even when no visits were found.
        Booking.setIsSyncByBookingID(booking.getId(), false);
    }
}
