package au.jallemex.app.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.TimeZone;

public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

	boolean isRestart;
	/**
	 * Mirrors the dialog's checkbox and is read when Yes or No is clicked.
	 */
	private boolean isNeverAskMeChecked = false;
	/**
	 * Set to true just before the time-zone dialog is shown.
	 */
	private boolean isTimeZoneDialogShow = false;
	private boolean isAlarmShow = false;

	/**
	 * Once per local day, compares the user's time zone from the server with the device zone. If
	 * they differ and never-ask-again is not set, a dialog offers to move the account to the
	 * device zone (Yes, followed by an app restart) or to keep the server zone (No). Other paths
	 * end in setServerTimezone or checkGuide.
	 */
	private void getTimezone() {
		try {
			// Midnight today in the current default zone, in milliseconds. It is stored as
			// "syncedTimezoneDate" once the day's check is settled, so the server is asked at most
			// once per day. Any other stored value, including the default 0, triggers a new check.
			final Calendar currentCalendar = Calendar.getInstance();
			currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
			currentCalendar.set(Calendar.MINUTE, 0);
			currentCalendar.set(Calendar.SECOND, 0);
			currentCalendar.set(Calendar.MILLISECOND, 0);
			SharedPreferences preferencesSync = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
			long time = preferencesSync.getLong("syncedTimezoneDate", 0);
			if (time != currentCalendar.getTimeInMillis()) {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						// With no network nothing happens: the day is not marked and checkGuide is
						// not called, so the next call tries again.
						if (isNetworkAvailable()) {
							final DateSettingResponse dateSettingResponse = RequestWrapper.getDateTimeSettings();
							// Reading the device zone needs the default cleared: setDefault(null)
							// makes the next getDefault fall back to the system zone. The saved
							// default is put back right after, so the rest of the app keeps the
							// zone it had; dropping the restore would leave it on the device zone.
							TimeZone systemTimeZone = TimeZone.getDefault();
							TimeZone.setDefault(null);
							MainApplication.deviceTimeZone = TimeZone.getDefault();
							TimeZone.setDefault(systemTimeZone);
							if (dateSettingResponse != null && dateSettingResponse.getUser_time_zone() != null && dateSettingResponse.getUser_time_zone().trim().length() > 0) {
								SharedPreferences preferences = getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE);
								boolean isNeverAskAgain = preferences.getBoolean("is_diff_zone_never_ask_again", false);
								if (!isNeverAskAgain) {
									// Matching IDs, compared ignoring case, need no prompt: the
									// server settings are applied and the day is marked.
									if (dateSettingResponse.getUser_time_zone().equalsIgnoreCase(MainApplication.deviceTimeZone.getID())) {
										setServerTimezone(dateSettingResponse);
										SharedPreferences preferences1 = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = preferences1.edit();
										editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
										editor.apply();
									} else {
										// Set before the dialog appears, whether or not the user
										// then picks Yes.
										isRestart = true;
										// This code runs on an AsyncTask worker, so the dialog is
										// built and shown through the main looper.
										new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
											@Override
											public void run() {
												// The dialog is attached to the most recent
												// activity, while its layout is inflated with this
												// one.
												AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
												View dialogView = View.inflate(ContractorDashBoardNew.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
												TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
												TextView tvMsg = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
												TextView btnYes = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
												TextView btnNo = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
												TextView tvHint = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
												CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
												ProgressBar pbLoading = (ProgressBar) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
												final AlertDialog dialog = builder.create();
												dialog.setView(dialogView);
												dialog.setCancelable(false);
												tvTitle.setText(R.string.diff_time_zone_title);
												tvMsg.setText(R.string.diff_time_zone_msg);
												btnYes.setText(getString(R.string.diff_time_zone_yes));
												btnNo.setText(getString(R.string.diff_time_zone_no));
												btnYes.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// The day is marked before the request, so a failed
														// change does not prompt again until the next day.
														SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = preferences.edit();
														editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
														editor.apply();

														btnYes.setEnabled(false);
														btnYes.setVisibility(View.GONE);

														pbLoading.setVisibility(View.VISIBLE);
														btnNo.setEnabled(false);

														// The checkbox value is read at click time. If it is
														// unchecked, the stored flag stays as it was.
														if (isNeverAskMeChecked) {
															SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
														}
														if (isNetworkAvailable()) {
															new Thread(new Runnable() {
																@Override
																public void run() {
																	// The same save, clear and restore, so the ID sent
																	// to the server is the device zone, not the app's
																	// current default. The default is process-wide, so
																	// other threads see the device zone while the
																	// request runs.
																	TimeZone systemTimeZone = TimeZone.getDefault();
																	TimeZone.setDefault(null);
																	final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(), MainApplication.getLoginUser().getAccess_token());
																	TimeZone.setDefault(systemTimeZone);
																	MainApplication.sLastActivity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {
																				if (response != null && response.isAuthrezed()) {
																					switch (response.getType()) {
																						case error:
																							Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																							dialog.dismiss();
																							break;
																						case success:
																							Toast.makeText(MainApplication.sLastActivity, response.getMsg(), Toast.LENGTH_LONG).show();
																							// On success the user's zone becomes the device zone
																							// in memory and in the stored User row, and the date
																							// format is rebuilt.
																							MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
																							MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
																							MainApplication.setDateFormat();
																							User.UpdateTimeZone(MainApplication.getLoginUser());
																							Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
																							dialog.dismiss();
																							// The 3.5 s delay leaves time for the restart toast.
																							// Then the launch intent is scheduled 1 s ahead with
																							// AlarmManager and the process is killed, so the app
																							// starts fresh with the new zone and an "isSync"
																							// extra.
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
																									// The alarm has to be set before this line; nothing
																									// after System.exit runs.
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
																				// checkGuide runs after every outcome, including
																				// success just before the delayed restart.
																				checkGuide();
																			}
																			// Closes the dialog in the branches above that leave
																			// it open: a null or unauthorized response and a
																			// thrown exception.
																			dialog.cancel();
																		}
																	});
																}
															}).start();
														} else {
															MsgWrapper.MsgNoInternetConnection();
															dialog.dismiss();
														}
													}
												});
												btnNo.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
														SharedPreferences.Editor editor = preferences.edit();
														editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
														editor.apply();
														if (isNeverAskMeChecked) {
															SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
														}
														dialog.dismiss();
														// No keeps the server's zone for the app.
														setServerTimezone(dateSettingResponse);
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
												// A finishing activity cannot host a dialog.
												// Failures to show are sent to Crashlytics, not
												// rethrown.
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
									// With never-ask-again set, the server zone is applied
									// silently, even when it differs from the device zone.
									setServerTimezone(dateSettingResponse);
									SharedPreferences preferences1 = MainApplication.getContext().getSharedPreferences("SYNCED", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = preferences1.edit();
									editor.putLong("syncedTimezoneDate", currentCalendar.getTimeInMillis());
									editor.apply();
								}
							} else {
								// A missing or blank zone leaves the day unmarked, so the check
								// repeats on the next call.
								checkGuide();
							}
						}
					}
				});
			} else {
				// Already checked today: the device zone is compared with the cached login user's
				// zone, without a request.
				TimeZone systemTimeZone = TimeZone.getDefault();
				TimeZone.setDefault(null);
				MainApplication.deviceTimeZone = TimeZone.getDefault();
				TimeZone.setDefault(systemTimeZone);
				SharedPreferences preferences = getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE);
				boolean isNeverAskAgain = preferences.getBoolean("is_diff_zone_never_ask_again", false);
				if (!isNeverAskAgain) {
					// With no login user or no stored zone there is nothing to compare, so this
					// goes straight to checkGuide.
					if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null) {
						if (MainApplication.deviceTimeZone != null && MainApplication.deviceTimeZone.getID() != null && !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
							View dialogView = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
							TextView tvTitle = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
							TextView tvMsg = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
							TextView btnYes = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
							TextView btnNo = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
							TextView tvHint = (TextView) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
							CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
							ProgressBar pbLoading = (ProgressBar) dialogView.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
							final AlertDialog dialog = builder.create();
							dialog.setView(dialogView);
							dialog.setCancelable(false);
							tvTitle.setText(R.string.diff_time_zone_title);
							tvMsg.setText(R.string.diff_time_zone_msg);
							btnYes.setText(getString(R.string.diff_time_zone_yes));
							btnNo.setText(getString(R.string.diff_time_zone_no));
							btnYes.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									btnYes.setEnabled(false);
									btnYes.setVisibility(View.GONE);

									pbLoading.setVisibility(View.VISIBLE);
									btnNo.setEnabled(false);

									if (isNeverAskMeChecked) {
										SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
									}
									if (isNetworkAvailable()) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												TimeZone systemTimeZone = TimeZone.getDefault();
												TimeZone.setDefault(null);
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
							// This path does not touch syncedTimezoneDate, which already holds
							// today, and does not apply the server settings.
							btnNo.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (isNeverAskMeChecked) {
										SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
									}
									isTimeZoneDialogShow = false;
									dialog.dismiss();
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
								// The dialog is skipped while isAlarmShow is true.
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

}
