/*
 * Tests the rules kept by the clipping manager, ApiManager and the zip and file helpers, using
 * files in the test content folder. read loads a content file as UTF-8. clip adds a clipping for
 * one in-app URL and returns whether it was accepted. clipped joins the stored URLs into one
 * comparable string. Both managers are reached through getInstance, and one test clears
 * ApiManager's static instance to show what a fresh instance reads back from storage.
 */
package jp.calbelix.mctest;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import bolts.Task;

import jp.calbelix.api.App;
import jp.calbelix.api.ClippingItem;
import jp.calbelix.api.Page;
import jp.calbelix.mctest.util.FileUtil;
import jp.calbelix.mctest.util.ZipUtil;

import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class RulesTest extends AppTestBase {

    private String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(content, path), "UTF-8");
    }

    /**
     * A new empty Page is passed each time, so acceptance depends on the URL alone.
     */
    private static boolean clip(String url) {
        ClippingItem item = new ClippingItem();
        item.setInAppUrl(url);
        return ClippingManager.getInstance().addClipping(item, new Page());
    }

    private static String clipped() {
        String urls = "";
        for (Page p : ClippingManager.getInstance().loadClippings()) {
            // Each URL is followed by a space. For example, clippings a and c give "a c ".
            urls += p.getInAppUrl() + " ";
        }
        return urls;
    }

    @Test
    public void clippingsRefuseDuplicatesRemoveTheOneAndSurviveBadRestores() throws Exception {
        assertTrue(clip("a"));
        // A URL that is already clipped is refused, and addClipping returns false.
        assertFalse(clip("a"));
        assertTrue(clip("b"));
        assertTrue(clip("c"));
        // Index 1 of a, b, c is b, which leaves "a c ".
        ClippingManager.getInstance().removeClipping(1);
        assertEquals("a c ", clipped());

        // The file is truncated JSON. The error object written next is valid JSON, but both
        // restores must report false and leave the list unchanged.
        FileUtils.write(new File(content, "bad.json"), "{\"items\":[", "UTF-8");
        Task<Boolean> restore = ClippingManager.getInstance().restoreFrom(BASE + "bad.json");
        // getResult is read only after the task has completed.
        idleUntil(restore::isCompleted);
        assertFalse(restore.getResult());
        FileUtils.write(new File(content, "error.json"), "{\"error\":\"expired\"}", "UTF-8");
        restore = ClippingManager.getInstance().restoreFrom(BASE + "error.json");
        idleUntil(restore::isCompleted);
        assertFalse(restore.getResult());
        assertEquals("a c ", clipped());
    }

    @Test
    public void clippingsAreBackedUpOnlyWhenLoggedInWithABackupUrl() throws Exception {
        MockWebServer backup = new MockWebServer();
        String app = read("app.json");
        // The backup URL in app.json is pointed at the mock server, and the first clipping is
        // added while still logged out.
        String withBackup = app.replace(BASE + "clipping/backup.json", backup.url("/backup").toString());
        ApiManager.getInstance().setAppJson(withBackup);
        clip("logged out");
        McPreferenceManager.put("auth_token", "token1");
        // Logged in, but with an empty backup URL, the second clipping must not be posted.
        ApiManager.getInstance().setAppJson(app.replace(BASE + "clipping/backup.json", ""));
        clip("no url");
        ApiManager.getInstance().setAppJson(withBackup);
        clip("both");
        // The wait is at most ten seconds. A request count of exactly one shows that only "both",
        // logged in with a URL, was posted.
        String body = backup.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.startsWith("{\"items\":[") && body.contains("both"));
        assertEquals(1, backup.getRequestCount());
        backup.shutdown();
    }

    @Test
    public void apiManagerKeepsEtagAppAndBooks() throws Exception {
        ApiManager api = ApiManager.getInstance();
        // updateEtag returns true only when the value differs from the stored one, which starts
        // out empty.
        assertEquals("", api.getEtag());
        assertTrue(api.updateEtag("\"1\""));
        assertFalse(api.updateEtag("\"1\""));
        assertTrue(api.updateEtag("\"2\""));
        assertEquals("\"2\"", api.getEtag());

        assertTrue(api.setAppJson(read("app.json")));
        App app = api.getAppJson();
        // The truncated JSON is rejected, and the earlier App object is kept, the same instance
        // and not a copy.
        assertFalse(api.setAppJson("{\"module\":"));
        assertSame(app, api.getAppJson());
        api.setBookJson("book1", read("api/index/book1.json"));

        // Clearing the singleton makes getInstance build a new one, so the checks below must be
        // read back from what was stored.
        setStatic(ApiManager.class, "mThis", null);
        api = ApiManager.getInstance();
        assertEquals("mc:///app/mctest", api.getAppJson().getInAppUrl());
        assertNotNull(api.getBookJson("book1").getIndexes());
        assertEquals("Clipping", api.getModuleTitle("clipping"));
    }

    @Test
    public void zipAndFileUtilOnARealZip() throws Exception {
        File dir = new File(content, "snapshots");
        String root = dir.getPath();
        // The target folder is root plus the zip name with ".zip" removed, here root/book2.
        ZipUtil zip = new ZipUtil("book2.zip", root, root + "/" + FileUtil.getExtensionRemoved("book2.zip"));
        zip.unzip();
        // The entry count and size come from the book2.zip test file.
        assertEquals(5, new File(dir, "book2").list().length);
        assertEquals(1656, new File(dir, "book2/book.json").length());
        assertTrue(new File(dir, "book2.zip").isFile());
        // unzip leaves the archive in place, and only deleteZipFile removes it.
        zip.deleteZipFile();
        assertFalse(new File(dir, "book2.zip").exists());
        // Only the last ".zip" is stripped, and a name without one is returned unchanged.
        assertEquals("a.b", FileUtil.getExtensionRemoved("a.b.zip"));
        assertEquals("none", FileUtil.getExtensionRemoved("none"));

        // deleteSnapshot removes only the given folder, while deleteAllSnapshot empties the whole
        // directory.
        FileUtil.deleteSnapshot(new File(dir, "book2"));
        assertFalse(new File(dir, "book2").exists());
        assertTrue(new File(dir, "book1.zip").exists());
        FileUtil.deleteAllSnapshot(dir);
        assertEquals(0, dir.list().length);

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "evil.zip")))) {
            // An entry named "../evil" would land beside the target folder, and the checks below
            // require that only the entry inside the target is written.
            out.putNextEntry(new ZipEntry("../evil"));
            out.write(1);
            out.putNextEntry(new ZipEntry("in/ok"));
            out.write(1);
        }
        new ZipUtil("evil.zip", root, root + "/book").unzip();
        assertTrue(new File(dir, "book/in/ok").isFile());
        assertFalse(new File(dir, "evil").exists());
    }
}
