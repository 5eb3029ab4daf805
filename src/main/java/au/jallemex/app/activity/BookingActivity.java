/*
 * Shows one filtered list of bookings, chosen by the launching intent's extras, and pages in more
 * rows as the user scrolls to the end. When visit_status is "new-requests", rows come from the
 * server page by page into bookings behind a BookingsRepeatedAdapter. Otherwise rows are read from
 * the local database into bookingHeaderSectionItemList behind a
 * BottomBarBookingRecyclerViewAdapter, and one server page is fetched first when the local count
 * is zero. Each load runs on a new thread and posts its view changes back with runOnUiThread. Both
 * paths share offset, Limit, bookingCountsInDatabase and loadingMore: onResume starts a first load
 * only while offset is 0, and the scroll listener asks for the next page only while the known
 * count is at least offset and no load is running.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarBookingRecyclerViewAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingsRepeatedAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.interfaces.BookingHeaderSectionItem;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.view.BottomNavigation;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class BookingActivity extends BaseActivity {
    /**
     * Status label from the intent; when set it becomes the title and selects the status filter,
     * checked after visit_status in the loaders.
     */
    String bookingStatus;
    /**
     * Label passed to getType and to the status dashboard query; getType compares it with string
     * resources to pick the server type.
     */
    String englishBookingStatus;
    RecyclerView list;
    LinearLayout llNoBookings;
    ProgressBar pb_loading;
    TextView tvBack;
    LinearLayout todayBtn;
    boolean highlight_btm_bar = false;
    LinearLayoutManager llm = new LinearLayoutManager(this);
    TextAwesome taMenu;
    TextView taBack;
    Toolbar my_toolbar;
    /**
     * Saved scroll state: index is an adapter position and top is the first child's pixel offset
     * below the list's top padding; -1 means nothing has been saved yet.
     */
    private int index = -1, top = -1;
    ShimmerFrameLayout mShimmerViewContainer;
    public ViewGroup ll_loading_placeholders;
    LinearLayout bnSearch;
    /**
     * Rows requested so far; each page load adds Limit, so 0 means no load has begun and makes
     * onResume start one.
     */
    private long offset = 0;
    LinearLayout textViewDataNotSynced;
    String Awaiting_Approval;
    String up_coming;
    String allBookings;
    BottomNavigation bottomBar;
    /**
     * Copy of Awaiting_Approval taken at the start of each full reload, and tested by both
     * database loaders to pick the awaiting-approval query.
     */
    private String Awaiting_Approval_value;
    private String type;
    public ViewGroup ll_progress;
    public BottomBarBookingRecyclerViewAdapter adapter;
    /**
     * Total rows known for the current filter; the scroll listener pages further only while this
     * is at least offset.
     */
    private int bookingCountsInDatabase = 0;
    private List<BookingHeaderSectionItem> bookingHeaderSectionItemList = new ArrayList<>();

    /**
     * Server rows for the new-requests path; later pages are appended here, and the list is
     * cleared only by onActivityResult, not by a fresh getNewRequests call.
     */
    ArrayList<Booking> bookings = new ArrayList<>();
    /**
     * Page size: each load advances offset by 20 rows.
     */
    private long Limit = 20;
    String visit_status;

    private int page_count = 0;
    /**
     * True while a page load is running; set and cleared on the UI thread, so repeated scroll
     * events at the list end cannot start a second load.
     */
    private boolean loadingMore = false;
    LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        list = findViewById(R.id.list);
        tvBack = findViewById(R.id.tv_back);
        textViewDataNotSynced = findViewById(R.id.ll_data_not_synced);
        llNoBookings = findViewById(R.id.ll_no_bookings);
        my_toolbar = findViewById(R.id.my_toolbar);
        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);
        pb_loading = findViewById(R.id.pb_loading);
        todayBtn = findViewById(R.id.todayBtn);
        bottomBar = findViewById(R.id.bottom_nav);
        taMenu = findViewById(R.id.ta_menu);
        taBack = findViewById(R.id.ta_back);
        ll_progress = findViewById(R.id.ll_progress);
        inflater = (LayoutInflater) MainApplication.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getIntent() != null) {
            // Any missing extra stays null, and which of bookingStatus, visit_status,
            // Awaiting_Approval and up_coming are null decides which query the loaders run.
            try {
                bookingStatus = getIntent().getStringExtra("bookingStatus");
                englishBookingStatus = getIntent().getStringExtra("englishBookingStatus");
                visit_status = getIntent().getStringExtra("visit_status");
                Awaiting_Approval = getIntent().getStringExtra("Awaiting_Approval");
                up_coming = getIntent().getStringExtra("up_coming");
                allBookings = getIntent().getStringExtra("allBookings");
                highlight_btm_bar = getIntent().getBooleanExtra("highlight_btm_bar", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        afterViews();
    }

    /**
     * Sets up the toolbar, title and click handlers, starts the shimmer placeholders that stay up
     * until a first load finishes, and installs the scroll listener that drives paging.
     */
    public void afterViews() {
        list.setLayoutManager(llm);
        setSupportActionBar(my_toolbar);
        Utils.setHardwareAcceleratedON(getWindow());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        tvBack.setText(bookingStatus);
        // Without a status label this is the top-level bookings screen, so it shows the menu icon
        // that opens HomesActivity in place of the back arrow; setTvBack swaps them again when a
        // load sets a filter title.
        if (bookingStatus != null) {
            tvBack.setText(bookingStatus);
        } else {
            tvBack.setText(R.string.home_tabs_bookings);
            taBack.setVisibility(View.GONE);
            taMenu.setVisibility(View.VISIBLE);
        }

        taMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), HomesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        bnSearch = findViewById(R.id.btnsearch);
        bnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(BookingActivity.this, SearchActivity.class));
            }
        });


        taBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is true once the list has moved away from its top, so
                // the toolbar gets a 6dp shadow only while content sits beneath it.
                if (recyclerView.canScrollVertically(-1)) {
                    my_toolbar.setElevation(Utils.dpToPx(6));
                } else
                    my_toolbar.setElevation(0);
                Log.i("mmmmmmmmmmmmmm", "onScrolled: ");
                todayBtn.setVisibility(View.GONE);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // findLastCompletelyVisibleItemPosition gives -1 when no item is fully visible,
                // which the next test rejects.
                int pos = layoutManager != null ? layoutManager.findLastCompletelyVisibleItemPosition() : 0;
                if (pos != -1 && pos == recyclerView.getAdapter().getItemCount() - 1) {
                    Log.i("mmmmmmmmmmmmmm", "onScrolled: 22222");
                    // Example: after the first page offset is 20; with 45 rows counted, pages load
                    // at offsets 20 and 40, then offset is 60 and 45 >= 60 fails, so paging stops.
                    if (!loadingMore && bookingCountsInDatabase >= offset) {
                        loadingMore = true;
                        pb_loading.setVisibility(View.VISIBLE);
                        // Kept so the loader can scroll back to this item after
                        // notifyDataSetChanged.
                        index = pos;
                        // Same filter test as onResume, so each path keeps paging the source it
                        // started with.
                        if (visit_status != null && visit_status.equalsIgnoreCase("new-requests"))
                            getNewRequests(true);
                        else getAllDataFromDataBase();
                    }
                }
            }
        });
    }

    /**
     * Loads one page of new requests from the server on a background thread. With next false it
     * first resets the paging counters and shows the placeholders, and its result installs a new
     * adapter; with next true it appends to bookings and refreshes the current adapter.
     */
    private void getNewRequests(boolean next) {

        try {
            if (!next) {
                bookingCountsInDatabase = 0;
                offset = 0;
                page_count = 0;
                mShimmerViewContainer.startShimmerAnimation();
                ll_loading_placeholders.setVisibility(View.VISIBLE);
                textViewDataNotSynced.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                llNoBookings.setVisibility(View.GONE);
                setTvBack(getString(R.string.statustabs_bookingrequests));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Offline, only the offline message is shown; the finally block still
                        // clears loadingMore.
                        if (MainApplication.isConnected) {
                            // page_count rises before each request, so the first call asks the
                            // server for page 1; it is reset to 0 on a fresh load and when a result
                            // from request 3002 comes back OK for new requests.
                            page_count++;
                            Log.i("mmmmmmmmmmmmmm", "getNewRequests: ");
                            GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType("new-requests", page_count);
                            // A null or unauthorised response skips every view update; only the
                            // finally block runs.
                            if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                                final GetAllBookingResponse.ResultAllBookingObject resultBooking = getAllBookingResponse.getResultAllBookingObject();
                                if (resultBooking != null && resultBooking.getBookings() != null && !resultBooking.getBookings().isEmpty()) {
                                    if (bookings != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Done on the UI thread so the count, offset and
                                                    // list change together. Example: a first page of 20
                                                    // gives count 20 and offset 20, which still allows
                                                    // paging; a second page of 5 gives 25 and 40, which
                                                    // stops it.
                                                    bookings.addAll(resultBooking.getBookings());
                                                    bookingCountsInDatabase = bookings.size();
                                                    offset += Limit;
                                                    if (!next) {
                                                        BookingsRepeatedAdapter adapter1 = new BookingsRepeatedAdapter(bookings, BookingActivity.this);

                                                        list.setAdapter(adapter1);
                                                        mShimmerViewContainer.useDefaults();
                                                        ll_loading_placeholders.setVisibility(View.GONE);
                                                    } else {
                                                        list.getAdapter().notifyDataSetChanged();

                                                        pb_loading.setVisibility(View.GONE);
                                                        if (index != -1)
                                                            list.scrollToPosition(index);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // An empty first page shows the no-bookings view; an
                                                // empty later page leaves the list as it is.
                                                if (!next) {
                                                    mShimmerViewContainer.useDefaults();
                                                    ll_loading_placeholders.setVisibility(View.GONE);
                                                    list.setVisibility(View.GONE);
                                                    llNoBookings.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });


                                // Posted after the list update, so the scroll listener's progress
                                // bar is hidden for any authorised response, empty or not.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb_loading.setVisibility(View.GONE);
                                    }
                                });

                            }


                        } else
                            MsgWrapper.MsgInternetIsOfflineBookings();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally so a failed or offline request still lets the next
                        // scroll to the end try again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingMore = false;
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {

        super.onPause();
        // save index and top position
        index = llm.findFirstVisibleItemPosition();
        // A missing first child, as with an empty list, gives a top of 0.
        View v = list.getChildAt(0);
        top = (v == null) ? 0 : (v.getTop() - list.getPaddingTop());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("mmmmmmmmmmmmmm", "onResume: ");
        // setTvBack and getDataFromDataBase post their UI work through sLastActivity, so it is set
        // before any load starts here.
        MainApplication.sLastActivity = this;

        bottomBar.setSelectedItem();
        todayBtn.setVisibility(View.GONE);
        // Only a screen with nothing loaded starts a first load, so returning from another screen
        // keeps the list. For new requests, onActivityResult runs before onResume and resets
        // offset to 0, which forces a reload here.
        if (offset == 0) {
            if (visit_status != null && visit_status.equalsIgnoreCase("new-requests"))
                getNewRequests(false);

            else
                getDataFromDataBase();
        }

        // The saved position is restored only if it lies within the rows already requested; for
        // example index 25 with offset 20 is skipped. On a database first load, that load's UI
        // runnable restores it instead.
        if (index != -1)
            if (index < offset) {
                llm.scrollToPositionWithOffset(index, top);
            }


        // The not-synced banner shows while the GetDataByCount service is running.
        if (Utils.isMyServiceRunning(GetDataByCount.class))
            textViewDataNotSynced.setVisibility(View.VISIBLE);
        else
            textViewDataNotSynced.setVisibility(View.GONE);
    }



    /**
     * Full reload of the database path: resets the count and offset and shows the placeholders.
     * Then, on a background thread, it takes the type and count from the first non-null of
     * visit_status, bookingStatus and Awaiting_Approval_value, or from all bookings. It loads the
     * first page through getDataByType and installs a new adapter on the UI thread.
     */
    public void getDataFromDataBase() {
        bookingCountsInDatabase = 0;
        Awaiting_Approval_value = Awaiting_Approval;
        offset = 0;
        mShimmerViewContainer.startShimmerAnimation();
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        textViewDataNotSynced.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        llNoBookings.setVisibility(View.GONE);

        try {
            if (allBookings != null)
                setTvBack(allBookings);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // visit_status here is never "new-requests", which onResume sends to
                    // getNewRequests; "pending" maps to the new-requests server type and any other
                    // value to rejected.
                    if (visit_status != null) {
                        if (visit_status.equalsIgnoreCase("pending")) {
                            setTvBack(getString(R.string.statustabs_bookingrequests));
                            bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), visit_status);
                            type = "new-requests";
                        } else {
                            setTvBack(getString(R.string.accept_status_list_rejected));
                            bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), visit_status);
                            type = "rejected";
                        }
                    } else if (bookingStatus != null) {
                        // The count comes back as text; a value that does not parse throws
                        // NumberFormatException into the catch below.
                        bookingCountsInDatabase = Integer.parseInt(Booking.getTotalStatus(bookingStatus, true));
                        type = getType(englishBookingStatus);
                    } else if (Awaiting_Approval_value != null) {
                        setTvBack(getString(R.string.awaitingApprovalString));
                        bookingCountsInDatabase = BookingDashboard.getBookingsByWaitingApproveCount(MainApplication.getLoginUser());
                        type = "awaiting-approval";
                    } else {
                        bookingCountsInDatabase = BookingDashboard.getBookingsUserDateCount(MainApplication.getLoginUser());
                        type = "all-bookings";
                    }

                    // Runs on this background thread, so its network and database calls block only
                    // this thread.
                    getDataByType(type);

                    // Posted through sLastActivity; if it is null, nothing is shown and the
                    // placeholders stay.
                    if (MainApplication.sLastActivity != null)
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Each full reload builds a new adapter over the loaded rows;
                                    // an empty result shows the no-bookings view instead.
                                    if (bookingHeaderSectionItemList != null && !bookingHeaderSectionItemList.isEmpty()) {
                                        list.setVisibility(View.VISIBLE);
                                        adapter = new BottomBarBookingRecyclerViewAdapter(bookingHeaderSectionItemList, new ArrayList<BookingHeaderSectionItem>(), BookingActivity.this, null);
                                        list.setAdapter(adapter);
                                    } else {
                                        list.setVisibility(View.GONE);
                                        llNoBookings.setVisibility(View.VISIBLE);
                                    }

                                    if (index != -1)
                                        llm.scrollToPositionWithOffset(index, top);

                                    todayBtn.setVisibility(View.GONE);
                                    mShimmerViewContainer.useDefaults();
                                    ll_loading_placeholders.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        }).start();
    }


    /**
     * Reads the next database page on a background thread, then on the UI thread clears
     * loadingMore, refreshes the adapter built by getDataFromDataBase and scrolls back to the
     * saved end position; the UI step runs even when the query throws.
     */
    public void getAllDataFromDataBase() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getNextBookingsFromDatabase();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingMore = false;
                        list.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        pb_loading.setVisibility(View.GONE);
                        if (index != -1)
                            list.scrollToPosition(index);

                    }
                });
            }
        }).start();
    }

    /**
     * Posts to the UI thread of sLastActivity, so loader threads can call it; it shows the back
     * arrow in place of the menu icon, and when sLastActivity is null the title is not changed.
     */
    public void setTvBack(final String title) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    taMenu.setVisibility(View.GONE);
                    taBack.setVisibility(View.VISIBLE);
                    tvBack.setText(title);
                }
            });
    }


    /**
     * Loads the first page for the given server type. If no local rows were counted and the device
     * is online with GetDataByCount running, one server page is saved before the database read.
     * Online without that service, nothing is read and offset does not advance. Offline, only a
     * message is shown.
     */
    public void getDataByType(String type) {

        if (bookingCountsInDatabase == 0) {
            if (MainApplication.isConnected) {
                if (Utils.isMyServiceRunning(GetDataByCount.class)) {
                    // call api to return all bookings and save it in the database
                    GetAllBookingResponse getAllBookingResponse = RequestWrapper.getDataByType(type, 1);

                    // A null or unauthorised response saves nothing but still falls through to the
                    // database read.
                    if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                        GetAllBookingResponse.ResultAllBookingObject resultBooking = getAllBookingResponse.getResultAllBookingObject();
                        if (resultBooking != null) {
                            ArrayList<Booking> bookings = resultBooking.getBookings();

                            if (bookings != null && bookings.size() > 0)
                                Booking.saveBookings(bookings);
                        }

                    }
                    getBookingsFromDatabase();
                }

            } else {
                MsgWrapper.MsgInternetIsOfflineBookings();
            }
        } else
            getBookingsFromDatabase();

    }

    /**
     * Reads the page at offset 0 for the active filter, in the same priority order as
     * getDataFromDataBase, and recounts from the database after any save; it then advances offset
     * by Limit so the next page starts at row 20.
     */
    private void getBookingsFromDatabase() {

        if (visit_status != null) {

            bookingHeaderSectionItemList = BookingDashboard.getBookingDashboardByBookingAcceptStatus(MainApplication.getLoginUser(), visit_status, 0, bookingHeaderSectionItemList);

            if (visit_status.equalsIgnoreCase("pending"))
                bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), visit_status);
            else
                bookingCountsInDatabase = BookingDashboard.getBookingsDateByBookingAcceptStatusCount(MainApplication.getLoginUser(), visit_status);

        } else if (bookingStatus != null) {
            bookingHeaderSectionItemList = BookingDashboard.getBookingDashBoardByBookingStatus(MainApplication.getLoginUser(), englishBookingStatus, 0, bookingHeaderSectionItemList);
            bookingCountsInDatabase = Integer.parseInt(Booking.getTotalStatus(bookingStatus, true));

        } else if (Awaiting_Approval_value != null) {
            bookingHeaderSectionItemList = BookingDashboard.getBookingDashboardByWaitingApprove(MainApplication.getLoginUser(), 0, bookingHeaderSectionItemList);
            bookingCountsInDatabase = BookingDashboard.getBookingsByWaitingApproveCount(MainApplication.getLoginUser());

        } else {

            // The upcoming query gets Limit as its page size; this branch leaves
            // bookingCountsInDatabase at the all-bookings count set in getDataFromDataBase.
            if (up_coming != null && up_coming.equalsIgnoreCase(getString(R.string.upcomingBookingsString))) {

                bookingHeaderSectionItemList = BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), 0, Limit, bookingHeaderSectionItemList, false);


                // Posted to the UI thread because this method runs on a loader thread.
                if (bookingHeaderSectionItemList == null || bookingHeaderSectionItemList.size() == 0)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            llNoBookings.setVisibility(View.VISIBLE);
                        }
                    });

            } else {
                bookingHeaderSectionItemList = BookingDashboard.getBookingsUserDate(MainApplication.getLoginUser(), 0, bookingHeaderSectionItemList);
                bookingCountsInDatabase = BookingDashboard.getBookingsUserDateCount(MainApplication.getLoginUser());

            }
        }
        offset += Limit;
    }

    /**
     * Appends the page at the current offset for the same filter as getBookingsFromDatabase, then
     * advances offset by Limit; getAllDataFromDataBase then refreshes the adapter made by the
     * first load, so that load must come first.
     */
    private void getNextBookingsFromDatabase() {

        if (visit_status != null) {

            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashboardByBookingAcceptStatus(MainApplication.getLoginUser(), visit_status, offset, bookingHeaderSectionItemList));

        } else if (bookingStatus != null) {
            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashBoardByBookingStatus(MainApplication.getLoginUser(), englishBookingStatus, offset, bookingHeaderSectionItemList));

        } else if (Awaiting_Approval_value != null) {
            bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingDashboardByWaitingApprove(MainApplication.getLoginUser(), offset, bookingHeaderSectionItemList));

        } else {

            if (up_coming != null && up_coming.equalsIgnoreCase(getString(R.string.upcomingBookingsString))) {

                bookingHeaderSectionItemList.addAll(BookingDashboard.getUpcomingBookingDashBoard(MainApplication.getLoginUser(), offset, Limit, bookingHeaderSectionItemList, false));

            } else {
                bookingHeaderSectionItemList.addAll(BookingDashboard.getBookingsUserDate(MainApplication.getLoginUser(), offset, bookingHeaderSectionItemList));
            }
        }
        offset += Limit;
    }

    /**
     * Shows the ll_progress overlay; the UI-thread post lets any thread call it, and
     * dismissProgress hides it the same way.
     */
    public void showProgress() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ll_progress.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ll_progress.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Compares the label, ignoring case, with each status string resource in turn; the first match
     * gives the server type, and a label matching none is returned unchanged. Example: a label
     * equal to status_tabs_completed yields "completed".
     */
    public String getType(String bookingStatus) {
        String type = bookingStatus;
        if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_awaiting_update)))
            type = "awaiting-update";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_completed)))
            type = "completed";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_failed)))
            type = "failed";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.status_tabs_to_visit)))
            type = "to-visit";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_todo)))
            type = "to-do";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_tentative)))
            type = "tentative";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_onhold)))
            type = "on-hold";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_cancelled)))
            type = "cancelled";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_quoted)))
            type = "quoted";

        else if (bookingStatus.equalsIgnoreCase(getString(R.string.statustabs_inprocess)))
            type = "in-progress";
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On an OK result for request 3002 on the new-requests path, the loaded requests and the
        // saved position are discarded; onResume, which runs afterwards, sees offset 0 and reloads
        // from page 1 with a new adapter.
        if (requestCode == 3002 && resultCode == RESULT_OK) {
            if (visit_status != null && visit_status.equalsIgnoreCase("new-requests")) {
                page_count = 0;
                index = -1;
                top = -1;
                offset = 0;
                bookings.clear();
            }

        }
    }
}
