/*
 * Builds the dashboard twice from a plain intent. The first time no prompt shows, and the check
 * date is stored under syncedTimezoneDate in the SYNCED preferences. With that date removed and
 * user.timezone set to Europe/London, the second start shows the prompt. Tapping yes stores the
 * zone on the user and in the date-time settings.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;

/** The dashboard's time-zone check at a plain start (it changes the worker's zone on the server). */
public class TimeZonePromptTest extends DashboardTestCase {

    @Test
    public void theServersZoneIsCheckedOnceADayAndAnotherDeviceZoneIsSentOnYes() throws Exception {
        signInAndSync();
        Intent plainStart = new Intent(MainApplication.getContext(), ContractorDashBoardNew.class);
        SharedPreferences synced = MainApplication.getContext().getSharedPreferences("SYNCED", 0);
        Robolectric.buildActivity(ContractorDashBoardNew.class, plainStart).setup();
        // A non-zero syncedTimezoneDate marks today as checked.
        await("the same zone is marked checked for today", () -> synced.getLong("syncedTimezoneDate", 0) != 0);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes) != null));

        // Removing the date makes the next start check again; commit writes it before that start.
        synced.edit().remove("syncedTimezoneDate").commit();
        System.setProperty("user.timezone", "Europe/London");
        Robolectric.buildActivity(ContractorDashBoardNew.class, plainStart).setup();

        // A one-element array lets the lambda hand out the button it finds; only dialogs still
        // showing are searched.
        View[] yes = new View[1];
        await("the time zone prompt shows", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes) != null) {
                    yes[0] = dialog.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                }
            }
            return yes[0] != null;
        });
        yes[0].performClick();

        await("the zone is stored", () -> "Europe/London".equals(User.getUserDataBase().getUser_time_zone()));
        assertEquals("Europe/London", RequestWrapper.getDateTimeSettings().getUser_time_zone());
    }
}
