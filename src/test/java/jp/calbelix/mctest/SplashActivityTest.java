/*
 * Tests the launch screen: loading app.json and books, answers other than 200, offline starts from
 * cached data, the login callback, a stored token the server rejects, and push notification
 * payloads. splash builds SplashActivity with a given intent after setting up Firebase afresh, and
 * assertToastAndFinish waits until a given toast is the latest one and the screen is finishing.
 * Several tests open the launch screen repeatedly and read the shadow application's started-intent
 * queue and the toasts in order, so intents left unconsumed or earlier toasts can affect later
 * assertions.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestBase {

    /**
     * The Robolectric application, used for strings, system services and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchLoadsAppJsonAndBooksThenOpensTheTabs() throws Exception {
        Activity main = launch();

        assertTrue(main instanceof TabActivity);
        assertEquals(5, ((TabActivity) main).getSupportActionBar().getTabCount());
        // The stored ETag keeps its HTTP quotes.
        assertTrue(ApiManager.getInstance().getEtag().startsWith("\""));
        assertNotNull(ApiManager.getInstance().getBookJson("book1"));
        assertNotNull(ApiManager.getInstance().getBookJson("book2"));
    }

    @Test
    public void launchAnswersOtherThan200() throws Exception {
        MockWebServer server = new MockWebServer();
        // The tests rely on this property to send the app.json request to the mock server, which
        // then answers each launch in queue order.
        System.setProperty("app_json_url", server.url("/app.json").toString());
        server.enqueue(new MockResponse().setResponseCode(400)
                .setBody("{\"alert\":{\"message\":\"Update\"},\"url\":\"market://details?id=x\"}"));
        Activity splash = splash(null);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=x", nextStarted().getDataString());
        assertTrue(splash.isFinishing());

        // A 401 answer with loginUrl opens that URL straight away, without a dialog.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"loginUrl\":\"http://login/\"}"));
        splash = splash(null);
        assertEquals("http://login/", nextStarted().getDataString());
        idleUntil(splash::isFinishing);

        // A 400 answer with a plain body shows the body as a toast.
        server.enqueue(new MockResponse().setResponseCode(400).setBody("Too old"));
        assertToastAndFinish(splash(null), "Too old");
        server.enqueue(new MockResponse().setBody("not json"));
        // A 200 answer that is not JSON leaves no app JSON stored.
        assertToastAndFinish(splash(null), "Failed to parse json");
        assertNull(ApiManager.getInstance().getAppJson());
        server.enqueue(new MockResponse().setResponseCode(500));
        assertToastAndFinish(splash(null), "Error code = 500");
        // With the server shut down the request cannot connect, which gives the generic
        // server-error toast.
        server.shutdown();
        assertToastAndFinish(splash(null), "Server error or token expired.");
    }

    @Test
    public void offlineLaunchNeedsAppJsonAndEveryIndexBookCached() throws Exception {
        String restart = app.getString(R.string.please_restart_the_app_when_the_network_connection_is_available);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network and nothing cached, the screen asks for a restart and finishes.
        assertToastAndFinish(splash(null), restart);

        shadowOf(cm).setActiveNetworkInfo(network);
        launch();
        shadowOf(cm).setActiveNetworkInfo(null);
        splash(null);
        // After one online launch has cached the data, an offline launch reaches the tab screen.
        assertEquals(TabActivity.class.getName(), nextStarted().getComponent().getClassName());

        // app.json changes and book2 can't be fetched: book2 is no longer cached
        FileUtils.write(new File(content, "app.json"), " ", "UTF-8", true);
        new File(content, "api/index/book2.json").delete();
        shadowOf(cm).setActiveNetworkInfo(network);
        launch();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without a reset, the restart toast from the first offline launch could satisfy the check
        // below.
        ShadowToast.reset();
        assertToastAndFinish(splash(null), restart);
        // Nothing may be started when the cache is incomplete.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginCallbackStoresTokenAndRestoresClippings() throws Exception {
        // The login callback URI carries the token after "auth_token/".
        splash(new Intent(Intent.ACTION_VIEW, Uri.parse("mctest:auth_token/test-token")));
        assertEquals(TabActivity.class.getName(), nextStarted().getComponent().getClassName());
        idleUntil(() -> ShadowToast.showedToast("Restore the clipping.")
                // and, logged in, backed up again
                && FileUtils.readFileToString(new File(content, "clipping/backup.json"), "UTF-8").startsWith("{\"items\":[{"));

        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_login_success)));
        // verified by the server and kept
        assertEquals("test-token", McPreferenceManager.get("auth_token"));
        // The restored clipping comes first in the list.
        assertEquals("mc:///entry/book1/entry1", ClippingManager.getInstance().loadClippings().get(0).getInAppUrl());
    }

    @Test
    public void storedTokenTheServerDoesNotKnowIsCleared() throws Exception {
        McPreferenceManager.put("auth_token", "old-token");
        launch();
        // A stored token the server rejects is cleared to an empty string.
        assertEquals("", McPreferenceManager.get("auth_token"));
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.msg_authentication_token_expired)));
    }

    @Test
    public void pushNotificationOpensSplashAndTheMainScreenRunsItsActionOnce() throws Exception {
        launch();
        Bundle data = new Bundle();
        data.putString("push_payload", "{\"alert\":\"News\",\"action\":\"jp.calbelix.mctest.LAUNCH\","
                + "\"url\":\"mc:///entry/book1/entry1\",\"uuid\":\"u1\"}");
        // onMessageReceived is called directly on a created service, with the payload under
        // "push_payload".
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent must open the launch screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        assertTrue(next(splash(open)) instanceof TabActivity);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("book1", page.getStringExtra(PageActivity.EXTRAKEY_BOOK_ID));
        assertEquals("entry1", page.getStringExtra(PageActivity.EXTRAKEY_ENTRY_ID));
        // the same uuid again
        next(splash(open));
        assertNull(shadowOf(app).getNextStartedActivity());
        // another action: toasted, nothing to run
        open.putExtra("push_payload", "{\"action\":\"other\",\"url\":\"mc:///premium\",\"uuid\":\"u3\"}");
        next(splash(open));
        assertEquals("Push notification payload error.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushPageActionSelectsTheTab() throws Exception {
        launch();
        Intent open = new Intent(app, SplashActivity.class).putExtra("push_payload",
                "{\"action\":\"jp.calbelix.mctest.LAUNCH\",\"url\":\"mc:///page/about\",\"uuid\":\"u2\"}");
        TabActivity main = (TabActivity) next(splash(open));
        // The tab selection is checked only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
    }

    private void assertToastAndFinish(Activity splash, String toast) throws Exception {
        // Both conditions must hold together, so a toast from an earlier step alone cannot end the
        // wait.
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && splash.isFinishing());
    }

    /** SplashActivity opened with the intent, Firebase set up as at launch(). */
    private Activity splash(Intent intent) {
        // Clearing the Firebase apps first lets the init provider create the default app again on
        // each call, instead of finding it already there.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.calbelix.mctest.firebaseinitprovider");
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }
}
