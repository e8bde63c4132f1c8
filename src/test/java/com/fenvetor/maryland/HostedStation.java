/*
 * Opens one station screen the way a device user would. It starts RadioServer on its default port,
 * which is where the station arrays point, registers the server's stream and episodes with
 * ShadowMediaPlayer and ShadowMediaMetadataRetriever, launches Dashboard from the launch intent,
 * taps the station's row, builds the activity the tap starts, and lets Host deliver what that
 * activity starts. The helper methods act on that screen by clicking views, rows, menu items and
 * context menu items, or by rotating it, and each one ends with host.run so the services react
 * before a test checks anything. close stops the screen, destroys the services and frees the port
 * that the next instance waits for.
 */
package com.fenvetor.maryland;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.RadioServer;

/**
 * A station screen as the host starts it (README decision 7): the radio stand-in runs on its
 * default port, which the station arrays name; the platform's MediaPlayer and
 * MediaMetadataRetriever know the stand-in's stream and episodes; the station's row on the home
 * screen is tapped; and Host builds and runs the services that the screen binds and starts.
 */
final class HostedStation {

    /** The station activities that the manifest declares, one parameter each. */
    static List<Object[]> inManifest() throws Exception {
        // The manifest is read from disk by a path relative to the working directory, so tests
        // must run from the module directory.
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> stations = new ArrayList<>();
        for (int i = 0; i < activities.getLength(); i++) {
            String name = ((Element) activities.item(i)).getAttribute("android:name");
            // A leading dot, then Radio1310 and two digits: ".Radio131060" matches and becomes
            // "Radio131060".
            if (name.matches("\\.Radio1310\\d\\d")) {
                stations.add(new Object[] {name.substring(1)});
            }
        }
        return stations;
    }

    /** The host's part for the platform's player and tag reader: the stand-in's stream and episodes. */
    static void registerMedia(RadioServer radio, String station) {
        String base = "http://localhost:" + radio.getPort();
        // The stream URL uses the lowercased station name; 3600000 ms makes the stream one hour
        // long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/stream/" + station.toLowerCase(Locale.US)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        for (RadioServer.Episode episode : radio.getEpisodes()) {
            String url = base + "/episodes/" + episode.file;
            // 128 kbit/s: 16 bytes a millisecond.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(episode.data.length / 16, 0));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, episode.title);
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, episode.artist);
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, episode.album);
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, episode.year);
        }
    }

    /** Taps the station's row in the home screen's list; returns the intent that the tap starts. */
    static Intent tap(Activity home, String station) throws Exception {
        PackageManager pm = home.getPackageManager();
        // Rows are matched by the label the manifest gives the station's activity.
        String label = pm.getActivityInfo(new ComponentName(home, home.getPackageName() + "." + station), 0).loadLabel(pm).toString();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i))) {
                // getChildAt counts only visible children, so the first visible position is
                // subtracted: row 5 with row 3 first on screen is child 2.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                break;
            }
        }
        // If no row had the label, nothing was clicked and this is null.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The stand-in on its default port, which another run on this machine may hold for a while. */
    private static RadioServer startRadio() throws Exception {
        // Tries again every 500 ms for up to 300000 ms (five minutes) while the port is busy, then
        // rethrows the BindException; other exceptions pass through at once.
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(500)) {
            try {
                return RadioServer.start(RadioServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final RadioServer radio;
    final Host host;
    final String station;
    final String stream;
    final List<String> episodes = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    Activity home;

    HostedStation(String station) throws Exception {
        this.station = station;
        radio = startRadio();
        registerMedia(radio, station);
        // Built from DEFAULT_PORT, which equals the server's port because startRadio binds only
        // there.
        stream = "http://localhost:" + RadioServer.DEFAULT_PORT + "/stream/" + station.toLowerCase(Locale.US);
        for (RadioServer.Episode episode : radio.getEpisodes()) {
            episodes.add("http://localhost:" + RadioServer.DEFAULT_PORT + "/episodes/" + episode.file);
        }
        try {
            host = new Host();
            open();
        } catch (Throwable t) {
            radio.stop();
            throw t;
        }
    }

    /** Launches the home screen as the launcher does, taps the station and runs what the station starts. */
    void open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so the home list is laid out
        // before it is tapped.
        home = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        Intent intent = tap(home, station);
        // The class comes from the tapped intent's component, and that intent becomes the new
        // activity's launch intent.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        host.run();
    }

    void close() {
        try {
            // The finally block stops the server even if tearing the screen or services down
            // throws.
            controller.pause().stop().destroy();
            host.destroy();
        } finally {
            radio.stop();
        }
    }

    Activity activity() {
        return controller.get();
    }

    AudioService service() throws Exception {
        return host.service(AudioService.class);
    }

    /** The titles the list shows, row by row. */
    List<String> rows() {
        RecyclerView list = activity().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // row(i) scrolls each row into view, because rows off screen have no view holder to
            // read.
            titles.add(((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Idling lets the scroll lay out and bind the row; before that,
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks a view of the screen, then runs what the click starts. */
    void click(int id) throws Exception {
        activity().findViewById(id).performClick();
        host.run();
    }

    void tapRow(int position) throws Exception {
        row(position).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        shadowOf(activity()).clickMenuItem(id);
        host.run();
    }

    /** Opens the row's context menu and selects the item of that title. */
    void contextMenu(int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared with the resource string; every item with that title is
            // selected, and host.run follows once.
            if (item.getTitle().toString().equals(activity().getString(title))) {
                activity().onContextItemSelected(item);
            }
        }
        host.run();
    }

    /** Turns the device: the screen is made again in landscape. */
    void rotate() throws Exception {
        // Adds the landscape qualifier before the configuration change, so the screen comes back
        // with landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        host.run();
    }

    /** The station's track array of that kind (titles, descriptions, ...). */
    String[] array(String kind) {
        // For station Radio131060 and kind "titles", this looks up the array
        // Radio131060_track_titles.
        return app.getResources().getStringArray(app.getResources().getIdentifier(station + "_track_" + kind, "array", app.getPackageName()));
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /** Waits for the track-info dialog, whose content a task fetches in the background. */
    Dialog trackInfo() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The main looper is idled before every check, so results that the background task posts
        // are delivered; polling runs every 10 ms and fails after 10 seconds.
        for (shadowOf(Looper.getMainLooper()).idle(); ; shadowOf(Looper.getMainLooper()).idle()) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog without R.id.title_text, such as one shown earlier, is not taken
            // for the track-info dialog.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            assertTrue("no track-info dialog", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
