package au.jallemex.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.function.BooleanSupplier;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.service.UploadImageService;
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

    /**
     * Runs the main looper, where the app's background work reports back, until the condition
     * holds; the looper's clock goes on with the time waited, so timed messages (a snackbar's end)
     * come due.
     */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting until " + what);
        }
    }

    /** Runs UploadImageService on the next start of it that the app asked for, as the system does. */
    protected static void runUpload() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("UploadImageService was started", intent);
        } while (!intent.getComponent().getClassName().equals(UploadImageService.class.getName()));
        Robolectric.buildService(UploadImageService.class, intent).create().startCommand(0, 1);
    }

    /** A file the device holds, as a photo or a recording. */
    protected static java.io.File file(String content) throws java.io.IOException {
        java.io.File file = java.io.File.createTempFile(content.replace(' ', '_'), ".jpg");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
    }

    /** What the server's file store serves at this path, as text. */
    protected static String served(String path) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(RequestWrapper.FILES_SERVER_PATH + path).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    /** The app sends photos compressed: the file store serves a JPEG at this path. */
    protected static void assertServesJpeg(String path) throws java.io.IOException {
        org.junit.Assert.assertTrue(path, served(path).startsWith("\u00FF\u00D8"));
    }
}
