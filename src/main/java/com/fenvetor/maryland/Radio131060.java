/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, a seek
 * bar and elapsed time, a toolbar with share and refresh, and per-track context actions. The
 * playlist comes either from Radio131060_PlaylistManager, which is asked through started-service
 * intents and answers with local broadcasts, or from resource arrays when it cannot be expanded.
 * Playback goes through a bound AudioService, and cached files through AudioCacheService. The
 * playlist, audioService and audioCacheService fields are shared by the receivers, the service
 * connections, the menus and the background task. onStart binds the player and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so broadcasts only reach this
 * screen between those two calls.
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
 * Serves as the click listener for its own control buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, which receives this activity three times when it is created in
 * refreshPlaylistAdapter.
 */
public class Radio131060 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, override its modes, copy over the service's position, refresh the list, and hand
     * the playlist to the service if that service was on it. LOADED also saves and restarts the
     * paused blinker, while EXPANDED ends the refresh spinner. NOT_LOADED starts an expansion,
     * whose own reply comes back to this receiver as EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;

            if ("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Repeat always starts as OFF when a playlist arrives here, whatever the loaded
                // file or the REPEAT_MODE preference written by setRepeatMode holds.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Computed before the playlist field is replaced, because isSamePlaylist() must compare
                // the service's playlist with the one shown until now. A service with no playlist
                // counts as playing ours, so the freshly loaded playlist is handed straight to it.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null) {
                        playlistWasPlaying = true;
                    } else {
                        playlistWasPlaying = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                // getShuffleMode reads the saved PLAYLIST_MODE preference first, so the user's
                // last shuffle choice wins over the mode stored in the loaded file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot rather than the
                // intent; when that slot is null the whole branch is skipped and the list keeps
                // showing the previous playlist.
                Playlist currentPlaylist = Radio131060_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;   // Override loaded state
                    playlist.shuffleMode = shuffleMode; // Override loaded state
                    // Runs after playlist already points at the new object, so
                    // copyServicePlaylistState compares the service's playlist against the new one
                    // and, where it matches, moves the service's current index and playback state
                    // onto it.
                    copyServicePlaylistState(playlist);
                    refreshPlaylistAdapter();

                    // Saving right after a load writes the overridden repeat and shuffle modes and
                    // the copied index back to the JSON file.
                    savePlaylist();

                    // playlistWasPlaying can only be true after audioService was found non-null
                    // above, so the calls below do not run without a service.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        // 3 is the same PLAYER_TYPE value that every play, start and autoplay
                        // intent in this class sends.
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    // A paused service on this playlist gets its blinking time text back, matching
                    // what onServiceConnected does after binding.
                    if (audioService != null && Radio131060.this.isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand
                expandPlaylist();
            } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch except for the save, because
                // expandPlaylist asks the manager to save after expanding with
                // SAVE_AFTER_EXPANDING, and except for the blinker restart.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null) {
                        playlistWasPlaying = true;
                    } else {
                        playlistWasPlaying = currentPlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio131060_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;   // Override loaded state
                    playlist.shuffleMode = shuffleMode; // Override loaded state
                    copyServicePlaylistState(playlist);

                    refreshPlaylistAdapter();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager's slot was null, so the spinner started by
                // expandPlaylist stops whether or not a playlist arrived.
                stopRefreshSpin();
            } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text.
                extra = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    // Only an expansion error changes the screen, by stopping the spinner; saving
                    // and loading errors leave it as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls: state changes switch the buttons, seek
     * bar and blinker, position changes move the bar and time text, and text or error broadcasts
     * replace the title line.
     */
    public class AudioServiceReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extra;

            // The service may be playing another screen's playlist; its broadcasts are dropped
            // here so that playback doesn't move these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                // The player type is read and its value discarded; only the state decides what
                // happens.
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // rejects anything else, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);

                switch (state) {
                    case Stopped:
                        // Playback stopped, so reset the progress display
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // The title is only cleared when it shows something other than the "no
                        // track" text, so that placeholder survives a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the service's now-playing text,
                    // and resets the bar and time, before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Start or continue playing
                        updatePlayerState();
                        updatePlayButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing shows the play button and starts the blinker, which keeps toggling
                    // the time text until a Stopped, Preparing or Playing broadcast stops it.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state broadcast repaints all rows so each row's playing or paused
                // indicator follows the service.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and time text
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; the same number drives the seek
                    // bar and, through TimeFormatter, the time text.
                    int playbackCurrentPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackCurrentPosition);
                    setTimeText(TimeFormatter.format(playbackCurrentPosition));
                } else {
                    // With no seek bar in the layout only the time text follows the position.
                    int playbackCurrentPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(playbackCurrentPosition));
                }
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the new text, or "no track" when it is empty. While stopped,
                // a leftover title is cleared instead.
                extra = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            extra = "";
                        }
                    }
                }

                setTrackTitle(extra);
            } else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // A service error replaces the title line with its message; a broadcast without a
                // message leaves the title unchanged.
                extra = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Syncs the cache state of each playlist item with the audio and cache services
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground reads playlist and both services
         * through it without a null check on it.
         */
        Radio131060 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true whenever a cache entry is changed, so onPostExecute repaints the list
            // only when something actually moved.
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // isCacheEnabled decides whether a downloaded file counts as kept;
                // isAutoDownloadEnabled, held as wifiDownloadOnly, decides whether QUEUED items
                // are started below.
                boolean retainCachedFiles = CacheSettings.isCacheEnabled();
                boolean wifiDownloadOnly = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead; isCurrentItem is only consulted together with playlistIsPlaying, so
                    // its value does not matter in that case.
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    String cacheUri;
                    // The size is captured once and isCancelled() is checked every pass, so
                    // onStop's cancel(true) ends the sweep between items.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            cacheUri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only URIs the cache service knows are reconciled here; items without
                            // an entry go straight to the playing-state step further down.
                            if (activity.audioCacheService.hasItem(cacheUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(cacheUri);

                                // A flag survives only while cached files are retained and the
                                // file named in ci.fileName still exists. An empty or null
                                // filename always drops it.
                                if (ci.cached) {
                                    // Drop the flag unless the cached file is kept and exists
                                    if (!(retainCachedFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(ci.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(cacheUri, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Flag the item if its file is kept and exists, else clear its state
                                    if (retainCachedFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(ci.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // Example: with the auto-download flag on and an entry in QUEUED,
                                // a downloadable item that isn't a live stream is passed to
                                // downloadFile, while a live stream stays queued.
                                if (wifiDownloadOnly && (state == CacheItem.CacheState.QUEUED)) {
                                    // Start downloading queued remote items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // This item can't really be playing if the playlist
                                    // isn't actually playing it. Mark it as stopped,
                                    // instead.
                                    if (!playlistIsPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Runs whether or not the cache had an entry for the URI, and writes
                            // the service's real state onto the current row: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing while stopped.
                            if (playlistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    // Make sure playing status is indicated for the current URI
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Make sure paused status is indicated for the current URI
                                    activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not available so we can't check to see
                    // which items are actually playing or paused
                    String uri;
                    // Without the audio service only the cached-flag and DOWNLOADED reconciliation
                    // runs; queued downloads and playing states are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.cached) {
                                    // Drop the flag unless the cached file is kept and exists
                                    if (!(retainCachedFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(ci.fileName)).exists()))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (retainCachedFiles && activity.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(ci.fileName)).exists())) {
                                        // The downloaded file is kept, so flag it
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The file isn't kept, so get rid of the status
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if ((activity.playlist != null) && (activity.audioCacheService == null)) {
                // The cache service is not available, so there is nothing to sync.
            }

            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute,
            // which casts it back to Boolean.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean result = ((Boolean)obj).booleanValue();

            // A cancelled task skips the repaint even if it changed entries before stopping.
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Stays -1 until onCreate reads the station id; the share actions use it to name the station
     * when no track text is available.
     */
    int appInfoId = -1;
    /**
     * Together with pendingRequestCode, carries a sound request across permission dialogs: 1
     * ringtone, 2 notification, 3 alarm, matching the context-menu groups, with the request code
     * holding the playlist index; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;

    /**
     * The playlist shown in the list; it may be the same object the service plays, which
     * onServiceConnected arranges when both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the title line text; setTrackTitle keeps it in step, it is saved with the instance
     * state, and it is compared with the "no track" text when deciding whether to clear the title.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme with the theme's text color or the toolbar swatch color before
     * it is used to tint the controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * playerBound follows the playerConnection callbacks; playerStarting marks a bindService call
     * in flight so onStart doesn't issue a second one before the connection arrives.
     */
    private boolean cacheBound;
    private boolean playerBound = false;
    private boolean playerStarting = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    /**
     * Set to true when the activity hands over a retained instance and reset to false in onPause.
     */
    private boolean retainingInstance;
    // Tracks whether the refresh option on the toolbar is available
    private boolean refreshEnabled;
    private MenuItem refreshMenuItem;         // The toolbar refresh menu
    // Tracks whether the refresh option on the toolbar shows a spinner
    private boolean refreshing;

    private TextView timeText;
    private TextView titleText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlaybackController playbackController;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * autoPlayOnStart and autoPlayTrack are consumed once, by whichever of onServiceConnected or
     * refreshPlaylistAdapter first finds both a playlist and a service; both are cleared even when
     * playback is refused.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Flipped on every blinker tick; starting false means the first tick hides the time text.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * from metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Recorded once in onCreate from the default display; -1 means no display was available.
     */
    private int rotation = -1;

    /**
     * On connection, takes the service from the binder, refreshes the controls and then reconciles
     * playlists: the service's own playlist is adopted if it is the same one, otherwise an empty
     * service receives ours. Any pending autoplay is then tried once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; the steps below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;

            updatePlayerState();

            if (audioService != null && Radio131060.this.isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only keep the service's playlist if it's the same one
                    // that's currently loaded in the interface.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the list and the service share one
                        // object, so index changes made by the service show up in the rows.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter rva = (PlaylistAdapter) recyclerView.getAdapter();
                        if (rva != null) {
                            rva.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Example: a stopped service allows autoplay, a service paused on another playlist
                // allows it, and a service playing, or paused on this playlist, does not, so a
                // resumed session isn't restarted at track 0.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track from the starting intent wins over the plain autoplay of track
                // 0; both flags are cleared even when canAutoPlay is false, so autoplay is tried
                // only once.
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

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            playerBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared cache file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The switch comes first so the following merge goes into the shared file and not into
            // whatever file the service had open before.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131060_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackController = null;
        }
    };

    // Makes the time text blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Tick interval and start and stop are handled by BlinkTimer; each tick only flips
            // visibility, and the callers make the text visible again after stop().
            if (timeText != null) {
                if (blinkState) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Ringtone APIs need WRITE_SETTINGS from API level 23 (Android 6.0 Marshmallow).
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks for confirmation; Allow opens the system screen for
     * this package's write-settings permission with request code 50, which onActivityResult picks
     * up to continue the request.
     */
    private void requestWriteSettings(int type, final int rci) {
        pendingPermissionType = type;
        pendingRequestCode = rci;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Deny, or any other button, drops the pending request so a later
                            // permission result can't apply a sound nobody asked for.
                            pendingPermissionType = -1;
                            pendingRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingRequestCode = -1;
                }
            });
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service. It hides the ringtone menu entry and blocks ringtone
     * requests on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old the file may be; the
     * receiver handles a LOADED reply, and a NOT_LOADED reply by expanding instead.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131060.PlaylistManager.action.LOAD", null, this,
                Radio131060_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131060_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist from the asset path with the current shuffle mode, repeat OFF and
     * the class name as id, puts it into the manager's static slot, and asks the manager to fill
     * it from the four track resource arrays and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131060.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131060_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131060/radio_playlist_515079_504518_131060";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the fixed playlist built in onCreate, so both routes produce
        // playlists with one id.
        expander.id = getClass().getName();
        Playlist tmp = expander.build();
        Radio131060_PlaylistManager.setCurrentPlaylist(tmp);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131060_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131060_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131060_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131060_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131060_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until the receiver sees EXPANDED or an ERROR_EXPANDING status, or until
        // onStop.
        startRefreshSpin();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it is
     * stored before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131060.PlaylistManager.action.SAVE", null, this,
                Radio131060_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131060_playlist.json");
        Radio131060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards, scrolls back
     * to the saved row, then runs any pending autoplay once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131060));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the listIndex that savePlaybackPosition wrote to this activity's own
            // preferences, which are separate from the file returned by getPrefs.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist; the same test as canAutoPlay in onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay pending there is nothing to clear, so the method ends here.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            // Cleared after the attempt whether or not playback was started, so later refreshes
            // don't restart playback.
            autoPlayOnStart = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE in a file separate from the activity preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's
     * mode, then SEQUENTIAL. Example: with no saved mode, no playlist and no service the result is
     * SEQUENTIAL. A saved name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Takes over the playback position and state of the service's playlist
    private void copyServicePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At both receiver call sites playlist already refers to newPlaylist, so an equal
                // service playlist skips the index search and only the playback state is copied; a
                // service playlist that is not the same playlist ends the method without touching
                // the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the item the service is
                    // playing; otherwise the playing item is searched in the new playlist, first
                    // as an item and then by URI. Example: the service at index 4 but playing an
                    // item found at 2 in the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, or one past the end of the new playlist, is ignored and the
                    // new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, which installs the new
            // playlist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Picks the control color: -1 means the text color of the toolbar theme, anything else is used
     * as given. It derives an accent color as secondaryColor and tints the play, pause and stop
     * icons and the title and time texts with primaryColor.
     */
    private void applyToolbarTheme(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);
        }

        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the pending request, then checks storage permission. When granted, the stored type
     * selects the sound type for setAudioAs and the request is cleared. Otherwise permission is
     * requested, after a rationale dialog when Android asks for one, with the type as request code
     * so onRequestPermissionsResult can map 1, 2 or 3 back.
     */
    private void applyWithPermission(int type, int contextItemId) {
        pendingPermissionType = type;
        pendingRequestCode = contextItemId;

        // Saving the audio file needs the external storage permission
        int permissionCheck = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Try again. The result should come via the
                                    // onRequestPermissionsResult() callback.
                                    ActivityCompat.requestPermissions(Radio131060.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                // Negative falls through into default; both clear the pending
                                // request.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingRequestCode = -1;
                                default:
                                    pendingPermissionType = -1;
                                    pendingRequestCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingRequestCode = -1;
                        }
                    });
            } else {
                // The request code is the type, 1 to 3, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (pendingPermissionType) {
                case 1:
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, phone service; each failure shows a long toast. On success SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAudioAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps alarm, ringtone and notification types to their display names; any other type throws
     * IllegalArgumentException. setAudioAs only receives the three types from the permission
     * paths.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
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

    /**
     * Both buttons share one listener, which tells them apart by button id; dismissing the dialog
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(R.string.ALLOW, listener)
            .setNegativeButton(R.string.DENY, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayButtons(boolean updatingNow) {
        // Show the pause button while this playlist is playing,
        // otherwise the play button.
        boolean updatingThis =
                (updatingNow && Radio131060.this.isCurrentPlaylistPlaying());

        // Buttons are looked up lazily so the method also works when onCreate could not find them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Example: a Playing broadcast for this playlist hides play and shows pause; passing
            // false shows play whatever the service is doing.
            if (updatingThis) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatingThis) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the seek bar and elapsed time once a second while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar then gets -1, which
                    // the progress bar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The loop reposts itself only while the service plays, so a pause or stop
                    // ends it and updatePlayerState starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop posts on the time text view instead.
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused so rapid mode changes replace the message instead of queueing several;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Negative positions are ignored; any other position is played through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 5 with ringtones allowed adds
     * group 1, id 5, which leads to applyWithPermission(1, 5) or requestWriteSettings(1, 5).
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone, notification and alarm entries appear only when their allowed flags
            // are set; of the four flags only shareAllowed starts as true here.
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

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; when permission
     * is now granted and a request is pending, it continues into the storage-permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue a pending request once the user allowed us to change write settings
        boolean writeSettingsPermissionRequested = (requestCode == 50);
        if (writeSettingsPermissionRequested) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingRequestCode != -1)) {
                    applyWithPermission(pendingPermissionType, pendingRequestCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index; pause and stop send
     * service actions. Previous and next go through the service when it is on this playlist,
     * otherwise they only move the list's current index. Shuffle toggles and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            if ((buttonId == R.id.play)) {
                if (audioService != null) {
                    // set up the audio service to play the current track
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service is on another playlist, previous and next only move the
                // highlighted row in this list; nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null one, turns into SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Sets the repeat mode on the service and the playlist and remembers it
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // First update the audio service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Then update the current playlist since it might be
        // different or not be assigned to the service at all
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name with a synchronous commit; the playlist receivers reset
                // repeat to OFF rather than reading this value back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast (used for mode changes)
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    // Sets the shuffle mode on the playlist and the service's playlist and remembers it
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // First update the current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Then update the playlist of the audio service
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by constant name; getShuffleMode reads it back first, so the choice
                // outlives reloads and restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast (used for mode changes)
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The group id chosen in onCreateItemContextMenu selects the action and the item id is the
     * playlist index. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19
     * download, play, pause, stop, reset progress or delete files; unknown groups and item id -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // ringtone sound
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Write-settings permission is checked first and storage permission
                        // afterwards inside applyWithPermission.
                        applyWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4: {
                // share
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            String text = getListeningToText(item2);
                            // Falls back to naming the station when the item produced no text.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getStationName(this, appInfoId));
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
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
            case 6: // Show Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the metadata fetch.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11: {
                // Download the track and play it afterwards
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    // Only remote items that aren't live streams can be downloaded
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Two separate ids from NotificationIds keep the play PendingIntent and
                        // the playlist-load PendingIntent from replacing each other, since both
                        // target services from this context.
                        int notificationId = NotificationIds.next();

                        Playlist currentPlaylist = playlist;

                        String from = item2.title;
                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131060_PlaylistManager.getPrefsKeyPrefix());
                        if (from != null && !from.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", from);
                        }

                        // The load intent travels with the play intent so the service can reload
                        // this playlist when it plays the file after the download.
                        Intent loadPlaylistIntent = Radio131060_PlaylistManager.buildLoadIntent(this, "Radio131060_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this,
                                NotificationIds.next(),
                                loadPlaylistIntent,
                                0);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent carries the same URI, autoplay flag
                                // and play intent.
                                audioCacheService.downloadItem(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);

                    // Only remote items that aren't live streams can be downloaded
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 13: {
                // Cancel the download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
            }
            return true;
            // Both play groups act alike: the row becomes current and starts playing.
            case 14:
            case 15: {
                // Play item
                playTrackAt(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
            case 16: {
                // Pause the current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrent = playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
            return true;
            case 17: {
                // Stop the current track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrent = playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
            }
            return true;
            case 18: {
                // Reset the track position
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshNeeded = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        refreshNeeded = true;

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refreshNeeded = true;
                    }

                    // Refresh the list because we changed the progress column
                    if (refreshNeeded) {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();
                        if (rva != null) {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            case 19: {
                // Remove local file
                if (playlist != null) {
                    // Without a bound cache service the deletion is requested through a DELETE
                    // intent carrying the URI.
                    if (audioCacheService == null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    } else {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                    }
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and toolbar state,
     * decides on autoplay, then either asks the manager for the playlist or builds the fixed one
     * from resources, and finally loads the ad and applies control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131060_activity_title);

        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View container = vs.inflate();
            if (container == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the list; it is used without a null check here and in later
        // methods.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = StationNames.getStationId(this);
        }

        boolean showingTrackInfo = false;

        // A saved pendingItem means a track info fetch was under way, and the local
        // showingTrackInfo flag then forces an immediate reload below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // AutoPlayTrack is honored only on a fresh start, so recreating the activity after
            // rotation doesn't play the track again.
            autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch sets it true, while a restored activity or a launch with
        // fromNotification set leaves it false.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // A load or expansion already running will broadcast its result to the receiver, so no
        // second request is started; only the expandable and refresh flags and the spinner are
        // restored then.
        if (!Radio131060_PlaylistManager.isLoadingOrExpanding(this)) {
            // Nothing's running so need to start the load
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131060_track_types, R.array.Radio131060_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;

                long maxAgeMsecs = 86400000; // One day
                // A reload with maximum age 0 is requested when the track info dialog is open or
                // was being filled.
                if (this.showingTrackInfo || showingTrackInfo) {
                    // Reload right away while track info is being shown
                    maxAgeMsecs = 0;
                }
                loadPlaylist(maxAgeMsecs);
            } else {
                // Fixed playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131060/radio_playlist_515079_504518_131060";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio131060_track_files,
                        R.array.Radio131060_track_titles,
                        R.array.Radio131060_track_descriptions,
                        R.array.Radio131060_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The fixed playlist is built synchronously, so the adapter can be filled at once
                // without a manager round trip.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131060_track_types, R.array.Radio131060_track_files);
                refreshEnabled = playlistExpandable;
            }

            // An expansion still running from before gets its spinner back; startRefreshSpin
            // remembers it until the menu exists.
            if (Radio131060_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's text color; onToolbarSwatchReady later applies the swatch text
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown
     * while the track info is loaded (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch(id) {
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder
                    .setTitle("")
                    .setView(trackInfoView)
                    .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
            break;
            case 3: // Loading Track Info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch, forgets the item
                        // and removes the dialog so the next showDialog(3) builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is shown as an action icon, and refresh is kept only for expandable playlists. A spin
     * requested before the menu existed, recorded in refreshing, starts now that refreshMenuItem
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the three-argument overload provided by AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any running metadata fetch so its callback does not act after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saving first stores the list row, so refreshPlaylistAdapter scrolls back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Example: now-playing text "Song" and a shareable current item give the
                // listening_to text for "Song" followed by a space and the item URI; with no
                // service track the current playlist row is used, and the station name when
                // nothing else produced text.
                if (audioService != null && audioService.hasTrack()) {
                    // Generate the sharing text from the track and playlist info
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                        !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, appInfoId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass still sees the selection
            // after the mode is changed.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        } // switch
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Stores the list row and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides its heading, line and text when its value
     * is empty; for the progress dialog, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoArtist); tv.setVisibility(View.VISIBLE); }
                } else {
                    if (labelView != null) { labelView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoAlbum); tv.setVisibility(View.VISIBLE); }
                } else {
                    if (labelView != null) { labelView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoYear); tv.setVisibility(View.VISIBLE); }
                } else {
                    if (labelView != null) { labelView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (tv != null) { tv.setText(trackInfoShoutcast); tv.setVisibility(View.VISIBLE); }
                } else {
                    if (labelView != null) { labelView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoDescription); tv.setVisibility(View.VISIBLE);

                        // Restore the scroll position now that the description is showing
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) { labelView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless this URI is the one that last failed,
            // which shows the dialog with empty stream data; other items read their tags from a
            // bundled asset or from their URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask.Callback listener = new StreamMetadataTask.Callback() {
                            @Override
                            public void onError(String url, int code) {
                                // Remember streams that return no metadata
                                if (code == -3 || code == -1) {
                                    lastBadHtml = item.uri;
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        currentTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Read the metadata from the bundled asset or from the file URL
                    pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            currentTask = null;
                            trackInfoTitle = item.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingItem = null;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        currentTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder. Example: folder "x" and URI
                            // "a.mp3" open "x/a.mp3"; an empty or null folder opens the URI as
                            // given.
                            if (folder != null && !"".equals(folder)) {
                                final String assetsFolder = folder + "/";
                                fileName = assetsFolder + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            final String title = item.title;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.audio_cannot_get_track_info, title));
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        currentTask = urlInfoTask;
                        urlInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed through a post.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from applyWithPermission; a grant applies the sound to the pending
     * index. The pending request is cleared afterwards on every path, including the superclass
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    /**
     * For expandable playlists, coming back re-expands when the manager last expanded, or loads
     * the saved file with a one-day limit when it last saved; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio131060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMsecs = 86400000; // One day
                loadPlaylist(maxAgeMsecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is restored in onCreate()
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

    /**
     * Writes the keys onCreate reads back; the dialog's scroll offset is captured only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Stored as the spinner request so onCreateOptionsMenu can restart the spinner after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the audio service unless bound or binding, registers the three
     * receivers, then refreshes the controls. The null checks keep a receiver from being
     * registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerStarting) {
            playerStarting = true;

            // The START action with PLAYER_TYPE 3 binds with BIND_AUTO_CREATE, so the service is
            // created if it is not running.
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver for player broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio131060.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up receiver for ringtone set broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio131060.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131060.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio131060.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds,
     * unregisters the receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131060_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerStarting = false;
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

        // Clearing titleText makes updatePlayerState fetch the title from the service again on the
        // next start, because it only sets the title when no view is cached.
        titleText = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A background of -1 keeps the control bar's color; the text color, where -1 means the theme
     * color, goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Save the list position and the playlist state in the activity preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // No fully visible row gives -1, which is stored as 0 so the restore scrolls to the
            // top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Before the menu exists, only refreshing is set, and onCreateOptionsMenu starts the spinner
     * later; once the spinner is shown the flag goes back to false.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    private void setTimeText(String message) {
        if (timeText == null) {
            timeText = findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(message);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleText == null) {
            titleText = findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(message);
        }
    }

    /**
     * Makes the index current, looks the item up through the adapter, hands the playlist to the
     * service and starts its play action for that index. If the adapter has no item the index has
     * already changed but nothing plays; without a service nothing is sent.
     */
    private void playTrackAt(int playTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playTrackIndex);
        }

        // Use startService so it keeps playing but still allows for communicating
        // via broadcast.
        //
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(playTrackIndex);
        }
        if (item == null) {
            return;
        }

        if (item != null && audioService != null) {
            // Set up playlist in the service first
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playTrackIndex);

            startService(intent);

            // Cleared so updatePlayerState takes the new now-playing text from the service.
            titleText = null;

            // Bind to the service if that hasn't happened yet
            if (!playerBound) {
                playerStarting = true;
                // Binding with the play intent connects to the service just started;
                // onServiceConnected then refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    /**
     * True when the service holds the same playlist as the list, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Update the play state and time text using current audio service state.
     */
    private void updatePlayerState() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    // The title is taken from the service only when no title view is cached, which
                    // onStop and playTrackAt arrange by clearing it.
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playbackCurrentPosition = audioService.getPosition();
                    String time = (playbackCurrentPosition != -1) ?
                            TimeFormatter.format(playbackCurrentPosition) : "0:00";
                    setTimeText(time);

                    // Keep the progress updated while playing
                    if (audioService.isPlaying() && (timeText != null)) {
                        // Starts the once-a-second progress loop; it stops itself when playback
                        // ends.
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", no album, artist "A", year "1999" gives "Song
     * (A, 1999)", followed by a space and the URI when the item is shareable, all wrapped in the
     * listening_to text. Without a title the URI alone is used.
     */
    private String getListeningToText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if ((title != null) && (title.length() > 0)) {
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                // Format the title using any available details
                if (showAlbum || showArtist || showYear) {
                    title += " (";

                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    } else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                boolean atTitleStart = true;
                if (title.length() > 0) {
                    message += title;
                    atTitleStart = false;
                }

                if (item.isShareable()) {
                    if (!atTitleStart) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    private static String getAnalyticsEvent() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131060_activity_title);
    }

    /**
     * State of the track info dialog, saved in onSaveInstanceState and restored in onCreate so the
     * dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem;
    /**
     * The fetch in flight, cancelled from the progress dialog or onDestroy and cleared when a
     * result arrives.
     */
    TrackInfoTask currentTask;

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog and fills
     * the dialog fields. Stream data other than TrackInfo2.empty(), compared by reference, adds
     * the song line and a block of listener counts and bitrate.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 streamData) {
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    if ((streamData != null) && (streamData != TrackInfo2.empty())) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = streamData.getSongTitle();
                        // Example: item "Station" with song "Tune" gives "Station", two line
                        // breaks and "Tune"; an empty song leaves "Station".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + streamData.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online and zero as offline.
                        shoutcast = getString((streamData.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_current_listeners, streamData.currentListeners, streamData.uniqueListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamData.peakListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_max_listeners, streamData.maxListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_bitrate, streamData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The URI of the last stream whose metadata request failed with code -3 or -1; isNewBadHtml
     * compares against it and it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;

    // True when the URI differs from the last one that returned bad metadata
    private boolean isNewBadHtml(String html) {
        // A null URI is not counted as new, so it never starts a stream metadata fetch.
        return (html != null) && !html.equals(lastBadHtml);
    }
}
