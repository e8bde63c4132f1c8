/*
 * Base of the station job tests. The parameterized runner calls stations() once, runs each test
 * once per returned array, names the run after its station and passes it to the constructor.
 * open() builds a new HostedStation before every test and close() closes it after, so no screen
 * state carries over.
 */
package com.fenvetor.maryland;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;

/**
 * The frame of the job tests: each runs over every station the manifest declares, opened from the
 * home screen as the host starts it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public abstract class StationJob {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        return HostedStation.inManifest();
    }

    protected final String station;
    protected HostedStation screen;

    protected StationJob(String station) {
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
}
