package au.jallemex.app.activity.bookingDetails;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;

/**
 * Assigns the worker's invoice for their share of a booking ("booking_id") through the server,
 * which then holds a contractor payment "assigned" for the booking; the screen closes with
 * RESULT_OK and the server's message ("msg") once it does.
 */
public class AssignInvoiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_invoice);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final int booking_id = getIntent().getIntExtra("booking_id", 0);
        Booking booking = Booking.getByID(booking_id);
        if (booking != null) {
            ((TextView) findViewById(R.id.tv_msg)).setText(getString(R.string.assign_invoice_msg, booking.getBooking_num(),
                    Utils.setCurrency() + Utils.precision.format(booking.getmContractor_share())));
        }
        final TextView tv_assign = findViewById(R.id.tv_assign);
        final ProgressBar pb_assign = findViewById(R.id.pb_assign);
        tv_assign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(pb_assign, tv_assign, () -> RequestWrapper.assignInvoice(booking_id), response -> {
                    setResult(RESULT_OK, new Intent().putExtra("msg", response.getMsg()));
                    finish();
                });
            }
        });
    }
}
