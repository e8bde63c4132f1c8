/*
 * Runs playlist load, expand and save requests one at a time on the worker thread that
 * IntentService provides, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through writeStatus, which keeps it in a volatile field for the error broadcasts
 * and in SharedPreferences so that the static isLoading-style queries can read it from any
 * context. The loaded or expanded playlist is held in a static field shared with callers through
 * getCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread. It flags
 * the running loader or expander so that onHandleIntent suppresses its success broadcast.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131065_PlaylistManager extends IntentService {
    /**
     * Action names all begin with the string returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131065.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131065.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131065.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131065.PlaylistManager.action.CANCEL";

    /**
     * Broadcast names also begin with the getActionPrefix string, so a receiver can match every
     * outcome of this service by that prefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without the class number, so they do not match
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private SharedPreferences file that holds the last written status under the key
     * "STATUS".
     */
    private static final String DATA = "com.fenvetor.maryland.Radio131065.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000. This is the staleness limit a LOAD intent gets when it carries no
     * max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy and broadcastError, hence volatile. It
     * mirrors the persisted value that readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and on each save, so cancel and onDestroy act on whichever of the two
     * ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is visible to other components. A load
     * or a successful expansion replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared start of every action and broadcast name defined here, for callers that filter on it.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131065.PlaylistManager.";
    }

    public Radio131065_PlaylistManager() {
        super("Radio131065_PlaylistManager");
    }

    // METHODS

    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a service instance.
        // An expansion also counts as loading here.
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during writes to storage and during expansions, which may end in a save when the
     * save-after-expanding extra is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // INTENTS

    static Intent createLoadIntent(Context context, String resName) {
        // The intent is explicit, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, resName);
        // A max age of 0 switches off the staleness check in loadPlaylist. Without this extra the
        // default is one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // LIFECYCLE

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside the app's process, so receivers must register with the same
        // LocalBroadcastManager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left alone so that the file is written to the end. Pending or running
     * loads and expansions are marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop any current loading unless saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop any current expansion
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn. Status is written before each
     * broadcast because broadcastError and the not-loaded broadcast report the status field.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            writeStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with the one-day default, a file whose timestamp is two days old gives an
            // age of 172800000, which is above 86400000, so loadPlaylist marks it STALE.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

            // Validate arguments
            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Returns null when the file is missing, stale, failing or cancelled. loadPlaylist has
            // already written the matching status, except for a cancelled or failed loader, where
            // the status stays LOADING.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // Do service overlap check
            boolean doBroadcast = true;
            // A CANCEL that arrived while loading, or one that cancelled an expander in this
            // instance, turns the outcome into CANCELLED_LOADING even when a playlist was
            // produced. In that case currentPlaylist is not replaced.
            if (cancelled ||
                    ((this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                doBroadcast = false;
            }

            if (doBroadcast) {
                if (playlist != null) {
                    // Broadcast success if and only if playlist != null
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set up for other methods asking for current playlist
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Force error broadcast if !cancelled && playlist == null
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why there is no playlist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from the current one plus four string-array
            // resources whose ids come from the intent.
            writeStatus(PlaylistStatus.EXPANDING);

            // The source is read once, so the rest of this branch works on the same playlist even
            // if setCurrentPlaylist is called meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            String sourcePlaylistId = null;
            Playlist expandedPlaylist = null;

            // Check for valid current playlist
            if (sourcePlaylist != null) {
                sourcePlaylistId = sourcePlaylist.id;

                // Cancel if asked to do so
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    // Load array info
                    if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                // Get arrays
                                int arrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                String[] fileNames = res.getStringArray(arrayId);
                                arrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                String[] titles = res.getStringArray(arrayId);
                                arrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                String[] descriptions = res.getStringArray(arrayId);
                                arrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                String[] trackTypes = res.getStringArray(arrayId);

                                // Copy current playlist properties to the new one
                                this.playlistExpander.path = sourcePlaylist.folder;
                                this.playlistExpander.searchPath = sourcePlaylist.searchPath;
                                this.playlistExpander.fileType = sourcePlaylist.fileType;
                                this.playlistExpander.defaultTitle = sourcePlaylist.defaultTitle;

                                // Perform the expansion
                                expandedPlaylist = this.playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Do service overlap check
                boolean doBroadcast = true;
                // Only the expander's own cancelled state decides here. The cancelled flag was
                // already checked before expanding.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    doBroadcast = false;
                }

                if (doBroadcast) {
                    if (expandedPlaylist != null) {
                        // AudioService is told about the source playlist before currentPlaylist
                        // switches to the expanded one.
                        writeStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Broadcast success if and only if playlist loaded properly
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set up for other methods asking for current playlist
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Check for save after expand; if necessary, save the playlist
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename (null) passes the empty-string test, so savePlaylist
                        // is reached and reports ERROR_SAVING. An empty filename skips the save.
                        boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at this moment. savePlaylist reports a null
            // playlist or an empty name as ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * The loader is stored in the field before loading, so a CANCEL or onDestroy on the main
     * thread can mark it cancelled while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age measures the file against when the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Cancel if asked to do so
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                long age = now - playlistLoader.timestamp;
                // Example: with a maxAge of 86400000, a timestamp 90000000 ms old is stale. A
                // timestamp in the future gives a negative age and is also stale. A maxAge of 0 or
                // less skips this check.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.createPlaylist(this);

                // Set status to FRESH
                writeStatus(PlaylistStatus.FRESH);

                // Notify the audio service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass.
                // This keeps a missing file as NOT_FOUND rather than ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }

        return playlist;
    }

    /**
     * Results are reported by broadcast only, and each error path writes ERROR_SAVING first so the
     * broadcast carries it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Write the playlist
            writeStatus(PlaylistStatus.SAVING);
            // Overwriting playlistLoader means a later CANCEL marks this saving loader, while
            // onDestroy leaves it running because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    // Set status to SAVED
                    writeStatus(PlaylistStatus.SAVED);

                    // Broadcast saved playlist info
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field update comes first so that broadcasts in this instance see the new value at once.
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(DATA, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string always comes from a
     * PlaylistStatus name written by writeStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(DATA, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers write the failing status first, since the STATUS extra is taken from the field. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
     * cancel takes effect during a long load or expansion. The intent is still passed to super and
     * queued, and it then reaches the empty CANCEL branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf ends the service after the current work, and onDestroy then cancels any
            // loader or expander still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
