/*
 * Signs a user in, or skips the form when a login user is already stored. The form checks the
 * e-mail and password on the UI thread, then signIn sends the login request on a worker thread. On
 * success it replaces the stored user with the returned one, sets it as the login user and
 * rebuilds the shared Gson. It then registers for calls and any saved push token and opens
 * HelloActivity. An error response shows the server's message in tv_error, and "forgot password"
 * opens a reset dialog filled with the typed e-mail.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.ResetPasswordByVerificationDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;

/**
 * The launcher: the field worker signs in with e-mail and password. The signed-in user is stored
 * (read back by MainApplication.getLoginUser) and the sync screen opens; a user already signed in
 * goes straight to the dashboard.
 */
public class LoginActivity extends BaseActivity {

    EditText ed_email, ed_password;
    TextView tv_sign_in, tv_forgot_password, tv_error;
    ProgressBar pb_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This check runs before setContentView, so a signed-in user never inflates the login
        // layout. finish takes this screen off the back stack, and return skips the view lookups
        // below.
        if (MainApplication.getLoginUser() != null) {
            startActivity(new Intent(this, ContractorDashBoardNew.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        ed_email = findViewById(R.id.ed_email);
        ed_password = findViewById(R.id.ed_password);
        tv_sign_in = findViewById(R.id.tv_sign_in);
        tv_forgot_password = findViewById(R.id.tv_forgot_password);
        tv_error = findViewById(R.id.tv_error);
        pb_loading = findViewById(R.id.pb_loading);
        // A caller can start this screen with "session_expired" set to true, so the
        // expired-session message shows before any input.
        if (getIntent().getBooleanExtra("session_expired", false)) {
            showError(getString(R.string.session_expired));
        }

        tv_sign_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last error is hidden first, so only the result of this attempt is shown.
                tv_error.setVisibility(View.GONE);
                String email = ed_email.getText().toString().trim();
                // The password is not trimmed, unlike the e-mail, so a password made only of
                // spaces passes the empty check below.
                String password = ed_password.getText().toString();
                // The checks run in order (empty e-mail, bad format, empty password), and only the
                // first failure is shown.
                if (email.equalsIgnoreCase("")) {
                    showError(getString(R.string.email_is_empty));
                } else if (!Utils.isValidEmail(email)) {
                    showError(getString(R.string.invalid_email_address));
                } else if (password.equalsIgnoreCase("")) {
                    showError(getString(R.string.password_is_empty));
                } else {
                    Utils.hideMyKeyboard(v);
                    signIn(email, password);
                }
            }
        });

        tv_forgot_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ed_email.getText().toString().trim();
                // An empty e-mail field is passed to the dialog as null rather than "".
                ResetPasswordByVerificationDialog.getInstance(email.equalsIgnoreCase("") ? null : email, false, LoginActivity.this,
                        new ResetPasswordByVerificationDialog.ChangePasswordCallback() {
                            @Override
                            public void onChange(String msg) {
                                MsgWrapper.showSnackBar(tv_sign_in, msg);
                            }
                        }).show(getSupportFragmentManager(), "ResetPasswordByVerificationDialog");
            }
        });
    }

    private void showError(String msg) {
        tv_error.setVisibility(View.VISIBLE);
        tv_error.setText(msg);
    }

    private void signIn(final String email, final String password) {
        // With no connection, no progress ring is shown and no thread is started.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // The ring is dismissed again both after the response arrives and in the catch below, so
        // every path clears it.
        MsgWrapper.showRingProgress(pb_loading, tv_sign_in);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LoginResponse response = RequestWrapper.login(email, password);
                    MsgWrapper.dismissRingProgress(pb_loading, tv_sign_in);
                    // A null response, or one without a type, is reported the same way as a failed
                    // request.
                    if (response == null || response.getType() == null) {
                        MsgWrapper.MsgServerErrors();
                        return;
                    }
                    switch (response.getType()) {
                        case success:
                            User user = response.getUser();
                            // Every stored user row is deleted before the new user is created, so
                            // the table holds only this user.
                            MainApplication.userDao.deleteBuilder().delete();
                            MainApplication.userDao.create(user);
                            MainApplication.setLoginUser(user);
                            MainApplication.setDateFormat();
                            // setDateFormat may have moved the process to the worker's time zone;
                            // the server's dates are read in that zone from now on.
                            MainApplication.gson = new GsonBuilder()
                                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                                    .serializeNulls()
                                    .create();
                            MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
                            // A push token that came before anyone signed in is registered now.
                            String token = SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID();
                            // A saved push token is used only when it is non-empty. After posting
                            // it, the token is saved together with the new user's access token.
                            if (!token.isEmpty()) {
                                RequestWrapper.postGcmRegistrationID(token);
                                SharedPreferenceConstant.setSharedPreferenceRegistrationIDAndAcessToken(user.getAccess_token(), token);
                            }
                            // Navigation is posted with runOnUiThread because this code runs on
                            // the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(LoginActivity.this, HelloActivity.class));
                                    finish();
                                }
                            });
                            break;
                        case error:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // response is final, so the UI-thread runnable can read the
                                    // server's message from it.
                                    showError(response.getMsg());
                                }
                            });
                            break;
                    }
                } catch (Exception e) {
                    MsgWrapper.dismissRingProgress(pb_loading, tv_sign_in);
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.MsgServerErrors();
                }
            }
        }).start();
    }
}
