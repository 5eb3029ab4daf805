/*
 * Exercises the add and edit service screens, their product dialogs and the services list's rules
 * for opening the editor, against a local test server. The helpers add a service from the job
 * page, pick a product through AddProductDialog and SearchProductsDialog, open the editor from the
 * first service row, or build a services-list row by hand inside a bare BaseActivity. The tests
 * check prices on screen, the JSON the server holds and the rows kept in the local database after
 * sync. Each test begins from the base class's open or signInAndSync, so every test starts from a
 * freshly synced booking set.
 */
package au.jallemex.app.activity.bookingDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsServicesListAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddProductDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.DialogPriceNewConfirmApply;
import au.jallemex.app.dialog.bookingdetailsdialogs.SearchProductsDialog;

/** The service screens as JobFragment and the services list open them, against the stand-in. */
public class BookingServiceActivityTest extends DashboardTestCase {

    /**
     * Only an Activity or a Dialog is accepted; any other object is cast to Dialog and fails.
     */
    private static String text(Object from, int id) {
        View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((Dialog) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** AddServiceActivity as the job page's add service opens it, with the n-th of the contractor's services chosen. */
    private static AddServiceActivity addService(BookingDetailesActivityNew details, int service) throws Exception {
        // The spinner's position indexes the contractor's services, so 1 picks the second service
        // in that list.
        details.findViewById(R.id.add_service).performClick();
        AddServiceActivity screen = started(AddServiceActivity.class);
        ((Spinner) screen.findViewById(R.id.sp_service)).setSelection(service);
        return screen;
    }

    /** AddProductDialog from the screen's add product, with the n-th entry of the product search picked. */
    private static Dialog addProduct(BookingServiceActivity screen, int entry) throws InterruptedException {
        screen.findViewById(R.id.tv_add_product).performClick();
        Dialog product = dialog(screen, AddProductDialog.class);
        product.findViewById(R.id.tv_product_selected).performClick();
        ListView items = dialog(screen, SearchProductsDialog.class).findViewById(R.id.lv_items);
        // performItemClick is given a null view, so the list's listener sees only the position and
        // id.
        items.performItemClick(null, entry, entry);
        return product;
    }

    /** EditServiceActivity as a tap on the booking's first service on the job page opens it. */
    private static EditServiceActivity editService(BookingDetailesActivityNew details) {
        View services = details.findViewById(R.id.rv_booking_service);
        // The RecyclerView needs a layout pass before findViewById can reach a row; the first row
        // found is the one clicked.
        layOut(services);
        services.findViewById(R.id.ll_details).performClick();
        // The start of EditServiceActivity is posted, so the looper is drained before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        return started(EditServiceActivity.class);
    }

    @Test
    public void aProductIsAddedAndEditedWithTheLivePriceAndTheSavedServiceReachesTheServer() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        AddServiceActivity screen = addService(details, 1);
        // An hour's grout sealing is priced at 60, so the total reads $60.00 once the live price
        // has loaded.
        await("the live price of an hour's grout sealing", () -> text(screen, R.id.tv_total).equals("$60.00"));
        assertEquals("60.00", text(screen, R.id.et_unit_price));

        // Saved before a product is picked, the dialog asks for one and adds nothing.
        screen.findViewById(R.id.tv_add_product).performClick();
        Dialog none = dialog(screen, AddProductDialog.class);
        none.findViewById(R.id.tv_save).performClick();
        await("the prompt", () -> shows(none.getWindow().getDecorView(), screen.getString(R.string.please_select_product)));
        // The dialog's save with no product leaves the screen's product list untouched.
        assertTrue(screen.bookingServiceProducts.isEmpty());
        none.dismiss();

        // Entry 0 is the custom product; 1 the sealer at 24, sold at 30.
        Dialog product = addProduct(screen, 1);
        assertEquals("Penetrating sealer 1 L", text(product, R.id.tv_product_selected));
        type(product, R.id.et_quantity, "2");
        // Quantity 2 at the sale price of 30 gives a sub-total of 60, shown without decimals.
        assertEquals("60", text(product, R.id.ed_new_sub_total));
        product.findViewById(R.id.tv_save).performClick();
        // Service 60 plus two sealers at 30 gives $120.00.
        await("the service and the sealer", () -> text(screen, R.id.tv_total).equals("$120.00"));

        RecyclerView products = screen.findViewById(R.id.rv_products);
        await("the product's row", () -> products.getChildCount() == 1);
        products.getChildAt(0).findViewById(R.id.ll_products).performClick();
        Dialog edit = dialog(screen, AddProductDialog.class);
        assertEquals("Remove", text(edit, R.id.tv_cancel));
        type(edit, R.id.et_quantity, "3");
        edit.findViewById(R.id.tv_save).performClick();
        // Three sealers make 90, plus the service's 60, giving $150.00.
        await("three sealers", () -> text(screen, R.id.tv_total).equals("$150.00"));
        assertEquals("3.00", ((TextView) products.getChildAt(0).findViewById(R.id.tv_product_quantity)).getText().toString());

        screen.findViewById(R.id.tv_save).performClick();

        await("the screen closes once the server holds the service", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not return results on its own, so the job page is handed the screen's
        // RESULT_OK here.
        shadowOf(details).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        assertTrue("the job page lists the sealer", shows(details.findViewById(R.id.rv_booking_service), "Penetrating sealer 1 L"));
        assertEquals(2, server.booking(1001).getAsJsonArray("bookingService").size());
        JsonObject added = server.booking(1001).getAsJsonArray("bookingService").get(1).getAsJsonObject();
        assertEquals("Grout sealing", added.get("service_name").getAsString());
        assertEquals(150, added.get("total").getAsDouble(), 0.001);
        JsonArray sealers = added.getAsJsonArray("service_products");
        assertEquals(1, sealers.size());
        assertEquals("Penetrating sealer 1 L", sealers.get(0).getAsJsonObject().get("product").getAsString());
        assertEquals(3, sealers.get(0).getAsJsonObject().get("quantity").getAsDouble(), 0.001);
        // The booking's sub-total of 270 is the new service's 150 plus the 120 it already held.
        assertEquals(270, server.booking(1001).get("sub_total").getAsDouble(), 0.001);
        assertEquals("the total follows, the company's prices holding the tax", 270, server.booking(1001).get("qoute").getAsDouble(), 0.001);
        await("the job page's total", () -> text(details, R.id.tv_total).startsWith("Total $270.00"));

        int id = added.get("original_contractor_service_booking_id").getAsInt();
        // Polls until no unsynced copy of booking 1001 remains and the service fetched back from
        // the server has its one product stored locally.
        await("the server's copy is kept here", () -> Booking.getBookingsNotSync(MainApplication.getLoginUser(), 1001) == null
                && BookingService.getBookingServiceByID(id) != null && BookingService.getBookingServiceByID(id).getBookingServiceProducts().size() == 1);
        BookingServiceProducts kept = BookingService.getBookingServiceByID(id).getBookingServiceProducts().iterator().next();
        assertEquals(3, kept.getQuantity(), 0.001);
        assertEquals(30, kept.getSale_price(), 0.001);
    }

    @Test
    public void theRecommendedPriceIsKeptOrApplied() throws Exception {
        // Olivia's grout sealing yesterday was booked at 50; the contractor's price is now 60.
        BookingDetailesActivityNew details = open(-1, "Olivia");
        EditServiceActivity keep = editService(details);
        Dialog offer = dialog(keep, DialogPriceNewConfirmApply.class);
        // The offer names both prices: the booked 50 as the current price and the contractor's 60
        // as the recommended one.
        assertEquals("Keep current ($50.00)", text(offer, R.id.No));
        offer.findViewById(R.id.No).performClick();
        await("the kept price", () -> text(keep, R.id.tv_total).equals("$50.00"));
        assertEquals("50.00", text(keep, R.id.et_unit_price));
        // Each editor is finished before the next tap, so every editService call reads a freshly
        // started screen.
        keep.finish();

        EditServiceActivity apply = editService(details);
        Dialog again = dialog(apply, DialogPriceNewConfirmApply.class);
        assertEquals("Apply recommended price ($60.00)", text(again, R.id.Yes));
        again.findViewById(R.id.Yes).performClick();
        await("the recommended price", () -> text(apply, R.id.et_unit_price).equals("60.00") && text(apply, R.id.tv_total).equals("$60.00"));
        apply.finish();

        // Rebuilt after a rotation, the screen closes the offer that lost the screen it answers to.
        EditServiceActivity rotating = editService(details);
        // The offer has to be showing before the rebuild for the check after it to mean anything.
        dialog(rotating, DialogPriceNewConfirmApply.class);
        assertTrue(holdsNo(recreated(rotating), DialogPriceNewConfirmApply.class));
    }

    @Test
    public void theProductDialogRecalculatesMarkupDiscountAndSubTotal() throws Exception {
        AddServiceActivity screen = addService(open(0, "Olivia"), 0);
        // The tile cleaner costs 20 and sells at 30.
        Dialog product = addProduct(screen, 1);
        // Cost 20 sold at 30 is a markup of (30 − 20) / 20 = 50 percent.
        assertEquals("50", text(product, R.id.et_markup));
        type(product, R.id.ed_sale_price_per_unit, "25");
        // A sale price of 25 over the cost of 20 gives a markup of 25 percent.
        assertEquals("25", text(product, R.id.et_markup));
        type(product, R.id.et_quantity, "2");
        type(product, R.id.et_discount, "10");
        assertEquals("47.5", text(product, R.id.ed_new_sub_total));
        ((Spinner) product.findViewById(R.id.sp_product_markup_type)).setSelection(1);
        ((Spinner) product.findViewById(R.id.sp_product_discount_type)).setSelection(1);
        // In dollars the markup is 25 − 20 = 5, and the sub-total is 2 × 25 − 10 = 40.
        await("the amounts in dollars", () -> text(product, R.id.et_markup).equals("5") && text(product, R.id.ed_new_sub_total).equals("40"));

        // Selling below cost is flagged: 2 × 21 − 10 is below the cost of 40. A discount above the
        // sale price blocks the save.
        type(product, R.id.ed_sale_price_per_unit, "21");
        TextInputLayout salePrice = product.findViewById(R.id.til_sale_price_per_unit);
        assertEquals(screen.getString(R.string.cost_of_this_product_is_larger_than_sale_price), salePrice.getError().toString());
        type(product, R.id.et_discount, "25");
        // The same sale price is typed again after the discount, so the discount hint is checked
        // with both new values in place.
        type(product, R.id.ed_sale_price_per_unit, "21");
        assertEquals(View.VISIBLE, product.findViewById(R.id.ll_discount_hint).getVisibility());
        product.findViewById(R.id.tv_save).performClick();
        // The blocked save adds nothing to the screen's product list.
        assertTrue(screen.bookingServiceProducts.isEmpty());
    }
    /** Taps the first service of the booking in the job tab's services list. */
    private static void tapService(BaseActivity host, Fragment job, int bookingId) {
        // The services are copied from the locally stored booking, so this needs a prior sync, and
        // a booking with no services fails at getView(0).
        ArrayList<BookingService> services = new ArrayList<>(Booking.getByID(bookingId).getBookingService());
        FrameLayout list = new FrameLayout(host);
        // Each call replaces the host's content with a new frame, so rows from earlier taps do not
        // linger on screen.
        host.setContentView(list);
        // The adapter builds the row itself when given no view to reuse, so its click handler
        // belongs to this adapter and this fragment.
        View row = new BookingDetailsServicesListAdapter(job, host, services).getView(0, null, list);
        list.addView(row);
        row.findViewById(R.id.ll_details).performClick();
        // Dialogs, snackbars and activity starts posted by the click run only once the main looper
        // is drained.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServicesListOpensTheEditorOnlyWhenTheRulesAllow() throws Exception {
        signInAndSync();
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Fragment job = new Fragment();
        // commitNow attaches the fragment at once, so the adapter receives a fragment already
        // added to the host.
        host.getSupportFragmentManager().beginTransaction().add(job, "job").commitNow();

        tapService(host, job, 1001);
        // Reading the next started activity removes it from the queue, so the null check at the
        // end sees only starts from later taps.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(EditServiceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1001, opened.getIntExtra("bookingID", 0));
        assertEquals(5001, opened.getIntExtra("bookingServiceID", 0));

        // Another worker's service.
        tapService(host, job, 1003);
        await("edit denied", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.getString(R.string.edit_denied)));
        ShadowDialog.getLatestDialog().dismiss();

        // A visit still to be accepted.
        tapService(host, job, 1002);
        await("the visits must be accepted first", () -> shows(host.getWindow().getDecorView(), host.getString(R.string.services_must_be_accepted)));
        // The snackbar is left to time out before the next tap, so a later message is not held
        // behind it.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        // A completed booking: access has to be asked for.
        Booking done = Booking.getByID(1001);
        // Only the local copy is marked completed; the list reads its services from that copy.
        done.setStatus("COMPLETED");
        Booking.updateBooking(done);
        tapService(host, job, 1001);
        await("the access request", () -> host.getSupportFragmentManager().findFragmentByTag("AccessRequestConfirm") != null);

        // A subworker edits nothing.
        JsonObject subworker = MainApplication.gson.toJsonTree(MainApplication.getLoginUser()).getAsJsonObject();
        subworker.addProperty("user_role", "subworker");
        MainApplication.setLoginUser(MainApplication.gson.fromJson(subworker, User.class));
        tapService(host, job, 1003);
        await("no permission", () -> shows(host.getWindow().getDecorView(), host.getString(R.string.no_permission_edit_booking)));
        // None of the refused taps after the first one starts an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
