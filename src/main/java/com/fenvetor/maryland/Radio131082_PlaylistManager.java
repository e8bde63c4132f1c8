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
 * Each intent is handled on one worker thread, one at a time in arrival order. Status is mirrored
 * into shared preferences so other components can read it with readStatus() without binding to the
 * service.
 */
public class Radio131082_PlaylistManager extends IntentService {

	/**
	 * This string names the shared-preferences file and also prefixes every broadcast action, so
	 * changing it changes both.
	 */
	private static final String PREFS = "com.fenvetor.maryland.Radio131082.PlaylistManager";
	/**
	 * The stored value is PlaylistStatus.name(), and readStatus() parses it with valueOf().
	 * Renaming an enum constant makes an already stored value fail to parse.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	//  PlaylistManager actions
	
	private static final String ACTION_PLAYLIST_MANAGER_LOAD = 
			"com.fenvetor.maryland.Radio131082.PlaylistManager.action.LOAD";
	
	/**
	 * CANCEL takes effect in onStartCommand() on the main thread, while an earlier intent may
	 * still be running. Its queued copy does nothing in onHandleIntent().
	 */
	private static final String ACTION_PLAYLIST_MANAGER_CANCEL = 
			"com.fenvetor.maryland.Radio131082.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_MANAGER_EXPAND = 
			"com.fenvetor.maryland.Radio131082.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_PLAYLIST_MANAGER_SAVE = 
			"com.fenvetor.maryland.Radio131082.PlaylistManager.action.SAVE";
	
	//  broadcast actions
	
	static final String BROADCAST_PLAYLIST_LOADED =
			PREFS + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when loading produced no playlist. EXTRA_STATUS carries the reason that loadPlaylist()
	 * set, such as NOT_FOUND, STALE or ERROR_LOADING.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFS + ".broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED =
			PREFS + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries the current status name, plus the filename and playlist id only when they are
	 * non-null.
	 */
	static final String BROADCAST_PLAYLIST_MANAGER_ERROR =
			PREFS + ".broadcast.ERROR";
	
	//  extras
	private static final String EXTRA_FILENAME = 
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	
	/**
	 * These four extras name string-array resources and are read with a default of 0.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * This is honoured only when the filename is not empty. A null filename passes that test, but
	 * savePlaylist() then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Zero or a negative value turns the age check off. The one-day default of 86400000 ms (24 *
	 * 60 * 60 * 1000) applies only when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Package-visible because receivers of the broadcasts read these two extras.
	 */
	static final String EXTRA_PLAYLIST_ID = 
			"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = 
			"com.fenvetor.maryland.PlaylistManager.extra.STATUS";
	
	//  this single playlist is shared by all components of the application
	//
	//  once it has been loaded or expanded, any location in the application
	//  can access it via the static call getCurrentPlaylist() to populate
	//  UI elements with its data, without again accessing the underlying
	//  data source
	//
	//  the current playlist is set here in the intent service, and
	//  via the static call setCurrentPlaylist()
	
	private static Playlist currentPlaylist;
	
	//  this local broadcaster is used to communicate result status
	//  to clients via broadcast intents
	
	private android.support.v4.content.LocalBroadcastManager 
		broadcaster;
	//------------------------------------------------------------------
	//  volatile status and async job controllers
	//------------------------------------------------------------------
	//  the current status is set in the service itself via the method
	//  setStatus() and also read from shared preferences by clients
	//  via the static call readStatus();
	//
	//  it is default unknown until some action has been taken
	
	private volatile PlaylistStatus
	
		status = PlaylistStatus.UNKNOWN;
	
	// these controllers are volatile because they are set in 
	// onHandleIntent on the worker thread, and accessed in 
	// onStartCommand and onDestroy on the main thread

	private volatile Playlist.PlaylistLoader
		
		loader;
	
	/**
	 * Assigned on the worker thread before expanding, so the main thread can cancel a running
	 * expansion.
	 */
	private volatile Playlist.PlaylistExpander
	
		expander;
		
	/**
	 * Only ever set to true, in onStartCommand(); it is checked between steps in onHandleIntent().
	 */
	private volatile boolean
	
		cancelled;

	//------------------------------------------------------------------
	//  methods for clients of the intent service
	//------------------------------------------------------------------
	
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = null;
		
		intent = new Intent(ACTION_PLAYLIST_MANAGER_LOAD);
		// Setting the class makes the intent explicit to this service.
		intent.setClass(context, Radio131082_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so a saved playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
	//------------------------------------------------------------------
	//  static shared playlist and status methods
	//------------------------------------------------------------------
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		// valueOf() throws IllegalArgumentException for a name that matches no constant.
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, since expansion works on the playlist just loaded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.LOADING
				|| (current == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING also counts as saving, because an expansion may save its result afterwards.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return (current == PlaylistStatus.SAVING
				|| (current == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The trailing dot makes this a prefix: appending "broadcast.PLAYLIST_LOADED" gives
	 * BROADCAST_PLAYLIST_LOADED.
	 */
	public static String getPrefsName() {
		return PREFS + ".";
	}
	static void setCurrentPlaylist(Playlist playlistObject) {
		currentPlaylist = playlistObject;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//------------------------------------------------------------------
	//  the Intent service and its lifecycle callbacks
	//------------------------------------------------------------------
	
	public Radio131082_PlaylistManager() {
		// This name is given to the worker thread.
		super("Radio131082_PlaylistManager");
	}
	
	/**
	 * The field is updated first for code inside the service. commit() writes synchronously, so a
	 * receiver calling readStatus() after a broadcast sees this value.
	 */
	private void setStatus(PlaylistStatus load_status) {
		
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		status = load_status;
		prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, load_status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This reads the status field, so setStatus() has to be called before broadcastError().
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(
				this);

	}

	/**
	 * Runs on the main thread, possibly while the worker is still inside a load or expansion.
	 * During SAVING the loader field holds the save loader, so it is left alone.
	 */
	@Override
	public void onDestroy() {
		
		// unless a save is in progress, a loader that is still
		// active or pending is marked as cancelled
		
		if (status != PlaylistStatus.SAVING
					&& loader != null 
					&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// an expander that is still running or pending is cancelled
		
		if (expander != null 
					&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{

		String load_filename, save_filename;
		String action;

		Playlist loadedPlaylist, expandedPlaylist;
		
		long max_age_ms;
		int  
		
			files_res_id, titles_res_id, 
			
			descriptions_res_id, track_types_res_id;
		
		boolean save_after_expanding;
		
		if (intent != null) {
			
			action = intent.getAction();

			// service loads a saved playlist, unless it is older
			// than the maximum age (default one day)
			
			if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action)) {
				
				// Set first so isLoading() is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				load_filename = intent.getStringExtra(
						EXTRA_FILENAME);
				max_age_ms = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				// A null or empty filename is rejected before any loader is created.
				if (load_filename == null || "".equals(load_filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(load_filename, null);
					return;
				}
				
				// load and parse sub action
				
				loadedPlaylist = loadPlaylist(load_filename, max_age_ms);
				
				// if the intent service was cancelled, or the loader
				// was cancelled, or the expander was cancelled, then set the
				// cancelled status and broadcast a cancelled loading
				
				if (cancelled || 
						(loader != null 
								&& loader.isCancelled()) 
						|| (expander != null 
								&& expander.isCancelled())) {
					// This check comes before the null check, so a cancellation is reported as
					// CANCELLED_LOADING rather than as not loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(load_filename, null);
					return;
				}

				// if the playlist could not be loaded, broadcast
				// that it was not loaded, along with the status
				// set by the sub action
				
				if (loadedPlaylist == null) {
					// No setStatus() call here; the status set inside loadPlaylist() is what gets
					// sent.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, load_filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}

				// successfully loaded a playlist from the file, and
				// broadcast it, so that other application components 
				// can initiate their tasks based on the loaded playlist
			
				if (loadedPlaylist != null) {
					// currentPlaylist is assigned before the broadcast goes out, so a receiver
					// calling getCurrentPlaylist() gets this playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// this is the (one, final, application-wide) reference
					// to the current playlist instance
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, load_filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
							loadedPlaylist.id);
					// Broadcasts the Intent to receivers in this app.
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
			}
			// service expands the current playlist from resource arrays
			else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action)) {
				// Expansion always starts from currentPlaylist. If nothing has been loaded,
				// ERROR_EXPANDING is broadcast with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				// playlist to expand is the current shared playlist
				loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so every later cancel or error broadcast names the
				// source playlist.
				String loadedPlaylistId = loadedPlaylist.id;
				files_res_id = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				titles_res_id = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				descriptions_res_id = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				track_types_res_id = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				save_filename = intent.getStringExtra(
						EXTRA_FILENAME);
				save_after_expanding = 
						(!"".equals(save_filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
				// EXPANDING SUB ACTION
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					expandedPlaylist = null;
					return;
				}
				else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand() runs so onStartCommand() and
						// onDestroy() can cancel it mid-run.
						expander = 
								new Playlist.PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.name);
						if (expander != null) {
							String
								fileArray[] = resources.getStringArray(
									files_res_id), 
								titlesArray[] = resources.getStringArray(
									titles_res_id), 
								descriptionsArray[] = resources.getStringArray(
									descriptions_res_id), 
								trackTypesArray[] = resources.getStringArray(
									track_types_res_id);
							// These settings carry over from the loaded playlist to the expanded
							// one.
							expander.baseUrl = loadedPlaylist.baseUrl;
							expander.version = loadedPlaylist.version;
							expander.path = loadedPlaylist.folder;
							expander.sortOrder = loadedPlaylist.sortOrder;
							expandedPlaylist = expander.expand(fileArray, titlesArray, 
									descriptionsArray, trackTypesArray).build();
						}
						else expandedPlaylist = null;
					}
					else expandedPlaylist = null;
				}
				else expandedPlaylist = null;
				
				// if the expansion was externally cancelled, then 
				// broadcast the status and get out of here

				if (expander != null && expander.isCancelled()) {
					// Checked after expand() returns because a cancel from the main thread can
					// land during expansion; any result is discarded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				
				// if the new expanding playlist has been successfully 
				// completed, then broadcast its successful creation, 
				// so that other application components can initiate 
				// their tasks based on the new playlist

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// hand the playlist over to the audio service
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// this is the (one, final, application-wide) reference
						// to the current playlist instance
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(
								EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Broadcasts the Intent to receivers in this app.
						broadcaster.sendBroadcast(intent2);
					}
					// The save runs after the EXPANDED broadcast, so status then moves to SAVING
					// and on to SAVED or ERROR_SAVING.
					if (save_after_expanding) {
						savePlaylist(expandedPlaylist, save_filename);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			}
			else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action)) {
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist().
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(
								EXTRA_FILENAME));
			}	
			else if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(action)) {

				// cancellation is handled in onStartCommand()
			}
		}
		
	}
	
	/**
	 * Runs on the main thread for every start, before the intent is queued. That is why CANCEL can
	 * interrupt a running job. super still queues the intent, and stopSelf() leads to onDestroy(),
	 * which cancels again.
	 */
	@Override
	public int onStartCommand(
			Intent intent, int flags, int startId) {
		// This is called each time the application sends a
		// new Intent to the Service, and is used here to
		// handle (mid-call) cancellation
		
		if (intent != null) {
			if (ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction())) 
			{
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
	
	/**
	 * Returns null for a stale, missing or unreadable file; the status records which of these
	 * happened.
	 */
	private Playlist loadPlaylist(String filename, long max_age_ms) {
		
		Playlist playlist = null;
		
		long now, age;
		
		// The field is replaced on every load so cancellation always reaches the current loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.hasFailed() && !loader.isCancelled()) {
					// Example: with max 86400000 and startTime 90000000 ms before now, age is
					// 90000000 and the playlist is STALE. A negative age, meaning startTime is
					// after now, is stale too.
					age = now - loader.timestamp;
					if (max_age_ms > 0 && 
							(age < 0 || age > max_age_ms)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service gets the playlist before onHandleIntent() broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException wth) {
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass, which keeps NOT_FOUND distinct.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException wth) {
				wth.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Any path that does not reach the end of the try, such as a null playlist, an empty name or
	 * an IOException, ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String save_filename) {
		
		boolean saved = false;
		
		if (playlist != null && 
				(save_filename != null 
					&& !"".equals(save_filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with a save loader, which onDestroy() leaves running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, save_filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, save_filename);
					// Broadcasts the Intent to receivers in this app.
					broadcaster.sendBroadcast(intent);
				} catch (IOException wth) {
					wth.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(save_filename, null);
		}
	}
}
