/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * to the app through local broadcasts. Each action records its progress by calling setStatus,
 * which writes the status to SharedPreferences so that the static helpers (getStatus, isExpanding
 * and others) can read it from other components. The static currentPlaylist links the actions: a
 * successful LOAD stores the playlist there, EXPAND reads it and replaces it with the expanded
 * result, and SAVE writes out whatever it holds. CANCEL is handled in onStartCommand on the main
 * thread, where it sets flags that the worker-thread code checks.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131062_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name begins with this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String	BROADCAST_NAMESPACE            = "com.fenvetor.maryland.Radio131062.PlaylistManager.";
	public static final String	ACTION_CANCEL                  = BROADCAST_NAMESPACE + "action.CANCEL";
	public static final String	ACTION_LOAD                    = BROADCAST_NAMESPACE + "action.LOAD";
	public static final String	ACTION_EXPAND                  = BROADCAST_NAMESPACE + "action.EXPAND";
	public static final String	ACTION_SAVE                    = BROADCAST_NAMESPACE + "action.SAVE";

	public static final String	BROADCAST_PLAYLIST_LOADED      = BROADCAST_NAMESPACE + "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED       = BROADCAST_NAMESPACE + "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR                = BROADCAST_NAMESPACE + "broadcast.ERROR";

	/**
	 * The prefs file and key where setStatus stores the enum name and getStatus reads it back.
	 */
	public static final String	SHARED_PREFS                   = "com.fenvetor.maryland.Radio131062.PlaylistManager";
	public static final String	SHARED_PREFS_STATUS_KEY        = "STATUS";

	public static final String	EXTRA_FILES_RES_ID             = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID            = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID      = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID       = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_FILENAME                 = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS        = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING     = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID              = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS                   = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";

	/**
	 * Static, so the playlist stays available to later intents and to getCurrentPlaylist even
	 * after the service instance is destroyed once its queue empties.
	 */
	private static Playlist		currentPlaylist                = null;

	private LocalBroadcastManager		broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile PlaylistStatus	status                         = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean	cancelled;

	public Radio131062_PlaylistManager() {
		super("Radio131062_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check, because loadPlaylist applies it
	 * only when maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131062_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; on success it sets FRESH
	 * and hands the playlist to AudioService. Age is measured from a time taken before the load.
	 * For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms earlier, the
	 * playlist is STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			long eventTime = System.currentTimeMillis();

			loader.load(this, filename);
			// Cancel and failure return without a new status, so the stored status stays LOADING.
			if (loader.isCancelled()) {
				return playlist;
			}
			else if (loader.hasFailed()) {
				return playlist;
			}

			long ageMillis = eventTime - loader.timestamp;
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			errorStatus = PlaylistStatus.ERROR_LOADING;

			e.printStackTrace();
		}

		// errorStatus stays UNKNOWN on every path except the two catches, so only exceptions set
		// the status here.
		if (errorStatus != PlaylistStatus.UNKNOWN) {
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Reflects the last status persisted by any instance; valueOf throws if the stored string is
	 * not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return BROADCAST_NAMESPACE;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING, as does an
	 * IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with one that wraps the playlist; onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory field, used by broadcast extras, in step with the persisted value;
	 * commit writes synchronously, which is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling this.
	 */
	private void broadcastError(String basicFilename, String playlistId) {
		Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (basicFilename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, basicFilename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast the status.
		broadcaster.sendBroadcast(msgIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio131062_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, while a pending or running load and expansion are
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The system can deliver a null intent when it restarts the service.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent;
			// any value of 0 or less disables the check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L  // Max age of one day is just the default and will be
					* 60  // overridden by passing in "EXTRA_MAX_AGE_MILLISECS = -1".
					* 60
					* 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel seen through the flag, the loader or the expander is reported as
			// CANCELLED_LOADING. Otherwise a null playlist broadcasts NOT_LOADED carrying whatever
			// status loadPlaylist left (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
			// failure without an exception).
			if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						msgIntent.putExtra(EXTRA_FILENAME, filename);
						msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the status.
						broadcaster.sendBroadcast(msgIntent);
					}
				}
				else {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_STATUS, status.name());
					msgIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast the status.
					broadcaster.sendBroadcast(msgIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A snapshot, so a concurrent setCurrentPlaylist cannot change the source partway
			// through.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String fromPlaylistId = sourcePlaylist.id;
			Playlist expandedPlaylist = null;

			// Each id defaults to 0, so the caller must supply all four string-array resources for
			// getStringArray to succeed.
			int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, because "".equals(null) is false, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Checked before any resources are read, so a cancel that arrives first skips the
			// expansion work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (expander != null) {
						String[] rawFiles = res.getStringArray(filesResourceId);
						String[] rawTitles = res.getStringArray(titlesResourceId);
						String[] rawDescriptions = res.getStringArray(descriptionsResourceId);
						String[] rawTrackTypes = res.getStringArray(trackTypesResourceId);

						// Copies the source metadata before the expansion so that build() carries
						// it into the new playlist.
						expander.author = sourcePlaylist.author;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.description = sourcePlaylist.description;
						expander.date = sourcePlaylist.date;
						expandedPlaylist = expander.expand(rawFiles, rawTitles, rawDescriptions, rawTrackTypes).build();
					}
				}
			}

			// A cancel during the expansion takes precedence over any result it produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fromPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				// Order: mark EXPANDED, notify AudioService with the source, replace
				// currentPlaylist, broadcast, then optionally save the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);

				// Hand the playlist that was expanded to the AudioService.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (expandedPlaylist != null) {
					Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					// Broadcast the status.
					broadcaster.sendBroadcast(msgIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, fromPlaylistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at that moment, which may be a loaded or an
			// expanded playlist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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

		return super.onStartCommand(intent, flags, startId);
	}

}
