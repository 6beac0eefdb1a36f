package jp.calbelix.start;

import android.app.DownloadManager;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The device's DownloadManager: Robolectric's only records requests. This one really fetches a
 * request's URL, with its headers, to its destination and then reports it done (or failed), so the
 * app's own poll, unzip and open run.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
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
                    try (InputStream in = conn.getInputStream()) {
                        shadow.setTotalSize(Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING));
                    }
                    shadow.setBytesSoFar(shadow.getTotalSize());
                    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (Exception e) {
                    shadow.setStatus(DownloadManager.STATUS_FAILED);
                }
            }
        }).start();
        return id;
    }
}
