/*
 * Robolectric tests of the app's bookshelf tab against locally served content. They cover listing
 * two books with covers served again from the image cache; downloading, unzipping, opening and
 * deleting a book; cancelling a throttled download; a shelf without archive URLs; and a missing
 * shelf file, with or without an earlier load. The tests work the UI through dialog buttons and
 * poll with idleUntil while the server and download threads run.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.calbelix.mctest.volley.ExtendedImageLoader;
import jp.calbelix.mctest.volley.ImageCacheManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BookshelfTest extends AppTestBase {

    /** The Bookshelf tab's grid once it shows both books (the clock moves on for Volley's batched images). */
    private GridView shelf(TabActivity main) throws Exception {
        // Index 2 is the bookshelf tab, matching the pager fragment tag ending in ":2" used in the
        // cancel test.
        main.selectItem(2);
        GridView[] grid = new GridView[1];
        idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof BookshelfFragment && f.getView() != null) {
                    grid[0] = (GridView) f.getView().findViewById(R.id.grid);
                }
            }
            // Waiting for both grid cells ensures that later getChildAt(0) and getChildAt(1) calls
            // each find a book.
            return grid[0] != null && grid[0].getChildCount() == 2;
        });
        return grid[0];
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown, or null when this test has shown none; callers
        // compare it with an earlier one to notice a new dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
    }

    private static void waitDeleted() throws Exception {
        // The toast is reset so the next waitDeleted matches only the toast from its own delete.
        idleUntil(() -> "Deleted.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    @Test
    public void shelfDownloadOpenDelete() throws Exception {
        TabActivity main = (TabActivity) launch();
        GridView grid = shelf(main);
        TextView caption = grid.getChildAt(0).findViewById(R.id.text_caption);
        assertEquals("Snapshot Book 1", caption.getText().toString());
        // Index 0 of the compound drawables is the left one; the first book's caption carries an
        // icon there.
        assertNotNull(caption.getCompoundDrawables()[0]);
        ImageView cover = grid.getChildAt(1).findViewById(R.id.image_cover);
        idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ((BitmapDrawable) cover.getDrawable()).getBitmap() != null;
        });
        // The image cache answers the second load: the server has it no more.
        new File(content, "images/cover2.png").delete();
        Bitmap[] again = new Bitmap[1];
        // Called on the test's main thread, a cache hit reaches the listener synchronously, so
        // again[0] is set before the assert.
        ImageCacheManager.getInstance().getImage(BASE + "images/cover2.png", new ExtendedImageLoader.ImageListener() {
            public void onResponse(ExtendedImageLoader.ImageContainer r, boolean immediate) {
                again[0] = r.getBitmap();
            }

            public void onErrorResponse(VolleyError e) {
            }
        });
        assertNotNull(again[0]);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The download confirmation is remembered, so the wait ends when a different dialog, the
        // completion one, appears.
        AlertDialog download = dialog();
        click(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> dialog() != download);
        File root = new File(SnapshotManager.getInstance(main).getPath());
        // Extraction lays out book1/ from book1.zip under the snapshot root, and the archive is
        // then removed.
        assertTrue(new File(root, "book1/book.json").isFile());
        assertFalse(new File(root, "book1.zip").exists());
        // The completion dialog's positive button opens the book.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent open = nextStarted();
        assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("book1", open.getStringExtra("book_id"));
        assertTrue(open.getBooleanExtra("bookshelf", false));

        // An extra folder that is not on the shelf shows that the first delete removes only its
        // own book.
        new File(root, "book2").mkdirs();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        waitDeleted();
        assertFalse(new File(root, "book1").exists());
        assertTrue(new File(root, "book2").exists());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        // Afterwards the root is empty, so the neutral choice clears every snapshot, book2
        // included.
        click(AlertDialog.BUTTON_NEUTRAL);
        waitDeleted();
        assertEquals(0, root.list().length);
    }

    @Test
    public void aDownloadingBookShowsProgressAndIsCancelled() throws Exception {
        MockWebServer slow = new MockWebServer();
        // MockWebServer sends the real book2.zip at 64 bytes per 100 ms, slow enough to see
        // progress and cancel mid-download.
        slow.enqueue(new MockResponse().setBody(new Buffer().write(FileUtils.readFileToByteArray(new File(content, "snapshots/book2.zip"))))
                .throttleBody(64, 100, TimeUnit.MILLISECONDS));
        File shelf = new File(content, "bookshelf.json");
        // Only book2's archive URL in the shelf is pointed at the slow server.
        FileUtils.write(shelf, FileUtils.readFileToString(shelf, "UTF-8").replace(BASE + "snapshots/book2.zip", slow.url("/book2.zip").toString()), "UTF-8");
        TabActivity main = (TabActivity) launch();
        GridView grid = shelf(main);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        ProgressBar bar = grid.getChildAt(1).findViewById(R.id.progress_download);
        idleUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // Tapping a book that is downloading asks to cancel instead of starting again.
        assertEquals(main.getString(R.string.msg_cancel_download), shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // mTaskMap is read by reflection so the test can wait until the fragment drops the
        // cancelled task; the tag is the pager's fragment tag for page 2.
        Map<?, ?> tasks = (Map<?, ?>) field(BookshelfFragment.class, "mTaskMap").get(main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2"));
        // A cancelled download ends with the download error toast.
        idleUntil(() -> main.getString(R.string.msg_error_download).equals(ShadowToast.getTextOfLatestToast()) && tasks.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // no "download complete" dialog for the cancelled book
        assertFalse(dialog().isShowing());
        File root = new File(SnapshotManager.getInstance(main).getPath());
        assertFalse(new File(root, "book2.zip").exists());
        assertFalse(new File(root, "book2").exists());
        slow.shutdown();
    }

    @Test
    public void aBookWithoutAnArchiveIsNotOffered() throws Exception {
        File shelf = new File(content, "bookshelf.json");
        // Renaming the archiveUrl key strips every book of its archive URL, so neither a tap nor a
        // long press opens a dialog, though the long press is still consumed.
        FileUtils.write(shelf, FileUtils.readFileToString(shelf, "UTF-8").replace("\"archiveUrl\"", "\"otherUrl\""), "UTF-8");
        GridView grid = shelf((TabActivity) launch());
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0));
        assertNull(dialog());
    }

    @Test
    public void cachedShelfWhenTheServerFailsAndOfflineTap() throws Exception {
        // The first launch loads the shelf from the server; the second launch finds the server's
        // file deleted and must show the shelf it already has.
        shelf((TabActivity) launch());
        new File(content, "bookshelf.json").delete();
        TabActivity main = (TabActivity) launch();
        GridView grid = shelf(main);
        // A null active network makes NetUtil.isNetworkAvailable return false for the tap.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(main.getString(R.string.network_error_download), shadowOf(dialog()).getMessage());
    }

    @Test
    public void noCachedShelfWhenTheServerFailsToastsAndFinishes() throws Exception {
        // With no earlier launch in this test there is no cached shelf, so the missing file leaves
        // nothing to show.
        new File(content, "bookshelf.json").delete();
        TabActivity main = (TabActivity) launch();
        main.selectItem(2);
        idleUntil(() -> main.isFinishing());
        // endsWith allows text before the start-error message in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.network_error_start)));
    }
}
