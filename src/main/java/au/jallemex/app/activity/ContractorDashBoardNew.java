/*
 * Runs the contractor's home screen. Start-up binds the views, reads the launch extras and chooses
 * between the contract-signing prompt, the time-zone check and the guide. It then wires the
 * toolbars, map, booking pager and week calendar, and starts background sync and alarm scheduling.
 * Each date picked in the calendar loads that day's bookings from the local database into a
 * deduplicated pager, starts a distance estimate on a worker thread and redraws the map markers.
 * Worker threads post their UI changes through MainApplication.sLastActivity. The dialog flags
 * declared further down decide which of the competing pop-ups may appear, and the static prepare
 * methods arm or cancel each job alarm from the stored visits and the user's settings.
 */
package au.jallemex.app.activity;
import android.animation.Animator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.adapter.WindowInfoMarkerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.dialog.dashboard.NoLongerAttendingDialog;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.CalenderListener;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.CameraUpdate;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.readystatesoftware.viewbadger.BadgeView;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.joda.time.LocalDateTime;

/**
 * Dashboard screen for a contractor. It holds the week calendar, the pager of bookings for the
 * selected day, a Google map of job locations and the dialogs that alarm notifications open.
 *
 * Contractor dashboard: bottom toolbar and action bar wiring, badge counts, sync and alarm
 * bookkeeping, and the booking pager that shows the selected date's jobs on the map.
 *
 * Map dashboard: each booking address gets one marker, and the booking pager and the markers stay
 * in step. Marker clicks move the pager, and a selected booking recolours its markers and moves
 * the camera.
 *
 * Dashboard screen combining a map, a pager of bookings and the estimated distance. Several UI
 * updates run on MainApplication.sLastActivity rather than on this instance, so they do nothing
 * while that field is null.
 *
 * Contractor dashboard. The flags below keep the dashboard from stacking its pop-ups: the
 * update-needed dialog is shown only when no time zone, alarm or other update-needed dialog is
 * marked as showing.
 *
 * Dashboard activity that also holds the static helpers which arm or cancel the contractor's job
 * alarms. Each helper swallows its own exceptions, so one failing alarm type does not stop the
 * others.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    /**
     * Log tag. Only the awaiting-update dialog logs with it; every other log call in this class
     * passes its own literal tag.
     */
    private String TAG = "ContractorDashBoardNew";

    /**
     * The day the dashboard is showing. afterViews sets it to now, a calendar pick replaces it,
     * and the next-booking button sets it to local midnight of the next booking's day.
     * refreshSelectedDate selects it again in the week calendar, and the next-booking query counts
     * from it.
     */
    LocalDateTime mSlLocalDateTime;

    /**
     * Request code for the system screen that grants drawing over other apps. onActivityResult
     * arms the leave-now alarm again when that screen returns and the permission is now held.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 11;
    /**
     * Passed when the update-needed dialog opens the start-job screen. When that screen returns,
     * onActivityResult reruns the resume path with the update check, whatever the result code.
     */
    public static final int REQUEST_START_JOB = 2;
    /**
     * Handled in onActivityResult only together with RESULT_OK. It then reads the returned booking
     * and offers either payment collection or scheduling of the next visit.
     */
    public static final int REQUEST_FINISH_JOB = 1;
    private static final int REQUEST_INVITE = 7;
    /**
     * Static because overlayPermissionDialog is static. Each call builds a new builder and dialog
     * and overwrites both fields, so the grant button always dismisses the most recent dialog.
     */
    static AlertDialog.Builder builderOverlayPermission;
    static AlertDialog dialogOverlayPermission;
    /**
     * The week calendar placed in the calendar container by afterViews. Its listener reloads
     * bookings, and refreshSelectedDate re-selects the saved day on it. If afterViews failed
     * before creating it, that call throws and is caught.
     */
    RWeekCalendar rCalendarFragment;
    /**
     * Public. Within this class it is only created, and set to the current date, in afterViews.
     */
    public DashCalUtils calUtils;
    TextView tvBookingsCount, tvTotalCostRevenue;
    Toolbar my_toolbar;
    /**
     * Bottom navigation. onResume marks the selected item, and the badge refresh updates its
     * bookings count.
     */
    public BottomNavigation toolbarBottom;
    /**
     * The card pager for the selected day. selectedDateFromDatabase gives it a new adapter on
     * every load of a day that has bookings, and hides it for a day without any.
     */
    NewWrapContentViewPager vpBookingList;
    LinearLayout llBookingMap;
    ProgressBar progressBar;
    FrameLayout crouton;
    /**
     * The card the user last acted on, set through setCurrentBooking. The location-permission
     * results (codes 333 and 444) reopen the leave-now or running-late dialog for it once the
     * prompt answers.
     */
    public BookingDashboard currentBookingDashboard;
    SwipeRefreshLayout mPullRefreshScrollView;
    LinearLayout ll_route, ll_location;
    /**
     * Updated whenever the pager settles on a page. Public; no other code in this class reads it.
     */
    public BookingDashboard selectedBookingDashboard;
    TextView tv_goto_next_booking, txtEstDistance;
    /**
     * ll_dates_layout is the date strip that slides off screen in full-map mode. ll_close_map_view
     * is the close control, visible only in that mode. ll_data_not_synced is shown while the data
     * service runs.
     */
    ViewGroup ll_dates_layout, rl_location_route, ll_close_map_view, ll_logout_progress_bar, ll_returns, ll_data_not_synced;

    /**
     * Map view subclass. The activity lifecycle calls (create, resume, pause, destroy, low memory)
     * are forwarded to it, and its moved listener turns pull-to-refresh off during map drags.
     */
    WorkAroundMapView mMapView;
    /**
     * Assigned by onMapReady or by the empty-day callback in iniMapEmpty. It stays null until the
     * first map callback, so a camera helper called earlier throws inside its own try block.
     */
    private GoogleMap googleMap;
    /**
     * Grey icon for markers that are not selected. fromDashboard gives it to every new marker,
     * onResume builds it, and notSelectedMarker builds it on first use if it is still null.
     */
    private BitmapDescriptor markIconGray;
    /**
     * Last-update label, found in setCustomActionBar. changeLastUpdateTime writes it on the UI
     * thread.
     */
    private TextView syncTime;

    /**
     * Text on the card the user acted on, passed in through setCurrentBooking. A successful
     * leave-now dialog changes it to the arrived label and makes it visible.
     */
    public TextView tv_on_my_way;
    ViewGroup ll_toolbar_bottom;
    View elevation;
    /**
     * Badges attached to the bottom tab icons in setBottomToolBar. The notification and messages
     * badges are shown with a count, or hidden when the count is zero.
     */
    private BadgeView bookingBadgeView, notificationBadgeView, messagesBadgeView;
    /**
     * Registered by showDownloadingBar while the data service runs, and unregistered by onStop.
     * Any earlier receiver is unregistered before a new one is registered, so at most one is
     * active.
     */
    BroadcastReceiver downloadingBarBroadcastReceiver;

    /**
     * Rebuilt for each day that has bookings. For a day without bookings the old adapter is kept
     * and only notified.
     */
    public BookingDashBoardNewPagerAdapter pagerAdapter;

    /**
     * From the "bookingID" extra. A non-zero value opens that booking's details screen on top
     * during start-up.
     */
    int bookingID = 0;
    /**
     * From the "isRestart" extra. The server time-zone check sets it to true before showing the
     * mismatch dialog. While it is true, checkGuide never opens the guide.
     */
    boolean isRestart;
    /**
     * If this flag, isSync or notFirstVisit is set, start-up skips the time-zone check and goes
     * straight to checkGuide. The relaunch after a time-zone change sets isSync.
     */
    boolean isFromLogin = false;
    boolean isSync = false;
    /**
     * Every dashboard row for the selected day, exactly as the query returned them, duplicates
     * included. It is used for marker drawing, for showMarkers, for the distance total and for the
     * emptiness checks of the buttons.
     */
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();
    /**
     * The deduplicated copy that backs the pager. Page indices, marker-click positions and
     * lastPagerIndex all point into this list, not into bookingDashboardsList.
     */
    private List<BookingDashboard> pagerBookingDashboardsList = new ArrayList<>();
    /**
     * From the "notFirstVisit" extra. It skips the time-zone check at start-up and keeps both the
     * guide and the profile-completeness screen from opening.
     */
    boolean notFirstVisit;
    LinearLayout llNoBookings;
    /**
     * Where showAwaitingUpdateDialog starts in the list of bookings awaiting an update. It only
     * grows: each booking that has an action today is skipped past, and nothing in this class sets
     * it back.
     */
    int indexOfAwaitingUpdateBookingsWithoutTodayProcess = 0;


    /**
     * Binds every view first, then reads the launch extras, and only then calls afterViews, which
     * uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so afterViews can pass it to mMapView.onCreate. On a fresh start savedInstanceState
        // is null, so the empty Bundle from the field initialiser is replaced by null here.
        this.bundle = savedInstanceState;
        setContentView(R.layout.activity_contractor_dashboard_new);
        Log.i("mmmmmmmmmmmmmmmm", "onCreate: ");

        llNoBookings = findViewById(R.id.llNoBookings);
        tvBookingsCount = findViewById(R.id.txt_bookings_count_new);
        tvTotalCostRevenue = findViewById(R.id.txt_total_cost_revenue_m);

        txtEstDistance = findViewById(R.id.txtEstDistance);
        my_toolbar = findViewById(R.id.my_toolbar);
        toolbarBottom = findViewById(R.id.bottom_nav);


        vpBookingList = findViewById(R.id.vp_booking_list);

        crouton = findViewById(R.id.crouton);

        llBookingMap = findViewById(R.id.ll_booking_map);

        progressBar = findViewById(R.id.progress_bar_m);

        mPullRefreshScrollView = findViewById(R.id.dashScrollview_new);
        ll_route = findViewById(R.id.ll_route);
        ll_location = findViewById(R.id.ll_location_m);

        tv_goto_next_booking = findViewById(R.id.tv_goto_next_booking);
        ll_dates_layout = findViewById(R.id.ll_dates_layout);
        rl_location_route = findViewById(R.id.rl_location_route);
        ll_toolbar_bottom = findViewById(R.id.ll_toolbar_bottom);

        ll_close_map_view = findViewById(R.id.ll_close_map_view);
        elevation = findViewById(R.id.elevation);

        mMapView = findViewById(R.id.mapView);

        ll_logout_progress_bar = findViewById(R.id.ll_logout_progress_bar);

        ll_returns = findViewById(R.id.ll_returns);
        ll_data_not_synced = findViewById(R.id.ll_data_not_synced);


        // An extra that is missing takes the default shown. A plain launch therefore has bookingID
        // 0 and every flag false, which later sends afterViews to the time-zone check.
        if (getIntent() != null) {
            bookingID = getIntent().getIntExtra("bookingID", 0);
            isRestart = getIntent().getBooleanExtra("isRestart", false);
            isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
            isSync = getIntent().getBooleanExtra("isSync", false);
            notFirstVisit = getIntent().getBooleanExtra("notFirstVisit", false);

        }

        // Must come after the lookups above, because every step in afterViews uses these views.
        afterViews();


    }


    /**
     * Finishes start-up in a fixed order. It registers this activity as sLastActivity, settles the
     * status bar and the global company values, chooses the first prompt, prepares the map and the
     * buttons, handles an alarm launch, starts sync and alarm work, and finally installs the week
     * calendar with the current day.
     */
    public void afterViews() {
        Utils.setHardwareAcceleratedON(getWindow());
        // Must come first: the sync, badge, distance and dialog threads started below post their
        // UI work through this field and skip it while the field is null.
        MainApplication.sLastActivity = this;

        // These flags decide whether the return panel and cost total appear for each day, and
        // whether payment collection is offered after a finished job. With no login user they keep
        // their defaults, false and true.
        if (MainApplication.getLoginUser() != null) {
            isShowBillingInfo = MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
            isShowFieldworkerShare = MainApplication.getLoginUser().isShow_fieldworker_share();
        }

        // draw the layout behind the status bar and color the bar itself
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The layout now extends under the status bar, so the date strip is padded down by the
        // bar's height. showToolBar applies the same padding again when full-map mode ends.
        ll_dates_layout.setPadding(0, getStatusBarHeight(), 0, 0);
        getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));

        if (MainApplication.getLoginUser() != null) {
            // Stored as text in global constants, built by concatenating with an empty string.
            // They are only set when a user is logged in.
            Constants.COMPANY_ID = "" + MainApplication.getLoginUser().getCompany_id();
            Constants.COMPANY_NAME = "" + MainApplication.getLoginUser().getCompany_name();
        }

        // First prompt. A pending contract change shows the signing dialog, and its Not now button
        // later makes the same choice as the else branch. Otherwise a plain launch runs the
        // time-zone check, and a login, sync or repeat launch goes straight to the guide check.
        SharedPreferences isContractorAgreementChangedPrefs = MainApplication.getContext().getSharedPreferences("contractor_agreement_change",
                MODE_PRIVATE);
        boolean isContractorAgreementChanged = isContractorAgreementChangedPrefs.getBoolean("is_contractor_agreement_changed", false);

        if (isContractorAgreementChanged) {
            signupNewContractorAgreement();
        } else {
            if (!isFromLogin && !isSync & !notFirstVisit) {
                getTimezone();
            } else {
                checkGuide();
            }
        }

        // The map view has to receive onCreate before getMapAsync is used. A failure is reported
        // to Crashlytics and start-up goes on without the map.
        try {
            mMapView.onCreate(bundle);
            // Any touch on the map turns pull-to-refresh off, so dragging the map does not start a
            // refresh. Returning false still lets the map handle the touch. The camera idle and
            // cancel listeners in fromDashboard turn it back on.
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    enableDisableSwipeRefresh(false);
                    return false;
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // A launch carrying a booking id, such as one from a notification, opens that booking's
        // details on top while the dashboard keeps setting itself up underneath.
        if (bookingID != 0) {
            //show booking details
            Intent intent = new Intent(ContractorDashBoardNew.this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", bookingID);
            startActivity(intent);
        }

        // Wires the top toolbar and the bottom tabs. Both must exist before onResume, which
        // updates their badges and the sync label.
        setCustomActionBar();
        setBottomToolBar();


        // The rest of this class reads the selected day from mSlLocalDateTime; this helper only
        // records the current date.
        calUtils = new DashCalUtils();
        calUtils.setDashSelectedDate(DashCalUtils.getNow());

        // Offline, the spinner stops at once and the offline message appears. Online, updatedData
        // syncs on a worker thread and stops the spinner itself, on success or failure.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (MainApplication.isConnected) {
                    updatedData();
                } else {
                    MsgWrapper.MsgBookingIsEditedOffline();
                    dismissPullToRefresh();
                }
            }
        });
        // Places the spinner 64dp down at the start and 80dp at rest, in pixels for the current
        // screen density.
        mPullRefreshScrollView.setProgressViewOffset(false, Utils.dp2pxInt(64), Utils.dp2pxInt(80));
        mPullRefreshScrollView.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

        Utils.setBackgroundColor(tv_goto_next_booking, ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        // Jumps to the first booking after the day being shown. Its start time is cut back to
        // local midnight; a booking at 14:30 on the 9th selects 00:00 on the 9th.
        // refreshSelectedDate then selects that day in the calendar. When there is no later
        // booking, a snackbar says so.
        tv_goto_next_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A local list that shadows the field of the same name. Only its first item, the
                // earliest booking after the selected day, is used.
                List<BookingDashboard> bookingDashboardsList = BookingDashboard.getBookingDashboardByNextDate(MainApplication.getLoginUser(), mSlLocalDateTime.toDate());

                if (bookingDashboardsList == null || bookingDashboardsList.isEmpty()) {

                    Snackbar.make(view, getString(R.string.there_are_no_bookings), Snackbar.LENGTH_LONG).show();

                } else {
                    // Cleared to midnight so that the date picked matches the calendar's days
                    // rather than the booking's start time.
                    Calendar sCalendar = Calendar.getInstance();
                    sCalendar.setTime(bookingDashboardsList.get(0).getStart_date());
                    sCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    sCalendar.set(Calendar.MINUTE, 0);
                    sCalendar.set(Calendar.SECOND, 0);
                    sCalendar.set(Calendar.MILLISECOND, 0);

                    mSlLocalDateTime = new LocalDateTime(sCalendar.getTimeInMillis());
                    refreshSelectedDate();
                }
            }
        });


        // Asks for notification permission where it applies. A general permission result (code 55)
        // comes back in onRequestPermissionsResult.
        CheckAndRequestPermission.shouldShowRequestNotificationPermission(this);

        // checkAlarms runs on this thread before syncDataThenPrepareAlarms starts its worker, so
        // isAlarmShow is already set when prepareAllAlarms decides whether to post the
        // update-needed prompt.
        GetDataByCount.runService(this);
        checkAlarms();
        getRoute();
        getJobLocation();
        closeMapView();
        syncDataThenPrepareAlarms();
        shouldRunTrackingServiceNew();

        try {

            // replace removes anything already in the container, so running this again does not
            // stack two calendars. commit is asynchronous, so the fragment's views do not exist
            // yet when the listeners below are set.
            rCalendarFragment = new RWeekCalendar();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Add the fragment to the FrameLayout
            transaction.replace(R.id.calendar_container, rCalendarFragment);
            transaction.commit();

            // Each pick in the calendar reloads that day's bookings from the database and then
            // stores the day. The picker callback is left empty.
            CalenderListener lsOnSelectedDate = new CalenderListener() {
                @Override
                public void onSelectPicker() {

                }

                @Override
                public void onSelectDate(LocalDateTime sl) {
                    // Converted to a Calendar because the booking query takes a java.util.Date.
                    Calendar sCalendar = Calendar.getInstance();
                    sCalendar.setTime(sl.toDate());
                    selectedDateFromDatabase(sCalendar);
                    mSlLocalDateTime = sl;
                }
            };
            rCalendarFragment.setCalenderListener(lsOnSelectedDate);
            rCalendarFragment.setSwipeEnableListener(mPullRefreshScrollView);
            // Starts on today; the refreshSelectedDate call in onResume then selects this day and
            // loads its bookings.
            mSlLocalDateTime = LocalDateTime.now();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set from the login user in afterViews. It shows the return panel for each day and allows the
     * collect-payment dialog after a job is finished.
     */
    private boolean isShowBillingInfo;
    /**
     * The saved state handed to the map view. onCreate replaces it with savedInstanceState, which
     * is null on a fresh start.
     */
    Bundle bundle = new Bundle();

    /**
     * Opens the dialog for the alarm that launched this screen, chosen by the "type" extra;
     * without that extra, -1, nothing happens. The branches that open a dialog set isAlarmShow
     * first, which keeps the guide, update-needed and awaiting-update prompts back and also the
     * time-zone dialog shown from the cached check.
     */
    private void checkAlarms() {
        try {
            if (getIntent() != null) {
                if (getIntent().getIntExtra("type", -1) != -1) {
                    // The values of the three receiver constants live in LeaveNowAlarmReceiver.
                    // Only the previous-day alarm uses the literal 4 here.
                    int openFrom = getIntent().getIntExtra("type", -1);
                    switch (openFrom) {
                        case LeaveNowAlarmReceiver.LEAVE_NOW:
                            // leave now
                            BookingDashboard currentBookingDashboardClickedOnVisit = BookingDashboard.getVisitForRunningLateAlarm(getIntent()
                                            .getIntExtra("booking_id", 0),
                                    getIntent().getIntExtra("visit_id", 0),
                                    getIntent().getIntExtra("is_base", 1));
                            isAlarmShow = true;
                            openLeaveNowDialog(currentBookingDashboardClickedOnVisit, false);
                            forceSync = true;
                            break;
                        case LeaveNowAlarmReceiver.RUNNING_LATE:
                            // running late
                            currentBookingDashboardClickedOnVisit = BookingDashboard.getVisitForRunningLateAlarm(getIntent()
                                            .getIntExtra("booking_id", 0),
                                    getIntent().getIntExtra("visit_id", 0),
                                    getIntent().getIntExtra("is_base", 1));
                            // Without a booking no dialog can be built, so the lock-screen alarm
                            // is stopped instead and isAlarmShow keeps its previous value.
                            if (currentBookingDashboardClickedOnVisit != null && currentBookingDashboardClickedOnVisit.getBooking() != null) {
                                isAlarmShow = true;
                                openRunningLateDialog(currentBookingDashboardClickedOnVisit, false);
                            } else {
                                NotificationUtils.stopLockScreen(true);
                            }
                            forceSync = true;
                            break;
                        case LeaveNowAlarmReceiver.NO_LONGER_ATTENDING:
                            //no longer attending
                            currentBookingDashboardClickedOnVisit = BookingDashboard.getVisitForRunningLateAlarm(getIntent()
                                            .getIntExtra("booking_id", 0),
                                    getIntent().getIntExtra("visit_id", 0),
                                    getIntent().getIntExtra("is_base", 1));
                            if (currentBookingDashboardClickedOnVisit != null && currentBookingDashboardClickedOnVisit.getBooking() != null) {
                                isAlarmShow = true;
                                openNoLongerAttendingDialog(currentBookingDashboardClickedOnVisit);
                            } else {
                                NotificationUtils.stopLockScreen(true);
                            }
                            forceSync = true;
                            break;
                        // The previous-day alarm sends its booking id under a different extra
                        // name. showReminderMe defaults to true when it is absent.
                        case 4:
                            // previous day alarm
                            isAlarmShow = true;
                            try {
                                // A missing extra gives 0 for both ids; the dialog receives them
                                // unchecked.
                                int bookingId = getIntent().getIntExtra("alarm_id_booking_id", 0);
                                int v_id = getIntent().getIntExtra("visit_id", 0);
                                boolean isDefaultAlarm = getIntent().getBooleanExtra("showReminderMe", true);

                                PreviousDayJobAlarmDialog previousDayJobAlarmDialog = PreviousDayJobAlarmDialog.newInstance(ContractorDashBoardNew.this, bookingId, isDefaultAlarm, v_id,
                                        false);
                                if (this instanceof ContractorDashBoardNew) {
                                    // A finishing activity skips the dialog; break leaves the
                                    // whole switch, even though isAlarmShow is already set.
                                    if (isFinishing())
                                        break;
                                }
                                previousDayJobAlarmDialog.show(getSupportFragmentManager(), "PreviousDayJobAlarmDialog");
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    /**
     * Runs on the worker thread that syncDataThenPrepareAlarms starts. It arms or cancels every
     * alarm type from the data just synced, and then, unless one of the three blocking flags is
     * set, queues updateNeeded on the main looper, because that method builds dialogs.
     */
    private void prepareAllAlarms() {
        // Called first. When it shows the accept or decline dialog, it sets isAlarmShow inside a
        // task posted to the main thread. That task runs before the updateNeeded task posted
        // below, so the update dialog's final check already sees the flag.
        forceAcceptAndDeclineServices();
        // A launch from the alarm screen does not re-arm the leave-now alarm, and a launch from
        // the previous-day alarm screen does not re-arm the previous-day alarm.
        if (!getIntent().getBooleanExtra("from_alarm_screen", false))
            prepareLeaveNowAlarms();
        if (!getIntent().getBooleanExtra("from_prev_alarm_screen", false))
            preparePreviousDayAlarm();
        prepareAcceptDeclineAlarm();
        prepareAwaitingUpdateBookingAlarm();
        prepareStartJobAlarm();
        prepareArrivedJobAlarm();
        prepareFinishJobAlarm();
        // Read on the worker thread, so a flag set by a task still waiting on the main thread is
        // not seen here. updateNeeded checks the same flags again just before it shows its dialog.
        if (!isAlarmShow && !isTimeZoneDialogShow && !isUpdateNeedDialogShow)
            new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateNeeded();
                }
            });


        Log.i("sssssssssssssssssssss", "prepareAllAlarms: ");

    }


    /**
     * Checks on a worker thread whether the user's profile is incomplete and, if so, opens the
     * user guide. It needs a connection, an authorised cached profile with completeness under 100,
     * and notFirstVisit false. A completeness of 80 opens the guide; 100, a null profile or being
     * offline does nothing.
     */
    public void checkLess100ProfileCompletness() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Reads the profile already cached in the singleton; no request is made here.
                    if (MainApplication.isConnected) {
                        ProfileResponse profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
                        if (profileResponse != null && profileResponse.getAuthrezed()
                                && profileResponse.getUserProfileObject().getProfileCompleteness() < 100) {

                            if (!notFirstVisit) {
                                Intent intent = new Intent(ContractorDashBoardNew.this, UserGuide.class);
                                startActivity(intent);
                            }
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
     * Shows the not-synced bar while GetDataByCount is running, and hides it on the first
     * broadcast carrying the downloading-bar action. onResume calls this every time, so the
     * earlier receiver is unregistered before a new one is added. When the service is not running
     * the bar is hidden at once.
     */
    private void showDownloadingBar() {
        try {

            if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                ll_data_not_synced.setVisibility(View.VISIBLE);
                IntentFilter intentFilter = new IntentFilter(getString(R.string.downloading_bar_receiver));
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // Drops the receiver from an earlier resume so that only one stays registered.
                if (downloadingBarBroadcastReceiver != null)
                    unregisterReceiver(downloadingBarBroadcastReceiver);
                // The receiver only hides the bar. It stays registered until the next call here or
                // onStop.
                downloadingBarBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (ll_data_not_synced != null)
                                ll_data_not_synced.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                registerReceiver(downloadingBarBroadcastReceiver, intentFilter);
            } else {
                ll_data_not_synced.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the checkbox in the time-zone dialog. Both dialog versions share it, and their
     * buttons store the never-ask preference when it is true.
     */
    private boolean isNeverAskMeChecked = false;
    /**
     * Defaults to true, so the return panel shows when no login user is loaded to say otherwise.
     */
    private boolean isShowFieldworkerShare = true;
    /**
     * Each flag marks one kind of dashboard dialog as currently shown. The update-needed flag is
     * cleared by the listeners once the user acts on that dialog.
     * Set to true just before the time-zone dialog is shown.
     */
    private boolean isTimeZoneDialogShow = false;
    /**
     * Set to true just before the update-needed dialog is shown. Its buttons, its success
     * callbacks, the cancel listener and the build failure path set it back to false, and while it
     * is true updateNeeded shows nothing new.
     */
    private boolean isUpdateNeedDialogShow = false;
    /**
     * This flag and the two dialog flags above it gate the update-needed prompt in
     * prepareAllAlarms.
     * While true, the awaiting-update dialog is not shown.
     */
    private boolean isAlarmShow = false;
    /**
     * True while the awaiting-update dialog is showing. That dialog cannot be cancelled, so only
     * its update button clears the flag. updateNeeded does not call that dialog again while the
     * flag is set.
     */
    private boolean isShowAwaitingUpdateDialog = false;

    /**
     * Makes the next daily sync check run even if today's pass has already happened. It is cleared
     * as soon as that pass starts.
     * Set by alarm types 1 to 3 in checkAlarms. Type 4 leaves it unchanged.
     */
    private boolean forceSync = false;

    /**
     * The marker whose info window is open. onMarkerClick closes it before another opens, and
     * clears it when the same marker is clicked twice.
     */
    Marker lastOpenned = null;


    /**
     * -1 means no page has been selected for the current list.
     * While this is -1, fromDashboard's pager-list get(-1) throws. The inner catch then
     * skips restoring a selected booking.
     */
    private int lastPagerIndex = -1;

    /**
     * Markers are keyed by position, so two markers at the same LatLng share one entry and the
     * later one replaces the earlier.
     * Markers are keyed by exact coordinates, so two addresses at the same point share one marker.
     * Keep it in step with the map: onMapReady clears the map and fromDashboard clears this map.
     */
    private Map<LatLng, Marker> mapMarkers = new HashMap<>();

    /**
     * super.onStop runs first. The receiver is dropped so it does not outlive the visible screen,
     * and nulling the field stops showDownloadingBar from unregistering it a second time.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Null when the data service was not running at the last resume, in which case nothing
            // was registered.
            if (downloadingBarBroadcastReceiver != null) {
                unregisterReceiver(downloadingBarBroadcastReceiver);
                downloadingBarBroadcastReceiver = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used after a sync or a dialog action. It queues updateNeeded on the main looper unless an
     * alarm, time-zone or update-needed dialog is flagged, then runs onResume directly to refresh
     * the badges, the label, the date and the map.
     */
    private void onResumeWithUpdateNeedDialog() {
        Log.i("mmmmmmmmmmmmmmmm", "onResumeWithUpdateNeedDialog: ");
        if (!isAlarmShow) {
            if (!isTimeZoneDialogShow) {
                if (!isUpdateNeedDialogShow) {
                    // Queued rather than called, so updateNeeded runs after the onResume pass
                    // below has finished, against the refreshed data.
                    new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateNeeded();
                        }
                    });
                }
            }
        }
        // A direct call, not a lifecycle resume: it re-registers sLastActivity and reloads the
        // selected date.
        onResume();
    }

    /**
     * Each resume makes this activity sLastActivity again, refreshes the badges and the last-sync
     * label, re-selects the saved day (which reloads its bookings and map), re-arms the
     * downloading bar and can force the contract prompt.
     */
    @Override
    protected void onResume() {
        try {
            Log.i("mmmmmmmmmmmmmmmm", "onResume: ");
            super.onResume();

            // The worker threads this screen starts post through this field, so it must point at
            // this instance whenever the dashboard is visible.
            MainApplication.sLastActivity = ContractorDashBoardNew.this;

            toolbarBottom.setSelectedItem();
            mMapView.onResume();
            // In its own try block, so a map failure does not skip the data refresh below.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            // Refreshes the badges and the date before the downloading bar and the grey icon
            // below; the markers themselves are drawn later, on a worker thread.
            changeLastUpdateTime();
            setBadgeViewForBottomToolBar();
            refreshSelectedDate();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Called on every resume, because onStop dropped the receiver.
        showDownloadingBar();

        try {
            // Built here, where the resources and the map are ready. notSelectedMarker builds it
            // as well if it is still null.
            markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mode 0 is MODE_PRIVATE. Once three days have passed since the change, every resume shows
        // the contract prompt again, and that dialog then hides its Not now button.
        boolean isNeedToPassContractorAgreement = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", 0).getBoolean("is_contractor_agreement_changed", false);
        if (isNeedToPassContractorAgreement && isPassThreeDayForLastAgreementChanged()) {
            signupNewContractorAgreement();
        }
    }

    /**
     * Wires the four bottom tabs to their screens with a fade transition; the messages tab also
     * needs a connection. The null checks allow layouts without some of the tabs. The badges are
     * attached to the tab icons here, so this must run before setBadgeViewForBottomToolBar, which
     * onResume calls later.
     */
    private void setBottomToolBar() {
        LinearLayout llBooking = findViewById(R.id.ll_booking);
        TextView taBooking = findViewById(R.id.ta_booking);

        LinearLayout llMessages = findViewById(R.id.ll_messages);
        TextCustomeAwesome taMessages = findViewById(R.id.ta_messages);

        LinearLayout llCalendar = findViewById(R.id.ll_calendar);

        LinearLayout llNotification = findViewById(R.id.ll_notification);
        TextAwesome taNotification = findViewById(R.id.ta_notification);

        // The messages screen only opens online; offline it shows the no-connection message.
        if (llMessages != null)

            llMessages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        Intent i = new Intent(ContractorDashBoardNew.this, BottomBarMessagesActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

        if (llCalendar != null)
            llCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ContractorDashBoardNew.this, CalendarActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

        if (llNotification != null)
            llNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ContractorDashBoardNew.this, NotificationActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

        if (llBooking != null)
            llBooking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ContractorDashBoardNew.this, BottomBarBookingActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

        // Built with the application context. Attaching a badge to a target view is done once
        // here; later code only shows or hides it.
        this.notificationBadgeView = new BadgeView(getApplicationContext(), taNotification);
        this.messagesBadgeView = new BadgeView(getApplicationContext(), taMessages);
        this.bookingBadgeView = new BadgeView(getApplicationContext(), taBooking);

    }

    /**
     * Reads the count of unseen notifications, shows it on the launcher icon and on the
     * notification badge, and hides both when the count is zero. It then starts the messages count
     * on a worker thread and refreshes the bottom bar's bookings count.
     */
    private void setBadgeViewForBottomToolBar() {

        try {
            // Read synchronously on the calling thread, which is the UI thread from onResume.
            int notificationUnSeenCount = AllNotification.getUnSeenNotifications();

            String count = notificationUnSeenCount + "";
            // add into application icon
            if (notificationUnSeenCount > 0) {
                // ShortcutBadger puts the number on the launcher icon where the launcher supports
                // it. A failure there also skips the badge update inside the same try block.
                try {
                    ShortcutBadger.applyCount(ContractorDashBoardNew.this, notificationUnSeenCount);

                    // Checks the view's activated state. Both branches set the text; the other
                    // branch also places, sizes and shows the badge.
                    if (notificationBadgeView.isActivated())
                        notificationBadgeView.setText(count);
                    else {
                        notificationBadgeView.setText(count);
                        this.notificationBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                        this.notificationBadgeView.setTextSize(9f);
                        this.notificationBadgeView.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ShortcutBadger.removeCount(ContractorDashBoardNew.this);

                    if (notificationBadgeView != null)
                        this.notificationBadgeView.hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs on its own thread and delivers its count through onPostMessagesBadge.
            setMessagesBadgeView();

            // A null bottom bar simply skips the bookings count.
            if (toolbarBottom != null)
                toolbarBottom.setBookingsCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from setMessagesBadgeView's worker thread. It moves to the UI thread through
     * sLastActivity and drops the update when that field is null. A positive count shows the
     * number, for example 3 shows "3"; zero or less hides the badge.
     */
    public void onPostMessagesBadge(final int unReportedMessagesCount) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String count = unReportedMessagesCount + "";
                        // The value is formatted before the branch, so both branches show the same
                        // text.
                        if (unReportedMessagesCount > 0) {

                            if (messagesBadgeView.isActivated()) {
                                messagesBadgeView.setText(count);

                            } else {
                                messagesBadgeView.setText(count);
                                messagesBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
                                messagesBadgeView.setTextSize(9f);
                                messagesBadgeView.show();
                                messagesBadgeView.invalidate();
                            }


                        } else {
                            if (messagesBadgeView != null)
                                messagesBadgeView.hide();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Counts unreported messages off the main thread. When the plain count is 0 it asks again with
     * getCount(0), and the second value is the one shown. Any exception leaves the badge as it
     * was.
     */
    public void setMessagesBadgeView() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int unReportedMessagesCount = 0;
                try {
                    // Both counts come from the Utils.Messages singleton; this class only reads
                    // them.
                    unReportedMessagesCount = Utils.Messages.INSTANCE.getCount();
                    if (unReportedMessagesCount == 0) {
                        unReportedMessagesCount = Utils.Messages.INSTANCE.getCount(0);
                    }
                    onPostMessagesBadge(unReportedMessagesCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the search screen when the search view is clicked; clicks from any other view id are
     * ignored.
     */
    private class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View i) {
            if (i.getId() == R.id.txtSearchActivity) {

                startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
            }
        }
    }

    /**
     * Makes the custom toolbar the action bar, so onCreateOptionsMenu inflates into it. It also
     * keeps the sync label for changeLastUpdateTime and wires the menu button to the home screen
     * with a slide transition. Missing views are skipped and any failure is only logged.
     */
    private void setCustomActionBar() {
        try {
            // Must come before the options menu is built, or the menu would have no action bar to
            // go into.
            setSupportActionBar(my_toolbar);

                /* menu navigation_action_bar */
            LinearLayout llMenuButton = findViewById(R.id.menuButton);
            // Stored for changeLastUpdateTime, which may run before or after this call.
            this.syncTime = findViewById(R.id.sync_time);

            if (llMenuButton != null) {
                llMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ContractorDashBoardNew.this, HomesActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                });
            }

            // Search from dashboard
            TextView search = findViewById(R.id.txtSearchActivity);
            ActionBarListener listener = new ActionBarListener();
            if (search != null)
                search.setOnClickListener(listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One worker thread that, when online, first uploads edited bookings through
     * HelloActivity.saveUpdatedBooking, then prepares every alarm, runs the daily refresh check
     * and updates the last-update label. The alarm helpers therefore read the database after that
     * upload step has run.
     */
    private void syncDataThenPrepareAlarms() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        // Skipped offline; the alarms below are still prepared from the local
                        // data.
                        HelloActivity.saveUpdatedBooking();
                    }

                    // Still on the worker thread; the alarm helpers post their own UI work.
                    prepareAllAlarms();
                    autoSyncAfter24Hours();
                    changeLastUpdateTime();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Refreshes the selected day at most once per calendar day, or at once when forceSync is set.
     * The stored stamp is local midnight, so any call on a new day differs from it. For example, a
     * stamp for yesterday's midnight differs from today's, so today's midnight is stored and the
     * day reloaded. Offline, nothing happens and nothing is stamped.
     */
    private void autoSyncAfter24Hours() {
        if (MainApplication.isConnected) {
            SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);

            // 0 when nothing has been stored yet, which never equals a midnight, so the first run
            // always refreshes.
            long syncedDate = preferences.getLong("syncedDate", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // A forced run refreshes even when today is already stamped.
            if (syncedDate != calendar.getTimeInMillis() || forceSync) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Stamped before the refresh, so a second call on the same day skips
                            // this block. forceSync is cleared at the same moment.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("syncedDate", calendar.getTimeInMillis());
                            editor.apply();
                            forceSync = false;
                            // Refreshes only when sLastActivity is still a dashboard.
                            // refreshSelectedDate itself belongs to this instance and acts on this
                            // instance's calendar, whichever activity the field holds.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                                refreshSelectedDate();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The pull-to-refresh worker. It runs a full sync with Utils.getSyncData, then on the UI
     * thread reruns the resume path with the update check if the dashboard is still on top, and
     * stops the spinner in both the success and the failure path. A failure also shows the
     * server-error message.
     */
    public void updatedData() {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Blocks this worker until the sync returns; the UI thread stays free.
                    Utils.getSyncData();

                    // Skipped when no activity is registered; the spinner is still stopped below.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                    onResumeWithUpdateNeedDialog();
                                }
                            }
                        });
                    }

                    // Posts its own UI task, so it can be called from this worker thread.
                    dismissPullToRefresh();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MsgWrapper.MsgWrongFromServer();

                    dismissPullToRefresh();
                }
            }
        }).start();


    }

    /**
     * Writes the last-update label on the UI thread through sLastActivity, so worker threads such
     * as the one in syncDataThenPrepareAlarms may call it. If building the text throws, the
     * failure is recorded and the label is emptied.
     */
    public void changeLastUpdateTime() {

        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        syncTime.setText(getString(R.string.last_update) + Utils.changeLastUpdateTime());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        syncTime.setText("");
                    }
                }
            });

        }
    }

    /**
     * Loads one day's bookings and rebuilds everything that depends on them: the count and total,
     * the pager, the distance estimate and the map. A day with bookings keeps the earlier pager
     * position where it fits; a day without any resets it and shows an inert map. The count and
     * total shown are read from Utils.BookingCount and Utils.totalCost straight after the query.
     */
    public void selectedDateFromDatabase(Calendar cal) {
        try {
            Log.i("mmmmmmmmmmmmmmmm", "selectedDateFromDatabase: ");
            // The same list object is kept and refilled. fromDashboard and getEstimateDistance
            // work on copies, so worker threads do not iterate it while it changes.
            bookingDashboardsList.clear();
            // The final arguments pass the billing and share flags, so the query knows which
            // amounts to include for the total.
            bookingDashboardsList.addAll(BookingDashboard.getBookingDashboardByDate(MainApplication.getLoginUser(), cal.getTime(), true, isShowBillingInfo, isShowFieldworkerShare, false));

            // Shown as read, whether or not the list below turns out empty.
            tvBookingsCount.setText(String.valueOf(Utils.BookingCount));

            // The return panel appears when either the billing info or the fieldworker share may
            // be shown, for example billing off and share on still shows it.
            if (isShowBillingInfo || isShowFieldworkerShare) {
                ll_returns.setVisibility(View.VISIBLE);
                tvTotalCostRevenue.setText(Utils.setCurrency() + Utils.precision.format(Utils.totalCost));
            } else {
                ll_returns.setVisibility(View.GONE);
            }

            // The non-empty path rebuilds the pager and redraws the map; the else branch below
            // shows the empty state.
            if (!bookingDashboardsList.isEmpty()) {
                vpBookingList.setVisibility(View.VISIBLE);
                // Given a copy, because a later date pick clears the field list while the distance
                // worker may still be iterating.
                getEstimateDistance(new ArrayList<>(bookingDashboardsList));

                // The pager shows the list without duplicates, while the markers and the distance
                // use the full list. Positions from the pager refer to pagerBookingDashboardsList.
                ArrayList<BookingDashboard> bookingList = new ArrayList<>(Utils.removeDuplicationsItems(bookingDashboardsList));
                pagerBookingDashboardsList = bookingList;
                // A new adapter every time, built around the new list and the pager.
                pagerAdapter = new BookingDashBoardNewPagerAdapter(this, vpBookingList, bookingList);
                vpBookingList.setAdapter(pagerAdapter);

                vpBookingList.setClipToPadding(false);
                // Keeps three cards on each side built, so swiping between nearby cards does not
                // rebuild them.
                vpBookingList.setOffscreenPageLimit(3);

                int pageMargin;
                // A negative page margin of 64dp minus 5dp, 59dp, lets the neighbouring cards show
                // at the edges. At density 2.0 that is 128 − 10 = 118 px, set as −118. The size
                // test uses the full list, so a day with a single row keeps the default margin.
                if (bookingDashboardsList.size() > 1) {
                    pageMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics())) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    vpBookingList.setPageMargin(-pageMargin);
                }

                // Keeps the card the user was on when the day is reloaded, falling back to the
                // first card when the new list is shorter. For example, index 3 with two bookings
                // becomes 0, and -1 after an empty day becomes 0.
                if (lastPagerIndex == -1) {
                    lastPagerIndex = 0;
                } else {
                    if (bookingList.size() - 1 < lastPagerIndex) {
                        lastPagerIndex = 0;
                    }
                }

                // Set before the page listener below is added, so this selection does not reach
                // onPageSelected. fromDashboard highlights lastPagerIndex itself once the map is
                // ready.
                vpBookingList.setCurrentItem(lastPagerIndex);

                llNoBookings.setVisibility(View.GONE);
                // Without Play services the map panel is hidden instead of being set up.
                if (Utils.checkPlayServices()) {
                    iniMap();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                // Page changes drive the map. The index is stored for later reloads, a virtual
                // booking moves the camera to the user's saved location at zoom 6, and any other
                // booking recolours the markers through showMarkers.
                vpBookingList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int index) {
                        try {

                            lastPagerIndex = index;
                            // Emptiness is checked on the full list, but the card is taken from
                            // the pager's list at the page index.
                            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                                selectedBookingDashboard = pagerBookingDashboardsList.get(index);

                                BookingDashboard bookingDashboard = pagerBookingDashboardsList.get(index);
                                // A virtual booking has no address markers, so the camera goes to
                                // the user instead of to a job.
                                if (bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainApplication.getLoginUser() != null) {
                                                setAnimateMapCamera(new LatLng(MainApplication.getLoginUser().getLat(),
                                                        MainApplication.getLoginUser().getLon()), 6);
                                            }
                                        }
                                    });
                                } else {
                                    showMarkers(bookingDashboard);
                                }
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int position) {
                        // Pull-to-refresh is allowed only while the pager is idle, so a sideways
                        // swipe between cards cannot start a refresh.
                        enableDisableSwipeRefresh(position == ViewPager.SCROLL_STATE_IDLE);
                    }
                });
            } else {
                // Reset, so the next day with bookings opens on its first card.
                lastPagerIndex = -1;
                if (pagerAdapter != null) {
                    // Tells the old adapter to refresh; the pager itself is hidden below.
                    pagerAdapter.notifyDataSetChanged();
                }

                // Set directly to zero here, because there are no bookings to sum on a worker
                // thread.
                txtEstDistance.setText(Utils.precision2.format(0L) + Utils.getDistanceUnit());
                txtEstDistance.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                vpBookingList.setVisibility(View.GONE);
                // The inert map, centred on the user, replaces the markers of the previous day.
                if (Utils.checkPlayServices()) {
                    iniMapEmpty();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }
                llNoBookings.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Resumes the map view, initialises the Maps SDK and asks for the map with this activity as
     * callback, which leads to onMapReady and fromDashboard drawing the current list. Every load
     * of a day with bookings calls it, so the markers are rebuilt each time.
     */
    private void iniMap() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Outside the try block, so it runs even when the resume or the initialisation failed.
        mMapView.getMapAsync(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes are the overlay permission screen, the start-job screen (after which the update
        // check runs again) and the finish-job screen (only when it returned RESULT_OK).
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // canDrawOverlays exists from API 23 on. Once the permission is granted, the leave-now
            // alarm that was skipped for lack of it can be armed.
            if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this)) {
                prepareLeaveNowAlarms();
            }
        } else if (requestCode == REQUEST_START_JOB) {
            onResumeWithUpdateNeedDialog();
        } else if (requestCode == REQUEST_FINISH_JOB && resultCode == RESULT_OK) {
            // Reads the booking back from the database by the id the finish screen returned; -1
            // when the extra is absent.
            final Booking booking = Booking.getByID(data.getIntExtra("booking_id", -1));
            // Completed bookings offer payment collection, when billing is shown, only if the
            // booking has invoices and its merged invoice id is 0. In progress with no future
            // visit offers the next-visit dialog instead.
            if (isShowBillingInfo && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                if (booking.getInvoices() != null && booking.getInvoices().getMerged_invoice_id() == 0) {
                    // Posted to the pager, so the dialog is shown after the result has been
                    // delivered and the activity has resumed.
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
                // Only non-subworkers are asked to schedule the next visit. The dialog receives
                // the booking as read above.
                vpBookingList.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A subworker sees no dialog; the flow ends there.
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

    /**
     * Runs for the bookings map, to which iniMap passes this activity. It clears old markers and
     * overlays, sets the UI controls, makes map taps toggle full-map mode, loads the standard
     * style and then lets fromDashboard draw the markers.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        googleMap.clear();
        this.googleMap = googleMap;
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        // Zoom gestures start off. showMarkers and fromDashboard turn them on only for a selected
        // booking whose address rules allow it.
        googleMap.getUiSettings().setZoomGesturesEnabled(false);

        if (mMapView != null) {
            // Set again because the map view may be new since afterViews; any touch still turns
            // pull-to-refresh off.
            mMapView.setOnMovedListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    enableDisableSwipeRefresh(false);

                    return false;
                }
            });
        }

        // Replaces the empty click listener that iniMapEmpty sets, so taps on this map toggle
        // full-map mode again.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // The close control is visible only in full-map mode, so a tap there leaves that
                // mode; any other tap enters it.
                if (ll_close_map_view.getVisibility() == View.VISIBLE) {
                    showToolBar();
                } else {
                    hideToolBar();
                }

            }
        });


        try {
            // A style file that fails to parse or cannot be found is only logged; the map keeps
            // its default look.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(ContractorDashBoardNew.this, R.raw.style_standard_map));
            if (!success) {
                Log.e("", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("", "Can't find style. Error: ", e);
        }

        // Runs after clear, so the drawing starts from an empty map.
        fromDashboard(googleMap);
    }

    /**
     * Frames all of one booking's addresses with the camera, gives their markers the booking's own
     * icon and enters full-map mode. A bounding box whose diagonal is under 200 m is shown at zoom
     * 9 around its centre, for example a single address, whose diagonal is 0 m. A wider box is
     * fitted with 100dp of padding.
     */
    private void getJobLocationWithBounds(BookingDashboard bookingDashboard) {
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLngBounds bounds = null;

            // A null row, or one without addresses, does nothing: no camera move and no full-map
            // mode.
            if (bookingDashboard != null) {
                Booking booking = bookingDashboard.getBooking();
                if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());

                    for (int i = 0; i < bookingAddresses.size(); i++) {

                        LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());

                        builder.include(bookingLocation);

                        // Rebuilt after each address; only the value after the last one is used.
                        bounds = builder.build();

                        // Markers are found by exact coordinates, so an address drawn under
                        // another booking's marker at the same point recolours that marker.
                        Marker marker = mapMarkers.get(bookingLocation);

                        if (marker != null) {
                            marker.setIcon(bookingDashboard.getMarkIcon());
                        }

                    }


                    if (bounds != null) {{
                            try {

                                // The diagonal test keeps a single point or a tiny box from being
                                // fitted as bounds; such boxes get a fixed zoom instead.
                                if (areBoundsTooSmall(bounds, 200)) {
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 9.0f));
                                } else
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, Utils.dp2pxInt(100)));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        // Runs after the camera move, even when that move threw and was caught.
                        hideToolBar();
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the refresh spinner on the UI thread, so worker threads such as the one in updatedData
     * may call it.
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
     * Moves to a point at the given zoom with a 1 ms animation and no callback, so it lands there
     * at once. It goes through the UI thread because selectedMarker calls it from fromDashboard's
     * worker thread.
     */
    public void setAnimateMapCamera(final LatLng bookingLocation, final int zoom) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Throws while googleMap is still null; the exception is printed and the
                        // camera stays where it is.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bookingLocation, zoom), 1, null);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Recolours the markers for a selected card. Each row that matches the selection on either the
     * dashboard id or the booking id gets the booking's icon and moves the camera; every other row
     * turns grey. Several visits of the same booking therefore all light up. Zoom gestures are on
     * only when addressRules allows the selected booking.
     */
    private void showMarkers(BookingDashboard selectedbookingDashboard) {
        try {

            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                for (int i = 0; i < bookingDashboardsList.size(); i++) {
                    BookingDashboard bookingDashboard = bookingDashboardsList.get(i);
                    // A row counts as another booking only when both ids differ; sharing either id
                    // counts as the selection.
                    if (bookingDashboard.get_id() != selectedbookingDashboard.get_id() && bookingDashboard.getBooking_id() != selectedbookingDashboard.getBooking_id()) {
                        notSelectedMarker(bookingDashboard);
                    } else {
                        selectedMarker(selectedbookingDashboard);
                    }
                }
            }


            // Street-level zoom is only allowed where the address rules let the full address show.
            if (selectedbookingDashboard.getBooking() != null && Utils.addressRules(selectedbookingDashboard.getBooking()))
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            else
                googleMap.getUiSettings().setZoomGesturesEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Greys every marker at one booking's addresses. Each lookup is posted to the UI thread
     * because marker calls must run there and the caller may be a worker thread. The grey icon is
     * made on first use if onResume has not made it yet.
     */
    private void notSelectedMarker(BookingDashboard bookingDashboard) {
        try {
            Booking booking = bookingDashboard.getBooking();
            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                for (int i = 0; i < bookingAddresses.size(); i++) {
                    final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());
                    // Skipped when no activity is registered; the markers then keep their current
                    // colour.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Marker marker = mapMarkers.get(bookingLocation);
                                    // Built here as well, so a call that comes before onResume
                                    // still has a grey icon.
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
     * Gives a booking's markers its own icon and moves the camera to its first address at zoom 9.
     * Called from a worker thread, the icon changes and the camera move are queued in that order;
     * called on the UI thread they run at once in the same order.
     */
    private void selectedMarker(final BookingDashboard bookingDashboard) {
        try {
            if (bookingDashboard != null) {
                Booking booking = bookingDashboard.getBooking();
                if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                    ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                    for (int i = 0; i < bookingAddresses.size(); i++) {
                        final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());
                        // The icon change is dropped when no activity is registered; the camera
                        // move below checks the same field.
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

                    // Always the first address, even when the booking has several.
                    setAnimateMapCamera(new LatLng(bookingAddresses.get(0).getLat(), bookingAddresses.get(0).getLon()), 9);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the southwest-to-northeast diagonal in metres with Location.distanceBetween. Two
     * addresses 150 m apart give 150 < 200, so the box counts as too small.
     */
    private boolean areBoundsTooSmall(LatLngBounds bounds, int minDistanceInMeter) {
        float[] result = new float[1];
        // Writes the distance into result[0]; the bearings are not asked for, so one slot is
        // enough.
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < minDistanceInMeter;
    }

    /**
     * Smooth-scrolls the pager to a card; the page listener then recolours the markers and moves
     * the camera.
     */
    public void onMarkerClick(int position) {
        vpBookingList.setCurrentItem(position, true);
    }

    /**
     * Draws the current day's markers and restores the highlighted card. The list, the pager list
     * and lastPagerIndex are captured on the UI thread before the worker starts, so a date change
     * during drawing does not alter this pass. Each marker is added through a task posted via
     * sLastActivity, and the highlight of the selected card is queued after all of them.
     */
    private void fromDashboard(final GoogleMap googleMap) {
        googleMap.getUiSettings().setScrollGesturesEnabled(true);

        // While the camera moves, pull-to-refresh is off; idle or cancelled movement turns it back
        // on.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                enableDisableSwipeRefresh(false);
            }
        });
        // Re-enables pull-to-refresh after a pan, after a fling and after camera moves made from
        // code.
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

        // Emptied because onMapReady has just cleared the map, which leaves the old Marker objects
        // without anything on screen.
        mapMarkers.clear();
        // Copied, so the worker iterates a list that a later date pick cannot clear.
        final List<BookingDashboard> drawList = new ArrayList<>(bookingDashboardsList);
        final List<BookingDashboard> pagerList = pagerBookingDashboardsList;
        final int selectedIndex = lastPagerIndex;

        // The work runs on a worker thread because building titles and reading addresses may be
        // slow; marker calls themselves are posted to the UI thread.
        Thread drawMap = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    for (BookingDashboard bookingDashboard : drawList) {

                        final Booking booking = bookingDashboard.getBooking();

                        // A virtual booking gets no markers; the camera goes to the user's saved
                        // location at zoom 6 instead.
                        if (booking.getBusiness_type() == Booking.BusinessType.virtual) {
                            // Posted to this activity directly; setAnimateMapCamera then posts the
                            // camera move once more through sLastActivity.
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
                                            // Makes this dashboard the click listener, once for
                                            // each non-virtual booking; each time it is the same
                                            // listener.
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew)
                                                googleMap.setOnMarkerClickListener((ContractorDashBoardNew) MainApplication.sLastActivity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // Bookings without addresses add no markers but still count for the
                            // click listener above.
                            if (booking != null && booking.getAddresses() != null && !booking.getAddresses().isEmpty()) {
                                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(booking.getAddresses());
                                for (int i = 0; i < bookingAddresses.size(); i++) {

                                    final LatLng bookingLocation = new LatLng(bookingAddresses.get(i).getLat(), bookingAddresses.get(i).getLon());

                                    final MarkerOptions bookingMark = new MarkerOptions();
                                    // The title comes from setAddress, so it follows the address
                                    // rules. The snippet is the app name, and every marker starts
                                    // grey.
                                    bookingMark.title(setAddress(bookingAddresses.get(i), booking));
                                    bookingMark.snippet(getString(R.string.app_name));
                                    bookingMark.position(bookingLocation);
                                    // Null when onResume has not built the grey icon yet.
                                    bookingMark.icon(markIconGray);

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    // Only the first address at a given exact point
                                                    // creates a marker. A later booking at the same
                                                    // point reuses it, so that marker keeps the first
                                                    // booking's title.
                                                    Marker marker = mapMarkers.get(bookingLocation);
                                                    if (marker == null) {
                                                        marker = googleMap.addMarker(bookingMark);
                                                        mapMarkers.put(bookingLocation, marker);
                                                    }

                                                    // Set again for every marker; each time a new
                                                    // adapter of the same type replaces the previous
                                                    // one.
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
                        // Queued after every marker add, so the markers exist by the time
                        // selectedMarker's UI tasks run.
                        final BookingDashboard bookingDashboard = pagerList.get(selectedIndex);
                        if (bookingDashboard.getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                            selectedMarker(bookingDashboard);
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // Matches showMarkers: zoom gestures follow the
                                            // address rules of the restored card.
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
        // The method returns at once; drawing finishes on the worker and on the UI tasks it posts.
        drawMap.start();
    }

    /**
     * Maps a tapped marker back to a pager card by exact equality between its position and each
     * booking's addresses, then scrolls to it. When several bookings share the point, each match
     * scrolls in turn and the last one wins. It then handles the info windows, and returning false
     * keeps the map's own marker handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Searches the pager's list, so the index handed on below is a valid page.
        for (int i = 0; i < pagerBookingDashboardsList.size(); i++) {
            BookingDashboard bookingDashboard = pagerBookingDashboardsList.get(i);
            if (bookingDashboard.getBooking() != null && bookingDashboard.getBooking().getAddresses() != null && !bookingDashboard.getBooking().getAddresses().isEmpty()) {
                ArrayList<BookingAddress> bookingAddresses = new ArrayList<BookingAddress>(bookingDashboard.getBooking().getAddresses());
                for (int j = 0; j < bookingAddresses.size(); j++) {
                    LatLng markerLatLng = marker.getPosition();
                    // Exact double comparison works because each marker was placed at the very
                    // coordinates read from these addresses.
                    if (bookingAddresses.get(j).getLat() == markerLatLng.latitude && bookingAddresses.get(j).getLon() == markerLatLng.longitude) {
                        // Only the inner loop stops here; the outer loop goes on to later
                        // bookings.
                        onMarkerClick(i);
                        break;
                    }
                }
            }
        }

        // A clicked marker first closes whatever window was open.
        if (lastOpenned != null) {
            // Close the currently opened info window
            lastOpenned.hideInfoWindow();

            // Clicking the open marker again only clears the record of it.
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

        // false leaves the map's default marker handling in place after the work above.
        return false;
    }

    /**
     * Pans to a point at the current zoom with the default animation time, posted through
     * sLastActivity like the zoom variant.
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
     * Callback from the next-visit dialog. An edit saves the visit and, for the base visit, copies
     * its dates onto the booking. A new visit is saved and gets a new dashboard row. In both cases
     * the booking is marked synced when online and unsynced when offline, saved through
     * updateStartJob, and the selected day reloaded.
     */
    @Override
    public void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking,
            boolean isEdit) {
        // isEdit tells an edited visit, whose dashboard row already exists, from a new one, which
        // needs a row.
        if (isEdit) {
            // Both branches save the visit; only the base visit also changes the booking's start
            // and end.
            if (!bookingMultipleDays.is_base()) {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
            } else {
                BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

                booking.setBooking_start(bookingMultipleDays.getDateStart());
                booking.setBooking_end(bookingMultipleDays.getDateEnd());
            }
            // Update Status
            if (!MainApplication.isConnected) {
                // Offline the booking is marked unsynced; online it is marked synced.
                booking.setSyncStatus(false);
            } else {
                booking.setSyncStatus(true);
            }
            // Saves the booking with the dates and sync flag set above.
            booking.updateStartJob();

            // update date on dashboard list as well
            BookingDashboard bookingDashboard =
                    BookingDashboard.getBookingDashboardByBookingIdAndVisitId(booking.getId(), bookingMultipleDays.getId());
            // No row for this booking and visit means the dashboard copy is left as it is.
            if (bookingDashboard != null) {
                bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
                bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
                booking.saveDashboardDate(bookingDashboard);
            }
        } else {
            // A new visit is saved before its dashboard row is built below.
            BookingMultipleDays.createOrupdateDate(bookingMultipleDays);

            // Sync data next Visit
            if (!MainApplication.isConnected) {
                booking.setSyncStatus(false);
            } else {
                booking.setSyncStatus(true);
            }
            booking.updateStartJob();

            // The visit count is 2 plus the number of stored extra visits; a booking with 3
            // entries in getBookingMultipleDays gets 5.
            int countVisit = 2;
            if (booking.getBookingMultipleDays() != null) {
                countVisit += booking.getBookingMultipleDays().size();
            }
            // The new row copies the visit's dates, contractor, status and the visit itself, so
            // the reloaded day can show it.
            BookingDashboard bookingDashboard = new BookingDashboard();
            bookingDashboard.setBooking(booking);
            bookingDashboard.setEnd_date(bookingMultipleDays.getDateEnd());
            bookingDashboard.setStart_date(bookingMultipleDays.getDateStart());
            bookingDashboard.setCountVisit(countVisit);
            bookingDashboard.setContractor_id(bookingMultipleDays.getContractor_id());
            // The subworker id is only set when the logged-in user is a subworker.
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                bookingDashboard.setSubworker_id(bookingMultipleDays.getSubworker_id());
            }
            bookingDashboard.setVisit_status(bookingMultipleDays.getVisit_status());
            bookingDashboard.setBookingMultipleDays(bookingMultipleDays);
            booking.saveDashboardDate(bookingDashboard);
        }


        // Reloads the selected day so the changed or added visit shows on the cards and the map.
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
        switch (requestCode) {
            // All requested permissions granted reruns the data service, the sync and alarm set-up
            // and the tracking check. A denial with never-ask chosen points the user to the
            // settings; a plain denial does nothing.
            case 55://general permission request
                if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {//all permissions granted
                    GetDataByCount.runService(this);
                    syncDataThenPrepareAlarms();
                    shouldRunTrackingServiceNew();
                } else {//permission denied, check is it never ask again, if true show a message box to go to setting
                    // Only a permanent denial leads to the settings dialog, because a plain denial
                    // may still be asked again.
                    if (CheckAndRequestPermission.isNeverAskSelected(permissions, ContractorDashBoardNew.this)) {
                        CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this,
                                                                                            getString(R.string.msgWrapper_grant_notifcations_only_access_click_on_setting));

                    }
                }
                break;
            // Reopens the leave-now dialog for currentBookingDashboard once location is granted.
            // Visits added offline get the offline snackbar whatever the answer.
            case 333://location permission for leave now
                try {
                    if (currentBookingDashboard != null
                            && currentBookingDashboard.getBookingMultipleDays() != null && currentBookingDashboard.getBooking() != null) {

                        // The offline check comes before the permission result, so an offline
                        // visit never opens the dialog from here.
                        if (!currentBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {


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

            // There is no null check here; openRunningLateDialog itself ignores a null row or one
            // without a visit booking.
            case 444://location permission for running late
                try {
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows the spinner, then sums each booking's distance on a worker thread and passes the total
     * to setDistance. A booking uses its stored distance when the user's location is 0,0, when the
     * booking's location is 0,0, or when the stored distance is already positive. Otherwise,
     * online, it asks for the driving route from the user to the booking and keeps the first leg's
     * distance. Offline it adds the stored value.
     */
    public void getEstimateDistance(List<BookingDashboard> bookingDashboardList) {
        // The text is hidden until setDistance writes the new total, so the old total does not
        // show during the estimate.
        txtEstDistance.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // One request per booking can take a while, so the loop stays off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                double totalDistance = 0;
                try {
                    for (int i = 0; i < bookingDashboardList.size(); i++) {
                        BookingDashboard bookingDashboard = bookingDashboardList.get(i);
                        // The user's location of exactly 0,0 counts as unknown, so no route can be
                        // asked for.
                        if (MainApplication.getLoginUser() != null
                                && MainApplication.getLoginUser().getLat() == 0
                                && MainApplication.getLoginUser().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getLat() == 0 && bookingDashboard.getBooking().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getBooking_distance() > 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else {
                            // Online only; offline the stored value, possibly 0, is added.
                            if (MainApplication.isConnected) {
                                LocationResponse locationResponse = null;

                                if (MainApplication.getLoginUser() != null) {
                                    // Driving mode. With no login user the response stays null and
                                    // the booking adds nothing.
                                    locationResponse =
                                            RequestWrapper.getDistanceAndDurationFromGoogle(MainApplication.getLoginUser().getLat(),
                                                                                            MainApplication.getLoginUser().getLon(),
                                                                                            bookingDashboard.getBooking().getLat(),
                                                                                            bookingDashboard.getBooking().getLon(),
                                                                                            BookingAttendancee.CAR_MODE_STRING);
                                }
                                if (locationResponse != null && locationResponse.getRoutes() != null
                                        && !locationResponse.getRoutes().isEmpty()) {
                                    // Only the first route and its first leg are used.
                                    List<LegsResponse> legs = locationResponse.getRoutes().get(0).getLegs();

                                    if (legs != null && !legs.isEmpty()) {
                                        // The leg value is divided by 1000 before
                                        // convertKmToMiles; a leg of 12500 gives 12.5 before that
                                        // conversion.
                                        double distance = legs.get(0).getDistance().getValue() / 1000.0;
                                        double convertedAuDistance = Utils.convertKmToMiles(distance);

                                        // Stored on the booking and saved, so the next load takes
                                        // the positive stored-distance branch without asking
                                        // again.
                                        bookingDashboard.getBooking().setBooking_distance(convertedAuDistance);
                                        bookingDashboard.getBooking().updateStartJob();

                                        totalDistance += convertedAuDistance;
                                    }
                                }
                            } else {
                                // Offline fallback: the stored distance, which is 0 for a booking
                                // never measured.
                                totalDistance += bookingDashboard.getBooking().getBooking_distance();
                            }
                        }
                    }
                    // Reached only after the whole loop; any exception in it skips the total.
                    setDistance(totalDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Writes the total with precision2 and the distance unit, and swaps the spinner for the text
     * on the UI thread.
     */
    public void setDistance(double totalDistance) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        txtEstDistance.setText(Utils.precision2.format(totalDistance) + Utils.getDistanceUnit());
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
     * Hides a card's decline button and shows its progress view on the UI thread; the caller
     * passes both views.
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
     * Map for a day without bookings. Its own callback clears the map, turns every gesture off,
     * uses the other raw style and centres on the user's saved location at zoom 9. Its listeners
     * all keep pull-to-refresh on, so touching the inert map never blocks a refresh.
     */
    private void iniMapEmpty() {
        try {
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // An anonymous callback, so onMapReady and fromDashboard do not run and no markers are
        // drawn.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                try {
                    mMap.clear();
                    googleMap = mMap;
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
                    googleMap.getUiSettings().setMapToolbarEnabled(true);


                    // setAllGesturesEnabled(false) on the next line covers scrolling as well.
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setAllGesturesEnabled(false);

                    if (mMapView != null) {
                        // Replaces the moved listener from onMapReady, which turned refresh off on
                        // every touch.
                        mMapView.setOnMovedListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                enableDisableSwipeRefresh(true);

                                return false;
                            }
                        });
                    }


                    // An empty listener replaces the full-map toggle, so tapping the empty map
                    // does nothing.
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

                        if (!success) {
                            Log.e("", "Style parsing failed.");
                        }

                        // A 1 ms animation to the user's saved location at zoom 9; without a login
                        // user the camera stays put.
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

    /**
     * super first, then the map view; a map failure is only logged.
     */
    @Override
    protected void onPause() {
        // Forward the lifecycle event to the map view.
        try {
            super.onPause();
            mMapView.onPause();

        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onPause()");
        }

    }

    /**
     * A tap on the close control leaves full-map mode by bringing the toolbars back.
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
     * Registers the route button. The pager's current index is used on the pager's own
     * deduplicated list.
     */
    public void getRoute() {
        ll_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Emptiness is checked on the full list; the card is read from the pager's
                    // list at the pager's current index.
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        int currentPosition = vpBookingList.getCurrentItem();
                        // The pager's current item always indexes the pager's own list, so this
                        // matches the card on screen.
                        BookingDashboard bookingDashboard1 = pagerBookingDashboardsList.get(currentPosition);

                        // Only bookings whose address rules allow it can be routed; others get the
                        // cannot-route alert.
                        if (bookingDashboard1 != null && bookingDashboard1.getBooking() != null
                                && Utils.addressRules(bookingDashboard1.getBooking())) {
                            String streetNumber = "";
                            // The formatted address is used when a street number or street name is
                            // present; otherwise the raw coordinates as "lat,lon". With no street
                            // fields and a location of -33.8, 151.2 the query is "-33.8,151.2".
                            if (((bookingDashboard1.getBooking().getStreet_number() != null &&
                                    !bookingDashboard1.getBooking().getStreet_number().trim().equalsIgnoreCase("")) ||
                                    (bookingDashboard1.getBooking().getStreet_address() != null &&
                                            !bookingDashboard1.getBooking().getStreet_address().trim().equalsIgnoreCase("")))) {
                                streetNumber = Utils.setAddress(bookingDashboard1.getBooking(), null, null, false);

                            } else {
                                streetNumber = bookingDashboard1.getBooking().getLat() + "," + bookingDashboard1.getBooking().getLon();
                            }
                            // Tries turn-by-turn navigation in driving mode in the Maps app first.
                            // If no app handles that intent, the same query opens as a web map
                            // search.
                            Uri gmmIntentUri = Uri.parse("google.navigation:mode=d&q=" + Uri.encode(streetNumber));
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            // resolveActivity returns null when no installed app matches the
                            // package and URI.
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            } else {
                                // Fallback: the browser gets the same encoded query.
                                Intent browserIntent =
                                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q=" + Uri.encode(streetNumber)));
                                startActivity(browserIntent);
                            }
                        } else {
                            // Built on sLastActivity and shown only while this activity is not
                            // finishing.
                            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                                    new androidx.appcompat.app.AlertDialog.Builder(MainApplication.sLastActivity);
                            alertDialogBuilder.setMessage(R.string.can_not_route);
                            alertDialogBuilder.setPositiveButton(getString(R.string.ok_).toUpperCase(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            });
                            androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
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
     * Wires the location button to frame the current card's booking through
     * getJobLocationWithBounds, which also enters full-map mode.
     */
    public void getJobLocation() {
        ll_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                        int currentPosition = vpBookingList.getCurrentItem();
                        BookingDashboard bookingDashboard1 = pagerBookingDashboardsList.get(currentPosition);
                        getJobLocationWithBounds(bookingDashboard1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Make Complet address for display in dashboard's view
     */
    private String setAddress(BookingAddress address, Booking booking) {
        StringBuilder addressString = new StringBuilder();
        try {
            // full address when the rules allow it, otherwise only suburb, postcode and state
            if (Utils.addressRules(booking)) {

                // Empty or null parts are skipped. Unit "4", number "12", street "High St", suburb
                // "Town", postcode "1234" and state "ST" give "4, 12 High St Town 1234 ST " with a
                // trailing space.
                if (address.getUnit_lot_number() != null && !address.getUnit_lot_number().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getUnit_lot_number());
                    addressString.append(", ");
                }

                if (address.getStreet_number() != null && !address.getStreet_number().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getStreet_number());
                    addressString.append(" ");
                }

                if (address.getStreet_address() != null && !address.getStreet_address().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getStreet_address());
                    addressString.append(" ");
                }

                if (address.getSuburb() != null && !address.getSuburb().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getSuburb());
                    addressString.append(" ");
                }

                if (address.getPostcode() != null && !address.getPostcode().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getPostcode());
                    addressString.append(" ");
                }

                if (address.getState() != null && !address.getState().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getState());
                    addressString.append(" ");
                }

            } else {
                // Only the area fields; with none of them set the title is empty.
                if (address.getSuburb() != null && !address.getSuburb().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getSuburb());
                    addressString.append(" ");

                }

                if (address.getPostcode() != null && !address.getPostcode().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getPostcode());
                    addressString.append(" ");

                }

                if (address.getState() != null && !address.getState().trim().equalsIgnoreCase("")) {
                    addressString.append(address.getState());
                    addressString.append(" ");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception part way through returns the parts added so far.
        return addressString.toString();
    }

    /**
     * Menu items follow the login user's flags. With no login user, the office and customer
     * switches keep the visibility set in the menu resource, and new booking is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_main, menu);
        //hide switch to office user option
        if (MainApplication.getLoginUser() != null) {
            // Only office users see the switch to the office app.
            if (!MainApplication.getLoginUser().isIs_office_user()) {
                menu.findItem(R.id.btn_switch).setVisible(false);
            }
        }

        //the octopus app never shows the switch to customer option
        if (getPackageName().trim().equals("au.octopuspro.app")) {
            menu.findItem(R.id.btn_switch_to_customer).setVisible(false);
        } else {
            if (MainApplication.getLoginUser() != null) {
                if (!MainApplication.getLoginUser().isIs_universal_user()) {
                    menu.findItem(R.id.btn_switch_to_customer).setVisible(false);
                }
            }
        }

        //Allow field worker to create new booking
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isAllow_fieldworker_add_booking()) {
            menu.findItem(R.id.btn_new_booking).setVisible(true);
        } else {
            menu.findItem(R.id.btn_new_booking).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens customer search in booking mode, as the extra's value says.
            case R.id.btn_new_booking:
                Intent intentSearchOrCreateCustomerActivity = new Intent(ContractorDashBoardNew.this, SearchOrCreateCustomerActivity.class);
                intentSearchOrCreateCustomerActivity.putExtra("isBookingInvoiceEstimate", "booking");
                startActivity(intentSearchOrCreateCustomerActivity);
                return true;

            // Logout, the office switch and the customer switch all end in Utils.logOutUser with
            // different flags; the two switches first ask for confirmation.
            case R.id.btn_logout:
                Utils.logOutUser(false, false, false);
                return true;
            // Both switches open a confirmation dialog instead of logging out at once.
            case R.id.btn_switch:
                switchFieldWorkerToOfficeUser();
                return true;
            case R.id.btn_switch_to_customer:
                switchFieldWorkerToCustomer();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dialog if user want to switch his account to office user from subcontractor user
     */
    private void switchFieldWorkerToOfficeUser() {
        try {
            // Built on sLastActivity. The button colours are set in the show listener because
            // getButton returns the buttons only once the dialog is shown.
            final AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_office_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The first flag distinguishes this switch from a plain logout.
                            Utils.logOutUser(true, false, false);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Colours both buttons when the dialog appears.
            switchAccountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    switchAccountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    switchAccountDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            // Skipped while the activity finishes, so no dialog is attached to a closing window.
            if (!isFinishing()) {
                switchAccountDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Dialog if user want to switch his account to customer app
     */
    private void switchFieldWorkerToCustomer() {
        try {
            // The same dialog as the office switch, with the customer message.
            final AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_customer_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Here the third flag is set instead of the first.
                            Utils.logOutUser(false, false, true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            switchAccountDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    switchAccountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    switchAccountDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            if (!isFinishing()) {
                switchAccountDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * True when the booking has at least one future visit by date and time. onActivityResult
     * offers the next-visit dialog only when it is false.
     */
    private boolean getNextVisit(Booking booking) {
        return !BookingMultipleDays.getFutureVisitsByDateTime(booking.getId()).isEmpty();
    }

    /**
     * super first, then the map view; a map failure is only logged.
     */
    @Override
    public void onDestroy() {
        try {
            // The map view is destroyed after the activity's own onDestroy.
            super.onDestroy();
            mMapView.onDestroy();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onDestroy()");

        }
    }

    /**
     * Passes the low-memory signal on to the map view; a failure is only logged.
     */
    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
            mMapView.onLowMemory();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onLowMemory()");
        }
    }

    /**
     * Refresh current selected date for scrolling on other data;
     */
    public void refreshSelectedDate() {
        try {
            // Any failure, such as the calendar never having been created, is recorded and
            // ignored.
            rCalendarFragment.setSelected(mSlLocalDateTime);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Remembers the card the user acted on, so a location-permission result can reopen its dialog,
     * and the text view that a successful leave-now updates.
     */
    public void setCurrentBooking(BookingDashboard currentBookingDashboard, TextView tv) {
        this.currentBookingDashboard = currentBookingDashboard;
        this.tv_on_my_way = tv;
    }

    /**
     * Opens the leave-now dialog for a visit. A null row, visit or booking stops the lock-screen
     * alarm instead, and visits added offline get a snackbar. On success the card's text changes
     * to the arrived label and the day reloads while the dashboard is on top. The dialog is added
     * with commitAllowingStateLoss, so it is not rejected after the state has been saved.
     */
    private void openLeaveNowDialog(BookingDashboard currentBooking, boolean isBase) {
        try {

            // All three are needed: the dialog is built from both the booking and the visit.
            if (currentBooking != null &&
                    currentBooking.getBookingMultipleDays() != null
                    && currentBooking.getBooking() != null) {
                // visits added offline cannot be started from here

                if (!currentBooking.getBookingMultipleDays().isIs_added_offline()) {
                    // isBase is passed through as the caller gave it: false from an alarm launch,
                    // true after the location permission result.
                    DialogFragment leaveNowDialog = LeaveNowBookingDetailsDialog.getInstance(currentBooking.getBooking(), currentBooking.getBookingMultipleDays(), isBase, new GeneralCallback() {
                        @Override
                        public void onSuccess() {

                            try {
                                // Null when no card has set it; then only the reload below runs.
                                if (tv_on_my_way != null) {
                                    tv_on_my_way.setText(R.string.have_arrived);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                }
                                // refreshSelectedDate acts on this instance; the check only skips
                                // it when another screen is on top.
                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                    refreshSelectedDate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int message) {

                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                    // Added by hand, without show, so the transaction can be committed with state
                    // loss allowed.
                    if (!isFinishing()) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(leaveNowDialog, getClass().getSimpleName());
                        transaction.commitAllowingStateLoss();
                    }
                } else {
                    MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
                }
            } else {
                // No visit to show, so the lock-screen alarm is stopped.
                NotificationUtils.stopLockScreen(true);

            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the running-late dialog from the visit's own booking. It passes the booking id, the
     * visit's base flag, the visit id and the caller's flag, and does nothing when the row or its
     * visit booking is missing.
     */
    private void openRunningLateDialog(BookingDashboard currentBooking, boolean isBase) {

        try {
            // Checks the visit's booking, not the row's booking, because the ids come from it.
            if (currentBooking != null && currentBooking.getBookingMultipleDays() != null
                    && currentBooking.getBookingMultipleDays().getBooking() != null) {
                // Shown by tag, so the fragment manager can find it later.
                DialogFragment catnotificationDialog = RunningLateBookingDetailsDialog.getInstance(currentBooking.getBookingMultipleDays().getBooking().getId(), currentBooking.getBookingMultipleDays().is_base(),
                        currentBooking.getBookingMultipleDays().getId(), isBase);
                if (!isFinishing()) {
                    catnotificationDialog.show(getSupportFragmentManager(), "RunningLateBookingDetailsDialog");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the no-longer-attending dialog for a row. checkAlarms only calls it with a row that
     * has a booking.
     */
    private void openNoLongerAttendingDialog(BookingDashboard currentBookingDashboard) {

        try {
            // This activity and the row are handed to the dialog.
            DialogFragment catnotificationDialog = NoLongerAttendingDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard);
            if (!isFinishing()) {
                catnotificationDialog.show(getSupportFragmentManager(), "NoLongerAttendingDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The single switch for pull-to-refresh used by the map, pager and camera listeners; the last
     * call wins, so a camera idle after a pager swipe turns it back on.
     */
    private void enableDisableSwipeRefresh(boolean enable) {
        if (mPullRefreshScrollView != null)
            mPullRefreshScrollView.setEnabled(enable);

    }

    /**
     * Finds the first booking awaiting an update with no visit action today, starting at
     * indexOfAwaitingUpdateBookingsWithoutTodayProcess, and shows a dialog that cannot be
     * cancelled and whose one button opens the booking. Bookings with an action today move the
     * index on and the method calls itself again. With A (action today) then B, the index goes
     * from 0 to 1 and B is shown. Subworkers never see it.
     */
    private void showAwaitingUpdateDialog() {
        try {
            // Subworkers are left out, as they are in prepareAwaitingUpdateBookingAlarm.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                List<Booking> bookingsAwaitingUpdate = Booking.getBookingsAwaitingUpdate();
                Booking booking = null;
                // An index at or past the end of the list leaves booking null, so nothing is
                // shown.
                if (bookingsAwaitingUpdate != null && !bookingsAwaitingUpdate.isEmpty() && bookingsAwaitingUpdate.size() > indexOfAwaitingUpdateBookingsWithoutTodayProcess) {
                    booking = bookingsAwaitingUpdate.get(indexOfAwaitingUpdateBookingsWithoutTodayProcess);
                }
                if (MainApplication.sLastActivity != null && booking != null) {
                    // A booking with an action today is skipped instead of shown.
                    if (BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                        Booking finalBooking = booking;
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Built on sLastActivity, the activity currently on top.
                                    final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                    // Neither a touch outside nor back closes it; only the update
                                    // button does.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    if (dialog.getWindow() != null) {
                                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                    }
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.setContentView(R.layout.update_needed_layout);
                                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                    LinearLayout ll_booking_number = dialog.findViewById(R.id.ll_booking_num);
                                    LinearLayout ll_booking_address = dialog.findViewById(R.id.ll_address);
                                    LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);
                                    LinearLayout ll_booking_date = dialog.findViewById(R.id.ll_booking_date);
                                    LinearLayout ll_booking_time = dialog.findViewById(R.id.ll_booking_time);

                                    TextView tv_job_no = dialog.findViewById(R.id.tv_title);
                                    TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                                    TextView tv_booking_address = dialog.findViewById(R.id.tv_booking_address);
                                    TextView tv_booking_no = dialog.findViewById(R.id.tv_booking_num);
                                    TextView tv_msg = dialog.findViewById(R.id.tv_msg);
                                    TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                                    TextView tv_no = dialog.findViewById(R.id.tv_no);
                                    ll_customer.setVisibility(View.VISIBLE);
                                    ll_booking_address.setVisibility(View.VISIBLE);

                                    // Hides the number, time, date and no button, keeping the
                                    // customer and address.
                                    ll_booking_number.setVisibility(View.GONE);
                                    ll_booking_time.setVisibility(View.GONE);
                                    ll_booking_date.setVisibility(View.GONE);
                                    tv_no.setVisibility(View.GONE);
                                    // The title joins the completed-job label and the booking
                                    // number.
                                    tv_job_no.setText(getString(R.string.job_completed) + " " + finalBooking.getBooking_num());
                                    tv_booking_no.setText(finalBooking.getBooking_num());
                                    tv_msg.setText(getString(R.string.edit_denied_awaiting_update));
                                    tv_yes.setText(getString(R.string.update_booking));

                                    Utils.setAddress(finalBooking, ll_booking_address, tv_booking_address, true);
                                    if (finalBooking.getCustomer() != null && finalBooking.getCustomer().getName() != null) {
                                        tv_customer.setText(finalBooking.getCustomer().getName());
                                    }
                                    try {
                                        tv_yes.setTextColor(AllowedBookingStatus.getColorByStatus(finalBooking.getStatus()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Clears the flag before leaving, so the dialog can come back
                                    // on a later check.
                                    tv_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            isShowAwaitingUpdateDialog = false;
                                            Intent jobDetail = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            jobDetail.putExtra("bookingID", finalBooking.getId());
                                            MainApplication.sLastActivity.startActivity(jobDetail);
                                            dialog.dismiss();
                                        }
                                    });
                                    // Checked again on the UI thread, because an alarm or another
                                    // awaiting dialog may have appeared since the query; the flag
                                    // is set just before show.
                                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof ContractorDashBoardNew && !dialog.isShowing() && !isShowAwaitingUpdateDialog && !isAlarmShow) {
                                        Log.i(TAG, "showAwaitingUpdateDialog: ");
                                        if (!isFinishing()) {
                                            isShowAwaitingUpdateDialog = true;
                                            dialog.show();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // booking already has an action today: skip it and try the next one
                        indexOfAwaitingUpdateBookingsWithoutTodayProcess++;
                        // Logs the new index before the recursive call below.
                        Log.i("ContractorDashBoardNew", " indexOfAwaitingUpdateBookingsWithoutTodayProcess = " + indexOfAwaitingUpdateBookingsWithoutTodayProcess);
                        // Recursion ends when the index passes the end of the list or a booking
                        // without an action today is found.
                        showAwaitingUpdateDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the update-needed prompt. It runs only while the dashboard is on top, the
     * user's show-update-needed setting is true and the data service is not running. It takes the
     * first past visit that needs an update; when there is none it falls back to the
     * awaiting-update dialog. The dialog's body depends on the visit's job status, and it can be
     * cancelled only while the visit's end is still ahead.
     */
    public void updateNeeded() {
        try {
            Log.i("updateNeeded", "updateNeeded Called");
            // A running data service postpones the prompt until a later check.
            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getShow_update_needed_in_app() != null && MainApplication.getLoginUser().getShow_update_needed_in_app() && !Utils.isMyServiceRunning(GetDataByCount.class)) {
                // Only the first visit is shown; the others wait for a later pass, after this one
                // is answered.
                List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getPastVisitsNeededUpdate();
                BookingMultipleDays visitLastDay = null;
                if (!bookingMultipleDaysList.isEmpty()) {
                    visitLastDay = bookingMultipleDaysList.get(0);
                    Log.i("visitLastDay", "size : " + bookingMultipleDaysList.size() + " visitLastDay is visit: " + visitLastDay.getIs_visited() + " visit_job_status: " + visitLastDay.getScheduled_visit_job_status());
                } else {
                    // With no past visit to update, the awaiting-update dialog is shown instead,
                    // unless it is already showing.
                    if (!isShowAwaitingUpdateDialog) {
                        showAwaitingUpdateDialog();
                    }
                }
                // The dialog is built on the UI thread through sLastActivity.
                if (visitLastDay != null && MainApplication.sLastActivity != null) {
                    final BookingMultipleDays visitLastDay1 = visitLastDay;

                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Compares now with the visit's end, both as calendars in the
                                // current default time zone.
                                final Calendar currentTime = Calendar.getInstance();
                                final Calendar jobEndTime = Calendar.getInstance();
                                jobEndTime.setTime(visitLastDay1.getDateEnd());
                                currentTime.setTime(new Date());
                                // A visit ending at 17:00 seen at 16:00 can be dismissed; at 18:00
                                // it cannot, and the dismiss link is hidden.
                                boolean isCancelable = currentTime.before(jobEndTime);

                                // The visit's own booking supplies the number, customer, address
                                // and status colour.
                                final Booking booking = visitLastDay1.getBooking();

                                // A new dialog each time, so the isShowing check on the next line
                                // is never true; the flags guard against duplicates.
                                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                if (dialog.isShowing()) return;
                                // Both cancel paths follow the same end-time rule.
                                dialog.setCanceledOnTouchOutside(isCancelable);
                                dialog.setCancelable(isCancelable);

                                if (dialog.getWindow() != null)
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setContentView(R.layout.update_needed_layout);
                                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                LinearLayout ll_booking_num = dialog.findViewById(R.id.ll_booking_num);
                                LinearLayout ll_address = dialog.findViewById(R.id.ll_address);
                                LinearLayout ll_customer = dialog.findViewById(R.id.ll_customer);

                                TextView tv_title = dialog.findViewById(R.id.tv_title);
                                TextView tv_customer = dialog.findViewById(R.id.tv_customer);
                                TextView tv_booking_address = dialog.findViewById(R.id.tv_booking_address);
                                TextView tv_booking_num = dialog.findViewById(R.id.tv_booking_num);
                                TextView booking_start_date = dialog.findViewById(R.id.booking_start_date);
                                TextView booking_start_time = dialog.findViewById(R.id.booking_start_time);

                                TextView tv_msg = dialog.findViewById(R.id.tv_msg);
                                final ViewGroup ll_before_visit_started = dialog.findViewById(R.id.ll_before_visit_started);

                                TextView tv_yes = dialog.findViewById(R.id.tv_yes);
                                TextView tv_no = dialog.findViewById(R.id.tv_no);

                                final ViewGroup ll_visit_start_unable_start = dialog.findViewById(R.id.ll_visit_start_unable_start);
                                TextView tv_yes_started = dialog.findViewById(R.id.tv_yes_started);
                                TextView tv_unable_to_start = dialog.findViewById(R.id.tv_unable_start_job);

                                final ViewGroup ll_after_visit_started = dialog.findViewById(R.id.ll_after_visit_started);
                                TextView tv_completed = dialog.findViewById(R.id.completed_my_work_for_this);
                                TextView tv_still_need_more_time = dialog.findViewById(R.id.yes_still_need_more_time);


                                // The status colour goes on all three main buttons; a failure
                                // keeps their default colour.
                                try {
                                    int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                                    tv_yes.setTextColor(color);
                                    tv_completed.setTextColor(color);
                                    tv_yes_started.setTextColor(color);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                // The title joins the update-needed label and the booking number.
                                tv_title.setText(getString(R.string.update_needed) + " - " + booking.getBooking_num());
                                ll_customer.setVisibility(View.VISIBLE);
                                ll_address.setVisibility(View.VISIBLE);
                                // The number row is hidden; the number is still in the title.
                                ll_booking_num.setVisibility(View.GONE);
                                tv_booking_num.setText(booking.getBooking_num());
                                Utils.setAddress(booking, ll_address, tv_booking_address, true);
                                if (booking.getCustomer() != null && booking.getCustomer().getName() != null)
                                    tv_customer.setText(booking.getCustomer().getName());
                                // The date line shows the visit's start date.
                                booking_start_date.setText(Utils.getDateFormat(false).format(visitLastDay1.getDateStart()));
                                StringBuilder date = new StringBuilder();
                                date.append(Utils.getTimeFormat().format(visitLastDay1.getDateStart())).append(" - ");
                                // A visit ending on another day shows that day before the end
                                // time. AM and PM are lowercased on the next line.
                                if (Utils.isSameDay(visitLastDay1.getDateStart(), visitLastDay1.getDateEnd())) {
                                    date.append(Utils.getTimeFormat().format(visitLastDay1.getDateEnd()));
                                } else {
                                    date.append(Utils.sdfDayMonth.format(visitLastDay1.getDateEnd()));
                                    date.append(" ").append(Utils.getTimeFormat().format(visitLastDay1.getDateEnd()));
                                }
                                // Lowercases AM and PM so the range matches the rest of the
                                // dialog.
                                booking_start_time.setText(date.toString().replace("AM", "am").replace("PM", "pm"));

                                // Each branch assigns the dismiss link from its own layout
                                // section.
                                final TextView tv_dismiss;
                                //Need more time view only show when visit is mark start by user.
                                if (visitLastDay1.getScheduled_visit_job_status() == 4) {
                                    // Status 4 asks whether the work is done or needs more time.
                                    // Both success callbacks clear the flag and rerun the resume
                                    // path, which can prompt for the next pending visit.
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_complete);
                                    ll_after_visit_started.setVisibility(View.VISIBLE);
                                    ll_visit_start_unable_start.setVisibility(View.GONE);
                                    ll_before_visit_started.setVisibility(View.GONE);
                                    tv_msg.setText(getString(R.string.still_in_job));


                                    // The dialog receives the visit's start and end as 12-hour
                                    // strings.
                                    tv_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The booking id, visit id and base flag are passed
                                                // with the formatted times.
                                                NeedMoreTimeDialog dialogFragment = NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay1.getId(), Utils.sdfDateTime12hours.format(visitLastDay1.getDateStart()), Utils.sdfDateTime12hours.format(visitLastDay1.getDateEnd()), visitLastDay1.is_base(), new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int minutes) {
                                                        // Clears the flag before rerunning the resume path,
                                                        // so updateNeeded can show the next prompt.
                                                        isUpdateNeedDialogShow = false;
                                                        dialog.dismiss();
                                                        onResumeWithUpdateNeedDialog();
                                                    }

                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onFailed() {

                                                    }
                                                });
                                                if (!isFinishing())
                                                    dialogFragment.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });

                                    // Offline, finishing is allowed only when an invoice status
                                    // for the booking's current status is stored locally;
                                    // otherwise the offline message is shown. Subworkers go to the
                                    // finish screen and others get the finish-status dialog. In
                                    // every case the flag is cleared and this dialog closed.
                                    tv_completed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Looks up the stored invoice status for this
                                            // booking's current status.
                                            List<BookingStatus> bookingInvoiceStatusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                                            // Offline with nothing stored means finishing cannot
                                            // go on.
                                            if (!MainApplication.isConnected && (bookingInvoiceStatusList == null || bookingInvoiceStatusList.isEmpty())) {
                                                MsgWrapper.MsgInternetIsOfflineBookingStatus(ContractorDashBoardNew.this);
                                            } else if (visitLastDay1 != null) {
                                                try {

                                                    // Subworkers finish through the full screen, started
                                                    // with request code 0, which onActivityResult does
                                                    // not handle.
                                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                                        Intent intent = new Intent(ContractorDashBoardNew.this, FinishJobBookingDetailsActivity.class);
                                                        intent.putExtra("booking_id", booking.getId());
                                                        intent.putExtra("booking_multi_id", visitLastDay1.getId());
                                                        intent.putExtra("is_base", visitLastDay1.is_base());
                                                        intent.putExtra("Status", booking.getStatus());
                                                        intent.putExtra("showDiffrentTimePopUp", false);
                                                        intent.putExtra("cancelable", false);
                                                        MainApplication.sLastActivity.startActivityForResult(intent, 0);
                                                    } else {
                                                        // Other users get the finish-status dialog for the
                                                        // booking and visit.
                                                        DialogFragment fragment = FinishJobStatusBookingDetailsDialog.getInstance(booking, visitLastDay1, false, true);
                                                        if (!isFinishing())
                                                            fragment.show(getSupportFragmentManager(), "FinishJobStatusDialog");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }

                                            // Runs after either path, including the offline
                                            // message.
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                //visit is accepted and has pass start date
                                else if (visitLastDay1.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {
                                    // Runs when the status is not 3, the booking is at an on-site
                                    // address (business address 0) and it is not virtual. It asks
                                    // whether the job started, and its no path confirms the missed
                                    // visit first.
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss);
                                    ll_before_visit_started.setVisibility(View.VISIBLE);
                                    ll_visit_start_unable_start.setVisibility(View.GONE);
                                    ll_after_visit_started.setVisibility(View.GONE);

                                    // No first asks for confirmation; only a yes there opens the
                                    // not-attending dialog.
                                    tv_no.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // A confirmation built on sLastActivity.
                                                AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                                        .setMessage(getString(R.string.confirm_missed))
                                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                                try {
                                                                    // Success clears the flag, closes the update dialog
                                                                    // and reruns the resume path.
                                                                    DialogFragment dialogFragment = TodayProcessNotAttendingDialog.getInstance(ContractorDashBoardNew.this, visitLastDay1, new GeneralCallback() {
                                                                        @Override
                                                                        public void onSuccess(int minutes) {
                                                                            isUpdateNeedDialogShow = false;
                                                                            dialog.dismiss();
                                                                            onResumeWithUpdateNeedDialog();
                                                                        }

                                                                        @Override
                                                                        public void onSuccess() {

                                                                        }

                                                                        @Override
                                                                        public void onFailed() {
                                                                            // On failure the flag is cleared and the resume path
                                                                            // rerun while the update dialog stays open.
                                                                            isUpdateNeedDialogShow = false;
                                                                            onResumeWithUpdateNeedDialog();
                                                                        }
                                                                    });
                                                                    // Added with commitAllowingStateLoss, as in
                                                                    // openLeaveNowDialog.
                                                                    if (!isFinishing()) {
                                                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                                                        ft.add(dialogFragment, getClass().getSimpleName());
                                                                        ft.commitAllowingStateLoss();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            }
                                                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                            // Declining the confirmation clears the flag and
                                                            // closes only the confirmation.
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                                // The update dialog itself is not closed here.
                                                                isUpdateNeedDialogShow = false;
                                                                dialogInterface.dismiss();
                                                            }
                                                        }).create();
                                                if (!isFinishing())
                                                    alertDialog.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });

                                    // Opens the start screen with REQUEST_START_JOB, so
                                    // onActivityResult reruns the update check when it returns.
                                    tv_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("booking_multi_id", visitLastDay1.getId());
                                                intent.putExtra("is_base", visitLastDay1.is_base());
                                                intent.putExtra("cancelable", false);
                                                // Started for a result, so the flow comes back to
                                                // onActivityResult.
                                                startActivityForResult(intent, REQUEST_START_JOB);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            // Cleared and closed at once, without waiting for the
                                            // start screen's result.
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                //Mark as start and show start job now
                                else {
                                    // Any other case, such as status 3 or a booking at a business
                                    // address or virtual, asks whether the job was started. Its
                                    // unable-to-start path also stops the start-job alarm for the
                                    // id the dialog returns.
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_start);
                                    ll_visit_start_unable_start.setVisibility(View.VISIBLE);
                                    ll_after_visit_started.setVisibility(View.GONE);
                                    ll_before_visit_started.setVisibility(View.GONE);
                                    tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));


                                    // Unable to start opens its own dialog; success there also
                                    // stops the start-job alarm.
                                    tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.i("tv_unable_to_start", "tv_unable_to_start");
                                            try {
                                                // The dialog receives the booking and the visit.
                                                UnableToStartJobDialog dialogFragment = UnableToStartJobDialog.getInstance(booking, visitLastDay1, new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int result) {
                                                        isUpdateNeedDialogShow = false;
                                                        // The id handed back by the dialog chooses which
                                                        // start-job alarm to stop.
                                                        StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), result);
                                                        dialog.dismiss();
                                                        onResumeWithUpdateNeedDialog();
                                                    }

                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onFailed() {

                                                    }
                                                });
                                                if (!isFinishing())
                                                    dialogFragment.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });

                                    // Same as the yes button in the branch above: opens the start
                                    // screen for a result.
                                    tv_yes_started.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("booking_multi_id", visitLastDay1.getId());
                                                intent.putExtra("is_base", visitLastDay1.is_base());
                                                intent.putExtra("cancelable", false);
                                                startActivityForResult(intent, REQUEST_START_JOB);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                // The dismiss link shows only while the dialog is cancellable,
                                // that is before the visit's end.
                                if (isCancelable)
                                    tv_dismiss.setVisibility(View.VISIBLE);
                                else
                                    tv_dismiss.setVisibility(View.GONE);

                                // Dismiss closes the dialog and clears the flag, so the next check
                                // may show it again.
                                tv_dismiss.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isUpdateNeedDialogShow = false;
                                        dialog.dismiss();
                                    }
                                });
                                // Back or a tap outside, allowed only before the end time, also
                                // clears the flag.
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        isUpdateNeedDialogShow = false;
                                    }
                                });
                                // Last gate before show: the dashboard must be on top with no
                                // time-zone, update or alarm dialog flagged. The flag is set just
                                // before show.
                                if ((MainApplication.sLastActivity instanceof ContractorDashBoardNew) && !isTimeZoneDialogShow && !isUpdateNeedDialogShow && !isAlarmShow && !isFinishing()) {
                                    isUpdateNeedDialogShow = true;
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                // A failure while building leaves no dialog, so the flag is
                                // cleared.
                                isUpdateNeedDialogShow = false;
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Once a day (stamped as local midnight under "syncedTimezoneDate") fetches the server's date
	 * settings on a background task and compares the server's zone with the device's. A match or a
	 * never-ask preference applies the server zone; a mismatch offers to move the account to the
	 * device zone and restarts the app on success. When today is already stamped, the cached user
	 * zone is compared locally instead. Most paths that show no dialog end in checkGuide.
	 */
	private void getTimezone() {
		try {
			final Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
			currentCalendar.set(Calendar.MINUTE, 0);
			currentCalendar.set(Calendar.SECOND, 0);
			currentCalendar.set(Calendar.MILLISECOND, 0);
			// The daily stamp sits in the same "SYNCED" preferences as the refresh stamp, under
			// its own key.
			SharedPreferences preferencesSync = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
			long time = preferencesSync.getLong("syncedTimezoneDate", 0);
			// Any stamp other than today's midnight, including the default 0, runs the server
			// check.
			if (time != currentCalendar.getTimeInMillis()) {
				// The request runs on the AsyncTask pool; dialogs are posted back to the main
				// looper below.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						// Without a network nothing happens this time and today stays unstamped,
						// so the next start tries again.
						if (isNetworkAvailable()) {
							final DateSettingResponse dateSettingResponse = RequestWrapper.getDateTimeSettings();
							// Reads the device's own zone. Clearing the default makes
							// TimeZone.getDefault read the system setting again, and the previous
							// default is put back afterwards.
							TimeZone systemTimeZone = TimeZone.getDefault();
							TimeZone.setDefault(null);
							MainApplication.deviceTimeZone = TimeZone.getDefault();
							TimeZone.setDefault(systemTimeZone);
							// A null or blank server zone skips straight to checkGuide.
							if (dateSettingResponse != null && dateSettingResponse.getUser_time_zone() != null && dateSettingResponse.getUser_time_zone().trim().length() > 0) {
								SharedPreferences preferences = getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE);
								// A never-ask choice applies the server zone without asking, as in
								// the else branch below.
								boolean isNeverAskAgain = preferences.getBoolean("is_diff_zone_never_ask_again", false);
								if (!isNeverAskAgain) {
									// Case-insensitive match of the server's zone id with the
									// device's.
									if (dateSettingResponse.getUser_time_zone().equalsIgnoreCase(MainApplication.deviceTimeZone.getID())) {
										setServerTimezone(dateSettingResponse);
										SharedPreferences preferences1 = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences1.edit();
										editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
										editor.apply();
									} else {
										// Set so that checkGuide, called when this dialog ends,
										// does not open the guide.
										isRestart = true;
										// Posted to the main looper because dialogs cannot be
										// built on the AsyncTask thread.
										new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
												View dialogView = View.inflate(ContractorDashBoardNew.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
												TextView tvTitle = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
												TextView tvMsg = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
												TextView btnYes = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
												TextView btnNo = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
												TextView tvHint = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
												CheckBox checkbox = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
												ProgressBar pbLoading = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
												// Created from the builder first, then given the
												// custom view.
												final AlertDialog dialog = builder.create();
												dialog.setView(dialogView);
												// The dialog cannot be cancelled; only the two
												// buttons close it.
												dialog.setCancelable(false);
												tvTitle.setText(R.string.diff_time_zone_title);
												tvMsg.setText(R.string.diff_time_zone_msg);
												btnYes.setText(getString(R.string.diff_time_zone_yes));
												btnNo.setText(getString(R.string.diff_time_zone_no));
												// Yes stamps today first, so the prompt does not
												// come back today even when the request fails. Both
												// buttons are then locked while the request runs.
												btnYes.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = preferences.edit();
														editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
														editor.apply();

														// The yes button is hidden and the spinner shown
														// until the response arrives.
														btnYes.setEnabled(false);
														btnYes.setVisibility(View.GONE);

														pbLoading.setVisibility(View.VISIBLE);
														btnNo.setEnabled(false);

														// Stores the never-ask choice when the box is
														// ticked.
														if (isNeverAskMeChecked) {
															SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
														}
														if (isNetworkAvailable()) {
															// The request runs on its own thread; the result is
															// handled on the UI thread.
															new Thread(new Runnable() {
																@Override
																public void run() {
																	TimeZone systemTimeZone = TimeZone.getDefault();
																	TimeZone.setDefault(null);
																	// Sends the device zone, read the same way with the
																	// default briefly cleared, and the user's access
																	// token.
																	final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(), MainApplication.getLoginUser().getAccess_token());
																	TimeZone.setDefault(systemTimeZone);
																	// Posted through sLastActivity, which must still be
																	// set when the response arrives.
																	MainApplication.sLastActivity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				// Only an authorised response is acted on; anything
																				// else shows the server-error message.
																				if (response != null && response.isAuthrezed()) {
																					switch (response.getType()) {
																						// Error: shows the server's message and closes the
																						// dialog.
																						case error:
																							isTimeZoneDialogShow = false;
																							Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																							dialog.dismiss();
																							break;
																						// Success: updates the user's zone, the app's
																						// default zone and the date formats, saves the user
																						// and schedules the restart.
																						case success:
																							Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																							// Uses the device zone read earlier in this
																							// background task.
																							MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
																							MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
																							MainApplication.setDateFormat();
																							User.UpdateTimeZone(MainApplication.getLoginUser());
																							Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
																							dialog.dismiss();
																							// Schedules a relaunch one second ahead with isSync
																							// set, so the new process skips this check, then
																							// ends the process. Posted at time T, the process
																							// exits at T + 3.5 s and relaunches at about T + 4.5
																							// s.
																							new Handler().postDelayed(new Runnable() {
																								@Override
																								public void run() {
																									Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
																									if (mStartActivity != null) {
																										mStartActivity.putExtra("isSync", true);
																									}
																									// FLAG_CANCEL_CURRENT replaces any older pending
																									// relaunch with this one.
																									PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, 0, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
																									AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
																									if (mgr != null) {
																										// An RTC alarm one second after now; RTC does not
																										// wake a sleeping device.
																										mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
																									}
																									// Ends the process so the relaunch starts from
																									// scratch with the new zone.
																									System.exit(2);
																								}
																							}, 3500);
																							break;
																					}
																				} else {
																					MsgWrapper.MsgServerErrors();
																				}
																			} catch (Exception e) {
																				MsgWrapper.MsgServerErrors();
																			} finally {
																				// checkGuide runs in every outcome, but isRestart
																				// was set before this dialog, so here it does not
																				// open the guide.
																				checkGuide();
																			}
																			// Closes the dialog after the outcome has been
																			// handled.
																			dialog.cancel();
																		}
																	});
																}
															}).start();
														} else {
															MsgWrapper.MsgNoInternetConnection();
															isTimeZoneDialogShow = false;
															dialog.dismiss();
														}
													}
												});
												// No stamps today, stores the never-ask choice when
												// the box is ticked and applies the server's zone,
												// which restarts the app if that differs from the
												// cached zone.
												btnNo.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// Stamped so the prompt does not repeat today.
														SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = preferences.edit();
														editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
														editor.apply();
														if (isNeverAskMeChecked) {
															SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
														}
														isTimeZoneDialogShow = false;
														dialog.dismiss();
														// Keeps the server's zone instead of the device's.
														setServerTimezone(dateSettingResponse);
													}
												});
												// The checkbox only updates isNeverAskMeChecked; the
												// buttons read it.
												checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
													@Override
													public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
														isNeverAskMeChecked = isChecked;
														if (isChecked) {
															tvHint.setVisibility(View.GONE);
														} else {
															tvHint.setVisibility(View.GONE);
														}
													}
												});
												checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
												// Shown only while the activity is not finishing;
												// the flag marks it as showing.
												if (!ContractorDashBoardNew.this.isFinishing()) {
													try {
														isTimeZoneDialogShow = true;
														dialog.show();
													} catch (Exception e) {
														e.printStackTrace();
														FirebaseCrashlytics.getInstance().recordException(e);
													}
												}
											}
										});
									}
								} else {
									// Never-ask chosen: applies the server's zone directly and
									// stamps today.
									setServerTimezone(dateSettingResponse);
									SharedPreferences preferences1 = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences1.edit();
									editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
									editor.apply();
								}
							} else {
								// No usable server zone: continues with the guide check.
								checkGuide();
							}
						}
					}
				});
			} else {
				// Today is already stamped, so the device zone is compared with the cached user
				// zone instead of asking the server.
				TimeZone systemTimeZone = TimeZone.getDefault();
				TimeZone.setDefault(null);
				MainApplication.deviceTimeZone = TimeZone.getDefault();
				TimeZone.setDefault(systemTimeZone);
				// A never-ask choice ends at checkGuide without comparing.
				SharedPreferences preferences = getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE);
				boolean isNeverAskAgain = preferences.getBoolean("is_diff_zone_never_ask_again", false);
				// Not asked to skip, so the zones are compared.
				if (!isNeverAskAgain) {
					// No user or no cached zone also ends at checkGuide.
					if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null) {
						// Case-insensitive mismatch between the device zone and the user's cached
						// zone.
						if (MainApplication.deviceTimeZone != null && MainApplication.deviceTimeZone.getID() != null && !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
							// Same dialog as the server path, built directly because this code
							// already runs on the calling thread.
							AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
							View dialogView = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
							TextView tvTitle = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
							TextView tvMsg = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
							TextView btnYes = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
							TextView btnNo = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
							TextView tvHint = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
							CheckBox checkbox = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
							ProgressBar pbLoading = dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
							final AlertDialog dialog = builder.create();
							dialog.setView(dialogView);
							dialog.setCancelable(false);
							tvTitle.setText(R.string.diff_time_zone_title);
							tvMsg.setText(R.string.diff_time_zone_msg);
							btnYes.setText(getString(R.string.diff_time_zone_yes));
							btnNo.setText(getString(R.string.diff_time_zone_no));
							// Unlike the server path, yes does not stamp the date, since today is
							// already stamped.
							btnYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// Buttons locked and spinner shown while the request runs.
									btnYes.setEnabled(false);
									btnYes.setVisibility(View.GONE);

									pbLoading.setVisibility(View.VISIBLE);
									btnNo.setEnabled(false);

									if (isNeverAskMeChecked) {
										SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
									}
									// Offline, the no-connection message is shown and the dialog
									// closed.
									if (isNetworkAvailable()) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												TimeZone systemTimeZone = TimeZone.getDefault();
												TimeZone.setDefault(null);
												// Sends the device zone with the user's access
												// token, as in the server path.
												final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(), MainApplication.getLoginUser().getAccess_token());
												TimeZone.setDefault(systemTimeZone);
												MainApplication.sLastActivity.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														try {
															if (response != null && response.isAuthrezed()) {
																switch (response.getType()) {
																	case error:
																		isTimeZoneDialogShow = false;
																		Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																		dialog.dismiss();
																		break;
																	case success:
																		Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																		MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
																		MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
																		MainApplication.setDateFormat();
																		User.UpdateTimeZone(MainApplication.getLoginUser());
																		Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
																		// This path clears the time-zone flag before
																		// closing; the restart follows as in the server
																		// path.
																		isTimeZoneDialogShow = false;
																		dialog.dismiss();
																		new Handler().postDelayed(new Runnable() {
																			@Override
																			public void run() {
																				Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
																				if (mStartActivity != null) {
																					mStartActivity.putExtra("isSync", true);
																				}
																				PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, 0, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
																				AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
																				if (mgr != null) {
																					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
																				}
																				System.exit(2);
																			}
																		}, 3500);
																		break;
																}
															} else {
																MsgWrapper.MsgServerErrors();
															}
														} catch (Exception e) {
															MsgWrapper.MsgServerErrors();
														} finally {
															// isRestart is not set on this path, so checkGuide
															// here may still open the guide.
															checkGuide();
														}
														dialog.cancel();
													}
												});
											}
										}).start();
									} else {
										MsgWrapper.MsgNoInternetConnection();
										isTimeZoneDialogShow = false;
										dialog.dismiss();
									}
								}
							});
							// No keeps the current zone and moves on to the guide check, without
							// applying any server zone.
							btnNo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isNeverAskMeChecked) {
										SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
									}
									// Cleared before the guide check, so later prompts are no
									// longer held back.
									isTimeZoneDialogShow = false;
									dialog.dismiss();
									// Leaving this dialog always continues to the guide check.
									checkGuide();
								}
							});
							checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									isNeverAskMeChecked = isChecked;
									if (isChecked) {
										tvHint.setVisibility(View.GONE);
									} else {
										tvHint.setVisibility(View.GONE);
									}
								}
							});
							checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
							try {
								// Only this path also waits for no alarm dialog before showing the
								// time-zone prompt.
								if (!ContractorDashBoardNew.this.isFinishing() && !isAlarmShow) {
									try {
										isTimeZoneDialogShow = true;
										dialog.show();
									} catch (Exception e) {
										e.printStackTrace();
										FirebaseCrashlytics.getInstance().recordException(e);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								FirebaseCrashlytics.getInstance().recordException(e);
							}
						} else {
							// The zones match, so there is nothing to ask.
							checkGuide();
						}
					} else {
						checkGuide();
					}
				} else {
					checkGuide();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Opens the profile-completeness check only when no alarm dialog is flagged, the running
     * package name equals the one written here, and this is neither a repeat visit nor a restart.
     */
    private void checkGuide() {
        try {
            // A restart set by the time-zone dialog, or a repeat visit, skips the guide.
            if (!isAlarmShow && getPackageName().trim().equals("au.jallemex.app") && !notFirstVisit && !isRestart) {
                checkLess100ProfileCompletness();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server's zone when it differs, ignoring case, from the cached user zone. It
     * updates the user, the app's default zone and the date formats, saves the user, shows a toast
     * and restarts the app 3.5 s later, as the time-zone dialog does. An equal or missing zone
     * goes on to checkGuide.
     */
    private void setServerTimezone(DateSettingResponse mDateSettingResponse) {

        try {
            // A null zone from the server counts as no change.
            if (mDateSettingResponse != null && mDateSettingResponse.getUser_time_zone() != null &&
                    !mDateSettingResponse.getUser_time_zone().
                            equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                // Updates the cached user first; the default zone and date formats follow from it.
                MainApplication.getLoginUser().setUser_time_zone(mDateSettingResponse.getUser_time_zone());

                // Sets the app's default zone from the user's zone, then rebuilds the date formats
                // for it.
                MainApplication.setDefaultTimeZoneFromUser(mDateSettingResponse.getUser_time_zone());
                MainApplication.setDateFormat();
                User.UpdateTimeZone(MainApplication.getLoginUser());
                // The toast and the restart are posted to the main looper, so they run even when
                // this method is called from the AsyncTask thread.
                Handler mHandler = new Handler(MainApplication.sLastActivity.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                    }
                });
                // Restart the app shortly so the new time zone takes effect everywhere
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The launch intent with isSync set, so the relaunch skips the
                            // time-zone check.
                            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if (mStartActivity != null) {
                                mStartActivity.putExtra("isSync", true);
                            }
                            PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, 0,
                                    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {

                                // One second after now, as in the time-zone dialog.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                            }
                            // Ends the process; the scheduled alarm relaunches the app.
                            System.exit(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3500);
            } else {
                // Nothing to apply, so start-up goes on to the guide check.
                checkGuide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the connectivity service directly rather than using MainApplication.isConnected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo(): null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Leaves full-map mode. The bottom bar and the date strip slide back to 0; the close control
     * hides and the location buttons move down as the strip starts moving; the shadow returns when
     * it ends. The coloured status bar and the top padding are restored.
     */
    private void showToolBar() {
        try {

            // The bottom bar's listener is empty; its animation only moves it back.
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            // The strip's start callback hides the close control and moves the buttons down; its
            // end callback shows the shadow.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Hidden at the start, so the close control is gone while the strip slides in.
                    ll_close_map_view.setVisibility(View.GONE);
                    moveDownLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The shadow comes back only once the strip has settled.
                    elevation.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            // Restores the coloured status bar and padding that hideToolBar removed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            ll_dates_layout.setPadding(0, getStatusBarHeight(), 0, 0);
            getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Enters full-map mode. The bottom bar drops by 62dp, and the date strip moves up by its own
     * bottom edge so it leaves the screen; a strip whose bottom is at 300 px moves to -300. The
     * location buttons follow it up, the close control appears at the end, and the status bar
     * turns translucent.
     */
    private void hideToolBar() {
        try {
            // Moves the bottom bar down off the screen edge by 62dp.
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(Utils.dpToPx(62)).setInterpolator(new AccelerateInterpolator()).start();

            // The strip moves up by its bottom edge, which takes it fully off screen.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The shadow goes at once, and the buttons start moving up with the strip.
                    elevation.setVisibility(View.GONE);
                    moveUpLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The close control appears only once the strip has gone.
                    ll_close_map_view.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-ll_dates_layout.getBottom()).setInterpolator(new AccelerateInterpolator()).start();

            // The flags and the near-transparent colour let the map show under the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent_black_hex_11));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Moves the location and route buttons and the close control back to where they were laid out.
     */
    private void moveDownLocationIcon() {
        try {
            rl_location_route.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            ll_close_map_view.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifts the location and route buttons and the close control by the date strip's height, minus
     * 24dp above Lollipop, after 50 ms. A 200 px strip at density 2 moves them up 200 − 48 = 152
     * px.
     */
    private void moveUpLocationIcon() {
        try {
            // The height is read at call time, so it is the strip as laid out now.
            float value = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ?
                    (ll_dates_layout.getHeight() - Utils.dp2pxInt(24))
                    : (ll_dates_layout.getHeight());
            // The 50 ms start delay lets the strip start moving before the buttons follow.
            rl_location_route.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-value).setInterpolator(new DecelerateInterpolator()).start();

            // The close control moves by the same amount and delay as the buttons.
            ll_close_map_view.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-value).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns its size in pixels, or 0
     * when the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // A lookup by name in the "android" package; 0 means not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows a dialog, which cannot be cancelled, asking the user to sign the changed contract.
     * Sign opens the signing screen. Not now continues start-up: the guide check for login, sync
     * or repeat launches, the time-zone check otherwise. After three days the Not now button is
     * hidden and disabled.
     */
    private void signupNewContractorAgreement() {
        try {
            SharedPreferences mSharedPreferences = MainApplication.getContext()
                    .getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
            boolean changed = mSharedPreferences
                    .getBoolean("is_contractor_agreement_changed", false);
            // Read again here, so a call after the contract was signed shows nothing.
            if (changed) {
                try {
                    String drop_new_contact_msg = MainApplication.sLastActivity.getResources().
                            getString(R.string.changes_have_been_made_to_your_contract);
                    // Built on sLastActivity; all texts come from that activity's resources.
                    final AlertDialog mSignUPNewContractDialog = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(MainApplication.sLastActivity.
                            getString(R.string.action_required))
                            .setMessage(drop_new_contact_msg).setPositiveButton(MainApplication.sLastActivity.
                            getString(R.string.sign), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the signing screen and closes the dialog.
                            Intent mIntent=new Intent(ContractorDashBoardNew.this, SignNewContractActivity.class);
                            startActivity(mIntent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(MainApplication.sLastActivity.
                            getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Not now continues the same start-up choice that afterViews made.
                            if (isFromLogin || isSync || notFirstVisit) {
                                checkGuide();
                            } else {
                                getTimezone();
                            }
                        }
                    }).create();
                    // The dialog cannot be cancelled; the user must pick a button.
                    mSignUPNewContractDialog.setCancelable(false);

                    // The buttons exist only after the dialog is shown, so their colours and Not
                    // now's visibility are set here.
                    mSignUPNewContractDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            mSignUPNewContractDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                    ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                            Button negative = mSignUPNewContractDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negative.setTextColor(
                                    ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            // Signing can no longer be postponed once three days have passed
                            if(isPassThreeDayForLastAgreementChanged()){
                                Log.i("ContractorDashBoardNew","isPassThreeDayForLastAgreementChanged   ---   yes");
                                // Hidden and disabled, so it cannot be pressed either.
                                negative.setVisibility(View.INVISIBLE);
                                negative.setEnabled(false);
                            }else {
                                Log.i("ContractorDashBoardNew","isPassThreeDayForLastAgreementChanged   ---   no");
                                negative.setVisibility(View.VISIBLE);
                                negative.setEnabled(true);
                            }


                        }
                    });
                    if (!isFinishing()) {
                        mSignUPNewContractDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored change time with sdfDateTime24hoursWithSecond and returns true once now is
     * after that time plus three calendar days. A change at 10:00:00 on the 1st gives true from
     * just after 10:00:00 on the 4th. A missing or unparsable value gives false.
     */
    private boolean isPassThreeDayForLastAgreementChanged(){
        SharedPreferences mSharedPreferences = MainApplication.getContext()
                .getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
        // Stored as text; a missing value reads as the default and fails to parse.
        String time = mSharedPreferences
                .getString("contractor_agreement_changed_time", "");
        try {
            // A ParseException goes to the catch below and the method returns false.
            Date mAgreementTime=Utils.sdfDateTime24hoursWithSecond.parse(time);
            Date mCurrentTime=new Date();
            Calendar mCalendar=Calendar.getInstance();
            mCalendar.setTime(mAgreementTime);
            // Adds three calendar days at the same time of day.
            mCalendar.add(Calendar.DATE,3);
            Date mDateAfterDay=mCalendar.getTime();
            Log.i("ContractorDashBoardNew","    "+mCurrentTime+"     "+mDateAfterDay);
            // Strictly after, so exactly three days later is still false.
            if(mCurrentTime.after(mDateAfterDay)){
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the full-screen progress overlay on the UI thread, so worker threads may call it.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the progress overlay on the UI thread; the counterpart of showProgress.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Static so the static prepareLeaveNowAlarms can call it. Each call builds a fresh dialog on
     * sLastActivity's UI thread; its grant button opens the overlay settings for this package with
     * the request code onActivityResult checks. It is shown only while the dashboard is on top.
     */
    private static void overlayPermissionDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A new builder and dialog each time, stored in the static fields.
                            builderOverlayPermission = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builderOverlayPermission.setTitle(R.string.permission_caps);
                            builderOverlayPermission.setMessage(R.string.permissions_display_over_other_apps);
                            builderOverlayPermission.setCancelable(true);
                            builderOverlayPermission.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Opens the overlay settings screen for this package.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                                        // Started from sLastActivity, so the result goes to
                                        // whichever activity that is.
                                        MainApplication.sLastActivity.startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                                        if (dialogOverlayPermission != null) {
                                            dialogOverlayPermission.dismiss();
                                        }
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialogOverlayPermission = builderOverlayPermission.create();
                            // Shown only while the dashboard is on top and not finishing.
                            if (dialogOverlayPermission != null && MainApplication.sLastActivity instanceof ContractorDashBoardNew && !MainApplication.sLastActivity.isFinishing()) {
                                if (!dialogOverlayPermission.isShowing()) {
                                    dialogOverlayPermission.show();
                                }
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms one leave-now alarm for the first future visit that uses the today process. It stops
     * the lock screen and returns when the user has the feature off or there is no such visit.
     * From Android O on, without overlay permission it asks for it and returns. Visits at a
     * business address, added offline or virtual get no alarm.
     */
    public static void prepareLeaveNowAlarms() {
        try {
            // Both the leave-now alarm setting and the today-process setting must be on.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_leave_now_alarm() || !MainApplication.getLoginUser().isActivate_today_process()) {
                NotificationUtils.stopLockScreen(true);
                return;
            }


            try {
                // From API 26 on, the alarm needs permission to draw over other apps; without it
                // the permission is asked for and nothing is armed.
                if (MainApplication.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!Settings.canDrawOverlays(MainApplication.getContext())) {
                        overlayPermissionDialog();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Only the first visit of this list is considered.
            final List<BookingMultipleDays> tomorrowAndFutureBookings = BookingMultipleDays.getFutureDatesAppliedForTodayProcess(0, true);

            // These values record the visit and time of the alarm armed last.
            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("lock_screen_arrive_now", MODE_PRIVATE);

            // 0 by default, so the first run always differs.
            int visit_idTemp = prefs.getInt("visit_id_temp", 0);

            long alarm_timeTemp = prefs.getLong("alarm_time", 0);


            // No visits left, so the lock screen is stopped.
            if (tomorrowAndFutureBookings == null || tomorrowAndFutureBookings.size() <= 0) {
                NotificationUtils.stopLockScreen(true);
                return;
            }

            // A visit at a business address, added offline or virtual returns without arming or
            // stopping.
            final BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
            if (bookingMultipleDays == null || bookingMultipleDays.getBooking() == null || (bookingMultipleDays.getBooking().getBusiness_address() != 0) || bookingMultipleDays.isIs_added_offline() ||
                    bookingMultipleDays.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                return;
            }
            Log.i("ssssssssssssssss", "prepareLeaveNowAlarms: booking_id " + bookingMultipleDays.getBooking().getId());


            // Computing and setting the alarm runs on its own thread; the method returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {


                        // Lead time: the booking duration times 1000, or 3,000,000 when the
                        // duration is not positive. A start at 09:00 with a duration of 1800 gives
                        // 09:00 − (30 + 10) min = 08:20.
                        long time = 3000000;
                        if (bookingMultipleDays.getBooking().getBooking_duration() > 0) {
                            time = (long) (bookingMultipleDays.getBooking().getBooking_duration() * 1000);
                        }

                        // Alarm fires the travel time plus ten minutes before the visit starts
                        long arriveAlarmTime = bookingMultipleDays.getDateStart().getTime() - (time + 600000);

                        if (bookingMultipleDays.getBooking() != null) {
                            // 1 for a base visit, 0 otherwise.
                            int isRecurring = bookingMultipleDays.is_base() ? 1 : 0;

                            LeaveNowAlarmReceiver leaveNowAlarmReceiver = new LeaveNowAlarmReceiver();
                            int id = bookingMultipleDays.getId();
                            // Base visits are keyed by booking id, other visits by visit id.
                            int visitID = (isRecurring == 1) ? bookingMultipleDays.getBooking().getId() : id;


                            Log.i("ssssssssssssssss", "prepareLeaveNowAlarms: visit_idTemp " + visit_idTemp + " visitID " + visitID + " alarmTime " + arriveAlarmTime + " alarm_timeTemp " + alarm_timeTemp);

                            // Sets the alarm again only when the key or the time differs from the
                            // values stored under lock_screen_arrive_now.
                            if (visit_idTemp != visitID || arriveAlarmTime != alarm_timeTemp) {
                                Calendar alarmCalendar = Calendar.getInstance();
                                alarmCalendar.setTime(new Date(arriveAlarmTime));
                                // The calendar carries the same alarm time as the millisecond
                                // value.
                                leaveNowAlarmReceiver.setAlarm(MainApplication.getContext(), bookingMultipleDays.getBooking().getId(), visitID, isRecurring, arriveAlarmTime, alarmCalendar, true);
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a reminder one day before the first accepted future visit, unless that visit id is the
     * one already stored. With the setting off, the stored alarm is stopped. A visit starting
     * Tuesday 08:00 gets a reminder on Monday at 08:00.
     */
    public static void preparePreviousDayAlarm() {
        try {
            // Setting off or no user: stops the alarm for the stored booking id and returns.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isEnable_previous_day_alarm()) {

                Log.i("PreviousDayAlarm", "PreviousDayAlarm flag is off from settings ");
                SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE);
                int alarmID = prefs.getInt("alarm_id_booking_id", 0);
                // The stored booking id picks which alarm to stop.
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                return;
            }


            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE);

            // -1 by default, so any visit id arms the alarm on the first run.
            int visit_idTemp = prefs.getInt("visit_id", -1);

            // Only the first visit in this list is considered.
            final List<BookingMultipleDays> tomorrowAndFutureBookings = BookingMultipleDays.getAcceptedTomorrowFutureBooking(false);
            if (tomorrowAndFutureBookings == null || tomorrowAndFutureBookings.size() <= 0) {
                Log.i("PreviousDayAlarm", "tomorrowAndFutureBookings is empty ");
                return;
            }

            BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
            Calendar time = Calendar.getInstance();
            if (bookingMultipleDays != null) {
                int id = bookingMultipleDays.getId();
                if (visit_idTemp != id) {
                    // Same time of day, one calendar day earlier.
                    time.setTime(bookingMultipleDays.getDateStart());
                    time.add(Calendar.DATE, -1);
                    // The booking id and visit id are passed so the receiver can open the matching
                    // dialog.
                    new PreviousDayJobAlarmReceiver().setAlarm(time, MainApplication.getContext(), true, 0, bookingMultipleDays.getBooking().getId(), id);
                } else {
                    Log.i("PreviousDayAlarm", "alarm already set");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accept and decline reminder. It is off when the setting is off or services are always
     * accepted. With a stored count of 0 it arms for the first pending booking, or stops the alarm
     * when none is pending. Any other count stops the stored alarm while bookings are still
     * pending.
     */
    public static void prepareAcceptDeclineAlarm() {
        try {
            // Feature off: stops the alarm for the stored booking id and returns.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_accept_reject_alarm() || MainApplication.getLoginUser().isService_always_accepted()) {

                Log.i("AcceptDeclineAlarm", "AcceptDeclineAlarm flag is off from settings ");
                SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", MODE_PRIVATE);
                int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                return;
            }

            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", MODE_PRIVATE);


            // 0 by default; only a count of 0 arms a new alarm.
            int count = prefs.getInt("accept_decline_alarm_count", 0);
            Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm count : " + count);

            List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();

            // Count 0: arm for the first pending booking, or stop when none is pending.
            if (count == 0) {
                if (acceptDeclineBookings != null && acceptDeclineBookings.size() > 0) {
                    Booking booking = null;
                    // Takes the first booking the iterator gives.
                    for (Booking b : acceptDeclineBookings) {
                        booking = b;
                        break;
                    }
                    Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm: setAlarm");
                    AcceptDeclineServicesAlarmReceiver acceptDeclineServicesAlarmReceiver = new AcceptDeclineServicesAlarmReceiver();
                    // Starts with the receiver's INIT_PERIOD for that booking.
                    acceptDeclineServicesAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, booking.getId());

                } else {

                    Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is empty ");
                    int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                    AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                }
            } else {
                Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is opened ");
                // A non-zero count with pending bookings stops the stored alarm; with none pending
                // nothing changes.
                if (acceptDeclineBookings != null && !acceptDeclineBookings.isEmpty()) {
                    int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                    AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For non-subworkers, arms an awaiting-update alarm for each booking awaiting an update that
     * has no visit with an action today, using the accept and decline INIT_PERIOD. Nothing is
     * stopped here.
     */
    public static void prepareAwaitingUpdateBookingAlarm() {
        try {
            // Subworkers get no awaiting-update alarms.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                return;
            }

            // The same query that showAwaitingUpdateDialog uses.
            List<Booking> datesWithAction = Booking.getBookingsAwaitingUpdate();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (Booking b : datesWithAction) {
                    // A booking with an action today is skipped, as in showAwaitingUpdateDialog.
                    if (BookingMultipleDays.getTodayDatesWithAction(b.getId()).isEmpty()) {
                        Log.i(AwaitingUpdateBookingAlarmReceiver.class.getName(), "prepareAwaitingUpdateBookingAlarm: setAlarm dashboard " + datesWithAction.size());
                        AwaitingUpdateBookingAlarmReceiver awaitingUpdateBookingAlarmReceiver = new AwaitingUpdateBookingAlarmReceiver();
                        // Each qualifying booking gets its own alarm, keyed by booking id.
                        awaitingUpdateBookingAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, b.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each start-job visit, arms the alarm when the booking is at an on-site address (business
     * address 0) and its status allows the today process for the visit's location need; otherwise
     * stops that booking's alarm.
     */
    public static void prepareStartJobAlarm() {
        try {
            // Visits that need a start-job action.
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getStartJobVisits();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    // On-site only, and the status must allow the today process.
                    if (b.getBooking() != null && b.getBooking().getBusiness_address() == 0 &&
                            BookingStatus.canRunTodayProcess(b.getBooking().getStatus(), b.getNeed_visit_location())) {
                        Log.i(StartJobAlarmReceiver.class.getName(), "prepareStartJobAlarm: setAlarm dashboard " + datesWithAction.size());
                        StartJobAlarmReceiver startJobAlarmReceiver = new StartJobAlarmReceiver();
                        startJobAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, b.getBooking().getId(), b);
                    } else {
                        if (b.getBooking() != null) {
                            // Stops the alarm for bookings that no longer qualify.
                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), b.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like prepareStartJobAlarm for past visits that need finishing, without the on-site address
     * check. Alarms are keyed by booking id.
     */
    public static void prepareFinishJobAlarm() {
        try {
            // Past visits that still need a finish action.
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getPastVisitsNeededFinishJob();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    Log.i(FinishJobAlarmReceiver.class.getName(), "prepareFinishJobAlarm: setAlarm dashboard " + datesWithAction.size());
                    // Only the status check applies; business-address visits are included.
                    if (b.getBooking() != null && BookingStatus.canRunTodayProcess(b.getBooking().getStatus(), b.getNeed_visit_location())) {
                        FinishJobAlarmReceiver finishJobAlarmReceiver = new FinishJobAlarmReceiver();
                        finishJobAlarmReceiver.setAlarm(MainApplication.getContext(), false, 0, b.getBooking().getId(), b);
                    } else {
                        if (b.getBooking() != null) {
                            // Stops the alarm for bookings that no longer qualify.
                            FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), b.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for visits waiting to be marked arrived: arms when the status allows the today
     * process, otherwise stops that booking's alarm.
     */
    public static void prepareArrivedJobAlarm() {
        try {
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getVisitsNeededArrived();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    Log.i(ArrivedJobAlarmReceiver.class.getName(), "prepareArrivedJobAlarm: setAlarm dashboard " + datesWithAction.size());
                    // Only the status check applies here as well.
                    if (b.getBooking() != null && BookingStatus.canRunTodayProcess(b.getBooking().getStatus(), b.getNeed_visit_location())) {
                        ArrivedJobAlarmReceiver arrivedJobAlarmReceiver = new ArrivedJobAlarmReceiver();
                        arrivedJobAlarmReceiver.setAlarm(MainApplication.getContext(), 0, b.getBooking().getId(), b);
                    } else {
                        if (b.getBooking() != null) {
                            ArrivedJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), b.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the accept/decline dialog when there are bookings waiting for an answer
    private void forceAcceptAndDeclineServices() {
        // Runs from prepareAllAlarms's worker thread, so the dialog is posted to the UI thread.
        try {
            // The same feature check as prepareAcceptDeclineAlarm; off means no dialog.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_accept_reject_alarm() || MainApplication.getLoginUser().isService_always_accepted()) {
                return;
            }

            // No pending bookings means no dialog.
            List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
            if (acceptDeclineBookings == null || acceptDeclineBookings.isEmpty()) {
                return;
            }

            try {
                // Only while the dashboard is on top and not finishing.
                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew && !isFinishing()) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Set on the UI thread before the dialog is built, so later
                                // prompts hold back.
                                isAlarmShow = true;
                                AcceptDeclineServicesAlarmDialog newFragment = AcceptDeclineServicesAlarmDialog.newInstance(ContractorDashBoardNew.this, 0, false);
                                FragmentManager fragmentManager = MainApplication.sLastActivity.getSupportFragmentManager();
                                // A dialog already added under this tag prevents a second one.
                                Fragment fragment = fragmentManager.findFragmentByTag("AcceptDeclineServicesAlarmDialog");
                                // Shows only when no fragment with this tag exists and the new one
                                // is not yet added or visible.
                                if (fragment == null || !fragment.isAdded()) {
                                    if (fragment == null && !newFragment.isAdded() && !newFragment.isVisible()) {
                                        // Runs pending transactions first, so the fragment manager
                                        // is up to date before show.
                                        fragmentManager.executePendingTransactions();
                                        newFragment.show(fragmentManager, "AcceptDeclineServicesAlarmDialog");
                                    }
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts the tracking service when there are today visits with an action, otherwise stops it
    private void shouldRunTrackingServiceNew() {
        // Starts the tracking service when today has visits with an action, or stops it when there
        // are none.
        try {
            // Visits today that have an action.
            List<BookingMultipleDays> todayDatesWithAction = BookingMultipleDays.getTodayDatesWithAction();
            if (todayDatesWithAction != null && !todayDatesWithAction.isEmpty()) {
                // Starts only when the service is not running and the user's today-process setting
                // is on; it is started through sLastActivity.
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class) && MainApplication.getLoginUser().isActivate_today_process()) {
                    Intent intent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                    MainApplication.sLastActivity.startService(intent);
                } else {
                    Log.i("ContractorDashBoard", " there is a tracking service running already  ");
                }
            } else {
                // Stopped through this activity when today has no visits with an action.
                Intent intent = new Intent(this, TrackingServiceNew.class);
                stopService(intent);
                Log.i("ContractorDashBoard", " no today bookings with today process active");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The single-argument callback variant; this screen ignores it.
     */
    @Override
    public void refreshSchedule(Booking booking) {

    }

}
