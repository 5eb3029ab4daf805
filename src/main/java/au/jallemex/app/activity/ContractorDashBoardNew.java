package au.jallemex.app.activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.dialog.dashboard.PreviousDayJobAlarmDialog;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.CalenderListener;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.singleton.ProfileSignelton;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * Dashboard screen for a contractor. It holds the week calendar, the pager of bookings for the
 * selected day, a Google map of job locations and the dialogs that alarm notifications open.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    private String TAG = "ContractorDashBoardNew";

    LocalDateTime mSlLocalDateTime;

    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 11;
    public static final int REQUEST_START_JOB = 2;
    public static final int REQUEST_FINISH_JOB = 1;
    private static final int REQUEST_INVITE = 7;
    static AlertDialog.Builder builderOverlayPermission;
    static AlertDialog dialogOverlayPermission;
    RWeekCalendar rCalendarFragment;
    public DashCalUtils calUtils;
    TextView tvBookingsCount, tvTotalCostRevenue;
    Toolbar my_toolbar;
    public BottomNavigation toolbarBottom;
    NewWrapContentViewPager vpBookingList;
    LinearLayout llBookingMap;
    ProgressBar progressBar;
    FrameLayout crouton;
    public BookingDashboard currentBookingDashboard;
    SwipeRefreshLayout mPullRefreshScrollView;
    LinearLayout ll_route, ll_location;
    public BookingDashboard selectedBookingDashboard;
    TextView tv_goto_next_booking, txtEstDistance;
    ViewGroup ll_dates_layout, rl_location_route, ll_close_map_view, ll_logout_progress_bar, ll_returns, ll_data_not_synced;

    WorkAroundMapView mMapView;
    private GoogleMap googleMap;
    private BitmapDescriptor markIconGray;
    private TextView syncTime;

    public TextView tv_on_my_way;
    ViewGroup ll_toolbar_bottom;
    View elevation;
    private BadgeView bookingBadgeView, notificationBadgeView, messagesBadgeView;
    BroadcastReceiver downloadingBarBroadcastReceiver;

    public BookingDashBoardNewPagerAdapter pagerAdapter;

    int bookingID = 0;
    boolean isRestart;
    boolean isFromLogin = false;
    boolean isSync = false;
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();
    boolean notFirstVisit;
    LinearLayout llNoBookings;
    int indexOfAwaitingUpdateBookingsWithoutTodayProcess = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that mMapView.onCreate(bundle) in afterViews gets the saved state. On a first
        // launch savedInstanceState is null, so the default Bundle below is replaced with null
        // here.
        this.bundle = savedInstanceState;
        setContentView(R.layout.activity_contractor_dashboard_new);
        Log.i("mmmmmmmmmmmmmmmm", "onCreate: ");

        llNoBookings = findViewById(R.id.llNoBookings);
        tvBookingsCount = (TextView) findViewById(R.id.txt_bookings_count_new);
        tvTotalCostRevenue = (TextView) findViewById(R.id.txt_total_cost_revenue_m);

        txtEstDistance = (TextView) findViewById(R.id.txtEstDistance);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbarBottom = (BottomNavigation) findViewById(R.id.bottom_nav);


        vpBookingList = (NewWrapContentViewPager) findViewById(R.id.vp_booking_list);

        crouton = (FrameLayout) findViewById(R.id.crouton);

        llBookingMap = (LinearLayout) findViewById(R.id.ll_booking_map);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar_m);

        mPullRefreshScrollView = (SwipeRefreshLayout) findViewById(R.id.dashScrollview_new);
        ll_route = (LinearLayout) findViewById(R.id.ll_route);
        ll_location = (LinearLayout) findViewById(R.id.ll_location_m);

        tv_goto_next_booking = (TextView) findViewById(R.id.tv_goto_next_booking);
        ll_dates_layout = (ViewGroup) findViewById(R.id.ll_dates_layout);
        rl_location_route = (ViewGroup) findViewById(R.id.rl_location_route);
        ll_toolbar_bottom = (ViewGroup) findViewById(R.id.ll_toolbar_bottom);

        ll_close_map_view = (ViewGroup) findViewById(R.id.ll_close_map_view);
        elevation = (View) findViewById(R.id.elevation);

        mMapView = (WorkAroundMapView) findViewById(R.id.mapView);

        ll_logout_progress_bar = (ViewGroup) findViewById(R.id.ll_logout_progress_bar);

        ll_returns = (ViewGroup) findViewById(R.id.ll_returns);
        ll_data_not_synced = (ViewGroup) findViewById(R.id.ll_data_not_synced);


        // The extras must be read before afterViews(), which branches on isFromLogin, isSync,
        // notFirstVisit and bookingID. A bookingID of 0 means there is no booking to open.
        if (getIntent() != null) {
            bookingID = getIntent().getIntExtra("bookingID", 0);
            isRestart = getIntent().getBooleanExtra("isRestart", false);
            isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
            isSync = getIntent().getBooleanExtra("isSync", false);
            notFirstVisit = getIntent().getBooleanExtra("notFirstVisit", false);

        }

        afterViews();


    }


    public void afterViews() {
        Utils.setHardwareAcceleratedON(getWindow());
        MainApplication.sLastActivity = this;

        if (MainApplication.getLoginUser() != null) {
            isShowBillingInfo = MainApplication.getLoginUser().isShow_billing_info_for_fieldworker();
            isShowFieldworkerShare = MainApplication.getLoginUser().isShow_fieldworker_share();
        }

        // draw the layout behind the status bar and color the bar itself
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The layout is drawn behind the status bar, so the date row is pushed down by the bar's
        // height to stay visible.
        ll_dates_layout.setPadding(0, getStatusBarHeight(), 0, 0);
        getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));

        if (MainApplication.getLoginUser() != null) {
            // The "" + prefix turns a null company name into the text "null" rather than storing a
            // null.
            Constants.COMPANY_ID = "" + MainApplication.getLoginUser().getCompany_id();
            Constants.COMPANY_NAME = "" + MainApplication.getLoginUser().getCompany_name();
        }

        SharedPreferences isContractorAgreementChangedPrefs = MainApplication.getContext().getSharedPreferences("contractor_agreement_change",
                MODE_PRIVATE);
        boolean isContractorAgreementChanged = isContractorAgreementChangedPrefs.getBoolean("is_contractor_agreement_changed", false);

        // A changed contractor agreement takes priority over everything else. The timezone check
        // runs only on a plain launch: not after login, not after a sync, and not on a repeat
        // visit. Every other case goes straight to the guide check.
        if (isContractorAgreementChanged) {
            signupNewContractorAgreement();
        } else {
            if (!isFromLogin && !isSync & !notFirstVisit) {
                getTimezone();
            } else {
                checkGuide();
            }
        }

        // Map setup errors are recorded and swallowed so the dashboard still opens without a
        // working map.
        try {
            mMapView.onCreate(bundle);
            // Touching the map turns pull-to-refresh off, so vertical drags pan the map instead of
            // starting a refresh. Returning false lets the map still handle the touch.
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

        // Booking details open on top of the dashboard, so the back button returns here.
        if (bookingID != 0) {
            //show booking details
            Intent intent = new Intent(ContractorDashBoardNew.this, BookingDetailesActivityNew.class);
            intent.putExtra("bookingID", bookingID);
            startActivity(intent);
        }

        setCustomActionBar();
        setBottomToolBar();


        calUtils = new DashCalUtils();
        calUtils.setDashSelectedDate(DashCalUtils.getNow());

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
        mPullRefreshScrollView.setProgressViewOffset(false, Utils.dp2pxInt(64), Utils.dp2pxInt(80));
        mPullRefreshScrollView.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));

        Utils.setBackgroundColor(tv_goto_next_booking, ContextCompat.getColor(MainApplication.sContext, R.color.colorPrimary));
        tv_goto_next_booking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The search starts from the currently selected date, and the first booking in the
                // returned list decides the new day.
                List<BookingDashboard> bookingDashboardsList = BookingDashboard.getBookingDashboardByNextDate(MainApplication.getLoginUser(), mSlLocalDateTime.toDate());

                if (bookingDashboardsList == null || bookingDashboardsList.isEmpty()) {

                    Snackbar.make(view, getString(R.string.there_are_no_bookings), Snackbar.LENGTH_LONG).show();

                } else {
                    Calendar sCalendar = Calendar.getInstance();
                    // The time is cut to midnight so the whole day is selected. For example, a
                    // booking starting at 14:35 becomes 00:00:00.000 on the same date.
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


        CheckAndRequestPermission.shouldShowRequestNotificationPermission(this);

        GetDataByCount.runService(this);
        checkAlarms();
        getRoute();
        getJobLocation();
        closeMapView();
        syncDataThenPrepareAlarms();
        shouldRunTrackingServiceNew();

        try {

            // Using replace rather than add keeps a single calendar fragment in the container.
            // commit() runs later, so the listeners below are attached to the instance before it
            // is shown.
            rCalendarFragment = new RWeekCalendar();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Add the fragment to the FrameLayout
            transaction.replace(R.id.calendar_container, rCalendarFragment);
            transaction.commit();

            CalenderListener lsOnSelectedDate = new CalenderListener() {
                @Override
                public void onSelectPicker() {

                }

                @Override
                public void onSelectDate(LocalDateTime sl) {
                    // The database load runs before mSlLocalDateTime is updated. While it runs,
                    // the field still holds the previously selected date.
                    Calendar sCalendar = Calendar.getInstance();
                    sCalendar.setTime(sl.toDate());
                    selectedDateFromDatabase(sCalendar);
                    mSlLocalDateTime = sl;
                }
            };
            rCalendarFragment.setCalenderListener(lsOnSelectedDate);
            rCalendarFragment.setSwipeEnableListener(mPullRefreshScrollView);
            // The initial selection is the current moment, not midnight, unlike the date set by
            // the next-booking button.
            mSlLocalDateTime = LocalDateTime.now();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isShowBillingInfo;
    /**
     * Replaced in onCreate with savedInstanceState before any read.
     */
    Bundle bundle = new Bundle();

    /**
     * The "type" extra tells which alarm opened the screen: 1 is leave now, 2 is running late, 3
     * is no longer attending and 4 is the previous-day alarm. A value of -1 means the screen was
     * not opened from an alarm. Booking and visit ids default to 0, and is_base defaults to 1.
     */
    private void checkAlarms() {
        try {
            if (getIntent() != null) {
                if (getIntent().getIntExtra("type", -1) != -1) {
                    int openFrom = getIntent().getIntExtra("type", -1);
                    switch (openFrom) {
                        case 1:
                            // leave now
                            BookingDashboard currentBookingDashboardClickedOnVisit = BookingDashboard.getVisitForRunningLateAlarm(getIntent()
                                            .getIntExtra("booking_id", 0),
                                    getIntent().getIntExtra("visit_id", 0),
                                    getIntent().getIntExtra("is_base", 1));
                            // isAlarmShow stops prepareAllAlarms from also showing the
                            // update-needed dialog.
                            isAlarmShow = true;
                            openLeaveNowDialog(currentBookingDashboardClickedOnVisit, false);
                            forceSync = true;
                            break;
                        case 2:
                            // running late
                            currentBookingDashboardClickedOnVisit = BookingDashboard.getVisitForRunningLateAlarm(getIntent()
                                            .getIntExtra("booking_id", 0),
                                    getIntent().getIntExtra("visit_id", 0),
                                    getIntent().getIntExtra("is_base", 1));
                            if (currentBookingDashboardClickedOnVisit != null && currentBookingDashboardClickedOnVisit.getBooking() != null) {
                                isAlarmShow = true;
                                openRunningLateDialog(currentBookingDashboardClickedOnVisit, false);
                            } else {
                                NotificationUtils.stopLockScreen(true);
                            }
                            forceSync = true;
                            break;
                        case 3:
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
                        case 4:
                            // previous day alarm
                            isAlarmShow = true;
                            try {
                                int bookingId = getIntent().getIntExtra("alarm_id_booking_id", 0);
                                int v_id = getIntent().getIntExtra("visit_id", 0);
                                // The default reminder is assumed when the extra is absent.
                                boolean isDefaultAlarm = getIntent().getBooleanExtra("showReminderMe", true);

                                PreviousDayJobAlarmDialog previousDayJobAlarmDialog = PreviousDayJobAlarmDialog.newInstance(ContractorDashBoardNew.this, bookingId, isDefaultAlarm, v_id,
                                        false);
                                if (this instanceof ContractorDashBoardNew) {
                                    // The break leaves the switch, so no dialog is shown on a
                                    // finishing activity.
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
     * The leave-now and previous-day alarms are skipped when the screen was opened from their own
     * alarm screens. The update-needed check runs only when no alarm, timezone or update dialog is
     * already showing.
     */
    private void prepareAllAlarms() {
        forceAcceptAndDeclineServices();
        if (!getIntent().getBooleanExtra("from_alarm_screen", false))
            prepareLeaveNowAlarms();
        if (!getIntent().getBooleanExtra("from_prev_alarm_screen", false))
            preparePreviousDayAlarm();
        prepareAcceptDeclineAlarm();
        prepareAwaitingUpdateBookingAlarm();
        prepareStartJobAlarm();
        prepareArrivedJobAlarm();
        prepareFinishJobAlarm();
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
     * Runs on a new thread and records any exception instead of throwing it. The user guide opens
     * only when connected, authorised, below 100% profile completeness and not on a repeat visit.
     */
    public void checkLess100ProfileCompletness() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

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
     * The not-synced bar stays visible while GetDataByCount is running. A broadcast on the
     * downloading-bar action hides it. When the service is not running the bar is hidden at once.
     */
    private void showDownloadingBar() {
        try {

            if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                ll_data_not_synced.setVisibility(View.VISIBLE);
                IntentFilter intentFilter = new IntentFilter(getString(R.string.downloading_bar_receiver));
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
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

    private boolean isNeverAskMeChecked = false;
    private boolean isShowFieldworkerShare = true;
    private boolean isTimeZoneDialogShow = false;
    private boolean isUpdateNeedDialogShow = false;
    /**
     * This flag and the two dialog flags above it gate the update-needed prompt in
     * prepareAllAlarms.
     */
    private boolean isAlarmShow = false;
    private boolean isShowAwaitingUpdateDialog = false;

    /**
     * Set by alarm types 1 to 3 in checkAlarms. Type 4 leaves it unchanged.
     */
    private boolean forceSync = false;

    Marker lastOpenned = null;


    private int lastPagerIndex = -1;

    /**
     * Markers are keyed by position, so two markers at the same LatLng share one entry and the
     * later one replaces the earlier.
     */
    private Map<LatLng, Marker> mapMarkers = new HashMap<>();

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // The downloading-bar receiver is dropped when the screen stops. Any error here is
            // printed and swallowed so onStop still completes.
            if (downloadingBarBroadcastReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadingBarBroadcastReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
