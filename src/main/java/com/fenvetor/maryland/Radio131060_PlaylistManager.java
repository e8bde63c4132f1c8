/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, with each
 * request an Intent whose action picks one branch of onHandleIntent. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so other
 * components can query it through the static helpers, and each step reports its outcome as a local
 * broadcast. The static currentPlaylist holds the last loaded or expanded playlist, and EXPAND and
 * SAVE read it, so they find a playlist only after a LOAD or setCurrentPlaylist has set one.
 * CANCEL is acted on in onStartCommand on the main thread by flagging the loader and expander that
 * the worker thread checks.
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

public class Radio131060_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it
     * through setStatus on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so any later LOAD or EXPAND handled
     * by the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio131060_PlaylistManager() {
        super("Radio131060_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip its staleness test, so a LOAD built here accepts a
     * saved file of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131060.PlaylistManager.action.LOAD", null, context, Radio131060_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The loader is kept in a field so that onStartCommand and onDestroy can flag it while it
     * runs. The method returns null on cancel, failure, staleness, a missing file or an I/O error,
     * and only a fresh load sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age counts from when loading began. For
                // example, with a max age of 86400000 and a timestamp 90000000 behind now, the age
                // exceeds the limit and the status becomes STALE. A timestamp later than now gives
                // a negative age, which is also treated as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without a new status, so the status
                // stays LOADING for onHandleIntent to report.
                if (loader.isCancelled() || loader.hasFailed()) return result;
                long age = now - loader.timestamp;
                // A non-positive maxAgeMillis disables the staleness check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e2) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The returned string is the prefix of this class's action names.
     */
    public static String getPrefsKeyPrefix() {
        return "com.fenvetor.maryland.Radio131060.PlaylistManager.";
    }

    /**
     * Reads the persisted value, so it works without a running service and gives UNKNOWN when no
     * status was ever written. A stored string that is not a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.maryland.Radio131060.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the stored status is updated before the broadcast that
     * usually follows a call here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.maryland.Radio131060.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status field goes in as STATUS so receivers can tell which step failed. The
     * filename and id extras are added only when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without any write.
     * Otherwise the loader field is replaced by one wrapping the playlist, and the status is set
     * to SAVING, which keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);

            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * These helpers go through getStatus, so they report the last persisted status even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in onHandleIntent and its
        // helpers goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader working for a save is left alone, so the file write is not cut short. Any other
        // loader or expander that is still running or pending is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled immediately instead of waiting in the queue.
        if (intent != null) {
            // The worker thread checks these flags, which lets the request it is running stop. The
            // intent still goes to super.onStartCommand, where the CANCEL branch of onHandleIntent
            // does nothing.
            if ("com.fenvetor.maryland.Radio131060.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.fenvetor.maryland.Radio131060.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the max age defaults to 86400000. buildLoadIntent always
            // supplies 0.
            long maxAgeMillis = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist;
            // A missing or empty filename is reported before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }
            // The expander field may still hold the expander of an earlier EXPAND in this
            // instance, and its cancelled state counts here too.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist, which later EXPAND and SAVE
                    // requests read.
                    currentPlaylist = playlist;
                    i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                // The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND,
                // ERROR_LOADING or LOADING, so receivers can tell why nothing was loaded.
                Intent i = new Intent();
                i.setAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
            }
        } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;

            // A missing id extra defaults to 0, which is never a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int filesResourceId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResourceId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResourceId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // A null filename passes this test because "".equals(null) is false. savePlaylist
            // later rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A pending cancel is reported and nothing else runs.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expand runs so that a CANCEL can reach it. The
                    // metadata copies keep the expanded playlist's description, image, author and
                    // genre the same as the source.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Cancellation is checked before the result, so a cancelled expander never replaces
            // currentPlaylist even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing currentPlaylist here means a later SAVE writes the expanded
                    // playlist.
                    currentPlaylist = expandedPlaylist;
                    i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.action.CANCEL".equals(action)) {
            // CANCEL is already handled in onStartCommand.
        }
    }
}
