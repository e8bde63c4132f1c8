/*
 * Drives a radio playlist screen: it lists tracks in a RecyclerView and shows play, pause and stop
 * controls with a track title and elapsed time. Playback goes to AudioService and cache
 * bookkeeping to AudioCacheService, each reached through a bound service connection. When the
 * resource arrays are expandable, the playlist is loaded, expanded and saved by
 * Radio131077_PlaylistManager through service intents whose outcomes come back as local
 * broadcasts; otherwise it is built inline. The playlist field and the bound audioService are
 * shared by the receivers, click handlers and UI helpers, and several of them compare the two with
 * isSamePlaylist before acting. onCreate prepares views and the playlist, onStart binds the
 * service and registers receivers, onServiceConnected reconciles the playlist and runs pending
 * auto-play, and onStop saves, unbinds and unregisters.
 */
package com.fenvetor.maryland;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import com.fenvetor.maryland.AudioService.PlaybackState;
import com.fenvetor.maryland.CacheItem.CacheState;
import com.fenvetor.maryland.Playlist.LoadMode;
import com.fenvetor.maryland.Playlist.RepeatMode;
import com.fenvetor.maryland.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio131077 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static ActivityHelper sHelper = new ActivityHelper();
	private static boolean	sEnabled = true;
	private Toast 		   toast = null;
	/**
	 * True when the track resource arrays call for expansion through the playlist manager. It
	 * chooses between asking the manager for the playlist and building it inline in onCreate, and
	 * it gates saving in onStop and reloading in onRestart. It is kept in the saved instance
	 * state.
	 */
	private boolean		playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from the notification. It is consumed once, by
	 * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and the
	 * service, to start track 0 when the rule in those methods allows it.
	 */
	private boolean		autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean		retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text passed to setTrackTitle, even when the title view could not be found. It is saved
	 * in the instance state, and the Stopped and now-playing handlers compare it with the no_track
	 * string to decide whether to blank the title.
	 */
	private String 		statusText;
	/**
	 * Refresh action item, held only while needRefreshAction is true. While it is null,
	 * startRefreshAnimation cannot attach the spinner and records the request in progressPending
	 * instead.
	 */
	private MenuItem	refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spinner once it finds the refresh item. Saved across recreation.
	 */
	private boolean		progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean		needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; both dismiss paths of that
	 * dialog clear it.
	 */
	boolean				showingTrackInfo;
	private Playlist 		playlist;
	private PlaybackController cacheBinding;
	private SeekBar		seekBar;
	private TextView	timeCurrentView;
	private TextView	trackTitleView;
	private ImageButton	playButton;
	private ImageButton	pauseButton;
	private ImageButton	stopButton;
	/**
	 * -1 until onCreate looks up the station id; the share paths use it for the fallback station
	 * name.
	 */
	int					stationId = -1;
	/**
	 * Together with pendingRingtoneType, carries a context-menu choice across the permission
	 * dialogs, the runtime permission callback and the write-settings activity result. -1 in both
	 * means nothing is pending. The request code 1, 2 or 3 selects ringtone, notification or
	 * alarm.
	 */
	private int			pendingRequestCode = -1;
	/**
	 * Despite its name it holds the playlist position of the chosen track, since
	 * onContextItemSelected stores the menu item id here; the RingtoneManager type is derived
	 * later from pendingRequestCode.
	 */
	private int			pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Replaced by applyToolbarColors with the theme text color or the toolbar swatch color, and
	 * then used to tint the control icons and texts.
	 */
	private int			iconColor = 0xdfffffff;
	private int			toolbarColor;
	private int			textColor = 0xdfffffff;
	/**
	 * Cleared both by onServiceDisconnected and by onStop after unbinding; audioService itself is
	 * not cleared in either place.
	 */
	private boolean		serviceBound = false;
	/**
	 * Keeps onStart from binding a second time while a bind is still in flight; onStop resets it
	 * together with serviceBound.
	 */
	private boolean		serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks the same flags again before acting on a selection. The ringtone
	 * entry also needs a phone.
	 */
	private boolean		ringtoneAllowed = false;
	private boolean		notificationAllowed = false;
	private boolean		alarmAllowed = false;
	private boolean		shareAllowed = true;
	private boolean		shareVisible = true;
	/**
	 * Phase of the pause blink: the next blinker tick shows the time when this is true and hides
	 * it when false.
	 */
	private boolean		blinkVisible = false;
	private View		trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text, saved while the dialog shows and re-applied
	 * in onPrepareDialog.
	 */
	int					trackInfoScrollY;
	/**
	 * The track fields below fill the track-info dialog. showTrackInfo writes them,
	 * onPrepareDialog reads them, and they are saved in the instance state so the dialog content
	 * survives recreation.
	 */
	String				trackTitle;
	String				trackAlbum;
	String				trackArtist;
	String				trackYear;
	String				trackShoutcast;
	String				trackDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
	 * reads it to pick the fetch task, and it is cleared when the result arrives, when the fetch
	 * is cancelled, or in onDestroy.
	 */
	AudioItem			pendingItem;
	/**
	 * The fetch task running for the progress dialog; cancelled on dialog cancel and in onDestroy.
	 */
	TrackInfoTask		currentTask;
	/**
	 * Compared with a stream's uri by isHtmlChanged; when the two are equal, onPrepareDialog skips
	 * the metadata fetch and shows empty info at once. Being volatile, a write from one thread is
	 * seen by reads on another.
	 */
	volatile String		lastBadHtml;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; -1 before that.
	 */
	private int			rotation = -1;
	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask trackInfoTask;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed once, and
	 * takes precedence over autoPlayPending.
	 */
	private int			autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver   audioReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean		cacheBound;
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service hands back a ServiceBinder that refers to the service itself;
			// audioService may still be null after this, and the checks below allow for it.
			ServiceBinder binder = (ServiceBinder) service;
			
			// get service
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// Refreshes title, time and buttons first; it only acts when the service is already
			// playing this activity's playlist.
			updateNowPlayingUi();
			if (audioService != null) {
				// Restarting the blink makes a pause that happened while this screen was away
				// visible again.
				if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// If the service already holds a non-empty playlist equivalent to ours, the activity
			// adopts the service's instance so both share one object and its current index. An
			// empty or absent service playlist is replaced with ours. A non-empty playlist of
			// another identity is left in the service untouched.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 3;
	        		audioService.setAutoPlay(false);
				}
		
		        // Auto-play never interrupts the service: it may start only when the service is
		        // stopped, or paused on a different playlist.
		        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
		        // An explicit AutoPlayTrack wins over the generic start at track 0. Either request
		        // is consumed here even when canAutoPlay is false, so it is attempted at most
		        // once.
		        if (autoPlayTrack >= 0) {
		        	if (canAutoPlay) playTrackAt(autoPlayTrack);
		        	autoPlayTrack = -1;
		        	autoPlayPending = false;
		        } else if (autoPlayPending) {
		        	if (canAutoPlay) playTrackAt(0);
		        	autoPlayPending = false;
		        }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
    		serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			
			// get service
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			
			// Points the cache service at audio_cache.dat before merging this screen's own cache
			// file, so the merge happens after the switch.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Radio131077_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		// Dropped together with the bound flag when the cache service goes away.
    		cacheBinding = null;
		}
	};

	// Toggles the elapsed time view on and off while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Alternates visibility on each tick. Example: blinkVisible starts false, so the first
			// tick hides the time and sets the flag; the second tick shows it again, and so on
			// until blinker.stop.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so the loop ends by itself at pause or stop. A position of -1 means no
	 * position is known and shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// With a seek bar present, the bar's own message queue carries the next tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio131077.this.progressRunnable, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text updates, and the next tick is posted on
				// timeCurrentView, which setTimeText has just looked up.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(Radio131077.this.progressRunnable, 1000L);
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
	 * service is playing this activity's playlist, so playback started from another playlist does
	 * not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
				// null or unknown name.
				switch (PlaybackState.valueOf(state)) {
				// A track is starting: show its title, show the pause button, stop the blink and
				// reset progress to 0:00.
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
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
					
				// Shows the play button and starts blinking the elapsed time to signal the pause.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
					
				case Stopped:
					// onStop drops the cached seek bar, so it is looked up again here before the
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
					// Keeps the no-track message but blanks any other title once playback has
					// stopped.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				// Playing restores the title and time from the service, shows the pause button and
				// ends any blink.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				default:
					break;
				}
				
		        // Every state change redraws the rows, since the rows reflect the playing state.
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }

			} else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent; the seek bar is updated only
					// when it exists, the time text always.
					int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				} else {
					int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				}
			} else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track message. A non-empty text is blanked while
				// the service is stopped unless the title already shows no_track, matching what
				// the Stopped case leaves on screen.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String error = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	/**
	 * Reacts to playlist manager results. A loaded or expanded playlist replaces the field and
	 * goes to the service and the list, a failed load falls back to expanding from resources, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// The bound check runs before the playlist field is replaced, because afterwards
				// isSamePlaylist would compare against the newly loaded playlist. It is true when the
				// service has no playlist or holds one equivalent to the current one.
				boolean playlistBound = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistBound = true;
					}
				}
				
				// The loaded playlist's modes are overridden: repeat is reset to OFF and shuffle
				// comes from the stored preference or its fallbacks.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio131077_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Hands the new playlist to the service and keeps the service's current track
					// selected in it, before the list is redrawn.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					// Passes the playlist, with its replaced modes, back to the manager's save
					// action.
					savePlaylist();
					if (playlistBound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Same UI catch-up as onServiceConnected, because the field now refers to a
					// different playlist object.
					updateNowPlayingUi();
					if (audioService != null) {
						if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // A failed load falls back to expanding from the resource arrays, which also
		        // starts the refresh spinner.
		        expandPlaylist();
			} else if ("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Same replacement as for a loaded playlist, without an explicit save here:
				// expandPlaylist already asked the manager to save after expanding.
				boolean playlistBound = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)) {
						playlistBound = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio131077_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (playlistBound) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
				if (s != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has visible effect, stopping the spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
		
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with the audio service's current track. It returns true when any record changed, so
	 * onPostExecute redraws the list. All state is read through the activity field, which must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio131077 activity;
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list as it is, even if records changed.
			if (isCancelled()) return;

			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
		        }
		    }
	    }
	    			
	    @Override
	    protected void onCancelled() {
	    }
	    
		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheAllowed = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {					
					// Tracks here can only be the service's current track when the service holds
					// this same playlist.
					boolean playlistBound = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		
					// When the service plays another playlist an empty item is compared instead,
					// so no track of this playlist matches as selected.
					AudioItem currentItem = playlistBound ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String fromUri = item.uri;
						boolean trackSelected = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(fromUri)) {	
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
	
							// A record marked as cached is unmarked when caching is off or its
							// file is gone. A DOWNLOADED record not yet marked is marked when its
							// file exists, and reset to NONE otherwise. Example: caching on and
							// file present for a DOWNLOADED record, so it is flagged cached and
							// changed becomes true.
							if (cacheItem.cached) {
								// Update from cache to bypass cache
								if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									// Update to use cache
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
									}
									changed = true;
								}
							}
							
							// Queued items start downloading only when auto-download is on and the
							// item is a downloadable, non-live file. PLAYING or STREAMING records
							// left on tracks the service is not playing are moved to STOPPED.
							CacheState itemStatus = cacheItem.state;
							
							if (downloadAllowed && itemStatus == CacheState.QUEUED) {
					        	if (item.isDownloadable() && !item.type.isLiveStream()) {
					        		activity.audioCacheService.downloadFile(item.uri);
					        	}
		                	}
							else if (itemStatus == CacheState.PLAYING ||
									 itemStatus == CacheState.STREAMING) {
								if (!playlistBound || !trackSelected) {
									activity.audioCacheService.setItemStatus(fromUri, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The selected track also gets its state from the audio
						// service when there's no entry in the cache service.
						if (playlistBound && trackSelected) {
							// The selected track's record follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// skips the write through continue.
							CacheState cacheState = CacheState.NONE;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheState = CacheState.STREAMING;
								} else {
									cacheState = CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								cacheState = CacheState.PAUSED;
							} else {
								continue;
							}
							
							activity.audioCacheService.setItemStatus(fromUri, cacheState);
							changed = true;
						}
					}
				} else {
					// Without a bound audio service only the cached flags are reconciled; playback
					// states are left untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String fromUri = item.uri;
						if (activity.audioCacheService.hasItem(fromUri)) {	
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
	
							if (cacheItem.cached) {
								// Update from cache to bypass cache
								if (!(cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheState.DOWNLOADED) {
									// Update to use cache
									if (cacheAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(changed);
		}				
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
         // Needed before onStart, which registers the receivers through it.
         broadcastManager = LocalBroadcastManager.getInstance(this);

         setToolbarTitle(R.string.Radio131077_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from radio_controls into the stub; if inflation yields no
        // view the stub is hidden.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	// With View.NO_ID, the inflated controls keep the id from their own layout.
        	stub.setInflatedId(View.NO_ID);
        	
        	if (stub.inflate() == null) {
        		stub.setVisibility(View.GONE);
        	}
        }

        // Make sure we're the click listener or feed the onClick to them.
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

		// The recycler must exist before refreshPlaylistView, which attaches the adapter and
		// scrolls the layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
        	stationId = StationNames.getStationId(this);
        }
        
        // The local flag also becomes true when a track-info fetch was pending, while the field
        // keeps only the saved dialog state. Either being true changes the max age passed to
        // loadPlaylist below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
        	this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		showingTrackInfo = true;
        	}
       		trackTitle = savedInstanceState.getString("TrackInfoTitle");
       		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
       		trackArtist = savedInstanceState.getString("TrackInfoArtist");
       		trackYear = savedInstanceState.getString("TrackInfoYear");
       		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
       		trackDescription = savedInstanceState.getString("TrackInfoDescription");
       		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
       		statusText = savedInstanceState.getString("StatusText");
       		// Restores the last title text before the service reports anything.
       		if (statusText != null) {
       			setTrackTitle(statusText);
       		}
       		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
       		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
       		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
       	}
        
        Intent intent = getIntent();
        boolean fromNotification = false;
       	if (intent != null) {
       		// AutoPlayTrack is honoured only on a fresh launch; after recreation it stays -1.
       		autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
       		fromNotification = intent.getBooleanExtra("fromNotification", false);
       	}
       	// Only a fresh launch that did not come from the notification requests auto-play.
       	autoPlayPending = savedInstanceState == null && !fromNotification;

       	// When the manager is not already loading, the playlist is either requested from the
       	// manager (expandable arrays) or built inline. While a load is in progress it is left to
       	// that load, and only the flags and the spinner are restored.
       	if (!Radio131077_PlaylistManager.isLoading(this)) {
 		    playlistExpandable = Playlist.isExpandable
		   		(this,
	    		R.array.Radio131077_track_types,
	    		R.array.Radio131077_track_files);
 		   if (playlistExpandable) {
 			   needRefreshAction = true;
 			   // Example: a normal launch passes 86400000 ms (one day) as the max age; with the
 			   // track-info dialog open or its fetch pending it passes 0.
 			   long maxAgeMilliseconds = 0;
 			   if (!this.showingTrackInfo && !showingTrackInfo) {
 				   maxAgeMilliseconds = 86400000;
 			   }
 				loadPlaylist(maxAgeMilliseconds);
 		   } else {
 			   Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
 			   // This name must match the one used in expandPlaylist so that isSamePlaylist treats both
 			   // builds as one playlist.
 			   builder.path = "Radio131077/radio_playlist_515079_504518_131077";
 			   Playlist.PlaylistExpander trackBuilder = builder.addTracks
 					   (this,
 					    R.array.Radio131077_track_files,
 					    R.array.Radio131077_track_titles,
 					    R.array.Radio131077_track_descriptions,
 					    R.array.Radio131077_track_types);
 			   // Path, load mode, modes and id match the values used in expandPlaylist.
 			   trackBuilder.loadMode = LoadMode.AUTOMATIC;
 			   trackBuilder.shuffleMode = getPlaylistMode();
 			   trackBuilder.repeatMode = RepeatMode.OFF;
 			   trackBuilder.id = getClass().getName();
 			   // refreshPlaylistView may also start auto-play when the service is already bound.
 			   playlist = trackBuilder.build();
 			   refreshPlaylistView();
 		   }
       	} else {
       		// After recreation these flags came from the saved state, so they are recomputed only
       		// on a fresh launch.
       		if (savedInstanceState == null) {
       			playlistExpandable = Playlist.isExpandable
       					(this,
       					R.array.Radio131077_track_types,
       					R.array.Radio131077_track_files);
       			needRefreshAction = playlistExpandable;
       		}
           	// Puts the spinner back if an expansion is still running.
           	if (Radio131077_PlaylistManager.isExpanding(this)) {
       	        startRefreshAnimation();
           	}
       	}

       	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// 0xffffffff makes applyToolbarColors take the icon color from the toolbar theme.
		int color = 0xffffffff;
		applyToolbarColors(color);
    }

    private static String getEventName() {
    	// Lower-cases the literal and appends _event, giving "radio_event".
    	return new String("Radio".toLowerCase() + "_event");
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131077_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when shareVisible is set, and removed
        // otherwise.
        if (shareVisible) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
		// The refresh item stays only when the playlist can be expanded; a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
	}

	private ShuffleMode getPlaylistMode() {
		// A stored PLAYLIST_MODE wins; without one the mode comes from the current playlist, then
		// from the service, then SEQUENTIAL. Example: nothing stored, no playlist and a bound
		// service, so the service's shuffle mode is returned. A stored name that is not a
		// ShuffleMode constant makes valueOf throw.
		ShuffleMode ret = null;
		String savedMode = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			ret = ShuffleMode.valueOf(savedMode);
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = null;
			// With a track in the service, the text is listening_to of the now-playing text,
			// unless that is the no_track message, followed by the item's uri when shareable.
			// Without one, the playlist's current item is described. An empty result falls back to
			// the station name.
			if (audioService != null && 
				audioService.hasTrack()) {
				shareText = "";
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0) {
					if (!s.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, s);
					}
				}
				AudioItem currentAudioItem = audioService.getCurrentItem();
				if (currentAudioItem != null) {
					if (currentAudioItem.isShareable()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentAudioItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				shareText = describeTrack(item2);
			}
			if (shareText == null || shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			break;
		case R.id.refresh:
			// Stores scroll row and playback state before the playlist is rebuilt.
			savePlaybackState();
	        expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			// Shuffle choices are stored, then isHandled false also lets the superclass process
			// the item.
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			isHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			isHandled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices apply only with a playlist; without one the item goes to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
	        } else {
	        	isHandled = false;
	        }
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				isHandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				isHandled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			isHandled = false;
			break;
		}

		// Items not handled here return whatever the superclass returns.
		if (!isHandled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} 
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A swatch other than 0xffffffff colors the control bar; the swatch's text color then
		// becomes the icon color.
		if (bgColor != 0xffffffff) {
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	private void applyToolbarColors(int color) {
		// -1 means the icon color is taken from the toolbar theme.
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}

		// textColor starts as the icon color and becomes the theme accent when a toolbar theme
		// exists; the views below are tinted with iconColor only.
		textColor = iconColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}
		
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}		
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(iconColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

	    // Binds once; the START intent with auto-create also creates the service if it is not
	    // running.
	    if (!serviceBound && !serviceBindRequested) {
	    	serviceBindRequested = true;
	        Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Each receiver is created and registered once per start; onStop unregisters them and sets
	    // them to null, so the next onStart registers them again.
	    if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
	    }

	    if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
	    }

	    if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.maryland.Radio131077.PlaylistManager.broadcast.ERROR");
	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
	    }

	    // Does nothing until the service is bound; onServiceConnected repeats it.
	    updateNowPlayingUi();
	}

    @Override
    public void onClick(View view) {
    	if (view == null) return;
    	
		switch (view.getId()) {
		case R.id.play:
			// Play first pushes this activity's playlist to the service, then asks it to play from
			// the playlist's current index, or 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				
				startService(intent);
			}
			break;

		case R.id.prev:
			// When the service plays this playlist, previous goes through the service. Otherwise
			// only the local selection moves and the list redraws, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
	
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			// Same split as previous: service-driven when this playlist plays, a local selection
			// move otherwise.
			if (isPlayingPlaylist()) {

				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
	
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			boolean isSequential = getPlaylistMode() == ShuffleMode.SEQUENTIAL;
			if (isSequential) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode counts
			// as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
			RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;

		default:
			break;
	    }
    }
    
    @Override
	public void onItemClick(int position) {
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
    
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
	    // Each entry carries the track position as item id and its action as group id: 6 track
	    // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid position adds
	    // nothing, and a null item gets the generic title without the info entry.
	    if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem item = playlist.getItem(position);
	    	if (item != null) {
	            menu.setHeaderTitle(item.title);
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	        if (ringtoneAllowed && hasPhoneService()) {
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
			if (notificationAllowed) {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
			if (alarmAllowed) {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
			if (shareAllowed) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
	    }
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Set when the selection should be reported to analytics.
		boolean handled = false;

		final int itemId = item.getItemId();
		// The item id is the track position for this screen's entries; -1 is not a position, so
		// the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int requestCode;
		int ringtoneType;

		final int groupId = item.getGroupId();
		switch (groupId) {
		case 4:
			// The share text is built by describeTrack for the chosen row, falling back to the
			// station name.
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
    				if (audioItem != null) {
				        String shareText = describeTrack(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    				} else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
    				startActivity(sendIntent);
				}
			}
			break;
			
		case 2:
			// With WRITE_SETTINGS already granted, which holds on every version below M, the flow
			// goes straight to the storage permission step. Otherwise the user is first asked to
			// open the system write-settings screen. The ringtone and alarm cases below follow the
			// same two paths.
			if (notificationAllowed && canWriteSettings()) {
				requestCode = 2;
				ringtoneType = itemId;

				requestSavePermission(requestCode, ringtoneType);
			} else if (notificationAllowed) {
				requestCode = 2;
				ringtoneType = itemId;

				requestWriteSettingsPermission(requestCode, ringtoneType);
			}
			break;

		case 3:
			if (alarmAllowed && canWriteSettings()) {
				requestCode = 3;
				ringtoneType = itemId;
				
				requestSavePermission(requestCode, ringtoneType);
			} else if (alarmAllowed) {
				requestCode = 3;
				ringtoneType = itemId;

				requestWriteSettingsPermission(requestCode, ringtoneType);
			}
			break;

		case 1:
			if (ringtoneAllowed && canWriteSettings()) {
				requestCode = 1;
				ringtoneType = itemId;

				requestSavePermission(requestCode, ringtoneType);
			} else if (ringtoneAllowed) {
				requestCode = 1;
				ringtoneType = itemId;

				requestWriteSettingsPermission(requestCode, ringtoneType);
			}
			break;

		case 6:
			// Stores the item and opens the progress dialog (id 3); onPrepareDialog then starts
			// the fetch that matches the item.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
			
		case 13:
			// Cancels a running download; needs the bound cache service.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String fromUri = audioItem.uri;

					audioCacheService.cancelDownload(fromUri);
				}
			}
			break;
		
		case 19:
			// Deletes the cached file directly when the cache service is bound, otherwise through
			// a DELETE intent to AudioCacheService.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					String fromUri = audioItem.uri;
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(fromUri);
					} else {
						Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", fromUri);
						startService(deleteIntent);
					}
				}
			}
			break;
			
		// Both groups start playback of the chosen row and count as handled for analytics.
		case 14:
		case 15:
			playTrackAt(itemId);
			handled = true;
			break;
			
		case 16:
			// Pauses only when the row is the service's current track in this same playlist.
			if (audioService != null && playlist != null) {
				boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelected) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
			
		case 17:
			// Stops only when the row is the service's current track in this same playlist.
			if (audioService != null && playlist != null) {
				boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelected) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
			
		case 18:
			// Resets the track's stored progress to 0. If it is the service's current track,
			// playback stops first. The list redraws only when something changed.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isSelected) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					
					if (audioCacheService != null) {
						String uri = playlist.getUri(itemId);
						audioCacheService.setItemProgress(uri, 0);
					}
					
					changed = true;
				} else if (audioCacheService != null) {
					String uri = playlist.getUri(itemId);
					audioCacheService.setItemProgress(uri, 0);

					changed = true;
				}
				
				if (changed) {
			        RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null) {
			        	adapter.notifyDataSetChanged();
			        }
				}
			}
			break;
			
		case 12:
			// Downloads without auto-play; live streams and non-downloadable items are skipped.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					String fromUri = audioItem.uri;
					if (audioCacheService != null) {
						audioCacheService.downloadFile(fromUri);
					} else {
						Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", fromUri);
						downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
			
		case 11:
			// Builds a PLAY intent for this track with the playlist id, the manager prefix, the
			// title when present and a pending load intent for the saved playlist. It wraps the
			// intent in a PendingIntent and hands it to the download request along with the
			// autoplay flag.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int autoPlayRequestCode = NotificationIds.next();
					String fromUri = audioItem.uri;

					Playlist trackPlaylist = playlist;
					String trackTitle = audioItem.title;

					Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null,
							this, AudioService.class);

					playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
					if (trackPlaylist != null) {
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", trackPlaylist.id);
					}
					playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131077_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
					}
					Intent loadIntent = Radio131077_PlaylistManager.createLoadIntent(this, "Radio131077_playlist.json");
					playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

					// The playlist load intent and this play intent each take their own code from
					// NotificationIds.next. With flags 0, an existing PendingIntent with the same
					// code and equal intent would be reused with its old extras, and TRACK_INDEX
					// would be stale.
					PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(fromUri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", fromUri);
							downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						handled = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						// Returns without the analytics step when the PendingIntent could not be
						// created.
						return true;
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}

		// Only the play-type actions set handled, so only they reach the analytics calls.
		if (handled) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Stores scroll row and playback state each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible;
			// refreshPlaylistView scrolls back to it. commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	
					editor.commit();
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending fetch item is saved so onCreate can reopen the track-info flow after
		// recreation.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog shows;
		// otherwise no offset is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status re-runs
		// expandPlaylist, and a SAVED status reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio131077_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already saving.
		if (playlistExpandable && !Radio131077_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

	    // Releases the binding; audioService keeps its reference, which playTrackAt's rebind path
	    // relies on.
	    if (serviceBound) {
	        unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
	    }

	    if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
	    }

	    if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
	    }
	    
		// The cached title view and seek bar are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Clears the spinner and any pending spinner request.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback does not arrive after teardown.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	private void updateNowPlayingUi() {
		// We need the actual service if the playlist is playing to update based on it.
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					// playTrackAt clears trackTitleView so the next call here writes the title;
					// while the view is cached the title is left to the broadcasts.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTimeText(timeText);
					// Starts the once-a-second progress loop when the service is playing.
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. When it is granted the
	 * sound is set at once and the pending pair cleared. Otherwise the request is made, after a
	 * rationale dialog when the system asks for one, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void requestSavePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			boolean needExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (needExplain) {

				DialogInterface.OnClickListener llc = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code goes to the system so the result can be
							// matched to the sound type.
							ActivityCompat.requestPermissions
								(Radio131077.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Deny and any other button clear the pending choice.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener clc = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				
				String message = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(message, llc, clc);
			} else {
				ActivityCompat.requestPermissions
					(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * The Allow button opens the system write-settings screen for this package with request code
	 * 50; onActivityResult resumes with requestSavePermission once access is granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener llc = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int button) {
				switch (button) {
				
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenvetor.maryland"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener clc = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message, llc, clc);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
 		    // Codes 1 to 3 match those sent by requestSavePermission, and pendingRingtoneType
 		    // holds the track position. The pending pair is cleared whatever the result, including
 		    // for codes handed to the superclass.
 		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
 		        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
        	break;
        	
        case 2:
  		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
  		        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
        	break;
        	
        case 3:
   		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
   		        setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
         	break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Resumes the flow only when write access was granted and a choice is still pending;
			// otherwise the choice is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestSavePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Runtime WRITE_SETTINGS grants exist only from M on; earlier versions count as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		
		boolean hasPhoneService = true;
		// PHONE_TYPE_NONE means the device has no telephony; a missing TelephonyManager counts as
		// having a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService = false;
			}
		}
		
		return hasPhoneService;
	}
	
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener llc,
		DialogInterface.OnCancelListener clc) {
		
		// The same click listener serves both buttons and tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(R.string.ALLOW, llc)
		.setNegativeButton(R.string.DENY, llc)
		.setOnCancelListener(clc)
		.create()
		.show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setRingtoneFromTrack(int trackPosition, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist, a valid position, not a live
		// stream, and for ringtones a phone. The first failure shows its toast. On success
		// SetRingtoneService receives the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackPosition)) {
					item = playlist.getItem(trackPosition);
				}
			
				if (item != null) {
					if (item.type.isLiveStream() == false) {
						boolean hasPhoneService = hasPhoneService();
						if (!hasPhoneService &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent service = new Intent(this, SetRingtoneService.class);
			
							service.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(service);
						}
					} else {
						Toast.makeText(this,
								getString
								(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {	
			Toast.makeText(this,
					getString
					(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it survives into the saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void setTimeText(String text) {
		// Looks up the time view on first use and keeps it for later calls.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void playTrackAt(int position) {
		AudioItem audioItem = null;

		if (playlist != null) {
			// The selection moves even when playback cannot start below.
			playlist.setCurrentIndex(position);
		}
    	// The item comes from the adapter, so playback needs both an adapter row at this position
    	// and a bound service.
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	if (adapter != null) {
    		audioItem = adapter.getItem(position);
    	}

    	if (audioItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
        	audioService.setAutoPlay(false);
        	
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces updateNowPlayingUi to rewrite the title for the new track.
			trackTitleView = null;
	    	// This branch runs when audioService is still set but the binding was released, for
	    	// example after onStop or a disconnect; the play intent is reused to bind again.
	    	if (!serviceBound) {
	    		serviceBindRequested = true;
	            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    	} else {
	    		updateNowPlayingUi();
	    	}
        }
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// Creates the adapter on first use and otherwise swaps its playlist, keeping the scroll
		// position managed by the layout manager.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131077));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row stored by savePlaybackState, 0 when none was stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track or a pending request there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist it keeps it and this returns without handing
		// over. Otherwise, unless the two already compare equal, the service's current track is
		// selected in the new playlist. Its index is kept if it still holds the service's item,
		// else the track is found by item, then by uri. Example: service index -1 with its item at
		// position 4 of the new list selects 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
					   !(AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						// Find the current track by item, then by uri.
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if (servicePlaylistItem != null) {
							trackIndex = newPlaylist.indexOf(servicePlaylistItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(servicePlaylistItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" from the non-empty parts and adds the uri when
		// shareable; without a title the bare uri stands instead. The result is always wrapped in
		// listening_to. Example: title "Intro" with only album "Live" gives "Intro (Live)".
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				trackTitle = item.uri;
				if (trackTitle == null || trackTitle.length() <= 0) {
					trackTitle = "";
				} else {
					trackTitle = item.uri;
				}
			} else {
				String artistTitle = item.artist;
				String albumTitle = item.album;
				String yearText = item.year;
				boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artistTitle;
						if (hasAlbum) {
							trackTitle += ", ";
							trackTitle += albumTitle;
							if (hasYear) {
								trackTitle += ", ";
								trackTitle += yearText;
							}
						} else {
							if (hasYear) {
								trackTitle += ", ";
								trackTitle += yearText;
							}
						}
					} else {
						if (hasAlbum) {
							trackTitle += albumTitle;
							if (hasYear) {
								trackTitle += ", ";
								trackTitle += yearText;
							}
						} else {
							if (hasYear) {
								trackTitle += yearText;
							}
						}
					}
					trackTitle += ")";
				}
				if (item.isShareable()) {
					if (trackTitle.length() > 0) trackTitle += " ";
					trackTitle += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}
	
	private void loadPlaylist(long idleTime) {
		Intent intent = new Intent("com.fenvetor.maryland.Radio131077.PlaylistManager.action.LOAD", null, this, Radio131077_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131077_playlist.json");
		// The max age travels with the load request; onCreate and onRestart choose its value.
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", idleTime);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.fenvetor.maryland.Radio131077.PlaylistManager.action.SAVE", null, this, Radio131077_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131077_playlist.json");
		// The playlist goes into the manager's static slot, the one getCurrentPlaylist reads,
		// before the SAVE intent starts.
		Radio131077_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void expandPlaylist() {
		// Sends the resource array ids to the manager and asks it to save after expanding. A
		// playlist built from path, modes and id is placed in the manager's slot first, with the
		// same path and id as onCreate uses so isSamePlaylist matches.
		Intent intent = new Intent("com.fenvetor.maryland.Radio131077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131077_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131077_track_files);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131077_track_titles);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131077_track_descriptions);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131077_track_types);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio131077/radio_playlist_515079_504518_131077";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio131077_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131077_playlist.json");
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// With no refresh item yet the request is remembered and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
    		progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private boolean isPlayingPlaylist() {
		// True only when both exist and the service holds a playlist equivalent to this one.
		return (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private void setPlaylistMode(ShuffleMode mode, String msg) {
		// Updates this playlist, the service's playlist and the stored preference, so
		// getPlaylistMode returns the new mode from then on; the toast appears only with a
		// message.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void setRepeatMode(RepeatMode mode, String msg) {
		// Updates the service, the playlist and the stored REPEAT_MODE; the toast appears only
		// with a message.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) return;
		
		// One Toast is reused, so a quick second toggle replaces the text instead of queueing
		// another toast.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}
	
	private boolean isHtmlChanged(String url) {
		boolean changed = false;
		// A null url counts as unchanged.
		if (url != null) {
			changed = !(url.equals(lastBadHtml));
		}
		return changed;
	}

	private boolean isCachedFileAvailable(String path) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service resolves for it.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clears the in-flight markers at once, then on the UI thread closes the progress dialog,
		// fills the track-info fields and opens dialog 2.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
	
				@Override
				public void run() {
					removeDialog(3);
					
					String shoutcastMetadata = "";
					if (info != null &&
						info != TrackInfo2.empty()) {
						String NEW_LINE = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The song title follows the item title after two line separators.
							trackTitle = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// The trackShoutcast text lists status (a nonzero status is shown as
						// online), listeners, peak, maximum and bitrate, one per line; artist,
						// album and year are blanked for every result.
						shoutcastMetadata  = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcastMetadata += NEW_LINE;
						shoutcastMetadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastMetadata += NEW_LINE;
						shoutcastMetadata += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastMetadata += NEW_LINE;
						shoutcastMetadata += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastMetadata += NEW_LINE;
						shoutcastMetadata += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
					}
					
					trackShoutcast = shoutcastMetadata;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
				
					showingTrackInfo = true;

					showDialog(2);
					
					isHtmlChanged(item.uri);
				}
			});
		}
	}
	
	void clearTrackInfoTask() {
		currentTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingItem = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Inflates the track-info layout and keeps the view in trackInfoView, which
		// onPrepareDialog and onSaveInstanceState read. Closing or cancelling clears
		// showingTrackInfo.
		case 2:
		    LayoutInflater inflater2 = LayoutInflater.from(this);
			trackInfoView = inflater2.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle("")
				.setView(trackInfoView)
				.setNegativeButton
					(R.string.action_close, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener
					(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
				.create();

		case 3:
			// Indeterminate progress dialog. Cancelling it aborts a running fetch and removes the
			// dialog, so the next showDialog(3) builds a new one.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener
				(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		default:
			break;

		case 2:
			// Each section shows only when its text is non-empty, and its heading and divider
			// follow the text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posting the scroll applies the saved offset after layout, when the text
						// has been measured; it runs only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3:
			// Live streams fetch stream metadata unless the uri equals lastBadHtml, in which case
			// empty info is shown at once. Assets are read through an AssetFileDescriptor and
			// other items are fetched by uri. Without a pending item an error runnable is posted.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (isHtmlChanged(item.uri)) {
						pendingItem = item;
						StreamMetadataTask task = new StreamMetadataTask(new Radio131077StreamCallback(this, item));
						currentTask = task;
						task.execute(new String[]{
								item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					boolean isAsset = item.isAsset();
					if (isAsset) {
						AssetInfoTask task = new AssetInfoTask(new Radio131077TrackInfoCallback(this, item));
						currentTask = task;
						try {
							String fileUri2 = item.uri;
							String fileFolder2 = playlist != null ? playlist.folder : null;
							String filePath2 = null;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an empty
							// or missing folder opens the uri as is.
							if (fileFolder2 == null || "".equals(fileFolder2)) {
								filePath2 = fileUri2;
							} else {
								filePath2 = fileFolder2 + "/" + fileUri2;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath2)});
						} catch (IOException e) {
							// A missing asset clears the fetch state and posts the no-info
							// runnable instead of leaving the progress dialog waiting.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio131077NoInfoRunnable(this, item));
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(new Radio131077TrackInfoCallback(this, item));
						currentTask = task;
						task.execute(new String[]{
							item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio131077ErrorRunnable(this));
				}
			}
			break;
		}
	}

	private void updatePlayPauseButtons(boolean stop) {
		// Despite its name, a true argument means playing: the pause button shows only then and
		// only when the service plays this playlist; otherwise the play button shows.
		boolean show = false;
		if (stop && isPlayingPlaylist()) {
			show = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);		
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

   @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout as onCreate once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
