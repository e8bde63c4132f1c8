package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

/** Job 3: tapping a row plays that track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationRowTapTest {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        return HostedStation.inManifest();
    }

    private final String station;
    private HostedStation screen;

    public StationRowTapTest(String station) {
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

    @Test
    public void tappingARowPlaysIt() throws Exception {
        screen.tapRow(2);
        AudioService service = screen.service();
        assertTrue(service.isPlaying());
        assertEquals(screen.episodes.get(1), service.getCurrentItem().uri);
        assertEquals(screen.radio.getEpisodes().get(1).title, screen.text(R.id.track_title));
    }
}
