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
 * Loads, expands and saves playlists in the background using a
 * {@link Playlist.PlaylistLoader} and a {@link Playlist.PlaylistExpander}.
 * Accepts {@link Intent}s to start these operations and reports their results
 * through local status broadcasts.
 */
public class Radio131097_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last passed to setStatus. broadcastError and onDestroy read this field,
	 * not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a CANCEL intent and checked on the worker thread. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	// --------------------------------------------------------------------------------------------

	public Radio131097_PlaylistManager() {
		// The name is given to the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Radio131097_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(Context ctx, String rmpFileName) {
		Intent createLoadIntent = new Intent(
				"com.fenvetor.maryland.Radio131097.PlaylistManager.action.LOAD", null, ctx,
				Radio131097_PlaylistManager.class);
		createLoadIntent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME", rmpFileName);
		// Zero turns off the age check in loadPlaylist. An intent without this extra gets a
		// one-day limit instead.
		createLoadIntent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L); // No maximum age.
		return createLoadIntent;
	}

	// ================================================================================================================
	//
	// PlaylistLoader Operations
	//
	// ================================================================================================================

	/**
	 * Loads a playlist having the specified file name.
	 * 
	 * @param rmpFileName
	 *            the name of the playlist file
	 * @param maxPlaylistAgeMilliseconds
	 *            the maximum age in milliseconds before the loaded playlist is
	 *            considered stale; not checked if not positive
	 * @return the loaded {@link Playlist}, or <code>null</code> if it is stale
	 *         or cannot be loaded.
	 */
	private Playlist loadPlaylist(String rmpFileName,
			long maxPlaylistAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startLoadTime = System.currentTimeMillis();
				loader.load(this, rmpFileName);
				// A cancelled or failed load that throws nothing leaves playlist null and sets no
				// status here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is load start minus saved timestamp. A start of 100,000,000 with a
					// timestamp of 10,000,000 gives 90,000,000 ms, over the one-day 86,400,000, so
					// the result is STALE.
					long playlistAgeMillisecons = startLoadTime
							- loader.timestamp;
					// A negative age means the timestamp is later than the load start, and it also
					// counts as stale. A limit of zero or less skips both tests.
					if ((maxPlaylistAgeMilliseconds > 0)
							&& ((playlistAgeMillisecons < 0) || (playlistAgeMillisecons > maxPlaylistAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// Caught ahead of its superclass IOException, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// ================================================================================================================
	//
	// Preferences
	//
	// ================================================================================================================

	/**
	 * Prefix used before all shared preference names.
	 */
	public static String getPrefix() {
		return "com.fenvetor.maryland.Radio131097.PlaylistManager.";
	}

	/**
	 * Gets the current {@link PlaylistStatus status} stored in shared
	 * preferences, or {@link PlaylistStatus#UNKNOWN} if none is stored.
	 * 
	 * @param contextWrapper
	 *            any subclass of {@link ContextWrapper}, such as an activity
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.fenvetor.maryland.Radio131097.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored text must match a PlaylistStatus constant name exactly. Otherwise valueOf
			// throws IllegalArgumentException, so renaming a constant affects values already
			// stored.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * @param ctx
	 *            the calling activity
	 * @return <code>true</code> if and only if the stored status is
	 *         {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus hereStatus = readStatus(ctx);
		boolean isSaving = (hereStatus == PlaylistStatus.SAVING)
				|| (hereStatus == PlaylistStatus.EXPANDING);
		return isSaving;
	}

	/**
	 * @param ctx
	 *            the calling activity
	 * @return <code>true</code> if and only if the stored status is
	 *         {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus hereStatus = readStatus(ctx);
		boolean isLoading = (hereStatus == PlaylistStatus.LOADING)
				|| (hereStatus == PlaylistStatus.EXPANDING);
		return isLoading;
	}

	/**
	 * @param ctx
	 *            the calling activity
	 * @return <code>true</code> if and only if the stored status is
	 *         {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus hereStatus = readStatus(ctx);
		boolean isExpanding = (hereStatus == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * Store a new {@link PlaylistStatus status} in shared preferences.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.fenvetor.maryland.Radio131097.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename
	 *            the filename that was involved in the error. May be
	 *            <code>null</code>. A filename is sent when loading or saving.
	 *            <code>null</code> is sent when expanding.
	 * @param playlistId
	 *            the playlist id that was involved in the error. May be
	 *            <code>null</code>. A playlist id is sent when expanding.
	 *            <code>null</code> is sent when loading or saving.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// ================================================================================================================
	//
	// Getters
	//
	// ================================================================================================================

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// ================================================================================================================
	//
	// Setters
	//
	// ================================================================================================================

	static void setLoadedPlaylist(Playlist anotherLoadedPlaylist) {
		loadedPlaylist = anotherLoadedPlaylist;
	}

	// ------------------------------------------------
	// Lifecycle
	// ------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * If the loader or expander is currently loading or expanding a
		 * playlist, give up trying immediately.
		 */
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// Skipped while SAVING because the loader field then holds the saver created by
			// savePlaylist. A running save is left to finish.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// ------------------------------------------------
	// onHandleIntent
	// ------------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.maryland.Radio131097.PlaylistManager.action.LOAD".equals(action)) {
				// Stored first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String rmpFileName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				long maxPlaylistAgeMillisecs = intent.getLongExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // One day.
				// A null or empty name gives ERROR_LOADING and an error broadcast, and no load is
				// attempted.
				if ((rmpFileName != null) && !"".equals(rmpFileName)) {
					Playlist playlist = loadPlaylist(rmpFileName,
							maxPlaylistAgeMillisecs);
					// Any cancel counts here: the CANCEL flag, the loader state, or an expander
					// left by an earlier EXPAND intent.
					if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastLoadedIntent = new Intent();
								broadcastLoadedIntent
										.setAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastLoadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers calling getLoadedPlaylist
								// get this playlist.
								loadedPlaylist = playlist;
								broadcastLoadedIntent.putExtra(
										"com.fenvetor.maryland.PlaylistManager.extra.FILENAME", rmpFileName);
								broadcastLoadedIntent.putExtra(
										"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager
										.sendBroadcast(broadcastLoadedIntent);
							}
						} else {
							Intent broadcastNotLoadedIntent = new Intent();
							broadcastNotLoadedIntent
									.setAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastNotLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist recorded, such as STALE or
							// NOT_FOUND.
							broadcastNotLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS",
									status.name());
							broadcastNotLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
									rmpFileName);
							broadcastManager
									.sendBroadcast(broadcastNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(rmpFileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(rmpFileName, null);
				}
			} else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field. The class-qualified name further down
				// writes the static one.
				Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist != null) {
					final String loadedPlaylistId = loadedPlaylist.id;
					String filename;
					// Each resource id must name a string array. A missing extra leaves 0, and
					// getStringArray then throws Resources.NotFoundException.
					int audioFilesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
							0);
					int audioTitlesResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					int audioDescriptionsResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int audioImagesResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns off saving. A null one still passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!""
							.equals(filename))
							&& intent.getBooleanExtra(
									"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null) {
								String[] tFiles = resources
										.getStringArray(audioFilesResId);
								String[] tTitles = resources
										.getStringArray(audioTitlesResId);
								String[] tDescriptions = resources
										.getStringArray(audioDescriptionsResId);
								String[] tTypes = resources
										.getStringArray(audioImagesResId);
								Playlist.PlaylistExpander expander2 = expander;
								// Metadata is copied from the loaded playlist so the built
								// playlist keeps it alongside the added tracks.
								expander2.description = loadedPlaylist.description;
								expander2.category = loadedPlaylist.category;
								expander2.imageUrl = loadedPlaylist.imageUrl;
								expander2.sortMode = loadedPlaylist.sortMode;
								Playlist.PlaylistExpander expanderWithTracks = expander2
										.expand(tFiles, tTitles, tDescriptions,
												tTypes);
								expandedPlaylist = expanderWithTracks
										.build();
							}
						}
					}
					// Checked after building because a CANCEL intent can cancel the expander from
					// the main thread while addTracks or build runs.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(loadedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastExpandedIntent = new Intent();
								broadcastExpandedIntent
										.setAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastExpandedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Class-qualified to reach the static field past the local
								// variable. It is set before the broadcast so receivers read the
								// expanded playlist.
								Radio131097_PlaylistManager.loadedPlaylist = expandedPlaylist;
								broadcastExpandedIntent.putExtra(
										"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								broadcastManager
										.sendBroadcast(broadcastExpandedIntent);
							}
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, loadedPlaylistId);
						}
					}
				} else {
					// With nothing loaded, the error broadcast carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String rmpFileName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds. A null playlist there, or a null or empty
				// name, ends in ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), rmpFileName);
			} else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * Handled in {@link onStartCommand}.
				 */
			}
		}
	}

	/**
	 * Saves a playlist having the specified exportFileName.
	 * 
	 * @param playlistToBeSaved
	 *            the {@link Playlist} to be saved
	 * @param exportFileName
	 *            the filename to use for the export
	 */
	private void savePlaylist(Playlist playlistToBeSaved, String exportFileName) {
		if ((playlistToBeSaved == null) || (exportFileName == null)
				|| "".equals(exportFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(exportFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means onDestroy sees this saver, and its SAVING check keeps the
			// save from being cancelled.
			loader = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (loader != null) {
				try {
					loader.save(this, exportFileName);
					// SAVED is stored before the broadcast so receivers reading the status see the
					// outcome.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSavedIntent = new Intent();
					broadcastSavedIntent.setAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastSavedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", exportFileName);
					broadcastManager.sendBroadcast(broadcastSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(exportFileName, null);
				}
			}
		}
	}

	// -----------------------------------------------------
	// Respond to a cancel action intent
	// -----------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Handle cancel action here because onHandleIntent does not get called
		 * until the current intent handling has finished.
		 */
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, not the worker, so it can reach the intent currently being
			// handled.
			if ("com.fenvetor.maryland.Radio131097.PlaylistManager.action.CANCEL".equals(action)) {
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
		// super queues every intent for onHandleIntent, CANCEL included, which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
