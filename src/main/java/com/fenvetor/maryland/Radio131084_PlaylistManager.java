/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step also records its status in a private SharedPreferences file,
 * so other components can query it through the static helpers. LOAD reads a saved playlist and
 * publishes it as the static current playlist. EXPAND builds a larger playlist from that current
 * playlist plus string-array resources named in the intent, and can then save it, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, which
 * flags the running loader or expander that onHandleIntent checks afterwards.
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

public class Radio131084_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives each service instance; LOAD, EXPAND and setCurrentPlaylist write it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later LOAD or EXPAND work in
     * this instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept as fields so onStartCommand and onDestroy can flag the work in progress from the main
     * thread; a save replaces the load loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio131084_PlaylistManager() {
        super("Radio131084_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved copy of any age, whereas an intent without
     * this extra gets the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio131084_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the copy is
     * fresh; otherwise it returns null and leaves the reason in status. A cancelled or failed load
     * leaves the caller's LOADING status unchanged. Example: with maxCacheTime 86400000 and a copy
     * saved 172800000 ms before start, age exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxCacheTime) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The start time is taken before load, so age is measured from the request
                    // rather than from the end of a slow read.
                    long age = start - loader.timestamp;
                    // A saved copy dated in the future or older than maxCacheTime is stale
                    if (maxCacheTime <= 0 || age <= maxCacheTime && age >= 0) 
                    {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent
                        // publishes it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads from SharedPreferences rather than the instance field, so callers get the last status
     * even when no service instance is running. valueOf throws if the stored text is not a
     * PlaylistStatus name, but setStatus stores only names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper
                .getSharedPreferences("com.fenvetor.maryland.Radio131084.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            String value = settings.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131084.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and falls through to
     * ERROR_SAVING with an error broadcast. The loader is rebuilt around the playlist to be
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                    // PLAYLIST_SAVED is sent only after save returns without throwing, so success
                    // is set just before it.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }            
        }
        // Both the rejected-input path and the IOException path end here.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, not apply, so the write finishes before this method returns and a readStatus
     * call made after a broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.fenvetor.maryland.Radio131084.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name goes into the broadcast so receivers can tell which step failed or
     * was cancelled; the filename and id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too, since an
        // expansion may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled on destroy, so a write in progress is
        // not flagged; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && 
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so readers see it for the whole read.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                final long maxCacheTime = intent.getLongExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxCacheTime);
                    // Cancellation is checked after loadPlaylist returns because a CANCEL on the
                    // main thread may have flagged the loader during the read. An expander left
                    // over from an earlier EXPAND in this instance can also count here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {                                            
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    "com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra(
                                    "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without cancellation means status already holds the
                        // reason, such as STALE, NOT_FOUND or ERROR_LOADING, and that reason is
                        // sent along.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) { 
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the playlist being expanded.
                final Playlist currentPlaylist2 = currentPlaylist;
                if (currentPlaylist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist2.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when the extra is missing.
                final int filesResource = intent.getIntExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResource = intent.getIntExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResource = intent.getIntExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResource = intent.getIntExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                // The flag needs a non-empty filename, but a null filename still passes this test
                // and is then turned away by savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist2.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes its id and name from the current playlist, and the
                        // lines below copy over the remaining metadata.
                        expander = new Playlist.PlaylistExpander(currentPlaylist2.id, currentPlaylist2.name);
                        if (expander != null) {
                            final String[] archiveFiles = 
                                resources.getStringArray(filesResource);
                            final String[] archiveTitles = 
                                resources.getStringArray(titlesResource);
                            final String[] archiveDescriptions = 
                                resources.getStringArray(descriptionsResource);
                            final String[] trackTypes = 
                                resources.getStringArray(trackTypesResource);
                            expander.description = currentPlaylist2.description;
                            expander.author = currentPlaylist2.author;
                            expander.category = currentPlaylist2.category;
                            expander.language = currentPlaylist2.language;

                            // The four arrays are passed in together, so each index lines up file,
                            // title, description and track type.
                            expandedPlaylist = expander.expand(archiveFiles,
                                    archiveTitles, archiveDescriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the result because a CANCEL can land while expand
                // is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService receives the playlist from before the expansion, since
                    // currentPlaylist is swapped only below.
                    AudioService.onPlaylistExpanded(currentPlaylist2);
                    
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes the static current playlist; the intent supplies only the target
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread at once, while
            // the worker thread may be busy with earlier intents. It flags the loader and expander
            // and then asks the service to stop.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            } 
        }
        // Every intent, CANCEL included, is still handed to super, which queues it for
        // onHandleIntent; that method does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
