/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, dispatching on the LOAD, EXPAND, SAVE and CANCEL action names built from PREFIX. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through getStatus and the is* helpers even when the service is not running. Results
 * go out as local broadcasts carrying the filename, playlist id or status. A successful LOAD or
 * EXPAND replaces the static currentPlaylist, which EXPAND and SAVE then read, so EXPAND only
 * works after a playlist has been loaded or set. CANCEL is acted on in onStartCommand on the main
 * thread, reaching a running job through the volatile loader, expander and cancelled fields.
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

/*
 * IntentService that loads, expands and saves playlist files.
 * 
 * The last loaded playlist is kept here (static to the service) for access by activities and
 * other services.
 */

public class Radio131076_PlaylistManager extends IntentService {
	/* statics */
	private static final String PREFIX = "com.fenvetor.maryland.Radio131076.PlaylistManager.";
	/**
	 * Extra keys use this prefix, not PREFIX, so senders must build keys the same way for them to
	 * be read.
	 */
	private static final String EXTRA_PREFIX = "com.fenvetor.maryland.PlaylistManager.extra.";
	/**
	 * Name of the preferences file whose "STATUS" entry mirrors the status field.
	 */
	private static final String PREFERENCES_NAME = "com.fenvetor.maryland.Radio131076.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance and is shared with activities and other
	 * services.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Lets callers build matching action and broadcast names, e.g. getPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static final String getPrefix() {
		return PREFIX;
	}

	/* loading playlists */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/* parameters, broadcast intent and messages */
	private volatile boolean cancelled;
	/**
	 * Read by broadcastError and the not-loaded broadcast for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Radio131076_PlaylistManager() {
		super("Radio131076_PlaylistManager");
	}

	/* create an intent to load a new playlist (file) asynchronously */
	static final Intent createLoadIntent(Context context, String filename) {
		// Only the filename is needed; the action routes the intent to the LOAD branch of
		// onHandleIntent.
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio131076_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis > 0; without this extra the LOAD branch would default to one day.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/* load a playlist file using the playlist loader and update the status */
	private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null for a cancelled or failed load, a stale or missing file and an IO error; a
		// cancelled or failed load leaves the status unchanged.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// current time, to compute the age of the playlist file
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// loading cancelled or failed?
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist; // null
				}
				// Example: currentTime 10000 and timestamp 4000 give an age of 6000; with
				// maxAgeMillis 5000 the file is STALE. A negative age, meaning a timestamp in the
				// future, is treated as stale too.
				long existingFileAgeInMillis = currentTime - loader.timestamp;
				// file is too old to keep and use?
				if (maxAgeMillis > 0 && (existingFileAgeInMillis < 0 || existingFileAgeInMillis > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return playlist; // null
				}
				// AudioService is told about the playlist here, before onHandleIntent stores it as
				// currentPlaylist.
				playlist = loader.createPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// update the playlist used by the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a service instance;
	 * UNKNOWN if no status was ever written.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
	 * filename, without touching the file system.
	 */
	private final void savePlaylist(Playlist playlist, String filename) {
		// check inputs
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 

		// save playlist to file system and broadcast the result when done
		updateStatus(PlaylistStatus.SAVING);
		Intent intent;
		// Replaces the loader field; onDestroy does not cancel it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				// broadcast saved message
				intent = new Intent();
				intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				// The saved broadcast carries only the filename, not the playlist id.
				broadcaster.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private final void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so each caller sets it with updateStatus first.
	 */
	private final void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist_id);
		broadcaster.sendBroadcast(intent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static final boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * SAVING and EXPANDING both count as saving here.
	 */
	static final boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result is sent through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public final void onDestroy() {
		// cancel loading if applicable
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding if applicable
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PREFIX + "action.LOAD").equals(action)) {
				// load playlist from disk and then broadcast result
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is missing.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24); // 1 day
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} 
				Playlist pl = loadPlaylist(filename, maxAge);
				// loading was cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				// could not be loaded - the status tells the reason why
				} else if (pl == null) {
					Intent intent1 = new Intent();
					intent1.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(intent1);
				// all is good; tell everyone else about the good news
				} else if (pl != null) {
					// broadcast message
					Intent intent1 = new Intent();
					intent1.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers that call getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = pl;
					intent1.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", pl.id);
					broadcaster.sendBroadcast(intent1);
				}
			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				// expand tracks of an already loaded playlist and then broadcast result
				updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored.
				Playlist pl = currentPlaylist; 
				if (pl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String plid = pl.id;
				// The four ids index string arrays in the app resources; senders must supply all
				// of them.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					// need some stuff before loading and using the contents of the playlist
					Resources res = getResources();
					if (res != null) {
						// The expander copies the loaded playlist's metadata, then builds a new
						// playlist from the four parallel resource arrays.
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = pl.description;
							expander.author = pl.author;
							expander.genre = pl.genre;
							expander.language = pl.language;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// expanding was cancelled?
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
				// could not be expanded
				} else if (expanded == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				} else {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the loaded playlist pl, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(pl);
					// broadcast message
					if (expanded != null) {
						Intent intent1 = new Intent();
						intent1.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intent1.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(intent1);
					}
					// need to save playlist after expanding?
					if (saveAfterExpanding) {
						// Runs on the same worker thread after the expanded broadcast, so
						// receivers hear of the expansion before the save result.
						savePlaylist(expanded, filename);
					}
				}
			} else if ((PREFIX + "action.SAVE").equals(action)) {
				// save playlist to file system, report result to activity
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((PREFIX + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL can stop a job still
	 * running in onHandleIntent. The cancelled flag stays true for this instance, so a later
	 * EXPAND it handles ends as CANCELLED_EXPANDING.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel loading and expanding, then stop the service
		if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Passes every intent, CANCEL included, to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
