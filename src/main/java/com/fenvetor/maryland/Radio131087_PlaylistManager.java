/*
 * Runs playlist work (loading, expanding and saving) on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * getters. Each step then reports its outcome as a local broadcast. A finished playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE use as their input and which receivers read
 * after a LOADED or EXPANDED broadcast. CANCEL is handled on the main thread in onStartCommand by
 * flagging the worker's loader and expander.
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
 * An {@link IntentService} subclass for loading/expanding/saving/etc Radio131087 Playlists.
 */
public class Radio131087_PlaylistManager extends IntentService {
	/**
	 * Action names routed by onHandleIntent; they and the broadcast names below begin with the
	 * string getActionPrefix returns, while the extras use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131087.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131087.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131087.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131087.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast names sent through LocalBroadcastManager, so only receivers in this app process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.ERROR";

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
	 * Preferences file that holds the last status under KEY_STATUS, letting getStatus read it from
	 * any Context.
	 */
	private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131087.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Builds a LOAD request that onHandleIntent will run; because 0 is passed explicitly, the
	 * 24-hour default in onHandleIntent never applies to intents from here.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Radio131087_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   
	/**
	 * Replaced on every load or save and reached from the main thread by onStartCommand and
	 * onDestroy to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL start command; LOAD and EXPAND check it to report a cancelled outcome.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared across service instances and with other components: LOAD and EXPAND replace it on
	 * success, SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio131087_PlaylistManager() {
		super(Radio131087_PlaylistManager.class.getSimpleName());
	}

    /**
     * Returns the loaded playlist, or null when it is missing, unreadable, stale, failed or
     * cancelled. On success it also sets FRESH and tells AudioService. When the loader fails or is
     * cancelled without throwing, null is returned and the status set by the caller stays as it
     * was.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
    	playlistLoader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	
    	try {
	    	if (playlistLoader != null) {
		    	// Save the system time so we can compute how old the playlist is.
		    	long systemTimeBefore = System.currentTimeMillis();
		
	    		playlistLoader.load(this, filename);
	    		
		    	if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
		    		
		    		// Check Playlist's "last modified" time against the max playlist age.
		    		// Only bother to do it if maxPlaylistAgeMillis>0
		    		if (maxPlaylistAgeMillis > 0) {
		    			// For example, if loading started at 10,000 ms, the file's timestamp is
		    			// 4,000 and the max age is 5,000, then the age is 6,000 and the playlist
		    			// is STALE. A timestamp later than the start time also counts as stale.
		    			long age_millis = systemTimeBefore - playlistLoader.timestamp;

			    		if (age_millis < 0 || age_millis > maxPlaylistAgeMillis) {
			    			// Playlist is too old
			    			setStatus(PlaylistStatus.STALE);

			    			return playlist;
			    		}
		    		}
		    		
		    		// Playlist is the right age.
		    		playlist = playlistLoader.createPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
		    		
		    		return playlist;
		    	}
	    	}
    	}
		catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is a
			// subclass and would otherwise be caught there.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
    	catch (IOException e) {
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		
    		e.printStackTrace();
    	}
    	
    	return playlist;
    }

	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
	 * throws, the status becomes ERROR_SAVING and an ERROR broadcast carries the filename when
	 * there is one. On success it ends as SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			try {
	    		if (playlistLoader != null) {
	    			playlistLoader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			saved = true;
	    			
	    			// Broadcast PLAYLIST_SAVED OK notification when done. 
	    			Intent notifyIntent = new Intent();
	    			notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			notifyIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(notifyIntent);
		    	}
			}
			catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus plStatus) {
		status = plStatus;
		{       
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(KEY_STATUS, plStatus.name());
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The broadcast carries the status as it stands at call time, so every caller sets the failure
	 * status first. Null filename or id extras are simply omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast ERROR notification when done.
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(notifyIntent);
	}
	
	/*
	 * Static methods; may be called from outside
	 */
    static PlaylistStatus getStatus(ContextWrapper targetContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = targetContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131087.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These three checks all derive from the persisted status, so they reflect the last setStatus
	 * of any service instance.
	 */
	static boolean isExpanding(ContextWrapper targetContext) {
		return Radio131087_PlaylistManager.getStatus(targetContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper targetContext) {
    	PlaylistStatus status = Radio131087_PlaylistManager.getStatus(targetContext);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper targetContext) {
    	PlaylistStatus status = Radio131087_PlaylistManager.getStatus(targetContext);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Object overrides
	 */
    @Override
	public void onCreate() {
		super.onCreate();
		
		// Stored here because onHandleIntent and the save and error helpers all broadcast through
		// this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left unmarked so the save is not flagged as cancelled. The
		// expander, by contrast, is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A pending expander is cancelled too, not only a running one.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				
				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Load the playlist
					playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					
					// A cancelled loader is reported as CANCELLED_LOADING, replacing the status
					// loadPlaylist set. playlistExpander may be left over from an earlier EXPAND,
					// and its cancellation also counts here.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The NOT_LOADED broadcast carries the status loadPlaylist left, for
						// example NOT_FOUND, STALE or ERROR_LOADING.
						if (playlist == null) {
							// Broadcast PLAYLIST_NOT_LOADED notification.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
			
							broadcastManager.sendBroadcast(notifyIntent);
						}
						else { // playlist != null
							// Broadcast PLAYLIST_LOADED notification.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Set the playlist and the playlistId so the broadcast receiver may obtain it.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// We only do this if we successfully loaded the playlist.
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// The new playlist is built from currentPlaylist's tracks plus four string-array
				// resources whose ids arrive as extras; absent ids default to 0.
				setStatus(PlaylistStatus.EXPANDING);
	        
		        Playlist newPlaylist = null;
		        final Playlist sourcePlaylist = currentPlaylist;
		        
	        	// Initialize the playlistExpander if necessary.
		        if (sourcePlaylist != null) {
		        	final String playlistId = sourcePlaylist.id;
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	final boolean saveAfterExpanding;
		        	
		        	// Only an empty filename is excluded here. A null filename with the flag true
		        	// still passes, and savePlaylist then rejects it with ERROR_SAVING.
		        	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        			
		        	// A cancel that arrived before expansion starts ends the request here, before
		        	// any resources are read.
		        	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
		        	}
		        	else if (sourcePlaylist != null) {
				        Resources resources = getResources();
			    		if (resources != null) {
			        		playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name); 
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
				        		// The expander starts from the source playlist's own arrays, and
				        		// expand then adds the resource arrays to them before build
				        		// produces the new playlist.
				        		playlistExpander.files = sourcePlaylist.files;
				        		playlistExpander.descriptions = sourcePlaylist.descriptions;
				        		playlistExpander.titles = sourcePlaylist.titles;
				        		playlistExpander.trackTypes = sourcePlaylist.trackTypes;
				        		
					        	newPlaylist = playlistExpander
					        			.expand(files, titles, descriptions, trackTypes)
					        			.build();
						    }
						}
		        	}
			        	
	            	// Cancellation during expansion takes priority over a built result.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	            	}
	            	else if (newPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is handed the source playlist, while receivers of the
	    				// broadcast get the new one through currentPlaylist.
	    				AudioService.onPlaylistExpanded(sourcePlaylist);
	    				
	    				if (newPlaylist != null) {
							// Broadcast PLAYLIST_EXPANDED notification.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the playlist and the playlistId so the broadcast receiver may obtain it.
							currentPlaylist = newPlaylist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		
							// We only do this if we successfully expanded the playlist.
							broadcastManager.sendBroadcast(notifyIntent);
	    				}
	    				
	    				// Saving after expansion moves the status on from EXPANDED to SAVING and
	    				// then to SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					savePlaylist(newPlaylist, filename);
	    				}
	            	}
	            	else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	            	}
		        }
		        else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
		        }
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds at this moment; if that is null, the save
				// fails as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			// The onHandleIntent(Intent) always occurs on a separate thread from 
    			// the "main" thread. Rather than manipulate that thread from here we only
    			// flag that we should cancel.
    			// Note: The "consequences" of cancelling are specific to the action being run 
    			// (Loading cancels trigger a "Cancelled loading" broadcast, etc.)
    			cancelled = true;
    			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			
    			// Stopping the service triggers onDestroy, which also cancels any pending or
    			// running loader or expander.
    			stopSelf();
    		}
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
}
