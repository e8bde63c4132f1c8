/*
 * Runs a radio-station screen: a RecyclerView lists the station's tracks, and a control bar with
 * play, pause, stop, previous, next, shuffle and repeat sits above it. The activity binds to
 * AudioService in onStart and keeps it in audioService. It sends user actions to the service as
 * started-service intents. The service answers with local broadcasts, which AudioServiceReceiver
 * turns into seek bar, time, title and button updates. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Radio131085_PlaylistManager;
 * PlaylistManagerReceiver picks up the result and merges the service's position into it. Row
 * context menus lead to a track info dialog fetched by background tasks, to sharing, and to
 * setting a track as ringtone, notification or alarm sound after write-settings and storage
 * permission steps.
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

/**
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row taps and row context menus. Most handlers read two shared fields: playlist,
 * the list on screen, and audioService, the bound player. Both can be null at any time, so nearly
 * every path checks them first.
 */
public class Radio131085 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog. Id 3 is the indeterminate progress dialog; preparing it is what
     * starts the info fetch. Id 2 shows the fetched result once showTrackInfo has filled the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to retry the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups; the first three double as permission request codes
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    private static final int SHARE_TYPE = 4;
    /**
     * Group id of the track info entry. onContextItemSelected handles it before its switch, so it
     * never reaches the switch's default branch.
     */
    private static final int TRACK_INFO_ITEM = 6;
    /**
     * Groups handled in onContextItemSelected. onCreateItemContextMenu itself only adds the info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ITEM = 12;
    private static final int REMOVE_DOWNLOAD = 13;
    private static final int PLAY_ITEM = 14;
    private static final int INFO_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_ITEM_PROGRESS = 18;
    private static final int DELETE_FILE = 19;

    /**
     * 86400000 ms is 24 hours. It is the max age passed to loadPlaylist on a normal first start
     * and when onRestart finds a saved playlist; onCreate passes 0 instead while a track info
     * dialog or fetch is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * One file name serves the playlist manager's load, save and expand requests and the pending
     * load intent built for download-and-play, so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio131085_playlist.json";

    /**
     * -1 means no station id has been looked up yet. onCreate replaces it with
     * StationNames.getStationId, and the share paths pass it to getStationName for the fallback
     * text.
     */
    int stationColor = -1;

    /**
     * These two fields carry a sound request across the permission dialog, the system settings
     * screen and the permission callback. -1 in either means nothing is pending; every outcome,
     * whether granted, denied or cancelled, resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    private static boolean defaultFlag = true;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a quick series of shuffle or repeat toggles
     * replaces the shown text instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text. applyToolbarColor
     * overwrites it with a theme colour or the swatch text colour.
     */
    private int currentTint = 0xDFFFFFFF;

    private int toolbarColor;

    /**
     * Accent colour that applyToolbarColor derives from the toolbar theme, starting from
     * currentTint.
     */
    private int activeTint = 0xDFFFFFFF;

    /**
     * Last text given to setTrackTitle. The receivers compare it with the no_track string to
     * decide whether to blank the title, and it survives recreation through the StatusText key.
     */
    private String statusText;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Registered in onStart for five audio-service actions and removed in onStop. The service may
     * be playing another screen's playlist, so every broadcast is ignored unless isPlayingPlaylist
     * says the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing extra or an unknown name makes it throw.
                String stateString = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Stopped: the seek bar and time go back to the start, the play button shows,
                    // and a blinking time label is frozen in its visible state.
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again the first
                        // time it is needed after a restart.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Radio131085.this.setTimeText("0:00");
                        updatePlayButtons(false);

                        if ((seekTicker != null) &&
                                (currentTimeView != null))
                        {
                            seekTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows something other than the
                        // no-track placeholder, so the placeholder stays on screen after a stop.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    // Preparing: the title shows what the service reports as now playing, and
                    // updatePlayButtons(true) swaps play for pause before any sound starts. The
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if ((seekTicker != null) &&
                                (currentTimeView != null))
                        {
                            seekTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Radio131085.this.setTimeText("0:00");
                        break;

                    // Playing: refreshPlayerUi fills in the title and time and schedules
                    // progressUpdater, which then moves the time once a second while playback
                    // lasts.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);

                        if ((seekTicker != null) &&
                                (currentTimeView != null))
                        {
                            seekTicker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: starting seekTicker makes the time label blink until another state
                    // stops the ticker.
                    case Paused:
                        updatePlayButtons(false);
                        if (seekTicker != null)
                            seekTicker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, since each row can show its own playing,
                // paused or stopped state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same SEEK_POSITION value drives both the seek bar and the formatted time.
                // Without a seek bar only the text is updated.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String durationText = TimeFormatter.format(seekPosition);
                    Radio131085.this.setTimeText(durationText);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    String durationText = TimeFormatter.format(seekPosition);
                    Radio131085.this.setTimeText(durationText);
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty text falls back to the no_track string. If the service has
                // stopped and the title is not already that placeholder, the title is blanked
                // instead of showing stale text.
                String trackTitle =
                        intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0))
                    trackTitle = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() ==
                                AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    trackTitle = "";

                setTrackTitle(trackTitle);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                // Errors from the audio service replace the track title; a broadcast without a
                // message changes nothing.
                String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the playlist manager's five result actions. It moves the playlist
     * that the manager publishes through the static getCurrentPlaylist into this activity and into
     * the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist;

                // Worked out before the playlist field is replaced, because isSamePlaylist
                // compares against the old list. The service is refreshed only when it has no
                // playlist or is already playing this one, so playback of another screen's list is
                // left alone.
                boolean needRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Loaded and expanded playlists always start with repeat off; shuffle comes from
                // the saved preference through getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Radio131085_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters. mergeServicePlaylist copies the service's index and state
                    // into the new list before the view and the saved file are updated, so the
                    // highlighted row and the stored position match what is playing.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (needRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // A paused track on this playlist keeps its time label blinking after the
                    // swap.
                    if ((audioService != null) &&
                            isPlayingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (seekTicker != null)
                            seekTicker.start();
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist could be used, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean needRefresh = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist newPlaylist;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio131085_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (needRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner is hidden even when the manager published no playlist.
                hideRefreshProgress();
            }
            else if ("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only a failed expansion changes the UI, by stopping the refresh spinner. Save
                // and load errors are accepted silently.
                String statusString =
                        intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Set by audioConnection and cleared in onDestroy. It is not cleared on disconnect, so code
     * that reads it still checks for null before use.
     */
    private AudioService audioService;

    /**
     * audioServiceBound turns true only when the connection arrives. audioServiceStarting covers
     * the gap after bindService, so onStart and playTrack do not bind twice; onStop resets both.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceStarting = false;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds the service through a reference whose get() may return null; the
            // checks below cope with that.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // The UI is refreshed right away because broadcasts sent before binding were never
            // seen by this activity.
            refreshPlayerUi();
            if ((audioService != null) &&
                    isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (seekTicker != null)
                    seekTicker.start();
            }

            // Reconciles the two playlists. A service with no tracks is given this one without
            // auto-play. A service already holding the same playlist has its instance adopted here
            // and by the adapter, so both sides share one current index and playback state.
            if ((playlist != null) && (audioService != null))
            {
                Playlist otherPlaylist =
                        audioService.getPlaylist();

                if ((otherPlaylist == null) ||
                        (otherPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(otherPlaylist))
                {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(otherPlaylist);
                }

                // Auto-play may only start when the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist means canAutoPlay is false, so
                // returning to the screen keeps the paused track as it is.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent takes priority over the default of track
                // 0. Both requests are consumed whether or not they played, so a later connection
                // does not repeat them.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay) playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName)
        {
            // Only the flag is cleared; the next onStart binds again.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Connection for the audio cache service; cacheServiceBound and audioCacheService are set here
     * for the download, delete and progress actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache service first switches to the common cache file and then merges this
            // activity's own cache file into it, in that order.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131085_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName)
        {
            cacheServiceBound = false;
            // Losing the cache service also drops serviceBinding.
            serviceBinding = null;
        }
    };

    /**
     * Blinks the time label while playback is paused: each tick shows or hides currentTimeView and
     * flips titleVisible. Paused starts it; the Stopped, Preparing and Playing broadcasts stop it
     * and leave the label visible.
     */
    private BlinkTimer seekTicker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Local broadcast manager from onCreate; the same instance registers the receivers in onStart
     * and unregisters them in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
     * scroll view, and onPrepareDialog posts a scrollTo with it once the dialog has been laid out.
     */
    int trackInfoScrollY;

    private AudioCacheService audioCacheService;

    /**
     * The trackInfo text fields are filled by showTrackInfo and restored from saved state.
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Captured in onCreateOptionsMenu only while refreshActionNeeded is true and null otherwise.
     * showRefreshProgress and hideRefreshProgress use it to swap in the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With their current values only track info and share appear.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean canShare = true;

    private boolean showShareAction = true;

    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * The item whose info is being fetched. onSaveInstanceState stores it so that onCreate can
     * tell a fetch was in progress; it is cleared when the result is shown or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * True from the moment showTrackInfo shows the dialog until the dialog is closed or cancelled.
     * It is saved across recreation so onPrepareDialog only fills a dialog that should be visible.
     */
    boolean showingTrackInfo;

    /**
     * Volatile because other threads can touch it while the info tasks run. isNewBadHtml compares
     * a live stream URI with it, and a match skips the metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * The running info task. Cancelling the progress dialog, and onDestroy, cancel it;
     * showTrackInfo only forgets the reference.
     */
    TrackInfoTask infoTask;

    private boolean titleVisible = false;

    /**
     * Created when the activity object is built on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onRestart reloads and whether onStop saves, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set on a fresh launch that did not come from a notification. Track 0 then starts once both
     * the service and the playlist exist, whichever arrives last.
     */
    private boolean autoPlayPending;

    /**
     * Index from the AutoPlayTrack extra on a fresh launch; -1 when there is none or once it has
     * been used.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it when the item appears.
     */
    private boolean progressActionReady;

    /**
     * Keeps the refresh item in the options menu. It is true whenever the playlist is expandable.
     */
    private boolean refreshActionNeeded;

    /**
     * The playlist on screen. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * The control views are looked up lazily and cached. onStop drops the cached seek bar and
     * title view, and the next use looks them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private PlaybackController serviceBinding;

    /**
     * Background pass that brings the cache records for each playlist item in line with the cache
     * settings, the files on disk and the service's playback state. It returns true when any
     * record changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, since doInBackground reads it straight away.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
    {
        Radio131085 activity;

        @Override
        protected Object doInBackground(Object... items)
        {
            boolean result = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) &&
                    (activity.audioCacheService != null))
            {
                // The cache settings are read once, so the whole pass uses one consistent view of
                // them.
                boolean cachingEnabled =
                        CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled =
                        CacheSettings.isAutoDownloadEnabled();
                // With a service present, each item is also matched against the track being played
                // so its cache status can follow playback.
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, the current item becomes
                    // AudioItem.empty(), so no row here is treated as the current track.
                    boolean playingCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = playingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i += 1)
                    {
                        // Checked on every item so that a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri =
                                    item.uri;
                            boolean currentTrack =
                                    item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem =
                                        activity.audioCacheService.getItem(uri);

                                // An item marked cached whose file is missing, or for which
                                // caching is now off, loses its cached flag.
                                if (cachedItem.cached)
                                {
                                    if (!(cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cachedItem.fileName))).exists()))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cachedItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cachedItem.fileName))).exists())
                                        activity.audioCacheService.setItemFlag(uri,true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }

                                CacheItem.CacheState cachedState =
                                        cachedItem.state;
                                // With auto-download on, queued items are downloaded, except live
                                // streams and items that are not downloadable.
                                if (autoDownloadEnabled &&
                                        (cachedState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri);
                                }
                                else if ((cachedState == CacheItem.CacheState.PLAYING) ||
                                        (cachedState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!(playingCurrent && currentTrack))
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playingCurrent && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the file checks run; no playback status is
                    // touched.
                    int count =
                            activity.playlist.size();
                    for (int i = 0; i < count; i += 1)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri =
                                    item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem =
                                        activity.audioCacheService.getItem(uri);
                                if (cachedItem.cached)
                                {
                                    // A cached item whose file is still valid needs no change, and
                                    // continue skips the result flag for it.
                                    if (!(cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cachedItem.fileName))).exists()))
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    else
                                        continue;

                                    result = true;
                                }
                                else if (cachedItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cachedItem.fileName != null) &&
                                            (cachedItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(cachedItem.fileName))).exists())
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheItems =
                        activity.audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Runs on the UI thread; the list is redrawn only for a finished pass that changed
            // something.
            Boolean result = (Boolean) o;
            if ((!isCancelled()) && result &&
                    (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheUpdateTask cacheTask;

    /**
     * Moves the seek bar and time text on from the service's position, then posts itself again one
     * second later while the service is playing, so it stops on its own once playback pauses or
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        String durationText = TimeFormatter.format(seekPosition);
                        Radio131085.this.setTimeText(durationText);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        Radio131085.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        String durationText = TimeFormatter.format(seekPosition);
                        Radio131085.this.setTimeText(durationText);
                    }
                    else
                        Radio131085.this.setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * May be called from a background task callback. It drops the task and item references at
     * once, then posts the text building and showDialog to the UI thread through handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // info is compared by identity with what TrackInfo2.empty() returns. Any other
                    // object gets the song title and listener lines.
                    if ((info != null) &&
                            (info != TrackInfo2.empty()))
                    {
                        String newLine = System.getProperty("line.separator");

                        // Example: item title "Jazz" and song title "Blue" give "Jazz", two line
                        // separators, then "Blue". An empty song title leaves just "Jazz".
                        trackInfoTitle =
                                info.getSongTitle().length() > 0 ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;

                        // status 0 selects the offline text; any other value selects online.
                        // The listener counts and bitrate fill the format arguments of the string
                        // resources.
                        trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Each new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running info task without cancelling it.
     */
    void clearTrackInfoTask()
    {
        infoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        trackInfoItem = null;
    }

    // Keeps the service's playlist position when a freshly loaded playlist replaces it
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist, nothing is handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list equals the one on screen, its index is kept as is and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist identity returns at once, so the service keeps playing
                    // its own list and is not given this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is used only if the item at that index is the item being
                    // played. Otherwise the item is searched for in the new list, by item and then
                    // by URI. Example: if the playing track moved from position 5 to 2 in the
                    // reloaded list, indexOf returns 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service had no playlist or had this one, so the service always
            // ends up with the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text: title, then any of artist, album and year in parentheses, then the
     * URI if the item may be shared, all placed into the listening_to string. Example: title
     * "Jazz", no artist, album "B", year "C" gives "Jazz (B, C)". With no title only the URI is
     * used.
     */
    private String describeItem(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String feed = item.artist;
                String lang = item.album;
                String net = item.year;

                boolean hasFeed = (feed != null) && (feed.length() > 0);
                boolean hasLang = (lang != null) && (lang.length() > 0);
                boolean hasNet = (net != null) && (net.length() > 0);

                if (hasFeed || hasLang || hasNet)
                {
                    title += " (";

                    if (hasFeed)
                    {
                        title += feed;

                        if (hasLang)
                            title += ", " + lang;
                        if (hasNet)
                            title += ", " + net;
                    }
                    else if (hasLang)
                    {
                        title += lang;

                        if (hasNet)
                            title += ", " + net;
                    }
                    else if (hasNet)
                        title += net;

                    title += ")";
                }

                if (item.isShareable())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                message = title;
            }
            else
            {
                String url = item.uri;

                if ((url != null) && (url.length() > 0))
                    message = item.uri;
            }
        }

        // The listening_to format is applied even when the description is empty.
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Sound setting needs the storage permission. The context menu group (1 to 3) is also the
     * permission request code, so onRequestPermissionsResult can tell which sound type to set. If
     * permission is already granted, the sound is set at once and the pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // If no rationale is needed, the system prompt appears directly; otherwise the
            // rationale dialog comes first and asks again only when the positive button is
            // pressed.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                ActivityCompat.requestPermissions(this, new String[]
                                {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            else
            {
                String message =
                        getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener saveClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                    int which)
                            {
                                switch (which)
                                {
                                    // The request code comes from the field rather than the method
                                    // argument, because the dialog may answer later; at that point
                                    // the field still holds the same type.
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131085.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener stopCreateListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, saveClickListener, stopCreateListener);
            }
        }
        else
        {
            // Maps the menu group to the RingtoneManager type that SetRingtoneService receives.
            switch (type)
            {
                case RINGTONE_TYPE:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_TYPE:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_TYPE:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored file if it is no older than maxAge. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent =
                new Intent("com.fenvetor.maryland.Radio131085.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio131085_PlaylistManager.class);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The mode goes onto both the screen's playlist and the service's playlist object, then into
     * the shared audio preferences under PLAYLIST_MODE, where getShuffleMode reads it back. A
     * toast appears only when a description is given; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist otherPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (otherPlaylist != null)
            otherPlaylist.shuffleMode = mode;

        SharedPreferences audioPreferences =
                getAudioPreferences();
        if (audioPreferences != null)
        {
            SharedPreferences.Editor editor =
                    audioPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
            showToast(description);
    }

    /**
     * The service, the screen's playlist and the REPEAT_MODE preference are all updated. A
     * playlist delivered by the manager is still reset to repeat off by PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences audioPreferences =
                getAudioPreferences();
        if (audioPreferences != null)
        {
            SharedPreferences.Editor editor =
                    audioPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((description != null) && (description.length() > 0))
            showToast(description);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, clickListener)
                .setNegativeButton(R.string.DENY, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist; otherwise
     * the play button shows. The two are never visible together.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. onPrepareDialog uses it to skip
     * the metadata fetch for a stream URI equal to lastBadHtml.
     */
    private boolean isNewBadHtml(String html)
    {
        boolean result = ((html != null) && (!html.equals(lastBadHtml)));

        return result;
    }

    /**
     * Stores the pending request, then offers to open the system screen that grants this package
     * permission to change system settings. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS; a deny or cancel clears the pending request.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        int messageResource = R.string.write_settings_permission_request;
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        String message = Radio131085.this.getString(messageResource);

        DialogInterface.OnClickListener saveClickListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = null;

                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener stopCreateListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, saveClickListener, stopCreateListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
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
     * -1 means no colour was given, so the text colour of the toolbar theme is used, if the theme
     * attribute resolves. Otherwise the given tint is used. activeTint becomes the theme's accent
     * colour derived from that tint, and the tint is applied to the play, pause and stop icons and
     * the title and time text.
     */
    private void applyToolbarColor(int tint)
    {
        if (tint == -1)
        {
            int toolbarStyle = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarStyle != 0)
            {
                tint = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarStyle));

                currentTint = tint;
            }
        }
        else
            currentTint = tint;

        activeTint = currentTint;
        int toolbarStyle = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarStyle != 0)
        {
            activeTint = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarStyle), currentTint);
        }

        ImageView playIcon =
                (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(currentTint,
                    PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon =
                (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(currentTint,
                    PorterDuff.Mode.SRC_IN);

        TextView nameLabel =
                (TextView) findViewById(R.id.track_title);
        if (nameLabel != null)
            nameLabel.setTextColor(currentTint);

        TextView currentLabel =
                (TextView) findViewById(R.id.time_current);
        if (currentLabel != null)
            currentLabel.setTextColor(currentTint);

        ImageView stopIcon =
                (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(currentTint,
                    PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows a long toast naming the problem.
     * On success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setSound(final int trackIndex, final int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                            (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily, since it may not be cached yet when broadcasts arrive.
     */
    private void setTimeText(String durationText)
    {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(durationText);
    }

    /**
     * Sets the current index, then reads the item through the adapter, so an index the adapter
     * cannot resolve starts nothing. The play intent carries TRACK_INDEX. trackTitleView is
     * cleared so refreshPlayerUi takes the title from the service again. If the service is not
     * bound yet, binding is started and refreshing waits for onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();

        AudioItem item = (adapter != null) ?
                adapter.getItem(trackIndex) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                if (!audioServiceBound)
                {
                    audioServiceStarting = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                    return;
                }

                refreshPlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView)
                    findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int messageResource = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                messageResource = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                messageResource = R.string.ringtone;
                break;
            default:
                break;
        }

        if (messageResource != 0)
        {
            String typeName = getString(messageResource);
            return  typeName;
        }
        else
            throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        String value = "Radio".toLowerCase() + "_event";

        return value;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String value =
            getString(R.string.Radio131085_activity_title);

        return value;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String value =
            "Radio";

        return value;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared activityHelper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * After the settings screen closes, a still pending request is retried through
     * setSoundWithPermission, which then checks storage permission. If write access is still
     * missing, the request is dropped. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) &&
                            (permissionTrackIndex != -1))
                        setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play hands the playlist to the service and starts its current track, or track 0 when
            // there is no playlist, with the same player type 3 used in onStart.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int trackIndex =
                            (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    String label =
                            getEventName();
                    String category =
                            getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // If the service holds this playlist, previous and next go to it. Otherwise only
                // the on-screen cursor moves and the list is redrawn; nothing starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.RepeatMode repeatMode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String label =
                getEventName();
        String category =
                getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex)
    {
        // Each entry uses its group id for the action and its item id for the track index, which
        // onContextItemSelected reads back. Invalid indexes get no menu at all.
        if ((playlist == null) ||
                (!playlist.isValidIndex(trackIndex)))
            return;

        final AudioItem playItem = playlist.getItem(trackIndex);

        if (playItem != null)
        {
            String title = playItem.title;
            menu.setHeaderTitle(title);
            menu.add(TRACK_INFO_ITEM, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone radio, matching the check in setSound.
        if (canSetRingtone && hasPhoneService())
            menu.add(RINGTONE_TYPE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (canSetNotification)
            menu.add(NOTIFICATION_TYPE, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (canSetAlarm)
            menu.add(ALARM_TYPE, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (canShare)
            menu.add(SHARE_TYPE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks an item that did
        // not come from this menu.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info only stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == TRACK_INFO_ITEM)
        {
            if (playlist != null)
            {
                AudioItem playItem = playlist.getItem(trackIndex);
                if (playItem != null)
                {
                    playItem.type.isLiveStream();
                    trackInfoItem = playItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case SHARE_TYPE:
                // Sharing sends the describeItem text as plain text with ACTION_SEND; if the text
                // is empty, the station name is used instead.
                if (canShare)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null)
                        {
                            String itemName =
                                    describeItem(shareItem);
                            if (itemName.length() == 0)
                                itemName =
                                        getString(R.string.listening_to, StationNames.getStationName(this, stationColor));

                            Intent sendIntent =
                                    new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");

                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemName);

                            intent = sendIntent;
                        }
                        else
                            Toast.makeText(Radio131085.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Radio131085.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // The ringtone, notification and alarm entries need system-settings write access
            // first; setSoundWithPermission then handles the storage permission.
            case RINGTONE_TYPE:
                if (canSetRingtone)
                {
                    int type = RINGTONE_TYPE;

                    if (canWriteSettings())
                        setSoundWithPermission(type, trackIndex);
                    else
                        requestWriteSettings(type, trackIndex);

                    return true;
                }
                break;

            case NOTIFICATION_TYPE:
                if (canSetNotification)
                {
                    int type = NOTIFICATION_TYPE;

                    if (canWriteSettings())
                        setSoundWithPermission(type, trackIndex);
                    else
                        requestWriteSettings(type, trackIndex);

                    return true;
                }
                break;

            case ALARM_TYPE:
                if (canSetAlarm)
                {
                    int type = ALARM_TYPE;

                    if (canWriteSettings())
                        setSoundWithPermission(type, trackIndex);
                    else
                        requestWriteSettings(type, trackIndex);

                    return true;
                }
                break;

            // Downloads go straight to the bound cache service, or else through a DOWNLOAD intent
            // that starts it without auto-play. Live streams and items that cannot be downloaded
            // are skipped and fall through to the default result.
            case DOWNLOAD_ITEM:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(playItem.uri);
                        else
                        {
                            Intent downloadIntent =
                                    new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                    playItem.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                        return true;
                    }
                }
                break;

            // Builds a PendingIntent that will start AudioService's play action for this track
            // once the download finishes. The intent carries the playlist id, the manager's action
            // prefix, the title and a pending load intent, so the service can reload this playlist
            // itself.
            case DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if ((playItem != null) && playItem.isDownloadable() && !playItem.type.isLiveStream())
                    {
                        // Separate request codes from NotificationIds.next() keep the play and
                        // load PendingIntents from matching each other or earlier ones.
                        int code = NotificationIds.next();
                        Playlist currentPlaylist =
                                playlist;

                        String title =
                                playItem.title;

                        Intent playServiceIntent =
                                new Intent("com.fenvetor.maryland.audio.action.PLAY",
                                        null, this, AudioService.class);

                        playServiceIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                                trackIndex);
                        playServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE",
                                3);

                        if (currentPlaylist != null)
                            playServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131085_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playServiceIntent.putExtra("com.fenvetor.maryland.extra.TITLE",
                                    title);

                        Intent loadIntent =
                                Radio131085_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                        playServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        NotificationIds.next(),
                                        loadIntent, 0));

                        PendingIntent playIntent =
                                PendingIntent.getService(this,
                                        code,
                                        playServiceIntent, 0);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadItem(playItem.uri, false, true, playIntent);
                            else
                            {
                                Intent downloadIntent =
                                        new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                        playItem.uri);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
                                        playIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it the entry does
            // nothing.
            case REMOVE_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null)
                    {
                        audioCacheService.cancelDownload(playItem.uri);

                        return true;
                    }
                }
                break;

            case DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null)
                    {
                        // A delete goes to the bound cache service, or else to a DELETE intent
                        // that starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(playItem.uri);

                            return true;
                        }
                        else
                        {
                            Intent deleteIntent =
                                    new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                    playItem.uri);

                            startService(deleteIntent);

                            return true;
                        }
                    }
                }
                break;

            case PLAY_ITEM:
            case INFO_ITEM:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds.
            case PAUSE_ITEM:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;

            case STOP_ITEM:
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;

            // For the playing row, playback stops first; in both cases the cache service resets
            // the stored progress for the track's URI to 0. The list is redrawn only when
            // something was reset.
            case RESET_ITEM_PROGRESS:
                if ((audioService != null) &&
                        (playlist != null))
                {
                    boolean result = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        result = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                        result = true;
                    }

                    if (result)
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that leave the switch through break still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in a fixed order: inflate the controls, wire the buttons, set up the list,
        // restore saved state, read the launch intent, then pick a playlist source.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131085_activity_title);

        ViewStub mediaControlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (mediaControlsStub != null)
        {
            mediaControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated root keeps the id from its layout. The stub must
            // be inflated before the play, pause and stop buttons are looked up below.
            mediaControlsStub.setInflatedId(View.NO_ID);

            View stubView = mediaControlsStub.inflate();
            if (stubView == null)
                mediaControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton =
                    (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its content, so layout can be skipped:
        recyclerView.setHasFixedSize(true);

        // Arranges the elements vertically, like a ListView control:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (stationColor == -1)
            stationColor = StationNames.getStationId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open dialog or a saved item means track info must be restored, which
            // changes the max age passed to loadPlaylist below.
            gettingTrackInfo = showingTrackInfo;

            // Keys must match onSaveInstanceState exactly, including the spelling of
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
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

            progressActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play values are read only on a fresh launch, so recreating the activity does
            // not start a track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded from file; any other playlist
        // is built at once from the resource arrays and shown.
        if (!Radio131085_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131085_track_types,
                    R.array.Radio131085_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Restoring track info passes 0 as the max age; otherwise the 24-hour limit
                // applies.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        PLAYLIST_MAX_AGE_MILLISECS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander creator =
                        new Playlist.PlaylistExpander(this);
                creator.path = "Radio131085/radio_playlist_515079_504518_131085";
                creator = creator.addTracks(this, R.array.Radio131085_track_files,
                        R.array.Radio131085_track_titles,
                        R.array.Radio131085_track_descriptions,
                        R.array.Radio131085_track_types);
                creator.loadMode = Playlist.LoadMode.AUTOMATIC;
                creator.shuffleMode = getShuffleMode();
                creator.repeatMode = Playlist.RepeatMode.OFF;
                creator.id = getClass().getName();
                playlist = creator.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, its result arrives later as a broadcast. Only the flags
            // are set here, and the spinner shows if it is expanding.
            if (savedInstanceState == null)
            {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio131085_track_types,
                                R.array.Radio131085_track_files);
            }

            if (Radio131085_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch colour
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The info dialog clears showingTrackInfo on close or cancel, so a later recreation
            // does not show it again.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory =
                        LayoutInflater.from(Radio131085.this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info,
                                null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("")
                        .setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdlg = new ProgressDialog(
                        Radio131085.this);

                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch and forgets its item.
                // With no task running, the dialog just closes.
                pdlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);

                                    infoTask = null;
                                    trackInfoItem = null;

                                    Radio131085.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                dialog = pdlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater =
                getMenuInflater();
        inflater.inflate(
                R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon when showShareAction is set;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists. A spinner that was requested
        // before the menu existed is shown now.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled and the service reference dropped, so late callbacks find
        // nothing to update.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            // The share text prefers the service's now-playing text (unless it is the no-track
            // placeholder) plus a shareable URI. Next comes a description of the playlist's
            // current item, and last the station name.
            case R.id.share:
            {
                String message = "";
                if ((audioService != null) &&
                        audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.isShareable())
                        {
                            if (message.length() > 0)
                                message += " ";

                            message += item2.uri;
                        }
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getStationName(this, stationColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle and repeat items return false when not handled so that
            // super.onOptionsItemSelected also sees them; missing playlists make repeat items fall
            // through the same way.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshPlaylistView can
                // scroll back to it once the new list arrives.
                savePlaybackState();
                expandPlaylist();

                String label = getEventName();
                String category = getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback cursor each time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Fills the dialog only while it should be visible and its view exists.
            if (!showingTrackInfo || (trackInfoView == null))
                return;

            // An empty title shows the track_has_no_title text. Each other section hides its
            // heading, divider and text together when its field is null or empty.
            TextView text = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
            if (text != null)
                text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);

            text = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);

            text = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);

            text = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            text = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);

            text = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog's layout, when the scroll
                    // view has a height to scroll within.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks a fetch for trackInfoItem. Live streams use StreamMetadataTask unless the URI
            // matches lastBadHtml, in which case empty info is shown straight away. Assets use
            // AssetInfoTask and everything else UrlInfoTask.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;

                        StreamMetadataTask.Callback callback =
                                new Radio131085StreamCallback(this, item);
                        StreamMetadataTask createdTask = new StreamMetadataTask(callback);
                        infoTask = createdTask;
                        createdTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else
                {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new Radio131085TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask createdTask =
                                new AssetInfoTask(callback);
                        infoTask = createdTask;
                        try
                        {
                            String uri =
                                    item.uri;
                            String folder =
                                    playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix. Example: folder
                            // "Radio" and URI "a.mp3" open "Radio/a.mp3".
                            if ((folder != null) && (!"".equals(folder)))
                                uri = folder + "/" + uri;

                            createdTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new Radio131085NoInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        UrlInfoTask createdTask =
                                new UrlInfoTask(callback);
                        infoTask = createdTask;
                        createdTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no item to fetch, an error runnable is posted instead.
                if (handler != null)
                    handler.post(new Radio131085ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the menu group from setSoundWithPermission and maps back to the
        // RingtoneManager type. The sound is set only if the first result is granted, and the
        // pending fields are cleared in every case.
        switch (requestCode)
        {
            case RINGTONE_TYPE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_TYPE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_TYPE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists only. An EXPANDED status expands again; a SAVED status reloads
        // the file within the 24-hour limit.
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio131085_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item in progress is saved only when present; onCreate treats its presence as a fetch
        // to resume.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    // The live scroll offset is read only while the dialog is showing; otherwise
                    // the key is left out and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressActionReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is refreshed on every start.
        this.playbackMode =
                PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed. The starting flag prevents
        // a second bind while one is pending.
        if ((!audioServiceBound) && (!audioServiceStarting))
        {
            audioServiceStarting = true;

            Intent audioServiceIntent =
                    new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);

            audioServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE",
                    3);

            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets it to null so
        // the next onStart registers it again.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver =
                    new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131085.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Brings the controls up to date with a service that may already be bound.
        refreshPlayerUi();
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its playback state
     * and current index in this activity's private preferences. refreshPlaylistView scrolls back
     * to the saved row.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int displayedIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (displayedIndex == -1)
            displayedIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", displayedIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and holds the same playlist as this screen, not just
        // any playlist.
        boolean result = (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Seeds the manager with a playlist carrying this screen's path, id, shuffle mode and repeat
     * off, then sends the track resource array ids. The manager is asked to save after expanding.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.fenvetor.maryland.Radio131085.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio131085_PlaylistManager.class);

        final Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Radio131085/radio_playlist_515079_504518_131085";
        builder.loadMode =
                Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio131085_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131085_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131085_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131085_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131085_track_types);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, so row views and
        // listeners stay in place.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131085));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences =
                getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Restores the scroll position saved by savePlaybackState, defaulting to the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null)
        {
            // Same auto-play rule as onServiceConnected. Without a bound service, nothing is
            // consumed and onServiceConnected acts instead once it connects.
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * The saved preference wins, then the screen's playlist, then the service, and SEQUENTIAL
     * last. valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences audioPreferences = getAudioPreferences();
        String modeName = (audioPreferences != null) ?
                audioPreferences.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            result = Playlist.ShuffleMode.valueOf(modeName);

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            {
                AudioService audioService = this.audioService;
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private SharedPreferences getAudioPreferences()
    {
        // Shared under one fixed name, so shuffle and repeat choices are read from the same store
        // whatever screen wrote them.
        SharedPreferences preferences = getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android M, apps need no special grant to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean hasPhoneService()
    {
        boolean result = true;

        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone radio.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private void showRefreshProgress()
    {
        // Without the menu item yet, remember to start once it exists
        boolean saveActionReady = (refreshMenuItem == null);

        // Replaces the refresh icon with the spinner layout.
        if (!saveActionReady)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);

        progressActionReady = saveActionReady;
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressActionReady = false;
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent("com.fenvetor.maryland.Radio131085.PlaylistManager.action.SAVE", null,
                        this, Radio131085_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio131085_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshPlayerUi()
    {
        if ((audioService != null) &&
                isPlayingPlaylist())
        {
            // The title is taken from the service only when no title view is cached, which is the
            // case after playTrack or onStop. While playing, progressUpdater is scheduled to run
            // in one second.
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    String durationText = TimeFormatter.format(seekPosition);
                    Radio131085.this.setTimeText(durationText);
                }
                else
                    Radio131085.this.setTimeText("0:00");

                if (audioService.isPlaying() &&
                        (currentTimeView != null))
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");

            // Without a service holding this playlist, nothing here changes.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only when the manager is neither saving nor expanding, so a save cannot overlap
        // its own work.
        if (this.playlistExpandable && !Radio131085_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags so the next onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioServiceStarting = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Views cached for broadcasts are dropped and looked up again after a restart.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour; the controls keep their background, but the text colour is
        // still applied.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main is the layout that onCreate searches for the controls stub, the list and the
        // ad container.
        setContentView(R.layout.audio_main);
    }
}
