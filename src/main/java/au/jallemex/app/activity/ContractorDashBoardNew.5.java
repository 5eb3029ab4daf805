package au.jallemex.app.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.newbooking.SearchOrCreateCustomerActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.bookingdetailsdialogs.LeaveNowBookingDetailsDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.RunningLateBookingDetailsDialog;
import au.jallemex.app.dialog.dashboard.NoLongerAttendingDialog;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.fragment.dashboardCalendar.RWeekCalendar;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.List;

import org.joda.time.LocalDateTime;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    private String TAG = "ContractorDashBoardNew";
    SwipeRefreshLayout mPullRefreshScrollView;
    RWeekCalendar rCalendarFragment;
    LocalDateTime mSlLocalDateTime;
    public BookingDashboard currentBookingDashboard;
    public TextView tv_on_my_way;
    WorkAroundMapView mMapView;
    Toolbar my_toolbar;
    /**
     * Position in the awaiting-update list of the next booking to check; bookings before it
     * already have an action today.
     */
    int indexOfAwaitingUpdateBookingsWithoutTodayProcess = 0;
    /**
     * While true, the awaiting-update dialog is not shown.
     */
    private boolean isAlarmShow = false;
    /**
     * True while an awaiting-update dialog is on screen; it blocks a second one.
     */
    private boolean isShowAwaitingUpdateDialog = false;

    /**
     * Make Complet address for display in dashboard's view
     */
    private String setAddress(BookingAddress address, Booking booking) {
        // Each non-blank part is followed by its separator, so the result ends with a space. With
        // unit "3", street number "12", street "Main St", suburb "Bondi", postcode "2026", state
        // "NSW" the full form gives "3, 12 Main St Bondi 2026 NSW ".
        StringBuilder addressString = new StringBuilder();
        try {
            // full address when the rules allow it, otherwise only suburb, postcode and state
            if (Utils.addressRules(booking)) {

                // A part that is null, empty or only whitespace is left out.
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
                // Without full-address permission only suburb, postcode and state are shown, in
                // that order.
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
        // Any exception returns whatever was built so far, which is empty when address is null.
        return addressString.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_main, menu);
        //hide switch to office user option
        if (MainApplication.getLoginUser() != null) {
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
            case R.id.btn_new_booking:
                Intent intentSearchOrCreateCustomerActivity = new Intent(ContractorDashBoardNew.this, SearchOrCreateCustomerActivity.class);
                intentSearchOrCreateCustomerActivity.putExtra("isBookingInvoiceEstimate", "booking");
                startActivity(intentSearchOrCreateCustomerActivity);
                return true;

            case R.id.btn_logout:
                Utils.logOutUser(false, false, false);
                return true;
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
            // Built on the last shown activity rather than this one; the show call below is
            // guarded by this activity's own finishing state.
            final AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_office_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Utils.logOutUser(true, false, false);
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
                    // AlertDialog creates its buttons only when shown, so getButton would return
                    // null before this point.
                    switchAccountDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    switchAccountDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            // Skips showing while this activity is finishing, since a dialog on a finishing window
            // can fail to attach.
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
            final AlertDialog switchAccountDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getResources().getString(R.string.please_confirm))
                    .setMessage(MainApplication.sLastActivity.getString(R.string.switch_account_customer_user))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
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

    private boolean getNextVisit(Booking booking) {
        // True when the booking has at least one visit after now.
        return !BookingMultipleDays.getFutureVisitsByDateTime(booking.getId()).isEmpty();
    }



    @Override
    public void onDestroy() {
        try {
            // The super call runs first. A null map view or a failure in either call is only
            // logged and does not stop destruction.
            super.onDestroy();
            mMapView.onDestroy();
        } catch (Exception e) {
            Log.e("Map Exception", "Exception on Map onDestroy()");

        }
    }

    @Override
    public void onLowMemory() {
        try {
            // A null map view or a failure here is only logged.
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
            // Selecting the already selected date again makes the calendar reload that day's data.
            rCalendarFragment.setSelected(mSlLocalDateTime);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void setCurrentBooking(BookingDashboard currentBookingDashboard, TextView tv) {
        // The text view is kept so the leave-now success callback can update its label later.
        this.currentBookingDashboard = currentBookingDashboard;
        this.tv_on_my_way = tv;
    }

    private void openLeaveNowDialog(BookingDashboard currentBooking, boolean isBase) {
        try {

            // Needs the dashboard entry, its visit and its booking. When any is missing, the lock
            // screen is stopped instead of opening a dialog.
            if (currentBooking != null &&
                    currentBooking.getBookingMultipleDays() != null
                    && currentBooking.getBooking() != null) {
                // visits added offline cannot be started from here

                if (!currentBooking.getBookingMultipleDays().isIs_added_offline()) {
                    DialogFragment leaveNowDialog = LeaveNowBookingDetailsDialog.getInstance(currentBooking.getBooking(), currentBooking.getBookingMultipleDays(), isBase, new GeneralCallback() {
                        @Override
                        public void onSuccess() {

                            try {
                                if (tv_on_my_way != null) {
                                    // After leaving, the same label now offers the arrival step.
                                    tv_on_my_way.setText(R.string.have_arrived);
                                    tv_on_my_way.setVisibility(View.VISIBLE);
                                }
                                // Reloads the selected day only if the dashboard is still the
                                // front activity.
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
                    if (!isFinishing()) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(leaveNowDialog, getClass().getSimpleName());
                        // Allows adding the dialog after state has been saved without an
                        // exception; the dialog may then not be restored.
                        transaction.commitAllowingStateLoss();
                    }
                } else {
                    MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
                }
            } else {
                NotificationUtils.stopLockScreen(true);

            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void openRunningLateDialog(BookingDashboard currentBooking, boolean isBase) {

        try {
            // Nothing opens when the entry, its visit or the visit's booking is missing.
            if (currentBooking != null && currentBooking.getBookingMultipleDays() != null
                    && currentBooking.getBookingMultipleDays().getBooking() != null) {
                // The visit's own is_base flag and the caller's isBase are passed as separate
                // arguments.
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

    private void openNoLongerAttendingDialog(BookingDashboard currentBookingDashboard) {

        try {
            DialogFragment catnotificationDialog = NoLongerAttendingDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard);
            if (!isFinishing()) {
                catnotificationDialog.show(getSupportFragmentManager(), "NoLongerAttendingDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        // Safe to call before the refresh layout is set; it then does nothing.
        if (mPullRefreshScrollView != null)
            mPullRefreshScrollView.setEnabled(enable);

    }

    private void showAwaitingUpdateDialog() {
        try {
            // Subworkers never get this prompt.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                List<Booking> bookingsAwaitingUpdate = Booking.getBookingsAwaitingUpdate();
                Booking booking = null;
                // The index survives between calls and is never lowered here, so bookings skipped
                // once stay skipped. When it reaches the list size, or the list is null or empty,
                // booking stays null and nothing is shown.
                if (bookingsAwaitingUpdate != null && !bookingsAwaitingUpdate.isEmpty() && bookingsAwaitingUpdate.size() > indexOfAwaitingUpdateBookingsWithoutTodayProcess) {
                    booking = bookingsAwaitingUpdate.get(indexOfAwaitingUpdateBookingsWithoutTodayProcess);
                }
                if (MainApplication.sLastActivity != null && booking != null) {
                    if (BookingMultipleDays.getTodayDatesWithAction(booking.getId()).isEmpty()) {
                        // The anonymous Runnable can only capture an effectively final variable,
                        // and booking is assigned twice above.
                        Booking finalBooking = booking;
                        // The dialog is built on the last shown activity, so its creation runs on
                        // that activity's UI thread.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                    // The user can only leave this dialog through the update
                                    // button.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    if (dialog.getWindow() != null) {
                                        // requestFeature must run before setContentView, otherwise
                                        // Android throws once content has been added.
                                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                    }
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    dialog.setContentView(R.layout.update_needed_layout);
                                    // The size is set after setContentView so it applies to the
                                    // inflated layout: full width, height fitted to content.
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

                                    // Only the customer and address rows and a single update
                                    // button are shown.
                                    ll_booking_number.setVisibility(View.GONE);
                                    ll_booking_time.setVisibility(View.GONE);
                                    ll_booking_date.setVisibility(View.GONE);
                                    tv_no.setVisibility(View.GONE);
                                    tv_job_no.setText(getString(R.string.job_completed) + " " + finalBooking.getBooking_num());
                                    tv_booking_no.setText(finalBooking.getBooking_num());
                                    tv_msg.setText(getString(R.string.edit_denied_awaiting_update));
                                    tv_yes.setText(getString(R.string.update_booking));

                                    Utils.setAddress(finalBooking, ll_booking_address, tv_booking_address, true);
                                    if (finalBooking.getCustomer() != null && finalBooking.getCustomer().getName() != null) {
                                        tv_customer.setText(finalBooking.getCustomer().getName());
                                    }
                                    try {
                                        // If the status colour cannot be resolved, the button
                                        // keeps its layout colour and the dialog still opens.
                                        tv_yes.setTextColor(AllowedBookingStatus.getColorByStatus(finalBooking.getStatus()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    tv_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The dialog cannot be cancelled, so this click is the
                                            // only place the flag is cleared; without it no later
                                            // awaiting-update dialog would appear.
                                            isShowAwaitingUpdateDialog = false;
                                            Intent jobDetail = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            jobDetail.putExtra("bookingID", finalBooking.getId());
                                            MainApplication.sLastActivity.startActivity(jobDetail);
                                            dialog.dismiss();
                                        }
                                    });
                                    // Shows the dialog only while the dashboard is the front
                                    // activity, no other awaiting-update dialog is up and no alarm
                                    // is showing. The flag is set before show() so a second call
                                    // cannot stack a second dialog.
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
                        Log.i("ContractorDashBoardNew", " indexOfAwaitingUpdateBookingsWithoutTodayProcess = " + indexOfAwaitingUpdateBookingsWithoutTodayProcess);
                        // Recursion re-reads the awaiting list and moves one booking further each
                        // time. It ends at the first booking with no action today, or when the
                        // index passes the end of the list.
                        showAwaitingUpdateDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
