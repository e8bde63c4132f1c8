/*
 * Runs StreamMetadataTask against a RadioServer and a plain HTTP server and records every callback
 * in calls, in order. fetch() blocks on the task's get() and then idles the main looper, where the
 * callbacks run, so calls is complete when it returns. On success a TrackInfo2 is recorded. Each
 * failure records onError's URL and code and then the null that onTrackInfo receives.
 */
package com.fenvetor.maryland;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTaskTest {
    private RadioServer server;
    private String stream;
    /**
     * Mixed element types: TrackInfo2 objects, URL strings, Integer codes and nulls, in callback
     * order.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(0);
        stream = "http://localhost:" + server.getPort() + "/stream/radio131060";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fetch(String url) throws Exception {
        new StreamMetadataTask(new StreamMetadataTask.Callback() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url);
                calls.add(code);
            }
        }).execute(url).get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readsListenersBitrateAndSongTitleOfTheStream() throws Exception {
        try (InputStream listener = new URL(stream).openStream()) {
            // Reading one byte makes the server count this client before the status is fetched.
            listener.read();
            String playing = server.getSongTitle();
            fetch(stream);
            TrackInfo2 info = (TrackInfo2) calls.get(0);
            assertEquals(1, calls.size());
            assertEquals(1, info.status);
            // Current listeners must match the server's own count, while the peak must be 1 from
            // the single client.
            assertEquals(server.getCurrentListeners(), info.currentListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(128, info.bitrate); // the stand-in streams at 128 kbit/s
            assertTrue(Arrays.asList(playing, server.getSongTitle()).contains(info.getSongTitle()));
        }
    }

    @Test
    public void reportsWhyThereIsNoStatusThenGivesNull() throws Exception {
        // Three failures in order: the server with its status page off gives -3, a plain page
        // gives -1, and a stopped server gives -2. Each is followed by a null TrackInfo2.
        server.setStatusPage(false);
        fetch(stream);

        // A plain web server: it answers every path with the same page, which is no status page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            // A fixed length is sent before the body, and close() ends the exchange, so every
            // request gets the same complete page.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String site = "http://localhost:" + web.getAddress().getPort() + "/";
        fetch(site);
        // stop(0) closes the server at once, so the third fetch finds nothing listening at the
        // same URL.
        web.stop(0);
        fetch(site);

        assertEquals(Arrays.asList(stream, -3, null, site, -1, null, site, -2, null), calls);
    }
}
