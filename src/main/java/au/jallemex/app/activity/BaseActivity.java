package au.jallemex.app.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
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
}
