/*
 * Hands RemoteMessage objects straight to a freshly set up MyFirebaseMessagingService and checks
 * what follows: database rows, posted notifications, dashboard prompts and what the server holds.
 * The push helper records SYNCED's last_update_time before delivering a message and waits until
 * that value changes, so each test resumes only after the sync the message starts. Activities and
 * services that the app starts are not run by Robolectric on their own. The tests take the started
 * intent from a shadow and build the component from it with Robolectric. Notifications are read
 * through the shadow of the system NotificationManager.
 */
package au.jallemex.app.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

import au.jallemex.app.R;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.activity.PushNotificationToSpecificViewActivity;
import au.jallemex.app.activity.SignNewContractActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivityTest;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;

/**
 * Push messages as Firebase hands them to the app, for a signed-in worker, and the push token.
 */
public class MyFirebaseMessagingServiceTest extends DashboardTestCase {

    @Test
    public void aDeletedBookingLeavesTheDatabase() throws Exception {
        signInAndSync();
        // Booking 1001 exists after the sync, and the message's booking_id makes the service
        // remove it.
        push(new RemoteMessage.Builder("server").addData("type", MyFirebaseMessagingService.BOOKING_DELETED)
                .addData("booking_id", "1001").addData("msg", "Booking B-1001 was deleted").build());
        assertNull(Booking.getByID(1001));
    }

    @Test
    public void aBookingMessageShowsANotificationThatOpensTheBooking() throws Exception {
        signInAndSync();
        push(new RemoteMessage.Builder("server").addData("type", "new discussion")
                .addData("booking_id", "1003").addData("msg", "The office wrote on B-1003").build());

        // The contentIntent's saved intent is the intent a tap on the notification would send.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushNotificationToSpecificViewActivity.class.getName(), opens.getComponent().getClassName());
        // The router is built with that tapped intent and must start BookingDetailesActivityNew,
        // passing the message's booking_id as bookingID 1003.
        PushNotificationToSpecificViewActivity router = Robolectric.buildActivity(PushNotificationToSpecificViewActivity.class, opens).setup().get();
        Intent details = shadowOf(router).getNextStartedActivity();
        assertEquals(BookingDetailesActivityNew.class.getName(), details.getComponent().getClassName());
        assertEquals(1003, details.getIntExtra("bookingID", 0));
    }

    @Test
    public void aChangedAgreementIsSignedFromTheDashboardsPromptWhichThenAsksNoMore() throws Exception {
        signInAndSync();
        push(new RemoteMessage.Builder("server").addData("type", MyFirebaseMessagingService.CONTRACTOR_AGREEMENT_CHANGE)
                .addData("msg", "Your contract has changed").build());
        openDashboard();
        // ShadowDialog.getShownDialogs accumulates every dialog shown during the test, so the
        // prompt counts here are cumulative: 1, then still 1 after signing, then 2.
        assertEquals(1, agreementPrompts().size());
        agreementPrompts().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so that the sign screen has
        // been started before its intent is read.
        ShadowLooper.idleMainLooper();

        SignNewContractActivity sign = Robolectric.buildActivity(SignNewContractActivity.class,
                StartJobBookingDetailsActivityTest.startedActivity(SignNewContractActivity.class)).setup().get();
        // The test clicks tv_sign only once it is enabled.
        await("the agreement shows", () -> sign.findViewById(R.id.tv_sign).isEnabled());
        assertTrue(shows(sign.findViewById(R.id.tv_agreement), "pays each invoice within 14 days"));
        sign.findViewById(R.id.tv_sign).performClick();
        await("the screen closes", sign::isFinishing);
        // The server's profile table, as RequestWrapper.getSyncTable returns it, must now give the
        // first contractor agreement a non-empty signed_date.
        JsonObject agreement = JsonParser.parseString(RequestWrapper.getSyncTable("profile")).getAsJsonObject()
                .getAsJsonArray("contractorAgreements").get(0).getAsJsonObject();
        assertFalse(agreement.get("signed_date").getAsString().isEmpty());

        openDashboard();
        // Reopening the dashboard after signing adds no new prompt, so the count stays at 1.
        assertEquals(1, agreementPrompts().size());

        // The change pushed again: the server's agreement is already signed, which the screen
        // shows and which asks no more either.
        push(new RemoteMessage.Builder("server").addData("type", MyFirebaseMessagingService.CONTRACTOR_AGREEMENT_CHANGE)
                .addData("msg", "Your contract has changed").build());
        openDashboard();
        // Index 1 is the prompt raised by the second push, because index 0 is still the first
        // prompt.
        agreementPrompts().get(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SignNewContractActivity signed = Robolectric.buildActivity(SignNewContractActivity.class,
                StartJobBookingDetailsActivityTest.startedActivity(SignNewContractActivity.class)).setup().get();
        await("the signed agreement shows", () -> shows(signed.findViewById(R.id.tv_agreement), "pays each invoice within 14 days"));
        // For an agreement that is already signed, the screen shows the text but leaves tv_sign
        // disabled. Reopening the dashboard then keeps the total at 2.
        assertFalse(signed.findViewById(R.id.tv_sign).isEnabled());
        openDashboard();
        assertEquals(2, agreementPrompts().size());
    }

    @Test
    public void aNewTokenIsRegisteredWithTheServer() throws Exception {
        signIn();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        // held gives null until the server has any registration, which is why the test waits
        // before counting. It then expects exactly one registration, token-1.
        await("the server holds the token", () -> server.held(EMAIL, "registrations") != null);
        assertEquals(1, server.held(EMAIL, "registrations").size());
        assertEquals("token-1", server.held(EMAIL, "registrations").get(0).getAsJsonObject().get("registration_id").getAsString());
    }

    @Test
    public void anIncomingCallShowsItsNotificationUntilTheCallerHangsUp() throws Exception {
        signIn();
        // The Twilio keys make the messaging service start IncomingCallNotificationService instead
        // of posting a notification itself. runCallService runs that service so its notification
        // appears.
        push(new RemoteMessage.Builder("twilio").addData("twi_message_type", "twilio.voice.call")
                .addData("twi_call_sid", "CA1").addData("twi_from", "+61 400 555 101").build());
        runCallService();
        assertEquals(1, shadowOf(notifications()).size());
        assertNotNull(shadowOf(notifications()).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));

        // A cancel message carrying the same call sid, CA1, must remove the call's notification.
        push(new RemoteMessage.Builder("twilio").addData("twi_message_type", "twilio.voice.cancel")
                .addData("twi_call_sid", "CA1").build());
        runCallService();
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** The message as Firebase hands it over; the sync that every message of a worker starts is awaited. */
    private static void push(RemoteMessage message) throws InterruptedException {
        SharedPreferences synced = RuntimeEnvironment.getApplication().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
        // getLong gives 0 when no sync has stored a time yet, so the first message of a test is
        // detected as a change from 0.
        long before = synced.getLong("last_update_time", 0);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        await("the sync after the message", () -> synced.getLong("last_update_time", 0) != before);
    }

    /** The dashboard's prompts to sign a changed contractor agreement shown so far. */
    private static List<AlertDialog> agreementPrompts() {
        String ask = RuntimeEnvironment.getApplication().getString(R.string.changes_have_been_made_to_your_contract);
        // String.valueOf turns a null message into "null", which never equals the prompt text.
        // Dialogs without a message are therefore skipped instead of failing.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && ask.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                .map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    /** The call service with the intent the messaging service started it with. */
    private static void runCallService() {
        // getNextStartedService consumes the intent, so each call takes the next service started
        // since the previous call.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IncomingCallNotificationService.class.getName(), intent.getComponent().getClassName());
        // The service is created and then given one start command with flags 0 and start id 1,
        // which lets it act on the intent.
        Robolectric.buildService(IncomingCallNotificationService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
