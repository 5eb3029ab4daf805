package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;

/**
 * Asks how the job ended (completed, more visits needed, failed) and opens the finish-job screen
 * for the visit with that status. The screen answers with request code 1, which the dashboard
 * follows with payment collection or the next visit.
 */
public class FinishJobStatusBookingDetailsDialog extends DialogFragment {
    private Booking booking;
    private BookingMultipleDays visit;
    private boolean cancelable;
    private boolean showDiffrentTimePopUp;

    public static FinishJobStatusBookingDetailsDialog getInstance(Booking booking, BookingMultipleDays visit, boolean cancelable, boolean showDiffrentTimePopUp) {
        FinishJobStatusBookingDetailsDialog dialog = new FinishJobStatusBookingDetailsDialog();
        dialog.booking = booking;
        dialog.visit = visit;
        dialog.cancelable = cancelable;
        dialog.showDiffrentTimePopUp = showDiffrentTimePopUp;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.finish_job_title);
        ((TextView) view.findViewById(R.id.tv_message)).setText(R.string.finish_job_msg);
        LinearLayout ll_options = view.findViewById(R.id.ll_options);
        addOption(ll_options, R.string.job_is_completed, getString(R.string.booking_stauts_captial_letters_completed));
        addOption(ll_options, R.string.job_more_visits, getString(R.string.booking_stauts_captial_letters_in_progress));
        addOption(ll_options, R.string.job_failed, getString(R.string.booking_stauts_captial_letters_failed));
        view.findViewById(R.id.tv_submit).setVisibility(View.GONE);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        setCancelable(cancelable);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void addOption(LinearLayout ll_options, int label, final String status) {
        TextView option = new TextView(getActivity());
        option.setText(label);
        option.setPadding(0, 24, 0, 24);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FinishJobBookingDetailsActivity.class);
                intent.putExtra("booking_id", booking.getId());
                intent.putExtra("booking_multi_id", visit.getId());
                intent.putExtra("is_base", visit.is_base());
                intent.putExtra("Status", status);
                intent.putExtra("showDiffrentTimePopUp", showDiffrentTimePopUp);
                intent.putExtra("cancelable", cancelable);
                getActivity().startActivityForResult(intent, ContractorDashBoardNew.REQUEST_FINISH_JOB);
                dismissAllowingStateLoss();
            }
        });
        ll_options.addView(option);
    }
}
