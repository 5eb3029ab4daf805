package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Actions on one scheduled visit: change its date and time, or, for an upcoming visit, decline
 * it with a reason (offline the decline is stored unsynced for the next sync).
 */
public class EditDeclineScheduleDialog extends DialogFragment {
    private BookingMultipleDays visit;
    private Booking booking;
    private Activity activity;
    private boolean isUpcoming;

    public static EditDeclineScheduleDialog newInstance(BookingMultipleDays visit, Booking booking, Activity activity, boolean isUpcoming) {
        EditDeclineScheduleDialog dialog = new EditDeclineScheduleDialog();
        dialog.visit = visit;
        dialog.booking = booking;
        dialog.activity = activity;
        dialog.isUpcoming = isUpcoming;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (booking == null || visit == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(booking.getBooking_num());
        if (visit.getDateStart() != null && visit.getDateEnd() != null) {
            ((TextView) view.findViewById(R.id.tv_message)).setText(Utils.getDateFormat(true).format(visit.getDateStart()) + " "
                    + Utils.getTimeFormat().format(visit.getDateStart()) + " - " + Utils.getTimeFormat().format(visit.getDateEnd()));
        }
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        addOption(ll_options, R.string.edit_visit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editVisit();
            }
        });
        if (isUpcoming) {
            addOption(ll_options, R.string.decline_visit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    declineVisit();
                }
            });
        }
        view.findViewById(R.id.tv_submit).setVisibility(View.GONE);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void addOption(LinearLayout ll_options, int label, View.OnClickListener onClick) {
        TextView option = new TextView(getActivity());
        option.setText(label);
        option.setPadding(0, 24, 0, 24);
        option.setOnClickListener(onClick);
        ll_options.addView(option);
    }

    private AppCompatActivity host() {
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : MainApplication.sLastActivity;
    }

    private void refreshHost() {
        if (activity instanceof BookingDetailsAddEditActionsCallBack) {
            ((BookingDetailsAddEditActionsCallBack) activity).refreshBooking(Booking.getByID(booking.getId()));
        }
    }

    private void editVisit() {
        DialogFragment dialog = ChangeDateTimeScheduleDetailsDialog.newInstance(visit.getId(), visit.is_base(), booking.getId(), new GeneralCallback() {
            @Override
            public void onSuccess() {
                refreshHost();
            }

            @Override
            public void onSuccess(int position) {
                refreshHost();
            }

            @Override
            public void onFailed() {

            }
        });
        dialog.show(host().getSupportFragmentManager(), "change_date_time");
        dismissAllowingStateLoss();
    }

    private void declineVisit() {
        try {
            if (!MainApplication.isConnected) {
                visit.setUpdate_visit_status_offline(true);
                visit.setVisit_status("declined");
                BookingMultipleDays.createOrupdateDate(visit);
                Booking.setIsSyncByBookingID(booking.getId(), false);
                refreshHost();
            } else {
                ArrayList<Integer> visitIds = new ArrayList<>();
                visitIds.add(visit.getId());
                RejectedQuestionsDialog.getInstance(booking, visit.getId(), Utils.getJsonObjectVisitStatus(Collections.singletonList(visit), "declined", true), visitIds, new AlarmCallback() {
                    @Override
                    public void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse response, boolean isComplete) {

                    }

                    @Override
                    public void refresh(String bookingJson, Utils.MessageType message) {
                        refreshHost();
                    }
                }).show(host().getSupportFragmentManager(), "RejectedQuestionsDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        dismissAllowingStateLoss();
    }
}
