/*
 * Bottom sheet offering four fixed delays for the previous-day job reminder of one booking visit.
 * newInstance stores the booking id, visit id and parent alarm dialog in plain fields.
 * onCreateView inflates the same sheet layout as the accept/decline reminder and wires each option
 * through setDelay. A click stops the booking's current alarm and notification, arms a new one
 * with the chosen minutes, then closes the parent dialog and the sheet.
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
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Calendar;

/**
 * Bottom sheet of the previous-day alarm: the picked delay re-arms the alarm for the same visit
 * and closes the alarm dialog.
 */
public class RemindMeLaterSheetDialog extends BottomSheetDialogFragment {
    private int bookingId;
    /**
     * Visit id, used only when re-arming; stopping goes by the booking id alone.
     */
    private int visitId;
    private PreviousDayJobAlarmDialog previousDayJobAlarmDialog;

    public static RemindMeLaterSheetDialog newInstance(int bookingId, int visitId, PreviousDayJobAlarmDialog previousDayJobAlarmDialog) {
        RemindMeLaterSheetDialog dialog = new RemindMeLaterSheetDialog();
        dialog.bookingId = bookingId;
        dialog.visitId = visitId;
        dialog.previousDayJobAlarmDialog = previousDayJobAlarmDialog;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remind_me_later_sheet, container, false);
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
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), bookingId, false);
                // Passes the current moment from Calendar.getInstance() together with the delay
                // and the booking and visit ids; a fresh receiver instance serves only this call.
                new PreviousDayJobAlarmReceiver().setAlarm(Calendar.getInstance(), MainApplication.getContext(), true, minutes, bookingId, visitId);
                if (previousDayJobAlarmDialog != null) {
                    // dismissAllowingStateLoss lets the dismissal go ahead even if the host has
                    // already saved its state.
                    previousDayJobAlarmDialog.dismissAllowingStateLoss();
                }
                dismissAllowingStateLoss();
            }
        });
    }
}
