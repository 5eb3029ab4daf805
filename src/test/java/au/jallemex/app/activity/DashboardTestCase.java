package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.TimeZone;

import au.jallemex.app.R;
import au.jallemex.app.ServerTestCase;
import au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

/**
 * Base of the tests that start from a signed-in worker whose data is synced: the user from the
 * server's login answer is stored as LoginActivity does, the lookup tables come through
 * HelloActivity's downloaders and the bookings page by page as GetDataByCount stores them. The
 * device is in the worker's time zone; the helpers find the dashboard's cards and dialogs.
 */
public abstract class DashboardTestCase extends ServerTestCase {

    private static TimeZone deviceZone;
    private static DateTimeZone deviceJodaZone;
    private static String systemZone;

    /** The device is in the worker's time zone, as the stand-in's data has it, before the app starts. */
    @BeforeClass
    public static void deviceInWorkersZone() {
        deviceZone = TimeZone.getDefault();
        deviceJodaZone = DateTimeZone.getDefault();
        systemZone = System.setProperty("user.timezone", "Australia/Sydney");
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        DateTimeZone.setDefault(DateTimeZone.forID("Australia/Sydney"));
    }

    @AfterClass
    public static void deviceBackInItsZone() {
        if (systemZone == null) {
            System.clearProperty("user.timezone");
        } else {
            System.setProperty("user.timezone", systemZone);
        }
        TimeZone.setDefault(deviceZone);
        DateTimeZone.setDefault(deviceJodaZone);
    }

    /** The worker signed in with the lookup tables synced, the bookings not yet downloaded. */
    protected static void signInWithoutBookings() throws Exception {
        signIn();
        HelloActivity.saveFlags();
        HelloActivity.saveBookingStatus();
        HelloActivity.saveAllowedBookingStatus();
        HelloActivity.saveRejectQuestions();
        HelloActivity.saveContractorServices();
        HelloActivity.saveProfileData();
    }

    protected static void signInAndSync() throws Exception {
        signInWithoutBookings();
        for (int page = 1; ; page++) {
            GetAllBookingResponse response = MainApplication.gson.fromJson(RequestWrapper.getBookingsByCount("" + page), GetAllBookingResponse.class);
            ArrayList<Booking> bookings = response.getResultAllBookingObject().getBookings();
            Booking.saveBookings(bookings);
            RequestWrapper.postUpdateSync(bookings);
            if (response.getIs_last_request()) {
                break;
            }
        }
        MainApplication.getContext().getSharedPreferences("COUNT", 0).edit().putString("count", "0").putBoolean("last_request", true).commit();
    }

    /** The dashboard as HelloActivity opens it after the sync, once it has added up the day's distances. */
    protected static ContractorDashBoardNew openDashboard() throws InterruptedException {
        Intent intent = new Intent(MainApplication.getContext(), ContractorDashBoardNew.class).putExtra("isFromLogin", true);
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, intent).setup().get();
        settle(dashboard);
        return dashboard;
    }

    /** Waits until the dashboard's distance total, which writes to the database, is done. */
    private static void settle(ContractorDashBoardNew dashboard) throws InterruptedException {
        await("the day's distance is added up", () -> dashboard.findViewById(R.id.progress_bar_m).getVisibility() != View.VISIBLE);
    }

    /** The number of the day's bookings that the dashboard shows. */
    protected static String count(ContractorDashBoardNew dashboard) {
        return ((TextView) dashboard.findViewById(R.id.txt_bookings_count_new)).getText().toString();
    }

    /** Picks a day on the dashboard's week calendar, as a tap on it does. */
    protected static void pickDay(ContractorDashBoardNew dashboard, int daysFromToday) throws InterruptedException {
        dashboard.rCalendarFragment.setSelected(LocalDateTime.now().plusDays(daysFromToday));
        settle(dashboard);
    }

    /** The card on the dashboard's pager that shows this customer. */
    protected static View card(ContractorDashBoardNew dashboard, String customer) {
        ViewGroup pager = dashboard.findViewById(R.id.vp_booking_list);
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView number = pager.getChildAt(i).findViewById(R.id.tv_booking_num);
            if (number != null && number.getText().toString().contains(customer)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no card for " + customer);
    }

    /** The dialog of this class that the screen shows, once it shows. */
    protected static Dialog dialog(FragmentActivity screen, Class<? extends DialogFragment> type) throws InterruptedException {
        DialogFragment[] found = new DialogFragment[1];
        await(type.getSimpleName() + " opens", () -> {
            for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                    found[0] = (DialogFragment) fragment;
                }
            }
            return found[0] != null;
        });
        return found[0].getDialog();
    }

    /** Location allowed and on, the device at this point. */
    protected static void deviceAt(ContractorDashBoardNew dashboard, double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), dashboard}) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).setLocationEnabled(true);
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Signs in, syncs, picks the day on the dashboard and taps the card of this customer. */
    protected static BookingDetailesActivityNew open(int day, String customer) throws Exception {
        signInAndSync();
        ContractorDashBoardNew dashboard = openDashboard();
        if (day != 0) {
            pickDay(dashboard, day);
        }
        card(dashboard, customer).performClick();
        BookingDetailesActivityNew details = started(BookingDetailesActivityNew.class);
        await("the job page shows", () -> details.jobFragment.getView() != null);
        return details;
    }

    /** Opens this customer's booking on that day and taps their name in its contacts. */
    protected static ContactBookingDetailsActivity openContact(int day, String customer) throws Exception {
        BookingDetailesActivityNew details = open(day, customer);
        View contacts = details.jobFragment.requireView().findViewById(R.id.rv_contact_info);
        layOut(contacts);
        contacts.findViewById(R.id.tv_title).performClick();
        return started(ContactBookingDetailsActivity.class);
    }

    /** The intent of the screen that the app started last, which must be of this class. */
    protected static Intent startedIntent(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen that the app started last, built from its intent. */
    protected static <T extends Activity> T started(Class<T> type) {
        return Robolectric.buildActivity(type, startedIntent(type)).setup().get();
    }

    /** The screen as the system builds it again after a rotation: from the state it saved, its dialogs restored. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreated(T screen) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        return Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
    }

    /** Whether the screen holds no dialog of this class once its queued work has run. */
    protected static boolean holdsNo(FragmentActivity screen, Class<? extends DialogFragment> type) {
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().getFragments().stream().noneMatch(type::isInstance);
    }

    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Whether a text view under root, laid out, shows this text. */
    protected static boolean shows(View root, String text) {
        layOut(root);
        return holds(root, text);
    }

    private static boolean holds(View root, String text) {
        if (root instanceof TextView) {
            return ((TextView) root).getText().toString().contains(text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (holds(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
