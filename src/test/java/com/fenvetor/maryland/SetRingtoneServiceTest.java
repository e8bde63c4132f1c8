/*
 * Starts SetRingtoneService with an AudioItem and checks the result in two places: the platform's
 * default ringtone and the local broadcasts the service sends. The receiver registered in setUp
 * records each broadcast's action with prefix P removed, so tests compare plain lists such as
 * ["RINGTONE_SET"]. setAsRingtone starts the service and then runs the Host, so the queued work is
 * done before the assertions. An episode file must become the default ringtone under the ringtones
 * directory, while a live stream is refused with ERROR and leaves no default.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.RadioServer;

/** SetRingtoneService as the host starts it, with a station's item. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the intent extras and the broadcast actions. The receiver cuts exactly
     * P.length() characters, which only gives the bare action because the filter admits nothing
     * but P-prefixed actions.
     */
    private static final String P = "com.fenvetor.maryland.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(P.length()));
        }
    };
    private RadioServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start(0);
        // Only RINGTONE_SET and ERROR with the default category are admitted, so the list holds
        // nothing but these two outcomes.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A new Host per test, so nothing queued by a previous test's service is run here.
        host = new Host();
    }

    @After
    public void tearDown() {
        // The receiver is unregistered before the server stops, so a late broadcast cannot land in
        // the list after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private void setAsRingtone(AudioItem item) throws Exception {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // startService only queues the start; host.run() carries out the service's work, so the
        // ringtone and broadcasts exist when this method returns.
        host.run();
    }

    @Test
    public void setsAnEpisodeAsTheDefaultRingtone() throws Exception {
        // Index 2 requires the server to offer at least three episodes.
        RadioServer.Episode episode = server.getEpisodes().get(2);
        setAsRingtone(new AudioItem("http://localhost:" + server.getPort() + "/episodes/" + episode.file,
                episode.title, episode.description, AudioItem.TrackType.FILE));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Reading the default ringtone's URI back through the content resolver shows the episode's
        // bytes were stored. The same row's RELATIVE_PATH must lie under DIRECTORY_RINGTONES, and
        // its IS_RINGTONE must be 1.
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
             Cursor row = app.getContentResolver().query(ringtone, new String[] {
                     MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertArrayEquals(episode.data, in.readAllBytes());
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_RINGTONES));
            assertEquals(1, row.getInt(1));
        }
        // Exactly one broadcast, RINGTONE_SET, so a success must not also report ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void refusesALiveStream() throws Exception {
        setAsRingtone(new AudioItem("http://localhost:" + server.getPort() + "/stream/radio131060",
                "Radio 131060", "", AudioItem.TrackType.STREAM));

        // A STREAM item must leave the default ringtone unset and produce only ERROR.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }
}
