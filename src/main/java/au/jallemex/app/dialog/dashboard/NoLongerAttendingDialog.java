/*
 * Asks the user to confirm that they are no longer attending a booking. It reuses navigate_layout
 * with the address row hidden and the navigate button relabelled as confirm. The activity and
 * BookingDashboard are set only through getInstance and setData and are held in fields, not in
 * fragment arguments. On confirm it adds TodayProcessNotAttendingDialog for the booking's
 * multi-day visit through the fragment manager of MainApplication.sLastActivity, then dismisses
 * itself; cancel only dismisses.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.interfaces.GeneralCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class NoLongerAttendingDialog extends DialogFragment {
    private ContractorDashBoardNew contractorDashBoardNew;
    private BookingDashboard bookingDashboard;


    /**
     * Returns the general DialogFragment type, and the caller shows it.
     */
    public static DialogFragment getInstance(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard) {
        NoLongerAttendingDialog f = new NoLongerAttendingDialog();
        f.setData(contractorDashBoardNew, bookingDashboard);
        return f;
    }

    public void setData(ContractorDashBoardNew contractorDashBoardNew, BookingDashboard bookingDashboard) {
        this.contractorDashBoardNew = contractorDashBoardNew;
        this.bookingDashboard = bookingDashboard;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.navigate_layout, null);

        final TextView tv_navigate = view.findViewById(R.id.tv_navigate);
        final TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        final TextView tv_title = view.findViewById(R.id.tv_title);
        final TextView tv_msg = view.findViewById(R.id.tv_msg);
        LinearLayout ll_address = view.findViewById(R.id.ll_address);
        ll_address.setVisibility(View.GONE);
        tv_navigate.setVisibility(View.VISIBLE);
        try {
            // When the dashboard entry or its booking is missing, an empty status is passed, and
            // AllowedBookingStatus.getColorByStatus decides the colour for that case.
            String status = "";
            if(bookingDashboard !=null && bookingDashboard.getBooking() != null){
                status = bookingDashboard.getBooking().getStatus();
            }
            // Any exception from the colour lookup is printed and swallowed, so the button keeps
            // its layout colour.
            tv_navigate.setTextColor(AllowedBookingStatus.getColorByStatus(status));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Texts are loaded through MainApplication.sLastActivity rather than through the
        // fragment's own context.
        tv_navigate.setText(MainApplication.sLastActivity.getString(R.string.confirm));
        tv_msg.setText(MainApplication.sLastActivity.getString(R.string.no_longer_attending_message));
        tv_title.setText(MainApplication.sLastActivity.getString(R.string.no_longer_attending));


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        tv_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Of the three callbacks, only onSuccess(int) acts, calling
                    // NotificationUtils.stopLockScreen(true); the other two do nothing.
                    DialogFragment dialogFragment = TodayProcessNotAttendingDialog.getInstance(contractorDashBoardNew, bookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onSuccess(int position) {
                            NotificationUtils.stopLockScreen(true);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });

                    // The next dialog is added only if the last activity is not finishing.
                    // Committing while allowing state loss lets it go through after state is
                    // saved, and the tag is this class's simple name.
                    if (!MainApplication.sLastActivity.isFinishing()) {
                        FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(dialogFragment, this.getClass().getSimpleName());
                        ft.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // Failures are printed and recorded in Crashlytics; the inner try also catches
                    // a failure while reporting, so the click never throws.
                    try {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                // This dialog dismisses itself whether or not the follow-up dialog was added.
                NoLongerAttendingDialog.this.dismissAllowingStateLoss();
            }
        });

        // Unlike a non-cancellable dialog, this one closes on a tap outside it.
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
