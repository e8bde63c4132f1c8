/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and tracks download and cache state through AudioCacheService. The playlist
 * is either built directly from resource arrays or loaded and expanded by
 * Radio131075_PlaylistManager. Results come back as local broadcasts to the inner receivers, which
 * then update the shared `playlist` field. AudioService broadcasts update the play/pause buttons,
 * seek bar, time text and title, but only while the service is playing this screen's playlist.
 * Context-menu actions set ringtone, notification or alarm sounds after permission round trips,
 * share tracks, and fetch track info into managed dialogs 2 and 3.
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
 * The screen is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows. updatePlaylistView passes `this` three times when
 * it builds the adapter.
 */
public class Radio131075 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Audio service broadcast receiver.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Dispatches on the broadcast action. A state change updates the buttons, seek bar, time
     * blinking and title, and then redraws the rows. Position, now-playing text and error
     * broadcasts update only the time or title views.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Returns early when there is no bound service, no playlist, or the service holds a
      // different playlist, so playback started from another screen never changes these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaybackState
        // constant, and NullPointerException when the STATE extra is absent, so every
        // STATE_CHANGED sender must include a valid state name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows the pause button, because updatePlayPauseButtons(true) passes the
          // playlist check that was already made above. It stops blinking and forces the time
          // visible so it is not left hidden mid-blink, and resets progress to 0:00 for the new
          // track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHandler != null && timeText != null) {
              blinkHandler.stop();
              timeText.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkHandler != null && timeText != null) {
              blinkHandler.stop();
              timeText.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the BlinkTimer, which toggles the time text's visibility on each tick.
          // Playing, Preparing and Stopped all stop it and force the text back to VISIBLE.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;
          case Stopped:
            // onStop nulls seekBar, so it is looked up again here before progress is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHandler != null && timeText != null) {
              blinkHandler.stop();
              timeText.setVisibility(View.VISIBLE);
            }
            // The title is blanked only when it does not already show the no_track string, so a
            // "no track" message set earlier stays on screen after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change ends with a full adapter refresh so row indicators follow the new
        // state. recyclerView is assigned in onCreate before any receiver is registered in
        // onStart.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same int drives both the seek bar progress and the formatted time. For example, a
          // SEEK_POSITION extra of 0 sets progress 0 and whatever TimeFormatter.format(0) returns.
          int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(progress));
        }
        return;
      }
      if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingTitle = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        // An empty or missing text falls back to no_track. A real text is replaced by an empty
        // string while the service is stopped and the title is not no_track, which matches the
        // clearing done in the Stopped state.
        if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
          nowPlayingTitle = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null && !statusText.equals(getString(R.string.no_track))) {
          // Clear the title while stopped
          nowPlayingTitle = "";
        }
        setTrackTitle(nowPlayingTitle);
        return;
      }
      // TRACK_CHANGED takes no action here. ERROR shows its message in the title area only when
      // the ERROR_MESSAGE extra is present.
      if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Audio cache service broadcast receiver.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ringtone service broadcast receiver.
   */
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
   * Playlist manager service broadcast receiver.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reset its
     * modes and hand it to the service. Only LOADED saves it back and refreshes the playback UI,
     * and only EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding from
     * resources.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      PlaylistStatus status;
      String action = intent.getAction();
      if ("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before `playlist` is replaced, so it compares the service against the previous
        // playlist. It is also true when the service holds no playlist at all.
        boolean isPlayingThisPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Repeat mode is forced to OFF on every load. Shuffle comes from getPlaylistMode, so a
        // shuffle choice saved under PLAYLIST_MODE survives a reload.
        Playlist.RepeatMode repeatModeToSave = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleModeToSave = getPlaylistMode();
        Playlist loadedPlaylist = Radio131075_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatModeToSave;
          playlist.shuffleMode = shuffleModeToSave;
          // `playlist` already refers to loadedPlaylist here, so syncPlaylistFromService carries
          // the service's current index and playback state onto the freshly loaded instance.
          syncPlaylistFromService(playlist);
          updatePlaylistView();
          // Writes the playlist back through the manager service with the repeat and shuffle modes
          // just applied.
          savePlaylist();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // A paused session does not send a new Paused broadcast after a reload, so the blink is
          // restarted here to keep the time text blinking.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            }
          }
        }
      } else if ("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Try to expand the playlist
        expandPlaylist();
      } else if ("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatModeToSave = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleModeToSave = getPlaylistMode();
        Playlist loadedPlaylist = Radio131075_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatModeToSave;
          playlist.shuffleMode = shuffleModeToSave;
          syncPlaylistFromService(playlist);
          updatePlaylistView();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs whether or not a playlist came back, clearing the spinner that expandPlaylist
        // started.
        stopRefreshAnimation();
      } else if ("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra is parsed with valueOf, and a missing extra returns without action. Of
        // the error statuses, only ERROR_EXPANDING has an effect: it stops the spinner. Loading
        // and saving errors return silently.
        String statusName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          status = PlaylistStatus.valueOf(statusName);
        } else {
          return;
        }
        switch (status) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            return;
          case ERROR_LOADING:
          case ERROR_SAVING:
          default:
            return;
        }
      }
    }
  }

  /**
   * Check the cache & update items as necessary.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * doInBackground and onPostExecute read the playlist, both services and recyclerView through
     * this reference, so it must be assigned before execute.
     */
    Radio131075 owner;

    /**
     * Check the cache, and download items as needed.
     */
    @Override
    protected final Boolean doInBackground(Object... params) {
      // Runs on a background thread and reads the activity's fields directly. It reconciles each
      // playlist item's cache record with the files on disk and with the service's live playback
      // state, and reports whether any record changed.
      Playlist currentPlaylist = owner.playlist;
      boolean changed = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        // Both settings are read once per run. With caching disabled, every pinned item fails the
        // check below and is unpinned, even if its file still exists.
        boolean cacheOnServiceStart = CacheSettings.isCacheEnabled();
        boolean syncOnServiceStart = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() stands in so isSameAs always has
          // an object to compare against. The current-item branch below also requires
          // isPlayingThisPlaylist.
          AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int j = 0; j < size && !isCancelled(); j++) {
            AudioItem item = owner.playlist.getItem(j);
            if (item == null) {
              continue;
            }
            String playlistPath = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            // Items with no cache record are skipped entirely. Example: a pinned item whose file
            // was deleted, with caching enabled, fails isCachedFilePresent, gets
            // setItemFlag(false), and sets changed to true.
            if (owner.audioCacheService.hasItem(playlistPath)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(playlistPath);
              if (cacheItem.cached) {
                if (!(cacheOnServiceStart && owner.isCachedFilePresent(cacheItem.fileName))) {
                  // If the file is no longer cached locally, clear the 'pinned' flag
                  owner.audioCacheService.setItemFlag(playlistPath, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheOnServiceStart && owner.isCachedFilePresent(cacheItem.fileName)) {
                  // If the file is cached locally, pin it
                  owner.audioCacheService.setItemFlag(playlistPath, true);
                } else {
                  owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // With auto-download on, QUEUED items restart their download unless they are not
              // downloadable or are live streams. PLAYING or STREAMING markers left on any item
              // other than this playlist's current one are reset to STOPPED.
              if (syncOnServiceStart && state == CacheItem.CacheState.QUEUED) {
                // Kick off a new download
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.audioCacheService.downloadFile(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                         (!isPlayingThisPlaylist || !isCurrentItem)) {
                owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item of the playing playlist gets a STREAMING, PLAYING or PAUSED marker
            // from the service's live state. When the service is stopped, the marker is left as it
            // is.
            if (isPlayingThisPlaylist && isCurrentItem) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.STREAMING);
                } else {
                  owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (owner.audioService.isPaused()) {
                owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service, only the pin and unpin reconciliation runs. Records
          // that need no change hit `continue`, so changed becomes true only when a flag or status
          // was actually written.
          int size = owner.playlist.size();
          for (int j = 0; j < size && !isCancelled(); j++) {
            AudioItem item = owner.playlist.getItem(j);
            if (item == null) {
              continue;
            }
            String playlistPath = item.uri;
            if (owner.audioCacheService.hasItem(playlistPath)) {
              CacheItem cacheItem = owner.audioCacheService.getItem(playlistPath);
              if (cacheItem.cached) {
                if (cacheOnServiceStart && owner.isCachedFilePresent(cacheItem.fileName)) {
                  continue;
                }
                owner.audioCacheService.setItemFlag(playlistPath, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheOnServiceStart && owner.isCachedFilePresent(cacheItem.fileName)) {
                  owner.audioCacheService.setItemFlag(playlistPath, true);
                } else {
                  owner.audioCacheService.setItemStatus(playlistPath, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }
      // The Boolean tells onPostExecute whether the rows need redrawing.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // Runs on the UI thread. Redraws only when the task was not cancelled (onStop cancels it)
      // and something changed.
      if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private static boolean enabledByDefault = true;
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Holds the toolbar swatch's vibrant color, applied to the controls bar in onToolbarSwatchReady.
   */
  private int controlsBackgroundColor;
  /**
   * Holds the last text passed to setTrackTitle. It is saved as "StatusText", restored in
   * onCreate, and compared with no_track to decide whether a stop should blank the title.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Holds the item whose track info is being fetched. Non-null means a fetch is pending; it is
   * saved as "GettingTrackInfo" and makes onCreate pass a zero max age to loadPlaylist.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Holds the URL compared in hasNewHtml. It is volatile so a write from another thread is visible
   * to the UI thread.
   */
  volatile String lastBadHtml;
  private boolean playlistIsExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. It is consumed (set false)
   * by whichever of onServiceConnected or updatePlaylistView first makes the autoplay decision.
   */
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
   * replays it, and it is saved across recreation.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackController cacheObserver;
  private SeekBar seekBar;
  private TextView timeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means the station id has not been resolved yet. onCreate fills it from StationNames, and
   * the share actions use it for their fallback text.
   */
  int stationIndex = -1;
  /**
   * These two hold the sound request across permission dialogs and the system settings screen,
   * with -1 meaning nothing pending. Every completion or refusal path resets both fields.
   */
  private int pendingSoundType = -1;
  private int pendingSoundPosition = -1;
  private PlayerType preferredPlayerType = PlayerType.STREAM;
  private Toast toast = null;
  private int controlsColor = -536870913;
  private int controlsTintColor = -536870913;
  /**
   * audioServiceBinding is set as soon as bindService is issued, so a second onStart before the
   * connection arrives does not bind twice. onStop clears both flags.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted from track-info
   * callbacks run on that thread's looper.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Holds a track index from the "AutoPlayTrack" launch extra, or -1 for none. It is read only on
   * first creation and takes precedence over autoPlayFirstTrack.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder iservice) {
      // The binder carries a reference to the service. The null checks that follow cover a service
      // that is no longer available.
      audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
      audioServiceBound = true;
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHandler != null) {
          blinkHandler.start();
        }
      }
      if (playlist == null || audioService == null) {
        return;
      }
      Playlist servicePlaylist = audioService.getPlaylist();
      // If the service has no tracks, it is given this playlist. If it already holds the same
      // playlist, this screen adopts the service's instance so both share one object and its
      // current index. A different non-empty playlist is left untouched.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
      } else if (playlist.isSamePlaylist(servicePlaylist)) {
        playlist = servicePlaylist;
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(servicePlaylist);
        }
      }
      // Autoplay may start only when the service is stopped, or paused on another playlist, so it
      // never interrupts running playback. Both autoplay flags are consumed even when canAutoPlay
      // is false, so a later reconnect does not autoplay.
      boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
      if (autoPlayTrack >= 0) {
        if (canAutoPlay) playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayFirstTrack = false;
      } else {
        if (autoPlayFirstTrack) {
          if (canAutoPlay) playTrack(0);
          autoPlayFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }
  };
  /**
   * The cache service connection resolves the service, then calls switchCurrentFile and
   * mergeCachedFile in that order with the shared and per-screen cache file names.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder iservice) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.mergeCachedFile("Radio131075_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // The observer is dropped on disconnect so nothing keeps referring to the lost service.
      cacheObserver = null;
    }
  };
  /**
   * Each tick applies blinkVisible and then flips it, so successive ticks alternate between hidden
   * and shown. Callers force VISIBLE after stop() so the text never stays hidden.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeText != null) {
        if (blinkVisible) {
          timeText.setVisibility(View.VISIBLE);
        } else {
          timeText.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Reads the service position and reposts itself every 1000 ms only while isPlaying is true, so
   * pausing or stopping ends the loop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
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
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Radio131075.this.progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeText.postDelayed(Radio131075.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text as "title (artist, album, year)", with absent parts and their commas
   * omitted. For example, title "Song", artist "A", year "1999" and no album give "Song (A,
   * 1999)", and a downloadable item then gets " " plus its uri appended. With no title, only the
   * uri is used.
   */
  private String describeItem(AudioItem item) {
    String str = "";
    if (item != null) {
      String iTitle = item.title;
      if (iTitle != null && iTitle.length() > 0) {
        String iArtist = item.artist;
        String iAlbum = item.album;
        String iYear = item.year;
        boolean hasArtist = iArtist != null && iArtist.length() > 0;
        boolean hasAlbum = iAlbum != null && iAlbum.length() > 0;
        boolean hasYear = iYear != null && iYear.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          iTitle = iTitle + " (";
          if (hasArtist) {
            iTitle = iTitle + iArtist;
            if (hasAlbum) {
              iTitle = iTitle + ", " + iAlbum;
            }
            if (hasYear) {
              iTitle = iTitle + ", " + iYear;
            }
          } else if (hasAlbum) {
            iTitle = iTitle + iAlbum;
            if (hasYear) {
              iTitle = iTitle + ", " + iYear;
            }
          } else if (hasYear) {
            iTitle = iTitle + iYear;
          }
          iTitle = iTitle + ")";
        }
        str = !item.isDownloadable() ? iTitle : iTitle.length() > 0 ? iTitle + " " + item.uri : iTitle + item.uri;
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          str = item.uri;
        }
      }
    }
    // The result always goes through the listening_to format, even when str stayed empty for a
    // null item or an item with no title and no uri.
    return getString(R.string.listening_to, new Object[]{str});
  }

  /**
   * Show a dialog that tells the user that we need storage permission to modify ringtones.
   * <p/>
   * This works with the onRequestPermissionsResult callback that handles the user's response.
   */
  private void checkPermissionThenSetSound(int type, int position) {
    // The pending values are stored first so that the permission result and dialog callbacks,
    // which receive no position, can still act on the same row.
    pendingSoundType = type;
    pendingSoundPosition = position;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Shown when the user has refused before. The positive button requests the permission with
        // pendingSoundType as the request code and keeps the pending values for
        // onRequestPermissionsResult. Negative, cancel and any other outcome clear them.
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // BUTTON_NEGATIVE and any other outcome but BUTTON_POSITIVE clear the pending request.
              case DialogInterface.BUTTON_NEGATIVE:
                break;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio131075.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                return;
              default:
                pendingSoundType = -1;
                pendingSoundPosition = -1;
                return;
            }
            pendingSoundType = -1;
            pendingSoundPosition = -1;
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingSoundPosition = -1;
          }
        });
        return;
      }
      // The menu type (1, 2 or 3) doubles as the request code, which lets
      // onRequestPermissionsResult map the answer back to a sound type.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    // Menu types map to sound types 1→1 (ringtone), 2→2 (notification) and 3→4 (alarm). Any other
    // value sets nothing but still clears the pending request.
    switch (type) {
      case 1:
        setItemAsSound(position, 1);
        break;
      case 2:
        setItemAsSound(position, 2);
        break;
      case 3:
        setItemAsSound(position, 4);
        break;
    }
    pendingSoundType = -1;
    pendingSoundPosition = -1;
  }

  /**
   * Load the playlist from storage, if available.
   *
   * @param maxAge the maximum age of the stored playlist, in milliseconds
   */
  private void loadPlaylist(long maxAge) {
    // Asks the manager service to load the stored JSON playlist if it is no older than maxAge. The
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
    Intent intent = new Intent("com.fenvetor.maryland.Radio131075.PlaylistManager.action.LOAD", null, this,
        Radio131075_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131075_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    // Fetch state is cleared at once. The UI work is posted to the handler, which closes the
    // progress dialog 3 and fills the trackInfo fields that onPrepareDialog(2) reads before
    // showDialog(2).
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String shoutcastText;
          // Compares by identity with TrackInfo2.empty(), the value passed when no metadata was
          // fetched. With real metadata, the title becomes item title, a blank line, then the song
          // title. The shoutcast text lists online status, listeners, peak, maximum and bitrate on
          // separate lines.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String description = trackInfo.getSongTitle();
            String lineSeparator = System.getProperty("line.separator");
            if (description.length() > 0) {
              description = item.title + lineSeparator + lineSeparator + description;
            } else {
              description = item.title;
            }
            trackInfoTitle = description;
            shoutcastText = getString(trackInfo.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners,
                    new Object[]{Integer.valueOf(trackInfo.currentListeners),
                        Integer.valueOf(trackInfo.uniqueListeners)}) + lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + lineSeparator +
                getString(R.string.metadata_max_listeners,
                    new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + lineSeparator +
                getString(R.string.metadata_bitrate,
                    new Object[]{Integer.valueOf(trackInfo.bitrate)});
            // Album, artist and year are always empty on both branches, so onPrepareDialog hides
            // those three sections.
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
          } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void clearPendingTrackInfoItem() {
    trackInfoItem = null;
  }

  /**
   * Writes the mode to both the local playlist and the service's playlist, which may be the same
   * object after adoption. It then persists the mode under PLAYLIST_MODE, where getPlaylistMode
   * reads it back. A null or empty message, as the menu path passes, shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode rather than a field write. The mode is
   * persisted under REPEAT_MODE in the same preferences file, and the toast follows the same rule
   * as setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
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
   * Show a permission request dialog.
   */
  private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener okListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share okListener, which tells them apart by the `which` argument. Cancelling
    // the dialog goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(requestMessage)
        .setPositiveButton(R.string.ALLOW, okListener)
        .setNegativeButton(R.string.DENY, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean active) {
    boolean playing;
    // Exactly one of play and pause ends up visible. Pause shows only when the caller says
    // playback is active and the service holds this playlist. Both buttons are looked up lazily
    // because the views may not have been resolved yet.
    if (active && isPlayingThisPlaylist()) {
      playing = true;
    } else {
      playing = false;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isCachedFilePresent(String filename) {
    // Returns false for a missing service or a null or empty name. Otherwise it checks that the
    // path from getItemPath exists on disk.
    return audioCacheService != null && filename != null && filename.length() > 0 &&
           new File(audioCacheService.getItemPath(filename)).exists();
  }

  private boolean hasNewHtml(String url) {
    // Returns true for any non-null URL other than the recorded one. While lastBadHtml is null,
    // every non-null URL counts as new.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Show a dialog that tells the user the settings permission is required in order to actually use
   * the feature.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    pendingSoundType = type;
    pendingSoundPosition = position;
    // The positive button opens the system write-settings screen for this package with request
    // code 50 and keeps the pending values. onActivityResult then resumes the request. Negative
    // and cancel clear them.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent theIntent = new Intent(
                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                theIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
                startActivityForResult(theIntent, 50);
                return;
              default:
                pendingSoundType = -1;
                pendingSoundPosition = -1;
                return;
            }
            pendingSoundType = -1;
            pendingSoundPosition = -1;
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingSoundPosition = -1;
          }
        });
  }

  /**
   * Bring the service's playlist in line with a newly loaded one.
   */
  private void syncPlaylistFromService(Playlist newPlaylist) {
    // Carries the service's playback position over to a newly loaded copy of the same playlist,
    // then hands the new copy to the service. If the service holds a different playlist, it
    // returns without replacing it. If the service holds none, the new playlist is given to it
    // directly.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The receivers pass the `playlist` field itself, so this is usually a comparison with
        // newPlaylist. When the two are equal, the index search is skipped, but the state is still
        // copied.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only when it points at the service's current item.
          // Otherwise the item is looked up in the new list, first as an object and then by uri,
          // which matches items that were re-created from the saved file.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // A lookup result of -1 or an out-of-range index leaves the new playlist's own current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast instance is created lazily and reused, with only its text replaced, so quick
      // repeated messages update a single toast. Null or empty text shows nothing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyToolbarTheme(int swatchColor) {
    // A colour of -1 means no swatch colour was supplied, so the text colour of the toolbar theme
    // is used. When that theme attribute is missing, controlsColor keeps its previous value.
    if (swatchColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        controlsColor = swatchColor;
      }
    } else {
      controlsColor = swatchColor;
    }
    // The tint defaults to controlsColor and becomes the theme's accent colour when a toolbar
    // theme exists. Only controlsColor is applied to the views below.
    controlsTintColor = controlsColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      controlsTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlsColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(controlsColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set the item at position {@code position} as the configured sound (alarm, ringtone etc) in the
   * system.
   *
   * @param position index of the item at which it appears in the playlist.
   */
  private void setItemAsSound(int position, int soundType) {
    // The checks run in order: external storage mounted, playlist present, valid position, not a
    // live stream, and telephony present for ringtones (type 1). Each failure shows its own toast.
    // On success, SetRingtoneService receives the item, the folder and the type, and reports back
    // through SetRingtoneReceiver.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
            return;
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String text) {
    if (timeText == null) {
      timeText = (TextView) findViewById(R.id.time_current);
    }
    if (timeText != null) {
      timeText.setText(text);
    }
  }

  /**
   * Start playing the track at the given index.
   */
  private void playTrack(int index) {
    // The current index is set before the service receives the playlist. The item is fetched
    // through the adapter, so `index` must be an adapter position, and nothing is played when the
    // service is not yet connected.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem currentItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      currentItem = adapter.getItem(index);
    }
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // Call onStartCommand to start playback
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Nulling the cached view makes refreshPlaybackUi fetch the now-playing title again, because
      // it sets the title only when this reference is null.
      trackTitleText = null;
      if (!audioServiceBound) {
        audioServiceBinding = true;
        // When the service is not bound yet, binding uses the same intent, and onServiceConnected
        // refreshes the UI once the connection arrives.
        bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setTrackTitle(final String trackTitle) {
    // statusText is recorded even when the view is missing, so saved state and the no_track
    // comparisons still see the latest text.
    statusText = trackTitle;
    if (trackTitleText == null) {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(trackTitle);
    }
  }

  private String getSoundTypeName(int soundType) {
    int nameId;
    // Accepts the sound types 1, 2 and 4 used by setItemAsSound. Any other value throws
    // IllegalArgumentException, so callers must map menu type 3 to 4 before calling.
    switch (soundType) {
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      case 4:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(nameId);
  }

  private static String getAnalyticsEventName() {
    // Produces "radio_event" by lower-casing in the default locale.
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Expand the playlist.
   */
  private void expandPlaylist() {
    // Registers a playlist with no tracks yet, and the same path, id and modes as onCreate, as the
    // manager's current playlist before sending EXPAND. The tracks come from the four resource
    // arrays in the extras, and the result is saved to the JSON file.
    Intent intent = new Intent("com.fenvetor.maryland.Radio131075.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio131075_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio131075/" + "radio_playlist_515079_504518_131075";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio131075_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio131075_track_files);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio131075_track_titles);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio131075_track_descriptions);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio131075_track_types);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131075_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
    // PlaylistManagerReceiver.
    startRefreshAnimation();
  }

  /**
   * Update the playlist view.
   */
  private void updatePlaylistView() {
    // The first call creates the adapter, and later calls only swap its playlist. The scroll
    // position saved by savePlaylistState under "listIndex" is then restored, defaulting to row 0.
    // When the service is connected, the autoplay decision is made here.
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio131075));
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist == null || audioService == null) {
      return;
    }
    boolean isPlayingThisPlaylist;
    // Autoplay starts only when the service is stopped or is paused on another playlist, so
    // it never interrupts running playback. An explicit track is consumed even if it is not
    // played.
    if (autoPlayTrack >= 0) {
      isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (!autoPlayFirstTrack) {
      return;
    } else {
      isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrack(0);
      }
    }
    // Clearing the flag after either branch means the first of this method and onServiceConnected
    // to decide autoplay is the only one that acts.
    autoPlayFirstTrack = false;
  }

  private SharedPreferences getAudioPreferences() {
    // This private preferences file holds PLAYLIST_MODE and REPEAT_MODE, separate from the
    // per-activity preferences that hold the scroll position.
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The stored preference wins, then the current playlist's mode, then the service's mode, then
    // SEQUENTIAL. valueOf throws if the stored name no longer matches a ShuffleMode constant.
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getAudioPreferences();
    String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (modeName != null) {
      mode = Playlist.ShuffleMode.valueOf(modeName);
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

  private void savePlaylistState() {
    if (layoutManager != null) {
      // Saves the first fully visible row, using 0 when no row is fully visible, such as with an
      // empty list. Nothing is saved before layoutManager exists. Playback state and current index
      // are stored as well when a playlist is present.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences == null) {
        return;
      }
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", position);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when both exist and the service's playlist is the same playlist. The broadcast
    // handlers, the previous and next buttons, and the button state all use it as their gate.
    return audioService != null && playlist != null &&
           playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // From API 23, changing system sounds requires the user to grant write-settings access, which
    // Settings.System.canWrite reports. Earlier versions always allow it.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as
    // having telephony, so the ringtone option stays available.
    return tm == null || tm.getPhoneType() != 0;
  }

  private void startRefreshAnimation() {
    // When the refresh item exists, its action view becomes the progress layout at once. Otherwise
    // the request is stored, and onCreateOptionsMenu starts the spinner once the item exists.
    boolean pending = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
      pending = false;
    }
    startProgressWhenActionReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    startProgressWhenActionReady = false;
  }

  private void refreshPlaybackUi() {
    // Does nothing unless the service is playing this playlist. With a track loaded, it shows the
    // current position and starts the one-second progress loop when playing. With no track, it
    // shows 0:00.
    if (audioService != null && isPlayingThisPlaylist()) {
      boolean hasCurrentItem = audioService.hasTrack();
      if (hasCurrentItem) {
        if (trackTitleText == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeText != null) {
          timeText.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    // The playlist is handed over through the manager's static current playlist before the SAVE
    // intent is sent. The resulting PLAYLIST_SAVED broadcast triggers no action in the receiver.
    Intent intent = new Intent("com.fenvetor.maryland.Radio131075.PlaylistManager.action.SAVE", null, this,
        Radio131075_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131075_playlist.json");
    Radio131075_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored. Any other position starts playback of that row at once.
    if (position >= 0) {
      playTrack(position);
      // Analytics
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasTelephony()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareTrackEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131075_activity_title);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes from the write-settings screen opened by
    // requestWriteSettingsPermission. If access is now granted and a request is still pending, it
    // continues with the storage-permission check. Otherwise the pending request is dropped. super
    // always runs afterwards.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (!(pendingSoundType == -1 || pendingSoundPosition == -1)) {
          checkPermissionThenSetSound(pendingSoundType, pendingSoundPosition);
        }
      } else {
        pendingSoundType = -1;
        pendingSoundPosition = -1;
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
    Intent intent;
    if (view != null) {
      // Play gives the service this playlist and starts at its current index, or 0 without a
      // playlist. Stop and pause go to the service whatever playlist it holds.
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ?
                playlist.getCurrentIndex() : 0);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            startService(intent);
            // Analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return;
          }
          return;
        case R.id.stop:
          if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          return;
        case R.id.pause:
          if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          return;
        case R.id.prev:
          // While the service plays this playlist, previous and next are sent to the service.
          // Otherwise only the local current index moves and the rows are redrawn, without
          // starting playback.
          if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return;
            }
            return;
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return;
            }
            return;
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
          }
        case R.id.indicator_shuffle:
          // The toggle reads the stored mode, so any mode other than SEQUENTIAL switches back to
          // SEQUENTIAL.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        case R.id.indicator_repeat:
          // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist, the mode counts as OFF,
          // so the first press selects ONE_TRACK.
          Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              return;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 goes straight to super. Every handled group returns true even when it takes
    // no action, such as a disabled option or a missing item.
    if (index != -1) {
      int type = item.getGroupId();
      Intent intent;
      switch (type) {
        // The three sound groups check in the same order: write-settings access first, when the
        // API requires it, then storage permission, then setting the sound.
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              checkPermissionThenSetSound(1, index);
              return true;
            }
            requestWriteSettingsPermission(1, index);
            return true;
          }
          return true;
        case 2:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              checkPermissionThenSetSound(2, index);
              return true;
            }
            requestWriteSettingsPermission(2, index);
            return true;
          }
          return true;
        case 3:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              checkPermissionThenSetSound(3, index);
              return true;
            }
            requestWriteSettingsPermission(3, index);
            return true;
          }
          return true;
        case 4:
          if (shareTrackEnabled) {
            intent = null;
            if (playlist != null) {
              AudioItem itemToShare = playlist.getItem(index);
              if (itemToShare != null) {
                String message = describeItem(itemToShare);
                // If the description is empty, the station name is shared instead.
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, new Object[]{StationNames.getStationName(this,
                      stationIndex)});
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          return true;
        case 6:
          if (playlist != null) {
            AudioItem infoItem = playlist.getItem(index);
            if (infoItem != null) {
              infoItem.type.isLiveStream();
              // Storing the item and showing progress dialog 3 makes onPrepareDialog(3) start the
              // matching fetch task.
              trackInfoItem = infoItem;
              showDialog(3);
            }
            return true;
          }
          return true;
        // Downloads the item and plays it when the download finishes. A PLAY intent for
        // AudioService is wrapped in a PendingIntent and handed to the cache service. Inside it
        // rides a second PendingIntent that reloads the saved playlist.
        case 11:
          AudioItem playItem;
          if (playlist != null) {
            playItem = playlist.getItem(index);
          } else {
            playItem = null;
          }
          if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
            return true;
          }
          // Queue up playback for after the download.
          int requestCode = NotificationIds.next();
          Playlist localPlaylist = playlist;
          String title = playItem.title;
          Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this,
              AudioService.class);
          playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          if (localPlaylist != null) {
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", localPlaylist.id);
          }
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
              Radio131075_PlaylistManager.getActionPrefix());
          if (!(title == null || title.isEmpty())) {
            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
          }
          Intent loadIntent = Radio131075_PlaylistManager.createLoadIntent(this,
              "Radio131075_playlist.json");
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
              playIntent, 0);
          if (autoplayIntent != null) {
            // The bound cache service is called directly when available. Otherwise the cache
            // service is started with a DOWNLOAD intent that carries the same autoplay
            // PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.downloadItem(playItem.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", playItem.uri);
              downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        case 12:
          AudioItem downloadItem;
          if (playlist != null) {
            downloadItem = playlist.getItem(index);
          } else {
            downloadItem = null;
          }
          // A plain download with no playback afterwards. Live streams and non-downloadable items
          // are skipped.
          if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
            return true;
          }
          if (audioCacheService != null) {
            audioCacheService.downloadFile(downloadItem.uri);
            return true;
          }
          intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", downloadItem.uri);
          intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        case 13:
          // A download can be cancelled only through the bound cache service. No fallback intent
          // is sent.
          if (!(playlist == null || audioCacheService == null)) {
            AudioItem cancelItem = playlist.getItem(index);
            if (cancelItem != null) {
              audioCacheService.cancelDownload(cancelItem.uri);
              return true;
            }
          }
          return true;
        case 14:
        case 15:
          playTrack(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Pause and stop act only when the service holds this playlist and the row is playable.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          return true;
        case 17:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
          return true;
        case 18:
          if (audioService == null || playlist == null) {
            return true;
          }
          boolean modified = false;
          // Resets the saved progress to 0. If the service is playing this playlist and the row is
          // playable, playback is stopped first. The rows are redrawn only when something was
          // reset.
          if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isPlayable(index)) {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
              modified = true;
            }
          } else {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            }
            modified = true;
          }
          if (!modified) {
            return true;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter == null) {
            return true;
          }
          adapter.notifyDataSetChanged();
          return true;
        case 19:
          AudioItem deleteItem;
          if (playlist != null) {
            deleteItem = playlist.getItem(index);
          } else {
            deleteItem = null;
          }
          if (deleteItem == null) {
            return true;
          }
          // Deletes the cached file through the bound service when available, or else by starting
          // the cache service with a DELETE intent.
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(deleteItem.uri);
            return true;
          }
          intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", deleteItem.uri);
          startService(intent);
          return true;
        default:
          break;
      }
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean gettingInfo = false;
    // Builds the controls, buttons and list, restores saved state, and reads the autoplay extras.
    // It then builds, loads or waits on the playlist, and finally sets the volume stream, ad,
    // display rotation and control colours.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131075_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID, the inflated layout keeps its own id.
      controlsStub.setInflatedId(View.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) {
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
    if (stationIndex == -1) {
      stationIndex = StationNames.getStationId(this);
    }
    if (savedInstanceState != null) {
      // These restores mirror the keys written in onSaveInstanceState, including the
      // "LastBad7Html" key, which must stay identical in both places.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingInfo = true;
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
      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean launchedByNotification = false;
    if (intent != null) {
      // Autoplay is read only on first creation, so recreating the activity does not start
      // playback again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      launchedByNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A launch from a notification suppresses first-track autoplay.
    autoPlayFirstTrack = savedInstanceState == null && !launchedByNotification;
    int expandedStringsId = R.array.Radio131075_track_types;
    int originalStringsId = R.array.Radio131075_track_files;
    int titlesId = R.array.Radio131075_track_titles;
    int descsId = R.array.Radio131075_track_descriptions;
    // When the manager is already loading or expanding, no second request is sent. Only the
    // expandable flags are recomputed on a fresh start, and the spinner is resumed if expansion is
    // running.
    if (!Radio131075_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this, expandedStringsId, originalStringsId);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // The maximum age is 86400000 ms, which is 24 hours. It is 0 while the track-info dialog
        // is showing or a fetch is pending.
        loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
      } else {
        // A playlist that cannot be expanded is built directly from the resource arrays, with no
        // round trip through the manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131075/" + "radio_playlist_515079_504518_131075";
        expander = expander.addTracks(this, originalStringsId, titlesId, descsId,
            expandedStringsId);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        updatePlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this, expandedStringsId, originalStringsId);
        needRefreshAction = playlistIsExpandable;
      }
      if (Radio131075_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // With AudioManager.STREAM_MUSIC, the volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    final WindowManager theWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display defaultDisplay = theWindowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog,
    // and closing or cancelling clears showingTrackInfo. Dialog 3 is the indeterminate progress
    // dialog shown during a fetch.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle("")
            .setView(this.trackInfoView)
            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch, clears the fetch state and
        // removes dialog 3, so the next showDialog(3) builds a new dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is always shown as an action when sharing is enabled and removed otherwise.
    if (shareEnabled) {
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
    // The refresh item is kept only when needRefreshAction is set. Once the item exists, a spinner
    // request that arrived earlier is replayed.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running fetch so its callback does not act on a destroyed activity. The service
    // reference is dropped as well.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The shuffle items leave handled false, so super.onOptionsItemSelected also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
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
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        handled = true;
        // The scroll position is saved before the list is rebuilt by the expansion.
        savePlaylistState();
        expandPlaylist();
        //Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        handled = true;
        String title = "";
        // The service's now-playing text comes first, with the uri appended for downloadable
        // items. Then comes the description of the local current item, and finally the station
        // name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, new Object[]{trackTitle});
          }
          AudioItem itemToShare = audioService.getCurrentItem();
          if (itemToShare != null && itemToShare.isDownloadable()) {
            if (title.length() > 0) {
              title = title + " ";
            }
            title = title + itemToShare.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          title = describeItem(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          title = getString(R.string.listening_to, new Object[]{StationNames.getStationName(this,
              stationIndex)});
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);
        break;
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
          break;
        }
        break;
    }
    if (handled) {
      return true;
    } else if (super.onOptionsItemSelected(item)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and playback state are saved whenever the screen leaves the foreground.
    savePlaylistState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section's heading, divider and text are shown only when its value is non-empty and
    // hidden otherwise. For the description, the saved scroll offset is restored and the method
    // returns there.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
        View artistVerticalView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.VISIBLE);
          }
          if (artistVerticalView != null) {
            artistVerticalView.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.GONE);
          }
          if (artistVerticalView != null) {
            artistVerticalView.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
        View albumVerticalView = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumTitleView != null) {
            albumTitleView.setVisibility(View.VISIBLE);
          }
          if (albumVerticalView != null) {
            albumVerticalView.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumTitleView != null) {
            albumTitleView.setVisibility(View.GONE);
          }
          if (albumVerticalView != null) {
            albumVerticalView.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
        View yearVerticalView = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearTitleView != null) {
            yearTitleView.setVisibility(View.VISIBLE);
          }
          if (yearVerticalView != null) {
            yearVerticalView.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearTitleView != null) {
            yearTitleView.setVisibility(View.GONE);
          }
          if (yearVerticalView != null) {
            yearVerticalView.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastVerticalView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastTitleView != null) {
            shoutcastTitleView.setVisibility(View.VISIBLE);
          }
          if (shoutcastVerticalView != null) {
            shoutcastVerticalView.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastTitleView != null) {
            shoutcastTitleView.setVisibility(View.GONE);
          }
          if (shoutcastVerticalView != null) {
            shoutcastVerticalView.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionVerticalView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionTitleView != null) {
            descriptionTitleView.setVisibility(View.VISIBLE);
          }
          if (descriptionVerticalView != null) {
            descriptionVerticalView.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
              // Scrolling is posted so it runs after the dialog lays out its content. Before
              // layout there is nothing to scroll to.
              sv.post(new Runnable() {
                @Override
                public final void run() {
                  sv.scrollTo(0, trackInfoScrollY);
                }
              });
              return;
            }
            return;
          }
          return;
        }
        if (descriptionTitleView != null) {
          descriptionTitleView.setVisibility(View.GONE);
        }
        if (descriptionVerticalView != null) {
          descriptionVerticalView.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
          return;
        }
      }
    } else if (id != 3) {
    } else {
      final AudioItem infoItem = trackInfoItem;
      if (infoItem != null) {
        // Live streams fetch stream metadata unless the URL matches lastBadHtml, in which case
        // empty info is shown at once. Assets are read through a file descriptor, and other items
        // are fetched from their URL.
        boolean fetchOnline = infoItem.type.isLiveStream();
        if (fetchOnline) {
          if (hasNewHtml(infoItem.uri)) {
            trackInfoItem = infoItem;
            Radio131075StreamCallback callback = new Radio131075StreamCallback(this, infoItem);
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
            trackInfoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[]{infoItem.uri});
            return;
          }
          showTrackInfo(infoItem, TrackInfo2.empty());
        } else {
          trackInfoItem = infoItem;
          Radio131075TrackInfoCallback callback = new Radio131075TrackInfoCallback(this, infoItem);
          if (infoItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String filePath = infoItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // An asset path is relative to the playlist folder. For example, folder "music" and
              // uri "a.mp3" open "music/a.mp3".
              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
              }
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
            } catch (IOException ioe) {
              // If the asset cannot be opened, the pending fetch is cleared and
              // Radio131075NoInfoRunnable runs on the handler.
              ioe.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio131075NoInfoRunnable(this, infoItem));
              }
            }
          } else {
            UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
            trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[]{infoItem.uri});
          }
        }
      } else if (handler != null) {
        // With no item to fetch, an error runnable is posted instead.
        handler.post(new Radio131075ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    // The request codes 1, 2 and 3 are the menu types and map to sound types 1, 2 and 4. A denied
    // or empty result sets nothing. The pending request is cleared in every case, and other codes
    // go to super.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingSoundPosition, 1);
          break;
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingSoundPosition, 2);
          break;
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingSoundPosition, 4);
          break;
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingSoundType = -1;
    pendingSoundPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, the manager's saved status is read again. EXPANDED starts a new expansion, SAVED
    // reloads the file with a 24-hour maximum age, and other statuses do nothing.
    if (playlistIsExpandable) {
      AdManager.refresh();
      PlaylistStatus loadStatus = Radio131075_PlaylistManager.readStatus(this);
      if (loadStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == PlaylistStatus.SAVED) {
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The dialog's scroll position is captured live so onCreate can restore it into
    // trackInfoScrollY.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binds with a START action. Each receiver is registered only when its field is null, and
    // onStop unregisters and nulls it, so repeated starts never register twice. refreshPlaybackUi
    // does nothing until the service is bound; onServiceConnected refreshes again.
    preferredPlayerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter ifilter = new IntentFilter(
          "com.fenvetor.maryland.broadcast.STATE_CHANGED");
      ifilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
      ifilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
      ifilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ifilter = new IntentFilter(
          "com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
      ifilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ifilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter ifilter = new IntentFilter(
          "com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_LOADED");
      ifilter.addAction("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      ifilter.addAction("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_SAVED");
      ifilter.addAction("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      ifilter.addAction("com.fenvetor.maryland.Radio131075.PlaylistManager.broadcast.ERROR");
      ifilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved only when it can be expanded and the manager is not already saving or
    // expanding.
    if (playlistIsExpandable && !Radio131075_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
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
    // Cached view references are dropped so they are looked up again, and the title is fetched
    // again, after the next start. Stopping the spinner also clears any spinner request that was
    // waiting for the menu.
    trackTitleText = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColorPrimary) {
    // A vibrant colour of -1 leaves the controls background unchanged. The text colour goes to
    // applyToolbarTheme, where -1 falls back to the theme colour.
    if (vibrantColor != -1) {
      controlsBackgroundColor = vibrantColor;
      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTheme(textColorPrimary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
}
