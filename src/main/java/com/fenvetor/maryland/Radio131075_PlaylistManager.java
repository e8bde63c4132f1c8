/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast.
 * Requests are intents whose action picks the branch in onHandleIntent; a cancel request is caught
 * early in onStartCommand on the main thread, which flags the loader and expander that the worker
 * thread is using. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static helpers at the end can answer without starting the service. The playlist lives in
 * a static field: a load sets it, and an expand reads it and replaces it.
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

public class Radio131075_PlaylistManager extends IntentService {
	/**
	 * Shared by every request action and every broadcast name, and returned by getActionPrefix so
	 * receivers can match what this service sends.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131075.PlaylistManager.";

	// Prefix used by the intent extras.
	private static final String EXTRA_PREFIX = "com.fenvetor.maryland.PlaylistManager.";

	// Actions:
	// Load a playlist from a local file.
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

	// Expand the current playlist from string-array resources.
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

	// Save the "current" playlist to a local file.
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

	// "Cancel" an operation in progress.
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent parameters:
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Load and save read the file name from this key; on expand it names where to save afterwards;
	 * loaded, saved and not-loaded broadcasts send it back.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	// STRING ARRAY RESOURCE ID
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// STRING ARRAY RESOURCE ID
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	// STRING ARRAY RESOURCE ID
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	// STRING ARRAY RESOURCE ID
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// BOOLEAN
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// Return parameters:
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Holds status.name() at sending time, in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Broadcasts:
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Volatile because onStartCommand and onDestroy touch these objects on the main thread while
	 * onHandleIntent uses them on the worker thread. savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// Preferences used to persist the status:
	private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131075.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * In-process copy of the last setStatus value; the static helpers read the copy in preferences
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request; the load branch checks it after loading and the expand branch
	 * before expanding.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the playlist outlives this service instance and can be read through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Radio131075_PlaylistManager() {
		super("Radio131075_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// HELPER FUNCTIONS FOR CREATING INTENTS.

	/**
	 * Creates an intent for an action to load a playlist
	 * @param ctx context used to address this service
	 * @param filename file to load the playlist from
	 * @return Intent that can be passed to startService() (never null)
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Radio131075_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the freshness test in loadPlaylist, so a file of any age is
		// accepted; without this extra the default would be 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // always load

		return(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also uses the loader field, so the SAVING check lets a save in progress finish,
		// while a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&    // don't cancel saving
			(loader != null) &&
			((loader.isRunning() || loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((expander != null) &&
			((expander.isRunning() || expander.isPending()))) expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because onHandleIntent gets intents in queue order, only
			// after the current job ends; flagging the loader and expander lets the running job
			// see it. The intent still goes to super and is queued, and onHandleIntent then
			// ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours, used when the caller leaves the extra out.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);    // 24 hours in msecs

				Playlist newPlaylist = null;

				if ((filename != null) && (!"".equals(filename))) {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					// Invalid filename?!

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// See if the job was cancelled.

				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Cancellation is checked before the result, so a playlist that did load is
					// dropped and reported as an error with CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The static playlist is replaced before the broadcast is sent, so a receiver
					// calling getCurrentPlaylist sees the new one.
					setCurrentPlaylist(newPlaylist);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING if the loader reported failure without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();

				// Expanding needs a playlist set by an earlier load or expand.
				if (currentPlaylist == null) {
					// Current playlist has somehow gotten lost?!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = currentPlaylist.id;

				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// below would throw; the caller must supply all four arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off; a null one still honours the flag, and
				// savePlaylist then ends with ERROR_SAVING.
				boolean savePlaylistAfterExpanding =
					("".equals(savePlaylistFilename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {

						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
							currentPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Reads the volatile field once, so this expansion uses one object
							// even if the field is read or cancelled from the main thread.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = currentPlaylist.description;
							currentExpander.category = currentPlaylist.category;
							currentExpander.author = currentPlaylist.author;
							currentExpander.version = currentPlaylist.version;

							newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// See if the job was cancelled.

				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Let the AudioService know about the expanded playlist.
					AudioService.onPlaylistExpanded(currentPlaylist);

					final String newPlaylistId = newPlaylist.id;

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the static one before its id is
						// broadcast.
						setCurrentPlaylist(newPlaylist);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving comes after the expanded broadcast, so receivers get EXPANDED before
					// SAVED or an error.
					if (savePlaylistAfterExpanding)
						savePlaylist(newPlaylist, savePlaylistFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever getCurrentPlaylist holds; with no playlist, savePlaylist
				// broadcasts ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. Handled by onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return (null);
		}
		Playlist newPlaylist = null;
		try {
			// Time is taken before the file is read, so the age is counted from the start of the
			// request.
			long nowMilliSecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMilliSecs = nowMilliSecs - loader.timestamp;
				// Max age 0 or less accepts any timestamp. With the 24-hour default, a file
				// stamped 2 hours ago has age 7200000, so it is FRESH; one stamped 30 hours ago
				// has age 108000000, so it is STALE; a timestamp in the future gives a negative
				// age, so it is STALE.
				if ((maxAgeMillisecs <= 0) ||
					((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMillisecs))) {
					newPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Make sure the AudioService also knows that this playlist has been loaded.
					AudioService.onPlaylistLoaded(newPlaylist);
				} else
					setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e1) {
			// A missing file gets its own status so receivers can tell it apart from other I/O
			// errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (newPlaylist);
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		boolean error = false;

		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// The loader is rebuilt around the playlist to write it out; this shared use of
				// the field is why onDestroy checks for SAVING.
				loader = new Playlist.PlaylistLoader(playlist);

				if (loader == null) return;
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Now broadcast that the playlist has been saved.

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here skips the error block, which is reached only by bad input or
					// an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else error = true;
		} else error = true;

		if (error) {
			// Nothing to save, or saving failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status so it can be read without starting the service.

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Every caller calls setStatus first, so this name describes the failure being reported.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// SHORTCUT METHODS TO AVOID HAVING TO FIRE UP THE SERVICE TO CHECK ITS STATUS:

	static PlaylistStatus readStatus(ContextWrapper appCtx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name; a
			// missing key leaves UNKNOWN.
			status = PlaylistStatus.valueOf(
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper appCtx) {
		// Reads the persisted status, so the answer is the last value setStatus wrote, whether or
		// not the service is running.
		PlaylistStatus status = readStatus(appCtx);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper appCtx) {
		PlaylistStatus status = readStatus(appCtx);
		// True while a save or an expansion is recorded; an expansion can lead to a save.
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper appCtx) {
		PlaylistStatus status = readStatus(appCtx);
		return (status == PlaylistStatus.EXPANDING);
	}
}
