/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. The jobs are chosen by intent actions that share
 * getActionPrefix(). A LOAD reads a file through Playlist.PlaylistLoader into the static
 * lastPlaylist. An EXPAND rebuilds lastPlaylist from four string-array resources with
 * Playlist.PlaylistExpander and can chain a save, and a SAVE writes lastPlaylist back to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static getStatus, isLoading, isSaving and isExpanding can read it from
 * any context. CANCEL is acted on in onStartCommand on the main thread, which is why the fields it
 * touches are volatile.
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

public class Radio131099_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and call: LOAD and EXPAND replace it, EXPAND and SAVE read it, and
     * it stays set after the service is destroyed.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later intent this
     * instance handles. It is volatile because the main thread writes it and the worker thread
     * reads it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load or save, so onStartCommand and onDestroy reach whichever loader is in
     * flight; builder plays the same role for expansion.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError reads it, so the
     * status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created in onCreate; every broadcast goes through it, so broadcasts stay within this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio131099_PlaylistManager() {
        super("Radio131099_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so the file is accepted however old it is. Without this extra, onHandleIntent
     * applies a 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Radio131099_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio131099_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Loads filename into a fresh loader and returns the built playlist, or null when the file is
     * missing, unreadable or stale, or the loader ended cancelled or failed. It stores NOT_FOUND,
     * ERROR_LOADING, STALE or FRESH. For a cancelled or failed loader no status is set here, so
     * the status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus loadError = null;

        this.store = new Playlist.PlaylistLoader();

        if (this.store != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                long load_attempt_time = System.currentTimeMillis();
                this.store.load(this, filename);

                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    long time_since_saved = (load_attempt_time - this.store.timestamp);

                    // Example: with maxAgeMillis 86400000, a file saved 90000000 ms before the
                    // attempt is STALE. A save timestamp later than the attempt (negative age) is
                    // also STALE. A maxAgeMillis of 0 or less skips both checks.
                    if ((maxAgeMillis > 0) && ((time_since_saved < 0) || (time_since_saved > maxAgeMillis))) {
                        loadError = PlaylistStatus.STALE;
                    } else {
                        result = this.store.createPlaylist(this);

                        loadError = PlaylistStatus.FRESH;

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }

            if (loadError != null) {
                setStatus(loadError);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not the name of a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.maryland.Radio131099.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.fenvetor.maryland.Radio131099.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        Radio131099_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. On success it stores SAVED,
     * broadcasts PLAYLIST_SAVED and returns early. A rejected argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && ((filename != null) && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) return;

            try {
                this.store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio131099_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field and SharedPreferences. commit writes synchronously, so a getStatus
     * call made right afterwards returns the new value.
     */
    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;

        SharedPreferences prefs = this.getSharedPreferences("com.fenvetor.maryland.Radio131099.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR carrying the current status name. The filename and playlist id are
     * added only when non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio131099_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return Radio131099_PlaylistManager.lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Radio131099_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both isLoading and isSaving count EXPANDING, so while a playlist is being expanded both
     * report true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio131099_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio131099_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast path can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left untouched, so a write in progress is not
        // marked cancelled. Otherwise a running or pending loader is marked CANCELLED. A running
        // or pending expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.store != null) && (this.store.isRunning() || this.store.isPending()))
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((Radio131099_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");

                // Don't load the playlist unless the file is <= 24 hours old:
                final long maxAge = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals takes precedence over a loaded result.
                    // builder may be left over from an earlier EXPAND in this instance, so its
                    // cancelled state also counts.
                    if ((this.cancelled) || (((this.store != null) && this.store.isCancelled()) || ((this.builder != null) && this.builder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio131099_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // lastPlaylist is set before the broadcast, so a receiver that
                                // calls getLastPlaylist sees the new playlist.
                                Radio131099_PlaylistManager.lastPlaylist = playlist;

                                broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status left by loadPlaylist, so receivers can tell why
                            // loading stopped: NOT_FOUND, ERROR_LOADING or STALE, or LOADING when
                            // the loader failed.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio131099_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Radio131099_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPANDING makes both isLoading and isSaving report true until a final status is
                // stored.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Radio131099_PlaylistManager.lastPlaylist;
                if (playlist != null) {
                    Playlist expanded_playlist = null;
                    String last_playlist_id = playlist.id;

                    Resources resources;
                    String[] files_array;
                    String[] titles_array;
                    String[] descriptions_array;
                    String[] track_types_array;
                    // All four resource ids default to 0, so callers must supply each one for
                    // getStringArray to find its array.
                    int files_res_id = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_id = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still lets should_save be
                    // true. savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean should_save = ((!"".equals(filename)) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel seen before any work starts ends the job with CANCELLED_EXPANDING
                    // for the current playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.builder != null) {
                                files_array = resources.getStringArray(files_res_id);
                                titles_array = resources.getStringArray(titles_res_id);
                                descriptions_array = resources.getStringArray(descriptions_res_id);
                                track_types_array = resources.getStringArray(track_types_id);

                                // Playback state is copied onto the expander, so the rebuilt
                                // playlist keeps the current index, play count, position and
                                // shuffle mode.
                                this.builder.currentIndex = playlist.currentIndex;
                                this.builder.playCount = playlist.playCount;
                                this.builder.position = playlist.position;
                                this.builder.shuffleMode = playlist.shuffleMode;

                                expanded_playlist = this.builder
                                        .expand(files_array, titles_array, descriptions_array, track_types_array)
                                        .build();
                            }
                        }
                    }

                    // The expander's cancelled state is checked before its result, so a cancel
                    // during expansion reports CANCELLED_EXPANDING even if a playlist was built.
                    if ((this.builder != null) && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, last_playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded_playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio131099_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as after a load; the chained save
                            // below then writes this expanded playlist.
                            Radio131099_PlaylistManager.lastPlaylist = expanded_playlist;

                            broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs on the same worker thread, so the save finishes before the next
                        // queued intent is handled. The status moves from EXPANDED to SAVING, then
                        // to SAVED or ERROR_SAVING.
                        if (should_save) {
                            this.savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, last_playlist_id);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Radio131099_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist stores SAVING again and writes lastPlaylist. A null lastPlaylist or
                // a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");

                this.savePlaylist(Radio131099_PlaylistManager.lastPlaylist, filename);
            } else if ((Radio131099_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before queued work reaches it, so
        // a CANCEL can affect the job currently running in onHandleIntent.
        if ((intent != null) && ((Radio131099_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;

            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.builder != null) {
                this.builder.cancel();
            }

            // The intent is still passed to super and queued like any other; onHandleIntent takes
            // no action for it.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
