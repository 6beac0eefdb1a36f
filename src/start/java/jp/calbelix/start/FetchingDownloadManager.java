package jp.calbelix.start;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's DownloadManager: Robolectric's only records requests. This one really fetches a
 * request's URL, with its headers, to its destination, reporting the total and the bytes so far while
 * it runs, stops when the app removes the download, and then reports it done (or failed), so the
 * app's own poll, progress, cancel, unzip and open run.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        final ShadowRequest shadow = Shadow.extract(request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
                    for (Pair<String, String> header : shadow.getRequestHeaders()) {
                        conn.addRequestProperty(header.first, header.second);
                    }
                    File destination = new File(shadow.getDestination().getPath());
                    destination.getParentFile().mkdirs();
                    shadow.setTotalSize(conn.getContentLengthLong());
                    shadow.setStatus(DownloadManager.STATUS_RUNNING);
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                        byte[] block = new byte[8192];
                        for (int n; (n = in.read(block)) != -1; ) {
                            out.write(block, 0, n);
                            shadow.setBytesSoFar(shadow.getBytesSoFar() + n);
                            if (getRequest(id) == null) {
                                // Removed by the app: a device stops and deletes the partial file.
                                destination.delete();
                                return;
                            }
                        }
                    }
                    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (Exception e) {
                    shadow.setStatus(DownloadManager.STATUS_FAILED);
                }
            }
        }).start();
        return id;
    }

    /** Robolectric's cursor answers getInt for the status alone; a device's for every column. */
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor rows = super.query(query);
        String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};
        MatrixCursor cursor = new MatrixCursor(columns);
        while (rows.moveToNext()) {
            cursor.addRow(new Object[] {rows.getInt(rows.getColumnIndex(columns[0])), 0,
                    rows.getLong(rows.getColumnIndex(columns[2])), rows.getLong(rows.getColumnIndex(columns[3]))});
        }
        rows.close();
        return cursor;
    }
}
