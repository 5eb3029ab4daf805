package au.jallemex.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.db.table.BookingContractorPayment;

import java.text.ParseException;

/**
 * The break-down of a booking's payments to the field worker ("booking_id", "share_amount"): the
 * worker's share, the contractor payments that the job page stored for the booking with their
 * amounts, status and dates, what is paid and what is still to be paid.
 */
public class BreakDownPaymentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_break_down_payments);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        double share = getIntent().getDoubleExtra("share_amount", 0);
        ((TextView) findViewById(R.id.tv_share_amount)).setText(getString(R.string.your_share, money(share)));
        ViewGroup rows = findViewById(R.id.ll_payments);
        double paid = 0;
        for (BookingContractorPayment payment : BookingContractorPayment.getBookingContractorPayment(getIntent().getIntExtra("booking_id", 0))) {
            paid += payment.getAmount_paid();
            TextView row = new TextView(this);
            row.setPadding(0, 8, 0, 8);
            row.setText(money(payment.getAmount_paid()) + "  " + payment.getContractor_invoice_status() + "  " + date(payment.getPayment_date()));
            rows.addView(row);
        }
        if (rows.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText(R.string.no_payments);
            rows.addView(none);
        }
        ((TextView) findViewById(R.id.tv_total_paid)).setText(getString(R.string.total_paid, money(paid)));
        ((TextView) findViewById(R.id.tv_still_to_pay)).setText(getString(R.string.still_to_pay, money(Math.max(0, share - paid))));
    }

    private static String money(double amount) {
        return Utils.setCurrency() + Utils.precision.format(amount);
    }

    /**
     * The server's payment date in the user's date format; a payment not made yet has none.
     */
    private static String date(String paymentDate) {
        if (paymentDate == null || paymentDate.isEmpty()) {
            return "";
        }
        try {
            return Utils.getDateFormat(false).format(Utils.sdfDateTime24hoursWithSecond.parse(paymentDate));
        } catch (ParseException e) {
            return paymentDate;
        }
    }
}
