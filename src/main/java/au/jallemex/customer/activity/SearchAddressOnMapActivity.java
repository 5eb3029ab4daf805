/*
 * Keeps one chosen point in lat/lon. The start extras, a map tap and a picked autocomplete place
 * all pass through moveTo, which updates those fields and the text. Once the map exists, moveTo
 * also updates the marker and camera. The map loads asynchronously, so onMapReady calls moveTo
 * again with the stored point to draw the marker the first call could not. The MapView is given
 * the lifecycle calls it needs to run.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.newbooking.GooglePlaceAutoCompleteAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Picks a point by a tap on the map or by an address searched with the place autocomplete. It
 * starts at "latitude"/"longitude"; Done answers the point with result code 55 under the same
 * names.
 */
public class SearchAddressOnMapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * This is a custom result code, not RESULT_OK, so callers must compare the result against this
     * value.
     */
    public static final int RESULT_PICKED = 55;

    private double lat, lon;
    private MapView mapView;
    private GoogleMap googleMap;
    private Marker marker;
    private TextView tv_point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address_on_map);
        tv_point = findViewById(R.id.tv_point);
        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        // Missing extras default to 0, 0. googleMap is still null here, so only lat, lon and the
        // text are set.
        moveTo(new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0)));

        GooglePlaceAutoCompleteAdapter.searchPlaces(this, (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView), new GooglePlaceAutoCompleteAdapter.OnPlacePicked() {
            @Override
            public void onPicked(final LatLng point) {
                // moveTo touches views and the map, so the picked point is applied on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveTo(point);
                    }
                });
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
                // Done returns whatever point moveTo set last, which is the start point if the
                // user changed nothing.
                setResult(RESULT_PICKED, new Intent().putExtra("latitude", lat).putExtra("longitude", lon));
                finish();
            }
        });
    }

    private void moveTo(LatLng point) {
        lat = point.latitude;
        lon = point.longitude;
        tv_point.setText(lat + ", " + lon);
        if (googleMap != null) {
            // The previous marker is removed, so only one marker is on the map at a time.
            if (marker != null) {
                marker.remove();
            }
            marker = googleMap.addMarker(new MarkerOptions().position(point));
            // Each move centres the camera on the point at zoom 15.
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
        // Draws the marker and camera for the point stored before the map was ready, or for a
        // point picked while it loaded.
        moveTo(new LatLng(lat, lon));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The MapView is called before super in onPause and onDestroy, and after super in
        // onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
