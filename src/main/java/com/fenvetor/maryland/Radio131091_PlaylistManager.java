package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenvetor.maryland.Playlist.PlaylistExpander;
import com.fenvetor.maryland.Playlist.PlaylistLoader;
import com.fenvetor.maryland.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand on the main thread. Status is also written to shared
 * preferences so the static helpers can read it without a service instance.
 */
public class Radio131091_PlaylistManager extends IntentService {		
	/*
	 * The current playlist. If playlist retrieval from storage fails,
	 * then this variable retains the last successfully obtained playlist
	 * (if there was one). 
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Updates the currently active Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist_) {
		// Static, so the playlist outlives any one service instance and is shared with other
		// components; the field has no locking.
		currentPlaylist = playlist_;
	}
	/**
	 * Saves the playlist to storage under the given tag and broadcasts the result.
	 * @param playlist_
	 * @param tag
	 */
	private void savePlaylist(Playlist playlist_, String tag) {
		// A null playlist or a null or empty tag skips the save and falls through to ERROR_SAVING
		// plus an error broadcast.
		if (playlist_ != null
			 && tag != null && !"".equals(tag)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets CANCEL reach it, but onDestroy leaves it alone
			// while status is SAVING.
			loader = new PlaylistLoader(playlist_);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, tag);
				// SAVED is stored before the broadcast so receivers that read the status see the
				// final value.
				setStatus(PlaylistStatus.SAVED);
				// Signal that the save was successful.
				Intent broadcastIntent_ = new Intent();
				broadcastIntent_.setAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent_.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", tag);
				broadcaster.sendBroadcast(broadcastIntent_);
				return;
			} catch (IOException e_) {
				e_.printStackTrace();
			}
		}
		// An error occurs if the attempt to save the playlist failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING and the tag, which may be null or empty here.
		broadcastError(tag, null /* playlistId */);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name. The preferences file name must match the one
	 * in setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper_) {
		PlaylistStatus result_ = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs_ = contextWrapper_.getSharedPreferences("com.fenvetor.maryland.Radio131091.PlaylistManager", 
																								Context.MODE_PRIVATE);
		if (playlistManagerPrefs_ != null) {
			if (playlistManagerPrefs_.contains("STATUS")) {
				result_ = PlaylistStatus.valueOf(
					playlistManagerPrefs_.getString("STATUS", 
						// The default value for the preference
						PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return result_;
	}
			
	/**
	 * These read the persisted status, so they report the last value written by any instance,
	 * including one that stopped mid-operation.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper_) {
		PlaylistStatus status_ = readStatus(contextWrapper_);
		return (status_ == PlaylistStatus.LOADING 
			|| status_ == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper_) {
		PlaylistStatus status_ = readStatus(contextWrapper_);
		return (status_ == PlaylistStatus.SAVING
			|| status_ == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper_) {
		return readStatus(contextWrapper_) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns a new Intent that can be sent via {@link startService} to start 
	 * loading a Playlist.
	 * @param context
	 * @param tag_ The tag of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String tag_) {
		// Targets this service class explicitly. Max age 0 replaces the one-day default that
		// onHandleIntent applies when the extra is absent.
		Intent result_ = new Intent("com.fenvetor.maryland.Radio131091.PlaylistManager.action.LOAD",
								    (Uri) null, context, Radio131091_PlaylistManager.class);
		 // The tag of the playlist to load.
		result_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", tag_);
		// A maximum age of 0 disables the staleness check.
		result_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result_;
	}
	
	/**
	 * Matches the leading part of every action and broadcast string used in this class.
	 */
	static public String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131091.PlaylistManager.";
	}

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing in
	 * this class resets it, so later LOAD and EXPAND requests in the same instance report
	 * cancellation.
	 */
	private volatile boolean cancelled = false;	
	// The LocalBroadcastManager used to broadcast result, error and status 
	// messages from this service.
	private LocalBroadcastManager broadcaster;
	// Tracks the current playlist loading or saving task so that it can be cancelled. 
	// As an IntentService, this service handles its requests one after another on a 
	// single worker thread.
	private volatile PlaylistLoader loader = null;
	
	private volatile PlaylistExpander expander = null;
	
	public Radio131091_PlaylistManager() {
		super("Radio131091_PlaylistManager");
    }
	
	/**
	 * Sets the Status of playlist operations to the specified value and saves the 
	 * new value to this app's preferences.
	 * @param status_
	 */
	private void setStatus(PlaylistStatus status_) {
		// The in-memory value is set first because broadcastError reads it for the STATUS extra,
		// so setStatus must precede broadcastError.
		status = status_;
		SharedPreferences appPrefs_ = getSharedPreferences(
			"com.fenvetor.maryland.Radio131091.PlaylistManager", Context.MODE_PRIVATE);
		if (appPrefs_ != null) {
			SharedPreferences.Editor prefsEditor_ = appPrefs_.edit();
			if (prefsEditor_ != null) {
				prefsEditor_.putString("STATUS", status_.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefsEditor_.commit();
			}
		}		
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates and broadcasts an error Intent that carries the current status.
	 * @param filename Included in the Intent only if the value is not null.
	 * @param playlistId Included in the Intent only if the value is not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent_ = new Intent();
		broadcastIntent_.setAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.ERROR");
		broadcastIntent_.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent_);
		return;
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any request is handled, because every broadcast goes through it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
		
	@Override
    public void onDestroy() {
		// Cancel an active loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		// We only attempt to cancel active expanding tasks.
		if (expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Attempts to retrieve the playlist identified by the specified tag
	 * from storage.
	 * @param tag The tag to use for retrieving the playlist. Using this tag should retrieve the same playlist that was saved under
	 * the same tag using {@link savePlaylist}. 
	 * @param maxAgeMillis Specifies the maximum age of the stored data. A value of 0 or less
	 * disables the check.
	 * @return The retrieved playlist, or null if the retrieval failed. 
	 */
	private Playlist loadPlaylist(String tag, long maxAgeMillis) {
		Playlist playlist_ = null;
		PlaylistStatus newStatus_;
		// Replaces the field on each load so CANCEL and onDestroy target the current loader.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is this time minus savedAtMillis. With a one-day limit of 86,400,000 ms,
				// data saved 90,000,000 ms earlier is STALE. A negative age, from a save time in
				// the future, is also STALE.
				long currentTimeMillis_ = System.currentTimeMillis();
				
				loader.load(this, tag);
				// Ignore the stored playlist if there was an error or loading was cancelled.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedPlaylistAgeMillis_ = currentTimeMillis_ - loader.timestamp; 
					// The stored playlist is too old.
					if (maxAgeMillis > 0
						 && (loadedPlaylistAgeMillis_ < 0
						 || loadedPlaylistAgeMillis_ > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist_ = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh loads, not stale or failed ones.
					AudioService.onPlaylistLoaded(playlist_);
					return playlist_;
				}
				// A cancelled or failed load returns null without calling setStatus, so the status
				// stays LOADING.
				return playlist_;
			} catch (FileNotFoundException notFoundEx_) {
				// The playlist file does not exist in storage. 
				newStatus_ = PlaylistStatus.NOT_FOUND;
			} catch (IOException e_) {
				e_.printStackTrace();
				newStatus_ = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus_);
		}
		return playlist_;
	}
	
	@Override
	protected void onHandleIntent(Intent intent_) {
		if (intent_ != null) {
			String action_ = intent_.getAction();
			
			if ("com.fenvetor.maryland.Radio131091.PlaylistManager.action.LOAD".equals(action_)) {				
				Intent broadcastIntent_;
				setStatus(PlaylistStatus.LOADING);
				String tag_ = intent_.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAgeMillis_ = intent_.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (tag_ == null || "".equals(tag_)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(tag_, null);
				} else {
					Playlist staticPlaylist_ = loadPlaylist(tag_, maxAgeMillis_);
					// Cancellation is checked after loading and overrides a successful result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(tag_, null);
					} else {
						if (staticPlaylist_ != null) {
							if (staticPlaylist_ != null) {
								broadcastIntent_ = new Intent();
								broadcastIntent_.setAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent_.addCategory(Intent.CATEGORY_DEFAULT);
								// Keep the loaded playlist so that other components can access it.
								currentPlaylist = staticPlaylist_;
								// Attach the full name of the playlist. 
								broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", tag_);
								// Attach the id of the playlist.
								broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", staticPlaylist_.id);
								broadcaster.sendBroadcast(broadcastIntent_);
							}
						} else {
							broadcastIntent_ = new Intent();
							broadcastIntent_.setAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent_.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left behind: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING.
							broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", tag_);
							broadcaster.sendBroadcast(broadcastIntent_);
						}
					}
				}
			} else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.action.EXPAND".equals(action_)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this expansion on one playlist even if the static field is
				// reassigned.
				Playlist currentPlaylist_ = currentPlaylist;
				if (currentPlaylist_ != null) {
					Playlist dynamicPlaylist_ = null;
					String currentPlaylistId_ = currentPlaylist_.id;
					// An absent id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it.
					int filesResId_ = intent_.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId_ = intent_.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId_ = intent_.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId_ = intent_.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String dynamicTag_ = intent_.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					// A null tag passes the empty-string test, so with the flag set savePlaylist
					// is still called and reports ERROR_SAVING.
					boolean saveExpandedPlaylist_ = !"".equals(dynamicTag_) 
						&& intent_.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources_ = null;
					// Cancel if the user cancelled during static playlist retrieval.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist_.id);
						return;
					} else if ((currentPlaylist_ != null) && (resources_ = getResources()) != null) {
						String[] fileNames_ = null;
						String[] titles_ = null;
						String[] descs_ = null;
						String[] trackTypes_ = null;
						PlaylistExpander expander_ = null;
						// Stored in the field so CANCEL and onDestroy can cancel it.
						expander = new PlaylistExpander(currentPlaylist_.id, currentPlaylist_.name);
						if ((expander_ = expander) != null) {
							fileNames_ = resources_.getStringArray(filesResId_);
							titles_ = resources_.getStringArray(titlesResId_);
							descs_ = resources_.getStringArray(descriptionsResId_);
							trackTypes_ = resources_.getStringArray(trackTypesResId_);
							// Copy the properties of the current playlist into the expander.
							expander_.name = currentPlaylist_.name;
							expander_.author = currentPlaylist_.author;
							expander_.description = currentPlaylist_.description;
							expander_.imageUrl = currentPlaylist_.imageUrl;
							// Add the audio items described by the resource arrays and build the expanded playlist.
							dynamicPlaylist_ = expander_.expand(fileNames_, titles_, descs_, trackTypes_).build();
						}
					}
					// A cancelled expander wins over any built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId_);
					} else if (dynamicPlaylist_ != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion. The
						// static field is replaced with the expanded one afterwards.
						AudioService.onPlaylistExpanded(currentPlaylist_);		
						if (dynamicPlaylist_ != null) {
							Intent broadcastIntent_ = new Intent();
							broadcastIntent_.setAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent_.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the expanded playlist so that other components can access it.
							currentPlaylist = dynamicPlaylist_;
							// Attach the id of the playlist.
							broadcastIntent_.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", dynamicPlaylist_.id);
							broadcaster.sendBroadcast(broadcastIntent_);				
						}	
						// Save the expanded playlist as indicated by options
						if (saveExpandedPlaylist_) savePlaylist(dynamicPlaylist_, dynamicTag_);					
					} else {
						// Expanding error if we reach this point. For example, no resources were available or no 
						// playlist was returned by the expander.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId_);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.action.SAVE".equals(action_)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again before it writes.
				savePlaylist(currentPlaylist, intent_.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME"));
			}
			// Cancellation is handled in onStartCommand.
			else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.action.CANCEL".equals(action_)) {
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent_, int flags_, int startId_) {
		// Runs on the main thread, so CANCEL takes effect while the worker is still busy with an
		// earlier request.
		if (intent_ != null) {
			String action_ = intent_.getAction();			
			// Cancel requests are handled immediately rather than being 
			// added to the work queue.
			if ("com.fenvetor.maryland.Radio131091.PlaylistManager.action.CANCEL".equals(action_)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Don't retain this instance of the service.
				stopSelf();
            }
		}
		// CANCEL is also queued by super, and the empty branch in onHandleIntent then ignores it.
		return super.onStartCommand(intent_, flags_, startId_);
	}
}
