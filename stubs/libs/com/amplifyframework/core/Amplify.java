// Stand-in for Amplify core (not servable here; AWS is an outside service): keeps the added plugins
// and refuses new ones once configured, as the real library does. No AWS service is reached.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;

import java.util.ArrayList;
import java.util.List;

public final class Amplify {

    private static final List<Object> PLUGINS = new ArrayList<>();
    private static boolean configured;

    private Amplify() {
    }

    public static synchronized void addPlugin(Object plugin) throws AmplifyException {
        if (configured) {
            throw new AmplifyException("Plugins must be added before configure.", "Add plugins first.");
        }
        PLUGINS.add(plugin);
    }

    public static synchronized void configure(Context context) throws AmplifyException {
        configured = true;
    }
}
