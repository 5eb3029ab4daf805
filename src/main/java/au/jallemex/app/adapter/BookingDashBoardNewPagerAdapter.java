/*
 * Builds one dashboard card per BookingDashboard entry for a pager, showing customer, times,
 * price, distance, visit count and services. After filling the card, a background thread decides
 * which action row it shows: accept or decline, assignment buttons, awaiting approval, plain
 * details, or the day-of-visit steps (on my way, arrived, start, finish). The on-thread step
 * mostly goes through todayProcess, which picks buttons from the visit's scheduled job status and
 * posts view changes to the UI thread. Click handlers open dialogs or activities and usually call
 * ContractorDashBoardNew.refreshSelectedDate afterwards. Distance lookups and accept or decline
 * run on their own threads, with offline paths that save to local tables, and button labels double
 * as state for the click handlers.
 */
package au.jallemex.app.adapter;

import static au.jallemex.app.Utils.Utils.capitalizeEachWord;
import static au.jallemex.app.Utils.Utils.getCountVisit;
import static au.jallemex.app.Utils.Utils.getDistanceUnit;
import static au.jallemex.app.Utils.Utils.getTimeFormat;
import static au.jallemex.app.Utils.Utils.isBetweenDays;
import static au.jallemex.app.Utils.Utils.isSameDay;
import static au.jallemex.app.Utils.Utils.precision;
import static au.jallemex.app.Utils.Utils.precision2;
import static au.jallemex.app.Utils.Utils.sdfDate;
import static au.jallemex.app.Utils.Utils.setAddress;
import static au.jallemex.app.Utils.Utils.setBackgroundColor;
import static au.jallemex.app.Utils.Utils.setBorderColor;
import static au.jallemex.app.Utils.Utils.setCurrency;
import static au.jallemex.app.Utils.Utils.setSpan;
import static au.jallemex.app.app.MainApplication.sLastActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.ArrivingNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.entities.WrappViewPager.NewWrapContentViewPager;
import au.jallemex.app.entities.WrappViewPager.ObjectAtPositionPagerAdapter;
import au.jallemex.app.interfaces.AlarmCallback;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.StartJobAlarmReceiver;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pages are keyed by the inflated card view itself: instantiateItemObject returns the root view,
 * isViewFromObject compares by equality, and destroyItemObject removes that same view from the
 * container.
 */
public class BookingDashBoardNewPagerAdapter extends ObjectAtPositionPagerAdapter {

    /**
     * Held by reference, so getCount follows whatever the caller's list holds at the time;
     * setPadding also reads its size to tell first, middle and last pages apart.
     */
    private final List<BookingDashboard> bookingDashboardList;
    /**
     * The pager passed in at construction, kept alongside the list.
     */
    NewWrapContentViewPager vpBookingList;
    /**
     * Serves as the context for inflation and animations, the UI-thread poster for most worker
     * results, the fragment manager host for dialogs, and the target of refreshSelectedDate after
     * a visit changes.
     */
    private final ContractorDashBoardNew mActivity;

    public BookingDashBoardNewPagerAdapter(ContractorDashBoardNew activity, NewWrapContentViewPager vp, List<BookingDashboard> bookingDashboards) {
        this.mActivity = activity;
        this.bookingDashboardList = bookingDashboards;
        this.vpBookingList = vp;
    }

    /**
     * An empty list gives zero pages.
     */
    public int getCount() {
        return bookingDashboardList.size();
    }

    /**
     * Identity test, because the page object handed back by instantiateItemObject is the view
     * itself.
     */
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * The cast requires the page object to be the LinearLayout root returned by
     * instantiateItemObject, which means the root of new_booking_dashboard_view must be a
     * LinearLayout.
     */
    public void destroyItemObject(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }

    /**
     * Builds a card in a fixed order: look up views, then synchronously fill text, colors and
     * listeners, then start a worker thread that picks the action row. The card is added and
     * returned before that thread finishes, so the bottom spinner covers the gap until a branch
     * hides it.
     */
    @SuppressLint("InflateParams")
    public Object instantiateItemObject(ViewGroup container, final int position) {
        BookingDashboard bookingDashboard = bookingDashboardList.get(position);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With the system inflater the card is inflated against the container without attaching,
        // so it gets the container's layout params and is attached by addView at the end; the
        // fallback uses View.inflate with the application context.
        @SuppressLint("InflateParams") final View itemView = inflater != null ? inflater.inflate(R.layout.new_booking_dashboard_view, container, false) :
                View.inflate(MainApplication.getContext(), R.layout.new_booking_dashboard_view, container);
        // Every view is looked up on this new card only and captured by the listeners and posted
        // runnables below, so each card drives its own views.
        LinearLayout llBookingDetails = itemView.findViewById(R.id.row_dashboard_cvBookingDetails);
        TextView tvStatus = itemView.findViewById(R.id.tv_status);
        TextView startDate = itemView.findViewById(R.id.tv_start_date);
        TextView visitTitle = itemView.findViewById(R.id.tv_visit);
        TextView endDate = itemView.findViewById(R.id.tv_end_date);
        TextView bookingNumber = itemView.findViewById(R.id.tv_booking_num);
        TextView tvAddress = itemView.findViewById(R.id.tv_address);
        TextView mDistance = itemView.findViewById(R.id.tv_distance);
        ProgressBar pbDistance = itemView.findViewById(R.id.pb_distance);
        TextView price = itemView.findViewById(R.id.tv_price);
        LinearLayout ll_accept_reject = itemView.findViewById(R.id.ll_accept_reject_new);
        TextView tv_decline = itemView.findViewById(R.id.ll_accept_reject_tv_decline);
        TextView tv_accept = itemView.findViewById(R.id.tv_accept);
        View vSide = itemView.findViewById(R.id.view_side);
        LinearLayout ll_accept = itemView.findViewById(R.id.ll_accept);
        TextView tv_list_service = itemView.findViewById(R.id.tv_services);

       LinearLayout ll_pb_accept = itemView.findViewById(R.id.ll_pb_accept);
        LinearLayout ll_pb_decline = itemView.findViewById(R.id.ll_pb_decline);

        LinearLayout ll_today = itemView.findViewById(R.id.ll_today);
        TextView tv_on_my_way = itemView.findViewById(R.id.tv_on_my_way);
        TextView tv_unable_to_start = itemView.findViewById(R.id.tv_unable_to_start);
        TextView tv_no_longer_attending = itemView.findViewById(R.id.tv_no_longer_attending);
        LinearLayout ll_finish_job = itemView.findViewById(R.id.ll_finish_job);
        LinearLayout ll_ontheway_to_start_job = itemView.findViewById(R.id.ll_ontheway_to_start_job);
        Chronometer tv_finish_job_timer = itemView.findViewById(R.id.chm_count);
        TextView tv_show_more = itemView.findViewById(R.id.tv_show_more);
        ProgressBar pb_rl_bottom = itemView.findViewById(R.id.pb_rl_bottom);

        View bottom_vSeparator = itemView.findViewById(R.id.row_bottom_bar_booking_list_vSeparator);

        LinearLayout ll_slide_up = itemView.findViewById(R.id.ll_slide_up);
        LinearLayout ll_awaiting_approve = itemView.findViewById(R.id.ll_awaiting_approve);
        TextView tv_awaiting_approve = itemView.findViewById(R.id.tv_awaiting_approve);
        TextView tv_list_service_clone = itemView.findViewById(R.id.tv_list_service);

        // This is the currency symbol view; the amount itself goes into price.
        TextView tv_price = itemView.findViewById(R.id.tv_price_symbol);
        ViewGroup ll_price = itemView.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
        ViewGroup ll_accept_reject_from_assignment_method = itemView.findViewById(R.id.ll_accept_reject_from_assignment_method);
        TextView tv_decline_from_assignment_method = itemView.findViewById(R.id.tv_decline_from_assignment_method);
        TextView tv_accept_from_assignment_method = itemView.findViewById(R.id.tv_accept_from_assignment_method);
        ViewGroup rl_part_of_day = itemView.findViewById(R.id.rl_part_of_day);
        ViewGroup rl_points = itemView.findViewById(R.id.rl_points);
        ViewGroup ll_distance = itemView.findViewById(R.id.ll_distance);

        // The currency symbol is set on every card, whether or not the price block ends up
        // visible.
        tv_price.setText(setCurrency());

        // Side padding depends on the page index; see setPadding for the values.
        setPadding(position, llBookingDetails);

        // The slide-up anchor stays invisible; it only supplies a screen position through
        // Utils.locateView when the services popup opens.
        ll_slide_up.setVisibility(View.INVISIBLE);

        // The raw status string drives both the status label and the color lookup in setColors.
        String statusString = bookingDashboard.getBooking().getStatus();
        setAddress(bookingDashboard.getBooking(), null, tvAddress, false);
        // Virtual bookings hide the distance block entirely, so neither the stored value nor a
        // network lookup is used for them.
        if (bookingDashboard.getBooking().getBusiness_type() != null && bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
            ll_distance.setVisibility(View.GONE);
        } else {
            ll_distance.setVisibility(View.VISIBLE);
            // Chooses stored or live distance. The stored value is used when the user's lat and
            // lon are both 0, when the booking's are both 0, when a distance is already cached on
            // the booking, or when offline. Only known positions at both ends, no cached distance
            // and a connection trigger the request. Example: user and booking both located,
            // booking_distance 0, connected, so the request runs. With no logged-in user nothing
            // is written.
            if (MainApplication.getLoginUser() != null) {
                if (MainApplication.getLoginUser().getLon() == 0 && MainApplication.getLoginUser().getLat() == 0) {
                    getDistanceDurationFromBooking(bookingDashboard, mDistance);
                } else if (bookingDashboard.getBooking().getLon() == 0 && bookingDashboard.getBooking().getLat() == 0) {
                    getDistanceDurationFromBooking(bookingDashboard, mDistance);
                } else if (bookingDashboard.getBooking().getBooking_distance() > 0) {
                    getDistanceDurationFromBooking(bookingDashboard, mDistance);
                } else if (MainApplication.isConnected) {
                    getDistanceAndDurationFromGoogle(bookingDashboard, mDistance, pbDistance);
                } else {
                    getDistanceDurationFromBooking(bookingDashboard, mDistance);
                }
            }
        }

        // Shown with capitalizeEachWord applied to the status string.
        tvStatus.setText(capitalizeEachWord(statusString));

        // Commercial customers, where customer_type matches R.string.commercial with case ignored,
        // show the business name. Everyone else shows first and last name joined by a space. A
        // null customer throws in the else branch and is caught, so the label keeps its inflated
        // text.
        try {
            if (bookingDashboard.getBooking().getCustomer() != null && bookingDashboard.getBooking().getCustomer().getCustomer_type() != null &&
                    bookingDashboard.getBooking().getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial))) {
                bookingNumber.setText(bookingDashboard.getBooking().getCustomer().getBusiness_name());
            } else {
                bookingNumber.setText(bookingDashboard.getBooking().getCustomer().getFirst_name1() + " " + bookingDashboard.getBooking().getCustomer().getLast_name1());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With billing info enabled, the quote shows unless the booking is free. Otherwise, with
        // the field worker share enabled, the contractor share shows when it is non-zero and the
        // booking is not free. In every other case the price block is INVISIBLE, which keeps its
        // layout space. Example: billing off, share on, share 0, so the block is hidden.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!bookingDashboard.getBooking().getIs_free()) {
                ll_price.setVisibility(View.VISIBLE);
                price.setText(precision.format(bookingDashboard.getBooking().getQoute()));
            } else {
                ll_price.setVisibility(View.INVISIBLE);
            }
        } else if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_fieldworker_share()) {
            if (!bookingDashboard.getBooking().getIs_free()) {
                if (bookingDashboard.getBooking().getmContractor_share() != 0) {
                    ll_price.setVisibility(View.VISIBLE);
                    price.setText(precision.format(bookingDashboard.getBooking().getmContractor_share()));
                } else {
                    ll_price.setVisibility(View.INVISIBLE);
                }
            } else {
                ll_price.setVisibility(View.INVISIBLE);
            }
        } else {
            ll_price.setVisibility(View.INVISIBLE);
        }

        // Times render through getTimeFormat with AM/PM lowered, so a formatted "9:30 AM" becomes
        // "9:30 am". Visibility is set before formatting, so a failure such as a null date is
        // printed and leaves the time views visible with their inflated text.
        try {
            // set start date end date
            startDate.setVisibility(View.VISIBLE);
            endDate.setVisibility(View.VISIBLE);
            rl_points.setVisibility(View.VISIBLE);
            // The part-of-day block is always hidden here, and the time labels and points are
            // shown instead.
            rl_part_of_day.setVisibility(View.GONE);
            startDate.setText(getTimeFormat().format(bookingDashboard.getStart_date()).replace("AM", "am").replace("PM", "pm"));
            endDate.setText(getTimeFormat().format(bookingDashboard.getEnd_date()).replace("AM", "am").replace("PM", "pm"));
            // setSpan receives both labels only after their text is set.
            setSpan(startDate, endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set visits
        setVisits(bookingDashboard, visitTitle);

        // set colors
        setColors(tvStatus, visitTitle, tv_decline, tv_accept, vSide, ll_pb_accept, ll_pb_decline, tv_on_my_way, ll_finish_job, tv_awaiting_approve, tv_show_more, statusString, tv_unable_to_start, tv_no_longer_attending);

        // set actions
        setBookingAction(bookingDashboard, itemView, tv_show_more, bottom_vSeparator, ll_slide_up, tv_list_service_clone);
        // The three-argument overload shows a single service name and toggles show more; the full
        // numbered list is built by the two-argument overload only when show more is tapped.
        setServicesName(tv_list_service, tv_show_more, bookingDashboard);
        // Wires accept and decline; the handlers act on the booking's pending visits regardless of
        // which row the worker thread later shows.
        setAcceptOrRejectAction(bookingDashboard.getBooking(), tv_accept, tv_decline, ll_accept_reject, ll_accept, ll_pb_accept, ll_pb_decline, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, bookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
        // Wires the day-of-visit buttons; their handlers read the button labels, which the worker
        // thread and todayProcess set later.
        setTodayAction(bookingDashboard, tv_on_my_way, ll_finish_job, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);

        // The spinner stays visible until a branch below posts a hide. Where that post is guarded
        // by sLastActivity being non-null, a null sLastActivity leaves it showing.
        pb_rl_bottom.setVisibility(View.VISIBLE);

        // The BookingMultipleDays and BookingStatus lookups in this thread run off the UI thread,
        // and view changes are posted back. Branches are tried in order and the first match wins.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Both dates are compared as sdfDate strings, so any start time on today's date
                // matches, not only the current instant.
                String todayDateString = sdfDate.format(new Date());
                String bookingDateString = sdfDate.format(bookingDashboard.getStart_date());
                // First branch: the visit belongs to the user as contractor or subworker, and it
                // is dated today or today lies inside a multi-day span. Its scheduled job status
                // must also be at least 2 and below 5. Example: status 3 on a visit dated today
                // with the user's subworker id enters here; status 5 falls through to later
                // branches.
                if (MainApplication.getLoginUser() != null && bookingDashboard.getBookingMultipleDays() != null && (MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getContractor_id()
                        || MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getSubworker_id()) &&
                        (todayDateString.equalsIgnoreCase(bookingDateString) || (!isSameDay(bookingDashboard.getStart_date(), bookingDashboard.getEnd_date()) &&
                                isBetweenDays(new Date(), bookingDashboard.getStart_date(), bookingDashboard.getEnd_date()))) &&
                        bookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() >= 2 && bookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() < 5
                        && (!(bookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() == 8 && bookingDashboard.getBookingMultipleDays().getIs_visited() == 4))) {
                    // Inside, the day steps run if the booking status allows them for this visit's
                    // location setting, or if the booking is completed and has more than one user;
                    // otherwise only the plain details row shows.
                    if (BookingStatus.canRunTodayProcess(bookingDashboard.getBooking().getStatus(), bookingDashboard.getBookingMultipleDays().getNeed_visit_location())
                            || (bookingDashboard.getBooking().getStatus().equalsIgnoreCase(sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) &&
                            BookingMultipleDays.checkBookingHasMoreThanOneUser(bookingDashboard.getBooking().getId()))) {
                        // TODAY PROCESS
                        todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, bookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                    } else {
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hides every action row so only the plain row (ll_accept)
                                    // remains.
                                    ll_today.setVisibility(View.GONE);
                                    ll_awaiting_approve.setVisibility(View.GONE);
                                    ll_accept_reject.setVisibility(View.GONE);

                                    ll_ontheway_to_start_job.setVisibility(View.GONE);
                                    tv_unable_to_start.setVisibility(View.GONE);
                                    tv_on_my_way.setVisibility(View.GONE);
                                    ll_finish_job.setVisibility(View.GONE);
                                    ll_accept.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                    // Posted after todayProcess queued its own updates, so on the UI queue the
                    // spinner hides after those run.
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (bookingDashboard.getBooking().isJob_request() && bookingDashboard.getContractor_id() != MainApplication.getLoginUser().getUser_id()) {
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_today.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                ll_awaiting_approve.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                    // Both assignment buttons are given the same handler, which opens booking
                    // details.
                    acceptAndDeclineAssignmentMethodAction(tv_accept_from_assignment_method, tv_decline_from_assignment_method, bookingDashboard);
                } else if (BookingMultipleDays.getAcceptAndReject(bookingDashboard.getBooking().getId())) {
                    if (bookingDashboard.getBooking().getIs_change()) {
                        // Posted through mActivity rather than sLastActivity, so this update
                        // happens even when sLastActivity is null.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept.setVisibility(View.GONE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CheckUnknownProcess(ll_accept_reject, ll_accept, ll_today);
                                    pb_rl_bottom.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } else if (MainApplication.getLoginUser() != null && bookingDashboard.getBookingMultipleDays() != null && (MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getContractor_id() || MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getSubworker_id()) &&
                        (todayDateString.equalsIgnoreCase(bookingDateString) || (!isSameDay(bookingDashboard.getStart_date(), bookingDashboard.getEnd_date()) &&
                                isBetweenDays(new Date(), bookingDashboard.getStart_date(), bookingDashboard.getEnd_date()))) &&
                        BookingStatus.canRunTodayProcess(bookingDashboard.getBooking().getStatus(), bookingDashboard.getBookingMultipleDays().getNeed_visit_location()) && bookingDashboard.getBookingMultipleDays().getVisit_status().equalsIgnoreCase("accepted")) {
                    // TODAY PROCESS
                    todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, bookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                    // Fourth branch: the user's visit dated today or spanning today, with a
                    // booking status that allows the day steps and a visit_status of "accepted"
                    // (case ignored), runs todayProcess whatever its scheduled status.
                    // todayProcess has already queued its posts before this one hides the spinner.
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (MainApplication.getLoginUser() != null && bookingDashboard.getBookingMultipleDays() != null && (MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getContractor_id() || MainApplication.getLoginUser().getUser_id() == bookingDashboard.getBookingMultipleDays().getSubworker_id()) &&
                        bookingDashboard.getBooking().getIs_change()) {
                    // Fifth branch: any remaining visit of the user's on a booking with pending
                    // changes shows awaiting approval.
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept.setVisibility(View.GONE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // Fallback for every other case, including a null login user or a null
                    // multi-day entry: only the plain details row shows.
                    if (sLastActivity != null) {
                        sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
        // A new thread starts every time the pager instantiates this position.
        thread.start();


        // The card is added to the container before it is returned, so the pager can find it as a
        // child.
        container.addView(itemView);
        return itemView;
    }

    /**
     * Accept and decline here do the same thing: both open booking details for this booking.
     */
    private void acceptAndDeclineAssignmentMethodAction(TextView tv_accept_from_assignment_method, TextView tv_decline_from_assignment_method, BookingDashboard selectedBookingDashboard) {
        tv_accept_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToBookingDetails(view, selectedBookingDashboard);
            }
        });
        tv_decline_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToBookingDetails(view, selectedBookingDashboard);
            }
        });
    }

    /**
     * Started from sLastActivity with the "bookingID" extra, the same key the card click in
     * setBookingAction uses.
     */
    private void goToBookingDetails(View view, BookingDashboard selectedBookingDashboard) {
        Intent bookingDetailsActivity = new Intent(view.getContext(), BookingDetailesActivityNew.class);
        bookingDetailsActivity.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
        sLastActivity.startActivity(bookingDetailsActivity);
    }

    /**
     * Converts 32dp and 5dp to pixels for the side padding. Example with three pages: page 0 gets
     * 5dp left and 32dp right, page 2 gets 32dp left and 5dp right, page 1 gets 32dp on both
     * sides. A single page gets 5dp on both sides. At density 2.0 these are 64px and 10px.
     */
    private void setPadding(int position, LinearLayout llBookingDetails) {
        int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                MainApplication.getContext().getResources().getDisplayMetrics());

        int paddingValue2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                MainApplication.getContext().getResources().getDisplayMetrics());

        if (bookingDashboardList.size() > 1) {
            if (position == 0) {
                llBookingDetails.setPadding(paddingValue2, 0, paddingValue, 0);
            } else if (position == bookingDashboardList.size() - 1) {
                llBookingDetails.setPadding(paddingValue, 0, paddingValue2, 0);
            } else {
                llBookingDetails.setPadding(paddingValue, 0, paddingValue, 0);
            }
        } else {
            llBookingDetails.setPadding(paddingValue2, 0, paddingValue2, 0);
        }
    }

    /**
     * Shows the visit badge only when the booking has at least one multi-day entry, and expects
     * that list to be non-null. The count comes from the dashboard entry, is turned into markup by
     * getCountVisit and is rendered with Utils.fromHtml.
     */
    private void setVisits(BookingDashboard bookingDashboard, TextView visitTitle) {
        int countVisit = bookingDashboard.getCountVisit();
        if (bookingDashboard.getBooking().getBookingMultipleDays().size() > 0) {
            visitTitle.setText(Utils.fromHtml(getCountVisit(countVisit)));
            visitTitle.setVisibility(View.VISIBLE);
        } else {
            visitTitle.setVisibility(View.GONE);
        }
    }

    /**
     * All status-tinted parts use one color from AllowedBookingStatus.getColorByStatus: text
     * colors, a filter over the side bar and visit badge backgrounds, decline borders, and one
     * StateListDrawable on six views. An exception, such as a view without a background, stops the
     * remaining steps and is only printed.
     */
    private void setColors(TextView tvStatus, TextView visitsTitle, TextView tvDecline, TextView tvAccept, View vSide, LinearLayout ll_pb_accept, LinearLayout ll_pb_decline, TextView tv_on_my_way, LinearLayout ll_finish_job, TextView tv_awaiting_approve, TextView tv_show_more, String status, TextView tv_unable_to_start, TextView tv_no_longer_attending) {
        int colorById = AllowedBookingStatus.getColorByStatus(status);
        try {
            tv_show_more.setTextColor(colorById);
            tvStatus.setTextColor(colorById);
            tvDecline.setTextColor(colorById);
            tv_awaiting_approve.setTextColor(colorById);
            // SRC_ATOP keeps the background drawable's shape and alpha and paints the status color
            // over it.
            vSide.getBackground().setColorFilter(colorById, PorterDuff.Mode.SRC_ATOP);
            visitsTitle.getBackground().setColorFilter(colorById, PorterDuff.Mode.SRC_ATOP);
            setBorderColor(tvDecline, colorById);
            setBorderColor(ll_pb_decline, colorById);
            // The same StateListDrawable object from setBackgroundColor becomes the background of
            // accept, the accept spinner and all four today buttons.
            StateListDrawable sld = setBackgroundColor(colorById);
            tvAccept.setBackground(sld);
            ll_pb_accept.setBackground(sld);
            tv_on_my_way.setBackground(sld);
            tv_no_longer_attending.setBackground(sld);
            tv_unable_to_start.setBackground(sld);
            ll_finish_job.setBackground(sld);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the stored distance and duration as "distance unit / time". A positive
     * booking_duration is divided by 60 and rounded up; otherwise the time is distance/50 hours,
     * about 1.2 minutes per unit, rounded up. Examples: duration 5400 gives 90 minutes; no
     * duration and distance 25 gives ceil(30.0) = 30 minutes. Text is posted through mActivity, so
     * worker threads can call this.
     */
    private void getDistanceDurationFromBooking(BookingDashboard bookingDashboard, TextView txtAway) {
        try {
            double booking_distance = bookingDashboard.getBooking().getBooking_distance();
            final String AwayString = precision2.format(booking_distance) + getDistanceUnit();
            String timeString = "";
            int booking_Duration;
            if (bookingDashboard.getBooking().getBooking_duration() > 0) {
                booking_Duration = (int) Math.ceil(bookingDashboard.getBooking().getBooking_duration() / 60.0);
            } else {
                booking_Duration = (int) Math.ceil((booking_distance / 50) * 60);
            }
            // Ninety minutes becomes 1 hour plus 30 minutes, each followed by its string. Whole
            // hours drop the minutes and pad the hours string with spaces, so 120 gives "2 " +
            // hours + " ". Values below 60 show minutes only.
            if (booking_Duration >= 60) {
                int hour = booking_Duration / 60;
                int min = booking_Duration % 60;
                if (min != 0) {
                    timeString = hour + sLastActivity.getString(R.string.hours) + min + sLastActivity.getString(R.string.minute);
                } else {
                    timeString = hour + " " + sLastActivity.getString(R.string.hours) + " ";
                }
            } else {
                timeString = booking_Duration + sLastActivity.getString(R.string.minute);
            }
            final String finalTimeString = timeString;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Nothing is written when no target view was given.
                    if (txtAway != null) {
                        txtAway.setText(AwayString + " / " + finalTimeString);
                    }
                }
            });
        } catch (Exception e) {
            // Failures are reported to Crashlytics as well as printed, and the label keeps its
            // previous text.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Tapping the card opens booking details. Show more fills the card's full service list and
     * opens a popup with the numbered services over ll_slide_up, dimming the window until the
     * popup closes.
     */
    private void setBookingAction(BookingDashboard selectedBookingDashboard, View itemView, TextView
            tv_show_more, View bottom_vSeparator, LinearLayout ll_slide_up, TextView tv_list_service) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent bookingDetailsActivity =
                        new Intent(view.getContext(), BookingDetailesActivityNew.class);
                bookingDetailsActivity.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
                sLastActivity.startActivity(bookingDetailsActivity);
            }
        });
        tv_show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the popup is built, the card's own clone list view (passed in as
                // tv_list_service) gets the full numbered list.
                setServicesName(tv_list_service, selectedBookingDashboard);
                // Posted so the popup is built after the current layout pass, when
                // bottom_vSeparator has a measured width to copy.
                ll_slide_up.post(new Runnable() {
                    @Override
                    public void run() {
                        ll_slide_up.setVisibility(View.INVISIBLE);
                        // The popup width equals the separator's measured width, which is 0 if the
                        // separator has not been measured.
                        int width = bottom_vSeparator.getMeasuredWidth();
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        @SuppressLint("InflateParams") final View popupView = inflater != null ? inflater.inflate(R.layout.row_popup_booking_service, null, false) :
                                View.inflate(MainApplication.getContext(), R.layout.row_popup_booking_service, null);
                        Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_dialog);
                        popupView.setAnimation(slideUp);
                        TextView tv_show_less = popupView.findViewById(R.id.tv_show_less);
                        TextView tv_list_service = popupView.findViewById(R.id.tv_services);
                        try {
                            // The status is uppercased before the color lookup here, while
                            // setColors passes the raw string.
                            tv_show_less.setTextColor(AllowedBookingStatus.getColorByStatus(selectedBookingDashboard.getBooking().getStatus().toUpperCase()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Same numbering and bolding as the two-argument setServicesName, built
                        // again for the popup's own list view.
                        SpannableStringBuilder builder = new SpannableStringBuilder();

                        int i = 1;
                        for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {
                            String textData;
                            if (i == 1) {
                                textData = i + ". " + bookingService.getService_name();
                            } else {
                                textData = "\n" + i + ". " + bookingService.getService_name();
                            }
                            SpannableString text = new SpannableString(textData);
                            // A fresh list of the visit's assigned service entries, or an empty
                            // list when the visit or its list is null; it is rebuilt for each
                            // service.
                            ArrayList<BookingServiceIdsWithClone> bookingServiceids = selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null ? new ArrayList<BookingServiceIdsWithClone>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones()) : new ArrayList<BookingServiceIdsWithClone>();
                            if (!bookingServiceids.isEmpty()) {
                                for (int k = 0; k < bookingServiceids.size(); k++) {
                                    if ((bookingService.getServiceID() == bookingServiceids.get(k).getService_id()) && bookingService.getClone() == bookingServiceids.get(k).getClone()) {
                                        // A service is bold only when one entry matches both its
                                        // service id and its clone value; the first match ends the
                                        // search.
                                        text.setSpan(new StyleSpan(Typeface.BOLD), 0, textData.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    }
                                }
                            }
                            builder.append(text);
                            i++;
                        }
                        tv_list_service.setText(builder, TextView.BufferType.SPANNABLE);
                        // Being focusable with a background drawable lets a touch outside dismiss
                        // the popup. Every dismissal goes through the listener below, which clears
                        // the dim.
                        final PopupWindow popup = new PopupWindow(mActivity);
                        // Set content view
                        popup.setContentView(popupView);
                        // Set content width and height
                        popup.setWidth(width);
                        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Closes the popup window when touch outside
                        popup.setFocusable(true);
                        // Removes default background
                        popup.setBackgroundDrawable(new BitmapDrawable());
                        // locateView gives the anchor's on-screen rectangle. When it returns null
                        // the popup is never shown and no dim is applied.
                        Rect location = Utils.locateView(ll_slide_up);
                        if (null != location) {
                            // A dim amount of 0.3 becomes alpha (int)(255 × 0.3) = 76 on the black
                            // overlay.
                            applyDim(0.3f);
                            popup.showAtLocation(popupView, Gravity.TOP | Gravity.START, location.left, location.top);
                        }
                        tv_show_less.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Slides the content down by its own height over 500 ms; fillAfter
                                // keeps it at the end position until the popup is dismissed when
                                // the animation ends.
                                TranslateAnimation slide = new TranslateAnimation(0, 0, 0, popupView.getHeight());
                                slide.setDuration(500);
                                slide.setFillAfter(true);
                                popup.getContentView().startAnimation(slide);
                                slide.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        popup.dismiss();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            }
                        });
                        // Remove the dim when the popup window is dismissed
                        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Runs for both show-less dismissal and outside-touch dismissal.
                                clearDim();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Dims the whole window by adding a black ColorDrawable, sized to the root view at call time,
     * to the root view's overlay.
     */
    private void applyDim(float dimAmount) {
        ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
        dim.setAlpha((int) (255 * dimAmount));
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.add(dim);
    }

    /**
     * Clears every drawable from the root overlay, not only the one applyDim added.
     */
    private void clearDim() {
        ViewGroup parent = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();
        ViewGroupOverlay overlay = parent.getOverlay();
        overlay.clear();
    }

    /**
     * Swaps the distance text for a spinner, then on a worker thread requests distance and
     * duration between the user's and the booking's coordinates, with
     * BookingAttendancee.CAR_MODE_STRING as the mode. With no login user the spinner stays and
     * nothing is requested.
     */
    private void getDistanceAndDurationFromGoogle(final BookingDashboard bookingDashboard, final TextView txtAway, final ProgressBar pbDistance) {
        pbDistance.setVisibility(View.VISIBLE);
        txtAway.setVisibility(View.GONE);
        final Thread getDistanceAndDurationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (MainApplication.getLoginUser() != null) {
                    final LocationResponse distanceAndDurationFromGoogleResponse =
                            RequestWrapper.getDistanceAndDurationFromGoogle(MainApplication.getLoginUser().getLat(),
                                    MainApplication.getLoginUser().getLon(),
                                    bookingDashboard.getBooking().getLat(), bookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);
                    // The spinner is swapped back for the text as soon as the request returns,
                    // whatever the result.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbDistance.setVisibility(View.GONE);
                            txtAway.setVisibility(View.VISIBLE);
                        }
                    });
                    // Uses the first leg of the first route. A null response, null or empty
                    // routes, or null or empty legs all fall back to
                    // getDistanceDurationFromBooking.
                    if (distanceAndDurationFromGoogleResponse != null && distanceAndDurationFromGoogleResponse.getRoutes() != null) {
                        if (!distanceAndDurationFromGoogleResponse.getRoutes().isEmpty()) {
                            List<LegsResponse> legs = distanceAndDurationFromGoogleResponse.getRoutes().get(0).getLegs();
                            if (legs != null && !legs.isEmpty()) {
                                final LegsResponse legsResponse = legs.get(0);
                                // The leg's distance value is divided by 1000.0 (12500 gives 12.5)
                                // and passed through Utils.convertKmToMiles, then saved with
                                // updateStartJob. A later card for this booking then has
                                // booking_distance > 0 and skips the request.
                                bookingDashboard.getBooking().setBooking_distance(Utils.convertKmToMiles(legsResponse.getDistance().getValue() / 1000.0));
                                bookingDashboard.getBooking().updateStartJob();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The label shows the response's own formatted
                                            // distance and duration text, not the converted stored
                                            // value.
                                            txtAway.setText(legsResponse.getDistance().getText() + " / " + legsResponse.getDuration().getText());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                getDistanceDurationFromBooking(bookingDashboard, txtAway);
                            }
                        } else {
                            getDistanceDurationFromBooking(bookingDashboard, txtAway);
                        }
                    } else {
                        getDistanceDurationFromBooking(bookingDashboard, txtAway);
                    }
                }
            }
        });
        getDistanceAndDurationThread.start();
    }

    /**
     * Builds the full numbered list, where later lines start with a newline, so two services read
     * "1. A\n2. B". A service is bold when an assigned entry matches both its service id and
     * clone. A null service list leaves the view untouched.
     */
    private void setServicesName(TextView tv_list_service, BookingDashboard selectedBookingDashboard) {
        if (selectedBookingDashboard.getBooking().getBookingService() != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int i = 1;
            for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {
                String textData;
                if (i == 1) {
                    textData = i + ". " + bookingService.getService_name();
                } else {
                    textData = "\n" + i + ". " + bookingService.getService_name();
                }
                SpannableString text = new SpannableString(textData);
                // When the visit or its assigned list is null, no line is bolded.
                if (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null) {
                    ArrayList<BookingServiceIdsWithClone> bookingServiceids = new ArrayList<>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones());
                    if (!bookingServiceids.isEmpty()) {
                        for (int k = 0; k < bookingServiceids.size(); k++) {
                            if ((bookingService.getServiceID() == bookingServiceids.get(k).getService_id()) && bookingService.getClone() == bookingServiceids.get(k).getClone()) {
                                text.setSpan(new StyleSpan(Typeface.BOLD), 0, textData.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            }
                        }
                    }
                }
                builder.append(text);
                i++;
            }
            tv_list_service.setText(builder, TextView.BufferType.SPANNABLE);

        }
    }

    /**
     * Collapsed form for the card: one name, plus show more when there are at least two services.
     * Example: services A, B, C with only B assigned. A stays plain and the loop goes on; B is
     * bolded and sets i to 1; the next pass breaks, so B shows. A null or empty list leaves both
     * views as inflated.
     */
    private void setServicesName(TextView tv_list_service, TextView tv_show_more, BookingDashboard selectedBookingDashboard) {
        try {
            if (selectedBookingDashboard.getBooking().getBookingService() != null && !selectedBookingDashboard.getBooking().getBookingService().isEmpty()) {
                SpannableStringBuilder bookingServicePanelBuilder = new SpannableStringBuilder();
                int i = 0;
                SpannableString t2 = null;
                // Show the first assigned service, or the last service when none is assigned
                for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {
                    // i becomes 1 only when the current service was bolded, which ends the loop on
                    // the next pass.
                    if (i != 0) {
                        break;
                    }
                    String textData = bookingService.getService_name();
                    t2 = new SpannableString(textData);
                    if (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null) {
                        ArrayList<BookingServiceIdsWithClone> bookingServiceids = new ArrayList<>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones());
                        if (!bookingServiceids.isEmpty()) {
                            for (int k = 0; k < bookingServiceids.size(); k++) {
                                if ((bookingService.getServiceID() == bookingServiceids.get(k).getService_id()) && bookingService.getClone() == bookingServiceids.get(k).getClone()) {
                                    t2.setSpan(new StyleSpan(Typeface.BOLD), 0, textData.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    i = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                bookingServicePanelBuilder.append(t2);
                tv_list_service.setText(bookingServicePanelBuilder, TextView.BufferType.SPANNABLE);
                // Show more appears only with two or more services and is hidden for exactly one.
                if (selectedBookingDashboard.getBooking().getBookingService().size() > 1) {
                    tv_show_more.setVisibility(View.VISIBLE);
                } else {
                    tv_show_more.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always starts by showing ll_today and hiding the accept rows. With the user's today-process
     * flag off it shows the start pair, then defers to todayProcessFlagOff. Otherwise is_visited
     * 1, 3 or 4 short-circuits to awaiting approval or the plain row, and other visits are routed
     * by scheduled status. View changes are posted through mActivity, except the timer stop in
     * case 5.
     */
    private void todayProcess(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today, TextView
            tv_on_my_way, Chronometer tv_finish_job_timer, LinearLayout ll_finish_job, LinearLayout
                                      ll_awaiting_approve, BookingDashboard selectedBookingDashboard, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_accept.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                }
            });
            // A null login user counts as the flag being on and goes on to the is_visited checks.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isActivate_today_process()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_accept.setVisibility(View.GONE);
                        ll_today.setVisibility(View.VISIBLE);
                        // setOnMyWayOrRunningLate runs first, and todayProcessFlagOff then
                        // replaces its result for statuses 3, 4, 5 and 8.
                        setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                        todayProcessFlagOff(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                    }
                });
            } else {
                // Visits with is_visited 1, 3 or 4 never reach the scheduled-status switch.
                if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() == 1 || selectedBookingDashboard.getBookingMultipleDays().getIs_visited() == 3 || selectedBookingDashboard.getBookingMultipleDays().getIs_visited() == 4) {
                    if (selectedBookingDashboard.getBooking().getIs_change()) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept.setVisibility(View.GONE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // The scheduled job status picks the pair on ll_ontheway_to_start_job.
                    // Statuses 1, 6 and unlisted values go to setOnMyWayOrRunningLate; 2 shows
                    // arrived and running late; 3 shows start and unable to start; 4 shows the
                    // finish button with a running timer; 8 shows the plain row.
                    switch (selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status()) {
                        case 1:
                        case 6:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                }
                            });
                            break;
                        case 2:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                    tv_unable_to_start.setVisibility(View.VISIBLE);
                                    // The label text is the state: setTodayAction compares these
                                    // exact string resources, so any label set here must match one
                                    // checked there.
                                    tv_on_my_way.setText(R.string.have_arrived);
                                    tv_unable_to_start.setText(R.string.running_late_s);
                                    ll_finish_job.setVisibility(View.GONE);
                                    ll_awaiting_approve.setVisibility(View.GONE);
                                    tv_no_longer_attending.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case 3:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                    tv_unable_to_start.setVisibility(View.VISIBLE);
                                    tv_on_my_way.setText(R.string.start_job);
                                    tv_unable_to_start.setText(R.string.unable_start_job);
                                    ll_finish_job.setVisibility(View.GONE);
                                    ll_awaiting_approve.setVisibility(View.GONE);
                                    tv_no_longer_attending.setVisibility(View.GONE);
                                }
                            });
                            break;
                        case 4:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_ontheway_to_start_job.setVisibility(View.GONE);
                                    tv_no_longer_attending.setVisibility(View.GONE);
                                    tv_on_my_way.setVisibility(View.GONE);
                                    tv_unable_to_start.setVisibility(View.GONE);
                                    ll_finish_job.setVisibility(View.VISIBLE);
                                    ll_awaiting_approve.setVisibility(View.GONE);
                                    // The timer base is in epoch seconds: the visit's start date,
                                    // or job_status_time when it is present and not in 1970
                                    // (getYear counts from 1900, so 70 is 1970).
                                    long baseValue = 0;
                                    long dateStartTime = selectedBookingDashboard.getBookingMultipleDays().getDateStart().getTime();
                                    dateStartTime /= 1000;
                                    baseValue = dateStartTime;
                                    if (selectedBookingDashboard.getBookingMultipleDays().getJob_status_time() != null && selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getYear() != 70) {
                                        baseValue = selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getTime();
                                        baseValue = baseValue / 1000;
                                    }
                                    // The tick listener replaces the chronometer's text with (now
                                    // − base) seconds as hh:mm:ss, so a base 3725 seconds ago
                                    // shows 01:02:05. Hours are not wrapped at 24, so 30 hours
                                    // shows 30:00:00.
                                    tv_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                        @Override
                                        public void onChronometerTick(Chronometer chronometer) {
                                            long time = (Calendar.getInstance().getTimeInMillis() / 1000) - chronometer.getBase();
                                            String hh = String.format(Locale.US, "%02d", time / 3600);
                                            String mm = String.format(Locale.US, "%02d", time / 60 % 60);
                                            String ss = String.format(Locale.US, "%02d", time % 60);
                                            chronometer.setText(hh + ":" + mm + ":" + ss);
                                        }
                                    });
                                    // The base is set in the same epoch-second unit the tick
                                    // listener subtracts it from.
                                    tv_finish_job_timer.setBase(baseValue);
                                    tv_finish_job_timer.start();
                                }
                            });
                            break;
                        // Status 5 with is_visited other than 1 shows the on-my-way or start pair
                        // again. With is_visited 1 the buttons hide and the card shows awaiting
                        // approval when there are pending changes, otherwise the plain row.
                        case 5:
                            if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 1) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_ontheway_to_start_job.setVisibility(View.GONE);
                                        tv_no_longer_attending.setVisibility(View.GONE);
                                        tv_unable_to_start.setVisibility(View.GONE);
                                        tv_on_my_way.setVisibility(View.GONE);
                                        ll_finish_job.setVisibility(View.GONE);
                                    }
                                });
                                if (selectedBookingDashboard.getBooking().getIs_change()) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ll_awaiting_approve.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ll_accept_reject.setVisibility(View.GONE);
                                            ll_accept.setVisibility(View.VISIBLE);
                                            ll_today.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                            // Called directly on the calling thread rather than posted, after the
                            // case's updates have been queued.
                            tv_finish_job_timer.stop();
                            break;
                        // Status 8 shows only the plain details row.
                        case 8:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_today.setVisibility(View.GONE);
                                    ll_accept.setVisibility(View.VISIBLE);
                                    ll_accept_reject.setVisibility(View.GONE);
                                }
                            });
                            break;
                        default:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                }
                            });
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows start job and unable to start when the booking's business address is not 0, when it is
     * virtual, or when the user's today flag is off. Otherwise it shows on my way and running late
     * plus no longer attending; in the start case that button keeps its visibility. Example: a
     * virtual booking never shows on my way. Finish and awaiting approval hide in both cases.
     */
    private void setOnMyWayOrRunningLate(BookingDashboard selectedBookingDashboard, TextView arriving_now_tv, LinearLayout ll_finish_job, LinearLayout
            ll_awaiting_approve, TextView tv_unable_to_start, LinearLayout
                                                 ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {
            if ((selectedBookingDashboard != null && selectedBookingDashboard.getBooking() != null &&
                    (selectedBookingDashboard.getBooking().getBusiness_address() != 0 ||
                            selectedBookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual)) ||
                    (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isActivate_today_process())) {
                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                arriving_now_tv.setVisibility(View.VISIBLE);
                tv_unable_to_start.setVisibility(View.VISIBLE);
                tv_unable_to_start.setText(R.string.unable_start_job);
                arriving_now_tv.setText(R.string.start_job);
            } else {
                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                tv_unable_to_start.setVisibility(View.VISIBLE);
                arriving_now_tv.setVisibility(View.VISIBLE);
                tv_no_longer_attending.setVisibility(View.VISIBLE);
                tv_unable_to_start.setText(R.string.running_late_s);
                arriving_now_tv.setText(R.string.on_my_may);
            }
            ll_finish_job.setVisibility(View.GONE);
            ll_awaiting_approve.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status switch used when the today-process flag is off. It has no cases for 1, 2 or 6, so
     * those fall to the default, where setOnMyWayOrRunningLate with the flag off shows the start
     * pair and the arrival steps are never shown. Cases 3, 4, 5 and 8 give the same view changes
     * as in todayProcess.
     */
    private void todayProcessFlagOff(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today, TextView
            tv_on_my_way, Chronometer tv_finish_job_timer, LinearLayout ll_finish_job, LinearLayout
                                             ll_awaiting_approve, BookingDashboard selectedBookingDashboard, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {
            switch (selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status()) {
                case 3:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                            tv_on_my_way.setVisibility(View.VISIBLE);
                            tv_unable_to_start.setVisibility(View.VISIBLE);
                            tv_on_my_way.setText(R.string.start_job);
                            tv_unable_to_start.setText(R.string.unable_start_job);
                            ll_finish_job.setVisibility(View.GONE);
                            ll_awaiting_approve.setVisibility(View.GONE);
                            tv_no_longer_attending.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 4:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_ontheway_to_start_job.setVisibility(View.GONE);
                            tv_no_longer_attending.setVisibility(View.GONE);
                            tv_on_my_way.setVisibility(View.GONE);
                            tv_unable_to_start.setVisibility(View.GONE);
                            ll_finish_job.setVisibility(View.VISIBLE);
                            ll_awaiting_approve.setVisibility(View.GONE);
                            long baseValue;
                            long dateStartTime = selectedBookingDashboard.getBookingMultipleDays().getDateStart().getTime();
                            dateStartTime /= 1000;
                            baseValue = dateStartTime;
                            if (selectedBookingDashboard.getBookingMultipleDays().getJob_status_time() != null && selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getYear() != 70) {
                                baseValue = selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getTime();
                                baseValue = baseValue / 1000;
                            }
                            tv_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                @Override
                                public void onChronometerTick(Chronometer chronometer) {
                                    long time = (Calendar.getInstance().getTimeInMillis() / 1000) - chronometer.getBase();
                                    String hh = String.format(Locale.US, "%02d", time / 3600);
                                    String mm = String.format(Locale.US, "%02d", time / 60 % 60);
                                    String ss = String.format(Locale.US, "%02d", time % 60);
                                    chronometer.setText(hh + ":" + mm + ":" + ss);
                                }
                            });
                            tv_finish_job_timer.setBase(baseValue);
                            tv_finish_job_timer.start();
                        }
                    });
                    break;
                case 5:
                    if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 1) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_no_longer_attending.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                            }
                        });
                        if (selectedBookingDashboard.getBooking().getIs_change()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_accept_reject.setVisibility(View.GONE);
                                    ll_accept.setVisibility(View.VISIBLE);
                                    ll_today.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    tv_finish_job_timer.stop();
                    break;
                case 8:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_today.setVisibility(View.GONE);
                            ll_accept.setVisibility(View.VISIBLE);
                            ll_accept_reject.setVisibility(View.GONE);
                        }
                    });
                    break;
                default:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the accept and decline row alone; it touches views directly, so it must run on the UI
     * thread, as its one caller does.
     */
    private void CheckUnknownProcess(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today) {
        ll_accept_reject.setVisibility(View.VISIBLE);
        ll_accept.setVisibility(View.GONE);
        ll_today.setVisibility(View.GONE);
    }

    /**
     * Accepts or declines every pending visit of the booking on a worker thread. Online, it posts
     * a JSON of those visits, then either restores the accept button (null or unauthorized reply)
     * or refreshes the dashboard, shows the plain row and a snackbar, and runs todayProcess.
     * Offline, checked visits are saved with the new status and an offline flag, the booking is
     * marked unsynced, and the dialog's OK repeats those success steps.
     */
    private void acceptOrDeclineVisits(final String status, final Booking booking, final TextView tv_accept, final LinearLayout ll_pb_accept, final LinearLayout ll_accept_reject, final LinearLayout ll_accept, final LinearLayout ll_today, final TextView tv_on_my_way, final Chronometer tv_finish_job_timer, final LinearLayout ll_finish_job, final LinearLayout ll_awaiting_approve, final BookingDashboard selectedBookingDashboard, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The pending visits are read once, before either path, and the same list
                    // feeds both the JSON and the offline update.
                    List<BookingMultipleDays> bookingMultipleDaysForUpdate = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(booking.getId(), "pending");

                    // The connection flag is read once, so the path is fixed even if connectivity
                    // changes during the request.
                    if (MainApplication.isConnected) {
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tv_accept.setVisibility(View.GONE);
                                    ll_pb_accept.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // The status is passed through as given, "accepted" or "declined".
                        JSONObject jsonObjectVisitStatus = Utils.getJsonObjectVisitStatus(bookingMultipleDaysForUpdate, status, true);
                        AcceptStatusResponse response = RequestWrapper.acceptOrRejectVisits(jsonObjectVisitStatus, booking.getId());
                        if (response != null && response.getAuthrezed()) {
                            AcceptStatusResponse.ResultObject resultObj = response.getResultObject();
                            if (resultObj != null) {
                                ArrayList<Booking> bookings = resultObj.getBookings();
                                // Only a non-empty booking list is saved; an authorized reply
                                // without bookings still takes the success path on the UI thread.
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                }
                            }
                        }
                        if (sLastActivity != null) {
                            sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // On failure only the accept spinner and button are
                                        // swapped back; on success the whole accept and decline
                                        // row is hidden.
                                        if (response == null || !response.getAuthrezed()) {
                                            ll_pb_accept.setVisibility(View.GONE);
                                            tv_accept.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        // The dashboard refresh comes first; the card's own rows
                                        // are then updated and todayProcess is queued on top.
                                        mActivity.refreshSelectedDate();
                                        ll_accept.setVisibility(View.VISIBLE);
                                        ll_accept_reject.setVisibility(View.GONE);
                                        // The snackbar text follows the status: "accepted" (case
                                        // ignored) gives booking_accepted, anything else gives
                                        // booking_decline.
                                        String message = status.equalsIgnoreCase("accepted") ? mActivity.getString(R.string.booking_accepted) : mActivity.getString(R.string.booking_decline);
                                        Snackbar.make(mActivity.toolbarBottom, message, Snackbar.LENGTH_LONG).show();
                                        todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        try {

                            // Only visits whose isChecked is true are updated; unchecked pending
                            // visits stay as they were.
                            for (int i = 0; i < bookingMultipleDaysForUpdate.size(); i++) {
                                if (bookingMultipleDaysForUpdate.get(i).isChecked()) {
                                    BookingMultipleDays bookingMultipleDays = bookingMultipleDaysForUpdate.get(i);
                                    bookingMultipleDays.setUpdate_visit_status_offline(true);
                                    bookingMultipleDays.setVisit_status(status);
                                    BookingMultipleDays.createOrupdateDate(bookingMultipleDays);
                                }
                            }
                            // The booking is marked unsynced even when no visit was checked.
                            Booking.setIsSyncByBookingID(booking.getId(), false);
                            if (sLastActivity != null) {
                                sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(sLastActivity);
                                            builder.setTitle(sLastActivity.getString(R.string.Offline_mode_title));
                                            builder.setMessage(sLastActivity.getString(R.string.Offline_mode));
                                            builder.setPositiveButton(sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try {
                                                        mActivity.refreshSelectedDate();
                                                        ll_accept.setVisibility(View.VISIBLE);
                                                        ll_accept_reject.setVisibility(View.GONE);
                                                        String message = status.equalsIgnoreCase("accepted") ? mActivity.getString(R.string.booking_accepted) : mActivity.getString(R.string.booking_decline);
                                                        Snackbar.make(mActivity.toolbarBottom, message, Snackbar.LENGTH_LONG).show();
                                                        todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                                        // The dialog is dismissed only after the success
                                                        // steps, and is skipped if one of them throws.
                                                        dialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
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
        };
        Thread acceptVisit = new Thread(runnable);
        acceptVisit.start();
    }

    /**
     * Both buttons refuse while the booking has pending changes (acceptBookingFirst error) or
     * while getNewServicesByBookingID returns services for the user (unapproved_services error).
     * Accept goes straight to acceptOrDeclineVisits. Decline opens the rejection questions when
     * online and declines directly when offline.
     */
    private void setAcceptOrRejectAction(final Booking booking, final TextView tv_accept, final TextView tv_decline, final LinearLayout ll_accept_reject, final LinearLayout ll_accept, final LinearLayout ll_pb_accept, final LinearLayout ll_pb_decline, final LinearLayout ll_today
            , final TextView tv_on_my_way, final Chronometer tv_finish_job_timer, final LinearLayout ll_finish_job, final LinearLayout ll_awaiting_approve, final BookingDashboard selectedBookingDashboard, final TextView tv_unable_to_start, final LinearLayout ll_ontheway_to_start_job, final TextView tv_no_longer_attending) {
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!booking.getIs_change()) {
                    // The lookup runs in the click handler, and its size is read directly, so it
                    // must return a non-null list.
                    List<BookingService> bookingServices = BookingService.getNewServicesByBookingID(MainApplication.getLoginUser(), booking.getId());
                    if (bookingServices.size() == 0) {
                        acceptOrDeclineVisits("accepted", booking, tv_accept, ll_pb_accept, ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.unapproved_services));
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.acceptBookingFirst));
                }
            }
        });
        tv_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!booking.getIs_change()) {
                    List<BookingService> bookingServices = BookingService.getNewServicesByBookingID(MainApplication.getLoginUser(), booking.getId());
                    if (bookingServices.size() == 0) {
                        try {
                            if (MainApplication.isConnected) {
                                // The decline payload is built up front from the pending visits
                                // with status "declined" and handed to RejectedQuestionsDialog
                                // along with the booking.
                                List<BookingMultipleDays> bookingMultipleDaysForUpdate = BookingMultipleDays.getVisitsByBookingAndContractorIdAndVisitStatus(booking.getId(), "pending");
                                JSONObject jsonObjectVisitStatus = Utils.getJsonObjectVisitStatus(bookingMultipleDaysForUpdate, "declined", true);
                                RejectedQuestionsDialog.getInstance(booking, 0, jsonObjectVisitStatus, new ArrayList<>(), new AlarmCallback() {
                                    @Override
                                    public void onJobRequestSuccess(AcceptRejectNotAssignedBookingResponse response, boolean isComplete) {

                                    }

                                    @Override
                                    public void refresh(String bookingJson, Utils.MessageType message) {
                                        if (sLastActivity != null) {
                                            sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ll_accept_reject.setVisibility(View.GONE);
                                                        ll_accept.setVisibility(View.VISIBLE);
                                                        mActivity.refreshSelectedDate();
                                                        if (MainApplication.isConnected) {
                                                            Snackbar.make(ll_accept, MainApplication.sLastActivity.getString(R.string.booking_decline), Snackbar.LENGTH_LONG).show();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).show(mActivity.getSupportFragmentManager(), "RejectedQuestionsDialog");
                            } else {
                                // An offline decline skips the questions and uses the same
                                // local-save path as an offline accept.
                                acceptOrDeclineVisits("declined", booking, tv_accept, ll_pb_accept, ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.unapproved_services));
                    }

                } else {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.acceptBookingFirst));
                }
            }


        });
    }

    /**
     * Each handler reads its button's current label to choose an action, so these listeners set
     * once at inflation follow the labels that todayProcess and setOnMyWayOrRunningLate change
     * later.
     */
    private void setTodayAction(final BookingDashboard selectedBookingDashboard, TextView tv_on_my_way, LinearLayout ll_finish_job, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending_tv) {
        tv_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Labels are compared case-insensitively with sLastActivity's strings; a label
                // matching none of the three checks does nothing.
                if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.on_my_may))) {
                    openLeaveNowDialog(selectedBookingDashboard, tv_on_my_way);
                } else if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.have_arrived))) {
                    try {
                        if (selectedBookingDashboard != null && selectedBookingDashboard.getBooking() != null && selectedBookingDashboard.getBookingMultipleDays() != null) {
                            // After a successful arrival the pair switches straight to start job
                            // and unable to start, without a dashboard refresh.
                            DialogFragment arrivingNowBookingDetailFragment = ArrivingNowBookingDetailsDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                                @Override
                                public void onSuccess() {
                                    ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                    tv_unable_to_start.setVisibility(View.VISIBLE);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                    tv_unable_to_start.setText(R.string.unable_start_job);
                                    tv_on_my_way.setText(R.string.start_job);
                                }

                                @Override
                                public void onFailed() {

                                }

                                @Override
                                public void onSuccess(int capturedVisitID) {

                                }
                            });
                            // Added with commitAllowingStateLoss, so the dialog can still be added
                            // after the activity saved its state; skipped while the activity is
                            // finishing.
                            if (!mActivity.isFinishing()) {
                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.add(arrivingNowBookingDetailFragment, getClass().getSimpleName());
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.start_job))) {
                    // The start-job activity gets booking id, visit id and is_base, and its result
                    // returns to mActivity under REQUEST_START_JOB.
                    Intent startJob_intent = new Intent(view.getContext(), StartJobBookingDetailsActivity.class);
                    startJob_intent.putExtra("booking_id", selectedBookingDashboard.getBooking().getId());
                    startJob_intent.putExtra("booking_multi_id", selectedBookingDashboard.getBookingMultipleDays().getId());
                    startJob_intent.putExtra("is_base", selectedBookingDashboard.getBookingMultipleDays().is_base());
                    mActivity.startActivityForResult(startJob_intent, ContractorDashBoardNew.REQUEST_START_JOB);
                }
            }
        });
        ll_finish_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing needs a connection or at least one local BookingStatus row for the
                // invoice conversion from the current status; otherwise the offline message shows.
                List<BookingStatus> bookingStatuss = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, selectedBookingDashboard.getBooking().getStatus(), selectedBookingDashboard.getBooking().getId());
                if (MainApplication.isConnected || (bookingStatuss != null && !bookingStatuss.isEmpty())) {
                    if (selectedBookingDashboard.getBookingMultipleDays() != null) {
                        if (selectedBookingDashboard.getBooking() != null) {
                            try {
                                // Subworkers go to FinishJobBookingDetailsActivity, started from
                                // sLastActivity with request code 0, the different-time popup off
                                // and cancelable on. Everyone else gets
                                // FinishJobStatusBookingDetailsDialog. getUser_role must be
                                // non-null for this check.
                                if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                                    Intent intent = new Intent(mActivity, FinishJobBookingDetailsActivity.class);
                                    intent.putExtra("booking_id", selectedBookingDashboard.getBooking().getId());
                                    intent.putExtra("booking_multi_id", selectedBookingDashboard.getBookingMultipleDays().getId());
                                    intent.putExtra("is_base", selectedBookingDashboard.getBookingMultipleDays().is_base());
                                    intent.putExtra("Status", selectedBookingDashboard.getBooking().getStatus());
                                    intent.putExtra("showDiffrentTimePopUp", false);
                                    intent.putExtra("cancelable", true);
                                    MainApplication.sLastActivity.startActivityForResult(intent, 0);
                                } else {
                                    FinishJobStatusBookingDetailsDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), true, true).show(mActivity.getSupportFragmentManager(), "FinishJobStatusDialog");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                } else {
                    MsgWrapper.MsgInternetIsOfflineBookingStatus(mActivity);
                }

            }
        });

        // The same label-driven dispatch: unable_start_job opens UnableToStartJobDialog, and
        // running_late_s opens the running-late flow.
        tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("tv_unable_to_start", "tv_unable_to_start");
                if (tv_unable_to_start.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.unable_start_job))) {
                    try {
                        UnableToStartJobDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                            @Override
                            public void onSuccess(int intValue) {
                                try {
                                    // The int given to onSuccess goes to
                                    // StartJobAlarmReceiver.stopAlarmAndNotification, then the
                                    // dashboard refreshes when mActivity is set.
                                    StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), intValue);
                                    if (mActivity != null) {
                                        mActivity.refreshSelectedDate();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        }).show(mActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (tv_unable_to_start.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.running_late_s))) {
                    try {
                        openRunningLateDialog(selectedBookingDashboard, tv_on_my_way);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
        // The not-attending dialog is added through sLastActivity's fragment manager when it is
        // not finishing. Success stops the alarm for the returned id and refreshes, like the
        // unable-to-start path.
        tv_no_longer_attending_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogFragment todayProcessNotAttendingDialog = TodayProcessNotAttendingDialog.getInstance(mActivity, selectedBookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                        @Override
                        public void onSuccess(int intValue) {
                            try {
                                StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), intValue);
                                if (mActivity != null) {
                                    mActivity.refreshSelectedDate();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailed() {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                    if (!MainApplication.sLastActivity.isFinishing()) {
                        FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.add(todayProcessNotAttendingDialog, getClass().getSimpleName());
                        transaction.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Asks for fine and coarse location together; requestValue is the request code that comes back
     * with the permission result, 333 from the leave-now flow and 444 from the running-late flow.
     */
    private void requestLocationPermission(int requestValue) {
        ActivityCompat.requestPermissions(sLastActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, requestValue);

    }

    /**
     * Visits created offline get a snackbar instead of the leave-now flow. On API 23 and later
     * both location permissions must already be granted. If not, setCurrentBooking stores the
     * booking and label on the activity, and permissions are requested with code 333. Below API
     * 23, which has no runtime permission checks, the dialog opens directly.
     */
    private void openLeaveNowDialog(final BookingDashboard selectedBookingDashboard, final TextView tv_on_my_way) {
        try {
            if (!selectedBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(sLastActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(sLastActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (selectedBookingDashboard.getBooking() != null && selectedBookingDashboard.getBookingMultipleDays() != null) {
                            DialogFragment leaveNowBookingDetailFragment = LeaveNowBookingDetailsDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), true, new GeneralCallback() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        // On success the label becomes have_arrived, which the
                                        // next tap routes to the arriving dialog; the dashboard
                                        // refreshes only when sLastActivity is the dashboard.
                                        tv_on_my_way.setText(R.string.have_arrived);
                                        tv_on_my_way.setVisibility(View.VISIBLE);
                                        if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                            ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailed() {

                                }

                                @Override
                                public void onSuccess(int capturedVisitID) {

                                }
                            });
                            if (!mActivity.isFinishing()) {
                                FragmentManager fm = mActivity.getSupportFragmentManager();
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.add(leaveNowBookingDetailFragment, getClass().getSimpleName());
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    } else {
                        // setCurrentBooking is stored before the permission request.
                        mActivity.setCurrentBooking(selectedBookingDashboard, tv_on_my_way);
                        requestLocationPermission(333);
                    }
                } else {
                    if (selectedBookingDashboard.getBooking() != null && selectedBookingDashboard.getBookingMultipleDays() != null) {
                        DialogFragment leaveNowBookingDetailFragment = LeaveNowBookingDetailsDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    tv_on_my_way.setText(R.string.have_arrived);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                    if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                        ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed() {

                            }

                            @Override
                            public void onSuccess(int capturedVisitID) {

                            }
                        });
                        if (!mActivity.isFinishing()) {
                            FragmentManager fm = mActivity.getSupportFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.add(leaveNowBookingDetailFragment, getClass().getSimpleName());
                            transaction.commitAllowingStateLoss();
                        }
                    }
                }
            } else {
                // The snackbar is anchored to the tapped button.
                MsgWrapper.showSnackBar(tv_on_my_way, MainApplication.sLastActivity.getString(R.string.Offline_mode_booking));
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same permission gate as leave now, with request code 444, but no offline-visit check. The
     * booking comes from the visit's own getBooking, and the dialog gets its id with is_base and
     * the visit id. It is shown only when mActivity is set and not finishing; a visit without a
     * booking does nothing.
     */
    private void openRunningLateDialog(final BookingDashboard selectedBookingDashboard, final TextView tv_on_my_way) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(sLastActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(sLastActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Booking booking = null;
                    if (selectedBookingDashboard != null && selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBooking() != null) {
                        booking = selectedBookingDashboard.getBookingMultipleDays().getBooking();
                        DialogFragment runningLateBookingDetailFragment = RunningLateBookingDetailsDialog.getInstance(booking.getId(), selectedBookingDashboard.getBookingMultipleDays().is_base(), selectedBookingDashboard.getBookingMultipleDays().getId(), true);
                        if (mActivity != null && !mActivity.isFinishing()) {
                            runningLateBookingDetailFragment.show(mActivity.getSupportFragmentManager(), RunningLateBookingDetailsDialog.class.getSimpleName());
                        }
                    }
                } else {
                    mActivity.setCurrentBooking(selectedBookingDashboard, tv_on_my_way);
                    requestLocationPermission(444);
                }
            } else {
                Booking booking = null;
                if (selectedBookingDashboard != null && selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBooking() != null) {
                    booking = selectedBookingDashboard.getBookingMultipleDays().getBooking();
                    DialogFragment runningLateBookingDetailFragment = RunningLateBookingDetailsDialog.getInstance(booking.getId(), selectedBookingDashboard.getBookingMultipleDays().is_base(), selectedBookingDashboard.getBookingMultipleDays().getId(), true);
                    if (mActivity != null && !mActivity.isFinishing()) {
                        runningLateBookingDetailFragment.show(mActivity.getSupportFragmentManager(), RunningLateBookingDetailsDialog.class.getSimpleName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
