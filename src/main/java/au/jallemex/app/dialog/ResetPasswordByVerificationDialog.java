/*
 * A three-step password reset dialog: the user enters an email, then a verification code, then a
 * new password typed twice. Which step runs is decided only by which input group is visible when
 * save is tapped. Each step sends its request through RequestWrapper on a new background thread
 * and shows a ring progress on the save button. On a success response it switches visibility on
 * the UI thread, through the stored activity, to reveal the next step. The code typed in step two
 * and the universal_login value returned by it are kept in fields and passed to the final
 * change-password request, whose success message goes to the callback before the dialog dismisses
 * itself.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ResetPasswordByVerificationDialog extends DialogFragment {
    /**
     * Set by setData, or filled from getActivity in onCreate when still null; worker threads use
     * it for runOnUiThread and getString.
     */
    Activity activity;
    EditText ed_verification_code, ed_new_password, ed_confirm_new_password;
    TextView tv_message, tv_error, tv_save;
    /**
     * verification_code is written when save is tapped in step two and read again in step three,
     * so it must survive between the two taps.
     */
    String email, verification_code;
    ProgressBar pb_loading;
    boolean is_brand;
    TextInputLayout tin_verification_code, tin_current_email;
    ViewGroup ll_new_password;
    /**
     * May be null; it is checked before onChange is called.
     */
    ChangePasswordCallback changePasswordCallback;

    public interface ChangePasswordCallback {
        public void onChange(String msg);
    }

    /**
     * Stays 0 until checkVerification gets a success response and copies the server's value here;
     * step three sends whatever this holds.
     */
    int universal_login;

    /**
     * The values are stored in plain fields by setData, not in a fragment arguments Bundle.
     */
    public static DialogFragment getInstance(String email, boolean is_brand, Activity activity, ChangePasswordCallback changePasswordCallback) {
        ResetPasswordByVerificationDialog f = new ResetPasswordByVerificationDialog();
        f.setData(email, is_brand, activity, changePasswordCallback);
        return f;
    }

    public void setData(String email, boolean is_brand, Activity activity, ChangePasswordCallback changePasswordCallback) {
        this.email = email;
        this.activity = activity;
        this.is_brand = is_brand;
        this.changePasswordCallback = changePasswordCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens, and clears the window background so
        // only the inflated layout's own background shows.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps an activity passed through setData and only falls back to the host activity when
        // none was given.
        if (activity == null) {
            activity = getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This view becomes the content of the plain Dialog built below, so the dialog's UI comes
        // from here rather than from onCreateView.
        View view = View.inflate(getActivity(), R.layout.dialog_reset_password, null);

        tin_current_email = view.findViewById(R.id.tin_current_email);
        EditText ed_current_email = view.findViewById(R.id.ed_current_email);
        tv_save = view.findViewById(R.id.tv_save);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);

        //Verification
        tv_message = view.findViewById(R.id.tv_message);
        pb_loading = view.findViewById(R.id.pb_loading);

        tin_verification_code = view.findViewById(R.id.tin_verification_code);
        ed_verification_code = view.findViewById(R.id.ed_verification_code);

        //New Password
        ll_new_password = view.findViewById(R.id.ll_new_password);
        ll_new_password = view.findViewById(R.id.ll_new_password);
        ed_new_password = view.findViewById(R.id.ed_new_password);
        ed_confirm_new_password = view.findViewById(R.id.ed_confirm_new_password);

        tv_error = view.findViewById(R.id.tv_error);

        // Prefills the email from the caller; the field stays editable, and the save handler reads
        // the field, not this field value.
        if (email != null) {
            ed_current_email.setText(email);
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerUtils.hideMyKeyboard(v);
                dismissAllowingStateLoss();
            }
        });

        // Branches are tested in order (email group, then code field, then password group) and the
        // first visible one wins, so each step transition must hide the previous step's input or
        // save would repeat that step.
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tv_error.setVisibility(View.GONE);

                    if (tin_current_email.getVisibility() == View.VISIBLE) {
                        String current_email = ed_current_email.getText().toString();

                        // Empty and whitespace-only input both give email_is_empty; for example "
                        // " trims to "" and stops here before the format check.
                        if (current_email != null && !current_email.equalsIgnoreCase("") && !current_email.trim().equalsIgnoreCase("")) {
                            if (CustomerUtils.isValidEmail(current_email)) {
                                CustomerUtils.hideMyKeyboard(v);
                                resetPasswordByVerification(current_email);
                            } else {
                                tv_error.setVisibility(View.VISIBLE);
                                tv_error.setText(getString(R.string.invalid_email_address));
                            }
                        } else {
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText(getString(R.string.email_is_empty));
                        }
                    } else if (tin_verification_code.getVisibility() == View.VISIBLE) {
                        // Stored in the field before the request so step three can resend it; no
                        // empty or format check happens locally, so the server decides validity.
                        verification_code = ed_verification_code.getText().toString();
                        checkVerification(verification_code);
                    } else if (ll_new_password.getVisibility() == View.VISIBLE) {
                        String new_password = ed_new_password.getText().toString();
                        String confirm_new_password = ed_confirm_new_password.getText().toString();
                        // Exact, case-sensitive comparison; "Abc1" against "abc1" shows
                        // password_dont_match. No length or strength rule is applied here.
                        if (new_password.equals(confirm_new_password)) {
                            changePassword(new_password, verification_code, universal_login);
                        } else {
                            tv_error.setVisibility(View.VISIBLE);
                            tv_error.setText(getString(R.string.password_dont_match));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Tapping outside cannot close it, so cancel or success is the only way out.
        // FEATURE_NO_TITLE must be requested before content is set on the window, which is why it
        // comes before setContentView.
        Dialog builder = new Dialog(getActivity());
        builder.setCanceledOnTouchOutside(false);
        if (builder.getWindow() != null) {
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        builder.getWindow().setContentView(view);
        // Full screen width, height wrapping the content.
        builder.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return builder;
    }

    /**
     * Step one: asks the server to send a code to the given email; is_brand is passed through
     * unchanged.
     */
    private void resetPasswordByVerification(String email) {
        if (MainApplication.isConnected) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        // Blocking call, which is why the whole body runs on a separate thread.
                        LoginResponse response = RequestWrapper.resetPasswordByVerification(email, is_brand);

                        // A null response or null type only hides the progress, with no message,
                        // leaving the email step active for another try.
                        if (response != null && response.getType() != null) {
                            switch (response.getType()) {
                                // Success reveals the code field and hides the email group, so the
                                // next save tap falls through to the code branch.
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_message.setText(activity.getString(R.string.enter_verification_code));
                                            tin_verification_code.setVisibility(View.VISIBLE);
                                            tin_current_email.setVisibility(View.GONE);
                                        }
                                    });
                                    break;
                                case error:
                                    // The server's own message is shown; the email step stays
                                    // visible so the user can correct the address.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            tv_error.setText(response.getMsg());
                                        }
                                    });
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    break;
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }

                    } catch (Exception ex) {
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            };
            (new Thread(runnable)).start();
        } else {
            // Without a connection nothing is sent and no thread starts.
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Step two: checks the typed code with the server and, on success, records universal_login for
     * step three.
     */
    private void checkVerification(String verification_code) {
        if (MainApplication.isConnected) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        MsgTypeResponse response = RequestWrapper.checkVerificationCode(verification_code);

                        if (response != null && response.getType() != null) {
                            switch (response.getType()) {
                                case success:
                                    // Written on the worker thread, and read later on the main
                                    // thread when save is tapped in step three.
                                    universal_login = response.getUniversal_login();
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    // The activity is null-checked here before posting, and each
                                    // UI update is wrapped in try so a failure is only printed.
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Shows the password group and hides the message and
                                                    // code field, so the next save reaches the password
                                                    // branch; the button label changes to confirm.
                                                    ll_new_password.setVisibility(View.VISIBLE);
                                                    tv_message.setVisibility(View.GONE);
                                                    tin_verification_code.setVisibility(View.GONE);
                                                    // The fragment's getString throws if the fragment is
                                                    // no longer attached, which the surrounding try
                                                    // catches.
                                                    tv_save.setText(getString(R.string.confirm));

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    break;
                                case error:
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tv_error.setVisibility(View.VISIBLE);
                                                    tv_error.setText(response.getMsg());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    break;
                            }
                        } else {
                            // As in step one, a missing response or type just hides the progress
                            // and keeps the code field visible.
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }

                    } catch (Exception ex) {
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            };
            (new Thread(runnable)).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Step three: receives the code and universal_login from the fields at tap time and submits
     * the new password with them.
     */
    private void changePassword(String new_password, String verification_code, int universal_login) {
        if (MainApplication.isConnected) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        LoginResponse response = RequestWrapper.changePassword(new_password, verification_code, universal_login);
                        if (response != null && response.getType() != null) {
                            switch (response.getType()) {
                                case success:
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    // On success the callback gets the server message first, then
                                    // the dialog closes; with a null callback it just closes.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (changePasswordCallback != null) {
                                                changePasswordCallback.onChange(response.getMsg());
                                            }
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                    break;
                                case error:
                                    MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                    // On error the password fields stay visible and the server
                                    // message is shown, so the user can retry with the same code.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_error.setVisibility(View.VISIBLE);
                                            tv_error.setText(response.getMsg());
                                        }
                                    });
                                    break;
                            }
                        } else {
                            MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        }

                    } catch (Exception ex) {
                        // Any exception from the request or response handling hides the progress
                        // and is reported to Crashlytics; no message is shown to the user.
                        MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            };
            (new Thread(runnable)).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }
}
