/*
 * Loads, expands and saves a single playlist on the worker thread of an IntentService, which
 * handles queued intents one at a time, and reports each outcome as a local broadcast. The current
 * status is written both to a field and to private shared preferences, so the static helpers can
 * read it from any context without a service instance. A static field holds the loaded playlist,
 * which the LOAD, EXPAND and SAVE handlers and the static accessors all share. CANCEL is acted on
 * in onStartCommand on the main thread, by setting flags and cancelling the loader or expander
 * that the worker checks.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.maryland.Playlist.PlaylistExpander;
import com.fenvetor.maryland.Playlist.PlaylistLoader;
import com.fenvetor.maryland.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131067_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name used below starts with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.maryland.Radio131067.PlaylistManager.";
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance and can be reached through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Mirrors the value persisted by setStatus, and broadcastError reads it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio131067_PlaylistManager()
	{
		super("Radio131067_PlaylistManager");
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any component.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		switch(readStatus(context))
		{
			case LOADING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		switch(readStatus(context))
		{
			case SAVING:
			case EXPANDING:
				return true;
		}
		return false;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies it only when
		// maxAgeMillisecs > 0.
		Intent intent = new Intent(
			"com.fenvetor.maryland.Radio131067.PlaylistManager.action.LOAD",
			null, context, Radio131067_PlaylistManager.class
		);

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			filename
		);

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);

		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a CANCEL can stop a LOAD or EXPAND
		// that is still running; the intent still passes to super and later reaches onHandleIntent
		// as a no-op.
		if(intent != null
		&& "com.fenvetor.maryland.Radio131067.PlaylistManager.action.CANCEL"
		.equals(intent.getAction()))
		{
			cancelled = true;

			if(loader != null)
				loader.state = LoaderState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left running so that a write already in progress is not cut
		// short.
		if(status != PlaylistStatus.SAVING
		&& loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = LoaderState.CANCELLED;

		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		String action = intent.getAction();

		if("com.fenvetor.maryland.Radio131067.PlaylistManager.action.LOAD"
		.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME"
			);

			// With no extra given, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long maxAgeMillisecs = intent.getLongExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
				24 * 60 * 60 * 1000
			);

			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A CANCEL may arrive during loadPlaylist, so cancellation is checked again
			// afterwards, before any result is reported.
			if(cancelled
			|| (loader != null && loader.isCancelled())
			|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

				return;
			}

			// The STATUS extra carries the reason loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
			// throwing.
			if(playlist == null)
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(
					"com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				);

				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
					status.name()
				);

				broadcastIntent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					filename
				);

				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}

			if(playlist != null)
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(
					"com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_LOADED"
				);

				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Stored before broadcasting, so receivers that call getLoadedPlaylist see the new
				// playlist.
				loadedPlaylist = playlist;

				broadcastIntent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					filename
				);

				broadcastIntent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id
				);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if("com.fenvetor.maryland.Radio131067.PlaylistManager.action.EXPAND"
		.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Read once into a local, so the rest of the expansion uses one snapshot even if the
			// static field is replaced.
			Playlist oldPlaylist = loadedPlaylist;

			if(oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

				return;
			}

			String playlistIds = oldPlaylist.id;
			// A missing extra leaves 0, and Resources.getStringArray throws
			// Resources.NotFoundException for an id with no array.
			int filesResId = intent.getIntExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
				0
			);

			int titlesResId = intent.getIntExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
				0
			);

			int descriptionsResId = intent.getIntExtra(
			    "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			    0
			);

			int trackTypesResId = intent.getIntExtra(
			    "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			    0
			);

			String filename = intent.getStringExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME"
			);

			// An empty filename disables saving, but a null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false
			: intent.getBooleanExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				false
			);

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);

				playlist = null;
				return;
			}
			else if(oldPlaylist != null)
			{
				Resources resources = getResources();

				if(resources != null)
				{
					// Kept in a field so that onStartCommand and onDestroy can cancel it during
					// expand.
					expander = new PlaylistExpander(oldPlaylist.id,
					oldPlaylist.name);

					if(expander != null)
					{
						String[] files = resources.getStringArray(filesResId);

						String[] titles = resources.getStringArray(titlesResId);

						String[] descriptions = resources.getStringArray(descriptionsResId);

						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.author = oldPlaylist.author;
						expander.description = oldPlaylist.description;
						expander.description = oldPlaylist.description;
						expander.imageUrl = oldPlaylist.imageUrl;

						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation takes precedence over a built playlist, so a cancelled expansion never
			// replaces loadedPlaylist.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIds);
			}
			else if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(oldPlaylist);

				if(playlist != null)
				{
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(
						"com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist replaces the static one before the broadcast, just as
					// LOAD does.
					loadedPlaylist = playlist;

					broadcastIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id
					);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving follows the broadcast, so status moves EXPANDED, then SAVING, then SAVED
				// or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIds);
			}
		}
		else if("com.fenvetor.maryland.Radio131067.PlaylistManager.action.SAVE"
		.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// SAVE writes whatever playlist is currently loaded; with none, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;

			String filename = intent.getStringExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME"
			);

			savePlaylist(playlist, filename);
		}
		else if("com.fenvetor.maryland.Radio131067.PlaylistManager.action.CANCEL"
		.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(
			"com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.ERROR"
		);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
			status.name()
		);

		if(filename != null)
		{
			intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
				filename
			);
		}

		if(playlistId != null)
		{
			intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stored in the field so that a CANCEL on the main thread can mark it cancelled mid-load.
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if(loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when loading began. Example:
				// with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the age
				// is over the limit, the status becomes STALE and null is returned; a timestamp in
				// the future gives a negative age and is also stale.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load returns null without changing status, and the caller
				// decides what to report.
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;

				long age = now - loader.timestamp;

				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified only for a fresh playlist; stale, missing and failed
				// loads skip this.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The field is replaced with a loader that wraps the playlist to write, and because the
		// status is SAVING, onDestroy leaves it alone.
		loader = new PlaylistLoader(playlist);

		if(loader == null)
			return;

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();

			intent.setAction(
				"com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
				filename
			);

			broadcastManager.sendBroadcast(intent);
		}
		catch(IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preference value in step, so the static readers and broadcastError
	 * agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences statusPreferences = getSharedPreferences(
			"com.fenvetor.maryland.Radio131067.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if(statusPreferences != null)
		{
			SharedPreferences.Editor editor = statusPreferences.edit();

			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPreferences = context.getSharedPreferences(
			"com.fenvetor.maryland.Radio131067.PlaylistManager",
			Context.MODE_PRIVATE
		);

		if(statusPreferences != null && statusPreferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusPreferences.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}
}
