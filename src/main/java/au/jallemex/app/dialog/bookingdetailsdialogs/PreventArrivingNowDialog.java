/*
 * Shows a dialog whose message states the distance between the device's current GPS fix and the
 * booking. It also shows a map with a marker for the device and one for each booking address, and
 * a confirm button that starts navigation to the booking. getInstance/setData must run before the
 * framework calls onCreateDialog, which reads booking and gps, fills the message and the first
 * address, and starts the embedded map through setMapView. The map arrives later in onMapReady,
 * which hands off to addMarker to place the markers, fill mMarkerDataHashMap and frame the camera.
 * onMarkerClick then shares lastMarker and markIcon with addMarker to highlight the tapped marker
 * and swap the address text.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.service.GPSTracker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.nlopez.smartlocation.SmartLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the map's ready callback and as its marker click listener, so setMapView and addMarker
 * both pass this instance to the map.
 */
public class PreventArrivingNowDialog extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Holds the address line under the map, written by setAddressWithRule or replaced with the
     * "your location" text in onMarkerClick.
     */
    TextView tv_booking_address_onMap;
    WorkAroundMapView mMapView;
    Booking booking;
    int bookingID;
    /**
     * Stays null until onMapReady runs; addMarker does nothing while it is null.
     */
    private GoogleMap googleMap;
    /**
     * Built once in onCreateDialog as the red marker icon shared by all markers; onMarkerClick
     * puts it back on the previously highlighted marker.
     */
    private BitmapDescriptor markIcon;
    /**
     * The currently highlighted marker. addMarker resets it to null and presets it only when the
     * booking has exactly one address.
     */
    private Marker lastMarker;
    /**
     * Groups marker titles by exact position. Its size, the count of distinct positions, decides
     * whether addMarker fits the camera to all points.
     */
    private HashMap<LatLng, ArrayList<String>> mMarkerDataHashMap;
    /**
     * Set once any booking address marker is added and never reset, so it stays true across later
     * addMarker calls.
     */
    private boolean isIncludedPoint = false;
    private GPSTracker gps;

    /**
     * Data is set directly on the instance, not through fragment arguments. If the system
     * recreates the fragment, booking is null and onCreateDialog dismisses it.
     */
    public static DialogFragment getInstance(Booking booking, int bookingID) {
        DialogFragment dialogFragment = new PreventArrivingNowDialog();
        ((PreventArrivingNowDialog) dialogFragment).setData(booking, bookingID);
        return dialogFragment;
    }

    /**
     * When no booking object is passed, it is loaded by ID. The tracker is created here so its fix
     * is available before onCreateDialog computes the distance.
     */
    public void setData(Booking booking, int bookingID) {
        this.bookingID = bookingID;
        this.booking = booking;
        gps = new GPSTracker(MainApplication.sLastActivity);
        if (this.booking == null) {
            this.booking = Booking.getByID(bookingID);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Only adjusts the dialog window; the content view is set on the window in onCreateDialog, so
     * the superclass result is returned unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Mirrors the onCreate/onResume calls made in setMapView, since a map view hosted in a dialog
     * gets no lifecycle events on its own.
     */
    @Override
    public void onDestroyView() {
        if (mMapView != null) {
            mMapView.onPause();
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog and its inflater come from the last tracked activity rather than from this
        // fragment's context.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        LayoutInflater inflater = MainApplication.sLastActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_prevent_arriving_now, null);
        TextView tv_msg = view.findViewById(R.id.tv_msg);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_booking_address_onMap = view.findViewById(R.id.tv_booking_address_onMap);
        mMapView = view.findViewById(R.id.mapView);

        // An unresolved booking ends the dialog here, before the tracker coordinates or booking
        // fields are read.
        if (booking == null) {
            dismissAllowingStateLoss();
            return dialog;
        }

        // Distance runs from the tracker's current fix to the booking's own coordinates. It is
        // formatted with Utils.precision and inserted with the raw device latitude and longitude
        // into the message.
        double distanceInMeter = BookingAttendancee.getDistance(gps.getLatitude(), gps.getLongitude(), booking.getLat(), booking.getLon());
        Spannable wordtoSpan = new SpannableString(getString(R.string.unable_to_arrive, Utils.precision.format(distanceInMeter), String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude())));
        tv_msg.setText(wordtoSpan.toString());
        try {
            // Copies the addresses; only the first one fills the initial address line, and an
            // empty list leaves it unset.
            ArrayList<BookingAddress> arraylist = new ArrayList<>(booking.getAddresses());
            if (!arraylist.isEmpty())
                setAddressWithRule(arraylist.get(0));

            // The red icon is created inside this try, so a failure here leaves markIcon null for
            // every marker added later.
            markIcon = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Kept in its own try so that a map start-up failure is recorded to Crashlytics while
            // the buttons below are still wired.
            setMapView();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String searchAddress = "";

                    // A non-blank street number or street address selects the formatted address.
                    // Otherwise the raw coordinates are used, e.g. lat -33.86 and lon 151.2 give
                    // "-33.86,151.2".
                    if ((booking.getStreet_number() != null && !booking.getStreet_number().trim().equalsIgnoreCase("")) || (booking.getStreet_address() != null && !booking.getStreet_address().trim().equalsIgnoreCase("")))
                        searchAddress = Utils.setAddress(booking, null, null, false);
                    else
                        searchAddress = booking.getLat() + "," + booking.getLon();

                    // The google.navigation scheme with mode=d asks the Maps app for driving
                    // directions; the query is URL-encoded because addresses contain spaces and
                    // commas.
                    Uri gmmIntentUri = Uri.parse("google.navigation:mode=d&q=" + Uri.encode(searchAddress));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no installed app handles the navigation intent, it falls back to the
                    // Maps web URL. Any exception from either launch is caught below, which still
                    // dismisses the dialog.
                    if (mapIntent.resolveActivity(MainApplication.getContext().getPackageManager()) != null) {
                        startActivity(mapIntent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q=" + Uri.encode(searchAddress)));
                        startActivity(intent);
                    }
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    dismissAllowingStateLoss();
                    e.printStackTrace();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog is made full width, with height following the inflated content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Forwards onCreate and onResume by hand, initializes the Maps SDK, then requests the map
     * asynchronously so onMapReady runs later on the main thread.
     */
    private void setMapView() {
        try {
            mMapView.onCreate(null);
            if (mMapView != null)
                mMapView.onResume();
            MapsInitializer.initialize(MainApplication.getContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        if (mMapView != null)
            mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.clear();
        this.googleMap = googleMap;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        addMarker();
    }

    /**
     * Rebuilds every marker from scratch, resetting the position map and highlight. The device
     * marker is added only when location services are on and uses a fresh tracker bound to the
     * fragment context.
     */
    private void addMarker() {
        try {
            if (googleMap != null) {
                googleMap.clear();
                mMarkerDataHashMap = new HashMap<LatLng, ArrayList<String>>();
                lastMarker = null;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                if (SmartLocation.with(getContext()).location().state().locationServicesEnabled()) {
                    GPSTracker gps = new GPSTracker(getContext());
                    LatLng currentLocation = new LatLng(gps.getLatitude(), gps.getLongitude());

                    MarkerOptions options = new MarkerOptions();
                    options.title(getString(R.string.your_location));
                    options.position(currentLocation);
                    options.icon(markIcon);
                    Marker marker = googleMap.addMarker(options);
                    if (marker != null) {
                        // Opens the device marker's info window so its "your location" title is
                        // visible without a tap.
                        marker.showInfoWindow();
                        marker.setIcon(markIcon);
                    }
                    // Include the marker for the min and max lat-lng calculation
                    builder.include(currentLocation);

                    addMarkerToHashMap(currentLocation, marker);
                }


                if (booking != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> list = new ArrayList<>(booking.getAddresses());
                    if (!list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            LatLng latLng = new LatLng(list.get(i).getLat(), list.get(i).getLon());
                            MarkerOptions options = new MarkerOptions();
                            options.title(list.get(i).getBooking_address());
                            options.snippet(getResources().getString(R.string.app_name));
                            options.position(latLng);
                            options.icon(markIcon);
                            try {
                                // Zooms to level 10 on each address over 1 ms, so with several
                                // addresses the camera rests on the last one until the bounds
                                // animation below replaces it.
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10.0F), 1, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Marker marker = googleMap.addMarker(options);

                            // Include the marker for the min and max lat-lng calculation
                            builder.include(latLng);
                            isIncludedPoint = true;
                            // With a single address that marker becomes the highlight, so tapping
                            // another marker restores its icon first.
                            if (list.size() == 1) {
                                lastMarker = marker;
                            }
                            addMarkerToHashMap(latLng, marker);
                        }
                    }

                }

                try {
                    if (googleMap != null) {
                        googleMap.setOnMarkerClickListener(this);
                        if (isIncludedPoint) {
                            // Counts distinct positions, not markers. A device fix plus one
                            // distant address gives 2 and frames both. One address with location
                            // services off gives 1 and keeps the zoom-10 view.
                            if (mMarkerDataHashMap.size() > 1) {
                                LatLngBounds bounds = builder.build();
                                int width = getResources().getDisplayMetrics().widthPixels;


                                // Fits the bounds into a screen-wide, 268 dp tall area with
                                // padding of 19% of the width. For example, a width of 1080 px
                                // gives (int)(1080 * 0.19) = 205 px of padding.
                                final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, Utils.dp2pxInt(268), (int) (width * 0.19));
                                // The bounds animation is deferred until the map has finished
                                // loading its tiles.
                                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        try {
                                            googleMap.animateCamera(cameraUpdate);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the marker's title to the list for its exact position, or starts a new list. A null
     * marker makes getTitle throw, and the exception is caught, so no entry is added.
     */
    private void addMarkerToHashMap(LatLng latLng, Marker marker) {
        try {
            // Add marker to hash map to check multiple marker on same lat lon.
            if (mMarkerDataHashMap.containsKey(latLng)) {
                mMarkerDataHashMap.get(latLng).add(marker.getTitle());
            } else {
                ArrayList<String> infoList = new ArrayList<String>();
                infoList.add(marker.getTitle());
                mMarkerDataHashMap.put(latLng, infoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        try {
            if (lastMarker != null)
                lastMarker.setIcon(markIcon);
            lastMarker = marker;
            lastMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary))));
            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                boolean isLatLonFound = false;
                ArrayList<BookingAddress> list = new ArrayList<>(booking.getAddresses());
                for (int i = 0; i < list.size(); i++) {
                    LatLng latLng = new LatLng(list.get(i).getLat(), list.get(i).getLon());

                    if (latLng.equals(marker.getPosition())) {
                        setAddressWithRule(list.get(i));
                        isLatLonFound = true;
                        break;
                    }

                }
                if (!isLatLonFound) {
                    tv_booking_address_onMap.setText(getString(R.string.your_location));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Joins the non-blank parts in fixed order: unit/lot followed by ", ", then street number,
     * street, suburb, postcode and state, each followed by a space. For example, "4", "12", "King
     * St", "Newtown", "2042", "NSW" give "4, 12 King St Newtown 2042 NSW " with a trailing space.
     */
    private void setAddressWithRule(BookingAddress bookingAddress) {
        try {
            StringBuilder builder = new StringBuilder();
            if (bookingAddress.getUnit_lot_number() != null && !bookingAddress.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getUnit_lot_number());
                builder.append(", ");
            }
            if (bookingAddress.getStreet_number() != null && !bookingAddress.getStreet_number().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getStreet_number());
                builder.append(" ");
            }
            if (bookingAddress.getStreet_address() != null && !bookingAddress.getStreet_address().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getStreet_address());
                builder.append(" ");
            }
            if (bookingAddress.getSuburb() != null && !bookingAddress.getSuburb().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getSuburb());
                builder.append(" ");
            }
            if (bookingAddress.getPostcode() != null && !bookingAddress.getPostcode().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getPostcode());
                builder.append(" ");
            }
            if (bookingAddress.getState() != null && !bookingAddress.getState().trim().equalsIgnoreCase("")) {
                builder.append(bookingAddress.getState());
                builder.append(" ");
            }
            tv_booking_address_onMap.setText(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
