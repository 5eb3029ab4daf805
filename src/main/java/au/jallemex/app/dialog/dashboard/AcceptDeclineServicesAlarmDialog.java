/*
 * Shows a non-cancellable dialog that pages through the bookings still waiting for an accept or
 * decline answer. The bookings come from Booking.getAcceptDeclineBookings() and are shown in a
 * ViewPager through AcceptDeclineServicesAlarmAdapter. The adapter reports each outcome through
 * OnFinishConfirmAcceptDeclineAlarm. A copied list tracks the bookings still unanswered; once it
 * empties, or any answer fails, the dialog shows its close control, becomes cancelable and stops
 * the alarm and notification for booking_id. The booking id and reminder flag arrive through
 * newInstance and are read back from the arguments in onCreate, which runs before onCreateDialog
 * uses them.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.AcceptDeclineServicesAlarmAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

public class AcceptDeclineServicesAlarmDialog extends DialogFragment {
    /**
     * First pending booking; the pager and its listeners are only set up when this is non-null.
     */
    Booking booking;
    private int booking_id;
    /**
     * Host activity handed to the adapter and the alarm receiver and used to refresh the
     * dashboard; onAttach fills it when newInstance did not.
     */
    private ContractorDashBoardNew contractorDashBoardNew;
    private TextView tv_remind_me_later;
    /**
     * Controls whether the "remind me later" control is visible.
     */
    private boolean showReminderMe;

    /**
     * Arguments are also kept in a Bundle, so a fragment recreated by the system restores the
     * booking id and reminder option, and takes the activity reference from its host.
     */
    public static AcceptDeclineServicesAlarmDialog newInstance(ContractorDashBoardNew contractorDashBoardNew, int bookingId, boolean showReminderMe) {
        AcceptDeclineServicesAlarmDialog f = new AcceptDeclineServicesAlarmDialog();
        Bundle args = new Bundle();
        args.putInt("booking_id", bookingId);
        args.putBoolean("showReminderMe", showReminderMe);
        f.setArguments(args);

        // The fields are also set directly, so they hold values before onCreate runs; onCreate
        // then reads the same values back from the arguments.
        f.setBookingID(contractorDashBoardNew, bookingId, showReminderMe);
        return f;
    }

    private void setBookingID(ContractorDashBoardNew contractorDashBoardNew, int bookingId,
                              boolean showReminderMe) {
        booking_id = bookingId;
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.showReminderMe = showReminderMe;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only replaces a missing activity reference, and only when the host really is the
        // dashboard activity.
        if (contractorDashBoardNew == null && context instanceof ContractorDashBoardNew) {
            contractorDashBoardNew = (ContractorDashBoardNew) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back press and outside taps cannot close the dialog; the success and failure callbacks
        // make it cancelable later.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The current field value is the default, so a missing key keeps what setBookingID
            // stored instead of resetting it to 0 or false.
            booking_id = args.getInt("booking_id", booking_id);
            showReminderMe = args.getBoolean("showReminderMe", showReminderMe);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.attinding_not_attending_layout,
                null);

        final ViewPager vp_booking_list = view.findViewById(R.id.vp_booking_list);
        tv_remind_me_later = view.findViewById(R.id.tv_remind_me_later);
        final ViewGroup ll_remove = view.findViewById(R.id.ll_remove);

        final TextView tv_title_msg = view.findViewById(R.id.tv_title_msg);
        final TextView tv_title = view.findViewById(R.id.tv_title);
        try {
            tv_title.setText(getString(R.string.accept_booking_reminder));
            tv_title_msg.setText(getString(R.string.accept_booking_reminder_msg));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismissing while allowing state loss lets the close control work even after the activity
        // has saved its state.
        ll_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcceptDeclineServicesAlarmDialog.this.dismissAllowingStateLoss();
            }
        });

        final List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
        if (acceptDeclineBookings != null && acceptDeclineBookings.size() > 0) {
            // The adapter keeps the original list, and this separate copy records which bookings
            // are still unanswered.
            final List<Booking> acceptDeclineBookingsCopy = new ArrayList<>(acceptDeclineBookings);
            booking = acceptDeclineBookings.get(0);

            if (booking != null) {

                AcceptDeclineServicesAlarmAdapter acceptDeclineServicesAlarmAdapter = new AcceptDeclineServicesAlarmAdapter(contractorDashBoardNew,acceptDeclineBookings, new OnFinishConfirmAcceptDeclineAlarm() {
                    @Override
                    public void onSuccess(Booking bookingConfirm) {
                        // List.remove uses equals, so a booking not present leaves the copy
                        // unchanged; with three pending bookings, the third success empties it and
                        // switches the dialog to its finished state.
                        acceptDeclineBookingsCopy.remove(bookingConfirm);
                        // View changes are posted to the UI thread of
                        // MainApplication.sLastActivity, so this callback may arrive on any
                        // thread.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (acceptDeclineBookingsCopy.isEmpty()) {
                                    ll_remove.setVisibility(View.VISIBLE);
                                    tv_remind_me_later.setEnabled(false);
                                    dialog.setCancelable(true);
                                    AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew, booking_id, true);
                                } else{
                                    ll_remove.setVisibility(View.GONE);
                                    tv_remind_me_later.setEnabled(true);
                                }
                                // The dashboard is refreshed only when both the activity and its
                                // pager adapter exist.
                                if(contractorDashBoardNew != null && contractorDashBoardNew.pagerAdapter != null) {
                                    contractorDashBoardNew.refreshSelectedDate();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                ll_remove.setVisibility(View.VISIBLE);
                                tv_remind_me_later.setEnabled(false);
                                dialog.setCancelable(true);
                                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew, booking_id, true);
                            }
                        });
                    }
                });
                vp_booking_list.setAdapter(acceptDeclineServicesAlarmAdapter);

                // Turning off clipToPadding and using a negative page margin lets neighbouring
                // pages show at the sides.
                vp_booking_list.setClipToPadding(false);
                vp_booking_list.setOffscreenPageLimit(3);
                if (acceptDeclineBookings.size() > 1) {
                    // The margin is 64dp minus 5dp, which is 59dp; at a density of 2.0 that is 128
                    // - 10 = 118 px, applied as -118 so neighbouring cards overlap into view.
                    int pageMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    vp_booking_list.setPageMargin(-pageMargin);
                }
                Log.i("AcceptDeclineAlarm", "AcceptDeclineServicesAlarmDialog  showReminderMe = " + showReminderMe);
                if (showReminderMe) {
                    tv_remind_me_later.setVisibility(View.VISIBLE);
                } else
                    tv_remind_me_later.setVisibility(View.GONE);
                tv_remind_me_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet receives booking_id and this dialog, and is shown on the
                        // activity's fragment manager.
                        AcceptDeclineServiceRemindMeLaterSheetDialog.newInstance(booking_id, AcceptDeclineServicesAlarmDialog.this).show(getActivity().getSupportFragmentManager(), "AcceptDeclineServiceRemindMeLaterSheetDialog");
                    }
                });
            }
        } else {
            // With nothing pending, the alarm is stopped and the dialog dismissed, but the dialog
            // object is still built and returned below.
            AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew, booking_id, true);
            dismissAllowingStateLoss();
        }
        NotificationManager notificationManager =
                (NotificationManager) MainApplication.sLastActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification id is the booking id, and it is cancelled on every path.
            notificationManager.cancel(booking_id);
        }

        if (dialog.getWindow() != null) {
            // requestFeature must come before setContentView, because Android throws if a feature
            // is requested after content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * The adapter reports each answer through onSuccess with the answered booking, and reports an
     * error through onFailed.
     */
    public interface OnFinishConfirmAcceptDeclineAlarm {
        void onSuccess(Booking bookingConfirm);
        void onFailed();
    }
}
