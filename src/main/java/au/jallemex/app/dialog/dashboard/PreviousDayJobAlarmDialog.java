/*
 * Shows a dialog that pages through multi-day visits in one of two modes, chosen by
 * from_confirm_attendance_notification. In confirm mode it lists the unconfirmed visits of
 * booking_id; if none remain, it dismisses itself and shows a snackbar saying attendance is
 * confirmed. In the other mode it lists visits from
 * BookingMultipleDays.getAcceptedTomorrowFutureBooking(true), stops the alarm and dismisses when
 * there are none, and cancels the notification whose id is booking_id. Both modes share the
 * PreviousDayAlarmAdapter pager and a "remind me later" control that opens
 * RemindMeLaterSheetDialog with the booking and visit ids. The ids and flags are set through
 * newInstance and read back from the arguments in onCreate, before onCreateDialog uses them.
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
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.adapter.PreviousDayAlarmAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;

import java.util.List;

public class PreviousDayJobAlarmDialog extends DialogFragment {
    /**
     * Booking of the first listed visit; assigned only in the previous-day mode.
     */
    Booking booking;
    private ContractorDashBoardNew contractorDashBoardNew;
    /**
     * Used both to look up visits and as the notification id to cancel.
     */
    private int booking_id;
    private int visit_id;
    private PreviousDayAlarmAdapter previousDayAlarmAdapter;
    private TextView tv_remind_me_later;
    private TextView tv_title_msg;
    private View view;
    private ViewPager vp_booking_list;
    boolean showReminderMe;
    /**
     * Chooses the confirm-attendance mode over the previous-day mode in onCreateDialog.
     */
    boolean from_confirm_attendance_notification;

    /**
     * Arguments are also kept in the fragment arguments, so they are restored after recreation.
     */
    public static PreviousDayJobAlarmDialog newInstance(ContractorDashBoardNew contractorDashBoardNew, int bookingId, boolean showReminderMe, int visitId, boolean from_confirm_attendance_notification) {
        PreviousDayJobAlarmDialog f = new PreviousDayJobAlarmDialog();
        // Fields are set first, then the same values are put into the arguments so onCreate can
        // restore them.
        f.setBookingID(contractorDashBoardNew, bookingId, showReminderMe, visitId, from_confirm_attendance_notification);
        Bundle args = new Bundle();
        args.putInt("booking_id", bookingId);
        args.putInt("visit_id", visitId);
        args.putBoolean("show_reminder_me", showReminderMe);
        args.putBoolean("from_confirm_attendance_notification", from_confirm_attendance_notification);
        f.setArguments(args);
        return f;
    }

    private void setBookingID(ContractorDashBoardNew contractorDashBoardNew, int bookingId, boolean showReminderMe, int visitID, boolean from_confirm_attendance_notification) {
        booking_id = bookingId;
        visit_id = visitID;
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.showReminderMe = showReminderMe;
        this.from_confirm_attendance_notification = from_confirm_attendance_notification;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills a missing activity reference, and only when the host is the dashboard
        // activity.
        if (contractorDashBoardNew == null && context instanceof ContractorDashBoardNew) {
            contractorDashBoardNew = (ContractorDashBoardNew) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no default given, a missing key reads as 0 or false and overwrites what
            // setBookingID stored; newInstance always puts every key.
            booking_id = args.getInt("booking_id");
            visit_id = args.getInt("visit_id");
            showReminderMe = args.getBoolean("show_reminder_me");
            from_confirm_attendance_notification = args.getBoolean("from_confirm_attendance_notification");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.attinding_not_attending_layout,
                null);

        vp_booking_list = view.findViewById(R.id.vp_booking_list);
        tv_remind_me_later = view.findViewById(R.id.tv_remind_me_later);
        final ViewGroup ll_remove = view.findViewById(R.id.ll_remove);

        tv_title_msg = view.findViewById(R.id.tv_title_msg);
        try {
            // The message comes from the logged-in user's assignment method message; with no user,
            // the layout's own text stays.
            if (MainApplication.getLoginUser() != null) {
                tv_title_msg.setText(MainApplication.getLoginUser().getAssignment_method_message());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ll_remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviousDayJobAlarmDialog.this.dismissAllowingStateLoss();
            }
        });

        if (showReminderMe) {
            tv_remind_me_later.setVisibility(View.VISIBLE);
        } else
            tv_remind_me_later.setVisibility(View.GONE);
        // The listener is attached in both modes; only its visibility depends on showReminderMe.
        tv_remind_me_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Shown on the fragment manager of MainApplication.sLastActivity; any
                    // exception is printed, and the click does nothing more.
                    RemindMeLaterSheetDialog.newInstance(booking_id, visit_id, PreviousDayJobAlarmDialog.this).show(MainApplication.sLastActivity.getSupportFragmentManager(), "RemindMeLaterSheetDialog");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        if (from_confirm_attendance_notification) {
            //// HANDLE WHEN CONTRACTOR IS CONFIRM NOTIFICATION
            List<BookingMultipleDays> notConfirmedVisitsByBookingId = BookingMultipleDays.getNotConfirmedVisitsByBookingId(booking_id);
            if (notConfirmedVisitsByBookingId != null && !notConfirmedVisitsByBookingId.isEmpty()) {
                // In this mode the adapter receives null instead of the dashboard activity.
                previousDayAlarmAdapter = new PreviousDayAlarmAdapter(null, notConfirmedVisitsByBookingId);
                vp_booking_list.setAdapter(previousDayAlarmAdapter);

                vp_booking_list.setClipToPadding(false);
                vp_booking_list.setOffscreenPageLimit(3);
                // With more than one visit, the margin becomes -(64dp - 5dp); at a density of 3.0
                // that is -(192 - 15) = -177 px, so neighbouring cards show at the sides.
                if (notConfirmedVisitsByBookingId.size() > 1) {
                    int pageMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                    vp_booking_list.setPageMargin(-pageMargin);
                }
            } else {
                try {
                    dismissAllowingStateLoss();
                    // The snackbar is attached to the activity's content view, so the message
                    // appears on the screen beneath after this dialog is dismissed.
                    MsgWrapper.showSnackBar(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.your_attendance_has_been_confirmed));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ////HANDLE WHEN PREVIOUS DAY JOB
            List<BookingMultipleDays> bookingList = BookingMultipleDays.getAcceptedTomorrowFutureBooking(true);


            if (bookingList != null && bookingList.size() > 0) {
                booking = bookingList.get(0).getBooking();
                // The pager is filled only when the first visit has a booking.
                if (booking != null) {

                    previousDayAlarmAdapter = new PreviousDayAlarmAdapter(contractorDashBoardNew, bookingList);
                    vp_booking_list.setAdapter(previousDayAlarmAdapter);

                    vp_booking_list.setClipToPadding(false);
                    vp_booking_list.setOffscreenPageLimit(3);
                    if (bookingList.size() > 1) {
                        int pageMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
                        vp_booking_list.setPageMargin(-pageMargin);
                    }
                    Log.i("AlarmReceiver", "PreviousDayJobAlarmDialog  showReminderMe = " + showReminderMe);
                }

            } else {
                // With no visits to show, the alarm and its notification are stopped and the
                // dialog is dismissed.
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(contractorDashBoardNew, booking_id, true);
                dismissAllowingStateLoss();
            }
            NotificationManager notificationManager =
                    (NotificationManager) MainApplication.sLastActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The notification is cancelled in the previous-day mode only, using the booking
                // id as its id.
                notificationManager.cancel(booking_id);
            }
        }

        // A tap outside the dialog closes it in either mode.
        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // The title feature must be requested before setContentView below, or Android throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

}
