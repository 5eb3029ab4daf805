/*
 * Lets a signed-in user edit their address, map location, extra email addresses, contact numbers
 * and time zone, and posts the edits to the server. onCreate fills the form from the profile held
 * in ProfileSignelton and from the login user, loads the state list for the country on a
 * background thread, and shows the saved coordinates on a small map that cannot be scrolled. An
 * address can come from a Places autocomplete pick, from typed coordinates or from the map picker
 * activity, and each path ends in setAddress, which reverse geocodes, fills the fields, reloads
 * the states and moves the marker. Saving runs isValid, then sendContactData on a worker thread,
 * which on success writes the same values back into the shared profile and finishes with a result.
 */
package au.jallemex.app.activity.profile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.ContactsAdapter;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.IAutoCompletePlaceClickedListener;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.customer.activity.SearchAddressOnMapActivity;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.response.CustomerStatesResponse;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

/**
 * Acts as its own click, focus, place-pick and map-ready listener. The fields lat and lon hold the
 * current coordinates: setLatLon and onActivityResult write them, and the map marker, the picker
 * launches and isValid read them.
 */
public class UpdateContactActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, IAutoCompletePlaceClickedListener, OnMapReadyCallback {

    EditText etUnitLot, etStreetNo, etStreetName, etSuburb, etPostCode, etEmail1, etEmail2, etEmail3;
    LinearLayout llAddNumber, llEmail1, llEmail2, llEmail3, llAddEmail;
    RelativeLayout activityUpdateContact;
    ProgressBar pb_save;
    TextView tvSave, tvDeleteEmail2, tvDeleteEmail3, tvErrorNumber, tvEmail1Error, tvEmail2Error, tvEmail3Error, tv_state_error;
    private TextView tvTimezone;
    TextView tv_default_lang;
    ArrayAdapter<String> email1Adapter, email2Adapter, email3Adapter;
    ContactsAdapter numbersAdapter;
    String[] emailTypes;
    RecyclerView rclNumbers;
    List<ContactNumber> numbers;
    ProfileResponse profileResponse;
    TextView tv_pick_by_map;
    Spinner sprEmail1, sprEmail2, sprEmail3, sprStates;
    /**
     * emailsCount starts at 1 because the first email row is always shown; the add and delete taps
     * raise and lower it. countryId comes from the login user and is sent as country_id on save,
     * staying 0 when no user is logged in.
     */
    int emailsCount = 1, countryId;
    TextInputLayout tilStreetNumber, tilStreetName, tilSuburb, tilPostcode;
    /**
     * Chosen state name. It is set from the profile, from a geocoded admin area and from the
     * spinner's item listener, and it is cleared on an autocomplete pick. The save reads the
     * spinner's selected item, not this field.
     */
    private String state;
    /**
     * Country code passed to the state lookup and to the autocomplete adapter. It starts from the
     * login user when that code is non-empty, and setAddress replaces it with the geocoded country
     * code.
     */
    private String mCountry_code;
    private GoogleMap mGoogleMap;
    WorkAroundMapView mMapView;
    /**
     * Markers keyed by position. addMarker removes every marker held here before it adds a new
     * one, so only the latest marker stays on the map, although the old entries stay in this map.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    EditText ed_lat, ed_lon;
    TextView tv_lat_lon_error;
    /**
     * Both coordinates default to 0.0, which isValid treats as no location chosen.
     */
    private double lon;
    private double lat;
    PlacesClient placesClient;
    /**
     * Latest predictions, copied in by the adapter callback. onPlaceClick indexes this list by
     * dropdown position, so it must stay in the same order as the adapter's items.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
    private AutoCompleteTextView autoCompView;
    private String country_name;

    /**
     * One session token is created per activity and passed both to the autocomplete adapter and to
     * every fetchPlace request.
     */
    AutocompleteSessionToken token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);

        // The profile comes from the shared singleton, and the lines below read its user profile
        // object directly, so it must already be loaded before this screen opens.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        activityUpdateContact = findViewById(R.id.activity_update_contact);
        pb_save = findViewById(R.id.pb_save);

        llEmail1 = findViewById(R.id.ll_email1);
        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);

        tvTimezone = findViewById(R.id.activity_update_contact_tvTimezone);

        emailTypes = new String[]{getString(R.string.work), getString(R.string.home)};
        tvSave = findViewById(R.id.tv_save);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tv_state_error = findViewById(R.id.tv_state_error);
        tv_lat_lon_error = findViewById(R.id.tv_lat_lon_error);
        tvEmail1Error = findViewById(R.id.tvEmail1Error);
        tvEmail2Error = findViewById(R.id.tvEmail2Error);
        tvEmail3Error = findViewById(R.id.tvEmail3Error);

        sprEmail1 = findViewById(R.id.spr_email_1);
        sprEmail2 = findViewById(R.id.spr_email_2);
        sprEmail3 = findViewById(R.id.spr_email_3);
        sprStates = findViewById(R.id.spr_states);

        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);

        tilStreetNumber = findViewById(R.id.til_street_number);
        tilStreetName = findViewById(R.id.til_street_name);
        tilSuburb = findViewById(R.id.til_suburb);
        tilPostcode = findViewById(R.id.til_postcode);

        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);

        mMapView = findViewById(R.id.mapView);
        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);

        rclNumbers = findViewById(R.id.rcl_numbers);
        // The layout manager takes MainApplication.sLastActivity as its context rather than this
        // activity.
        rclNumbers.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is turned off, so the number list does not scroll on its own and moves
        // with the rest of the page.
        rclNumbers.setNestedScrollingEnabled(false);

        numbers = new ArrayList<>();


        // Map setup failures are recorded in Crashlytics and the rest of the form still loads; if
        // the map never becomes ready, later marker calls fail inside addMarker's own catch.
        try {
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
        etUnitLot.setText(profileResponse.getUserProfileObject().getUnit_lot_number());
        etStreetNo.setText(profileResponse.getUserProfileObject().getStreet_number());
        etStreetName.setText(profileResponse.getUserProfileObject().getStreet_address());
        etSuburb.setText(profileResponse.getUserProfileObject().getSuburb());
        etPostCode.setText(profileResponse.getUserProfileObject().getPostcode());
        etEmail1.setText(profileResponse.getUserProfileObject().getEmail1());

        // countryId stays 0 when there is no login user.
        if (MainApplication.getLoginUser()!=null)
            countryId = MainApplication.getLoginUser().getCountryId();

        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
            mCountry_code = MainApplication.getLoginUser().getCountry_code();
        }
        // The state and country code are set before setStates, so that once the list loads the
        // spinner preselects the saved state for the user's country.
        state = profileResponse.getUserProfileObject().getState();
        setStates(profileResponse.getUserProfileObject().getState(), mCountry_code);

        // onCreate runs on the UI thread, so the block posted by setLatLon runs at once. lat and
        // lon therefore hold the saved coordinates before the delayed marker call below reads
        // them.
        setLatLon(profileResponse.getUserProfileObject().getLat(), profileResponse.getUserProfileObject().getLon());

        // The 1400 ms delay gives the map time to become ready. If onMapReady has not fired by
        // then, mGoogleMap is still null and the failure is caught in addMarker; onMapReady also
        // places the marker itself when it does fire.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addMarker(mGoogleMap, lat, lon);
            }
        }, 1400);

        // The label shows the login user's stored time zone, and tapping it runs changeTimeZone.
        tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
        tvTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTimeZone();
            }
        });
        // Places is initialised once per process with the app's maps key; a new client is still
        // created for each activity.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(this);

        // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest,
        // and once again when the user makes a selection (for example when calling fetchPlace()).
        token = AutocompleteSessionToken.newInstance();

        autoCompView = findViewById(R.id.autoCompleteTextView);
        // The adapter receives the Places client, the shared session token and the country code.
        // Its callback replaces resultList with each new prediction list, so a later pick reads
        // the same order the dropdown shows.
        autoCompView.setAdapter(new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token, null, mCountry_code, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> mList) {
                resultList.clear();
                resultList.addAll(mList);
            }
        }));
        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A pick clears the street fields, state and country before the place is fetched
                // in the background, so old values never mix with the new place. setAddress
                // refills them once the coordinates arrive.
                etSuburb.setText("");
                etPostCode.setText("");
                etStreetName.setText("");
                etStreetNo.setText("");
                etUnitLot.setText("");
                state = "";
                mCountry_code = "";
                country_name = "";
                onPlaceClick(resultList, position);
            }
        });
        // When either coordinate field loses focus and both hold at least three characters, the
        // typed pair is reverse geocoded. For example "-33" and "151" both pass the length check,
        // while "0" in either field skips the lookup.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3 && ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                    setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                }
            }
        });
        // When the keyboard closes while a coordinate field has focus, focus moves to the street
        // number field. That makes the coordinate field lose focus, so the focus listeners above
        // run setAddress with the typed values.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen) { // keyboard is just hidden
                    if (ed_lat.isFocused()) {
                        etStreetNo .requestFocus();
                    } else if (ed_lon.hasFocus()) {
                        etStreetNo .requestFocus();
                    }
                }
            }
        });
        // Opens the map picker at the current coordinates; the chosen point comes back through
        // onActivityResult under REQUEST_PICK_ADDRESS_BY_MAP.
        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UpdateContactActivity.this, SearchAddressOnMapActivity.class);
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "fieldworker_update_profile");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });
        // The second and third email rows are shown only when the profile holds a non-empty value
        // for them; otherwise they stay in their layout state until the add row is tapped.
        if (profileResponse.getUserProfileObject() != null) {
            if (profileResponse.getUserProfileObject().getEmail2() != null && !profileResponse.getUserProfileObject().getEmail2().equals("")) {
                etEmail2.setText(profileResponse.getUserProfileObject().getEmail2());
                llEmail2.setVisibility(View.VISIBLE);
            }
            if (profileResponse.getUserProfileObject().getEmail3() != null && !profileResponse.getUserProfileObject().getEmail3().equals("")) {
                etEmail3.setText(profileResponse.getUserProfileObject().getEmail3());
                llEmail3.setVisibility(View.VISIBLE);
            }
        }

        // The three type spinners each get their own adapter over the same two labels, work and
        // home.
        email1Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail1.setAdapter(email1Adapter);

        email2Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail2.setAdapter(email2Adapter);

        email3Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail3.setAdapter(email3Adapter);

        ProfileResponse.UserProfileObject userObject = profileResponse.getUserProfileObject();
        // Each of the seven stored number slots is checked in the order mobiles, phones, fax, and
        // only non-empty ones become rows. Utils.fixViewMobilePhoneNumber splits the stored value:
        // with two or more parts, part 0 is the country code and part 1 the number; with one part,
        // the whole string is the number and the code is empty.
        if (!userObject.getMobile1().equals("")) {
            String[] mobile1 = Utils.fixViewMobilePhoneNumber(userObject.getMobile1());
            if (mobile1.length > 1) {
                numbers.add(new ContactNumber(mobile1[1], ContactNumber.Type.MOBILE, mobile1[0], false));
            } else {
                numbers.add(new ContactNumber(mobile1[0], ContactNumber.Type.MOBILE, "", false));
            }
        }
        if (!userObject.getMobile2().equals("")) {
            String[] mobile2 = Utils.fixViewMobilePhoneNumber(userObject.getMobile2());
            if (mobile2.length > 1) {
                numbers.add(new ContactNumber(mobile2[1], ContactNumber.Type.MOBILE, mobile2[0], false));
            } else {
                numbers.add(new ContactNumber(mobile2[0], ContactNumber.Type.MOBILE, "", false));

            }
        }
        if (!userObject.getMobile3().equals("")) {
            String[] mobile3 = Utils.fixViewMobilePhoneNumber(userObject.getMobile3());
            if (mobile3.length > 1) {
                numbers.add(new ContactNumber(mobile3[1], ContactNumber.Type.MOBILE, mobile3[0], false));
            } else {
                numbers.add(new ContactNumber(mobile3[0], ContactNumber.Type.MOBILE, "", false));
            }
        }
        if (!userObject.getPhone1().equals("")) {
            String[] phone1 = Utils.fixViewMobilePhoneNumber(userObject.getPhone1());
            if (phone1.length > 1) {
                numbers.add(new ContactNumber(phone1[1], ContactNumber.Type.PHONE, phone1[0], false));
            } else {
                numbers.add(new ContactNumber(phone1[0], ContactNumber.Type.PHONE, "", false));

            }
        }
        if (!userObject.getPhone2().equals("")) {
            String[] phone2 = Utils.fixViewMobilePhoneNumber(userObject.getPhone2());
            if (phone2.length > 1) {
                numbers.add(new ContactNumber(phone2[1], ContactNumber.Type.PHONE, phone2[0], false));
            } else {
                numbers.add(new ContactNumber(phone2[0], ContactNumber.Type.PHONE, "", false));

            }
        }
        if (!userObject.getPhone3().equals("")) {
            String[] phone3 = Utils.fixViewMobilePhoneNumber(userObject.getPhone3());
            if (phone3.length > 1) {
                numbers.add(new ContactNumber(phone3[1], ContactNumber.Type.PHONE, phone3[0], false));
            } else {
                numbers.add(new ContactNumber(phone3[0], ContactNumber.Type.PHONE, "", false));
            }
        }
        if (!userObject.getFax().equals("")) {
            String[] fax = Utils.fixViewMobilePhoneNumber(userObject.getFax());
            if (fax.length > 1) {
                numbers.add(new ContactNumber(fax[1], ContactNumber.Type.FAX, fax[0], false));
            } else {
                numbers.add(new ContactNumber(fax[0], ContactNumber.Type.FAX, "", false));

            }
        }
        // The adapter edits this same numbers list in place, so validation and save see the user's
        // changes without copying them back.
        numbersAdapter = new ContactsAdapter(this, numbers, true);
        rclNumbers.setAdapter(numbersAdapter);

        // The activity itself handles the save, back, add and delete taps, and focus changes on
        // the three email fields.
        tvSave.setOnClickListener(this);
       findViewById(R.id.tv_back).setOnClickListener(this);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);
        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);
    }

    /**
     * Refreshes MainApplication.deviceTimeZone to the real system zone while keeping the app's
     * current default zone. Then it offers to change the user's zone on the server, or shows a
     * notice that nothing differs.
     */
    private void changeTimeZone() {
        TimeZone oldTimeZone = MainApplication.deviceTimeZone;
        TimeZone newTimeZone = TimeZone.getDefault();
        // TimeZone.setDefault(null) makes the next getDefault re-read the system zone. The app's
        // own default is put back right after, so only deviceTimeZone changes.
        TimeZone.setDefault(null);
        MainApplication.deviceTimeZone = TimeZone.getDefault();
        TimeZone.setDefault(newTimeZone);
        // The change is offered only when the user's zone is known and the device zone held before
        // this refresh has a different id, compared without case. In every other case the else
        // branch shows an OK-only notice.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null && oldTimeZone != null && oldTimeZone.getID() != null && !oldTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogLayout = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_tvTitle = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_tvMsg = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_btnYes = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_btnNo = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            final CheckBox dialog_with_never_ask_me_again_and_vertical_btns_checkbox = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
            final ProgressBar dialog_with_never_ask_me_again_and_vertical_pbLoading = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
            // The dialog cannot be cancelled by tapping outside or pressing back, so it closes
            // only through its buttons or the request outcome.
            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout);
            dialog.setCancelable(false);
            dialog_with_never_ask_me_again_and_vertical_btns_tvTitle.setText(R.string.change_time_zone_title);
            dialog_with_never_ask_me_again_and_vertical_btns_tvMsg.setText(R.string.diff_time_zone_msg);
            dialog_with_never_ask_me_again_and_vertical_btns_btnYes.setText(getString(R.string.diff_time_zone_yes));
            dialog_with_never_ask_me_again_and_vertical_btns_btnNo.setText(getString(R.string.diff_time_zone_no));

            dialog_with_never_ask_me_again_and_vertical_btns_btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Yes hides itself, shows the loading indicator and disables No, so a second
                    // request cannot start while one is in flight.
                    dialog_with_never_ask_me_again_and_vertical_btns_btnYes.setEnabled(false);
                    dialog_with_never_ask_me_again_and_vertical_btns_btnYes.setVisibility(View.GONE);
                    dialog_with_never_ask_me_again_and_vertical_pbLoading.setVisibility(View.VISIBLE);
                    dialog_with_never_ask_me_again_and_vertical_btns_btnNo.setEnabled(false);
                    if (MainApplication.isConnected) {
                        // The request runs on a worker thread. The default zone is reset around
                        // the call, so the id sent is the system zone, and it is restored
                        // afterwards so the app's clock settings are unchanged.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TimeZone defaultTimeZone = TimeZone.getDefault();
                                TimeZone.setDefault(null);
                                MsgTypeResponse changeTimeZoneResponse = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(),MainApplication.getLoginUser().getAccess_token());
                                TimeZone.setDefault(defaultTimeZone);

                                // The result is applied on the UI thread of
                                // MainApplication.sLastActivity.
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                        if (changeTimeZoneResponse != null && changeTimeZoneResponse.isAuthrezed()) {

                                            switch (changeTimeZoneResponse.getType()) {
                                                // On success the user's zone becomes deviceTimeZone
                                                // in memory and as the app default, date formats are
                                                // rebuilt, the zone is stored through
                                                // User.UpdateTimeZone and the label is refreshed.
                                                // Then the app restarts after 3500 ms.
                                                case success:
                                                    MsgWrapper.showSnackBar(llAddEmail,changeTimeZoneResponse.getMsg());
                                                    MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                    MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                    MainApplication.setDateFormat();
                                                    User.UpdateTimeZone(MainApplication.getLoginUser());
                                                    tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
                                                    Toast.makeText(UpdateContactActivity.this, "" + getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                    dialog.dismiss();
                                                    // restart your application
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The restart schedules the launch intent, flagged
                                                            // isRestart, for one second later and then ends the
                                                            // process with System.exit(2). The alarm then
                                                            // relaunches the app. FLAG_MUTABLE is given because
                                                            // newer Android versions require every PendingIntent
                                                            // to state its mutability.
                                                            Intent intent = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                                                            if (intent != null) {
                                                                intent.putExtra( "isRestart", true );
                                                            }
                                                            PendingIntent launchIntent = PendingIntent.getActivity( UpdateContactActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE );

                                                            AlarmManager alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );

                                                            if (alarmManager != null) {
                                                                alarmManager.set( AlarmManager.RTC, System.currentTimeMillis() + 1000, launchIntent );
                                                            }
                                                            System.exit( 2 );
                                                        }
                                                    },3500 );

                                                    break;
                                                case error:
                                                    MsgWrapper.showSnackBar(llAddEmail,changeTimeZoneResponse.getMsg());
                                                    dialog.dismiss();
                                                    break;
                                            }
                                        } else {
                                            // A null response or one that is not authorised shows
                                            // the generic server error; an exception while
                                            // handling the result does the same.
                                            MsgWrapper.MsgServerErrors();
                                        }
                                        }catch (Exception e){
                                            MsgWrapper.MsgServerErrors();
                                        }
                                        // The dialog is cancelled after every outcome, even when a
                                        // branch above has already dismissed it.
                                        dialog.cancel();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        dialog.dismiss();
                    }
                }
            });

            dialog_with_never_ask_me_again_and_vertical_btns_btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });


            // The never-ask-again checkbox in the shared dialog layout is hidden in both branches.
            dialog_with_never_ask_me_again_and_vertical_btns_checkbox.setVisibility(View.GONE);
            dialog.show();

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogLayout = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_tvTitle = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_tvMsg = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_btnYes = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            final TextView dialog_with_never_ask_me_again_and_vertical_btns_btnNo = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            final CheckBox dialog_with_never_ask_me_again_and_vertical_btns_checkbox = dialogLayout.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
            AlertDialog dialog = builder.create();
            dialog.setView(dialogLayout);
            dialog.setCancelable(false);
            dialog_with_never_ask_me_again_and_vertical_btns_tvTitle.setText(R.string.change_time_zone_title);
            dialog_with_never_ask_me_again_and_vertical_btns_tvMsg.setText(R.string.no_diff_time_zone_msg);
            dialog_with_never_ask_me_again_and_vertical_btns_btnNo.setText(getString(R.string.ok_));
            dialog_with_never_ask_me_again_and_vertical_btns_btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            // In the notice branch only the No button, relabelled OK, stays visible.
            dialog_with_never_ask_me_again_and_vertical_btns_btnYes.setVisibility(View.GONE);
            dialog_with_never_ask_me_again_and_vertical_btns_checkbox.setVisibility(View.GONE);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile is re-read on every resume, so sendContactData writes into whatever instance
        // the singleton currently holds.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        if (mMapView != null) {
            // MapView needs the activity's lifecycle forwarded by hand; resume, pause and destroy
            // are passed on here and in the next two methods.
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Pause and destroy are forwarded to the map before the activity's own calls.
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.ll_add_email:
                // A tap shows email 2 while it is hidden, and otherwise shows email 3 and disables
                // the add row.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    emailsCount++;
                } else {
                    // Only row 2's visibility is checked. If email 2 is deleted while email 3 is
                    // showing, the next tap brings back row 2, and it takes one more tap to reach
                    // this branch again.
                    llEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);

                    emailsCount++;
                }
                break;
            case R.id.tv_delete_email2:
                // Deleting hides the row, re-enables the add row and clears the text, so an empty
                // email2 is sent on save; sendContactData always sends both email2 and email3.
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);

                etEmail2.setText("");
                emailsCount--;
                break;
            case R.id.tv_delete_email3:
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;

            case R.id.ll_add_number:
                // Appends a blank mobile row. isValid later requires at least one mobile row with
                // a non-blank number.
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter.notifyDataSetChanged();
                tvErrorNumber.setVisibility(View.GONE);
                break;
            case R.id.tv_save:
                // Focus is taken off the number list before validation, so any number field being
                // edited loses focus before its value is read.
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(view);
                // Saving needs a connection and a passing isValid. The button stays disabled until
                // the worker thread in sendContactData re-enables it.
                if (MainApplication.isConnected) {
                    if (isValid()) {
                        changeSubmitButtonState(false);

                        sendContactData();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;


        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            switch (view.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.GONE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.GONE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.GONE);
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.GONE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.GONE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * Reverse geocodes the pair and fills the address fields, state, country, search text,
     * coordinates and marker. The whole body, including the Utils.getAddress lookup, runs on the
     * UI thread, so callers on worker threads, such as onPlaceClick, can use it.
     */
    private void setAddress(double latitude, double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Address address = Utils.getAddress(UpdateContactActivity.this, latitude, longitude);
                Log.i("addresssss", "onPlaceClick: " + latitude + "***" + longitude);

                if (address != null) {
                    try {
                        StringBuilder addressForSearch = new StringBuilder();
                        // The search text is built from street number, street name and postcode,
                        // with spaces. For example "12", "King St" and "2000" give "12 King St
                        // 2000"; without a street number it starts with a space, as " King St
                        // 2000".
                        if (address.getSubThoroughfare() != null) {
                            etStreetNo.setText(Utils.decodeRequestObjects(address.getSubThoroughfare()));
                            addressForSearch.append(address.getSubThoroughfare());
                        } else {
                            etStreetNo.setText("");
                        }
                        if (address.getThoroughfare() != null) {
                            etStreetName.setText(Utils.decodeRequestObjects(address.getThoroughfare()));
                            addressForSearch.append(" ");
                            addressForSearch.append(address.getThoroughfare());
                        } else {
                            etStreetName.setText("");
                        }
                        if (address.getLocality() != null) {
                            etSuburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                        } else {
                            etSuburb.setText("");
                        }
                        // State and country values are replaced only when the geocoder returns
                        // them; otherwise they keep their previous value, which an autocomplete
                        // pick has already set to empty.
                        if (address.getAdminArea() != null) {
                            state = address.getAdminArea();
                        }
                        if (address.getPostalCode() != null) {
                            etPostCode.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                            addressForSearch.append(" ");
                            addressForSearch.append(address.getPostalCode());
                        } else {
                            etPostCode.setText("");
                        }
                        if (address.getCountryName() != null) {
                            country_name = address.getCountryName();
                        }
                        if (address.getCountryCode() != null) {
                            mCountry_code = address.getCountryCode();
                        }
                        autoCompView.setText(Utils.decodeRequestObjects(addressForSearch.toString()));
                        autoCompView.dismissDropDown();
                        // The state list is reloaded for the geocoded country, so the spinner
                        // shows that country's states with the geocoded state preselected.
                        setStates(state, mCountry_code);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // With no address, the country falls back to the login user's. setStates is
                    // called before state is cleared, so it still receives the previous state
                    // value.
                    mCountry_code = MainApplication.getLoginUser().getCountry_code();
                    setStates(state, mCountry_code);

                    etStreetNo.setText("");
                    etStreetName.setText("");
                    etSuburb.setText("");
                    etPostCode.setText("");
                    autoCompView.setText("");
                    state = "";
                }
                // The coordinates and marker are updated whether or not the geocoder found an
                // address.
                setLatLon(latitude, longitude);
                addMarker(mGoogleMap, latitude, longitude);
            }
        });
    }

    /**
     * Loads the state names for countryCode on a new thread and then installs them in the spinner
     * on the UI thread. The row whose text equals mState is selected, and any later selection is
     * copied into the state field.
     */
    public void setStates(final String mState, final String countryCode) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerStatesResponse customerStatesResponse = RequestWrapper.getCountryStates(countryCode, "");

                    if (customerStatesResponse != null) {
                        List<String> mStates = customerStatesResponse.getStates();

                        // The array has one slot more than the list, and that last slot stays
                        // null. getCount below reports one fewer, so with states A, B and C the
                        // array length is 4 but the spinner lists 3 items.
                        String[] states = new String[mStates.size() + 1];
                        for (int i = 0; i < mStates.size(); i++) {
                            states[i] = mStates.get(i);
                        }
                        ArrayAdapter<String> mSpinnerArrayAdapter = new ArrayAdapter<String>(UpdateContactActivity.this, R.layout.spr_item, R.id.tv_item, states) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                if (position == getCount()) {
                                    TextView spn_text = ((TextView) v.findViewById(R.id.tv_item));
                                    spn_text.setText("");
                                    spn_text.setHint(getItem(getCount()));
                                } else if (states[position].equals(mState)) {
                                    sprStates.setSelection(position);
                                }
                                return v;
                            }

                            @Override
                            public int getCount() {
                                return super.getCount() - 1;
                            }
                        };

                        // The adapter is installed through MainApplication.sLastActivity; when
                        // that is null the fetched states are not applied.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sprStates.setAdapter(mSpinnerArrayAdapter);
                                        // The initial selection comes from getIndex and falls back
                                        // to the first state when mState is not in the list.
                                        sprStates.setSelection(getIndex(sprStates, mState));
                                        sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                                // Keeps the state field in step with the spinner's
                                                // selection.
                                                state = adapterView.getItemAtPosition(i).toString();
                                            }


                                            @Override
                                            public void onNothingSelected(AdapterView<?> adapterView) {

                                            }
                                        });
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the first position whose text equals state, ignoring case, or 0 when none match. A
     * null state matches nothing, because equalsIgnoreCase(null) is false. For example with "NSW",
     * "VIC" and "qld", state "QLD" gives 2.
     */
    private int getIndex(Spinner sprStates, String state) {
        int index = 0;
        for (int i = 0; i < sprStates.getCount(); i++) {
            if (sprStates.getItemAtPosition(i).toString().equalsIgnoreCase(state)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Runs every check without stopping early, so all errors show at once. Number and state
     * messages are appended to their text views, each after a newline.
     */
    private boolean isValid() {
        // The number error text is cleared first, so messages from an earlier save attempt do not
        // pile up.
        tvErrorNumber.setText("");
        boolean isValid = true;
        // Email 1 is required and must pass Utils.isValidEmail. Emails 2 and 3 are checked only
        // while their rows are visible, and an empty value there is accepted.
        if (etEmail1.getText().toString().equalsIgnoreCase("")) {
            tvEmail1Error.setVisibility(View.VISIBLE);
            tvEmail1Error.setText(getString(R.string.required));
            isValid = false;
        } else {
            if (!Utils.isValidEmail(etEmail1.getText().toString())) {
                tvEmail1Error.setVisibility(View.VISIBLE);
                tvEmail1Error.setText(getString(R.string.invalid_email_address));
                isValid = false;
            } else {
                tvEmail1Error.setVisibility(View.GONE);
            }


            // Any error set on the field itself is cleared whenever email 1 is non-empty, valid or
            // not, because its message now shows in tvEmail1Error.
            etEmail1.setError(null);
        }
        if (llEmail2.getVisibility() == View.VISIBLE) {
            if (etEmail2.getText().toString().equalsIgnoreCase("")) {
                tvEmail2Error.setVisibility(View.GONE);
            } else {
                if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                    tvEmail2Error.setVisibility(View.VISIBLE);
                    tvEmail2Error.setText(getString(R.string.invalid_email_address));
                    isValid = false;
                } else {
                    tvEmail2Error.setVisibility(View.GONE);
                }
            }

        } else {
            tvEmail2Error.setVisibility(View.GONE);
        }
        if (llEmail3.getVisibility() == View.VISIBLE) {
            if (etEmail3.getText().toString().equalsIgnoreCase("")) {
                tvEmail3Error.setVisibility(View.GONE);
            } else {
                if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                    tvEmail3Error.setText(getString(R.string.invalid_email_address));
                    tvEmail3Error.setVisibility(View.VISIBLE);
                    isValid = false;
                } else {
                    tvEmail3Error.setVisibility(View.GONE);
                }

            }
        } else {
            tvEmail3Error.setVisibility(View.GONE);
        }
        if (numbersAdapter != null) {
            // The adapter's counts cap the list at three mobiles, three phones and one fax,
            // matching the slots sendContactData can fill.
            if (numbersAdapter.getMobileCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                isValid = false;
            }

            if (numbersAdapter.getPhoneCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                isValid = false;
            }

            if (numbersAdapter.getFaxCount() > 1) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
                isValid = false;
            }
        }
        // At least one mobile row must have a number that is not blank after trimming. For
        // example, a single mobile row of spaces plus one phone fails, and an empty list fails in
        // the else branch.
        if (numbers != null && !numbers.isEmpty()) {
            boolean hasMobile = false;
            for (int i = 0; i < numbers.size(); i++) {
                ContactNumber contactNumber = numbers.get(i);
                if (contactNumber.getType() == ContactNumber.Type.MOBILE){
                    if (!contactNumber.getNumber().trim().equalsIgnoreCase("")){
                        hasMobile = true;
                    }
                }
            }
            if (!hasMobile){
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                isValid = false;
            }
        } else {
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            isValid = false;

        }

        // When the selected item is the select-state prompt, its hint turns red and the form is
        // invalid.
        if (sprStates.isEnabled() && sprStates.getSelectedItem() != null && sprStates.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_state))) {
            setSpinnerError(sprStates);
            isValid = false;
        }

        // With no states loaded there is nothing selected, so validation fails.
        if (sprStates.getSelectedItem() == null) {
            tv_state_error.setText(getString(R.string.select_state));
            isValid = false;
        }

        // A disabled state spinner also fails validation, with the prompt appended to the state
        // error text.
        if (!sprStates.isEnabled()) {
            tv_state_error.setText(tv_state_error.getText().toString() + "\n" + getString(R.string.select_state));
            isValid = false;
        }


        // tvErrorNumber is shown whenever any check so far has failed, even when the failure came
        // from an email or the state and its own text is empty.
        if (!isValid) {
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else {
            tvErrorNumber.setVisibility(View.GONE);
        }
        // The location counts as missing when either stored coordinate is exactly 0.0, or either
        // field is empty or exactly "0". For example, ed_lat showing "0.0" passes the text checks,
        // but lat of 0.0 still fails.
        if (lat == 0.0 || lon == 0.0 ||   ed_lat.getText().toString().equalsIgnoreCase("") || ed_lon.getText().toString().equalsIgnoreCase("")  ||   ed_lat.getText().toString().equalsIgnoreCase("0") || ed_lon.getText().toString().equalsIgnoreCase("0")) {
            tv_lat_lon_error.setVisibility(View.VISIBLE);
            tv_lat_lon_error.setText(getString(R.string.required));
            isValid = false;
        }else {
            tv_lat_lon_error.setVisibility(View.GONE);
            tv_lat_lon_error.setText("");
        }

        return isValid;
    }

    /**
     * Turns the hint text red on the tv_item view inside the spinner's selected row; the row is
     * cast to LinearLayout to find that view.
     */
    private void setSpinnerError(Spinner spinner) {
        ((TextView) ((LinearLayout) spinner.getSelectedView()).findViewById(R.id.tv_item)).setHintTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
    }


    /**
     * True while a save request is in flight; onBackPressed refuses to leave while it is set.
     */
    boolean isSaving  = false;

    /**
     * Builds the form from the current field values on the calling thread, then posts it on a
     * worker thread. On success it updates the shared profile and finishes the screen.
     */
    public void sendContactData() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvSave);
        final FormBody.Builder builder = new FormBody.Builder();
        builder.add("email2", etEmail2.getText().toString());
        builder.add("email3", etEmail3.getText().toString());
        builder.add("emergency_phone", "");
        builder.add("unit_lot_number", etUnitLot.getText().toString());
        builder.add("street_number",  etStreetNo.getText().toString());
        builder.add("street_address", etStreetName.getText().toString());
        builder.add("suburb", etSuburb.getText().toString());
        // The state comes from the spinner's selected item, which isValid has already checked is
        // not null.
        builder.add("state", sprStates.getSelectedItem().toString());
        builder.add("postcode",  etPostCode.getText().toString());
        builder.add("lat", "" + ed_lat.getText().toString());
        builder.add("lon", "" + ed_lon.getText().toString());
        builder.add("country_id", "" + countryId);
        // Numbers fill slots by their order within each type. For example rows [phone A, mobile B,
        // mobile C] give mobile1 B, mobile2 C and phone1 A. Mobiles or phones past the third are
        // left out, and each fax row adds a fax entry; isValid limits these counts before a save.
        int mobileIndex = 0;
        int phoneIndex = 0;
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                if (mobileIndex == 0) {
                    builder.add("mobile1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (mobileIndex == 1) {
                    builder.add("mobile2",Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (mobileIndex == 2) {
                    builder.add("mobile3",Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                }
                mobileIndex++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                if (phoneIndex == 0) {
                    builder.add("phone1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (phoneIndex == 1) {
                    builder.add("phone2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (phoneIndex == 2) {
                    builder.add("phone3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                }
                phoneIndex++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                builder.add("fax", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
            }
        }
        // With no numbers, empty mobile1 and phone1 are sent; on the save path isValid already
        // rejects an empty list.
        if (numbers.size()<= 0){
            builder.add("mobile1","");
            builder.add("phone1", "");
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking network call, made on this worker thread.
                    final MsgProfileResponse editAddressAndContact = RequestWrapper.editAddressAndContact(builder);
                    if (editAddressAndContact != null) {
                        switch (editAddressAndContact.getType()) {
                            case success:

                                // Values are written back into the shared profile only on an
                                // authorised success. The fields are read again here from this
                                // worker thread.
                                if (editAddressAndContact.getAuthrezed()) {
                                    profileResponse.getUserProfileObject().setLat(Utils.ParseDouble(ed_lat.getText().toString()));
                                    profileResponse.getUserProfileObject().setLon(Utils.ParseDouble(ed_lon.getText().toString()));
                                    profileResponse.getUserProfileObject().setState(sprStates.getSelectedItem().toString());
                                    profileResponse.getUserProfileObject().setStreet_number(etStreetNo.getText().toString());
                                    profileResponse.getUserProfileObject().setStreet_address(etStreetName.getText().toString());
                                    profileResponse.getUserProfileObject().setPostcode(etPostCode.getText().toString());
                                    profileResponse.getUserProfileObject().setUnit_lot_number(etUnitLot.getText().toString());
                                    profileResponse.getUserProfileObject().setSuburb(etSuburb.getText().toString());
                                    profileResponse.getUserProfileObject().setEmail2(etEmail2.getText().toString());
                                    profileResponse.getUserProfileObject().setEmail3(etEmail3.getText().toString());

                                    // Uses the same slot mapping as the form above, so the stored
                                    // profile matches what was sent.
                                    int mobileIndex = 0;
                                    int phoneIndex = 0;
                                    int faxIndex = 0;
                                    for (int i = 0; i < numbers.size(); i++) {
                                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                                            if (mobileIndex == 0) {
                                                profileResponse.getUserProfileObject().setMobile1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (mobileIndex == 1) {
                                                profileResponse.getUserProfileObject().setMobile2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (mobileIndex == 2) {
                                                profileResponse.getUserProfileObject().setMobile3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            }
                                            mobileIndex++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                                            if (phoneIndex == 0) {
                                                profileResponse.getUserProfileObject().setPhone1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (phoneIndex == 1) {
                                                profileResponse.getUserProfileObject().setPhone2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (phoneIndex == 2) {
                                                profileResponse.getUserProfileObject().setPhone3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            }
                                            phoneIndex++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                                            faxIndex++;
                                            profileResponse.getUserProfileObject().setFax(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                        }
                                    }
                                    // Slots past the last one used are cleared, so removed numbers
                                    // do not stay in the profile. For example with mobileIndex 1,
                                    // mobile2 and mobile3 become empty.
                                    if (mobileIndex == 0) {
                                        profileResponse.getUserProfileObject().setMobile1("");
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileIndex == 1) {
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileIndex == 2) {
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    }

                                    if (phoneIndex == 0) {
                                        profileResponse.getUserProfileObject().setPhone1("");
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneIndex == 1) {
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneIndex == 2) {
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    }

                                    if (faxIndex == 0) {
                                        profileResponse.getUserProfileObject().setFax("");
                                    }
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(editAddressAndContact.getProfile_completeness());
                                    }
                                    // When the contractor info id is 0, the profile is reloaded
                                    // through Utils.getProfileResponse and stored back in the
                                    // singleton.
                                    if (profileResponse.getContractorInfo().getId() == 0) {
                                        profileResponse = Utils.getProfileResponse();
                                        ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                    }
                                    // okLister sets the result and finishes the activity, passing
                                    // on the server's message.
                                    okLister(editAddressAndContact.getMsg());
                                }

                                break;
                            case error:
                                // Errors with per-number details are handed to
                                // Utils.validationsForNumbers along with the list and its view;
                                // any other error shows the server message in a snackbar.
                                if (editAddressAndContact.getContact_numbers() != null) {
                                    Utils.validationsForNumbers(editAddressAndContact.getContact_numbers(), numbers, rclNumbers);
                                } else {
                                    MsgWrapper.showSnackBar(activityUpdateContact,editAddressAndContact.getMsg());
                                }
                                break;
                        }
                    }
                    // Reached after every outcome that does not throw, including a null response,
                    // so the progress ring is dismissed and the button re-enabled. The catch below
                    // does the same after an exception.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    changeSubmitButtonState(true);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                }
            }
        });
        thread.start();
    }

    private void setMapView() {

        try {
            // The map view is created with a null bundle and resumed right away. Later pause,
            // resume and destroy calls are forwarded from the activity.
            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();
            }

            // MapsInitializer prepares the map classes, such as marker icons, before the map is
            // used.
            MapsInitializer.initialize(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            // The map loads asynchronously, and onMapReady receives it.
            mMapView.getMapAsync(this);
        }
    }

    /**
     * Sets result code 1 with the server message under "msg", then finishes.
     */
    public void okLister(String msg) {
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        this.setResult(1, intent);
        finish();
    }

    /**
     * Safe to call from a worker thread, because the enable change is posted to the UI thread.
     */
    public void changeSubmitButtonState(boolean state) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(state);
            }
        });
    }

    /**
     * Back is blocked with a please-wait snackbar while a save is in flight; otherwise the
     * keyboard is hidden and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if(isSaving){
            Snackbar.make(activityUpdateContact,getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        }else {
            Utils.hideMyKeyboard(tvSave);
            finish();
        }

    }

    /**
     * Fetches the chosen prediction's coordinates on a worker thread and passes them to
     * setAddress. A position outside resultList throws and is recorded inside the thread.
     */
    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, int position) {
        if (mResultList != null) {
            try {
                if (MainApplication.isConnected) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final String placeId = String.valueOf(mResultList.get(position).placeId);
                                // Specify the fields to return.
                                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS);

                                // Construct a request object, passing the place ID and fields array.
                                final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                                        .setSessionToken(token)
                                        .build();

                                // Tasks.await blocks until the fetch ends and throws when called
                                // on the main thread, which is why this runs on a worker thread.
                                final FetchPlaceResponse response = Tasks.await(placesClient.fetchPlace(request));
                                Place place = response.getPlace();
                                LatLng location = place.getLatLng();

                                // A place without coordinates passes 0 and 0 to setAddress, and
                                // isValid then rejects that location.
                                double lat = 0, lng = 0;
                                if (location != null) {
                                    lat = location.latitude;
                                    lng = location.longitude;
                                }
                                setAddress(lat, lng);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }

                        }
                    });
                    thread.start();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }


            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the map, turns off scroll and zoom gestures so it works as a still preview, opens the
     * map picker on a tap, and places the marker at the current coordinates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.clear();
            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setCompassEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            mGoogleMap.getUiSettings().setZoomGesturesEnabled(false);
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(UpdateContactActivity.this, SearchAddressOnMapActivity.class);
                    intent.putExtra("latitude", lat);
                    intent.putExtra("longitude", lon);
                    intent.putExtra("isFromSearch", true);
                    intent.putExtra("place_type", "fieldworker_update_profile");
                    startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
                }
            });
            addMarker(mGoogleMap, lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Request code for the map picker; onActivityResult accepts a result only when it carries this
     * code.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_PICKED from the map picker is accepted. The coordinates default to 0 when
        // an extra is missing.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == SearchAddressOnMapActivity.RESULT_PICKED) {
            if (data != null) {
                // The fields are set here, and setAddress sets them again through setLatLon with
                // the same values.
                lat = data.getDoubleExtra("latitude", 0);
                lon = data.getDoubleExtra("longitude", 0);
                setAddress(lat, lon);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Centres the camera on the point, zooms to level 15, removes the old markers and adds one in
     * the primary colour. It runs on the UI thread, and a null map throws inside the catch, so
     * nothing changes.
     */
    private void addMarker(GoogleMap googleMap, final double latitude, final double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15.0F);
                    googleMap.moveCamera(center);
                    googleMap.animateCamera(zoom);
                    LatLng latLng = new LatLng(latitude, longitude);
                    final MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));

                    try {
                        if (map != null) {
                            if (!map.isEmpty()) {
                                for (Map.Entry<LatLng, Marker> markerEntry : map.entrySet()) {
                                    Marker marker = map.get(markerEntry.getKey());
                                    if (marker != null) {
                                        marker.remove();
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    Marker marker = googleMap.addMarker(markerOptions);
                    map.put(latLng, marker);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates the coordinate fields and their text on the UI thread. The text comes from string
     * concatenation of the double, so -33.8 shows as "-33.8" and 0 shows as "0.0".
     */
    private void setLatLon(double latitude, double longitude) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lat = latitude;
                    lon = longitude;
                    ed_lat.setText("" + lat);
                    ed_lon.setText("" + lon);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        });
    }
}
