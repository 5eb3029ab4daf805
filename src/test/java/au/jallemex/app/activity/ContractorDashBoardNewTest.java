/*
 * Tests the dashboard after a sign-in and sync. Picking a day changes the booking count, the pager
 * cards and the empty view, and the next-booking link jumps to a later day. A profile that is not
 * complete opens the user guide, which leads on to the profile screen. Logout returns to sign-in
 * and clears the stored user and bookings. The counts rely on the synced data: two bookings today,
 * one yesterday, none tomorrow and one two days ahead.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.LoginActivity;

public class ContractorDashBoardNewTest extends DashboardTestCase {

    @Test
    public void theDayPickedShowsItsVisitsAndNextBookingSkipsToTheNextDayWithOne() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        View noBookings = dashboard.findViewById(R.id.llNoBookings);

        // The count text and the pager's card count agree for the chosen day.
        assertEquals("2", count(dashboard));
        assertEquals(2, dashboard.pagerAdapter.getCount());
        assertEquals(View.GONE, noBookings.getVisibility());

        pickDay(dashboard, -1);
        assertEquals("1", count(dashboard));
        assertEquals(1, dashboard.pagerAdapter.getCount());

        // Tomorrow has no bookings, so the empty view shows.
        pickDay(dashboard, 1);
        assertEquals("0", count(dashboard));
        assertEquals(View.VISIBLE, noBookings.getVisibility());

        // From tomorrow, the next booked day is two days ahead. The count there is 1 and the empty
        // view hides again.
        dashboard.findViewById(R.id.tv_goto_next_booking).performClick();
        // Only the dates are compared, since mSlLocalDateTime also carries a time of day.
        assertEquals(LocalDateTime.now().plusDays(2).toLocalDate(), dashboard.mSlLocalDateTime.toLocalDate());
        assertEquals("1", count(dashboard));
        assertEquals(View.GONE, noBookings.getVisibility());

        pickDay(dashboard, 6);
        dashboard.findViewById(R.id.tv_goto_next_booking).performClick();
        // From six days ahead, the tap leaves the chosen date at six days ahead.
        assertEquals(LocalDateTime.now().plusDays(6).toLocalDate(), dashboard.mSlLocalDateTime.toLocalDate());
    }

    @Test
    public void anIncompleteProfileOpensTheGuideOnTheFirstVisitWhichGoesOnToTheProfile() throws Exception {
        signInAndSync();
        // Notifications are allowed, so the guide is the one screen that the dashboard starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openDashboard();
        // The guide is started after the dashboard's setup, so the test waits until a started
        // screen is queued.
        await("the guide opens", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        UserGuide guide = started(UserGuide.class);
        // shows lays the view out first, then searches every text view under it for the text.
        assertTrue(shows(guide.findViewById(R.id.tv_completeness), "Profile 90% complete"));

        guide.findViewById(R.id.tv_complete_profile).performClick();
        // The tap finishes the guide as it starts the profile.
        assertTrue(guide.isFinishing());
        ProfileActivity profile = started(ProfileActivity.class);
        assertTrue(shows(profile.findViewById(R.id.tv_completeness), "Profile 90% complete"));
    }

    @Test
    public void logoutReturnsToSignInWithTheUserRemoved() throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();

        // clickMenuItem runs the options-menu handler for the logout item.
        shadowOf(dashboard).clickMenuItem(R.id.btn_logout);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout removes the stored user and empties the bookings table, not just the screen.
        assertNull(User.getUserDataBase());
        assertEquals(0, MainApplication.bookingDao.countOf());
        assertTrue(dashboard.isFinishing());
    }
}
