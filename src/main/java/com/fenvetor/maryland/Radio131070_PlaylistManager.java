/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by intents whose
 * actions share one prefix. onHandleIntent dispatches LOAD, EXPAND and SAVE. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static helpers
 * can report progress to other components, and results go out as local broadcasts. The current
 * playlist sits in a static field: LOAD fills it, EXPAND replaces it and SAVE writes it out.
 * CANCEL is handled in onStartCommand, which sets the cancelled flag and stops the loader and
 * expander while a request may still be running.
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

public class Radio131070_PlaylistManager extends IntentService {

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is still
	 * running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last stored status, which goes into the STATUS extra of the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with other classes
	 * through the getter and setter.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio131070_PlaylistManager() {
		super("Radio131070_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131070.PlaylistManager.";
	}
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no age limit, so the one-day default in
	 * onHandleIntent applies only to LOAD intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio131070_PlaylistManager.class);
		i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, so during expansion
	 * both return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when loading succeeded and the data is fresh enough; otherwise it
	 * returns null. On cancel or failure it stores no status, so the status stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist pl = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancel or some other error	
				} else {
					// now is taken before the load, so the age is measured from when loading
					// began. Example: maxAge 86,400,000 and a timestamp 3,600,000 ms earlier give
					// age 3,600,000, which is FRESH. A timestamp in the future gives a negative
					// age, which is STALE unless maxAge is 0 or less.
					long ageMillis = now - loader.timestamp;
					if (maxAgeMillis <= 0L
							|| (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						pl = loader.createPlaylist(this);
						storeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						storeStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				storeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A null or empty filename skips writing and reports ERROR_SAVING plus an error broadcast
	 * instead.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			storeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					storeStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					storeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			storeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the file that storeStatus writes, which is named by the action prefix without its
	 * trailing dot. It returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1),
				MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time, so a LOAD that is
	 * queued behind an EXPAND waits for it to finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				storeStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// default: one day in milliseconds
				long maxAge = intent
						.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, because onStartCommand can
					// set the flag or cancel the loader while load runs.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						storeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(pl);
							broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
									pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The load was not cancelled but gave no playlist. The STATUS extra tells
						// why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING if the loader reported
						// failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// filename invalid/not set
					storeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				storeStatus(PlaylistStatus.EXPANDING);
				Playlist pl = loadedPlaylist;
				if (pl != null) {
					String plId = pl.id;
					int idsResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent
							.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean save = false;
					String filename = intent
							.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test. savePlaylist then rejects it with
					// ERROR_SAVING after the expansion itself has succeeded.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(
									"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}
					Playlist expanded = null;
					if (cancelled) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id,
									pl.name);
							if (expander != null) {
								String[] ids = res.getStringArray(idsResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.author = pl.author;
								expander.description = pl.description;
								expander.imageUrl = pl.imageUrl;
								expander.language = pl.language;
								expanded = expander.expand(ids, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Checked after expand returns, because a CANCEL can arrive while expand is
					// running.
					if (expander != null && expander.isCancelled()) {
						storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (expanded != null) {
							storeStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(pl);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getLoadedPlaylist get the expanded version.
								setLoadedPlaylist(expanded);
								broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
										expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							storeStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
				} else {
					// nothing loaded that could be expanded
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				storeStatus(PlaylistStatus.SAVING);
				String saveFilename = intent
						.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is currently stored. If nothing has been loaded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, saveFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, before it joins the worker
	 * queue, so CANCEL takes effect while another request is still running. The CANCEL intent is
	 * still passed on and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent
				.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
		// A loader is left alone while the status is SAVING, so destroying the service does not
		// interrupt a save that is writing.
		if (status != PlaylistStatus.SAVING
				&& loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
    	super.onDestroy();
	}
	
	/**
	 * Uses commit rather than apply, so the write is synchronous and readStatus in another
	 * component sees the new value once this returns.
	 */
	private void storeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(getActionPrefix()
				.substring(
						0,
						getActionPrefix().length()
								- 1),
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers store the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String pId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent
					.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		}
		if (pId != null) {
			broadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
					pId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
