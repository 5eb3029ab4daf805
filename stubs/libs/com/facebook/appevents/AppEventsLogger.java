// Stand-in for Facebook's app events logger (an ad/analytics service, not rebuilt): it records
// nothing and sends nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
