package au.jallemex.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;

/**
 * Base of every screen. MainApplication.sLastActivity always points at the screen in front, which
 * MsgWrapper and MainApplication.getGoogleMapsAPIKey rely on.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.sLastActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.sLastActivity = this;
        // The connectivity bar belongs to the screen in front, so it is shown again here.
        if (MainApplication.croutonState == MainApplication.CroutonState.orangeBar) {
            MsgWrapper.showNoInternetCrouton();
        } else if (MainApplication.croutonState == MainApplication.CroutonState.redBar) {
            MsgWrapper.showNoNetworkCrouton();
        }
    }

    /** A request of sendRequest (java.util.function is missing below API 24). */
    protected interface Request {
        MsgTypeResponse send();
    }

    protected interface OnSuccess {
        void onSuccess(MsgTypeResponse response);
    }

    /**
     * Sends a request off the UI thread while the button shows its ring progress; a success is
     * handed to onSuccess on the UI thread, an error shows the server's message.
     */
    protected void sendRequest(final ProgressBar progress, final TextView button, final Request request, final OnSuccess onSuccess) {
        new Thread(() -> {
            MsgWrapper.showRingProgress(progress, button);
            final MsgTypeResponse response = request.send();
            MsgWrapper.dismissRingProgress(progress, button);
            runOnUiThread(() -> {
                if (response == null || response.getType() == null) {
                    MsgWrapper.MsgServerErrors();
                } else if (response.getType() == Utils.MessageType.success) {
                    onSuccess.onSuccess(response);
                } else {
                    MsgWrapper.showSnackBar(button, response.getMsg());
                }
            });
        }).start();
    }
}
