/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Each step is also stored as a status in private
 * shared preferences, where the static isLoading, isSaving and isExpanding helpers read it.
 * Loading reads a file through Playlist.PlaylistLoader and keeps the result only if its timestamp
 * is within the requested age. Expanding rebuilds the current playlist from four resource string
 * arrays through Playlist.PlaylistExpander, and saving writes the current playlist through a
 * loader. The static current playlist is shared state: load and expand replace it, while expand
 * and save read it, so they need an earlier load or setCurrentPlaylist.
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

public class Radio131077_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the request and broadcast action names; the extra keys below use a different
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131077.PlaylistManager.";
	
	/**
	 * Request actions for start intents; ACTION_CANCEL takes effect in onStartCommand, not in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED carry EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	/**
	 * Milliseconds; zero or negative turns off the staleness check, and a day is used when the
	 * extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = "com.fenvetor.maryland.Radio131077.PlaylistManager";

	/**
	 * Key under which setStatus stores the enum name, and which readStatus parses back.
	 */
	static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * In-memory copy of the last status, read by broadcastError and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, made by either loadPlaylist or savePlaylist; cancellation marks it
	 * through its state field.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and other classes in the package reach it
	 * through the accessors.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param pl
	 *            list to use as activity's current list
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 makes onHandleIntent accept the loaded file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio131077_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Checks last saved status for {@code PlaylistManager}, using saved-state
	 * preferences.
	 * 
	 * @param cw
	 *            the {@code ContextWrapper} to get appropriate preferences
	 * @return {@code true} if the status is {@code PlaylistStatus#EXPANDING},
	 *         {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper cw) {
		// Reads persisted state, so the answer holds even when no service instance is alive.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks last saved status for {@code PlaylistManager}, using saved-state
	 * preferences.
	 * 
	 * @param cw
	 *            the {@code ContextWrapper} to get appropriate preferences
	 * @return {@code true} if the status is either
	 *         {@code PlaylistStatus#LOADING} or
	 *         {@code PlaylistStatus#EXPANDING}, {@code false} otherwise
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks last saved status for {@code PlaylistManager}, using saved-state
	 * preferences.
	 * 
	 * @param cw
	 *            the {@code ContextWrapper} to get appropriate preferences
	 * @return {@code true} if the status is either
	 *         {@code PlaylistStatus#SAVING} or
	 *         {@code PlaylistStatus#EXPANDING}, {@code false} otherwise
	 */
	static boolean isSaving(ContextWrapper cw) {
		// EXPANDING counts as saving too, because an expand request can end with a save.
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_PREFERENCE)) {
				ps = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}

	/**
	 * Creates an IntentService.
	 */
	public Radio131077_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio131077_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Needed before any onHandleIntent call, since every path broadcasts.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If intent is not null
		if (intent != null) {
			// Checks action from Intent (the request)
			final String action = intent.getAction();
			// If cancel was requested
			if (ACTION_CANCEL.equals(action)) {
				// Sets indicator
				cancelled = true;
				// If there is a loader
				if(this.store!=null)
				{
					// Marks the loader so onHandleIntent's isCancelled check after load reports a
					// cancelled load.
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// If there is an expander
				if(this.expander!=null)
				{
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels a loader or expander that is
				// still pending or running.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the base class; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If the loader is loading
		if(status!=PlaylistStatus.SAVING && this.store!=null && (this.store.isRunning() || this.store.isPending()))
		{
			// Tells it to stop
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// If the expander is expanding
		if(this.expander!=null && (this.expander.isPending() || this.expander.isRunning()))
		{
			// A loader is left alone while the status is SAVING, so a save can finish, but an
			// expander is cancelled in any status.
			this.expander.cancel();
		}
		// Calls base class method
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// Status ERROR_LOADING goes out with the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// Checked after loading returns, because a cancel can arrive meanwhile; it wins
				// even over a loaded playlist, so the current playlist is not replaced.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Null means stale, not found, an IO error or a failed loader; EXTRA_STATUS tells
				// which, e.g. STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
				// without an exception.
				if (pl == null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} else {
					if (pl != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers can read it through
						// getCurrentPlaylist.
						setCurrentPlaylist(pl);
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				Playlist original = getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts after expansion.
				String playlistId = original.id;
				// An absent extra gives null, which passes the empty check, so with the save flag
				// set savePlaylist runs and reports ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves afterwards only if requested and the filename is not empty
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources r = this.getResources();
					if (r != null) {
						// Only id and name go to the constructor; the metadata copied below keeps
						// description, dates and author on the expanded list.
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							// The four arrays are passed in parallel to expand.
							int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
							String[] files = r.getStringArray(filesId);
							int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
							String[] titles = r.getStringArray(titlesId);
							int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
							String[] descriptions = r.getStringArray(descriptionsId);
							int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
							String[] trackTypes = r.getStringArray(trackTypesId);
							expander.description = original.description;
							expander.created = original.created;
							expander.author = original.author;
							expander.modified = original.modified;
							pl = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander takes precedence over any result it built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pl != null) {
					// Set before the optional save, which then moves the status to SAVING and then
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Updates the original against which the expanded
					// list was based
					AudioService.onPlaylistExpanded(original);
					// Announces that the Playlist is expanded
					if (pl != null) {
						Intent ci = new Intent();
						ci.setAction(ACTION_PLAYLIST_EXPANDED);
						ci.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded list replaces the original as the current playlist.
						setCurrentPlaylist(pl);
						ci.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(ci);
					}
					// Saves that expanded Playlist if flag was set
					if (saveAfterExpanding) {
						// Saves the Playlist to storage
						savePlaylist(pl, filename);
					}
				} else {
					// Also reached when getResources returned null and nothing was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
				// onStartCommand has already handled cancellations before
				// onHandleIntent is called
			}
		}
	}

	/**
	 * Updates the field, then persists with commit, which writes synchronously so readStatus
	 * elsewhere sees the new value at once.
	 */
	private void setStatus(PlaylistStatus ps) {
		this.status = ps;
		SharedPreferences sp = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(STATUS_PREFERENCE, ps.name());
				ed.commit();
			}
		}
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns; every other path, including an IOException,
	 * falls through to the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			// Saves the Playlist to storage
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach it, though onDestroy skips loaders while
			// the status is SAVING.
			store = new Playlist.PlaylistLoader(pl);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null unless the file loaded, was not cancelled, did not fail and is fresh enough.
	 */
	private Playlist loadPlaylist(String filename, long acceptableAge) {
		Playlist pl = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store == null) {
			// Impossible
		} else {
			try {
				long start = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Age of the stored data: start 10,000 and timestamp 4,000 give 6,000, which
					// with acceptableAge 5,000 is STALE; a negative age means a timestamp after
					// start and is also stale.
					long loadTime = start - store.timestamp;
					if (acceptableAge > 0 && (loadTime < 0 || loadTime > acceptableAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about playlists accepted as fresh.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reports the current status field, so callers set the status first; filename and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

}
