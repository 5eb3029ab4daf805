/*
 * Opens booking details through DashboardTestCase's helpers and drives them as a user would:
 * clicks on the job page, the schedule page and the photo grid, on the dialogs those clicks open
 * and on the pickers inside them. Each test then checks the screen, the local database or the JSON
 * the class's server holds after the app's requests. The server is started once per class, so
 * changes one test makes stay for the tests after it. Private helpers find pager pages by their
 * PageFragment's position argument, find schedule rows by visit id and confirm pickers through
 * their positive button.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import au.jallemex.app.R;
import au.jallemex.app.activity.bookingDetails.AddServiceActivity;
import au.jallemex.app.activity.bookingDetails.AssignInvoiceActivity;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest;
import au.jallemex.app.db.table.BookingContractorPayment;
import au.jallemex.app.dialog.DialogAccessRequestConfirm;
import au.jallemex.app.dialog.DialogViewImage;
import au.jallemex.app.dialog.SelectCustomerPropertiesFieldsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditBookingDiscountDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddSuggestedAppointmentsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ChangeDateTimeScheduleDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.EditDeclineScheduleDialog;
import au.jallemex.app.dialog.newbooking.AddPropertiesDialog;

/**
 * A booking's details as a dashboard card opens them: the job page, the schedule and the photos,
 * and the dialogs they open, against the backend stand-in.
 */
public class BookingDetailesActivityNewTest extends DashboardTestCase {

    /**
     * Views filled from the opened booking are asserted at once; the photos, discussion count,
     * share and properties are awaited, since they fill in only after the screen opens. The total
     * line joins the amount and the discount, here 120.00 and 0.00.
     */
    @Test
    public void aCardOpensTheBookingWithItsServicesPhotosDiscussionPropertiesAndShare() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        View job = details.jobFragment.requireView();

        assertTrue(shows(job.findViewById(R.id.rv_booking_service), "Tile cleaning"));
        assertTrue(shows(job.findViewById(R.id.rl_booking_address), "4 Bay Road Waverton 2060 NSW"));
        assertTrue(shows(scheduleRow(details, 7001), "Tile cleaning"));
        await("the two photos load", () -> details.jobFragment.images.size() == 2);
        await("the discussion count loads", () -> text(job, R.id.tv_discussion_count).contains("1"));
        await("the share loads", () -> text(job, R.id.tv_share_amount).contains("80"));
        await("the customer's properties load", () -> shows(job.findViewById(R.id.rv_properties), "Access"));
        assertEquals("Total $120.00 (discount 0.00)", text(details, R.id.tv_total));
    }

    /**
     * A share of $45.00 with $20.00 paid shows as a partial payment; the breakdown's still-to-pay
     * is their difference, 45.00 - 20.00 = 25.00, and its payment row joins amount, status and
     * yesterday's date in US format with two spaces between each.
     */
    @Test
    public void theBreakdownShowsTheSharePaymentsAndWhatIsStillToBePaid() throws Exception {
        BookingDetailesActivityNew details = open(-1, "Olivia");
        View job = details.jobFragment.requireView();
        await("the share loads", () -> text(job, R.id.tv_share_amount).equals("$45.00"));
        assertEquals(details.getString(R.string.partial_payment), text(job, R.id.tv_share_status));

        job.findViewById(R.id.tv_breakdown).performClick();
        BreakDownPaymentsActivity breakdown = started(BreakDownPaymentsActivity.class);
        assertEquals("Your share: $45.00", text(breakdown, R.id.tv_share_amount));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(shows(breakdown.findViewById(R.id.ll_payments), "$20.00  paid  " + new java.text.SimpleDateFormat("EEE, MMM d, yyyy", java.util.Locale.US).format(yesterday.getTime())));
        assertEquals("Paid: $20.00", text(breakdown, R.id.tv_total_paid));
        assertEquals("Still to pay: $25.00", text(breakdown, R.id.tv_still_to_pay));
    }

    @Test
    public void anAssignedInvoiceIsHeldByTheServerAndTheJobPageNoLongerOffersIt() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        View job = details.jobFragment.requireView();
        View assignInvoice = job.findViewById(R.id.tv_assign_invoice);
        await("the share loads", () -> text(job, R.id.tv_share_amount).equals("$80.00"));
        assertTrue(assignInvoice.isEnabled());

        assignInvoice.performClick();
        Intent request = startedIntent(AssignInvoiceActivity.class);
        // Robolectric records the started intent without opening the screen, so the test builds
        // AssignInvoiceActivity itself from that same intent.
        AssignInvoiceActivity assign = Robolectric.buildActivity(AssignInvoiceActivity.class, request).setup().get();
        assertEquals("Your invoice for booking B-1001 is for your share: $80.00", text(assign, R.id.tv_msg));
        assign.findViewById(R.id.tv_assign).performClick();
        await("the screen closes", assign::isFinishing);
        // The server's booking holds the invoice as its first contractor payment, now assigned and
        // for the whole share of 80.
        JsonObject invoice = server.booking(1001).getAsJsonArray("contractor_payments").get(0).getAsJsonObject();
        assertEquals("assigned", invoice.get("contractor_invoice_status").getAsString());
        assertEquals(80, invoice.get("invoice_amount").getAsDouble(), 0);

        // After the return to the details screen the await waits for the job page to disable
        // assigning; the local BookingContractorPayment row of booking 1001 must then read
        // assigned as well.
        StartJobBookingDetailsActivityTest.returnTo(details, request, assign);
        await("assigning is no longer offered", () -> !assignInvoice.isEnabled());
        assertEquals("assigned", BookingContractorPayment.getBookingContractorPayment(1001).get(0).getContractor_invoice_status());
    }

    @Test
    public void addingAServiceOpensTheServiceScreenWhileTheBookingIsOpenAndAsksForAccessOnceItIsClosed() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        View addService = details.jobFragment.requireView().findViewById(R.id.add_service);
        addService.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddServiceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1001, intent.getIntExtra("bookingId", 0));

        // Only the in-memory booking is marked completed, the server keeps its status; the same
        // click now shows DialogAccessRequestConfirm instead of starting AddServiceActivity.
        details.booking.setStatus(details.getString(R.string.booking_stauts_captial_letters_completed));
        addService.performClick();
        dialog(details, DialogAccessRequestConfirm.class);
    }

    @Test
    public void aVisitMovesToAnotherTimeAndAPastDayOrAnEndBeforeTheStartIsRefused() throws Exception {
        BookingDetailesActivityNew details = open(2, "Mia");
        assertEquals(2, details.visits.size());
        int visitId = details.visits.get(0).getId();
        Dialog change = changeDialog(details);

        DatePickerDialog datePicker = pick(change, R.id.ll_spinner_date, DatePickerDialog.class);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The date goes in through the picker's listener: yesterday marks the date field with
        // can_not_be_past_date and disables submit.
        shadowOf(datePicker).getOnDateSetListenerCallback().onDateSet(datePicker.getDatePicker(), yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(details.getString(R.string.can_not_be_past_date), ((TextView) change.findViewById(R.id.tv_date)).getError().toString());
        assertFalse(change.findViewById(R.id.tv_submit).isEnabled());

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 4);
        shadowOf(datePicker).getOnDateSetListenerCallback().onDateSet(datePicker.getDatePicker(), later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        // An end of 07:00, set while no start time has been picked in this dialog, is refused with
        // invalid_date on the end field, and submit stays disabled.
        setTime(pick(change, R.id.ll_spinner_end_time, TimePickerDialog.class), 7, 0);
        assertEquals(details.getString(R.string.invalid_date), ((TextView) change.findViewById(R.id.tv_end_time)).getError().toString());
        assertFalse(change.findViewById(R.id.tv_submit).isEnabled());
        setTime(pick(change, R.id.ll_spinner_start_time, TimePickerDialog.class), 10, 0);
        setTime(pick(change, R.id.ll_spinner_end_time, TimePickerDialog.class), 12, 30);
        change.findViewById(R.id.tv_submit).performClick();

        // Calendar months count from 0, hence the + 1: month index 2 becomes 03 in the day text;
        // the server must then hold the visit from day 10:00:00 to day 12:30:00.
        String day = String.format("%04d-%02d-%02d", later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH));
        await("the stand-in holds the new time", () -> server.visit(visitId).get("dateStart").getAsString().equals(day + " 10:00:00"));
        assertEquals(day + " 12:30:00", server.visit(visitId).get("dateEnd").getAsString());
        // The reload is matched on the visit's end in epoch millis, which held parses from the day
        // and 12:30 in the default time zone.
        await("the schedule reloads", () -> details.visits.stream().anyMatch(v -> v.getId() == visitId && v.getDateEnd().getTime() == held(day + " 12:30")));
        assertTrue(shows(scheduleRow(details, visitId), "12:30"));
    }

    @Test
    public void suggestedTimesAreAddedAndSent() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        RecyclerView suggestions = details.jobFragment.requireView().findViewById(R.id.rv_time_suggestions);
        // layOut gives the RecyclerView its children, so getChildAt(0) is the first suggestion
        // row.
        layOut(suggestions);
        suggestions.getChildAt(0).performClick();
        Dialog dialog = dialog(details, AddSuggestedAppointmentsDialog.class);
        // Add more appends a day row; child 1 is that new row, which has no date yet.
        dialog.findViewById(R.id.tv_add_more).performClick();
        RecyclerView days = dialog.findViewById(R.id.rv_available_time);
        layOut(days);
        // A start time before the day: the day is marked until one is picked.
        ((ViewGroup) days.getChildAt(1).findViewById(R.id.ll_intervals)).getChildAt(0).performClick();
        assertEquals(details.getString(R.string.pick_date), ((TextView) days.getChildAt(1).findViewById(R.id.tv_date)).getError().toString());
        DatePickerDialog datePicker = pick(days.getChildAt(1), R.id.tv_date, DatePickerDialog.class);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        // The picker is moved three days on and confirmed, then the list is laid out again so the
        // row shows the date.
        datePicker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        confirm(datePicker);
        layOut(days);
        // Moves the main looper's clock a second on, so messages queued with a delay up to then
        // run before the interval is tapped again.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ((ViewGroup) days.getChildAt(1).findViewById(R.id.ll_intervals)).getChildAt(0).performClick();
        // The latest dialog is the time picker that tap opened; 09:00 becomes the new suggestion's
        // start.
        setTime((TimePickerDialog) ShadowDialog.getLatestDialog(), 9, 0);
        layOut(days);
        // No day row may still carry an error, the row that was marked before included.
        for (int i = 0; i < days.getChildCount(); i++) {
            assertNull("the day is set", ((TextView) days.getChildAt(i).findViewById(R.id.tv_date)).getError());
        }
        dialog.findViewById(R.id.tv_submit).performClick();

        String day = String.format("%04d-%02d-%02d", later.get(Calendar.YEAR), later.get(Calendar.MONTH) + 1, later.get(Calendar.DAY_OF_MONTH));
        // The booking then holds two suggestions; the added one is second, from 09:00 to 11:00,
        // that is the start plus two hours.
        await("the stand-in holds both times", () -> server.booking(1001).getAsJsonArray("timeSuggestions").size() == 2);
        JsonObject sent = server.booking(1001).getAsJsonArray("timeSuggestions").get(1).getAsJsonObject();
        assertEquals(day + " 09:00:00", sent.get("from").getAsString());
        assertEquals("the service's two hours", day + " 11:00:00", sent.get("to").getAsString());
    }

    @Test
    public void aDiscountAboveTheTotalIsRefusedAndOneWithinItLowersTheTotal() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        details.findViewById(R.id.tv_total).performClick();
        Dialog dialog = dialog(details, AddEditBookingDiscountDialog.class);
        ((EditText) dialog.findViewById(R.id.ed_discount)).setText("120.01");
        // 120.01 is one cent over the 120.00 total, so saving shows
        // discount_cannot_be_larger_than_total inside the dialog.
        dialog.findViewById(R.id.tv_save).performClick();
        assertEquals(details.getString(R.string.discount_cannot_be_larger_than_total), text(dialog.findViewById(android.R.id.content), R.id.tv_error));

        ((EditText) dialog.findViewById(R.id.ed_discount)).setText("20");
        dialog.findViewById(R.id.tv_save).performClick();
        // A discount of 20 lowers the 120.00 total to 100.00; the server then holds total_discount
        // 20 and qoute 100.
        await("the total follows the discount, the company's prices holding the tax", () -> text(details, R.id.tv_total).equals("Total $100.00 (discount 20.00)"));
        JsonObject held = server.booking(1001);
        assertEquals(20, held.get("total_discount").getAsDouble(), 0);
        assertEquals(100, held.get("qoute").getAsDouble(), 0);
    }

    @Test
    public void aLongPressDeletesAPhotoTheServerHolds() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        await("the two photos load", () -> details.jobFragment.images.size() == 2);
        // Pager page 2 is the photo grid, which sits as the second child of the page's root view.
        details.viewPager.setCurrentItem(2);
        GridView grid = (GridView) ((ViewGroup) page(details, 2)).getChildAt(1);
        layOut(page(details, 2));
        // Confirming the long press's AlertDialog deletes the first photo; the count must fall
        // from 2 to 1 in the fragment, on the server and in the grid's adapter.
        grid.getChildAt(0).findViewById(R.id.img).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the photo leaves the grid", () -> details.jobFragment.images.size() == 1);
        assertEquals(1, server.booking(1001).getAsJsonArray("images").size());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aRotationKeepsThePhotoViewerWholeAndClosesTheDialogsThatLostTheirCaller() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        View job = details.jobFragment.requireView();
        // The server holds one photo less once the long-press test has run.
        await("the photos load", () -> !details.jobFragment.images.isEmpty());
        // photos is read from the fragment, so the counter check holds whatever number of photos
        // the server has.
        int photos = details.jobFragment.images.size();
        details.viewPager.setCurrentItem(2);
        GridView grid = (GridView) ((ViewGroup) page(details, 2)).getChildAt(1);
        layOut(page(details, 2));
        // Tapping the last photo opens the viewer at it, so its counter reads photos / photos, for
        // example 2 / 2.
        grid.getChildAt(photos - 1).findViewById(R.id.img).performClick();
        assertEquals(photos + " / " + photos, text(dialog(details, DialogViewImage.class).findViewById(android.R.id.content), R.id.tv_counter));
        RecyclerView suggestions = job.findViewById(R.id.rv_time_suggestions);
        layOut(suggestions);
        suggestions.getChildAt(0).performClick();
        dialog(details, AddSuggestedAppointmentsDialog.class);
        RecyclerView properties = job.findViewById(R.id.rv_properties);
        await("the customer's properties load", () -> shows(properties, "Access"));
        layOut(properties);
        properties.getChildAt(0).findViewById(R.id.tv_add_properties_name).performClick();
        dialog(details, SelectCustomerPropertiesFieldsDialog.class);

        // recreated rebuilds the activity as a rotation does; the viewer comes back with the same
        // counter, while the suggestion and property dialogs opened from the old screen are not
        // held by the new one.
        BookingDetailesActivityNew rotated = recreated(details);
        assertEquals(photos + " / " + photos, text(dialog(rotated, DialogViewImage.class).findViewById(android.R.id.content), R.id.tv_counter));
        assertTrue(holdsNo(rotated, AddSuggestedAppointmentsDialog.class));
        assertTrue(holdsNo(rotated, SelectCustomerPropertiesFieldsDialog.class));
    }

    @Test
    public void theCustomersNameOpensTheirPropertiesWhereAValueIsAdded() throws Exception {
        ContactBookingDetailsActivity contact = openContact(0, "Olivia");
        RecyclerView properties = contact.findViewById(R.id.rv_properties);
        // The first property shows one value before the add, so the added value makes two in the
        // server's customer properties.
        await("the properties load", () -> shows(properties, "Side gate code 4821"));

        properties.getChildAt(0).findViewById(R.id.ll_add_properties).performClick();
        Dialog add = dialog(contact, AddPropertiesDialog.class);
        ((EditText) add.findViewById(R.id.ed_text)).setText("Dog in the yard");
        add.findViewById(R.id.tv_submit).performClick();
        await("the stand-in holds the value", () -> server.booking(1001).getAsJsonObject("customer").getAsJsonArray("properties")
                .get(0).getAsJsonObject().getAsJsonArray("values").size() == 2);
    }

    @Test
    public void aPastVisitOffersWhatHappenedAtIt() throws Exception {
        BookingDetailesActivityNew details = open(-1, "Olivia");
        // Tapping the row of a visit in the past shows its update dialog with the before-visit
        // section visible and both the yes and no answers wired.
        scheduleRow(details, details.visits.get(0).getId()).performClick();

        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals(View.VISIBLE, update.findViewById(R.id.ll_before_visit_started).getVisibility());
        assertTrue(update.findViewById(R.id.tv_yes).hasOnClickListeners());
        assertTrue(update.findViewById(R.id.tv_no).hasOnClickListeners());
    }

    /** The "edit" choice of the first visit's actions, as a tap on its row offers it. */
    private static Dialog changeDialog(BookingDetailesActivityNew details) throws InterruptedException {
        scheduleRow(details, details.visits.get(0).getId()).performClick();
        ViewGroup options = dialog(details, EditDeclineScheduleDialog.class).findViewById(R.id.ll_options);
        // The first entry of ll_options is the edit choice; its click opens
        // ChangeDateTimeScheduleDetailsDialog, which is returned.
        options.getChildAt(0).performClick();
        return dialog(details, ChangeDateTimeScheduleDetailsDialog.class);
    }

    /**
     * Shows schedule page 1, lays it out and returns the row of the visit with this id. The child
     * index is the visit's index in details.visits, so rows must be laid out from the first in
     * that order; an unknown id throws NoSuchElementException from get().
     */
    public static View scheduleRow(BookingDetailesActivityNew details, int visitId) throws InterruptedException {
        details.viewPager.setCurrentItem(1);
        RecyclerView schedule = (RecyclerView) page(details, 1);
        layOut(schedule);
        return schedule.getChildAt(details.visits.indexOf(details.visits.stream().filter(v -> v.getId() == visitId).findFirst().get())).findViewById(R.id.row_bookingdetails_schedulevisit);
    }

    /**
     * The await runs the looper until a PageFragment with this position argument has a view; the
     * lookup after it then returns that view.
     */
    private static View page(BookingDetailesActivityNew details, int position) throws InterruptedException {
        await("page " + position + " shows", () -> details.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BookingDetailesActivityNew.PageFragment && f.getView() != null && f.requireArguments().getInt("position") == position));
        return details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BookingDetailesActivityNew.PageFragment && f.requireArguments().getInt("position") == position)
                .findFirst().get().requireView();
    }

    /**
     * Parses a local yyyy-MM-dd HH:mm time in the default zone to epoch millis; a parse failure
     * fails the test as an AssertionError.
     */
    private static long held(String dateTime) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateTime).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * For a dialog the search starts at its content view.
     */
    private static <T extends Dialog> T pick(Dialog dialog, int id, Class<T> type) {
        return pick(dialog.findViewById(android.R.id.content), id, type);
    }

    /**
     * Clicks the view and returns the newest dialog; if the click opened none, that is an earlier
     * dialog and the cast throws ClassCastException unless its type happens to match.
     */
    private static <T extends Dialog> T pick(View root, int id, Class<T> type) {
        root.findViewById(id).performClick();
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * updateTime only moves the picker; the dialog's listener gets the time when confirm clicks
     * the positive button.
     */
    private static void setTime(TimePickerDialog picker, int hour, int minute) {
        picker.updateTime(hour, minute);
        confirm(picker);
    }

    /** The dialog's positive button, whose click the main looper delivers. */
    private static void confirm(android.app.AlertDialog dialog) {
        // DatePickerDialog and TimePickerDialog both extend android.app.AlertDialog, so both go
        // through here; the androidx AlertDialog of the photo delete is clicked directly instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling here lets the listener finish before the next assertion reads the dialog's
        // fields.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both text overloads cast the found view to TextView, so an id that is missing or not a text
     * view fails with an exception rather than returning text.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
