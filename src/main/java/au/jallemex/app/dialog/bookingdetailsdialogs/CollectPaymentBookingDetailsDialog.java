package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.activity.PaymentDetailsActivity;
import au.jallemex.app.db.table.Booking;

/**
 * Offered after a job is completed with billing shown: collect the payment of the booking's
 * invoice now (opens the payment screen) or later.
 */
public class CollectPaymentBookingDetailsDialog extends DialogFragment {
    private int bookingId;

    public static CollectPaymentBookingDetailsDialog getInstance(int bookingId) {
        CollectPaymentBookingDetailsDialog dialog = new CollectPaymentBookingDetailsDialog();
        dialog.bookingId = bookingId;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.choice_dialog, null);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.collect_payment_title);
        Booking booking = Booking.getByID(bookingId);
        if (booking != null) {
            String message = getString(R.string.collect_payment_msg, booking.getBooking_num(), String.valueOf(booking.getSub_total()));
            if (booking.getInvoices() != null) {
                message += "\n" + getString(R.string.invoice_number, String.valueOf(booking.getInvoices().getInvoice_number()));
            }
            ((TextView) view.findViewById(R.id.tv_message)).setText(message);
        }
        TextView tv_submit = view.findViewById(R.id.tv_submit);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_submit.setText(R.string.collect_now);
        tv_cancel.setText(R.string.later);
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PaymentDetailsActivity.class);
                intent.putExtra("booking_id", bookingId);
                startActivity(intent);
                dismissAllowingStateLoss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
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
}
