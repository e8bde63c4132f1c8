/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from four string-array resources and can then save it, and SAVE writes the
 * current playlist to a file. Each outcome goes out as a local broadcast whose action starts with
 * getActionPrefix(). The status is kept both in a volatile field and in private shared
 * preferences, so static helpers such as isExpanding can read it without a service instance. The
 * loaded or expanded playlist sits in a static field that later EXPAND and SAVE requests use, so a
 * LOAD has to succeed first. CANCEL is handled in onStartCommand on the main thread, through
 * volatile fields that the worker checks.
 */
package com.fenvetor.maryland;

public class Radio131094_PlaylistManager extends android.app.IntentService
{
	/**
	 * Static, so it is shared by every instance and by the static accessors, and it outlives a
	 * destroyed service within the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * mark it cancelled on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is the in-memory copy of the status; setStatus also writes it to preferences for the
	 * static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which loadPlaylist
	 * treats as accepting the file whatever its age.
	 */
	static android.content.Intent createLoadIntent(android.content.Context context, String filename)
	{
		android.content.Intent intent = new android.content.Intent(getActionPrefix() + "action.LOAD", null, context, Radio131094_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finishes without cancelling or failing and the
	 * file is young enough; otherwise it returns null. For example, a 24-hour limit (86400000) and
	 * a file stamped 2 hours earlier give an age of 7200000, so the file is accepted and the
	 * status becomes FRESH. A timestamp later than now gives a negative age, which makes it STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeOfFileToAcceptWithoutChecking)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if(playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				// A cancelled or failed load changes no status here, so the status stays LOADING
				// and the caller gets null.
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					
					// a non-positive maximum age accepts the file regardless of its age
					if(maxAgeOfFileToAcceptWithoutChecking <= 0L || (age >= 0L && age <= maxAgeOfFileToAcceptWithoutChecking))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent makes this playlist the
						// current one.
						com.fenvetor.maryland.AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(java.io.FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(java.io.IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status from the same preferences file and key that setStatus writes, and returns
	 * UNKNOWN when nothing has been stored yet. valueOf throws on a stored name that matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences statusPrefs = context.getSharedPreferences("com.fenvetor.maryland.Radio131094.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if(statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Every action and broadcast name in this class is built by appending to this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.fenvetor.maryland.Radio131094.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio131094_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING with an error broadcast. On success it reports SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. An IOException also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean errorSaving = true;

		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if(playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					android.content.Intent playlistSavedBroadcastIntent = new android.content.Intent();
					playlistSavedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					playlistSavedBroadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					playlistSavedBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
					errorSaving = false;
				}
				catch(java.io.IOException ex)
				{
					ex.printStackTrace();
					errorSaving = true;
				}
			}
			else
			{
				errorSaving = false;
			}
		}

		if(errorSaving)
		{
			// The status must be set before broadcastError, because broadcastError reads the
			// status field for its STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a static readStatus call right after this sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		android.content.SharedPreferences statusPrefs = getSharedPreferences("com.fenvetor.maryland.Radio131094.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if(statusPrefs != null)
		{
			android.content.SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
			
			if(statusPrefsEditor != null)
			{
				statusPrefsEditor.putString("STATUS", status.name());
				statusPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status first, since the broadcast carries whatever the status is at that
	 * moment. The filename and id extras are left out when they are null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		android.content.Intent playlistErrorBroadcastIntent = new android.content.Intent();
		playlistErrorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		playlistErrorBroadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		playlistErrorBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) playlistErrorBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) playlistErrorBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(playlistErrorBroadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * All three checks read the persisted status rather than the field, because they are static
	 * and have no instance to consult.
	 */
	static boolean isExpanding(android.content.ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public Radio131094_PlaylistManager()
	{
		super("Radio131094_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// This has to be set here, before any intent is handled, because every outcome is reported
		// through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A load or expansion that is still pending or running is marked cancelled. While the
		// status is SAVING, the loader's state is left alone.
		if(this.status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				// directly receive some inputs
				final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to 24 hours, but createLoadIntent always sends 0,
				// which accepts the file at any age.
				final long maxAge = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default 24 hours

				// basic error checks
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// handle user cancellations
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// if loaded successfully, broadcast that
				if(loadedPlaylist != null)
				{
					if(loadedPlaylist != null)
					{
						android.content.Intent playlistLoadedBroadcastIntent = new android.content.Intent();
						playlistLoadedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						playlistLoadedBroadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes current before the broadcast, so receivers
						// that call getCurrentPlaylist see it.
						setCurrentPlaylist(loadedPlaylist);
						playlistLoadedBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
						playlistLoadedBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
					}
				}
				else
				{
					// playlist error
					android.content.Intent playlistErrorBroadcastIntent = new android.content.Intent();
					playlistErrorBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					playlistErrorBroadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the loader was cancelled or failed without throwing.
					playlistErrorBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", this.status.name());
					playlistErrorBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(playlistErrorBroadcastIntent);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if(playlist != null)
				{
					playlistId = playlist.id;

					// directly receive some inputs
					final int playlistFilesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						// populate expanded playlist
						if(playlist != null)
						{
							final android.content.res.Resources resources = getResources();
							
							if(resources != null)
							{
								// The expander is stored in the field, so a CANCEL arriving on the
								// main thread can stop it mid-expansion.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(expander != null)
								{
									String[] playlistFiles = resources.getStringArray(playlistFilesResId);
									String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
									String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
									String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
									expander.name = playlist.name;
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.version = playlist.version;
									expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
								}
							}
						}
					}

					// handle cancellation
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist as it was before expansion; the expanded one
						// becomes current just below.
						com.fenvetor.maryland.AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null)
						{
							android.content.Intent playlistExpandedBroadcastIntent = new android.content.Intent();
							playlistExpandedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							playlistExpandedBroadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedBroadcastIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
						}
						
						// The save happens only after the EXPANDED broadcast, and it moves the
						// status on to SAVED or ERROR_SAVING.
						if(savePlaylistAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVING is stored even when savePlaylist then rejects its inputs and switches to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent. The CANCEL intent is still
		// queued afterwards and reaches onHandleIntent, where it does nothing.
		if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled = true;
			if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
