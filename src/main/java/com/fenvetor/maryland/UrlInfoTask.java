/*
 * An AsyncTask: doInBackground reads the tags off the main thread, and onPostExecute hands the
 * TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.fenvetor.maryland;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file from its URL, or from its path for a local file.
 */
final class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading / marks a local path; anything else goes to the URL overload with no extra
            // request headers.
            if (url.startsWith("/")) {
                retriever.setDataSource(url);
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Only printed, so a failed release never replaces the returned result.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
