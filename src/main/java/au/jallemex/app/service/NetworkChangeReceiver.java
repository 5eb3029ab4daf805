package au.jallemex.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.jallemex.app.app.MainApplication;

/**
 * MainApplication sends this broadcast whenever the connection may be back. Once the internet is
 * confirmed, the changes stored offline are sent and a cut-off booking download goes on.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NetworkChangeReceiver", "onReceive isConnected " + MainApplication.isConnected);
        if (!MainApplication.isConnected || MainApplication.getLoginUser() == null) {
            return;
        }
        new SendOfflineAsyncTask().execute();
        GetDataByCount.runService(context);
    }
}
