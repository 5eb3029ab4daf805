/*
 * Fills the local database with enough bookings of one status to need a second page, opens
 * BookingActivity on that status, and checks that the list first shows twenty bookings and reaches
 * all of them after a scroll to its end. The extra bookings are built as JSON in the test, parsed
 * with the app's Gson and stored through Booking.saveBookings once signInAndSync has run.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

public class BookingActivityTest extends DashboardTestCase {

    /** Rows of the list that are bookings, not date headers (view type 0). */
    private static int bookingRows(RecyclerView list) {
        // Header rows are skipped so the count compares with bookings alone: view types header,
        // booking, booking, header, booking give 3.
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows += list.getAdapter().getItemViewType(i) == 0 ? 0 : 1;
        }
        return rows;
    }

    @Test
    public void theStatusListShowsTwentyVisitsAndLoadsTheNextPageAtTheEnd() throws Exception {
        signInAndSync();
        // 24 more bookings to visit, one a day from ten days on: 28 visits with the stand-in's three bookings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        StringBuilder json = new StringBuilder("[");
        for (int id = 2001; id <= 2024; id++) {
            // The day offset is id - 1991, so id 2001 lands ten days ahead and 2024 lands 33 days
            // ahead; the int product peaks at 33 × 86400, within int range, and turns long only at
            // the 1000L factor.
            String day = format.format(new Date(System.currentTimeMillis() + (id - 1991) * 24 * 3600 * 1000L));
            json.append(id == 2001 ? "" : ",").append("{\"id\":").append(id).append(",\"status\":\"TO VISIT\",\"accept_status\":\"accepted\",")
                    .append("\"booking_start\":\"").append(day).append(" 08:00:00\",\"booking_end\":\"").append(day).append(" 09:00:00\",")
                    .append("\"customer\":{\"customer_id\":201,\"first_name1\":\"Olivia\",\"last_name1\":\"Nguyen\"},")
                    .append("\"bookingMultipleDays\":[{\"id\":").append(id + 6000).append(",\"is_base\":1,\"dateStart\":\"").append(day)
                    .append(" 08:00:00\",\"dateEnd\":\"").append(day).append(" 09:00:00\",\"contractor_id\":11,\"visit_status\":\"accepted\"}]}");
        }
        // The anonymous TypeToken subclass carries the generic list type, so Gson builds Booking
        // elements rather than maps.
        ArrayList<Booking> more = MainApplication.gson.fromJson(json.append("]").toString(), new TypeToken<ArrayList<Booking>>() {}.getType());
        Booking.saveBookings(more);

        Intent intent = new Intent(MainApplication.getContext(), BookingActivity.class)
                .putExtra("bookingStatus", "To Visit").putExtra("englishBookingStatus", "To Visit");
        BookingActivity activity = Robolectric.buildActivity(BookingActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);

        await("the first page shows", () -> list.getAdapter() != null);
        assertEquals(20, bookingRows(list));

        // Scrolling to the last item is what asks for the next page; the await runs the looper
        // until 28 booking rows show.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        await("the next page shows", () -> bookingRows(list) == 28);
    }
}

