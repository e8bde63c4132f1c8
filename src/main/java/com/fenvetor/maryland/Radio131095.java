/*
 * Runs one radio station's screen: a track list with play, pause and stop controls that drive a
 * bound AudioService, plus context-menu actions for sharing, track info, caching and setting
 * sounds. In onCreate the playlist is either built straight from resource arrays or requested from
 * the Radio131095_PlaylistManager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * undoes both. The playlist field is shared with the service through syncServicePlaylist,
 * playTrack and onServiceConnected, and service broadcasts keep the buttons, title and elapsed
 * time in step. Setting a ringtone passes through a fixed chain: the write-settings screen, then
 * the storage permission, then SetRingtoneService.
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter listeners;
 * setupList passes this activity to the adapter for row clicks and row context menus.
 */
public class Radio131095 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * A value of -1 means the station is not resolved yet; onCreate fills it from StationNames,
	 * and the share actions use it for their fallback text.
	 */
	int stationId = -1;
	/**
	 * Dialog ids for showDialog and removeDialog; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
	 * starts the fetch, and showTrackInfo later swaps that dialog for DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Remembers which sound type and row a context-menu request was for, across the rationale
	 * dialog, the system permission prompt and the write-settings screen; -1 means nothing is
	 * pending, and each exit path resets both fields.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private static boolean firstRun = true;
    /**
     * Reused by showToast, so quick repeated toggles replace the text of one toast rather than
     * queueing several.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int highlightColor = -536870913;
    private int toolbarSwatch;

	/**
	 * These flags gate both the context-menu entries and their handlers; with these starting
	 * values the ringtone, notification and alarm entries are not added, while sharing is offered
	 * in the row menu and as a toolbar icon.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * True when the track arrays need the PlaylistManager to expand them; it decides whether
	 * onCreate loads asynchronously, whether onStop saves the playlist and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; the first point where both the
     * playlist and the service exist (setupList or onServiceConnected) then plays track 0 if the
     * service is idle.
     */
    private boolean autoPlayPending;
	private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
     * state; it takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
	/**
	 * Passed to the cache service on connect: the audio cache file becomes its current file and
	 * the station cache file is merged into it. The playlist file name goes with every load, save
	 * and expand request.
	 */
	private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
	private static final String CACHE_FILE_NAME = "Radio131095_cache.dat";
	private static final String PLAYLIST_FILE_NAME = "Radio131095_playlist.json";
	private boolean retainedInstance;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested stops onStart from
	 * binding a second time while a bind is in flight. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
	 * string to decide when a stopped player blanks the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; task
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stores the bound AudioService and reconciles this screen's playlist with the one the service
	 * already holds.
	 */
	private ServiceConnection audioConnectionListener = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The reference can yield null, which is why the later steps test audioService before
			// use.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the controls from the service before the playlists are reconciled, so the
			// buttons match what is already playing.
			refreshPlaybackUi();
			// Playback of this playlist already paused when the screen reconnects: the elapsed
			// time starts blinking, just as a Paused broadcast would make it.
			if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))

			{
				if (progressBlinker != null) {
					progressBlinker.start();

				}
			}

			// An empty service receives this playlist without auto-play. If the service holds the
			// same playlist, this screen adopts the service's object so both sides share one
			// current index and state, and the adapter is pointed at it.
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList == null) || (serviceList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(serviceList))
				{
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}

				// A pending auto-play only starts when the service is stopped, or paused on a
				// different playlist, so an ongoing session is not cut off; the flags are cleared
				// either way so it happens once.
				if (autoPlayTrack >= 0)
				{
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist()))))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * On connect the current cache file is switched first and the station file merged into it
	 * second; on disconnect the playback controller reference is dropped too.
	 */
	private ServiceConnection cacheConnectionListener = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile(AUDIO_CACHE_FILE_NAME);
			audioCacheService.mergeCachedFile(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playbackController = null;
		}
	};
	private boolean cacheBound;
	private PlaybackController playbackController;

	/**
	 * Flipped on each blink tick, so the next tick restores the opposite visibility.
	 */
	private boolean timeVisible = false;
	/**
	 * Each run toggles the elapsed-time view, so the time blinks while paused. Callers that call
	 * stop() then force the view VISIBLE, because the last toggle may have left it hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. A position of -1 means none is known and shows
	 * 0:00. The runnable reposts itself only while the service is playing, so the loop ends by
	 * itself on pause or stop; it posts on the seek bar when there is one, else on the time view.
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
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu applies it once the item is built.
	 */
	private boolean progressActive;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	private TextView timeCurrentView;
	/**
	 * Set while the track info dialog is open and cleared by its close and cancel handlers;
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog; they are written by
	 * showTrackInfo and restored in onCreate, so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable, so a recreated activity
	 * can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with the item uri by isNewTrackInfo and carried through the instance state; it is
	 * volatile, so a write from another thread is seen here.
	 */
	volatile String lastBadHtml;
	private TextView trackTitleView;
	private SeekBar seekBar;

    /**
     * Handles the PlaylistManager broadcasts for loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: the service receives the new list only if
                // it had none or was holding this screen's old list, so another screen's playback
                // is left alone.
                boolean updatePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null) {
                        updatePlaylist = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatePlaylist = true;
                    }
                }

                // Repeat always starts OFF after a load, while the shuffle mode comes from the
                // saved preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupList carries the service's current track index into the
                    // new list, so the highlighted row matches what is playing; the list is then
                    // saved back to file.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Mirrors onServiceConnected: a paused session of this playlist makes the time
                    // blink.
                    if ((audioService != null) && (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, for example one older than the requested maximum age, so
                // the list is rebuilt by expansion, which answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that nothing is saved here, because the expand
                // request asked the manager to save after expanding. The spinner is hidden even
                // when no playlist came back.
                boolean updatePlaylist = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null) {
                        updatePlaylist = true;
                    } else if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}

            else if ("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must hold a PlaylistStatus constant name, since valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the
                // screen, by hiding the spinner.
                String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and with the
     * service's current playback. It reads everything through its activity field, which must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio131095 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;
            // Needs both a playlist and a connected cache service; without them it reports no
            // change.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // With caching disabled, autoRemove is false, which makes every itemExists test
                // false, so any cached flag is cleared and DOWNLOADED entries fall back to NONE.
                boolean autoRemove = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item counts as the playing track only when the service
                    // holds this playlist; otherwise the empty item matches no row.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem track;
                    if (samePlaylist) {
                        track = activity.audioService.getCurrentItem();
                    } else {
                        track = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // Checks isCancelled between tracks, so cancelling in onStop ends the scan
                    // early.
                    for (int tr = 0; (tr < trackCount) && (!isCancelled()); tr++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(tr);
                        if (trackItem != null)
                        {
                            String filename = trackItem.uri;
                            boolean playingTrack = trackItem.isSameAs(track);

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                // A record marked cached whose file no longer exists is unflagged.
                                if (item.cached)
                                {
                                    boolean itemExists = (autoRemove) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (!itemExists)
                                    {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemExists = (autoRemove) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (itemExists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // With auto-download on, QUEUED entries start downloading, but
                                // only for downloadable tracks that are not live streams.
                                if ((autoCache) && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if ((!samePlaylist) || (!playingTrack))
                                    {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track takes STREAMING, PLAYING or PAUSED from the
                            // service; when the service is doing neither, continue skips the
                            // update flag.
                            if ((samePlaylist) && (playingTrack))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service, only the disk checks run. The continue statements
                    // skip the update flag when a record needed no change.
                    int trackCount = activity.playlist.size();
                    for (int tr = 0; (tr < trackCount) && (!isCancelled()); tr++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(tr);
                        if (trackItem != null)
                        {
                            String filename = trackItem.uri;

                            if (activity.audioCacheService.hasItem(filename))
                            {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                if (item.cached)
                                {
                                    boolean itemExists = (autoRemove) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (itemExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename, false);
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean itemExists = (autoRemove) && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
                                    if (itemExists) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null) {}
            }
            // Tells onPostExecute whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread and redraws the rows only after a completed scan that
            // changed something.
            if ((!isCancelled()) && (result.booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Listens for ringtone-set and ringtone-error broadcasts; both branches are empty, so neither
     * outcome changes the screen.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {}

            if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls. It returns at once unless the service
     * holds this screen's playlist, so playback started elsewhere leaves these controls untouched.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");

                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf to succeed.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState)
                {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the time to 0:00.
                    case Preparing: 
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if ((progressBlinker != null) && (timeCurrentView != null))
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing: 
                        refreshPlaybackUi();
                        updateControls(true);
                        if ((progressBlinker != null) && (timeCurrentView != null))
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused brings the play button back and starts the time blinking.
                    case Paused: 
                        updateControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped: 
                        // The seek bar is looked up again because onStop sets the field to null.
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if ((progressBlinker != null) && (timeCurrentView != null))
                        {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already reads the no_track
                        // text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the playing marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position extra defaults to 0 and is written to the seek bar and to
                    // the time text.
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While stopped, new text blanks the title
                // instead: if the title reads Song A and Song B arrives after a stop, the title
                // becomes empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))

                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {}

            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                // A service error message is shown in the title slot; a missing message leaves the
                // title as it was.
                String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (message != null) {

                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist playlistToPlay)
	{
		// Does nothing when the service or the given playlist is null.
		if ((audioService != null) && (playlistToPlay != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Compared with the playlist field rather than the argument: when the service
				// already holds an equal list, the index search is skipped and only the state is
				// copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A playlist with a different identity is not handed over at all, so the
					// service keeps its own list.
					if (!servicePlaylist.isSamePlaylist(playlistToPlay)) {
						return;
					}
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item. Otherwise that item is found in the new list, first as an object and
					// then by uri: an item at index 4 before that now sits at 2 gives index 2.
					if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceTrackIndex = playlistToPlay.indexOf(serviceItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = playlistToPlay.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}
					// A search that found nothing leaves -1, which is not a valid index, so the
					// new list keeps its own current index.
					if (playlistToPlay.isValidIndex(serviceTrackIndex)) {
						playlistToPlay.setCurrentIndex(serviceTrackIndex);
					}
				}
				// Copies the live state so the rows show playing or paused correctly; this branch
				// is skipped when the service has no playlist yet.
				playlistToPlay.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlistToPlay);
			audioService.playerType = 3;
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml, and false for null; onPrepareDialog
	 * uses a false result to show a live stream's info without fetching.
	 */
	private boolean isNewTrackInfo(String bad7Url)
	{
		return (bad7Url != null) && (!bad7Url.equals(lastBadHtml));
	}

	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem()
	{
		pendingItem = null;
	}

	/**
	 * Only a PHONE_TYPE_NONE device counts as no phone, and a missing TelephonyManager counts as a
	 * phone; this hides the ringtone entry and blocks setting ringtone type 1.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True when the service holds a playlist matching this screen's by isSamePlaylist, whether or
	 * not it is playing; the receivers, controls and prev/next handling rely on it.
	 */
	private boolean isPlaylistPlaying() {
		if ((audioService != null) && (playlist != null)) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
		return false;
	}

	/**
	 * Asks the manager to read the playlist file, passing maxAge as the allowed age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131095.PlaylistManager.action.LOAD", null, this, Radio131095_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist goes through the manager's static slot, because the intent carries only the
	 * file name; it must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131095.PlaylistManager.action.SAVE", null, this, Radio131095_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio131095_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before the options menu exists, the request is only remembered in progressActive; once the
	 * item exists, its action view is swapped for the progress layout.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressActive = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only when the
	 * cached view is null, which happens after playTrack or onStop, and the progress poll starts
	 * after a one-second delay when the service is playing.
	 */
	private void refreshPlaybackUi()
	{
		if ((audioService != null) && (isPlaylistPlaying())) {

			if (audioService.hasTrack())
			{
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if ((audioService.isPlaying()) &&
						(timeCurrentView != null)) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}

			}
			else
			{
				// A service with no track shows 0:00.
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	private void setTimeText(String timeText)
	{
		// The view is looked up once and cached; a layout without it makes this a no-op.
		if (timeCurrentView == null) {
			timeCurrentView = ((TextView)findViewById(R.id.time_current));
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded before the view check, so the text is still saved with the instance state when
		// no title view exists.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the local current index, then reads the item through the adapter. Nothing is sent when
	 * the adapter or the item is missing; otherwise the service gets the playlist, auto-play off
	 * and a play intent with the track index.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes the next refreshPlaybackUi rewrite the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				// Binds with the same play intent and BIND_AUTO_CREATE. The UI
				// refresh is then left to onServiceConnected.
				bindService(intent, audioConnectionListener, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Pause shows only when playback is on and belongs to this playlist, and play shows otherwise;
	 * the stop button is not changed.
	 */
	private void updateControls(boolean playing)
	{
		boolean showPause = (playing) && (isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds share text as Title (artist, album, year), leaving out empty parts and adding the uri
	 * for shareable items; untitled items use the uri alone. Title Song, artist Band and year 1999
	 * give Song (Band, 1999). The result is always passed through the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if ((haveArtist) || (haveAlbum) || (haveYear))
				{
					itemTitle = itemTitle + " (";
					if (haveArtist)
					{
						itemTitle = itemTitle + artist;
						if (haveAlbum) {
							itemTitle = itemTitle + ", " + album;
						}
						if (haveYear) {
							itemTitle = itemTitle + ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemTitle = itemTitle + album;
						if (haveYear) {
							itemTitle = itemTitle + ", " + year;
						}
					}
					else
					{
						if (haveYear) {
							itemTitle = itemTitle + year;
						}
					}
					itemTitle = itemTitle + ")";
				}
				if (item.isShareable()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
				title = itemTitle;
			}
			else
			{
				String trackFile = item.uri;
				if ((trackFile != null) && (trackFile.length() > 0)) {
					title = item.uri;
				}
			}
		}
		title = getString(R.string.listening_to, new Object[] { title });
		return title;
	}

	/**
	 * Play, pause and stop go to the service as intents; play hands over the playlist first, so
	 * the track index resolves against it, and uses index 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
				intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

				startService(intent);

				eventName();
				getActivityTitleForAnalytics();

			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go through the service only when it holds this playlist; otherwise
			// they just move the local index and redraw the rows.
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the saved preference;
			// repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF: 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: 
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			}
		}
	}

	/**
	 * A saved PLAYLIST_MODE preference wins; without one, the mode falls back to the playlist,
	 * then to the service, then to SEQUENTIAL. A saved name that is not a ShuffleMode constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both this screen's playlist and the service's playlist object, then
	 * saves it. The toast appears only for non-empty text, so the menu items, which pass null,
	 * change it silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist resumePlaylist = null;
		if (audioService != null) {
			resumePlaylist = audioService.getPlaylist();
		}
		if (resumePlaylist != null) {
			resumePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null)
		{
			boolean display = toastMessage.length() > 0;
			if (display) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * Goes through the service setter and is saved under REPEAT_MODE; the load and expand paths in
	 * this class set OFF rather than reading that key.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null)
		{
			boolean display = toastMessage.length() > 0;
			if (display) {
				showToast(toastMessage);
			}
		}
	}

	/**
	 * A named preferences file, kept apart from getPreferences(0), which holds the list scroll
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playback state and current
	 * track; commit writes synchronously before returning.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the playlist shell with an expander, places it in the manager's static slot and sends
	 * the resource array ids to expand, asking the manager to save the result afterwards. The
	 * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131095_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131095/radio_playlist_515079_504518_131095";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Playlist expandedPlaylist = expander.build();
		Radio131095_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131095_track_files);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131095_track_titles);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131095_track_descriptions);

		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131095_track_types);

		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls back to the saved
	 * row. The auto-play rule matches onServiceConnected; with nothing pending it returns early,
	 * and after either auto-play branch autoPlayPending is cleared.
	 */
	private void setupList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131095));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0)
			{
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceHasPlaylist)))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!serviceHasPlaylist)))
					playTrack(0);
			}
			else {
				return;
			}

			autoPlayPending = false;
		}
	}

	private void requestRingtonePermission(int requestType, int trackIndex)
	{
		// Saved first, so the asynchronous permission result can still find the row.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// The request code equals requestType (1, 2 or 3) so
		// onRequestPermissionsResult can tell which sound type was asked for.
		int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// Any value other than 0 (PERMISSION_GRANTED) means the storage permission is missing: a
		// rationale dialog comes first when the platform asks for one, otherwise the system prompt
		// appears at once.
		if (permissionState != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE: 
								ActivityCompat.requestPermissions(Radio131095.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE: 
							default: 
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}
		int ringtoneType;
		// Already granted: request type 1 sets a ringtone (1), 2 a notification sound (2) and 3 an
		// alarm sound (4), matching the names in ringtoneTypeName.
		switch (requestType)
		{
			case 1: 
				setAsRingtone(trackIndex, 1);
				break;
			case 2: 
				ringtoneType = 2;
				setAsRingtone(trackIndex, ringtoneType);
				break;
			case 3: 
				ringtoneType = 4;
				setAsRingtone(trackIndex, ringtoneType);
				break;
		}
		// The request finished synchronously, so nothing stays pending.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the need, then opens the system screen for changing settings for this package; its
	 * return arrives in onActivityResult under request code 50. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: 
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvetor.maryland"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE: 
					default: 
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Maps the request code to the sound type the same way as requestRingtonePermission and uses
	 * the saved row. An empty grant array, as after a dismissed prompt, changes nothing, and the
	 * pending fields are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int ringtoneType;
		switch (requestCode)
		{
			case 1: 
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2: 
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					ringtoneType = 2;
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;
			case 3: 
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					ringtoneType = 4;
					setAsRingtone(pendingTrackIndex, ringtoneType);
				}
				break;
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the settings screen with write access continues to the storage step;
		// requestRingtonePermission then clears the pending fields itself.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 the check does not exist, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the row is invalid, the track is
	 * a live stream, or a ringtone is asked for on a device without phone service. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String message = getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(ringtoneType) });
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String message = getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(ringtoneType) });
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if ((!isPhone()) && (ringtoneType == 1))
				{
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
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
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler, which
	 * removes the progress dialog, rebuilds all info fields and shows DIALOG_TRACK_INFO from the
	 * top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";
					// A null result, or the object returned by TrackInfo2.empty() compared by
					// reference, shows only the item's own title and description.
					if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
						String infoLine = System.getProperty("line.separator");
						String songInfo = trackInfo.getSongTitle();
						// A song title from the stream is placed under the item title after a
						// blank line, using the platform line separator.
						if (songInfo.length() > 0) {
							trackInfoTitle = (item.title + infoLine + infoLine + songInfo);
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online. The block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						trackInfoShoutcast = (status + infoLine + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + infoLine + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + infoLine + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + infoLine + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) }));
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Maps 1, 2 and 4 to readable names; 3 and any other value throw IllegalArgumentException, so
	 * callers must convert request type 3 to 4 first.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resNameId;
		switch (ringtoneType)
		{
			case 1: 
				resNameId = R.string.ringtone;
				break;
			case 2: 
				resNameId = R.string.notification_sound;
				break;
			case 4: 
				resNameId = R.string.alarm_sound;
				break;
			case 3: 
			default: 
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resNameId);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The shared static helper decides whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String result = "Radio";
		return result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Radio131095_activity_title);
		return result;
	}

	/**
	 * Evaluates to radio_event.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private void showToast(String text)
	{
		// Empty or null text is ignored.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int headingColor)
	{
		// A swatch of -1 means none was found, so the controls background keeps its color; the
		// heading color is applied in every case.
		if (swatch != -1)
		{
			toolbarSwatch = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyColors(headingColor);
	}

	private void applyColors(int color)
	{
		// With -1 the accent comes from the toolbar theme's text color; if that theme cannot be
		// resolved, accentColor keeps its previous value. Play, pause, stop, title and time are
		// then tinted with it.
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		highlightColor = accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		eventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * The group id selects the action and the item id carries the row index, which
	 * onContextItemSelected reads back. A missing item gets a generic header and no track info
	 * entry.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);

				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				String title = getString(R.string.audio_context_menu_title);

				menu.setHeaderTitle(title);
			}
			if ((ringtoneMenuEnabled) && (isPhone())) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no row, so it goes to the superclass. A handled group that
		// reaches its break still falls through to return true, so only the default case is passed
		// on.
		Intent intent = null;
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case 1: 
				if (ringtoneMenuEnabled)
				{
					// The write-settings check comes before the storage permission, so a missing
					// settings grant takes the settings-screen path first.
					boolean canSet = canWriteSettings();
					if (canSet) {
						requestRingtonePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
					return true;
				}
				break;
			case 4: 
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String itemTitle = describeItem(selectedItem);
							// When describeItem yields empty text, the station name is shared
							// instead.
							if (itemTitle.length() == 0) {
								itemTitle = getString(R.string.listening_to, new Object[] { StationNames.getStationName(this, stationId) });
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", itemTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case 2: 
				if (notificationMenuEnabled)
				{
					boolean canSet = canWriteSettings();
					if (canSet) {
						requestRingtonePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
					return true;
				}
				break;
			case 3: 
				if (alarmMenuEnabled)
				{
					boolean canSet = canWriteSettings();
					if (canSet) {
						requestRingtonePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
					return true;
				}
				break;
			case 6: 
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						// Setting pendingItem before showDialog matters: onPrepareDialog reads it
						// to choose and start the fetch task.
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11: 
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
					{
						// Builds a PendingIntent that plays this row once its download finishes,
						// carrying the playlist id, the manager prefix and a load intent. Separate
						// codes from NotificationIds.next() keep the two PendingIntents from
						// matching each other.
						int index = NotificationIds.next();
						Playlist activePlaylist = playlist;

						String title = selectedItem.title;

						Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
						if (activePlaylist != null) {
							playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", activePlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131095_PlaylistManager.getPlaylistActionPrefix());

						if ((title != null) && (!title.isEmpty())) {
							playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
						}
						Intent loadIntent = Radio131095_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, index, playIntent, 0);
						if (autoPlayIntent != null)
						{
							// A bound cache service takes the call directly; otherwise a DOWNLOAD
							// intent with the same data starts it.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						eventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case 12: 
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(selectedItem.uri);
						}
						else
						{
							Intent intent2 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);
							intent2.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
							startService(intent2);
							return true;
						}
					}
				}
				break;
			case 13: 
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14: 
			case 15: 
				playTrack(id);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: 
				// Pause and stop act only when the row is the service's current track of this
				// playlist.
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selected = (samePlaylist) && (playlist.isCurrentIndex(id));
					if (selected)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent2);
						return true;
					}
				}
				break;
			case 17: 
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selected = (samePlaylist) && (playlist.isCurrentIndex(id));
					if (selected)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent2);
						return true;
					}
				}
				break;
			case 18: 
				// Resets the row's saved progress to 0; the current track is also stopped, and the
				// rows are redrawn when anything changed.
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selected = (samePlaylist) && (playlist.isCurrentIndex(id));
					if (selected)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						changed = true;
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: 
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent intent2 = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);
							startService(intent2);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The controls stub is inflated before the buttons are looked up, because the buttons live
		// in the radio_controls layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131095_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With View.NO_ID, the inflated root keeps the id from its own
			// layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}
		boolean restoringTrackInfo = false;
		// Restores the track info dialog state, title and menu flags; a saved pending item also
		// counts as restoring, so the playlist load below uses a maximum age of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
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
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// Auto-play is considered only on a fresh start, and a launch from a notification does
			// not trigger it.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null) && (!fromNotification);
		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the list.
		if (!Radio131095_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131095_track_types, R.array.Radio131095_track_files);

			if (playlistExpandable)
			{
				long maxAge = 0L;
				refreshNeeded = true;
				// maxAge stays 0 while a track info dialog is being restored; otherwise 86,400,000
				// ms (24 × 60 × 60 × 1000, one day) is sent as the maximum age.
				if ((!showingTrackInfo) && (!restoringTrackInfo)) {
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A list that needs no expansion is built synchronously from the resource arrays
				// and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131095/radio_playlist_515079_504518_131095";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio131095_track_files, R.array.Radio131095_track_titles, R.array.Radio131095_track_descriptions, R.array.Radio131095_track_types);

				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				setupList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				boolean wasExpandable = Playlist.isExpandable(this, R.array.Radio131095_track_types, R.array.Radio131095_track_files);

				playlistExpandable = wasExpandable;
				refreshNeeded = wasExpandable;
			}
			// Shows the spinner for an expansion that is still running.
			if (Radio131095_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// With AudioManager.STREAM_MUSIC, the volume keys adjust music here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Theme-derived tint until onToolbarSwatchReady supplies a heading color.
		applyColors(-1);
	}

	/**
	 * The progress dialog's cancel handler cancels the running fetch and removes the dialog. The
	 * info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the scroll
	 * offset, and closing or cancelling it clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO: 
				ProgressDialog dialog = new ProgressDialog(this);
				if (dialog != null)
				{
					String message = getString(R.string.getting_track_info);
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;

								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					result = dialog;
				}
				break;
			case DIALOG_TRACK_INFO: 
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			default: 
				result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog. Each section's heading, line and text are hidden when its value
		// is empty, and a missing title falls back to the track_has_no_title string.
		if ((id == DIALOG_TRACK_INFO) && (showingTrackInfo) && (trackInfoView != null))
		{
			TextView d7View = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (d7View != null)
			{
				String title;
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}
				d7View.setText(title);
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the text height is
						// known.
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
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams use a metadata task unless isNewTrackInfo is false, in which case
				// empty info is shown at once. Assets are opened through the playlist folder, so
				// folder music with uri a.mp3 opens music/a.mp3; anything else goes to a URL task.
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfo(item.uri))
					{
						pendingItem = item;

						StreamMetadataTask.Callback callbacks = new Radio131095StreamCallback(this, item);
						StreamMetadataTask task = new StreamMetadataTask(callbacks);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;

					TrackInfoCallback callbacks = new Radio131095TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callbacks);
						trackInfoTask = task;
						try
						{
							String initialUri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder))) {
								initialUri = folder + "/" + initialUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(initialUri);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							// With the asset missing the task never runs, so the dialog is removed
							// and the item's own title and description are shown here.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio131095NoInfoRunnable(this, item));
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(callbacks);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item to fetch, the dialog is dismissed with an unable-to-get
				// message.
				if (handler != null) {
					handler.post(new Radio131095ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share icon is pinned to the toolbar; otherwise the share item is removed.
		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set, and a spinner requested earlier
		// is applied now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = false;

		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The shuffle items leave handled false, so the superclass also receives them.
		switch (item.getItemId())
		{
			case R.id.goto_current_track: 
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off: 
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single: 
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all: 
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: 
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on: 
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop: 
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh: 
				// The scroll position is saved before expanding, so setupList can return to the
				// same row.
				savePosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share: 
				String itemTitle = "";
				// Share text comes first from the service's now-playing text plus the uri of a
				// shareable item, then from describeItem for the current row, and finally from the
				// station name.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						itemTitle = getString(R.string.listening_to, new Object[] { title });
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if ((serviceItem != null) && (serviceItem.isShareable()))
					{
						if (itemTitle.length() > 0) {
							itemTitle = itemTitle + " ";
						}
						itemTitle = itemTitle + serviceItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					itemTitle = describeItem(playlist.getCurrentItem());
				}
				if (itemTitle.length() == 0) {
					itemTitle = getString(R.string.listening_to, new Object[] { StationNames.getStationName(this, stationId) });
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", itemTitle);
				startActivity(intent);
				handled = true;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves unless the manager is already saving or expanding, then cancels the sync task,
		// unbinds, unregisters every receiver and drops the cached views so they are looked up
		// again.
		if ((playlistExpandable) && (!Radio131095_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnectionListener);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	} 

	@Override
	protected void onStart()
	{
		// Binds with a START intent unless a bind is already in place or requested, registers any
		// receiver that is missing, and refreshes the controls from whatever service is already
		// bound.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBindRequested))
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnectionListener, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131095.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Cleared again in onPause.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any fetch so its callback does not act on a destroyed activity, and drops the
		// service reference.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the value held in the field is not saved.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: a last status of EXPANDED expands
		// again, and SAVED reloads the file allowing it to be up to one day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio131095_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position each time the screen leaves the foreground.
		savePosition();
		retainedInstance = false;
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
	protected void setContentView()
	{
		// audio_main must contain the views this class looks up, such as the recycler, the
		// controls stub and the ad container.
		setContentView(R.layout.audio_main);
	}

}
