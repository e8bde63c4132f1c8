/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. A load reads a file with
 * Playlist.PlaylistLoader and rejects it as stale when its timestamp falls outside the requested
 * age. The result goes into a static field that outlives service instances. Expand rebuilds that
 * stored playlist from four string-array resources and can then save it, while save writes
 * whatever the static field holds. Each step stores its PlaylistStatus in private shared
 * preferences, so static helpers can query progress. Cancel is handled on the main thread in
 * onStartCommand, where it sets a flag and cancels the current loader or expander.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131088_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on only in onStartCommand, and
     * its queued copy does nothing.
     */
    static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131088.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131088.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131088.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131088.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT; ERROR and
     * NOT_LOADED also carry the current status name under EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131088.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131088.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131088.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131088.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; a load intent without
     * this extra gets ONE_DAY_AGO_MS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";

    static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131088.PlaylistManager.";
    /**
     * setStatus writes the enum name under this key, and readStatus turns it back into a
     * PlaylistStatus with valueOf.
     */
    static final String STATUS_KEY = "STATUS";
    private static final String MY_SHARED_PREFERENCES = "com.fenvetor.maryland.Radio131088.PlaylistManager";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms.
     */
    private static final long ONE_DAY_AGO_MS = 86400000L; // 1
                                                          // day
    private static final PlaylistStatus INITIAL_STATUS = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = INITIAL_STATUS;
    /**
     * Set by CANCEL and never cleared in this class, so any later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so it survives between service instances; a load stores it, an expand replaces it,
     * and save and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist = null;

    public Radio131088_PlaylistManager() {
        super("Radio131088_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131088_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or has failed, when the file is stale or missing,
     * or on an IOException. The cancelled and failed paths leave the status at LOADING for
     * onHandleIntent to sort out.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMilliSeconds) {

        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return p;
        }
        PlaylistStatus loadStatus;

        try {
            // Taken before the load, so the age is measured from when the request started and not
            // from when reading finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return p;
            }
            // See if the playlist is older than the allowed age or not.
            long ageMilliSeconds = now - loader.timestamp;
            if (maxAgeMilliSeconds > 0) {
                if (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds) {
                    loadStatus = PlaylistStatus.STALE;
                    setStatus(loadStatus);

                    return p;
                }
            }
            // Reached only when the file is fresh or the check is off; AudioService hears of the
            // playlist before onHandleIntent broadcasts it.
            p = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            loadStatus = PlaylistStatus.NOT_FOUND;
            setStatus(loadStatus);
        } catch (IOException e) {
            e.printStackTrace();
            loadStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(loadStatus);
        }

        return p;
    }

    /**
     * Gives UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = INITIAL_STATUS;

        SharedPreferences sp = wrapper.getSharedPreferences(MY_SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, INITIAL_STATUS.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null or empty name or playlist, or an IOException during the write, falls through to
     * ERROR_SAVING and an error broadcast; success broadcasts SAVED and returns early.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
        if (playlistToSave != null && filenameToSaveTo != null && !"".equals(filenameToSaveTo)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field; because the status is already SAVING, onDestroy will not
            // cancel this loader mid-write.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filenameToSaveTo);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                
                // Sets the category of the Intent
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extras to the Intent
                localIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);

                // Broadcasts the Intent to receivers in this application.
                broadcaster.sendBroadcast(localIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSaveTo, null);
    }

    /**
     * Adds the filename and playlist id only when they are non-null, and takes the status from the
     * field rather than from a parameter.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        
        // Sets the category of the Intent
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this application.
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The three status queries read the stored preference rather than the instance field, so any
     * component with a context can call them.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(MY_SHARED_PREFERENCES, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running save is left to finish, but a pending or running load is marked cancelled and
        // a pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // passes 0.
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_AGO_MS);
                Playlist playlistToLoad = null;
                if (filename != null && !"".equals(filename)) {
                    playlistToLoad = loadPlaylist(filename, maxAgeMilliSeconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading finishes, so a playlist loaded while a cancel arrived is
                // thrown away and reported as CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlistToLoad != null) {
                    // Fired to broadcast the loaded playlist
                    if (playlistToLoad != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        
                        // Sets the category of the Intent
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast goes out, so receivers that call
                        // getLoadedPlaylist see the new playlist.
                        loadedPlaylist = playlistToLoad;

                        // Add extras to the Intent
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToLoad.id);

                        // Broadcasts the Intent to receivers in this
                        // application.
                        broadcaster.sendBroadcast(localIntent);
                    }
                    return;
                }
                // Reached when loading gave null without a cancel: stale, missing, read error or
                // loader failure, told apart by the status name in EXTRA_STATUS.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                
                // Sets the category of the Intent
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add extras to the Intent
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);

                // Broadcasts the Intent to receivers in this application.
                broadcaster.sendBroadcast(localIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local keeps the pre-expansion playlist even after the static field is
                // replaced below, so AudioService.onPlaylistExpanded receives the original.
                Playlist loadedPlaylist = Radio131088_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist.id;

                Playlist expandedPlaylist = null;
                // resource id of the string array of filenames
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // resource id of the string array of titles
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // resource id of the string array of descriptions
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                // resource id of the string array of track types
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, because "".equals(null) is false, so the flag
                // is still read; savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and name of the loaded playlist, copies its
                        // author, description and image URL, and builds from the four resource
                        // arrays.
                        builder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] track_types = resources.getStringArray(trackTypesResId);
                            builder.author = loadedPlaylist.author;
                            builder.description = loadedPlaylist.description;
                            builder.description = loadedPlaylist.description;
                            builder.imageUrl = loadedPlaylist.imageUrl;
                            expandedPlaylist = builder.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // Catches a cancel from onStartCommand or onDestroy that arrived while expansion
                // was running.
                if ((builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    // Fired to broadcast the expanded playlist
                    if (expandedPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        
                        // Sets the category of the Intent
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced only after AudioService has been told and before the broadcast,
                        // so receivers read the expanded version.
                        Radio131088_PlaylistManager.loadedPlaylist = expandedPlaylist;

                        // Add extras to the Intent
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // Broadcasts the Intent to receivers in this
                        // application.
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs only after a successful expansion; the status then moves from EXPANDED to
                // SAVING and ends at SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this point, loaded or expanded; if
                // nothing has been loaded, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Dealt with in onStartCommand()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy; every intent, cancel included, is still passed to super for queuing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
    return super.onStartCommand(intent, flags, startId);
    }

}
