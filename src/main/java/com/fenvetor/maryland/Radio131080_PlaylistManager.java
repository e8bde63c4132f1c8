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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio131080_PlaylistManager extends IntentService {

	/**
	 * Mirrors the value last written by setStatus; getStatus reads the shared preferences, not
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so every load or expand still queued in this
	 * instance reports cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance. It is replaced after every successful load or
	 * expand, and is null until one succeeds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Class constructor.
	 */
	public Radio131080_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio131080_PlaylistManager");
	}

	/** Action for loading a particular playlist */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Action for expanding the loaded playlist with tracks from string array resources */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * Action for saving the current playlist. The filename is an extra parameter
	 * and only works when a playlist is already loaded and/or expanded.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Action for cancelling an ongoing load or expand operation.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * When the Intent has this extra, it indicates the filename of the playlist
	 * file.
	 * <p>This will hold a string object.
	 */
	private static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	
	/**
	 * The max age of the locally persisted playlist. An older playlist is
	 * {@link PlaylistStatus#STALE STALE} and is not loaded.
	 * <p>This Intent extra defaults to 24 hours.
	 * <p>If you pass zero or a negative value for this extra, the age of the
	 * playlist is not checked.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * When the Intent has this extra, it indicates that you want the
	 * playlist file to be saved to the filename after it is done expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra that holds the PlaylistStatus string name.
	 * <p>Used for broadcasting playlist status changes.
	 */
	private static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra that holds the string playlist ID.
	 * <p>Used for broadcasting playlist status changes.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Broadcast action string for successful playlist load.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action string for failed playlist load.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action string for playlist expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action string for playlist saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action string for error, including when the user cancelled
	 * a load or expand operation (or other exceptional situation).
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Indicates the status of the PlaylistManager, as stored in the shared
	 * preferences of the given context.
	 * @param context the application or other context (must not be null)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(
				"com.fenvetor.maryland.Radio131080.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Key read by getStatus and written by setStatus, both in the same preferences file.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Indicates whether the playlist is currently expanding.
	 * @param context cannot be null
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(getStatus(context));
	}
	/**
	 * Indicates whether the playlist is currently loading or expanding.
	 * @param context cannot be null
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	/**
	 * Indicates whether the playlist is currently saving or expanding.
	 * @param context cannot be null
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131080.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so it is left alone while SAVING to avoid
		// cancelling a save in progress.
		if (!PlaylistStatus.SAVING.equals(status) && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		// The cancel Intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.fenvetor.maryland.Radio131080.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit() writes synchronously, so getStatus in other components sees the new
				// status immediately.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// Returns null without changing status; the caller tests the cancel flags itself.
			if (loader.isCancelled()) return playlist;
			if (loader.hasFailed()) return playlist;
			// loaded without cancellation or failure; only use it if not stale
			final long playlistAgeMillis = now - loader.timestamp;
			// maxAgeMillis <= 0 skips the check. A negative age (timestamp in the future) counts
			// as STALE. Example: a max of 86,400,000 ms with a file written 25 h ago gives an age
			// of 90,000,000 ms, so the result is STALE and null is returned.
			if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to report
			// NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails before anything is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before reassigning loader so that onDestroy does not cancel this save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell cancellation from failure by this status, so callers set it before
		// broadcasting.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Radio131080_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Radio131080_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns an {@link Intent} that you can pass to
	 * {@link Context#startService(Intent) context.startService(Intent)}
	 * to load the given playlist file without checking its age.
	 * <p>Listen for {@link #BROADCAST_PLAYLIST_LOADED},
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} or
	 * {@link #BROADCAST_PLAYLIST_ERROR} Intent broadcasts.
	 * @param context the application or other context
	 * @param playlistFilename the filename of the playlist file
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent playlistLoadIntent = new Intent(ACTION_LOAD, null,
				context, Radio131080_PlaylistManager.class);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check in loadPlaylist.
		playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistLoadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoadingOrExpanding is true even while the extras are
				// validated.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// The expander's flag is also checked because ACTION_CANCEL marks both.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist == null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers whether the file was STALE, NOT_FOUND or failed to load.
					loadedIntent.putExtra(EXTRA_STATUS, status.name());
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; it stays fixed even if currentPlaylist changes
				// during expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id;
				// All four ids are required: 0 is not a valid resource id, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesStr = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypesStr)
									.build();
						}
					}
				}
				// A cancel during expand() is only seen here, after expansion returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers read the expanded
						// playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no playlist loaded, savePlaylist changes this to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
