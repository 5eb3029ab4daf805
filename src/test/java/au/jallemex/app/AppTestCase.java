package au.jallemex.app;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import au.jallemex.app.app.MainApplication;

/**
 * Base of the tests that run the real MainApplication under Robolectric. The app keeps its
 * database helper and signed-in user in static fields, so each test hands them back: the next
 * test's process start then opens its own fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void releaseProcessState() {
        MainApplication.setLoginUser(null);
        OpenHelperManager.releaseHelper();
        TimeZone.setDefault(zone);
    }
}
