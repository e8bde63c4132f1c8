/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reports each
 * outcome as a local broadcast, and mirrors a status enum into shared preferences so other
 * components can poll it through the static helpers. onHandleIntent dispatches on the action: load
 * goes through loadPlaylist and then turnPlaylistOn, expand rebuilds the static currentPlaylist
 * from four string-array resources and can then save it, and save writes currentPlaylist out.
 * Cancel intents are acted on in onStartCommand on the main thread, which flips the shared
 * volatile flag and cancels the live loader or expander while the worker is busy. Every path calls
 * setStatus before broadcasting, so each broadcast carries the newest status name.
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

public class Radio131072_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the status entry; the key below is used as the whole key,
	 * with nothing appended.
	 */
	private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131072.PlaylistManager";
	private static final String PREFS_KEY_STATUS_PREFIX = "STATUS";

	public static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131072.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.fenvetor.maryland.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS= EXTRA_PREFIX + "STATUS";
	
	/**
	 * Static, so the playlist outlives any single service instance; the expand and save paths read
	 * it, and the accessors at the end of the class expose it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	
	/**
	 * These three are volatile because onStartCommand and onDestroy cancel them from the main
	 * thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio131072_PlaylistManager() {
		super("Radio131072_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist p;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000, one day, which loadPlaylist compares
				// against an age in milliseconds.
				final long maxAgeSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeSeconds);
					// The result is dropped if a cancel arrived at any point, seen either through
					// the flag or through the loader's or a lingering expander's own state.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							turnPlaylistOn(filename, p);
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}	
					} else {
						// This overwrites whatever status loadPlaylist set, even FRESH.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename counts as a load error without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				p = null;
				// The static field is read once so the whole expansion works on one playlist even
				// if it is replaced meanwhile.
				final Playlist storedPlaylist = currentPlaylist;
				String storedPlaylistId = null;
				if (storedPlaylist != null) {
					storedPlaylistId = storedPlaylist.id;
					int files, titles, descriptions, trackTypes;
					files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylist.id);
						return;
					} else if (storedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expand runs so that a
							// cancel can reach it mid-run.
							expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name);
							if (expander != null) {
								String[] sFiles = resources.getStringArray(files);
								String[] sTitles = resources.getStringArray(titles);
								String[] sDescriptions = resources.getStringArray(descriptions);
								String[] sTrackTypes = resources.getStringArray(trackTypes);
								// Metadata, description, details and properties are carried over
								// so the expanded playlist keeps them.
								expander.metadata = storedPlaylist.metadata;
								expander.description = storedPlaylist.description;
								expander.details = storedPlaylist.details;
								expander.properties = storedPlaylist.properties;
								p = expander.expand(sFiles, sTitles, sDescriptions, sTrackTypes).build();
							}
						}
					}
					
					// This is checked after expand because a cancel can land while expand is
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, storedPlaylistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the stored playlist from before the expansion,
						// since currentPlaylist is only replaced below.
						AudioService.onPlaylistExpanded(storedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is swapped in before the broadcast, so receivers that call
						// getCurrentPlaylist see the expanded one.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving follows the EXPANDED broadcast, so SAVING and then SAVED or
						// ERROR_SAVING overwrite EXPANDED.
						if (doSave) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, storedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If currentPlaylist is null, savePlaylist records ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so cancellation takes
		// effect while the worker is still busy; the queued cancel intent later does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader is cancelled by setting its state directly, which its isCancelled
				// checks later observe.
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
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving so that a save in progress can finish; a pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only if it loaded, was not cancelled or failed, and is young enough;
	 * otherwise it returns null with the reason left in status, and broadcasting is left to the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliseconds = now - loader.timestamp;
					// A max age of 0 or less turns the check off. Otherwise, a file saved 2 hours
					// ago has age 7,200,000, which is within 86,400,000 and so FRESH; a negative
					// age, from a timestamp later than now, is STALE.
					if (maxAgeMilliseconds <= 0L || ((ageMilliseconds >= 0L) && (ageMilliseconds <= maxAgeMilliseconds))) {
						p = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before turnPlaylistOn makes it
						// current.
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping this playlist, so cancel and onDestroy
			// now act on the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The playlist becomes current before the broadcast goes out, so receivers can fetch it by the
	 * broadcast id.
	 */
	private void turnPlaylistOn(String filename, Playlist p) {
		if (p != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status name is always attached; the filename and playlist id are attached only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (originalPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is kept in memory and in preferences; commit writes synchronously, so readStatus
	 * sees the new value before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS_PREFIX, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS_PREFIX)) {
				// Only setStatus writes this key, and always with an enum name, so valueOf
				// resolves it.
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving below, since an expand intent may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currPlaylistStatus = readStatus(contextWrapper);
		return (currPlaylistStatus == PlaylistStatus.LOADING || currPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currPlaylistStatus = readStatus(contextWrapper);
		return (currPlaylistStatus == PlaylistStatus.SAVING || currPlaylistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currPlaylistStatus = readStatus(contextWrapper);
		return (currPlaylistStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Radio131072_PlaylistManager.ACTION_LOAD, null, context, Radio131072_PlaylistManager.class);
		loadIntent.putExtra(Radio131072_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so a saved file loads
		// however old it is.
		loadIntent.putExtra(Radio131072_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return loadIntent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * These accessors read and write the same static field the expand and save actions use, with
	 * no synchronisation.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
