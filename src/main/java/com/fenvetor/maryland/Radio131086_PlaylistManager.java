/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share the getActionPrefix
 * prefix. onHandleIntent dispatches on the intent action: LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from string-array resources with a PlaylistExpander, and SAVE passes the
 * current playlist to savePlaylist. Each step records a PlaylistStatus both in a field and in a
 * private SharedPreferences file, so the static status queries can read progress from any
 * component. The loaded or expanded playlist is kept in a static field that outlives a service
 * instance, and CANCEL is handled in onStartCommand on the main thread, where it flags the running
 * loader or expander.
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
 * Loads, expands and saves playlists on a worker thread.
 */

public class Radio131086_PlaylistManager extends IntentService
{
    /**
     * Last status passed to setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread, and broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the request in progress, kept so onStartCommand and onDestroy can mark it
     * cancelled from the main thread; savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the running EXPAND request, kept so a CANCEL can reach it while expand is still
     * working.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, before any intent is handled; every result broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a CANCEL in onStartCommand and never cleared in this class, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it persists across service instances; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it, and setCurrentPlaylist lets other code set it.
     */
    private static Playlist currentPlaylist;

    public Radio131086_PlaylistManager()
    {
        super("Radio131086_PlaylistManager");
    }

    /**
     * The MAX_AGE extra is 0 here, which makes loadPlaylist skip the staleness check; an intent
     * without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
            final String filename)
    {
        final Intent intent = new Intent(context,
                Radio131086_PlaylistManager.class);
        intent.setAction(Radio131086_PlaylistManager.getActionPrefix() +
                "action.LOAD");
        intent.putExtra(
                "com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness or an exception, and only a built
     * playlist sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(
            final String filename, long maxAgeMillisecs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load runs, so the age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns without changing status, leaving LOADING; onHandleIntent then decides
                // between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return loadedPlaylist;
                }

                // With a max age of 86400000 and a timestamp 3600000 ms before now the age is
                // 3600000 and passes; a timestamp 1000 ms ahead of now gives -1000 and counts as
                // stale; a max age of 0 or below skips the check.
                final long ageInMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                        (ageInMillisecs < 0 ||
                                ageInMillisecs > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so this catch must stay first or a
                // missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none was ever stored; a stored
     * string that is not a constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx)
    {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(
                        "com.fenvetor.maryland.Radio131086.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            loadedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    /**
     * Prefix for action and broadcast names; the extra keys use their own separate literal prefix.
     */
    public static String getActionPrefix()
    {
        return "com.fenvetor.maryland.Radio131086.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without touching the loader; otherwise the playlist is wrapped in a new loader, saved, and
     * PLAYLIST_SAVED is broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the save starts so onDestroy leaves this loader alone instead of marking it
        // cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(Radio131086_PlaylistManager.getActionPrefix() +
                    "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                    filename);
            broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits synchronously so a getStatus call made right after
     * returns the new value; the commit blocks the worker thread, not the UI.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.fenvetor.maryland.Radio131086.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status before calling; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(Radio131086_PlaylistManager.getActionPrefix() +
                "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.fenvetor.maryland.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null)
        {
            intent.putExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * True only while an EXPAND request is running, since setStatus moves on once it ends.
     */
    static boolean isExpanding(final ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status once, so both comparisons see the same value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status once, so both comparisons see the same value.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctx)
    {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is skipped while SAVING, so destroying the service does not mark a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();
        Playlist playlist;
        String filename;

        if ((Radio131086_PlaylistManager.getActionPrefix() + "action.LOAD")
                .equals(action))
        {
            // Persisted before the extras are read, so status queries report loading at once.
            setStatus(PlaylistStatus.LOADING);

            // Try to load the playlist from the file.
            filename = intent.getStringExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // Missing extra defaults to 86400000 ms, that is 24 hours.
            long maxAgeMillisecs = intent.getLongExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename != null && !"".equals(filename))
            {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Did the user cancel loading/expanding?
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null)
                {
                    // We use a message/intent to notify the caller that the
                    // playlist was loaded.
                    final Intent intent2 = new Intent();
                    intent2.setAction(Radio131086_PlaylistManager
                            .getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver calling getCurrentPlaylist sees the new
                    // playlist.
                    currentPlaylist = playlist;
                    intent2.putExtra(
                            "com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                            filename);
                    intent2.putExtra(
                            "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcaster.sendBroadcast(intent2);
                }
            }
            else
            {
                // We use a message/intent to notify the caller that the
                // playlist could not be loaded.
                final Intent intent2 = new Intent();
                intent2.setAction(Radio131086_PlaylistManager
                        .getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING, STALE, or
                // still LOADING after a loader failure without an exception.
                intent2.putExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.STATUS",
                        status.name());
                intent2.putExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                        filename);
                broadcaster.sendBroadcast(intent2);
            }
        }
        else if ((Radio131086_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands the static current playlist, normally set by an earlier LOAD; with none the
            // request ends in ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist != null)
            {
                final Playlist originalPlaylist = playlist;
                final String playlistId = playlist.id;

                // Resource IDs of the arrays of file names, track titles,
                // track descriptions and track types.
                final int filesResId =
                        intent.getIntExtra(
                                "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                                0);
                final int titlesResId =
                        intent.getIntExtra(
                                "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                final int descriptionsResId =
                        intent.getIntExtra(
                                "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);
                // May be null; the empty-string test below lets null through and savePlaylist then
                // rejects it with ERROR_SAVING.
                filename = intent.getStringExtra(
                        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false));

                // Did the user cancel loading/expanding?
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                }
                else if (playlist != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field before expand runs so onStartCommand can cancel it
                        // midway.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null)
                        {
                            final String[] files =
                                    res.getStringArray(filesResId);
                            final String[] titles =
                                    res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // Copies the source metadata so the built playlist keeps its name,
                            // description, link and image URL.
                            expander.name = playlist.name;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }

                // Did the user cancel loading/expanding?
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    // A later saveAfterExpanding call overwrites EXPANDED with SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify AudioService with the playlist as it was before
                    // expanding.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    // We use a message/intent to notify the caller that the
                    // playlist was expanded.
                    if (playlist != null)
                    {
                        final Intent intent2 = new Intent();
                        intent2.setAction(Radio131086_PlaylistManager
                                .getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist with the expanded one before sending, so
                        // SAVE and receivers see the expanded version.
                        currentPlaylist = playlist;
                        intent2.putExtra(
                                "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(intent2);
                    }

                    // If requested, save the playlist after the caller has
                    // been notified.
                    if (saveAfterExpanding)
                    {
                        // Runs after the broadcast, so callers learn of the expansion before the
                        // save result arrives.
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
                else
                {
                    // We were unable to get the expanded playlist for some
                    // reason.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // There is no playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ((Radio131086_PlaylistManager.getActionPrefix() + "action.SAVE")
                .equals(action))
        {
            // Set early; savePlaylist may replace it with ERROR_SAVING for a null playlist or bad
            // filename.
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra(
                    "com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ((Radio131086_PlaylistManager.getActionPrefix() + "action.CANCEL")
                .equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while the worker is still busy with an earlier request; stopSelf then leads to
     * onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((Radio131086_PlaylistManager.getActionPrefix() + "action.CANCEL")
                    .equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Hands every intent, CANCEL included, to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
