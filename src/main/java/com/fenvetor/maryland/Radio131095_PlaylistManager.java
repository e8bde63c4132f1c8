/*
 * Runs playlist work in a background IntentService: loading a playlist file, expanding the
 * in-memory playlist from string-array resources, and saving it back to a file. onHandleIntent
 * takes the LOAD, EXPAND and SAVE intents one at a time on a worker thread. onStartCommand acts on
 * CANCEL at once by flagging the active loader or expander. Results go out as local broadcasts.
 * Each step writes a PlaylistStatus to shared preferences so the static status queries can read
 * it. The static currentPlaylist is the shared handoff: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it out.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Can be called upon to manage (load, save, and expand) a playlist of audio streams.
 * The playlist is stored in memory after it is loaded, it can be exposed via
 * 'getCurrentPlaylist()', and even saved back to file later.
 */
public class Radio131095_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file whose "STATUS" key is written by setStatus and read by
	 * getStatus, so other components can query progress without binding to the service.
	 */
	private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131095.PlaylistManager";
	
	private static final String PLAYLIST_ACTION_PREFIX = "com.fenvetor.maryland.Radio131095.PlaylistManager.";
	
	/**
	 * LOAD, EXPAND and SAVE are queued and run in order in onHandleIntent; CANCEL is acted on in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = PLAYLIST_ACTION_PREFIX + "broadcast.";
	/**
	 * These actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.fenvetor.maryland.PlaylistManager.extra.";
	/** Tells 'onHandleIntent()' what filename to use with ACTION_LOAD or ACTION_SAVE  */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** Tells 'onHandleIntent()' what R.array to use to expand a playlist    */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** Resource ID of titles  */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** Resource ID of descriptions    */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";	
	/** Resource ID of track types    */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean extra for ACTION_EXPAND; when true, the expanded playlist is saved to EXTRA_FILENAME
	 * right after the EXPANDED broadcast.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/** Prevents us from loading a stale playlist file.
	 * Supplied as an extra to use with ACTION_LOAD */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/** 
	 * These extras, if used, will be supplied with the broadcasts 
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Carries the playlist id on the LOADED and EXPANDED broadcasts, and on error broadcasts from
	 * expansion.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread; each holds only the most recently created instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Playlist that is currently in memory.
	 * The playlist can be returned by 'getCurrentPlaylist()'.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Set by ACTION_CANCEL and never reset here, so every later intent handled by this same
	 * service instance also sees the cancellation.
	 */
	private volatile boolean cancelled;
	
	
	public Radio131095_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio131095_PlaylistManager");
	}
	
	public static String getPlaylistActionPrefix() {
		return(PLAYLIST_ACTION_PREFIX);
	}
	
	/**
	 * Returns a properly-configured intent for playlist loading that uses the service.
	 * 
	 * @param pathnameToDownloadedFile Pathname of previously-downloaded playlist file to load, could be empty or null
	 * @return An intent that may be passed to 'startService()' to load the specified playlist filename 
	 */
	static Intent createLoadIntent(Context context, String pathnameToDownloadedFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pathnameToDownloadedFile);
		// A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
		// gets a one-day limit in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}
	
	/**
	 * Reads the persisted status and falls back to UNKNOWN when none has been written; a stored
	 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper anythingWithAccessToSharedPrefs) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = anythingWithAccessToSharedPrefs.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {			
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
		return(status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper anythingWithAccessToSharedPrefs) {
		boolean isBusy = false;
		// Busy checks reflect the last status written by setStatus, not whether the service is
		// actually running; a cancel does not write a status itself.
		PlaylistStatus status = Radio131095_PlaylistManager.getStatus(anythingWithAccessToSharedPrefs);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isBusy = true;
		}
		return(isBusy);
	}
	
	static boolean isExpanding(ContextWrapper anythingWithAccessToSharedPrefs) {
		boolean isBusy = false;
		PlaylistStatus status = Radio131095_PlaylistManager.getStatus(anythingWithAccessToSharedPrefs);
		if (status == PlaylistStatus.EXPANDING) {
			isBusy = true;
		}
		return(isBusy);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper anythingWithAccessToSharedPrefs) {
		boolean isBusy = false;
		PlaylistStatus status = Radio131095_PlaylistManager.getStatus(anythingWithAccessToSharedPrefs);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isBusy = true;
		}
		return(isBusy);
	}
	
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives any single service instance and is shared with every caller in
		// the process.
		return(currentPlaylist);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio131095_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless the loader finishes without cancel or failure and the file age passes
	 * the check. With maxAge = 86400000 (one day), a file stamped two hours ago has age 7200000
	 * and is accepted as FRESH. One stamped two days ago is STALE. A timestamp in the future gives
	 * a negative age and is also STALE. A cancelled or failed load sets no status here, so the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Kept in a field so onStartCommand or onDestroy can cancel it while load() is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Only load if the file age is not negative and not above maxAge (maxAge <= 0 accepts any age)
					long filetime = loader.timestamp;
					long age = now - filetime;
					if (maxAge <= 0L || ((age >= 0L) && (age <= maxAge))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent publishes the
						// playlist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);			
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy checks for the SAVING status so that this save
			// is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Signal that playlist has been saved
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus before this to send the right
	 * EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, which every broadcast path relies on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load or expansion in progress is cancelled on destroy, but a save is left to finish
		// its file write.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra defaults to one day; createLoadIntent always supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
					return;
				}
				// If loading was cancelled, don't broadcast any results
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The expander test means an expansion cancelled earlier in this same instance
					// also turns this load into CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
				} else if (playlist == null) {
					// Broadcast a message if the playlist wasn't loaded
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                
		            // Tells receivers why nothing loaded, for example NOT_FOUND, STALE or
		            // ERROR_LOADING, or LOADING when the loader reported failure without an
		            // exception.
		            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				} else if (playlist != null) {					
					if (playlist != null) {
						// Signal that playlist has been loaded
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Published before the broadcast so receivers that call getCurrentPlaylist
				        // get the new playlist.
				        Radio131095_PlaylistManager.currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so a successful LOAD or a
				// setCurrentPlaylist call must come first.
				Playlist unexpandedPlaylist = Radio131095_PlaylistManager.currentPlaylist; 
				String id = null;
				if (unexpandedPlaylist != null) {
					id = unexpandedPlaylist.id;
			        // Missing ids default to 0; each id must name a string-array resource for
			        // getStringArray to succeed.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					Playlist expandedPlaylist = null;			
					// Checks for a cancel that arrived before the expansion starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, unexpandedPlaylist.id);
			            return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {			
							// Stored in the field before expand() runs so a CANCEL can reach it
							// mid-expansion.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null) {
						        final String[] files = resources.getStringArray(filesResId);
						        final String[] titles = resources.getStringArray(titlesResId);
						        final String[] descriptions = resources.getStringArray(descriptionsResId);
						        final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist; expand only
								// supplies the tracks from the four arrays.
								expander.link = unexpandedPlaylist.link;
								expander.genre = unexpandedPlaylist.genre;
								expander.description = unexpandedPlaylist.description;
								expander.language = unexpandedPlaylist.language;									
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If expanding was cancelled, don't broadcast any results
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, unexpandedPlaylist.id);
			            return;
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, unexpandedPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null) {
							// Signal that the playlist has been expanded
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaces the shared playlist before broadcasting, so receivers see
					        // the expanded version.
					        Radio131095_PlaylistManager.currentPlaylist = expandedPlaylist;
					        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// No playlist was loaded, so id is still null and the error broadcast carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {		
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; savePlaylist reports an error if
				// there is none.
				Playlist playlist = Radio131095_PlaylistManager.currentPlaylist; 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Supports the ACTION_CANCEL intent. onHandleIntent() handles one intent at a time,
	 * so cancelling is done as soon as the intent arrives, in onStartCommand().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	    // effect while onHandleIntent is busy with an earlier intent.
	    if (intent != null) {
	    	final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	    // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
	    // it.
	    return(super.onStartCommand(intent, flags, startId));
	}
}
