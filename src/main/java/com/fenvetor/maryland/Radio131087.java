/*
 * Runs a radio station list screen. It shows a playlist in a RecyclerView, drives playback through
 * a bound AudioService, manages downloads through a bound AudioCacheService, and loads, expands
 * and saves the playlist through Radio131087_PlaylistManager using service intents and local
 * broadcasts. onCreate builds the playlist or asks the manager for it, and onStart binds the audio
 * service and registers three receivers. The connection callback and the receivers then reconcile
 * this screen's playlist with the service's and refresh the title, time, seek bar, play and pause
 * buttons and the list. onStop saves, unbinds and unregisters, and the context menu routes each
 * per-track action by its group id.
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

public class Radio131087 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean logEnabled = true;
  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
   * "StatusText" and compared with the no_track string to decide whether a stop clears the title.
   */
  private String statusText;
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  private AudioService audioService;
  /**
   * serviceBound is set only by the connection callback. bindRequested is set as soon as
   * bindService is called, so onStart does not bind twice while a bind is still pending. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * onStop cancels this task with interruption and drops the reference.
   */
  private CacheSyncTask trackInfoTask;
  /**
   * Hold the permission request code and playlist position while the write-settings screen or a
   * permission dialog is up, so the ringtone action can resume afterward. -1 in either field means
   * nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * These three codes serve as context-menu action keys, as runtime permission request codes, and
   * as the selector that checkStoragePermission and onRequestPermissionsResult map to a
   * RingtoneManager type.
   */
  private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
  private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
  private static final int ALARM_PERMISSIONS_REQUEST = 3;
  /**
   * startActivityForResult code for the system write-settings screen; onActivityResult matches it
   * before retrying the storage permission step.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int ITEM_INFO_DIALOG = 2;
  private static final int LOADING_DIALOG = 3;
  /**
   * With these three flags false as initialised, onCreateItemContextMenu adds no ringtone,
   * notification or alarm entries, and onContextItemSelected breaks out of those groups without
   * acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareOption = true;
  /**
   * Dialog content inflated in onCreateDialog for ITEM_INFO_DIALOG. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Contents of the track info dialog. onSaveInstanceState saves them and onCreate restores them,
   * so the dialog can be rebuilt after recreation.
   */
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info is being fetched. If it survives in saved state, onCreate treats the info as
   * showing and loads the playlist with a maximum age of 0.
   */
  AudioItem pendingItem;
  /**
   * The running info-fetch task. Cancelling the loading dialog, onDestroy and showTrackInfo clear
   * it.
   */
  TrackInfoTask activeTask;
  /**
   * URI compared in isNewHtml: a live stream whose uri equals it skips the metadata fetch.
   * Volatile, so a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track types call for manager-driven expansion. It decides whether onStop saves the
   * playlist and whether onRestart reloads it, and it is kept across recreation.
   */
  private boolean expandable;
  private PlayerType sourceType = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new mode message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * color tints the controls. applyToolbarColors replaces it with the toolbar theme's text color
   * or with a swatch color.
   */
  private int color = DEFAULT_COLOR;
  private int iconColor = DEFAULT_COLOR;
  /**
   * -1 means unset. onCreate fills it from StationNames.getStationId, and the share paths pass it
   * to StationNames.getStationName for their fallback text.
   */
  int accentColor = -1;
  private static final int DEFAULT_COLOR = 0xdfffffff;
  /**
   * Auto-play requests from the launch intent. Whichever of onServiceConnected and
   * refreshPlaylistView first has both a playlist and a service consumes them, so auto-play fires
   * at most once per fresh start.
   */
  private boolean autoPlayOnStart;
  private int autoPlayTrack = -1;
  private int rotation = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Context menu group ids. Each menu item's id is the playlist position, so onContextItemSelected
   * reads the action from getGroupId and the track from getItemId.
   */
  private static final int RINGTONE_CONTEXT_GROUP = 1;
  private static final int NOTIFICATION_SOUND_CONTEXT_GROUP = 2;
  private static final int ALARM_SOUND_CONTEXT_GROUP = 3;
  private static final int SHARE_CONTEXT_GROUP = 4;
  private static final int TRACK_INFO_CONTEXT_GROUP = 6;
  private static final int DOWNLOAD_AND_PLAY_CONTEXT_GROUP = 11;
  private static final int DOWNLOAD_CONTEXT_GROUP = 12;
  private static final int DELETE_CONTEXT_GROUP = 13;
  private static final int PLAY_FROM_CACHE_GROUP = 14;
  private static final int STREAM_CONTEXT_GROUP = 15;
  private static final int PAUSE_AUDIO_GROUP = 16;
  private static final int STOP_AUDIO_GROUP = 17;
  private static final int PAUSE_AND_CACHE_GROUP = 18;
  private static final int REMOVE_FROM_QUEUE_GROUP = 19;
  /**
   * refreshItem is the refresh action once the menu exists. progressPending remembers a spinner
   * request made before that, and onCreateOptionsMenu replays it. needRefresh decides whether the
   * refresh item is kept at all.
   */
  private MenuItem refreshItem;
  private boolean progressPending;
  private boolean needRefresh;
  boolean showingTrackInfo;
  /**
   * The playlist shown by the adapter. It may be replaced by the service's own instance or by the
   * one the manager loaded, so other code must not hold on to a stale reference.
   */
  private Playlist playlist;
  private PlaybackController loadTask;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so it posts to the main looper.
   * Info-task results use it to touch dialogs safely.
   */
  private final Handler handler = new Handler();

  /**
   * Binding to AudioService: on connect, refreshes the controls, then reconciles this screen's
   * playlist with whatever the service already holds before any auto-play.
   */
  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder is a ServiceBinder carrying a reference to the service. The null checks below
      // allow for audioService being null after this.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateControls();
      // A paused track of this playlist starts the time display blinking as soon as the screen
      // reconnects.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startBlinking();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePl = audioService.getPlaylist();
        // An empty service hands over this playlist with auto-play off, so binding alone never
        // starts sound.
        if (servicePl == null || servicePl.size() == 0) {
          // If we have not already loaded the service playlist, then do so with a
          // command to the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else {
          // If the service already holds the same playlist, this screen adopts the service's
          // instance so the list shows its current index and state. The adapter is pointed at it
          // too.
          if (playlist.isSamePlaylist(servicePl)) {
            playlist = servicePl;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Reattach the service playlist to the adapter, so that if it
            // is the same as the service playlist, then will update immediately.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePl);
            }
          }
        }
        // Auto-play is allowed when the service is stopped, or when it is paused on another
        // playlist. Example: paused on this same playlist gives false, so returning to the screen
        // does not restart the paused track.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit track index from the intent wins over plain start-up auto-play. Both flags
        // are cleared whether or not playback started, so a later reconnect does not replay.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          if (canAutoPlay) playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Makes the shared cache file current, then merges this screen's own cache file into it. The
      // order of these two calls follows the service's own calls.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.switchCurrentFile("audio_cache.dat");
      cacheService.mergeCachedFile("Radio131087_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The pending playback controller is dropped with the cache connection.
      loadTask = null;
    }
  };

  /**
   * Each tick shows the time view if blinkVisible, else hides it, then flips the flag, so the time
   * alternates visible and invisible. stopBlinking ends the cycle with the view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeView != null) {
        if (blinkVisible) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Copies the service position into the seek bar and time text, with -1 meaning no position and
   * showing "0:00". While the service reports playing, it reposts itself after 1000 ms, on the
   * seek bar if present or else on the time view.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int p = audioService.getPosition();
          if (p != -1) {
            seekBar.setProgress(p);
            setCurrentTimeText(TimeFormatter.format(p));
          } else {
            seekBar.setProgress(p);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int p = audioService.getPosition();
          if (p != -1) {
            setCurrentTimeText(TimeFormatter.format(p));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Handles the manager's replies to the LOAD, EXPAND and SAVE intents sent by loadPlaylist,
   * expandPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: true when the service has no playlist or holds
        // the one this screen showed until now. It can only be true when audioService was
        // non-null, which protects the later dereference.
        boolean doPlay = false;
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          doPlay = p == null || p.isSamePlaylist(playlist);
        }
        
        // Current modes are read first and then applied to the loaded playlist, so the user's
        // shuffle choice overrides whatever the saved file held. Repeat comes from getRepeatMode,
        // which returns OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        // The manager shares the result through a static slot, which expandPlaylist and
        // savePlaylist also write.
        Playlist loadedPlaylist = Radio131087_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing with the service first carries over the playing item's index and state before
          // the list redraws and the playlist is saved.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (doPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateControls();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand and save.
        expandPlaylist();
      } else if ("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean doPlay = false;
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          doPlay = p == null || p.isSamePlaylist(playlist);
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        Playlist loadedPlaylist = Radio131087_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (doPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when no playlist came back, so the refresh spinner always ends on an expansion
        // reply.
        stopRefreshAnimation();
      } else if ("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      } else if ("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status travels as an enum constant name, and valueOf throws if it names no
        // PlaylistStatus. Only ERROR_EXPANDING has an effect: it stops the spinner that
        // expandPlaylist started.
        String statusName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Mirrors AudioService broadcasts in the controls and the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      
      // Broadcasts are ignored unless the service holds this screen's playlist, so playback
      // started from another playlist leaves these controls alone.
      boolean isPlayingCurrent = isPlayingCurrentPlaylist();
      if (!isPlayingCurrent) {
        return;
      }
      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        // The extra must name a PlaybackState constant; a missing or unknown name makes valueOf
        // throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
        // A new track is loading: show its title and the pause button, stop any blinking and
        // rewind the progress display.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Playing:
          updateControls();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        // Paused shows the play button and blinks the time until playback resumes or stops.
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        case Stopped:
          // The seek bar is looked up again because onStop set the field to null.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlinking();
          // Clears the title on stop unless it already reads the no_track text.
          if (statusText != null && !statusText.equals(Radio131087.this.getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change, so per-track indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the seek bar to the broadcast position and shows it as time, defaulting to 0 when
        // the extra is missing. Without a seek bar, only the text updates.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        
        // Empty text becomes the no_track string. While stopped, non-empty text is replaced by ""
        // unless the title already shows no_track. Example: stopped, status "Song A", new text
        // "Song B", so the title becomes "".
        if (text == null || text.length() == 0) {
          text = Radio131087.this.getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(Radio131087.this.getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);

      } else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do.
      } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
        // Playback errors replace the track title with the service's message, when it sends one.
        String text = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131087_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * If the menu has not been created yet, the request is remembered in progressPending, and
   * onCreateOptionsMenu starts the spinner once refreshItem exists.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }
  
  /**
   * progressPending is cleared even without a menu item, so a stop also cancels a spinner that was
   * only pending.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressPending = false;
  }

  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlinking() {
    // Forces the time view visible after stopping, so blinking cannot leave it hidden halfway
    // through a cycle. Nothing happens while timeView is still null.
    if (blinkTimer != null && timeView != null) {
      blinkTimer.stop();
      timeView.setVisibility(View.VISIBLE);
    }
  }
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // broadcastManager must be set here, because onStart registers the three receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131087_activity_title);
    
    final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID, the inflated layout keeps its own id.
      // findViewById(R.id.music_controls) in onToolbarSwatchReady relies on that id.
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Only play, pause and stop are wired here, and each goes to onClick, which dispatches on view
    // id.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    // The adapter is attached later by refreshPlaylistView, once a playlist exists.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (accentColor == -1) {
      accentColor = StationNames.getStationId(Radio131087.this);
    }
    
    boolean showingInfo = false;
    // Restores the info dialog state, status text, spinner flags and expandability after
    // recreation. A restored pendingItem means a fetch was in progress, so the info counts as
    // showing.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingInfo = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // An auto-play index is honoured only on a fresh start; after recreation it is -1, so
      // rotation does not replay a track.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch auto-plays unless it came from the notification, which opens the screen onto
    // playback that is already running.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // When the manager is idle, decide from the track resources whether to expand or to build the
    // playlist directly.
    if (!Radio131087_PlaylistManager.isLoadingOrExpanding(this)) {
      expandable = Playlist.isExpandable(this,
        R.array.Radio131087_track_types,
        R.array.Radio131087_track_files);
      if (expandable) {
        needRefresh = true;
        // Maximum age of the saved playlist: 0 while track info is showing or pending, otherwise
        // 1000 × 60 × 60 × 24 = 86,400,000 ms.
        long maxAge = (showingTrackInfo || showingInfo) ? 0 : 1000 * 60 * 60 * 24; // one day in milliseconds
        loadPlaylist(maxAge);
      } else {
        // Builds the playlist directly from the four resource arrays, with automatic loading, the
        // stored shuffle mode, repeat OFF and the activity class name as id, the same values
        // expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131087/radio_playlist_515079_504518_131087";
        Playlist.PlaylistExpander loaded = expander.addTracks(this,
            R.array.Radio131087_track_files,
            R.array.Radio131087_track_titles,
            R.array.Radio131087_track_descriptions,
            R.array.Radio131087_track_types);
        loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is busy, so nothing new is requested. expandable is computed only on a fresh
      // start, because recreation already restored it, and the spinner resumes if an expansion is
      // running.
      if (savedInstanceState == null) {
        needRefresh = expandable = Playlist.isExpandable(this,
          R.array.Radio131087_track_types,
          R.array.Radio131087_track_files);
      }
      if (Radio131087_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(Radio131087.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    
    // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(Radio131087.this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // Re-read on each start, so a preference change made elsewhere takes effect when the screen
    // returns.
    sourceType = PodcastPreferences.getPlayerType(Radio131087.this);
    
    // Binds with BIND_AUTO_CREATE, which creates the service if needed. The START action and
    // player type extra travel in the bind intent.
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent i = new Intent("com.fenvetor.maryland.audio.action.START", null, Radio131087.this, AudioService.class);
      i.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, so every start registers exactly one of each.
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
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.maryland.Radio131087.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    
    // audioService survives onStop, so a restart refreshes the controls at once instead of waiting
    // for the new connection.
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // Saves an expandable playlist on the way out, unless the manager is already saving or
    // expanding.
    if (expandable && !Radio131087_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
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
    // Nulling these makes the next lookup find fresh views. updateControls rewrites the title only
    // when titleView is null, so this also refreshes the title on return.
    titleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, final String[] permissions,
      final int[] grantResults) {
    // The code picks the ringtone type, and only the first result is checked because a single
    // permission was requested. The pending fields are cleared after every result, including codes
    // handled by the superclass.
    switch (requestCode) {
      case RINGTONE_PERMISSIONS_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_PERMISSIONS_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_PERMISSIONS_REQUEST:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Back from the system write-settings screen: if the grant now holds, continue to the
      // storage permission step with the remembered code and position. Otherwise drop the pending
      // action.
      case WRITE_SETTINGS_REQUEST:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            checkStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          // User choose to not allow write permissions.
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void onToolbarSwatchReady(int titleColor, int swatchRgb) {
    // -1 means no title color. The controls bar is found by R.id.music_controls, which the
    // ViewStub inflation in onCreate keeps on the inflated layout.
    if (titleColor != -1) {
      toolbarColor = titleColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(swatchRgb);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Saves list position and playback state on every pause, so refreshPlaylistView can restore
    // the scroll after any return.
    savePlaybackState();
    retainingConfig = false;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info fetch, so its callback does not post to a destroyed activity.
    if (activeTask != null) {
      activeTask.cancel(true);
      activeTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the service this playlist and starts the play action at the current index,
          // or 0 when there is no playlist. Because it uses startService, playback continues after
          // the screen unbinds.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, Radio131087.this, audioService.getClass());
          intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, Radio131087.this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, Radio131087.this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // If the service holds this playlist, it moves to the previous track. Otherwise only the
        // local current index moves, and the rows redraw to show it.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, Radio131087.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, Radio131087.this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode as the current one.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the playlist's
        // mode, or from getRepeatMode when there is no playlist.
        switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Closing or cancelling the info dialog clears showingTrackInfo, so it is not reopened after
      // recreation.
      case ITEM_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case LOADING_DIALOG:
        // Cancelling the loading dialog stops the fetch and removes the dialog. The next
        // showDialog then creates it again, and onPrepareDialog starts a new fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (activeTask != null) {
              activeTask.cancel(true);
              activeTask = null;
              pendingItem = null;
              removeDialog(LOADING_DIALOG);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the toolbar with its own icon when enabled; otherwise it is removed from
    // the menu.
    if (showShareOption) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
      
    // The refresh item stays only for expandable playlists. Any spinner requested before the menu
    // existed starts now that refreshItem is known.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
 
  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String text;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled = false;
    
    switch (item.getItemId()) {
    // Refresh records the list position and playback state, then re-expands from resources.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      handled = true;
      getEventName();
      getActivityTitleForAnalytics();
      break;
    
    case R.id.share:
      // Share text is the localized "listening to" form of the service's now-playing title, plus
      // the item uri when it is shareable. Without a service track, it uses the local current
      // item, and without either it uses the station name.
      text = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, title);
        }
        
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (currentItem.isShareable()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem audioItem = playlist.getCurrentItem();
        text = getNowPlayingText(audioItem);
      }
      
      if (text.length() == 0) {
        text = StationNames.getStationName(this, accentColor);
        text = getString(R.string.listening_to, text);
      }
      
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("text/plain");
      share.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(share);
      handled = true;
      break;
      
    // The shuffle cases leave handled false, so after changing the mode they also reach the
    // superclass handler.
    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setPlaylistMode(shuffleMode, null);
      break;
      
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setPlaylistMode(shuffleMode, null);
      break;
      
    case R.id.repeat_mode_all:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
      
    case R.id.repeat_mode_single:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
      
    case R.id.repeat_mode_off:
      if (playlist != null) {
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
      break;
      
    case R.id.goto_current_track:
      Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
      toast.show();
      handled = true;
      break;
      
    case R.id.stop:
      if (audioService != null) {
        Intent i = new Intent(audioService.getStopAction(), null, Radio131087.this, audioService.getClass());
        startService(i);
      }
      handled = true;
      break;
    }
    
    if (!handled) {
      boolean parentHandled = super.onOptionsItemSelected(item);
      if (!parentHandled) {
        return false;
      }
    }
    
    return true;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    // The item id is a playlist position for this screen's menus; -1 marks an item that belongs to
    // the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    
    int groupId = item.getGroupId();
    switch (groupId) {
    case RINGTONE_CONTEXT_GROUP:
      // A ringtone-type action first needs the write-settings grant, then the storage permission;
      // each step resumes through pendingRequestCode and pendingTrackIndex.
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          checkStoragePermission(RINGTONE_PERMISSIONS_REQUEST, position);
        } else {
          requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, position);
        }
        return true;
      }
      break;
    case NOTIFICATION_SOUND_CONTEXT_GROUP:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          checkStoragePermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
        } else {
          requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, position);
        }
        return true;
      }
      break;
    case ALARM_SOUND_CONTEXT_GROUP:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          checkStoragePermission(ALARM_PERMISSIONS_REQUEST, position);
        } else {
          requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, position);
        }
        return true;
      }
      break;
    case SHARE_CONTEXT_GROUP:
      // Shares one item's now-playing text, or a toast explains a missing playlist or item.
      if (shareEnabled) {
        intent = null;
        int messageId;
        AudioItem audioItem;
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String text = getNowPlayingText(audioItem);
            if (text.length() == 0) {
              text = StationNames.getStationName(this, accentColor);
              text = getString(R.string.listening_to, text);
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            messageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(Radio131087.this, messageId, Toast.LENGTH_LONG).show();
          }
        } else {
          messageId = R.string.error_no_playlist;
          Toast.makeText(Radio131087.this, messageId, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
          return true;
        }
      }
      break;
    case TRACK_INFO_CONTEXT_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          // Showing LOADING_DIALOG triggers onPrepareDialog, which starts the fetch for
          // pendingItem.
          showDialog(LOADING_DIALOG);
        }
      }
      return true;
    case DOWNLOAD_AND_PLAY_CONTEXT_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Builds a PendingIntent that later starts playback of this position and can reload the
          // playlist, then hands it to the cache service as the download's autoplay intent. Live
          // streams and items that are not downloadable are skipped.
          int notificationId = NotificationIds.next();
          Playlist extraPlaylist = playlist;
          String title = audioItem.title;
          Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, Radio131087.this, AudioService.class);
          startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
          startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          if (extraPlaylist != null) {
            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", extraPlaylist.id);
          }
          startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131087_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
            startIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
          }
          Intent loadIntent = Radio131087_PlaylistManager.createLoadIntent(this,
              "Radio131087_playlist.json");
          // Each PendingIntent gets its own NotificationIds.next() request code. PendingIntents
          // with equal intents and equal codes would be merged, and their extras would overwrite
          // each other.
          startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
          PendingIntent pending = PendingIntent.getService(this, notificationId, startIntent, 0);
          if (pending != null) {
            // A bound cache service is called directly; otherwise the same request goes as a
            // DOWNLOAD command intent with AUTOPLAY set.
            if (cacheService != null) {
              cacheService.downloadItem(audioItem.uri, false, true, pending);
            } else {
              intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
              intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pending);
              startService(intent);
            }
          } else {
            Toast.makeText(Radio131087.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      return true;
    case DOWNLOAD_CONTEXT_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (cacheService != null) {
            cacheService.downloadFile(audioItem.uri);
          } else {
            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
            startService(intent);
          }
          return true;
        }
      }
      break;
    // Cancels the item's download, but only through a bound cache service.
    case DELETE_CONTEXT_GROUP:
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
          return true;
        }
      }
      break;
    case PLAY_FROM_CACHE_GROUP:
    case STREAM_CONTEXT_GROUP:
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case PAUSE_AUDIO_GROUP:
      if (audioService != null && playlist != null) {
        // If this playlist is playing, pause it.
        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (isPlayingItem) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getPauseAction(), null, Radio131087.this, audioService.getClass());
          startService(intent);
          return true;
        }
      }
      break;
    case STOP_AUDIO_GROUP:
      if (audioService != null && playlist != null) {
        // If this playlist is playing, stop it.
        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (isPlayingItem) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          intent = new Intent(audioService.getStopAction(), null, Radio131087.this, audioService.getClass());
          startService(intent);
          return true;
        }
      }
      break;
    case PAUSE_AND_CACHE_GROUP:
      boolean updated = false;
      // Resets the saved progress to 0. If the item is the one playing, playback stops first, so
      // the next play starts from the beginning. Rows redraw when anything changed.
      if (audioService != null && playlist != null) {
        // If this playlist is playing, stop its track so that it starts again from the beginning.
        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (isPlayingItem) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
          }
          updated = true;
        } else {
          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            updated = true;
          }
        }
        if (updated) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    case REMOVE_FROM_QUEUE_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          // Removes the item's cached file, directly or by a DELETE command intent.
          if (cacheService != null) {
            cacheService.deleteCachedFile(audioItem.uri);
          } else {
            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    
    // Every listed group ends with true here, even when its action was skipped. Only id -1 and
    // unknown groups reach the superclass.
    return true;
  }

  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    int messageId;
    AudioItem audioItem;
    if (playlist != null) {
      // Only valid positions get a menu. Each entry's item id is the position, which
      // onContextItemSelected reads back, and the ringtone entry also needs a phone.
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          menu.setHeaderTitle(audioItem.title);
          menu.add(TRACK_INFO_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
          messageId = R.string.audio_context_menu_title;
          menu.setHeaderTitle(messageId);
        }

        if (ringtoneEnabled && hasPhone()) {
          menu.add(RINGTONE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(ALARM_SOUND_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(SHARE_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Returning to an expandable playlist: EXPANDED re-expands, SAVED reloads with a one-day
    // maximum age (86,400,000 ms), and any other status leaves the list as it is.
    if (expandable) {
      AdManager.refresh();
      
      PlaylistStatus status = Radio131087_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 1000 * 60 * 60 * 24; // one day in milliseconds
        loadPlaylist(maxAge);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    
    // The scroll offset is saved only while the info dialog is showing. The other info fields are
    // always written, so onCreate can restore them.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", infoTitle);
    savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
    savedInstanceState.putString("TrackInfoArtist", infoArtist);
    savedInstanceState.putString("TrackInfoYear", infoYear);
    savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", infoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  private void savePlaybackState() {
    if (layoutManager != null) {
      // First row fully in view; -1 means none is, which falls back to row 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // Fall back to the top of the list when no item is completely visible.
      if (listIndex == -1) {
        listIndex = 0;
      }

      // Stored in this activity's private preferences with a synchronous commit.
      // refreshPlaylistView reads listIndex back to restore the scroll.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          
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
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == ITEM_INFO_DIALOG) {
      // Each of the five sections, artist, album, year, stream data and description, shows its
      // heading, line and text only when its value is non-empty; otherwise all three are GONE. The
      // title falls back to track_has_no_title.
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText((infoTitle != null && infoTitle.length() > 0)
              ? infoTitle
              : getString(R.string.track_has_no_title));
        }
        
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(infoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(infoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(infoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(infoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
        
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null) {
            text.setText(infoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll restore is posted, so it runs after the dialog lays out its text and
              // the offset can be reached.
              scrollView.post(new Runnable() { 
                public void run() { 
                  scrollView.scrollTo(0, infoScrollY);
                } 
              }); 
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (text != null) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == LOADING_DIALOG) {
      // Runs on each showDialog(LOADING_DIALOG) and starts the fetch that ends in showTrackInfo or
      // a no-info runnable.
      final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        boolean streamed = audioItem.type.isLiveStream();
        // Live streams query stream metadata unless the uri equals lastBadHtml. In that case the
        // dialog opens at once with TrackInfo2.empty().
        if (streamed) {
          // Stream metadata is fetched only when the URL differs from lastBadHtml; otherwise the info
          // is shown at once with no stream data.
          boolean isNewHtml = isNewHtml(audioItem.uri);
          if (isNewHtml) {
            pendingItem = audioItem;
            StreamMetadataTask.Callback callback = new Radio131087StreamCallback(this, audioItem);
            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
            activeTask = streamTask;
            streamTask.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, TrackInfo2.empty());
          }
        } else {
          pendingItem = audioItem;
          final TrackInfoCallback callback = new Radio131087TrackInfoCallback(this, audioItem);
          // Asset files are opened relative to the playlist folder. Example: folder "music" and
          // uri "a.mp3" give "music/a.mp3", while an empty folder leaves "a.mp3".
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            activeTask = assetInfoTask;
            try {
              String itemUrl = audioItem.uri;
              String path = playlist != null ? playlist.folder : null;
              if (path != null && !"".equals(path)) {
                itemUrl = path + "/" + itemUrl;
              }
              AssetFileDescriptor afd = getAssets().openFd(itemUrl);
              assetInfoTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              activeTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio131087NoInfoRunnable(this, audioItem));
              }
            }
          } else {
            UrlInfoTask artworkTask = new UrlInfoTask(callback);
            activeTask = artworkTask;
            artworkTask.execute(audioItem.uri);
          }
        }
      } else {
        // No pending item, for example after the fetch was cancelled, posts the error runnable.
        if (handler != null) {
          handler.post(new Radio131087ErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Can be called off the main thread. It clears the fetch state at once and posts the dialog work
   * to the main looper.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    activeTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(LOADING_DIALOG);
          String infoText;
          // Compared by identity with TrackInfo2.empty(). Real metadata puts the song title after
          // the item title, separated by two line separators, and lists status, listeners, peak,
          // maximum and bitrate.
          if (info != null && info != TrackInfo2.empty()) {
            String n = System.getProperty("line.separator");
            
            infoTitle = info.getSongTitle();
            if (infoTitle.length() > 0) {
              infoTitle = item.title + n + n + infoTitle;
            } else {
              infoTitle = item.title;
            }
            
            // A status of 0 selects the offline text; any other value selects online.
            infoText = Radio131087.this.getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
              + n
              + Radio131087.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + n
              + Radio131087.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
              + n
              + Radio131087.this.getString(R.string.metadata_max_listeners, info.maxListeners)
              + n
              + Radio131087.this.getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            infoTitle = item.title;
            infoText = "";
          }
          // Stream info fills only the stream section, so artist, album and year are blanked and
          // the description comes from the item. The scroll position restarts at the top.
          infoShoutcast = infoText;
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(ITEM_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  void clearTrackInfoTask() {
    activeTask = null;
  }

  void resetTrackInfoScroll() {
    infoScrollY = 0;
  }

  void clearPendingTrackInfoItem() {
    pendingItem = null;
  }
  
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    // ALLOW and DENY share one listener, which tells them apart by the which argument.
    builder.setPositiveButton(R.string.ALLOW, okListener);
    builder.setNegativeButton(R.string.DENY, okListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }
  
  private boolean isNewHtml(String html) {
    // False for a null uri or one equal to lastBadHtml; any other uri counts as new.
    if (html == null || html.equals(lastBadHtml)) {
      return false;
    } else {
      return true;
    }
  }

  private boolean canWriteSettings() {
    // From API 23, changing system settings needs a user grant that Settings.System.canWrite
    // reports. Earlier versions grant it at install.
    if (android.os.Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  private boolean hasPhone() {
    final TelephonyManager telephonyManager =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
    if (telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Remembers the action, then asks. ALLOW opens the system write-settings screen for this
   * package, and onActivityResult resumes from there. DENY or cancel drops the pending action.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent =
              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
            startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
          return;
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  private void checkStoragePermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    // Without the storage grant, a rationale dialog comes first if the platform suggests one; the
    // request then returns through onRequestPermissionsResult. With the grant, the ringtone type
    // is applied at once and the pending fields are cleared.
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio131087.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
                return;
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // We have the required permissions.
      switch (requestCode) {
      case RINGTONE_PERMISSIONS_REQUEST:
        setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_PERMISSIONS_REQUEST:
        setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_PERMISSIONS_REQUEST:
        setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setRingtoneFromItem(final int position, final int ringtoneType) {
    // Checks run in order: external storage mounted, playlist present, index valid, item not a
    // live stream, and a phone for the ringtone type. The first failure shows its toast and stops.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the ringtone type.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    // Alarm, ringtone and notification map to their display names; any other type throws
    // IllegalArgumentException.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    } else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private String getNowPlayingText(AudioItem audioItem) {
    String title = "";
    
    // Builds the title with the non-empty details in brackets, then the uri if shareable. Example:
    // title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An empty title
    // uses the uri alone, and a null item leaves "".
    if (audioItem != null) {
      title = audioItem.title;
      if (title != null && title.length() > 0) {
        boolean foundArtist = false;
        boolean foundAlbum = false;
        boolean foundYear = false;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        if (artist != null && artist.length() > 0) {
          foundArtist = true;
        }
        if (album != null && album.length() > 0) {
          foundAlbum = true;
        }
        if (year != null && year.length() > 0) {
          foundYear = true;
        }
        
        if (foundArtist || foundAlbum || foundYear) {
          title += " (";
          if (foundArtist) {
            title += artist;
            if (foundAlbum) {
              title += ", " + album;
            }
            if (foundYear) {
                title += ", " + year;
            }
          } else {
            if (foundAlbum) {
              title += album;
              if (foundYear) {
                  title += ", " + year;
              }
            } else {
              if (foundYear) {
                  title += year;
              }
            }
          }
          title += ")";
        }
        
        if (audioItem.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }
      } else {
        title = "";
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          title = audioItem.uri;
        }
      }
    }
    
    return getString(R.string.listening_to, title);
  }
  
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity",
        MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    // A stored mode wins. Otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
    // stored name that matches no constant makes valueOf throw.
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

  /**
   * True when the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }
    Playlist servicePl = audioService.getPlaylist();
    return (playlist.isSamePlaylist(servicePl));
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current item. Example: the
   * service plays an item at index 4, and in the new list it sits at 2, so the new current index
   * becomes 2.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePl = audioService.getPlaylist();
      if (servicePl != null) {
        Playlist.prepare();
        // Compares the service's playlist with the playlist field, which the receivers have
        // already set to newPlaylist. A service holding some other playlist returns early and
        // keeps it.
        if (!servicePl.isEqualTo((Object) playlist)) {
          if (!servicePl.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePl.getCurrentIndex();
          // The index is re-derived when it is unset or no longer points at the playing item: by
          // item first, then by uri. An invalid result leaves the index unchanged.
          if (index == -1 || !AudioItem.areSame(servicePl.getItem(index), audioService.getCurrentItem())) {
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Playback state is copied whenever the service had a playlist. An empty service simply
        // receives the new playlist.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void setCurrentTimeText(String text) {
    // Looked up lazily, because onStop clears the view fields.
    if (timeView == null) {
      timeView = (TextView)findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Returns OFF in all cases, so the receivers reset repeat to OFF on every loaded or expanded
    // playlist.
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE, and shows a
   * toast only for non-empty text.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio131087.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * Both the local and the service playlist instances are updated, since they may differ. The mode
   * is stored as PLAYLIST_MODE for getPlaylistMode.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePl;
    if (audioService != null) {
      servicePl = audioService.getPlaylist();
    } else {
      servicePl = null;
    }
    if (servicePl != null) {
      servicePl.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void updatePlayPauseButtons(boolean doPlay) {
    // Pause is shown only when playing is requested and the service holds this playlist; play is
    // shown otherwise, so exactly one of the two is visible.
    boolean playing = doPlay && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(final String title) {
    // statusText is recorded even when the view is missing, so saved state and the stop logic
    // still see it.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void applyToolbarColors(int actionBarRgb) {
    // -1 takes the toolbar theme's text color, keeping the previous color when the theme attribute
    // is missing; any other value is used as given. The play, pause and stop icons are tinted with
    // SRC_IN and the texts recolored.
    if (actionBarRgb == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      color = actionBarRgb;
    }
    iconColor = color;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), color);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(color);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(color);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    
    // The adapter is created once, with this activity as context and as click and context-menu
    // listener; later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_radio131087);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
    
    // Same auto-play rule as onServiceConnected: && binds tighter than ||, so the test reads
    // stopped, or paused on another playlist. Without both service and auto-play request, the
    // method returns before clearing autoPlayOnStart.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayOnStart = false;
    }
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The index moves first, so the service receives the playlist already pointing at the chosen
      // track. An item missing from the adapter then aborts the play.
      playlist.setCurrentIndex(position);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(position) : null;
    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio131087.this, audioService.getClass());
      serviceIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
      startService(serviceIntent);

      // Nulling titleView lets updateControls write the new track's title.
      titleView = null;
      
      // Without a binding yet, the play intent also binds, and the connection callback then
      // refreshes the controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  private void updateControls() {
    if (audioService == null) {
      return;
    }
    // Does nothing unless the service holds this playlist. It shows position or "0:00", starts the
    // one-second progress updates while playing, and sets the play or pause button.
    if (isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seconds = audioService.getPosition();
        setCurrentTimeText(seconds != -1 ? TimeFormatter.format(seconds) : "0:00");
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131087.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio131087_PlaylistManager.class);
    // Publishes a playlist with no tracks, built with the same path, modes and id as onCreate,
    // through the manager's static slot. The manager then expands the tracks from the resource
    // arrays named in the extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio131087/radio_playlist_515079_504518_131087";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio131087_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131087_track_files);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131087_track_titles);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131087_track_descriptions);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131087_track_types);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131087_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    // The spinner runs until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
    startRefreshAnimation();
  }
  
  private void loadPlaylist(long maxAgeMilliseconds) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age in
    // milliseconds is passed with the request.
    Intent intent = new Intent("com.fenvetor.maryland.Radio131087.PlaylistManager.action.LOAD", null,
        this, Radio131087_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131087_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }
  
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131087.PlaylistManager.action.SAVE", null,
        this, Radio131087_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131087_playlist.json");
    // The intent carries only the file name, so the playlist is published through the manager's
    // static slot before the SAVE command starts.
    Radio131087_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private static String getEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }
  
  /**
   * Reconciles the cache service's records with files on disk and with playback. It reads the
   * activity's playlist and services from the background thread, so activity must be set before
   * execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio131087 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updated = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // cacheService is checked above, so every later use of it in this loop is non-null.
        boolean cacheFiles = CacheSettings.isCacheEnabled();
        boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
        AudioItem currentItem = null;
        boolean isCurrentPlaylist = false;
        final int n;
        int i;
        if (activity.audioService != null) {
          isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (isCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // With another playlist playing, isCurrentPlaylist is false, so the state-mirroring
            // branch below never runs for these items.
            currentItem = AudioItem.empty();
          }
          n = activity.playlist.size();
          i = 0;
          while (i < n && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // Clear the download flag when the cached file is gone.
                if (cacheItem.cached) {
                  boolean fileExists = true;
                  if (!cacheFiles || activity.cacheService == null ||
                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    fileExists = false;
                  }
                  if (!fileExists) {
                    activity.cacheService.setItemFlag(uri, false);
                    updated = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = true;
                    if (!cacheFiles || activity.cacheService == null ||
                        cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                        !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                      fileExists = false;
                    }
                    if (fileExists) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    updated = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // cancelQueued holds the auto-download setting: QUEUED items that can be
                // downloaded and are not live streams start downloading. A PLAYING or STREAMING
                // record for anything but the current item becomes STOPPED.
                if (cancelQueued && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // The cache item claims that we're playing, but is this true?
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused, and unchanged otherwise.
              if (isCurrentPlaylist && isCurrentItem) {
                CacheItem.CacheState state = null;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                }
                if (state != null) {
                  activity.cacheService.setItemStatus(uri, state);
                  updated = true;
                }
              }
            }
            ++i;
          }
        } else {
          // Without an audio service, only the file checks run; playback states are left as they
          // are.
          n = activity.playlist.size();
          i = 0;
          while (i < n && !isCancelled()) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (cacheItem.cached) {
                  boolean fileExists = true;
                  if (!cacheFiles || activity.cacheService == null ||
                      cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                      !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    fileExists = false;
                  }
                  if (!fileExists) {
                    activity.cacheService.setItemFlag(uri, false);
                    updated = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = true;
                    if (!cacheFiles || activity.cacheService == null ||
                        cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
                        !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                      fileExists = false;
                    }
                    if (fileExists) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    updated = true;
                  }
                }
              }
            }
            ++i;
          }
        }
      } else if (activity.playlist != null) {
        final AudioCacheService cacheService = activity.cacheService;
      }
      
      return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean)result;
      // A cancelled task skips the redraw; otherwise the rows redraw only when some record
      // changed.
      if (!isCancelled()) {
        if (updated && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
