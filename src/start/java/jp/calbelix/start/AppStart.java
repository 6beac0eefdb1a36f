package jp.calbelix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;

import jp.calbelix.mctest.McMainActivity;
import jp.calbelix.stub.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app on Robolectric, the app's device here, against the content-server stand-in:
 * a tap on the launcher icon, then each screen the app opens in turn until the main screen shows.
 * Prints that screen and writes target/screenshot.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesShadow.class, FetchingDownloadManager.class, WallpaperShadow.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // A copy is served: the app's POSTs (clipping backup, receipt) are stored in it.
        File content = new File("target/content");
        FileUtils.deleteDirectory(content);
        FileUtils.copyDirectory(new File("stubs/content"), content);
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT, content);
        try {
            Activity main = launch();
            print(main);
            screenshot(main, new File("target/screenshot.png"));
        } finally {
            server.stop();
        }
    }

    /** Does what the device does at a launcher tap, and returns the main screen. */
    public static Activity launch() throws InterruptedException {
        // The device starts the manifest's providers; Robolectric doesn't.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.calbelix.mctest.firebaseinitprovider");
        // The device has its storage mounted; Robolectric's doesn't by default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        while (!(activity instanceof McMainActivity)) {
            activity = next(activity);
        }
        return activity;
    }

    /** Waits for the activity that the current one starts and brings it up. */
    public static Activity next(Activity current) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = null;
        for (int i = 0; i < 600 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                Thread.sleep(50);
            }
        }
        if (intent == null) {
            throw new IllegalStateException(current.getClass().getSimpleName() + " opened no screen");
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity main) {
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        System.out.println("Main screen: " + main.getClass().getName());
        System.out.println("Title: " + bar.getTitle());
        for (int i = 0; i < bar.getNavigationItemCount() && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS; i++) {
            System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText());
        }
        View drawer = main.findViewById(main.getResources().getIdentifier("left_drawer", "id", main.getPackageName()));
        if (drawer instanceof ListView) {
            // Opened for the screenshot; an animated open never settles on Robolectric.
            ((DrawerLayout) drawer.getParent()).openDrawer(GravityCompat.START, false);
            ListView list = (ListView) drawer;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Drawer item " + i + ": " + list.getItemAtPosition(i));
            }
        }
    }

    private static void screenshot(Activity main, File file) throws Exception {
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
