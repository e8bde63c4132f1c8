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
 * IntentService that handles loading, expanding and saving of playlists.
 */
public class Radio131071_PlaylistManager extends IntentService 
{
    // ======================================
    // Constants
    // ======================================
    
    /** the action prefix for all of our intents */
    private static final String ACTION_PREFIX =
        "com.fenvetor.maryland.Radio131071.PlaylistManager.";

    /** the action prefix for broadcasts that we send */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /** the load action */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /** the expand action */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /** the save action */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /** the cancel action */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /** key: what is the status of the playlist? */
    static final String EXTRA_STATUS = 
        "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
    
    /** key: what is the filename (or fully-qualified file path) of the 
     * playlist?
     */
    static final String EXTRA_FILENAME = 
        "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
    
    /** key: the resource id for the String[] that describes the filename 
     * (or fully-qualified file path) of each item 
     */
    static final String EXTRA_FILES_RES_ID = 
        "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
    
    /** 
     * key: the resource id for the String[] that describes the title of 
     * each item 
     */
    static final String EXTRA_TITLES_RES_ID = 
        "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
    
    /** 
     * key: the resource id for the String[] that describes the description of 
     * each item
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
    /** 
     * key: the resource id for the String[] that describes the track type of 
     * each item
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** 
     * key: the maximum age of the playlist (measured from its generated 
     * time) such that, if the playlist is older than this number of 
     * milliseconds, then the playlist will not be loaded, but instead a 
     * status code of PlaylistStatus.STALE will be set
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** 
     * key: the id of the playlist
     */
    static final String EXTRA_PLAYLIST_ID = 
        "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * key: whether to automatically save the playlist after the expansion, if
     * the expansion succeeds
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** the playlist loaded broadcast */
    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** the playlist not loaded broadcast */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** the playlist expanded broadcast */
    static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** the playlist saved broadcast */
    static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** the error broadcast */
    static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    
    /** the shared prefs file */
    private static final String SHARED_PREFS_FILE = ACTION_PREFIX.substring(
        0, ACTION_PREFIX.length() - 1);

    // ======================================
    // Fields
    // ======================================

    /** the current playlist */
    private static Playlist currentPlaylist;
    
    /** the playlist status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** this service's broadcast manager */
    private LocalBroadcastManager broadcastManager;
    
    /** this service's playlist loader */
    private volatile Playlist.PlaylistLoader loader;
    
    /** this service's playlist expander */
    private volatile Playlist.PlaylistExpander expander;
    
    /** <code>true</code>if canceled */
    private volatile boolean cancelled;

    // ======================================
    // Static Methods
    // ======================================

    /**
     * Build a load intent.
     * 
     * @param context the context to use to build the intent
     * @param filename the <code>String</code> filename of the file to load
     * 
     * @return the completed intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Max age is set to 0 below, so a load started with this intent skips the staleness check.
        // An intent sent without the extra gets the one-day default instead.
        Intent result =
            new Intent(
                Radio131071_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Radio131071_PlaylistManager.class);
        
        result.putExtra(Radio131071_PlaylistManager.EXTRA_FILENAME, filename);
        // This is 0l, not the default, because loadPlaylist only checks age when maxAge > 0.
        result.putExtra(Radio131071_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            0l);
        
        return result;
    }
    
    /**
     * Get the stored status.
     * 
     * @param context the context to use to build the shared prefs
     * 
     * @return the stored status, or PlaylistStatus.UNKNOWN
     * if not set
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // The prefs file name is ACTION_PREFIX without its trailing dot. setStatus uses the same
        // file, so both read and write the same "STATUS" key.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
            Radio131071_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        
        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS")))
        {
            // The stored value is an enum name written by setStatus. valueOf throws
            // IllegalArgumentException if it matches no PlaylistStatus constant.
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
                PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Set the current playlist.
     * 
     * @param currentPlaylist the current playlist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        // The field is static, so the current playlist outlives each service instance and is
        // shared by every caller in the process.
        Radio131071_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Get the current playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return Radio131071_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Get the action prefix.
     * 
     * @return the action prefix for all intents
     */
    public static String getActionPrefix()
    {
        return Radio131071_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Check if we're expanding a playlist.
     *
     * @param context the context to use
     * 
     * @return <code>true</code> if expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // This reads the persisted status, not the instance field, so it works without a running
        // service. It reflects the last status written by any instance.
        return (Radio131071_PlaylistManager.getStoredStatus(context) 
            == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check if we're loading or expanding a playlist.
     * 
     * @param context the context to use
     * 
     * @return <code>true</code> if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = 
            Radio131071_PlaylistManager.getStoredStatus(context);
        
        return ((status == PlaylistStatus.LOADING) 
            || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Check if we're saving or expanding a playlist.
     * 
     * @param context the context to use
     * 
     * @return <code>true</code> if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = 
            Radio131071_PlaylistManager.getStoredStatus(context);
        
        return ((status == PlaylistStatus.SAVING) 
            || (status == PlaylistStatus.EXPANDING));
    }
    
    // ======================================
    // Constructor
    // ======================================

    /**
     * Create a new PlaylistManager.
     */
    public Radio131071_PlaylistManager()
    {
        super("Radio131071_PlaylistManager");
    }

    // ======================================
    // lifecycle
    // ======================================

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside this process. Receivers must register through
        // LocalBroadcastManager to see them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the status is SAVING, the loader is the writer made by savePlaylist, so it is not
     * marked cancelled. The expander is cancelled in every state.
     */
    @Override
    public void onDestroy()
    {
        // cancel loader
        if (this.status != PlaylistStatus.SAVING) 
        {
            if ((this.loader != null) 
                && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // cancel expander
        if ((this.expander != null) 
            && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * This runs on the IntentService worker thread, one intent at a time. A queued CANCEL only
     * reaches this method after earlier work ends, so the real cancel is done in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
                this.setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Without the extra, a playlist older than 1000 * 60 * 60 * 24 = 86,400,000 ms
                // (one day) is treated as stale.
                long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 
                    (1000l * 60 * 60 * 24));  // default max age = 1 day
                Playlist result = null;
                
                // A null or empty filename fails at once with ERROR_LOADING. The error broadcast
                // then has no filename extra, because broadcastError skips nulls.
                if ((filename != null) && (!"".equals(filename)))
                {
                    result = 
                        this.loadPlaylist(filename, maxAge);
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    
                    return;
                }
                
                // onStartCommand or onDestroy can flag cancellation on another thread while
                // loadPlaylist runs, so it is checked after loading returns. A cancelled load
                // never updates currentPlaylist.
                if ((!this.cancelled) 
                    && ((this.loader == null) 
                            || (!this.loader.isCancelled()))
                    && (!((this.expander != null) 
                            && (this.expander.isCancelled()))))
                {
                    if (result != null) 
                    {
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(
                            Radio131071_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        
                        // set the current playlist
                        Radio131071_PlaylistManager.currentPlaylist = 
                            result;
                        
                        broadcast.putExtra(
                            Radio131071_PlaylistManager.EXTRA_FILENAME, 
                            filename);
                        broadcast.putExtra(
                            Radio131071_PlaylistManager.EXTRA_PLAYLIST_ID, 
                            result.id);
                        
                        this.broadcastManager.sendBroadcast(broadcast);
                    } // end if
                    else
                    {
                        // A null result carries the status loadPlaylist left behind (STALE,
                        // NOT_FOUND or ERROR_LOADING), so receivers can tell why.
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(
                            Radio131071_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                            Radio131071_PlaylistManager.EXTRA_STATUS, 
                            this.status.name());
                        broadcast.putExtra(
                            Radio131071_PlaylistManager.EXTRA_FILENAME, 
                            filename);
                        
                        this.broadcastManager.sendBroadcast(broadcast);
                    } // end else
                    
                    return;
                }
                else
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    
                    return;
                }
                /* end loading code */
            } // end if
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on the static currentPlaylist, so a LOAD must have succeeded, or
                // setCurrentPlaylist been called, first.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = 
                    Radio131071_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                
                if (unexpandedPlaylist == null) 
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    
                    return;
                } // end if
                
                // The id is kept before expansion so the error broadcasts below still carry it
                // when expandedPlaylist is null.
                String expandedPlaylistID = unexpandedPlaylist.id;

                // All four resource ids must be supplied. Each defaults to 0, and getStringArray
                // below receives that value as is.
                int filesId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 
                    0);
                int titlesId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 
                    0);
                int descriptionsId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 
                    0);
                int trackTypesId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 
                    0);
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, 
                    false);
                
                // An empty filename disables saving. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = (!("".equals(filename))) &&  
                    (saveAfterExpanding);
                
                // A CANCEL seen here is caught before any resource arrays are read.
                if (this.cancelled) 
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    Resources resources = this.getResources();
                    
                    if (resources != null) 
                    {
                        this.expander = 
                            new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id,
                                unexpandedPlaylist.name);
                        
                        if (this.expander != null) 
                        {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesId);
                            
                            this.expander.description = 
                                unexpandedPlaylist.description;
                            this.expander.category = 
                                unexpandedPlaylist.category;
                            this.expander.author = 
                                unexpandedPlaylist.author;
                            this.expander.path = 
                                unexpandedPlaylist.folder;
                            
                            expandedPlaylist = this.expander.expand(files, 
                                titles, descriptions, 
                                    trackTypes).build();
                        } // end if
                    } // end if
                } // end if
                
                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if getPlaylist returned a playlist.
                if ((this.expander != null) 
                    && (this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, expandedPlaylistID);
                    
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    // EXPANDED is set and AudioService notified before the broadcast and the
                    // optional save. The save then moves the status to SAVING, then SAVED or
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    
                    if (expandedPlaylist != null) 
                    {
                        // The expanded playlist replaces the unexpanded one as currentPlaylist.
                        Intent broadcast = new Intent();
                        
                        broadcast.setAction(
                            Radio131071_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        
                        // set the current playlist
                        Radio131071_PlaylistManager.currentPlaylist = 
                            expandedPlaylist;
                        
                        broadcast.putExtra(
                            Radio131071_PlaylistManager.EXTRA_PLAYLIST_ID, 
                            expandedPlaylist.id);
                        
                        this.broadcastManager.sendBroadcast(broadcast);
                    } // end if
                    
                    if (saveAfterExpanding) 
                    {
                        this.savePlaylist(expandedPlaylist, filename);
                    } // end if
                    
                    return;
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, expandedPlaylistID);
                    
                    return;
                }
                /* end expansion code */
            } // end if
            else if (ACTION_SAVE.equals(action)) 
            {
                // This saves whatever currentPlaylist holds when the intent is handled. If it is
                // null, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = 
                    Radio131071_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                
                this.savePlaylist(playlist, filename);
            } // end else if
            else if (ACTION_CANCEL.equals(action)) 
            {
                // this is handled in onStartCommand()
            } // end else if
        } // end if
    } // end onHandleIntent()

    /**
     * This runs on the main thread as each intent arrives, before it is queued, so CANCEL acts at
     * once on the work in progress. The volatile fields make these flags visible to the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) 
            && (Radio131071_PlaylistManager.ACTION_CANCEL.equals(
                intent.getAction())))
        {
            this.cancelled = true;
            
            if (this.loader != null)
            {
                this.loader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (this.expander != null) 
            {
                this.expander.cancel();
            } // end if
            
            // Stopping the service leads to onDestroy, which again cancels anything still pending
            // or running.
            this.stopSelf();
        } // end if

        // CANCEL is still passed on and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    } 

    // ======================================
    // private methods
    // ======================================

    /**
     * Load the playlist and return the Playlist object.
     * 
     * @param filename the filename or resolved filepath of the playlist to load
     * @param maxAge a <code>long</code> value that is the maximum allowed
     * age of the playlist, in milliseconds. If the playlist is older than 
     * this value, then we will not load it. If not greater than zero, we 
     * will load the playlist regardless of its age.
     * 
     * @return the loaded playlist, or null if it is stale or could not be
     * loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist result = null;
        // The new loader replaces any previous one, so cancel requests from other threads reach
        // this load.
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) 
        {
            try
            {
                // The time is read before the metadata, so the age does not include the time spent
                // reading.
                long now = System.currentTimeMillis();
                
                this.loader.load(this, filename);
                
                if (!(this.loader.isCancelled() || this.loader.hasFailed()))
                {
                    long age = now - this.loader.timestamp;
                    
                    // A negative age, meaning a generated time in the future, also counts as
                    // stale. Example: maxAge 86,400,000 and a playlist generated 172,800,000 ms
                    // ago gives STALE and a null result. A maxAge of 0 always loads.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = this.loader.createPlaylist(this);
                        // FRESH is set only after readPlaylist returns without throwing.
                        this.setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } // end else
                } // end if
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            } // end catch
        } // end if
        
        return result;

    } // end loadPlaylist()

    /**
     * Save the specified playlist.
     * 
     * @param playlist the playlist to save
     * @param filename the absolute or relative file path to write to
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        // A null playlist, null filename or empty filename skips writing and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!("".equals(filename))))
        {
            // SAVING is set here too, so a save after expansion is marked, and onDestroy leaves
            // this loader alone while it writes.
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces this.loader, so any loader from an earlier load is no longer the one
            // cancel reaches.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) 
            {
                return;
            } // end if
            
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                
                Intent broadcast = new Intent();
                broadcast.setAction(Radio131071_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Radio131071_PlaylistManager.EXTRA_FILENAME, 
                    filename);
                
                this.broadcastManager.sendBroadcast(broadcast);
                
                // This return keeps the success path from reaching the error lines below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            } // end catch
        } // end if
        
        // This is reached on invalid arguments and on a failed write.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
        
    } // end savePlaylist()
    
    /**
     * Set the playlist's current status.
     * 
     * @param newStatus the status to set
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field drives broadcasts from this instance. The persisted copy serves the static
        // status checks.
        this.status = newStatus;
        
        SharedPreferences sharedPrefs = this.getSharedPreferences(
            Radio131071_PlaylistManager.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        
        if (sharedPrefs != null) 
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            
            if (sharedPrefsEditor != null)
            {
                sharedPrefsEditor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so callers of getStoredStatus see the new status
                // once this returns.
                sharedPrefsEditor.commit();
            } // end if
        } // end if
    } // end setStatus()

    /**
     * Broadcast an error event.
     * 
     * @param filepath the filepath that could not be loaded or expanded, or
     * otherwise errored on
     * @param playlistId the playlist ID that could not be loaded or 
     * expanded, or otherwise errored on
     */
    private void broadcastError(String filepath, String playlistId)
    {
        // The status extra comes from the field, so setStatus must be called before this method
        // for receivers to get the right reason.
        Intent broadcast = new Intent();
        broadcast.setAction(Radio131071_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio131071_PlaylistManager.EXTRA_STATUS, 
            this.status.name());
        
        // Null arguments are left out of the broadcast rather than sent as null extras.
        if (filepath != null) 
        {
            broadcast.putExtra(Radio131071_PlaylistManager.EXTRA_FILENAME, 
                filepath);
        } // end if
        
        if (playlistId != null) 
        {
            broadcast.putExtra(Radio131071_PlaylistManager.EXTRA_PLAYLIST_ID, 
                playlistId);
        } // end if
        
        this.broadcastManager.sendBroadcast(broadcast);
    } // end broadcastError()

} // end Radio131071_PlaylistManager class
