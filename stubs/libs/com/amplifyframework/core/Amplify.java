// Stand-in for Amplify core (not servable here; AWS is an outside sign-in and storage service, not
// rebuilt): plugins are taken and configure succeeds, and no AWS service is reached.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;

public final class Amplify {

    private Amplify() {
    }

    public static void addPlugin(Object plugin) throws AmplifyException {
    }

    public static void configure(Context context) throws AmplifyException {
    }
}
