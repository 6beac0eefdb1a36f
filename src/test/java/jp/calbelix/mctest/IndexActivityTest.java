/*
 * Tests IndexActivity in Robolectric. It shows a book's index page, or a pager when the book has
 * several index pages. It can also show a plain URL with an analytics screen name, or finish when
 * given neither. Further cases cover downloading a book that is not cached, bookshelf mode reading
 * an unzipped snapshot, closing when the book cannot be fetched, and a download that ends after
 * the screen is gone. Every test calls the base class's launch() before opening the screen. The
 * static helpers open, loaded and unzipBook1 are package-visible, and PageActivityTest and
 * McSchemeMatcherTest reuse them.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.calbelix.mctest.util.ZipUtil;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class IndexActivityTest extends AppTestBase {

    /**
     * Points the intent at screen inside the Robolectric application and runs setup (create,
     * start, resume), so views exist when it returns; setClass changes the caller's intent object
     * too.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Asks the shadow of the webView1 WebView for the URL it was last told to load, which is null
     * if nothing was loaded yet.
     */
    static String loaded(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /** The snapshot zip unzipped where the bookshelf puts it, on a device with its storage mounted. */
    static String unzipBook1(File content) {
        // Storage is marked mounted before the snapshot root path is asked for and the zip is
        // extracted into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = BookshelfFragment.getSnapshotRootPath(RuntimeEnvironment.getApplication()) + "/book1";
        // Extracts snapshots/book1.zip from the test content directory into <snapshot root>/book1.
        new ZipUtil("book1.zip", content + "/snapshots", dir).unzip();
        return dir;
    }

    private static Intent book(String id) {
        return new Intent().putExtra("book_id", id);
    }

    @Test
    public void indexShowsTheBookOrTheUrl() throws Exception {
        launch();
        // book1 lists one index URL, so the WebView loads it directly; book2 lists two, so the
        // container holds a PageableFragment whose "urls" argument carries both in order.
        assertEquals(BASE + "pages/book1-index.html", loaded(open(IndexActivity.class, book("book1"))));
        Fragment f = open(IndexActivity.class, book("book2")).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof PageableFragment);
        assertArrayEquals(new String[] {BASE + "pages/book2-index1.html", BASE + "pages/book2-index2.html"},
                f.getArguments().getStringArray("urls"));

        Activity premium = open(IndexActivity.class,
                new Intent().putExtra("url", BASE + "pages/premium.html").putExtra("screen_name", "premium"));
        assertEquals(BASE + "pages/premium.html", loaded(premium));
        // The newest GAv4 log line is the analytics hit, and its cd= value must be the screen_name
        // extra.
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv4");
        assertTrue(hits.get(hits.size() - 1).msg.endsWith("cd=premium"));
        // With no book_id and no url extra, the screen finishes at once.
        assertTrue(open(IndexActivity.class, new Intent().putExtra("screen_name", "x")).isFinishing());
    }

    @Test
    public void missingBookIsDownloadedFirst() throws Exception {
        launch();
        // book3.json is a byte copy of book1's, so once it is downloaded the screen loads book1's
        // index page.
        FileUtils.copyFile(new File(content, "api/index/book1.json"), new File(content, "api/index/book3.json"));
        final Activity a = open(IndexActivity.class, book("book3"));
        // The wait ends once webView1 appears in the layout, which this test takes as the download
        // having completed.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.webView1) != null;
            }
        });
        assertEquals(BASE + "pages/book1-index.html", loaded(a));
        // The fetched JSON is kept by ApiManager under the id it was asked for, book3.
        assertNotNull(ApiManager.getInstance().getBookJson("book3"));
    }

    @Test
    public void bookshelfModeReadsTheUnzippedSnapshot() throws Exception {
        launch();
        String dir = unzipBook1(content);
        IndexActivity a = open(IndexActivity.class, book("book1").putExtra("bookshelf", true));
        assertEquals("file://" + dir + "/index.html", loaded(a));
        assertEquals("Snapshot Book 1", a.getSupportActionBar().getTitle().toString());
        // a snapshot without its book is not shown as the last one read
        assertTrue(open(IndexActivity.class, book("book2").putExtra("bookshelf", true)).isFinishing());
    }

    /** Book JSONs fetched from this URL format instead of the content server's. */
    private void bookApi(String format) throws Exception {
        ApiManager.getInstance().setAppJson(FileUtils.readFileToString(new File(content, "app.json"), "UTF-8")
                .replace(BASE + "api/%s.json", format));
    }

    @Test
    public void aBookThatCannotBeDownloadedClosesTheScreen() throws Exception {
        launch();
        // the server answers 404
        Activity page = open(PageActivity.class, book("book9").putExtra("entry_id", "entry1"));
        idleUntil(page::isFinishing);
        // no server answers
        MockWebServer gone = new MockWebServer();
        gone.start();
        bookApi(gone.url("/") + "%s");
        gone.shutdown();
        Activity index = open(IndexActivity.class, book("book3"));
        idleUntil(index::isFinishing);
    }

    @Test
    public void aDownloadEndingAfterTheScreenIsDestroyedShowsNothing() throws Exception {
        launch();
        MockWebServer slow = new MockWebServer();
        // The 300 ms header delay keeps the answer back until after the activity has been
        // destroyed.
        slow.enqueue(new MockResponse().setBody(FileUtils.readFileToString(new File(content, "api/index/book1.json"), "UTF-8"))
                .setHeadersDelay(300, TimeUnit.MILLISECONDS));
        bookApi(slow.url("/") + "%s");
        Intent i = book("book3").setClass(RuntimeEnvironment.getApplication(), IndexActivity.class);
        // The whole lifecycle down to destroy runs synchronously, well inside the delay.
        Robolectric.buildActivity(IndexActivity.class, i).setup().pause().stop().destroy();
        // Once the JSON is stored, the sleep and looper idle let any completion callback posted to
        // the main thread run against the destroyed activity; the test passes if nothing throws.
        idleUntil(() -> ApiManager.getInstance().getBookJson("book3") != null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        slow.shutdown();
    }
}
