/*
 * Bottom sheet offering four fixed delays for one booking's accept/decline reminder. newInstance
 * stores the booking id and the parent alarm dialog in plain fields, and onCreateView wires each
 * option through setDelay. A click clears the receiver's current alarm and notification for that
 * booking and arms a new one the chosen number of minutes ahead. It then closes the parent dialog
 * and the sheet.
 */
package au.jallemex.app.dialog.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of the accept/decline alarm: the picked delay re-arms the reminder for the
 * pending bookings and closes the alarm dialog.
 */
public class AcceptDeclineServiceRemindMeLaterSheetDialog extends BottomSheetDialogFragment {
    /**
     * Booking passed to both receiver calls; it stays 0 unless set through newInstance.
     */
    private int bookingId;
    /**
     * Parent alarm dialog, closed once a delay is picked; it may be null, which is checked before
     * use.
     */
    private AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog;

    public static AcceptDeclineServiceRemindMeLaterSheetDialog newInstance(int bookingId, AcceptDeclineServicesAlarmDialog acceptDeclineServicesAlarmDialog) {
        AcceptDeclineServiceRemindMeLaterSheetDialog dialog = new AcceptDeclineServiceRemindMeLaterSheetDialog();
        dialog.bookingId = bookingId;
        dialog.acceptDeclineServicesAlarmDialog = acceptDeclineServicesAlarmDialog;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remind_me_later_sheet, container, false);
        // Minutes per option are 15, 30, 60 for one hour and 120 for two hours, handed unchanged
        // to setAlarm.
        setDelay(view.findViewById(R.id.tv_15_min), 15);
        setDelay(view.findViewById(R.id.tv_30_min), 30);
        setDelay(view.findViewById(R.id.tv_1_hour), 60);
        setDelay(view.findViewById(R.id.tv_2_hours), 120);
        return view;
    }

    private void setDelay(View option, final int minutes) {
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the existing alarm and notification for this booking before the new one
                // is armed.
                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                new AcceptDeclineServicesAlarmReceiver().setAlarm(MainApplication.getContext(), minutes, bookingId);
                if (acceptDeclineServicesAlarmDialog != null) {
                    // dismissAllowingStateLoss lets the dismissal go ahead even after the host has
                    // saved its state; the parent closes first, then the sheet.
                    acceptDeclineServicesAlarmDialog.dismissAllowingStateLoss();
                }
                dismissAllowingStateLoss();
            }
        });
    }
}
