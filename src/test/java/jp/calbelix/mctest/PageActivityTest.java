/*
 * Tests PageActivity. It opens at the requested entry, sends an analytics hit on swipe, and a
 * JavaScript bridge can block swiping. Snapshot pages load as files and the screen finishes for
 * book ids that leave the snapshot root. The menu's clip action needs a login, is backed up and
 * does not duplicate, and its share action fails when an entry has no text. Clippings opened from
 * the clipping tab page through all clippings and can be deleted with a long press. page, pager
 * and lastHit are small helpers built on IndexActivityTest's open and loaded.
 */
package jp.calbelix.mctest;

import static jp.calbelix.mctest.IndexActivityTest.loaded;
import static jp.calbelix.mctest.IndexActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import jp.calbelix.api.Page;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PageActivityTest extends AppTestBase {

    private static PageActivity page(String book, String entry) {
        return open(PageActivity.class, new Intent().putExtra("book_id", book).putExtra("entry_id", entry));
    }

    private static ViewPager pager(PageActivity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    /**
     * Text of the newest GAv4 log line; this throws if nothing has been logged.
     */
    private static String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv4");
        return hits.get(hits.size() - 1).msg;
    }

    @Test
    public void pagesOpenAtTheEntryAndSwipingFollowsThePage() throws Exception {
        launch();
        PageActivity a = page("book1", "entry2");
        ViewPager pager = pager(a);
        // book1 has two entries, so entry2 sits at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Book 1", a.getSupportActionBar().getTitle().toString());
        // Swiping to page 0 logs a hit naming book1/entry1.
        pager.setCurrentItem(0);
        assertTrue(lastHit().endsWith("cd=book1/entry1"));

        WebView w = (WebView) a.findViewById(R.id.webView1);
        // WebViewBridge is the JavaScript interface registered on the page's WebView; disableSwipe
        // makes the pager reject touch events and enableSwipe restores them.
        WebViewFragment.WebViewBridge bridge = (WebViewFragment.WebViewBridge) shadowOf(w).getJavascriptInterface("WebViewBridge");
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        bridge.disableSwipe();
        assertFalse(pager.onTouchEvent(down));
        bridge.enableSwipe();
        assertTrue(pager.onTouchEvent(down));
    }

    @Test
    public void snapshotPagesStayUnderTheSnapshotRoot() throws Exception {
        launch();
        String dir = IndexActivityTest.unzipBook1(content);
        Intent i = new Intent().putExtra("book_id", "book1").putExtra("entry_id", "entry2").putExtra("snapshot", true);
        PageActivity a = open(PageActivity.class, i);
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("file://" + dir + "/entry2.html", loaded(a));
        assertFalse(a.isFinishing());
        // Each escape leaves the snapshot root and must finish the screen; putExtra overwrites
        // book_id on the same intent each time round.
        for (String escape : new String[] {"../x", "../snapshot2"}) {
            assertTrue(escape, open(PageActivity.class, i.putExtra("book_id", escape)).isFinishing());
        }
        // An intent with no extras also finishes the screen.
        assertTrue(open(PageActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void clipFromTheMenuNeedsLoginAndIsBackedUp() throws Exception {
        launch();
        final File backup = new File(content, "clipping/backup.json");
        // Deleted first so the wait below cannot pass on a file left by a previous run.
        backup.delete();
        PageActivity a = page("book1", "entry1");
        // Menu item 20 is clip; without an auth token it shows a toast and stores nothing.
        shadowOf(a).clickMenuItem(20);
        assertEquals("need to login", ShadowToast.getTextOfLatestToast());
        assertTrue(ClippingManager.getInstance().loadClippings().isEmpty());

        McPreferenceManager.put("auth_token", "test-token");
        shadowOf(a).clickMenuItem(20);
        assertEquals("Added to Clipping.", ShadowToast.getTextOfLatestToast());
        assertEquals("mc:///entry/book1/entry1", ClippingManager.getInstance().loadClippings().get(0).getInAppUrl());
        // The backup is written asynchronously, so this waits until the file is non-empty.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backup.length() > 0;
            }
        });
        String posted = FileUtils.readFileToString(backup, "UTF-8");
        // The posted body must be JSON starting with an items array that holds the clipped link.
        assertTrue(posted, posted.startsWith("{\"items\":[{") && posted.contains("mc:///entry/book1/entry1"));
        // Clipping the same page again shows a toast and keeps a single entry.
        shadowOf(a).clickMenuItem(20);
        assertEquals("Already in Clipping.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ClippingManager.getInstance().loadClippings().size());
    }

    @Test
    public void shareFromTheMenuSendsTextAndLink() throws Exception {
        // Removes entry 2's text from book1.json before launch, so sharing entry2 fails while
        // entry1 shares "text URL".
        File book = new File(content, "api/index/book1.json");
        FileUtils.writeStringToFile(book, FileUtils.readFileToString(book, "UTF-8")
                .replace("\"text\": \"Book 1 Entry 2\",", ""), "UTF-8");
        launch();
        // Menu item 21 is share.
        shadowOf(page("book1", "entry1")).clickMenuItem(21);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("Book 1 Entry 1 " + BASE + "pages/book1-entry1.html", i.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(page("book1", "entry2")).clickMenuItem(21);
        assertEquals("Failed to get the content", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clippingsAreListedOpenedAndRemoved() throws Exception {
        TabActivity main = (TabActivity) launch();
        // Clips book1's first page, then every book2 page, giving three rows with "Book 2 Entry 1"
        // at position 1.
        Page other = ApiManager.getInstance().getBookJson("book1").getPages()[0];
        ClippingManager.getInstance().addClipping(other.getMeta().getClippingItem(), other);
        for (Page p : ApiManager.getInstance().getBookJson("book2").getPages()) {
            ClippingManager.getInstance().addClipping(p.getMeta().getClippingItem(), p);
        }
        // Tab 4 is the clipping module.
        main.selectItem(4);
        // A one-element array lets the anonymous Callable hand the found fragment back.
        final ClippingFragment[] f = new ClippingFragment[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment each : main.getSupportFragmentManager().getFragments()) {
                    // Only a resumed ClippingFragment counts, so its list is ready to read.
                    if (each instanceof ClippingFragment && each.isResumed()) {
                        f[0] = (ClippingFragment) each;
                    }
                }
                return f[0] != null;
            }
        });
        ListView list = f[0].getListView();
        assertEquals(3, list.getCount());
        assertEquals("Book 2 Entry 1", list.getItemAtPosition(1));

        // Book 1 and Book 2 both have an "entry1": the tapped clipping is the one shown
        list.performItemClick(null, 1, 1);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The click's intent opens a pager over all three clippings at the tapped one, index 1,
        // not book1's entry1.
        PageActivity clipping = open(PageActivity.class, i);
        assertEquals(3, pager(clipping).getAdapter().getCount());
        assertEquals(1, pager(clipping).getCurrentItem());
        assertEquals("Clipping", clipping.getSupportActionBar().getTitle().toString());

        // A long press on row 0 and a tap on the dialog's positive button delete that clipping;
        // the looper idle lets the list refresh.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        assertEquals("Book 2 Entry 1", list.getItemAtPosition(0));
        assertEquals(2, ClippingManager.getInstance().loadClippings().size());
    }
}
