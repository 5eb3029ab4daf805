package au.jallemex.app.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map dashboard: each booking address gets one marker, and the booking pager and the markers stay
 * in step. Marker clicks move the pager, and a selected booking recolours its markers and moves
 * the camera.
 */
public class ContractorDashBoardNew extends BaseActivity
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        AddNextScheduleVisitCallBack {

    WorkAroundMapView mMapView;
    SwipeRefreshLayout mPullRefreshScrollView;
    private BitmapDescriptor markIconGray;
    private GoogleMap googleMap;
    private boolean isShowBillingInfo;
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();
    /**
     * Markers are keyed by exact coordinates, so two addresses at the same point share one marker.
     * Keep it in step with the map: onMapReady clears the map and fromDashboard clears this map.
     */
    private Map<LatLng, Marker> mapMarkers = new HashMap<>();
    ViewGroup ll_close_map_view;
    /**
     * While this is -1, fromDashboard's bookingDashboardsList.get(-1) throws. The inner catch then
     * skips restoring a selected booking.
     */
    private int lastPagerIndex = -1;
    NewWrapContentViewPager vpBookingList;
    Marker lastOpenned = null;

    /**
     * The map view is resumed before requesting the map. Initialization errors are recorded, but
     * getMapAsync still runs.
     */
    private void iniMap() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        mMapView.getMapAsync(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes are 11 (overlay permission screen), 2 (update dialog) and 1 (booking screen,
        // only when it returned RESULT_OK).
        if (requestCode == 11) {
            // Settings.canDrawOverlays only exists from API 23. The leave-now alarms are prepared
            // only when the permission is granted.
            if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) {
                prepareLeaveNowAlarms();
            }
        } else if (requestCode == 2) {
            onResumeWithUpdateNeedDialog();
        } else if (requestCode == 1 && resultCode == -1) {
            final Booking booking = Booking.getByID(data.getIntExtra("booking_id", -1));
            // With billing shown, a completed booking opens payment collection. This happens only
            // when its invoices exist and the merged invoice id is 0.
            if (isShowBillingInfo && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                if (booking.getInvoices() != null && booking.getInvoices().getMerged_invoice_id() == 0) {
                    // Posting defers the dialog until after this callback returns. isFinishing is
                    // checked at run time because the activity may be closing by then.
                    vpBookingList.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DialogFragment collectPaymentDialog = CollectPaymentBookingDetailsDialog.getInstance(booking.getId());
                                if (!isFinishing()) {
                                    collectPaymentDialog.show(getSupportFragmentManager(), "collect payment");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            } else if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))
                    && !getNextVisit(booking)) {
                vpBookingList.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (MainApplication.getLoginUser() != null
                                    && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                DialogFragment nextScheduleDialog = AddNextScheduleVisitDialog.newInstance(booking);
                                if (!isFinishing()) {
                                    nextScheduleDialog.show(getSupportFragmentManager(), "NextSchedule");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Clearing drops markers from an earlier map instance so they cannot duplicate the ones
        // fromDashboard adds.
        googleMap.clear();
        this.googleMap = googleMap;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        // Zoom gestures start off. They are enabled only while the selected booking passes
        // Utils.addressRules.
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (mMapView != null) {
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Returning false lets the map still receive the touch. Only the
                    // pull-to-refresh is suppressed.
                    enableDisableSwipeRefresh(false);

                    return false;
                }
            });
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // Map taps toggle the toolbar based on whether the close-map view is showing.
                if (ll_close_map_view.getVisibility() == View.VISIBLE) {
                    showToolBar();
                } else {
                    hideToolBar();
                }

            }
        });


        try {
            // setMapStyle returns false for a style it cannot parse. A missing raw resource throws
            // instead.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(ContractorDashBoardNew.this, R.raw.style_standard_map));
            if (!success) {
                Log.e("", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("", "Can't find style. Error: ", e);
        }

        fromDashboard(googleMap);
    }


    /**
     * Recolours every marker of this booking with its own icon and frames all its addresses.
     * Nothing happens for a null booking or one with no addresses.
     */
    private void getJobLocationWithBounds(BookingDashboard bookingDashboard) {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLngBounds bounds = null;

            if (bookingDashboard != null) {
                Booking booking = bookingDashboard.getBooking();
                if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());

                    for (int i = 0; i < bookingAddresses.size(); i++) {

                        LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());

                        builder.include(bookingLocation);

                        // Building after each include always has at least one point. After the
                        // loop it covers every address.
                        bounds = builder.build();

                        Marker marker = mapMarkers.get(bookingLocation);

                        if (marker != null) {
                            marker.setIcon(bookingDashboard.getMarkIcon());
                        }

                    }


                    if (bounds != null) {{
                            try {

                                // One address, or addresses closer than 200 m, give bounds too
                                // small to fit. Fitting them would zoom in as far as the map
                                // allows, so a fixed zoom of 9 on the centre is used instead. For
                                // example, a single address gives a 0 m diagonal.
                                if (areBoundsTooSmall(bounds, 200)) {
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 9.0f));
                                } else
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.dp2pxInt(100)));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        hideToolBar();
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from any thread because it posts to the UI thread. It does nothing while
     * sLastActivity is null.
     */
    public void dismissPullToRefresh() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mPullRefreshScrollView != null) {
                            mPullRefreshScrollView.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A 1 ms duration makes the move effectively instant. The call does nothing while
     * sLastActivity is null.
     */
    public void setAnimateMapCamera(final LatLng bookingLocation, final int zoom) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bookingLocation, zoom), 1, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A dashboard counts as selected when either its _id or its booking_id matches. selectedMarker
     * runs once per match, and each run moves the camera.
     */
    private void showMarkers(BookingDashboard selectedbookingDashboard) {
        try {

            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                for (int i = 0; i < bookingDashboardsList.size(); i++) {
                    BookingDashboard bookingDashboard = bookingDashboardsList.get(i);
                    if (bookingDashboard.get_id() != selectedbookingDashboard.get_id() && bookingDashboard.getBooking_id() != selectedbookingDashboard.getBooking_id()) {
                        notSelectedMarker(bookingDashboard);
                    } else {
                        selectedMarker(selectedbookingDashboard);
                    }
                }
            }


            if (selectedbookingDashboard.getBooking() != null && Utils.addressRules(selectedbookingDashboard.getBooking()))
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            else
                googleMap.getUiSettings().setZoomGesturesEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns all of the booking's markers grey.
     */
    private void notSelectedMarker(BookingDashboard bookingDashboard) {
        try {
            Booking booking = bookingDashboard.getBooking();
            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                for (int i = 0; i < bookingAddresses.size(); i++) {
                    final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Marker marker = mapMarkers.get(bookingLocation);
                                    // The grey icon is built once, on the UI thread, and reused by
                                    // later calls.
                                    if (markIconGray == null)
                                        markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666)));

                                    if (marker != null)
                                        marker.setIcon(markIconGray);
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

    /**
     * Gives the booking's markers its own icon, then centres on the first address at zoom 9. The
     * camera post is queued after the icon posts.
     */
    private void selectedMarker(final BookingDashboard bookingDashboard) {
        try {
            if (bookingDashboard != null) {
                Booking booking = bookingDashboard.getBooking();
                if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                    for (int i = 0; i < bookingAddresses.size(); i++) {
                        final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());
                        if (MainApplication.sLastActivity != null) {

                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Marker marker = mapMarkers.get(bookingLocation);
                                        if (marker != null) {
                                            marker.setIcon(bookingDashboard.getMarkIcon());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        }
                    }

                    setAnimateMapCamera(new LatLng(bookingAddresses.get(0).getLat(), bookingAddresses.get(0).getLon()), 9);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the south-west to north-east diagonal of the bounds in metres.
     */
    private boolean areBoundsTooSmall(LatLngBounds bounds, int minDistanceInMeter) {
        float[] result = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < minDistanceInMeter;
    }


    /**
     * Smooth-scrolls the pager to the booking at this position.
     */
    public void onMarkerClick(int position) {
        vpBookingList.setCurrentItem(position, true);
    }


    /**
     * GoogleMap objects may only be touched on the UI thread. The worker thread below only walks
     * the list and builds MarkerOptions, and every map call is posted to the UI thread.
     */
    private void fromDashboard(final GoogleMap googleMap) {
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        // Swipe refresh is off while the camera moves and back on when it settles or is cancelled,
        // so dragging the map never starts a refresh.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                enableDisableSwipeRefresh(false);
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                enableDisableSwipeRefresh(true);
            }
        });

        googleMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                enableDisableSwipeRefresh(true);
            }
        });

        mapMarkers.clear();

        Thread drawMap = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    for (BookingDashboard bookingDashboard : bookingDashboardsList) {

                        final Booking booking = bookingDashboard.getBooking();

                        // Virtual bookings have no marker. The camera goes to the logged-in user's
                        // location at zoom 6 instead.
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainApplication.getLoginUser() != null) {
                                        setAnimateMapCamera(new LatLng(MainApplication.getLoginUser().getLat(), MainApplication.getLoginUser().getLon()), 6);
                                    }
                                }
                            });
                        } else {

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The listener is only attached when the foreground
                                            // activity is this dashboard.
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew)
                                                googleMap.setOnMarkerClickListener((ContractorDashBoardNew) MainApplication.sLastActivity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                                for (int i = 0; i < bookingAddresses.size(); i++) {

                                    final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());

                                    final MarkerOptions bookingMark = new MarkerOptions();
                                    bookingMark.title(setAddress(bookingAddresses.get(i), booking));
                                    bookingMark.snippet(getString(R.string.app_name));
                                    bookingMark.position(bookingLocation);
                                    bookingMark.icon(markIconGray);

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    Marker marker = mapMarkers.get(bookingLocation);
                                                    // Only the first booking at a coordinate creates the
                                                    // marker, so its title is the one shown.
                                                    if (marker == null) {
                                                        marker = googleMap.addMarker(bookingMark);
                                                        mapMarkers.put(bookingLocation, marker);
                                                    }

                                                    googleMap.setInfoWindowAdapter(new WindowInfoMarkerAdapter());


                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                }

                            }
                        }
                    }


                    try {
                        // Runs on the worker thread after the marker posts above have been queued.
                        // The selection highlight is therefore applied after the markers exist.
                        final BookingDashboard bookingDashboard = bookingDashboardsList.get(lastPagerIndex);
                        if (bookingDashboard.getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                            selectedMarker(bookingDashboard);
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            if (bookingDashboard.getBooking() != null && Utils.addressRules(bookingDashboard.getBooking()))
                                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                                            else
                                                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        drawMap.start();
    }


    /**
     * Marker positions were built from these same address doubles, so exact == matching works. The
     * break only leaves the address loop, so if bookings share a location each one moves the pager
     * and the last one wins.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for (int i = 0; i < bookingDashboardsList.size(); i++) {
            BookingDashboard bookingDashboard = bookingDashboardsList.get(i);
            if (bookingDashboard.getBooking() != null && bookingDashboard.getBooking().getAddresses() != null && !bookingDashboard.getBooking().getAddresses().isEmpty()) {
                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(bookingDashboard.getBooking().getAddresses());
                for (int j = 0; j < bookingAddresses.size(); j++) {
                    LatLng markerLatLng = marker.getPosition();
                    if (bookingAddresses.get(j).getLat() == markerLatLng.latitude && bookingAddresses.get(j).getLon() == markerLatLng.longitude) {
                        onMarkerClick(i);
                        break;
                    }
                }
            }
        }

        if (lastOpenned != null) {
            // Close the currently opened info window
            lastOpenned.hideInfoWindow();

            if (lastOpenned.equals(marker)) {
                // Clicking on the same marker, so we want to toggle the info
                // window off
                lastOpenned = null;
                return false;
            }
        }
        // Open the info window for the marker
        marker.showInfoWindow();
        // Re-assign the last opened such that we can close it later
        lastOpenned = marker;

        // Returning false keeps the map's default marker handling as well as the code above.
        return false;
    }

}
