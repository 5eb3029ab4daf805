/*
 * Drives the job page of booking 1001 through adding an address picked from the place search and
 * editing the booking's existing address, then checks both the redrawn address list and the JSON
 * the test server holds. Each test opens the job page, clicks into AddEditBookingAddressActivity,
 * fills its fields with type and reads them back with text. It then waits for that screen to
 * finish and replays the job page's return to the front with backOn before checking the list.
 */
package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.profile.ProfileActivityTest.suggest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.DashboardTestCase;

/** A booking's job addresses added and edited from its job page, against the backend stand-in. */
public class AddEditBookingAddressActivityTest extends DashboardTestCase {

    @Test
    public void anAddressFoundInThePlaceSearchIsAddedToTheJobPage() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        details.findViewById(R.id.tv_add_address).performClick();
        AddEditBookingAddressActivity add = started(AddEditBookingAddressActivity.class);
        AutoCompleteTextView search = add.findViewById(R.id.autoCompleteTextView);
        suggest(search, "macquarie");
        // The listener is called directly with position 0, so the first suggestion is chosen
        // without a real dropdown tap; parent and view are passed as null.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The point appears only after the chosen place is looked up, so the test polls for it
        // before typing the street fields.
        await("the place is taken", () -> text(add, R.id.tv_point).equals("-33.8599, 151.2125"));
        type(add, R.id.et_street_number, "1");
        type(add, R.id.et_street_name, "Macquarie Street");
        type(add, R.id.et_suburb, "Sydney");
        type(add, R.id.et_postcode, "2000");
        add.findViewById(R.id.tv_save).performClick();

        await("the address is saved", add::isFinishing);
        backOn(details);
        assertTrue(shows(details.findViewById(R.id.rl_booking_address), "1 Macquarie Street Sydney 2000 NSW"));
        // The booking starts with one address, as the edit test still counts one after saving, so
        // the added address is the second entry and carries marker B.
        JsonArray held = server.booking(1001).getAsJsonArray("addresses");
        assertEquals(2, held.size());
        assertEquals("B", held.get(1).getAsJsonObject().get("marker_label").getAsString());
        assertEquals("-33.8599", held.get(1).getAsJsonObject().get("lat").getAsString());
    }

    @Test
    public void anEditedAddressWithAnEmptyStreetIsRefusedUntilItIsGiven() throws Exception {
        BookingDetailesActivityNew details = open(0, "Olivia");
        RecyclerView addresses = details.findViewById(R.id.rl_booking_address);
        // Without a layout pass the RecyclerView has created no rows, and getChildAt(0) would
        // return null.
        layOut(addresses);
        addresses.getChildAt(0).findViewById(R.id.ll_booking_address).performClick();
        AddEditBookingAddressActivity edit = started(AddEditBookingAddressActivity.class);
        assertEquals("Bay Road", text(edit, R.id.et_street_name));

        // A lone space has to count as an empty street, since the save is refused with the
        // required error.
        type(edit, R.id.et_street_name, " ");
        edit.findViewById(R.id.tv_save).performClick();
        assertEquals(edit.getString(R.string.required), String.valueOf(((TextInputLayout) edit.findViewById(R.id.til_street_name)).getError()));
        assertFalse(edit.isFinishing());

        type(edit, R.id.et_street_name, "Larkin Street");
        edit.findViewById(R.id.tv_save).performClick();
        await("the address is saved", edit::isFinishing);
        backOn(details);
        assertTrue(shows(addresses, "4 Larkin Street Waverton 2060 NSW"));
        JsonObject held = server.booking(1001);
        assertEquals(1, held.getAsJsonArray("addresses").size());
        // Editing the first address also rewrites the booking's own street_address, not only the
        // entry in its addresses array.
        assertEquals("the booking's own address", "Larkin Street", held.get("street_address").getAsString());
    }

    /** The screen comes to the front again once the one it started, with no result asked, has closed. */
    private static void backOn(Activity screen) {
        // The callbacks run in the order Android uses when a screen returns to the front after
        // being covered: pause, stop, restart, start, resume.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        instrumentation.callActivityOnResume(screen);
    }

    /**
     * setText fires the field's text watchers just as typing does, so validation and derived
     * values react.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
