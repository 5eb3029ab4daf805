/*
 * onCreate resolves the booking and, when editing, the address, fills the fields from it, then
 * starts two sources of values: a thread that loads the country's states into the spinner, and the
 * place search. The fields state, lat and lon are shared: the stored address, a picked place and
 * the spinner each overwrite them, and save() reads them. Saving checks the connection, then
 * isValid(), then posts the form on a thread and stores the returned bookings before the screen
 * closes.
 */
package au.jallemex.app.activity.bookingDetails;

import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.customer.response.CustomerStatesResponse;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Adds a job address to a booking ("booking_id"; "isAdd", "position" -1) or edits the one at
 * "position" of its addresses, with the address fields and the place search of the profile's
 * contact editor: a place picked gives the point and, where the geocoder knows it, the fields.
 * The street, suburb, postcode and the point are required. The server saves the address and
 * answers the booking, which is stored; the job page shows it when it is back in front.
 */
public class AddEditBookingAddressActivity extends BaseActivity {

    /**
     * Never null past the start of onCreate, which closes the screen when the booking isn't found.
     */
    private Booking booking;
    /**
     * Null on the add screen; its presence picks the title and adds "address_id" to the saved
     * form.
     */
    private BookingAddress address;
    private EditText etUnitLot, etStreetNo, etStreetName, etSuburb, etPostCode;
    private Spinner sprStates;
    private TextView tv_point, tv_lat_lon_error, tvSave;
    private ProgressBar pb_save;
    private final List<String> states = new ArrayList<>();
    /**
     * Starts as the booking's state, then the address's; a picked place or the spinner replaces
     * it, and it is sent as "" when null.
     */
    private String state;
    /**
     * Both 0 until setPoint runs; isValid takes 0, 0 as no point chosen.
     */
    private double lat, lon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_booking_address);
        // A missing extra gives id 0, which goes to the same lookup; the return keeps the code
        // below from using a null booking.
        booking = Booking.getByID(getIntent().getIntExtra("booking_id", 0));
        if (booking == null) {
            finish();
            return;
        }
        int position = getIntent().getIntExtra("position", -1);
        // An out-of-range position opens the add screen even when "isAdd" is false; with two
        // addresses, position 2 adds a third.
        if (!getIntent().getBooleanExtra("isAdd", true) && position >= 0 && position < booking.getAddresses().size()) {
            // The addresses are copied into a list so they can be taken by position.
            address = new ArrayList<>(booking.getAddresses()).get(position);
        }
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        sprStates = findViewById(R.id.spr_states);
        tv_point = findViewById(R.id.tv_point);
        tv_lat_lon_error = findViewById(R.id.tv_lat_lon_error);
        tvSave = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        ((TextView) findViewById(R.id.tv_title)).setText(address == null ? R.string.add_address : R.string.edit_address);
        state = booking.getState();
        if (address != null) {
            etUnitLot.setText(address.getUnit_lot_number());
            etStreetNo.setText(address.getStreet_number());
            etStreetName.setText(address.getStreet_address());
            etSuburb.setText(address.getSuburb());
            etPostCode.setText(address.getPostcode());
            state = address.getState();
            setPoint(address.getLat(), address.getLon());
        }
        // With no logged-in user the states are asked for a null country code.
        String country = MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getCountry_code() : null;
        loadStates(country);

        GooglePlaceAutoCompleteAdapter.searchPlaces(this, (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView), new GooglePlaceAutoCompleteAdapter.OnPlacePicked() {
            @Override
            public void onPicked(final LatLng point) {
                // The place picked gives the point and, where the geocoder (which blocks too)
                // knows it, the fields.
                final Address found = Utils.getAddress(AddEditBookingAddressActivity.this, point.latitude, point.longitude);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found != null) {
                            etStreetNo.setText(found.getSubThoroughfare());
                            etStreetName.setText(found.getThoroughfare());
                            etSuburb.setText(found.getLocality());
                            etPostCode.setText(found.getPostalCode());
                            // The geocoder's admin area becomes the state; if the states have not
                            // loaded yet, selectState finds nothing now, and loadStates selects it
                            // later from this field.
                            state = found.getAdminArea();
                            selectState();
                        }
                        // The point is taken even when the geocoder found no address, so the
                        // fields may stay as they were.
                        setPoint(point.latitude, point.longitude);
                    }
                });
            }
        });
        sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing in the spinner replaces whatever state the address or a picked place
                // gave.
                state = states.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                // Offline, the form is not validated or sent.
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                } else if (isValid()) {
                    save();
                }
            }
        });
    }

    /**
     * The country's states from the server, the address's own selected.
     */
    private void loadStates(final String countryCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CustomerStatesResponse response = RequestWrapper.getCountryStates(countryCode, "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed or empty answer leaves the spinner empty and state as it was.
                        if (response != null && response.getStates() != null) {
                            // Cleared first so that a repeated load doesn't list the states twice.
                            states.clear();
                            states.addAll(response.getStates());
                            sprStates.setAdapter(new ArrayAdapter<>(AddEditBookingAddressActivity.this, R.layout.spr_item, R.id.tv_item, states));
                            selectState();
                        }
                    }
                });
            }
        }).start();
    }

    private void selectState() {
        // Matches ignore case, so "nsw" selects "NSW"; the loop doesn't stop, so the last match
        // wins, and with no match the selection stays.
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).equalsIgnoreCase(state)) {
                sprStates.setSelection(i);
            }
        }
    }

    private void setPoint(double latitude, double longitude) {
        lat = latitude;
        lon = longitude;
        // A point of -33.8, 151.2 shows as "-33.8, 151.2".
        tv_point.setText(lat + ", " + lon);
        // A point, even one from the stored address, hides the missing-point error.
        tv_lat_lon_error.setVisibility(View.GONE);
    }

    private boolean isValid() {
        // The non-short-circuit & makes all three fields show their error at once, even when the
        // street is already empty.
        boolean valid = required(R.id.til_street_name, etStreetName) & required(R.id.til_suburb, etSuburb) & required(R.id.til_postcode, etPostCode);
        // Either coordinate non-zero counts as located, so a point at exactly 0, 0 is refused.
        boolean located = lat != 0 || lon != 0;
        tv_lat_lon_error.setVisibility(located ? View.GONE : View.VISIBLE);
        return valid && located;
    }

    private boolean required(int layoutId, EditText field) {
        // Text of spaces alone counts as empty.
        boolean given = !field.getText().toString().trim().isEmpty();
        ((TextInputLayout) findViewById(layoutId)).setError(given ? null : getString(R.string.required));
        return given;
    }

    private void save() {
        // The progress stays until the answer comes back on the UI thread below.
        MsgWrapper.showRingProgress(pb_save, tvSave);
        final FormBody.Builder form = new FormBody.Builder()
                .add("booking_id", "" + booking.getId())
                .add("unit_lot_number", etUnitLot.getText().toString().trim())
                .add("street_number", etStreetNo.getText().toString().trim())
                .add("street_address", etStreetName.getText().toString().trim())
                .add("suburb", etSuburb.getText().toString().trim())
                .add("postcode", etPostCode.getText().toString().trim())
                .add("state", state == null ? "" : state)
                .add("lat", "" + lat)
                .add("lon", "" + lon);
        // Only an edit sends the id of the address it changes.
        if (address != null) {
            form.add("address_id", "" + address.getId());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final EditBookingResponse response = RequestWrapper.saveBookingAddress(form);
                // Only a success type counts as saved; a reply of another type keeps the screen
                // open with its message.
                final boolean saved = response != null && response.getType() == Utils.MessageType.success;
                if (saved) {
                    // The bookings are stored on the worker thread before the hop back, so they
                    // are in the database when the screen closes.
                    Booking.saveBookings(response.getResultAllBookingObject().getBookings());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        if (saved) {
                            finish();
                        } else if (response == null) {
                            // No response at all gives the general server error; any other failure
                            // shows the server's message.
                            MsgWrapper.MsgServerErrors();
                        } else {
                            MsgWrapper.showSnackBar(tvSave, response.getMsg());
                        }
                    }
                });
            }
        }).start();
    }
}
