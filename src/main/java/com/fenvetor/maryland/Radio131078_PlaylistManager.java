/*
 * Runs playlist loading, expansion from string-array resources and saving as queued background
 * work, and reports each outcome through local broadcasts. Each request goes through
 * onHandleIntent, which picks a branch by action. That branch records progress with setStatus in
 * both a field and shared preferences, and leaves its result in the static currentPlaylist. Other
 * code can poll the persisted status through readStatus and its helpers without binding to the
 * service. A CANCEL intent is caught in onStartCommand, outside the worker queue, and sets flags
 * that the running load or expand checks afterwards.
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

public class Radio131078_PlaylistManager
		extends IntentService
{
	/**
	 * Returns the common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131078.PlaylistManager.";
	}

	/**
	 * Builds a LOAD request for one file. The max age is 0, and loadPlaylist checks staleness only
	 * when the max age is above zero, so this request accepts a saved file of any age.
	 */
	static Intent createLoadIntent(
			Context ctx,
			String filename)
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131078.PlaylistManager.action.LOAD", null , ctx, Radio131078_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN if nothing was stored yet. valueOf
	 * throws IllegalArgumentException if the stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.fenvetor.maryland.Radio131078.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper ctx)
	{
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread running
	 * onHandleIntent, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the last loaded or expanded playlist outlives one service instance. EXPAND and
	 * SAVE use whatever it holds when they run.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private LocalBroadcastManager broadcaster;

	public Radio131078_PlaylistManager()
	{
		super("Radio131078_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Results go through this local broadcaster, so only receivers in this app's process get
		// them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader doing a load is cancelled. While status is SAVING, the loader wraps a
		// playlist that savePlaylist is writing, and it is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// With no max-age extra, the limit is one day (86400000 ms). A missing or empty
			// filename fails at once with ERROR_LOADING.
			if ("com.fenvetor.maryland.Radio131078.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist p = null;
				if (filename != null && !"".equals(filename))
				{
					p = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of three cancel signals (the service flag, the loader or the expander) turns
				// the outcome into CANCELLED_LOADING, even if a playlist was built.
				if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
				{
					if (p != null)
					{
						if (p != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// A null playlist means loadPlaylist stopped early. The STATUS extra
						// carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader reported failure without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				Playlist expanded = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null)
				{
					filesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than "". A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander takes the current playlist's attributes,
								// properties, metadata and extras before expand and build run.
								expander.attributes = playlist.attributes;
								expander.properties = playlist.properties;
								expander.metadata = playlist.metadata;
								expander.extras = playlist.extras;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel that arrives during expand takes precedence over a built result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later SAVE writes
						// the expanded version.
						currentPlaylist = expanded;
						broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			} else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds now. savePlaylist sets the status and
				// sends the broadcast.
				String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here, on the main thread, because onHandleIntent runs queued
			// intents one at a time and would reach it only after the current job ends. The intent
			// still goes to super, but onHandleIntent has no branch for it.
			if ("com.fenvetor.maryland.Radio131078.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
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

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the one-day default, a file stamped 90,000,000 ms before start
					// has an age above 86,400,000 and is STALE. A timestamp later than start gives
					// a negative age and is also STALE. In both cases the result stays null.
					long age = start - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Keeps the status field and the persisted STATUS preference in step. commit writes before it
	 * returns, so readStatus sees the new value once this call ends.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.maryland.Radio131078.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the current status field as the error's reason, so callers set the status first. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING. Otherwise the loader is
	 * replaced by one wrapping the playlist, and the SAVING status keeps onDestroy from cancelling
	 * it mid-save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// nothing to save or no filename given
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
