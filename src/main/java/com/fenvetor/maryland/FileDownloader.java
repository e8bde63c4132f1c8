/*
 * Serves requests on IntentService's single worker thread in arrival order, while onStartCommand
 * sees every intent first on the main thread. The cancelled map is the only state the two threads
 * share. A CANCEL stores its timestamp there on arrival, the running download polls it between
 * reads, and the same intent clears the entry when its turn comes. Outcomes go out through
 * LocalBroadcastManager via report() and send(), so only receivers in this process get them.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras. A response that is
 * not 200 OK, or whose type is one of UNACCEPTABLE_MIME_TYPES, is an ERROR. Without OVERWRITE, a
 * file already at TO_PATH counts as downloaded. The CANCEL action cancels the downloads of its
 * FROM_URI requested before its TIMESTAMP, even while one is running.
 */
public class FileDownloader extends IntentService {
    private static final String BASE_PACKAGE_NAME = FileDownloader.class.getPackage().getName();

    private static final String ACTION_CANCEL = BASE_PACKAGE_NAME + ".FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = BASE_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BASE_PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BASE_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BASE_PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = BASE_PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = BASE_PACKAGE_NAME + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = BASE_PACKAGE_NAME + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = BASE_PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = BASE_PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = BASE_PACKAGE_NAME + ".extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = BASE_PACKAGE_NAME + ".extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = BASE_PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = BASE_PACKAGE_NAME + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = BASE_PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel requests by uri: the TIMESTAMP of the latest one.
     */
    private final ConcurrentHashMap<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, on the main thread, so that the download running on the worker
        // thread sees it; it then passes through the queue like any request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP stores 0, which then stops only downloads whose own
            // timestamp is also 0.
            cancelled.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now; a later cancel stays.
            cancelled.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }

        // TO_PATH is required on every non-cancel request.
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            send(report(intent, BROADCAST_DOWNLOADED));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode() sends the request; any status but 200, including other 2xx codes,
            // becomes an IOException and so an ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            send(report(intent, BROADCAST_DOWNLOADING));
            // HttpURLConnection reports -1 when the length is unknown, and that value goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            // A request without TIMESTAMP counts as 0, so any cancel of its uri stamped 0 or later
            // stops it.
            long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            // The cancel map is checked once per chunk of up to 8192 bytes, so a cancel takes
            // effect after the next completed read.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                Long cancelTime = cancelled.get(uri);
                // Example: a download requested at 1000 is stopped by a cancel stamped 1500, since
                // 1500 >= 1000, but one requested at 2000 ignores that cancel.
                if (cancelTime != null && cancelTime >= requested) {
                    // The partial file is closed and deleted before CANCELLED goes out, and the
                    // finally block still disconnects.
                    out.close();
                    file.delete();
                    send(report(intent, BROADCAST_CANCELLED));
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. After that there is
                // at most one PROGRESS per 500 ms, and the final bytes may never appear in one
                // before DOWNLOADED.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = report(intent, BROADCAST_PROGRESS);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress);
                }
            }
            out.close();
            send(report(intent, BROADCAST_DOWNLOADED));
        } catch (IOException e) {
            // A file this download began writing is removed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    // the file is deleted anyway
                }
                file.delete();
            }
            Intent error = report(intent, BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent report(Intent request, String action) {
        Intent broadcast = new Intent(action);
        // LocalBroadcastManager matches categories as IntentFilter does, so a receiver's filter
        // must include CATEGORY_DEFAULT to get these.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets a receiver tell requests apart by FROM_URI and
        // TIMESTAMP; the request's action is not copied.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
