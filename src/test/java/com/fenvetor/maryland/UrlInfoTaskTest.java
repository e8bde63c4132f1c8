/*
 * Runs UrlInfoTask on episode URLs of a RadioServer and collects every callback argument in
 * results. Robolectric's MediaMetadataRetriever only returns what a test registers for a source,
 * so each test first registers tags or an exception for the URL. read() waits for the task and
 * idles the main looper, so the callback has run before the assertions.
 */
package com.fenvetor.maryland;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class UrlInfoTaskTest {
    private RadioServer server;
    private String episodes;
    private final List<TrackInfo> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(0);
        episodes = "http://localhost:" + server.getPort() + "/episodes/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void read(String url) throws Exception {
        // results::add is the callback, and each read adds exactly one entry, so a single read
        // leaves its result at index 0.
        new UrlInfoTask(results::add).execute(url).get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void handsTheTagsOfAnEpisodeToTheCallback() throws Exception {
        // Index 1 requires the server to offer at least two episodes.
        RadioServer.Episode episode = server.getEpisodes().get(1);
        String url = episodes + episode.file;
        // The host's part: the tags the platform's retriever reads from the episode's ID3 tag.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, episode.title);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, episode.artist);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, episode.album);
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, episode.year);
        read(url);
        TrackInfo info = results.get(0);
        // Comparing the four fields as one list shows every mismatched tag in a single failure
        // message.
        assertEquals(Arrays.asList(episode.title, episode.artist, episode.album, episode.year),
                Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void handsNullWhereTheTagsCannotBeRead() throws Exception {
        String url = episodes + "missing.mp3"; // the stand-in answers 404
        // The host's part: the platform's retriever fails on a source that is not audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("setDataSource failed"));
        read(url);
        // Exactly one callback with null, which also shows that a failed read is still reported
        // rather than silently dropped.
        assertEquals(Collections.singletonList(null), results);
    }
}
