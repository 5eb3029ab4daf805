package au.jallemex.app.activity.newbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import au.jallemex.app.R;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;

/**
 * New bookings and quotes from the dashboard menu's "Schedule booking", through the real screens,
 * priced and stored by the backend stand-in.
 */
public class NewBookingTest extends DashboardTestCase {

    /** The activity of the intent that the app started last. */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The customer search, as the dashboard menu opens it. */
    private static SearchOrCreateCustomerActivity search(String text) throws Exception {
        // The manifest's provider that hands Picasso its context, as the device starts it.
        Robolectric.setupContentProvider(PicassoProvider.class);
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.btn_new_booking);
        SearchOrCreateCustomerActivity search = next(SearchOrCreateCustomerActivity.class);
        ((EditText) search.findViewById(R.id.ed_search)).setText(text);
        return search;
    }

    /** The quote of the service at this position of the services list, for Olivia. */
    private static GetQuoteActivity quote(int service) throws Exception {
        SearchOrCreateCustomerActivity search = search("olivia");
        row(search.findViewById(R.id.rv_customers), 0).performClick();
        row(search.findViewById(R.id.rv_addresses), 0);
        assertTrue(search.isFinishing());
        AllCategoriesActivity categories = next(AllCategoriesActivity.class);
        row(categories.findViewById(R.id.rv_services), service).performClick();
        return next(GetQuoteActivity.class);
    }

    private static View page(GetQuoteActivity quote) {
        return ((AttributeServiceAdapter) quote.view_pager.getAdapter()).getFragment(quote.view_pager.getCurrentItem()).getView();
    }

    private static String price(GetQuoteActivity quote, String expected) throws Exception {
        await("the price " + expected, () -> quote.tv_price.getText().toString().equals(expected) && quote.isPriceFinishedCalculated);
        return quote.tv_price.getText().toString();
    }

    @Test
    public void aQuoteIsPricedFromTheValuesEnteredAndChangesWithThem() throws Exception {
        GetQuoteActivity quote = quote(0);
        assertEquals("Tile cleaning", quote.tv_title.getText().toString());
        RadioGroup sizes = (RadioGroup) ((LinearLayout) page(quote).findViewById(R.id.ll_values)).getChildAt(0);
        ((RadioButton) sizes.getChildAt(1)).setChecked(true);
        // 120 for the job, 40 for 10 to 30 m2
        price(quote, "$160.00");
        quote.fb_next.performClick();
        ShadowLooper.idleMainLooper();

        EditText unitPrice = (EditText) ((LinearLayout) page(quote).findViewById(R.id.ll_values)).getChildAt(0);
        assertEquals("120", unitPrice.getText().toString());
        unitPrice.setText("150");
        quote.fb_next.performClick();
        price(quote, "$190.00");
        ((RadioButton) sizes.getChildAt(2)).setChecked(true);
        price(quote, "$240.00");
    }
}
