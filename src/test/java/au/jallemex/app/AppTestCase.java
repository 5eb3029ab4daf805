package au.jallemex.app;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimeZone;

import au.jallemex.app.app.MainApplication;

/**
 * Base of the tests that run the real MainApplication under Robolectric. The app keeps its
 * database helper and signed-in user in static fields, so each test hands them back: the next
 * test's process start then opens its own fresh database.
 */
@RunWith(AppTestCase.ProcessStart.class)
public abstract class AppTestCase {

    /**
     * Each test's process starts in the device's zone (the user.timezone property), as an Android
     * process start clears the default zone. Robolectric's reset after a test puts back the zone
     * that was the default when its alarm shadow was first loaded, maybe in another test class.
     */
    public static class ProcessStart extends RobolectricTestRunner {

        public ProcessStart(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            TimeZone.setDefault(null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }

    /**
     * Material's snackbar queue is per process; a snackbar of the test before, whose end the
     * looper reset dropped, would hold every later one back.
     */
    @Before
    public void newSnackbarQueue() throws ReflectiveOperationException {
        Field queue = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        queue.setAccessible(true);
        queue.set(null, null);
    }

    /**
     * The manifest's content providers start, as a device starts them with the process and
     * Robolectric does not: Picasso's and Firebase's. Firebase's local configuration names no
     * project, so crash reports are not collected.
     */
    @Before
    public void startProviders() {
        Robolectric.setupContentProvider(PicassoProvider.class, "au.jallemex.app.com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "au.jallemex.app.firebaseinitprovider");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
    }

    @After
    public void releaseProcessState() {
        MainApplication.setLoginUser(null);
        OpenHelperManager.releaseHelper();
    }

    /**
     * The process ends with its test, and so does MainApplication's internet probe, which polls on
     * RxJava's schedulers: left running, it would answer (say, once the class's server stops) into
     * the next test's main looper through an application that is gone.
     */
    @After
    public void stopProcessTimers() {
        Schedulers.shutdown();
        Schedulers.start();
    }
}
