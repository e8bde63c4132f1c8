/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * mostly by sending it startService intents and hearing back through local broadcasts. When the
 * list is expandable, onCreate asks a separate playlist manager service to load a saved copy, and
 * that load falls back to expanding from resource arrays. Otherwise onCreate builds the list
 * directly from those arrays. Manager results arrive in PlaylistManagerReceiver and replace the
 * shared playlist field. onStart binds the playback service and registers the three receivers, and
 * onStop undoes both, so broadcasts and the service reference are live only between them. A
 * long-press menu on a row routes sound-setting, share, download and track-info actions; track
 * info uses two managed dialogs whose fields survive rotation in the saved instance state.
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
import android.provider.Settings;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the adapter's row-click and row
 * context-menu listener, so most user actions enter through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio131092 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();

  // -----------------------------------------------------------------------------------------------
  // Private constants.
  // -----------------------------------------------------------------------------------------------

  private static final int REQUEST_RINGTONE_PERMISSION = 1;
  /**
   * Request codes 1 to 3 each name one sound type and serve three roles. They are the pending type
   * stored across a permission prompt, the request code handed to
   * ActivityCompat.requestPermissions, and the switch key in onRequestPermissionsResult and
   * setRingtoneWithPermission.
   */
  private static final int REQUEST_NOTIFY_PERMISSION = 2;
  private static final int REQUEST_ALARM_PERMISSION = 3;
  /**
   * Activity-result code for the system write-settings screen; onActivityResult reacts to this
   * code alone.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids passed to showDialog, then to onCreateDialog once per id and to onPrepareDialog on every
   * show.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids. Each entry is added with the row position as its item id, so
   * onContextItemSelected reads the group to pick the action and the item id to pick the track.
   */
  private static final int CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_SET_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;

  /**
   * Background pass that reconciles the cache service's record of each playlist item with two
   * things: whether its file is still on disk, and what the playback service is doing. It returns
   * whether any record changed, so that onPostExecute redraws the list only when needed.
   */
  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute; doInBackground dereferences it without a null check.
     */
    Radio131092 activity;

    /**
     * Needs both the playlist and the cache service, otherwise it returns false. With a bound
     * playback service it also rewrites playing, streaming, paused and queued states. Without one
     * it only reconciles the cached flag against the files.
     */
    protected final Object doInBackground(Object[] arrayOfObj) {
      Playlist currentList = activity.playlist;
      boolean changed = false;
      if (currentList != null && activity.audioCacheService != null) {
        boolean useCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // True when the service is playing this same list, the only case in which its current
          // item can match a row here.
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, an empty item is used so the per-row comparison
          // below is made against a placeholder rather than a foreign track.
          AudioItem currItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop is checked against cancellation on every row, so cancelling the task stops
          // the scan early.
          for (int n = 0; n < count && !this.isCancelled(); n++) {
            AudioItem audioItem = activity.playlist.getItem(n);
            if (audioItem == null) continue;
            String uri = audioItem.uri;
            boolean isCurrItem = audioItem.isSameAs(currItem);
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem info = activity.audioCacheService.getItem(uri);
              // An item flagged as cached whose file is gone, or whose cache is switched off,
              // loses the flag.
              if (info.cached) {
                if (!(useCache && activity.isCachedFileAvailable(info.fileName))) {
                  activity.audioCacheService.setItemFlag(uri, false);
                  changed = true;
                }
              } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                if (useCache && activity.isCachedFileAvailable(info.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              // The state is read from the same info object fetched before the updates above.
              CacheItem.CacheState state = info.state;
              // With auto-download on, a queued item is downloaded only if it is downloadable and
              // not a live stream. Live streams stay queued.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) activity.audioCacheService.downloadFile(audioItem.uri);
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!currentPlaylist || !isCurrItem)) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current row's state mirrors the service: STREAMING or PLAYING while it plays,
            // PAUSED while paused. When the service is neither playing nor paused, the row is
            // skipped and nothing counts as changed.
            if (currentPlaylist && isCurrItem) {
              if (activity.audioService.isPlaying()) {
                CacheItem.CacheState state = activity.audioService.isStreaming() ?
                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                activity.audioCacheService.setItemStatus(uri, state);
              } else {
                if (!activity.audioService.isPaused()) continue;
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
              }
              changed = true;
            }
          }
        } else {
          // Without a playback service there is no current item, so only the cached flag is
          // reconciled with the files on disk.
          int count = activity.playlist.size();
          for (int n = 0; n < count && !this.isCancelled(); n++) {
            AudioItem item = activity.playlist.getItem(n);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem info = activity.audioCacheService.getItem(uri);
              if (info.cached) {
                // A cached item whose file is still usable needs no change, so the loop moves on
                // without setting the flag.
                if (useCache && activity.isCachedFileAvailable(info.fileName)) continue;
                activity.audioCacheService.setItemFlag(uri, false);
              } else {
                // Among unflagged items only finished downloads are examined; every other state is
                // left as is.
                if (info.state != CacheItem.CacheState.DOWNLOADED) continue;
                if (useCache && activity.isCachedFileAvailable(info.fileName)) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      // Boxed because AsyncTask is used raw here; onPostExecute casts it back to Boolean.
      return new Boolean(changed);
    }

    /**
     * Redraws the list only when the task was not cancelled, something changed and the list view
     * exists.
     */
    protected final void onPostExecute(Object object) {
      Boolean bl = (Boolean) object;
      if (!this.isCancelled() && bl.booleanValue() && activity.recyclerView != null) {
        object = activity.recyclerView.getAdapter();
        if (object != null) {
          ((RecyclerView.Adapter) object).notifyDataSetChanged();
        }
      }
    }

    protected final void onCancelled() {
    }

  }

  /**
   * Registered in onStart for the two SetRingtoneService result actions and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results and installs each delivered list as the activity's
   * playlist. A load miss triggers an expand, whose result arrives here again as
   * PLAYLIST_EXPANDED.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it asks whether the service was using
        // the old list, or has no list at all. In that case the new list is handed to the service
        // below.
        boolean playerIsLinked = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat is always reset to OFF for a delivered list, while shuffle comes from
        // getPlaylistMode, which checks saved preferences first.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager publishes its result through a static field rather than the intent, so this
        // read must happen while that value is still the one just broadcast.
        Playlist pl = Radio131092_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Carries the service's current index and state over to the new list before the adapter
          // is pointed at it.
          updateServicePlaylist(playlist);
          refreshAdapter();
          // Writes the loaded list back through the manager so the saved copy matches what is now
          // shown.
          savePlaylist();
          if (playerIsLinked) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // After the swap the buttons and time text are re-read from the service. If that service
          // is paused on this list, the blinking time display is restarted.
          syncPlaybackState();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
              AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      } else if ("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved copy could be used, so the list is rebuilt from the resource arrays; that
        // result comes back as PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as the loaded case, but without savePlaylist, because expandPlaylist
        // already asks the manager to save after expanding.
        boolean playerIsLinked = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist pl = Radio131092_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateServicePlaylist(playlist);
          refreshAdapter();
          if (playerIsLinked) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The refresh spinner is hidden even when no list was published, so a failed expansion
        // never leaves it spinning.
        hideRefreshAction();
      } else if ("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds an enum constant name. valueOf throws for any name that is not a
        // PlaylistStatus constant, and only an expansion error changes the screen, by hiding the
        // spinner.
        String statusName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Mirrors playback broadcasts into the controls, title and time text. Every broadcast is ignored
   * unless the service is playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) return;
      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        // Requires the STATE extra to be present and to hold a PlaybackState constant name;
        // valueOf throws on null or an unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is starting: the title comes from the service, the pause button shows, the
          // blink stops with the time left visible, and the seek position is reset.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // The seek bar may have been released in onStop, so it is looked up again before being
          // reset.
          case Stopped:
            // Make sure seek bar is reset.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // The title is cleared unless it is already the "no track" text or was never set.
            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // While paused, the time text blinks: BlinkTimer's runnable flips its visibility on
          // every tick.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) blinkTimer.start();
            break;
          // syncPlaybackState also schedules progressUpdater, which keeps the time text moving
          // once per second while the service plays.
          case Playing:
            syncPlaybackState();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeCurrentView != null) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          default:
            break;
        }
        // Every state change redraws all rows so per-row play markers follow the service;
        // recyclerView is set in onCreate and is expected non-null here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 and is fed both to the seek bar and to
        // TimeFormatter.format, so both show the same value.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the "no track" string. A stopped service blanks a real title
        // instead. Example: stopped with statusText "Song" gives "". Stopped with statusText equal
        // to "no track" keeps the incoming text.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState
            .Stopped) {
          if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
        // A service error replaces the title with its message; a missing message leaves the title
        // unchanged.
        String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        if (message != null) setTrackTitle(message);
      }
    }
  }

  // -----------------------------------------------------------------------------------------------
  // Private properties.
  // -----------------------------------------------------------------------------------------------

  private int toolbarColor;
  /**
   * Starts at -1 and is filled in onCreate from StationNames.getStationId. The share paths later
   * pass it to StationNames.getStationName for the fallback text.
   */
  int accentColor = -1;
  /**
   * Type and playlist position of a sound-setting request held across a permission dialog or the
   * settings screen; -1 in both means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionSlot = -1;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder in playbackConnection and cleared in onDestroy; every use must tolerate
   * null before the first connection.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Set only by cacheConnection; the download and delete actions fall back to starting
   * AudioCacheService with an intent while it is null.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * One Toast is reused by showToast, so a new message replaces the previous one instead of
   * queuing behind it.
   */
  private Toast toast = null;
  /**
   * Mirrors the title text even when the view is missing. It is saved in the instance state and
   * compared against the "no track" string to decide whether a stop should clear the title.
   */
  private String statusText;
  /**
   * Both colors are overwritten by applyToolbarTheme, which onCreate calls.
   */
  private int defaultTextColor = -536870913;
  private int toolbarTextColor = -536870913;
  /**
   * serviceBound is true while playbackConnection is connected. serviceBinding marks a bind
   * already requested, so onStart and playTrackAt do not bind twice. It stays true until onStop
   * resets both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context-menu entries and the matching actions in
   * onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Flipped on each blink tick; its value decides whether the next tick shows or hides the time
   * text.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the constructing thread's looper and used to post dialog and track-info work, so
   * that work runs after the current callback returns.
   */
  private final Handler uiHandler = new Handler();
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask metadataTask;
  private int displayRotation = -1;
  /**
   * Row to start playing, read from the "AutoPlayTrack" intent extra on a fresh start only. It is
   * consumed and reset to -1 by the service connection or by refreshAdapter, whichever first has
   * both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playbackConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service object, so later calls are direct method
      // calls on it rather than intents.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      // Updates the buttons and time text at once, because broadcasts sent before the bind was
      // registered were not seen.
      syncPlaybackState();
      if (audioService != null && Radio131092.this.isPlayingThisPlaylist() && audioService.getState() ==
          AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) blinkTimer.start();
      }
      if (playlist != null && audioService != null) {
        Playlist actualPlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, is given this activity's list without starting
        // playback.
        if (actualPlaylist == null || actualPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(actualPlaylist)) {
          playlist = actualPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(actualPlaylist);
        }
        // Auto-play only starts when the service is stopped, or paused on another list. Example:
        // paused on this same list gives false, so the user's paused track is left alone.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit row wins over start-on-open. Both requests are cleared whether or not
        // playback actually began, so a reconnect does not replay them.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (canAutoPlay) playTrackAt(0);
          autoPlayOnStart = false;
        }
      }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * The cache file is switched to "audio_cache.dat" first and "Radio131092_cache.dat" is merged
   * into it afterwards. The merge targets whichever file is current.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.mergeCachedFile("Radio131092_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // Losing the cache service also drops the playback controller reference.
      audioLoader = null;
    }
  };

  // Toggles the visibility of the current time text while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    // Each tick flips the time text between visible and invisible; nothing happens while the view
    // is unknown.
    public final void run() {
      if (timeCurrentView != null) {
        if (titleBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * False while either side is missing. Otherwise the activity's list is compared to the service's
   * by Playlist.isSamePlaylist.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null || playlist == null) return false;
    Playlist playerList = audioService.getPlaylist();
    return playlist.isSamePlaylist(playerList);
  }

  /**
   * False for a null or empty name or without the cache service. Otherwise it checks that the file
   * exists at the path the cache service builds for that name.
   */
  private boolean isCachedFileAvailable(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getItemPath(filename)).exists();
  }

  /**
   * Hands a freshly delivered list to the service while keeping the service's position in it.
   * Example: the service plays item X at index 2 of its old list and X is at index 4 in the new
   * one, so the new list's current index becomes 4.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist curr = audioService.getPlaylist();
      if (curr != null) {
        Playlist.prepare();
        // The comparison is against the activity's current playlist field, which callers have
        // already replaced with the new list.
        if (!curr.isEqualTo((Object) playlist)) {
          // A list with a different identity is never given to the service from here.
          if (!curr.isSamePlaylist(newPlaylist)) return;
          // The stored index is trusted only when it still points at the item the service is
          // playing. Otherwise that item is searched for by identity, then by uri, and becomes -1
          // when the service has no current item.
          int currentIndex = curr.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(curr.getItem(currentIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentIndex = newPlaylist.indexOf(item);
              if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(item.uri);
            } else {
              currentIndex = -1;
            }
          }
          // Only a valid index is applied; -1 or an out-of-range value leaves the new list's own
          // current index.
          if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
        }
        // The new list inherits the service's playback state whenever the service had a list, even
        // if the index was not carried over.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The view is looked up lazily because onStop and playTrackAt may drop cached view references.
   */
  private void setCurrentTimeText(String time) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(time);
  }

  /**
   * statusText is updated even when the view cannot be found, so the saved instance state and
   * later stop handling still see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * The pause button is shown only when playing is true and the service is on this playlist.
   * Example: playing another station's list shows the play button here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showingPlay = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showingPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showingPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Does nothing unless the service is playing this playlist, so the controls of another list
   * never leak into this screen.
   */
  private void syncPlaybackState() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // A track is currently loaded.
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int currentPosition = audioService.getPosition();
        setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
        // Starts the once-per-second progress loop; progressUpdater reschedules itself only while
        // the service keeps playing.
        if (audioService.isPlaying() && timeCurrentView != null)
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      } else {
        // No track is loaded.
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Checks run in order: external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and a ringtone needs telephony. Each failed check shows its own
   * toast. On success SetRingtoneService receives the item, folder and type.
   */
  private void setRingtoneFromItem(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem selectedItem = playlist.isValidIndex(position)
            ? playlist.getItem(position) : null;
        if (selectedItem != null) {
          if (selectedItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(Radio131092.this, message, Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio131092.this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // Start the SetRingtone service.
            Intent intent = new Intent(Radio131092.this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(Radio131092.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio131092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws for any other value. Callers pass
   * only the three types used in this file.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * With a title, it appends artist, album and year in parentheses, then the uri for shareable
   * items. Example: "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title it
   * uses the uri, or "" when there is none. The result is always wrapped in the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying;
    if (item == null || (item.title == null || item.title.length() <= 0)) {
      if (item == null || item.uri == null || item.uri.length() <= 0) {
        nowPlaying = "";
      } else {
        nowPlaying = item.uri;
      }
    } else {
      nowPlaying = item.title;
      String trackArtist = item.artist;
      String trackAlbum = item.album;
      String trackYear = item.year;
      boolean showParens = false;
      boolean showArtistLabel = false;
      boolean showAlbumLabel = false;
      if (trackArtist != null && trackArtist.length() > 0) showArtistLabel = true;
      if (trackAlbum != null && trackAlbum.length() > 0) showAlbumLabel = true;
      if (trackYear != null && trackYear.length() > 0) showParens = true;
      if (showArtistLabel || showAlbumLabel || showParens) {
        nowPlaying += " (";
        if (showArtistLabel) {
          nowPlaying += trackArtist;
          if (showAlbumLabel) nowPlaying += ", " + trackAlbum;
          if (showParens) nowPlaying += ", " + trackYear;
        } else if (showAlbumLabel) {
          nowPlaying += trackAlbum;
          if (showParens) nowPlaying += ", " + trackYear;
        } else if (showParens) {
          nowPlaying += trackYear;
        }
        nowPlaying += ")";
      }
      if (item.isShareable()) {
        if (nowPlaying.length() > 0) nowPlaying += " ";
        nowPlaying += item.uri;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Before Android M there is no runtime write-settings permission, so it is treated as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * With no TelephonyManager available the device is treated as phone-capable; only
   * PHONE_TYPE_NONE counts as a device without a phone.
   */
  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Both buttons share one listener that switches on the button index. Back or an outside tap goes
   * to the cancel listener instead.
   */
  private void showPermissionDialog(String request, DialogInterface.OnClickListener dialogListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(request)
        .setPositiveButton(R.string.ALLOW, dialogListener)
        .setNegativeButton(R.string.DENY, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The type and position are stored first because the answer arrives later, in onActivityResult
   * with code 50 after the system settings screen for this package closes. Deny or cancel clears
   * the pending values.
   */
  private void requestWriteSettingsPermission(int type, int slot) {
    pendingPermissionType = type;
    pendingPermissionSlot = slot;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancel
                pendingPermissionType = -1;
                pendingPermissionSlot = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // OK
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              default:
                pendingPermissionType = -1;
                pendingPermissionSlot = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionSlot = -1;
          }
        });
  }

  /**
   * The type and position are stored before checking. If storage permission is already granted,
   * the sound is set at once and the pending values cleared. Otherwise the result returns through
   * onRequestPermissionsResult, which reads the stored position.
   */
  private void setRingtoneWithPermission(int type, int slot) {

    // Store the original parameters for use after the permission request completes.
    pendingPermissionType = type;
    pendingPermissionSlot = slot;

    // No need to ask if we already have permission.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // When the system says a rationale should be shown, the app's own dialog runs first and only
      // its Allow button sends the real request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain why the permission is needed before requesting it.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel
                    pendingPermissionType = -1;
                    pendingPermissionSlot = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK
                    ActivityCompat.requestPermissions(Radio131092.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
                    break;
                  case DialogInterface.BUTTON_NEUTRAL:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionSlot = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionSlot = -1;
              }
            });

        // Note: The callback for this permissions request is onRequestPermissionsResult().

      } else {

        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);

        // Note: The callback for this permissions request is onRequestPermissionsResult().

      }

    } else {

      // We already have permission, so just set the ringtone.
      switch (type) {
        case REQUEST_NOTIFY_PERMISSION:
          setRingtoneFromItem(slot, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          setRingtoneFromItem(slot, RingtoneManager.TYPE_ALARM);
          break;
        case REQUEST_RINGTONE_PERMISSION:
          setRingtoneFromItem(slot, RingtoneManager.TYPE_RINGTONE);
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionSlot = -1;

    }

  }

  /**
   * Returns "radio_event"; its result is not used by the callers in this file.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * App-wide preference file holding PLAYLIST_MODE and REPEAT_MODE. It is distinct from the
   * activity-private preferences used for the list position.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence: saved PLAYLIST_MODE, then the current playlist's mode, then the service's, then
   * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // Saved shuffle mode, if any.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (modeName != null) shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    if (shuffleMode == null) {
      if (playlist != null) {
        // Preserve the playlist's shuffle mode.
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        // Copy over the audio service's playlist shuffle mode.
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible), the playback state name and
   * the current index into activity-private preferences. refreshAdapter later scrolls back to that
   * row. playbackState must be non-null when a playlist exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Save setting of list position and currently playing track index.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      // Retrieve a reference to the app's preferences, and if valid, create a preferences editor.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // Write the preferences.
          editor.commit();
        }
      }
    }
  }

  /**
   * Moves the seek bar and time text to the service position and checks back every second while
   * the service plays. It stops scheduling itself once playback ends. Without a seek bar it posts
   * through the time view, which must be non-null then.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      if (audioService != null) {
        int currentPosition;
        // Check if updating the SeekBar.
        if (seekBar != null) {
          // Get the current track position.
          currentPosition = audioService.getPosition();
          // A position of -1 means none is known, and the time text falls back to 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          // If still playing, check back in one second.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Get the current track position.
          currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            setCurrentTimeText("0:00");
          }
          // If still playing, check back in one second.
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Content of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog, and saved
   * and restored through the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is parcelled into the saved state so the fetch restarts
   * after rotation, and cleared on completion or cancel.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask pendingTask;
  /**
   * A live-stream uri equal to this value skips the stream metadata fetch and shows empty info
   * directly.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayOnStart;
  /**
   * Set when the base class is asked to retain a non-configuration instance.
   */
  private boolean retainingInstance;
  private View trackInfoView;

  /**
   * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
   * uri counts as new.
   */
  private boolean isNewBadHtml(String info) {
    return info != null && !info.equals(lastBadHtml);
  }

  /**
   * If the menu item does not exist yet, the request is remembered in refreshInProgress and
   * onCreateOptionsMenu replays it once the item is created.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Also drops any deferred request, so a later menu creation does not bring the spinner back.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    refreshInProgress = false;
  }

  /**
   * Asks the manager to load the saved JSON copy, with maxAgeMillis passed as the copy's allowed
   * age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131092.PlaylistManager.action.LOAD",
        null, this, Radio131092_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131092_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The list travels through the manager's static field, set before the service starts so the save
   * writes this exact instance.
   */
  private void savePlaylist() {
    String action = "com.fenvetor.maryland.Radio131092.PlaylistManager.action.SAVE";
    Intent intent = new Intent(action, null, this, Radio131092_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131092_playlist.json");
    Radio131092_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Publishes an empty skeleton list with this class name as id and the saved shuffle mode. It
   * passes the four resource array ids for the manager to fill the list from, and asks for the
   * result to be saved to the same JSON file. The spinner shows until PLAYLIST_EXPANDED or an
   * expand error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131092.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio131092_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio131092/radio_playlist_515079_504518_131092";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio131092_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio131092_track_files);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio131092_track_titles);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio131092_track_descriptions);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio131092_track_types);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131092_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the saved
   * first visible row and starts any pending auto-play.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;
    Context context = this;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(context, this, this, playlist,
          R.layout.audio_list_row_radio131092));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    int listIndex = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }
    // Without a service nothing is consumed here, so playbackConnection handles auto-play once it
    // connects. With a service, an explicit row is consumed first; start-on-open is cleared by the
    // shared line below.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playerIsLinked = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||. Playback starts when the service is stopped, or when it is
        // paused on a different playlist. autoPlayTrack is cleared either way.
        if (audioService.isStopped() || audioService.isPaused() && !playerIsLinked)
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean playerIsLinked = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playerIsLinked)
          playTrackAt(0);
      } else {
        // Neither auto-play request is pending, so there is nothing to clear.
        return;
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * The mode goes to both the activity's list and the service's list, which may be different
   * objects. It is saved so getPlaylistMode returns it next time.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) playlist.shuffleMode = mode;
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * The service gets the mode through its own setter, the activity's list directly, and the choice
   * is saved as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Empty or null messages show nothing, so callers can pass null to change a mode silently.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 asks for the text color to be read from the toolbar theme. If no theme attribute is set,
   * defaultTextColor keeps its previous value. The color then tints the play, pause and stop icons
   * and colors the title and time text.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        defaultTextColor = textColor;
      }
    } else {
      defaultTextColor = textColor;
    }
    toolbarTextColor = defaultTextColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          defaultTextColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    TextView descriptionText = (TextView) findViewById(R.id.track_title);
    if (descriptionText != null) descriptionText.setTextColor(defaultTextColor);
    TextView durationCurrentText = (TextView) findViewById(R.id.time_current);
    if (durationCurrentText != null) durationCurrentText.setTextColor(defaultTextColor);
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null)
      stopIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the list index, then looks up the item through the adapter; recyclerView must already be
   * set. Nothing is sent without both an item and a service. The service gets this list and a play
   * intent carrying the row index.
   */
  private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    // Look up the item through the adapter.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Radio131092.this, audioService.getClass());
      intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes syncPlaybackState reload the now-playing text.
      trackTitleView = null;
      // A bind is requested only when none is live; otherwise the controls are resynced at once.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlaybackState();
      }
    }
  }

  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * Created in onCreate before any playlist work, since adapter lookups throughout the activity
   * assume it is set.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Spinner requested before the menu existed; saved in the instance state and replayed by
   * onCreateOptionsMenu.
   */
  private boolean refreshInProgress;
  /**
   * Keeps the refresh menu entry only for expandable playlists; saved across rotation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be shown. Its close and cancel listeners reset it, and
   * it is saved across rotation.
   */
  boolean showingTrackInfo;
  /**
   * Shared by the adapter, the receivers and, when linked, the service. Several paths replace it
   * with a new instance, so callers must not keep their own copy.
   */
  private Playlist playlist;
  private PlaybackController audioLoader;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Scroll offset of the info dialog's description, saved on rotation and restored by a post in
   * onPrepareDialog.
   */
  int trackInfoScrollY;

  // -----------------------------------------------------------------------------------------------
  // Public -- override AndromoActivity methods.
  // -----------------------------------------------------------------------------------------------

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131092_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    // Delegates to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  // -----------------------------------------------------------------------------------------------
  // Protected -- override AndromoActivity methods.
  // -----------------------------------------------------------------------------------------------

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A color of -1 leaves the controls' background as it is; the text color is always forwarded to
   * applyToolbarTheme.
   */
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(textColor);
  }

  protected void onUserLeaveHint() {
  }

  // -----------------------------------------------------------------------------------------------
  // Protected -- implement AndromoActivity and AndromoToolbarActivity callbacks.
  // -----------------------------------------------------------------------------------------------

  protected Dialog onCreateDialog(int id) {
    // Builds each managed dialog once per id. The info dialog's view is kept in trackInfoView so
    // onPrepareDialog can fill it on each show. Closing or cancelling that dialog clears
    // showingTrackInfo.
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle("")
            .setView(trackInfoView)
            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the wait stops the fetch, clears the pending item and removes the dialog, so
        // the next showDialog builds a fresh one. If no task is pending, cancelling does nothing
        // further.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  /**
   * For the info dialog it fills each section and hides any section whose text is empty. For the
   * waiting dialog it starts the fetch for pendingTrackItem, since every show of that dialog
   * begins a new lookup.
   */
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    View headerDivider;
    TextView headerTextView;
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText;
        titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty title shows the track_has_no_title text instead.
        if (titleText != null) {
          titleText.setText(!(trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section is a heading, a divider line and a text view, shown or hidden
        // together.
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
          if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        } else {
          if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        // Album info.
        View headerView = trackInfoView.findViewById(R.id.album_heading);
        headerDivider = trackInfoView.findViewById(R.id.album_line);
        headerTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (headerDivider != null) headerDivider.setVisibility(View.GONE);
          if (headerTextView != null) headerTextView.setVisibility(View.GONE);
        } else {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (headerDivider != null) headerDivider.setVisibility(View.VISIBLE);
          if (headerTextView != null) {
            headerTextView.setText(trackInfoAlbum);
            headerTextView.setVisibility(View.VISIBLE);
          }
        }
        // Year info.
        headerView = trackInfoView.findViewById(R.id.year_heading);
        headerDivider = trackInfoView.findViewById(R.id.year_line);
        headerTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (headerDivider != null) headerDivider.setVisibility(View.GONE);
          if (headerTextView != null) headerTextView.setVisibility(View.GONE);
        } else {
          // There is year info, so display it.
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (headerDivider != null) headerDivider.setVisibility(View.VISIBLE);
          if (headerTextView != null) {
            headerTextView.setText(trackInfoYear);
            headerTextView.setVisibility(View.VISIBLE);
          }
        }
        // Shoutcast info.
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        headerDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        headerTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (headerDivider != null) headerDivider.setVisibility(View.GONE);
          if (headerTextView != null) headerTextView.setVisibility(View.GONE);
        } else {
          // There is current Shoutcast info, so display it.
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (headerDivider != null) headerDivider.setVisibility(View.VISIBLE);
          if (headerTextView != null) {
            headerTextView.setText(trackInfoShoutcast);
            headerTextView.setVisibility(View.VISIBLE);
          }
        }
        // Description.
        headerView = trackInfoView.findViewById(R.id.description_heading);
        headerDivider = trackInfoView.findViewById(R.id.description_line);
        headerTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (headerDivider != null) headerDivider.setVisibility(View.GONE);
          if (headerTextView != null) headerTextView.setVisibility(View.GONE);
        } else {
          // There is a description, so display it.
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (headerDivider != null) headerDivider.setVisibility(View.VISIBLE);
          if (headerTextView != null) {
            headerTextView.setText(trackInfoDescription);
            headerTextView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text is in place;
            // otherwise the saved offset would apply to the old content.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      if (pendingTrackItem != null) {
        // Live streams use the stream metadata task unless their uri matches lastBadHtml; in that
        // case empty info is shown at once.
        if (pendingTrackItem.type.isLiveStream()) {
          final AudioItem item = pendingTrackItem;
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            StreamMetadataTask.Callback callback = new Radio131092StreamCallback(this, item);
            StreamMetadataTask task = new StreamMetadataTask(callback);
            pendingTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          // The item is either an asset or a URL.
          final AudioItem item = pendingTrackItem;
          pendingTrackItem = item;
          TrackInfoCallback callback = new Radio131092TrackInfoCallback(this, item);
          // Assets are opened from the APK through AssetManager; any other item is treated as a
          // URL and fetched directly.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            pendingTask = task;
            try {
              String assetName = item.uri;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
              // leaves the name unchanged.
              String audioFolder = playlist != null ? playlist.folder : null;
              // Prefix the asset name with the playlist's audio folder, if any.
              if (audioFolder != null && !"".equals(audioFolder)) {
                assetName = audioFolder + "/" + assetName;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              task.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingTrackItem = null;
              if (uiHandler != null) uiHandler.post(new Radio131092NoInfoRunnable(this, item));
            }
          } else {
            // This item provides an absolute URL, so just connect to it.
            UrlInfoTask task = new UrlInfoTask(callback);
            pendingTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else {
        // With no pending item there is nothing to wait for, so the progress dialog is removed.
        // The removal and its toast are posted to run after this call returns.
        if (uiHandler != null) uiHandler.post(new Radio131092ErrorRunnable(this));
      }
    }
  }

  /**
   * Reloads the content ad into the same layout that onCreate filled.
   */
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  /**
   * Only the write-settings return is handled here. The permission is checked again because the
   * settings screen's result code says nothing about the grant. A granted return resumes the
   * stored request; anything else drops it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionSlot != -1)
          setRingtoneWithPermission(pendingPermissionType, pendingPermissionSlot);
      } else {
        pendingPermissionType = -1;
        pendingPermissionSlot = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // -----------------------------------------------------------------------------------------------
  // Public -- implement callback methods.
  // -----------------------------------------------------------------------------------------------

  // PlaylistAdapter.OnItemContextMenuListener interface method
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Entries are added with the row position as item id. Track info appears only when the row has
    // an item. Ringtone also needs a phone-capable device, and each sound or share entry needs its
    // enabled flag.
    if (playlist == null || !playlist.isValidIndex(position)) return;
    // Get the clicked-on track.
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
          R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && isPhoneCapable())
      menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
          R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0,
          R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(CONTEXT_MENU_SET_ALARM, position, 0,
          R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
  }

  // PlaylistAdapter.OnItemClickListener interface method
  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other row starts playing through playTrackAt.
    if (position < 0) return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // View.OnClickListener interface method
  public void onClick(View view) {
    // Dispatches on the clicked view id: transport buttons send intents to the bound service,
    // while shuffle and repeat cycle their modes.
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService == null) return;
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Radio131092.this, audioService.getClass());
      // Plays the list's current row, or row 0 when there is no playlist; the service also
      // receives this list first.
      intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() :
          0);
      intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      startService(intent);
      getEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null) return;
      Intent intent = new Intent(audioService.getPauseAction(), null,
          Radio131092.this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.stop) {
      if (audioService == null) return;
      Intent intent = new Intent(audioService.getStopAction(), null,
          Radio131092.this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.prev) {
      // When the service plays this list, it moves the track. Otherwise only the local index
      // moves, and the rows are redrawn to show the new selection.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(),
            null, Radio131092.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Set the track to the previous one.
        playlist.previous();
        // Notify the adapter to redraw it.
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(Radio131092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(),
            null, Radio131092.this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // Set the track to the next one.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // Notify the adapter to redraw it.
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(Radio131092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles against getPlaylistMode, which checks the saved preference before the list's own
      // mode.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode is
      // treated as OFF.
      switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  // Activity override: handles context menu selections.
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that is
    // not tied to a row.
    int position = menuItem.getItemId();
    if (position == -1)
      return super.onContextItemSelected(menuItem);
    // Get the clicked-on track.
    AudioItem item;
    Intent intent;
    int groupId = menuItem.getGroupId();
    // Setting pendingTrackItem before showDialog matters, because onPrepareDialog starts the fetch
    // from that field.
    if (groupId == CONTEXT_MENU_TRACK_INFO) {
      if (playlist != null) {
        item = playlist.getItem(position);
        if (item != null) {
          item.type.isLiveStream();
          pendingTrackItem = item;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    // Each sound entry first checks write-settings access. Without it, the system settings screen
    // is offered, and the request resumes in onActivityResult.
    switch (groupId) {
      case CONTEXT_MENU_SET_RINGTONE:
        if (ringtoneEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
          } else {
            setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, position);
          }
        }
        return true;
      case CONTEXT_MENU_SET_NOTIFICATION:
        if (notificationEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(REQUEST_NOTIFY_PERMISSION, position);
          } else {
            setRingtoneWithPermission(REQUEST_NOTIFY_PERMISSION, position);
          }
        }
        return true;
      case CONTEXT_MENU_SET_ALARM:
        if (alarmEnabled) {
          if (!canWriteSettings()) {
            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
          } else {
            setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, position);
          }
        }
        return true;
      case CONTEXT_MENU_SHARE:
        if (shareEnabled) {
          // The share intent is created only when an item was found; every failure shows a toast
          // instead.
          intent = null;
          if (playlist != null) {
            item = playlist.getItem(position);
            if (item != null) {
              String text = buildNowPlayingText(item);
              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    StationNames.getStationName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      // Builds a play intent for AudioService carrying the row, player type, playlist id, manager
      // prefix, title and a pending load intent. It then hands that as a PendingIntent to the
      // download, so playback starts when the file arrives. Without the cache service the same
      // request is sent as a DOWNLOAD intent.
      case 11:
        // Download the track, then play it.
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets its own NotificationIds number, so the play and load intents
            // do not replace each other.
            int requestCode = NotificationIds.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                Radio131092_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
            }
            Intent loadIntent = Radio131092_PlaylistManager.createLoadIntent(this, "Radio131092_playlist.json");
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(item.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              // Leaving the switch here, rather than returning, runs the closing event lines
              // below.
              break;
            }
            // Reached only when the play PendingIntent could not be created.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      // Queues a plain download of a downloadable, non-live item, directly or through a DOWNLOAD
      // intent without auto-play.
      case 12:
        // Download the track.
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(item.uri);
              return true;
            }
            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        return true;
      // Cancelling needs the bound cache service; without it the entry does nothing.
      case 13:
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(position);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
            return true;
          }
        }
        return true;
      // Both entries replay the row through playTrackAt and then run the closing event lines.
      case 14:
      case 15:
        playTrackAt(position);
        break;
      // Pauses only when the service plays this list and the row is its current one; other rows
      // are ignored.
      case 16:
        // Pause the track if it is the current one.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      case 17:
        // Stop the track if it is the current one.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;
      // Resets the saved progress of the row to 0. When the row is the one playing, playback is
      // stopped first. Rows are redrawn only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        return true;
      // Deletes the row's cached file, directly or through a DELETE intent to AudioCacheService.
      case 19:
        // Delete the downloaded file.
        if (playlist != null) {
          item = playlist.getItem(position);
          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.uri);
              return true;
            }
            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
            startService(intent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
    // Reached only by the cases that break out of the switch: 11 on success, and 14 and 15.
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  // Activity override: Called when the activity is first created.
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and the list, restores dialog and status state, decides auto-play, then
    // loads or builds the playlist. The playlist work comes after recyclerView is set, because
    // refreshAdapter needs it.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set activity title.
    setToolbarTitle(R.string.Radio131092_activity_title);

    boolean showingAtStartup = false;

    // Inflates the radio controls into the stub. With NO_ID the inflated view keeps its own id, so
    // later lookups by id still find the controls.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) viewStub.setVisibility(View.GONE);
    }

    // Get references to button controls, and set click listener.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled once; a value other than -1 is kept as it is.
    if (accentColor == -1) accentColor = StationNames.getStationId(this);

    boolean needToStartService = false;

    if (savedInstanceState != null) {
      // Get the dialog's showing status.
      showingAtStartup = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingAtStartup;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // Get the dialog's "getting track info" status.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was running before the restart forces a fresh playlist load below.
      needToStartService = pendingTrackItem != null;
      // Restore other track info display properties.
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Get the status bar status.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    boolean autoAdvance = false;
    if (intent != null) {
      // Auto-play requests come from the launching intent only on a fresh start. A restored
      // activity never replays them.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      autoAdvance = intent.getBooleanExtra("fromNotification", false);
    }
    // Opening from the notification never starts playback by itself.
    autoPlayOnStart = savedInstanceState == null && !autoAdvance;

    // If needed, set up the track list.
    if (!Radio131092_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131092_track_types,
          R.array.Radio131092_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. It drops to 0, forcing a reload, when the info dialog was
        // showing or a fetch was pending.
        long maxAgeMillis = 86400000L;
        // If the metadata dialog was showing, refresh the info.
        if (showingAtStartup) maxAgeMillis = 0;
        else if (needToStartService) maxAgeMillis = 0;
        loadPlaylist(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131092/radio_playlist_515079_504518_131092";
        builder = builder.addTracks(this, R.array.Radio131092_track_files,
            R.array.Radio131092_track_titles, R.array.Radio131092_track_descriptions,
            R.array.Radio131092_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    } else {
      // The manager is busy and will broadcast its result; only the flags are restored here, and
      // the spinner is shown if it is expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131092_track_types,
            R.array.Radio131092_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio131092_PlaylistManager.isExpanding(this)) showRefreshAction();
    }

    // Set the volume control: Pressing volume buttons will control audio.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Display ads for defined ad units.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // Save the display rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is kept in displayRotation; a missing display leaves it at -1.
    if (display != null) displayRotation = display.getRotation();

    // Apply the toolbar theme colors.
    applyToolbarTheme(-1);
  }

  /**
   * Share is pinned to the toolbar when visible. The refresh entry exists only for expandable
   * lists, and a spinner requested before the menu existed is shown now.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels the running info fetch and drops the service reference so no callback reaches a
   * destroyed activity through them.
   */
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Returns true for handled items and defers the rest to the base class.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // Share text comes from the service's now-playing text and shareable uri. Without a track
        // it comes from the list's current item, and failing both from the station name. Example:
        // title "Song" and a shareable uri give the listening_to text followed by a space and the
        // uri.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isShareable()) {
            if (text.length() > 0) text += " ";
            text += item2.uri;
          }
        } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
          AudioItem item2 = playlist.getCurrentItem();
          text = buildNowPlayingText(item2);
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              StationNames.getStationName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      // Both shuffle entries leave handled false, so the base class also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Stop has no break and continues into default, which only breaks.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              Radio131092.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) return true;
      else return false;
    }
    return true;

  }

  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Uses the position stored before the request and clears both pending values afterwards whatever
   * the result. An empty result array means the request was cancelled.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_NOTIFY_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted.
          setRingtoneFromItem(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted.
          setRingtoneFromItem(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
        }
        break;
      case REQUEST_RINGTONE_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted.
          setRingtoneFromItem(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingPermissionSlot = -1;
  }

  /**
   * For expandable lists the ads are refreshed, and the manager's saved status picks the next
   * step. EXPANDED expands again; SAVED reloads with the 24-hour age limit.
   */
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      // If the playlist file needs expanding, make sure it is done.
      PlaylistStatus status = Radio131092_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  protected void onResume() {
    super.onResume();
  }

  /**
   * Keys match the ones read in onCreate. The dialog's scroll offset is taken from the live view
   * only while the info dialog is showing.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Preserve metadata dialog "getting track info" status.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    // Preserve metadata dialog showing, if any.
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Preserve the status bar status.
    outState.putString("StatusText", statusText);
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the base class is retaining an instance.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds the playback service unless a bind is live or pending, then registers the three
   * broadcast receivers unless they already are. A final sync updates the controls from any
   * service that is already connected.
   */
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.fenvetor.maryland.Radio131092.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    syncPlaybackState();
  }

  /**
   * Saves an expandable list unless the manager is busy, cancels the cache task, and unbinds the
   * service. It then unregisters the receivers and drops cached views so the next start looks them
   * up again.
   */
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio131092_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Clears the pending fetch at once, then posts the dialog work to the handler. That work closes
   * the waiting dialog, builds the title and stream details, and shows the info dialog. Example:
   * item "Station" with song "Tune" gives the title "Station", two line separators, then "Tune".
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    pendingTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) uiHandler.post(new Runnable() {
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        String desc = "";
        // Info equal to the empty instance, or null, leaves the details blank and uses the item
        // title alone.
        if (info != null && info != TrackInfo2.empty()) {
          String lineSeparator = System.getProperty("line.separator");
          trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator +
              lineSeparator + info.getSongTitle() : item.title;
          // The details are listed one per line: online status, current and unique listeners,
          // peak, maximum, then bitrate.
          desc = getString(info.status != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineSeparator;
          desc += getString(R.string.metadata_current_listeners, info.currentListeners,
              info.uniqueListeners) + lineSeparator;
          desc += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
          desc += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
          desc += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
          trackInfoTitle = item.title;
        }
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewBadHtml(item.uri);
      }
    });
  }

  /**
   * Lets package classes drop the finished fetch task without touching the pending item.
   */
  void clearTrackInfoTask() {
    pendingTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Lets package classes clear the item whose info was being fetched, so it is no longer saved in
   * the instance state.
   */
  void clearPendingTrackInfoItem() {
    pendingTrackItem = null;
  }

}
