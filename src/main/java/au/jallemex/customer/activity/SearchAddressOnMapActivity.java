package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.OnResultsList;
import au.jallemex.customer.db.PlaceAutocomplete;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Picks a point by a tap on the map or by an address searched with the place autocomplete. It
 * starts at "latitude"/"longitude"; Done answers the point with result code 55 under the same
 * names.
 */
public class SearchAddressOnMapActivity extends BaseActivity implements OnMapReadyCallback {

    public static final int RESULT_PICKED = 55;

    private double lat, lon;
    private MapView mapView;
    private GoogleMap googleMap;
    private Marker marker;
    private TextView tv_point;
    private PlacesClient placesClient;
    private AutocompleteSessionToken token;
    private final ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address_on_map);
        tv_point = findViewById(R.id.tv_point);
        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        moveTo(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)));

        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MainApplication.getGoogleMapsAPIKey());
        }
        placesClient = Places.createClient(this);
        token = AutocompleteSessionToken.newInstance();
        String country = MainApplication.getLoginUser() != null ? MainApplication.getLoginUser().getCountry_code() : null;
        AutoCompleteTextView search = findViewById(R.id.autoCompleteTextView);
        search.setAdapter(new GooglePlaceAutoCompleteAdapter(this, R.id.item_autocomplete_text, R.layout.item_auto_complete, placesClient, token, null, country, new OnResultsList() {
            @Override
            public void onAddList(ArrayList<PlaceAutocomplete> list) {
                resultList.clear();
                resultList.addAll(list);
            }
        }));
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                findPlace(resultList.get(position).placeId.toString());
            }
        });

        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_PICKED, new Intent().putExtra("latitude", lat).putExtra("longitude", lon));
                finish();
            }
        });
    }

    /**
     * Fetches the point of the chosen place, which blocks, so on its own thread.
     */
    private void findPlace(final String placeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, Collections.singletonList(Place.Field.LAT_LNG)).setSessionToken(token).build();
                    final LatLng point = Tasks.await(placesClient.fetchPlace(request)).getPlace().getLatLng();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveTo(point);
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void moveTo(LatLng point) {
        lat = point.latitude;
        lon = point.longitude;
        tv_point.setText(lat + ", " + lon);
        if (googleMap != null) {
            if (marker != null) {
                marker.remove();
            }
            marker = googleMap.addMarker(new MarkerOptions().position(point));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                moveTo(latLng);
            }
        });
        moveTo(new LatLng(lat, lon));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
