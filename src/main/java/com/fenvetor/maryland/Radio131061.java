/*
 * An Android screen that lists a station's audio tracks, plays them through a bound AudioService
 * and keeps the list, the controls and the track-info dialog in step with that service. onCreate
 * builds the controls and either builds the playlist straight from resource arrays or asks the
 * Radio131061_PlaylistManager service to load or expand it, with the result arriving later as a
 * local broadcast. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both, so every UI update from the service happens between those two calls. The `playlist`
 * field and the `audioService` reference are the shared state: the service connection, the
 * playlist receiver and refreshPlaylistAdapter all reconcile them, and whichever of them first
 * holds both a playlist and a service performs the pending auto-play. A context menu per row
 * offers track info, sharing and ringtone setting, which chains a write-settings check, a storage
 * permission request and SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

// Radio131061 playlist activity
public class Radio131061 extends AndromoActivity
    implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is where it is
   * consulted.
   */
  private static AndromoActivity.ActivityHelper sharedDefaults = new AndromoActivity.ActivityHelper();

  /**
   * Last text passed to setTrackTitle, even when no title view exists yet. It is saved with the
   * instance state, and the Stopped and now-playing handlers compare it with the no_track string
   * to decide whether to blank the title.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
   * keep a receiver from being registered twice, and onStop nulls them after unregistering.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop; its loops check isCancelled, so a cancel ends the scan early.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, read from the live view in onSaveInstanceState and
   * reapplied by onPrepareDialog after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo* strings are the text shown by dialog 2; showTrackInfo fills them and
   * onSaveInstanceState/onCreate carry them across recreation so the dialog can be rebuilt with
   * the same content.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is in progress: set before showDialog(3), read by onPrepareDialog, and
   * cleared when the result arrives or the lookup is cancelled. Parcelled into the saved state so
   * a recreated activity knows a lookup was running.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile, so a value written on another thread is seen here. A live stream whose uri
   * equals it skips the metadata fetch and shows the dialog with empty info instead.
   */
  volatile String lastBadHtml;

  /**
   * True when the track resources must be expanded by the playlist manager; it gates loading in
   * onCreate and onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate when the activity starts fresh and not from a notification; cleared once an
   * auto-play decision has been made, either in the service connection or in
   * refreshPlaylistAdapter.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner made before the refresh menu item existed;
   * onCreateOptionsMenu replays it. It is also saved with the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; set when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be visible; its close and cancel handlers clear
   * it, and onSaveInstanceState stores it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;

  private PlaybackController progressHandler;

  /**
   * -1 means not yet set; onCreate fills it from StationNames.getStationId, and the share paths
   * pass it back to getStationName.
   */
  int accentColor = -1;
  /**
   * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row position remembered across the
   * permission dialogs and the system settings screen; -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Playlist file name handed to the manager for every load, expand and save, so all three act on
   * the same stored playlist.
   */
  private static final String CONFIG_PLAYLIST_FILENAME = "Radio131061_playlist.json";
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  private static final String PACKAGE_CACHE_FILENAME = "Radio131061_cache.dat";

  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting tint until applyToolbarTheme replaces it with the toolbar theme's color.
   */
  private int iconColor = -536870913;
  private int textColor = -536870913;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * bindRequested stops onStart from issuing a second bindService while one is pending; onStop
   * resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * With these flags at their initial values, the row context menu offers only track info and
   * share.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareShownAsAction = true;
  private boolean timeVisible = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted here run on the UI
   * thread; the track-info results use it to touch views.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Row index from the AutoPlayTrack extra; -1 means no explicit auto-play.
   */
  private int autoPlayTrack = -1;
  private int toolbarColor;

  /**
   * Builds the share text for one item. Example: title "Song", no artist, album "A", year "1999"
   * gives "Song (A, 1999)"; with none of the three it is just "Song". A shareable item gets its
   * uri appended after a space, an untitled item contributes only its uri, and a null item
   * contributes nothing.
   */
  private String getListeningToText(AudioItem item) {
    int resId;
    String text = "";
    boolean hasArtist;
    boolean hasAlbum;
    boolean hasYear;
    if (item != null) {
      String trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        hasArtist = false;
        hasAlbum = false;
        hasYear = false;
        if (trackArtist != null && trackArtist.length() > 0) {
          hasArtist = true;
        }
        if (trackAlbum != null && trackAlbum.length() > 0) {
          hasAlbum = true;
        }
        if (trackYear != null && trackYear.length() > 0) {
          hasYear = true;
        }
        if (hasArtist || hasAlbum || hasYear) {
          text += trackTitle + " (";
          if (hasArtist) {
            text += trackArtist;
            if (hasAlbum) {
              text += ", " + trackAlbum;
            }
            if (hasYear) {
              text += ", " + trackYear;
            }
          }
          else if (hasAlbum) {
            text += trackAlbum;
            if (hasYear) {
              text += ", " + trackYear;
            }
          }
          else if (hasYear) {
            text += trackYear;
          }
          text += ")";
        }
        else {
          text += trackTitle;
        }

        if (item.isShareable()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        text += item.uri;
      }
    }
    resId = R.string.listening_to;

    // The result always passes through the listening_to format, so it is never empty even when the
    // collected text is.
    return getString(resId, text);
  }

  // get ringtone type name
  private String getRingtoneTypeName(int type) {
    // Only the three RingtoneManager types are named; the callers pass only those, and any other
    // value throws.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }
  private static String getAnalyticsEventName() {
    // Lower-cases the prefix, giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the track resources through the playlist manager. The expander
   * carries the path, modes and id, while the tracks come from the four resource ids in the
   * intent; the manager saves the result to the playlist file and answers with PLAYLIST_EXPANDED
   * or ERROR, both of which hide the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131061.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Radio131061_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio131061/radio_playlist_515079_504518_131061";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    // Shuffle comes from the stored preference; repeat always starts OFF. The id is the activity
    // class name, so every build from this screen carries the same id.
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // Published through the manager's static slot before the service starts, so the service finds
    // the expander when it handles the intent.
    Radio131061_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio131061_track_files);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio131061_track_titles);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio131061_track_descriptions);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio131061_track_types);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", CONFIG_PLAYLIST_FILENAME);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshProgress();
  }

  /**
   * Asks the manager to read the saved playlist file. maxAge is in milliseconds; callers pass
   * 86400000 (one day) or 0. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
   * triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131061.PlaylistManager.action.LOAD", null, this,
                               Radio131061_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", CONFIG_PLAYLIST_FILENAME);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  // == AndromoActivity methods =================================================
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131061_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The ad slot is reloaded each time the delayed ad load fires.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareShownAsAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
      menu.removeItem(R.id.share);

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The list position and playback state are written before the rebuild replaces the
        // playlist.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // The three repeat items need a playlist; without one they are passed to the superclass.
      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      // Prefers the service's now-playing text plus the current item's uri when shareable;
      // otherwise uses the playlist's current item. If both give nothing, the station name fills
      // the listening_to format.
      case R.id.share:
        {
          String text = "";
          if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isShareable()) {
              if (text.length() > 0)
                text = text + " ";
              text = text + currentItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = getListeningToText(playlist.getCurrentItem());
          }
          String shareText = text.length() == 0
                             ? getString(R.string.listening_to,
                                         StationNames.getStationName(this, accentColor))
                             : text;
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(shareIntent);
          handled = true;
        }
        break;

      // Both shuffle items change and persist the mode but report unhandled, so the superclass
      // also sees them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        // Stop is sent as a service intent aimed at the bound service's own class and stop action.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio131061_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the info lookup and clearing the pending item keeps a late result from driving
    // dialogs on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved unless the manager is already saving or expanding, so a second write
    // is not started over a running one.
    if (playlistExpandable && !Radio131061_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding before unregistering the receivers; the flags are reset so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping the cached views makes setTrackTitle and the Stopped handler look them up again;
    // since updatePlaybackUi sets the title only when trackTitleView is null, this also makes the
    // next start refresh the title.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does nothing.
  }

  @Override
  protected void onStart() {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Bind audioService and tell it what type of player we want to use
      Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    // Initialize the AudioServiceReceiver
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    // Initialize the SetRingtoneReceiver
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // Initialize the PlaylistManagerReceiver
    if (playlistManagerReceiver == null) {
      // These actions are the manager's answers to the load, expand and save intents sent from
      // this activity.
      IntentFilter filter = new IntentFilter(
        "com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updatePlaybackUi();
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
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131061_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      // With no inflated id, the inflated layout keeps the id from its own layout file.
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Each button is looked up only if not already known, and gets this activity as its click
    // listener.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1)
      accentColor = StationNames.getStationId(this);

    // This local is also true when a lookup was in progress, while the field keeps only the saved
    // flag; either being true makes the load below ignore the file's age.
    boolean showingTrackInfo = false;
    boolean restoredFromState = false;
    if (savedInstanceState != null) {
      restoredFromState = true;
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null)
        showingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restoring the status text here puts the last title back before the service reconnects.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null) {
      // Get integer value for AutoPlayTrack extra. -1 means no auto play.
      autoPlayTrack = restoredFromState ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play of the first track is pending only on a fresh start not opened from a
    // notification.
    autoPlayPending = !restoredFromState && !fromNotification;

    // When the manager is idle, an expandable playlist is requested from file and arrives later by
    // broadcast; otherwise it is built here from the four resource arrays and shown at once. When
    // the manager is busy, only the flags are set and its broadcast delivers the playlist.
    if (!Radio131061_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(
        this, R.array.Radio131061_track_types, R.array.Radio131061_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A max age of 0 when the info dialog is showing or pending, one day otherwise.
        loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131061/radio_playlist_515079_504518_131061";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                         R.array.Radio131061_track_files,
                         R.array.Radio131061_track_titles,
                         R.array.Radio131061_track_descriptions,
                         R.array.Radio131061_track_types);
        resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      if (!restoredFromState) {
        playlistExpandable = Playlist.isExpandable(
          this, R.array.Radio131061_track_types, R.array.Radio131061_track_files);
        // After recreation the saved flags are kept instead of being recomputed.
        needRefreshAction = playlistExpandable;
      }
      // Puts the spinner back up for an expansion still running.
      if (Radio131061_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 means take the colors from the toolbar theme.
    applyToolbarTheme(-1);
  }

  // The following service connection connects to the AudioService
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Takes the service from the binder and syncs the playlists. An empty service playlist
    // receives ours; the same list in the service replaces ours, so the current index and state
    // match the service. Auto-play then runs only when the service is stopped, or paused on
    // another list: paused on this list, canAutoPlay is false and nothing restarts.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;

      // Restore the state of the playback controls as the activity resumes.
      updatePlaybackUi();

      // If we were paused, start blinking
      if (audioService != null
        && isPlayingThisPlaylist()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null)
          blinkController.start();
      }

      // If our activity's state is not the same as the service's state, sync it
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(audioServicePlaylist)) {
          playlist = audioServicePlaylist;

          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (playlistAdapter != null)
            playlistAdapter.setPlaylist(audioServicePlaylist);
        }

        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit track index wins over the default first track; both flags are cleared
        // whether or not playback starts, so auto-play is tried once.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  // The following service connection connects to the AudioCacheService
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.switchCurrentFile(AUDIO_CACHE_FILENAME);
      audioCacheService.mergeCachedFile(PACKAGE_CACHE_FILENAME);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Also drops the playback controller.
      cacheServiceBound = false;
      progressHandler = null;
    }
  };

  @Override
  public void onItemClick(int trackNumber) {
    if (trackNumber < 0)
      return;
    playTrack(trackNumber);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each tick flips the elapsed-time view between visible and invisible, making it blink while
   * paused; the Preparing, Playing and Stopped handlers stop it and force the view visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    
    switch(view.getId())
    {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        break;

      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;

      case R.id.prev:
        if (isPlayingThisPlaylist())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;

      case R.id.next:
        if (isPlayingThisPlaylist())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;

      case R.id.indicator_shuffle:
        // Shuffle toggles against the mode reported by getPlaylistMode and shows a toast for the
        // new state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.indicator_repeat:
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
        }
        break;
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Candidate parent activities come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return sharedDefaults.isReachable(this, "material");
  }

  /**
   * One Toast is reused, so a new message replaces the previous one instead of queueing behind it;
   * null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * With -1, the tint is taken from the toolbar theme's text color, and if the theme attribute is
   * absent iconColor keeps its previous value. textColor is derived from the theme's accent with
   * iconColor as fallback. Play, pause and stop are tinted and the title and time are colored with
   * iconColor.
   */
  private void applyToolbarTheme(int color) {
    int styleResId;
    if (color == -1) {
      styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (styleResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
        iconColor = color;
      }
    }
    else
      iconColor = color;

    textColor = iconColor;
    styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (styleResId != 0)
      textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), iconColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(iconColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(iconColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int color) {
    // -1 means no primary color; then only the tint is reapplied and the control bar background is
    // left alone.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(color);
  }

  // Attach or refresh the playlist adapter and handle any pending auto-play.
  private void refreshPlaylistAdapter() {
    // The adapter is created on the first call and later only given the new playlist. The scroll
    // position saved by savePlaybackState under "listIndex" is restored, and pending auto-play is
    // handled here as well because the playlist may arrive after the service connected.
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist, R.layout.audio_list_row_radio131061));
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay here only starts if the service is stopped, or is paused on some other list. A
        // service paused on this same list stays paused.
        if (audioService.isStopped()
         || (audioService.isPaused() && !isSame))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
         || (audioService.isPaused() && !isSame))
          playTrack(0);
        autoPlayPending = false;
      }
    }
  }

  private SharedPreferences getPlayerPreferences() {
    // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Stored preference first, then the current playlist's mode, then the service's, then
   * SEQUENTIAL. The stored name is written by setShuffleMode with name(), which valueOf turns back
   * into the same constant.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getPlayerPreferences();
    String modeName = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (modeName != null)
      mode = Playlist.ShuffleMode.valueOf(modeName);
    if (mode == null) {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Applies the mode to the service and the local playlist, then persists its name with a
   * synchronous commit; the toast appears only for non-empty messages.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Sets the mode both on the local playlist and on the service's playlist object, which may or
   * may not be the same instance, then persists it.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null)
      playlist.shuffleMode = shuffleMode;
    Playlist audioPlaylist = null;
    if (audioService != null)
      audioPlaylist = audioService.getPlaylist();
    if (audioPlaylist != null)
      audioPlaylist.shuffleMode = shuffleMode;

    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * If the refresh item exists, a progress view replaces its icon; if not, the request is
   * remembered and onCreateOptionsMenu shows the spinner once the item is built.
   */
  private void showRefreshProgress() {
    boolean needToStart = true;

    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
      needToStart = false;
    }
    startProgressWhenReady = needToStart;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    startProgressWhenReady = false;
  }

  /**
   * Saves the first fully visible row (0 when none qualifies, e.g. an empty list), plus the
   * playlist's state name and current index, in this activity's own preferences.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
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

  private void setTimeText(String timeText) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null)
      timeCurrentView.setText(timeText);
  }

  /**
   * Fills the track-info fields from a lookup result and swaps the progress dialog for the info
   * dialog, posted through the handler so views are touched on the UI thread. Null or empty() info
   * leaves only the item title; otherwise the song title is appended after a blank line, e.g.
   * "Station" and "Song" give "Station", two line breaks, "Song". Artist, album and year are
   * emptied, so those rows are hidden.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          String description, shoutcast;
          if (streamInfo == null || streamInfo == TrackInfo2.empty()) {
            description = "";
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          else {
            String lineFeed = System.getProperty("line.separator");
            description = streamInfo.getSongTitle();
            if (description.length() > 0)
              trackInfoTitle = item.title + lineFeed + lineFeed + description;
            else
              trackInfoTitle = item.title;

            // The stream section starts with online or offline, then listener counts, peak,
            // maximum and bitrate, one per line.
            shoutcast = getString(streamInfo.status != 0
                                  ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline);
            shoutcast += lineFeed
                         + getString(R.string.metadata_current_listeners,
                                     Integer.valueOf(streamInfo.currentListeners),
                                     Integer.valueOf(streamInfo.uniqueListeners))
                         + lineFeed
                         + getString(R.string.metadata_peak_listeners,
                                     Integer.valueOf(streamInfo.peakListeners))
                         + lineFeed
                         + getString(R.string.metadata_max_listeners,
                                     Integer.valueOf(streamInfo.maxListeners))
                         + lineFeed
                         + getString(R.string.metadata_bitrate,
                                     Integer.valueOf(streamInfo.bitrate));
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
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
    gettingTrackInfoItem = null;
  }

  // Hands the loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.isEqualTo(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int serviceIndex = audioServicePlaylist.getCurrentIndex();
          if (serviceIndex == -1
            || !AudioItem.areSame(audioServicePlaylist.getItem(serviceIndex),
                                     audioService.getCurrentItem()))
          {
            AudioItem audioTrack = audioService.getCurrentItem();
            if (audioTrack != null) {
              serviceIndex = newPlaylist.indexOf(audioTrack);
              // Try a simple comparison if there was no 'same item' match
              if (serviceIndex == -1)
                serviceIndex = newPlaylist.indexOfUri(audioTrack.uri);
            }
            else
              serviceIndex = -1;
          }
          if (newPlaylist.isValidIndex(serviceIndex))
            newPlaylist.setCurrentIndex(serviceIndex);
        }
        // The service's playback state is copied so the rows show it.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Background pass reconciling cache records with files on disk and with what the service is
   * playing. activity must be assigned before execute, since doInBackground dereferences it from
   * the worker thread; the Boolean result says whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
  {
    Radio131061 activity;

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean hasChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Cache and auto-download settings are read once per run.
        boolean keepCachedFiles = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item stands in for the playing item.
          AudioItem playingItem = isActive
                                  ? activity.audioService.getCurrentItem()
                                  : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean sameAudioItem = item.isSameAs(playingItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A cached flag survives only if caching is on and the named file still exists.
                if (cacheItem.cached) {
                  if (!keepCachedFiles || activity.audioCacheService == null
                   || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                   || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                    activity.audioCacheService.setItemFlag(url, false);
                    hasChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!keepCachedFiles || activity.audioCacheService == null
                   || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                   || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  else
                    activity.audioCacheService.setItemFlag(url, true);
                  hasChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only with auto-download on, and only when
                // downloadable and not a live stream.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) {
                  if (!isActive || !sameAudioItem) {
                    activity.audioCacheService.setItemStatus(
                      url, CacheItem.CacheState.STOPPED);
                    hasChanged = true;
                  }
                }
              }
              // The current item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isActive && sameAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(
                      url, CacheItem.CacheState.STREAMING);
                  }
                  else
                    activity.audioCacheService.setItemStatus(
                      url, CacheItem.CacheState.PLAYING);
                  hasChanged = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(
                    url, CacheItem.CacheState.PAUSED);
                  hasChanged = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the file checks run; no playback states change.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (!keepCachedFiles || activity.audioCacheService == null
                   || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                   || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                    activity.audioCacheService.setItemFlag(url, false);
                    hasChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!keepCachedFiles || activity.audioCacheService == null
                   || cacheItem.fileName == null || cacheItem.fileName.length() == 0
                   || !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  else
                    activity.audioCacheService.setItemFlag(url, true);
                  hasChanged = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(hasChanged);
    }

    /**
     * Rows are redrawn only for a run that was not cancelled and changed something.
     */
    protected void onPostExecute(Boolean hasChanged) {
      if (!isCancelled() && hasChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    protected void onCancelled() {}
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every service broadcast is ignored unless the service holds this playlist. The STATE extra
     * must name an AudioService.PlaybackState constant. Preparing and Stopped reset position and
     * time to zero, Paused starts the blink, Stopped also blanks a non-default title, and any
     * state change redraws the rows.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;

      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null)
              blinkController.start();
            break;

          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkController != null && timeCurrentView != null) {
              blinkController.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text shows no_track; while stopped, a title other than no_track is blanked instead
        // of being replaced.
        String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0)
          text = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
           text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do when the ringtone has been set.
      }
      else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here.
      }
    }
  }

	/**
	 * Applies the manager's answers. A load or expansion installs the new playlist with repeat OFF
	 * and the stored shuffle mode, syncs it into the service, redraws the list and re-hands it to
	 * the service when it was active. A missing file triggers an expansion, and only an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
      if ("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Active is judged against the old playlist, before it is replaced below.
        boolean isActive = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist loadedPlaylist = Radio131061_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylist();

          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // If we were paused, start blinking
          if (audioService != null
           && isPlayingThisPlaylist()
           && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkController != null)
              blinkController.start();
          }
        }
      }
      else if ("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
               .equals(action)) {
        // The saved file could not be used, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
               .equals(action)) {
        boolean isActive = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        Playlist loadedPlaylist = Radio131061_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();

          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner goes away even when the expansion produced no playlist.
        hideRefreshProgress();
      }
      else if ("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.PLAYLIST_SAVED"
               .equals(action)) {
        // nothing to do here
      }
      else if ("com.fenvetor.maryland.Radio131061.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // STATUS must name a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Cache events are not handled here.
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          dialog = new AlertDialog.Builder(this)
            .setTitle("")
            .setView(trackInfoView)
            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        }
      break;

      case 3:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                removeDialog(3);
              }
            }
          });

          dialog = progressDialog;
        }
      break;

      default:
        dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 3: // Get track info
        if (gettingTrackInfoItem != null) {
          final AudioItem item = gettingTrackInfoItem;
          if (item.type.isLiveStream()) {
            if (isDifferentFromLastHtml(item.uri)) {
              gettingTrackInfoItem = item;
              StreamMetadataTask.Callback callback =
                new Radio131061StreamCallback(this, item);
              StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
            }
            else
              showTrackInfo(item, TrackInfo2.empty());
            break;
          }
          else {
            gettingTrackInfoItem = item;
            final TrackInfoCallback callback =
              new Radio131061TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;
              // Asset name
              try {
                // Asset paths are relative to the playlist folder when one is set: folder "f" and
                // uri "a.mp3" open "f/a.mp3".
                String path = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                assetInfoTask.execute(getAssets().openFd(path));
              }
              catch (IOException IOE)
              {
                // No file to read: forget the lookup and show the item's own title and description.
                IOE.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Radio131061NoInfoRunnable(this, item));
                }
              }
            }
            else
            {
              UrlInfoTask artworkLoadTask = new UrlInfoTask(callback);
              trackInfoTask = artworkLoadTask;
              // URI or filename
              artworkLoadTask.execute(item.uri);
            }

            break;
          }
        }
        if (handler != null) {
          handler.post(new Radio131061ErrorRunnable(this));
        }
        break;

      case 2: // Track info
        // The view must exist from onCreateDialog and the dialog must still be wanted.
        if (!showingTrackInfo || trackInfoView == null)
          break;
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty title falls back to the track_has_no_title string.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                           ? trackInfoTitle
                           : getString(R.string.track_has_no_title));
        }

        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out, restoring
              // the saved offset.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        break;
    }
  }

  /**
   * False for a null uri and for the uri recorded in lastBadHtml.
   */
  private boolean isDifferentFromLastHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Pause shows only when playing and the service holds this playlist; play shows otherwise, so
   * exactly one of them is visible once both are found.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }

  /**
   * Tests list identity, not playback: it is true while the service is paused or stopped on this
   * playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null
           && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The playlist is published through the manager's static slot before the save intent starts, so
   * the manager writes this instance to the playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131061.PlaylistManager.action.SAVE", null,
                               this, Radio131061_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", CONFIG_PLAYLIST_FILENAME);
    Radio131061_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneEnabled && hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;
      case 4:
        if (shareEnabled) {
          int resId = 0;
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String shareText = getListeningToText(audioItem);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to,
                                      StationNames.getStationName(this, accentColor));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
              resId = R.string.error_could_not_get_selected_item;
          }
          else
            resId = R.string.error_no_playlist;
          if (resId != 0)
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 11: // Download and Play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable()
            && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code, so the play intent and the load intent
            // do not replace earlier ones.
            int requestCode = NotificationIds.next();
            Playlist playlist = this.playlist;
            String title = audioItem.title;
            Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this,
                                            AudioService.class);
            startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            if (playlist != null)
              startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist.id);
            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                 Radio131061_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              startIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
            Intent loadIntent = Radio131061_PlaylistManager.createLoadIntent(this,
              CONFIG_PLAYLIST_FILENAME);
            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
            // The cache service gets a ready-made play intent, plus a load intent for the
            // playlist, so playback can begin after the download finishes.
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
            if (autoplayIntent != null) {
              if (audioCacheService != null)
                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
              else {
                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12: // Download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null
            && audioItem.isDownloadable()
            && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null)
              audioCacheService.downloadFile(audioItem.uri);
            else {
              Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13: // Cancel Download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      case 14: // Play
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // Pause
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())
          && playlist.isPlayable(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 17: // Stop
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())
          && playlist.isPlayable(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(),
                                     null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case 18: // Reset
        if (audioService != null && playlist != null) {
          boolean updateAdapter = false;
          // Resetting the track being played stops playback first; either way its stored progress
          // goes back to zero and the rows are redrawn.
          if (playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isPlayable(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
            updateAdapter = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setItemProgress(
              playlist.getUri(position), 0);
            updateAdapter = true;
          }
          if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19: // Delete
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null)
              audioCacheService.deleteCachedFile(audioItem.uri);
            else {
              Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      case 6: // Info dialog
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The item is stored before dialog 3 is shown, because onPrepareDialog reads it to
            // start the lookup.
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Moves the cursor, then reads the item through the adapter, which shows the same playlist. With
   * an item and a service it hands the playlist over and sends the play intent; trackTitleView is
   * cleared so the next updatePlaybackUi rewrites the title. If not bound, the same intent is used
   * to bind, and the connection callback updates the UI.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null, this, audioService.getClass());
      intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
        updatePlaybackUi();
    }
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
   * telephony, returns false.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before Android M writing system settings needs no runtime grant, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    boolean retValue = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      retValue = Settings.System.canWrite(this);
    }
    return retValue;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * With storage permission granted, the ringtone is set at once and the pending values cleared.
   * Otherwise the permission is requested, after a rationale dialog if the system asks for one,
   * with the ringtone type (1, 2 or 3) as request code so onRequestPermissionsResult can map the
   * answer back.
   */
  private void requestRingtonePermission(int ringtoneType, final int position) {
    permissionRequestCode = ringtoneType;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested
        // again once the user confirms.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio131061.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEUTRAL:
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }},
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }});
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    }
    else {
      switch (ringtoneType)
      {
        case 1:
          setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * resumes the flow, and declining or cancelling clears the pending values.
   */
  private void requestWriteSettingsPermission(int ringtoneType, final int position) {
    permissionRequestCode = ringtoneType;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.fenvetor.maryland"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackIndex != -1)
            requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
        }
        else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingTrackIndex,
                              RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForTrack(pendingTrackIndex,
                              RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
          grantResults);
        break;

    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
   * and telephony for the ringtone type. Each failure shows its own toast; otherwise
   * SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setRingtoneForTrack(int position, int ringtoneType)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem audioItem = playlist.isValidIndex(position)
        ? playlist.getItem(position)
        : null;
      if (audioItem == null)
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      else if (audioItem.type.isLiveStream())
        Toast.makeText(this,
                       getString(R.string.unable_to_set_live_stream,
                                 getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
      else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      else {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * statusText is kept even when no title view exists, so onSaveInstanceState and onCreate can
   * restore it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Updates position and time, then reposts itself every 1000 ms while the service plays, so the
   * chain ends on pause or stop. A position of -1 shows 0:00. Without a seek bar only the time
   * text is updated.
   */
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      if (audioService == null)
        return;

      if (seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
      else {
        int position = audioService.getPosition();

        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
          timeCurrentView.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Acts only when the service holds this playlist. The title is rewritten only while
   * trackTitleView is null, the time comes from the service position (0:00 for -1 or no track),
   * and the progress ticks start when playing.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();

        setTimeText(position != -1
                    ? TimeFormatter.format(position)
                    : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null)
          timeCurrentView.postDelayed(progressRunnable, 1000);
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
}
