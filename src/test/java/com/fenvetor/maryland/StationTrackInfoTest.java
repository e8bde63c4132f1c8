/*
 * Opens the track-info dialog from a row's context menu in three cases. Row 0, with a client
 * holding the stream open, must show the live title plus the current song and a status block. Row
 * 3 must show the tags of episode index 2. Row 0 with the status page turned off must fall back to
 * the item's own title and description and hide the status text.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import stubs.RadioServer;

/**
 * Job 6: track info from a row's context menu: the stream's status, an episode's tags, or the item
 * alone.
 */
public class StationTrackInfoTest extends StationJob {

    public StationTrackInfoTest(String station) {
        super(station);
    }

    /**
     * Casts the view to TextView, so an id naming another kind of view throws ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog trackInfo(int row) throws Exception {
        screen.contextMenu(row, R.string.audio_context_menu_track_info);
        return screen.trackInfo();
    }

    @Test
    public void liveStreamShowsTheStandInsStatus() throws Exception {
        // An open connection with one byte read makes the server count this client, so the status
        // block reports one listener.
        try (InputStream listener = new URL(screen.stream).openStream()) {
            listener.read();
            // The song is sampled before the dialog opens, and the assertion also accepts the song
            // after it, since the server may move on in between.
            String playing = screen.radio.getSongTitle();
            Dialog dialog = trackInfo(0);
            String title = text(dialog, R.id.title_text);
            String live = screen.array("titles")[0];
            assertTrue(title, title.equals(live + "\n\n" + playing) || title.equals(live + "\n\n" + screen.radio.getSongTitle()));
            // Status lines joined by newlines in a fixed order: online, current listeners, peak,
            // max 100 and bitrate 128, the server's values with one client connected.
            assertEquals(String.join("\n", screen.app.getString(R.string.metadata_status_online),
                    screen.app.getString(R.string.metadata_current_listeners, 1, 1),
                    screen.app.getString(R.string.metadata_peak_listeners, 1),
                    screen.app.getString(R.string.metadata_max_listeners, 100),
                    screen.app.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void episodeShowsItsTags() throws Exception {
        RadioServer.Episode episode = screen.radio.getEpisodes().get(2);
        Dialog dialog = trackInfo(3);
        assertEquals(episode.title, text(dialog, R.id.title_text));
        assertEquals(episode.artist, text(dialog, R.id.artist_text));
        assertEquals(episode.album, text(dialog, R.id.album_text));
        assertEquals(episode.year, text(dialog, R.id.year_text));
    }

    @Test
    public void streamWithoutStatusPageShowsTheItem() throws Exception {
        screen.radio.setStatusPage(false);
        Dialog dialog = trackInfo(0);
        // Index 0 of the station's titles and descriptions arrays is the live stream's entry,
        // which is what row 0 shows.
        assertEquals(screen.array("titles")[0], text(dialog, R.id.title_text));
        assertEquals(screen.array("descriptions")[0], text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
