/*
 * Runs a radio playlist screen that lists stations or tracks and controls a bound AudioService.
 * The playlist either comes from Radio131084_PlaylistManager, which loads a saved JSON file or
 * expands resource arrays and answers with local broadcasts, or is built directly from those
 * arrays in onCreate. AudioServiceReceiver and PlaylistManagerReceiver turn broadcasts into title,
 * time, seek bar, button and list updates, and they react only while the service holds this
 * playlist. Track details are fetched when dialog 3 is prepared and are shown in dialog 2 from
 * trackInfo fields that callback objects fill. onStart binds the service and registers receivers,
 * and onStop undoes both and saves state.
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
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the playlist adapter call straight back into onClick, onItemClick and onCreateItemContextMenu.
 */
public class Radio131084 extends AndromoActivity
  implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener
{
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
    }
  }


  /**
   * Registered through LocalBroadcastManager in onStart and removed in onStop, so it only hears
   * the service while the screen is started. LocalBroadcastManager delivers on the main thread,
   * which is why the handlers touch views and fields directly without posting.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      String str1 = paramAnonymousIntent.getAction();
      // Every broadcast is dropped unless the service is playing this screen's playlist. Otherwise
      // playback started from another screen would drive these controls and titles.
      if (!isCurrentPlaylistActive())
        return;
      // STATE_CHANGED adjusts the buttons, time text and blink for the named state. It then always
      // redraws the list, even for states the switch ignores.
      if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(str1))
      {
        String str3 = paramAnonymousIntent.getStringExtra("com.fenvetor.maryland.extra.STATE");
        paramAnonymousIntent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
        // Enum valueOf requires the STATE extra to be an exact PlaybackState constant name. A null
        // or unknown name throws from inside the receiver.
        switch (AudioService.PlaybackState.valueOf(str3))
        {
          // Preparing shows the pause button at once and puts the seek bar and time back to the
          // start, so the previous track's position is not shown while the new one loads.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the seek bar and time through resetProgress, which also looks the seek
          // bar up again after onStop dropped it. It then blanks the title unless the title
          // already reads no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
            break;
          // Playing goes through updatePlaybackUi, which refreshes the time and posts
          // progressUpdater so the seek bar moves once a second.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused leaves the position as it is and blinks the elapsed time through blinkTask
          // until another state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // After any STATE_CHANGED broadcast every row is rebound, whichever state it named.
        RecyclerView.Adapter localAdapter1 = recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
        return;
      }
      if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(str1))
      {
        // The SEEK_POSITION extra defaults to 0 when missing. It feeds both the seek bar and
        // TimeFormatter.format, and when the bar is absent only the time text changes.
        if (seekBar != null)
        {
          int j = paramAnonymousIntent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
          seekBar.setProgress(j);
          setCurrentTimeText(TimeFormatter.format(j));
          return;
        }
        int i = paramAnonymousIntent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(i));
        return;
      }
      // Example: while stopped with the title showing a station name, new text "X" is replaced by
      // "", so the title goes blank. While playing, "X" is shown as is.
      if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str2 = paramAnonymousIntent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
        if ((str2 != null) && (str2.length() != 0))
        {
          // Once playback has stopped, late now-playing text is blanked rather than shown, unless
          // the title already reads no_track. Null or empty text becomes no_track.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            str2 = "";
        }
        else
        {
          str2 = getString(R.string.no_track);
        }
        setTrackTitle(str2);
        return;
      }
      // TRACK_CHANGED and any unlisted action fall through with no effect. Only ERROR with a
      // non-null message changes the title.
      if ((!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(str1)) && ("com.fenvetor.maryland.broadcast.ERROR".equals(str1)))
      {
        // A null ERROR_MESSAGE leaves the title untouched. Any other text, even empty, replaces
        // it.
        String str4 = paramAnonymousIntent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
        if (str4 != null)
          setTrackTitle(str4);
      }
    }
  }


  /**
   * Registered and unregistered with the other receivers in onStart and onStop, for the
   * RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(str))
      {
        "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(str);
      }
    }
  }

  /**
   * Walks the playlist on a worker thread and reconciles each row's cache entry with the files on
   * disk and, when the audio service is bound, with the service's current item and play state. It
   * only writes AudioCacheService entries. The views are redrawn in onPostExecute on the main
   * thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute(). doInBackground dereferences it without a check and reads
     * the activity's fields from the worker thread.
     */
    Radio131084 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // When either the playlist or the cache service is missing, nothing is written and changed
      // stays false.
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // The two settings are read once per run, so toggling them mid-run only takes effect on
        // the next run.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // Only when the service is on this playlist is its current item used. Otherwise the
          // empty item is compared, so no row counts as current.
          boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled before each row, so a cancel(true) from onStop stops it
          // between rows.
          for (int j = 0; j < count && !isCancelled(); j++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(j);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(uri);
                // A row marked cached whose file is gone, or whose caching is switched off, loses
                // its cached flag.
                if (localCacheItem.cached)
                {
                  if (!(cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry that is not yet flagged cached is flagged when caching is
                  // on and its file exists. Otherwise it goes back to NONE. Either branch marks
                  // the run as changed. For example, a file deleted from disk turns DOWNLOADED
                  // into NONE.
                  if (cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // Queued rows are downloaded here only with auto-download on, and never for live
                // streams or rows that are not cacheable.
                if (autoDownload && localCacheState == CacheItem.CacheState.QUEUED)
                {
                  // Live streams and rows that are not downloadable stay QUEUED, and they do not
                  // mark the run as changed.
                  if (localAudioItem.isDownloadable() && !localAudioItem.type.isLiveStream())
                    activity.audioCacheService.downloadFile(localAudioItem.uri);
                }
                else if ((localCacheState == CacheItem.CacheState.PLAYING || localCacheState == CacheItem.CacheState.STREAMING) && (!active || !isCurrent))
                {
                  // A PLAYING or STREAMING label on a row that is not the service's current item
                  // on this playlist becomes STOPPED, so only one row keeps a playing label.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row's state is rederived from the service on every pass. Playing maps
              // to STREAMING or PLAYING, paused maps to PAUSED. When neither holds, continue
              // leaves the row and the changed flag untouched.
              if (active && isCurrent)
              {
                // Both branches choose the target state and share the single setItemStatus call
                // below, which also sets changed.
                AudioCacheService service;
                CacheItem.CacheState newState;
                // isPlaying is checked before isStreaming, so a stream that is playing becomes
                // STREAMING and anything else that is playing becomes PLAYING.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                    continue;
                  service = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the cached-flag and file reconciliation runs.
          // Downloads and playback labels are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int j = 0; j < count && !isCancelled(); j++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(j);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  // Rows that already agree with the disk skip the write, so changed stays false
                  // when nothing moved.
                  if (cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName))
                    continue;
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  // Uncached entries are touched only when they report DOWNLOADED. Every other
                  // state is skipped.
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      // The result tells onPostExecute whether the list needs redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // A cancelled task, for example one cancelled by onStop, never touches the views.
      if ((!isCancelled()) && (localBoolean) && (activity.recyclerView != null))
      {
        // notifyDataSetChanged rebinds every row so the new cache flags and states appear.
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }


  /**
   * Handles the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts. LOADED and
   * EXPANDED take the new list from the manager's static getCurrentPlaylist() rather than from the
   * intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if ("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // This is computed before the playlist field is replaced, because it compares against the
        // old playlist. The service adopts the loaded list only if it had none or was already on
        // this playlist, so another screen's playlist is never swapped out.
        boolean bool2 = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
          bool2 = true;
        // Each load forces repeat OFF. Shuffle comes from getPlaylistMode.
        Playlist.RepeatMode localRepeatMode1 = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode1 = getPlaylistMode();
        // A null list from the manager leaves the screen's playlist and the service untouched.
        Playlist localPlaylist2 = Radio131084_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist2 != null)
        {
          // Repeat and shuffle are applied after the swap, so they override whatever modes the
          // loaded file carried.
          playlist = localPlaylist2;
          playlist.repeatMode = localRepeatMode1;
          playlist.shuffleMode = localShuffleMode1;
          // This runs after the field already holds the loaded list, so syncServicePlaylist
          // compares the service's playlist against the new instance.
          syncServicePlaylist(playlist);
          // refreshTrackList swaps the new list into the adapter, scrolls to the saved row and may
          // consume a pending autoplay request.
          refreshTrackList();
          // Only the LOADED path saves. The expand request already asks the manager to save after
          // expanding.
          savePlaylist();
          if (bool2)
          {
            audioService.setPlaylist(playlist);
            // playerType 3 is the same value this class writes every time it hands the service
            // this playlist.
            audioService.playerType = 3;
          }
          // The controls refresh for the new list, and the blink resumes when the service is
          // paused on it.
          updatePlaybackUi();
          if ((audioService != null) && (isCurrentPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            startBlinking();
        }
        return;
      }
      if ("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // When there is no saved playlist to load, it is rebuilt from the resource arrays, which
        // also starts the refresh spinner.
        expandPlaylist();
        return;
      }
      if ("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        // Adoption is judged against the old playlist before the field is replaced, as on the
        // LOADED path.
        boolean bool1 = false;
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))))
          bool1 = true;
        Playlist.RepeatMode localRepeatMode2 = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode localShuffleMode2 = getPlaylistMode();
        Playlist localPlaylist1 = Radio131084_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist1 != null)
        {
          playlist = localPlaylist1;
          playlist.repeatMode = localRepeatMode2;
          playlist.shuffleMode = localShuffleMode2;
          syncServicePlaylist(playlist);
          refreshTrackList();
          // Unlike LOADED, this path neither saves nor refreshes the controls or the blink.
          if (bool1)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshSpinner();
        return;
      }
      // PLAYLIST_SAVED needs no UI work. Only ERROR is inspected.
      if ((!"com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        // STATUS uses the general PlaylistManager extra prefix, not the screen-specific broadcast
        // prefix.
        String str2 = paramIntent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
          // ERROR_EXPANDING has a visible effect, which is stopping the spinner.
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          // Saving and loading errors leave the screen as it is.
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            return;
          default:
            return;
          }
        }
      }
    }
  }

  private static boolean flagEnabled = true;
  /**
   * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
   */
  private static AndromoActivity.ActivityHelper analyticsHelper = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * The last text put in the title view. It is saved as StatusText and compared with no_track by
   * the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED handlers.
   */
  private String statusText;
  /**
   * True from onServiceConnected until onStop or a disconnect. It is checked before binding and
   * before unbinding.
   */
  private boolean serviceBound;
  /**
   * One shared Toast, created on first use by showToast.
   */
  private Toast toast;
  private int cachedColor;
  private int toolbarTextColor;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set before each bindService call and cleared in onStop. Together with serviceBound it keeps
   * onStart from starting a second bind while one is pending.
   */
  private boolean serviceStarting;
  /**
   * ringtoneAllowed, notificationAllowed, alarmAllowed and shareAllowed gate both the context menu
   * entries and their handlers in onContextItemSelected.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * Decides whether the share action is pinned to the toolbar or removed from the options menu.
   */
  private boolean shareOptionEnabled;
  /**
   * The phase of the paused-time blink. When true the next tick shows the time view, and when
   * false it hides it.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, which runs on the main thread, so runnables posted to it, such as
   * the one in showTrackInfo, run there.
   */
  private final Handler handler;
  private int rotation;
  /**
   * The index from the launch intent's AutoPlayTrack extra, or -1 for none. onServiceConnected or
   * refreshTrackList consumes it once both the service and the playlist exist.
   */
  private int autoPlayTrack;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  private BlinkTimer blinkTask;
  private AudioService audioService;
  /**
   * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * The vertical scroll offset for dialog 2's ScrollView. It is zeroed for each new track and kept
   * across recreation under TrackInfoScrollY.
   */
  int trackInfoScrollY;
  /**
   * These six strings are everything dialog 2 displays. The callbacks and setTrackInfo write them,
   * onPrepareDialog reads them and the saved instance state keeps them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose details dialog 3 is fetching. It is saved as GettingTrackInfo so it survives
   * recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup, kept so that cancelling dialog 3 or onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri before fetching, and a match skips the fetch. It is saved
   * and restored under LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays allow expansion. In that case the playlist comes from the
   * manager, onStop saves it and onRestart may reload it.
   */
  private boolean playlistExpandable;
  /**
   * Set only on a fresh launch that did not come from a notification. It starts track 0 once,
   * after both the service and the playlist exist.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item. It is null until the menu exists, or when the menu has no refresh
   * entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner start was requested before the menu existed. onCreateOptionsMenu then
   * starts it.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh entry. It is set for expandable playlists.
   */
  private boolean needsRefresh;
  /**
   * True while dialog 2 should show details. Its close button and its cancel clear it, and it is
   * saved as ShowingTrackInfo.
   */
  boolean showingTrackInfo;
  /**
   * May be swapped for the service's own instance in onServiceConnected, or for the manager's list
   * on load or expand.
   */
  private Playlist playlist;
  private PlaybackController activeTracker;
  /**
   * seekBar and trackTitleView are dropped in onStop and looked up again on demand.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate replaces it with StationNames.getStationId. The share fallback passes it to
   * getStationName.
   */
  int themeColor;
  /**
   * permissionRequestCode (1, 2 or 3) and permissionTrackIndex hold a ringtone request across
   * permission dialogs and activity results. Both are -1 when no request is pending.
   */
  private int permissionRequestCode;
  private int permissionTrackIndex;
  private PlayerType audioSourceType;
  /**
   * Polls the service position once a second while playing. It is created in the constructor.
   */
  private Runnable progressUpdater;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;

  public Radio131084()
  {
    // -1 in these int fields means "none": no theme colour chosen, no pending permission request,
    // no autoplay track.
    themeColor = -1;
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
    audioSourceType = PlayerType.STREAM;
    toast = null;
    // cachedColor and toolbarTextColor start at the same fixed colour until applyThemeColors runs
    // from onCreate or onToolbarSwatchReady.
    cachedColor = -536870913;
    toolbarTextColor = -536870913;
    serviceBound = false;
    serviceStarting = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    // Share is the only context menu action enabled by default. The sound actions stay off.
    shareAllowed = true;
    shareOptionEnabled = true;
    blinkVisible = false;
    handler = new Handler();
    rotation = -1;
    autoPlayTrack = -1;
    // Bound in onStart, and in playTrackAt when no bind exists, and unbound in onStop. The service
    // object comes from the binder's serviceReference.
    audioServiceConnection = new ServiceConnection()
    {
      // Runs on the main thread once a bind completes. The order matters: the UI is refreshed,
      // then the playlist is shared with the service, and only then is autoplay decided, so
      // playTrackAt works on the list the service holds.
      @Override
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
        serviceBound = true;
        updatePlaybackUi();
        if ((audioService != null) && (isCurrentPlaylistActive()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          startBlinking();
        // Both the service and a playlist are needed here. A list that arrives later is handed
        // over by syncServicePlaylist in PlaylistManagerReceiver instead.
        if ((playlist != null) && (audioService != null))
        {
          Playlist localPlaylist = audioService.getPlaylist();
          // When the service already holds a non-empty playlist, it is adopted only if it is this
          // one, so the activity and the service share one instance with one cursor. A different
          // playlist in the service is left untouched.
          if ((localPlaylist != null) && (localPlaylist.size() != 0))
          {
            if (playlist.isSamePlaylist(localPlaylist))
            {
              playlist = localPlaylist;
              // playerType 3 and setAutoPlay(false) accompany every hand-over in this class.
              // Whether to start a track is decided by the flags below.
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              // The adapter is pointed at the service's instance, so the rows and the service
              // share one list.
              PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (localPlaylistAdapter != null)
                localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
          else
          {
            // The service has no usable playlist, so this screen's list is handed over.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          // An explicit AutoPlayTrack from the launch intent wins over the generic "play first
          // track" request. Both are cleared so autoplay fires at most once.
          boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
          // Example: with the service paused on another screen's playlist and autoPlayTrack 2,
          // playTrackAt(2) runs. When it is paused on this playlist nothing plays, but the request
          // is still cleared.
          if (autoPlayTrack >= 0)
          {
            if (canAutoPlay) playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
            return;
          }
          if (autoPlayPending)
          {
            if (canAutoPlay) playTrackAt(0);
            autoPlayPending = false;
          }
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        // Only the flag changes. audioService keeps its last reference until onDestroy clears it.
        serviceBound = false;
      }
    };
    cacheServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
      {
        // The service comes from the binder's serviceReference, like the audio service above.
        audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceReference.get());
        cacheServiceBound = true;
        // The active cache file is switched before the per-screen cache file is merged into it.
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.mergeCachedFile("Radio131084_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
      {
        cacheServiceBound = false;
        // Only the tracker is dropped on disconnect. audioCacheService keeps its last reference.
        activeTracker = null;
      }
    };
    // Toggles the elapsed time view on each tick while playback is paused
    blinkTask = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (timeCurrentView != null)
        {
          if (blinkVisible)
            timeCurrentView.setVisibility(View.VISIBLE);
          else
            timeCurrentView.setVisibility(View.INVISIBLE);
          blinkVisible = (!blinkVisible);
        }
      }
    });
    // Started by updatePlaybackUi. Posting through a view's postDelayed keeps each tick on the
    // main thread, where the views may be touched.
    progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService != null)
        {
          // The position is in milliseconds. -1 means no position yet and is shown as 0:00.
          if (seekBar != null)
          {
            int i = audioService.getPosition();
            if (i != -1)
            {
              seekBar.setProgress(i);
              setCurrentTimeText(TimeFormatter.format(i));
            }
            else
            {
              seekBar.setProgress(i);
              setCurrentTimeText("0:00");
            }
            // The updater reposts itself every 1000 ms only while playing. Pause or stop ends the
            // loop until updatePlaybackUi posts it again.
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
            return;
          }
          // With no seek bar, only the time text is updated, and the time view hosts the repost.
          int i = audioService.getPosition();
          if (i != -1)
            setCurrentTimeText(TimeFormatter.format(i));
          else
            setCurrentTimeText("0:00");
          // setCurrentTimeText above has already looked up timeCurrentView, which then hosts the
          // next tick.
          if (audioService.isPlaying())
            timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      }
    };
  }

  /**
   * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)".
   * With only an album "B" it gives "Song (B)". With a share URL the uri follows after a space.
   * Without a title, the uri alone is used.
   */
  private String getListeningToText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Details are added only when at least one of artist, album and year is non-empty.
        // Otherwise the bare title is used.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            // Example: artist "A" and album "B" without a year give "Song (A, B)".
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            // A year alone gives, for example, "Song (1999)".
            if (hasYear)
              details = details + year;
          }
          else
          {
            // Album without artist gives "Song (B)" or, with a year, "Song (B, 1999)".
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // For a shareable item the uri follows a space. For example, "Song (A)" with uri "u" gives
        // "Song (A) u". Otherwise the title stands alone.
        text = paramAudioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.uri : title;
      }
      else
      {
        // Without a title the text is the uri, or empty when the uri is missing too.
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          text = paramAudioItem.uri;
      }
    }
    // The text is always wrapped in listening_to, even when it is empty because the item or its
    // fields were missing.
    return getString(R.string.listening_to, text);
  }

  /**
   * Request codes 1, 2 and 3 map to sound types 1 (ringtone), 2 (notification) and 4 (alarm). The
   * code and track index are kept in fields so the permission callbacks can finish the action.
   * Both reset to -1 once handled or declined.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    // A result other than PERMISSION_GRANTED means storage access must be asked for first.
    // onRequestPermissionsResult then completes the call.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale should be shown, the ALLOW/DENY dialog comes first, and only its positive
      // button makes the system request, with the stored code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // Any other button than BUTTON_POSITIVE, like cancelling, forgets
              // the pending request.
              case DialogInterface.BUTTON_POSITIVE:
                // The stored code is reused, so onRequestPermissionsResult maps it to the same
                // sound type.
                ActivityCompat.requestPermissions(Radio131084.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                return;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Backing out of the dialog forgets the request, just as DENY does.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
        return;
      }
      // With no rationale needed, the system request goes out at once. onRequestPermissionsResult
      // then calls setItemAsSound with the stored index.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission is already held, so the sound is set immediately and the stored request is
    // cleared.
    switch (requestCode)
    {
      case 1:
        setItemAsSound(trackIndex, 1);
        break;
      case 2:
        setItemAsSound(trackIndex, 2);
        break;
      case 3:
        setItemAsSound(trackIndex, 4);
        break;
      default:
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
   * maximum age in milliseconds. Callers use 86400000 (24 hours) or 0.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // Sent as an explicit service intent to Radio131084_PlaylistManager with the fixed JSON file
    // name.
    Intent intent = new Intent("com.fenvetor.maryland.Radio131084.PlaylistManager.action.LOAD", null, this, Radio131084_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131084_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Package-private, like the two methods below, so the callback and runnable classes built in
   * onPrepareDialog can call it.
   */
  void clearTrackInfoTask()
  {
    trackInfoTask = null;
  }

  /**
   * 0 makes dialog 2 start at the top the next time onPrepareDialog posts its scroll.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  void clearPendingTrackInfoItem()
  {
    pendingTrackItem = null;
  }

  /**
   * Runs on the UI handler because it is called from task completion. It swaps the progress dialog
   * (3) for the info dialog (2) and starts at the top of the scroll.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
  {
    // Both references are cleared on the calling thread at once, before the posted work runs.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Radio131084.this.removeDialog(3);
          // setTrackInfo fills the fields before showDialog(2), so onPrepareDialog copies the new
          // values into the view.
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills dialog 2's fields for a live stream: the item title plus any song title, a five-line
   * summary of status, listeners and bitrate, and the item's description.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
  {
    String shoutcastText;
    // TrackInfo2.empty() is compared by identity and treated the same as no metadata.
    if ((metadata != null) && (metadata != TrackInfo2.empty()))
    {
      // The platform line break is used both between the title parts and between the summary
      // lines.
      String separator = System.getProperty("line.separator");
      // A known song title is appended after a blank line. Example: "Station\n\nArtist - Song".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Status 0 reads as offline and anything else as online. Each later line is a formatted
      // listener count or the bitrate.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared so the dialog hides those rows for streams.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The shuffle mode is written to both this playlist and the service's copy, since they may be
   * different instances. It is persisted under PLAYLIST_MODE with a synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    // Saved in the audio preferences file, where getPlaylistMode looks first.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Menu callers pass null, so those changes are saved without a toast.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The repeat mode goes to the service and this playlist, and is persisted under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Unlike shuffle, the service gets the mode through its own setter rather than through its
    // playlist's field.
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * ALLOW and DENY share one click listener, which tells them apart by the which argument. Back
   * presses reach the cancel listener.
   */
  private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(R.string.ALLOW, paramOnClickListener).setNegativeButton(R.string.DENY, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and only when the
   * service is on this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistActive();
    // The buttons are looked up lazily because the controls come from a ViewStub inflated in
    // onCreate.
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False without a cache service or with a null or empty name. Otherwise it checks that the
   * cached file exists on disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getItemPath(fileName)).exists());
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. onPrepareDialog fetches stream metadata
   * only then.
   */
  private boolean isNewBadHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * Opens the system write-settings screen for this package with request code 50. onActivityResult
   * re-checks the grant and resumes the stored request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // The package: data opens the write-settings screen for this app only.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.fenvetor.maryland"));
            Radio131084.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            // DENY forgets the stored request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
  }

  // Hands the reloaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a bound service or a new list.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // The service was on the old playlist instance, so no index repair is needed. A service on
        // an unrelated playlist is left unchanged by the return below.
        if (!servicePlaylist.isEqualTo((Object)playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // Example: the service plays item X at index 4 of an equal but separate list. If index 4
          // still holds X, it is reused. Otherwise X is looked up in the new list, say at 6, and
          // the new cursor becomes 6.
          int index = servicePlaylist.getCurrentIndex();
          // The service's cursor is missing or points at a different item, so the playing item is
          // located in the new list by identity first and then by uri.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index not found in the new list (-1) leaves the new playlist's cursor where it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list inherits the service's play state so the rows render correctly.
        newPlaylist.playbackState = audioService.getState();
      }
      // With no service playlist at all, the new list is handed over directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused, so quick successive messages replace each other instead of queueing.
   */
  private void showToast(String message)
  {
    // Null or empty messages are dropped without touching the toast.
    if ((message != null) && (message.length() > 0))
    {
      // Created lazily with empty text. setText fills in each message before show.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Tints the play, pause and stop icons and colours the title and time text with cachedColor.
   * toolbarTextColor is derived and stored but is applied to no view here.
   */
  private void applyThemeColors(int color)
  {
    // -1 means take the text colour from the toolbar theme. If the theme attribute is missing,
    // cachedColor keeps its previous value.
    if (color == -1)
    {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        // The themed context comes from the toolbar theme resource, so the colour follows that
        // theme rather than the activity's own.
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
        cachedColor = color;
      }
    }
    else
    {
      cachedColor = color;
    }
    toolbarTextColor = cachedColor;
    // The secondary toolbar text colour is derived from the primary colour just chosen.
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), cachedColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(cachedColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(cachedColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(cachedColor);
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null)
      timeView.setTextColor(cachedColor);
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(cachedColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and telephony is present for ringtones. Each failure shows its own
   * toast.
   */
  private void setItemAsSound(int trackIndex, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        // An invalid index gives a null item and the could-not-get-item toast below.
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // The live-stream message names the sound type, which getSoundTypeName accepts for 1,
            // 2 and 4, the only values callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only ringtones (type 1) need telephony. Notification and alarm sounds go ahead without
          // it.
          if ((!hasTelephony()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item as a Parcelable, together with the playlist
          // folder and the sound type 1, 2 or 4.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // Without mounted storage, the message also names the sound type.
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text)
  {
    // Looked up once and kept. Unlike the seek bar, this reference is not dropped in onStop.
    if (timeCurrentView == null)
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * The cursor moves before the adapter check, so an index with no adapter row still changes the
   * current track without starting playback.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    // The adapter is queried rather than the playlist, so a row must exist in the list for
    // playback to start.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (((adapter != null) ? adapter.getItem(index) : null) != null && (audioService != null))
    {
      // The service gets this playlist before the intent, so TRACK_INDEX counts rows of this list.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The TRACK_INDEX extra tells the service which track to start.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
      startService(intent);
      // The cached title view is cleared on purpose. updatePlaybackUi only re-reads the
      // now-playing text when trackTitleView is null, so this forces the new track's title to
      // show.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceStarting = true;
        // The UI refresh then happens in onServiceConnected.
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        return;
      }
      // Already bound, so the UI refreshes now rather than waiting for onServiceConnected.
      updatePlaybackUi();
    }
  }

  /**
   * statusText is kept even when the view is missing, so the title survives into the saved
   * instance state.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Only 1 (ringtone), 2 (notification) and 4 (alarm) are accepted. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    int resId;
    if (soundType != 4)
    {
      switch (soundType)
      {
        case 1:
          resId = R.string.ringtone;
          break;
        case 2:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getPlayerEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The manager is seeded with a track-less playlist built from the same path and modes. The
   * service then fills it from the resource arrays and saves it to the JSON file.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131084.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131084_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    // The path and modes match those onCreate uses for a non-expandable playlist, so both routes
    // describe the same list.
    playlistExpander.path = "Radio131084/radio_playlist_515079_504518_131084";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    // The activity's class name is the id of the seed playlist.
    playlistExpander.id = getClass().getName();
    // The seed playlist is stored statically before the intent starts, since the intent carries
    // only resource ids and the file name.
    Radio131084_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131084_track_files);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131084_track_titles);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131084_track_descriptions);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131084_track_types);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131084_playlist.json");
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
    startRefreshSpinner();
  }

  /**
   * The adapter is created once. Later calls only swap in the current playlist, and then scroll
   * back to the saved listIndex.
   */
  private void refreshTrackList()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
    {
      // This activity is passed three times. It is the context and implements both adapter
      // listener interfaces.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131084));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // getPreferences(0) is the activity's own private preferences file, separate from
    // getAudioPreferences.
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // listIndex is the first fully visible row saved by savePlaybackState, or 0 when nothing was
      // saved.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if ((playlist != null) && (audioService != null))
    {
      // A specific track from the launch intent takes priority over the generic autoplay request.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
        // !samePlaylist). Autoplay never interrupts a track that is playing, or a pause on this
        // same playlist, but the request is still consumed below.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // When there is no pending autoplay, the flags are left as they are.
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(0);
      }
      // Cleared on both paths, so autoplay happens at most once per launch.
      autoPlayPending = false;
    }
  }

  /**
   * A fixed preferences file, separate from getPreferences(0), which holds the list position.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved preference comes first, then this playlist's mode, then the service's, then
   * SEQUENTIAL. Example: with nothing saved, no playlist and a bound service, the service's mode
   * is returned.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    if (savedMode != null)
    {
      // valueOf throws when the stored string is not a ShuffleMode name.
      mode = Playlist.ShuffleMode.valueOf(savedMode);
    }
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Writes the scroll position, play state and current index to getPreferences(0). Nothing is
   * saved without a layout manager, and only listIndex is read back in this class.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, so it is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before the caller continues.
          editor.commit();
        }
      }
    }
  }

  /**
   * The central gate for reacting to service state: the service must be bound and playing this
   * playlist.
   */
  private boolean isCurrentPlaylistActive()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Visibility is restored because the blink may have stopped on its invisible phase.
   */
  private void stopBlinking()
  {
    if ((blinkTask != null) && (timeCurrentView != null))
    {
      blinkTask.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSystemSettings()
  {
    // Before API 23 there is no runtime grant for writing system settings.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as having telephony. Only phone type 0 (PHONE_TYPE_NONE)
    // blocks ringtones.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Puts a progress view in place of the refresh item. refreshInProgress ends up true only when
   * that had to be deferred.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      // MenuItemCompat.setActionView swaps in the menu_progress layout, which shows in place of
      // the refresh icon.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
      pending = false;
    }
    else
    {
      // The menu is not ready yet; start once it is created
      pending = true;
    }
    refreshInProgress = pending;
  }

  /**
   * Looks the seek bar up again, since onStop drops it.
   */
  private void resetProgress()
  {
    if (seekBar == null)
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Also clears the deferred request, so a menu created later does not start the spinner.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    refreshInProgress = false;
  }

  private void updatePlaybackUi()
  {
    // The title is re-read only when the view reference was cleared. Elapsed-time polling restarts
    // only while playing.
    if ((audioService != null) && (isCurrentPlaylistActive()))
    {
      // Without a track the time shows 0:00 and no polling starts.
      if (audioService.hasTrack())
      {
        if (trackTitleView == null)
          setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        // -1 from getPosition is shown as 0:00.
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if ((audioService.isPlaying()) && (timeCurrentView != null))
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      // The buttons follow isPlaying, and updatePlayPauseButtons checks the playlist match again.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.fenvetor.maryland.Radio131084.PlaylistManager.action.SAVE", null, this, Radio131084_PlaylistManager.class);
    intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131084_playlist.json");
    // The playlist is handed to the manager through a static setter before the SAVE intent is
    // sent.
    Radio131084_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkTask != null)
      blinkTask.start();
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0)
      return;
    playTrackAt(position);
    getPlayerEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. A row without an item still gets the sound and share
   * entries, under a generic header.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position or a missing playlist gives an empty menu.
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        // Only rows with an item get the track info entry, which opens dialog 3.
        menu.setHeaderTitle(item.title);
        // The group ids here (1, 2, 3, 4, 6) match the cases in onContextItemSelected. The item id
        // carries the row position.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, as setItemAsSound does.
      if ((ringtoneAllowed) && (hasTelephony()))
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
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio131084_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return analyticsHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the write-settings request. On a grant, the stored ringtone request resumes. Otherwise
    // it is forgotten.
    if (requestCode == 50)
    {
      if (canWriteSystemSettings())
      {
        // Both stored values must still be set. The flow then resumes in
        // setRingtoneWithPermission, which may ask for storage access next.
        if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
          setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    // The base class still sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons and the shuffle and repeat indicators by view id. A null view or
   * an unmatched id does nothing.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (audioService != null)
        {
          // Play always gives the service this playlist first, even if it was playing another
          // list, and starts at this list's cursor.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent localIntent4 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist, track 0 is requested.
          localIntent4.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          localIntent4.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          startService(localIntent4);
          getPlayerEventName();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (i == R.id.pause)
      {
        if (audioService != null)
        {
          // Pause and stop go to the service whatever playlist it holds.
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (i == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (i == R.id.prev)
      {
        // When the service is on this playlist, it moves the track. Otherwise only the local
        // cursor moves and the list is redrawn.
        if (isCurrentPlaylistActive())
        {
          // audioService is non-null here because isCurrentPlaylistActive already checked it.
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          // playlist.previous() is called and the rows are redrawn. No intent goes to the service.
          playlist.previous();
          RecyclerView.Adapter localAdapter2 = recyclerView.getAdapter();
          if (localAdapter2 != null)
            localAdapter2.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      else if (i == R.id.next)
      {
        if (isCurrentPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          return;
        }
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter localAdapter1 = recyclerView.getAdapter();
          if (localAdapter1 != null)
            localAdapter1.notifyDataSetChanged();
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      else if (i == R.id.indicator_shuffle)
      {
        // The toggle reads the saved mode through getPlaylistMode, so it flips what the preference
        // holds rather than the playlist field.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or mode
        // counts as OFF.
        Playlist.RepeatMode localRepeatMode = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (localRepeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default:
          return;
        }
      }
    }
  }

  /**
   * Dispatches on the group id and uses the item id as the row position. Groups 11 to 19 download
   * with or without autoplay, cancel a download, play, pause, stop, reset progress and delete
   * cached files for one row.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    // An id of -1 is not a row position, so the base class handles it.
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);
    int groupId = paramMenuItem.getGroupId();
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem localAudioItem1 = playlist.getItem(i);
        if (localAudioItem1 != null)
        {
          localAudioItem1.type.isLiveStream();
          // The fetch itself starts in onPrepareDialog for dialog 3, which reads pendingTrackItem.
          pendingTrackItem = localAudioItem1;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      // Each sound type checks write-settings access first. Without it the settings screen is
      // requested and the action resumes in onActivityResult.
      if (ringtoneAllowed)
      {
        if (canWriteSystemSettings())
        {
          setRingtoneWithPermission(1, i);
          return true;
        }
        requestWriteSettingsPermission(1, i);
        return true;
      }
      return true;
    case 2:
      if (notificationAllowed)
      {
        if (canWriteSystemSettings())
        {
          setRingtoneWithPermission(2, i);
          return true;
        }
        requestWriteSettingsPermission(2, i);
        return true;
      }
      return true;
    case 3:
      if (alarmAllowed)
      {
        if (canWriteSystemSettings())
        {
          setRingtoneWithPermission(3, i);
          return true;
        }
        requestWriteSettingsPermission(3, i);
        return true;
      }
      return true;
    case 4:
      if (shareAllowed)
      {
        // localIntent stays null after either toast, so no share activity starts.
        Intent localIntent = null;
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(i);
          if (localAudioItem != null)
          {
            String str = getListeningToText(localAudioItem);
            // When the built text is empty, the station name for themeColor is shared instead.
            String shareText = str.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, themeColor)) : str;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null)
        {
          startActivity(localIntent);
          return true;
        }
      }
      return true;
    case 11:
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Two distinct request codes keep the play PendingIntent and the reload PendingIntent
          // from matching and replacing each other.
          int requestCode = NotificationIds.next();
          Playlist currentPlaylist = playlist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", i);
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null)
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131084_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
          Intent loadIntent = Radio131084_PlaylistManager.createLoadIntent(this, "Radio131084_playlist.json");
          // A PendingIntent that reloads Radio131084_playlist.json travels inside the play intent,
          // under its own request code.
          playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
            // When the cache service is unbound, the same download-and-autoplay request goes out
            // as a DOWNLOAD intent.
            if (audioCacheService != null)
            {
              // The bound service receives the play PendingIntent directly. The DOWNLOAD fallback
              // carries it as AUTOPLAY_INTENT.
              audioCacheService.downloadItem(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent2 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent2.putExtra("com.fenvetor.maryland.extra.FROM_URI", localAudioItem.uri);
              localIntent2.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
              localIntent2.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent2);
            }
            getPlayerEventName();
            getActivityTitleForAnalytics();
            return true;
          }
          // A null PendingIntent ends with the unable-to-start toast instead.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }
      }
      return true;
    // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent with
    // AUTOPLAY false.
    case 12:
      if (playlist != null)
      {
        AudioItem localAudioItem = playlist.getItem(i);
        if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(localAudioItem.uri);
            return true;
          }
          Intent localIntent1 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent1.putExtra("com.fenvetor.maryland.extra.FROM_URI", localAudioItem.uri);
          localIntent1.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
          startService(localIntent1);
          return true;
        }
      }
      return true;
    case 13:
      // Cancelling needs the bound cache service. There is no intent fallback.
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem localAudioItem2 = playlist.getItem(i);
        if (localAudioItem2 != null)
        {
          audioCacheService.cancelDownload(localAudioItem2.uri);
          return true;
        }
      }
      return true;
    case 14:
    case 15:
      playTrackAt(i);
      getPlayerEventName();
      getActivityTitleForAnalytics();
      return true;
    case 16:
      // Pause and stop act only on the current track of this playlist in the service.
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        return true;
      }
      return true;
    case 17:
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        return true;
      }
      return true;
    case 18:
      if ((audioService != null) && (playlist != null))
      {
        boolean removed = false;
        // Resetting the current track also releases the player. Either way its stored progress
        // goes back to 0.
        if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null)
            audioCacheService.setItemProgress(playlist.getUri(i), 0);
          removed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setItemProgress(playlist.getUri(i), 0);
          removed = true;
        }
        // The list is redrawn only when a progress entry was reset.
        if (removed)
        {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null)
          {
            localAdapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      return true;
    case 19:
      if (playlist != null)
      {
        AudioItem localAudioItem3 = playlist.getItem(i);
        if (localAudioItem3 != null)
        {
          // Deletion goes through the bound service, or through a DELETE intent when it is not
          // bound.
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(localAudioItem3.uri);
            return true;
          }
          Intent localIntent1 = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent1.putExtra("com.fenvetor.maryland.extra.FROM_URI", localAudioItem3.uri);
          startService(localIntent1);
          return true;
        }
      }
      return true;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
  }

  /**
   * Sets up the controls, the list and any restored state. It then either asks the manager for a
   * playlist or builds one from the resource arrays and shows it at once.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The LocalBroadcastManager instance is kept for registering receivers in onStart and removing
    // them in onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio131084_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      // The controls layout is chosen at runtime by pointing the stub at radio_controls before
      // inflating.
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID, the inflated controls keep their own ids.
      localViewStub.setInflatedId(View.NO_ID);
      // A failed inflate hides the stub instead.
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    // The control buttons come from the stub just inflated, and all of them report to onClick.
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.stop));
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
    // contents.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1)
      themeColor = StationNames.getStationId(this);
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = paramBundle.getString("LastBad7Html");
      // A pending fetch is enough to treat track info as being restored.
      pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingTrackItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      // A restored title is shown at once, before the service connects.
      if (statusText != null)
        setTrackTitle(statusText);
      // Restored so the menu and the refresh spinner return to how they were before recreation.
      refreshInProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      needsRefresh = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    boolean fromNotification;
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // AutoPlayTrack is honoured only on a fresh create, so recreation does not replay it.
      autoPlayTrack = paramBundle == null ? localIntent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = localIntent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Autoplay is requested only on a fresh launch that did not come from a notification.
    autoPlayPending = (paramBundle == null) && (!fromNotification);
    // When the manager is already loading, no second load starts. A fresh create still recomputes
    // whether a refresh action is needed.
    if (!Radio131084_PlaylistManager.isLoading(this))
    {
      // Expandable playlists are loaded through the manager and shown when PLAYLIST_LOADED
      // arrives. Others are built here and shown immediately.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio131084_track_types, R.array.Radio131084_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. 0 is passed
        // while track info is shown or being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio131084/radio_playlist_515079_504518_131084";
        // addTracks fills the list directly from the four resource arrays, so no round trip to the
        // manager is needed.
        Playlist.PlaylistExpander playlistExpander1 = playlistExpander.addTracks(this, R.array.Radio131084_track_files, R.array.Radio131084_track_titles, R.array.Radio131084_track_descriptions, R.array.Radio131084_track_types);
        playlistExpander1.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander1.shuffleMode = getPlaylistMode();
        playlistExpander1.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander1.id = getClass().getName();
        playlist = playlistExpander1.build();
        // refreshTrackList attaches the adapter and may start autoplay if the service is already
        // bound.
        refreshTrackList();
      }
    }
    else
    {
      if (paramBundle == null)
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131084_track_types, R.array.Radio131084_track_files);
      // A running expansion shows the spinner now, and PlaylistManagerReceiver stops it when the
      // expansion ends.
      if (Radio131084_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    // With AudioManager.STREAM_MUSIC, the volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      rotation = localDisplay.getRotation();
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info view with a close button, and dialog 3 is an indeterminate progress
   * dialog. Managed dialogs are created once and refreshed in onPrepareDialog each time they are
   * shown, until removeDialog drops them.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // The dialog title is empty. onPrepareDialog puts the track title inside the view instead.
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Closing dialog 2 clears the flag, so the instance state no longer records it as
          // showing.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3:
    {
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress dialog cancels the running fetch and drops the pending item.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (trackInfoTask != null)
          {
            // cancel(true) may interrupt the lookup thread. The reference and the pending item are
            // cleared, so nothing is restored later.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    }
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    // With sharing on, the share item is pinned to the action bar with its own icon. Otherwise it
    // is removed.
    if (shareOptionEnabled)
    {
      MenuItem localMenuItem2 = paramMenu.findItem(R.id.share);
      if (localMenuItem2 != null)
      {
        localMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem2 != null)
        {
          localMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem2.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A spinner deferred by
    // startRefreshSpinner starts once the item is available.
    if (needsRefresh)
    {
      // The reference is kept so startRefreshSpinner and stopRefreshSpinner can change its action
      // view.
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (refreshInProgress)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      // The lookup is cancelled with interruption allowed, and the pending item and the service
      // reference are dropped as the activity goes away.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handled items return true. false passes the item on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool2;
    switch (paramMenuItem.getItemId())
    {
    // goto_current_track only shows the no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool2 = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the list is rebuilt.
      savePlaybackState();
      expandPlaylist();
      getPlayerEventName();
      getActivityTitleForAnalytics();
      bool2 = true;
      break;
    case R.id.repeat_mode_all:
      // The repeat entries need a playlist. Without one they go to the base class.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool2 = true;
        break;
      }
      bool2 = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool2 = true;
        break;
      }
      bool2 = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool2 = true;
        break;
      }
      bool2 = false;
      break;
    case R.id.share:
    {
      String str2 = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String str3 = audioService.getNowPlayingText();
        // The service's now-playing text is used unless it is no_track. The item's uri follows
        // when it has a share URL. An empty result falls back to the station name.
        if ((str3 != null) && (str3.length() > 0) && (!str3.equals(getString(R.string.no_track))))
          str2 = getString(R.string.listening_to, str3);
        AudioItem localAudioItem2 = audioService.getCurrentItem();
        if ((localAudioItem2 != null) && (localAudioItem2.isShareable()))
        {
          if (str2.length() > 0)
            str2 = str2 + " ";
          str2 = str2 + localAudioItem2.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        // Without a service track, the playlist's current item is described by getListeningToText
        // instead.
        str2 = getListeningToText(playlist.getCurrentItem());
      }
      String shareText = str2.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, themeColor)) : str2;
      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", shareText);
      // SEND with text/plain lets the system offer the apps that can share plain text.
      startActivity(localIntent1);
      bool2 = true;
      break;
    }
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // The shuffle options return false, so the base class also receives them.
      bool2 = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool2 = false;
      break;
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      bool2 = true;
      break;
    default:
      bool2 = false;
      break;
    }
    if (!bool2)
      return super.onOptionsItemSelected(paramMenuItem);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position, play state and current index are committed each time the screen pauses.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs each time dialog 2 or 3 is shown. For 2 it copies the trackInfo fields into the view. For
   * 3 it starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section is shown only when its text is non-empty. Otherwise its heading, divider and
      // text are all hidden.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Example: artist "A" shows the artist heading, divider and text. An empty artist hides
        // all three.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // Posted so the scroll runs after the dialog is laid out.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  // trackInfoScrollY is read when the post runs, so a value set just before still
                  // applies.
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // The scroll is restored only when a description is shown, since this early return
            // sits inside that branch.
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (paramInt == 3)
    {
      final AudioItem localAudioItem = pendingTrackItem;
      if (localAudioItem != null)
      {
        // Live streams use StreamMetadataTask, assets use AssetInfoTask and other items use
        // UrlInfoTask. Each task is kept in trackInfoTask so that cancelling dialog 3 can stop it.
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream is fetched only when its uri differs from lastBadHtml. Otherwise the
          // dialog opens with empty metadata.
          if (isNewBadHtml(localAudioItem.uri))
          {
            pendingTrackItem = localAudioItem;
            StreamMetadataTask.Callback local15 = new Radio131084StreamCallback(this, localAudioItem);
            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(local15);
            trackInfoTask = streamMetadataTask;
            // The stream's uri is the only argument given to the metadata task.
            streamMetadataTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          // TrackInfo2.empty() makes setTrackInfo show only the item's title and description.
          showTrackInfo(localAudioItem, TrackInfo2.empty());
          return;
        }
        pendingTrackItem = localAudioItem;
        TrackInfoCallback local16 = new Radio131084TrackInfoCallback(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(local16);
          trackInfoTask = assetInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            // Assets live under the playlist's audio folder when one is set. Example: folder "a",
            // uri "t.mp3" gives "a/t.mp3".
            String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
            // openFd throws IOException when the asset is missing or stored compressed, which
            // leads to the catch below.
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch (IOException localIOException)
          {
            // When the asset cannot be opened, the progress dialog is dismissed and the info dialog
            // shows the item's own title and description.
            localIOException.printStackTrace();
            // Both references are cleared before the fallback runnable is posted.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              // Posted rather than run directly, so dialog 3 is removed after onPrepareDialog has
              // returned.
              handler.post(new Radio131084NoInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        UrlInfoTask urlInfoTask = new UrlInfoTask(local16);
        trackInfoTask = urlInfoTask;
        // Other items are looked up from their uri by UrlInfoTask.
        urlInfoTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // There is no pending item, so the progress dialog is dismissed with a message.
      if (handler != null)
      {
        handler.post(new Radio131084ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    boolean bool = super.onPrepareOptionsMenu(paramMenu);
    return bool;
  }

  /**
   * The result carries only the request code, so the row comes from permissionTrackIndex. Both
   * stored values are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1:
      // An empty results array means the request was interrupted.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(permissionTrackIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(permissionTrackIndex, 2);
      break;
    case 3:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        setItemAsSound(permissionTrackIndex, 4);
      break;
    default:
      // Codes other than 1 to 3 go to the base class, but the stored request is still cleared
      // below.
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      // Ads refresh on this path only, whenever the playlist is expandable.
      AdManager.refresh();
      PlaylistStatus status = Radio131084_PlaylistManager.readStatus(this);
      // EXPANDED re-expands from the resources. SAVED reloads the file, accepting a copy up to 24
      // hours old.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      // Any other status leaves the current list as it is.
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // A saved pending item makes onCreate treat track info as being restored and load the playlist
    // with max age 0.
    if (pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    // The keys here must match the ones read back in onCreate.
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (localScrollView != null)
      {
        // The live scroll offset is read from the view, so the dialog reopens where the user left
        // it.
        trackInfoScrollY = localScrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    paramBundle.putBoolean("NeedRefreshAction", needsRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    audioSourceType = PodcastPreferences.getPlayerType(this);
    // Binding is skipped while a bind is already in flight.
    if ((!this.serviceBound) && (!serviceStarting))
    {
      this.serviceStarting = true;
      // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then hands over the
      // playlist and handles autoplay.
      Intent localIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
      bindService(localIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    // Receivers are registered once per start. onStop unregisters them and nulls the fields so the
    // next start registers them again.
    if (audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter4 = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
      localIntentFilter4.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter4.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
      localIntentFilter4.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
      localIntentFilter4.addAction("com.fenvetor.maryland.broadcast.ERROR");
      localIntentFilter4.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(audioServiceReceiver, localIntentFilter4);
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
      localIntentFilter3.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, localIntentFilter3);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter2.addAction("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter2.addAction("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter2.addAction("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter2.addAction("com.fenvetor.maryland.Radio131084.PlaylistManager.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, localIntentFilter2);
    }
    // The controls refresh at once from any service reference still held. After a new bind,
    // onServiceConnected refreshes them again.
    updatePlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless a save is already running.
    if ((playlistExpandable) && (!Radio131084_PlaylistManager.isSaving(this)))
      savePlaylist();
    // A cancelled cache task skips its list update, so no redraw reaches the stopped screen.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      // Unbinding happens only when bound. serviceStarting is cleared with it, so the next onStart
      // binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // View references are dropped so they are looked up again after restart.
    trackTitleView = null;
    seekBar = null;
    // Stopping the spinner also drops any deferred start.
    stopRefreshSpinner();
  }

  /**
   * The second value goes to applyThemeColors, where -1 again means take the text colour from the
   * toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no toolbar colour, so the controls' background is left unchanged.
    if (paramInt1 != -1)
    {
      toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      // Only the controls bar takes the toolbar colour.
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(toolbarColor);
    }
    applyThemeColors(paramInt2);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
}
