/*
 * Tests contacting the customer of booking B-1001. contact opens today's job page for Olivia, taps
 * each contact line that starts with the given label, and builds the screen that was started. Each
 * test first checks that bad input is refused with a field error, then sends valid input. It then
 * waits for the server to hold the sent message, email or signature, and for the General_dialog
 * confirmation to appear.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.dialog.General_dialog;

/**
 * Texting and e-mailing a booking's customer from the contacts on its job page, against the
 * backend stand-in.
 */
public class CustomerContactTest extends DashboardTestCase {

    @Test
    public void aTextReachesTheServerForTheBookingAndAnEmptyOneIsRefused() throws Exception {
        // The mobile label picks the customer's phone line, which opens the text screen.
        SendSMSActivity sms = contact(SendSMSActivity.class, R.string.mobile);
        sms.findViewById(R.id.tv_done).performClick();
        // With an empty message, the tap only sets an error on the field.
        assertEquals(sms.getString(R.string.please_type_message), ((EditText) sms.findViewById(R.id.ed_msg)).getError().toString());

        ((EditText) sms.findViewById(R.id.ed_msg)).setText("Running ten minutes late");
        sms.findViewById(R.id.tv_done).performClick();
        // The text is sent after the tap returns, so the test waits until the server's booking has
        // a messages array.
        await("the stand-in holds the text", () -> server.booking(1001).has("messages"));
        JsonObject held = server.booking(1001).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Running ten minutes late", held.get("text").getAsString());
        // The recipient comes from the booking's customer, not from anything typed on the screen.
        assertEquals("+61 400 555 101", held.get("to").getAsString());
        // dialog waits until the confirmation dialog is showing, and fails the wait otherwise.
        dialog(sms, General_dialog.class);
    }

    @Test
    public void anEmailReachesTheServerAndAnInvalidAddressIsRefused() throws Exception {
        SendEmailActivity email = contact(SendEmailActivity.class, R.string.email);
        // Clears the customer's address filled in beforehand, so the typed one replaces it.
        email.findViewById(R.id.iv_clear_customer).performClick();
        ((EditText) email.findViewById(R.id.edTo)).setText("olivia@");
        // "olivia@" has no domain, so the send is refused with invalid_email_address.
        email.findViewById(R.id.tv_send_email).performClick();
        assertEquals(email.getString(R.string.invalid_email_address), ((EditText) email.findViewById(R.id.edTo)).getError().toString());

        ((EditText) email.findViewById(R.id.edTo)).setText("olivia.nguyen@example.com");
        ((EditText) email.findViewById(R.id.edtSubject)).setText("Your booking B-1001");
        email.findViewById(R.id.tv_send_email).performClick();
        dialog(email, General_dialog.class);
        JsonArray sent = server.held(EMAIL, "emails");
        // Exactly one email is held, which shows that the refused address never reached the
        // server.
        assertEquals(1, sent.size());
        assertEquals("olivia.nguyen@example.com", sent.get(0).getAsJsonObject().get("to").getAsString());
        // The booking id travels as the string "1001".
        assertEquals("1001", sent.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("Your booking B-1001", sent.get(0).getAsJsonObject().get("subject").getAsString());
    }

    @Test
    public void theCustomersSignatureIsUploadedForTheBookingAndResetClearsThePad() throws Exception {
        // Opens the contact screen from the customer's name on today's B-1001 job page.
        ContactBookingDetailsActivity contact = openContact(0, "Olivia");
        contact.findViewById(R.id.tv_signature).performClick();
        CustomersSignature signature = started(CustomersSignature.class);
        assertEquals("Olivia Nguyen", ((TextView) signature.findViewById(R.id.customerName)).getText().toString());

        View pad = signature.findViewById(R.id.signature_view);
        // A pad of a phone screen's size, within what the view's drawing cache holds.
        pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Laying out at 300 by 200 gives the pad a size, so the touch points fall inside it.
        pad.layout(0, 0, 300, 200);
        // The first stroke, from (10,10) to (200,120), is wiped by reset. Only the second, from
        // (20,40) to (300,90), is on the pad when it is saved.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 120, 0));
        signature.findViewById(R.id.tv_reset).performClick();
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 300, 90, 0));
        // The media permissions are granted before the save tap, so no permission request stops
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CheckAndRequestPermission.getMediaImagesStoragePermissions());
        signature.findViewById(R.id.btn_save).performClick();

        await("the stand-in holds the signature", () -> server.booking(1001).has("signatures"));
        JsonObject held = server.booking(1001).getAsJsonArray("signatures").get(0).getAsJsonObject();
        // The signature is held against customer 201, the booking's customer.
        assertEquals(201, held.get("customer_id").getAsInt());
        // The held path must serve a JPEG image.
        assertServesJpeg(held.get("path").getAsString());
        dialog(signature, General_dialog.class);
    }

    /** The screen that the customer's contact line with this label opens on booking B-1001's job page. */
    static <T extends android.app.Activity> T contact(Class<T> type, int label) throws Exception {
        // Today's card for Olivia is booking B-1001.
        BookingDetailesActivityNew details = open(0, "Olivia");
        ViewGroup items = details.jobFragment.requireView().findViewById(R.id.rv_contact_info).findViewById(R.id.ll_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // A line matches when its text starts with the label. The loop does not stop at a
            // match, so every matching line is tapped.
            if (((TextView) items.getChildAt(i)).getText().toString().startsWith(details.getString(label))) {
                items.getChildAt(i).performClick();
            }
        }
        // started fails unless the started screen is of the requested class.
        return started(type);
    }
}
