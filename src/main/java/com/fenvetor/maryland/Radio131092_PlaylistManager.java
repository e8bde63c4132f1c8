/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, and keeps
 * the resulting playlist in a static field that other classes reach through getCurrentPlaylist and
 * setCurrentPlaylist. Each step writes its PlaylistStatus name to shared preferences, so other
 * components can poll progress through readStatus and the is... helpers without a service
 * instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or a generic
 * error carrying the status. EXPAND works on whatever playlist the last LOAD or setCurrentPlaylist
 * left, so one of those must come first. CANCEL is acted on in onStartCommand on the main thread,
 * flagging the loader and expander while the worker may still be using them.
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
 * Background service that loads, expands and saves playlists.
 *
 */
public class Radio131092_PlaylistManager extends IntentService {

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Current playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist loader
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Playlist loader/expander cancelled?
     */
    private volatile boolean cancelled;


    /**
     * ctor
     */
    public Radio131092_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio131092_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in onHandleIntent and savePlaylist goes through this instance, so it has
        // to exist before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a busy loader, unless we're saving the playlist
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist also stores its writer in the loader field, so skipping this step while
            // status is SAVING lets a save finish.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expansion?
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            // Unlike the loader, the expander is cancelled whatever the status is.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs before the intent is queued, so the request the worker is handling right
            // now can see the flags set here.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing in the class clears this flag, so any later LOAD or EXPAND handled by
                // this same instance also ends as cancelled.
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

        // The super call still queues CANCEL, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made right after this returns already
        // sees the new value; the volatile field keeps the same value for use in broadcasts.
        SharedPreferences sp = getSharedPreferences("com.fenvetor.maryland.Radio131092.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent sends 0, which turns off the age check in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default is 1 day
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, so a playlist that was already read is
                    // dropped if a cancel arrived during the read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that the playlist was loaded
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                            bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(bi);
                        }
                    }
                    else {
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status holds the reason set during the load: STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the loader reported failure.
                        bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", this.status.name());
                        bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);

                        broadcaster.sendBroadcast(bi);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot, so the expansion keeps working on this playlist even if
                // setCurrentPlaylist swaps the static field meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                Playlist newPlaylist = null;
                String playlistFilename = null;
                String contentsPlaylistId = null;
                if (oldPlaylist != null) {
                    contentsPlaylistId = oldPlaylist.id;
                    // Each of the four array resource ids defaults to 0 when its extra is missing,
                    // and all four are passed to getStringArray below.
                    final int filesArrayResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsArrayResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesArrayResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false, so it
                    // reaches savePlaylist, which rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is made for each request and kept in the field so
                            // that CANCEL and onDestroy can reach it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = res.getStringArray(filesArrayResId);
                                final String[] titlesArray = res.getStringArray(titlesArrayResId);
                                final String[] descArray = res.getStringArray(descsArrayResId);
                                final String[] typeArray = res.getStringArray(typesArrayResId);
                                // The expander starts from the current playlist's four lists;
                                // expand gets the resource arrays, and build produces the new
                                // playlist.
                                expander.files = oldPlaylist.files;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.titles = oldPlaylist.titles;
                                expander.trackTypes = oldPlaylist.trackTypes;
                                final Playlist expandedPlaylist = expander.expand(filesArray, titlesArray, descArray, typeArray).build();
                                newPlaylist = expandedPlaylist;
                            }
                        }
                    }

                    // Handle a request to cancel - if this worked, it should send out a broadcast
                    // saying that's it's cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, contentsPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before the static field is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // Broadcast that the playlist was expanded
                        if (newPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as in LOAD, so receivers read the
                            // expanded playlist.
                            currentPlaylist = newPlaylist;

                            bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            broadcaster.sendBroadcast(bi);
                        }

                        if (saveAfterExpanding) {
                            // The save runs only after the expanded broadcast, and it moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, contentsPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing - there is no broadcast (cancellation is silent)
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Each load replaces the shared loader field, which is the field that CANCEL, onDestroy
        // and the cancel check in onHandleIntent look at.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.load(this /*context*/, filename);

                // Bail immediately if the loader was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // In this case no new status is set, so it stays LOADING unless a cancel
                    // changes it.
                    return playlist;
                }

                final long ageMillis = now - loader.timestamp;

                // We have the last modified date - do age check
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Load was successful
                playlist = loader.createPlaylist(this /*context*/);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before onHandleIntent stores it as
                // current.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The 0 max age means a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent in = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio131092_PlaylistManager.class);
        in.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        in.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return in;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.fenvetor.maryland.Radio131092.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the stored preference, not the instance field, so any
     * ContextWrapper can call it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * All action and broadcast names are built from this prefix, so code that sends or filters
     * them has to use this method.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131092.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING tail.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field while status is SAVING, which tells onDestroy to leave it
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this /*context*/, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bi = new Intent();
                bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(bi);
                // Returning here skips the error tail, which only an IOException or bad input
                // reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the current status field, so each caller sets the failure status
     * before calling this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String contentsPlaylistId) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);

        bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        }

        if (contentsPlaylistId != null) {
            bi.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", contentsPlaylistId);
        }

        broadcaster.sendBroadcast(bi);
    }
}
