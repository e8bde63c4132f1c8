/*
 * Loads, expands and saves a playlist on a background worker thread, in response to LOAD, EXPAND,
 * SAVE and CANCEL intent actions. onHandleIntent dispatches each action and records progress
 * through setStatus, which also writes the status name to shared preferences so the static
 * getStatus helpers can read it from any context. Outcomes go out as local broadcasts. A loaded or
 * expanded playlist is kept in the static lastPlaylist, which EXPAND and SAVE then work on. CANCEL
 * is acted on in onStartCommand on the main thread, and onDestroy also flags unfinished loader or
 * expander work unless a save is in progress.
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

public class Radio131089_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status		= PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL intent sets this, and it is never reset, so later LOAD or EXPAND requests to
	 * the same instance report a cancelled status.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * This is static, so it is shared by every instance of the service and outlives onDestroy for
	 * as long as the process lives.
	 */
	private static Playlist lastPlaylist;
	
	
	// STATIC INTENT CREATORS //////////////////////////////////////////////////
	static Intent createLoadIntent( Context context, String filename ) {
		// Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist
		// skip its staleness check.
		Intent intent = new Intent(
				"com.fenvetor.maryland.Radio131089.PlaylistManager.action.LOAD",
				null,
				context,
				Radio131089_PlaylistManager.class );
		intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
				filename );
		intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L );
		return intent;
	}
	
	
	// IMPLEMENTATIONS /////////////////////////////////////////////////////////
	private Playlist loadPlaylist( String filename, long maxAge ) {
				
		// Returns null when loading is cancelled, fails, finds a stale file or throws. If the
		// loader is cancelled or has failed, the method returns without changing the status, so it
		// stays LOADING as set by onHandleIntent.
		Playlist playlist = null;
		long millisecs = 0L;
		
		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			
			try {
				// Try to load the stub manifest of the playlist
				// from storage; if that fails, give up.
				millisecs = System.currentTimeMillis();
				loader.load( this, filename );
				
				if( loader.isCancelled() || loader.hasFailed() ) {
					return playlist;
				}
				
				// If the stub manifest is too old, give up.
				long age = millisecs - loader.timestamp;
				if( maxAge > 0L
					 && ( age<0L
						|| age>maxAge ) ) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
			
				// If we get this far, ask the loader to load
				// the playlist fully.
				playlist = loader.createPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService is told about the playlist before onHandleIntent stores it and
				// broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded( playlist );
				return playlist;
				
			} catch( FileNotFoundException e ) {
				// A missing file gets its own status, separate from other IO errors.
				// onHandleIntent passes it on in the PLAYLIST_NOT_LOADED broadcast.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}

	
	// STATIC METHODS //////////////////////////////////////////////////////////
	static PlaylistStatus getStatus( ContextWrapper context ) {
		
		// Reads the status that setStatus last saved, from any service instance, and falls back to
		// UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException if the
		// stored name matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusName;
		
		SharedPreferences pm = context.getSharedPreferences(
				"com.fenvetor.maryland.Radio131089.PlaylistManager",
				Context.MODE_PRIVATE );
		if( pm != null
			 && pm.contains( "STATUS" ) ) {
			statusName = pm.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name() );
			status = PlaylistStatus.valueOf( statusName );
		}
		return status;
	}

	/**
	 * Every action and broadcast string in this class starts with this prefix. The extra keys use
	 * a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.maryland.Radio131089.PlaylistManager.";
	}

	static void setLastPlaylist( Playlist playlist ) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	// INSTANCE METHODS ////////////////////////////////////////////////////////
	private void savePlaylist( Playlist playlist, String filename ) {
		
		// A save needs a playlist and a non-empty filename. Otherwise the method falls through to
		// ERROR_SAVING and an error broadcast. The loader field is replaced by a saving loader,
		// and because the status is SAVING, onDestroy leaves that loader alone.
		if( playlist != null
			 && filename != null
			 && !"".equals( filename ) ) {
			
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				
				Intent intent = new Intent();
				intent.setAction( "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
						filename );
				// broadcaster is assigned in onCreate, so this relies on the service having been
				// created first.
				broadcaster.sendBroadcast( intent );
				return;
				
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		
		// This is reached for invalid arguments or after an IOException while saving.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(
				filename,
				null );
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before the caller goes on to
	 * broadcast or return.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences pm = getSharedPreferences(
				"com.fenvetor.maryland.Radio131089.PlaylistManager",
				Context.MODE_PRIVATE );
		if( pm != null ) {
			SharedPreferences.Editor editor = pm.edit();
			if( editor != null ) {
				editor.putString(
						"STATUS",
						status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status field, so each caller sets the error status
	 * before calling this method.
	 */
	private void broadcastError( String filename, String pid ) {
		Intent intent = new Intent();
		intent.setAction( "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(
				"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
				status.name() );
		if( filename != null ) {
			intent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
					filename );
		}
		if( pid != null ) {
			intent.putExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
					pid );
		}
		broadcaster.sendBroadcast( intent );
	}
	
	
	// LIFECYCLE METHODS ///////////////////////////////////////////////////////
    public Radio131089_PlaylistManager() {
		super( "Radio131089_PlaylistManager" );
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Local broadcasts stay within the app process.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}
       
    @Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
    	// onStartCommand runs on the main thread before the intent joins the worker queue. This
    	// lets CANCEL take effect at once instead of waiting behind the job that is running. The
    	// intent is still queued afterwards, and onHandleIntent ignores it.
    	if( intent != null ) {
	    	String action = intent.getAction();
    		if( "com.fenvetor.maryland.Radio131089.PlaylistManager.action.CANCEL".equals( action ) ) {
    			cancelled = true;	// Record this atomically on the UI thread.
    			if( loader != null ) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if( expander != null ) {
    				expander.cancel();
    			}
    			// Stopping the service leads to onDestroy, which flags any loader or expander work
    			// that is still pending or running.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand( intent, flags, startId );
	}
    
    @Override
	public void onDestroy() {
        // Don't interrupt the loader (i.e. don't mark it cancelled)
        // if the loader is in the process of saving a playlist.
        // The user can still cancel playlist saving, but the cancelled
        // flag will be set.
    	if( status != PlaylistStatus.SAVING
    		 && loader != null ) {
    		if( loader.isPending()
    			 || loader.isRunning() ) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	// The expander is cancelled whatever the status is, unlike the loader.
    	if( expander != null ) {
    		if( expander.isPending()
    			 || expander.isRunning() ) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
		
			String action = intent.getAction();
		
			if( "com.fenvetor.maryland.Radio131089.PlaylistManager.action.LOAD".equals( action ) ) {
				
				// LOADING is set before the filename is checked, so getStatus briefly reports
				// loading even for a request that is about to fail.
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( "com.fenvetor.maryland.PlaylistManager.extra.FILENAME" );
				// The default of 86,400,000 ms (one day) applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L );
				if( filename != null
					 && !"".equals( filename ) ) {
					Playlist loaded = loadPlaylist(
							filename,
							maxAgeMillisecs );
					// Cancellation wins over the result. Even a playlist that loaded successfully
					// is then reported as CANCELLED_LOADING and not stored in lastPlaylist.
					if( cancelled
						 || ( loader != null
							 && loader.isCancelled() )
						 || ( expander != null
								 && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(
								filename,
								null );
					} else {
						if( loaded != null ) {
							if( loaded != null ) {
								Intent bcastIntent = new Intent();
								bcastIntent.setAction( "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The playlist is stored before the broadcast, so receivers that
								// call getLastPlaylist see it.
								Radio131089_PlaylistManager.lastPlaylist = loaded;
								bcastIntent.putExtra(
										"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
										filename );
								bcastIntent.putExtra(
										"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
										loaded.id );
								broadcaster.sendBroadcast( bcastIntent );
							}
						} else {
							// The STATUS extra tells receivers why loading gave no playlist:
							// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
							// without throwing.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction( "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							bcastIntent.putExtra(
									"com.fenvetor.maryland.PlaylistManager.extra.STATUS",
									status.name() );
							bcastIntent.putExtra(
									"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
									filename );
							broadcaster.sendBroadcast( bcastIntent );
						}
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(
							filename,
							null );
				}

			} else if( "com.fenvetor.maryland.Radio131089.PlaylistManager.action.EXPAND".equals( action ) ) {
				
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expansion builds on the playlist from the last load or expand. Each resource id
				// defaults to 0 when its extra is absent.
				Playlist currentPlaylist = Radio131089_PlaylistManager.lastPlaylist;
				if( currentPlaylist != null ) {
					
					Playlist playlist = null;
					String filename = null;
					String pid = null;
					int filesId			= 0;
					int titlesId		= 0;
					int descriptionsId	= 0;
					int trackTypesId	= 0;
					boolean saveAfter	= false;
					
					pid = currentPlaylist.id;
					filesId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
							0 );
					titlesId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
							0 );
					descriptionsId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0 );
					trackTypesId = intent.getIntExtra(
							"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0 );
					filename = intent.getStringExtra( "com.fenvetor.maryland.PlaylistManager.extra.FILENAME" );
					// A null filename also passes this check. If saving is requested with it,
					// savePlaylist rejects it and reports ERROR_SAVING.
					if( !"".equals( filename ) ) {
						saveAfter = intent.getBooleanExtra(
								"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false );
					}
					
					// A CANCEL that arrived earlier stops the work before any resources are read,
					// and the method returns here.
					if( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(
								null,
								currentPlaylist.id );
								return;
						
					} else if( currentPlaylist != null ) {
						Resources resources = getResources();
						if( resources != null ) {
							
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name );
							if( expander != null ) {
								
								// The four arrays are read separately and passed to expand
								// together, so each id must name a string array resource.
								String[] urls				= resources.getStringArray( filesId );
								String[] titles				= resources.getStringArray( titlesId );
								String[] descriptions		= resources.getStringArray( descriptionsId );
								String[] trackTypes			= resources.getStringArray( trackTypesId );
								
								// Copying the metadata means the expanded playlist keeps the
								// description, author, image and link of the current one.
								expander.description	= currentPlaylist.description;
								expander.author			= currentPlaylist.author;
								expander.imageUrl		= currentPlaylist.imageUrl;
								expander.link		= currentPlaylist.link;
								
								playlist = expander.expand(
										urls,
										titles,
										descriptions,
										trackTypes )
										.build();
							}
						}
					}
				
					// Cancellation is checked after expand returns, so a cancel during expansion
					// discards its result.
					if( expander != null
						 && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(
								null,
								pid );
						
					} else if( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the playlist as it was before expansion.
						// lastPlaylist is replaced by the expanded one just below.
						AudioService.onPlaylistExpanded( currentPlaylist );
						
						if( playlist != null ) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction( "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							bcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							Radio131089_PlaylistManager.lastPlaylist = playlist;
							bcastIntent.putExtra(
									"com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id );
							broadcaster.sendBroadcast( bcastIntent );
						}
						
						// Saving runs inside the same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if( saveAfter ) {
							savePlaylist(
									playlist,
									filename );
						}

					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError(
								null,
								pid );
					}

				} else {
					// There is no base playlist to expand, so there is no playlist id to report.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(
							null,
							null );
				}

			} else if( "com.fenvetor.maryland.Radio131089.PlaylistManager.action.SAVE".equals( action ) ) {

				// SAVE writes lastPlaylist. If nothing has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( "com.fenvetor.maryland.PlaylistManager.extra.FILENAME" );
				savePlaylist(
						Radio131089_PlaylistManager.lastPlaylist,
						filename );

			} else if( "com.fenvetor.maryland.Radio131089.PlaylistManager.action.CANCEL".equals( action ) ) {
				// Do nothing. Dealt with in onStartCommand().
			}
		}
	}
}
