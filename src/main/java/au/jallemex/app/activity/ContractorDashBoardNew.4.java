package au.jallemex.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.service.GetDataByCount;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard screen combining a map, a pager of bookings and the estimated distance. Several UI
 * updates run on MainApplication.sLastActivity rather than on this instance, so they do nothing
 * while that field is null.
 */
public class ContractorDashBoardNew extends BaseActivity
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    public BookingDashboard currentBookingDashboard;
    private GoogleMap googleMap;
    ViewGroup ll_close_map_view;
    LinearLayout ll_location;
    LinearLayout ll_route;
    WorkAroundMapView mMapView;
    Toolbar my_toolbar;
    ProgressBar progressBar;
    TextView txtEstDistance;
    NewWrapContentViewPager vpBookingList;



    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();


    /**
     * Moves the camera to the given point on the UI thread. Before onMapReady has set googleMap,
     * the call throws inside the try and nothing moves.
     */
    public void setAnimateMapCamera(LatLng latLng) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CameraUpdate location = CameraUpdateFactory.newLatLng(latLng);
                        googleMap.animateCamera(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Saves a visit that was edited or newly scheduled, updates the booking's sync flag and
     * dashboard entry, then reloads the selected date. Both branches write the visit before the
     * booking is updated.
     */
    @Override
    public void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking,
            boolean isEdit) {
        if (isEdit) {
            if (!bookingMultipleDays.is_base()) {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                booking.setBooking_start(bookingMultipleDays.getDateStart());
                booking.setBooking_end(bookingMultipleDays.getDateEnd());
            }
            // Update Status
            if (!MainApplication.isConnected) {
                booking.setSyncStatus(false);
            } else {
                booking.setSyncStatus(true);
            }
            booking.updateStartJob();

            // update date on dashboard list as well
            BookingDashboard bookingDashboard =
                    BookingDashboard.getBookingDashboardByBookingIdAndVisitId(booking.getId(), bookingMultipleDays.getId());
            if (bookingDashboard != null) {
                bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
                bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
                booking.saveDashboardDate(bookingDashboard);
            }
        } else {
            BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

            // Sync data next Visit
            if (!MainApplication.isConnected) {
                booking.setSyncStatus(false);
            } else {
                booking.setSyncStatus(true);
            }
            booking.updateStartJob();

            // Starts at 2 and adds the number of visits already on the booking, e.g. 3 existing
            // entries give 5; a null list gives 2.
            int countVisit = 2;
            if (booking.getBookingMultipleDays() != null) {
                countVisit += booking.getBookingMultipleDays().size();
            }
            BookingDashboard bookingDashboard = new BookingDashboard();
            bookingDashboard.setBooking(booking);
            bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
            bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
            bookingDashboard.setCountVisit(countVisit);
            bookingDashboard.setContractor_id(bookingMultipleDays.getContractor_id());
            // The subworker id is copied only when the logged-in role is "subworker", compared
            // case-insensitively.
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                bookingDashboard.setSubworker_id(bookingMultipleDays.getSubworker_id());
            }
            bookingDashboard.setVisit_status(bookingMultipleDays.getVisit_status());
            bookingDashboard.setBookingMultipleDays(bookingMultipleDays);
            booking.saveDashboardDate(bookingDashboard);
        }


        refreshSelectedDate();
    }

    /**
     * Handles the result of a permission request; when a permission is denied the user may be
     * sent to the app settings.
     *
     * @param requestCode   the code the permission was requested with
     * @param permissions   the requested permissions
     * @param grantResults  the grant status for each requested permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // These request codes have to match the ones used when the permissions were requested; any
        // other code is ignored.
        switch (requestCode) {
            case 55://general permission request
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {//all permissions granted
                    GetDataByCount.runService(this);
                    syncDataThenPrepareAlarms();
                    shouldRunTrackingServiceNew();
                } else {//permission denied, check is it never ask again, if true show a message box to go to setting
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, ContractorDashBoardNew.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                                                                            getString(R.string.msgWrapper_grant_notifcations_only_access_click_on_setting));

                    }
                }
                break;
            case 333://location permission for leave now
                try {
                    // Code 333 does nothing unless the current dashboard, its visit and its
                    // booking are all non-null.
                    if (currentBookingDashboard != null
                            && currentBookingDashboard.getBookingMultipleDays() != null && currentBookingDashboard.getBooking() != null) {

                        // A visit added offline gets a snackbar instead of the dialog, whatever
                        // the permission result.
                        if (!currentBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {


                            // An empty grantResults, as from a cancelled request, counts as
                            // denied. Only the first result is checked.
                            if (grantResults.length > 0
                                    && grantResults[0]
                                    == PackageManager.PERMISSION_GRANTED) {
                                // permission was granted
                                openLeaveNowDialog(currentBookingDashboard, true);
                            } else {
                                // permission denied, show a message box to go to setting

                                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                                                                                    getString(R.string.msgWrapper_grant_location_access_click_on_setting));

                            }
                        } else {
                            MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;

            case 444://location permission for running late
                try {
                    // Unlike 333, this case does not check currentBookingDashboard for null before
                    // opening the dialog.
                    if (grantResults.length > 0
                            && grantResults[0]
                            == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        openRunningLateDialog(currentBookingDashboard, true);
                    } else {
                        // permission denied, show a message box to go to setting

                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                                                                            getString(R.string.msgWrapper_grant_location_access_click_on_setting));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
        }
    }


    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    /**
     * Adds up the distance to every booking in the list and shows the total. The work runs on a
     * new thread because a booking may need a Google directions request. The caller must not
     * change the list while that thread iterates it.
     */
    public void getEstimateDistance(List<BookingDashboard> bookingDashboardList) {
        txtEstDistance.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                double totalDistance = 0;
                try {
                    for (int i = 0; i < bookingDashboardList.size(); i++) {
                        BookingDashboard bookingDashboard = bookingDashboardList.get(i);
                        // Order of checks matters: when the user's own position is 0,0 (unknown),
                        // or the booking's is, the stored distance is used as is, and a stored
                        // positive distance is reused. Only the remaining bookings trigger a
                        // network lookup.
                        if (MainApplication.getLoginUser() != null
                                && MainApplication.getLoginUser().getLat() == 0
                                && MainApplication.getLoginUser().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getLat() == 0 && bookingDashboard.getBooking().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getBooking_distance() > 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else {
                            if (MainApplication.isConnected) {
                                LocationResponse locationResponse = null;

                                // With no logged-in user, locationResponse stays null and this
                                // booking adds nothing to the total.
                                if (MainApplication.getLoginUser() != null) {
                                    locationResponse =
                                            RequestWrapper.getDistanceAndDurationFromGoogle(MainApplication.getLoginUser().getLat(),
                                                                                            MainApplication.getLoginUser().getLon(),
                                                                                            bookingDashboard.getBooking().getLat(),
                                                                                            bookingDashboard.getBooking().getLon(),
                                                                                            BookingAttendancee.CAR_MODE_STRING);
                                }
                                // A response with no routes or no legs adds nothing, and nothing
                                // is stored, so the next call tries again.
                                if (locationResponse != null && locationResponse.getRoutes() != null
                                        && !locationResponse.getRoutes().isEmpty()) {
                                    List<LegsResponse> legs = ((RoutesResponse) locationResponse.getRoutes().get(0)).getLegs();

                                    if (legs != null && !legs.isEmpty()) {
                                        // The leg distance is divided by 1000 before conversion,
                                        // e.g. 12500 becomes 12.5, which is then passed to
                                        // convertKmToMiles.
                                        double distance = legs.get(0).getDistance().getValue() / 1000.0;
                                        double convertedAuDistance = Utils.convertKmToMiles(distance);

                                        // Persisting the converted value makes the next call take
                                        // the stored-distance branch instead of asking Google
                                        // again.
                                        bookingDashboard.getBooking().setBooking_distance(convertedAuDistance);
                                        bookingDashboard.getBooking().updateStartJob();

                                        totalDistance += convertedAuDistance;
                                    }
                                }
                            } else {
                                totalDistance += bookingDashboard.getBooking().getBooking_distance();
                            }
                        }
                    }
                    // Called from the worker thread; setDistance moves the view update onto the UI
                    // thread.
                    setDistance(totalDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Shows the total with two-decimal formatting plus the distance unit, and swaps the progress
     * bar for the text.
     */
    public void setDistance(double totalDistance) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String bookingDistance = Utils.precision2.format(totalDistance) + Utils.getDistanceUnit();
                        txtEstDistance.setText(bookingDistance);
                        txtEstDistance.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Swaps the decline label for its progress row on the UI thread. When tv_decline is non-null,
     * ll_pb_canceled must also be non-null.
     */
    public void onPreDecline(TextView tv_decline, LinearLayout ll_pb_canceled) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tv_decline != null) {
                            tv_decline.setVisibility(View.GONE);
                            ll_pb_canceled.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Prepares the map: resumes the view and initializes Maps before getMapAsync, so that
     * CameraUpdateFactory can be used in the callback.
     */
    private void iniMapEmpty() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                try {
                    // Clears markers left from any earlier map setup before this one is
                    // configured.
                    mMap.clear();
                    googleMap = mMap;
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(true);


                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    // This call disables every gesture, which already covers the scroll gesture
                    // turned off on the line above.
                    googleMap.getUiSettings().setAllGesturesEnabled(false);

                    if (mMapView != null) {
                        mMapView.setOnMovedListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // Every map touch and camera event re-enables swipe refresh.
                                enableDisableSwipeRefresh(true);

                                // Returning false leaves the touch unconsumed, so the view still
                                // handles it.
                                return false;
                            }
                        });
                    }


                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {

                        }
                    });

                    googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                        @Override
                        public void onCameraMove() {
                            enableDisableSwipeRefresh(true);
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


                    try {
                        // Customise the styling of the base map using a JSON object defined
                        // in a raw resource file.
                        boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(ContractorDashBoardNew.this, R.raw.style_json));

                        // A style that fails to parse is only logged; the map keeps its default
                        // look.
                        if (!success) {
                            Log.e("", "Style parsing failed.");
                        }

                        // Centres on the user's stored position at zoom 9 with a 1 ms animation. A
                        // user position of 0,0 centres the map on 0,0.
                        if (MainApplication.getLoginUser() != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MainApplication.getLoginUser().getLat(),
                                                                                                 MainApplication.getLoginUser().getLon()), 9), 1, null);
                        }
                    } catch (Resources.NotFoundException e) {
                        Log.e("", "Can't find style. Error: ", e);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Forward the lifecycle event to the map view.
        try {
            // If super.onPause throws, mMapView.onPause is skipped as well.
            super.onPause();
            mMapView.onPause();

        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onPause()");
        }

    }

    /**
     * Only registers the click listener; it has to be called after ll_close_map_view is bound.
     */
    public void closeMapView() {
        try {
            ll_close_map_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToolBar();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the route button. The pager's current index is used directly on
     * bookingDashboardsList, so both must be in the same order.
     */
    public void getRoute() {
        ll_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        int currentPosition = vpBookingList.getCurrentItem();
                        BookingDashboard bookingDashboard1 = bookingDashboardsList.get(currentPosition);

                        if (bookingDashboard1 != null && bookingDashboard1.getBooking() != null
                                && Utils.addressRules(bookingDashboard1.getBooking())) {
                            String streetNumber = "";
                            // A non-blank street number or street address makes the formatted
                            // address the destination; otherwise "lat,lon" is used.
                            if (((bookingDashboard1.getBooking().getStreet_number() != null &&
                                    !bookingDashboard1.getBooking().getStreet_number().trim().equalsIgnoreCase("")) ||
                                    (bookingDashboard1.getBooking().getStreet_address() != null &&
                                            !bookingDashboard1.getBooking().getStreet_address().trim().equalsIgnoreCase("")))) {
                                streetNumber = Utils.setAddress(bookingDashboard1.getBooking(), null, null, false);

                            } else {
                                streetNumber = bookingDashboard1.getBooking().getLat() + "," + bookingDashboard1.getBooking().getLon();
                            }
                            // The destination is URI-encoded so spaces and commas survive inside
                            // the query.
                            Uri gmmIntentUri = Uri.parse("google.navigation:mode=d&q=" + Uri.encode(streetNumber));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            // Restricting the intent to the Google Maps package means
                            // resolveActivity is null when that app is missing, and the web map
                            // opens instead.
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            } else {
                                Intent browserIntent =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q=" + Uri.encode(streetNumber)));
                                startActivity(browserIntent);
                            }
                        } else {
                            // Built on sLastActivity but shown only while this activity is not
                            // finishing.
                            AlertDialog.Builder alertDialogBuilder =
                                    new AlertDialog.Builder(MainApplication.sLastActivity);
                            alertDialogBuilder.setMessage(R.string.can_not_route);
                            alertDialogBuilder.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Registers the location button; it uses the same pager-index-to-list mapping as getRoute.
     */
    public void getJobLocation() {
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        int currentPosition = vpBookingList.getCurrentItem();
                        BookingDashboard bookingDashboard1 = bookingDashboardsList.get(currentPosition);
                        getJobLocationWithBounds(bookingDashboard1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
