/*
 * Runs playlist work (loading from a file, expanding from string-array resources, and saving) on
 * the IntentService worker thread, one queued intent at a time. Results go out as local
 * broadcasts. Each status change is also committed to shared preferences, so the static polling
 * methods can read progress without a service instance. The static currentPlaylist links the
 * actions: a successful load or expand replaces it, and later EXPAND and SAVE intents work from
 * it, so one of those or setCurrentPlaylist must come first. CANCEL is handled on the main thread
 * in onStartCommand, so it can flag work already in progress.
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

/**
 * Background service class, runs in a separate worker thread, will start and stop
 * itself as necessary.
 */
public class Radio131096_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name begins with the string returned by getActionPrefix.
     */
    static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131096.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131096.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131096.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131096.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each holds the resource id of a string array read during expansion; if one is missing, the
     * id defaults to 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the single "STATUS" key written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131096.PlaylistManager";

    /**
     * 86400000 ms is 24 hours. It applies only when a LOAD intent has no max-age extra;
     * createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist representing the current, global state of the most recently loaded/saved/expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker may be using them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Set only by onStartCommand on CANCEL; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to super labels the worker thread.
     */
    public Radio131096_PlaylistManager() {
        super("Radio131096_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent to this service. A max age of 0 makes
        // loadPlaylist accept the file whatever its age.
        Intent intent = new Intent(Radio131096_PlaylistManager.ACTION_LOAD, null, context, Radio131096_PlaylistManager.class);
        intent.putExtra(Radio131096_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio131096_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check. Status becomes STALE,
     * NOT_FOUND or ERROR_LOADING otherwise. If the loader ends cancelled or failed without
     * throwing, status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load, so age is measured from the start of the request.
                final long currentTimeMilliseconds = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long ageMilliseconds = currentTimeMilliseconds - storage.timestamp;
                    // Example: maxAge 86400000, timestamp 1000, now 90000000 gives age 89999000,
                    // which is over the limit, so the result is STALE. A negative age (timestamp
                    // in the future) is also rejected unless maxAge <= 0.
                    if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
                        result = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without a running service.
     * It returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name. The key must match the one in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String PREFS_STATUS = "STATUS";

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null && appPrefs.contains(PREFS_STATUS)) {
            String status = appPrefs.getString(PREFS_STATUS, result.name());
            result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    /**
     * The EXTRA_ names do not start with this prefix; they lack the Radio131096 segment.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131096.PlaylistManager.";
    }

    /**
     * Lets other components install the playlist that later EXPAND and SAVE intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success, it broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus callers on other threads see
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        final String PREFS_STATUS = "STATUS";

        this.status = status;
        SharedPreferences appPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor ed = appPrefs.edit();
            if (ed != null) {
                ed.putString(PREFS_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reports whatever is in the status field, so callers set the failure status first. The
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* Polling methods for checking the current status and loading/saving/expanding state */

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, since every branch may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only while it is pending or running. A running expander
        // is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) { // do NOT interrupt a save in progress (if any)
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String playlistId;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default, while createLoadIntent's
                // explicit 0 disables the age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after loading, so a cancel that arrives mid-load reports
                // CANCELLED_LOADING instead of a loaded or not-loaded result.
                if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful, uncancelled load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
                    // failed quietly, which lets receivers tell the cases apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesId;
                int titlesId;
                int descriptionsId;
                int trackTypesId;

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                Resources resources;
                Playlist playlist;
                // snapshot of the playlist to expand
                final Playlist sourcePlaylist = currentPlaylist;

                // The local snapshot keeps one playlist for the whole expansion, even if
                // setCurrentPlaylist changes the static field meanwhile.
                if (sourcePlaylist != null) {
                    playlist = null;
                    playlistId = sourcePlaylist.id;
                    boolean savePlaylist = false;

                    // getStringArray is called on all four ids, and resource id 0 makes it throw
                    // Resources.NotFoundException, so all four extras are needed.
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag; savePlaylist then reports
                    // ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resource work, so a cancel that arrived earlier stops
                    // expansion early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && ((resources = getResources()) != null)) {
                        // The expander carries over the source's id, name and metadata, so the
                        // expanded playlist keeps the same id used in broadcasts.
                        builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (builder != null) {
                            files = resources.getStringArray(filesId);
                            titles = resources.getStringArray(titlesId);
                            descriptions = resources.getStringArray(descriptionsId);
                            trackTypes = resources.getStringArray(trackTypesId);
                            builder.author = sourcePlaylist.author;
                            builder.imageUrl = sourcePlaylist.imageUrl;
                            builder.description = sourcePlaylist.description;
                            builder.genre = sourcePlaylist.genre;

                            playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // builder is null here only when getResources returned null, which then
                    // reaches ERROR_EXPANDING through the null playlist.
                    if (builder == null || !builder.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, notified before
                            // currentPlaylist is swapped for the expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Chaining a save moves status from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, each with its own broadcast.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before queueing, so a
        // CANCEL can reach the loader and expander while the worker is busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            // Asks the service to stop, which leads to onDestroy and its own cancellation pass.
            stopSelf();
        }

        // The super call still queues the intent; for CANCEL, that copy does nothing when handled.
        return super.onStartCommand(intent, flags, startId);
    }
}
