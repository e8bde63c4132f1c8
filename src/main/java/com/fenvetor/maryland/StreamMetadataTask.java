/*
 * An AsyncTask: doInBackground derives the status-page URL, fetches it and parses it on a worker
 * thread, recording url and errorCode in fields. onPostExecute reads those fields on the main
 * thread and calls the callback. Splitting into at most seven fields keeps any commas in the song
 * title.
 */
package com.fenvetor.maryland;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the SHOUTCAST server that serves a stream URL. On failure
 * the callback gets onError(url, code) and then onTrackInfo(null). Codes: -1 the reply is not a
 * status page, -2 the request failed (IO error or timeout), -3 the server has no status page
 * (HTTP error).
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo2> {

    interface Callback {
        void onTrackInfo(TrackInfo2 info);

        void onError(String url, int code);
    }

    /**
     * Applies to connecting and to each read, so a silent server fails after about ten seconds per
     * step with code -2.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    private String url;
    /**
     * Set on every path that returns null and on no other, so it is read only when info is null.
     */
    private int errorCode;

    StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        url = params[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // Without a browser's User-Agent, SHOUTCAST answers with the audio stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                TrackInfo2 info = parse(read(connection.getInputStream()));
                if (info == null) {
                    errorCode = -1;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // onError runs before onTrackInfo(null), so a callback can record the reason before it
        // handles the empty result.
        if (info == null) {
            callback.onError(url, errorCode);
        }
        callback.onTrackInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE; the title may itself hold commas. Returns null for anything else.
     */
    private static TrackInfo2 parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // Example: <body>12,1,40,100,9,128,Artist - Song, Live</body> gives seven fields, the last
        // being Artist - Song, Live; a body with only six fields gives null.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Integer.parseInt rejects spaces, so a padded number such as " 12" makes the page
            // count as not a status page (-1).
            return new TrackInfo2(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
