/*
 * Starts the manifest's Application and its launcher activity under Robolectric, beside the server
 * that ServerTestCase starts, and prints the first screen's visible text. start waits until the
 * app has reached the server, resolves the launcher component by its class name, takes that
 * activity through its lifecycle and hands the window's view tree to print.
 */
package au.jallemex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import au.jallemex.app.app.MainApplication;

/**
 * The program's start under Robolectric (the host): runs the manifest's Application and its
 * launcher activity beside the backend stand-in and prints what the screen shows. Run it with the
 * README's start command; it is not part of the test suite.
 */
public class StartApp extends ServerTestCase {

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("Process started: " + app.getClass().getName() + ", server stand-in at " + System.getProperty("jallemex.server"));
        awaitOnline();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage gives null when no activity carries the launcher intent
        // filter; the run then ends with a message instead of failing.
        if (launch == null) {
            System.out.println("No launcher activity in the manifest yet.");
            return;
        }
        // The class comes from the component name, so whichever activity the manifest marks as
        // launcher is run; setup() takes it through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(classOf(launch.getComponent().getClassName()), launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parent before children; an INVISIBLE or GONE view hides its whole subtree. A TextView,
     * buttons and edit fields included, prints its text, else its hint in brackets, so an empty
     * field hinted Email prints [Email]; a view with neither prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
