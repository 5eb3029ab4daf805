/*
 * Sends a text to a customer with the server's sms_gateway flag off. The screen closes, and an
 * ACTION_SENDTO intent carries the number and text to the phone's messages app. The server records
 * the message as not sent. serverWithoutGateway replaces the shared server for this class before
 * its test runs.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import au.jallemex.app.R;
import au.jallemex.server.StandInServer;

/**
 * A text to a customer when the company has no SMS gateway: the server keeps it unsent and the
 * phone's messages app is offered the text.
 */
public class SmsWithoutGatewayTest extends DashboardTestCase {

    @BeforeClass
    public static void serverWithoutGateway() throws Exception {
        // The shared server is stopped and a new one started on the same port, taken from the
        // jallemex.server property, so the app's address stays valid.
        server.stop();
        Path data = Files.createTempFile("data", ".json");
        // Copies the data file with "sms_gateway": 1 changed to 0; the match is exact, spacing
        // included, so a differently spaced file would stay unchanged.
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace("\"sms_gateway\": 1", "\"sms_gateway\": 0").getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(URI.create(System.getProperty("jallemex.server")).getPort(), data);
    }

    @Test
    public void thePhonesMessagesAppIsOfferedTheText() throws Exception {
        // Reaches the SMS screen the way CustomerContactTest does, from the mobile number.
        SendSMSActivity sms = CustomerContactTest.contact(SendSMSActivity.class, R.string.mobile);
        ((EditText) sms.findViewById(R.id.ed_msg)).setText("Running ten minutes late");
        sms.findViewById(R.id.tv_done).performClick();
        await("the screen closes", sms::isFinishing);
        // The messages app is started on the application, so it is read there rather than from the
        // closed screen.
        Intent messages = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, messages.getAction());
        assertEquals("smsto:+61 400 555 101", messages.getData().toString());
        assertEquals("Running ten minutes late", messages.getStringExtra("sms_body"));
        // The first message on booking 1001 is the one just sent, stored with sent false.
        assertFalse(server.booking(1001).getAsJsonArray("messages").get(0).getAsJsonObject().get("sent").getAsBoolean());
    }
}
