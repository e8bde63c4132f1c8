/*
 * Checks Playlist against a RadioServer that setUp starts on a free port and tearDown stops, so
 * each test sees a fresh server and episode list. The PlaylistExpander combines a live stream URL
 * and the server's podcast feed into a playlist. PlaylistLoader saves a playlist to the app's
 * storage and reads it back. expand() builds the same two-entry request for every test, and its
 * result is null when the feed cannot be read.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.List;

import stubs.RadioServer;

/** The expander reading a station's feed from the radio stand-in, and the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application whose private files hold the saved playlist.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so the URLs passed in match the ones the server writes into its feed.
        server = RadioServer.start(0);
        base = "http://localhost:" + server.getPort();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passes four parallel arrays (URL, title, description, kind) of length two: entry 0 is the
     * live stream and entry 1 the feed at the given path. failuresAreReported expects build() to
     * give null when that feed cannot be read.
     */
    private Playlist expand(String feed) {
        return new Playlist.PlaylistExpander("Radio131060", "Radio 131060")
                .expand(new String[] {base + "/stream/radio131060", base + feed}, new String[] {"Live", "Podcast"},
                        new String[] {"The stream", "Shows"}, new String[] {"stream", "podcast"})
                .build();
    }

    @Test
    public void expanderTurnsTheFeedIntoItems() {
        Playlist playlist = expand("/feed/radio131060.xml");

        List<RadioServer.Episode> episodes = server.getEpisodes();
        // The playlist holds one stream item followed by one file item per episode, in feed order.
        // With three episodes its size is 4 and episode i sits at index 1 + i.
        assertEquals(1 + episodes.size(), playlist.size());
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).type);
        for (int i = 0; i < episodes.size(); i++) {
            AudioItem item = playlist.getItem(1 + i);
            assertEquals(base + "/episodes/" + episodes.get(i).file, item.uri);
            assertEquals(episodes.get(i).title, item.title);
            assertEquals(episodes.get(i).description, item.description);
            assertEquals(AudioItem.TrackType.FILE, item.type);
        }
        // The playlist description is taken from the feed, not from the arrays handed to the
        // expander.
        assertEquals("Episodes of radio131060", playlist.description);
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist saved = expand("/feed/radio131060.xml");
        // Repeat mode, current index and files are set to non-default values, so a field that is
        // not saved or loaded fails the test instead of matching a default.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.files = new String[] {"a", "b"};
        // Taken before save(), so the loaded timestamp must be this value or later.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "Radio131060_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Radio131060_playlist.json");
        Playlist loaded = loader.createPlaylist(app);

        assertTrue(loader.timestamp >= before);
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue(saved.getItem(i).isSameAs(loaded.getItem(i)));
            // The type is compared explicitly, in addition to isSameAs.
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
        }
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.description, loaded.description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertArrayEquals(saved.files, loaded.files);
    }

    @Test
    public void failuresAreReported() throws Exception {
        // A feed path the server does not serve makes expand() return null, and loading a file
        // that was never saved throws FileNotFoundException.
        assertNull(expand("/feed/nowhere.xml"));
        try {
            new Playlist.PlaylistLoader().load(app, "Radio131061_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager's NOT_FOUND
        }
    }
}
