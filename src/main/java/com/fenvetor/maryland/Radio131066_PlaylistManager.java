/*
 * Runs playlist jobs on the IntentService worker thread: loading from a file, expanding from
 * string-array resources and saving to a file, each chosen by the action of the incoming Intent
 * and reported through local broadcasts. Loaded and expanded playlists go into the static
 * currentPlaylist, which later expand and save jobs read and the static accessors expose. Each
 * status change goes through setStatus, which also persists it so getStatus and the is... helpers
 * can read it from other components. Cancel requests are caught in onStartCommand on the main
 * thread, which sets the volatile flags that the worker checks after loading or expanding.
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

public class Radio131066_PlaylistManager extends IntentService {

	// Actions this service can be started for
	public static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131066.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131066.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131066.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131066.PlaylistManager.action.CANCEL";

	// Actions this service will broadcast
	public static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131066.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131066.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.fenvetor.maryland.Radio131066.PlaylistManager.broadcast.ERROR";

	// Keys for data associated with above actions and broadcasts
	public static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and write these while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; set after a successful load or expand, or
	 * through setCurrentPlaylist, and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an IntentService.  Invoked by Android to create the service as
	 * a standalone component.
	 */
	public Radio131066_PlaylistManager() {
		super("Radio131066_PlaylistManager");
	}
	
	/**
	 * Stores a max age of 0, which turns off the staleness check; an Intent built without this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio131066_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. The
	 * last three set their own status, while cancellation and failure leave the status the caller
	 * set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// A max age of zero or less disables the staleness check
				long loadAge = now - loader.timestamp;
				if((maxAgeMilliSecs > 0) 
						&& ((loadAge < 0) || loadAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the last name written by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvetor.maryland.Radio131066.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which lack the
	 * "Radio131066." segment.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131066.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Radio131066_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws, it sets
	 * ERROR_SAVING and sends an error broadcast. Success sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if((playlist != null) && (fileName != null) && ! "".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				boolean saveSucceeded = true;
				try {
					loader.save(this, fileName);
				}
				catch (IOException e) {
					saveSucceeded = false;
					e.printStackTrace();
				}
				if(saveSucceeded) {
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.maryland.Radio131066.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which failure happened; the file name and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio131066_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager =  LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called by Android when this service is stopped. The status is
	 * not changed.
	 */
	@Override
	public void onDestroy() {
		// Leaves the loader alone while the status is SAVING, so a save in progress is not marked
		// cancelled.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through the error broadcast rather than PLAYLIST_NOT_LOADED.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent here tells why, such as STALE, NOT_FOUND or ERROR_LOADING, or
			// LOADING when the loader failed without throwing.
			if(p == null) {
				Intent intentOut = new Intent();
				intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
				intentOut.putExtra(EXTRA_STATUS, status.name());
				intentOut.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentOut);
			} else {
				if(p != null) {
					Intent intentOut = new Intent();
					intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					intentOut.putExtra(EXTRA_FILENAME, filename);
					intentOut.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(intentOut);
				}
				return;
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			String id = null;
			String filename;
			// Expansion starts from the shared current playlist, not from the Intent, so a load or
			// setCurrentPlaylist must have run first.
			Playlist intentPl = currentPlaylist;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			if(intentPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			id = intentPl.id;
			// Each of the four array IDs falls back to 0 when absent, so the caller must supply
			// all of them.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, intentPl.id);
				return;
			}
			else if(intentPl != null) {
				Resources resources = getResources();
				if(resources != null) {
					expander = new Playlist.PlaylistExpander(intentPl.id, intentPl.name);
					if(expander != null) {
						// The four arrays go to expand together, with the directories copied from
						// the current playlist.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.fileDir = intentPl.fileDir;
						expander.titleDir = intentPl.titleDir;
						expander.descDir = intentPl.descDir;
						expander.typeDir = intentPl.typeDir;
						p = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, so a cancel that arrived during expansion discards the
			// result.
			if((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if(p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service gets the playlist as it was before expansion; currentPlaylist
				// is replaced by the expanded one just below.
				AudioService.onPlaylistExpanded(intentPl);
				Intent intentOut = new Intent();
				intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intentOut.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = p;
				intentOut.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(intentOut);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
			// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED before the
			// save result.
			if(save) {
				savePlaylist(p, filename);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// Saves whatever the shared current playlist is; the null check happens in
			// savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		// The cancel Intent is still queued, reaching onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
