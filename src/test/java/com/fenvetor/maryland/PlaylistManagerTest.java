/*
 * Runs each station's PlaylistManager service through Host, with one parameter for each station
 * number from 60 to 99. The tests cover LOAD of a missing file, EXPAND against RadioServer with
 * saving, LOAD of what was saved, LOAD of a stale file, and CANCEL during an expansion. They read
 * and set the manager's static Playlist field by reflection, both to hand it the unexpanded
 * playlist a screen would give it and to check what EXPAND and LOAD leave there, and they read
 * results from the broadcasts the receiver records in order. setUp clears that field, and tearDown
 * unregisters the receiver, destroys the services and stops any server, because static state and
 * LocalBroadcastManager outlast a single test.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.RadioServer;

/** Each station's playlist manager as the host runs it: LOAD, EXPAND against the radio stand-in, SAVE and CANCEL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.";

    /**
     * For parameter 60 the test is named Radio131060.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Radio1310{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        // 60 to 99 inclusive: 40 stations.
        for (int n = 60; n <= 99; n++) {
            stations.add(new Object[] {n});
        }
        return stations;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String station;
    private final String file;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Host host;
    private Class<? extends Service> manager;
    /** The manager's process-wide playlist: the one EXPAND and SAVE read, LOAD and EXPAND replace. */
    private Field current;
    private RadioServer server;

    public PlaylistManagerTest(int n) {
        station = "Radio1310" + n;
        file = station + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        manager = Class.forName("com.fenvetor.maryland." + station + "_PlaylistManager").asSubclass(Service.class);
        for (Field field : manager.getDeclaredFields()) {
            // The last static Playlist field found is the one used.
            if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
                current = field;
            }
        }
        current.setAccessible(true);
        // Cleared so that a playlist left by an earlier test or station cannot leak into this one.
        current.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED",
                "ERROR"}) {
            filter.addAction(name("broadcast." + broadcast));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.destroy();
        if (server != null) {
            server.stop();
        }
    }

    private String name(String suffix) {
        // For Radio131060 and "broadcast.ERROR" this gives
        // com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.ERROR.
        return "com.fenvetor.maryland." + station + ".PlaylistManager." + suffix;
    }

    private Intent intent(String action) {
        return new Intent(name("action." + action), null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load(long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** EXPAND of the station's four arrays, saving the result, as the station's screen asks for it. */
    private Intent expand() throws IOException {
        String[] files = app.getResources().getStringArray(array("files"));
        // The radio stand-in listens where the station's arrays point.
        server = RadioServer.start(URI.create(files[0]).getPort());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String kind) {
        return app.getResources().getIdentifier(station + "_track_" + kind, "array", app.getPackageName());
    }

    /** Starts the manager with the intent, lets the host deliver it, and returns the last broadcast. */
    private Intent run(Intent intent) throws Exception {
        app.startService(intent);
        host.run();
        // Throws IndexOutOfBoundsException if the manager broadcast nothing.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertReply(String broadcast, String status, Intent reply) {
        assertEquals(name("broadcast." + broadcast), reply.getAction());
        assertEquals(status, reply.getStringExtra(EXTRA + "STATUS"));
    }

    /** The playlist the station's screen hands the manager before EXPAND or SAVE. */
    private void unexpanded() throws Exception {
        // An empty playlist whose two constructor arguments are both the station name; EXPAND
        // fills it in.
        current.set(null, new Playlist.PlaylistExpander(station, station).build());
    }

    private List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }

    @Test
    public void loadOfAMissingFileIsNotFound() throws Exception {
        assertReply("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(load(0)));
    }

    @Test
    public void expandFetchesTheFeedAndSavesWhatLoadReturns() throws Exception {
        unexpanded();
        run(expand());

        // The first broadcast is EXPANDED with the station as PLAYLIST_ID; SAVE_AFTER_EXPANDING
        // makes SAVED the second.
        assertEquals(name("broadcast.PLAYLIST_EXPANDED"), broadcasts.get(0).getAction());
        assertEquals(station, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(name("broadcast.PLAYLIST_SAVED"), broadcasts.get(1).getAction());
        // The expected URIs are the first entry of the files array, then one URI for each of the
        // server's episodes, in order.
        List<String> expected = new ArrayList<>();
        expected.add(app.getResources().getStringArray(array("files"))[0]);
        for (RadioServer.Episode episode : server.getEpisodes()) {
            expected.add("http://localhost:" + server.getPort() + "/episodes/" + episode.file);
        }
        assertEquals(expected, uris((Playlist) current.get(null)));

        // Clearing the field means the URIs checked after LOAD can only have come from the saved
        // file.
        current.set(null, null);
        assertEquals(name("broadcast.PLAYLIST_LOADED"), run(load(0)).getAction());
        assertEquals(expected, uris((Playlist) current.get(null)));
    }

    @Test
    public void aFileOlderThanTheMaximumAgeIsStale() throws Exception {
        unexpanded();
        run(intent("SAVE"));
        // Waiting 5 ms makes the file older than the 1 ms limit that load(1) sets.
        Thread.sleep(5);
        assertReply("PLAYLIST_NOT_LOADED", "STALE", run(load(1)));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        unexpanded();
        // The same instance that Host will deliver EXPAND to, so the CANCEL sent from the proxy
        // selector reaches the running expansion.
        final Service service = host.service(manager);
        final Intent cancel = intent("CANCEL");
        Intent expand = expand();
        ProxySelector platform = ProxySelector.getDefault();
        // The user cancels while the manager is fetching the station's feed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                service.onStartCommand(cancel, 0, 1);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertReply("ERROR", "CANCELLED_EXPANDING", run(expand));
        } finally {
            // Restored even if the assertion fails, so later tests connect through the platform's
            // selector.
            ProxySelector.setDefault(platform);
        }
    }
}
