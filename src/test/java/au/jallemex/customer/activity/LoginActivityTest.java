/*
 * Drives LoginActivity against the test server by filling the email and password fields and
 * clicking sign in through the signIn helper. The tests cover a successful sign-in, a wrong
 * password and empty fields. Results that depend on the server are awaited, while the empty-field
 * messages are checked right after the click.
 */
package au.jallemex.customer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.robolectric.Robolectric;

import au.jallemex.app.R;
import au.jallemex.app.ServerTestCase;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.fcm.MyFirebaseMessagingService;

public class LoginActivityTest extends ServerTestCase {

    private LoginActivity signIn(String email, String password) throws Exception {
        awaitOnline();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed_email)).setText(email);
        ((EditText) activity.findViewById(R.id.ed_password)).setText(password);
        activity.findViewById(R.id.tv_sign_in).performClick();
        return activity;
    }

    @Test
    public void theWorkerSignsInAndTheSyncScreenOpens() throws Exception {
        // Firebase hands the app its push token before anyone has signed in.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-0");
        // The push token is kept in shared preferences before any sign-in. The assert at the end
        // of the next test expects that same token-0 to be registered on the server once the
        // worker signs in.
        await("the token is kept", () -> SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID().equals("token-0"));
        LoginActivity activity = signIn(EMAIL, PASSWORD);

        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity can still take it.
        await("the sync screen opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, User.getUserDataBase().getUser_id());
        // From now on the server's times are read in the worker's zone, whatever the device's is.
        SimpleDateFormat sydney = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sydney.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));
        // In March, Sydney is UTC+11, so the parsed Date is 23:00 UTC on 9 March. Formatting it
        // back in Sydney's zone must give the same text on a device set to any zone.
        assertEquals("2026-03-10 10:00:00", sydney.format(MainApplication.gson.fromJson("\"2026-03-10 10:00:00\"", Date.class)));
        // The worker can take calls: the call token comes from the server.
        await("the call token is stored", () -> callToken() != null);
        assertTrue(callToken().startsWith("AC-harbourtile."));
        await("the kept push token is registered", () -> server.held(EMAIL, "registrations") != null);
        assertEquals("token-0", server.held(EMAIL, "registrations").get(0).getAsJsonObject().get("registration_id").getAsString());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
        LoginActivity activity = signIn(EMAIL, "wrong");
        TextView error = activity.findViewById(R.id.tv_error);

        // A wrong password is rejected only after the server answers, so the error text is
        // awaited. After that, no user row may exist and no activity may have started.
        await("the error shows", () -> error.getText().length() > 0);
        assertNull(User.getUserDataBase());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedWithItsMessage() throws Exception {
        LoginActivity activity = signIn("", PASSWORD);
        TextView error = activity.findViewById(R.id.tv_error);
        // The assert runs immediately after the click with no await, so the empty-field check
        // happens during the click itself.
        assertEquals(activity.getString(R.string.email_is_empty), error.getText().toString());

        ((EditText) activity.findViewById(R.id.ed_email)).setText(EMAIL);
        ((EditText) activity.findViewById(R.id.ed_password)).setText("");
        activity.findViewById(R.id.tv_sign_in).performClick();

        assertEquals(activity.getString(R.string.password_is_empty), error.getText().toString());
        assertNull(User.getUserDataBase());
    }

    private static String callToken() {
        try {
            // The raw query returns the first row's first column. The SQLException is rethrown as
            // an AssertionError, so callers such as the await lambdas need not handle it.
            return MainApplication.userDao.queryRaw("SELECT twilio_access_token FROM user").getFirstResult()[0];
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
