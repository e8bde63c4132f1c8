/*
 * Drives AudioService through Host with a three-item playlist whose URIs ShadowMediaPlayer knows
 * as one-minute media. Each test sends play, pause, stop, next or previous intents, then checks
 * the newest ShadowMediaPlayer, the playlist index and the STATE_CHANGED broadcasts recorded in
 * states. A track's end is produced by moving the main looper forward by one track's length, so
 * the repeat and shuffle modes decide what plays next. setPlaylist runs in setUp, before any
 * intent, because every action works on that playlist.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService as the host starts it, playing a three-file playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each URI is registered with ShadowMediaPlayer in setUp, which needs media info for every
     * data source it is given.
     */
    private static final String[] URIS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};
    /**
     * In milliseconds; finishTrack moves the clock forward by exactly this much.
     */
    private static final int DURATION = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    /**
     * Each MediaPlayer the service creates is appended here, so the last entry is the current
     * player and the size counts the players made so far.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        for (String uri : URIS) {
            // A preparation delay of 0 makes preparing finish without any looper time passing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.fenvetor.maryland.extra.STATE"));
            }
        }, filter);
        host = new Host();
        service = host.service(AudioService.class);
        // Parallel arrays with one entry per track: URIs, titles A to C, empty descriptions and
        // type "file".
        playlist = new Playlist.PlaylistExpander("Radio", "Radio").expand(URIS, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends no extra; pause, stop, next and previous are sent that way.
        if (trackIndex >= 0) {
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        host.run();
    }

    private void finishTrack() {
        // Moving the main looper's clock forward by one track's length lets the shadow player
        // reach the end and report completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private void assertPlaying(int index) {
        // The newest player is the one the service is using now.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(URIS[index]), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playPlaysTheItemAtTheTrackIndex() throws Exception {
        send(service.getPlayAction(), 1);

        assertPlaying(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        // The foreground notification's content intent is read back to check that it carries
        // fromNotification set to true.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertFalse(players.get(0).isReallyPlaying());

        send(service.getPlayAction(), 0);
        // Resuming after a pause reuses the paused player, so no second player is created.
        assertEquals(1, players.size());
        assertPlaying(0);

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // After stop the service reports position -1.
        assertEquals(-1, service.getPosition());
        // END shows that the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void nextAndPreviousFollowTheModes() throws Exception {
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        // In the mode the service starts in, next at the last index creates no new player.
        assertEquals(1, players.size());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        // ALL_TRACKS wraps next from index 2 to 0, and previous wraps from 0 back to 2.
        assertPlaying(0);
        send(service.getPreviousAction(), -1);
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getNextAction(), -1);
        // Only checks that shuffle moved away from index 2; the chosen index itself is random.
        assertNotEquals(2, playlist.getCurrentIndex());
        assertPlaying(playlist.getCurrentIndex());
    }

    @Test
    public void completionFollowsTheModes() throws Exception {
        send(service.getPlayAction(), 1);
        finishTrack();
        // Finishing track 1 moves on to track 2.
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        // ONE_TRACK replays track 2 with a new player: one player for track 1, one for track 2,
        // and one for the replay, making 3.
        assertEquals(3, players.size());
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        // With repeat off, the end of the last track stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
