/*
 * Drives the profile screen and each of its editor screens through Robolectric, then checks both
 * the views and the profile the server holds afterwards. Each test signs in and syncs, reaches the
 * profile through the dashboard menu with openProfile, and opens an editor with tapOpens. tapOpens
 * clicks a view, takes the intent that the opener started for a result, checks its class and
 * builds that activity from the same intent. After the editor saves or deletes, returns waits for
 * it to finish and hands its result code and intent to the opener, so the profile can refresh.
 * heldProfile parses the synced "profile" JSON, and heldNames draws owner or employee names from
 * it, so each screen can be compared with what was stored.
 */
package au.jallemex.app.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import au.jallemex.app.R;
import au.jallemex.app.activity.DashboardTestCase;
import au.jallemex.app.activity.HomesActivity;
import au.jallemex.app.annca.Camera2ActivityTest;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.cropimage.CustomerCropImageActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The worker's profile and its editors, from the profile screen against the stand-in. */
public class ProfileActivityTest extends DashboardTestCase {

    @Test
    public void theAddressAndContactDetailsAreEditedAndShown() throws Exception {
        ProfileActivity profile = openProfile();
        UpdateContactActivity contact = tapOpens(profile, R.id.tv_edit_contact, UpdateContactActivity.class);
        // The form is filled only once the state spinner's adapter is loaded, so typed fields are
        // not set on a half-built form.
        awaitStates(contact);

        // An empty first email is refused locally: the error view shows the required text and the
        // editor does not finish.
        type(contact, R.id.et_email_1, "");
        contact.findViewById(R.id.tv_save).performClick();
        assertEquals(contact.getString(R.string.required), text(contact, R.id.tvEmail1Error));
        assertFalse(contact.isFinishing());

        type(contact, R.id.et_email_1, "sam@harbourtile.example");
        // The second email field is typed into only after the add-email row has been tapped.
        contact.findViewById(R.id.ll_add_email).performClick();
        type(contact, R.id.et_email_2, "office@harbourtile.example");
        SearchAddressOnMapActivity map = tapOpens(contact, R.id.tv_pick_by_map, SearchAddressOnMapActivity.class);
        AutoCompleteTextView search = map.findViewById(R.id.autoCompleteTextView);
        // suggest must leave exactly one suggestion for this text; position 0 is then picked
        // through the item click listener directly, with null for the parent view and the row
        // view.
        suggest(search, "george parramatta");
        assertEquals(1, search.getAdapter().getCount());
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The map's point label shows latitude then longitude, -33.8136 and 151.0034, once the
        // picked place has been resolved.
        await("the map moves to it", () -> text(map, R.id.tv_point).equals("-33.8136, 151.0034"));
        map.findViewById(R.id.tv_done).performClick();
        // The map's result carries the point back, and the contact form shows its latitude in
        // ed_lat.
        returns(contact, map);
        await("the point is taken", () -> text(contact, R.id.ed_lat).equals("-33.8136"));
        type(contact, R.id.et_street_number, "31");
        type(contact, R.id.et_street_name, "George Street");
        type(contact, R.id.et_suburb, "Parramatta");
        type(contact, R.id.et_postcode, "2150");
        contact.findViewById(R.id.tv_save).performClick();
        returns(profile, contact);

        // The address is built from the street number, street name, suburb, state and postcode;
        // NSW is never chosen here, so it is the state the form already had.
        assertEquals("31 George Street, Parramatta NSW 2150", text(profile, R.id.tv_address));
        assertTrue(text(profile, R.id.tv_contact).contains("office@harbourtile.example"));
        ProfileResponse.UserProfileObject held = heldProfile().getUserProfileObject();
        assertEquals("Parramatta", held.getSuburb());
        assertEquals("office@harbourtile.example", held.getEmail2());
        // The mobile was not edited, so it keeps the value that the profile had at sync.
        assertEquals("+61 400 111 222", held.getMobile1());
        // The latitude is a double, so it is compared within 1e-6.
        assertEquals(-33.8136, held.getLat(), 1e-6);
    }

    @Test
    public void anEmployeeIsAddedEditedAndDeleted() throws Exception {
        addEditAndDelete(false, R.id.tv_add_employee, R.id.ll_employees);
    }

    @Test
    public void anOwnerIsAddedEditedAndDeleted() throws Exception {
        addEditAndDelete(true, R.id.tv_add_owner, R.id.ll_owners);
    }

    /** Adds a person (a missing name is refused), renames them and deletes them; the profile and the stand-in follow. */
    private void addEditAndDelete(boolean owner, int addButton, int list) throws Exception {
        ProfileActivity profile = openProfile();
        // The new person's row is expected at index before, which is the end of the list, and the
        // delete must bring the count back to before.
        int before = ((ViewGroup) profile.findViewById(list)).getChildCount();
        UpdateOwnerEmployeeActivity add = tapOpens(profile, addButton, UpdateOwnerEmployeeActivity.class);
        awaitStates(add);
        type(add, R.id.et_email_1, "jo@harbourtile.example");
        // The numbers list starts with one row, and that row's country code and number fields are
        // set directly.
        RecyclerView numbers = add.findViewById(R.id.rcl_numbers);
        ((EditText) numbers.getChildAt(0).findViewById(R.id.ed_country_code)).setText("61");
        ((EditText) numbers.getChildAt(0).findViewById(R.id.ed_number)).setText("400 555 666");
        AutoCompleteTextView search = add.findViewById(R.id.autoCompleteTextView);
        // This editor has its own address search, and picking its first suggestion fills the
        // latitude with -33.8599.
        suggest(search, "macquarie");
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        await("the place is taken", () -> text(add, R.id.ed_lat).equals("-33.8599"));
        type(add, R.id.et_street_name, "Macquarie Street");
        type(add, R.id.et_suburb, "Sydney");
        // Every field but the first name is filled, so saving shows only the name error on
        // tin_first_name and the editor stays open.
        add.findViewById(R.id.tv_save).performClick();
        assertEquals(add.getString(R.string.name_is_required), String.valueOf(((TextInputLayout) add.findViewById(R.id.tin_first_name)).getError()));
        assertFalse(add.isFinishing());

        type(add, R.id.et_first_name, "Jo");
        type(add, R.id.et_last_name, "Tiler");
        add.findViewById(R.id.tv_save).performClick();
        returns(profile, add);
        ViewGroup rows = profile.findViewById(list);
        assertEquals("Jo Tiler", ((TextView) rows.getChildAt(before)).getText().toString());
        assertTrue(heldNames(owner).contains("Jo Tiler"));

        // Tapping the new row opens the same editor for that person, preloaded with the saved
        // email.
        UpdateOwnerEmployeeActivity edit = tapOpens(profile, rows.getChildAt(before), UpdateOwnerEmployeeActivity.class);
        awaitStates(edit);
        assertEquals("jo@harbourtile.example", text(edit, R.id.et_email_1));
        type(edit, R.id.et_last_name, "de Mason");
        edit.findViewById(R.id.tv_save).performClick();
        returns(profile, edit);
        assertEquals("Jo de Mason", ((TextView) rows.getChildAt(before)).getText().toString());
        assertTrue(heldNames(owner).contains("Jo de Mason"));

        UpdateOwnerEmployeeActivity delete = tapOpens(profile, rows.getChildAt(before), UpdateOwnerEmployeeActivity.class);
        // The last name must show in full, including a two-word value such as de Mason.
        assertEquals("the whole last name", "de Mason", text(delete, R.id.et_last_name));
        delete.findViewById(R.id.tv_delete).performClick();
        // Deletion asks for confirmation, and the latest alert dialog's positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returns(profile, delete);
        // rows is still the profile's list view, so its count reflects the refresh after the
        // deleting editor returns.
        assertEquals(before, rows.getChildCount());
        assertEquals(before, heldNames(owner).size());
    }

    @Test
    public void aSocialNetworkLinkIsAddedEditedAndDeleted() throws Exception {
        ProfileActivity profile = openProfile();
        AddEditSocialNetworksActivity add = tapOpens(profile, R.id.tv_add_social_network, AddEditSocialNetworksActivity.class);
        // pickNetwork selects the spinner item by its text and lets the selection handler run.
        pickNetwork(add, "Facebook");
        type(add, R.id.ed_social_link, "https://facebook.example/samfield");
        add.findViewById(R.id.tv_save).performClick();
        returns(profile, add);
        ViewGroup rows = profile.findViewById(R.id.ll_social_networks);
        // Each row reads as the network name, a colon, a space and the link.
        assertEquals("Facebook: https://facebook.example/samfield", ((TextView) rows.getChildAt(0)).getText().toString());

        AddEditSocialNetworksActivity edit = tapOpens(profile, rows.getChildAt(0), AddEditSocialNetworksActivity.class);
        pickNetwork(edit, "Facebook");
        assertEquals("https://facebook.example/samfield", text(edit, R.id.ed_social_link));
        type(edit, R.id.ed_social_link, "https://facebook.example/samfieldtiling");
        edit.findViewById(R.id.tv_save).performClick();
        returns(profile, edit);
        // Saving an edit replaces the existing row, so the list still has a single child.
        assertEquals(1, rows.getChildCount());
        assertEquals("Facebook: https://facebook.example/samfieldtiling", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("https://facebook.example/samfieldtiling", heldProfile().getSocial_networks().get(0).getSocial_link());

        AddEditSocialNetworksActivity delete = tapOpens(profile, rows.getChildAt(0), AddEditSocialNetworksActivity.class);
        pickNetwork(delete, "Facebook");
        delete.findViewById(R.id.tv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returns(profile, delete);
        assertEquals(0, rows.getChildCount());
        // After the delete, the profile the server holds lists no social networks.
        assertTrue(heldProfile().getSocial_networks().isEmpty());
    }

    @Test
    public void aLicenceAndAnInsurancePhotoHeldByTheServerAreDeleted() throws Exception {
        ProfileActivity profile = openProfile();
        // Removes the first photo of the first licence, then the first photo of the first
        // insurance.
        deletePhoto(profile, R.id.ll_licences, UpdateLicenceActivity.class);
        deletePhoto(profile, R.id.ll_insurance, UpdateInsuranceActivity.class);
        // The labels count photos per document: one photo is left on the licence and none on the
        // insurance, so they held two and one before.
        assertEquals("Contractor licence 284411C (1 photos)", ((TextView) ((ViewGroup) profile.findViewById(R.id.ll_licences)).getChildAt(0)).getText().toString());
        assertEquals("Public liability $10M (0 photos)", ((TextView) ((ViewGroup) profile.findViewById(R.id.ll_insurance)).getChildAt(0)).getText().toString());
        ProfileResponse held = heldProfile();
        // The licence attachment left is the one with id 62.
        assertEquals(62, held.getContractorLicence().get(0).getAttachments().get(0).getAttachment_id());
        assertTrue(held.getContractorInsurance().get(0).getAttachments().isEmpty());
    }

    @Test
    public void theTimeZoneBecomesTheDevicesAndTheAppRestarts() throws Exception {
        ProfileActivity profile = openProfile();
        UpdateContactActivity contact = tapOpens(profile, R.id.tv_edit_contact, UpdateContactActivity.class);
        // Allows every permission check except exit, which it turns into a SecurityException whose
        // message carries the status, so the app's restart exit can be seen without the test JVM
        // ending.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        // The device has been in London since the app started; the worker's zone is Sydney.
        System.setProperty("user.timezone", "Europe/London");
        // deviceTimeZone is static and outlives this test, so its value is kept here and put back
        // in finally.
        TimeZone deviceZone = MainApplication.deviceTimeZone;
        MainApplication.deviceTimeZone = TimeZone.getTimeZone("Europe/London");
        System.setSecurityManager(noExit);
        try {
            // Tapping the zone label opens a dialog, and its yes button adopts the device's zone
            // as the worker's zone.
            contact.findViewById(R.id.activity_update_contact_tvTimezone).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes).performClick();
            await("the zone is changed", () -> text(contact, R.id.activity_update_contact_tvTimezone).equals("Europe/London"));
            // The new zone must reach the date-time settings, the stored user and the JVM default
            // zone.
            assertEquals("Europe/London", RequestWrapper.getDateTimeSettings().getUser_time_zone());
            assertEquals("Europe/London", User.getUserDataBase().getUser_time_zone());
            assertEquals("Europe/London", TimeZone.getDefault().getID());
            try {
                // Four seconds of main-looper time let the scheduled restart run; its
                // System.exit(2) is thrown by the security manager, so reaching the next line
                // means no exit happened.
                ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
                throw new AssertionError("the app goes on");
            } catch (SecurityException exit) {
                assertEquals("exit 2", exit.getMessage());
            }
        } finally {
            // The security manager and the zone settings are global to the JVM, so they are
            // restored even when an assertion fails.
            System.setSecurityManager(null);
            System.setProperty("user.timezone", "Australia/Sydney");
            MainApplication.deviceTimeZone = deviceZone;
        }
        // A scheduled alarm must hold an intent with the launcher category and isRestart set to
        // true, which is how the app is started again after it exits.
        AlarmManager alarms = (AlarmManager) contact.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .anyMatch(start -> start.getBooleanExtra("isRestart", false) && start.hasCategory(Intent.CATEGORY_LAUNCHER)));
    }

    @Test
    public void theGoogleCalendarPageClosesAtTheSuccessAddress() throws Exception {
        ProfileActivity profile = openProfile();
        // Before linking, the label shows the link text.
        assertEquals(profile.getString(R.string.google_calendar_link), text(profile, R.id.tv_google_calendar));
        GoogleCalendarActivity calendar = tapOpens(profile, R.id.tv_google_calendar, GoogleCalendarActivity.class);
        // The calendar's web view is the first child of webViewSuite.
        WebView web = (WebView) ((ViewGroup) calendar.findViewById(R.id.webViewSuite)).getChildAt(0);
        // The browser follows the pages' redirects; each address it reaches starts a page.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
            shadowOf(web).getWebViewClient().onPageStarted(web, page.request().url().toString(), null);
        }
        returns(profile, calendar);
        // When the calendar's result reaches the profile, its label changes to the linked text.
        await("the calendar shows linked", () -> text(profile, R.id.tv_google_calendar).equals(profile.getString(R.string.google_calendar_linked)));
    }

    @Test
    public void theContactFormNeedsAMobileAndValidEmailsAndShowsTheNumbersTheServerRefuses() throws Exception {
        ProfileActivity profile = openProfile();
        UpdateContactActivity contact = tapOpens(profile, R.id.tv_edit_contact, UpdateContactActivity.class);
        awaitStates(contact);
        RecyclerView numbers = contact.findViewById(R.id.rcl_numbers);
        // Removing the only number row leaves none, so saving must report that at least one mobile
        // is needed.
        numbers.getChildAt(0).findViewById(R.id.tv_remove).performClick();
        contact.findViewById(R.id.tv_save).performClick();
        assertTrue(text(contact, R.id.tv_error_number).contains(contact.getString(R.string.enter_at_least_1_mobile)));

        contact.findViewById(R.id.ll_add_number).performClick();
        // The added row becomes a child of the RecyclerView only after the main looper has run.
        ShadowLooper.idleMainLooper();
        EditText number = numbers.getChildAt(0).findViewById(R.id.ed_number);
        // A number with letters in it, which passes the form's own checks and is sent for the
        // server to judge.
        number.setText("0400-CALL-ME");
        contact.findViewById(R.id.ll_add_email).performClick();
        type(contact, R.id.et_email_2, "office@");
        contact.findViewById(R.id.tv_save).performClick();
        // "office@" has no domain, so the second email fails the format check and nothing is sent.
        assertEquals(contact.getString(R.string.invalid_email_address), text(contact, R.id.tvEmail2Error));

        type(contact, R.id.et_email_2, "office@harbourtile.example");
        contact.findViewById(R.id.tv_save).performClick();
        // With valid emails the save reaches the server, whose refusal sets an error on the number
        // field; the editor stays open and the held mobile is unchanged.
        await("the refused number is marked", () -> ((EditText) numbers.getChildAt(0).findViewById(R.id.ed_number)).getError() != null);
        assertFalse(contact.isFinishing());
        assertEquals("+61 400 111 222", heldProfile().getUserProfileObject().getMobile1());
    }

    @Test
    public void anOwnerNeedsAnEmailAndAPoint() throws Exception {
        ProfileActivity profile = openProfile();
        UpdateOwnerEmployeeActivity add = tapOpens(profile, R.id.tv_add_owner, UpdateOwnerEmployeeActivity.class);
        awaitStates(add);
        type(add, R.id.et_first_name, "Jo");
        ((EditText) ((RecyclerView) add.findViewById(R.id.rcl_numbers)).getChildAt(0).findViewById(R.id.ed_number)).setText("0400 555 666");
        add.findViewById(R.id.tv_save).performClick();
        assertEquals(add.getString(R.string.enter_at_least_1_email), String.valueOf(((TextInputLayout) add.findViewById(R.id.til_email_1)).getError()));
        // No place was picked, so the latitude and longitude error shows the required text.
        assertEquals(add.getString(R.string.required), text(add, R.id.tv_lat_lon_error));
        assertFalse(add.isFinishing());
        // The server still holds only the one owner that the profile started with.
        assertEquals(1, heldNames(true).size());
    }

    @Test
    public void aSocialNetworkLinkNeedsANetworkAndALink() throws Exception {
        ProfileActivity profile = openProfile();
        AddEditSocialNetworksActivity add = tapOpens(profile, R.id.tv_add_social_network, AddEditSocialNetworksActivity.class);
        type(add, R.id.ed_social_link, "https://facebook.example/samfield");
        add.findViewById(R.id.tv_save).performClick();
        // With no network chosen, the save is refused with a snackbar before anything is sent.
        await("the network is asked for", () -> add.getString(R.string.select_social_network).equals(snackbar(add)));
        // The main looper is advanced three seconds between the two saves, letting the first
        // snackbar's timers run before the second snackbar is read.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        // The second save passes the local checks and reaches the server, whose message appears in
        // the snackbar; nothing is stored.
        pickNetwork(add, "Twitter");
        add.findViewById(R.id.tv_save).performClick();
        await("the server asks for the link", () -> "Please enter the link.".equals(snackbar(add)));
        assertFalse(add.isFinishing());
        assertTrue(heldProfile().getSocial_networks().isEmpty());
    }

    @Test
    public void aPhotoPickedInTheCameraIsCroppedUploadedAndBecomesTheWorkersPhoto() throws Exception {
        // The camera's gallery strip needs one photo in the media store to show.
        Camera2ActivityTest.photoInTheGallery();
        ProfileActivity profile = openProfile();
        Camera2Activity camera = tapOpens(profile, R.id.iv_profile_image, Camera2Activity.class);
        Camera2ActivityTest.tapInTheStrip(camera);
        ShadowActivity.IntentForResult crop = shadowOf(camera).getNextStartedActivityForResult();
        // The camera starts the cropper for a result with request code 777.
        assertEquals(777, crop.requestCode);
        CustomerCropImageActivity cropScreen = Robolectric.buildActivity(CustomerCropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.tv_confirm).performClick();
        // The cropper's result goes back to the camera, then the camera's result goes to the
        // profile.
        returns(camera, cropScreen);
        returns(profile, camera);
        // Back in front, the profile hears from the upload.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(profile);
        runUpload();

        // The upload has finished once the server's avatar is non-empty; that address must serve a
        // JPEG.
        await("the stand-in holds the photo", () -> !heldProfile().getUserProfileObject().getAvatar().isEmpty());
        String avatar = heldProfile().getUserProfileObject().getAvatar();
        assertServesJpeg(avatar);
        // profileResponse is the profile screen's own copy, which is updated when the upload
        // reports back.
        await("the profile shows it", () -> avatar.equals(profile.profileResponse.getUserProfileObject().getAvatar()));
    }

    /** Opens the first document of the list and deletes its first photo by a long press. */
    private static void deletePhoto(ProfileActivity profile, int list, Class<? extends PhotoGridActivity> type) throws InterruptedException {
        PhotoGridActivity photos = tapOpens(profile, ((ViewGroup) profile.findViewById(list)).getChildAt(0), type);
        GridView grid = photos.findViewById(R.id.gv_photos);
        // The grid's count before the delete; the wait ends once the adapter holds one fewer.
        int count = grid.getAdapter().getCount();
        // A long press on a photo asks whether to delete it, and the alert's positive button
        // confirms.
        grid.getChildAt(0).findViewById(R.id.img).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the photo leaves the grid", () -> grid.getAdapter().getCount() == count - 1);
        // tv_back finishes the grid screen so that returns can pass its result to the profile.
        photos.findViewById(R.id.tv_back).performClick();
        returns(profile, photos);
    }

    // ---- helpers

    private static void pickNetwork(AddEditSocialNetworksActivity editor, String name) {
        Spinner networks = editor.findViewById(R.id.sp_social_name);
        // Selects every position whose item equals name, so with duplicate items the last one
        // wins, and with no match the selection is left as it was.
        for (int i = 0; i < networks.getCount(); i++) {
            if (networks.getItemAtPosition(i).equals(name)) {
                networks.setSelection(i);
            }
        }
        // Idling the main looper runs the spinner's selection listener before the caller reads the
        // form.
        ShadowLooper.idleMainLooper();
    }

    private static ProfileActivity openProfile() throws Exception {
        signInAndSync();
        // The dashboard's menu button opens the menu, whose profile entry opens the profile.
        openDashboard().findViewById(R.id.menuButton).performClick();
        HomesActivity menu = started(HomesActivity.class);
        menu.findViewById(R.id.tv_profile).performClick();
        ProfileActivity profile = started(ProfileActivity.class);
        // The profile has loaded once the name view shows Sam Field from the synced data.
        await("the profile shows", () -> text(profile, R.id.tv_name).equals("Sam Field"));
        return profile;
    }

    private static void awaitStates(Activity editor) throws InterruptedException {
        Spinner states = editor.findViewById(R.id.spr_states);
        // Ready means the state spinner has an adapter that holds eight entries.
        await("the states are listed", () -> states.getAdapter() != null && states.getAdapter().getCount() == 8);
    }

    /** The profile as the stand-in answers it now. */
    private static ProfileResponse heldProfile() {
        return MainApplication.gson.fromJson(RequestWrapper.getSyncTable("profile"), ProfileResponse.class);
    }

    /** The names of the owners or the employees that the stand-in holds. */
    private static List<String> heldNames(boolean owners) {
        ProfileResponse held = heldProfile();
        // Owners and employees are separate lists in the profile, and each entry is mapped to its
        // name.
        return owners ? held.getContractorOwner().stream().map(ContractorOwnerResponse::getName).collect(Collectors.toList())
                : held.getContractorEmployee().stream().map(ContractorEmployeeResponse::getName).collect(Collectors.toList());
    }

    /** Taps the view and builds the screen that it opens for a result. */
    private static <T extends Activity> T tapOpens(Activity from, int viewId, Class<T> type) {
        return tapOpens(from, from.findViewById(viewId), type);
    }

    private static <T extends Activity> T tapOpens(Activity from, View view, Class<T> type) {
        view.performClick();
        // The tap must have started an activity for a result, and its component must be the
        // expected class.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through creation to resumed, so its views can be used at
        // once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the screen closes and hands its result to the screen that opened it. */
    private static void returns(Activity to, Activity screen) throws InterruptedException {
        await(screen.getClass().getSimpleName() + " closes", screen::isFinishing);
        // The screen's own intent is passed as the request so that the shadow can match it to the
        // request code the opener used.
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The suggestions for a text typed: the adapter filters on a worker thread, as Android's Filter does (Robolectric's on the caller's). */
    public static void suggest(AutoCompleteTextView search, String text) throws InterruptedException {
        Filter filter = ((Filterable) search.getAdapter()).getFilter();
        // join waits for the filtering thread to finish, and idling the main looper then runs the
        // publishing of results to the adapter.
        Thread filtering = new Thread(() -> filter.filter(text));
        filtering.start();
        filtering.join();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the snackbar that the screen shows, or null. */
    private static String snackbar(Activity activity) {
        // The material snackbar's text view is searched for in the window's decor view.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
