/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static query methods can read progress from any
 * context. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests work on, so EXPAND needs an earlier successful LOAD or a setLoadedPlaylist call. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the service and cancels
 * the running loader or expander while the worker is still busy.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvetor.maryland.Playlist.PlaylistExpander;
import com.fenvetor.maryland.Playlist.PlaylistLoader;
import com.fenvetor.maryland.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131069_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistLoader playlistStore = null;
	private volatile PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL request; nothing in this class clears it again.
	 */
	private volatile boolean cancelled = false;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio131069_PlaylistManager()
	{
		super("Radio131069_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The zero maximum age below turns off the staleness check in loadPlaylist, so playlists
		// loaded through this intent are never rejected as STALE.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio131069_PlaylistManager.class);
		
		intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				// The time is taken before the load starts, so the time spent reading does not
				// count towards the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel or failure no status is set here, so the status stays LOADING and
				// onHandleIntent decides what to report.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					return playlist;
				}
				// Example: with a maximum age of 86,400,000 ms (24 hours) and a stored timestamp
				// 90,000,000 ms before now, the age exceeds the limit, the status becomes STALE
				// and null is returned.
				long ageMillis = now - playlistStore.timestamp;
				// A positive maximum age rejects stored playlists that are older or dated in the future
				if (maxAgeMillis > 0
						&& (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the playlist before onHandleIntent
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.fenvetor.maryland.Radio131069.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			// The stored value is the enum name written by setStatus, which lets any component
			// read the status without binding to the service.
			playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.fenvetor.maryland.Radio131069." + "PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	//----------------------------
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// The status is set before broadcastError because the broadcast carries the current
			// status name.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null)
		{
			return;
		}
		
		try
		{
			playlistStore.save(this, filename);

			// SAVED is committed before the broadcast, so a receiver that queries getStatus sees
			// the finished state.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(
				"com.fenvetor.maryland.Radio131069.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before any following
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
    	// Filename and playlist id are added only when known, so receivers must allow either extra
    	// to be missing.
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(
    			"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
    			status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(
	    			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
	    			filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(
	    			"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
	    			playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// Expansion counts as loading, so callers waiting on a load also wait while a playlist is
		// being expanded.
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
    //----------------------------------------------------------------------
	// IntentService methods overridden:

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is marked cancelled only when it is still running or pending and no save is
		// in progress.
		if (status != PlaylistStatus.SAVING &&		// Allow transaction to complete if saving.
			playlistStore != null &&
			(playlistStore.isRunning() || playlistStore.isPending()))
		{
			playlistStore.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// These locals are reset for every intent because IntentService delivers intents one after
		// another to this method.
		Playlist playlistExpanded = null;
		int filesResourceId = 0;
		int titlesResourceId = 0;
		int descriptionsResourceId = 0;
		int trackTypeResourceId = 0;
		String filename = null;
		boolean saveAfterExpanding = false;
		
		if (null == intent) return;
		
		String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			long maxAgeMillis = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * (60 * 60 * 1000));

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after loadPlaylist returns because a CANCEL can arrive on
			// the main thread while the load is still running.
			if (cancelled ||
				(playlistStore != null && playlistStore.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null)
			{
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING as set by
				// loadPlaylist, or still LOADING when the loader reported failure.
				Intent recoveryIntent = new Intent();
				recoveryIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				recoveryIntent.addCategory(Intent.CATEGORY_DEFAULT);
				recoveryIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
						status.name());
				recoveryIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(recoveryIntent);
				return;
			}
			if (playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before broadcasting, so receivers that call
				// getLoadedPlaylist get the new playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
						filename);
				broadcastIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			return;
		}
		
		if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			playlistExpanded = null;
			
			// Expansion works on the playlist left by an earlier load, expansion or
			// setLoadedPlaylist call.
			Playlist playlist = loadedPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			// Each missing resource id defaults to 0 and is passed to getStringArray unchanged.
			filesResourceId = intent.getIntExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResourceId = intent.getIntExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResourceId = intent.getIntExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypeResourceId = intent.getIntExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
			// A missing filename still lets saving go ahead; savePlaylist then rejects the null
			// name with ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = this.getResources();
				if (resources == null) playlistExpanded = null;
				else if ((playlistExpander = new PlaylistExpander(playlist.id, playlist.name)) != null)
				{
					String[] filesArray = resources.getStringArray(filesResourceId);
					String[] titlesArray = resources.getStringArray(titlesResourceId);
					String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
					String[] trackTypeStrings = resources.getStringArray(trackTypeResourceId);
					
					// The expander takes the loaded playlist's metadata, so the built playlist
					// keeps its name, link, title format and subsection names.
					playlistExpander.name = playlist.name;
					playlistExpander.link = playlist.link;
					playlistExpander.trackTitleFormat = playlist.trackTitleFormat;
					playlistExpander.subsectionNames = playlist.subsectionNames;
					
					playlistExpanded = playlistExpander.expand(
							filesArray, titlesArray, descriptionsArray, trackTypeStrings)
							.build();
				} else {
					playlistExpanded = null;
				}
			} else {
				playlistExpanded = null;
			}
			
			// Checked after expansion because onStartCommand can cancel the expander while expand
			// is running.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlistExpanded == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);

			if (playlistExpanded != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the static one before the broadcast, so later
				// SAVE and EXPAND requests use it.
				loadedPlaylist = playlistExpanded;
				broadcastIntent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
						playlistExpanded.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
			if (saveAfterExpanding)
			{
				savePlaylist(playlistExpanded, filename);
			}
			
			return;
		}
		
		if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			// savePlaylist overwrites this with ERROR_SAVING when the static playlist or filename
			// is missing.
			setStatus(PlaylistStatus.SAVING);
			
			filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
			
			return;
		}
		
		if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation has already been applied in onStartCommand when this intent was queued,
			// so nothing is left to do here.
			return;
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Handled here on the main thread rather than in onHandleIntent, which would run only
			// after the current request had finished.
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// running or pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
