/*
 * Checks the start screen after sign-in. HelloActivity's sync fills the app's tables from the
 * server. The dashboard then opens with isFromLogin set, and GetDataByCount is started with count
 * "1". The counts below come from the server's data, so changing that data means changing them.
 */
package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import au.jallemex.app.ServerTestCase;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.singleton.ProfileSignelton;

public class HelloActivityTest extends ServerTestCase {

    @Test
    public void theSyncFillsTheTablesAndProfileStartsTheBookingDownloadAndOpensTheDashboard() throws Exception {
        signIn();
        HelloActivity activity = Robolectric.buildActivity(HelloActivity.class).setup().get();

        // Waiting for a started activity gives the sync time to run, and the table checks below
        // rely on it having finished by then.
        await("the dashboard opens", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dashboard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContractorDashBoardNew.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("isFromLogin", false));
        // The booking download is a service started on the application, so it is read from the
        // application's shadow, not the activity's.
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GetDataByCount.class.getName(), download.getComponent().getClassName());
        assertEquals("1", download.getStringExtra("count"));

        assertEquals("Harbour Tile Care", MainApplication.getLoginUser().getCompany_name());
        assertEquals(10, MainApplication.bookingStatusDao.countOf());
        // allowedBookingStatusArray holds six entries, while the status table holds ten.
        assertEquals(6, MainApplication.allowedBookingStatusArray.size());
        assertEquals(1, MainApplication.questionFormsDao.countOf());
        assertEquals(3, MainApplication.updateBookingQuestionsDao.countOf());
        assertEquals(3, MainApplication.allPropertyTypeDao.countOf());
        assertEquals(3, MainApplication.paymentTypeDao.countOf());
        assertEquals(2, MainApplication.complaintTypeDao.countOf());
        assertEquals(2, MainApplication.rejectQuestionsDao.countOf());
        assertEquals(2, MainApplication.rejectedOptionsDao.countOf());
        assertEquals(2, MainApplication.contractorServicesDao.countOf());
        assertEquals(2, MainApplication.allNotificationDao.countOf());
        // Unavailable periods are checked by id 301 and title rather than by count.
        assertEquals("Dentist", MainApplication.unavailableDao.queryForId(301).getTitle());
        assertEquals(3, MainApplication.serviceAvailabilityItemDao.countOf());
        // The profile comes from the ProfileSignelton singleton, and the travel radius is compared
        // as a floating value with zero tolerance.
        assertEquals(30, ProfileSignelton.INSTANCE.getProfileResponse().getContractorInfo().getTravel_radius(), 0);
    }
}
