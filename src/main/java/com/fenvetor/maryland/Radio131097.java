/*
 * Runs a playlist-driven audio screen. It binds to AudioService for playback and to
 * AudioCacheService for cached files, and it sends intents to Radio131097_PlaylistManager to load,
 * expand and save the track list. Playback is shown in a RecyclerView and in play, pause and stop
 * controls. Inner receivers registered in onStart and unregistered in onStop take local broadcasts
 * and update shared fields such as playlist, statusText and the cached views. The activity either
 * hands its Playlist to the service or adopts the service's instance when both describe the same
 * list. Context-menu actions set ringtones after settings and storage permission checks, share
 * text, manage the cache and open a track-info dialog filled by background tasks.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshAdapter passes this three times
 * when it builds the adapter.
 */
public class Radio131097 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Broadcast Receiver for receiving local broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no constant, so the
                // sender has to include a valid PlaybackState name with every STATE_CHANGED
                // broadcast.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing: time and title are pulled from the service, the pause button
                    // replaces play, and blinking stops with the time forced visible because a
                    // stopped blink could leave it hidden mid-cycle.
                    case Playing: {
                        updateFromService();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows something other than
                        // the no_track text, so a "no track" message survives a stop while a
                        // finished track's title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused:
                        // Paused: the play button returns and the blink timer starts flashing the
                        // elapsed time until another state stops it.
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        // Preparing: the service's now-playing text is shown at once, the controls
                        // switch to the playing layout and position and time restart at zero for
                        // the new track.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows, so any per-row display of the current item
                // or its state follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position extra (default 0) drives both the seek bar and the text;
                // without a seek bar only the elapsed-time text is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // An absent or empty text becomes the no_track string. With the service stopped,
                // any other title already on screen is blanked: for example, statusText "Song A"
                // plus new text "Song B" while stopped gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // Error broadcasts reuse the title view for their message; a missing message
                // leaves the current title in place.
                String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast Receiver for receiving local broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Broadcast Receiver for receiving local broadcasts from the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow = false;
                // playNow is decided before the playlist field is replaced: it is true when the
                // service has no list yet or is already playing the old version of this one, so
                // the reloaded list can take its place.
                if (audioService != null) {
                    playNow = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // A freshly loaded list always starts with repeat off, while shuffle comes from
                // the saved preference through defaultPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                // The manager hands over the list through static state rather than the broadcast,
                // so a null here means nothing was delivered and the current list is kept.
                Playlist loadedPlaylist = Radio131097_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and playback state are carried into the new list
                    // before the adapter shows it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // The adopted list is written back to Radio131097_playlist.json through the
                    // manager, which also resets its loaded-list slot to this instance.
                    savePlaylist();

                    // playNow can be true only when audioService was non-null above, so this
                    // dereference is guarded.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();
                    // If the service is paused on this list, the elapsed time resumes blinking,
                    // because updateFromService alone doesn't restart the blink timer.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays;
                // expandPlaylist starts the refresh spinner, and a later EXPANDED or ERROR
                // broadcast clears it.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED but without saving here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean playNow = false;
                if (audioService != null) {
                    playNow = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                Playlist loadedPlaylist = Radio131097_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped whether or not a list was delivered, so a failed handover
                // never leaves it running.
                stopRefreshing();
            }
            else if ("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that isn't a constant, so the
                    // STATUS extra has to be a valid status name or be absent.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Only an expansion failure stops the spinner; save and load failures
                            // leave the screen as it is.
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver for receiving local broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of cache records: for each playlist item it checks recorded files
     * against the disk, queues automatic downloads, and rewrites playing or paused marks to match
     * the service. It returns whether any record changed so that onPostExecute rebinds the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and list view are read during the run; it has to be
         * assigned before execute, because doInBackground dereferences it at once.
         */
        Radio131097 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            final Playlist playlist = radio.playlist;
            if (playlist != null && radio.cacheService != null) {
                // Both settings are read once per run, so a change made in the middle of a pass
                // takes effect on the next one.
                final boolean cacheAllowed = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // The service's current item is used only when the service plays this same
                    // list; otherwise AudioItem.empty() stands in for it as the comparison target.
                    final boolean isCurrentList = playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem serviceItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so onStop's cancel(true) ends the pass
                        // between items and leaves earlier changes in place.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromURI = item.uri;
                            final boolean isServiceItem = item.isSameAs(serviceItem);
                            if (radio.cacheService.hasItem(fromURI)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(fromURI);
                                // A record marked cached keeps the mark only if caching is enabled
                                // and its non-empty file name resolves to an existing file;
                                // otherwise the mark is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        // The file is located through getItemPath on the stored
                                        // file name, so a record with a null or empty name never
                                        // counts as present.
                                        exists = (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (!exists) {
                                        radio.cacheService.setItemFlag(fromURI, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        exists = (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (exists) {
                                        radio.cacheService.setItemFlag(fromURI, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(fromURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the record fetched at the top of this
                                // item, not from the setItemFlag or setItemStatus calls just above.
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED item is downloaded only when it
                                // is downloadable and not a live stream, since a live stream has
                                // no file to fetch.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on anything other than the
                                    // service's current item of this list is downgraded to
                                    // STOPPED, which clears marks from earlier sessions.
                                    if (!isCurrentList || !isServiceItem) {
                                        radio.cacheService.setItemStatus(fromURI, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets a live status even when it had no
                            // cache record before: STREAMING or PLAYING while playing, PAUSED
                            // while paused.
                            if (isCurrentList && isServiceItem) {
                                if (radio.audioService.isPlaying()) {
                                    final AudioCacheService cacheService = radio.cacheService;
                                    CacheItem.CacheState state = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(fromURI, state);
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(fromURI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-existence checks run; no
                    // playback marks are touched and no downloads start.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // exists is reset for every item, so one item's file check never carries
                        // over to the next.
                        boolean exists = false;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromURI = item.uri;
                            if (radio.cacheService.hasItem(fromURI)) {
                                final CacheItem cacheItem = radio.cacheService.getItem(fromURI);
                                if (cacheItem.cached) {
                                    if (cacheAllowed) {
                                        exists = (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (!(exists)) {
                                        radio.cacheService.setItemFlag(fromURI, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed) {
                                        exists = (radio.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    }
                                    if (exists) {
                                        radio.cacheService.setItemFlag(fromURI, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(fromURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                final AudioCacheService cacheService = radio.cacheService;
            }
            // changed is false when there was no playlist or no cache service, so onPostExecute
            // does nothing in those cases.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means not resolved yet; onCreate replaces it with StationNames.getStationId, and the
     * share fallbacks pass it to getStationName.
     */
    int themeColor = -1;
    /**
     * Swatch from onToolbarSwatchReady, used as the background of the controls container.
     */
    private int toolbarColor;
    /**
     * The list this screen shows; it may be replaced by the service's own instance in
     * onServiceConnected or by the manager's loaded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; it is compared against the no_track string and saved in
     * the instance state so the title survives recreation.
     */
    private String statusText;
    /**
     * Pending set-sound request: type 1, 2 or 3 (ringtone, notification, alarm) and the playlist
     * row. -1 means none; both are cleared when a dialog is declined or cancelled, or once the
     * request completes.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Cached title view; onStop and playTrack set it to null, which makes the next
     * updateFromService re-read the now-playing text from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily and dropped in onStop; code that uses it tolerates null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private PlaybackController infoLoader;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind already
     * requested so onStart doesn't issue a second bindService.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between pinning the share action in the toolbar and removing it from the options
     * menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Whether the options menu keeps the refresh action; it is set when the list is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource track arrays describe a list that must be expanded by the manager
     * service; decides whether onCreate loads asynchronously or builds the list in place.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that didn't come from a notification; the autoplay checks clear
     * it after their first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean showProgress;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * Visibility the time view gets on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here (track-info results,
     * error callbacks) touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Both tints are overwritten by applyToolbarTheme before the controls are coloured.
     */
    private int currentTint = -536870913;
    private int toolbarTint = -536870913;
    /**
     * Display rotation when the activity was created.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private static boolean defaultEnabled = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until the options menu keeps a refresh item; while null, startRefreshing only records
     * the request in showProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * One static helper shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its reference and may be
            // null, which is why later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation below, so they reflect the
            // service even when it plays another list.
            updateFromService();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            Playlist playlist = getPlaylist();
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service holds no usable list, so it takes this screen's list with autoplay
                // disabled, leaving playback to the explicit play calls.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    Radio131097.this.playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the launching intent takes precedence over start-of-list
                // autoplay. Both flags are cleared so autoplay fires only once per launch.
                // As in refreshAdapter, autoplay never interrupts sound.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a launch with extra AutoPlayTrack=2 while the service is stopped calls
                // playTrack(2); while the service is paused on this same list nothing starts, yet
                // the request is still consumed.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is taken from the ServiceBinder reference without a null check, so
            // the binder must hold a live service when this runs.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // audio_cache.dat is made the current cache file before this screen's
            // Radio131097_cache.dat is merged into it.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeCachedFile("Radio131097_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears infoLoader along with the bound flag when the cache service goes away.
            infoLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible; it starts on pause and
     * elsewhere is stopped with the view forced visible so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = (!blinkVisible);
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing and stops when it isn't, so
        // progress ticks end on pause or stop without explicit removal.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // -1 means the service reports no position; the text then shows 0:00 and the
                    // seek bar receives -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    final int p = audioService.getPosition();
                    if (p != -1) {
                        setCurrentTimeText(TimeFormatter.format(p));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: title, then a parenthesised artist, album and year list
     * with only the non-empty parts, then the URI for downloadable items. Without a title it is
     * just the URI. For example title "Song", artist "A", year "1999" gives "Song (A, 1999)", and
     * title "Song" with only album "B" gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder buf = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                buf.append(title);
                if (haveArtist || haveAlbum || haveYear) {
                    String separator = "";
                    buf.append(" (");
                    if (haveArtist) {
                        buf.append(artist);
                        separator = ", ";
                        if (haveAlbum) {
                            buf.append(separator);
                            buf.append(album);
                            separator = ", ";
                        }
                        if (haveYear) {
                            buf.append(separator);
                            buf.append(year);
                        }
                    }
                    else {
                        if (haveAlbum) {
                            buf.append(album);
                            separator = ", ";
                        }
                        if (haveYear) {
                            buf.append(separator);
                            buf.append(year);
                        }
                    }
                    buf.append(')');
                }
                // Downloadable items get their URI appended after a space, so the shared text
                // carries a link to the file.
                if (item.isDownloadable()) {
                    String url = item.uri;
                    if (buf.length() > 0) {
                        buf.append(' ');
                    }
                    buf.append(url);
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    buf.append(item.uri);
                }
            }
        }
        // The built text is wrapped in the listening_to format string, so even an item with no
        // title or URI yields that format's fixed text.
        return getString(R.string.listening_to, buf.toString());
    }

    private void requestStorageAndSet(int type, int arg) {
        // The pending fields are filled first because the permission result and the rationale
        // dialog only report a request code, and the row index has to survive the round trip.
        pendingRequestType = type;
        pendingRequestIndex = arg;
        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user is asked first; Allow goes
            // on to the system permission request with the same type code, and Deny or cancel
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request type (1, 2 or 3) doubles as the permission
                                        // request code, and onRequestPermissionsResult switches on
                                        // those same values.
                                        ActivityCompat.requestPermissions(Radio131097.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already granted: act now. Request type 1 passes 1, which equals
            // RingtoneManager.TYPE_RINGTONE, while type 3 maps to TYPE_ALARM, so the type codes
            // are not RingtoneManager constants themselves.
            switch (type) {
                case 1: {
                    setRingtoneFromPlaylist(arg, 1);
                    break;
                }
                case 2: {
                    setRingtoneFromPlaylist(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromPlaylist(arg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load Radio131097_playlist.json only if it is no older than
        // maxAge milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        final Intent intent = new Intent("com.fenvetor.maryland.Radio131097.PlaylistManager.action.LOAD", null, this, Radio131097_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131097_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saved and restored under "LastBad7Html"; when a live stream's URI equals it, DIALOG_WAIT
     * shows an empty info dialog instead of starting a stream query.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, cancelled from the wait dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; it is saved in the instance state so a recreated activity
     * can tell that a query was under way.
     */
    AudioItem pendingItem;

    /**
     * Called with fetched metadata; the work is posted to the main-thread handler so a background
     * caller can use it. It fills the trackInfo fields and shows DIALOG_TRACK_INFO, whose
     * onPrepareDialog renders those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_WAIT) creates a fresh one.
                    removeDialog(DIALOG_WAIT);
                    final String empty = "";
                    String shoutCastInfo = empty;
                    // TrackInfo2.empty() is compared by identity and means "no data". When the song
                    // title is known, it is shown two lines below the item title.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        String title;
                        if (info.getSongTitle().length() > 0) {
                            title = (item.title + newLine) + newLine + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        int status = info.status;
                        // Non-zero status selects the online text; the listener counts and bitrate
                        // follow on separate lines in a fixed order.
                        shoutCastInfo = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastInfo = (shoutCastInfo + newLine) + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        shoutCastInfo = (shoutCastInfo + newLine) + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        shoutCastInfo = (shoutCastInfo + newLine) + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        shoutCastInfo = (shoutCastInfo + newLine) + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those rows
                    // for info shown through this path.
                    trackInfoArtist = empty;
                    trackInfoAlbum = empty;
                    trackInfoYear = empty;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    final String fromURI = item.uri;
                    isDifferentFromLast(fromURI);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Snapshot of what the track-info dialog displays; onPrepareDialog renders it and
     * onSaveInstanceState stores it so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; the close and cancel handlers clear
     * it, and at creation it makes loadPlaylist use a maximum age of 0.
     */
    boolean showingTrackInfo;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Menu group ids: each context-menu entry is added with its group and uses the playlist
     * position as item id, and onContextItemSelected switches on the group.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int GROUP_DELETE_FROM_PLAYLIST = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_FROM_CACHE = 19;
    /**
     * Shuffle and repeat keys live in getPlaybackPrefs' named file, while the list index, player
     * state and current track go to this activity's own getPreferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private View trackInfoView;

    /**
     * The mode is written to both the local and the service playlist objects, since they can be
     * separate instances, then persisted so defaultPlaylistMode returns it next time. commit
     * writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service takes the mode through its setter and the local list through its field; the
        // saved preference isn't applied when a list is loaded, because the playlist receiver
        // resets repeat to OFF.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside-touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ALLOW, clickListener);
        builder.setNegativeButton(R.string.DENY, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlaybackButtons(boolean isPlaying) {
        // The controls show playing only when the service is playing this screen's list; exactly
        // one of play and pause ends up visible.
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI never counts as different, so a null URI never starts a stream query.
     */
    private boolean isDifferentFromLast(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks before opening the system write-settings screen for this package; on return
     * onActivityResult rechecks the permission and resumes requestStorageAndSet with the stored
     * pending values.
     */
    private void requestWriteSettings(int requestType, int index) {
        pendingRequestType = requestType;
        pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service without losing its place. When the service's list differs
     * from the playlist field but is the same list, the current track is found by identity and
     * then by URI. For example a service on index 4 playing URI X, with X at row 6 in the reloaded
     * list, moves the new list's current index to 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service plays an unrelated list, so it is left alone: no index remap
                        // and no setPlaylist.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if it points at the service's
                    // current item; otherwise that item is searched for in the new list, and -1
                    // leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a list, so the adapter
                // can show the right state for the current row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast instance is reused, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 means the tint is derived from the toolbar theme's text colour; any other value is
        // used as given. The variable briefly holds the attribute id before it holds a colour.
        if (color == -1) {
            color = R.attr.toolbar_theme;
            int resId = ThemeUtils.getThemeResId(this, color);
            if (resId != 0) {
                color = currentTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            currentTint = color;
        }

        // toolbarTint starts from currentTint and becomes the theme's accent colour when the
        // toolbar theme resolves.
        toolbarTint = currentTint;
        int themeAttr = R.attr.toolbar_theme;
        int theme = ThemeUtils.getThemeResId(this, themeAttr);
        if (theme != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), currentTint);
        }

        // Play, pause and stop icons get the tint through SRC_IN filters, and the title and time
        // text get it as text colour; any missing view is skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(currentTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(currentTint);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * phone hardware for ringtones. Only then does SetRingtoneService receive the item, the
     * playlist folder and the sound type; each failure shows a long toast.
     */
    private void setRingtoneFromPlaylist(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Playlist playlist = getPlaylist();
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up on first use because onCreate doesn't cache it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then starts the service with the play action and TRACK_INDEX;
     * startService keeps playback running after the activity unbinds. The item comes from the
     * adapter, so nothing starts before refreshAdapter has attached one or when the service isn't
     * bound yet.
     */
    private void playTrack(int index) {
        final Playlist playlist = getPlaylist();
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateFromService fetch the new
            // track's now-playing text.
            trackTitleView = null;
            // If the connection is down the service is bound again, and onServiceConnected will
            // refresh the controls; otherwise they are refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateFromService();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, so the saved instance state
        // still carries the text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Produces "radio_event" from a lowercased literal.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        final Playlist playlist = getPlaylist();
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Seeds the manager's static loaded-list slot with a list carrying path, modes and id, built
     * without addTracks, and sends the resource array ids. The manager expands the tracks, saves
     * to the JSON file and broadcasts PLAYLIST_EXPANDED; the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.maryland.Radio131097.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131097/radio_playlist_515079_504518_131097";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = defaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131097_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131097_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131097_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131097_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131097_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131097_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter once and later only swaps its list, then scrolls to the index saved by
     * savePlaybackState. The autoplay block needs both a playlist and a bound service, so
     * whichever of load or connection finishes last triggers it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        else if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131097));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as onServiceConnected: an explicit track takes priority and plays only if
            // the service is stopped, or paused on another list; the request is consumed either
            // way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending start-of-list autoplay there is nothing more to do, and
                // autoPlayOnStart is already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPlaybackPrefs() {
        // A fixed preferences name, so shuffle and repeat settings are shared with any code that
        // opens the same name.
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: saved preference, the current playlist's mode, the service's mode, then
     * SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode defaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlaybackPrefs().getString(PREF_PLAYLIST_MODE, null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is) plus the playlist's state and current
     * index; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, visiblePosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist getPlaylist() {
        return playlist;
    }

    /**
     * True only when the service is bound and its list is the same playlist as this screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so only M and
     * later query Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present the progress view replaces its icon at once; otherwise
     * showProgress defers this until onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            showProgress = false;
        }
        else {
            showProgress = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showProgress = false;
    }

    private void updateFromService() {
        // Nothing happens unless the service plays this list. With a track, the time comes from
        // the service (-1 shows 0:00) and a progress tick is scheduled 1000 ms ahead while
        // playing.
        if (audioService != null && isPlayingPlaylist()) {
            String text = "0:00";
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view was cleared, i.e. the first
                // update after onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                if (pos != -1) {
                    text = TimeFormatter.format(pos);
                    setCurrentTimeText(text);
                }
                else {
                    text = "0:00";
                    setCurrentTimeText(text);
                }
                final boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText(text);
            }
            boolean playing = audioService.isPlaying();
            updatePlaybackButtons(playing);
        }
    }

    /**
     * The list travels through the manager's static slot, set before the service starts, not
     * through the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvetor.maryland.Radio131097.PlaylistManager.action.SAVE", null, this, Radio131097_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131097_playlist.json");
        Radio131097_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row; -1 means the entry isn't one of this screen's row
        // entries and goes to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()) {
            // Uses the bound cache service directly when available, otherwise starts it with a
            // DOWNLOAD intent and autoplay off; live streams and non-downloadable items are
            // skipped.
            case GROUP_DOWNLOAD_TO_CACHE: {
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    AudioItem mediaInfo = playlist.getItem(index);
                    if (mediaInfo != null && mediaInfo.isDownloadable() && !mediaInfo.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(mediaInfo.uri);
                        }
                        else {
                            Intent svcIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", mediaInfo.uri);
                            svcIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            this.startService(svcIntent);
                        }
                    }
                }
                break;
            }
            // Downloads the item and plays it when done: the service gets a PendingIntent for the
            // play action with the row, player type, playlist id, manager prefix and title, plus a
            // nested PendingIntent that reloads the saved list.
            case GROUP_DOWNLOAD_AND_PLAY: {
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    AudioItem mediaInfo = playlist.getItem(index);
                    if (mediaInfo != null && mediaInfo.isDownloadable() && !mediaInfo.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from next(). Two
                        // PendingIntents differing only in extras would otherwise be treated as
                        // the same one, and the second would reuse the first.
                        final int notificationId = NotificationIds.next();
                        String title = mediaInfo.title;
                        Intent playbackIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                                null, this, AudioService.class);
                        playbackIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                        playbackIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playbackIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist.id);
                        }
                        playbackIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131097_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio131097_PlaylistManager.createLoadIntent(this, "Radio131097_playlist.json");
                        // The nested load intent draws its own request code from next(), so it
                        // cannot collide with the playback PendingIntent built right after.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadPlaylistIntent, 0);
                        playbackIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent playbackPendingIntent = PendingIntent.getService(this, notificationId, playbackIntent, 0);

                        if (playbackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadItem(mediaInfo.uri, false, true, playbackPendingIntent);
                            }
                            else {
                                final Intent svcIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", mediaInfo.uri);
                                svcIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(svcIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Removes the item's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case GROUP_DELETE_FROM_CACHE: {
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    AudioItem mediaInfo = playlist.getItem(index);
                    if (mediaInfo != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(mediaInfo.uri);
                        }
                        else {
                            Intent svcIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", mediaInfo.uri);
                            this.startService(svcIntent);
                        }
                    }
                }
                break;
            }
            case GROUP_DELETE_FROM_PLAYLIST: {
                final Playlist playlist = getPlaylist();
                if (playlist != null && cacheService != null) {
                    AudioItem mediaInfo = playlist.getItem(index);
                    if (mediaInfo != null) {
                        cacheService.cancelDownload(mediaInfo.uri);
                    }
                }
                break;
            }
            case GROUP_PLAY_NOW:
            case GROUP_PLAY: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // pendingItem is set before showDialog because onPrepareDialog for DIALOG_WAIT starts
            // the info task from it.
            case GROUP_TRACK_INFO: {
                final Playlist playlist = getPlaylist();
                if (playlist != null) {
                    AudioItem mediaInfo = playlist.getItem(index);
                    if (mediaInfo != null) {
                        mediaInfo.type.isLiveStream();
                        pendingItem = mediaInfo;
                        showDialog(DIALOG_WAIT);
                    }
                }
                break;
            }
            // Shares the row's formatted text as text/plain, falling back to the station name when
            // the text is empty; missing playlist or item shows a toast and nothing is sent.
            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    final Playlist playlist = getPlaylist();
                    if (playlist != null) {
                        AudioItem mediaInfo = playlist.getItem(index);
                        if (mediaInfo != null) {
                            String text = buildNowPlayingText(mediaInfo);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Write-settings permission is obtained first, then storage permission, then the sound
            // is set; the ringtone and notification groups follow the same chain with types 1 and
            // 2.
            case GROUP_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                        break;
                    }
                    else {
                        requestWriteSettings(3, index);
                        break;
                    }
                }
                break;
            }
            case GROUP_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                        break;
                    }
                    else {
                        requestWriteSettings(2, index);
                        break;
                    }
                }
                break;
            }
            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                        break;
                    }
                    else {
                        requestWriteSettings(1, index);
                        break;
                    }
                }
                break;
            }
            // Pause and stop act only on the row that is the current item of the playlist the
            // service is playing; other rows do nothing.
            case GROUP_PAUSE: {
                if (audioService != null) {
                    final Playlist listing = getPlaylist();
                    if (listing != null) {
                        boolean enabled = false;
                        final Playlist serviceList = audioService.getPlaylist();
                        enabled = (listing.isSamePlaylist(serviceList) && listing.isCurrentIndex(index));
                        if (enabled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null) {
                    final Playlist listing = getPlaylist();
                    if (listing != null) {
                        boolean enabled = false;
                        final Playlist serviceList = audioService.getPlaylist();
                        enabled = (listing.isSamePlaylist(serviceList) && listing.isCurrentIndex(index));
                        if (enabled) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // On the playing row, playback stops and the saved progress returns to 0; on any other
            // row only the progress is cleared, and that needs the cache service. Rows are rebound
            // after either change.
            case GROUP_RESET: {
                if (audioService != null) {
                    final Playlist listing = getPlaylist();
                    if (listing != null) {
                        boolean changed = false;
                        final Playlist serviceList = audioService.getPlaylist();
                        if (listing.isSamePlaylist(serviceList) && listing.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(listing.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(listing.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131097_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        boolean process = true;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                process = canWriteSettings();
                if (process) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                        requestStorageAndSet(pendingRequestType, pendingRequestIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and starts the play action at the list's
            // current index, or 0 without a list. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    final Playlist playlist = getPlaylist();
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // just the local cursor moves and the rows rebind.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    Playlist playlist = getPlaylist();
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    Playlist playlist = getPlaylist();
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles against the effective mode from defaultPlaylistMode, so a saved
                // preference decides the starting point rather than the playlist's own field.
                Playlist.ShuffleMode mode = defaultPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a missing list or
                // null mode counted as OFF.
                Playlist current = getPlaylist();
                Playlist.RepeatMode mode = (current != null && current.repeatMode != null) ? current.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131097_activity_title);

        // Inflate the radio controls into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; the list view is dereferenced without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfo = false;

        if (themeColor == -1) {
            themeColor = StationNames.getStationId(this);
        }

        // Restores the track-info snapshot, pending fetch and status text; a restored pendingItem
        // marks an info query that was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfo = (pendingItem != null);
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
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The AutoPlayTrack extra counts only on a fresh launch; after recreation it is
            // ignored so rotation never replays a track.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // A load or expansion is already running, so none is started; a fresh create still
        // computes whether refresh applies, and the spinner comes back if expansion is in
        // progress.
        if (Radio131097_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131097_track_types, R.array.Radio131097_track_files);
            }
            if (Radio131097_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131097_track_types, R.array.Radio131097_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A track-info dialog showing or pending uses a maximum age of 0; otherwise a
                // saved list up to 86,400,000 ms old is accepted.
                long maxAge = (showingTrackInfo || isTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Lists that don't need expansion are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131097/radio_playlist_515079_504518_131097";
                Playlist.PlaylistExpander b = expander.addTracks(this, R.array.Radio131097_track_files, R.array.Radio131097_track_titles, R.array.Radio131097_track_descriptions, R.array.Radio131097_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.shuffleMode = defaultPlaylistMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.id = getClass().getName();
                playlist = b.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final View contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentAdView);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setView(trackInfoView);
                builder.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                return dialog;
            }
            case DIALOG_WAIT: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running task and drops the pending item,
                // so a late result has no item to show.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refresh applies; a spinner requested before the menu
        // existed is applied now through startRefreshing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final View contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) contentAdView);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped so late callbacks find
        // nothing to update.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist playlist = null;
        // Repeat entries count as handled only when a playlist exists; shuffle entries are applied
        // yet report unhandled, so the base class also sees them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if ((playlist = getPlaylist()) != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ((playlist = getPlaylist()) != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ((playlist = getPlaylist()) != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Prefers the service's now-playing text, followed by the URI for downloadable items;
            // otherwise it builds text from the local current item, and finally falls back to the
            // station name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String language = audioService.getNowPlayingText();
                    if (language != null && language.length() > 0 && !language.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, language);
                    }
                    AudioItem mediaInfo = audioService.getCurrentItem();
                    if (mediaInfo != null && mediaInfo.isDownloadable()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += mediaInfo.uri;
                    }
                }
                else {
                    playlist = getPlaylist();
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
                }
                final android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position and playback state are saved before re-expanding, so
                // refreshAdapter can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The item counts as consumed when this method handled it or the base class did.
        return ((handled || super.onOptionsItemSelected(item)) ? true : false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause so the list position survives the activity being stopped
        // or killed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    final View headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    final View lineView = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    final View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                    final TextView textAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textAlbumView != null) {
                            textAlbumView.setText(trackInfoAlbum);
                            textAlbumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textAlbumView != null) {
                            textAlbumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                    final TextView textYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textYearView != null) {
                            textYearView.setText(trackInfoYear);
                            textYearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textYearView != null) {
                            textYearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView textShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textShoutcastView != null) {
                            textShoutcastView.setText(trackInfoShoutcast);
                            textShoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textShoutcastView != null) {
                            textShoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
                    final TextView textDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textDescriptionView != null) {
                            textDescriptionView.setText(trackInfoDescription);
                            textDescriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the description has been laid out.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textDescriptionView != null) {
                            textDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_WAIT: {
                // Starts the metadata fetch for pendingItem: live streams use StreamMetadataTask
                // unless their URI matches lastBadHtml, assets are opened from the APK, and
                // anything else goes through UrlInfoTask. The result later reaches showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLast(item.uri)) {
                            this.pendingItem = item;
                            final StreamMetadataTask task = new StreamMetadataTask(new Radio131097StreamCallback(this, item));
                            this.infoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    this.pendingItem = item;
                    final TrackInfoCallback listener = new Radio131097TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        this.infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException ex) {
                            // If the asset can't be opened the fetch state is cleared and a
                            // no-info runnable is posted instead of leaving the wait dialog up.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio131097NoInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    final UrlInfoTask task = new UrlInfoTask(listener);
                    this.infoTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }
                // No pending item means there is nothing to query, so an error runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new Radio131097ErrorRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending request types; the row comes from
        // pendingRequestIndex because the callback carries only the code. The pending request is
        // cleared afterwards in every case, including other codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's last status decides the refresh when returning to the
        // screen: EXPANDED re-expands, SAVED reloads a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio131097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        final AudioItem item = pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds with the START action, which connects without starting a track; the serviceBinding
        // check stops onStart from issuing a second bind while one is pending.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once, with a filter covering its broadcast actions, and is
        // unregistered and nulled in onStop so the next onStart registers it afresh.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes controls immediately if the service is still bound; otherwise
        // onServiceConnected does it.
        updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving, so a second
        // save isn't queued.
        if (playlistExpandable && !Radio131097_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again; playback started
        // with startService keeps running.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again, and the next updateFromService
        // re-reads the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // -1 means no swatch; the controls' background then keeps its colour while the tint is
        // still applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout, which has to exist before onCreate
        // looks up the stub and the list view.
        setContentView(R.layout.audio_main);
    }
}
