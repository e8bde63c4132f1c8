/*
 * Drives a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and hands playback to a bound AudioService by sending it intents.
 * onCreate inflates the controls and gets the playlist either straight from resource arrays or
 * through the Radio131063_PlaylistManager service, whose broadcasts later replace the playlist
 * field. onStart binds the service and registers local receivers; the audio receiver mirrors
 * service state into buttons, seek bar, time and title, and onStop undoes all of it. Row context
 * menus lead to track-info dialogs, sharing, caching and setting a track as a phone sound behind
 * permission checks.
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistAdapter passes this same instance for all three roles.
 */
public class Radio131063
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it and onPrepareDialog applies it; showTrackInfo
     * resets it to 0 so a newly fetched track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of track-info dialog 2. setTrackInfo fills title, shoutcast
     * statistics and description but blanks artist, album and year, so those three sections stay
     * hidden unless a saved state brought back non-empty values. All six round-trip through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog is being prepared. The context menu sets it before showDialog(3),
     * onPrepareDialog starts a lookup for it, and showTrackInfo, a cancel or onDestroy clears it.
     * It is saved as GettingTrackInfo, and a non-null value on restore counts as restoring a
     * dialog.
     */
    AudioItem pendingItem;
    /**
     * Lookup task running for pendingItem. Cancelling progress dialog 3 and onDestroy both call
     * cancel(true) on it and drop the reference.
     */
    TrackInfoTask currentTask;
    /**
     * Live streams whose uri equals this value get empty info without a metadata task, as decided
     * by isNewBadHtml. Declared volatile, so writes are visible across threads; it is saved under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that is expanded through the playlist
     * manager. It decides whether onCreate loads from the saved JSON file, whether onStop saves,
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. Set only on a fresh launch that did not come from a
     * notification, and cleared by whichever of onServiceConnected or refreshPlaylistAdapter first
     * sees both the playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while track-info dialog 2 should be on screen; its close button and cancel clear it.
     * When restored as true, onCreate loads the playlist with a maximum age of 0 instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When the bound service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance, so both sides then read and
     * change one object.
     */
    private Playlist playlist;
    /**
     * Helper used by isParentReachable; being static, every instance of this screen shares it.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Toggles the elapsed-time view on and off while playback is paused; driven through startBlink
     * and stopBlink.
     */
    private BlinkTimer blinkController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaybackController cacheObserver;
    /**
     * audioServiceBound becomes true only in onServiceConnected. audioServiceBinding marks that
     * bindService was already called, so onStart does not bind again while a bind is pending.
     * onStop clears both, but only when the binding was established.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheBound;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private BackgroundCacheTask cacheTask;
    /**
     * Feature switches fixed by these initializers. Each gates both the context-menu entry added
     * in onCreateItemContextMenu and its handling in onContextItemSelected; as written, only the
     * sharing switches are on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * List of playlist rows; layoutManager is kept so the first visible row can be saved and
     * restored under listIndex.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null whenever the menu has no refresh item. refreshProgressShown means
     * a spinner is still wanted on that item because it was requested before the menu existed;
     * refreshNeeded decides whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShown;
    private boolean refreshNeeded;

    /**
     * Pending sound-setting request: the request code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position, both -1 when nothing is pending. They survive the trip through the
     * permission prompt or the system settings screen and are cleared when it ends.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored. The audio receiver compares it against the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Phase of the blink: true means the next tick shows the time view, false that it hides it.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * showTrackInfo and the lookup failure paths post their UI work here.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private int toolbarTextColor;

    /**
     * -1 until onCreate fills it from StationNames.getStationId.
     */
    int themeColor = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Tint for the player buttons, title and time; applyToolbarColor derives it from the toolbar
     * theme or from a given color.
     */
    private int iconColor;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It takes precedence over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one already
     * shown instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Builds the callbacks the rest of the class relies on: the blink runnable, both service
     * connections and the progress poller. None of them runs here; they are invoked later by
     * BlinkTimer, the service bindings and view posts.
     */
    public Radio131063()
    {
        this.iconColor = 0xdfffffff;
        this.toolbarTextColor = 0xdfffffff;
        // Blinks the elapsed time while the player is paused
        this.blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio131063.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    // Each tick flips statusBlinkVisible: one phase sets 0 (View.VISIBLE), the
                    // next 4 (View.INVISIBLE), so the time alternates on and off at the
                    // BlinkTimer's rate.
                    if (Radio131063.this.statusBlinkVisible) {
                        view = Radio131063.this.timeCurrentView;
                        visibility = 0;
                    } else {
                        view = Radio131063.this.timeCurrentView;
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Radio131063.this.statusBlinkVisible = !Radio131063.this.statusBlinkVisible;
                }
            }
        });
        // Default until onStart replaces it with the value from PodcastPreferences.
        this.playerType = PlayerType.STREAM;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is this app's ServiceBinder; its serviceReference yields the
                // AudioService instance itself, so the calls below are direct method calls rather
                // than intents.
                Radio131063.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio131063.this.audioServiceBound = true;
                // Updates buttons, time and title first; this does nothing unless the service
                // already holds this screen's playlist.
                Radio131063.this.refreshPlayerUi();
                // A paused service on this playlist makes the time blink, as the Paused state
                // broadcast does.
                if (Radio131063.this.audioService != null && Radio131063.this.isCurrentPlaylistPlaying()
                        && Radio131063.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio131063.this.startBlink();
                }
                // Reconciles the two playlists. A non-empty service playlist that is the same
                // playlist wins and is adopted here, keeping its current track and state; an empty
                // or missing one is replaced by ours; a different non-empty playlist is left
                // playing untouched.
                if (Radio131063.this.playlist != null && Radio131063.this.audioService != null) {
                    Playlist servicePlaylist = Radio131063.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio131063.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio131063.this.playlist = servicePlaylist;
                            Radio131063.this.audioService.playerType = 3;
                            Radio131063.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio131063.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio131063.this.audioService.setPlaylist(Radio131063.this.playlist);
                        Radio131063.this.audioService.playerType = 3;
                        Radio131063.this.audioService.setAutoPlay(false);
                    }
                    // Auto-play may only start when nothing of ours is playing: a stopped service,
                    // or one paused on another playlist. For example, a service paused on this
                    // very playlist gives false, so reopening the screen does not restart the
                    // track the user paused.
                    boolean canAutoPlay = Radio131063.this.audioService.isStopped() || (Radio131063.this.audioService.isPaused() && !Radio131063.this.playlist.isSamePlaylist(Radio131063.this.audioService.getPlaylist()));
                    // A requested track wins over the generic start at track 0. Both flags are
                    // cleared even when playback was not allowed, so a request fires at most once.
                    if (Radio131063.this.autoPlayTrack >= 0) {
                        if (canAutoPlay) Radio131063.this.playTrack(Radio131063.this.autoPlayTrack);
                        Radio131063.this.autoPlayTrack = -1;
                        Radio131063.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio131063.this.autoPlayPending) {
                        if (canAutoPlay) Radio131063.this.playTrack(0);
                        Radio131063.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag drops; audioService keeps pointing at the old instance until
                // onDestroy clears it.
                Radio131063.this.audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // Right after binding, points the cache service at its working file and merges
                // this screen's cache file into it.
                Radio131063.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio131063.this.cacheBound = true;
                Radio131063.this.audioCacheService.switchCurrentFile("audio_cache.dat");
                Radio131063.this.audioCacheService.mergeCachedFile("Radio131063_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Radio131063.this.cacheBound = false;
                Radio131063.this.cacheObserver = null;
            }
        };
        // Polls the playback position once per second while the service is playing, writing it to
        // the seek bar and time view. It reschedules itself on the seek bar when there is one,
        // otherwise on the time view, and stops rescheduling as soon as isPlaying is false. A
        // position of -1 is shown as 0:00.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                int position;
                if (Radio131063.this.audioService != null) {
                    if (Radio131063.this.seekBar != null) {
                        position = Radio131063.this.audioService.getPosition();
                        if (position != -1) {
                            Radio131063.this.seekBar.setProgress(position);
                            Radio131063.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio131063.this.seekBar.setProgress(position);
                            Radio131063.this.setTimeText("0:00");
                        }
                        if (Radio131063.this.audioService.isPlaying()) {
                            Radio131063.this.seekBar.postDelayed(Radio131063.this.progressRunnable, 1000L);
                        }
                        return;
                    }
                    position = Radio131063.this.audioService.getPosition();
                    if (position != -1) {
                        Radio131063.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio131063.this.setTimeText("0:00");
                    }
                    if (Radio131063.this.audioService.isPlaying()) {
                        Radio131063.this.timeCurrentView.postDelayed(Radio131063.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    private Runnable progressRunnable;

    private PlayerType playerType;

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
     * service holds a different playlist, so another station's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio131063.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The state extra is an AudioService.PlaybackState name. Preparing shows the new
                // title and the pause button and zeroes progress; Stopped resets progress and
                // shows play; Playing refreshes everything; Paused shows play and starts the
                // blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already reads the no_track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows match the new state.
                RecyclerView.Adapter adapter = Radio131063.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek updates carry the new position; the bar moves only if it has been found, but
            // the time text is updated either way.
            if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty or missing text becomes the no_track string. Non-empty text is blanked while
            // the service reports Stopped and the title is anything other than no_track; for
            // example, a title arriving after a stop leaves the title line empty.
            if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with what the
     * audio service is doing, off the main thread. The activity field must be set before execute.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class BackgroundCacheTask extends AsyncTask {
        Radio131063 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files count only while caching is enabled; autoDownload lets queued items
                // start downloading from this loop.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only the service's current item counts as playing, and only when the service
                    // holds this playlist; otherwise AudioItem.empty() is compared against each
                    // row instead.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the loop between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flagged file loses its flag when caching is off or the file is
                                // gone. An unflagged DOWNLOADED record is flagged again if its
                                // file is valid, or reset to NONE; for example, a DOWNLOADED
                                // record whose file was deleted ends up NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records start downloading only for downloadable items
                                // that are not live streams. A record still marked PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item is then marked from the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it as the loop above set it.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; nothing is marked playing
                    // or stopped.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // result is the Boolean returned by doInBackground; false skips the redraw.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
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
     * Applies results from the playlist manager service. LOADED and EXPANDED swap in the manager's
     * playlist, NOT_LOADED falls back to rebuilding it from the track arrays, and an expand error
     * only clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean redirectPlaylist = false;
            // Whether to hand the new playlist to the service is decided against the playlist held
            // before the swap: the service must either have none or hold that same playlist.
            if ("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    redirectPlaylist = true;
                }
                // A reloaded playlist always starts with repeat off and with the shuffle mode
                // resolved by getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio131063.this.getPlaylistMode();
                Playlist loaded = Radio131063_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService runs before the adapter refresh, so when the service
                    // holds the same playlist the new list already carries its current index;
                    // savePlaylist then writes the reloaded playlist back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (redirectPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null
                            && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // The manager had nothing to load, so the playlist is expanded from resources, which
            // shows the refresh spinner until the manager answers.
            if ("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same swap as LOADED but without savePlaylist, since the expand request already asked
            // the manager to save after expanding; the spinner is hidden even when the manager
            // returned no playlist.
            if ("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    redirectPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio131063.this.getPlaylistMode();
                Playlist expanded = Radio131063_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    if (redirectPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
                // hiding the refresh spinner.
                String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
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
            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds the share text for one item: the title with a parenthesised list of whichever of
     * artist, album and year are non-empty, then the uri when the item is shareable, all wrapped
     * in the listening_to string. Title Song, artist A and year 1999 give Song (A, 1999); album B
     * alone gives Song (B); no title gives just the uri; a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE before setting a sound. Without it the request is remembered
     * in the two permission fields and the user either sees an allow or deny explanation first or
     * goes straight to the system prompt, after which onRequestPermissionsResult finishes the job.
     * With it, setAsSound runs at once and the fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int permissionId) {
        permissionRequestCode = requestCode;
        permissionItemId = permissionId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // BUTTON1 is the positive, allow button; the stored request
                                    // code is reused so onRequestPermissionsResult can tell which
                                    // sound type was asked for. Deny or any other button drops the
                                    // request.
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(
                                                Radio131063.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON2:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            // Request codes map to setAsSound types: 1 stays 1 (ringtone), 2 stays 2
            // (notification), 3 becomes 4 (alarm), since getSoundTypeName accepts only 1, 2 and 4.
            // Any other code sets nothing.
            switch (requestCode) {
            case 1:
                setAsSound(permissionItemId, 1);
                break;
            case 2:
                setAsSound(permissionItemId, 2);
                break;
            case 3:
                setAsSound(permissionItemId, 4);
                break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; its answer arrives
     * through PlaylistManagerReceiver. Callers pass 86400000 ms, which is one day, or 0 from
     * onCreate while a track-info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131063.PlaylistManager.action.LOAD", null, this, Radio131063_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131063_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a finished lookup to the UI. The task references are cleared at once, while the dialog
     * work is posted to the handler, so this may be called from a worker thread: progress dialog 3
     * is removed, the info fields filled, the scroll reset and dialog 2 shown, which makes
     * onPrepareDialog fill its views.
     */
    void showTrackInfo(final AudioItem source, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio131063.this.removeDialog(3);
                    Radio131063.this.setTrackInfo(source, info);
                    Radio131063.this.trackInfoScrollY = 0;
                    Radio131063.this.showingTrackInfo = true;
                    Radio131063.this.showDialog(2);
                    Radio131063.this.isNewBadHtml(source.uri);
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

    /**
     * Fills the track-info fields. With real info, a song title is appended after a blank line, so
     * item title Foo and song Bar become Foo, two line separators, then Bar; the statistics block
     * has five lines: online or offline from status, current and unique listeners, peak, maximum
     * and bitrate. TrackInfo2.empty() is matched by identity and, like null, yields no statistics.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, onClickListener).setNegativeButton(R.string.DENY, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
     * the same object, and stores its name under PLAYLIST_MODE, the first place getPlaylistMode
     * looks. commit writes synchronously before the toast appears.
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
        SharedPreferences preferences = getPrefs();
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
     * Repeat mode reaches the service through setRepeatMode and this playlist directly, and is
     * stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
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
     * Shows the pause button instead of play only when playing is requested and the service holds
     * this playlist; a true argument while another station plays still shows play. Both buttons
     * are looked up lazily.
     */
    private void updateControls(boolean playing) {
        boolean showPause;
        if (playing && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache file name is valid when it is non-empty and a file exists at the path the cache
     * service gives for it; with no cache service bound it is invalid.
     */
    private boolean isCachedFileValid(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be granted from a runtime prompt, so after confirmation the system
     * settings screen for this package opens with request code 50, and onActivityResult then
     * retries the stored request. Deny or cancel clears it.
     */
    private void requestWriteSettingsPermission(int permissionId, int permissionItemId) {
        permissionRequestCode = permissionId;
        this.permissionItemId = permissionItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON2:
                        permissionRequestCode = -1;
                        Radio131063.this.permissionItemId = -1;
                        return;
                    default:
                        permissionRequestCode = -1;
                        Radio131063.this.permissionItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                Radio131063.this.permissionItemId = -1;
            }
        });
    }

    // Keeps the service's current track when the service is switched to a reloaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist. When the service has no playlist
        // at all, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // isEqualTo is tested against the playlist field, which both callers have already
                // set to newPlaylist. Only when that test fails is the current track carried over.
                // Even then, the service's playlist must be the same playlist as the new one;
                // otherwise the service is left as it is.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        // Returning here also skips setPlaylist, so the service keeps its own
                        // different playlist.
                        return;
                    }
                    // Finds the service's track in the new list: first the service's own index, if
                    // it still holds the service's current item, else a search by item and then by
                    // uri. For example, index 4 holding a different item than the one playing
                    // leads to indexOf and, failing that, indexOfUri; the result is applied only
                    // if isValidIndex accepts it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. An argument of -1 takes the text color of the toolbar theme as
     * the icon color, any other value is used directly; with -1 and no toolbar theme, iconColor
     * keeps its previous value. toolbarTextColor then becomes the theme's accent color, with
     * iconColor passed to getAccentColor.
     */
    private void applyToolbarColor(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
                iconColor = i;
            }
        }
        else
        {
            iconColor = i;
        }
        toolbarTextColor = iconColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, k), iconColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(iconColor);
        }
        textview = (TextView)findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(iconColor);
        }
        imageview = (ImageView)findViewById(R.id.stop);
        if (imageview != null)
        {
            imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order and each failure ends with a long toast: external storage must be
     * mounted, a playlist must exist, the position must hold an item, that item must not be a live
     * stream, and a ringtone (type 1) needs a device with phone service. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem audioitem = null;
            if (playlist.isValidIndex(position))
            {
                audioitem = playlist.getItem(position);
            }
            if (audioitem != null)
            {
                if (audioitem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                        getSoundTypeName(type)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioitem);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The time view is looked up once and cached; nothing is shown when the layout lacks it.
     */
    private void setTimeText(String s)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Starts a track through the service. The index is set on the playlist first and the item
     * comes from the adapter; without an item or a service nothing more happens. The playlist is
     * handed over, a PLAY intent carries the index, and trackTitleView is dropped so that
     * refreshPlayerUi, which only sets the title while that field is null, writes the new title.
     * If not yet bound, the same intent binds the service.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioitem = null;
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistadapter != null)
        {
            audioitem = playlistadapter.getItem(position);
        }
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            } else
            {
                refreshPlayerUi();
                return;
            }
        }
    }

    /**
     * Stores the text even when the view is missing, and caches the view once found; onStop and
     * playTrack drop the cached view so it is found again.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Only types 1, 2 and 4 have names; anything else, such as 3, throws IllegalArgumentException,
     * so request code 3 must be turned into type 4 before reaching here, as
     * setRingtoneWithPermission and onRequestPermissionsResult do.
     */
    private String getSoundTypeName(int type)
    {
        String s;
        switch (type)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

        case 1:
            s = getString(R.string.ringtone);
            break;

        case 4:
            s = getString(R.string.alarm_sound);
            break;

        case 2:
            s = getString(R.string.notification_sound);
            break;
        }
        return s;
    }

    /**
     * Returns radio_event: the lowercased word Radio followed by _event.
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist through the manager. The builder gets path, modes and the class name
     * as id but no tracks; it is handed to the manager with setPlaylist, and the EXPAND intent
     * names the four track resource arrays and the JSON file and asks for a save after expanding.
     * The spinner shows until PlaylistManagerReceiver hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131063.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131063_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131063/radio_playlist_515079_504518_131063";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        Radio131063_PlaylistManager.setPlaylist(pl);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131063_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131063_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131063_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131063_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131063_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and scrolls back
     * to the row savePlaylistIndex stored. Then, with both playlist and service present, any
     * pending auto-play is tried once; this covers a service that connected before the playlist
     * existed.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131063));
        }
        else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
            {
                playlistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !flag). A stopped service is always told
                // to play; a paused one only when it holds another playlist. The request is
                // dropped either way.
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track only the generic start at track 0 remains; when
                // neither is set nothing changes.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag)
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so the generic request is also consumed whenever a
            // specific track was requested.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file under a fixed name holding PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * position goes to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored name first, then this playlist's mode, then the
     * service's, finally SEQUENTIAL. For example, with nothing stored and no playlist but a bound
     * service in SHUFFLE, the result is SHUFFLE. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getPrefs();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shufflemode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, together
     * with the playlist's state name and current index. It runs on pause and before a refresh.
     */
    private void savePlaylistIndex()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
            {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", i);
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
     * Despite the name, true whenever the service holds the same playlist as this screen, whatever
     * its playback state.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Both need the time view to be looked up already and leave it visible, so stopping also ends
     * a blink that was in its hidden phase.
     */
    private void startBlink()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily and zeroes it along with the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * WRITE_SETTINGS is checked only from API 23; older versions hold it from install.
     */
    private boolean canWriteSettings()
    {
        boolean flag;
        if (Build.VERSION.SDK_INT >= 23)
        {
            flag = Settings.System.canWrite(this);
        }
        else
        {
            flag = true;
        }
        return flag;
    }

    /**
     * A device counts as having phone service unless the telephony manager exists and reports
     * phone type 0, PHONE_TYPE_NONE; a missing manager counts as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean flag;
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0)
        {
            flag = true;
        }
        else
        {
            flag = false;
        }
        return flag;
    }

    /**
     * Puts the progress layout on the refresh item. When the menu has not been created yet,
     * refreshProgressShown is set true so onCreateOptionsMenu shows the spinner later; once shown
     * it is false. For example, onCreate during a running expansion records the request, and the
     * spinner appears when the menu is built.
     */
    private void showRefreshProgress()
    {
        boolean flag;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            flag = false;
        }
        else
        {
            flag = true;
        }
        refreshProgressShown = flag;
    }

    /**
     * Removes the spinner and any still-pending request for it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Brings the controls in line with the service, but only while it holds this playlist. With a
     * track, the title is set only when no title view is cached, the position is shown and, while
     * playing, the poller is scheduled; without a track the time reads 0:00.
     */
    private void refreshPlayerUi()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            String s;
            int i;
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                i = audioService.getPosition();
                if (i != -1)
                {
                    s = TimeFormatter.format(i);
                }
                else
                {
                    s = "0:00";
                }
                setTimeText(s);
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager receives the playlist through setPlaylist before the SAVE intent for the JSON
     * file is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131063.PlaylistManager.action.SAVE", null, this, Radio131063_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131063_playlist.json");
        Radio131063_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row taps start the tapped track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: each entry uses the row position as its id and a group id that
     * onContextItemSelected dispatches on (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
     * Nothing is added for an invalid position; sound and share entries depend on their switches,
     * and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now held and a
     * request is pending, it is rerun, which next checks storage permission; otherwise the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionItemId != -1)
                {
                    setRingtoneWithPermission(permissionRequestCode, permissionItemId);
                }
            } else
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play hands this playlist
     * to the service and starts its current index, or 0 without a playlist. Previous and next go
     * to the service only while it holds this playlist; otherwise they just move the local
     * playlist's index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            // Shuffle toggles on the mode resolved by getPlaylistMode, so a stored preference wins
            // over the playlist's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a press while ONE_TRACK
            // switches to ALL_TRACKS and toasts repeating_all_songs. Without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Dispatches row menu choices by group id, with the item id as the playlist position; an id of
     * -1 goes to the superclass. The labelled outer switch lets inner cases break straight to the
     * final return, so each known group reports the event as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int i = menuItem.getItemId();
        if (i == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: the item is stored in pendingItem and progress dialog 3 is shown;
        // onPrepareDialog for dialog 3 then starts the lookup.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    audioitem.type.isLiveStream();
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        groups:
        switch (groupId)
        {
        // Sound entries need WRITE_SETTINGS first: when it is missing the user is sent to the
        // settings screen, and setRingtoneWithPermission later checks storage permission. Group 1
        // is ringtone, 2 notification, 3 alarm.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, i);
                } else
                {
                    requestWriteSettingsPermission(1, i);
                }
                return true;
            }
            break;
        case 2:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, i);
                } else
                {
                    requestWriteSettingsPermission(2, i);
                }
                return true;
            }
            break;
        case 3:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, i);
                } else
                {
                    requestWriteSettingsPermission(3, i);
                }
                return true;
            }
            break;
        case 4:
            // Share uses the text from buildNowPlayingText; an empty result is replaced by
            // listening_to with the station name. When the item or playlist is missing a toast
            // appears and nothing is sent.
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null)
                    {
                        String s1 = buildNowPlayingText(audioitem);
                        if (s1.length() == 0)
                        {
                            s1 = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        default:
            switch (groupId)
            {
            // Download and play for a downloadable, non-live item. A PLAY intent carrying index,
            // player type, playlist id, manager prefix, title and a pending load intent for the
            // playlist file is wrapped in a PendingIntent, then passed to the bound cache service
            // or to a DOWNLOAD intent with autoplay on. Each PendingIntent gets a fresh
            // NotificationIds.next() request code, so separate requests are not merged into one.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioitem6 = playlist.getItem(i);
                    if (audioitem6 != null && audioitem6.isDownloadable() && !audioitem6.type.isLiveStream())
                    {
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem6.title;
                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131063_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131063_PlaylistManager.createLoadIntent(this, "Radio131063_playlist.json");
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioitem6.uri, false, true, pendingintent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem6.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break groups;
            // Download only: a direct call on a bound cache service, otherwise a DOWNLOAD intent
            // with autoplay off.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem5 = playlist.getItem(i);
                    if (audioitem5 != null && audioitem5.isDownloadable() && !audioitem5.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioitem5.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem5.uri);
                        downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break groups;
            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if (audioitem4 != null)
                    {
                        audioCacheService.cancelDownload(audioitem4.uri);
                        return true;
                    }
                }
                break groups;
            // Both groups just play the track at that position.
            case 14:
            case 15:
                playTrack(i);
                break;
            // Pause and stop act only when the row is the service's current track on this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break groups;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break groups;
            // Resets stored progress to 0; when the row is the service's current track, playback
            // stops first. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(i), 0);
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
                break groups;
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioitem3.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem3.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break groups;
            default:
                return super.onContextItemSelected(menuItem);
            }
            buildEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the control bar into its stub before looking up the buttons,
     * attaches the list, restores saved state, works out auto-play and obtains the playlist.
     * Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131063_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = StationNames.getStationId(this);
        }
        boolean restoringTrackInfo;
        // A dialog counts as being restored when it was showing or when a lookup was in progress;
        // either makes the playlist load with maximum age 0 below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity
            // after a configuration change does not request the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Track 0 starts automatically on a fresh launch unless the intent says it came from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, no second request is sent. Otherwise an
        // expandable playlist is loaded from the JSON file, with a maximum age of 86400000 ms (one
        // day) when no dialog is being restored, and a fixed playlist is built here from the four
        // track arrays and shown at once.
        if (!Radio131063_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131063_track_types, R.array.Radio131063_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131063/radio_playlist_515079_504518_131063";
                builder = builder.addTracks(this, R.array.Radio131063_track_files, R.array.Radio131063_track_titles, R.array.Radio131063_track_descriptions, R.array.Radio131063_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // they come from the bundle. The spinner is requested while an expansion runs.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131063_track_types, R.array.Radio131063_track_files);
            }
            if (Radio131063_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // With AudioManager.STREAM_MUSIC, the volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads into the same placement
        // again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info view, inflated here and kept in trackInfoView for
     * onPrepareDialog; closing or cancelling clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup and removes the dialog so it is built
     * afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is forced into the action bar; the refresh item stays only when
     * refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished lookup, forgets the pending item and drops the service reference.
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

    /**
     * Shuffle items return false after applying the mode, so the superclass also sees them; repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so the rebuilt list can return to the same row.
            case R.id.refresh:
                savePlaylistIndex();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service: listening_to with its now-playing text unless that
            // is empty or no_track, then the uri of a shareable current item, space-separated.
            // Without a service track it uses buildNowPlayingText on the playlist's current item,
            // and an empty result becomes listening_to with the station name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and playlist state are stored each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistIndex();
        retainingInstance = false;
    }

    /**
     * Runs before every display of a dialog, so each showing refreshes dialog 2's views and each
     * showing of dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2: each section's heading, divider and text are shown when its value is
                // non-empty and hidden otherwise; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a post, after the new text has
                        // been laid out, so the ScrollView has content to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Dialog 3 picks a lookup by item kind: live streams use StreamMetadataTask unless
                // their uri matches lastBadHtml, in which case empty info is shown at once; assets
                // use AssetInfoTask on a descriptor opened from the app's assets; anything else
                // uses UrlInfoTask. A missing pendingItem posts the error runnable.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(
                                    new Radio131063StreamCallback(this, item));
                            currentTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback callback = new Radio131063TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            // Assets live under the playlist folder when one is set; folder audio
                            // and uri a.mp3 open audio/a.mp3.
                            String fdPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fdPath = audioFolder + "/" + fdPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fdPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio131063NoInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlTask = new UrlInfoTask(callback);
                    currentTask = urlTask;
                    urlTask.execute(new String[] {item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Radio131063ErrorRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted; that counts as refused.
        // Request codes map to sound types as in setRingtoneWithPermission,
        // and the stored request is cleared for every code.
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionItemId, 1);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionItemId, 4);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(permissionItemId, 2);
            }
            break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * When coming back with an expandable playlist, ads are refreshed and the manager status
     * decides the refresh: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio131063_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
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

    /**
     * Saves the track-info and status fields that onCreate reads back. The dialog's scroll offset
     * is taken from the live view only while the dialog is showing; otherwise the key is omitted
     * and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START intent unless already bound or binding, then registers the
     * three local receivers. Each receiver is created only when null and onStop nulls it after
     * unregistering, so registrations stay paired. The final refreshPlayerUi does nothing while
     * audioService is still null, as on the first start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentfilter1.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter1.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentfilter1.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentfilter1.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter1);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter3 = new IntentFilter("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter3.addAction("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter3.addAction("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter3.addAction("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter3.addAction("com.fenvetor.maryland.Radio131063.PlaylistManager.broadcast.ERROR");
            intentfilter3.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter3);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds the service, unregisters every receiver and drops the cached title and
     * seek bar views so they are looked up again; the refresh spinner is removed last.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio131063_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The first argument is the toolbar background color, -1 for none, and is also painted behind
     * the music controls; the second goes to applyToolbarColor, where -1 means derive the color
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

}
