/*
 * Opens search from the dashboard's action bar and checks which bookings each query finds. find
 * types the text and lays the result list out at 1000 by 4000 so its rows become child views. It
 * then joins their booking numbers, each followed by ";".
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import au.jallemex.app.R;

public class SearchActivityTest extends DashboardTestCase {

    private SearchActivity search;

    /** The search as the dashboard's action bar opens it. */
    @Before
    public void openSearch() throws Exception {
        signInAndSync();
        openDashboard().findViewById(R.id.txtSearchActivity).performClick();
        search = started(SearchActivity.class);
    }

    /** Types the text and gives the numbers of the bookings found, latest first. */
    private String find(String text) {
        ((EditText) search.findViewById(R.id.et_search)).setText(text);
        RecyclerView results = search.findViewById(R.id.rv_results);
        // Rows that fall outside the 4000-pixel height would not be laid out and so would not be
        // read.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 4000);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < results.getChildCount(); i++) {
            numbers.append(((TextView) results.getChildAt(i).findViewById(R.id.tv_booking_num)).getText()).append(";");
        }
        return numbers.toString();
    }

    @Test
    public void bookingsAreFoundByCustomerNumberOrAddressAndOpen() {
        // A customer name matches two bookings, B-1001 then B-1004.
        assertEquals("B-1001;B-1004;", find("olivia ng"));
        assertEquals("B-1003;", find("B-1003"));
        assertEquals("B-1002;", find("88 Crown"));

        ((RecyclerView) search.findViewById(R.id.rv_results)).getChildAt(0).performClick();
        Intent details = startedIntent(BookingDetailesActivityNew.class);
        assertEquals(1002, details.getIntExtra("bookingID", 0));
    }

    @Test
    public void nothingTypedShowsNothingAndNoMatchSaysSo() {
        assertEquals("B-1005;B-1003;", find("Mosman"));
        // A lone space counts as nothing typed: no rows, and no no-results message.
        assertEquals("", find(" "));
        assertEquals(View.GONE, search.findViewById(R.id.tv_no_results).getVisibility());
        assertEquals("", find("Parramatta"));
        // A query with no match shows the no-results message.
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_results).getVisibility());
    }
}
