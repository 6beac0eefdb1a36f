package jp.calbelix.mctest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;

import java.util.concurrent.Callable;

import jp.calbelix.billing.PurchaseActivity;
import jp.calbelix.start.WallpaperShadow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class McSchemeMatcherTest extends AppTestBase {

    /**
     * Set from launch() at the start of each test; handle uses it as the context.
     */
    private Activity main;

    /**
     * getNextStartedActivity removes the intent it returns, so null means this link started
     * nothing.
     */
    private Intent go(String url) {
        new McSchemeMatcher().handle(main, url);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Checks the target class and one string extra, and returns the intent for further checks.
     */
    private Intent assertOpens(Class<?> screen, String url, String key, String value) {
        Intent i = go(url);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getStringExtra(key));
        return i;
    }

    /** Only app stores are installed: the other apps' links fall back to their store pages. */
    static void storeOnly() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("market");
        pm.addIntentFilterForActivity(store, f);
        shadowOf(app).checkActivities(true);
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        main = launch();
        // Path segments become extras: entry/<book>/<entry> sets book_id and entry_id, and
        // snapshot_entry also sets snapshot to true.
        assertEquals("entry2", assertOpens(PageActivity.class, "mc:///entry/book1/entry2", "book_id", "book1")
                .getStringExtra("entry_id"));
        assertTrue(assertOpens(PageActivity.class, "mc:///snapshot_entry/book1/entry1", "entry_id", "entry1")
                .getBooleanExtra("snapshot", false));
        assertOpens(IndexActivity.class, "mc:///index/book2", "book_id", "book2");
        assertEquals("premium", assertOpens(IndexActivity.class, "mc:///premium", "url", BASE + "pages/premium.html")
                .getStringExtra("screen_name"));
        assertOpens(PurchaseActivity.class, "mc:///subscribe/monthly", "subscription", "monthly");

        // page/about starts nothing but moves the pager to item 3.
        assertNull(go("mc:///page/about"));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void brightcoveLinksPlayTheirVideo() throws Exception {
        main = launch();
        // The prefix every player load must start with; the id parameter is appended after it.
        String player = "https://players.brightcove.net/1000000000001/default_default/index.html?";
        Intent i = go("mc:///brightcove/videoplayer/123");
        // videoplayer puts its id in VIDOE_ID and videolist in PLAYLIST_ID, and the player
        // activity turns them into videoId= and playlistId= respectively.
        assertEquals("123", i.getStringExtra("VIDOE_ID"));
        assertEquals(player + "videoId=123", IndexActivityTest.loaded(IndexActivityTest.open(BrightcovePlayerFragmentActivity.class, i)));
        i = go("mc:///brightcove/videolist/456");
        assertEquals("456", i.getStringExtra("PLAYLIST_ID"));
        assertEquals(player + "playlistId=456", IndexActivityTest.loaded(IndexActivityTest.open(BrightcovePlayerFragmentActivity.class, i)));
        // BrightcoveTestActivity, opened with an empty intent, loads a fixed video id.
        assertEquals(player + "videoId=1000000000002", IndexActivityTest.loaded(IndexActivityTest.open(BrightcoveTestActivity.class, new Intent())));
    }

    @Test
    public void linksOpenOtherApps() throws Exception {
        main = launch();
        Intent i = go("mc:///open_url?url=http%3A%2F%2Fexample.com%2Fa%3Fb%3D1");
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.com/a?b=1", i.getDataString());
        // A .pdf URL becomes a VIEW intent for the reader package with type application/pdf, while
        // the .html URL starts nothing.
        i = go("mc:///download_url?url=http://example.com/doc.pdf");
        assertEquals("com.adobe.reader", i.getPackage());
        assertEquals("application/pdf", i.getType());
        assertEquals("http://example.com/doc.pdf", i.getDataString());
        assertNull(go("mc:///download_url?url=http://example.com/doc.html"));
        // Each row gives the share segment, the expected package and the expected EXTRA_TEXT:
        // facebook gets only the URL, and the others get the text, a space, then the URL.
        String[][] shares = {{"facebook", "com.facebook.katana", "http://a.jp/"},
                {"twitter", "com.twitter.android", "hi http://a.jp/"}, {"weibo", "com.sina.weibo", "hi http://a.jp/"}};
        for (String[] s : shares) {
            i = go("mc:///share/" + s[0] + "?text=hi&url=http://a.jp/");
            assertEquals(Intent.ACTION_SEND, i.getAction());
            assertEquals(s[1], i.getPackage());
            assertEquals("text/plain", i.getType());
            assertEquals(s[2], i.getStringExtra(Intent.EXTRA_TEXT));
        }

        storeOnly();
        assertEquals("market://details?id=com.adobe.reader", go("mc:///download_url?url=http://example.com/doc.pdf").getDataString());
        assertEquals("market://details?id=com.twitter.android", go("mc:///share/twitter?text=hi&url=http://a.jp/").getDataString());
    }

    @Test
    public void wallpaperIsSetFromTheUrl() throws Exception {
        // Cleared first so the wait cannot pass on a wallpaper from an earlier test; the path
        // segment is "wallpaler" as written.
        WallpaperShadow.wallpaper = null;
        main = launch();
        new McSchemeMatcher().handle(main, "mc:///wallpaler?url=" + BASE + "images/cover1.png");
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WallpaperShadow.wallpaper != null;
            }
        });
    }

    @Test
    public void malformedLinksStartNothing() throws Exception {
        main = launch();
        // Wrong segment counts, a missing parameter, an unsupported share target, an unknown
        // action and an empty path all start nothing; the url is the assertion message, naming the
        // failing link.
        String[] bad = {"mc:///entry/book1", "mc:///entry/book1/e/x", "mc:///snapshot_entry/book1", "mc:///index",
                "mc:///index/book1/x", "mc:///subscribe", "mc:///open_url", "mc:///share/line?url=http://a.jp/",
                "mc:///brightcove/videoplayer", "mc:///brightcove/videolist/1/2", "mc:///unknown/1", "mc:///"};
        for (String url : bad) {
            assertNull(url, go(url));
        }
        // match returns an empty array for a non-mc URL, and the path segments for an mc URL.
        assertArrayEquals(new String[0], new McSchemeMatcher().match("http://localhost/index/book1"));
        assertArrayEquals(new String[] {"index", "book1"}, new McSchemeMatcher().match("mc:///index/book1"));
    }
}
