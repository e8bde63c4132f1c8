/*
 * Checks, for each station, that tapping a row in the station screen leaves the service playing
 * that row's episode, whether nothing was playing yet or playback was paused first.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: tapping a row plays that track. */
public class StationRowTapTest extends StationJob {

    public StationRowTapTest(String station) {
        super(station);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // Row 2 is expected to play the episode at index 1, both by its uri and by the shown
        // title.
        screen.tapRow(2);
        AudioService service = screen.service();
        assertTrue(service.isPlaying());
        assertEquals(screen.episodes.get(1), service.getCurrentItem().uri);
        assertEquals(screen.radio.getEpisodes().get(1).title, screen.text(R.id.track_title));
    }

    @Test
    public void tappingARowWhilePausedPlaysIt() throws Exception {
        // The tap comes while paused, so the service must end up playing the tapped episode, not
        // stay paused.
        screen.click(R.id.play);
        screen.click(R.id.pause);
        screen.tapRow(2);
        AudioService service = screen.service();
        assertTrue(service.isPlaying());
        assertEquals(screen.episodes.get(1), service.getCurrentItem().uri);
    }
}
