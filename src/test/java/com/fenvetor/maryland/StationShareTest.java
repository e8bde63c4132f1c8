package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

/** Job 5: share, from the options menu and from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationShareTest {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        return HostedStation.inManifest();
    }

    private final String station;
    private HostedStation screen;

    public StationShareTest(String station) {
        this.station = station;
    }

    @Before
    public void open() throws Exception {
        screen = new HostedStation(station);
    }

    @After
    public void close() {
        screen.close();
    }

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
