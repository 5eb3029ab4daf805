package au.jallemex.app.activity;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    boolean isFromLogin = false;
    boolean isSync = false;
    boolean isRestart;
    ViewGroup ll_toolbar_bottom, ll_dates_layout, ll_logout_progress_bar, ll_close_map_view, rl_location_route;

    boolean notFirstVisit;
    View elevation;
    private boolean isAlarmShow = false;
    static AlertDialog dialogOverlayPermission;
    static AlertDialog.Builder builderOverlayPermission;

    private void checkGuide() {
        try {
            // The guide check runs only for this exact package id, and only when no alarm is
            // showing, this is not a repeat visit and the activity was not restarted.
            if (!isAlarmShow && getPackageName().trim().equals("au.jallemex.app") && !notFirstVisit && !isRestart) {
                checkLess100ProfileCompletness();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the server time zone only when it differs, ignoring case, from the logged-in user's
     * stored zone; otherwise it moves straight on to the guide check. Any exception here is
     * printed and swallowed, so neither the restart nor the guide check happens.
     */
    private void setServerTimezone(DateSettingResponse mDateSettingResponse) {

        try {
            if (mDateSettingResponse != null && mDateSettingResponse.getUser_time_zone() != null &&
                    !mDateSettingResponse.getUser_time_zone().
                            equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                // The in-memory user, the default zone, the date format and the stored user row
                // must all change before the restart, so the relaunched process starts with the
                // new zone.
                MainApplication.getLoginUser().setUser_time_zone(mDateSettingResponse.getUser_time_zone());

                MainApplication.setDefaultTimeZoneFromUser(mDateSettingResponse.getUser_time_zone());
                MainApplication.setDateFormat();
                User.UpdateTimeZone(MainApplication.getLoginUser());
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
                            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if (mStartActivity != null) {
                                mStartActivity.putExtra("isSync", true);
                            }
                            PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, 0,
                                    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {

                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                            }
                            // Exiting kills every activity and in-memory state; only the alarm
                            // brings the app back.
                            System.exit(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3500);
            } else {
                checkGuide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the connectivity service is unavailable or there is no active network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo(): null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reverses hideToolBar. The close-map button is hidden as soon as the dates bar starts moving,
     * and the elevation shadow returns only once the bar is fully back.
     */
    private void showToolBar() {
        try {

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

            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    ll_close_map_view.setVisibility(View.GONE);
                    moveDownLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    elevation.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            // Restores the opaque status bar and pads the dates bar by the status bar height so it
            // sits below it rather than under it.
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
     * Slides the bottom toolbar down by 62dp and the dates bar up by its own bottom edge, so both
     * leave the screen. The close-map button appears only after the dates bar has gone.
     */
    private void hideToolBar() {
        try {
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

            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    elevation.setVisibility(View.GONE);
                    moveUpLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ll_close_map_view.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-ll_dates_layout.getBottom()).setInterpolator(new AccelerateInterpolator()).start();

            // Lays the content out full screen so the map draws under a tinted status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent_black_hex_11));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Returns the location and close-map controls to their resting position, undoing
     * moveUpLocationIcon.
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
     * Lifts the controls into the space freed by the dates bar. Above Lollipop, 24dp is held back.
     * For example, a 300px bar at density 3 moves them up 300 - 72 = 228px.
     */
    private void moveUpLocationIcon() {
        try {
            float value = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) ?
                    (ll_dates_layout.getHeight() - Utils.dp2pxInt(24))
                    : (ll_dates_layout.getHeight());
            // The 50 ms start delay stays on each view's animator, so later moveDownLocationIcon
            // runs also start 50 ms late.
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
     * Returns 0 when the platform has no status_bar_height resource.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Shows the contract-change prompt only when the stored change flag is set. The dialog cannot
     * be cancelled, so the user must either sign or choose "not now".
     */
    private void signupNewContractorAgreement() {
        try {
            SharedPreferences mSharedPreferences = MainApplication.getContext()
                    .getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
            boolean changed = mSharedPreferences
                    .getBoolean("is_contractor_agreement_changed", false);
            if (changed) {
                try {
                    String drop_new_contact_msg = MainApplication.sLastActivity.getResources().
                            getString(R.string.changes_have_been_made_to_your_contract);
                    final AlertDialog mSignUPNewContractDialog = new AlertDialog.Builder(MainApplication.sLastActivity).setTitle(MainApplication.sLastActivity.
                            getString(R.string.action_required))
                            .setMessage(drop_new_contact_msg).setPositiveButton(MainApplication.sLastActivity.
                            getString(R.string.sign), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent mIntent=new Intent(ContractorDashBoardNew.this, SignNewContractActivity.class);
                            startActivity(mIntent);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(MainApplication.sLastActivity.
                            getString(R.string.not_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // After "not now", the start-up flow continues. On login, sync or a
                            // repeat visit the time zone is not fetched again, and only the guide
                            // check runs.
                            if (isFromLogin || isSync || notFirstVisit) {
                                checkGuide();
                            } else {
                                getTimezone();
                            }
                        }
                    }).create();
                    mSignUPNewContractDialog.setCancelable(false);

                    // Buttons exist only once the dialog is shown, so colouring them and hiding
                    // "not now" must happen here.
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
                                // INVISIBLE keeps the button's space so the layout does not shift.
                                // Disabling it as well blocks any click.
                                negative.setVisibility(View.INVISIBLE);
                                negative.setEnabled(false);
                            }else {
                                Log.i("ContractorDashBoardNew","isPassThreeDayForLastAgreementChanged   ---   no");
                                negative.setVisibility(View.VISIBLE);
                                negative.setEnabled(true);
                            }


                        }
                    });
                    // Showing a dialog on a finishing activity would fail, so it is skipped.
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
     * True only when the current time is strictly after the stored change time plus 3 calendar
     * days. For example, a change at 10:00 on day 1 expires after 10:00 on day 4. A missing or
     * unparseable time yields false, so "not now" stays available.
     */
    private boolean isPassThreeDayForLastAgreementChanged(){
        SharedPreferences mSharedPreferences = MainApplication.getContext()
                .getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
        String time = mSharedPreferences
                .getString("contractor_agreement_changed_time", "");
        try {
            Date mAgreementTime=Utils.sdfDateTime24hoursWithSecond.parse(time);
            Date mCurrentTime=new Date();
            Calendar mCalendar=Calendar.getInstance();
            mCalendar.setTime(mAgreementTime);
            mCalendar.add(Calendar.DATE,3);
            Date mDateAfterDay=mCalendar.getTime();
            Log.i("ContractorDashBoardNew","    "+mCurrentTime+"     "+mDateAfterDay);
            if(mCurrentTime.after(mDateAfterDay)){
                return true;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }



    /**
     * Callable from any thread. It posts to the last activity's UI thread and does nothing when
     * there is none. Only this activity's progress view is touched.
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
     * Static so it can be called without an instance; the dialog goes to whichever activity is
     * current.
     */
    private static void overlayPermissionDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            builderOverlayPermission = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builderOverlayPermission.setTitle(R.string.permission_caps);
                            builderOverlayPermission.setMessage(R.string.permissions_display_over_other_apps);
                            builderOverlayPermission.setCancelable(true);
                            builderOverlayPermission.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                                        // Request code 11 means the settings result comes back to
                                        // the last activity's onActivityResult.
                                        MainApplication.sLastActivity.startActivityForResult(intent, 11);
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
                            // Shown only while the dashboard is the current, non-finishing
                            // activity; otherwise the dialog is created but never shown.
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

}
