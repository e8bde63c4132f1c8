/*
 * Runs AudioCacheService through Host against a local RadioServer. Each test starts the service
 * with a DOWNLOAD or DELETE intent, lets Host deliver it, and then checks the item's state and
 * cached flag, the file on disk, and the ERROR, DOWNLOADED and DELETED broadcasts in the order
 * they arrived. The save and load test switches the current cache file away and back, dropping the
 * process-wide map in between, so the items must come back from the saved file. setUp resets
 * LocalBroadcastManager before anything registers, and it empties broadcasts after the first
 * switch so that only a test's own actions are counted.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.RadioServer;

/** AudioCacheService as the host starts it, with its loader, saver and downloader services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by actions and broadcasts; the receiver strips it, so the DELETED broadcast is
     * recorded as "broadcast.DELETED".
     */
    private static final String P = "com.fenvetor.maryland.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in delivery order and compared as a whole list, so an extra or
     * reordered broadcast fails a test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private RadioServer server;
    private String base;
    private Host host;
    private AudioCacheService service;
    private String cacheFile;

    @Before
    public void setUp() throws Exception {
        // A fresh process: services built by earlier tests stay registered with the process-wide
        // LocalBroadcastManager and would answer this test's downloads too, so its instance goes.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port, which getPort reads back to build base.
        server = RadioServer.start(0);
        base = "http://localhost:" + server.getPort();
        IntentFilter filter = new IntentFilter(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.DOWNLOADED");
        filter.addAction(P + "broadcast.DELETED");
        // The filter lists CATEGORY_DEFAULT, so broadcasts that carry that category still match;
        // an intent with a category the filter lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // The host's part: the delete task's background work runs on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        service = host.service(AudioCacheService.class);
        // Cache maps stay registered for the whole process, so each test uses its own file.
        cacheFile = newFileName();
        service.switchCurrentFile(cacheFile);
        // Delivers whatever switchCurrentFile started; the broadcasts this causes are then
        // cleared.
        host.run();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String newFileName() {
        // nanoTime gives each call a different name within one process, so no test reads a map
        // that an earlier test registered.
        return "cache" + System.nanoTime() + ".dat";
    }

    private void send(String action, String uri) throws Exception {
        // The explicit component sends the intent to AudioCacheService, and host.run then hands it
        // to the service's handler before send returns.
        app.startService(new Intent(P + "action." + action, null, app, AudioCacheService.class)
                .putExtra("com.fenvetor.maryland.extra.FROM_URI", uri));
        host.run();
    }

    @Test
    public void downloadsAnEpisodeIntoTheCache() throws Exception {
        RadioServer.Episode episode = server.getEpisodes().get(0);
        String uri = base + "/episodes/" + episode.file;
        send("DOWNLOAD", uri);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // Compares every byte on disk with the bytes the server sent for that episode.
        assertArrayEquals(episode.data, Files.readAllBytes(new File(service.getItemPath(item.fileName)).toPath()));
        assertEquals(Arrays.asList("broadcast.DOWNLOADED"), broadcasts);
    }

    @Test
    public void refusesAPageThatIsNotAudio() throws Exception {
        String uri = base + "/7.html"; // text/html, 200 OK
        send("DOWNLOAD", uri);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.getItem(uri).cached);
        // No file is left behind for the refused URI.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(Arrays.asList("broadcast.ERROR"), broadcasts);
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = base + "/episodes/" + server.getEpisodes().get(1).file;
        send("DOWNLOAD", uri);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        send("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
        // Both broadcasts appear because broadcasts is only cleared in setUp, not between the two
        // sends.
        assertEquals(Arrays.asList("broadcast.DOWNLOADED", "broadcast.DELETED"), broadcasts);
    }

    @Test
    public void keepsItemsAndStatesThroughSaveAndLoad() throws Exception {
        service.setItemFlag("http://localhost/a.mp3", true);
        service.setItemStatus("http://localhost/a.mp3", CacheItem.CacheState.DOWNLOADED);
        service.setItemStatus("http://localhost/b.mp3", CacheItem.CacheState.QUEUED);

        // Switching away saves the file; then the process forgets its map, so coming back loads it.
        service.switchCurrentFile(newFileName());
        host.run();
        // Registering null under the file's name drops the map that the process holds for it, so
        // the switch back has to read the saved file.
        AudioCacheService.registerCacheMap(cacheFile, null);
        service.switchCurrentFile(cacheFile);
        // Checked before host.run: the load runs in a service that only host.run delivers, so
        // a.mp3 is absent until then.
        assertFalse(service.hasItem("http://localhost/a.mp3"));
        host.run();

        assertTrue(service.getItem("http://localhost/a.mp3").cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://localhost/a.mp3").state);
        assertFalse(service.getItem("http://localhost/b.mp3").cached);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://localhost/b.mp3").state);
    }
}
