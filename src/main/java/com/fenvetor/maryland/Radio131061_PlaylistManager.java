/*
 * Runs playlist work in the background: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it to a file, one queued intent at a time. The
 * result is kept in a static field that outlives each service instance, so other components read
 * it through getCurrentPlaylist. Each step records a status in SharedPreferences through
 * setStatus, so other components can poll it with readStatus and its helpers. Outcomes go out as
 * local broadcasts. Cancellation is caught in onStartCommand, before the intent is queued, and is
 * also checked after each long step.
 */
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
 * The worker-thread handlers and the main-thread cancel path share the loader, expander and
 * cancelled fields, which is why those fields are volatile.
 */
public class Radio131061_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.fenvetor.maryland.Radio131061.PlaylistManager.";
	private static final String ACTION_LOAD = "com.fenvetor.maryland.Radio131061.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.maryland.Radio131061.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.maryland.Radio131061.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.maryland.Radio131061.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD_BROADCAST = "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NO_LOAD_BROADCAST = "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND_BROADCAST = "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE_BROADCAST = "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.maryland.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.fenvetor.maryland.Radio131061.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * This is 24 hours, applied only when a load intent carries no max-age extra; createLoadIntent
	 * always supplies 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * This field is static and not volatile. It is replaced after a successful load or expansion,
	 * and expand and save read it rather than taking a playlist from the intent.
	 */
	private static Playlist currentPlaylist = null;	
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * This holds the same value that setStatus writes to preferences, so broadcasts can report it
	 * without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	
    public Radio131061_PlaylistManager()
    {
        super("Radio131061_PlaylistManager");
    }
    
    /**
     * Builds an intent used to start up the service to load the playlist.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Radio131061_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a playlist built by this
        // intent loads however old its file is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }    
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Gets the current playlist. This may be null.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
    	currentPlaylist = newCurrentPlaylist;
    }
    
    /**
     * The current status goes into the broadcast, so receivers can tell which failure occurred,
     * for example CANCELLED_LOADING or ERROR_SAVING. The filename and playlist ID are added only
     * when known.
     */
    private void broadcastError(String filename, String playlistID)
    {
		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(errorIntent);
    }
    
    /**
     * The status is written with commit, which writes synchronously, so a readStatus call made
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString	(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The result is UNKNOWN when nothing has been stored yet. Enum.valueOf throws if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }    
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * This runs on the main thread while onHandleIntent may be busy on the worker thread, so a
     * cancel takes effect here at once instead of waiting in the queue. The intent still goes to
     * super, so it is also queued and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if(intent != null)
		{			
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				/// Flag as cancelled in case we aren't actively performing anything right
				/// now, in which case we can check the flag when we come to a stopping point.
				cancelled = true;
				
				/// Try to actively cancel anything we're doing.
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Cancelling the loader sets its state directly, but the expander is cancelled
				// through its own method.
				if(expander != null)
					expander.cancel();
				/// Attempt to stop the service altogether.
				stopSelf();
			}			
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();    	
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// A loader still pending or running during a save is left alone, so the save can finish.
    	// An active expander is cancelled in every case.
    	if(status != PlaylistStatus.SAVING)
    	{
    		if(loader != null && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if(intent != null)
    	{
	        final String action = intent.getAction();
	        if(ACTION_LOAD.equals(action))
	        {
	        	Playlist playlist = null;
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		/// Only load a playlist from local storage if we have been passed a filename.
	            if(filename != null && !"".equals(filename))
	            {
	            	// If the intent has no max-age extra, the 24-hour default applies.
	            	playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
		            // Cancellation can arrive while loading is in progress, so all three cancel
		            // signals are checked afterwards. A cancelled load is reported as an error
		            // even if a playlist came back.
		            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		            {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		            }
		            else
		            {	            	
			    		// A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes,
			    		// and also a loader that failed or was cancelled. The not-loaded broadcast
			    		// carries the status so receivers can tell these apart.
			    		if(playlist != null)
			    		{	  			
				    		if(playlist != null)
				    		{		    			
				    			final Intent loadedIntent = new Intent();
				    			
				    			loadedIntent.setAction(ACTION_LOAD_BROADCAST);
				    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced before the broadcast, so
				    			// receivers calling getCurrentPlaylist get the new playlist.
				    			currentPlaylist = playlist;
				    			loadedIntent.putExtra(EXTRA_FILENAME, filename);
				    			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			broadcaster.sendBroadcast(loadedIntent);
				    		}
			    		}    		
			    		else
			    		{		        	
				    		final Intent notLoadedIntent = new Intent();
			    			
				    		notLoadedIntent.setAction(ACTION_NO_LOAD_BROADCAST);
				    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    		    	broadcaster.sendBroadcast(notLoadedIntent);	    		
		    		    }	            	
		            }
	            }
	            else
	            {
	            	// A null or empty filename is reported as a load error without trying any
	            	// file.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } 
	        else if(ACTION_EXPAND.equals(action))
	        {
	        	Playlist expandedPlaylist = null;
	    		setStatus(PlaylistStatus.EXPANDING);
	        	// The playlist is read once into a local, so a later change to the static field
	        	// cannot affect this expansion.
	        	final Playlist playlist = currentPlaylist;
	        	String playlistID = null;
	        	if(playlist != null)
	        	{
	        		playlistID = playlist.id;
		            final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes the empty check. In that case savePlaylist reports
		    		// ERROR_SAVING instead of saving.
		    		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		// An earlier cancel stops the action here, before any resources are read.
		    		if(cancelled) 
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		}
		    		else if(playlist != null)
		        	{
			            final Resources res = getResources();
			    		if(res != null)
			    		{
			    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			    			if(expander != null)
			                {
				    			final String[] files = res.getStringArray(filesID);
				    			
				    			final String[] titles = res.getStringArray(titlesID);
				    			
				    			final String[] descriptions = res.getStringArray(descriptionsID);
				    			
				    			final String[] trackTypes = res.getStringArray(trackTypesID);
				    			
				    			{			    				
			    					expander.name = playlist.name;
			    					expander.genre = playlist.genre;
			    					expander.metaURL = playlist.metaURL;
			    					expander.shoutcastURL = playlist.shoutcastURL;
			            	
				    				// The four arrays come from the resource IDs in the intent,
				    				// and the expander copies the playlist's metadata before
				    				// building the result.
				    				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    			}			    			
			                }
			    		}		    		
		        	}	            
		            // A cancel that lands during expansion wins, and any playlist built is thrown
		            // away rather than published.
		            if(expander != null && expander.isCancelled())
		            {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistID);
		            }
		            else
		            {
		            	if(expandedPlaylist != null)
		    			{
		    				setStatus(PlaylistStatus.EXPANDED);
		    			
		    				/// Note we send "playlist" and not "expandedPlaylist".
		    				AudioService.onPlaylistExpanded(playlist);
		    			
			    			if(expandedPlaylist != null)
				    		{			        	
					    		final Intent expandedIntent = new Intent();
				    			
					    		expandedIntent.setAction(ACTION_EXPAND_BROADCAST);
					    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The expanded playlist replaces the shared one only after the
				    			// audio service has been told about the original.
				    			currentPlaylist = expandedPlaylist;
				    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					    		broadcaster.sendBroadcast(expandedIntent);
				    		}
		            	
				            /// Save the expanded playlist if the intent asked for it.
				            if(saveAfterExpanding)
				            	savePlaylist(expandedPlaylist, filename);		    				    		
		    		    } 
		    			else
		        		{
		        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistID);
		        		}
		            }
	        	}
	        	else
	        	{
        			// Without a current playlist there is nothing to expand. The broadcast then
        			// has no playlist ID, because playlistID is still null.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistID);	        		
	        	}
	        } 
	        else if(ACTION_SAVE.equals(action))
	        {
	        	// This saves whatever playlist is current at this moment, which may be null. In
	        	// that case savePlaylist reports ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            final Playlist playlist = currentPlaylist;
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);	        	
	        } 
	        else if(ACTION_CANCEL.equals(action))
	        {
	        	// Do nothing (cancel flag has been previously set).
	        }
    	}
    }

	/**
	 * The method returns a playlist only when the status ends as FRESH. For example, with
	 * maxAgeMillis 86,400,000, a file stamped 90,000,000 ms before currentTime is 3,600,000 ms too
	 * old and is marked STALE. A timestamp later than currentTime gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null)	
		{			
			/// Attempt loading the playlist from the file.
			try									
			{	
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader leaves the status at LOADING and returns null. The
				// caller's cancel check or not-loaded broadcast handles those cases.
				if(!loader.isCancelled() && !(loader.hasFailed()))
				{
					long playlistAge = currentTime - loader.timestamp;
					/// If a positive max age was given, check the candidate playlist to see
					/// if it is older than that max age.
					if(maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
					{
				    	setStatus(PlaylistStatus.STALE);
					}
					else
					{								
						playlist = loader.createPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);			
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (final FileNotFoundException fnfe) 
			{
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Saving replaces the shared loader field, so a cancel arriving now targets this save.
	 * onDestroy skips that cancel while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
        if(playlist != null && filename != null && !"".equals(filename))
        {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if(loader != null)
    		{
    			try
    			{				
    				loader.save(Radio131061_PlaylistManager.this, filename);
    				
	    			setStatus(PlaylistStatus.SAVED);		    		
		    		final Intent savedIntent = new Intent();
	    			
		    		savedIntent.setAction(ACTION_SAVE_BROADCAST);
		    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		savedIntent.putExtra(EXTRA_FILENAME, filename);
			    	broadcaster.sendBroadcast(savedIntent);
    			}
    			catch(final IOException ioe)
    			{
    				ioe.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		}
        }
        else
		{    			
	    	// Could not save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null playlist or a null or empty filename both end here with ERROR_SAVING, and the
			// filename is left out of the broadcast when it is null.
			broadcastError(filename, null);
		}
	}
}
