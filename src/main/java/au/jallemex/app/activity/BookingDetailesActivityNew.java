/*
 * Loads the booking named by the "bookingID" extra, notes its id in shared preferences and shows
 * it as a three-page pager: the JobFragment at page 0, and two PageFragments that ask this
 * activity's createPage for the schedule list and the photo grid. refreshBookingDetails rereads
 * the booking from the database and rebuilds the "on my way" button, the total and the schedule
 * adapter. Each dialog and callback routes through refreshBooking, which refreshes this screen and
 * then hands the fresh booking to the job page. The photo grid and the job page's slider share one
 * list, jobFragment.images, so a change to it shows on both. Camera results become uploads through
 * UploadImageService, or ImageOffline rows when there is no connection.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.LayoutInflater;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsImagesListAdapter;
import au.jallemex.app.adapter.bookingdetails.BookingDetailsScheduleVisitAdapter;
import au.jallemex.app.annca.internal.ui.camera2.Camera2Activity;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.Image;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddEditBookingDiscountDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddSuggestedAppointmentsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.fragment.bookingdetials.JobFragment;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.ImageBookingDetailsCallBack;
import au.jallemex.app.models.TimeInterval;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.UploadImageService;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of one booking ("bookingID"), the host of the booking-details fragments and dialogs:
 * the job page (JobFragment), the worker's visits (the schedule) and the booking's photos, with the
 * booking's total and its discount above them.
 */
public class BookingDetailesActivityNew extends BaseActivity implements BookingDetailsAddEditActionsCallBack,
        AddNextScheduleVisitCallBack, AddEditBookingDiscountDialog.EditDiscountInterface, ImageBookingDetailsCallBack {

    /**
     * Replaced with a fresh database copy on each refreshBookingDetails, so it holds the latest
     * stored state rather than the copy the screen opened with.
     */
    public Booking booking;
    public ViewPager viewPager;
    public View ll_on_my_way;
    TextView tv_chat_badge, tv_total;
    BookingDiscussionResponse discussionBooking;
    JobFragment jobFragment;
    /**
     * Final and filled in place: refreshBookingDetails clears and refills it, then wraps it in a
     * new schedule adapter.
     */
    final ArrayList<BookingMultipleDays> visits = new ArrayList<>();
    BookingDetailsScheduleVisitAdapter scheduleAdapter;
    RecyclerView rv_schedule;
    BookingDetailsImagesListAdapter imagesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_detailes_new);
        viewPager = findViewById(R.id.viewPager);
        ll_on_my_way = findViewById(R.id.ll_on_my_way);
        tv_chat_badge = findViewById(R.id.tv_chat_badge);
        tv_total = findViewById(R.id.tv_total);
        ll_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLeaveNowDialog(true);
            }
        });
        // A missing extra gives id 0. A null lookup finishes the screen, and the return stops the
        // setup below from dereferencing a null booking.
        booking = Booking.getByID(getIntent().getIntExtra("bookingID", 0));
        if (booking == null) {
            finish();
            return;
        }
        SharedPreferenceConstant.setSharedPreferenceLastBookingDetailsActivityNewBookingID(this, booking.getId());
        tv_total.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the sub total, and its saved discount comes back through
                // editDiscount.
                AddEditBookingDiscountDialog.getInstance(booking, booking.getSub_total())
                        .show(getSupportFragmentManager(), "AddEditBookingDiscountDialog");
            }
        });
        // FragmentPagerAdapter tags page 0 as "android:switcher:<pager id>:0". After recreation
        // the fragment manager already holds that JobFragment, and reusing it keeps jobFragment
        // pointing at the page actually shown, so refreshBooking, deleteImage and the photo grid
        // reach the visible instance.
        Fragment restoredJob = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":0");
        jobFragment = restoredJob instanceof JobFragment ? (JobFragment) restoredJob : JobFragment.newInstance(booking.getId());
        // With this behaviour only the page in view is resumed; the others stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? jobFragment : PageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                // Three pages (job, schedule, photos), matching the three titles indexed below.
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The position indexes the title array directly, so getCount must stay at 3 or a
                // new title must be added.
                return getString(new int[]{R.string.tab_job, R.string.tab_schedule, R.string.tab_photos}[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // Must run before the schedule page is built, because createPage hands it the
        // scheduleAdapter that this call creates.
        refreshBookingDetails();
    }

    /**
     * The schedule (1) and photos (2) pages; the photos are those the job page loaded.
     */
    View createPage(int position) {
        if (position == 1) {
            // Kept in a field so that a later refreshBookingDetails can swap in its new adapter;
            // until this page exists, that swap is skipped.
            rv_schedule = new RecyclerView(this);
            rv_schedule.setLayoutManager(new LinearLayoutManager(this));
            rv_schedule.setAdapter(scheduleAdapter);
            return rv_schedule;
        }
        GridView gv_images = new GridView(this);
        gv_images.setNumColumns(3);
        // The grid wraps the job page's own images list, cast to ArrayList, so the list must
        // already be loaded and must be an ArrayList. A removal in deleteImage then shows in both
        // views.
        imagesAdapter = new BookingDetailsImagesListAdapter(this, (ArrayList<Image>) jobFragment.images, this);
        gv_images.setAdapter(imagesAdapter);
        TextView tv_add_photo = new TextView(this);
        tv_add_photo.setId(R.id.tv_add_photo);
        tv_add_photo.setText(R.string.add_photo);
        // The padding is in pixels, not dp.
        tv_add_photo.setPadding(24, 24, 24, 24);
        tv_add_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 200 is the one onActivityResult routes to uploadPhotos.
                startActivityForResult(new Intent(BookingDetailesActivityNew.this, Camera2Activity.class), 200);
            }
        });
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(tv_add_photo);
        page.addView(gv_images);
        return page;
    }

    /**
     * The services list starts the service editor from this screen, the schedule the start and
     * finish of a visit: a saved service or the visit's new state shows. The photos that the
     * camera screen hands back (a taken one as 999, those picked as RESULT_OK) are uploaded to the
     * booking by UploadImageService; with no connection they wait as ImageOffline rows for the
     * offline replay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 200 with 999 or RESULT_OK uploads. Any other request with RESULT_OK refreshes the
        // booking. A cancelled camera (200 with RESULT_CANCELED) does nothing.
        if (requestCode == 200 && (resultCode == 999 || resultCode == RESULT_OK)) {
            uploadPhotos(data);
        } else if (resultCode == RESULT_OK) {
            refreshBooking(booking);
        }
    }

    /**
     * Back in front after a screen that the job page starts without a result, such as the address
     * editor, which stores the server's copy of the booking: the job page lists its addresses anew.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reads the booking from the database instead of using the field, because the other screen
        // stored a newer copy. onRestart runs only on returning from a stopped state, not on first
        // launch.
        jobFragment.refreshBookingAddress(Booking.getByID(booking.getId()));
    }

    private void uploadPhotos(Intent data) {
        ArrayList<ImageRequestObjectBookingDetails> images = new ArrayList<>();
        // Connectivity is checked for each path. For example, three paths while connected become
        // one service start with three items, while three paths offline become three ImageOffline
        // rows and no service start.
        for (String path : BeforePhotoBookingDetailsFragment.paths(data)) {
            if (MainApplication.isConnected) {
                ImageRequestObjectBookingDetails image = new ImageRequestObjectBookingDetails();
                image.setBookingId(String.valueOf(booking.getId()));
                image.setImageFile(path);
                images.add(image);
            } else {
                new ImageOffline(booking.getId(), path).save();
            }
        }
        // The service starts only when at least one path was queued for upload.
        if (!images.isEmpty()) {
            Intent intent = new Intent(this, UploadImageService.class);
            intent.putExtra("imgList", images);
            intent.putExtra("bookingID", booking.getId());
            intent.putExtra("UploadImageLocation", 1);
            // The service is started in the foreground, so on newer Android versions it must
            // promote itself with startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Only the page position is stored, in its arguments, so the system can recreate the fragment.
     * Its view comes from the host's createPage, so the cast below requires this activity as host.
     */
    public static class PageFragment extends Fragment {

        static PageFragment newInstance(int position) {
            PageFragment fragment = new PageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return ((BookingDetailesActivityNew) requireActivity()).createPage(requireArguments().getInt("position"));
        }
    }

    /**
     * Reloads the booking; "on my way" shows while today has a visit of it not yet on its way.
     */
    public void refreshBookingDetails() {
        booking = Booking.getByID(booking.getId());
        BookingMultipleDays visit = getTodayVisit();
        // Shown only when today has a visit whose scheduled_visit_job_status is below 2; otherwise
        // GONE.
        ll_on_my_way.setVisibility(visit != null && visit.getScheduled_visit_job_status() < 2 ? View.VISIBLE : View.GONE);
        // The total shows only for a logged-in user whose billing flag is on. The first
        // placeholder is the HTML-decoded currency symbol joined to the quote, the second the
        // total discount, both passed through Utils.precision.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            tv_total.setText(getString(R.string.booking_total, Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()) + Utils.precision.format(booking.getQoute()),
                    Utils.precision.format(booking.getTotal_discount())));
        } else {
            tv_total.setVisibility(View.GONE);
        }
        visits.clear();
        visits.addAll(BookingMultipleDays.getVisitsByBookingAndContractorId(booking.getId()));
        // The schedule's adapter holds the booking whose status its rows and footer follow.
        scheduleAdapter = new BookingDetailsScheduleVisitAdapter(visits, booking, this);
        // Null until the schedule page has been created.
        if (rv_schedule != null) {
            rv_schedule.setAdapter(scheduleAdapter);
        }
    }

    @Override
    public void refreshBooking(Booking booking) {
        refreshBookingDetails();
        jobFragment.refreshBooking(this.booking);
    }

    /**
     * Both schedule callbacks and editDiscount simply delegate to refreshBooking and ignore their
     * own arguments.
     */
    @Override
    public void refreshSchedule(Booking booking) {
        refreshBooking(booking);
    }

    @Override
    public void refreshSchedule(BookingMultipleDays bookingMultipleDays, Booking booking, boolean isEdit) {
        refreshBooking(booking);
    }

    @Override
    public void editDiscount(Booking booking) {
        refreshBooking(booking);
    }

    /**
     * The photo the server deleted leaves the grid and the job page's slider.
     */
    @Override
    public void deleteImage(int position) {
        // The position indexes the shared list, so one removal updates both the grid and the
        // slider. imagesAdapter exists only once the photos page has been created.
        jobFragment.images.remove(position);
        imagesAdapter.notifyDataSetChanged();
        if (jobFragment.adapter != null) {
            jobFragment.adapter.notifyDataSetChanged();
        }
    }

    private BookingMultipleDays getTodayVisit() {
        if (booking == null) {
            return null;
        }
        // Takes the first of today's visits that the query returns; a null or empty result means
        // no visit today.
        List<BookingMultipleDays> todayVisits = BookingMultipleDays.getTodayDatesWithAction(booking.getId());
        return todayVisits == null || todayVisits.isEmpty() ? null : todayVisits.get(0);
    }

    /**
     * Failed and missed visits are handled alike: the booking's start-job alarm and notification
     * stop, then the screen refreshes.
     */
    public void failedVisit(int bookingId) {
        StartJobAlarmReceiver.stopAlarmAndNotification(this, bookingId);
        refreshBookingDetails();
    }

    public void missedVisit(int bookingId) {
        StartJobAlarmReceiver.stopAlarmAndNotification(this, bookingId);
        refreshBookingDetails();
    }

    public void openLeaveNowDialog(boolean isGranted) {
        BookingMultipleDays visit = getTodayVisit();
        // No dialog is shown without a visit today or while the activity is finishing.
        if (visit == null || isFinishing()) {
            return;
        }
        // A failure while showing the dialog, such as the IllegalStateException a DialogFragment
        // throws after the state was saved, is logged to Crashlytics instead of crashing the
        // screen.
        try {
            DialogFragment dialog = LeaveNowBookingDetailsDialog.getInstance(booking, visit, isGranted, refreshCallback());
            dialog.show(getSupportFragmentManager(), "LeaveNowBookingDetailsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The booking's status is updated through the finish-job status dialog of its last visit.
     */
    public void openChangeStatusBookingDetailsDialog() {
        List<BookingMultipleDays> visits = BookingMultipleDays.getVisitsByBookingAndContractorId(booking.getId());
        if (visits == null || visits.isEmpty() || isFinishing()) {
            return;
        }
        try {
            // Uses the last visit of the list the query returns.
            FinishJobStatusBookingDetailsDialog.getInstance(booking, visits.get(visits.size() - 1), true, false)
                    .show(getSupportFragmentManager(), "FinishJobStatusBookingDetailsDialog");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * isNew opens the dialog without the suggestions already made (by day).
     */
    public void openAddSuggestedAppointmentsDialog(boolean isNew, ArrayList<TimeInterval> suggestions) {
        // When it is not new and suggestions exist, the caller's list itself is passed to the
        // dialog, not a copy.
        ArrayList<TimeInterval> intervals = isNew || suggestions == null ? new ArrayList<TimeInterval>() : suggestions;
        AddSuggestedAppointmentsDialog.newInstance(booking, intervals, new AddSuggestedAppointmentsDialog.onSave() {
            @Override
            public void onSuccess(ArrayList<TimeInterval> suggesteAppointment) {
                // Refreshes with the current field booking; the saved intervals are not used here.
                refreshBooking(booking);
            }
        }).show(getSupportFragmentManager(), "AddSuggestedAppointmentsDialog");
    }

    public void setDiscussionBooking(BookingDiscussionResponse discussionBooking) {
        this.discussionBooking = discussionBooking;
    }

    /**
     * The number of discussion messages on the chat badge, hidden at 0.
     */
    public void setChatBadgeView(int count) {
        // A count of 0 or less hides the badge but still sets its text.
        tv_chat_badge.setText(String.valueOf(count));
        tv_chat_badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Both success forms refresh through runOnUiThread, so the views are touched on the UI thread
     * whichever thread the dialog calls from. A failure leaves the screen as it is.
     */
    private GeneralCallback refreshCallback() {
        return new GeneralCallback() {
            @Override
            public void onSuccess() {
                refreshOnUiThread();
            }

            @Override
            public void onSuccess(int position) {
                refreshOnUiThread();
            }

            @Override
            public void onFailed() {
            }
        };
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshBookingDetails();
            }
        });
    }
}
