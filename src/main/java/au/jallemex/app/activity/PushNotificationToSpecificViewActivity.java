package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;

import au.jallemex.app.db.table.Booking;

/**
 * Opened from a push message about a booking ("bookingID", "type"): the booking's details open
 * when the booking is stored.
 */
public class PushNotificationToSpecificViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            int bookingId = Integer.parseInt(getIntent().getStringExtra("bookingID"));
            if (Booking.getByID(bookingId) != null) {
                startActivity(new Intent(this, BookingDetailesActivityNew.class).putExtra("bookingID", bookingId));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        finish();
    }
}
