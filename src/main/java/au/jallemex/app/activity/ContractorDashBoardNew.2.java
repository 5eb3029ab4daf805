package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Contractor dashboard: bottom toolbar and action bar wiring, badge counts, sync and alarm
 * bookkeeping, and the booking pager that shows the selected date's jobs on the map.
 */
public class ContractorDashBoardNew extends BaseActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        AddNextScheduleVisitCallBack {

    Toolbar my_toolbar;
    TextView tvBookingsCount;
    TextView tvTotalCostRevenue;
    NewWrapContentViewPager vpBookingList;
    LinearLayout llNoBookings;
    ViewGroup ll_returns;
    LinearLayout llBookingMap;
    TextView txtEstDistance;
    ProgressBar progressBar;
    public BottomNavigation toolbarBottom;
    WorkAroundMapView mMapView;

    private BitmapDescriptor markIconGray;

    public BookingDashboard selectedBookingDashboard;
    public BookingDashBoardNewPagerAdapter pagerAdapter;

    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();

    /**
     * -1 means no page has been selected for the current list.
     */
    private int lastPagerIndex = -1;

    private TextView syncTime;
    private BadgeView notificationBadgeView;
    private BadgeView messagesBadgeView;
    private BadgeView bookingBadgeView;

    private boolean isShowFieldworkerShare = true;
    private boolean isShowBillingInfo;

    private boolean isTimeZoneDialogShow = false;
    private boolean isUpdateNeedDialogShow = false;
    private boolean isAlarmShow = false;

    /**
     * Makes the next daily sync check run even if today's pass has already happened. It is cleared
     * as soon as that pass starts.
     */
    private boolean forceSync = false;

    /**
     * Posts updateNeeded() only when no alarm, time-zone or update dialog is showing, so a second
     * dialog never stacks on one already open. The post runs it on the main looper after the
     * onResume() call below has finished.
     */
    private void onResumeWithUpdateNeedDialog() {
        Log.i("mmmmmmmmmmmmmmmm", "onResumeWithUpdateNeedDialog: ");
        if (!isAlarmShow) {
            if (!isTimeZoneDialogShow) {
                if (!isUpdateNeedDialogShow) {
                    new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateNeeded();
                        }
                    });
                }
            }
        }
        // Reruns the same refresh path as the lifecycle callback: badges, sync time, the selected
        // date's bookings and the map.
        onResume();
    }

    @Override
    protected void onResume() {
        // These are separate try blocks so a failure in toolbar or map setup does not stop the
        // badge, sync-time and date refresh below.
        try {
            Log.i("mmmmmmmmmmmmmmmm", "onResume: ");
            super.onResume();

            // Background callbacks post UI work through sLastActivity, so it must point here
            // before they run.
            MainApplication.sLastActivity = ContractorDashBoardNew.this;

            toolbarBottom.setSelectedItem();
            mMapView.onResume();
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            changeLastUpdateTime();
            setBadgeViewForBottomToolBar();
            refreshSelectedDate();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        showDownloadingBar();

        try {
            // Rebuilt on every resume. If building it fails, the previous icon is kept.
            markIconGray = BitmapDescriptorFactory.fromBitmap(Utils.getMarkerBitmapFromView(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_666)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The agreement prompt appears only when the change flag is set and three days have passed
        // since the last change.
        boolean isNeedToPassContractorAgreement = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", 0).getBoolean("is_contractor_agreement_changed", false);
        if (isNeedToPassContractorAgreement && isPassThreeDayForLastAgreementChanged()) {
            signupNewContractorAgreement();
        }
    }

    private void setBottomToolBar() {
        LinearLayout llBooking = (LinearLayout) findViewById(R.id.ll_booking);
        TextView taBooking = (TextView) findViewById(R.id.ta_booking);

        LinearLayout llMessages = (LinearLayout) findViewById(R.id.ll_messages);
        TextCustomeAwesome taMessages = (TextCustomeAwesome) findViewById(R.id.ta_messages);

        LinearLayout llCalendar = (LinearLayout) findViewById(R.id.ll_calendar);

        LinearLayout llNotification = (LinearLayout) findViewById(R.id.ll_notification);
        TextAwesome taNotification = (TextAwesome) findViewById(R.id.ta_notification);

        // Each listener is attached only if its view exists in the layout. Only the messages
        // screen requires a connection. The others open offline.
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

        // Badges are anchored to the icon views and start hidden until a positive count is set.
        this.notificationBadgeView = new BadgeView(getApplicationContext(), taNotification);
        this.messagesBadgeView = new BadgeView(getApplicationContext(), taMessages);
        this.bookingBadgeView = new BadgeView(getApplicationContext(), taBooking);

    }

    private void setBadgeViewForBottomToolBar() {

        try {
            int notificationUnSeenCount = AllNotification.getUnSeenNotifications();

            String count = notificationUnSeenCount + "";
            // add into application icon
            if (notificationUnSeenCount > 0) {
                try {
                    ShortcutBadger.applyCount(ContractorDashBoardNew.this, notificationUnSeenCount);

                    // An activated badge only gets new text. Otherwise it is positioned, sized and
                    // shown.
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

            setMessagesBadgeView();

            // The booking badge count is kept by the bottom navigation view itself.
            if (toolbarBottom != null)
                toolbarBottom.setBookingsCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the UI thread of whichever activity sLastActivity holds. It updates this activity's
     * badge view and does nothing when sLastActivity is null.
     */
    public void onPostMessagesBadge(final int unReportedMessagesCount) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String count = unReportedMessagesCount + "";
                        if (unReportedMessagesCount > 0) {

                            // An activated badge only gets its text changed. Otherwise its
                            // position, size and visibility are set before it is shown.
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

    public void setMessagesBadgeView() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int unReportedMessagesCount = 0;
                try {
                    // Counted off the UI thread. If the first count is zero, the count with
                    // argument 0 is used instead. The result goes back through
                    // onPostMessagesBadge.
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
     * Only the search view is handled. Clicks from other views are ignored.
     */
    private class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View i) {
            if (i.getId() == R.id.txtSearchActivity) {

                startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
            }
        }
    }

    private void setCustomActionBar() {
        try {
            setSupportActionBar(my_toolbar);

                /* menu navigation_action_bar */
            LinearLayout llMenuButton = (LinearLayout) findViewById(R.id.menuButton);
            this.syncTime = (TextView) findViewById(R.id.sync_time);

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
            TextView search = (TextView) findViewById(R.id.txtSearchActivity);
            ActionBarListener listener = new ActionBarListener();
            if (search != null)
                search.setOnClickListener(listener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters. Updated bookings are uploaded first, and only when connected. Alarms are then
     * rebuilt from local data even when offline. The daily sync check and the last-update label
     * follow.
     */
    private void syncDataThenPrepareAlarms() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        HelloActivity.saveUpdatedBooking();
                    }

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
     * Despite the name, this compares against today's local midnight, not a 24-hour gap. A sync at
     * 23:50 followed by one at 00:10 the next day still triggers. The default of 0 makes the first
     * run always trigger. It does nothing while offline.
     */
    private void autoSyncAfter24Hours() {
        if (MainApplication.isConnected) {
            SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);

            long syncedDate = preferences.getLong("syncedDate", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The stored value equals today's midnight in milliseconds only after today's pass has
            // run. forceSync bypasses that check. A time-zone change moves midnight, so it
            // triggers again.
            if (syncedDate != calendar.getTimeInMillis() || forceSync) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Today's date is recorded and forceSync cleared before the refresh is
                            // posted, so a refresh failure does not repeat the pass the same day.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("syncedDate", calendar.getTimeInMillis());
                            editor.apply();
                            forceSync = false;
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // sLastActivity may be another screen by now, so the
                                            // refresh is skipped unless the dashboard is still in
                                            // front.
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
     * Fetches sync data off the UI thread. On success, the dashboard rerun with the dialog check
     * only happens if the dashboard is still in front. Pull-to-refresh is dismissed on both
     * success and failure.
     */
    public void updatedData() {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Utils.getSyncData();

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
     * Callable from any thread, because the label update is posted to the UI thread. If building
     * the text fails, the label is cleared.
     */
    public void changeLastUpdateTime() {

        if (MainApplication.sLastActivity != null) {

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String last_sync = getString(R.string.last_update) + Utils.changeLastUpdateTime();
                        syncTime.setText(last_sync);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        syncTime.setText("");
                    }
                }
            });

        }
    }

    /**
     * Reloads the list in place, so the pager listener below always reads the latest bookings.
     */
    public void selectedDateFromDatabase(Calendar cal) {
        try {
            Log.i("mmmmmmmmmmmmmmmm", "selectedDateFromDatabase: ");
            bookingDashboardsList.clear();
            bookingDashboardsList.addAll(BookingDashboard.getBookingDashboardByDate(MainApplication.getLoginUser(), cal.getTime(), true, isShowBillingInfo, isShowFieldworkerShare, false));

            // The count and the total are read from Utils only after the query call above, not
            // from the returned list.
            String looksLike = Utils.BookingCount + "";
            tvBookingsCount.setText(looksLike);

            if (isShowBillingInfo || isShowFieldworkerShare) {
                ll_returns.setVisibility(View.VISIBLE);
                String turnover = Utils.setCurrency() + Utils.precision.format(Utils.totalCost);
                tvTotalCostRevenue.setText(turnover);
            } else {
                ll_returns.setVisibility(View.GONE);
            }

            if (!bookingDashboardsList.isEmpty()) {
                vpBookingList.setVisibility(View.VISIBLE);
                getEstimateDistance(bookingDashboardsList);

                ArrayList<BookingDashboard> bookingList = new ArrayList<>(Utils.removeDuplicationsItems(bookingDashboardsList));
                pagerAdapter = new BookingDashBoardNewPagerAdapter(this, vpBookingList, bookingList);
                vpBookingList.setAdapter(pagerAdapter);

                vpBookingList.setClipToPadding(false);
                // Keeps up to three pages on each side of the current card alive.
                vpBookingList.setOffscreenPageLimit(3);

                int pageMargin;
                // A negative margin lets neighbouring cards overlap the current one. With
                // clipToPadding off, they show in the padding. It is 64dp minus 5dp, each
                // truncated to whole pixels. At density 2.0 that is 128 - 10 = 118px, applied as
                // -118. It is only used when there is more than one booking.
                if (bookingDashboardsList.size() > 1) {
                    pageMargin = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics())) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    vpBookingList.setPageMargin(-pageMargin);
                }

                // -1 means no page has been chosen yet, so the first page is used. A remembered
                // index past the end of the new list falls back to 0. For example, index 3 with 2
                // bookings gives 0.
                if (lastPagerIndex == -1) {
                    lastPagerIndex = 0;
                } else {
                    if (bookingDashboardsList.size() - 1 < lastPagerIndex) {
                        lastPagerIndex = 0;
                    }
                }

                vpBookingList.setCurrentItem(lastPagerIndex);

                llNoBookings.setVisibility(View.GONE);
                // The map is built only when Play Services is available. Otherwise the map
                // container is hidden.
                if (Utils.checkPlayServices()) {
                    iniMap();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                vpBookingList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int index) {
                        try {

                            lastPagerIndex = index;
                            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                                selectedBookingDashboard = bookingDashboardsList.get(index);

                                BookingDashboard bookingDashboard = bookingDashboardsList.get(index);
                                // Virtual bookings have no job location to mark. The camera moves
                                // to the logged-in user's coordinates at zoom 6 instead. Nothing
                                // happens if no user is logged in.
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
                        // Pull-to-refresh is enabled only while the pager is idle, so horizontal
                        // swipes between cards cannot start a refresh.
                        enableDisableSwipeRefresh(position == ViewPager.SCROLL_STATE_IDLE);
                    }
                });
            } else {
                // Resetting to -1 makes the next non-empty list open on its first page. The
                // distance label shows zero and the spinner is hidden.
                lastPagerIndex = -1;
                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                String distance = Utils.precision2.format(0L) + Utils.getDistanceUnit();
                txtEstDistance.setText(distance);
                txtEstDistance.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                vpBookingList.setVisibility(View.GONE);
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
}
