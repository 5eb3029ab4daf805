/*
 * Checks the dashboard's notification bell. Saved notifications put "1" on its badge. The list
 * shows two rows newest first, and a row opens its booking. The next dashboard shows no badge.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import au.jallemex.app.R;

public class NotificationActivityTest extends DashboardTestCase {

    /** The count that the badge laid over the dashboard's bell shows; none when no badge shows. */
    private static String badge(ContractorDashBoardNew dashboard) {
        // The badge is the second child of the bell's parent; if there is no such child, or it is
        // hidden, the result is "none".
        View badge = ((ViewGroup) dashboard.findViewById(R.id.ta_notification).getParent()).getChildAt(1);
        return badge != null && badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "none";
    }

    @Test
    public void theBellListsTheNotificationsNewestFirstMarksThemSeenAndOpensTheirBooking() throws Exception {
        signInAndSync();
        // The notifications are stored before the dashboard opens, so its badge can count them.
        HelloActivity.saveNotification();
        ContractorDashBoardNew dashboard = openDashboard();
        assertEquals("1", badge(dashboard));

        dashboard.findViewById(R.id.ll_notification).performClick();
        NotificationActivity notifications = started(NotificationActivity.class);
        ViewGroup rows = notifications.findViewById(R.id.ll_notifications);
        await("the notifications show", () -> rows.getChildCount() == 2);
        assertEquals("New booking B-1002 waits for your answer", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Your profile is 80% complete", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());

        rows.getChildAt(0).performClick();
        Intent details = startedIntent(BookingDetailesActivityNew.class);
        assertEquals(1002, details.getIntExtra("bookingID", 0));

        // Opening the list marked the notifications seen, so a freshly opened dashboard has no
        // badge.
        assertEquals("none", badge(openDashboard()));
    }
}
