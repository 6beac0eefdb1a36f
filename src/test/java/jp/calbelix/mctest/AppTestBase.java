/*
 * A base for Robolectric app tests. Before each test it clears two system properties and the app's
 * static singletons by reflection, copies stubs/content to a per-class folder and serves it from a
 * local ContentServer; the server stops after each test. The helpers run the main looper while
 * background threads work, polling either a condition or the next started activity.
 */
package jp.calbelix.mctest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import jp.calbelix.billing.McBillingManager;
import jp.calbelix.start.AppStart;
import jp.calbelix.start.FetchingDownloadManager;
import jp.calbelix.start.PlayServicesShadow;
import jp.calbelix.start.WallpaperShadow;
import jp.calbelix.stub.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the app as AppStart does: the content-server stand-in on a fresh copy of stubs/content,
 * the device's Play services and DownloadManager, and the app's singletons cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadow.class, FetchingDownloadManager.class, WallpaperShadow.class})
public abstract class AppTestBase {

    // The stubbed bookshelf.json holds URLs that start with this base, so tests can rewrite them
    // by plain string replacement.
    protected static final String BASE = "http://localhost:8765/";
    protected File content;
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        System.clearProperty("app_json_url");
        System.clearProperty("build_mode");
        // Static fields outlive a single test, so these instances are set to null to make each
        // test's app build its own.
        for (Class<?> c : new Class<?>[] {ApiManager.class, ClippingManager.class, SnapshotManager.class}) {
            setStatic(c, "mThis", null);
        }
        setStatic(McBillingManager.class, "mSelf", null);
        setStatic(McBillingManager.class, "mIsPremium", false);
        ((List<?>) getStatic(McBillingManager.class, "mPurchaseableItems")).clear();
        setStatic(AnalyticsManager.class, "sTracker", null);
        // One folder per test class, deleted and recopied before each test, so a test's edits to
        // the content (deleted files, rewritten JSON) do not reach the next test.
        content = new File("target/test-content/" + getClass().getSimpleName());
        FileUtils.deleteDirectory(content);
        FileUtils.copyDirectory(new File("stubs/content"), content);
        server = ContentServer.start(ContentServer.DEFAULT_PORT, content);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A launcher tap; returns the main screen. */
    protected Activity launch() throws InterruptedException {
        return AppStart.launch();
    }

    /** The activity that the current one starts, brought up. */
    protected Activity next(Activity current) throws InterruptedException {
        return AppStart.next(current);
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 25 ms sleep allow about 5 seconds, plus looper time, before the
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() throws Exception {
        // A one-element array lets the anonymous callback hand the intent out, since captured
        // locals must be effectively final.
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    protected static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared in c itself, not inherited ones;
        // setAccessible opens private fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }
}
