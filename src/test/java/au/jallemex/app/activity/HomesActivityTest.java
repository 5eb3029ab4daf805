/*
 * Opens the side menu from the dashboard and checks that each entry starts its screen. New booking
 * passes isBookingInvoiceEstimate "booking". Logging out opens LoginActivity and leaves no stored
 * user. tap clicks a view and returns the intent it started, read through startedIntent.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import au.jallemex.app.R;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;

public class HomesActivityTest extends DashboardTestCase {

    /** Taps the view and gives the screen that it opens. */
    private static Intent tap(View view, Class<?> screen) {
        view.performClick();
        return startedIntent(screen);
    }

    @Test
    public void theMenuOpensEachAreaAndLogsOut() throws Exception {
        signInAndSync();
        // The menu is started by an intent from the dashboard's menu button, and it is built from
        // that intent so it gets the same extras.
        Intent intent = tap(openDashboard().findViewById(R.id.menuButton), HomesActivity.class);
        HomesActivity menu = Robolectric.buildActivity(HomesActivity.class, intent).setup().get();

        tap(menu.findViewById(R.id.tv_profile), ProfileActivity.class);
        tap(menu.findViewById(R.id.tv_messages), ContractorMessagesActivity.class);
        tap(menu.findViewById(R.id.tv_bookings), BottomBarBookingActivity.class);
        tap(menu.findViewById(R.id.tv_calendar), CalendarActivity.class);
        tap(menu.findViewById(R.id.tv_notifications), NotificationActivity.class);
        assertEquals("booking", tap(menu.findViewById(R.id.tv_new_booking), SearchOrCreateCustomerActivity.class).getStringExtra("isBookingInvoiceEstimate"));
        // Logout comes last because it clears the stored user that the other entries run with.
        tap(menu.findViewById(R.id.tv_logout), LoginActivity.class);
        assertNull(User.getUserDataBase());
    }
}
