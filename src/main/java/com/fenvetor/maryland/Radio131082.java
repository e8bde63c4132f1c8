/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, mirrors and controls
 * playback in the bound AudioService, and offers per-track actions for track info, sharing, sound
 * settings and the audio cache. The playlist is either built at once from resource arrays or
 * handed to Radio131082_PlaylistManager to load, expand and save in the background. The manager's
 * results come back as local broadcasts to PlaylistManagerReceiver and are read from its static
 * current playlist. Playback state reaches the screen through AudioServiceReceiver broadcasts and
 * the progressUpdater ticker, and user actions go out as intents built from the service's own
 * action names. onStart binds the service and registers the receivers, and onStop unregisters them
 * and unbinds, while the audioService reference itself stays set until onDestroy.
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
 * Acts as the click listener for its own transport buttons and as the item-click and context-menu
 * callback of the PlaylistAdapter it creates in updateAdapter, so list taps and menu entries all
 * come back into this class.
 */
public class Radio131082
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();

    /**
     * Receives the audio service's local broadcasts; onStart registers it for state, position,
     * now-playing text, track and error actions and onStop unregisters it, so it only runs while
     * the screen is started.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String action = arg1.getAction();

            // Playback of some other playlist must not drive these controls, so every broadcast is
            // dropped unless the service holds a playlist that isSamePlaylist with this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = arg1.getStringExtra("com.fenvetor.maryland.extra.STATE");
                arg1.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is being prepared: show its now-playing text, switch to the
                    // pause button, stop any paused blinking and reset the bar and clock to the
                    // start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true only shows the pause button if isPlayingThisPlaylist still
                        // holds; otherwise play stays visible.
                        updatePlayPauseButtons(true);

                        // The blinker may have left the clock invisible on its last tick, so after
                        // stopping it the view is forced back to VISIBLE.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi reads the live position from the service and starts
                        // the once-a-second progress ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and lets the blinker flash the clock until
                        // playback resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; when the
                        // layout has no seek bar the lookup stays null and only the clock is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it is not already the no-track message,
                        // so that message survives a stop while any track text is removed.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the whole list so the rows can show which track is
                // current and in which state; recyclerView is set in onCreate, before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value feeds both the seek bar and TimeFormatter, so the bar's
                // range and the formatter have to agree on its unit.
                if (seekBar != null) {
                    int position = arg1.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = arg1.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = arg1.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no-track message; otherwise, while the service
                // is stopped, a title other than the no-track message is replaced by an empty
                // string so a stopped player shows no stale track name.
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                String errorMessage = arg1.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message leaves the
                // current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of load, expand, save and error requests from
     * Radio131082_PlaylistManager and adopts the playlist that service leaves in its static
     * current playlist.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced below, because it compares the service
                // against the playlist this screen showed until now; a service holding no playlist
                // also counts as a match.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Whatever modes the loaded playlist carried, repeat is reset to OFF and shuffle
                // is taken from getPlaylistMode before it is shown.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio131082_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and list untouched.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated first so its current track is located in the new
                    // playlist, then the list is rebound and the playlist written back through the
                    // manager.
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();

                    // When the service was playing the earlier version of this playlist it is
                    // switched to the new object, so service and screen share one playlist.
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // If this playlist is the one paused in the service, the clock starts blinking
                    // to show the paused state.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager produced no usable playlist, so it is rebuilt from the resource
                // arrays through expandPlaylist, which also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist here, since the expand
                // request itself asked for a save through SAVE_AFTER_EXPANDING; the spinner is
                // stopped even when no playlist came back.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio131082_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();

                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAction();
            }
            else if ("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus name, and valueOf throws for a name that is not
                // a constant; of the statuses only ERROR_EXPANDING has an effect, stopping the
                // spinner started by expandPlaylist.
                String s = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
        }
    }

    /**
     * Station id for this screen, -1 until onCreate asks StationNames for it; share texts fall
     * back to that station's name when no track text is available.
     */
    int stationIndex = -1;

    //----------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label handed to the base activity's analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131082_activity_title);
    }

    //----------------------------------------------------------------------------------------------

    private String formatTrackText(AudioItem i) {
        // Builds the share text for one item: the title, then album, artist and year in
        // parentheses separated by commas, then the URI if the item is shareable. For title
        // "Song", no album, artist "Band" and year "1999" it yields "Song (Band, 1999)"; with no
        // title it falls back to the URI alone, and a null item gives an empty value. The result
        // is always wrapped in the listening_to string.
        String nowPlaying = null;
        if (i != null) {
            String trackTitle = i.title;
            if (trackTitle != null &&
                    trackTitle.length() > 0) {
                String albumName = i.album;
                String artistName = i.artist;
                String shoutcastTitle = i.year;

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasShoutcast = shoutcastTitle != null && shoutcastTitle.length() > 0;
                if (hasAlbum ||
                        hasArtist ||
                        hasShoutcast) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += albumName;
                        if (hasArtist) {
                            trackTitle += ", " + artistName;
                        }
                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcastTitle;
                        }
                    }
                    else if (hasArtist) {
                        trackTitle += artistName;
                        if (hasShoutcast) {
                            trackTitle += ", " + shoutcastTitle;
                        }
                    }
                    else if (hasShoutcast) {
                        trackTitle += shoutcastTitle;
                    }
                    trackTitle += ")";
                }

                // The title is non-empty in this branch, so the space before the URI is always
                // added.
                if (i.isShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += i.uri;
                }

                nowPlaying = trackTitle;
            }
            else {
                // Without a title the URI alone is used, and an item with neither gives an empty
                // string.
                nowPlaying = "";
                String fileName = i.uri;
                if (fileName != null &&
                        fileName.length() > 0) {
                    nowPlaying = i.uri;
                }
            }
        }
        else {
            nowPlaying = "";
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    //----------------------------------------------------------------------------------------------

    private boolean retainingConfig;
    /**
     * needRefreshAction decides whether the refresh menu item is kept; it is set when the playlist
     * is expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand
     * rather than one built here; saved across recreation and checked by onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is created or when the refresh item was removed; updateRefreshAction and
     * stopRefreshAction only touch the spinner while it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask trackInfoTask;

    //----------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Also read by savePreferences to store the first fully visible row, which updateAdapter
     * scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast is reused so rapid toggles of shuffle or repeat replace the text of the visible
     * toast instead of queueing new ones.
     */
    private Toast toast = null;

    //----------------------------------------------------------------------------------------------

    private boolean serviceBound = false;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; together they keep onStart from binding twice, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; unbinding in onStop leaves the
     * reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection; while it is null, cache actions go to AudioCacheService as
     * intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    private PlaybackController controller;
    /**
     * A fresh launch asks to start playback once: autoPlayTrack holds a track from the launching
     * intent and autoPlayPending requests track 0. Both are consumed by updateAdapter or
     * onServiceConnected, whichever runs with both a playlist and a bound service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The playlist shown in the list; it may be replaced by the manager's loaded playlist or by
     * the service's own instance when they are the same playlist.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    //----------------------------------------------------------------------------------------------

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Last text passed to setTrackTitle, kept even while the title view cannot be found and saved
     * in the instance state so the title returns after recreation.
     */
    private String statusText;
    /**
     * Background color of the controls row, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Display rotation at creation, -1 when no display was returned.
     */
    private int rotation = -1;

    //----------------------------------------------------------------------------------------------

    private boolean ringtoneAllowed = false;
    /**
     * The three sound-setting options start disabled, so onCreateItemContextMenu only adds track
     * info and share while they stay off.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Toggled on each blinker tick; the clock takes the value from before the toggle.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick shows or hides the clock and flips the flag, so starting from false the clock goes
     * invisible, then visible, and so on. Stopping it can leave the clock hidden, which is why
     * callers set it VISIBLE after stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    //----------------------------------------------------------------------------------------------

    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and clock from the service and reposts itself after 1000 ms only
     * while the service is playing, so it stops on its own once playback pauses or stops. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // -1 is passed to the bar as is; ProgressBar clamps progress into its
                        // range, so the bar shows the start.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the clock view's message
                        // queue instead.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Tint for the control icons and texts until applyToolbarColor replaces it.
     */
    private int iconColor = -536870913;
    private int textColor = -536870913;

    //----------------------------------------------------------------------------------------------

    boolean showingTrackInfo;
    /**
     * The track info dialog's content and scroll offset live in these fields rather than in the
     * dialog, so onSaveInstanceState can store them and onPrepareDialog can refill a recreated
     * dialog.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; while it is set, preparing dialog 3 starts a fetch for
     * it, and it is saved so a fetch interrupted by recreation starts again.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running fetch task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTaskRunning;
    /**
     * URL that isNewHtml compares against; a live stream whose URL equals it skips the metadata
     * fetch. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    //----------------------------------------------------------------------------------------------

    private int pendingPermissionType = -1;
    /**
     * A sound-setting request waiting for a permission: pendingPermissionType holds 1 for
     * ringtone, 2 for notification or 3 for alarm, pendingTrackIndex the track, and -1 in either
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    //----------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Uses audio_main; the controls row is inflated into its stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and
        // recyclerView is set before any playlist path calls updateAdapter.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131082_activity_title);

        // NO_ID keeps the id that the inflated layout itself declares; a null inflate result hides
        // the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and cached; this activity handles their clicks in onClick.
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
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getStationId(this);
        }

        // showingTracks also becomes true when a fetch was in progress, and together with
        // showingTrackInfo it selects the playlist age passed to loadPlaylist below.
        boolean showingTracks = false;
        if (savedInstanceState != null) {
            showingTracks = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTracks;

            // These keys have to match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingTracks = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once; setTrackTitle looks the view up lazily.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // The AutoPlayTrack extra only counts on a fresh start, so recreation does not restart
            // playback; -1 means no track was named.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A fresh launch that does not come from the notification asks for automatic playback; for
        // example, a launch with no extras gives autoPlayTrack -1 and autoPlayPending true, so
        // track 0 plays once the service is bound.
        if (savedInstanceState == null &&
                !fromNotification) {
            autoPlayPending = true;
        }

        // When the manager is not mid-expansion the kind of playlist decides the path: expandable
        // ones are loaded in the background, others are built here at once.
        if (!Radio131082_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131082_track_types, R.array.Radio131082_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved playlist up to 86400000 ms (24 hours) old is asked for; while
                // the track info dialog is showing or a fetch is pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingTracks
                        ? 86400000L
                        : 0L);
            }
            else {
                // Built with the same path, modes and id as expandPlaylist uses, the id being this
                // class name; repeat starts OFF and shuffle comes from the saved preference.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131082/radio_playlist_515079_504518_131082";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio131082_track_files,
                        R.array.Radio131082_track_titles,
                        R.array.Radio131082_track_descriptions,
                        R.array.Radio131082_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // On a new instance audioService is still null here, so this only binds the list
                // and any auto-play waits for onServiceConnected.
                updateAdapter();
            }
        }
        else {
            // An expansion is already running, so the restored flags are kept and only recomputed
            // on a fresh start; PLAYLIST_EXPANDED will deliver the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131082_track_types, R.array.Radio131082_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner now, or records the request for when the menu appears.
            if (Radio131082_PlaylistManager.isLoading(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // rotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady later replaces it with
        // a swatch color.
        applyToolbarColor(-1);
    }

    /**
     * Content ads are requested again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch so its callback does not act on a destroyed screen, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTaskRunning != null) {
            trackInfoTaskRunning.cancel(true);
            trackInfoTaskRunning = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service and registers the three local receivers; the binding intent carries
     * the START action and player type 3, and BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field back to null, so each start and stop pair registers it
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            i.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            i.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            i.addAction("com.fenvetor.maryland.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.fenvetor.maryland.Radio131082.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        // When the connection has not arrived yet this finds no service and does nothing, and
        // onServiceConnected refreshes instead.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters all receivers and drops view references that the next start looks up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131082_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both are looked up again lazily; clearing trackTitleView also makes refreshPlaybackUi
        // rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner; refreshMenuItem is kept, so a later expansion can show it again.
        stopRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Stores the track info dialog state, the pending fetch item, the refresh flags and the title
     * so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate restores 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * When the screen returns from the background an expandable playlist is refreshed by the
     * manager's stored status: EXPANDED triggers a new expansion and SAVED a reload accepting
     * files up to 24 hours old, while other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio131082_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores list position and playback position in preferences each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise; the refresh item is
     * kept only while needRefreshAction holds, and a spinner requested earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items this switch handles return true; anything left unhandled is offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen has no current-track jump, so the item only shows a message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The share text comes from the service's now-playing text plus the URI of a shareable
            // current item when the service has a track, otherwise from formatTrackText of the
            // playlist's current item, and falls back to the station name when both give nothing.
            case R.id.share: {
                AudioItem i;

                String trackText = "";

                if (audioService != null &&
                        audioService.hasTrack()) {
                    String listeningTo = audioService.getNowPlayingText();
                    // The no-track message is not worth sharing, so it is skipped and only the URI
                    // may remain.
                    if (listeningTo != null &&
                            listeningTo.length() > 0 &&
                            !listeningTo.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, listeningTo);
                    }

                    i = audioService.getCurrentItem();
                    if (i != null &&
                            i.isShareable()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += i.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    i = playlist.getCurrentItem();
                    trackText = formatTrackText(i);
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Repeat options need a playlist; without one they stay unhandled and reach the base
            // class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Shuffle changes apply even without a playlist and leave handled false, so the base
            // class also sees these items.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Stores the list position, then rebuilds the playlist from resources in the
            // background; expandPlaylist shows the spinner.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            // Stop is requested by sending the service its own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent i;
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder b2 = new AlertDialog.Builder(this)
                        .setTitle("")
                        .setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Closing or cancelling clears showingTrackInfo, so
                                // onPrepareDialog stops filling the view and the saved state no
                                // longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = b2.create();
                break;

            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; removeDialog only runs when a task was
                        // still running.
                        if (trackInfoTaskRunning != null) {
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog, so dialog 2 is refilled from the fields every
     * time and dialog 3 starts a fetch every time it appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (artist, album, year, the trackInfoShoutcast block and
                // description) is shown only with non-empty text; otherwise its heading, divider
                // and text are hidden with GONE.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String s = trackInfoTitle;
                        // A missing title shows the track_has_no_title text instead.
                        if (s == null ||
                                s.length() == 0) {
                            s = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's new content has
                            // been laid out, when the saved offset can be reached.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for gettingTrackInfo: live streams use StreamMetadataTask
                // unless their URL equals lastBadHtml, in which case empty info is shown at once;
                // other items use AssetInfoTask for bundled assets and UrlInfoTask for everything
                // else.
                if (gettingTrackInfo != null) {
                    final AudioItem audioItem = gettingTrackInfo;
                    if (audioItem.type.isLiveStream()) {
                        boolean isNewHtml = isNewHtml(audioItem.uri);
                        if (isNewHtml) {
                            gettingTrackInfo = audioItem;
                            StreamMetadataTask.Callback listener = new Radio131082StreamCallback(this, audioItem);

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoTaskRunning = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new Radio131082TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            // Create an asset file descriptor
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTaskRunning = task;
                            try {
                                // Asset URIs are relative to the playlist folder: with folder
                                // "music" and URI "a.mp3" the asset opened is "music/a.mp3", while
                                // a null or empty folder leaves the URI as is.
                                String assetPath = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null &&
                                        !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                // openFd throws an IOException when the asset cannot be opened,
                                // which the catch below turns into a no-info result.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the no-info runnable
                                // is posted to handler, so it runs later on the main queue rather
                                // than inside dialog preparation.
                                e.printStackTrace();
                                trackInfoTaskRunning = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio131082NoInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTaskRunning = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // Without an item to fetch, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Radio131082ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id picks the action and the item id carries the track position, as built in
        // onCreateItemContextMenu. -1 marks an entry without a position.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Sound settings need both the system write-settings permission and storage
            // permission; a missing write-settings permission is requested first, and
            // setRingtoneWithPermission handles storage.
            case 1: { // ringtone
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    }
                    else {
                        setRingtoneWithPermission(1, position);
                    }
                }
                break;
            }

            case 2: { // notification sound
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        setRingtoneWithPermission(2, position);
                    }
                }
                break;
            }

            case 3: { // alarm sound
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        setRingtoneWithPermission(3, position);
                    }
                }
                break;
            }

            case 4: { // share
                // Builds a plain-text send intent for the chosen item; a missing playlist or item
                // shows an error toast instead.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackText = formatTrackText(audioItem);

                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: { // track info
                // Records the item and opens the progress dialog, whose onPrepareDialog starts the
                // fetch.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: { // download & play
                // Only for downloadable non-live items: a play intent for the service is wrapped
                // in a PendingIntent and handed to the cache as its auto-play intent. It also
                // carries a PendingIntent that reloads this screen's playlist file through the
                // manager, plus the playlist id and title.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), because the system merges PendingIntents whose
                        // intents and request codes are equal.
                        int startNotificationId = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playerIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, Radio131082.this, AudioService.class);
                        playerIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playerIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playerIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131082_PlaylistManager.getPrefsName());
                        if (title != null &&
                                !title.isEmpty()) {
                            playerIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio131082_PlaylistManager.createLoadIntent(Radio131082.this, "Radio131082_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(Radio131082.this, NotificationIds.next(), loadIntent, 0);
                        playerIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent playerPendingIntent = PendingIntent.getService(Radio131082.this, startNotificationId, playerIntent, 0);
                        if (playerPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the auto-play extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playerPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // save
                // Downloads the file for keeping without auto-play, directly or through a DOWNLOAD
                // intent.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13: { // clear from device
                // Works only while the cache service is bound; there is no intent route here.
                if (playlist != null &&
                        audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 19: { // delete
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 16: { // pause
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, and turn auto-play off first.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i;
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 17: { // stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i;
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case 14: // play
            case 15: { // resume
                // Play and resume both start the chosen track through playTrack.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 18: { // reset
                // Resets the stored progress to 0, stopping playback first when the row is the
                // currently playing track; with no cache service and another row nothing changes
                // and the list is not redrawn.
                if (audioService != null &&
                        playlist != null) {
                    boolean notify = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);

                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission; if the permission is now granted the pending sound
        // request continues, otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The request code is the sound type 1, 2 or 3 that setRingtoneWithPermission passed, mapped
     * here to the RingtoneManager type; a grant applies the pending track, and the pending fields
     * are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantedResults) {
        int type = -1;
        int index = -1;
        switch (requestCode) {
            case 3: {
                if (grantedResults.length > 0 &&
                        grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    index = pendingTrackIndex;
                    setRingtone(index, type);
                }
                break;
            }

            case 1: {
                if (grantedResults.length > 0 &&
                        grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    index = pendingTrackIndex;
                    setRingtone(index, type);
                }
                break;
            }

            case 2: {
                if (grantedResults.length > 0 &&
                        grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    index = pendingTrackIndex;
                    setRingtone(index, type);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 there is no separate write-settings permission, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending request, then asks for consent; ALLOW opens the system write-settings
     * page for this package with request code 50, and DENY or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(i, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, onConfirm, onCancel);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE; without it the permission is requested, after a rationale
     * dialog when the platform asks for one, with type as request code and the pending fields left
     * for onRequestPermissionsResult. Once granted, type 1, 2 or 3 maps to ringtone, notification
     * or alarm, any other value sets nothing, and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131082.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onConfirm, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        switch (type) {
            case 1: {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks storage, playlist and item in turn, each failure with its own toast, then hands the
     * item, playlist folder and type to SetRingtoneService. Live streams cannot be set, and a
     * ringtone cannot be set on a device without a phone radio.
     */
    private void setRingtone(int trackIndex, int type) {
        // Without mounted external storage
        // nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; dismissing
     * by back or outside touch goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, onConfirm)
                .setNegativeButton(R.string.DENY, onConfirm)
                .setOnCancelListener(onCancel);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Null views are ignored. Play, pause and stop go to the service as its own actions; prev
        // and next go to the service only while it holds this playlist, and otherwise move the
        // playlist cursor locally and redraw the list.
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        Intent i;
        if (viewId == R.id.play) {
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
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
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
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
        else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the saved mode, not the playlist field, and shows a toast with the
            // new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
            // playlist or mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }

            return;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids pick the action and the item id carries the row position, as
        // onContextItemSelected expects. Invalid positions add nothing; track info needs an item,
        // the ringtone entry also needs a phone radio, and the other entries follow their allow
        // flags.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed &&
                hasPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other row starts playing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem i, final TrackInfo2 trackInfo) {
        // Called by the fetch callbacks; the task state is cleared at once and the dialog work is
        // posted to handler, so it runs on the thread that created the activity however the
        // callback was invoked.
        trackInfoTaskRunning = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackText = "";
                    // Null or empty info keeps just the item title; the comparison with
                    // TrackInfo2.empty() is by reference.
                    if (trackInfo == null ||
                            trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = i.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is appended after a blank line, so title "Station" and song
                        // "Tune" become "Station", two line separators, then "Tune".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? i.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : i.title;

                        // A non-zero status shows online and 0 offline, followed by listener
                        // counts, peak, maximum and bitrate one per text line; the block goes into
                        // trackInfoShoutcast for the dialog.
                        trackText = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackText += lineSeparator;
                        trackText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackText += lineSeparator;
                        trackText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackText += lineSeparator;
                        trackText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackText += lineSeparator;
                        trackText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = trackText;

                    // Fields the fetch does not provide are emptied so the dialog hides their
                    // sections, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(i.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        // Lets the fetch callbacks drop the running-task reference.
        trackInfoTaskRunning = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        gettingTrackInfo = null;
    }

    //----------------------------------------------------------------------------------------------

    private void showToast(String text) {
        // Null or empty texts show nothing.
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // Looks the clock view up lazily and caches it; does nothing if the layout has none.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated first so the text is kept for saving even when the title view
        // cannot be found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor) {
        // -1 means no swatch color and leaves the controls background as is; the text color is
        // applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    /**
     * -1 resolves the text color of the toolbar theme, keeping the current iconColor when no
     * toolbar theme is set; any other value is used directly. The result tints the play, pause and
     * stop icons and colors the title and clock.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                color = ThemeUtils.getTextColor(toolbarThemeContext);
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }
        this.textColor = this.iconColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
        // Uses isSamePlaylist, not identity, so an equal playlist held by the service counts as this one.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Preferences file opened by a fixed name, holding PLAYLIST_MODE and REPEAT_MODE; the
     * per-screen getPreferences file holds the list position and playback fields instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePreferences() {
        // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
        // state and current index; commit writes synchronously.
        if (layoutManager != null) {
            int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisiblePos);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Sets the mode on this playlist and on the service's playlist, which may be the same
        // object, stores it under PLAYLIST_MODE for getPlaylistMode, and shows the toast only when
        // text is given.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service applies the repeat mode itself, the local playlist keeps a copy, and
        // REPEAT_MODE is stored; the toast appears only when text is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastText != null &&
                toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; without it the playlist's mode is used, then the service's,
        // then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            String savedMode = p.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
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

    private void updatePlayPauseButtons(boolean playbackStarted) {
        // Exactly one of play and pause ends up visible: pause only when playback started and the
        // service holds this playlist.
        boolean playing = false;
        if (playbackStarted && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playing) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasPhone() {
        // Assumes a phone when TelephonyManager is unavailable; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static String getEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new; any other URL is new unless it equals lastBadHtml.
        return url != null &&
                !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose path, as given by the
        // cache service, exists on disk.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Three cases: with no service playlist yet the new one is handed over; a service playlist
        // equal to this screen's playlist only gets its playback state copied before handing over;
        // a different version of the same playlist has its current track located in the new one. A
        // service playing another playlist keeps it and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it is the one the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist by item, then by URI. Example: service at index 4 playing X and the
                    // new playlist holding X at 2 gives index 2.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //

    private void refreshPlaybackUi() {
        // Only acts while the service holds this playlist. With a track, the clock shows the
        // position (0:00 for -1) and the ticker starts while playing; the title is set only when
        // the view was dropped by onStop or playTrack.
        if (audioService != null &&
                isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1
                        ? TimeFormatter.format(position)
                        : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updateAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row stored by savePreferences.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131082));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Consumes one auto-play request once both playlist and service exist. Playback starts
        // only when the service is stopped or paused on another playlist, so a pause on this one
        // is left alone; a named track clears autoPlayTrack even when nothing plays.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    //

    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist asynchronously
        Intent serviceIntent = new Intent("com.fenvetor.maryland.Radio131082.PlaylistManager.action.LOAD", null, this, Radio131082_PlaylistManager.class);
        // The file name and maximum age are handed to the manager, whose answer comes back through
        // PlaylistManagerReceiver.
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131082_playlist.json");
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save playlist asynchronously
        Intent serviceIntent = new Intent("com.fenvetor.maryland.Radio131082.PlaylistManager.action.SAVE", null, this, Radio131082_PlaylistManager.class);
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131082_playlist.json");
        Radio131082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager's static slot with a playlist built from an expander with this screen's
     * path, id and modes but no tracks, then sends the resource ids of files, titles, descriptions
     * and types with a request to save after expanding. The spinner stays until PLAYLIST_EXPANDED
     * or an expand error arrives.
     */
    private void expandPlaylist() {
        // Expand playlist asynchronously
        Intent serviceIntent = new Intent("com.fenvetor.maryland.Radio131082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131082_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131082/radio_playlist_515079_504518_131082";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131082_PlaylistManager.setCurrentPlaylist(expander.build());
        int filesResId = R.array.Radio131082_track_files;
        int titlesResId = R.array.Radio131082_track_titles;
        int descriptionsResId = R.array.Radio131082_track_descriptions;
        int typesResId = R.array.Radio131082_track_types;
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", filesResId);
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131082_playlist.json");
        serviceIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        updateRefreshAction();
    }

    /**
     * Receives the in-process binder, whose serviceReference yields the AudioService instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the playback UI is refreshed, blinking resumes if paused on this
            // playlist, and the playlists are reconciled: an empty service gets this playlist,
            // while a service holding the same playlist gives its own instance to the screen and
            // adapter so both share one object.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null &&
                    audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null ||
                        p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter pa = (PlaylistAdapter) adapter;
                            pa.setPlaylist(p);
                        }
                    }
                }

                // A pending auto-play runs here with the stopped-or-paused check used in
                // updateAdapter.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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
            // Only marks the binding as lost; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service switches to its shared cache file and merges this screen's own
     * cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131082_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            controller = null;
        }
    };

    //----------------------------------------------------------------------------------------------

    private void updateRefreshAction() {
        // Shows the progress view in the refresh item now, or records the request for
        // onCreateOptionsMenu when the item does not exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        // Restores the plain refresh item and drops any recorded request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void playTrack(int position) {
        // Selects the track and fetches it through the adapter, so a missing adapter or item ends
        // here, then asks the service to play that index. Without a bound connection the play
        // intent is also used to bind, and the UI refresh is left to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter a = (PlaylistAdapter) adapter;
            audioItem = a.getItem(position);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            startService(i);

            // Dropping the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    //----------------------------------------------------------------------------------------------

    // Reconciles the cache state of every playlist item with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read; doInBackground dereferences it, so it
         * has to be set before execute.
         */
        Radio131082 activity;

        /**
         * Runs on a background thread. With the audio service bound, every item's cache entry is
         * reconciled with its file and the current item gets PLAYING, STREAMING or PAUSED; without
         * it only the files are checked. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item stands in for the
                    // current one.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag whose file is gone, or whose storage is
                                    // disabled, is cleared.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when auto-download is on, and
                                // entries marked PLAYING or STREAMING that are no longer this
                                // playlist's current track become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and a stopped player leaves its status
                            // alone.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
