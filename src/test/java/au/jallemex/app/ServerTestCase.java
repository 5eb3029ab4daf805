package au.jallemex.app;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.server.StandInServer;

/**
 * Base of the tests that run the app against the backend stand-in. The server listens on the
 * address that the build gives the app (system property jallemex.server) and starts afresh, from
 * its data file, for each test class, before the app process of the first test starts.
 */
public abstract class ServerTestCase extends AppTestCase {

    protected static final String EMAIL = "sam@harbourtile.example";
    protected static final String PASSWORD = "tiles2024";

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(System.getProperty("jallemex.server")).getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the app's internet probe has reached the server. */
    protected static void awaitOnline() throws InterruptedException {
        await("the app finds the server", () -> MainApplication.isConnected);
    }

    /** Signs the stand-in's field worker in as LoginActivity does: the user of the server's answer is stored. */
    protected static User signIn() throws Exception {
        awaitOnline();
        User user = RequestWrapper.login(EMAIL, PASSWORD).getUser();
        MainApplication.userDao.create(user);
        MainApplication.setLoginUser(user);
        MainApplication.setDateFormat();
        return user;
    }

    /** Runs the main looper, where the app's background work reports back, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting until " + what);
        }
    }
}
