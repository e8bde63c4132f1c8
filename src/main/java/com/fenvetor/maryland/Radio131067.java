/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and turns control taps and per-track menu choices into start intents
 * for a bound AudioService. Results come back as local broadcasts to receivers registered in
 * onStart and removed in onStop, which update the title, time text, seek bar, play/pause buttons
 * and list rows. A separate playlist manager service loads, expands and saves the playlist file,
 * handing playlists over through its static loaded-playlist slot. CacheSyncTask reconciles
 * AudioCacheService records with files on disk and the current track. Shuffle and repeat modes
 * live in a named preferences file, while scroll position and playback state are saved per
 * activity on pause; ringtone-style assignments wait on a write-settings and storage permission
 * flow.
 */
package com.fenvetor.maryland;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the play, pause and stop buttons and is passed three
 * times to PlaylistAdapter in refreshList, so row taps arrive in onItemClick and row menus are
 * built in onCreateItemContextMenu.
 */
public class Radio131067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * inner classes
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //nothing to do here
        }
    }

    /**
     * Handles broadcasts from the audio service for the filter built in onStart; each recognised
     * action updates the controls and returns, so one branch runs per intent.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();

        	// A broadcast is dropped when the service holds another playlist or none is bound, so
        	// a service playing a different screen's playlist cannot change this screen's
        	// controls.
        	if (!isPlayingThisPlaylist()) {
        		return;
        	}

        	if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name it doesn't know and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                	case Playing:
                	{
                		// While playing, the blinker is stopped and the time text forced visible,
                		// because a stopped blinker may have left it in its invisible phase.
                		updateNowPlaying();
                		updatePlayPauseButtons(true);
                		if (blinker != null && timeCurrentView != null) {
                        	blinker.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                		break;
                	}

                	case Paused:
                	{
                		// Paused is the one state that starts the blinker, making the time text
                		// flash until playback resumes or stops.
                		updatePlayPauseButtons(false);
                		if (blinker != null) {
                        	blinker.start();
                        }
                		break;
                	}

                	// A new track is loading, so the title comes from the service and the seek bar
                	// and time text are reset to zero before position updates arrive.
                	case Preparing:
                	{
                		if (audioService != null) {
                			setTrackTitle(audioService.getNowPlayingText());
                		}
                		updatePlayPauseButtons(true);
                		if (blinker != null && timeCurrentView != null) {
                        	blinker.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                		if (seekBar != null) {
               				seekBar.setProgress(0);
                		}
                		setTimeText("0:00");
                		break;
                	}

                	case Stopped:
                	{
                		// onStop clears seekBar, so the view is looked up again here before it is
                		// reset.
                		if (seekBar == null) {
                			seekBar = (SeekBar) findViewById(R.id.seekbar);
                		}
                		if (seekBar != null) {
                			seekBar.setProgress(0);
                		}
                		setTimeText("0:00");
                		updatePlayPauseButtons(false);
                		if (blinker != null && timeCurrentView != null) {
                        	blinker.stop();
                        	timeCurrentView.setVisibility(View.VISIBLE);
                        }
                		// Any title other than the no_track text is blanked on stop; a title
                		// already showing no_track is left as it is.
                		if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                			setTrackTitle("");
                		}
                		break;
                	}

                	default:
                	{
                		break;
                	}
                }

                // The whole list is redrawn so the row for the current track reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }

                return;
        	}

        	// The time text is updated even when seekBar is null, for example after onStop cleared
        	// it; the position is formatted by TimeFormatter.
        	if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {

        		if (seekBar != null) {
        			int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
        			seekBar.setProgress(seekPosition);
        			setTimeText(TimeFormatter.format(seekPosition));
        		}
        		else {
        			int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
        			setTimeText(TimeFormatter.format(seekPosition));
        		}
        		return;
        	}

        	if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");

         		// An empty or missing text becomes the no_track string; a real text is blanked
         		// when the service is stopped and the title is not already no_track, so a stopped
         		// player doesn't keep showing a track name.
         		if (nowPlayingText == null || nowPlayingText.length() == 0) {
        			nowPlayingText = getString(R.string.no_track);
        		}
         		else {
         			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
         				if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
         					nowPlayingText = "";
         				}
         			}
         		}

                setTrackTitle(nowPlayingText);
                return;
        	}

        	// Track changes need no UI work here; the state and text broadcasts carry the updates.
        	if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
        		return;
        	}

        	// An error message replaces the title line; a null message leaves the current title.
        	if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {

        		String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");

        		if (message != null) {
        			setTrackTitle(message);
        		}

        		return;
        	}
        }
    }

    /**
     * Handles results from the playlist manager service: a loaded or expanded playlist replaces
     * the screen's playlist, a failed load triggers an expand, and an expand failure stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	Playlist.ShuffleMode mode;
        	Playlist playlist;
        	boolean shouldPlay;
        	PlaylistStatus status;

        	String action = intent.getAction();

        	if ("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        		Playlist.RepeatMode repeatMode;
                Playlist localPlaylist;

            	// Computed before the field is replaced, so it compares the service's playlist
            	// with the old one: true when the service has no playlist or holds this same
            	// playlist, so playback can move to the fresh copy.
            	shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio131067.this.playlist)));

        		// A loaded playlist always starts with repeat off and the stored shuffle mode.
        		repeatMode = Playlist.RepeatMode.OFF;
            	mode = getPlaylistMode();

                // The manager hands the result over through a static slot rather than the intent.
                localPlaylist = Radio131067_PlaylistManager.getLoadedPlaylist();

                if (localPlaylist != null) {

                	Radio131067.this.playlist = localPlaylist;
                	Radio131067.this.playlist.repeatMode = repeatMode;
                	Radio131067.this.playlist.shuffleMode = mode;

                	// syncService copies the service's current index and playback state into the
                	// new playlist before the list is redrawn from it.
                	syncService(Radio131067.this.playlist);

                	refreshList();
                	// The loaded playlist is written back through the manager with the repeat and
                	// shuffle modes just applied.
                	savePlaylist();

                    if (shouldPlay) {
                    	audioService.setPlaylist(Radio131067.this.playlist);
                    	audioService.playerType = 3;
                    }

                	updateNowPlaying();

                	//blink if we're paused
                	if (audioService != null && isPlayingThisPlaylist()) {
                		if (audioService.getState() == AudioService.PlaybackState.Paused) {

                            if (blinker != null) {
                            	blinker.start();
                            }
                		}
                	}
                }
        	}

        	else if ("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

           		// No usable saved playlist, so the playlist is rebuilt from resources; the answer
           		// comes back as PLAYLIST_EXPANDED or ERROR.
           		expandPlaylist();
        	}

        	else if ("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        		// Uses the field through Radio131067.this; the bare playlist on the next line is
        		// the local declared at the top of onReceive, not the field.
        		shouldPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio131067.this.playlist)));

                playlist = Radio131067_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {

                	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                	mode = getPlaylistMode();

                	Radio131067.this.playlist = playlist;

                	Radio131067.this.playlist.repeatMode = repeatMode;
                	Radio131067.this.playlist.shuffleMode = mode;

                	// Unlike the loaded branch there is no savePlaylist here, because
                	// expandPlaylist asks the manager to save after expanding.
                	syncService(Radio131067.this.playlist);

                	refreshList();

                    if (shouldPlay) {
                    	audioService.setPlaylist(Radio131067.this.playlist);
                    	audioService.playerType = 3;
                    }
                }
            	// The spinner stops whether or not the manager returned a playlist.
            	stopRefreshProgress();
        	}

        	else if ("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

           	 	//nothing to do here
        	}

        	else if ("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.ERROR".equals(action)) {

            	String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");

            	if (statusString != null) {

            		// Only ERROR_EXPANDING has an effect: it stops the refresh spinner started by
            		// expandPlaylist; saving and loading errors are ignored.
            		status = PlaylistStatus.valueOf(statusString);

            		switch (status) {

            			case ERROR_SAVING: {
            				break;
            			}
            			case ERROR_LOADING: {
            				break;
            			}
            			case ERROR_EXPANDING: {
            				stopRefreshProgress();
            				break;
            			}

            			default: {
            				break;
            			}
            		}
            	}
        	}
        }
    }

    /**
     * Receives the outcome of SetRingtoneService started by setAsSound; both actions are accepted
     * without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();

        	if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		//nothing to do here
        	}

        	else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
        		//nothing to do here
        	}
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records for each playlist item with files
     * on disk and with the track the audio service is on; it reads the outer activity through its
     * activity field and returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

       Radio131067 activity;

       @Override
       protected final void onCancelled() {

       }

       @Override
       protected final Object doInBackground(Object... params) {

    	   String id;
    	   AudioItem item;
    	   boolean isCurrentPlaylist;
    	   boolean isCurrentItem;
    	   boolean hasChanged = false;
    	   boolean hasOfflineFile;

           // Without a playlist or a cache service nothing is checked and the result is false.
           if (activity.playlist != null && activity.audioCacheService != null) {

           	   // Both cache settings are read once per run, so a change made mid-run takes effect
           	   // on the next run.
           	   boolean useCachedItemsWhenPossible = CacheSettings.isCacheEnabled();
           	   boolean autodownloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

	           // With an audio service the loop also clears stale PLAYING or STREAMING marks and
	           // applies the current-item override; without one it checks cached files alone.
	           if (activity.audioService != null) {
	        	  isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        	  // When the service plays another playlist, AudioItem.empty() stands in for the
	        	  // current item in the isSameAs comparison below.
	        	  AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	        	  int count = activity.playlist.size();
	              for (int i = 0; i < count; i++) {
	        	     // Cancellation is checked per item so the cancel(true) in onStop can end the
	        	     // loop early.
	        	     if (isCancelled()) {
	        		   break;
	        		 }
	                 item = activity.playlist.getItem(i);
	                 if (item == null) {
	                	   continue;
	                 }

          	         // The item uri is the key for each cache call.
          	         id = item.uri;
          	         isCurrentItem = item.isSameAs(currentItem);
          			 if (activity.audioCacheService.hasItem(id)) {
          			   CacheItem cacheItem = activity.audioCacheService.getItem(id);
          			   if (cacheItem.cached) {

          			     // False when caching is disabled, the file name is empty or the file is
          			     // missing, so turning the cache setting off also clears the cached flag.
          			     hasOfflineFile =  (useCachedItemsWhenPossible
          	     	  					    && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
          	     	  					    && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));

          				 if (!hasOfflineFile) {
          				     //had a cached version, but the file is gone
          				     activity.audioCacheService.setItemFlag(id, false);
          				     hasChanged = true;
          				 }

      			       } else {
	        		         // A DOWNLOADED record without the flag gets the flag when its file
	        		         // exists, or is reset to NONE when it doesn't; either way the list
	        		         // must be redrawn.
	        		         if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

	    	                     hasOfflineFile =  (useCachedItemsWhenPossible
	         	     	  					    && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
	         	     	  					    && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));

	    	                     if (hasOfflineFile) {
	    	                	   activity.audioCacheService.setItemFlag(id, true);

	    	                     } else {
	    	                	   activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
	    	                     }

	    	                     hasChanged = true;
	        	              }
	                       }

	    	               CacheItem.CacheState state = cacheItem.state;
		     		       // Queued items start downloading only when auto-download is on and the
		     		       // item is downloadable and not a live stream.
		     		       if (autodownloadQueuedItems && (state == CacheItem.CacheState.QUEUED)) {

		                	if (item.isDownloadable()) {
		                		if (!item.type.isLiveStream()) {
		                			activity.audioCacheService.downloadFile(item.uri);
		                		}
		                    }

    	      	          } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {

    	                	// A PLAYING or STREAMING mark left on an item that isn't the service's
    	                	// current one is turned into STOPPED.
    	                	if (!(isCurrentPlaylist && isCurrentItem)) {

    	                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);

    	                        hasChanged = true;
    	                	}
    	      	         }
          			 }

 			         //the current item of the current playlist overrides the cache status
 			         if (isCurrentPlaylist && isCurrentItem) {

 			        	// Playing picks STREAMING or PLAYING by isStreaming, paused gives PAUSED,
 			        	// and any other state leaves the record as set above.
 			        	if (activity.audioService.isPlaying()) {

 			        	    if (activity.audioService.isStreaming()) {

					            activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);

					        } else {

					        	activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
					            }

					        hasChanged = true;

 			        	} else if (activity.audioService.isPaused()) {

				            activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);

				            hasChanged = true;
	        	          }

        		       }
        		}

 	        } else { //no current service

 		          // Without a service only the cached-file checks run; play-state marks are left
 		          // untouched.
 		          int count = activity.playlist.size();
		          for (int i = 0; i < count; i++) {

		        	if (isCancelled()) {
		        		    break;
		 		    }

		            item = activity.playlist.getItem(i);
		            if (item == null) {
		            	   continue;
		            }

	          	    id = item.uri;

	          	    if (activity.audioCacheService.hasItem(id)) {

	          			CacheItem cacheItem = activity.audioCacheService.getItem(id);

	          			if (cacheItem.cached) {

	          			     hasOfflineFile =  (useCachedItemsWhenPossible
	          	     	  					    && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
	          	     	  					    && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));

	          				 if (!hasOfflineFile) {
	          				     activity.audioCacheService.setItemFlag(id, false);
	          				     hasChanged = true;
	          				 }

	          			} else {

	          				if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

	          					hasOfflineFile =  (useCachedItemsWhenPossible
	          		     	  					    && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
	          		     	  					    && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()));

	          	                if (hasOfflineFile) {
	          	                  	   activity.audioCacheService.setItemFlag(id, true);

	          	               } else {
	          	               	   activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
	          	               }

	          	                hasChanged = true;
		                     }
	          	        }
	          	    }
	            }
	        }
        }

	    // Boxed so onPostExecute can unbox it from the Object result.
	    return new Boolean(hasChanged);
	   }

       @Override
	   protected final void onPostExecute(Object result) {

    	   // A cancelled task touches no views, since the activity may be stopped.
    	   if (isCancelled()) {
    		   return;
    	   }

           boolean hasChanged = (Boolean) result;

           // The list is redrawn only when a record changed and the RecyclerView exists.
           if (hasChanged && (activity.recyclerView != null)) {
        	   RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        	   if (adapter != null) {
        		   adapter.notifyDataSetChanged();
        	   }
           }
	   }

   }

	/*
	 * data members
	 */

   private static boolean enabled = true;

   /**
    * Request code for the system write-settings screen started in requestWriteSettingsThenSet and
    * matched in onActivityResult.
    */
   private static final int REQUEST_CODE = 50;

   /**
    * Keys in the per-activity preferences written by savePlaybackState; the list index is read
    * back by refreshList.
    */
   private static final String LIST_INDEX_KEY = "listIndex";
   private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
   private static final String PLAYER_STATE_KEY = "playerState";

   /**
    * Lowercases the type name and appends a suffix, giving "radio_event".
    */
   private static String getAnalyticsEventName() {

    return "Radio".toLowerCase() + "_event";

   }

	@Override
	protected String getActivityTitleForAnalytics() {

	  return getString(R.string.Radio131067_activity_title);

	}

	@Override
	protected String getActivityTypeForAnalytics() {

		  return "Radio";

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable when the shared activityHelper reports the "material" parent as
		// reachable.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	  private int toolbarColor;

	  /**
	   * Texts shown by the track info dialog (id 2); setTrackInfo fills them and
	   * onSaveInstanceState/onCreate carry them across recreation.
	   */
	  String trackInfoTitle;
	  String trackInfoAlbum;
	  String trackInfoArtist;
	  String trackInfoYear;
	  String trackInfoShoutcast;
	  String trackInfoDescription;

	  /**
	   * Null while unregistered; onStart registers only null ones and onStop unregisters and nulls
	   * them, so a receiver is never registered twice.
	   */
	  private AudioServiceReceiver audioServiceReceiver;
	  private SetRingtoneReceiver setRingtoneReceiver;
	  private PlaylistManagerReceiver playlistManagerReceiver;

	  /**
	   * Cancelled and dropped in onStop.
	   */
	  private CacheSyncTask cacheTask;

	  private LocalBroadcastManager broadcastManager;

	  /**
	   * Set from the binder in onServiceConnected and cleared in onDestroy; most handlers do
	   * nothing while it is null.
	   */
	  private AudioService audioService;
	  private AudioCacheService audioCacheService;

	  /**
	   * Item whose info the progress dialog (id 3) is fetching; saved as a parcelable so the fetch
	   * restarts after recreation.
	   */
	  AudioItem pendingItem;
	  TrackInfoTask metadataTask;

	  private boolean cacheBound;

	  private View trackInfoView;

	  /**
	   * Vertical scroll of the track info text, captured on save and restored by onPrepareDialog.
	   */
	  int trackInfoScrollY;
	  boolean showingTrackInfo;

	  /**
	   * Volatile so writes made off the main thread are seen by isNewHtml, which skips a stream
	   * metadata fetch when the uri equals this value.
	   */
	  volatile String lastBadHtml;
      /**
       * Set when the activity is retaining a configuration instance and cleared in onPause.
       */
      private boolean retainingConfig;

	 /**
	  * True when the playlist comes from the manager service; it gates the refresh menu item,
	  * reloads in onRestart and saving in onStop.
	  */
	 private boolean playlistExpandable;

    /**
     * True on a fresh launch not opened from a notification; consumed, and cleared, when the
     * service connects or refreshList runs with a bound service.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * May be swapped for the service's instance in onServiceConnected, so the list reflects index
     * changes the service makes.
     */
    private Playlist playlist;
    private PlaybackController statusHelper;

    protected LinearLayoutManager layoutManager;

    /**
     * serviceBinding marks a bind in progress so onStart doesn't call bindService again before the
     * connection arrives.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Gate both the context-menu entries and their handlers for ringtone, notification, alarm and
     * share.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private boolean canShareTrack = true;

    private boolean shareMenuVisible = true;

    /**
     * Views looked up lazily; onStop nulls seekBar and trackTitleView so they are looked up again
     * after restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

	/*
	 * ui handlers
	 */

		private final Handler handler = new Handler();

		/**
		 * Each tick applies the current blink phase and then flips it, so the time text
		 * alternates: phase false hides it, the next tick with true shows it.
		 */
		private BlinkTimer blinker = new BlinkTimer(new Runnable() {

			@Override
			public void run() {

		        if(timeCurrentView != null) {

		        	if (blinkVisible) {
		        		timeCurrentView.setVisibility(View.VISIBLE);
		        	}
		        	else {
		        		timeCurrentView.setVisibility(View.INVISIBLE);
		        	}

		        	blinkVisible = !blinkVisible;
		        }
	        }
		});

	  /*
	   * AudioService connection
	   */

	  private ServiceConnection playerConnection = new ServiceConnection() {

		  // Takes the service from the binder, refreshes the controls, then reconciles the
		  // screen's playlist with the service's and runs any pending auto-play.
		  @Override
		  public void onServiceConnected(ComponentName className, IBinder binder) {

			  audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

	    	 	serviceBound = true;

	    	 	updateNowPlaying();

	    	 	//blink if we're paused
      	 		if (audioService != null && isPlayingThisPlaylist()) {
      	 		 	if (audioService.getState() == AudioService.PlaybackState.Paused) {

     	 		 		if (blinker != null) {
     	 		 			blinker.start();
                    	}
      	 		 	}
      	 		}

	    		if (playlist != null && audioService != null) {

	    				 Playlist servicePlaylist = audioService.getPlaylist();

	    	        	 // A service with no playlist, or an empty one, is given this playlist
	    	        	 // with auto-play off, so binding alone doesn't start sound.
	    	        	 if (servicePlaylist == null || servicePlaylist.size() == 0) {
	    	        		 //init the service playlist from the activity playlist
	    	        		 audioService.setPlaylist(playlist);
	    	        		 audioService.playerType = 3;
	    	        		 audioService.setAutoPlay(false);

	    	        	 }
	    	        	 else  {
	    	        		 // When the service already holds this playlist, the screen and the
	    	        		 // adapter switch to the service's instance so the two share index and
	    	        		 // state.
	    	        		 if (playlist.isSamePlaylist(servicePlaylist)) {

	    	        			 //same playlist already loaded in the service, so use the service instance
	    	        			 playlist = servicePlaylist;
	    	        			 audioService.playerType = 3;
	    	        			 audioService.setAutoPlay(false);

	    	        			 PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	        			 if (adapter != null) {
	    	        			     adapter.setPlaylist(servicePlaylist);
	    	        			 }
	    	        		 }
	    	        	 }

	    	        // Auto-play may start only when the service is stopped or paused on another
	    	        // playlist; a pause on this playlist is kept, so reopening the screen doesn't
	    	        // override it.
	    	        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
	    	        // An explicit AutoPlayTrack index wins over the default of track 0; both
	    	        // requests are cleared once considered, even when canAutoPlay was false.
	    	        if (autoPlayIndex >= 0) {
	    	        	 if (canAutoPlay) playTrack(autoPlayIndex);
	    	        	 autoPlayIndex = -1; //clear this
	    	        	 autoPlayPending = false;
	    	        }
	    	        else if (autoPlayPending) {

	    	        	 if (canAutoPlay) playTrack(0);
	    	        	 autoPlayPending = false;
	    	        }
	    	      }
		  }

		      @Override
		      public void onServiceDisconnected(ComponentName className) {
		    	  // Only the flag is cleared; the audioService reference stays until onDestroy.
		    	  serviceBound = false;
		      }
	    };

	    private ServiceConnection cacheConnection = new ServiceConnection() {

		      @Override
		      public void onServiceConnected(ComponentName className, IBinder binder) {

		    	  // The cache service is switched to the shared cache file first and the
		    	  // screen-specific file merged into it second.
		    	  audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

		    	 cacheBound = true;

		    	 audioCacheService.switchCurrentFile("audio_cache.dat");
		    	 audioCacheService.mergeCachedFile("Radio131067_cache.dat");
		      }

		      @Override
		      public void onServiceDisconnected(ComponentName className) {
		    	 cacheBound = false;
		    	 // Disconnecting the cache service also drops statusHelper.
		    	 statusHelper = null;
		      }
		    };

		  /**
		   * Looked up once in onCreate; used for the station-name fallback in share messages.
		   */
		  int stationId = -1;

		  /**
		   * Rebuilds the playlist from resource arrays through the manager service: a skeleton
		   * playlist with path, modes and id is placed in the manager's static slot, then an
		   * EXPAND request names the arrays and the JSON file and asks for a save afterwards; the
		   * reply arrives as PLAYLIST_EXPANDED or ERROR.
		   */
		  private void expandPlaylist() {

			    Intent localIntent = new Intent("com.fenvetor.maryland.Radio131067.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131067_PlaylistManager.class);

			    Playlist.PlaylistExpander expander;

			    expander = new Playlist.PlaylistExpander(this);

			    expander.path = "Radio131067/radio_playlist_515079_504518_131067";
	            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	            expander.shuffleMode = getPlaylistMode();
	            expander.repeatMode = Playlist.RepeatMode.OFF;
	            expander.id = this.getClass().getName();

	            // Set before startService so the expand request has the skeleton to work from.
	            Radio131067_PlaylistManager.setLoadedPlaylist(expander.build());
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131067_track_files);
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131067_track_titles);
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131067_track_descriptions);
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131067_track_types);
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131067_playlist.json");
		        localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		        startService(localIntent);
			    startRefreshProgress();

	    }

	   /*
	     * ui event handlers
	     */

	    @Override
	    public void onItemClick(int position) {

	    	// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	    	if (position < 0) {
	    		return;
	    	}

	    	playTrack(position);

	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
	    }

	    @Override
	    public void onCreateItemContextMenu(ContextMenu menu, int position) {

	        // The group id names the action and the item id carries the track position, which
	        // onContextItemSelected reads back; for example group 4 with id 7 shares track 7.
	        if (playlist != null && playlist.isValidIndex(position)) {
	             AudioItem item = playlist.getItem(position);

	        	 if (item != null)
	        	 {
	        	     menu.setHeaderTitle(item.title);
	        	     menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        	 } else {
	        	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	        	 }

	        	 // The ringtone entry also needs telephony, matching the check in setAsSound.
	        	 if (canSetRingtone && hasTelephony()) {
	        	     menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        	 }

	        	 if (canSetNotification) {
	        	     menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        	 }

	        	 if (canSetAlarm) {
	        	     menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        	 }

	        	 if (canShareTrack) {
	        	     menu.add(4, position, 0, R.string.audio_context_menu_share);
	        	 }
	        }

	    }

	 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen the stored choice moves on to the storage
        // permission step if writing is now allowed; otherwise the pending choice is discarded.
        if (requestCode == REQUEST_CODE) {
        	if (canWriteSettings()) {
        		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
        			requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
        		}
        	}
        	else {
        		pendingRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // Play hands the screen's playlist to the service and starts it at the playlist's
            // current index, or 0 without a playlist.
            if (viewId == R.id.play) {

            	if (audioService != null) {

            	  audioService.setPlaylist(playlist);
            	  audioService.playerType = 3;
            	  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            	  intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            	  startService(intent);

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
            	}
            }
            else if (viewId == R.id.pause) {
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(intent);
            	}
            }
            else if (viewId == R.id.stop) {
            	if (audioService != null) {
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
            	}
            }
            else if (viewId == R.id.prev) {

            	// When the service is on this playlist it moves to the previous track; otherwise
            	// only the local index moves and the list is redrawn, with no playback started.
            	if (isPlayingThisPlaylist()) {
            		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	else {
            		if (playlist != null) {
            			playlist.previous();
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            			    adapter.notifyDataSetChanged();
            			}
            		}
            		else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); //error message
                    }
            	}
            }
            else if (viewId == R.id.next) {

            	// Same split as previous, advancing the local playlist in MANUAL mode.
            	if (isPlayingThisPlaylist()) {
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
            	else {
            		if (playlist != null) {
            			playlist.next(Playlist.AdvanceMode.MANUAL);
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null) {
            			    adapter.notifyDataSetChanged();
            			}
            		}
            		else {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); //error message
                    }
            	}
            }
            else if (viewId == R.id.indicator_shuffle) {

            	// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
            	// playlist field.
            	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else {
            		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            }
            else if (viewId == R.id.indicator_repeat) {

            	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            	// cycle starts from OFF, so the first tap sets ONE_TRACK.
            	Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            	switch (mode) {

            		case OFF: {
            			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                		break;
            		}
            		case ONE_TRACK: {
            			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            			break;
            		}
            		case ALL_TRACKS: {
            			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            			break;
            		}
            		default: {
            			break;
            		}
            	}
            }
        }
    }

	  @Override
	  public boolean onContextItemSelected(MenuItem item) {

	        int itemId = item.getItemId();

	        // The item id is the track position set when the menu was built; -1 goes to the base
	        // class.
	        if(itemId != -1) {

	            int groupId = item.getGroupId();

	            Intent result = null;

	            switch (groupId) {

	            	 // Resets a track's saved progress to 0; when it is the service's current
	            	 // track, playback is stopped first.
	            	 case 18: {
	             	     if (audioService != null && playlist != null) {
	             	    	 boolean updated = false;
	             	    	 if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	        	 			     audioService.playerType = 3;
	        	 			     audioService.setAutoPlay(false);
	        	 			     audioService.stopPlayback();
	        	 			     if (audioCacheService != null) {
	        	 			         audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
	        	 			     }
	        	 			     updated = true;
	             	    	 }
	             	    	 else if (audioCacheService != null) {
	        			    	 //only the cache can be updated
	        			    	 audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
	        			    	 updated = true;
	        		          }

	             	    	 if (updated) {
	             	    	    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			        if (adapter != null) {
	        			    	    adapter.notifyDataSetChanged();
	        			        }
	             	    	 }
	             	     }

	             	     return true;
	                }

	              // Stop applies only to the current track of the service's playlist; the
	              // selection is consumed either way.
	              case 17: {
	         	     if (audioService != null && playlist != null) {

	         	    	 if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

	         	    		 //tell service to stop
	         	    		audioService.playerType = 3;
	    	        		audioService.setAutoPlay(false);
	    	        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    	startService(intent);

	                    	return true;
	         	    	 }
	         	     }
	         	     return true;
	              }

	             // Pause follows the same rule as stop.
	             case 16: {

	          	     if (audioService != null && playlist != null) {

	          	    	 if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {

	          	    		 //tell service to pause
	          	    		audioService.playerType = 3;
		        			audioService.setAutoPlay(false);
		        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		              	    startService(intent);

		              	    return true;
	          	    	 }
	          	     }

	          	     return true;
	             }

	             // Both groups simply play the chosen track.
	             case 15:
	             case 14: {
	                 playTrack(itemId);

	                 getAnalyticsEventName();
	                 getActivityTitleForAnalytics();
	                 return true;
	             }

	             // Downloads a downloadable, non-live item, directly when the cache service is
	             // bound, otherwise by starting it with a DOWNLOAD intent and auto-play off.
	             case 12: {

	            	if (playlist != null) {
	            	   AudioItem item1 = playlist.getItem(itemId);
	            	   if (item1 != null) {
	            		   if (item1.isDownloadable()) {
	            			   if (!item1.type.isLiveStream()) {

                                   if (audioCacheService != null) {
	            				       audioCacheService.downloadFile(item1.uri);
	            					   return true;
	            				   }

	                                Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
	                                cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
	                                startService(cacheIntent);

	            				   return true;
	            			   }
	            		   }
	            	   }
	            	}

	            	return true;
	             }

	             // Cancelling needs a bound cache service; otherwise the selection is consumed
	             // with no effect.
	             case 13: {

	                if (playlist != null && audioCacheService != null) {
		            	   AudioItem item1 = playlist.getItem(itemId);
		            	   if (item1 != null) {
		            		   audioCacheService.cancelDownload(item1.uri);
		            		   return true;
		            	   }
		            }

		            return true;
	             }

	             // Downloads the item and passes a PendingIntent holding a PLAY request for
	             // AudioService, with the track index, playlist id, manager prefix, title and a
	             // second PendingIntent that reloads the playlist file.
	             case 11: {

	                 if (playlist != null) {
			            	   AudioItem item1 = playlist.getItem(itemId);
			            	   if (item1 != null) {
			            		   if (item1.isDownloadable() && (!item1.type.isLiveStream())) {  //only downloadable, non-stream items
			            			   int httpRequestCode = NotificationIds.next();
			            			   Playlist thisPlaylist = playlist;
			            			   String nowPlayingText = item1.title;

			            			   //download the item first, then play it when it's done
			      	                   Intent intent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
			      	                   intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
			      	                   intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			      	                   if (thisPlaylist != null) {
			      	                	   intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", thisPlaylist.id);
			      	                   }
                                     intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131067_PlaylistManager.getActionPrefix());
			      	                   if (nowPlayingText != null && !nowPlayingText.isEmpty()) {
			      		                 intent.putExtra("com.fenvetor.maryland.extra.TITLE", nowPlayingText);
			      	                   }

                                      Intent loadIntentForService = Radio131067_PlaylistManager.createLoadIntent(this, "Radio131067_playlist.json");
                                      // Each PendingIntent gets a fresh request code from
                                      // NotificationIds.next(), keeping it from matching an
                                      // earlier PendingIntent with the same code.
                                      intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntentForService, 0));

			      	                   PendingIntent serviceIntent = PendingIntent.getService(this, httpRequestCode, intent, 0);

	   		      		    		   if (serviceIntent == null) {
	   		      		    			  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	   		      		    			  return true;
	   		      		    		   }

	   		      		    		   // A bound cache service takes the PendingIntent directly;
	   		      		    		   // otherwise it travels in a DOWNLOAD intent with AUTOPLAY
	   		      		    		   // true.
	   		      		    		   if (audioCacheService != null) {
			   		      			       audioCacheService.downloadItem(item1.uri, false, true, serviceIntent);
			   		      		       } else {
                                          Intent cacheIntentImmediate = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                          cacheIntentImmediate.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
                                          cacheIntentImmediate.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                          cacheIntentImmediate.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", serviceIntent);
                                          startService(cacheIntentImmediate);
                                       }

			      	                   getAnalyticsEventName();
			      	                   getActivityTitleForAnalytics();

			      	                   return true;
			            			}
			            	   }
	            	    }

	            	    return true;
	             }

	             // Deletes the cached file through the bound service, or by starting the service
	             // with a DELETE intent when it isn't bound.
	             case 19: {

	                 if (playlist != null) {
			            	   AudioItem item1 = playlist.getItem(itemId);
			            	   if (item1 != null) {
			            		   if (audioCacheService != null) {
			            			   //delete via service
			            			   audioCacheService.deleteCachedFile(item1.uri);

			      		      		   return true;
			            		   } else {
			            		       //start service with a delete intent
			                       Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			      	                intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
			                       startService(intent);

			      		      		return true;
	                            }
			            	   }
	            	    }

	            	    return true;
	             }

	             // When settings can already be written the flow goes straight to the storage
	             // permission step; otherwise write-settings is requested first; both keep the
	             // group id as the request code.
	             case 1: { //ringtone

	                 if (canSetRingtone) {

	                     if (canWriteSettings()) {
	                    	 requestStoragePermissionThenSet(1, itemId);
	                    	 return true;
	                     }
	                     else {
	                    	requestWriteSettingsThenSet(1, itemId);
	                    	return true;
	                     }
	                 }

	                 // A disabled capability breaks out of the switch and the selection is still
	                 // reported as handled by the return after it.
	                 break;
	             }

	             case 2: { //notification

	            	 if (canSetNotification) {
	                     if (canWriteSettings()) {
	                    	 requestStoragePermissionThenSet(2, itemId);
	                    	 return true;
	                     }
	                     else {
	                    	 requestWriteSettingsThenSet(2, itemId);
	                    	 return true;
	                     }
	            	 }

	            	 break;
	                }

	                case 3: { //alarm

	                	if (canSetAlarm) {
	                		if (canWriteSettings()) {
	                			requestStoragePermissionThenSet(3, itemId);
	                			return true;
	                		}
	                		else {
	                			requestWriteSettingsThenSet(3, itemId);
	                			return true;
	                		}
	                	}

	                	break;
	                }

	                case 4: { //share

	                    if (canShareTrack) {

	                    	AudioItem item1;
	                    	if (playlist != null) {

	                    		item1 = playlist.getItem(itemId);
	                    		if (item1 != null) {

	                    			// An empty description falls back to a message naming the
	                    			// station.
	                    			String share = describeTrack(item1);

	                    			String message = "";
	                    			if (share.length() == 0) {
		                        		message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
		                        	}
		                        	else {
		                        		message = share;
		                        	}

		                        	result = new Intent(Intent.ACTION_SEND);
		                            result.setType("text/plain");
		                            result.putExtra(Intent.EXTRA_TEXT, message);
	                   		    }
	                		    else {
	                		        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                		    }
	                        }
	                		else {
	                    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                		}

	                        if (result != null) {
	                    	    startActivity(result);
	                    	    return true;
	                        }
	                    }

	                	break;
	                }

	               // Stores the item and shows the progress dialog; onPrepareDialog for id 3
	               // starts the metadata fetch.
	               case 6: { //track info

	               	    if (playlist != null) {

	               		   AudioItem item1 = playlist.getItem(itemId);

	               		   if (item1 != null) {
	               			   item1.type.isLiveStream();
	               			   pendingItem = item1;
	               			   showDialog(3);
	               		   }
	               	    }

	            		return true;
	               }

	               default: {
	            	   return super.onContextItemSelected(item);
	               }
	            }

	            return true;
	        }

	        return super.onContextItemSelected(item);

	    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131067_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the inflated layout's own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}

		//true when track info was showing or being fetched
		boolean restoringTrackInfo;
		// Restores dialog texts, title and menu flags; restoringTrackInfo becomes true when the
		// dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// The AutoPlayTrack extra counts only on a fresh start, so recreation after rotation
			// doesn't replay a track.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", NO_AUTO_PLAY_TRACK) : NO_AUTO_PLAY_TRACK;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its JSON file (the reply
		// comes through the receiver) and a fixed one is built from resource arrays and shown at
		// once.
		if (!Radio131067_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131067_track_types, R.array.Radio131067_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The 86400000 age limit is replaced with 0 while track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131067/radio_playlist_515079_504518_131067";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio131067_track_files,
						R.array.Radio131067_track_titles,
						R.array.Radio131067_track_descriptions,
						R.array.Radio131067_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so its reply will reach the receiver; expandability is
			// recomputed on a fresh start only and the spinner restarted during an expand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131067_track_types, R.array.Radio131067_track_files);
			}
			if (Radio131067_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarTheme resolve the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	 @Override
   protected Dialog onCreateDialog(int id) {
     Dialog dialog = null;

     switch(id) {

      // Track info dialog; its close button and cancel both clear showingTrackInfo so saved state
      // won't reopen it.
      case 2:

       trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

       dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle("")
			.setView(trackInfoView)
			.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            })
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
			   @Override
			   public void onCancel(DialogInterface dialog) {
			      showingTrackInfo = false;
			   }
			})
			.create();

       break;
      case 3:

    	  ProgressDialog progressDialog = new ProgressDialog(this);
   	   progressDialog.setMessage(getString(R.string.getting_track_info));
   	   progressDialog.setIndeterminate(true);
   	   // Cancelling stops a running metadata task and removes dialog 3 so it is rebuilt next time;
   	   // nothing happens when no task is running.
   	   progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				if (metadataTask != null) {
					metadataTask.cancel(true);
					metadataTask = null;

					pendingItem = null;

					removeDialog(3);
				}
			}
   	   });
	   dialog = progressDialog;
       break;

     default:
      dialog = super.onCreateDialog(id);
      break;
     }

     return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

       MenuInflater menuInflater = getMenuInflater();

       menuInflater.inflate(R.menu.radio_list_options_menu, menu);

       // The share item is pinned to the toolbar with its icon, or removed when sharing is hidden.
       if (shareMenuVisible) {
           MenuItem shareMenuItem = menu.findItem(R.id.share);
           if (shareMenuItem != null) {
              shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

              if (shareMenuItem != null) {
                  shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                  shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
              }
           }
       }
        else {
        	menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	startRefreshProgress();
            }
       }
       else {
    	   refreshMenuItem = null;
    	   menu.removeItem(R.id.refresh);
       }

  	   return super.onCreateOptionsMenu(menuInflater, menu, false); //no dynamic menu items
   }

	@Override
	public void onDelayedAdLoad() {

	 super.onDelayedAdLoad();

	 AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	}

	@Override
	protected void onDestroy() {
      if (metadataTask != null) {
   	   metadataTask.cancel(true);
   	   metadataTask = null;
      }

      pendingItem = null;

      audioService = null;

	  super.onDestroy();
	}

 /**
  * Items this screen doesn't consume fall through to the base class, whose answer is returned when
  * true.
  */
 @Override
 public boolean onOptionsItemSelected(MenuItem item1) {
    boolean didSomething = true;

    switch (item1.getItemId()) {

    	case R.id.stop: {
    		  if (audioService != null) {
          		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              	startService(intent);
          	 }
    		  break;
    	}

     case R.id.share: {

    	String share = "";

    	// From the service: the listening_to text with the now-playing title, plus the item uri
    	// when shareable; for title "X" and uri "u" that is listening_to("X") followed by " u".
    	if (audioService != null && audioService.hasTrack()) {

            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            	share = getString(R.string.listening_to, trackTitle);
            }

            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
            	if (trackItem.isShareable()) {
            		if (share.length() > 0) {
            			share += " ";
            		}
            		share += trackItem.uri;
            	}
            }

    	} else {
        	  // Without a service track, the playlist's current item is described instead.
        	  Playlist playlist = this.playlist;
        	  if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    AudioItem song = playlist.getCurrentItem();

                    share = describeTrack(song);
                }
            }
    	}

    	String message = "";
    	if (share.length() == 0) {
    		message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
    	}
    	else {
    		message = share;
    	}

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);

        break;
     }

	  // The shuffle and repeat menu items update modes without toasts; the shuffle items also
	  // report unhandled so the base class sees them.
	  case R.id.shuffle_mode_off: {
	 	  setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null); //null == don't show message
	 	  didSomething = false;
	 	  break;
	  }

	  case R.id.shuffle_mode_on: {
	 	  setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null); //null == don't show message
	 	  didSomething = false;
	 	  break;
	  }

	  case R.id.repeat_mode_off: {
	 	 if (playlist != null) {
	 	     setRepeatMode(Playlist.RepeatMode.OFF, null);
	 	 }
	 	 else {
	 		 didSomething = false;
	 	 }
	 	 break;
	  }

	 case R.id.repeat_mode_single: {
		 if (playlist != null) {
		     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		 }
		 else {
			 didSomething = false;
		 }
		 break;
	 }

	case R.id.repeat_mode_all: {
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		}
		else {
			didSomething = false;
		}
		break;
	}

	   case R.id.goto_current_track: {

		  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); //error message

		  break;
	   }

	   // Saves scroll and playback state before rebuilding the playlist from resources.
	   case R.id.refresh: {

           savePlaybackState();
           expandPlaylist();

		   getAnalyticsEventName();
		   getActivityTitleForAnalytics();

		   break;
	  }

     default: {
        //menu item was not one of ours
        didSomething = false;
        break;
     }
    }

    if (!didSomething) {
    	if (super.onOptionsItemSelected(item1)) return true;
    }

    return didSomething;
  }

   @Override
	protected void onPause() {

      super.onPause();

      // Scroll position, playback state and current index are stored on every pause.
      savePlaybackState();

      retainingConfig = false;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each field of the track info dialog shows its heading, divider and text only when
		// non-empty; otherwise all three are hidden.
		if (id == 2) {

           if (showingTrackInfo && (trackInfoView != null)) {

	        TextView textview;

	        textview = (TextView) trackInfoView.findViewById(R.id.title_text);
	        if (textview != null) {
	           textview.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
	        }

	        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
	        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
	        textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.VISIBLE);
               }
               if (artistDivider != null) {
                  artistDivider.setVisibility(View.VISIBLE);
               }
               if (textview != null) {
                  textview.setText(trackInfoArtist);
                  textview.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistLabel != null) {
                  artistLabel.setVisibility(View.GONE);
               }
               if (artistDivider != null) {
                  artistDivider.setVisibility(View.GONE);
               }
               if (textview != null) {
                  textview.setVisibility(View.GONE);
               }
            }

	        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
	        View albumDivider = trackInfoView.findViewById(R.id.album_line);
	        textview = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumLabel != null) {
                  albumLabel.setVisibility(View.VISIBLE);
               }
               if (albumDivider != null) {
                  albumDivider.setVisibility(View.VISIBLE);
               }
               if (textview != null) {
                  textview.setText(trackInfoAlbum);
                  textview.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumLabel != null) {
                  albumLabel.setVisibility(View.GONE);
               }
               if (albumDivider != null) {
                  albumDivider.setVisibility(View.GONE);
               }
               if (textview != null) {
                  textview.setVisibility(View.GONE);
               }
            }

	        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
	        View yearDivider = trackInfoView.findViewById(R.id.year_line);
	        textview = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearLabel != null) {
                  yearLabel.setVisibility(View.VISIBLE);
               }
               if (yearDivider != null) {
                  yearDivider.setVisibility(View.VISIBLE);
               }
               if (textview != null) {
                  textview.setText(trackInfoYear);
                  textview.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearLabel != null) {
                  yearLabel.setVisibility(View.GONE);
               }
               if (yearDivider != null) {
                  yearDivider.setVisibility(View.GONE);
               }
               if (textview != null) {
                  textview.setVisibility(View.GONE);
               }
            }

	        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
	        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
	        textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastLabel != null) {
                  shoutcastLabel.setVisibility(View.VISIBLE);
               }
               if (shoutcastDivider != null) {
                  shoutcastDivider.setVisibility(View.VISIBLE);
               }
               if (textview != null) {
                  textview.setText(trackInfoShoutcast);
                  textview.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastLabel != null) {
                  shoutcastLabel.setVisibility(View.GONE);
               }
               if (shoutcastDivider != null) {
                  shoutcastDivider.setVisibility(View.GONE);
               }
               if (textview != null) {
                  textview.setVisibility(View.GONE);
               }
            }

	        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
	        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
	        textview = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionLabel != null) {
                  descriptionLabel.setVisibility(View.VISIBLE);
               }
               if (descriptionDivider != null) {
                  descriptionDivider.setVisibility(View.VISIBLE);
               }
               if (textview != null) {
                  textview.setText(trackInfoDescription);
                  textview.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll is applied after the dialog lays out the description.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionLabel != null) {
                  descriptionLabel.setVisibility(View.GONE);
               }
               if (descriptionDivider != null) {
                  descriptionDivider.setVisibility(View.GONE);
               }
               if (textview != null) {
                  textview.setVisibility(View.GONE);
             }
          }

	       }

        } else if (id == 3) {

            // Starts the metadata fetch for the pending item, picking a stream, asset or URL task.
            final AudioItem item = pendingItem;

            if (item != null) {

               // Live streams are queried only when their uri differs from lastBadHtml; otherwise
               // the dialog opens at once with empty stream info.
               if (item.type.isLiveStream()) {

                  if (isNewHtml(item.uri)) {
                     pendingItem = item;
                     StreamMetadataTask streamTask = new StreamMetadataTask(
                        new Radio131067StreamCallback(this, item)
                     );
                     metadataTask = streamTask;
                     streamTask.execute(new String[]{item.uri});
                     return;
                  }

                  showTrackInfo(item, TrackInfo2.empty());
                  return;
               }

               pendingItem = item;

               TrackInfoCallback trackInfoCallback = new Radio131067TrackInfoCallback(this, item);

               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                  metadataTask = assetTask;
                  try {
                     String fileName = item.uri;
                     String folder = playlist != null ? playlist.folder : null;

                     // Asset paths get the playlist folder as a prefix: folder "a" and uri "b.mp3"
                     // open "a/b.mp3".
                     if (folder != null && (!"".equals(folder))) {
                        fileName = folder + "/" + fileName;
                     }

                     AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                     assetTask.execute(new AssetFileDescriptor[]{descriptor});
                  } catch (IOException e) {
                     // A missing asset clears the fetch state and posts a no-info runnable so the
                     // dialog flow still ends.
                     e.printStackTrace();
                     metadataTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Radio131067NoInfoRunnable(this, item));
                     }
                  }
               } else {
                  UrlInfoTask urlTask = new UrlInfoTask(trackInfoCallback);
                  metadataTask = urlTask;
                  urlTask.execute(new String[]{item.uri});
               }
            } else {
               // Without a pending item, the progress dialog closes with an error toast.
               if (handler != null) {
                  handler.post(new Radio131067ErrorRunnable(this));
               }
            }
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; a denial does nothing,
        // and the pending choice is cleared afterwards in every case.
        switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {

      super.onRestart();

      // For expandable playlists the manager's stored status decides: EXPANDED triggers a new
      // expand and SAVED a reload; other statuses leave the playlist as it is.
      if (playlistExpandable) {

         AdManager.refresh();

              PlaylistStatus status = Radio131067_PlaylistManager.readStatus(this);

              if (status == PlaylistStatus.EXPANDED) {

                 expandPlaylist();
              }
              else if (status == PlaylistStatus.SAVED) {

                 loadPlaylist(86400000L);
              }
      }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
   	public Object onRetainCustomNonConfigurationInstance() {
       retainingConfig = true;
       return super.onRetainCustomNonConfigurationInstance();
   	}

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
  	  }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll position is read from the live dialog only while it is showing; otherwise the
      // last stored value is not re-saved.
      if (showingTrackInfo && (trackInfoView != null)) {

         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

	 @Override
		protected void onStart() {

		  super.onStart();

		  playerMode = PodcastPreferences.getPlayerType(this);

	    // Binds with a START intent and BIND_AUTO_CREATE so the service is created if needed;
	    // serviceBinding prevents a second bind while one is pending.
	    if (serviceBound == false && serviceBinding == false) {

	    	serviceBinding = true;

	        //in case it isn't already running
	        Intent service = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
	        service.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

	        bindService(service, playerConnection, Context.BIND_AUTO_CREATE);

	    }

	   // Receivers are registered with the local broadcast manager, only when not already
	   // registered, and removed again in onStop.
	   if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
		    filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
	   	    filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
	   	    filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
	    }

	   if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
	    }

	   if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	   	    filter.addAction("com.fenvetor.maryland.Radio131067.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
	    }

		// Refreshes controls right away in case the service is already bound.
		updateNowPlaying();

	}

	@Override
	protected void onStop() {

		super.onStop();

	   // An expandable playlist is saved on stop unless the manager is already saving or
	   // expanding.
	   if (playlistExpandable) {
	      if (!Radio131067_PlaylistManager.isSavingOrExpanding(this)) {
	         savePlaylist();
	      }
       }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds and resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
	        serviceBound = false;
	        serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next updates look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

   @Override
	protected void onToolbarSwatchReady(int swatchColor, int theme) {

       // A swatch of -1 leaves the controls background unchanged while the theme still applies.
       if (swatchColor != -1) {
          toolbarColor = swatchColor;
          LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
          if (musicControls != null) {
              musicControls.setBackgroundColor(toolbarColor);
          }
       }

       applyToolbarTheme(theme);
	}

	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * Before API 23 no runtime write-settings grant exists, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.System.canWrite(this);
            }
        else {
            return true;
       }
	 }

    /**
     * Resolves the icon color from the toolbar theme when given -1, otherwise uses the hint; the
     * text color becomes the theme's accent when a toolbar theme exists, and the icon color tints
     * the play, pause and stop images and the title and time texts.
     */
    private void applyToolbarTheme(int themeHint) {

      if (themeHint == -1) {
          int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
          if (themeId != 0) {
             themeHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
             toolbarIconColor = themeHint;
          }
      }
      else {
      	toolbarIconColor = themeHint;
      }

      toolbarTextColor = toolbarIconColor;

      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
          toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarIconColor);
      }

      //controls
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
          playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
           pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
          textView.setTextColor(toolbarIconColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarIconColor);
      }

      ImageView stopImage = (ImageView) findViewById(R.id.stop);
      if (stopImage != null) {
          stopImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

    }

    @Override
    protected void setContentView() {
   	 setContentView(R.layout.audio_main);
    }

   private boolean hasTelephony() {

  	 TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

  	 // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
  	 return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

	/**
	 * The sound choice waiting on permission dialogs; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * Stores the choice, then either shows a rationale dialog, requests the storage permission
     * directly, or sets the sound at once when already granted; a request's result returns in
     * onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {

		final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Radio131067.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

   /**
    * The positive button opens the system write-settings screen for this package; its result
    * returns in onActivityResult under REQUEST_CODE, and declining or cancelling clears the
    * pending choice.
    */
   private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {

	   pendingRequestCode = requestCode;
	   pendingTrackIndex = trackIndex;

	   showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
			   switch (which){
				   case DialogInterface.BUTTON_POSITIVE:
               				Intent wasIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               				wasIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
               				startActivityForResult(wasIntent, Radio131067.REQUEST_CODE);
               				break;
				   case DialogInterface.BUTTON_NEGATIVE:
				   default:
					   pendingRequestCode = -1;
					   pendingTrackIndex = -1;
					   break;
			   }
			}
	   },
	   new DialogInterface.OnCancelListener() {
		   @Override
		   public void onCancel(DialogInterface dialog) {
			   pendingRequestCode = -1;
			   pendingTrackIndex = -1;
		   }
	   });
	}

    /**
     * Asks the manager to load the saved JSON with a maximum age; the reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiresMilliseconds) {

	    Intent localIntent = new Intent("com.fenvetor.maryland.Radio131067.PlaylistManager.action.LOAD", null, this, Radio131067_PlaylistManager.class);
	    localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131067_playlist.json");
	    localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMilliseconds);
 	    startService(localIntent);

    }

    /**
     * Last text set as the title; saved across recreation and compared with no_track when clearing
     * the title.
     */
    private String statusText;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Reused so a new message replaces the one on screen instead of queuing behind it.
     */
    private Toast toast = null;

    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Applies the repeat mode to the service and the screen's playlist, stores it with a
     * synchronous commit, and toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    	if (audioService != null) {
   		 	audioService.setRepeatMode(repeatMode);
   	    }

   	    if (playlist != null) {
   	  	   playlist.repeatMode = repeatMode;
   	    }

   	    SharedPreferences preferences = getSettingsPreferences();
   	    if (preferences != null) {
   	    	SharedPreferences.Editor editor = preferences.edit();
   	        if (editor != null) {
   	    		   editor.putString("REPEAT_MODE", repeatMode.name());
   	    		   editor.commit();
   	    	}
   	    }

	    if (message != null && message.length() > 0) {
   		   showToast(message);
   	    }
   }

    /**
     * Applies the shuffle mode to both the screen's and the service's playlists, which may differ,
     * then stores it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}

    	Playlist servicePlaylist = null;
    	if (audioService != null)  {
    		servicePlaylist = audioService.getPlaylist();
    	}

    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = mode;
    	}

    	SharedPreferences preferences = getSettingsPreferences();
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", mode.name());
    			editor.commit();
    		}
    	}

	    if (message != null && message.length() > 0) {
   		   showToast(message);
   	    }

   }

	/**
	 * Returns the mode stored by setPlaylistMode, else the playlist's or the service's.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

    	Playlist.ShuffleMode mode = null;
    	// valueOf throws for a stored name that is not a ShuffleMode; with nothing stored, no
    	// playlist and no service the result is SEQUENTIAL.
    	String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
    	if (savedMode != null) {
    		mode = Playlist.ShuffleMode.valueOf(savedMode);
    	}

        if (mode == null) {

    	   if (playlist != null) {
    		 return playlist.shuffleMode;
    	   }
    	   if (audioService != null) {
    	     return audioService.getShuffleMode();
    	   }

    	   mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
           int listIndex;
           SharedPreferences sharedPrefs;
           SharedPreferences.Editor editor;

           // -1 means no row is fully visible, stored as 0.
           listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
           listIndex = (listIndex != -1) ? listIndex : 0;

           //per instance
           sharedPrefs = getPreferences(MODE_PRIVATE);
           if (sharedPrefs != null) {
              editor = sharedPrefs.edit();
              if (editor != null) {
                   editor.putInt(LIST_INDEX_KEY, listIndex);

                   if (playlist != null) {
                      editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                      editor.putInt(CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                   }

                   editor.commit();
              }
           }
       }

    }

    private SharedPreferences getSettingsPreferences() {
    	// A named file, unlike the per-activity file from getPreferences used for scroll and
    	// playback state.
    	return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {

    	boolean result = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));

    	return result;
    }

    /**
     * Creates the adapter on first call and swaps its playlist later, scrolls to the saved row,
     * then runs any pending auto-play with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshList() {

    	if (recyclerView == null) {
    		return;
    	}

      //see if we have a list in the adapter
      if (recyclerView.getAdapter() == null) {

          PlaylistAdapter ordinaryAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131067);
          recyclerView.setAdapter(ordinaryAdapter);
      }
      else {
    	  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		  if (adapter != null) {
    	      adapter.setPlaylist(playlist);
		  }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {

    	  int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);

    	  if (layoutManager != null) {
    		  layoutManager.scrollToPosition(listIndex);
    	  }
      }

      // Without a bound service pending auto-play is kept for onServiceConnected.
      if (playlist != null && (audioService != null)) {

    	  if (autoPlayIndex >= 0) {
    		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    	    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
    	      playTrack(autoPlayIndex);
    	    }
			autoPlayIndex = -1; //clear this
    	  }
    	  else if (!autoPlayPending) {
    		  return;
    	  }
    	  else {
    		  boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    	 if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
    	    	  playTrack(0);
			 }
	      }

    	  autoPlayPending = false;
      }

	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, adds the uri for shareable
	 * items, and wraps it in listening_to; title "T" with album "A" and year "Y" gives "T (A, Y)".
	 * Without a title the uri alone is used, and a null item wraps an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";

		if (item != null) {

			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				if (hasAlbum || hasArtist || hasShoutcast) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasShoutcast) {
							details += ", " + shoutcast;
						}
					} else if (hasArtist) {
						details += artist;
						if (hasShoutcast) {
							details += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						details += shoutcast;
					}
					title = details + ")";
				}

				message = title;

				//add the link
				if (item.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += item.uri;
				}
			} else {
				String mediaId = item.uri;

				if (mediaId != null && mediaId.length() > 0) {
					message = item.uri;
				}
			}
		}

		message = getString(R.string.listening_to, message);

		return message;
	}

	private void setTimeText(String timeText) {

      if (timeCurrentView == null) {
    	  timeCurrentView = (TextView) findViewById(R.id.time_current);
      }

      if ((timeCurrentView != null)) {
    	  timeCurrentView.setText(timeText);
      }
    }

	/**
	 * statusText is updated even when the view is missing, so the title survives recreation.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private static final int NO_AUTO_PLAY_TRACK = -1;
	private int autoPlayIndex = NO_AUTO_PLAY_TRACK;

	/**
	 * Moves the playlist to the track and starts the service playing it; nothing is sent unless
	 * the adapter returns an item and the service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
		   playlist.setCurrentIndex(trackIndex);
		}

		AudioItem currentItem = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (playlistAdapter != null) {
		   currentItem = playlistAdapter.getItem(trackIndex);
	    }

	    if (currentItem != null && audioService != null) {

    		  audioService.setPlaylist(playlist);
    		  audioService.playerType = 3;
    		  audioService.setAutoPlay(false);
    		  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

    		  intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);

    		  startService(intent);

    		  //forces the title to be refreshed from the service
    		  trackTitleView = null;

    		  // A service that isn't bound yet is bound with the play intent; updateNowPlaying
    		  // then runs from onServiceConnected.
    		  if (!serviceBound) {

    			 serviceBinding = true;
    			 bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    		  }
    		  else {
    		     updateNowPlaying();
    	      }
	    }

	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause shows only while playing this playlist; playing another playlist still shows play,
		// for example.
		boolean hide = isPlaying && isPlayingThisPlaylist();

	    if(playButton == null) {
	    	playButton = (ImageButton) findViewById(R.id.play);
	    }

	    if(playButton != null) {
			if (hide) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
	    }

		if(pauseButton == null) {
   		 pauseButton = (ImageButton) findViewById(R.id.pause);
   	 }

		if(pauseButton != null) {
			if (hide) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
	    }
	}

	private boolean isNewHtml(String uri) {
		boolean result = uri != null && !uri.equals(lastBadHtml);
		return result;
	}

	/**
	 * Called with a fetch result; the dialog swap is posted to the main-thread handler, replacing
	 * the progress dialog with the info dialog at the top of its scroll.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	void clearTrackInfoTask() {
		metadataTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingItem = null;
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by identity; a real result adds the song title after two
		// line separators and builds a stream block with online status, listeners, peak, maximum
		// and bitrate.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so the info dialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener selectionListener, DialogInterface.OnCancelListener cancelListener) {

		// Allow and deny share one listener, which tells them apart by the button value.
		android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ALLOW, selectionListener)
			.setNegativeButton(R.string.DENY, selectionListener)
			.setOnCancelListener(cancelListener);

		alertDialog.create().show();

	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {

			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks external storage, a valid track, a non-live item and telephony for ringtones, each
	 * failing with a toast, then hands the item, folder and sound type to SetRingtoneService,
	 * which reports back to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {

					if (item.type.isLiveStream()) {

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

						return;
					} else {

						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the three RingtoneManager types; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	/**
	 * Shows the spinner in the refresh item when it exists; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {

        if (refreshMenuItem != null) {
      	    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
        }

        //start later, once the menu item exists
        startProgressWhenReady = (refreshMenuItem == null);

	}

	private void stopRefreshProgress() {

	   if (refreshMenuItem != null) {
		   android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	   }

	   startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is on this playlist; a position of -1 shows 0:00, and while
	 * playing a progress update is scheduled one second later.
	 */
	private void updateNowPlaying() {

		if (audioService != null && isPlayingThisPlaylist()) {

			if (audioService.hasTrack()) {

				// The title is pulled from the service only when the view isn't cached, which
				// playTrack forces by nulling it.
				if (trackTitleView == null) {
				   setTrackTitle(audioService.getNowPlayingText());
				}

			    int position = audioService.getPosition();

			    String timeText = null;

			    if (position != -1)  {
					timeText = TimeFormatter.format(position);
				}
				else {
					timeText = "0:00";
				}

				setTimeText(timeText);

				if (audioService.isPlaying() && (timeCurrentView != null)) {

			        timeCurrentView.postDelayed(progressUpdater, 1000);
				}

			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {

	    // The playlist is placed in the manager's static slot before the SAVE request names the
	    // file to write.
	    Intent localIntent = new Intent("com.fenvetor.maryland.Radio131067.PlaylistManager.action.SAVE", null, this, Radio131067_PlaylistManager.class);
	    localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131067_playlist.json");
	    Radio131067_PlaylistManager.setLoadedPlaylist(playlist);
		startService(localIntent);
	}

    /**
     * Updates the seek bar and time text from the service position and reposts itself every 1000
     * ms while playing; without a seek bar it reposts on the time text view.
     */
    private Runnable progressUpdater = new Runnable() {

		   @Override
		   public void run() {

			   if (audioService != null) {

				   if (seekBar != null) {
				       int seekPosition = audioService.getPosition();

				       if (seekPosition != -1) {

				          seekBar.setProgress(seekPosition);

				    	  setTimeText(TimeFormatter.format(seekPosition));
				       }
				       else {
			        	 seekBar.setProgress(seekPosition);//-1
				      	 setTimeText("0:00");
			          }

				        if (audioService.isPlaying()) {
			        	   seekBar.postDelayed(progressUpdater, 1000);
					    }
				   }
				   else {
				      int seekPosition = audioService.getPosition();

					  if (seekPosition != -1) {
						  setTimeText(TimeFormatter.format(seekPosition));
					  }
				      else {
					     setTimeText("0:00");
				      }

				      if (audioService.isPlaying()) {
			        	 timeCurrentView.postDelayed(progressUpdater, 1000);
					  }
				   }
			   }
	       }
	};

	/**
	 * Aligns a new copy of the playlist with what the service is playing, then gives the service
	 * that copy; a service holding a different playlist is left untouched.
	 */
	private void syncService(Playlist sourcePlaylist) {

	   if (audioService != null && sourcePlaylist != null) {

		 Playlist servicePlaylist = audioService.getPlaylist();

		 if (servicePlaylist != null) {

			Playlist.prepare();

			// When contents differ, the current track is located in the new copy: if the service's
			// index no longer points at its current item, the item is searched by identity and
			// then by uri, so index 3 holding another item but the item found at 5 gives index 5.
			if (!servicePlaylist.isEqualTo(playlist)) {

				if (!servicePlaylist.isSamePlaylist(sourcePlaylist)) {
					return;
				}

				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						trackIndex = sourcePlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = sourcePlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						trackIndex = -1;
					}
				}

				if (sourcePlaylist.isValidIndex(trackIndex)) {
					sourcePlaylist.setCurrentIndex(trackIndex);
				}
			}

			// The playback state is copied so rows and controls show the service's real state.
			sourcePlaylist.playbackState = audioService.getState();
		}

        audioService.setPlaylist(sourcePlaylist);
	    audioService.playerType = 3;

	   }

   }

}
