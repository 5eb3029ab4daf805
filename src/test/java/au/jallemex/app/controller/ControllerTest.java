/*
 * Checks Controller's calendar queries for a login user with two stored bookings and one
 * unavailable period. Each booking has a single accepted base visit for contractor 7, and the
 * unavailable period falls on the first booking's day. The day query should merge visits and
 * unavailable times in start order. The month query should give one date per item.
 */
package au.jallemex.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import au.jallemex.app.AppTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.User;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

public class ControllerTest extends AppTestCase {

    @Before
    public void storeUserBookingsAndUnavailableTime() throws Exception {
        MainApplication.userDao.create(MainApplication.gson.fromJson("{\"id\":1,\"user_id\":7}", User.class));
        // Loads the stored row as the login user; its user_id 7 matches the contractor_id on the
        // visits below.
        MainApplication.getLoginUser();
        ArrayList<Booking> bookings = MainApplication.gson.fromJson("[" + booking(101, "2026-03-10 10:00:00", "2026-03-10 11:00:00")
                + "," + booking(102, "2026-03-24 08:00:00", "2026-03-24 09:00:00") + "]", new TypeToken<ArrayList<Booking>>() {}.getType());
        Booking.saveBookings(bookings);
        MainApplication.unavailableDao.create(MainApplication.gson.fromJson(
                "{\"id\":1,\"title\":\"Dentist\",\"start_date\":\"2026-03-10 08:00:00\",\"end_date\":\"2026-03-10 09:00:00\"}", Unavailable.class));
    }

    /**
     * Builds booking JSON with one base visit whose times repeat the booking's own and whose id is
     * the booking id plus 400, so booking 101 gets visit 501.
     */
    private static String booking(int id, String start, String end) {
        return "{\"id\":" + id + ",\"status\":\"TO DO\",\"booking_start\":\"" + start + "\",\"booking_end\":\"" + end + "\","
                + "\"bookingMultipleDays\":[{\"id\":" + (id + 400) + ",\"is_base\":1,\"dateStart\":\"" + start + "\",\"dateEnd\":\""
                + end + "\",\"contractor_id\":7,\"visit_status\":\"accepted\"}]}";
    }

    @Test
    public void dayListsTheDaysVisitsAndUnavailableTimesInOrder() {
        Calendar day = Calendar.getInstance();
        // Midday of the first booking's day. Both of that day's items start earlier, the
        // unavailable period at 8:00 and the visit at 10:00, so they should come back in that
        // order.
        day.set(2026, Calendar.MARCH, 10, 12, 0, 0);

        List<BookingUnavailable> items = Controller.allBookingsAndUnavailables(day.getTime(), false);

        assertEquals(2, items.size());
        assertTrue(items.get(0) instanceof Unavailable);
        assertEquals(101, ((BookingDashboard) items.get(1)).getBooking().getId());
    }

    @Test
    public void monthListsTheDaysThatHaveSomething() {
        List<Date> dates = Controller.allBookingsAndUnavailableDatesByMonth(DateTime.forDateOnly(2026, 3, 1), false);

        List<Integer> days = new ArrayList<>();
        for (Date date : dates) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            days.add(calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Dates come one per item, not one per day. The 10th appears twice, once for the
        // unavailable period and once for the visit, and the 24th appears once.
        assertEquals(List.of(10, 10, 24), days);
    }
}
