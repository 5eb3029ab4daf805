package au.jallemex.app.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.receiver.AcceptDeclineServicesAlarmReceiver;
import au.jallemex.app.receiver.ArrivedJobAlarmReceiver;
import au.jallemex.app.receiver.AwaitingUpdateBookingAlarmReceiver;
import au.jallemex.app.receiver.FinishJobAlarmReceiver;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;
import au.jallemex.app.receiver.StartJobAlarmReceiver;
import au.jallemex.app.service.TrackingServiceNew;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dashboard activity that also holds the static helpers which arm or cancel the contractor's job
 * alarms. Each helper swallows its own exceptions, so one failing alarm type does not stop the
 * others.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    private boolean isAlarmShow = false;

    /**
     * Arms the leave-now lock screen alarm for the nearest visit eligible for the today process,
     * or stops the lock screen when there is none.
     */
    public static void prepareLeaveNowAlarms() {
        try {
            // With no logged-in user, or with either the leave-now alarm or the today process
            // switched off, any lock screen is stopped and no alarm is set.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_leave_now_alarm() || !MainApplication.getLoginUser().isActivate_today_process()) {
                NotificationUtils.stopLockScreen(true);
                return;
            }


            try {
                // On Android O and later, a missing overlay permission shows the permission dialog
                // and schedules nothing. An exception from the check is only logged, and
                // scheduling continues.
                if (MainApplication.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!Settings.canDrawOverlays(MainApplication.getContext())) {
                        overlayPermissionDialog();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            final List<BookingMultipleDays> tomorrowAndFutureBookings = BookingMultipleDays.getFutureDatesAppliedForTodayProcess(0, true);

            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("lock_screen_arrive_now", MODE_PRIVATE);

            int visit_idTemp = prefs.getInt("visit_id_temp", 0);

            long alarm_timeTemp = prefs.getLong("alarm_time", 0);


            if (tomorrowAndFutureBookings == null || tomorrowAndFutureBookings.size() <= 0) {
                NotificationUtils.stopLockScreen(true);
                return;
            }

            final BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
            // Only the nearest upcoming visit is considered. If it has a business address, was
            // added offline, or is virtual, the method returns without stopping the lock screen,
            // unlike the empty-list case.
            if (bookingMultipleDays == null || bookingMultipleDays.getBooking() == null || (bookingMultipleDays.getBooking().getBusiness_address() != 0) || bookingMultipleDays.isIs_added_offline() ||
                    bookingMultipleDays.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                return;
            }
            Log.i("ssssssssssssssss", "prepareLeaveNowAlarms: booking_id " + bookingMultipleDays.getBooking().getId());


            // The alarm is computed and set on a background thread. The stored ID and time were
            // read beforehand, so the thread sees their values as of this call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {


                        long time = 3000000;
                        if (bookingMultipleDays.getBooking().getBooking_duration() > 0) {
                            time = (long) (bookingMultipleDays.getBooking().getBooking_duration() * 1000);
                        }

                        // Alarm fires the travel time plus ten minutes before the visit starts
                        long arriveAlarmTime = bookingMultipleDays.getDateStart().getTime() - (time + 600000);

                        if (bookingMultipleDays.getBooking() != null) {
                            int isRecurring = bookingMultipleDays.is_base() ? 1 : 0;

                            LeaveNowAlarmReceiver leaveNowAlarmReceiver = new LeaveNowAlarmReceiver();
                            int id = bookingMultipleDays.getId();
                            // Recurring (base) visits are keyed by the booking ID, and all other
                            // visits by the ID of the visit row. The same key is compared against
                            // the stored "visit_id_temp".
                            int visitID = (isRecurring == 1) ? bookingMultipleDays.getBooking().getId() : id;


                            Log.i("ssssssssssssssss", "prepareLeaveNowAlarms: visit_idTemp " + visit_idTemp + " visitID " + visitID + " alarmTime " + arriveAlarmTime + " alarm_timeTemp " + alarm_timeTemp);

                            // Reschedules only when the visit ID or the alarm time differs from
                            // the values stored under "lock_screen_arrive_now". Calling this again
                            // for an unchanged visit and time does not set a second alarm.
                            if (visit_idTemp != visitID || arriveAlarmTime != alarm_timeTemp) {
                                Calendar alarmCalendar = Calendar.getInstance();
                                alarmCalendar.setTime(new Date(arriveAlarmTime));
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
     * Handles action bar clicks. Only the search view opens anything, and other IDs are ignored.
     */
    private class ActionBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txtSearchActivity:
                    startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
                    break;
            }
        }
    }

    public static void preparePreviousDayAlarm() {
        try {
            // When the feature is off, the alarm ID stored under "prev_day_alarm" is cancelled
            // instead.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isEnable_previous_day_alarm()) {

                Log.i("PreviousDayAlarm", "PreviousDayAlarm flag is off from settings ");
                SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE);
                int alarmID = prefs.getInt("alarm_id_booking_id", 0);
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                return;
            }


            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE);

            int visit_idTemp = prefs.getInt("visit_id", -1);

            final List<BookingMultipleDays> tomorrowAndFutureBookings = BookingMultipleDays.getAcceptedTomorrowFutureBooking(false);
            if (tomorrowAndFutureBookings == null || tomorrowAndFutureBookings.size() <= 0) {
                Log.i("PreviousDayAlarm", "tomorrowAndFutureBookings is empty ");
                return;
            }

            BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
            Calendar time = Calendar.getInstance();
            if (bookingMultipleDays != null) {
                int id = bookingMultipleDays.getId();
                // The alarm is set only when the nearest accepted future visit differs from the
                // stored "visit_id" (default -1). The time is the visit start moved back one
                // calendar day, so 10:00 Tuesday gives 10:00 Monday.
                if (visit_idTemp != id) {
                    time.setTime(bookingMultipleDays.getDateStart());
                    time.add(Calendar.DATE, -1);
                    new PreviousDayJobAlarmReceiver().setAlarm(time, MainApplication.getContext(), true, 0, bookingMultipleDays.getBooking().getId(), id);
                } else {
                    Log.i("PreviousDayAlarm", "alarm already set");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public static void prepareAcceptDeclineAlarm() {
        try {
            // Always-accepted services never need an answer, so the alarm is cancelled for them as
            // well as when the feature is off.
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_accept_reject_alarm() || MainApplication.getLoginUser().isService_always_accepted()) {

                Log.i("AcceptDeclineAlarm", "AcceptDeclineAlarm flag is off from settings ");
                SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", MODE_PRIVATE);
                int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                return;
            }

            SharedPreferences prefs = MainApplication.getContext().getSharedPreferences("accept_decline_alarm", MODE_PRIVATE);


            int count = prefs.getInt("accept_decline_alarm_count", 0);
            Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm count : " + count);

            List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();

            // A zero count schedules the alarm for the first pending booking only. A non-zero
            // count stops the stored alarm, but only while bookings are still pending. With none
            // pending it does nothing.
            if (count == 0) {
                if (acceptDeclineBookings != null && acceptDeclineBookings.size() > 0) {
                    Booking booking = null;
                    for (Booking b : acceptDeclineBookings) {
                        booking = b;
                        break;
                    }
                    Log.i("AcceptDeclineAlarm", "prepareAcceptDeclineAlarm: setAlarm");
                    AcceptDeclineServicesAlarmReceiver acceptDeclineServicesAlarmReceiver = new AcceptDeclineServicesAlarmReceiver();
                    acceptDeclineServicesAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, booking.getId());

                } else {

                    Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is empty ");
                    int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                    AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                }
            } else {
                Log.i("AcceptDeclineAlarm", "acceptDeclineBookings is opened ");
                if (acceptDeclineBookings != null && !acceptDeclineBookings.isEmpty()) {
                    int alarmID = prefs.getInt("accept_decline_alarm_id_booking_id", 0);
                    AcceptDeclineServicesAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarmID, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void prepareAwaitingUpdateBookingAlarm() {
        try {
            // Subworkers never get this alarm. The role match ignores case.
            if (MainApplication.getLoginUser() == null || MainApplication.getLoginUser().getUser_role().equalsIgnoreCase("subworker")) {
                return;
            }

            List<Booking> datesWithAction = Booking.getBookingsAwaitingUpdate();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (Booking b : datesWithAction) {
                    // An awaiting-update alarm is set only for bookings that have no visit with an
                    // action today. It reuses the accept/decline initial period.
                    if (BookingMultipleDays.getTodayDatesWithAction(b.getId()).isEmpty()) {
                        Log.i(AwaitingUpdateBookingAlarmReceiver.class.getName(), "prepareAwaitingUpdateBookingAlarm: setAlarm dashboard " + datesWithAction.size());
                        AwaitingUpdateBookingAlarmReceiver awaitingUpdateBookingAlarmReceiver = new AwaitingUpdateBookingAlarmReceiver();
                        awaitingUpdateBookingAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, b.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void prepareStartJobAlarm() {
        try {
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getStartJobVisits();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    // A start-job alarm needs no business address and a status that allows the
                    // today process. A visit that fails either check has its booking's alarm
                    // cancelled. Visits without a booking are skipped.
                    if (b.getBooking() != null && b.getBooking().getBusiness_address() == 0 &&
                            BookingStatus.canRunTodayProcess(b.getBooking().getStatus(), b.getNeed_visit_location())) {
                        Log.i(StartJobAlarmReceiver.class.getName(), "prepareStartJobAlarm: setAlarm dashboard " + datesWithAction.size());
                        StartJobAlarmReceiver startJobAlarmReceiver = new StartJobAlarmReceiver();
                        startJobAlarmReceiver.setAlarm(MainApplication.getContext(), AcceptDeclineServicesAlarmReceiver.INIT_PERIOD, b.getBooking().getId(), b);
                    } else {
                        if (b.getBooking() != null) {
                            StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), b.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void prepareFinishJobAlarm() {
        try {
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getPastVisitsNeededFinishJob();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    Log.i(FinishJobAlarmReceiver.class.getName(), "prepareFinishJobAlarm: setAlarm dashboard " + datesWithAction.size());
                    // Unlike the start-job alarm, business-address bookings are not excluded here.
                    if (b.getBooking() != null && BookingStatus.canRunTodayProcess(b.getBooking().getStatus(), b.getNeed_visit_location())) {
                        FinishJobAlarmReceiver finishJobAlarmReceiver = new FinishJobAlarmReceiver();
                        finishJobAlarmReceiver.setAlarm(MainApplication.getContext(), false, 0, b.getBooking().getId(), b);
                    } else {
                        if (b.getBooking() != null) {
                            FinishJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), b.getBooking().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void prepareArrivedJobAlarm() {
        try {
            List<BookingMultipleDays> datesWithAction = BookingMultipleDays.getVisitsNeededArrived();
            if (datesWithAction != null && !datesWithAction.isEmpty()) {

                for (BookingMultipleDays b : datesWithAction) {
                    Log.i(ArrivedJobAlarmReceiver.class.getName(), "prepareArrivedJobAlarm: setAlarm dashboard " + datesWithAction.size());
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
        try {
            if (MainApplication.getLoginUser() == null || !MainApplication.getLoginUser().isActivate_accept_reject_alarm() || MainApplication.getLoginUser().isService_always_accepted()) {
                return;
            }

            List<Booking> acceptDeclineBookings = Booking.getAcceptDeclineBookings();
            if (acceptDeclineBookings == null || acceptDeclineBookings.isEmpty()) {
                return;
            }

            try {
                // The dialog is shown only while the dashboard is the last activity and is not
                // finishing. It is posted to the UI thread because this check may run elsewhere.
                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew && !isFinishing()) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag is set before the duplicate check, so it is true even
                                // when an existing dialog prevents a new one.
                                isAlarmShow = true;
                                AcceptDeclineServicesAlarmDialog newFragment = AcceptDeclineServicesAlarmDialog.newInstance(ContractorDashBoardNew.this, 0, false);
                                FragmentManager fragmentManager = MainApplication.sLastActivity.getSupportFragmentManager();
                                Fragment fragment = fragmentManager.findFragmentByTag("AcceptDeclineServicesAlarmDialog");
                                // A new dialog is shown only when no fragment with this tag exists
                                // at all. Pending transactions are flushed first so that show()
                                // starts from a settled fragment manager.
                                if (fragment == null || !fragment.isAdded()) {
                                    if (fragment == null && !newFragment.isAdded() && !newFragment.isVisible()) {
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
                // This is the only failure path in the class that is also reported to Crashlytics.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Starts the tracking service when there are today visits with an action, otherwise stops it
    private void shouldRunTrackingServiceNew() {
        try {
            List<BookingMultipleDays> todayDatesWithAction = BookingMultipleDays.getTodayDatesWithAction();
            if (todayDatesWithAction != null && !todayDatesWithAction.isEmpty()) {
                // The service is started only when it is not already running and the today process
                // is on. A null login user throws here, and the exception is caught below.
                if (!Utils.isMyServiceRunning(TrackingServiceNew.class) && MainApplication.getLoginUser().isActivate_today_process()) {
                    Intent intent = new Intent(MainApplication.sLastActivity, TrackingServiceNew.class);
                    MainApplication.sLastActivity.startService(intent);
                } else {
                    Log.i("ContractorDashBoard", " there is a tracking service running already  ");
                }
            } else {
                // The service is stopped whenever there is no visit with an action today, whether
                // or not it was running.
                Intent intent = new Intent(this, TrackingServiceNew.class);
                stopService(intent);
                Log.i("ContractorDashBoard", " no today bookings with today process active");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void refreshSchedule(Booking booking) {

    }
}
