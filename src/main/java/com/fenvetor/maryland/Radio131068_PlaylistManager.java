/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts whose actions start with
 * BROADCAST_PREFIX. Each step records its PlaylistStatus in a volatile field and in private shared
 * preferences, so the static helpers can read progress from any context without a service
 * instance. The loaded or expanded playlist is kept in a static field shared across service
 * instances, and expand and save act on whatever that field holds, so a load or setCurrentPlaylist
 * has to come first. Cancellation arrives through onStartCommand on the main thread, which sets
 * flags that the worker checks after its blocking calls.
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

public class Radio131068_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131068.PlaylistManager";
    public static final String BROADCAST_PREFIX =
            "com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast";
    // Extras use a prefix without the "Radio131068" part
    public static final String EXTRA_PREFIX = "com.fenvetor.maryland.PlaylistManager";
    /**
     * onHandleIntent dispatches on these four actions; CANCEL takes effect in onStartCommand,
     * before the intent is queued.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * A long in milliseconds; zero or a negative value turns the staleness check off, and an
     * absent extra means one day.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three hold array resource ids read by the expand step, one for each
     * parallel array of files, titles, descriptions and track types.
     */
    public static final String FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() in broadcasts, which receivers can turn back into the enum.
     */
    public static final String STATUS = EXTRA_PREFIX + ".extra.STATUS";
    /**
     * The shared-preferences file is named after ACTION_PREFIX, so changing that prefix makes
     * getStatus find nothing and return UNKNOWN.
     */
    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance for as long as the process lives, and
     * callers reach it through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save and on every expand, and kept in fields so cancellation from
     * the main thread can reach the job that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Radio131068_PlaylistManager() { super("Radio131068_PlaylistManager"); }

    /**
     * MAX_AGE_MILLISECS is 0 here, so loadPlaylist skips the age check and accepts any file it
     * reads without error, whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio131068_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the status last written by setStatus, as the stored enum name, or UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus ret = defaultStatus;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_STATUS))
                ret = PlaylistStatus.valueOf(prefs.getString(
                        PREFS_STATUS, defaultStatus.name()));
        }
        return ret;
    }

    /**
     * Adds a trailing dot to the prefix, for matching the action strings built from it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean ret = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean ret = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean ret = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome of onHandleIntent is sent through this manager, and IntentService runs
        // onCreate before it handles any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is not marked
        // cancelled; only a load in progress is.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored and send no broadcast.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file is read, so isLoadingOrExpanding is already
                // true while the read blocks.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio131068_PlaylistManager.FILENAME);
                // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours ago
                // gives diff 90,000,000, which exceeds it, so the status becomes STALE and no
                // playlist is returned.
                final long maxAge = intent.getLongExtra(Radio131068_PlaylistManager.MAX_AGE_MILLISECS,
                        /* 1 day */ 24L * 60L * 60L * 1000L);
                if((filename == null) || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This is checked after loadPlaylist returns because the load blocks; a
                    // cancellation outranks the result even when a playlist was built.
                    if(cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                Radio131068_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio131068_PlaylistManager.STATUS, status.name());
                        broadcastIntent.putExtra(Radio131068_PlaylistManager.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if(playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Radio131068_PlaylistManager.BROADCAST_PREFIX +
                                            ".PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist; the intent itself carries
                            // only the filename and id.
                            Radio131068_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio131068_PlaylistManager.FILENAME,
                                    filename);
                            broadcastIntent.putExtra(Radio131068_PlaylistManager.PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the current static playlist; without one, ERROR_EXPANDING
                // is broadcast with neither a filename nor an id.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = oldPlaylist.id;
                    int expandedFilesResId =
                            intent.getIntExtra(Radio131068_PlaylistManager.FILES_RES_ID, 0);
                    int expandedTitlesResId =
                            intent.getIntExtra(Radio131068_PlaylistManager.TITLES_RES_ID, 0);
                    int expandedDescriptionsResId =
                            intent.getIntExtra(Radio131068_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                    int expandedTrackTypesResId =
                            intent.getIntExtra(Radio131068_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(Radio131068_PlaylistManager.FILENAME);
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    Radio131068_PlaylistManager.SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if(oldPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // The expander goes into the field before expand() runs, so a CANCEL
                            // arriving during the expansion reaches it.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(expandedFilesResId);
                                String[] titles = resources.getStringArray(expandedTitlesResId);
                                String[] descriptions = resources.getStringArray(expandedDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(expandedTrackTypesResId);
                                // Copying position, repeat and shuffle modes and the timestamp
                                // lets the expanded playlist keep the old one's playback state.
                                expander.position = oldPlaylist.position;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.timestamp = oldPlaylist.timestamp;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander outranks any playlist that build() returned.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Radio131068_PlaylistManager.BROADCAST_PREFIX +
                                            ".PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio131068_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio131068_PlaylistManager.PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same intent; savePlaylist moves the status
                        // through SAVING to SAVED or ERROR_SAVING, so EXPANDED does not stay as
                        // the final stored status.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or an empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        Radio131068_PlaylistManager.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so a CANCEL reaches
     * the job in progress instead of waiting behind it; the CANCEL intent is still passed to super
     * and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first, because broadcastError reads it; commit() writes the preferences
     * synchronously, so getStatus sees the new value as soon as this returns. Mode 0 is
     * MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the load, so a slow read does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // A negative diff, meaning a timestamp in the future, also counts as stale.
                    // Example: maxAge 3,600,000 and a timestamp 7,200,000 ms old give diff
                    // 7,200,000, so the status is STALE.
                    if(maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that does the writing; storing it in the loader field
     * lets onDestroy see it, and it skips cancelling it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Radio131068_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio131068_PlaylistManager.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers set the error status first; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio131068_PlaylistManager.BROADCAST_PREFIX + ".ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio131068_PlaylistManager.STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(Radio131068_PlaylistManager.FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(Radio131068_PlaylistManager.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
