/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the request chosen by the intent's action string. Each step records its progress as
 * a PlaylistStatus in the field `status` and in SharedPreferences, where static helpers can read
 * it. Results go out as local broadcasts. The loaded or expanded playlist is kept in a static
 * field that other code reads through getCurrentPlaylist. A cancel request is handled in
 * onStartCommand, on the main thread, by setting a flag and stopping the active loader or
 * expander; the worker checks these after each long step.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131064_PlaylistManager
        extends IntentService {

    /**
     * The name given to the superclass names the worker thread that runs onHandleIntent.
     */
    public Radio131064_PlaylistManager() {
        super("Radio131064_PlaylistManager");
    }

    /**
     * Shared prefix for the action and broadcast names; with its trailing dot removed it also
     * names the SharedPreferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131064.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that ACTION_SAVE and ACTION_EXPAND work on and that
     * getCurrentPlaylist returns.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast sent by this service goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so that isLoading reports true for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                                EXTRA_FILENAME);
                // When the extra is absent the maximum age defaults to 24*60*60*1000 = 86,400,000
                // ms, one day; createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load discards the result, even a non-null
                    // playlist, so receivers get an error rather than a loaded playlist.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist covers not found, stale and failed loads; loadPlaylist
                        // has already written which one, and EXTRA_STATUS carries it so receivers
                        // can tell them apart.
                        if (pl != null) {
                            if (pl != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = pl;
                                localIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                localIntent.putExtra(
                                        EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(
                                        localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(
                                    EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            broadcastManager.sendBroadcast(
                                    localIntent);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                final Playlist original = getCurrentPlaylist();
                if (original != null) {
                    final String playlistId = original.id;
                    // The four arrays are read by resource id, so the caller must supply all four
                    // ids; the default 0 is not a valid resource id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    boolean s = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        s = false;
                    }
                    final boolean shouldSave = s;
                    Playlist tempPlaylist = null;
                    // A cancel that came before expansion began stops here, before any resources
                    // are read.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else {
                        if (original != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so onStartCommand and onDestroy can cancel the
                                // expansion while it runs.
                                expander =
                                        new Playlist.PlaylistExpander(original.id,
                                        original.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(
                                            filesResId);
                                    final String[] titles =
                                            res.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            res.getStringArray(
                                                descriptionsResId);
                                    final String[] trackTypes =
                                            res.getStringArray(
                                                trackTypesResId);
                                    // The constructor takes only the id and name, so the other
                                    // metadata of the original is copied across here.
                                    expander.description = original.description;
                                    expander.language = original.language;
                                    expander.category = original.category;
                                    expander.imageUrl = original.imageUrl;
                                    tempPlaylist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    final Playlist expandedPlaylist = tempPlaylist;
                    // Cancellation during expand is only detected after the call returns, through
                    // the expander's own state.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(original);
                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(
                                        localIntent);
                            }
                            // Saving happens after the EXPANDED broadcast; savePlaylist then moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                final Playlist pl = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                                EXTRA_FILENAME);
                // savePlaylist itself handles a missing playlist or filename by reporting
                // ERROR_SAVING.
                savePlaylist(pl, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand has already acted on the cancel; when the queued intent reaches
                // the worker there is nothing left to do.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                // The loader is stopped by setting its state directly; onHandleIntent and
                // loadPlaylist see this through isCancelled.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the intent, so onHandleIntent later receives the cancel as
        // well.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is cancelled unless the status is SAVING, so a save
        // in progress is allowed to finish while a load is interrupted.
        if (status != PlaylistStatus.SAVING
                && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Each action is the prefix plus a suffix, so ACTION_LOAD is the prefix followed by
     * "action.LOAD".
     */
    static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * The extra keys use their own fixed prefix, not getActionPrefix.
     */
    static final String EXTRA_FILENAME =
            "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILES_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            "com.fenvetor.maryland.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final String action = ACTION_LOAD;
        final Class<?> cls = Radio131064_PlaylistManager.class;
        Intent intent = new Intent(action, null, context, cls);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist pl = null;
        // Kept in the shared field so a cancel or onDestroy can interrupt the load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long timeNow = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // a saved playlist older than maxAgeMillis is stale
                    final long ms = timeNow - storage.timestamp;
                    // With a max age of 86,400,000 and a timestamp 90,000,000 ms old, ms is
                    // 90,000,000 > 86,400,000, so the status is STALE and null is returned; a
                    // timestamp in the future gives ms < 0 and is also stale; a max age of 0 or
                    // less skips the check.
                    if (maxAgeMillis > 0 && (ms < 0 || ms > maxAgeMillis)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        pl = storage.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // there was no file
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // file was bad
                e.printStackTrace();
                // A cancelled or failed load without an exception leaves the status at LOADING,
                // and null is returned.
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion counts as loading here, so a caller waiting for a load also waits for an
     * expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Expansion also counts as saving, because an expansion may end in a save.
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status last written to the file named
     * "com.fenvetor.maryland.Radio131064.PlaylistManager", so it reflects the most recent step
     * even when the service is not running; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length()-1),
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates both the field that broadcastError reads and the stored value that readStatus reads.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length()-1),
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void savePlaylist(final Playlist playlist, final String filename) {
        // The check happens before SAVING is written, so a missing playlist or filename goes
        // straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader with one wrapping the playlist being saved, which onDestroy
        // then leaves alone while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the `status` field, so callers write the failing status first; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    // Kept so that a load or save in progress can be interrupted
    // when the service is cancelled or stopped.
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set during expansion so the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread and read on the worker; nothing shown here clears
     * it again.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with all code in the process that
     * calls getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
