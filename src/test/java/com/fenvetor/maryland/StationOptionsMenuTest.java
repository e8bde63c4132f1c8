/*
 * Drives the station screen's options menu and checks two things after each item: the bound
 * AudioService's playlist and the preferences the activity stores under its class name. The
 * sequence runs repeat one, all and off, then shuffle on and off, then stop after play, a refresh,
 * and go-to-current-track with nothing playing. It ends with a rotation that must reapply the
 * stored shuffle mode.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the options menu's repeat, shuffle, stop, refresh and go-to-current-track items. */
public class StationOptionsMenuTest extends StationJob {

    public StationOptionsMenuTest(String station) {
        super(station);
    }

    @Test
    public void modesStopRefreshAndGoToCurrentTrack() throws Exception {
        AudioService service = screen.service();
        // The preferences file is named after the activity class, and REPEAT_MODE and
        // PLAYLIST_MODE hold enum names.
        SharedPreferences prefs = screen.app.getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
        // Parallel arrays: menu item i must select repeat mode i, and each step starts from the
        // mode the previous one set.
        int[] repeatItems = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < repeatItems.length; i++) {
            screen.menu(repeatItems[i]);
            assertEquals(repeatModes[i], service.getPlaylist().repeatMode);
            assertEquals(repeatModes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        screen.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        screen.click(R.id.play);
        screen.menu(R.id.stop);
        assertTrue(service.isStopped());

        // Refresh starts PlaylistManager with the EXPAND action. Only after host.run() does the
        // list show one stream row plus one row per episode.
        shadowOf(screen.activity()).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen.app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        screen.host.run();
        assertEquals(1 + screen.episodes.size(), screen.rows().size());

        // Playback was stopped above, so there is no current track and the item only shows the
        // no_current_track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // The screen made again reloads its playlist in the stored mode.
        screen.menu(R.id.shuffle_mode_on);
        screen.rotate();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
    }
}
