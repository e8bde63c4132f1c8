/*
 * Plays the first episode by tapping row 1, opens its track-info dialog from the context menu, and
 * turns the device. The dialog found afterwards must still show the episode's title and artist.
 * The service must still be playing it, with the title shown and pause visible. Row 1 maps to
 * episode 0 because row 0 is the live stream.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import stubs.RadioServer;

/** Job 7: turning the device keeps an open track-info dialog and the playback state. */
public class StationRotationTest extends StationJob {

    public StationRotationTest(String station) {
        super(station);
    }

    @Test
    public void turningKeepsTheDialogAndWhatPlays() throws Exception {
        RadioServer.Episode episode = screen.radio.getEpisodes().get(0);
        screen.tapRow(1);
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        // Shows the dialog is open before the rotation, so the later call tests that it survived.
        screen.trackInfo();

        screen.rotate();

        Dialog dialog = screen.trackInfo();
        assertEquals(episode.title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(episode.artist, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        AudioService service = screen.service();
        assertTrue(service.isPlaying());
        assertEquals(screen.episodes.get(0), service.getCurrentItem().uri);
        assertEquals(episode.title, screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.pause).getVisibility());
    }
}
