/*
 * Screen that adds, edits or deletes an owner or an employee record of the logged-in user's
 * profile, chosen by the isOwner and isEdit intent extras. onCreate finds the record by id in the
 * shared profile, fills the form and loads the state list for the country. It also wires the map,
 * the place autocomplete and the lat/lon fields, and all three lead to setAddress, which fills the
 * address, state spinner and marker. Save validates with requiredField and then posts a form on a
 * worker thread, while delete asks for confirmation first. isSaving blocks back navigation while a
 * request runs, and the caller gets result code 1 after an add, 2 after an edit, 3 after a delete
 * and 0 on back.
 */
package au.jallemex.app.activity.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import au.jallemex.app.api.respone.profile.AddEditEmpResponse;
import au.jallemex.app.api.respone.profile.AddEditOwnerResponse;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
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
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.FormBody;

/**
 * Implements the click, focus, place-selection and map-ready callbacks itself, so onClick and
 * onFocusChange tell the registered widgets apart by view id, and getMapAsync and the autocomplete
 * adapter call back into this activity.
 */
public class UpdateOwnerEmployeeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
        IAutoCompletePlaceClickedListener,
        OnMapReadyCallback {

    RecyclerView rclNumbers;
    RelativeLayout activityUpdateOwner;
    LinearLayout llAddEmail, llAddNumber, llEmail2, llEmail3;
    TextView tvDeleteEmail2, tvTitle, tvSave, tvDelete, tvDeleteEmail3, tvErrorNumber, tv_state_error, tv_lat_lon_error, tv_pick_by_map;
    TextCustomeAwesome tvBack;
    Toolbar myToolbar;
    ProgressBar pb_save, pb_delete;
    TextInputLayout tinFirstName, tinEtEmail1, tinEtEmail2, tinEtEmail3, tinStreetNumber, tinStreetName, tinPostcode;
    EditText etEmail1, etEmail2, etEmail3, etFirstName, etLastName, etUnitLot, etStreetNo, etStreetName, etSuburb, etPostCode;
    Spinner sprStates;
    String[] emailTypes;
    /**
     * Starts at 1 for the first e-mail row, which is always shown. onClick raises it when row 2 or
     * 3 is revealed and lowers it when one is removed.
     */
    int emailsCount = 1;
    /**
     * Contact rows shown through ContactsAdapter. Add mode starts with one blank mobile row, edit
     * mode fills the list from the record, and save and requiredField read the rows back from this
     * list.
     */
    List<ContactNumber> numbers;
    /**
     * Record being edited, found in the shared profile by owner_id or employee_id. It stays null
     * when adding or when no record has that id.
     */
    ContractorOwnerResponse owner;
    ContractorEmployeeResponse employee;
    ContactsAdapter numbersAdapter;
    /**
     * Ids read from the intent. 0 means none, and the lookups in onCreate skip a zero id, so it
     * never matches a record.
     */
    int owner_id = 0, employee_id = 0;
    /**
     * Sent as country_id with the save form. onCreate sets it from the login user, and
     * setOwnerData or setEmpData set it from the record.
     */
    int country_id;
    /**
     * Country code used to load the state list and passed to the autocomplete adapter. It comes
     * from the login user and is replaced by the geocoder's code in setAddress.
     */
    private String mCountry_code;
    ProfileResponse profileResponse;
    /**
     * Both default to true when the intent has no extra, which means edit mode for an owner.
     */
    boolean isOwner = true, isEdit = true;
    public String required;
    /**
     * True while a save or delete thread is running. onBackPressed refuses to leave while it is
     * set.
     */
    boolean isSaving = false;
    private GoogleMap mGoogleMap;
    WorkAroundMapView mMapView;
    /**
     * Current coordinates, kept together with the ed_lat and ed_lon fields by setLatLon. They
     * start at 0, and requiredField rejects a zero in either one.
     */
    private double lat, lon;
    EditText ed_lat, ed_lon;
    /**
     * Markers placed by addMarker, keyed by position. Each addMarker call removes every stored
     * marker from the map before it adds a new one.
     */
    private Map<LatLng, Marker> map = new HashMap<>();
    /**
     * State name that the spinner should select. It is filled from the record or the profile, from
     * the geocoder's admin area, and from the spinner's selection listener.
     */
    private String state;
    private String country_name;
    PlacesClient placesClient;
    private AutoCompleteTextView autoCompView;
    /**
     * Latest autocomplete predictions, replaced by the adapter callback. onPlaceClick looks up the
     * tapped row by its position in this list.
     */
    public ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
    /**
     * One session token, shared by the prediction queries and the later fetchPlace for the chosen
     * prediction.
     */
    AutocompleteSessionToken token;
    /**
     * Request code for the map picker. onActivityResult only accepts a reply to it when the result
     * code is RESULT_PICKED.
     */
    public int REQUEST_PICK_ADDRESS_BY_MAP = 555;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_owner_employee);
        // Shared profile that holds the owner and employee lists searched below. Its completeness
        // value is updated after a successful save or delete.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        emailTypes = new String[]{getString(R.string.work), getString(R.string.home)};
        pb_delete = findViewById(R.id.pb_delete);
        pb_save = findViewById(R.id.pb_save);
        activityUpdateOwner = findViewById(R.id.activity_update_owner_employee);
        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tv_state_error = findViewById(R.id.tv_state_error);
        tv_lat_lon_error = findViewById(R.id.tv_lat_lon_error);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvSave = findViewById(R.id.tv_save);
        tvDelete = findViewById(R.id.tv_delete);
        sprStates = findViewById(R.id.spr_states);
        etFirstName = findViewById(R.id.et_first_name);
        etLastName = findViewById(R.id.et_last_name);
        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        tinFirstName = findViewById(R.id.tin_first_name);
        tinEtEmail1 = findViewById(R.id.til_email_1);
        tinEtEmail2 = findViewById(R.id.til_email_2);
        tinEtEmail3 = findViewById(R.id.til_email_3);
        tinStreetNumber = findViewById(R.id.tin_street_number);
        tinStreetName = findViewById(R.id.tin_street_name);
        tinPostcode = findViewById(R.id.tin_postcode);
        tv_pick_by_map = findViewById(R.id.tv_pick_by_map);
        mMapView = findViewById(R.id.mapView);
        ed_lat = findViewById(R.id.ed_lat);
        ed_lon = findViewById(R.id.ed_lon);
        rclNumbers = findViewById(R.id.rcl_numbers);
        rclNumbers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);
        numbers = new ArrayList<ContactNumber>();

        // With missing extras the screen is in edit mode for an owner with id 0. No record
        // matches, so the form stays empty even though the delete button is shown.
        isEdit = getIntent().getBooleanExtra("isEdit", true);
        isOwner = getIntent().getBooleanExtra("isOwner", true);
        owner_id = getIntent().getIntExtra("owner_id", 0);
        employee_id = getIntent().getIntExtra("employee_id", 0);
        // Enables save and delete. The call goes through runOnUiThread, which runs at once here
        // because onCreate is already on the UI thread.
        changeSubmitButtonState(true);

    /* Edit Owner
     * Add Owner
     * Edit employee
     * Add employee
     * */
        if (isOwner) {
            // In add mode one blank mobile row is created, giving the user a field for the
            // required mobile. In edit mode the rows come from setOwnerData or setEmpData instead.
            if (isEdit) {
                tvTitle.setText(getResources().getString(R.string.owner));
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setText(getResources().getString(R.string.delete_owner));
            } else {
                tvTitle.setText(getResources().getString(R.string.add_owner));
                ContactNumber contactNumber = new ContactNumber("", ContactNumber.Type.MOBILE, "", false);
                numbers.add(contactNumber);
                numbersAdapter = new ContactsAdapter(this, numbers, true);
                rclNumbers.setAdapter(numbersAdapter);
            }
            // The delete label is set in both modes, but the button is only made visible in edit
            // mode.
            tvDelete.setText(getResources().getString(R.string.delete_owner));
        } else {
            if (isEdit) {
                tvTitle.setText(getResources().getString(R.string.employee));
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setText(getResources().getString(R.string.delete_employee));
            } else {
                tvTitle.setText(getResources().getString(R.string.add_employee));
                ContactNumber contactNumber = new ContactNumber("", ContactNumber.Type.MOBILE, "", false);
                numbers.add(contactNumber);
                numbersAdapter = new ContactsAdapter(this, numbers, true);
                rclNumbers.setAdapter(numbersAdapter);
            }
            tvDelete.setText(getResources().getString(R.string.delete_employee));
        }

        // A failure while setting up the map is sent to Crashlytics and does not stop the rest of
        // the form from loading.
        try {
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Linear search of the profile's owners for owner_id, stopping at the first match. A zero
        // id is skipped, so a missing extra never selects a record.
        if (profileResponse.getContractorOwner() != null) {
            for (ContractorOwnerResponse s : profileResponse.getContractorOwner()) {
                if (owner_id != 0 && owner_id == s.getContractor_owner_id()) {
                    owner = s;
                    break;
                }
            }
        }

        // Same search over the employees, matching employee_id against getEmployeeId.
        if (profileResponse.getContractorEmployee() != null) {
            for (ContractorEmployeeResponse s : profileResponse.getContractorEmployee()) {
                if (employee_id != 0 && employee_id == s.getEmployeeId()) {
                    employee = s;
                    break;
                }
            }
        }

        // Only edit mode fills the form from a record. Add mode takes the state from the user's
        // own profile so the spinner can preselect it.
        if (isOwner) {
            if (isEdit) {
                setOwnerData();
            } else
                state = profileResponse.getUserProfileObject().getState();
        } else {
            if (isEdit)
                setEmpData();
            else
                state = profileResponse.getUserProfileObject().getState();
        }

        tvBack.setOnClickListener(this);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvDelete.setOnClickListener(this);

        // onFocusChange has cases only for e-mail rows 2 and 3, so focus changes on e-mail 1 do
        // nothing there.
        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);

        // Each watcher clears the error on its own field's input layout as soon as the text
        // changes, so a message from a failed save disappears while the user corrects the field.
        etFirstName.addTextChangedListener(new GenericTextWatcher(etFirstName));
        etEmail1.addTextChangedListener(new GenericTextWatcher(etEmail1));
        etEmail2.addTextChangedListener(new GenericTextWatcher(etEmail2));
        etEmail3.addTextChangedListener(new GenericTextWatcher(etEmail3));
        etStreetNo.addTextChangedListener(new GenericTextWatcher(etStreetNo));
        etStreetName.addTextChangedListener(new GenericTextWatcher(etStreetName));
        etPostCode.addTextChangedListener(new GenericTextWatcher(etPostCode));

        // This runs after setOwnerData or setEmpData, so whenever a login user exists its country
        // id replaces the one read from the record.
        if (MainApplication.getLoginUser() != null) {
            country_id = MainApplication.getLoginUser().getCountryId();
        }

        // A null or empty code from the login user leaves mCountry_code as it was, which is null
        // on first load.
        if (MainApplication.getLoginUser() != null) {
            if (MainApplication.getLoginUser().getCountry_code() != null && !MainApplication.getLoginUser().getCountry_code().equalsIgnoreCase("")) {
                mCountry_code = MainApplication.getLoginUser().getCountry_code();
            }
        }

        // The state list loads on a worker thread, so the spinner stays empty until that request
        // returns.
        setStates(state, mCountry_code);

        // The 1400 ms delay gives setLatLon and getMapAsync time to finish. If mGoogleMap is still
        // null, the failure stays inside addMarker's try, and onMapReady places the marker itself
        // when the map arrives.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addMarker(mGoogleMap, lat, lon);
            }
        }, 1400);

        // Places is initialized only if that has not happened yet, using the key from
        // MainApplication. A client is then created for this screen.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }

        // Create a new Places client instance.
        placesClient = Places.createClient(this);

        // Create a new token for the autocomplete session. Pass this to FindAutocompletePredictionsRequest,
        // and once again when the user makes a selection (for example when calling fetchPlace()).
       token = AutocompleteSessionToken.newInstance();

        autoCompView = findViewById(R.id.autoCompleteTextView);
        // The adapter gets the client, the session token and the country code for its queries. Its
        // callback replaces resultList, which gives onPlaceClick the list to index by tapped
        // position.
        autoCompView.setAdapter(new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token, null, mCountry_code, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> list) {
                resultList.clear();
                resultList.addAll(list);
            }
        }));

        // Before the tapped prediction is resolved, the address fields, state, country code and
        // country name are blanked. A partial geocoder result then cannot mix with the previous
        // address.
        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                etSuburb.setText("");
                etPostCode.setText("");
                etStreetName.setText("");
                etStreetNo.setText("");
                etUnitLot.setText("");
                state = "";
                mCountry_code="";
                country_name="";
                onPlaceClick(resultList, i);
            }
        });

        // When the latitude field loses focus and both fields hold at least three characters, the
        // pair is reverse-geocoded. For example, "-33.8" with "151.2" passes, while "12" in either
        // field does nothing.
        ed_lat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3) {
                        if (ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            }
        });

        // Same check as the latitude listener, so leaving either coordinate field after editing it
        // triggers one lookup.
        ed_lon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (ed_lat.getText().toString() != null && ed_lat.getText().toString().length() >= 3) {
                        if (ed_lon.getText().toString() != null && ed_lon.getText().toString().length() >= 3) {
                            setAddress(Utils.ParseDouble(ed_lat.getText().toString()), Utils.ParseDouble(ed_lon.getText().toString()));
                        }
                    }
                }
            }
        });

        //Move focus off the Lat/Lon fields when the keyboard closes
        KeyboardVisibilityEvent.setEventListener(UpdateOwnerEmployeeActivity.this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // Moving focus to the street number field makes the focused lat or lon field lose
                // focus. That fires its listener above, which geocodes the typed coordinates even
                // though the user only closed the keyboard.
                if (!isOpen) {
                    if (ed_lat.isFocused()) {
                        etStreetNo.requestFocus();
                    }else if(ed_lon.hasFocus()){
                        etStreetNo.requestFocus();
                    }
                }
            }
        });

        tv_pick_by_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the map picker centred on the current coordinates. The chosen point comes
                // back in onActivityResult under REQUEST_PICK_ADDRESS_BY_MAP.
                Intent intent = new Intent(UpdateOwnerEmployeeActivity.this, SearchAddressOnMapActivity.class);
                intent.putExtra("latitude", lat);
                intent.putExtra("longitude", lon);
                intent.putExtra("isFromSearch", true);
                intent.putExtra("place_type", "fieldworker_update_profile");
                startActivityForResult(intent, REQUEST_PICK_ADDRESS_BY_MAP);
            }
        });

    }

    /**
     * Fills the form from the owner record. It does nothing when owner is null. The first word is
     * the first name and the rest is the last name: "Ann Marie Lee" becomes "Ann" and "Marie Lee".
     */
    public void setOwnerData() {
        if (owner != null) {
            // A limit of 2 keeps every word after the first together. A one-word name gives a
            // one-element array, and the last name field stays empty.
            String[] name = owner.getName().split("\\s+", 2);
            etFirstName.setText(name[0]);
            if (name.length >= 2) {
                etLastName.setText(name[1]);
            }

            if (owner.getEmail1() != null && !owner.getEmail1().equalsIgnoreCase("")) {
                etEmail1.setText(owner.getEmail1());
            }

            // E-mail rows 2 and 3 are shown only when the record has a value, the same rows that
            // the add-email button in onClick can reveal.
            if (owner.getEmail2() != null && !owner.getEmail2().equalsIgnoreCase("")) {
                llEmail2.setVisibility(View.VISIBLE);
                etEmail2.setText(owner.getEmail2());
            }

            if (owner.getEmail3() != null && !owner.getEmail3().equalsIgnoreCase("")) {
                llEmail3.setVisibility(View.VISIBLE);
                etEmail3.setText(owner.getEmail3());
            }

            if (owner.getMobile1() != null && !owner.getMobile1().equals("")) {
                // When the split gives two or more parts, part 1 is passed as the first
                // constructor argument and part 0 as the third. A single part is passed first,
                // with an empty third argument.
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getMobile1());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (owner.getMobile2() != null && !owner.getMobile2().equals("")) {
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getMobile2());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (owner.getMobile3() != null && !owner.getMobile3().equals("")) {
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getMobile3());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            // Rows are added in a fixed order: mobiles 1 to 3, phones 1 to 3, then fax. Save
            // assigns slots by counting rows of each type, so gaps close up. For example, a stored
            // mobile1 and mobile3 go back as mobile1 and mobile2.
            if (owner.getPhone1() != null && !owner.getPhone1().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getPhone1());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (owner.getPhone2() != null && !owner.getPhone2().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getPhone2());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (owner.getPhone3() != null && !owner.getPhone3().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getPhone3());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (owner.getFax() != null && !owner.getFax().equals("")) {
                String[] fFaxPhoneNumber = Utils.fixViewMobilePhoneNumber(owner.getFax());
                if (fFaxPhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fFaxPhoneNumber[1], ContactNumber.Type.FAX, fFaxPhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fFaxPhoneNumber[0], ContactNumber.Type.FAX, "", false));
                }
            }
            // The adapter is created here only when a record was found. Without one,
            // numbersAdapter stays null, and requiredField reports a missing mobile until the user
            // adds a row.
            numbersAdapter = new ContactsAdapter(this, numbers, true);
            rclNumbers.setAdapter(numbersAdapter);

            // Address fields go straight into the views. The state is only stored here and gets
            // selected once setStates fills the spinner.
            etUnitLot.setText(owner.getUnit_lot_number());
            etStreetNo.setText(owner.getStreet_number());
            etStreetName.setText(owner.getStreet_address());
            etSuburb.setText(owner.getSuburb());
            etPostCode.setText(owner.getPostcode());
            state = owner.getState();
            country_id = owner.getCountry_id();
            // setLatLon stores the coordinates and also writes them into ed_lat and ed_lon, which
            // are the values save sends.
            setLatLon(owner.getLat(), owner.getLon());
        }
    }

    /**
     * Employee version of setOwnerData: the same name split, e-mail rows and number rows in the
     * same order, read through the employee getters. It does nothing when employee is null, which
     * leaves numbersAdapter null.
     */
    public void setEmpData() {
        if (employee != null) {
            String[] name = employee.getName().split("\\s+", 2);
            etFirstName.setText(name[0]);
            if (name.length >= 2) {
                etLastName.setText(name[1]);
            }

            if (employee.getEmail1() != null && !employee.getEmail1().equalsIgnoreCase("")) {
                etEmail1.setText(employee.getEmail1());
            }

            if (employee.getEmail2() != null && !employee.getEmail2().equalsIgnoreCase("")) {
                llEmail2.setVisibility(View.VISIBLE);
                etEmail2.setText(employee.getEmail2());
            }

            if (employee.getEmail3() != null && !employee.getEmail3().equalsIgnoreCase("")) {
                llEmail3.setVisibility(View.VISIBLE);
                etEmail3.setText(employee.getEmail3());
            }

            if (employee.getMobile1() != null && !employee.getMobile1().equals("")) {
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getMobile1());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (employee.getMobile2() != null && !employee.getMobile2().equals("")) {
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getMobile2());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (employee.getMobile3() != null && !employee.getMobile3().equals("")) {
                String[] fMobilePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getMobile3());
                if (fMobilePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[1], ContactNumber.Type.MOBILE, fMobilePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fMobilePhoneNumber[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (employee.getPhone1() != null && !employee.getPhone1().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getPhone1());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (employee.getPhone2() != null && !employee.getPhone2().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getPhone2());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (employee.getPhone3() != null && !employee.getPhone3().equals("")) {
                String[] fPhonePhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getPhone3());
                if (fPhonePhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[1], ContactNumber.Type.PHONE, fPhonePhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fPhonePhoneNumber[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (employee.getFax() != null && !employee.getFax().equals("")) {
                String[] fFaxPhoneNumber = Utils.fixViewMobilePhoneNumber(employee.getFax());
                if (fFaxPhoneNumber.length > 1) {
                    numbers.add(new ContactNumber(fFaxPhoneNumber[1], ContactNumber.Type.FAX, fFaxPhoneNumber[0], false));
                } else {
                    numbers.add(new ContactNumber(fFaxPhoneNumber[0], ContactNumber.Type.FAX, "", false));
                }
            }
            // The rows follow the owner order (mobiles, phones, fax), so addEditSubworker maps
            // them back to slots by type in the same way.
            numbersAdapter = new ContactsAdapter(this, numbers, true);
            rclNumbers.setAdapter(numbersAdapter);

            etUnitLot.setText(employee.getUnit_lot_number());
            etStreetNo.setText(employee.getStreenNmber());
            etStreetName.setText(employee.getStreetAddress());
            etSuburb.setText(employee.getSuburb());
            etPostCode.setText(employee.getPostcode());
            state = employee.getState();
            country_id = employee.getCountry_id();
            setLatLon(employee.getLat(), employee.getLon());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_add_email:
                // A tap shows the second e-mail row if it is hidden, otherwise the third row. The
                // add button is disabled once both are shown, so at most three e-mail rows appear.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(llEmail3.getVisibility() != View.VISIBLE);
                    emailsCount++;
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                    emailsCount++;
                }
                break;
            // Appends a blank mobile row. If no adapter exists yet, for example in edit mode with
            // no matching record, one is created on the same list. The number error is hidden
            // right away.
            case R.id.ll_add_number:
                ContactNumber contactNumber = new ContactNumber("", ContactNumber.Type.MOBILE, "", false);
                numbers.add(contactNumber);
                if (numbersAdapter != null) {
                    numbersAdapter.notifyDataSetChanged();
                } else {
                    numbersAdapter = new ContactsAdapter(this, numbers, true);
                    rclNumbers.setAdapter(numbersAdapter);
                }
                tvErrorNumber.setVisibility(View.GONE);
                break;
            case R.id.tv_back:
                onBackPressed();
                break;
            // Removing a row hides it and clears its text, so save sends an empty email2. It also
            // re-enables the add button: with rows 2 and 3 shown, deleting row 2 lets the next add
            // tap show row 2 again.
            case R.id.tv_delete_email2:
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail2.setText("");
                emailsCount--;
                break;
            // Same as row 2. After this, the next add tap shows row 2 if it is hidden, otherwise
            // row 3.
            case R.id.tv_delete_email3:
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;
            case R.id.tv_save:
                //Remove Focus on Recyclerview
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(view);
                // Nothing is sent while offline. When validation passes, both buttons are disabled
                // before the thread starts, so a second tap cannot start another request, and the
                // thread re-enables them on failure.
                if (MainApplication.isConnected) {
                    if (requiredField()) {
                        changeSubmitButtonState(false);
                        if (isOwner) {
                            addEditOwner();
                        } else {
                            addEditSubworker();
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_delete:
                Utils.hideMyKeyboard(view);
                // Delete also needs a connection and always goes through a confirmation dialog
                // before delete() runs.
                if (MainApplication.isConnected) {
                    if (isOwner)
                        showDeleteOwnerDialog();
                    else
                        showDeleteEmployeeDialog();
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
        }
    }

    // Dialog Confirmation for Deleting Owner
    private void showDeleteOwnerDialog() {
        // The dialog is built on MainApplication.sLastActivity, not on this activity. Any failure
        // while building or showing it is printed and sent to Crashlytics, and no dialog appears.
        try {
            String msg = MainApplication.sLastActivity.getResources().getString(R.string.are_you_sure_you_want_to_delete_owner);

            final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(msg)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // delete() starts its own thread, so the dialog closes at once while
                            // the request runs in the background.
                            delete();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            // Button colours are set in the show listener because AlertDialog.getButton returns no
            // buttons before the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Dialog Confirmation for Deleting Employee
    private void showDeleteEmployeeDialog() {
        // Same dialog as for the owner, with the employee message. Both dialogs call the same
        // delete(), which branches on isOwner.
        try {
            String msg = MainApplication.sLastActivity.getResources().getString(R.string.are_you_sure_you_want_to_delete_employee);

            final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(msg)
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            delete();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    //Delete Owner/Employee
    public void delete() {
        // Runs the delete request off the UI thread. Progress shows on the delete button, and both
        // buttons stay disabled until the request ends.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_delete, tvDelete);
                    changeSubmitButtonState(false);
                    if (isOwner) {
                        //Delete Owner
                        MsgTypeResponse deleteOwner = RequestWrapper.deleteOwner(owner.getContractor_owner_id());
                        if (deleteOwner != null) {
                            // Only the error and success types are handled. An error keeps the
                            // screen open and shows the server's message in a snackbar.
                            switch (deleteOwner.getType()) {
                                case error:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    MsgWrapper.showSnackBar(activityUpdateOwner, deleteOwner.getMsg());
                                    break;
                                case success:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    // On success, the shared profile's completeness is updated
                                    // from the response before the deleted record and message are
                                    // returned with result code 3.
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(deleteOwner.getProfile_completeness());
                                    }
                                    Intent in_1 = new Intent();
                                    in_1.putExtra("owner", owner);
                                    in_1.putExtra("msg", deleteOwner.getMsg());
                                    setResult(3, in_1);
                                    finish();
                                    break;
                            }
                        }
                    } else {
                        //Delete Employee
                        MsgTypeResponse deleteEmployee = RequestWrapper.deleteSubworker(employee.getEmployeeId());
                        if (deleteEmployee != null) {
                            switch (deleteEmployee.getType()) {
                                case error:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    MsgWrapper.showSnackBar(activityUpdateOwner, deleteEmployee.getMsg());
                                    break;
                                case success:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(deleteEmployee.getProfile_completeness());
                                    }
                                    Intent in_2 = new Intent();
                                    in_2.putExtra("employee", employee);
                                    in_2.putExtra("msg", deleteEmployee.getMsg());
                                    setResult(3, in_2);
                                    finish();
                                    break;
                            }
                        }
                    }
                    // This runs on every path that did not throw, including a null response and
                    // after finish(), so progress is always cleared.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                }
            }
        });
        thread.start();
    }

    private void addEditSubworker() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, tvSave);
                    FormBody.Builder formBody = new FormBody.Builder();
                    // An edit identifies the record by subworker_id. An add instead names the
                    // owning contractor by the login user's id.
                    if (isEdit) {
                        formBody.add("subworker_id", "" + employee_id);
                    } else {
                        formBody.add("contractor_id", "" + MainApplication.getLoginUser().getUser_id());
                    }
                    formBody.add("first_name", etFirstName.getText().toString());
                    formBody.add("last_name", etLastName.getText().toString());
                    // display_name joins the first and last name with one space, so an empty last
                    // name gives "Ann " with a trailing space.
                    formBody.add("display_name", etFirstName.getText().toString() + " " + etLastName.getText().toString());
                    formBody.add("timezone", MainApplication.getLoginUser().getUser_time_zone());
                    formBody.add("email1", etEmail1.getText().toString());
                    formBody.add("email2", etEmail2.getText().toString());
                    formBody.add("email3", etEmail3.getText().toString());

                    // Slots are assigned by counting rows of each type in list order. The first
                    // three mobiles fill mobile1 to mobile3 and any later ones are not sent;
                    // phones work the same way; each fax row adds a fax field. For example,
                    // [mobile a, phone b, mobile c, fax d] sends mobile1=a, phone1=b, mobile2=c
                    // and fax=d.
                    int fMobileNum = 0, fPhoneNum = 0;
                    for (int i = 0; i < numbers.size(); i++) {
                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                            if (fMobileNum == 0) {
                                formBody.add("mobile1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fMobileNum == 1) {
                                formBody.add("mobile2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fMobileNum == 2) {
                                formBody.add("mobile3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            }
                            fMobileNum++;
                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                            if (fPhoneNum == 0) {
                                formBody.add("phone1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fPhoneNum == 1) {
                                formBody.add("phone2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fPhoneNum == 2) {
                                formBody.add("phone3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            }
                            fPhoneNum++;
                        } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                            formBody.add("fax", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                        }
                    }
                    formBody.add("emergency_phone", "");
                    formBody.add("unit_lot_number", etUnitLot.getText().toString());
                    formBody.add("street_number", etStreetNo.getText().toString());
                    formBody.add("street_address", etStreetName.getText().toString());
                    formBody.add("suburb", etSuburb.getText().toString());
                    formBody.add("postcode", etPostCode.getText().toString());
                    // country_id is the value set in onCreate. lat and lon come from the text
                    // fields rather than the lat and lon doubles, and state is the spinner's
                    // current item.
                    formBody.add("country_id", country_id + "");
                    formBody.add("lat", ed_lat.getText().toString() + "");
                    formBody.add("lon", ed_lon.getText().toString() + "");
                    formBody.add("state", sprStates.getSelectedItem().toString() + "");
                    // Fixed flags sent with every request, together with the login user's access
                    // token.
                    formBody.add("check_validation", 1 + "");
                    formBody.add("new_number_format", 1 + "");
                    formBody.add("os", "android").add("s3", "1");
                    formBody.add("access_token", MainApplication.getLoginUser().getAccess_token());
                    // Add and edit post the same form to different RequestWrapper calls, both
                    // parsed into AddEditEmpResponse.
                    AddEditEmpResponse response = null;
                    if (!isEdit) {
                        response = RequestWrapper.addSubworker(formBody.build());
                    } else {
                        response = RequestWrapper.updateSubworker(formBody.build());
                    }
                    if (response != null) {
                        switch (response.getType()) {
                            // When the response lists per-number problems,
                            // Utils.validationsForNumbers marks them against the rows in the list.
                            // Otherwise the message appears in an error dialog.
                            case error:
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                if (response.getContact_numbers() != null) {
                                    Utils.validationsForNumbers(response.getContact_numbers(), numbers, rclNumbers);
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), response.getMsg());
                                }
                                break;
                            case success:
                                // A success can still carry a false authorization flag. In that
                                // case a not-authorized dialog is shown and the screen stays open.
                                if (response.getAuthrezed()) {
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(response.getProfile_completeness());
                                    }
                                    // The saved record from the response is returned with result
                                    // code 2 for an edit or 1 for an add, so the caller can tell
                                    // the two apart.
                                    if (isEdit) {
                                        Intent in = new Intent();
                                        in.putExtra("employee", response.getResultEmployeeObject());
                                        in.putExtra("msg", response.getMsg());
                                        setResult(2, in);
                                        finish();
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("employee", response.getResultEmployeeObject());
                                        in.putExtra("msg", response.getMsg());
                                        setResult(1, in);
                                        finish();
                                    }
                                } else {
                                    MsgWrapper.showNotAuthorizedDialog();
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                }
                                break;
                        }
                    } else {
                        // A null response is handled like an exception: a retry snackbar appears,
                        // progress is cleared and the buttons are re-enabled.
                        MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        changeSubmitButtonState(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                }
            }
        });
        thread.start();
    }

    /**
     * Owner version of addEditSubworker. It sends the same number slots and address fields, but
     * with one joined name field, a type of owner and an id only when editing. Everything goes to
     * one endpoint, whose raw JSON reply is parsed here.
     */
    public void addEditOwner() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isSaving = true;
                MsgWrapper.showRingProgress(pb_save, tvSave);
                try {
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("type", "owner");
                    if (isEdit) {
                        // Only an edit sends id. An add sends the form without any record id.
                        formBody.add("id", "" + owner_id);
                    }
                    formBody.add("name", etFirstName.getText().toString() + " " + etLastName.getText().toString());
                    formBody.add("email1", etEmail1.getText().toString());
                    formBody.add("email2", etEmail2.getText().toString());
                    formBody.add("email3", etEmail3.getText().toString());
                    int fMobileNum = 0, fPhoneNum = 0;
                    for (int i = 0; i < numbers.size(); i++) {
                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                            if (fMobileNum == 0) {
                                formBody.add("mobile1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fMobileNum == 1) {
                                formBody.add("mobile2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fMobileNum == 2) {
                                formBody.add("mobile3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            }
                            fMobileNum++;
                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                            if (fPhoneNum == 0) {
                                formBody.add("phone1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fPhoneNum == 1) {
                                formBody.add("phone2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            } else if (fPhoneNum == 2) {
                                formBody.add("phone3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                            }
                            fPhoneNum++;
                        } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                            formBody.add("fax", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                        }
                    }
                    formBody.add("emergency_phone", "");
                    formBody.add("unit_lot_number", etUnitLot.getText().toString());
                    formBody.add("street_number", etStreetNo.getText().toString());
                    formBody.add("street_address", etStreetName.getText().toString());
                    formBody.add("suburb", etSuburb.getText().toString());
                    formBody.add("postcode", etPostCode.getText().toString());
                    formBody.add("country_id", country_id + "");
                    formBody.add("lat", ed_lat.getText().toString() + "");
                    formBody.add("lon", ed_lon.getText().toString() + "");
                    formBody.add("state", sprStates.getSelectedItem().toString() + "");
                    formBody.add("check_validation", 1 + "");
                    formBody.add("new_number_format", 1 + "");
                    formBody.add("os", "android").add("s3", "1");
                    formBody.add("access_token", MainApplication.getLoginUser().getAccess_token());
                    // The reply is a raw string. null or an empty string counts as a failure, and
                    // anything else is parsed with Gson into AddEditOwnerResponse, where a parse
                    // error lands in the catch below.
                    String response = RequestWrapper.postAddEditContractorOwnerEmployee(formBody.build());
                    if (response != null && !response.equals("")) {
                        AddEditOwnerResponse ownerFieldWorkerResponse = MainApplication.gson.fromJson(response, AddEditOwnerResponse.class);
                        switch (ownerFieldWorkerResponse.getType()) {
                            case error:
                                changeSubmitButtonState(true);
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                if (ownerFieldWorkerResponse.getContact_numbers() != null) {
                                    Utils.validationsForNumbers(ownerFieldWorkerResponse.getContact_numbers(), numbers, rclNumbers);
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), ownerFieldWorkerResponse.getMsg());
                                }
                                break;
                            case success:
                                if (ownerFieldWorkerResponse.getAuthrezed()) {
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(ownerFieldWorkerResponse.getProfile_completeness());
                                    }
                                    // As for employees, the saved owner from the response is
                                    // returned with result code 2 for an edit and 1 for an add.
                                    if (isEdit) {
                                        Intent in = new Intent();
                                        in.putExtra("owner", ownerFieldWorkerResponse.getResultOwnerObject());
                                        in.putExtra("msg", ownerFieldWorkerResponse.getMsg());
                                        setResult(2, in);
                                        finish();
                                    } else {
                                        Intent in = new Intent();
                                        in.putExtra("owner", ownerFieldWorkerResponse.getResultOwnerObject());
                                        in.putExtra("msg", ownerFieldWorkerResponse.getMsg());
                                        setResult(1, in);
                                        finish();
                                    }
                                } else {
                                    MsgWrapper.showNotAuthorizedDialog();
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                }
                                break;
                        }
                    } else {
                        MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        changeSubmitButtonState(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                }
            }
        });
        thread.start();
    }

    /**
     * Fills the address fields from coordinates by reverse geocoding. The lookup runs on a worker
     * thread, and the views are written on the UI thread.
     */
    private void setAddress(double latitude, double longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The geocoder lookup runs on the worker thread, and only the result is passed to
                // the UI thread. A null result is handled in the else branch below.
                final Address address = Utils.getAddress(UpdateOwnerEmployeeActivity.this, latitude, longitude);
        UpdateOwnerEmployeeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("addresssss", "onPlaceClick: "+latitude+"***"+longitude);
                if (address != null) {
                    try {
                        // fullAddress puts the street number, street name and postcode into the
                        // autocomplete box. For example, "12", " George St" and " 2000" give "12
                        // George St 2000"; with no street number the text starts with a space.
                        String fullAddress = "";
                        if (address.getSubThoroughfare() != null) {
                            etStreetNo.setText(Utils.decodeRequestObjects(address.getSubThoroughfare()));
                            fullAddress += address.getSubThoroughfare();
                        } else {
                            etStreetNo.setText("");
                        }
                        if (address.getThoroughfare() != null) {
                            etStreetName.setText(Utils.decodeRequestObjects(address.getThoroughfare()));
                            fullAddress += " " + address.getThoroughfare();
                        } else {
                            etStreetName.setText("");
                        }

                        if (address.getLocality() != null) {
                            etSuburb.setText(Utils.decodeRequestObjects(address.getLocality()));
                        } else {
                            etSuburb.setText("");
                        }

                        // state is replaced only when the geocoder gives an admin area. Otherwise
                        // it keeps its previous value, which the autocomplete click handler blanks
                        // before a place lookup.
                        if (address.getAdminArea() != null) {
                            state = address.getAdminArea();
                        }

                        if (address.getPostalCode() != null) {
                            etPostCode.setText(Utils.decodeRequestObjects(address.getPostalCode()));
                            fullAddress += " " + address.getPostalCode();
                        } else {
                            etPostCode.setText("");
                        }

                        if (address.getCountryName() != null) {
                            country_name = address.getCountryName();
                        }

                        // The geocoder's country code replaces mCountry_code, so the state list
                        // reloads for the country the point is in.
                        if (address.getCountryCode() != null) {
                            mCountry_code = address.getCountryCode();
                        }

                        // dismissDropDown hides any suggestion list that setting the new text may
                        // open.
                        autoCompView.setText(Utils.decodeRequestObjects(fullAddress));
                        autoCompView.dismissDropDown();
                        setStates(state, mCountry_code);

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // With no address, the country falls back to the login user's and the fields
                    // are cleared. The spinner reloads with the state held before it is blanked a
                    // few lines below.
                    mCountry_code = MainApplication.getLoginUser().getCountry_code();
                    setStates(state, mCountry_code);
                    etStreetNo.setText("");
                    etStreetName.setText("");
                    etSuburb.setText("");
                    etPostCode.setText("");
                    autoCompView.setText("");
                    state="";
                }
                // Both branches store and show the coordinates and move the marker, so a point
                // without an address still keeps its coordinates.
                setLatLon(latitude, longitude);
                addMarker(mGoogleMap, latitude, longitude);
            }
        });
            }
        }).start();
    }

    /**
     * Fetches the states for country_code on a worker thread and installs them in the spinner on
     * the UI thread, selecting mState. A null response or any failure leaves the spinner unchanged
     * and is reported to Crashlytics.
     */
    public void setStates(String mState, String country_code) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerStatesResponse countryStates = RequestWrapper.getCountryStates(country_code, "");
                    if (countryStates != null) {
                        List<String> listStates = countryStates.getStates();
                        // The array has one slot more than there are states, and that last slot
                        // stays null. getCount below reports one fewer than the array length, so
                        // only the states are listed: 8 states give an array of 9 and a count of
                        // 8.
                        String arr[] = new String[listStates.size() + 1];
                        for (int i = 0; i < listStates.size(); i++) {
                            arr[i] = listStates.get(i);
                        }

                        final ArrayAdapter adapter = new ArrayAdapter<String>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item, R.id.tv_item, arr) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                if (position == getCount()) {
                                    ((TextView) view.findViewById(R.id.tv_item)).setText("");
                                    ((TextView) view.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                } else {
                                    // Each drawn row whose text equals mState exactly, case
                                    // included, is made the selection.
                                    if (arr[position].equals(mState)) {
                                        sprStates.setSelection(position);
                                    }
                                }

                                return view;
                            }

                            @Override
                            public int getCount() {
                                return super.getCount() - 1;
                            }
                        };
                        // The adapter is installed on sLastActivity's UI thread. When
                        // sLastActivity is null, the loaded list is not installed.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        sprStates.setAdapter(adapter);
                                        // getIndex matches ignoring case and falls back to 0, the
                                        // first state, when mState is null or not in the list.
                                        sprStates.setSelection(getIndex(sprStates, mState));
                                        // The listener keeps state in step with the user's choice,
                                        // so a later reload selects the same name.
                                        sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                state = parent.getItemAtPosition(position).toString();
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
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
     * Returns the first position whose text equals myString ignoring case, or 0 when nothing
     * matches. A null myString never matches because equalsIgnoreCase(null) is false. For example,
     * "abc" matches an item "ABC".
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Shows the delete icon of e-mail row 2 or 3 only while that field has focus and hides it
     * again when focus leaves.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            switch (view.getId()) {
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.GONE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Checks the whole form and marks every failing field instead of stopping at the first one. It
     * returns false if any check failed. The form needs a first name, a first e-mail that is
     * present and valid, rows 2 and 3 valid when shown and not empty, at least one non-blank
     * mobile, at most one fax, a state chosen in an enabled spinner, and non-zero coordinates in
     * both the doubles and the text fields.
     */
    public boolean requiredField() {
        // Only the number error text is reset here. The state error text is appended to on each
        // failing check.
        tvErrorNumber.setText("");
        boolean required = true;
        if (etFirstName != null && etFirstName.getText().toString().equalsIgnoreCase("")) {
            tinFirstName.setError(getString(R.string.name_is_required));
            required = false;
        }
        if (etEmail1 != null && etEmail1.getText().toString().equalsIgnoreCase("")) {
            tinEtEmail1.setError(getString(R.string.enter_at_least_1_email));
            required = false;
        } else {
            // A non-empty first e-mail reaching this branch passes or fails on Utils.isValidEmail
            // alone.
            if (etEmail1 == null || etEmail1.getText().toString().length() == 0 || Utils.isValidEmail(etEmail1.getText().toString()) == true) {
                tinEtEmail1.setErrorEnabled(false);
            } else if (Utils.isValidEmail(etEmail1.getText().toString()) == false) {
                tinEtEmail1.setError(getString(R.string.invalid_email_address));
                required = false;
            }
        }
        // A hidden row, or a shown row left empty, passes and has its error cleared.
        if (llEmail2.getVisibility() == View.VISIBLE && !etEmail2.getText().toString().equalsIgnoreCase("")) {
            if (Utils.isValidEmail(etEmail2.getText().toString()) == false) {
                tinEtEmail2.setError(getString(R.string.invalid_email_address));
                required = false;
            } else {
                tinEtEmail2.setErrorEnabled(false);
            }
        } else {
            tinEtEmail2.setErrorEnabled(false);
        }

        if (llEmail3.getVisibility() == View.VISIBLE && !etEmail3.getText().toString().equalsIgnoreCase("")) {
            if (Utils.isValidEmail(etEmail3.getText().toString()) == false) {
                tinEtEmail3.setError(getString(R.string.invalid_email_address));
                required = false;
            } else {
                tinEtEmail3.setErrorEnabled(false);
            }
        } else {
            tinEtEmail3.setErrorEnabled(false);
        }
        // getMobileCount counts the mobile rows. The loop then needs at least one of them to hold
        // a non-blank number, so a single empty mobile row still fails.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() == 0) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                required = false;
            } else if (numbersAdapter.getMobileCount() > 0) {
                boolean mobile_exist = false;
                for (int i = 0; i < numbers.size(); i++) {
                    ContactNumber number = numbers.get(i);
                    if (number.getType() == ContactNumber.Type.MOBILE) {
                        if (!number.getNumber().trim().equalsIgnoreCase("")) {
                            mobile_exist = true;
                        }
                    }
                }
                if (!mobile_exist) {
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                    required = false;
                }
            }
            // Each fax row would add its own fax field on save, so more than one fax row is
            // rejected here.
            if (numbersAdapter.getFaxCount() > 1) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
                required = false;
            }
        } else {
            // With no adapter there are no rows at all, which counts as having no mobile.
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            required = false;
        }

        // A disabled spinner counts as no state chosen.
        if (!sprStates.isEnabled()) {
            tv_state_error.setText(tv_state_error.getText().toString() + "\n" + getString(R.string.select_state));
            required = false;
        }

        // The spinner fails when its selected text is the select-state prompt. setSpinnerError
        // then turns its hint red.
        if (sprStates.isEnabled() && sprStates.getSelectedItem() != null && sprStates.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_state))) {
            setSpinnerError(sprStates);
            required = false;
        }

        // Both error labels follow the overall result so far. The coordinate check below uses its
        // own label.
        if (required == false) {
            tv_state_error.setVisibility(View.VISIBLE);
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else {
            tvErrorNumber.setVisibility(View.GONE);
            tv_state_error.setVisibility(View.GONE);
        }

        // Coordinates fail when either double is 0, or either field is empty or exactly "0".
        // setLatLon writes "0.0" for a zero, which the text test misses but the double test
        // catches.
        if (lat == 0 || lon == 0 || ed_lat.getText().toString().equalsIgnoreCase("") || ed_lon.getText().toString().equalsIgnoreCase("")
                || ed_lat.getText().toString().equalsIgnoreCase("0") || ed_lon.getText().toString().equalsIgnoreCase("0")) {
            required = false;
            tv_lat_lon_error.setVisibility(View.VISIBLE);
            tv_lat_lon_error.setText(getString(R.string.required));
        } else {
            tv_lat_lon_error.setVisibility(View.GONE);
            tv_lat_lon_error.setText("");
        }

        return required;
    }

    @Override
    public void onPlaceClick(ArrayList<PlaceAutocomplete> mResultList, final int position) {
        // A null list is ignored. Offline, the no-connection message appears instead of a lookup.
        if (mResultList != null) {
            try {
                if(MainApplication.isConnected) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Fetches the tapped prediction's details with the same session
                                // token used for the predictions. Tasks.await blocks this worker
                                // thread until the reply arrives.
                                FetchPlaceRequest placeRequest = FetchPlaceRequest.builder(String.valueOf(mResultList.get(position).placeId),
                                        Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)).setSessionToken(token).build();
                                // If the place has no coordinates, lat and lng stay 0 and
                                // setAddress(0, 0) runs, which requiredField later rejects.
                                double lat=0,lng=0;
                                Place place = Tasks.await(placesClient.fetchPlace(placeRequest)).getPlace();
                                LatLng latLng=place.getLatLng();
                                if(latLng!=null){
                                    lat = latLng.latitude;
                                    lng = latLng.longitude;
                                }
                                // setAddress starts its own thread, so this one ends right after
                                // the call.
                                setAddress(lat,lng);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the map and turns off scroll and zoom gestures, so the map only shows the point. Any
     * tap opens the picker instead. The marker is then placed at the current coordinates, which
     * covers a delayed call from onCreate that found no map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            googleMap.clear();
            mGoogleMap = googleMap;
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(UpdateOwnerEmployeeActivity.this, SearchAddressOnMapActivity.class);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only accepts the picker's reply when the result code is RESULT_PICKED. A missing coordinate
        // defaults to 0.
        if (requestCode == REQUEST_PICK_ADDRESS_BY_MAP && resultCode == SearchAddressOnMapActivity.RESULT_PICKED) {
            // A reply without data is ignored. The new coordinates replace lat and lon before
            // setAddress, which stores them again through setLatLon and fills the address fields.
            if (data != null) {
                double mLat = data.getDoubleExtra("latitude", 0);
                double mLon = data.getDoubleExtra("longitude", 0);
                lat=mLat;
                lon=mLon;
                setAddress(lat,lon);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Centres the camera on the point, animates to zoom 15 and shows one marker there in the
     * primary colour. It runs on the UI thread, so worker threads may call it. Every marker kept
     * in map is removed first, and any failure, including a null map, is only printed.
     */
    private void addMarker(final GoogleMap googleMap, final double latitude, final double longitude) {
        UpdateOwnerEmployeeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
                    CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
                    googleMap.moveCamera(cu);
                    googleMap.animateCamera(zoom);
                    LatLng latLng = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.title("");
                    markerOptions.position(latLng);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
                    try {
                        if (map != null && !map.isEmpty()) {
                            for (Map.Entry<LatLng, Marker> entry : map.entrySet()) {
                                Marker marker = map.get(entry.getKey());
                                if (marker != null) {
                                    marker.remove();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Marker m = googleMap.addMarker(markerOptions);
                    // The new marker is recorded so the next call can remove it from the map.
                    map.put(latLng, m);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Updates lat, lon and the two coordinate fields together on the UI thread. For example, -33.8
     * shows as "-33.8" and 0 as "0.0". Setting the text does not start geocoding, because the
     * coordinate listeners react only to focus loss.
     */
    private void setLatLon(final double mLat, final double mLon) {
        UpdateOwnerEmployeeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lat = mLat;
                    lon = mLon;
                    ed_lat.setText("" + lat);
                    ed_lon.setText("" + lon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Drives the MapView lifecycle by hand, calling onCreate with no saved state and then
     * onResume. It then initializes Maps and requests the map, which arrives later in onMapReady.
     */
    private void setMapView() {
        try {
            mMapView.onCreate(null);
            if (mMapView != null) {
                mMapView.onResume();
            }
            MapsInitializer.initialize(UpdateOwnerEmployeeActivity.this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null) {
            mMapView.getMapAsync(UpdateOwnerEmployeeActivity.this);
        }

    }

    /**
     * Enables or disables save and delete together. It posts to the UI thread so the request
     * threads can call it.
     */
    public void changeSubmitButtonState(final boolean aFlag) {
        UpdateOwnerEmployeeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(aFlag);
                tvDelete.setEnabled(aFlag);
            }
        });
    }

    /**
     * Turns the hint of the selected spinner row red. The selected view is cast to LinearLayout
     * and must contain tv_item, as the spr_item rows used by setStates do.
     */
    private void setSpinnerError(Spinner spinner) {
        LinearLayout ll =(LinearLayout) spinner.getSelectedView();
        TextView textView = ll.findViewById(R.id.tv_item);
        textView.setHintTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
    }

    /**
     * Leaving is blocked while a save or delete runs. Otherwise the keyboard is hidden and result
     * code 0 is returned with an empty intent.
     */
    @Override
    public void onBackPressed() {
        if (isSaving) {
            MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.please_wait));
        } else {
            Utils.hideMyKeyboard(tvSave);
            Intent in = new Intent();
            setResult(0, in);
            finish();
        }
    }

    /**
     * Clears the error on the input layout that belongs to the watched field once its text
     * changes. Each field has its own instance, and they are told apart by the view id stored
     * here.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * The first name, street and postcode layouts clear their error text, while the e-mail
         * layouts turn error display off instead.
         */
        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_first_name:
                    tinFirstName.setError(null);
                    break;
                case R.id.et_email_1:
                    tinEtEmail1.setErrorEnabled(false);
                    break;
                case R.id.et_email_2:
                    tinEtEmail2.setErrorEnabled(false);
                    break;
                case R.id.et_email_3:
                    tinEtEmail3.setErrorEnabled(false);
                    break;
                case R.id.et_street_number:
                    tinStreetNumber.setError(null);
                    break;
                case R.id.et_street_name:
                    tinStreetName.setError(null);
                    break;
                case R.id.et_postcode:
                    tinPostcode.setError(null);
                    break;

            }
        }
    }
}
