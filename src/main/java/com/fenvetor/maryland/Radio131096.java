/*
 * Runs a radio playlist screen on Android. It builds the track list from resource arrays, or gets
 * it from a playlist-manager service through local broadcasts, binds to an audio playback service
 * and a cache service, and mirrors playback in a control bar and a track list. onStart binds the
 * audio service and registers three local broadcast receivers, and onStop undoes all of it, so any
 * work that depends on the service or on broadcasts only runs between those two calls. Each new
 * playlist is reconciled with the one the service already holds before it is handed to the service
 * and the list adapter. Track details are fetched by background tasks that start when the progress
 * dialog is prepared, and are shown in a second dialog. Setting a track as a system sound passes
 * through a write-settings step and a storage-permission step, and the pending choice is kept in
 * two fields between those steps.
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

public class Radio131096 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean debugEnabled = true;
  /**
   * One helper shared by every instance of this screen; isParentReachable asks it whether the
   * parent screen can be reached, passing the key "material".
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  /**
   * -1 means no station id has been looked up yet; onCreate fills it from StationNames, and the
   * share actions use it to name the station when there is no track text.
   */
  int themeColor = -1;

  /**
   * With these starting values, onCreateItemContextMenu adds the share entry but not the ringtone,
   * notification or alarm entries, and onContextItemSelected applies the same flags again before
   * acting on those groups.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  /**
   * Flipped on every tick of progressBlinker, so the elapsed time alternates between shown and
   * hidden while playback is paused.
   */
  private boolean progressBlinkVisible = false;
  /**
   * The last text sent to the title view. It is kept even when the view is missing so
   * onSaveInstanceState can store it, and it is compared with the no_track string to decide
   * whether a stop should blank the title.
   */
  private String statusText;
  private Playlist playlist;
  private boolean retainedForConfigChange;
  /**
   * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only while
   * this is set.
   */
  private boolean refreshNeeded;
  /**
   * Records that a progress spinner was asked for before the options menu existed, so
   * onCreateOptionsMenu can show it once refreshMenuItem is found.
   */
  private boolean progressPending;
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from a notification; it asks for track 0 to start
   * once both the playlist and the service are ready, and is cleared after the first chance to act
   * on it.
   */
  private boolean autoPlayPending;
  /**
   * audioServiceBinding marks a bindService call that has been made; together with
   * audioServiceBound it stops onStart from binding a second time while the first bind is still
   * pending.
   */
  private boolean audioServiceBinding = false;
  private boolean audioServiceBound = false;
  private boolean cacheServiceBound;
  private MenuItem refreshMenuItem;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Cancelled and dropped in onStop so a cache scan does not keep running for a stopped screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * A permission type (1 ringtone, 2 notification, 3 alarm) and list position that wait for a
   * permission answer; -1 in both means nothing is pending, and the two are always set and cleared
   * together.
   */
  private int pendingPermissionType = -1;
  private int pendingItemPosition = -1;

  /**
   * Both accent values are overwritten by applyToolbarTheme; accentColor is the one applied to the
   * play, pause and stop icons and to the title and time text.
   */
  private int accentColor = -536870913;
  private int accentColorTint = -536870913;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * A single Toast is reused so a new message replaces the text already on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * The inflated content of track-info dialog 2; onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaybackController pendingInfoTask;
  /**
   * The item whose details are being fetched for dialog 3; it is stored in the saved state so the
   * fetch can resume after recreation.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask currentTask;
  /**
   * Read by isNewHtml and saved and restored with the instance state; a live stream whose URL
   * equals this value is not queried for metadata.
   */
  volatile String lastBadHtml;
  /**
   * The trackInfo* strings are the field values shown in dialog 2; fillTrackInfo sets them,
   * onPrepareDialog hides any section whose string is null or empty, and they are saved and
   * restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Made with no Looper argument, so it posts to the thread that builds the activity; the
   * track-info callbacks post through it so dialog work runs on the UI thread.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;
  /**
   * The track index passed in the launching intent's "AutoPlayTrack" extra, read only on a fresh
   * start; -1 means none, and it takes priority over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  private final ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the running service, which is taken out here; the UI is
      // refreshed before the playlists are reconciled so the title and buttons follow the
      // service's current state.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      audioServiceBound = true;

      refreshPlayerUi();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startProgressBlink();

      // Playlist reconciliation: if the service already holds a non-empty playlist with the same
      // identity, the service's copy is adopted here and given to the adapter, which keeps its
      // current index and state; if the service holds none or an empty one, this screen's playlist
      // is handed to it.
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            playlist = newPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // Auto-play must not interrupt what the service is doing with this playlist. For example,
        // a service paused on another playlist gives true, while a service paused on this playlist
        // gives false.
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // An explicit track from the intent wins over the generic auto-play of track 0. Both
        // markers are cleared so a later reconnect does not start playback again, and the return
        // skips the check for track 0.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioServiceBound = false;
    }
  };

  private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Points the cache service at the shared cache data file first and then merges this screen's
      // own cache file into it; the order matters because the merge targets the file that is
      // current at that point.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;

      audioCacheService.switchCurrentFile("audio_cache.dat");
      audioCacheService.mergeCachedFile("Radio131096_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      pendingInfoTask = null;
    }
  };

  // Toggles the visibility of the elapsed time while playback is paused.
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The flag is applied first and then inverted, so consecutive ticks alternate between
      // VISIBLE and INVISIBLE.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        progressBlinkVisible = !progressBlinkVisible;
      }
    }
  });

  // Updates the seek bar and elapsed time once a second while playing.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // The runnable reschedules itself through a view's postDelayed only while the service
      // reports playing, so the once-a-second loop ends by itself after a pause or a stop. The
      // seek bar is the preferred view to post through, and the time view is used when there is no
      // seek bar.
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          // A position of -1 means the service has none, and the time text falls back to 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(Radio131096.this.progressRunnable, 1000L);
          return;
        }

        // With no seek bar only the time text is updated, and the loop is rescheduled through the
        // time view.
        int pos = audioService.getPosition();
        if (pos != -1)
          setTimeText(TimeFormatter.format(pos));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
          timeCurrentView.postDelayed(Radio131096.this.progressRunnable, 1000L);
      }
    }
  };

  /**
   * Picks the shuffle mode in this order: the name stored under PLAYLIST_MODE, then the current
   * playlist's mode, then the service's mode, and SEQUENTIAL when none of them exists. A stored
   * name that matches no constant makes Enum.valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    String saved = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
    if (saved != null)
      mode = Playlist.ShuffleMode.valueOf(saved);
    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
  protected void onToolbarSwatchReady(int toolbarColor, int colorAccent) {
    // -1 means there is no toolbar swatch, and the control bar then keeps its background; the
    // accent is still applied, and applyToolbarTheme derives it from the theme when it is also -1.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarTheme(colorAccent);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio131096_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  private static String getAnalyticsEventName() {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * This file holds the shuffle and repeat modes and is named after a shared audio activity, while
   * the list scroll position goes to this activity's own getPreferences file.
   */
  private SharedPreferences getPlaylistPreferences() {
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
  }

  private void showRefreshItem() {
    // Before onCreateOptionsMenu has run there is no refreshMenuItem, so the request is remembered
    // in progressPending and replayed when the menu is built.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
      progressPending = false;
    }
    else
      progressPending = true;
  }

  private void hideRefreshItem() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    // Cleared even when there is no menu item, so a spinner request that has been cancelled does
    // not reappear when the menu is built later.
    progressPending = false;
  }

  private void showToast(String text) {
    // Null or empty text shows nothing, and the Toast is created lazily on the first message.
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; cancelling
    // the dialog goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pending pair is stored before anything else because the rationale dialog and
   * onRequestPermissionsResult both finish asynchronously and read it later. When the permission
   * is already granted, the sound is set at once and the pair is cleared.
   */
  private void requestStoragePermission(int permissionType, int position) {
    pendingPermissionType = permissionType;
    pendingItemPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // The rationale case asks through a dialog first; the other case requests the permission
      // directly. In both cases the permission type is the request code, so
      // onRequestPermissionsResult can map it back to a sound type.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Radio131096.this,
                      new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                }
                else {
                  pendingPermissionType = -1;
                  pendingItemPosition = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
      return;
    }

    // Types 1, 2 and 3 are the ringtone, notification and alarm groups of the context menu; any
    // other value does nothing.
    switch (permissionType) {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionType = -1;
    pendingItemPosition = -1;
  }

  /**
   * Sends the user to the system screen for this package's write-settings permission with request
   * code 50; onActivityResult checks the answer and then continues with the storage step using the
   * saved pair.
   */
  private void requestWriteSettingsPermission(int permissionType, int position) {
    pendingPermissionType = permissionType;
    pendingItemPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.fenvetor.maryland"));
              startActivityForResult(intent, 50);
            }
            else {
              pendingPermissionType = -1;
              pendingItemPosition = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingItemPosition = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // There is no runtime check before API 23, so writing settings is treated as allowed.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasPhone() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Only PHONE_TYPE_NONE counts as no phone, and a missing TelephonyManager counts as a phone.
    // For example, a Wi-Fi-only tablet reports NONE, so the ringtone entry is hidden and
    // setAsRingtone refuses the ringtone type.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int nameId;
    // Only the ringtone, notification and alarm constants are accepted; any other type throws
    // IllegalArgumentException.
    if (ringtoneType != RingtoneManager.TYPE_ALARM) {
      switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid index with a
   * non-null item, not a live stream, and a phone when the type is ringtone. Each failing check
   * shows its own toast. On success SetRingtoneService receives the item, the playlist folder and
   * the type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent svr = new Intent(this, SetRingtoneService.class);
              svr.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
              svr.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              svr.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(svr);
            }
          }

          return;
        }

        // Reached when the index is out of range or the playlist returns no item for it.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void setTrackTitle(String text) {
    // The text is kept even when the view is missing; onStop clears trackTitleView, so the view is
    // looked up again lazily.
    statusText = text;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(statusText);
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView)findViewById(R.id.time_current);

    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  private void startProgressBlink() {
    // Paired with stopProgressBlink; the AudioServiceReceiver starts blinking on Paused and stops
    // it on the other states.
    if (progressBlinker != null)
      progressBlinker.start();
  }

  private void stopProgressBlink() {
    // After stopping, the time text is made visible again so a stop that lands mid-blink does not
    // leave it hidden.
    if (progressBlinker != null && timeCurrentView != null) {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    // The seek bar is looked up lazily because onStop drops the reference.
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setTimeText("0:00");
  }

  private boolean isNewHtml(String url) {
    // True for any non-null URL other than lastBadHtml; onPrepareDialog queries live-stream
    // metadata only when this is true and otherwise shows empty info.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String filename) {
    // False when the cache service is not bound or the name is null or empty; otherwise it checks
    // the file at the path the cache service gives for that name.
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getItemPath(filename)).exists();
  }

  private void savePlaybackState() {
    if (trackLayoutManager != null) {
      // The first fully visible row is stored so refreshTrackList can scroll back to it;
      // NO_POSITION, for example when no row is fully visible, is stored as 0.
      int pos = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION)
        pos = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before onPause returns or
          // before a refresh rebuilds the list.
          editor.commit();
        }
      }
    }
  }

  /**
   * The mode is written into both this playlist and the service's playlist, which may be the same
   * object, and is then stored so getPlaylistMode finds it first from then on.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null)
      playlist.shuffleMode = mode;

    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;

    SharedPreferences prefs = getPlaylistPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // The menu paths pass null and stay silent; only the indicator button path shows a toast.
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Updates the service, the local playlist and the stored REPEAT_MODE name.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences prefs = getPlaylistPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void refreshTrackList() {
    if (trackList == null)
      return;

    // The adapter is created once, with this activity as its item-click and context-menu listener,
    // and is afterwards only given the new playlist so the list keeps its adapter.
    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131096);
      trackList.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    int listIndex = 0;

    // The row saved by savePlaybackState is restored here; the list is scrolled back to it
    // whenever the file can be opened, with 0 as the default.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (trackLayoutManager != null)
        trackLayoutManager.scrollToPosition(listIndex);
    }

    // Auto-play happens here only when the service is stopped, or is paused on a different
    // playlist. A service already busy with this playlist is not restarted.
    if (playlist != null && audioService != null) {
      // An explicit track is tried before the generic start at track 0. autoPlayPending is cleared
      // only when both the playlist and the service exist, so the service connection callback can
      // still act on it if the service binds later.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrack(0);
      }

      autoPlayPending = false;
    }
  }

  /**
   * Installs an empty playlist built with this screen's path, modes and id as the manager's
   * current playlist, then asks the manager to expand it from the track resource arrays and to
   * save it to the JSON file. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner is
   * shown until then.
   */
  private void expandPlaylist() {
    Intent pmr = new Intent("com.fenvetor.maryland.Radio131096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131096_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.path = "Radio131096/radio_playlist_515079_504518_131096";
    pe.loadMode = Playlist.LoadMode.AUTOMATIC;
    pe.shuffleMode = getPlaylistMode();
    pe.repeatMode = Playlist.RepeatMode.OFF;
    pe.id = getClass().getName();
    Radio131096_PlaylistManager.setCurrentPlaylist(pe.build());
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131096_track_files);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131096_track_titles);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131096_track_descriptions);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131096_track_types);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131096_playlist.json");
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(pmr);
    showRefreshItem();
  }

  /**
   * maxAgeMs is passed to the manager with the file name. onCreate passes 0 while track info is
   * shown or being restored and 86400000 (24 hours) otherwise; a PLAYLIST_NOT_LOADED reply makes
   * the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMs) {
    Intent pmr = new Intent("com.fenvetor.maryland.Radio131096.PlaylistManager.action.LOAD", null, this, Radio131096_PlaylistManager.class);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131096_playlist.json");
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    startService(pmr);
  }

  private void savePlaylist() {
    Intent pmr = new Intent("com.fenvetor.maryland.Radio131096.PlaylistManager.action.SAVE", null, this, Radio131096_PlaylistManager.class);
    pmr.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131096_playlist.json");
    // The intent carries only the file name, so the playlist itself is handed to the manager
    // through this static setter before the service is started.
    Radio131096_PlaylistManager.setCurrentPlaylist(playlist);
    startService(pmr);
  }

  private void applyToolbarTheme(int colorAccent) {
    // -1 asks for the accent to be derived from the toolbar theme's text colour. When no toolbar
    // theme is found, accentColor keeps its current value.
    if (colorAccent == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        colorAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = colorAccent;
      }
    }
    else {
      accentColor = colorAccent;
    }

    // The tint starts as the accent and is replaced by the theme's accent colour when a toolbar
    // theme exists.
    accentColorTint = accentColor;
    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColorTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }

    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(accentColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(accentColor);
    icon = (ImageView)findViewById(R.id.stop);
    if (icon != null)
      icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  }

  private void refreshPlayerUi() {
    // Does nothing unless the service is working on this playlist, so a screen whose list is not
    // the one playing never shows another playlist's state.
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is pulled from the service only when the view reference is null; playTrack and
        // onStop clear it for this reason, so the service's text replaces the old title.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getPosition();
        String text;
        if (pos != -1) {
          text = TimeFormatter.format(pos);
        }
        else {
          text = "0:00";
        }
        setTimeText(text);
        // Resume updating time.
        if (audioService.isPlaying()) {
          if (timeCurrentView != null)
            timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  /**
   * Builds share text from the title plus whichever of album, artist and year are present. For
   * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)", and a
   * shareable item then gets " " and its URI appended. Without a title the URI alone is used, and
   * with neither an empty string is put into the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlaying = "";

    if (item != null && item.title != null && item.title.length() > 0) {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;

      nowPlaying = item.title;

      if (hasAlbum || hasArtist || hasYear) {
        nowPlaying += " (";

        if (hasAlbum) {
          nowPlaying += album;

          if (hasArtist)
            nowPlaying += ", " + artist;

          if (hasYear)
            nowPlaying += ", " + year;
        }
        else if (hasArtist) {
          nowPlaying += artist;

          if (hasYear)
            nowPlaying += ", " + year;
        }
        else if (hasYear) {
          nowPlaying += year;
        }

        nowPlaying += ")";
      }

      if (item.isShareable()) {
        if (nowPlaying.length() > 0)
          nowPlaying += " ";

        nowPlaying += item.uri;
      }
    }
    else if (item != null && item.uri != null && item.uri.length() > 0) {
      nowPlaying = item.uri;
    }

    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Only the title, stream statistics and description are filled in; artist, album and year are
   * always cleared. Empty info is recognised by identity with TrackInfo2.empty(). item must not be
   * null.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // Empty info is compared by identity with the shared empty instance, so an info object that
    // merely has no data still takes the first branch.
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      // A song title from the stream is placed after the item title with a blank line between
      // them, for example "Station" + separator + separator + "Now Song".
      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      else
        trackInfoTitle = item.title;
      StringBuilder builder = new StringBuilder();
      // A non-zero status reads as online; the listener counts and the bitrate follow, one per
      // line.
      builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
      builder.append(separator);
      builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
      builder.append(separator);
      builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)));
      builder.append(separator);
      builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)));
      builder.append(separator);
      builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
      shoutcast = builder.toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    // Clears the task and the pending item before posting, so a cancel arriving meanwhile finds
    // nothing left to cancel.
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      // Posted to the main-thread handler because the task callbacks may call this off the UI
      // thread; progress dialog 3 is removed before info dialog 2 is shown.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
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
    pendingTrackItem = null;
  }

  /**
   * Both callers assign newPlaylist to the playlist field first, so the isEqualTo test asks
   * whether the service still holds a different object. If that object is a different playlist by
   * identity, the method returns and leaves the service untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        if (!currentPlaylist.isEqualTo((Object)playlist)) {
          if (!currentPlaylist.isSamePlaylist(newPlaylist))
            return;

          // The service playlist's current index is kept if it still points at the service's
          // current item; otherwise the item is looked up in the new playlist, first by item and
          // then by URI. For example, a service index of -1 with current item X found at position
          // 5 gives index 5.
          int index = currentPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist copies the service's playback state so the list and buttons show
        // whether it is playing or paused.
        newPlaylist.playbackState = audioService.getState();
      }

      // Reached also when the service holds no playlist, in which case the new playlist is
      // installed directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.indicator_shuffle:
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          break;
        case R.id.prev:
          // When the service is playing this playlist it handles previous and next; otherwise only
          // the local current index moves and the list is redrawn to show it.
          if (isPlayingThisPlaylist()) {
            Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(prev);
          }
          else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.play:
          if (audioService != null) {
            // The service is given this playlist before the play intent, and the intent starts at
            // the playlist's current index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null)
              trackIndex = playlist.getCurrentIndex();
            play.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            startService(play);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pause);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stop);
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(next);
          }
          else if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;
        case R.id.indicator_repeat:
          // Each press moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
          // and ALL_TRACKS back to OFF. A missing playlist is treated as OFF.
          switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used by requestWriteSettingsPermission. If settings are now writable
    // and a choice is pending, the flow continues with the storage step; otherwise the choice is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingItemPosition != -1)
          requestStoragePermission(pendingPermissionType, pendingItemPosition);
      }
      else {
        pendingPermissionType = -1;
        pendingItemPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the permission type set in requestStoragePermission. A denial or an
    // empty result array sets nothing, and the pending pair is cleared in every case, including
    // codes passed on to super.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingItemPosition = -1;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the scroll position and track so the list comes back in the same place on recreation.
    savePlaybackState();
    retainedForConfigChange = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // After the app was stopped, the manager's stored status decides what happens: EXPANDED
    // expands again, SAVED reloads the file with a 24-hour maximum age, and other statuses do
    // nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio131096_PlaylistManager.readStatus(this);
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
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is not saved while the manager is already saving or expanding.
    if (playlistExpandable && !Radio131096_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only after a completed bind; the two flags are reset so the next onStart binds
    // again.
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    // The receivers are unregistered here and created again in onStart, so no playback or playlist
    // broadcast reaches a stopped screen.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Remove activity references from receivers.
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Remove activity references from UI items.
    trackTitleView = null;
    seekBar = null;

    hideRefreshItem();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type from PodcastPreferences is re-read on each start.
    playerMode = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;

      // BIND_AUTO_CREATE creates the service if it is not running; its connection callback then
      // reconciles the playlist and performs any pending auto-play.
      Intent svi = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
      svi.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(svi, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, and onStop sets the
    // fields back to null, so each start registers each receiver once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
      filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Reflects the service's current state if it is already bound; otherwise the connection
    // callback refreshes the UI later.
    refreshPlayerUi();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored so onCreate knows a track-info fetch was running and can load the playlist with a
    // zero maximum age.
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the info dialog is showing;
    // otherwise the stored value from earlier stays in place.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is going away for a configuration change; onPause clears it again.
    retainedForConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio131096_activity_title);

    // Replaces the control-bar stub with the radio controls layout; NO_ID lets the inflated view
    // keep the id from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Only play, pause and stop are wired here; all three go to onClick.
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

    trackList = (RecyclerView)findViewById(R.id.recycler);
    // This is a setting for improved performance of the view.
    trackList.setHasFixedSize(true);
    // Use a linear layout manager.
    trackLayoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(trackLayoutManager);

    if (themeColor == -1) {
      themeColor = StationNames.getStationId(this);
    }

    boolean restoringTrackInfo;

    // Restores the state written by onSaveInstanceState. A pending track-info item counts as
    // restoring track info even when the dialog was not showing.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent action = getIntent();
    boolean fromNotification = false;
    if (action != null) {
      // The auto-play extras are honoured only on a fresh creation, so rotating the screen does
      // not start playback again.
      autoPlayTrack = savedInstanceState == null ? action.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = action.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is idle, an expandable playlist is loaded from its file, and its result
    // arrives at the receiver registered in onStart; otherwise the playlist is built directly from
    // the resource arrays and shown at once.
    if (!Radio131096_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131096_track_types, R.array.Radio131096_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        boolean loadShortTimeout = showingTrackInfo || restoringTrackInfo;
        loadPlaylist(loadShortTimeout ? 0L : 86400000L);
      }
      else {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio131096/radio_playlist_515079_504518_131096";
        // Builds the playlist from the four track arrays: files, titles, descriptions and types.
        pe = pe.addTracks(this, R.array.Radio131096_track_files, R.array.Radio131096_track_titles, R.array.Radio131096_track_descriptions, R.array.Radio131096_track_types);
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();

        playlist = pe.build();

        refreshTrackList();
      }
    }
    else {
      // The manager is already busy, so no new request is made. A fresh start only recomputes
      // whether the refresh item belongs in the menu, and a running expansion shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio131096_track_types, R.array.Radio131096_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Radio131096_PlaylistManager.isExpanding(this))
        showRefreshItem();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the content ad into its container; onDelayedAdLoad repeats the same call.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    // The display rotation is recorded once at creation.
    if (display != null)
      displayRotation = display.getRotation();

    // -1 makes applyToolbarTheme derive the accent from the toolbar theme until
    // onToolbarSwatchReady supplies a colour.
    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info fetch so its callback does not post dialog work for a destroyed
    // activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is the track-info dialog. Each of the artist, album, year, stream and description
    // sections shows its heading, divider and text only when its string is non-empty; otherwise
    // all three are GONE.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          boolean hasItem;

          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String field;
            // An empty or missing title falls back to the track_has_no_title string.
            field = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(field);
          }

          final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          hasItem = trackInfoArtist != null && trackInfoArtist.length() > 0;
          if (hasItem) {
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

          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          hasItem = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
          if (hasItem) {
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

          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          hasItem = trackInfoYear != null && trackInfoYear.length() > 0;
          if (hasItem) {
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

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          hasItem = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
          if (hasItem) {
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

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          hasItem = trackInfoDescription != null && trackInfoDescription.length() > 0;
          if (hasItem) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll restore is posted so it runs after the dialog lays out its content; run
              // at once it would find no scrollable height.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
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
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 is the progress dialog, and preparing it starts the fetch for pendingTrackItem,
      // so every showDialog(3) starts a new task kept in currentTask.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream is queried for metadata only when isNewHtml accepts its URL; otherwise
          // info is shown right away with empty data.
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            StreamMetadataTask task = new StreamMetadataTask(new Radio131096StreamCallback(this, item));
            currentTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }

        pendingTrackItem = item;
        TrackInfoCallback callback = new Radio131096TrackInfoCallback(this, item);

        // Local assets are read through an asset file descriptor, anything else by URL.
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          currentTask = task;
          try {
            String path = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException e) {
            // If the asset cannot be opened, no task runs; the pending state is cleared and a
            // runnable is posted that reports there is no info.
            e.printStackTrace();
            currentTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Radio131096NoInfoRunnable(this, item));
            }
            return;
          }
        }

        // Items that are not assets are read from their URI.
        UrlInfoTask task = new UrlInfoTask(callback);
        currentTask = task;
        task.execute(new String[] { item.uri });
        return;
      }

      // With no pending item the progress dialog is dismissed and a toast says so.
      if (handler != null) {
        handler.post(new Radio131096ErrorRunnable(this));
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle("")
          .setView(trackInfoView)
          .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Closing or cancelling clears showingTrackInfo so the dialog is not reopened on
              // recreation and its scroll offset is no longer saved.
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
        return dialog;
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // User pressed back button to dismiss the dialog.
            if (currentTask != null) {
              // The dialog is removed as well as the task cancelled, so the next request builds it
              // again and its prepare step starts a new fetch.
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share becomes an always-visible action with its own icon, or is removed when shareVisible is
    // false.
    if (shareVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // The refresh item is kept only for an expandable playlist, and a spinner requested earlier is
    // applied now that the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshItem();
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
    boolean handled = false;
    // Handled items return true at once. The shuffle items do their work but leave handled false,
    // so they are also passed on to super.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        handled = true;
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share: {
        String shareTitle = "";

        // Share text is chosen in this order: the service's now-playing text, unless it is the
        // no_track placeholder, with a shareable item's URI appended; else the text built for the
        // playlist's current item; else the station name from themeColor.
        if (audioService != null && audioService.hasTrack()) {
          String audioTitle = audioService.getNowPlayingText();

          if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
            shareTitle = getString(R.string.listening_to, audioTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (shareTitle.length() > 0)
              shareTitle += " ";
            shareTitle += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareTitle = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (shareTitle.length() == 0)
          shareTitle = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
        startActivity(intent);
        handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        handled = true;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item))
        return true;
    }
    else
      return true;

    return false;
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other position is played, and the analytics name and
    // title are read.
    if (position >= 0) {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry carries the action as its group id and the list position as its item id, which
    // onContextItemSelected decodes. The track-info entry is added only when the item exists.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasPhone())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list position and the group id selects the action; -1 goes straight to
    // super. A known group whose conditions fail still ends in the return true after the switch.
    int position = menuItem.getItemId();
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        case 1: // Set as ringtone.
          if (ringtoneAllowed) {
            // Without write-settings permission the flow goes through the system screen first;
            // both paths keep the type and position until the storage permission is settled.
            if (canWriteSettings()) {
              requestStoragePermission(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
            return true;
          }
          break;
        case 2: // Set as notification sound.
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
            return true;
          }
          break;
        case 3: // Set as alarm sound.
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
            return true;
          }
          break;
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            int errorId = -1;

            // Any failure shows a toast and no intent is sent; a successful intent returns true at
            // once.
            if (playlist != null) {
              // Build a Intent.ACTION_SEND intent.
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                String message = buildNowPlayingText(item);
                if (message.length() == 0)
                  message = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
              }
              else {
                errorId = R.string.error_could_not_get_selected_item;
              }
            }
            else {
              errorId = R.string.error_no_playlist;
            }

            if (errorId != -1)
              Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
        case 6: // Get track info.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              item.type.isLiveStream();
              // Showing dialog 3 calls onPrepareDialog, which starts the fetch for this item.
              pendingTrackItem = item;
              showDialog(3);
            }
          }
          break;
        case 11: // Cache track and play it when done.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              // The cache service fires the play intent after the download finishes. Each
              // PendingIntent gets its own request code from NotificationIds, because
              // PendingIntents that differ only in extras would otherwise be treated as the same
              // one.
              int pendingId = NotificationIds.next();

              // Build the inner "Play" service intent.
              Intent iPlay = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, Radio131096.this, AudioService.class);
              iPlay.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
              iPlay.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
              if (playlist != null)
                iPlay.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist.id);
              iPlay.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131096_PlaylistManager.getActionPrefix());
              String title = item.title;
              if (title != null && !title.isEmpty()) {
                iPlay.putExtra("com.fenvetor.maryland.extra.TITLE", title);
              }
              // A pending load intent travels with the play intent so the playlist can be read
              // back from its file when playback starts from the cache.
              Intent iLoad = Radio131096_PlaylistManager.createLoadIntent(this, "Radio131096_playlist.json");
              iPlay.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), iLoad, 0));
              PendingIntent pPlay = PendingIntent.getService(this, pendingId, iPlay, 0);
              if (pPlay != null) {
                // The bound cache service is called directly; without it the same download request
                // goes to the service as a DOWNLOAD intent.
                if (audioCacheService != null) {
                  audioCacheService.downloadItem(item.uri, false, true, pPlay);
                }
                else {
                  // Build the download intent
                  Intent iCache = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  iCache.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
                  iCache.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                  iCache.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pPlay);
                  startService(iCache);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
              }

              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          break;
        case 12: // Cache track.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              // Starts a download with no auto-play, through the bound service or through an
              // intent to the service.
              if (audioCacheService != null)
                audioCacheService.downloadFile(item.uri);
              else {
                Intent service = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
                service.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                startService(service);
              }
              return true;
            }
          }
          break;
        case 13: // Cancel caching of a track.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
              return true;
            }
          }
          break;
        case 14:
        case 15:
          // Make it the current index and start or continue playing it
          playTrack(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:
          // Groups 16 and 17 pause or stop only when the service is on this playlist and the
          // position is playable; otherwise they fall through to the shared return true.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pause);
            return true;
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stop);
            return true;
          }
          break;
        case 18: // Reset (to the start) playback of a particular track from the list
          if (audioService != null && playlist != null) {
            boolean refresh = false;

            // The saved progress is reset to 0 in both branches; playback is stopped first only
            // when this playlist is the service's and the track is playable. The list is redrawn
            // when something changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null)
                audioCacheService.setItemProgress(playlist.getUri(position), 0);
              refresh = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(position), 0);
              refresh = true;
            }

            if (refresh) {
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
        case 19: // Delete the cached file of a track.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // Deletes the cached file through the bound service, or through a DELETE intent when
              // it is not bound.
              if (audioCacheService != null)
                audioCacheService.deleteCachedFile(item.uri);
              else {
                Intent service = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                service.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
                startService(service);
              }
              return true;
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }

      return true;
    }

    return super.onContextItemSelected(menuItem);
  }

  private boolean isPlayingThisPlaylist() {
    // Decided by isSamePlaylist, not by object identity, so a reloaded copy of the same playlist
    // still counts.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    // The item comes from the adapter, so the track plays only if the adapter has an item at that
    // index and the service is bound.
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      play.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
      startService(play);

      // Ensure fresh title is set so previous track or broadcast data won't remain.
      trackTitleView = null;

      // If the service is not bound yet, the play intent is also used to bind it, and the
      // connection callback refreshes the UI; otherwise the UI is refreshed here.
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  private void updatePlayButtons(boolean isPlaying) {
    // Pause is visible and play hidden only while playing this playlist. For example, the service
    // playing another playlist shows play here.
    final boolean replaceButtons = isPlaying && isPlayingThisPlaylist();
    final int pauseVisibility;
    if (replaceButtons)
      pauseVisibility = View.VISIBLE;
    else
      pauseVisibility = View.GONE;

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(replaceButtons ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(pauseVisibility);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is working on this playlist, so another
      // playlist's events never change this screen.
      boolean isSamePlaylist = isPlayingThisPlaylist();

      if (!isSamePlaylist)
        return;

      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        // Enum.valueOf turns the state name in the extra into a constant; the list is redrawn for
        // every state so rows show the new state.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

        switch (playbackState) {
          // Preparing clears the time and seek bar and shows the title, with pause visible before
          // audio starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            stopProgressBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopProgressBlink();

            // Wipe title unless no track was found
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayButtons(true);
            stopProgressBlink();
            break;
          case Paused:
            updatePlayButtons(false);
            startProgressBlink();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A non-empty text that arrives after a stop is
        // blanked unless the title already shows no_track, so an old title does not come back
        // after a stop.
        if (nowPlaying == null || nowPlaying.length() == 0)
          nowPlaying = getString(R.string.no_track);
        else {
          boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
          if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        // A service error replaces the title; an error with no message is ignored.
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // The new ringtone has been set.
      }
      else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives and handles broadcast intents from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // isSamePlaylist is computed before the swap; a service with no playlist counts as the same
      // so the new one is installed in it.
      if ("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean isSamePlaylist = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          isSamePlaylist = true;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio131096_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          // Swap in the new playlist.
          playlist = newPlaylist;
          // Loaded playlists always start with repeat OFF and with the shuffle mode from
          // getPlaylistMode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();

          // The playlist that was just loaded is written back to its file.
          savePlaylist();

          // isSamePlaylist is true only when audioService is non-null, so the service is present
          // here.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlayerUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startProgressBlink();
        }
      }
      else if ("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same swap as PLAYLIST_LOADED without saving, since the expand request already asks the
        // manager to save.
        boolean isSamePlaylist = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
          isSamePlaylist = true;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio131096_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // Swap in the new playlist.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshTrackList();

          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Update UI.
        hideRefreshItem();
      }
      else if ("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.fenvetor.maryland.Radio131096.PlaylistManager.broadcast.ERROR".equals(action)) {
        String result = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (result != null) {
          // Only ERROR_EXPANDING needs the UI to change, by hiding the refresh spinner; loading
          // and saving errors are left alone.
          PlaylistStatus status = PlaylistStatus.valueOf(result);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            case ERROR_LOADING:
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
   * Reconciles the cache service's records with the playlist in the background. Downloaded items
   * are flagged or reset to NONE depending on whether the cache is enabled and the file exists;
   * flagged items lose the flag when the file is gone or the cache is disabled; queued items are
   * downloaded when auto-download is on; and the playing track's live state is recorded. activity
   * must be set before execute, since doInBackground reads its fields directly.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio131096 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean modified = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        AudioCacheService svr = activity.audioCacheService;
        CacheItem item;
        String url = null;
        boolean useCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // When the service is on another playlist, an empty item stands in as current so no
          // track counts as active.
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isCurrentPlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int playlistSize = activity.playlist.size();

          AudioItem track;

          for (int i = 0; i < playlistSize; i++) {
            // Checked on each item so the cancel in onStop ends the loop early.
            if (isCancelled())
              break;

            track = activity.playlist.getItem(i);
            if (track != null) {
              url = track.uri;
              boolean isActiveTrack = track.isSameAs(currentItem);

              if (svr.hasItem(url)) {
                item = svr.getItem(url);

                // Validate the cached file of each item, depending on whether it is pinned or not.
                if (!item.cached) {
                  if (item.state == CacheItem.CacheState.DOWNLOADED) {
                    if (useCache && activity.cachedFileExists(item.fileName))
                      svr.setItemFlag(url, true);
                    else
                      svr.setItemStatus(url, CacheItem.CacheState.NONE);
                    modified = true;
                  }
                }
                else {
                  if (!(useCache && activity.cachedFileExists(item.fileName))) {
                    svr.setItemFlag(url, false);
                    modified = true;
                  }
                }

                CacheItem.CacheState state = item.state;
                // Auto-download applies only to queued items that can be downloaded and are not
                // live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    svr.downloadFile(track.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // Only the active track of the current playlist can still be playing.
                  if (!isCurrentPlaylist || !isActiveTrack) {
                    svr.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    modified = true;
                  }
                }
              }

              // The active track's record is set from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and left alone when stopped.
              if (isCurrentPlaylist && isActiveTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    svr.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  else
                    svr.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  modified = true;
                }
                else if (activity.audioService.isPaused()) {
                  svr.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          // Without the audio service only the cache flags are checked; play states are left as
          // they are.
          int playlistSize = activity.playlist.size();

          AudioItem track;
          for (int i = 0; i < playlistSize; i++) {
            if (isCancelled())
              break;

            track = activity.playlist.getItem(i);
            if (track != null) {
              url = track.uri;

              if (svr.hasItem(url)) {
                item = svr.getItem(url);
                if (item.cached) {
                  if (useCache && activity.cachedFileExists(item.fileName))
                    continue;

                  svr.setItemFlag(url, false);
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (useCache && activity.cachedFileExists(item.fileName))
                    svr.setItemFlag(url, true);
                  else
                    svr.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                else
                  continue;
                modified = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService svr = activity.audioCacheService;
      }

      // True when any record changed; onPostExecute then redraws the list.
      return new Boolean(modified);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean modified = (Boolean)result;
      // A cancelled task does not touch the list, even if it changed records before stopping.
      if (!isCancelled()) {
        if (modified) {
          if (activity.trackList != null) {
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
