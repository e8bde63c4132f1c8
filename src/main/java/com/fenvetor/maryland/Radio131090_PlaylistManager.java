/*
 * Runs playlist load, expand and save requests one at a time as an Android IntentService, keeping
 * the active playlist in a static field shared with other components. Each request records its
 * progress as a PlaylistStatus, both in a volatile field and under the key STATUS in private
 * shared preferences, so other components can poll it through readStatus and the isLoading,
 * isSaving and isExpanding helpers. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or an error carrying the status name. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the service and the current loader or expander;
 * the worker checks those flags after each step. EXPAND works on the playlist left by an earlier
 * LOAD or setCurrentPlaylist.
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

public class Radio131090_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. Successful LOAD and EXPAND requests replace
	 * it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND on this instance reports a
	 * cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The same field holds the reader for LOAD and the writer for SAVE. A new loader replaces it
	 * on each request, and volatile lets the main thread cancel the current one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio131090_PlaylistManager() {
		super("Radio131090_PlaylistManager");
	}

	/**
	 * Action and broadcast names begin with this prefix. Extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131090.PlaylistManager.";
	}

	/**
	 * Passing 0 overrides the one-day default that onHandleIntent applies when the extra is
	 * missing.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.fenvetor.maryland.Radio131090.PlaylistManager.action.LOAD", null, context, Radio131090_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", fileName);
		// a maximum age of 0 disables the age check
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.fenvetor.maryland.Radio131090.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expansion both helpers return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Radio131090_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = Radio131090_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return Radio131090_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the read succeeds and the data is young enough. Every other
	 * outcome returns null, and the status field tells the caller why.
	 */
	private Playlist loadPlaylist(String fileName, long maxMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A failed or cancelled read returns null and leaves the status at LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// the loader was cancelled or failed, nothing to return
				}
				else {
					long milliseconds = now - this.loader.timestamp;
					// Example: with the one-day limit of 86400000 and an age of 90000000 the
					// playlist is STALE. An age of 3600000 is FRESH. A negative age, meaning a
					// timestamp in the future, is always STALE unless the limit is 0 or less.
					if (maxMilliseconds <= 0 || (milliseconds >= 0 && milliseconds <= maxMilliseconds)) {
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", fileName);
					this.broadcastManager.sendBroadcast(intent);
					// Returning here skips the error path below, which is reached only on failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus in any component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.fenvetor.maryland.Radio131090.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the status field, so callers set the failure status before broadcasting.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Radio131090_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio131090_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any request reaches onHandleIntent. Broadcasts stay
		// inside the app process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish its write. Only a pending or running load is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// Marking the loader CANCELLED makes onHandleIntent, which checks isCancelled after
			// loadPlaylist returns, report CANCELLED_LOADING.
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, an active expander is cancelled whatever the status is.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * If the operation is to LOAD a playlist, attempt to deserialize the playlist.
	 * In the case where a playlist was loaded, send a broadcast Intent.
	 * <p>
	 * If the operation is to EXPAND a playlist, attempt to expand the playlist.
	 * In the case where a playlist was expanded, send a broadcast Intent.
	 * <p>
	 * If the operation is to SAVE a playlist, attempt to serialize the playlist.
	 * In the case where a playlist was saved, send a broadcast Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.maryland.Radio131090.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 86400000 ms, one day.
				long maxMilliseconds = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(fileName, maxMilliseconds);
					// The expander may remain from an earlier EXPAND on this instance. If that one
					// was cancelled, this load is also reported as cancelled.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								Radio131090_PlaylistManager.currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", fileName);
								playlistLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries the reason: NOT_FOUND, STALE or ERROR_LOADING, or
							// LOADING if the read was cancelled or failed.
							playlistLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", this.status.name());
							playlistLoadedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", fileName);
							this.broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
				}
			}
			else if ("com.fenvetor.maryland.Radio131090.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = Radio131090_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist playlist = null;
					// Each id must name a string-array resource. The four arrays are read together
					// and handed to the expander.
					int filesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int mediaTypesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null file name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (! "".equals(fileName) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					// Checked before any resources are read, so a request cancelled earlier does
					// no work.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] mediaTypes;
							// The expanded playlist keeps the source's id, name, description,
							// image, genre and folder.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (this.expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								mediaTypes = resources.getStringArray(mediaTypesResId);
								this.expander.description = sourcePlaylist.description;
								this.expander.imageUrl = sourcePlaylist.imageUrl;
								this.expander.genre = sourcePlaylist.genre;
								this.expander.path = sourcePlaylist.folder;
								playlist = this.expander.expand(files, titles, descriptions, mediaTypes).build();
							}
						}
					}
					// Cancellation takes priority: even a playlist built before the cancel is
					// discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
					else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, not the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio131090_PlaylistManager.currentPlaylist = playlist;
								playlistExpandedIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
							if (saveAfterExpanding) {
								// The status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING, with a second broadcast for that outcome.
								this.savePlaylist(playlist, fileName);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, sourcePlaylistId);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.fenvetor.maryland.Radio131090.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist. If none is set, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Radio131090_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvetor.maryland.Radio131090.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread for every start, so a CANCEL takes effect while
	 * another request is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.maryland.Radio131090.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the expander and, unless a save is
				// running, the loader.
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
