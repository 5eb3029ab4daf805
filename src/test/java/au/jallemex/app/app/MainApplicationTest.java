/*
 * Checks the process-wide state that MainApplication keeps in static fields: a DAO for each table,
 * the shared Gson, HTTP client and date formatters, the login user, and the lookup of allowed
 * booking statuses. Each test writes rows through the static DAOs and reads them back through
 * MainApplication's static helpers. The null login user asserted in the third test can only hold
 * if no user row from an earlier test remains.
 */
package au.jallemex.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.TimeZone;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.User;

public class MainApplicationTest extends AppTestCase {

    @Test
    public void processStartCreatesEveryTableAndTheSharedTools() throws Exception {
        // getFields returns public fields only, so a DAO held in a non-public field is not checked
        // here; field.get(null) works because the DAO fields are static.
        for (Field field : MainApplication.class.getFields()) {
            if (Dao.class.isAssignableFrom(field.getType())) {
                Dao<?, ?> dao = (Dao<?, ?>) field.get(null);
                assertNotNull(field.getName(), dao);
                assertTrue(field.getName(), dao.isTableExists());
            }
        }
        assertNotNull(MainApplication.allowedBookingStatusArray);
        assertNotNull(MainApplication.gson);
        assertNotNull(MainApplication.client);
        // With no login user read yet, the date-time formatter still has its default 12-hour
        // pattern; the next test shows it rebuilt from a user's formats.
        assertEquals("EEE, MMM d, yyyy hh:mm a", MainApplication.sdfDateTimeFormat.toPattern());
    }

    @Test
    public void storedUserIsTheLoginUserAndGivesTheDateFormats() throws Exception {
        MainApplication.userDao.create(MainApplication.gson.fromJson("{\"id\":1,\"user_id\":7,\"date_format\":\"dd/MM/yyyy\","
                + "\"time_format\":\"HH:mm\",\"user_time_zone\":\"Australia/Perth\"}", User.class));

        // Reading the login user also applies its settings. The date-time pattern is the date
        // format and the time format joined by a space, so dd/MM/yyyy plus HH:mm gives dd/MM/yyyy
        // HH:mm. The JVM default zone is changed as well.
        User user = MainApplication.getLoginUser();

        assertEquals(7, user.getUser_id());
        assertEquals("dd/MM/yyyy", MainApplication.sdfDateFormat.toPattern());
        assertEquals("dd/MM/yyyy HH:mm", MainApplication.sdfDateTimeFormat.toPattern());
        assertEquals("Australia/Perth", TimeZone.getDefault().getID());
        assertEquals("Australia/Perth", MainApplication.sdfTimeFormat.getTimeZone().getID());
    }

    @Test
    public void withoutUserTheDefaultsAndTheCustomerTimeZoneApply() {
        // With no user row, setDateFormat takes the time zone from this customer setting for the
        // default zone and the formatters, and keeps the 12-hour time pattern.
        MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", 0).edit().putString("time_zone", "Europe/Paris").commit();

        MainApplication.setDateFormat();

        assertNull(MainApplication.getLoginUser());
        assertEquals("hh:mm a", MainApplication.sdfTimeFormat.toPattern());
        assertEquals("Europe/Paris", TimeZone.getDefault().getID());
        assertEquals("Europe/Paris", MainApplication.sdfDateFormat.getTimeZone().getID());
    }

    @Test
    public void allowedStatusesAreFoundByNameAndType() throws Exception {
        for (String row : new String[]{"{\"id\":\"1\",\"name\":\"Completed\",\"type\":\"booking\",\"color\":\"#00aa00\"}",
                "{\"id\":\"2\",\"name\":\"Completed\",\"type\":\"invoice\",\"color\":\"#0000aa\"}"}) {
            MainApplication.allowedBookingStatusDao.create(MainApplication.gson.fromJson(row, AllowedBookingStatus.class));
        }
        // Refreshes the static array from the table so that it includes the two rows created
        // above.
        MainApplication.allowedBookingStatusArray = AllowedBookingStatus.getAllowedBookingStatus();

        // Names match regardless of case. COMPLETED returns the booking row, the one inserted
        // first. With a type, Invoice matches the invoice row. An unknown type or name gives null.
        assertEquals("booking", MainApplication.getAllowedBookingStatusByName("COMPLETED").getType());
        assertEquals("#0000aa", MainApplication.getAllowedBookingStatusByNameAndType("completed", "Invoice").getColor());
        assertNull(MainApplication.getAllowedBookingStatusByNameAndType("completed", "estimate"));
        assertNull(MainApplication.getAllowedBookingStatusByName("Cancelled"));
    }
}
