package au.jallemex.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.NeedMoreTimeDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.GetDataByCount;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Contractor dashboard. The flags below keep the dashboard from stacking its pop-ups: the
 * update-needed dialog is shown only when no time zone, alarm or other update-needed dialog is
 * marked as showing.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    /**
     * Each flag marks one kind of dashboard dialog as currently shown. The update-needed flag is
     * cleared by the listeners once the user acts on that dialog.
     */
    private boolean isTimeZoneDialogShow = false;
    private boolean isUpdateNeedDialogShow = false;
    private boolean isAlarmShow = false;
    private boolean isShowAwaitingUpdateDialog = false;

    /**
     * Looks for a past visit still awaiting an update and, on the UI thread, shows a dialog whose
     * options depend on the visit's job status and the booking's type. Any failure is caught here
     * and not rethrown.
     */
    public void updateNeeded() {
        try {
            Log.i("updateNeeded", "updateNeeded Called");
            // Runs only when the dashboard is the last activity, the logged-in user's show-update
            // flag is non-null and true (checked before unboxing), and the GetDataByCount service
            // is not running.
            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getShow_update_needed_in_app() != null && MainApplication.getLoginUser().getShow_update_needed_in_app() && !Utils.isMyServiceRunning(GetDataByCount.class)) {
                List<BookingMultipleDays> bookingMultipleDaysList = BookingMultipleDays.getPastVisitsNeededUpdate();
                BookingMultipleDays visitLastDay = null;
                // Only the first visit in the list is handled per call. An empty list shows the
                // awaiting-update dialog instead, at most while its flag is still false.
                if (!bookingMultipleDaysList.isEmpty()) {
                    visitLastDay = bookingMultipleDaysList.get(0);
                    Log.i("visitLastDay", "size : " + bookingMultipleDaysList.size() + " visitLastDay is visit: " + visitLastDay.getIs_visited() + " visit_job_status: " + visitLastDay.getScheduled_visit_job_status());
                } else {
                    if (!isShowAwaitingUpdateDialog) {
                        showAwaitingUpdateDialog();
                    }
                }
                // The visit is copied into a final local so the UI-thread runnable and the click
                // listeners can capture it.
                if (visitLastDay != null && MainApplication.sLastActivity != null) {
                    final BookingMultipleDays visitLastDay1 = visitLastDay;

                    // The dialog is built on the UI thread of the last activity, because it is
                    // created with that activity as its context.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Calendar currentTime = Calendar.getInstance();
                                final Calendar jobEndTime = Calendar.getInstance();
                                jobEndTime.setTime(visitLastDay1.getDateEnd());
                                currentTime.setTime(new Date());
                                // The dialog can be dismissed only while the visit's end time is
                                // still ahead. For example, with an end of 14:00, opening at 13:30
                                // allows dismissal, but opening at 14:05 forces the user to pick
                                // an answer.
                                boolean isCancelable = currentTime.before(jobEndTime);

                                final Booking booking = visitLastDay1.getBooking();

                                final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                                if (dialog.isShowing()) return;
                                // Outside touches and the back key follow the same cancel rule.
                                dialog.setCanceledOnTouchOutside(isCancelable);
                                dialog.setCancelable(isCancelable);

                                if (dialog.getWindow() != null)
                                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                // The window feature is requested before setContentView, since it
                                // cannot be requested once content is set.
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


                                // A failed colour lookup is only logged, so the dialog still shows
                                // with the layout's default text colours.
                                try {
                                    int color = AllowedBookingStatus.getColorByStatus(booking.getStatus());
                                    tv_yes.setTextColor(color);
                                    tv_completed.setTextColor(color);
                                    tv_yes_started.setTextColor(color);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                tv_title.setText(getString(R.string.update_needed) + " - " + booking.getBooking_num());
                                ll_customer.setVisibility(View.VISIBLE);
                                ll_address.setVisibility(View.VISIBLE);
                                // The booking number row is hidden because the number is already
                                // in the title. The field is still filled in.
                                ll_booking_num.setVisibility(View.GONE);
                                tv_booking_num.setText(booking.getBooking_num());
                                Utils.setAddress(booking, ll_address, tv_booking_address, true);
                                if (booking.getCustomer() != null && booking.getCustomer().getName() != null)
                                    tv_customer.setText(booking.getCustomer().getName());
                                booking_start_date.setText(Utils.getDateFormat(false).format(visitLastDay1.getDateStart()));
                                StringBuilder date = new StringBuilder();
                                date.append(Utils.getTimeFormat().format(visitLastDay1.getDateStart())).append(" - ");
                                // A visit within one day shows the start time and end time. A
                                // visit ending on another day also adds the day and month before
                                // the end time. Any AM/PM marker from the time format is then
                                // lowercased.
                                if (Utils.isSameDay(visitLastDay1.getDateStart(), visitLastDay1.getDateEnd())) {
                                    date.append(Utils.getTimeFormat().format(visitLastDay1.getDateEnd()));
                                } else {
                                    date.append(Utils.sdfDayMonth.format(visitLastDay1.getDateEnd()));
                                    date.append(" ").append(Utils.getTimeFormat().format(visitLastDay1.getDateEnd()));
                                }
                                booking_start_time.setText(date.toString().replace("AM", "am").replace("PM", "pm"));

                                // Each branch below assigns its own dismiss view id, so the final
                                // variable is set on every path before the shared visibility and
                                // click code.
                                final TextView tv_dismiss;
                                //Need more time view only show when visit is mark start by user.
                                if (visitLastDay1.getScheduled_visit_job_status() == 4) {
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_complete);
                                    ll_after_visit_started.setVisibility(View.VISIBLE);
                                    ll_visit_start_unable_start.setVisibility(View.GONE);
                                    ll_before_visit_started.setVisibility(View.GONE);
                                    tv_msg.setText(getString(R.string.still_in_job));


                                    // "Need more time" passes the visit's start and end in the
                                    // 12-hour date-time format, plus its base flag, to the
                                    // extend-time dialog.
                                    tv_still_need_more_time.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                NeedMoreTimeDialog dialogFragment = NeedMoreTimeDialog.getInstance(booking.getId(), visitLastDay1.getId(), Utils.sdfDateTime12hours.format(visitLastDay1.getDateStart()), Utils.sdfDateTime12hours.format(visitLastDay1.getDateEnd()), visitLastDay1.is_base(), new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int minutes) {
                                                        // Clears the flag before dismissing and calling
                                                        // onResumeWithUpdateNeedDialog, so the show guard
                                                        // does not block a following dialog.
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
                                                // Fragments are not shown on a finishing activity.
                                                if (!isFinishing())
                                                    dialogFragment.show(getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.extend_end_time));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });

                                    tv_completed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // When offline, finishing is allowed only if an
                                            // invoice status for this booking is held locally.
                                            // Otherwise the offline message is shown. The
                                            // update-needed dialog is dismissed either way.
                                            List<BookingStatus> bookingInvoiceStatusList = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                                            if (!MainApplication.isConnected && (bookingInvoiceStatusList == null || bookingInvoiceStatusList.isEmpty())) {
                                                MsgWrapper.MsgInternetIsOfflineBookingStatus(ContractorDashBoardNew.this);
                                            } else if (visitLastDay1 != null) {
                                                try {

                                                    // Subworkers finish the job in a full activity
                                                    // opened with request code 0. Every other role gets
                                                    // the finish-job dialog fragment on top of the
                                                    // dashboard.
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
                                                        // Passed false and true, which are left as they
                                                        // stand.
                                                        DialogFragment fragment = FinishJobStatusBookingDetailsDialog.getInstance(booking, visitLastDay1, false, true);
                                                        if (!isFinishing())
                                                            fragment.show(getSupportFragmentManager(), "FinishJobStatusDialog");
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }

                                            // Cleared and dismissed even when the offline message
                                            // was shown or the finish screen failed to open.
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                //visit is accepted and has pass start date
                                else if (visitLastDay1.getScheduled_visit_job_status() != 3 && booking.getBusiness_address() == 0 && booking.getBusiness_type() != Booking.BusinessType.virtual) {
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss);
                                    ll_before_visit_started.setVisibility(View.VISIBLE);
                                    ll_visit_start_unable_start.setVisibility(View.GONE);
                                    ll_after_visit_started.setVisibility(View.GONE);

                                    // "No" asks for a confirmation first, and only a confirmed
                                    // answer opens the not-attending dialog.
                                    tv_no.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                AlertDialog alertDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                                        .setMessage(getString(R.string.confirm_missed))
                                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                                try {
                                                                    // Unlike the other follow-up dialogs, a failure here
                                                                    // also clears the flag and re-runs the check.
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
                                                                            isUpdateNeedDialogShow = false;
                                                                            onResumeWithUpdateNeedDialog();
                                                                        }
                                                                    });
                                                                    if (!isFinishing()) {
                                                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                                                        // Added through a transaction committed with
                                                                        // commitAllowingStateLoss, so it does not throw if
                                                                        // the activity's state has already been saved.
                                                                        ft.add(dialogFragment, getClass().getSimpleName());
                                                                        ft.commitAllowingStateLoss();
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                                }
                                                            }
                                                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int which) {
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

                                    // Opens the start-job screen with request code 2 and
                                    // cancelable false. The update-needed dialog is closed even if
                                    // launching throws.
                                    tv_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("booking_multi_id", visitLastDay1.getId());
                                                intent.putExtra("is_base", visitLastDay1.is_base());
                                                intent.putExtra("cancelable", false);
                                                startActivityForResult(intent, 2);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }
                                //Mark as start and show start job now
                                else {
                                    tv_dismiss = dialog.findViewById(R.id.tv_dismiss_start);
                                    ll_visit_start_unable_start.setVisibility(View.VISIBLE);
                                    ll_after_visit_started.setVisibility(View.GONE);
                                    ll_before_visit_started.setVisibility(View.GONE);
                                    tv_msg.setText(MainApplication.sLastActivity.getString(R.string.was_job_started));


                                    tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.i("tv_unable_to_start", "tv_unable_to_start");
                                            try {
                                                UnableToStartJobDialog dialogFragment = UnableToStartJobDialog.getInstance(booking, visitLastDay1, new GeneralCallback() {
                                                    @Override
                                                    public void onSuccess(int result) {
                                                        isUpdateNeedDialogShow = false;
                                                        // The value handed back by the unable-to-start
                                                        // dialog is passed on to stop the matching alarm and
                                                        // notification before the check re-runs.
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

                                    // Same start-job launch and request code as the "yes" option
                                    // in the branch above.
                                    tv_yes_started.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(ContractorDashBoardNew.this, StartJobBookingDetailsActivity.class);
                                                intent.putExtra("booking_id", booking.getId());
                                                intent.putExtra("booking_multi_id", visitLastDay1.getId());
                                                intent.putExtra("is_base", visitLastDay1.is_base());
                                                intent.putExtra("cancelable", false);
                                                startActivityForResult(intent, 2);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                            isUpdateNeedDialogShow = false;
                                            dialog.dismiss();
                                        }
                                    });
                                }

                                // The dismiss option is visible only when back and outside touches
                                // may also cancel, so a visit past its end time offers no way out
                                // but an answer.
                                if (isCancelable)
                                    tv_dismiss.setVisibility(View.VISIBLE);
                                else
                                    tv_dismiss.setVisibility(View.GONE);

                                // Dismissing here closes the dialog without opening any follow-up
                                // screen.
                                tv_dismiss.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                // Shown only while the dashboard is still the last activity, is
                                // not finishing, and no time zone, alarm or other update-needed
                                // dialog is up. The flag is set before show() so a later run is
                                // held back. If the guard fails, the dialog built above is dropped
                                // without being shown.
                                if ((MainApplication.sLastActivity instanceof ContractorDashBoardNew) && !isTimeZoneDialogShow && !isUpdateNeedDialogShow && !isAlarmShow && !isFinishing()) {
                                    isUpdateNeedDialogShow = true;
                                    dialog.show();
                                }
                            } catch (Exception e) {
                                // Clears the flag on any failure while building the dialog, so a
                                // later call is not held back by the guard above.
                                isUpdateNeedDialogShow = false;
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures before the UI-thread work are only printed, not sent to Crashlytics.
            e.printStackTrace();
        }
    }



}
