/*
 * Shares the playing track from the options menu, then another row's track from its context menu,
 * and checks the ACTION_SEND text of each. Row n maps to episode n - 1, so rows 1 and 2 give
 * episodes 0 and 1.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** Job 5: share, from the options menu and from a row's context menu. */
public class StationShareTest extends StationJob {

    public StationShareTest(String station) {
        super(station);
    }

    /**
     * Takes the next started activity, so successive calls check the shares in the order they
     * happened. The expected text is listening_to filled with the title, a space and the episode
     * URL.
     */
    private void assertShared(int episode) {
        Intent send = shadowOf(screen.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.app.getString(R.string.listening_to,
                screen.radio.getEpisodes().get(episode).title + " " + screen.episodes.get(episode)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesWhatPlaysAndTheRowsTrack() throws Exception {
        screen.tapRow(1);
        screen.menu(R.id.share);
        assertShared(0);

        screen.contextMenu(2, R.string.audio_context_menu_share);
        assertShared(1);
    }
}
