/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, chosen by the intent's action, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus in SharedPreferences through setStatus, so other components can query
 * it with getStatus, isLoading, isSaving or isExpanding without binding. A successful load or
 * expand stores its result in the static currentPlaylist, which expand and save then read, so
 * those actions need a prior load or setCurrentPlaylist. A cancel intent is handled at once on the
 * main thread in onStartCommand, and the worker checks the flags it sets after loading or before
 * expanding.
 */
package com.fenvetor.maryland;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131073_PlaylistManager extends IntentService {
    public static final String ACTION_COMMAND_PREFIX = "com.fenvetor.maryland.Radio131073.PlaylistManager.action";
    public static final String ACTION_LOAD = ACTION_COMMAND_PREFIX + ".LOAD";
    public static final String ACTION_EXPAND = ACTION_COMMAND_PREFIX + ".EXPAND";
    public static final String ACTION_SAVE = ACTION_COMMAND_PREFIX + ".SAVE";
    public static final String ACTION_CANCEL = ACTION_COMMAND_PREFIX + ".CANCEL";

    /**
     * Broadcast actions are sent only through LocalBroadcastManager, so only receivers registered
     * in this app process get them.
     */
    static final String BROADCAST_PREFIX = "com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * Key under the PREFS_NAME preferences file that holds the name of the last PlaylistStatus
     * constant set.
     */
    public static final String PREF_KEY_STATUS = "STATUS";
    public static final String PREFS_NAME = "com.fenvetor.maryland.Radio131073.PlaylistManager";

    public static final String EXTRA_TITLES_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_AGE_MSECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * AlarmManager.INTERVAL_DAY is 86,400,000 ms, so by default a stored playlist older than one
     * day counts as stale.
     */
    public static final long DEFAULT_MAX_AGE_MSECS = AlarmManager.INTERVAL_DAY;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance, which
     * IntentService destroys once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; playlistStore is reused for both loading
     * and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status, used for broadcast extras; the persisted copy is what the
     * static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, and it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts, so the manager must exist before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Passes a max age of 0, so a load started this way accepts a stored file of any age, unlike
     * an intent that omits the extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131073_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio131073_PlaylistManager() {
        super("Radio131073_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the prefix shared by the names used by the playlist manager.
     */
    public static String getIntentPrefix() {
        return "com.fenvetor.maryland.Radio131073.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist manager is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the playlist manager is loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
        // save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the playlist manager is saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when the service is shutting down
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not cut off; a pending or running
        // load is cancelled by setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
                && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, filename, playlistId;
        Playlist playlist = null;
        Intent statusIntent;
        int playlistTitlesResId, playlistDescriptionsResId, playlistFilesResId, playlistTrackTypesResId;
        boolean saveAfterExpanding;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation so an error broadcast for a missing filename
                // still reports a status.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MSECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading because a cancel intent may arrive while
                // the load runs; a cancelled expander left from an earlier expand also counts
                // here.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    /*
                     **  Broadcast the playlist to any listeners
                     */
                    if (playlist != null) {
                        statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes one reference to the static field so later steps all use the same
                // playlist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Missing resource IDs default to 0, which is never a valid resource ID, so
                // getStringArray then throws Resources.NotFoundException.
                playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is excluded, so a null filename with the flag set still
                // leads to savePlaylist, which then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before expanding so a cancel received while this intent waited in the
                // queue skips the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        /*
                         **  Expand the playlist using the specified resources
                         */
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.version = sourcePlaylist.version;
                            playlist = playlistExpander.expand(resources.getStringArray(playlistFilesResId),
                                resources.getStringArray(playlistTitlesResId),
                                resources.getStringArray(playlistDescriptionsResId),
                                resources.getStringArray(playlistTrackTypesResId)).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;

                /*
                 **  If cancelled then set last status before finishing otherwise broadcast status
                 */
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // Cancellation takes precedence over a non-null result, so a playlist expanded
                    // just as cancel arrived is neither published nor saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    /*
                     **  Broadcast the playlist to any listeners
                     */
                    if (playlist != null) {
                        statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with a load, the expanded playlist replaces the shared one before
                        // listeners hear of it.
                        currentPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    /*
                     **  If 'saveAfterExpanding' flag is set then store the Playlist
                     */
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared now; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 **  Cancel is handled by onStartCommand
                 */
            }
        }
    }

    /*
     **  Called when the service is starting
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only reach it
            // after the very work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping runs onDestroy, where IntentService quits the worker's looper, so
                // queued intents that have not started are not handled.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it if it is
        // ever reached.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Set the {@link PlaylistStatus}.
     * <p/>
     * Stores the {@link PlaylistStatus} and saves it in preferences.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so getStatus in another component sees the new value
        // before any broadcast that follows.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the status first; every call in this class
        // does.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Load the playlist.
     *
     * @param filename        Name of the file to load.
     * @param maxAgeMillisecs Maximum age of the stored file (stale if older). 0 or less means no limit
     * @return The loaded {@link Playlist}, or null if it was not loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        long createTime, ageMillisecs;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The reference time is taken before the load, so a slow load does not push a file
                // past its age limit.
                createTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                    ageMillisecs = createTime - playlistStore.timestamp;
                    // Negative ages, from a timestamp later than now, are also stale. With the
                    // one-day default, a file saved 90,000,000 ms ago gives an age above
                    // 86,400,000, so the result is STALE and null.
                    if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return playlist;    // playlist is null
                    }
                    // The playlist is built only after the age check passes, so a stale file never
                    // replaces currentPlaylist.
                    playlist = playlistStore.createPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Store an expanded Playlist.
     *
     * @param playlist Playlist to store.
     * @param filename Filename to store it in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once with ERROR_SAVING and an error broadcast,
        // and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStore with a save loader while status is SAVING makes onDestroy leave
        // this save alone.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, filename);
            // SAVED overwrites EXPANDED when this runs after an expand, so the stored status
            // reflects the last step.
            setStatus(PlaylistStatus.SAVED);
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(statusIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
