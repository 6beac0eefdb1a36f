/*
 * Locates per-book snapshot folders under the app's external Downloads files directory and loads
 * each book's book.json through Jackson. The path is a static field that getInstance recomputes on
 * every call, so getInstance must run before the other methods give a usable path. The single
 * instance is created lazily and holds the ObjectMapper and the last book it read.
 */
package jp.calbelix.mctest;

import android.content.Context;
import android.os.Environment;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import jp.calbelix.api.Book;
import jp.calbelix.mctest.util.DebugUtil;

public class SnapshotManager {
    private static final String DIR_NAME_SNAPSHOT = "snapshot";

    private static SnapshotManager mThis = null;
    /**
     * Static and rewritten by every getInstance call, so every caller sees the path from the
     * latest call.
     */
    private static String mSnapshotPath;
    private Book mBook;
    private final ObjectMapper mMapper;

    private SnapshotManager() {
        mMapper = new ObjectMapper();
    }

    public static SnapshotManager getInstance(Context context) {
        // When external storage is not mounted, the path is set to an empty string instead of a
        // directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mSnapshotPath = context.getExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + DIR_NAME_SNAPSHOT;
            DebugUtil.log(mSnapshotPath);
            File dir = new File(mSnapshotPath);
            if (!dir.exists()) {
                // mkdir creates only the final "snapshot" level; its parent comes from
                // getExternalFilesDir.
                dir.mkdir();
            }
        } else {
            mSnapshotPath = "";
        }

        if (mThis == null) {
            mThis = new SnapshotManager();
        }

        return mThis;
    }

    public String getPath() {
        return mSnapshotPath;
    }

    public File getBookDir(String bookId) {
        return new File(mSnapshotPath, bookId);
    }

    private File getBookJsonFile(String bookId) {
        return new File(mSnapshotPath + "/" + bookId, "book.json");
    }

    public String getBookUrl(String bookId) {
        return "file://" + getPath() + "/" + bookId + "/";
    }

    /**
     * Reads <path>/<bookId>/book.json into a Book. On an IOException it prints the trace and
     * returns null, and that null also replaces the previously stored book.
     */
    public Book getBookJson(String bookId) {
        try {
            mBook = mMapper.readValue(getBookJsonFile(bookId), Book.class);
        } catch (IOException e) {
            e.printStackTrace();
            mBook = null;
        }
        return mBook;
    }

}
