/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome to in-process receivers through LocalBroadcastManager. A LOAD
 * reads a file through a PlaylistLoader, checks its age and keeps the result in the static
 * lastPlaylist. An EXPAND fills that playlist out from four string-array resources through a
 * PlaylistExpander and can then save it, while a SAVE writes lastPlaylist to a file. So EXPAND and
 * SAVE depend on an earlier LOAD or setCurrentPlaylist. Every step writes its status to
 * SharedPreferences, where other components poll it through readStatus and the is… helpers. CANCEL
 * is caught in onStartCommand, so it can reach work that is already running.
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

/** Loads, expands, and saves Playlists, notifying its clients of completion
 *  via LocalBroadcastManager.
 */
public class Radio131079_PlaylistManager extends IntentService {
	
	public Radio131079_PlaylistManager () {
		super ("Radio131079_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request whose max-age extra is 0. loadPlaylist only checks age when the limit
	 * is above 0, so a playlist loaded this way is never STALE. An intent without this extra gets
	 * the 24-hour default instead.
	 */
	static Intent createLoadIntent (Context context, String pl_file_name) {
		Intent intent = new Intent (
			getActionPrefix() + 
			"action.LOAD",
			null, context, Radio131079_PlaylistManager.class
		);

		intent.putExtra (
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			pl_file_name
		);
		intent.putExtra (
			"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L  // no age limit
		);
		return intent;
	}
	
	@Override public void onCreate () {
		super.onCreate();
		// Must be set before any intent is handled, because every result and error path sends
		// through it.
		f_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy () {
		// A loader still running is cancelled unless a save is in progress. savePlaylist reuses
		// f_loader for writing, so the SAVING check keeps a save's loader from being marked
		// cancelled.
		if (
			f_status != PlaylistStatus.SAVING && 
			f_loader != null && 
			(f_loader.isRunning() || f_loader.isPending())
		) {
			f_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			f_expander != null &&
			(f_expander.isRunning() || f_expander.isPending())
		) {
			f_expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((
			getActionPrefix()+
			"action.LOAD").equals (action)
		) {
			updateStatus (PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra (
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME"
			);
			final long maxAgeMillisecs = intent.getLongExtra (
				"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
				CACHE_MAX_AGE_MILLISECS
			);
			// A null or empty name never reaches the loader and is reported as ERROR_LOADING.
			final boolean loadWasValid = fileName != null && !fileName.equals("");
			final Playlist playlist = loadWasValid ? 
				loadPlaylist (fileName, maxAgeMillisecs) :
				null;
			
			if (!loadWasValid) {
				updateStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (fileName, null);
			}
			else if (
				f_cancelled ||
				(f_loader != null && f_loader.isCancelled()) ||
				(f_expander != null && f_expander.isCancelled())
			) { 
				// Cancellation is tested before the null check, so a cancelled load sends an ERROR
				// broadcast with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				updateStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastError (fileName, null);	
			}
			else if (playlist != null) {
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction (
					getActionPrefix() + 
					"broadcast.PLAYLIST_LOADED"
				);
				bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				lastPlaylist = playlist; // so the caller needn't supply as arg when reusing it
				bcastIntent.putExtra (
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					fileName
				);
				bcastIntent.putExtra (
					"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id
				);
				f_broadcastManager.sendBroadcast(bcastIntent);
			}
			else {
				// The playlist is null but nothing was cancelled, so the status left by
				// loadPlaylist tells receivers why. It is STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING when the loader failed without throwing.
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction (
					getActionPrefix() + 
					"broadcast.PLAYLIST_NOT_LOADED"
				);
				bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra (
					"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
					f_status.name()
				);
				bcastIntent.putExtra (
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					fileName
				);
				f_broadcastManager.sendBroadcast(bcastIntent);
			}
		}
		else if ((
			getActionPrefix()+
			"action.EXPAND").equals (action)
		) {
			updateStatus (PlaylistStatus.EXPANDING);
			// Works only on the playlist held from a previous LOAD, EXPAND or setCurrentPlaylist.
			// Without one, an ERROR broadcast goes out with neither file name nor playlist id.
			final Playlist inputPlaylist = lastPlaylist;
			if (inputPlaylist == null) {
				updateStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
				return;
			}
			final String originalPlaylistId = inputPlaylist.id;
			final int 
				filesResId = intent.getIntExtra ("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0),
				titlesResId = intent.getIntExtra ("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0),
				descriptionsResId = intent.getIntExtra ("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
				trackTypesResId = intent.getIntExtra ("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra ("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
			// Saving needs both the flag and a file name other than "". savePlaylist separately
			// rejects a null name and reports ERROR_SAVING.
			final boolean saveAfterwards = 
				!"".equals (fileName) && 
				intent.getBooleanExtra ("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			final Playlist expandedPlaylist;
			// A cancel that arrived before expansion started ends the request here, without
			// building an expander.
			if (f_cancelled) {
				updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, inputPlaylist.id);
				expandedPlaylist = null;
				return;
			}
			else if (inputPlaylist == null) 
				expandedPlaylist = null;
			else {
				final Resources resources = getResources();
				if (resources == null)
					expandedPlaylist = null;
				else {
					// The expander gets only the id and name, so the four fields below are copied
					// from the input before expand runs.
					f_expander = new Playlist.PlaylistExpander (inputPlaylist.id, inputPlaylist.name);
					if (f_expander == null)
						expandedPlaylist = null;
					else {
						final String[] 
							files = resources.getStringArray (filesResId),
							titles = resources.getStringArray (titlesResId),
							descriptions = resources.getStringArray (descriptionsResId),
							trackTypes = resources.getStringArray (trackTypesResId);
						f_expander.urlPrefix = inputPlaylist.urlPrefix;
						f_expander.fileExt = inputPlaylist.fileExt;
						f_expander.defaultTrackType = inputPlaylist.defaultTrackType;
						f_expander.imageUrl = inputPlaylist.imageUrl;
						expandedPlaylist = f_expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked before the result, so a cancel during expansion is reported as cancelled
			// even if a playlist was built.
			if (f_expander != null && f_expander.isCancelled()) {
				updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, originalPlaylistId);	
			}
			else if (expandedPlaylist != null) {
				updateStatus (PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(inputPlaylist);
				if (expandedPlaylist != null) {
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction (
						getActionPrefix() + 
						"broadcast.PLAYLIST_EXPANDED"
					);
					bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					// Replacing lastPlaylist means a later SAVE or EXPAND works on the expanded
					// version.
					lastPlaylist = expandedPlaylist; // so the caller needn't supply as arg when reusing it
					bcastIntent.putExtra (
						"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id
					);
					f_broadcastManager.sendBroadcast(bcastIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers hear of the expansion before the
				// SAVED or ERROR broadcast.
				if (saveAfterwards) {
					savePlaylist (expandedPlaylist, fileName);
				}
			}
			else {
				updateStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, originalPlaylistId);
			}
		}
		else if ((
			getActionPrefix () +
			"action.SAVE"
		).equals (action)) {
			updateStatus (PlaylistStatus.SAVING);
			savePlaylist (
				lastPlaylist,
				intent.getStringExtra (
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME"
				)
			);
		}
		else if ((
			getActionPrefix () +
			"action.CANCEL"
		).equals (action)) {
			// cancellation is handled in onStartCommand
		}
	} // onHandleIntent
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
	 * the loader and expander the worker is using. The CANCEL intent is still queued, and
	 * onHandleIntent ignores it. f_cancelled is never cleared, so later requests handled by this
	 * instance report as cancelled.
	 */
	@Override public int onStartCommand (Intent intent, int flags, int cid) {
		if (
			intent != null &&
			(getActionPrefix () + "action.CANCEL").equals (intent.getAction())  
		) {
			f_cancelled = true;
			if (f_loader != null) {
				f_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (f_expander != null) {
				f_expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, cid);
	}
	
	//
	// Returns null if the Playlist could not be loaded or is too old
	//
	private Playlist loadPlaylist (String fileName, long maxAgeMillisecs) {
		// A null newStatus leaves the status as LOADING, for example when the loader was cancelled
		// or failed without throwing.
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		f_loader = new Playlist.PlaylistLoader();
		if (f_loader != null)
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long nowMillisecs = System.currentTimeMillis();
				f_loader.load(this, fileName);
				if (f_loader.isCancelled() || f_loader.hasFailed()) {} // leave the status unchanged
				else {
					final long ageMillisecs = nowMillisecs - f_loader.timestamp;
					// For example, with a limit of 86,400,000 and a timestamp 25 hours old, the
					// age of 90,000,000 exceeds the limit and the playlist is STALE. A timestamp
					// in the future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						newStatus = PlaylistStatus.STALE;
					}
					else {
						playlist = f_loader.createPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						// AudioService is told only about fresh playlists; stale or failed loads
						// never reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				newStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
		if (newStatus != null)
			updateStatus (newStatus);
		
		return playlist;
	} // loadPlaylist
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences (
			"com.fenvetor.maryland.Radio131079.PlaylistManager",
			0
		);
		if (
			prefs != null &&
			prefs.contains ("STATUS")
		)
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	} // readStatus
	
	/**
	 * Prefixes action and broadcast names only; extra keys use the separate
	 * com.fenvetor.maryland.PlaylistManager.extra prefix.
	 */
	public static String getActionPrefix () {
		return "com.fenvetor.maryland.Radio131079.PlaylistManager.";
	}
	
	private void savePlaylist (Playlist playlist, String fileName) {
		// success starts false, so a null playlist or a null or empty name goes straight to
		// ERROR_SAVING. An IOException resets it to false.
		boolean success = false;
		if (
			playlist != null &&
			fileName != null &&
			!"".equals (fileName)
		) {
			updateStatus (PlaylistStatus.SAVING);
			success = true;
			// Replaces any load loader in f_loader, which is why onDestroy skips cancelling while
			// the status is SAVING.
			f_loader = new Playlist.PlaylistLoader (playlist);		
			if (f_loader != null) {
				try {
					f_loader.save(this, fileName);
					updateStatus (PlaylistStatus.SAVED);
					final Intent bcastIntent = new Intent();
					bcastIntent.setAction (
						getActionPrefix() + 
						"broadcast.PLAYLIST_SAVED"
					);
					bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra (
						"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
						fileName
					);
					f_broadcastManager.sendBroadcast(bcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			updateStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (fileName, null);
		}
	} // savePlaylist
	
	/**
	 * Carries the current f_status, so receivers can tell a cancel from a failure. The file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError (String fileName, String playlistId) {
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction (
			getActionPrefix() + 
			"broadcast.ERROR"
		);
		bcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra (
			"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
			f_status.name()
		);
		if (fileName != null) bcastIntent.putExtra (
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			fileName
		);
		if (playlistId != null) bcastIntent.putExtra (
			"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
			playlistId
		);
		f_broadcastManager.sendBroadcast(bcastIntent);
	} // broadcastError
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist lastPlaylist;
	static void setCurrentPlaylist (Playlist pl) {
		lastPlaylist = pl;
	}
	static Playlist getCurrentPlaylist () {
		return lastPlaylist;
	}
	
	/**
	 * commit writes synchronously, so once this returns, readStatus from any component sees the
	 * new status.
	 */
	private void updateStatus (PlaylistStatus status) {
		f_status = status;
		final SharedPreferences prefs = getSharedPreferences (
			"com.fenvetor.maryland.Radio131079.PlaylistManager",
			0
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString (
					"STATUS", 
					status.name()
				);
				editor.commit();
			}
		}
	} // updateStatus
	
	static boolean isExpanding (ContextWrapper ctx) {
		return readStatus (ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding (ContextWrapper ctx) {
		final PlaylistStatus status = readStatus (ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper ctx) {
		final PlaylistStatus status = readStatus (ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader f_loader;
	private volatile Playlist.PlaylistExpander f_expander;
	private volatile PlaylistStatus f_status = PlaylistStatus.UNKNOWN;
	private volatile boolean f_cancelled;
	private LocalBroadcastManager f_broadcastManager;
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, used only when a LOAD intent has no max-age extra.
	 */
	private static long CACHE_MAX_AGE_MILLISECS = 1000*60*60*24;  // 24 hours = 1 day(s)
	
}
