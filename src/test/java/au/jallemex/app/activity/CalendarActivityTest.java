/*
 * Tests the month calendar, which marks days that have visits or unavailable time and lists the
 * items of the chosen day. day scans the month's week rows for the cell whose text is the day
 * number. marking reads a cell's background colour and returns null when the cell has no
 * background. items joins the first line of each row of the chosen day with ";" separators. One
 * test uses the synced bookings plus the saved unavailable times. The other stores a single
 * unavailable entry next month with no booking on that day.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.LocalDate;
import org.junit.Test;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;

public class CalendarActivityTest extends DashboardTestCase {

    private static CalendarActivity openCalendar() throws Exception {
        openDashboard().findViewById(R.id.ll_calendar).performClick();
        return started(CalendarActivity.class);
    }

    /** The cell of this day of the month shown. */
    private static TextView day(CalendarActivity calendar, int dayOfMonth) {
        ViewGroup weeks = calendar.findViewById(R.id.ll_month);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            // Each week row is read as seven cells, and the scan returns the first cell whose text
            // equals the number.
            for (int d = 0; d < 7; d++) {
                TextView cell = (TextView) week.getChildAt(d);
                if (cell.getText().toString().equals("" + dayOfMonth)) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no day " + dayOfMonth);
    }

    private static Integer marking(TextView cell) {
        // A cell with no background reads as unmarked (null). A marked cell must carry a
        // ColorDrawable, or the cast throws.
        return cell.getBackground() == null ? null : ((ColorDrawable) cell.getBackground()).getColor();
    }

    /** The texts of the chosen day's rows: their first line. */
    private static String items(CalendarActivity calendar) {
        ViewGroup rows = calendar.findViewById(R.id.ll_day_items);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(R.id.tv_title);
            View number = rows.getChildAt(i).findViewById(R.id.tv_booking_num);
            // A row is read from tv_title if it has one, else from tv_booking_num, else as a
            // TextView itself. For example, a booking row and an unavailable row give
            // "B-1003;Dentist;".
            texts.append(title != null ? ((TextView) title).getText() : number != null ? ((TextView) number).getText() : ((TextView) rows.getChildAt(i)).getText()).append(";");
        }
        return texts.toString();
    }

    @Test
    public void theMonthMarksTheDaysWithVisitsAndTheChosenDayListsThem() throws Exception {
        signInAndSync();
        // Stores the unavailable times, which supply the "Dentist" row two days ahead.
        HelloActivity.saveUnavailable();
        CalendarActivity calendar = openCalendar();
        assertTrue(calendar.findViewById(R.id.ll_calendar).isSelected());
        // The calendar opens on today, whose items are bookings B-1001 and B-1002.
        assertEquals("B-1001;B-1002;", items(calendar));

        LocalDate later = LocalDate.now().plusDays(2);
        // Two days ahead can fall in the next month, for example the 31st to the 2nd, so the
        // calendar moves forward once before the cell is looked up.
        if (later.getMonthOfYear() != LocalDate.now().getMonthOfYear()) {
            calendar.findViewById(R.id.tv_next_month).performClick();
        }
        int marked = calendar.getColor(R.color.calendar_marked);
        // The unboxing cast throws NullPointerException if the day is unmarked, so that case fails
        // too.
        assertEquals(marked, (int) marking(day(calendar, later.getDayOfMonth())));
        day(calendar, later.getDayOfMonth()).performClick();
        assertEquals("B-1003;Dentist;", items(calendar));

        ((ViewGroup) calendar.findViewById(R.id.ll_day_items)).getChildAt(0).performClick();
        Intent details = startedIntent(BookingDetailesActivityNew.class);
        assertEquals(1003, details.getIntExtra("bookingID", 0));
    }

    @Test
    public void aDayWithOnlyUnavailableTimeIsMarkedAndListsJustThatTime() throws Exception {
        signInAndSync();
        // The 15th of next month always exists and is always exactly one month tap away, whatever
        // today is.
        LocalDate day = LocalDate.now().plusMonths(1).withDayOfMonth(15);
        // The entry is stored straight through the DAO as JSON, from 10:00 to 12:00 on that day.
        MainApplication.unavailableDao.create(MainApplication.gson.fromJson("{\"id\":302,\"title\":\"Training\",\"start_date\":\"" + day
                + " 10:00:00\",\"end_date\":\"" + day + " 12:00:00\"}", Unavailable.class));
        CalendarActivity calendar = openCalendar();

        calendar.findViewById(R.id.tv_next_month).performClick();
        // The header must show the full month name and four-digit year of the shown month.
        assertEquals(day.toString("MMMM yyyy"), ((TextView) calendar.findViewById(R.id.tv_month)).getText().toString());
        // Day 14 is the unmarked neighbour, so only the entry's own day carries the colour.
        assertNull(marking(day(calendar, 14)));
        assertEquals(calendar.getColor(R.color.calendar_marked), (int) marking(day(calendar, 15)));
        day(calendar, 15).performClick();
        assertEquals("Training;", items(calendar));
    }
}
