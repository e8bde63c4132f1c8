/*
 * Loads, expands and saves a playlist on the IntentService worker thread, then reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by the intent's action. LOAD
 * reads a file with a PlaylistLoader and checks its age. EXPAND builds a larger playlist from four
 * string-array resources with a PlaylistExpander and can save it afterwards. SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static status readers work from any context. The static currentPlaylist is
 * shared across service instances. CANCEL is intercepted in onStartCommand on the main thread,
 * which flags the instance and interrupts the loader or expander that the worker thread may be
 * using.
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
 An IntentService subclass for managing the playlist in the background.
 */

public class Radio131081_PlaylistManager extends IntentService {
	/**
	 * The action selects the branch taken in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131081.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131081.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131081.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131081.PlaylistManager.action.CANCEL";
	

	/**
	 * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in the same process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * An error broadcast carries EXTRA_STATUS with the status name current at the time of sending,
	 * plus the filename and playlist id when they are known.
	 */
	public static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the freshness check. If the extra is absent, the LOAD
	 * branch uses 86400000 ms, which is one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources; getIntExtra falls back to 0 when an extra is
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
	/**
	 * This flag is read only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus writes the status under the STATUS key in this preferences file, and readStatus
	 * reads it back.
	 */
	public static final String SHAREDPREFS_NAME = "com.fenvetor.maryland.Radio131081.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * This field is static, so the playlist outlives each service instance for as long as the
	 * process runs. The LOAD and EXPAND branches replace it only on success, and
	 * setCurrentPlaylist can replace it from outside.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander builder = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a CANCEL intent. It stays true for the rest of this service instance, so every later
	 * LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the value last written to preferences; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio131081_PlaylistManager() {
		super("Radio131081_PlaylistManager");
	}
	
    /**
     * Use this to create an intent to load the current media list from a file
     *
     * @see IntentService
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio131081_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        
        // play whatever is there, even if it's old
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load a playlist from a file, rejecting it as stale if it is older than the given age.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
    	Playlist pl = null;
    	
    	// Storing the loader in the field lets onStartCommand or onDestroy mark it cancelled while
    	// load() runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    		
    			// The time is captured before loading, so age is measured from the start of the
    			// load. For example, a file stamped 3600000 ms before now with a limit of 86400000
    			// passes. A timestamp later than now gives a negative age and counts as stale.
    			long now = System.currentTimeMillis();
    			loader.load (this, filename);
    		
    			// On a cancelled or failed load, pl stays null and the status is left as the
    			// caller set it, normally LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
                
    				// if we have a time limit for the playlist, check to see if it's OK
    				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
    					setStatus (PlaylistStatus.STALE);
    				} 
    				else {
    					// the playlist passed its freshness test, OR we can play it regardless
    					pl = loader.createPlaylist (this);
    					setStatus (PlaylistStatus.FRESH);
                    
                    	// The AudioService is told about the playlist here, before onHandleIntent
                    	// checks for cancellation and before it updates currentPlaylist.
                    	AudioService.onPlaylistLoaded (pl);
    				}
    			}
    		}
    		catch (FileNotFoundException fnf) { 
    			setStatus (PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus (PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return pl;
    }

    
    static PlaylistStatus readStatus(ContextWrapper wrappedContext) {	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = wrappedContext.getSharedPreferences (SHAREDPREFS_NAME, Context.MODE_PRIVATE);
    	// Because contains() is checked first, the getString default is not relied on. valueOf
    	// throws if the stored text is not a constant name.
    	if (prefs != null && prefs.contains (STATUS)) {
    		status = PlaylistStatus.valueOf (prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
		
    	return status;
	}

	/**
	 * This prefix matches the start of the ACTION_ and BROADCAST_ strings but not the EXTRA_
	 * strings, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131081.PlaylistManager.";  
	}
	
	/**
	 * Remember what the new current playlist is
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Save a playlist to a file
	 * Set the status during this process and broadcast when it's done 
	 */
	private void savePlaylist (Playlist imb, String filename) {
		
		// A null playlist or a null or empty filename fails before any I/O and still sends an
		// error broadcast.
		if (imb == null || filename == null || "".equals (filename)) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		
		setStatus (PlaylistStatus.SAVING);

		// This replaces any loader left from an earlier load. onDestroy skips cancelling it while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader (imb);
		if (loader != null) {
			try {
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
			
				// send notification that the playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast (broadcastIntent);
				// Returning here skips the error path below, so reaching that path means either an
				// IOException or a null loader.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	private void setStatus (PlaylistStatus status) {		
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences (SHAREDPREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) 
    		{
    			editor.putString(STATUS, status.name());
    			// commit() writes synchronously, so by the time setStatus returns, readStatus in
    			// another component sees the new value.
    			editor.commit();
    		}
    	}
	}
	
	private void broadcastError (String filename, String playlist_id) {
		// send notification of the error
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this method so the broadcast carries the reason
		// for failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast (broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no reference to
	 * a running service.
	 */
	static boolean isExpanding (ContextWrapper wrappedContext) {
		return (readStatus (wrappedContext) == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding (ContextWrapper wrappedContext) {
		PlaylistStatus status = readStatus (wrappedContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper wrappedContext) {
		PlaylistStatus status = readStatus (wrappedContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast goes through this manager, which the framework makes available by
        // calling onCreate before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left running; only a pending or running load is marked
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
    	
        super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus (PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // createLoadIntent always supplies 0, so the one-day default applies only to
                // intents built elsewhere.
                final long expiration = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                // load the playlist from file
                if (filename == null || "".equals (filename)) {
                	setStatus (PlaylistStatus.ERROR_LOADING);
                	broadcastError (filename, null);
                }
                else {
                	Playlist pl = this.loadPlaylist (filename, expiration);
                	
                	// if we've been cancelled, don't send a notify
                	if (cancelled) {
                		setStatus (PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError (filename, null);
                	}
                	else if (loader != null && loader.isCancelled() || (builder != null && builder.isCancelled())) {
                    	setStatus (PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError (filename, null);
                    }
                    else if (pl != null) {
                        
                        // send notification that the playlist has loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = pl;
						broadcastIntent.putExtra (EXTRA_FILENAME, filename);
						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, pl.id);
						
						broadcastManager.sendBroadcast (broadcastIntent);

										
					}
                    else {
                        // send notification that the playlist has not loaded
                        Intent broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast (broadcastIntent);

                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus (PlaylistStatus.EXPANDING);
                
                // expand the current playlist
                Playlist pl = null;
			
                // The expanded playlist keeps the old playlist's id and name, and the builder
                // copies its description, image URL, author and link.
                Playlist oldPl = currentPlaylist;
                if (oldPl != null) {
                    
                    String old_playlist_id = oldPl.id;
                    
					int files_res_id = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);						
                    String filename = intent.getStringExtra (EXTRA_FILENAME);
                    boolean save_after_expanding = false;

                    // A null filename also passes this test, so the flag is read; savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals (filename)) {
                        save_after_expanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    // if we've been cancelled, don't send a notify
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, oldPl.id);
                        return;
                    }
                    // build the expanded playlist from the resource arrays
                    else if (oldPl != null) {
                         Resources res = getResources();
						
                        if (res != null) {
                            builder = new Playlist.PlaylistExpander (oldPl.id, oldPl.name);
							
							if (builder != null) {
								
								String [] filenames = res.getStringArray (files_res_id);
								String [] titles = res.getStringArray (titles_res_id);
								String [] descriptions = res.getStringArray (descriptions_res_id);
								String [] track_types = res.getStringArray (track_types_res_id);								
	
								builder.description = oldPl.description;
								builder.imageUrl = oldPl.imageUrl;
								builder.author = oldPl.author;
								builder.link = oldPl.link;
								
								// expand() receives the four arrays in the same order as the
								// resource-id extras.
								pl = builder.expand (filenames, titles, descriptions, track_types).build();
							}
                        }
					}
                    
                    // Cancellation is checked before success, so a cancelled build is reported
                    // even if it produced a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, old_playlist_id);
                    }
                    else if (pl != null) {
                        
                        setStatus (PlaylistStatus.EXPANDED);
                        
                    	// notify the AudioService
                    	AudioService.onPlaylistExpanded (oldPl);

                    	if (pl != null) {
							// send notification that the playlist has expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = pl;
							broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, pl.id);
														
							broadcastManager.sendBroadcast (broadcastIntent);
                        }
                        
                        // save the expanded playlist if requested
                        if (save_after_expanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED, or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist (pl, filename);
                        }
                    }
                    else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, old_playlist_id);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	setStatus (PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra (EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist (currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals (action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startid) {
    	
    	// This runs on the main thread before the intent reaches the worker queue, so it can reach
    	// work already in progress.
    	if (intent != null && ACTION_CANCEL.equals (intent.getAction())) {
	    	// we've been cancelled at the source of the request
	    	cancelled = true;
	    	
	    	// interrupt the loader, if applicable
	    	if (loader != null) {
	    		// Unlike onDestroy, this marks the loader CANCELLED whatever the status is,
	    		// including during a save.
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	
	    	// interrupt the expander, if applicable
	    	if (builder != null) {
	    		builder.cancel();
	    	}
	    	
	    	// The intent is still passed to super, so IntentService queues it as usual, and
	    	// onHandleIntent treats ACTION_CANCEL as a no-op.
	    	stopSelf();
    	}
    	
    	return super.onStartCommand (intent, flags, startid);
    }
}
