/*
 * Presses play, pause and stop on the station screen and after each checks both AudioService and
 * the visible controls. Time is advanced by idling the main looper by hand, since Robolectric does
 * not move it on its own. Play and pause swap visibility, the current time blinks while paused,
 * and stop resets it to 0:00 and leaves it shown.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job 2: play, pause and stop drive AudioService, and the controls follow it. */
public class StationPlaybackTest extends StationJob {

    public StationPlaybackTest(String station) {
        super(station);
    }

    /**
     * Looks the view up in the current activity on every call, so it always reads the live screen.
     */
    private int visibility(int id) {
        return screen.activity().findViewById(id).getVisibility();
    }

    @Test
    public void playPauseAndStop() throws Exception {
        AudioService service = screen.service();
        screen.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(screen.stream, service.getCurrentItem().uri);
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(service.getNowPlayingText(), screen.text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Polled once a second: the time shows the position of the last poll.
        int position = service.getPosition();
        // With position 3000 either the text for 3000 or the text for 2000 is accepted, depending
        // on when the last poll fell.
        assertTrue(Arrays.asList(TimeFormatter.format(position), TimeFormatter.format(position - 1000))
                .contains(screen.text(R.id.time_current)));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        Set<Integer> blink = new HashSet<>();
        // Four half-second steps span two seconds, enough to catch both blink states whatever the
        // phase. The set must then be exactly VISIBLE and INVISIBLE.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blink.add(visibility(R.id.time_current));
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blink);

        screen.click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", screen.text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
