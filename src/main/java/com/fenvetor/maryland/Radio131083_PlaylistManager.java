package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL takes effect from onStartCommand instead. Status is kept in SharedPreferences so the
 * static queries work without a service instance.
 */
public class Radio131083_PlaylistManager extends IntentService
{

	private static final String ACTION_BASE = "com.fenvetor.maryland.Radio131083.PlaylistManager.";

	private static final String SHARED_PREFERENCES_NAME = "com.fenvetor.maryland.Radio131083.PlaylistManager";

	private static final String PREF_STATUS_KEY = "STATUS";

	private static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131083.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131083.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131083.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131083.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR_BROADCAST = "com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A zero maximum age turns off the staleness check in loadPlaylist.
	 */
	private static final long MAX_AGE_ZERO = 0L;

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms. Used when a LOAD intent carries no maximum age.
	 */
	private static final long MAX_AGE_DEFAULT = 86400000L;

	/**
	 * An empty filename is treated the same as a missing one for LOAD and SAVE.
	 */
	private static final String NO_FILENAME = "";

	/**
	 * The playlist last loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * PlaylistLoader object to manage loading or saving of specified playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Flag set when a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcast manager used to send status broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Current status of this playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Object to manage expansion of a playlist by a background thread
	 */
	private volatile Playlist.PlaylistExpander expander;

	public
	Radio131083_PlaylistManager ()
	{
		// IntentService uses this name for its worker thread.
		super (Radio131083_PlaylistManager.class.getSimpleName ());
	}

	/**
	 * Create an Intent to load a new playlist using PlaylistManager.
	 *
	 * @param context context creating this Intent
	 * @param filename filename section of URI of file to be loaded
	 * @return Intent to be passed to PlaylistManager.onHandleIntent ()
	 */
	static Intent
	createLoadIntent (final Context context, final String filename)
	{
		final Intent intent = new Intent (ACTION_LOAD, null, context, Radio131083_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		// Set max. allowable age of list in milliseconds to zero: the saved list is never treated as stale.
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ZERO);

		return intent;
	}

	/**
	 * Load a new playlist.
	 *
	 * @param filename filename section of URI of file to be loaded
	 * @param maxAgeMilliseconds playlist's maximum allowable age
	 * @return playlist, if successful; else null
	 */
	private Playlist
	loadPlaylist (final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader ();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from the start of loading.
				final long currentTime = System.currentTimeMillis ();
				this.loader.load (this, filename);
				if (!(this.loader.isCancelled ()) && !(this.loader.hasFailed ()))
				{
					final long millisecondsSinceLoaded = currentTime - this.loader.timestamp;
					// A negative age counts as stale, as well as one past the limit. Example:
					// maxAge 86400000 with a list saved 90000000 ms ago gives STALE and a null
					// result.
					if ((maxAgeMilliseconds > 0) && ((millisecondsSinceLoaded < 0) || (millisecondsSinceLoaded > maxAgeMilliseconds)))
					{
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						// If the loader was cancelled or had an error, status stays LOADING and
						// null is returned.
						playlist = loader.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the current status of PlaylistManager from SharedPreferences.
	 *
	 * @param context context to open SharedPreferences
	 * @return current status of PlaylistManager
	 */
	static PlaylistStatus
	getStatus (final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read from preferences rather than the field, so other components see the status the
		// service last wrote.
		final SharedPreferences prefs = context.getSharedPreferences (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains (PREF_STATUS_KEY))
			{
				// The stored text must match a PlaylistStatus name; valueOf throws for any other
				// value, such as one from a renamed constant.
				status = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name ()));
			}
		}

		return status;
	}

	/**
	 * Get the prefix shared by this service's action names.
	 *
	 * @return action name prefix
	 */
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	/**
	 * Set the current playlist.
	 *
	 * @param currentPlaylist new current playlist
	 */
	static void
	setCurrentPlaylist (final Playlist currentPlaylist)
	{
		Radio131083_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save a playlist to disk.
	 *
	 * @param playlist playlist to be saved
	 * @param filename filename part of playlist's URI
	 */
	private void
	savePlaylist (final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) &&
			(filename != null) && (!NO_FILENAME.equals (filename)))
		{
			setStatus (PlaylistStatus.SAVING);
			// Replacing the loader means onStartCommand's cancel reaches this save, but onDestroy
			// leaves it alone while status is SAVING.
			this.loader = new Playlist.PlaylistLoader (playlist);
			if (this.loader == null)
			{
				return;
			}

			try
			{
				this.loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);

				// Send a broadcast that the playlist was successfully saved:
				final Intent broadcast = new Intent ();
				broadcast.setAction (ACTION_PLAYLIST_SAVED_BROADCAST);
				broadcast.addCategory (Intent.CATEGORY_DEFAULT);
				broadcast.putExtra (EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast (broadcast);

				return;
			}
			catch (final IOException e)
			{
				e.printStackTrace ();
			}
		}

		// Reached both for invalid arguments and after an IOException during save.
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	/**
	 * Set PlaylistManager's current status:
	 *
	 * @param newStatus PlaylistManager's new status
	 */
	private void
	setStatus (final PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError and the NOT_LOADED broadcast read it right
		// after.
		this.status = newStatus;

		final SharedPreferences prefs = getSharedPreferences (SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString (PREF_STATUS_KEY, newStatus.name ());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit ();
			}
		}
	}

	/**
	 * Broadcast an error when loading, expanding or saving a playlist.
	 *
	 * @param filename filename section of the playlist's URI
	 * @param playlistId playlist's ID
	 */
	@SuppressWarnings ("SameParameterValue")
	private void
	broadcastError (final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent ();
		broadcast.setAction (ACTION_ERROR_BROADCAST);
		broadcast.addCategory (Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before, so callers must call setStatus first.
		broadcast.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null)
		{
			broadcast.putExtra (EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcaster.sendBroadcast (broadcast);
	}

	
	static Playlist
	getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Check whether PlaylistManager is currently in the process of expanding a playlist.
	 * Uses static method getStatus ().
	 *
	 * @param context context to open SharedPreferences
	 * @return true if PlaylistManager is expanding a playlist's tracks; otherwise false
	 */
	static boolean
	isExpanding (final ContextWrapper context)
	{
		// Only EXPANDING counts here; isLoading and isSaving also count it.
		return
			((getStatus (context) == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check whether PlaylistManager is currently loading or expanding a playlist.
	 * Uses static method getStatus ().
	 *
	 * @param context context to open SharedPreferences
	 * @return true if PlaylistManager is loading or expanding a playlist; otherwise false
	 */
	static boolean
	isLoading (final ContextWrapper context)
	{
		final PlaylistStatus currentStatus = getStatus (context);
		return
			((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Check whether PlaylistManager is currently saving or expanding a playlist.
	 * Uses static method getStatus ().
	 *
	 * @param context context to open SharedPreferences
	 * @return true if PlaylistManager is saving or expanding a playlist; otherwise false
	 */
	static boolean
	isSaving (final ContextWrapper context)
	{
		final PlaylistStatus currentStatus = getStatus (context);
		return
			((currentStatus == PlaylistStatus.SAVING) ||
					(currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void
	onCreate ()
	{
		super.onCreate ();
		// Must exist before any intent is handled, since every outcome sends a local broadcast.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void
	onDestroy ()
	{
		// A save in progress is left to finish. Only loads are cancelled on destroy.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) &&
				((this.loader.isPending ()) || (this.loader.isRunning ())))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((this.expander != null) &&
			((this.expander.isPending ()) || (this.expander.isRunning ())))
		{
			this.expander.cancel ();
		}

		super.onDestroy ();
	}

	@Override
	protected void
	onHandleIntent (final Intent intent)
	{
		// The intent may be null when the system restarts the service.
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action))
			{
				// Set before the extras are checked, so isLoading is true for the whole request.
				setStatus (PlaylistStatus.LOADING);

				// Read Intent parameters for playlist file:
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// createLoadIntent passes 0, so only intents built elsewhere get the one-day
				// default.
				final long maxAgeMilliseconds = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);

				if ((filename != null) && (!NO_FILENAME.equals (filename)))
				{
					final Playlist playlist = loadPlaylist (filename, maxAgeMilliseconds);
					// Checked after the load, so a cancel that arrives mid-load discards a
					// playlist that loaded successfully.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled ())) ||
						((this.expander != null) && (this.expander.isCancelled ())))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);

					}
					else
					{
						if (playlist != null)
						{
							// Broadcast that the playlist was successfully loaded:
							if (playlist != null)
							{
								final Intent broadcast = new Intent ();
								broadcast.setAction (ACTION_PLAYLIST_LOADED_BROADCAST);
								broadcast.addCategory (Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful, uncancelled load.
								currentPlaylist = playlist;
								broadcast.putExtra (EXTRA_FILENAME, filename);
								broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast (broadcast);
							}
						}

						else
						{
							// Send an error if failed to load the new playlist:
							final Intent failure = new Intent ();
							failure.setAction (ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
							failure.addCategory (Intent.CATEGORY_DEFAULT);

							// Set EXTRA_STATUS to current PlaylistManager status and set filename:
							failure.putExtra (EXTRA_STATUS, status.name ());
							failure.putExtra (EXTRA_FILENAME, filename);

							this.broadcaster.sendBroadcast (failure);
						}
					}

				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			}

			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must
				// come first.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					final String playlistId = oldPlaylist.id;

					// Read the resource IDs of the arrays to expand, and the file name:
					final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra (EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!NO_FILENAME.equals (filename))
					{
						saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled)
					{
						playlist = null;
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources res = this.getResources ();
						if (res != null)
						{
							// Only id, name and the four fields below are carried over from the
							// old playlist.
							this.expander = new Playlist.PlaylistExpander (oldPlaylist.id, oldPlaylist.name);
							if (this.expander != null)
							{
								final String[] files = res.getStringArray (filesResId);
								final String[] titles = res.getStringArray (titlesResId);
								final String[] descriptions = res.getStringArray (descriptionsResId);
								final String[] trackTypes = res.getStringArray (trackTypesResId);
								this.expander.description = oldPlaylist.description;
								this.expander.author = oldPlaylist.author;
								this.expander.genre = oldPlaylist.genre;
								this.expander.imageUrl = oldPlaylist.imageUrl;
								playlist = this.expander.expand (files, titles, descriptions, trackTypes).build ();
							}
						}
					}

					// A cancel during expansion overrides any playlist it produced.
					if ((this.expander != null) && (this.expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist, before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded (oldPlaylist);

						// Broadcast that the playlist was successfully expanded:
						if (playlist != null)
						{
							final Intent broadcast = new Intent ();
							broadcast.setAction (ACTION_PLAYLIST_EXPANDED_BROADCAST);
							broadcast.addCategory (Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast (broadcast);
						}

						// Save the expanded playlist to disk, if requested:
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast; status then moves on to SAVING
							// and SAVED or ERROR_SAVING.
							savePlaylist (playlist, filename);
						}
					}
					else
					{
						// Couldn't expand the playlist:
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, playlistId);
					}
				}

				else
				{
					// Couldn't expand because there was no current playlist to expand:
					setStatus (PlaylistStatus.ERROR_EXPANDING);

					// There is no playlist, so neither a filename nor an ID is sent.
					broadcastError (null, null);
				}
			}

			else if (ACTION_SAVE.equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none, this ends in ERROR_SAVING.
				savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals (action))
			{
				// Handled in onStartCommand () below.
			}

		}
	}

	@Override
	public int
	onStartCommand (final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread while onHandleIntent may be busy, so a queued CANCEL could not
		// interrupt a running request.
		if ((intent != null) &&
			(ACTION_CANCEL.equals (intent.getAction ())))
		{
			// Never cleared in this instance, so later LOAD or EXPAND intents handled by it are
			// also reported as cancelled.
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel ();
			}

			// Stopping the service leads to onDestroy, which cancels running work again.
			stopSelf ();
		}

		// The CANCEL intent is still queued by super; onHandleIntent ignores it.
		return super.onStartCommand (intent, flags, startId);
	}
}
