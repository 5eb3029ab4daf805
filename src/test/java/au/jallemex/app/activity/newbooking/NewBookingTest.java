/*
 * Walks the new-booking flow as a user would. The dashboard menu opens the customer search, and
 * once Olivia's addresses load the search closes by itself and the service list opens. A service
 * opens the quote pager, and booking opens the wizard of availability, instructions and overview.
 * Helpers find list rows after forcing layout, the current quote page and its first value view, or
 * a wizard step's view. The price helpers wait on the quote's isPriceFinishedCalculated flag, and
 * the stored booking is read back from server. The last test calls attributesObject directly on
 * attributes built from the quote's pages.
 */
package au.jallemex.app.activity.newbooking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Calendar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.adapter.newbooking.AttributeServiceAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.fragment.newbooking.CustomerAvailabilityFragment;
import au.jallemex.app.fragment.newbooking.CustomerBookingOverviewFragment;
import au.jallemex.app.fragment.newbooking.CustomerInstructionsFragment;

/**
 * New bookings and quotes from the dashboard menu's "Schedule booking", through the real screens,
 * priced and stored by the backend stand-in.
 */
public class NewBookingTest extends DashboardTestCase {


    /**
     * findViewHolderForAdapterPosition finds only holders that have been laid out, so the list is
     * measured, laid out at 1000 by 2000 and the looper drained first; otherwise the holder is
     * null and this throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The customer search, as the dashboard menu opens it. */
    private static SearchOrCreateCustomerActivity search(String text) throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        shadowOf(dashboard).clickMenuItem(R.id.btn_new_booking);
        // The menu click starts the search through an intent that started picks up; the text is
        // typed afterwards, into the live field.
        SearchOrCreateCustomerActivity search = started(SearchOrCreateCustomerActivity.class);
        ((EditText) search.findViewById(R.id.ed_search)).setText(text);
        return search;
    }

    /** The services, once Olivia is picked; her address is taken at once. */
    private static AllCategoriesActivity services(SearchOrCreateCustomerActivity search) throws Exception {
        ((EditText) search.findViewById(R.id.ed_search)).setText("olivia");
        // Whatever was typed before is replaced by "olivia", so row 0 is expected to be hers.
        row(search.findViewById(R.id.rv_customers), 0).performClick();
        await("her addresses", () -> search.rv_addresses.getAdapter() != null);
        // The address row is only laid out, never clicked, yet the search must already be
        // finishing: the first address is taken without a tap.
        row(search.findViewById(R.id.rv_addresses), 0);
        assertTrue(search.isFinishing());
        return started(AllCategoriesActivity.class);
    }

    private static GetQuoteActivity quote(AllCategoriesActivity services, int service) {
        row(services.findViewById(R.id.rv_services), service).performClick();
        return started(GetQuoteActivity.class);
    }

    /** The view of the wizard's step of this class. */
    private static View step(MakeBookingActivity wizard, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the given type and fails the test if
        // there is none.
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no step " + type.getSimpleName());
    }

    private static View value(GetQuoteActivity quote) {
        // The first child of the current page's value container: a RadioGroup for a list
        // attribute, an EditText for a typed one, as callers cast it.
        return ((LinearLayout) page(quote).findViewById(R.id.ll_values)).getChildAt(0);
    }

    /** Next, page by page up to the estimate, each price asked for by a typed value awaited. */
    private static void toEstimate(GetQuoteActivity quote) throws Exception {
        // Stops on the last page, which holds the estimate; after each Next the price must be
        // finished before the next page.
        while (quote.position < quote.pages.size() - 1) {
            quote.fb_next.performClick();
            await("the price", () -> quote.isPriceFinishedCalculated);
        }
    }

    private static View page(GetQuoteActivity quote) {
        // Reads the page at the pager's current item, so it follows the page that Next moved to.
        return ((AttributeServiceAdapter) quote.view_pager.getAdapter()).getFragment(quote.view_pager.getCurrentItem()).getView();
    }

    private static String price(GetQuoteActivity quote, String expected) throws Exception {
        // Both the expected text and the finished flag are required, so a price still being
        // requested does not pass.
        await("the price " + expected, () -> quote.tv_price.getText().toString().equals(expected) && quote.isPriceFinishedCalculated);
        return quote.tv_price.getText().toString();
    }

    @Test
    public void aQuoteIsPricedFromTheValuesEnteredAndChangesWithThem() throws Exception {
        // Position 0 is tile cleaning, as the title check shows.
        GetQuoteActivity quote = quote(services(search("")), 0);
        assertEquals("Tile cleaning", quote.tv_title.getText().toString());
        RadioGroup sizes = (RadioGroup) value(quote);
        ((RadioButton) sizes.getChildAt(1)).setChecked(true);
        // 120 for the job, 40 for 10 to 30 m2
        price(quote, "$160.00");
        // Next moves to the unit price page; idling lets that page and its value view be created.
        quote.fb_next.performClick();
        ShadowLooper.idleMainLooper();

        EditText unitPrice = (EditText) value(quote);
        // The typed value starts at 120, the job price in the sum above, so 150 gives 150 + 40 =
        // 190.
        assertEquals("120", unitPrice.getText().toString());
        unitPrice.setText("150");
        quote.fb_next.performClick();
        price(quote, "$190.00");
        ((RadioButton) sizes.getChildAt(2)).setChecked(true);
        // The sizes group from the first page is still usable, so the size changes without paging
        // back; with the unit price at 150, the third size adds 90.
        price(quote, "$240.00");
    }

    @Test
    public void aBookingWithTwoServicesAndAPhotoIsStoredAndShowsOnItsDay() throws Exception {
        AllCategoriesActivity services = services(search(""));
        RequestWrapper.saveImageTags();
        // A fixed ANDROID_ID in the content resolver gives any code that reads it a known value.
        Settings.Secure.putString(services.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        GetQuoteActivity tiles = quote(services, 0);
        ((RadioButton) ((RadioGroup) value(tiles)).getChildAt(1)).setChecked(true);
        // Size index 1 again gives $160, the tile part of the $280 total checked later.
        price(tiles, "$160.00");
        toEstimate(tiles);
        // Adding another service finishes this quote, and the same service list then opens the
        // grout quote.
        tiles.btn_add_more_service.performClick();
        assertTrue(tiles.isFinishing());
        GetQuoteActivity grout = quote(services, 1);
        ((EditText) value(grout)).setText("2");
        toEstimate(grout);
        // two hours at the standard rate of 60
        assertEquals("$120.00", grout.tv_price.getText().toString());
        grout.tv_book_now.performClick();
        MakeBookingActivity wizard = started(MakeBookingActivity.class);

        // availability: tomorrow at 10:00
        View page = step(wizard, CustomerAvailabilityFragment.class);
        // Tomorrow keeps the booking in the future; the dialogs' positive buttons apply the date
        // and time as a tap would.
        page.findViewById(R.id.tv_date).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // fb_next is a static field, reached through the class; reaching page 1 shows that date
        // and time were accepted.
        MakeBookingActivity.fb_next.performClick();
        assertEquals(1, wizard.view_pager.getCurrentItem());

        // instructions: a note, a photo taken (999) and one picked; one is tagged to the grout sealing, one deleted
        page = step(wizard, CustomerInstructionsFragment.class);
        ((EditText) page.findViewById(R.id.ed_note)).setText("Gate code 1234");
        String floor = file("floor").getPath();
        String wall = file("wall").getPath();
        for (String photo : new String[]{floor, wall}) {
            page.findViewById(R.id.tv_add_photo).performClick();
            // The first photo comes back with result code 999 and the second with RESULT_OK; the
            // count of two below shows that both are added.
            shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), photo == floor ? 999 : Activity.RESULT_OK, new Intent().putExtra("file_path_arg", photo));
        }
        RecyclerView photos = page.findViewById(R.id.rv_photos);
        assertEquals(2, photos.getAdapter().getItemCount());
        row(photos, 0).performClick();
        Intent view = shadowOf(wizard).getNextStartedActivity();
        // The wizard's intent is turned into an activity by hand, since Robolectric records
        // started activities without starting them.
        FullImageNewBookingActivity full = Robolectric.buildActivity(FullImageNewBookingActivity.class, view).setup().get();
        assertEquals("1/2", ((TextView) full.findViewById(R.id.activity_full_image_tvImageNumber)).getText().toString());
        full.findViewById(R.id.activity_full_image_taMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the add-details item; idling lets the
        // details dialog fragment show.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.manu_actionbar_full_image_btnAddDetails));
        ShadowLooper.idleMainLooper();
        Dialog details = ((DialogFragment) full.getSupportFragmentManager().findFragmentByTag("PhotoDetailsDialog")).getDialog();
        ((Spinner) details.findViewById(R.id.sp_service)).setSelection(1);
        ((EditText) details.findViewById(R.id.ed_comment)).setText("Cracked grout");
        details.findViewById(R.id.tv_submit).performClick();
        // Submitting ends the viewer with result 123, and that result is handed back to the
        // wizard, which puts the photo on the chosen service.
        assertEquals(123, shadowOf(full).getResultCode());
        shadowOf(wizard).receiveResult(view, 123, shadowOf(full).getResultIntent());
        assertEquals(Arrays.asList(floor), Utils.newBookingServicesList.get(1).getTempImagesPath());

        // Row 0 now opens the wall photo, as the img_path extra shows.
        row(photos, 0).performClick();
        view = shadowOf(wizard).getNextStartedActivity();
        assertEquals(wall, view.getStringExtra("img_path"));
        full = Robolectric.buildActivity(FullImageNewBookingActivity.class, view).setup().get();
        full.findViewById(R.id.activity_full_image_taMenu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.manu_actionbar_full_image_btnDelete));
        // Delete's result is handed back the same way, with 123; afterwards the list holds one
        // photo.
        shadowOf(wizard).receiveResult(view, 123, shadowOf(full).getResultIntent());
        assertEquals(1, photos.getAdapter().getItemCount());
        MakeBookingActivity.fb_next.performClick();
        ShadowLooper.idleMainLooper();

        // the overview: prices, free parking, the note; next confirms
        page = step(wizard, CustomerBookingOverviewFragment.class);
        // The date text starts with tomorrow's date in English and, after a line break, the start
        // of a time range beginning 10:00 AM.
        assertTrue(((TextView) page.findViewById(R.id.tv_date_time_selected)).getText().toString()
                .startsWith(new SimpleDateFormat("EEE, MMM d, yyyy", Locale.ENGLISH).format(tomorrow.getTime()) + "\n10:00 AM - "));
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.rv_services)).getAdapter().getItemCount());
        assertTrue("the two hours of grout sealing", shows(page.findViewById(R.id.rv_services), "x 2 "));
        // $280 = 160 for the tiles + 120 for two hours of grout sealing.
        assertEquals("$280.00", ((TextView) page.findViewById(R.id.tv_estimate_total)).getText().toString());
        assertEquals("Gate code 1234", ((TextView) page.findViewById(R.id.tv_note)).getText().toString());
        page.findViewById(R.id.tv_yes_parking).performClick();
        MakeBookingActivity.fb_next.performClick();
        // The wizard finishes once the booking is made, and it starts the booking details with the
        // new id.
        await("the booking is made and opens", wizard::isFinishing);
        Intent details2 = shadowOf(wizard).getNextStartedActivity();
        assertEquals(BookingDetailesActivityNew.class.getName(), details2.getComponent().getClassName());
        int id = details2.getIntExtra("bookingID", 0);

        // The booking as the server holds it: customer, both services, note, parking flag,
        // Olivia's address and the tagged photo.
        JsonObject held = server.booking(id);
        assertEquals("Olivia", held.getAsJsonObject("customer").get("first_name1").getAsString());
        assertEquals(2, held.getAsJsonArray("bookingService").size());
        assertEquals("Gate code 1234", held.get("description").getAsString());
        assertEquals("1", held.get("free_parking").getAsString());
        assertEquals("4 Bay Road Waverton -33.838", held.get("street_number").getAsString() + " " + held.get("street_address").getAsString()
                + " " + held.get("suburb").getAsString() + " " + held.get("lat").getAsString());
        assertServesJpeg(held.getAsJsonArray("images").get(0).getAsJsonObject().get("image_path").getAsString());
        BookingDetailesActivityNew booking = Robolectric.buildActivity(BookingDetailesActivityNew.class, details2).setup().get();
        // Page 2 of the details pager holds the photos, and its grid is the second child of the
        // add-photo button's parent.
        booking.viewPager.setCurrentItem(2);
        await("its photos page shows the photo", () -> booking.findViewById(R.id.tv_add_photo) != null
                && ((GridView) ((ViewGroup) booking.findViewById(R.id.tv_add_photo).getParent()).getChildAt(1)).getAdapter().getCount() == 1);
        assertEquals(280, held.get("qoute").getAsDouble(), 0.001);
        // The booking number is "B-" plus the id, both in the local table and in the wizard's
        // static bokNo.
        assertEquals("B-" + id, Booking.getByID(id).getBooking_num());
        assertEquals("B-" + id, MakeBookingActivity.bokNo);
        ContractorDashBoardNew dashboard = openDashboard();
        // The dashboard is opened again, and with day 1 picked its count is expected to be the one
        // booking just made.
        pickDay(dashboard, 1);
        assertEquals("1", count(dashboard));
    }

    @Test
    public void aRequiredValueLeftEmptyStopsTheWizardAndASearchWithNoMatchSaysSo() throws Exception {
        // "Zed" matches no customer, so the no-result text shows over an empty list.
        SearchOrCreateCustomerActivity search = search("Zed");
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_no_result).getVisibility());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.rv_customers)).getAdapter().getItemCount());

        // services() retypes "olivia", so the same search screen goes on to her services.
        GetQuoteActivity quote = quote(services(search), 0);
        // Next stays invisible until a size is chosen; the first size adds nothing, so 120 + 0 =
        // 120.
        assertEquals(View.INVISIBLE, quote.fb_next.getVisibility());
        ((RadioButton) ((RadioGroup) value(quote)).getChildAt(0)).setChecked(true);
        price(quote, "$120.00");
        assertEquals(View.VISIBLE, quote.fb_next.getVisibility());
        toEstimate(quote);
        quote.tv_book_now.performClick();
        MakeBookingActivity wizard = started(MakeBookingActivity.class);
        // With neither date nor time set, Next keeps the wizard on page 0 and puts the error on
        // the time field.
        MakeBookingActivity.fb_next.performClick();
        assertEquals(0, wizard.view_pager.getCurrentItem());
        assertEquals("Time is required.", ((TextView) step(wizard, CustomerAvailabilityFragment.class).findViewById(R.id.tv_time)).getError().toString());
    }

    /** The price request sends the chosen values of each attribute as its type has them. */
    @Test
    public void thePriceRequestSendsListValuesAsIdsAndTypedValuesAsText() throws Exception {
        GetQuoteActivity quote = quote(services(search("")), 0);
        // Each attribute is built with getCopyOFAttribute from the quote's pages and then given
        // its own values; subList(1, 3) takes the list's second and third values.
        ContractorAttribute sizes = quote.getCopyOFAttribute((ContractorAttribute) quote.pages.get(0));
        List<ContractorAttributeListValue> values = new ArrayList<>(((ContractorAttribute) quote.pages.get(0)).getContractorAttributeListValue());
        sizes.setContractorAttributeListValue(values.subList(1, 3));
        ContractorAttribute several = quote.getCopyOFAttribute(sizes);
        several.setContractor_attribute_type(ContractorAttribute.ViewTypeContractor.multiselect);
        several.setContractorAttributeListValue(values.subList(1, 3));
        ContractorAttribute none = quote.getCopyOFAttribute(sizes);
        none.setContractorAttributeListValue(new ArrayList<ContractorAttributeListValue>());
        ContractorAttribute typed = quote.getCopyOFAttribute((ContractorAttribute) quote.pages.get(1));
        typed.setContractor_attribute_default_value("150");

        JSONArray sent = quote.attributesObject(Arrays.asList(sizes, several, none, typed));
        // A single-choice attribute sends one id as text, 113 of the two it holds, while the
        // multiselect sends both as an array.
        assertEquals("{\"attribute_id\":\"11\",\"value_id\":\"113\"}", sent.get(0).toString());
        assertEquals("[112,113]", sent.getJSONObject(1).get("value_id").toString());
        // An attribute with no values sends an empty string for value_id.
        assertEquals("", sent.getJSONObject(2).get("value_id"));
        // The typed attribute sends its value, 150, as text under value_id.
        assertEquals("{\"attribute_id\":\"12\",\"value_id\":\"150\"}", sent.get(3).toString());
    }
}
