/*
 * Runs one radio station's playlist screen. It binds to AudioService in onStart and unbinds in
 * onStop, and it controls playback by sending action intents to that service while a RecyclerView
 * shows the tracks through PlaylistAdapter. The playlist is either built at once from resource
 * arrays or, when those arrays are expandable, loaded and expanded by Radio131090_PlaylistManager.
 * The manager's local broadcasts then put the result in the playlist field and hand it to the
 * service. Playback state comes back as local broadcasts that update the title, time text, seek
 * bar and play/pause buttons. Track info is fetched by a background task behind a progress dialog,
 * and setting a ringtone, notification or alarm sound passes through a write-settings step and a
 * storage-permission step before SetRingtoneService starts.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * row-click and context-menu listener, which is why setupPlaylistAdapter passes this three times
 * to PlaylistAdapter.
 */
public class Radio131090 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //region Constants

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog cycle. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the info fetch, and DIALOG_TRACK_INFO displays the fields
     * that the fetch fills.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Context menu entries carry one of these values as their group id and the row position as
     * their item id. onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;

    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_SET_ALARM = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_DOWNLOAD_BACKGROUND = 11;

    private static final int CONTEXT_MENU_DOWNLOAD_FOREGROUND = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_STREAM = 14;

    private static final int CONTEXT_MENU_PLAY_FROM_DEVICE = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_RESET = 18;

    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * These values say which kind of sound is being set. The same value is kept in
     * permissionRequestCode, passed as the runtime-permission request code, and mapped to a
     * RingtoneManager type in both onRequestPermissionsResult and setRingtoneWithPermission.
     */
    private static final int REQUEST_RINGTONE = 1;

    private static final int REQUEST_NOTIFICATION = 2;

    private static final int REQUEST_ALARM = 3;

    /**
     * The playlist manager's LOAD, SAVE and EXPAND intents and the download's load PendingIntent
     * all receive this one file name, so they read and write the same stored playlist.
     */
    private static final String RESUME_JSON_FILE = "Radio131090_playlist.json";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the sound change that was pending when the screen opened.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    //endregion

    //region type Fields

    private static boolean defaultFlag = true;

    /**
     * Shared by all instances of the activity; isParentReachable is the only place it is
     * consulted.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    //endregion

    //region Fields

    int brandIndex = -1;

    /**
     * Holds the pending sound kind (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM), or
     * -1 when nothing is pending. It is always set together with permissionRequestType, and both
     * return to -1 on refusal, cancel or completion.
     */
    private int permissionRequestCode = -1;

    /**
     * Holds the playlist row position of the track whose sound is pending, or -1 when nothing is
     * pending.
     */
    private int permissionRequestType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so playback commands check it for null before building service intents.
     */
    private AudioService audioService;

    /**
     * showToast reuses this one Toast object, giving a new message its text instead of making
     * another Toast each time.
     */
    private Toast toast = null;

    /**
     * The last toolbar color passed to onToolbarSwatchReady, which also paints it behind the music
     * controls.
     */
    private int toolbarSwatch;

    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyThemeColors
     * sets it from the toolbar theme or from the text color it receives.
     */
    private int accentColor = 0xdfffffff;

    private int accentColorDark = 0xdfffffff;


    /**
     * Becomes true only in onServiceConnected. onStop clears it after unbinding, and
     * onServiceDisconnected clears it as well.
     */
    private boolean serviceBound = false;

    /**
     * Set before each bindService call, so that an onStart arriving while a connection is still
     * pending does not bind a second time. onStop clears it.
     */
    private boolean serviceBinding = false;

    private boolean cacheBound;

    /**
     * These three flags gate both adding the context menu entries and acting on them. While a flag
     * is false, its entry never appears and its group is ignored in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * Gates the Share entry in the row context menu and its handling.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blink. The blinker shows the time view when this is true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Created when the activity is constructed on the main thread, so runnables that task
     * callbacks post here change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;


    /**
     * Each receiver is registered with the local broadcast manager in onStart only if its field is
     * null, and unregistered and nulled in onStop, so one start-stop pair registers it once.
     */
    private Radio131090.AudioServiceReceiver audioServiceReceiver;

    private Radio131090.SetRingtoneReceiver setRingtoneReceiver;

    private Radio131090.PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Set by cacheConnection. While it is null, download and delete requests are sent as intents
     * to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The track index from the launching intent's AutoPlayTrack extra on first creation, otherwise
     * -1. Whichever of onServiceConnected or setupPlaylistAdapter first sees both a playlist and a
     * service uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The text last put in the title view. It is saved in the instance state and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * True only on a fresh launch that did not come from a notification. Track 0 then plays once a
     * playlist and a service are both present, unless autoPlayTrack names a track.
     */
    private boolean shouldAutoPlay;


    private Playlist playlist;


    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * comes from the expandable path.
     */
    private boolean needRefresh;

    /**
     * Records a refresh spinner that was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean progressWhenReady;

    private MenuItem refreshMenuItem;


    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the track arrays need expanding by the playlist manager. It also gates saving on
     * onStop and re-syncing on onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;


    /**
     * True while the track info dialog is open. The dialog's close button and cancel clear it, and
     * it is saved so that recreation knows the dialog was open.
     */
    boolean showingTrackInfo;


    private PlaybackController dataLoader;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio131090.CacheSyncTask loadTask;

    /**
     * The content view inflated for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;


    //endregion

    //region Implementation of AndromoActivity

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than being fixed in
        // code.
        return getResources().getStringArray(com.fenvetor.maryland.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class handles the delayed load, the content ad is loaded into the same
        // layout that onCreate fills.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(com.fenvetor.maryland.R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //endregion

    //region Fields: Dialog

    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections, filled by fillTrackInfo. These fields are saved across
     * recreation so that onPrepareDialog can rebuild the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. While it is non-null, onSaveInstanceState stores it,
     * and onCreate treats the screen as showing track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The URI that isNewBadHtml compares against. A live stream with exactly this URI skips the
     * metadata fetch and gets empty info. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    //endregion

    //region Static Methods

    private static String getAnalyticsEventName()
    {
        // Lowercasing the literal gives the event name radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    //endregion

    //region Abstract Method Implementation of AndromoActivity

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted. The grant is read again through canWriteSettings, because
        // the settings screen is where the user changes it.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {

            if (canWriteSettings()) {

                // A -1 in either field means a dialog button or cancel has already dropped the
                // request, so nothing resumes.
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            }
            else {
                // Denied: the pending kind and position are discarded so that a later grant does
                // not act on them.
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }

        // The base class still receives every result, including PERMISSION_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view)
    {
        // A null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == com.fenvetor.maryland.R.id.play) {

            // The service is given this activity's playlist before PLAY is sent, so the
            // TRACK_INDEX extra refers to the same list the service plays from.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // With no playlist the index falls back to 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.prev) {

            // When the service is playing this list, it moves to the previous track itself.
            // Otherwise only the local current index moves and the rows are redrawn so the
            // highlight follows, without playing anything.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null) {

                // Moves only the selection kept in the playlist object; playback is not touched.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.fenvetor.maryland.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.next) {

            // Same split as prev: the service advances when it plays this list, otherwise only the
            // local selection moves.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null) {
                // MANUAL is the advance mode used for a user-driven step here.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, com.fenvetor.maryland.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.indicator_shuffle) {

            // Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other value becomes
            // SEQUENTIAL. A toast reports the new state.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvetor.maryland.R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvetor.maryland.R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == com.fenvetor.maryland.R.id.indicator_repeat) {

            // A missing playlist or repeat mode counts as OFF. Taps cycle from OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, so the first tap with no playlist selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvetor.maryland.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvetor.maryland.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvetor.maryland.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.fenvetor.maryland.R.string.Radio131090_activity_title);

        // The control bar is a stub that is swapped for the radio_controls layout. If inflation
        // yields no view, the stub is hidden instead.
        ViewStub musicControls = (ViewStub)this.findViewById(com.fenvetor.maryland.R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(com.fenvetor.maryland.R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);

            // The inflated controls must be in place before the play, pause and stop buttons are
            // looked up below.
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields and looked up only while still null.
        // updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.fenvetor.maryland.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.fenvetor.maryland.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.fenvetor.maryland.R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because setHasFixedSize is called on it with no
        // null check.
        recyclerView = (RecyclerView)findViewById(com.fenvetor.maryland.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get Brand Settings

        if (brandIndex == -1) {
            // The station index is looked up once and keeps any value already set.
            brandIndex = StationNames.getStationId(this);
        }

        // Get Instance State

        boolean showTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The key strings must match that method exactly,
        // and a missing key reads back as null, false or the given default.
        if (savedInstanceState != null) {

            // The chained assignment sets both the local flag and the field from one saved value.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still pending counts as showing info, so the reload below is given
            // a max age of 0.
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The saved title goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get auto play information

        Intent intent = getIntent();
        boolean startedFromNotification = false;

        if (intent != null) {
            // AutoPlayTrack is honored only on first creation. After recreation it is forced to -1
            // so that the same track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            // A launch from the playback notification sets this flag, which turns off the default
            // auto-play of track 0.
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only for a fresh, non-notification launch. onServiceConnected or
        // setupPlaylistAdapter carries it out later.
        shouldAutoPlay = savedInstanceState == null && !startedFromNotification;

        // If the manager is not already loading, the playlist source is chosen here. Otherwise a
        // load started earlier is running, and its result comes in through
        // PlaylistManagerReceiver.
        if (!Radio131090_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, com.fenvetor.maryland.R.array.Radio131090_track_types, com.fenvetor.maryland.R.array.Radio131090_track_files);

            // Expandable arrays go to the manager, which loads the saved JSON and answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {

                needRefresh = true;
                // The max age is either 0, when track info is shown or pending, or 1000 * 60 * 60
                // * 24 = 86,400,000 ms, which is one day.
                loadPlaylist(showTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // Non-expandable arrays: the list is built at once from the four resource arrays,
                // with automatic load mode, the stored shuffle mode, repeat off and the class name
                // as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131090/radio_playlist_515079_504518_131090";

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, com.fenvetor.maryland.R.array.Radio131090_track_files, com.fenvetor.maryland.R.array.Radio131090_track_titles,
                        com.fenvetor.maryland.R.array.Radio131090_track_descriptions, com.fenvetor.maryland.R.array.Radio131090_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();

                // The built playlist is shown right away; the service receives it in
                // onServiceConnected.
                playlist = tracksExpander.build();

                // setupPlaylistAdapter may also start auto-play here, if the service reference
                // already exists.
                setupPlaylistAdapter();
            }
        }
        else {

            // Only a fresh creation recomputes these. After recreation the restored values stay as
            // they are.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this, com.fenvetor.maryland.R.array.Radio131090_track_types, com.fenvetor.maryland.R.array.Radio131090_track_files);
            }

            // If an expansion is running, the refresh spinner is requested. The menu usually does
            // not exist yet, so startRefreshProgress only records the request in
            // progressWhenReady.
            if (Radio131090_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Enable media volume control

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup Ads

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.fenvetor.maryland.R.id.contentAdLayout));

        // Get screen rotation

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // The rotation stays -1 when no default display is returned.
            rotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to read the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {

            case DIALOG_TRACK_INFO : {
                final AlertDialog.Builder builder;
                Dialog dialog;
                LayoutInflater inflater;

                inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept in trackInfoView, because
                // onPrepareDialog and onSaveInstanceState reach into it later.
                trackInfoView = inflater.inflate(com.fenvetor.maryland.R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);

                // The dialog title is left blank; the track title is shown inside the view by
                // onPrepareDialog.
                dialog = builder.setTitle("").setView(trackInfoView).setNegativeButton(com.fenvetor.maryland.R.string.action_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Both ways of closing clear showingTrackInfo, so a later
                        // onSaveInstanceState records the dialog as closed and onPrepareDialog
                        // stops filling it.
                        showingTrackInfo = false;

                    }}
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }}
                ).create();

                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog dialog;

                // An indeterminate progress dialog shown while a track info task runs. Cancelling
                // it is the user's way to stop the fetch.
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.fenvetor.maryland.R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and clears the pending item, so
                        // onSaveInstanceState no longer stores it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            // Removing the dialog makes the next showDialog build a fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }}
                );

                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.fenvetor.maryland.R.menu.radio_list_options_menu, menu);

        // When the share action is kept, it is pinned to the toolbar with the share icon.
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(com.fenvetor.maryland.R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(com.fenvetor.maryland.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.fenvetor.maryland.R.id.share);
        }

        // With needRefresh, the refresh item is kept and its reference saved so the spinner can be
        // attached to it. Otherwise the item is removed and the reference dropped.
        if (needRefresh) {

            refreshMenuItem = menu.findItem(com.fenvetor.maryland.R.id.refresh);

            // A spinner requested before the menu existed starts now that the item is known.
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {

            // With no refresh item, startRefreshProgress falls back to recording
            // progressWhenReady.
            refreshMenuItem = null;

            menu.removeItem(com.fenvetor.maryland.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id;
        // handled starts true. Branches that leave it false hand the item to the base class at the
        // end.
        boolean handled = true;

        id = item.getItemId();

        if (id == com.fenvetor.maryland.R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }

            return true;
        }
        else if (id == com.fenvetor.maryland.R.id.repeat_mode_all) {

            // Each repeat choice applies only when a playlist exists. Without one the item goes to
            // the base class. A null message means no toast is shown.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }

            else {
                handled = false;
            }
        }
        else if (id == com.fenvetor.maryland.R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == com.fenvetor.maryland.R.id.repeat_mode_off) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (id == com.fenvetor.maryland.R.id.shuffle_mode_on) {

            // Both shuffle items apply the mode and still pass the item on to the base class.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == com.fenvetor.maryland.R.id.shuffle_mode_off) {

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == com.fenvetor.maryland.R.id.refresh) {

            // The list position and current track are saved before the manager is asked to expand
            // again. expandPlaylist also starts the spinner.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        }
        else if (id == com.fenvetor.maryland.R.id.share) {

            // The share text is chosen in this order. First, the service's now-playing text plus
            // the current item's URI when that item is shareable. Next, the local current item
            // through describeNowPlaying. Last, the station name.
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {

                String nowPlaying = audioService.getNowPlayingText();

                // The no_track placeholder is not shared as a title.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.fenvetor.maryland.R.string.no_track))) {
                    shareText = getString(com.fenvetor.maryland.R.string.listening_to, nowPlaying);
                }

                // The URI is added after a space only if the item allows sharing; if there is no
                // title, the URI stands alone.
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += audioItem.uri;
                }
            }
            else if (playlist != null &&  playlist.getCurrentIndex() != -1) {
                // This path needs a selected row; a current index of -1 skips it.
                shareText = describeNowPlaying(playlist.getCurrentItem());
            }

            // An empty text at this point falls back to "listening to" with the station name found
            // by brandIndex.
            if (shareText.length() == 0) {
                shareText = getString(com.fenvetor.maryland.R.string.listening_to, StationNames.getStationName(this, brandIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

        }
        else  if (id == com.fenvetor.maryland.R.id.goto_current_track) {

            // This item always shows the no_current_track toast.
            Toast.makeText(this, com.fenvetor.maryland.R.string.no_current_track, Toast.LENGTH_LONG).show();

        }
        else {
            handled = false;
        }

        // Items left unhandled go to the base class, whose answer becomes the return value.
        if (!handled) {

            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and current track are written on every pause, so setupPlaylistAdapter
        // can scroll back to them.
        savePlaybackState();

        // Any retained-instance mark from the last configuration change is dropped here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // The fields are filled only while the dialog is marked showing and its view was
            // inflated by onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(com.fenvetor.maryland.R.string.track_has_no_title));
                }

                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider line and a text view. All three are VISIBLE only when the value is
                // non-empty, otherwise GONE so that the section takes no space. fillTrackInfo
                // always sets artist, album and year to empty strings, so after a fetch those
                // three sections are hidden.
                View v = trackInfoView.findViewById(com.fenvetor.maryland.R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(com.fenvetor.maryland.R.id.artist_line);
                TextView v2 = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setText(trackInfoArtist);
                        v2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                }

                // The album section follows the same show-or-hide rule as the artist.
                v = trackInfoView.findViewById(com.fenvetor.maryland.R.id.album_heading);
                viewLine = trackInfoView.findViewById(com.fenvetor.maryland.R.id.album_line);
                v2 = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setText(trackInfoAlbum);
                        v2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(com.fenvetor.maryland.R.id.year_heading);
                viewLine = trackInfoView.findViewById(com.fenvetor.maryland.R.id.year_line);
                v2 = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setText(trackInfoYear);
                        v2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(com.fenvetor.maryland.R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(com.fenvetor.maryland.R.id.shoutcast_line);
                v2 = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setText(trackInfoShoutcast);
                        v2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(com.fenvetor.maryland.R.id.description_heading);
                viewLine = trackInfoView.findViewById(com.fenvetor.maryland.R.id.description_line);
                v2 = (TextView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setText(trackInfoDescription);
                        v2.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when the description is shown,
                        // because the description is the part long enough to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.fenvetor.maryland.R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the text just set has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;

                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so each
            // showDialog(DIALOG_GETTING_TRACK_INFO) begins a new task for pendingTrackInfoItem.
            final AudioItem track = pendingTrackInfoItem;

            if (track != null) {

                // A live stream fetches stream metadata, unless its URI is null or equal to
                // lastBadHtml. In that case empty info is shown at once.
                if (track.type.isLiveStream()) {

                    if (isNewBadHtml(track.uri)) {
                        pendingTrackInfoItem = track;

                        // The callback is given the activity and the track so that it can report
                        // back for this track.
                        StreamMetadataTask.Callback callback = new Radio131090StreamCallback(this, track);

                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[] {track.uri});

                        return;
                    }

                    // TrackInfo2.empty() takes fillTrackInfo's else branch, which keeps only the
                    // track title and description.
                    showTrackInfo(track, TrackInfo2.empty());

                }
                else {
                    // Files and URLs get a general info task. Assets open a file descriptor, and
                    // anything else is fetched by URI.
                    TrackInfoCallback callback;

                    pendingTrackInfoItem = track;

                    callback = new Radio131090TrackInfoCallback(this, track);

                    // For assets, the full path is the playlist folder joined to the URI. For
                    // example, folder "music" and URI "a.mp3" give "music/a.mp3". A null or empty
                    // folder leaves the URI unchanged.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String fileName = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String fullPath;
                            AssetFileDescriptor afd = null;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fullPath = audioFolder + "/" + fileName;
                            }
                            else {
                                fullPath = fileName;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch below then clears the pending state and shows
                            // the track's own title and description.
                            afd = getAssets().openFd(fullPath);

                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();

                            // On failure no task is running, so both pending fields are cleared
                            // before the fallback.
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // The no-info display is posted rather than run inline, so it runs
                                // after this dialog preparation has finished.
                                handler.post(new Radio131090NoInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        // Non-asset tracks are fetched from the track URI by a URL task.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {track.uri});
                    }
                }
            }
            else {
                // The dialog was prepared with no track to look up, so an error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Radio131090ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int  requestCode,
            String[]  permissions,
            int[]  grantResults)
    {
        // requestCode is the REQUEST_* kind given to requestPermissions, and permissionRequestType
        // still holds the row position stored before the request.
        switch (requestCode) {
            case REQUEST_RINGTONE : {

                // An empty grantResults array is treated as a refusal, just like a denied result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION : {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM : {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including request codes handed to
        // the base class.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On restart, an expandable playlist is re-synced from the manager's stored status.
        // EXPANDED starts a new expansion, SAVED reloads with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {

            AdManager.refresh();

            // readStatus also refreshes the ads first, which only happens on the expandable path.
            PlaylistStatus localStatus = Radio131090_PlaylistManager.readStatus(this);

            if (localStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (localStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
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
        // Marks that this activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when one exists. The missing key then reads back as
        // null in onCreate, which means no fetch was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // The state is written under these exact keys because onCreate reads them back by name.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the dialog's ScrollView, and only while it is
        // showing. Otherwise no offset is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View theView = trackInfoView.findViewById(com.fenvetor.maryland.R.id.scrollview);

            if (theView != null) {

                trackInfoScrollY = theView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reloaded on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor binding keeps repeated starts from opening a second
        // connection.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and the
            // player-type extra travel with the bind intent.
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the service. AudioServiceReceiver drops them unless the
            // service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");

            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Created and registered only while the field is null; onStop unregisters it and nulls
            // the field.
            audioServiceReceiver =  new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager reports load, save, expand and error results on these actions.
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =  new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is refreshed from any service reference left over from an earlier bind, because
        // onStop does not null audioService. On the first start the reference is null and nothing
        // changes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();


        // An expandable playlist is saved on every stop unless a save is already in progress.
        if (playlistExpandable && !Radio131090_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; the task checks isCancelled on each item of its loop.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }


        // Both flags are reset after unbinding so that the next onStart binds again.
        if (serviceBound) {

            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // The cached title and seek bar views are dropped. setTrackTitle and setTimeText look them
        // up again by id on next use.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is removed, and a pending spinner request is dropped.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
        // -1 means no swatch; the stored color and the control bar are then left unchanged.
        if (swatch != -1) {
            toolbarSwatch = swatch;

            // The music controls are looked up again because the stub's replacement now carries
            // its own layout id.
            LinearLayout musicControls = (LinearLayout)findViewById(com.fenvetor.maryland.R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        // The text color is always passed on, and -1 makes applyThemeColors read it from the
        // theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.fenvetor.maryland.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.fenvetor.maryland.R.string.Radio131090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    //endregion

    //region Fields: Resume State

    private final static String RESUME_TRACK_INDEX_PREFERENCE_KEY = "currentTrack";

    /**
     * Keys in getPreferences(0), this activity's own preference file. savePlaybackState writes the
     * player state and current track under them.
     */
    private final static String RESUME_PLAYER_STATE_PREFERENCE_KEY = "playerState";

    /**
     * The index of the first fully visible row, written by savePlaybackState and read by
     * setupPlaylistAdapter to scroll back.
     */
    private final static String RESUME_LIST_INDEX_PREFERENCE_KEY = "listIndex";

    //endregion

    //region Fields: Service Binding

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, whose serviceReference holds the service. The
            // null checks below allow for that reference coming back empty.
            ServiceBinder sb = (ServiceBinder)binder;

            audioService = (AudioService)sb.serviceReference.get();

            serviceBound = true;

            // The UI is updated at once so the title, time and buttons match the service before
            // any broadcast arrives.
            updatePlaybackUi();

            // When connecting to a paused session of this list, the time text starts blinking as
            // if a Paused broadcast had arrived.
            if (audioService != null && isPlayingThisPlaylist()) {

                // On connecting to a paused service, the blink is started.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // A service with no playlist, or an empty one, takes this list with autoplay off. A
            // service already holding the same playlist keeps it, and the activity switches to the
            // service's instance so both share one object and one current index. A different
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {

                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The adapter is pointed at the service's instance as well, so the rows show
                    // the service's current index.
                    if (playlist.isSamePlaylist(currentPlaylist)) {

                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Auto-play may start only when the service is stopped, or is paused on another
                // list. A playing session, or a paused session of this list, is never interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track takes priority over track 0. Both flags are consumed even when
                // canAutoPlay is false, so a later reconnect does not try again.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay) playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }

                else if (shouldAutoPlay) {

                    if (canAutoPlay) playTrack(0);

                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. The service reference is kept until onDestroy.
            serviceBound = false;
        }}
    ;

    /**
     * On connect, the cache service gets switchCurrentFile with audio_cache.dat and then
     * mergeCachedFile with this station's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)sb.serviceReference.get();

            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131090_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Losing the cache service also drops dataLoader.
            dataLoader = null;
        }}
    ;

    //endregion

    //region Fields: Audio Views

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            // Each tick shows or hides the time view by blinkVisible and then flips it, so the
            // elapsed time flashes. It starts on Paused and stops, with the view forced visible,
            // on Stopped, Playing or Preparing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }}
    );

    /**
     * Copies the service position into the seek bar and time text, then reposts itself on the same
     * view every 1000 ms while the service reports playing. The first update after playback stops
     * ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run()
        {
            if (audioService != null) {
                int pos;

                if (seekBar != null) {

                    // A position of -1 shows "0:00"; any other value is formatted with
                    // TimeFormatter.
                    pos = audioService.getPosition();

                    if (pos == -1) {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }

                    // Rescheduling depends on the live playing state, so pausing stops the ticks
                    // without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {

                    // Without a seek bar only the time text updates, and the chain is posted on
                    // currentTimeView.
                    pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }}
    ;

    //endregion

    //region Implementation of PlaylistAdapter.ItemClickListener

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //endregion

    //region Implementation of PlaylistAdapter.ContextMenuListener

    @Override
    public void onCreateItemContextMenu(
            ContextMenu  menu,
            int  position)
    {
        // No menu is built for an invalid position or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem track = playlist.getItem(position);

        if (track != null) {

            // The header shows the track's title, and the track info entry is offered only when
            // the item exists.
            menu.setHeaderTitle(track.title);

            // Every entry uses its CONTEXT_MENU_* group with the row position as item id, so
            // onContextItemSelected can recover the row.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE,
                    com.fenvetor.maryland.R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(com.fenvetor.maryland.R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with phone service; notification and alarm sounds
        // do not.
        if (ringtoneEnabled && hasPhoneService()) {

            menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE,
                    com.fenvetor.maryland.R.string.audio_context_menu_ringtone);

        }

        if (notificationEnabled) {

            menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, Menu.NONE,
                    com.fenvetor.maryland.R.string.audio_context_menu_notification_sound);

        }

        if (alarmEnabled) {

            menu.add(CONTEXT_MENU_SET_ALARM, position, Menu.NONE,
                    com.fenvetor.maryland.R.string.audio_context_menu_alarm_sound);

        }

        // Share is offered for every valid row while shareEnabled is true.
        if (shareEnabled) {

            menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
                    com.fenvetor.maryland.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu.
        int position = item.getItemId();

        // -1 is not one of this activity's row entries, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Groups not listed fall through to the base class, and
        // handled cases return true.
        switch (item.getGroupId()) {

            // The track is stored before the progress dialog is shown, because onPrepareDialog
            // starts the fetch for pendingTrackInfoItem.
            case CONTEXT_MENU_TRACK_INFO : {
                if (playlist == null) {
                    break;
                }

                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    track.type.isLiveStream();

                    pendingTrackInfoItem = track;

                    // showDialog opens the progress dialog, and its preparation starts the fetch.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }

                break;
            }

            // Sound changes first need the write-settings grant. With it, the storage permission
            // step runs at once. Without it, the user is sent to the system screen, and
            // onActivityResult resumes with the stored kind and position.
            case CONTEXT_MENU_SET_RINGTONE :
                if (ringtoneEnabled) {

                    // The same two-step check applies to the notification and alarm cases below.
                    if (canWriteSettings()) {

                        setRingtoneWithPermission(REQUEST_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ALARM, position);
                    }
                }
                break;

            // The shared text is built with describeNowPlaying for the chosen row rather than the
            // playing track.
            case CONTEXT_MENU_SHARE :
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);

                            // describeNowPlaying always wraps its text in the listening_to string,
                            // so this station-name fallback runs only if that formatted string
                            // comes out empty.
                            if (shareText.length() == 0) {
                                shareText = getString(com.fenvetor.maryland.R.string.listening_to, StationNames.getStationName(this, brandIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        }
                        else {
                            Toast.makeText(this, com.fenvetor.maryland.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.fenvetor.maryland.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }

                    if (shareIntent != null) {

                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads a non-live, downloadable track in the background. It hands over a PLAY
            // PendingIntent that targets this row, this playlist id and the manager prefix, with a
            // nested load intent for the saved JSON.
            case CONTEXT_MENU_DOWNLOAD_BACKGROUND : {


                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate. With flags 0, an
                        // equal intent and request code would return the earlier PendingIntent
                        // with its old extras.
                        final int requestCode =  NotificationIds.next();
                        Playlist updatedPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                        if (updatedPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", updatedPlaylist.id);
                        }

                        // The manager prefix and the nested load intent travel with the play
                        // intent.
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131090_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }

                        // The load intent points the manager at RESUME_JSON_FILE.
                        Intent loadIntent = Radio131090_PlaylistManager.createLoadIntent(this, RESUME_JSON_FILE);

                        // The load intent is also wrapped with its own fresh request code.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        // The PendingIntent is built with the same fresh request code obtained at
                        // the start of this case.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {

                            // A bound cache service takes the request directly. Otherwise an
                            // explicit DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                // Built with the application context; the download request needs
                                // nothing from this activity.
                                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, com.fenvetor.maryland.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // The plain download has the same eligibility check but sends no play intent, and it
            // sets AUTOPLAY false on the intent path.
            case CONTEXT_MENU_DOWNLOAD_FOREGROUND : {


                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The bound service is called directly; otherwise the request goes as a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound cache service; without it the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD : {

                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Both entries simply play the row; choosing between stream and local file is left to
            // the service.
            case CONTEXT_MENU_STREAM :
            case CONTEXT_MENU_PLAY_FROM_DEVICE : {

                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only on the row that is current in the same playlist the service
            // holds; other rows are ignored.
            case CONTEXT_MENU_PAUSE : {

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);

                }

                break;
            }

            case CONTEXT_MENU_STOP : {

                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            // Resets the row's saved progress to 0. If it is the current row of the service's
            // playlist, playback stops first. Rows are redrawn only when a reset happened.
            case CONTEXT_MENU_RESET : {

                boolean reset = false;

                // Without a service nothing is reset, even if the cache service is bound.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        // A row that is not current needs the bound cache service for its progress
                        // reset.
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached file for the row, directly through the bound cache service or by
            // sending a DELETE intent.
            case CONTEXT_MENU_DELETE : {

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // Without a bound cache service, the delete goes out as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            default :
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, including cases that found nothing to do.
        return true;
    }

    //endregion

    //region Inner Class: CacheSyncTask

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read every activity
         * field through it.
         */
        Radio131090 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and, when a service exists, with the track it is playing. It returns whether any
         * record changed.
         */
        @Override
        protected  final Object  doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // A bound cache service and a playlist are both needed; otherwise nothing changes and
            // the result is false.
            if (playlist != null && activity.audioCacheService != null) {

                // Get cache settings

                boolean keepLocal = CacheSettings.isCacheEnabled();
                // With caching off (keepLocal false), every cached flag is cleared and every
                // DOWNLOADED entry goes back to NONE, whether or not its file exists.
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // We have an audio service

                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist, the current item is AudioItem.empty(), so the isSameAs
                    // check below is made against an empty item.
                    AudioItem audioItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        // An item counts as current only by isSameAs with the service's current
                        // item.
                        boolean isCurrentTrack = item.isSameAs(audioItem);
                        CacheItem cacheItem;

                        // Items unknown to the cache are skipped for the file checks, but can
                        // still receive a playback state below.
                        if (activity.audioCacheService.hasItem(itemUri)) {

                            cacheItem = activity.audioCacheService.getItem(itemUri);

                            // A cached entry keeps its flag only if caching is on, it has a file
                            // name, and the file at getItemPath exists. Otherwise the flag is
                            // cleared.
                            if (cacheItem.cached) {
                                boolean removeFlag;

                                // The cache service is checked again here, although the outer test
                                // already required it.
                                if (keepLocal && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    String safePath = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    removeFlag = !(new File(safePath).exists());
                                }
                                else {
                                    removeFlag = true;
                                }

                                if (removeFlag) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry whose file exists gets its cached flag set.
                                // One whose file is missing or unnamed returns to NONE. Both
                                // outcomes mark the list updated.
                                boolean removeFile;

                                if (keepLocal && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    String safePath = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    removeFile = !(new File(safePath).exists());
                                }
                                else {
                                    removeFile = true;
                                }

                                // NONE is used for a missing file, and the cached flag is set when
                                // the file is present.
                                if (removeFile) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, QUEUED downloadable non-live items start
                            // downloading. cacheState is read from the record fetched above,
                            // before this loop's updates.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrentTrack)) {

                                // PLAYING or STREAMING left on an item that is not the service's
                                // current track, or for another playlist, becomes STOPPED.
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track of the same playlist mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves its
                        // status unchanged.
                        if (samePlaylist && isCurrentTrack) {

                            // isStreaming decides between STREAMING and PLAYING for the track
                            // being played.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }

                                updated = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);

                                updated = true;
                            }
                        }
                    }
                }

                else {

                    // We do not have an audio service

                    int size = activity.playlist.size();

                    // Without a service, only the file and flag checks run; no playback status is
                    // written.
                    for (int i = 0; i < size; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        CacheItem cacheItem;

                        if (activity.audioCacheService.hasItem(itemUri)) {

                            cacheItem = activity.audioCacheService.getItem(itemUri);

                            // The same flag rules as the service branch: caching on, a named file,
                            // and the file existing.
                            if (cacheItem.cached) {
                                boolean removeFlag;

                                if (keepLocal && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    String safePath = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    removeFlag = !(new File(safePath).exists());
                                }
                                else {
                                    removeFlag = true;
                                }

                                if (removeFlag) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean removeFile;

                                if (keepLocal && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {

                                    String safePath = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                    removeFile = !(new File(safePath).exists());
                                }
                                else {
                                    removeFile = true;
                                }

                                if (removeFile) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                else {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the task's generic type is Object.
            return new Boolean(updated);
        }

        @Override
        protected  final  void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean updated = (Boolean)result;

            // Rows are redrawn only if the task was not cancelled, at least one record changed,
            // and the list still exists.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion

    //region Inner Class: AudioServiceReceiver Class

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action string chooses between state, position, now-playing text and error
            // handling.
            final String action = intent.getAction();

            // Broadcasts share their action names with every list the service can play, so they
            // are ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException for a missing STATE extra and
                // IllegalArgumentException for a name the enum lacks.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Stopped resets the seek bar and time to zero, shows the play button, and stops
                // the blink with the time left visible. The title is blanked only when it is not
                // already the no_track text.
                if (state == AudioService.PlaybackState.Stopped) {

                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(com.fenvetor.maryland.R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The title is blanked only when it is not already the no_track text.
                    if (statusText != null && !statusText.equals(getString(com.fenvetor.maryland.R.string.no_track))) {
                        setTrackTitle("");
                    }
                }
                else if (state == AudioService.PlaybackState.Playing) {
                    // Playing refreshes from the service, which also starts the progress chain,
                    // then shows pause and ends any blink.
                    updatePlaybackUi();

                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else if (state == AudioService.PlaybackState.Preparing) {

                    // Preparing shows the new now-playing text, shows the pause button and zeroes
                    // the time while the track loads.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                        if (currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                }
                else if (state == AudioService.PlaybackState.Paused) {

                    // Paused shows play and starts blinking the time.
                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Rows are redrawn after every state change so the row display follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek bar moves only if it is cached; the time text is always updated.
                if (seekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position;

                    position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text that arrives while the service is
                // stopped blanks the title when a title other than no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.fenvetor.maryland.R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(com.fenvetor.maryland.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // Only ERROR is acted on. TRACK_CHANGED is received but changes nothing here, and
                // a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //endregion

    //region Inner Class: AudioCacheServiceReceiver Class

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //endregion

    //region Inner Class: SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //endregion

    //region Inner Class: PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateServicePlaylist;
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced, so it compares the service's list
                // with the old one. A service with no list also qualifies.
                updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is published by the manager. A null result ends the handling
                // without any change.
                Playlist localPlaylist = Radio131090_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist == null) {
                    return;
                }

                playlist = localPlaylist;
                // The loaded list always starts with repeat off and the stored shuffle mode.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // The service is synced first, so it keeps its current track if the lists match.
                // The adapter is then repointed, and the list is saved back to RESUME_JSON_FILE.
                syncServicePlaylist(playlist);

                setupPlaylistAdapter();
                // The loaded list is written back to RESUME_JSON_FILE through the manager.
                savePlaylist();

                if (updateServicePlaylist && audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updatePlaybackUi();

                if (audioService != null && isPlayingThisPlaylist()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the arrays are expanded from scratch.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without a save, because expandPlaylist
                // already asked the manager to save after expanding. The spinner stops even if no
                // playlist was published.
                updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Radio131090_PlaylistManager.getCurrentPlaylist();

                // The steps run only if the manager published a playlist.
                if (localPlaylist != null) {

                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (updateServicePlaylist && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist was published.
                stopRefreshProgress();
            }
            else if (!"com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131090.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The failing step is named in the STATUS extra; only ERROR_EXPANDING needs the
                // spinner stopped.
                String statusName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");

                if (statusName != null) {

                    // valueOf throws IllegalArgumentException if the name is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        // Only a failed expansion needs the spinner stopped; load and save errors
                        // are ignored.
                        case ERROR_EXPANDING : {

                            stopRefreshProgress();
                            break;

                        }

                        case ERROR_LOADING :
                        case ERROR_SAVING :
                        default :
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Methods: Helpers

    private String getSoundTypeName(int type)
    {
        int id;

        // Maps a RingtoneManager type to its display name for toasts. Any other type throws, so
        // callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                id = com.fenvetor.maryland.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                id = com.fenvetor.maryland.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM :
                id = com.fenvetor.maryland.R.string.alarm_sound;
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void expandPlaylist()
    {
        // Built with the application context and the manager's EXPAND action.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131090.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131090_PlaylistManager.class);

        // The manager is first seeded with a playlist that has this screen's path, load mode,
        // shuffle mode, repeat off and id, but no tracks added.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131090/radio_playlist_515079_504518_131090";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The seeded playlist is stored in the manager before the EXPAND intent goes out.
        Radio131090_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the four resource array ids rather than their contents.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", com.fenvetor.maryland.R.array.Radio131090_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", com.fenvetor.maryland.R.array.Radio131090_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvetor.maryland.R.array.Radio131090_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvetor.maryland.R.array.Radio131090_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", RESUME_JSON_FILE);
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when the manager broadcasts PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshProgress();
    }

    /**
     * Brings the service's playlist in line with a freshly loaded one, keeping
     * the currently playing track selected when both lists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            // A service with no list simply takes the new one below.
            if (audioPlaylist != null) {

                Playlist.prepare();

                // Callers assign playlist before calling this method, so the field and newPlaylist
                // are the same object. The track is matched again only when the service's list is
                // another instance.
                if (!audioPlaylist.isEqualTo(playlist)) {

                    // A service holding a different playlist ends the method here, so it keeps its
                    // own list, and neither setPlaylist nor the state copy runs.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own current index is preferred. If that index is -1 or
                    // points at a different item from the one the service is playing, the playing
                    // item is looked up in the new list, first by indexOf and then by URI.
                    int newIndex = audioPlaylist.getCurrentIndex();

                    // The fallback lookup runs when the service's index is -1 or points at a
                    // different item.
                    if (newIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newAudioItem = audioService.getCurrentItem();

                        if (newAudioItem != null) {

                            // indexOf is tried before the URI match.
                            newIndex = newPlaylist.indexOf(newAudioItem);

                            if (newIndex == -1) {
                                // The URI match covers an item that is equal by URI but not found
                                // by indexOf.
                                newIndex = newPlaylist.indexOfUri(newAudioItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves that list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The new list carries the service's playback state, which savePlaybackState later
                // stores by name.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service gets the new list whether or not it already held one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private String describeNowPlaying(AudioItem audioItem)
    {
        // Builds share text from the title plus whichever of artist, album and year are non-empty,
        // in parentheses. For example, title "Song", artist "Band", album "Live" gives "Song
        // (Band, Live)".
        String describeText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;

                // The parenthesis is added only if at least one of the three fields is present;
                // the first present field starts the list and the others follow after commas.
                if (artistOk || albumOk || yearOk) {
                    title += " (";

                    if (artistOk) {
                        title += artist;

                        if (albumOk) {
                            title += ", " + album;
                        }

                        if (yearOk) {
                            title += ", " + year;
                        }
                    }
                    else if (albumOk) {
                        title += album;

                        if (yearOk) {
                            title += ", " + year;
                        }
                    }
                    else if (yearOk) {
                        title += year;
                    }

                    title += ")";

                }

                // The shareable URI is added after a space.
                describeText = title;

                // A shareable item also gets its URI appended after a space.
                if (audioItem.isShareable()) {
                    if (describeText.length() > 0) {
                        describeText += " ";
                    }

                    describeText += audioItem.uri;
                }

            }
            else {

                // With no title, the URI alone is used, and an empty URI leaves the text empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    describeText = audioItem.uri;
                }
            }
        }

        // The result always passes through the listening_to format, even when describeText is
        // empty.
        return getString(com.fenvetor.maryland.R.string.listening_to, describeText);
    }

    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        // The fields are cleared on the calling thread, so a task callback off the main thread can
        // call this. The dialog switch itself is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // On the main thread, in order: the progress dialog is removed, the fields are filled,
            // the scroll is reset, the dialog is marked showing, and the info dialog is shown.
            // onPrepareDialog reads the flag and fields that this sets.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(track, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem track, TrackInfo2 info)
    {
        String shoutcastText;

        // TrackInfo2.empty() is compared by reference, so only that exact object and null take the
        // title-only branch.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title is added under the track title after two line separators. For
            // example, "Station" and "Tune" become "Station", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;

            // Five lines joined by the line separator: online or offline status (any non-zero
            // status counts as online), then current and unique listeners, peak, max and bitrate,
            // each formatted by its own string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.fenvetor.maryland.R.string.metadata_status_online
                            : com.fenvetor.maryland.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.fenvetor.maryland.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.fenvetor.maryland.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(com.fenvetor.maryland.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(com.fenvetor.maryland.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            // With no info, only the track title is used and the shoutcast section is left empty,
            // which hides it.
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so onPrepareDialog hides their sections, and
        // the description comes from the track itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private boolean isNewBadHtml(String uri)
    {
        // Returns false for a null URI, so a live stream with no URI also skips the metadata
        // fetch.
        return uri != null && !uri.equals(lastBadHtml);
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
        pendingTrackInfoItem = null;
    }

    private void setupPlaylistAdapter()
    {
        // Nothing happens before the RecyclerView exists.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and then only repointed to the current playlist, which keeps
        // the rows' state instead of rebuilding the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.fenvetor.maryland.R.layout.audio_list_row_radio131090));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved first visible row is restored, with 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt(RESUME_LIST_INDEX_PREFERENCE_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The pending auto-play runs here when the service was bound before the playlist arrived,
        // using the same rule as onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play runs only if the service is stopped, or if it is paused on a different
                // playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    // The same rule as onServiceConnected: play only when the service is stopped,
                    // or is paused on another list.
                    playTrack(autoPlayTrack);
                }

                // The explicit track is consumed even if it did not play.
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {

                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, shouldAutoPlay is left as it is.
                return;
            }

            // Reached after either auto-play branch, so default auto-play cannot run after an
            // explicit track was handled.
            shouldAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // PLAYLIST_MODE holds a ShuffleMode name written by setPlaylistMode. valueOf throws
        // IllegalArgumentException for a stored name the enum lacks.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // With no saved mode, the fallback order is the local playlist's mode, then the service's
        // mode, then SEQUENTIAL.
        if (shuffleMode == null) {

            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preference file, so shuffle and repeat choices live outside this activity's own
        // getPreferences file.
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            // A scroll position of -1 is saved as row 0.
            int index = pos != -1 ? pos : 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(RESUME_LIST_INDEX_PREFERENCE_KEY, index);

                    // Without a playlist, only the scroll position is written.
                    if (playlist != null) {
                        editor.putString(RESUME_PLAYER_STATE_PREFERENCE_KEY, playlist.playbackState.name());
                        editor.putInt(RESUME_TRACK_INDEX_PREFERENCE_KEY, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service's list is the same playlist as this activity's; most playback
        // UI updates depend on it.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and then reused, so a new message replaces
            // the text of the last one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(com.fenvetor.maryland.R.string.ALLOW, clickListener).setNegativeButton(com.fenvetor.maryland.R.string.DENY, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), there is no runtime grant for writing system settings, so the check
        // always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void requestWriteSettingsPermission(final int type, final int position)
    {
        // The request is stored before the dialog opens; every way of leaving without granting
        // resets both fields to -1.
        permissionRequestCode = type;
        permissionRequestType = position;

        DialogInterface.OnClickListener positiveHandler;
        DialogInterface.OnCancelListener cancelHandler;

        positiveHandler = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Deny or any unexpected button drops the request; Allow opens the system
                // write-settings screen.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE : {

                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE : {
                        // The package: URI opens the write-settings page for this app's package.
                        String packageName = "com.fenvetor.maryland";

                        Intent intent= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        // onActivityResult picks up the result under PERMISSION_WRITE_SETTINGS.
                        startActivityForResult(intent , PERMISSION_WRITE_SETTINGS);

                        break;
                    }

                    default :
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog without a button also drops the request.
        cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };

        // The request message shown in the dialog is the write_settings_permission_request string.
        showConfirmDialog(getString(com.fenvetor.maryland.R.string.write_settings_permission_request), positiveHandler, cancelHandler);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode is set on the local list, on the service's list when there is one, and in
        // PLAYLIST_MODE, so getShuffleMode returns it after a restart.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When both refer to the same object, it is simply set twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The stored name is what getShuffleMode passes to valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Repeat goes to the service through setRepeatMode and to the local list directly, then is
        // saved as REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The repeat choice is stored by enum name under REPEAT_MODE.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and cached; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.fenvetor.maryland.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyThemeColors(int textColor)
    {
        // -1 reads the text color from the toolbar theme. If that theme resource is missing, the
        // current accentColor stays as it is.
        if (textColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, com.fenvetor.maryland.R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // The dark variant starts equal to the accent and is replaced by the theme's accent color
        // when the toolbar theme exists.
        accentColorDark = accentColor;

        // The theme resource is looked up again for the accent color.
        int resId = ThemeUtils.getThemeResId(this, com.fenvetor.maryland.R.attr.toolbar_theme);

        if (resId != 0) {
            accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        // The tint is applied with SRC_IN, so only the shape of each icon takes the accent color.
        ImageView imageView = (ImageView)findViewById(com.fenvetor.maryland.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.fenvetor.maryland.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(com.fenvetor.maryland.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView)findViewById(com.fenvetor.maryland.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(com.fenvetor.maryland.R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasPhoneService()
    {
        // No TelephonyManager counts as having phone service; otherwise any phone type except NONE
        // does.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Both a missing service and any phone type other than NONE return true.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress()
    {
        // The spinner is the menu_progress layout set as the refresh item's action view.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.fenvetor.maryland.R.layout.menu_progress);
            progressWhenReady = false;
        }
        else {
            // Without the menu item, the request is recorded and honored in onCreateOptionsMenu.
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            // Setting a null action view restores the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }


    private void loadPlaylist(long minAgeForReload)
    {
        // The LOAD action goes to the manager with the saved file name and the max age.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131090.PlaylistManager.action.LOAD",
                null, this, Radio131090_PlaylistManager.class);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", RESUME_JSON_FILE);
        // The caller's value is sent as MAX_AGE_MILLISECS: 0, or 86,400,000 ms for one day.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeForReload);

        startService(intent);
    }

    private void setTrackTitle(String trackTitle)
    {
        // The text is recorded even when no title view exists, so it can still be saved and
        // compared.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.fenvetor.maryland.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing and while the service holds this playlist; otherwise
        // play is shown.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.fenvetor.maryland.R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.fenvetor.maryland.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaylist()
    {
        // SAVE writes to RESUME_JSON_FILE.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131090.PlaylistManager.action.SAVE",
                null, this, Radio131090_PlaylistManager.class);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", RESUME_JSON_FILE);

        // The list is handed over through setCurrentPlaylist before the SAVE intent, which carries
        // only the file name.
        Radio131090_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void playTrack(int position)
    {
        // The local selection moves even when the adapter has no item at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is checked through the adapter; a missing item or a missing service means
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem nextAudioItem = adapter != null ? adapter.getItem(position) : null;

        // The service gets this list with autoplay off, and PLAY carries the row index.
        if (nextAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi write the service's
            // now-playing text.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent, and onServiceConnected
            // updates the UI. Otherwise the UI updates at once.
            if (!serviceBound) {

                serviceBinding = true;

                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Acts only while the service is playing this playlist; otherwise the title, time and
        // buttons are left as they are.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached; playTrack clears the
                // cache to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 shows "0:00".
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }

                // While playing, the progress chain starts one second later and then reposts
                // itself.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                // No track shows "0:00".
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setRingtoneWithPermission(int type, int position)
    {
        // The kind and position are stored first so that onRequestPermissionsResult and the dialog
        // handlers can use them.
        permissionRequestCode = type;
        permissionRequestType = position;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If a rationale is due, a confirm dialog comes first; Allow then requests the
            // permission under the stored kind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveHandler;
                DialogInterface.OnCancelListener cancelHandler;

                positiveHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE : {

                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE : {
                                // permissionRequestCode is the kind, so onRequestPermissionsResult
                                // maps the answer to the right sound type.
                                ActivityCompat.requestPermissions(Radio131090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

                                break;
                            }

                            default :
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                };

                cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };

                showConfirmDialog(getString(com.fenvetor.maryland.R.string.file_save_permission_request), positiveHandler, cancelHandler);
            }
            else {

                // Without a rationale, the permission is requested directly, with the kind as
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Already granted: the kind maps straight to a RingtoneManager type.
            switch (type) {
                case REQUEST_RINGTONE : {

                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_NOTIFICATION : {

                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_ALARM : {

                    setSoundFromTrack(permissionRequestType, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // The pending request is cleared after a direct call, just as after a permission
            // result.
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    private void setSoundFromTrack(int position, int soundType)
    {

        // External storage must be mounted before a sound is set; otherwise a toast names the
        // sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    // Live streams cannot become a sound, and a toast says so for the chosen type.
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.fenvetor.maryland.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();

                    }
                    else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone type needs phone service, while notification and alarm do
                        // not. The service receives the track, the playlist folder and the sound
                        // type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(ringtoneIntent);
                    }
                    else {
                        // A ringtone on a device without phone service ends here with a toast.
                        Toast.makeText(this, com.fenvetor.maryland.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, com.fenvetor.maryland.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, com.fenvetor.maryland.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The toast names the sound type, so soundType must be one of the three
            // RingtoneManager types getSoundTypeName accepts.
            Toast.makeText(this, getString(com.fenvetor.maryland.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //endregion
}
