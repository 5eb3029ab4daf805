/*
 * Checks the paged download service, which starts at the page recorded in the COUNT preferences
 * and runs until it stops itself. For a known user it stores the bookings with their visits,
 * services and customer, plus the booking statuses, and marks the last page by setting
 * last_request and resetting count to 0. For a user the server refuses, it stores nothing and
 * leaves count at 1 and last_request false. Another test checks that updating a stored customer
 * keeps its custom fields and their values.
 */
package au.jallemex.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collection;

import au.jallemex.app.ServerTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.User;

public class GetDataByCountTest extends ServerTestCase {

    /** Runs the service from page 1, as HelloActivity starts it, until it stops itself; gives the "COUNT" preferences. */
    private static SharedPreferences download() throws Exception {
        SharedPreferences count = MainApplication.getContext().getSharedPreferences("COUNT", 0);
        // Both preferences are reset before the start, so the values read afterwards are the ones
        // the service wrote.
        count.edit().putString("count", "1").putBoolean("last_request", false).commit();
        GetDataByCount service = Robolectric.buildService(GetDataByCount.class,
                new Intent(MainApplication.getContext(), GetDataByCount.class).putExtra("count", "1")).create().startCommand(0, 1).get();
        // The service stops itself in both the success and the refusal test, so this is the wait
        // that both outcomes share.
        await("the download stops", () -> shadowOf(service).isStoppedBySelf());
        return count;
    }

    @Test
    public void bookingsAreStoredPageByPageWithTheirVisitsAndServicesUntilTheLastPage() throws Exception {
        signIn();

        SharedPreferences count = download();

        assertTrue(count.getBoolean("last_request", false));
        // count goes back to 0 once the last page is reached.
        assertEquals("0", count.getString("count", ""));
        assertEquals(5, MainApplication.bookingDao.countOf());
        Booking booking = Booking.getByID(1003);
        assertEquals(2, booking.getBookingMultipleDays().size());
        BookingService service = booking.getBookingService().iterator().next();
        assertEquals("Grout sealing", service.getService_name());
        assertEquals("Mia", booking.getCustomer().getFirst_name1());
        // The booking statuses are stored along with the bookings, 10 in all.
        assertEquals(10, MainApplication.bookingStatusDao.countOf());
    }

    @Test
    public void aStoredCustomerKeepsItsCustomFieldsAndTheirValuesWhenUpdated() throws Exception {
        signIn();
        download();
        Customer customer = Booking.getByID(1003).getCustomer();
        customer.setCustom_fields(MainApplication.gson.fromJson("[{\"id\":41,\"name\":\"Gate code\",\"view_type_contractor\":\"text_input\","
                + "\"values\":[{\"id\":42,\"value\":\"4321\"}]}]", new TypeToken<ArrayList<CustomerCustomField>>() {
        }.getType()));
        // The attributes are saved first, so the update below runs on a customer that already has
        // custom field rows.
        customer.saveCustomerAttribute(customer);

        // Updating the customer as re-read from the table must not drop the custom fields saved
        // above.
        MainApplication.customerDao.queryForId(customer.getId()).update();

        Collection<CustomerCustomField> fields = MainApplication.customerDao.queryForId(customer.getId()).getCustom_fields();
        assertEquals(1, fields.size());
        assertEquals("4321", fields.iterator().next().getCustomerCustomFieldValues().iterator().next().getValue());
    }

    @Test
    public void aUserTheServerDoesNotKnowGetsNothingAndKeepsThePage() throws Exception {
        awaitOnline();
        // A user whose access token the server does not accept is stored and made the login user
        // directly, without signing in.
        User user = MainApplication.gson.fromJson("{\"id\":11,\"user_id\":11,\"access_token\":\"revoked\"}", User.class);
        MainApplication.userDao.create(user);
        MainApplication.setLoginUser(user);

        SharedPreferences count = download();

        // Each default is the opposite of the expected value, so a missing key fails the
        // assertion.
        assertFalse(count.getBoolean("last_request", true));
        assertEquals("1", count.getString("count", ""));
        assertEquals(0, MainApplication.bookingDao.countOf());
        assertEquals(0, MainApplication.bookingStatusDao.countOf());
        // The refused token stays on the login user.
        assertEquals("revoked", MainApplication.getLoginUser().getAccess_token());
    }
}
