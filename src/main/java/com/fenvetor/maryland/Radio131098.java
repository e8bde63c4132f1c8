/*
 * Drives a screen that lists one radio playlist, plays it through a bound audio service and
 * mirrors playback in a control bar. At creation the playlist is either built at once from
 * resource arrays or, when it is expandable, requested from a playlist manager service; that
 * service answers by broadcast, and the receiver swaps the playlist in, reconciles it with the
 * service and redraws the list. Binding and all receivers live between onStart and onStop. An
 * autoplay request taken from the launch intent waits in fields until the binding or the playlist
 * view is ready, whichever comes second. Context menus lead to track info dialogs fed by
 * background tasks, to ringtone setting behind two permission steps, to sharing and to cache
 * actions. Dialog text and flags are kept in fields so the saved state bundle can rebuild them
 * after recreation.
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
 * The activity is its own listener for the control buttons and, through the adapter that receives
 * it twice in updatePlaylistView, for row clicks and row context menus.
 */
public class Radio131098 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean firstLaunch = true;

    /**
     * Set true when a non-configuration instance is handed over and reset to false on every
     * onPause, so it is true only between those two calls.
     */
    private boolean retainedInstance;

    /**
     * Null until onServiceConnected runs and cleared again in onDestroy; almost every caller
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true while the binding is live. serviceBinding marks a bindService call
     * still in flight, so onStart does not bind a second time before the first connect arrives.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection callbacks for the audio service; onServiceConnected does the work of linking this
     * screen's playlist to whatever the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service must return a ServiceBinder; the later null checks on audioService cover
            // a reference that yields null.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Does nothing unless the service holds this screen's playlist, so a service busy with
            // another list leaves the title and time alone.
            updateProgress();

            // After a reconnect to a service that is paused on this playlist, the time readout
            // starts blinking again as it does after a Paused broadcast.
            if(audioService != null && isPlayingCurrent()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkController != null) blinkController.start();
                }
            }

            if(playlist != null) {
                if(audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Worked before any setPlaylist call below, so it reflects the service as
                    // found. Stopped gives true; paused on another playlist gives true; paused or
                    // playing on this same playlist gives false, so a running session is never
                    // taken over.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
                    // An empty service takes this playlist without starting playback; autoplay, if
                    // requested, starts it below.
                    if(currentPlaylist == null || currentPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if(playlist.isSamePlaylist(currentPlaylist)) {
                        // The service copy is adopted instead of the local one so the current
                        // index and playback state shown in the list match what is playing.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if(playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }


                    // A requested start is carried out once the service is bound, only if it is
                    // stopped or paused on another playlist, then cleared so a later reconnect
                    // does not restart it. An explicit track from the intent wins over starting
                    // at track 0.
                    if(autoPlayTrack >= 0) {
                        if(canAutoPlay) playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if(autoPlayPending) {
                        if(canAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound cache service; most cache actions call it directly when it is non-null and fall back
     * to startService intents otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask metadataTask;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is made current first and the per-screen cache file is merged
            // into it afterwards.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131098_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clearing the pending controller on disconnect keeps it from running against a
            // service that is gone.
            pendingTask = null;
        }
    };

    /**
     * Local broadcasts only reach receivers inside this process; the three receivers are
     * registered in onStart and unregistered in onStop, and a non-null field means registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder colors; applyToolbarTheme overwrites both, primaryColor from the theme or the
     * swatch and themeColor from the theme accent.
     */
    private int primaryColor = (int) 0xDFFFFFFF;
    private int themeColor = (int) 0xDFFFFFFF;

    /**
     * True when the track resource arrays need expansion through the playlist manager; drives
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it is kept only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * True on a fresh launch not opened from a notification; cleared by the first of
     * onServiceConnected or updatePlaylistView that sees both the service and the playlist.
     */
    private boolean autoPlayPending;
    /**
     * Null when the menu is not built yet or the refresh item was removed; the spinner helpers
     * branch on this.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private Playlist playlist;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and the matching selection branches do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Request code of a ringtone action waiting for permission, or -1 when none; read back after
     * the write settings screen returns.
     */
    private int pendingRequestCode = -1;
    private PlaybackController pendingTask;

    private View trackInfoView;
    /**
     * The one running track info loader; cancelling the progress dialog or destroying the activity
     * cancels it and clears this field.
     */
    private TrackInfoTask metadataLoader;

    /**
     * Track whose info is being fetched; saved as a Parcelable so a recreated activity can start
     * the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Text shown by the track info dialog; an empty or null field hides its heading, divider and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * 0xFFFFFFFF cast to int is -1, so the -1 check in onCreate is true on first creation and the
     * station id replaces this value.
     */
    int accentColor = (int) 0xFFFFFFFF;
    /**
     * Light swatch color from onToolbarSwatchReady, painted behind the music controls.
     */
    int toolbarColor;
    /**
     * Last text written by setTrackTitle; saved and restored so the title bar survives recreation
     * and compared against the no track placeholder on stop.
     */
    String statusText;

    /**
     * Display rotation read at creation; -1 until read.
     */
    private int rotation = -1;

    /**
     * Order matters here: views and the list are set up first, saved state is restored next, and
     * only then is the playlist loaded or built, because building calls updatePlaylistView, which
     * needs the recycler and layout manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131098_activity_title);

        // Swaps the stub for the radio control bar; if the stub is missing the activity continues
        // without it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one.
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and left null when the layout lacks it; the null checks
        // let the screen run without any of them.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later calls such as playTrack and the receivers
        // use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Fixed size plus a vertical linear manager; savePlaybackState and updatePlaylistView use
        // this manager to save and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1) {
            accentColor = StationNames.getStationId(this);
        }

        boolean needCacheService = false;
        boolean needAudioService = false;
        // Only a recreated activity restores these; on a fresh launch the fields keep their
        // defaults.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null) {
                // A pending info request makes the load below ask for a max age of 0 instead of
                // the default.
                needAudioService = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text straight away; setTrackTitle writes statusText back to the
            // same value.
            if(statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startedFromNotification = false;
        Intent intent = getIntent();

        if(intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so a rotation does not
            // replay it. Example: an extra of 2 leaves autoPlayTrack at 2 until the service binds,
            // then playTrack(2) runs if the service may be taken over.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Opening from the notification means playback is already under way, so no start at track
        // 0 is requested.
        autoPlayPending = (savedInstanceState == null && !startedFromNotification);

        // When the manager is already loading, no new load is sent; its PLAYLIST_LOADED broadcast
        // will deliver the playlist to the receiver.
        if(!Radio131098_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131098_track_types,
                    R.array.Radio131098_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;

                // DEFAULT_PLAYLIST_EXPIRATION is 1000 * 60 * 60 * 24 = 86,400,000 ms. It drops to
                // 0 when track info is showing or a fetch is pending.
                long expiration = DEFAULT_PLAYLIST_EXPIRATION;
                if(showingTrackInfo || needCacheService || needAudioService) {
                    expiration = 0;
                }

                loadPlaylist(expiration);
            }
            else {
                // A plain playlist is built at once on this thread, so no broadcast round trip is
                // needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path, load mode, modes and id must match what expandPlaylist builds, so both paths
                // yield playlists with the same identity.
                expander.path = "Radio131098" + '/'
                        + "radio_playlist_515079_504518_131098";

                // addTracks returns the expander to keep using; the files, titles, descriptions
                // and types arrays are read in step by index.
                expander = expander.addTracks(this,
                        R.array.Radio131098_track_files,
                        R.array.Radio131098_track_titles,
                        R.array.Radio131098_track_descriptions,
                        R.array.Radio131098_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // On first creation the service is not bound yet (binding starts in onStart), so
                // updatePlaylistView skips autoplay and onServiceConnected performs it.
                playlist = expander.build();

                updatePlaylistView();
            }
        }
        else {
            // A recreated activity keeps the restored expandable and refresh flags; only a fresh
            // launch asks the resources again.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131098_track_types,
                        R.array.Radio131098_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh spinner, or flags it for the menu, while the manager is still
            // expanding.
            if(Radio131098_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Only the rotation of the default display is recorded.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the colors come from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * The share item is pinned to the bar with its icon or removed entirely. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier is applied now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if(shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            // Stored so disableRefresh and updateRefreshMenu can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            // A null refreshMenuItem makes updateRefreshMenu defer the spinner through
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the first available source: the service's now playing text plus the
     * item URI when shareable, then the playlist's current item, then the station name. Refresh
     * saves the list state before expanding. Mode items change playlist and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        Intent intent;

        switch (item.getItemId()) {
        case R.id.share:
            String listeningTo = "";

            if(audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no track placeholder is never shared as a title.
                if(trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }

                // The URI is appended after a single space, or stands alone when no title text was
                // found.
                AudioItem item1 = audioService.getCurrentItem();
                if(item1 != null && item1.isShareable()) {
                    if(listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item1.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item1 = playlist.getCurrentItem();
                listeningTo = buildListeningText(item1);
            }

            // Example: with no service track and no playlist selection, the text becomes the
            // listening_to string filled with the station name looked up from accentColor.
            if(listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to,
                        StationNames.getStationName(this, accentColor));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);

            handled = true;
            break;

        case R.id.refresh:
            handled = true;

            // The scroll position and current track are written before the manager replaces the
            // playlist.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:
            handled = true;
            // Always answers with the no current track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            // The shuffle cases leave handled false, so after the mode changes the item is also
            // passed to the superclass.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat changes count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.stop:
            handled = true;

            // Stopping goes through a service intent with the service's own stop action, not a
            // direct method call.
            if(audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        default:
            break;
        }

        // Items nobody here handled fall through to the superclass, whose answer is returned.
        if(!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if(superHandled) return true;
            return false;
        }
        else {
            return true;
        }
    }

    @Override protected void setContentView()
    {
        // Layout used by the superclass when it sets the content view.
        setContentView(R.layout.audio_main);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
     * time it is shown. The progress dialog's cancel stops the loader and removes the dialog, so
     * the next showDialog builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater infoInflater = LayoutInflater.from(this);
            trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle("")
                    .setView(trackInfoView)
                    .setNegativeButton(R.string.action_close, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int whichButton) {
                            // Closing or cancelling clears showingTrackInfo so a recreated
                            // activity does not reopen the dialog.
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
            break;

        case GETTING_TRACK_PROGRESS_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
                public void onCancel(DialogInterface cancelDialog) {
        			// Cancel only acts while a loader is running; the pending item is dropped so
        			// it is not saved into the bundle.
        			if(metadataLoader != null) {
        				metadataLoader.cancel(true);
        				metadataLoader = null;
        				pendingTrackItem = null;

                        removeDialog(GETTING_TRACK_PROGRESS_DIALOG);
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
     * For the info dialog, each section (artist, album, year, stream status, description) hides
     * its heading, divider and text when empty and shows them otherwise. For the progress dialog,
     * preparation starts the fetch, so every display of it launches a new loader.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A null or empty title shows the track has no title text instead of a blank
                    // line.
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() == 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // scrolling earlier would have no height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if(id == GETTING_TRACK_PROGRESS_DIALOG) {
            // A missing pending item posts an error runnable and loads nothing.
            final AudioItem item = pendingTrackItem;
            if(item == null) {
                if(handler != null) {
                    handler.post(new Radio131098ErrorRunnable(this));
                }

                return;
            }

            // Live streams use stream metadata instead of file tags. hasNewBadHtml is true for a
            // non-null URI that differs from lastBadHtml; example: lastBadHtml null and uri set
            // gives true and a fetch, while a URI equal to lastBadHtml shows empty info straight
            // away.
            if(item.type.isLiveStream()) {
                if(hasNewBadHtml(item.uri)) {
                    pendingTrackItem = item;

                    StreamMetadataTask loader = new StreamMetadataTask(new Radio131098StreamCallback(this, item));
                    metadataLoader = loader;
                    loader.execute(new String[] { item.uri });
                }
                else {
                    showTrackInfo(item, TrackInfo2.empty());
                }

                return;
            }

            // Kept in the field so a save in mid-fetch carries the request into the bundle.
            pendingTrackItem = item;

            TrackInfoCallback callback = new Radio131098TrackInfoCallback(this, item);

            boolean isAsset = item.isAsset();
            if(isAsset) {
                AssetInfoTask task = new AssetInfoTask(callback);
                metadataLoader = task;
                try {
                    String trackUrl = item.uri;
                    // Asset paths are relative to the playlist folder. Example: folder "music" and
                    // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as
                    // given.
                    String metadataPath = playlist != null ? playlist.folder : null;
                    if(metadataPath != null && !"".equals(metadataPath)) {
                        trackUrl = metadataPath + "/" + trackUrl;
                    }

                    AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                    task.execute(new AssetFileDescriptor[] { afd });
                }
                catch (IOException e) {
                    //if not found then try to put up a message
                    e.printStackTrace();
                    metadataLoader = null;
                    pendingTrackItem = null;

                    if(handler != null) {
                        handler.post(new Radio131098NoInfoRunnable(this, item));
                    }
                }
            }
            else {
                // Network and file URIs are read by URL from the item's uri.
                UrlInfoTask task = new UrlInfoTask(callback);
                metadataLoader = task;
                task.execute(new String[] { item.uri });
            }
        }
    }

    /**
     * Returning to a stopped screen resyncs an expandable playlist with the manager's saved
     * status: EXPANDED starts a new expansion, SAVED reloads the file with the 24 hour max age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio131098_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_EXPIRATION);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the audio service and registers the three local receivers; this pairs with onStop,
     * which undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in flight is not repeated.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The same start action and player type extra are used on each bind.
            Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.START",
                            null, this, AudioService.class);

            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // A non-null receiver is already registered, so each one is created and registered at most
        // once per start.
        if(audioReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter1.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter1.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter1.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter1);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter1);
        }

        if(playlistReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter1.addAction("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter1.addAction("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter1.addAction("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter1.addAction("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter1);
        }

        // Has no effect until the service is bound and holds this playlist.
        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is mid-save, then tears down the task,
     * binding and receivers. The title and seek views are dropped so the next update looks them up
     * again.
     */
    @Override protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio131098_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding only when bound; both flags are reset so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // updateProgress resets the title only when trackTitleView is null, so clearing it here
        // makes the next start show the service's current text.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears the deferred flag, since the menu item may not be the
        // same after the screen returns.
        disableRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops a loader from posting results into a destroyed activity.
        if(metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Scroll position and playback state are written on every pause, not only on stop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * The superclass still provides the returned object; only the flag is set here.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every field onCreate restores, under the same keys. The dialog scroll is read from
     * the live view only while the dialog is showing; otherwise the earlier value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A light color of -1 leaves the controls background as it is; darkColor goes on to
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override protected void onToolbarSwatchReady(int lightColor, int darkColor)
    {
        if(lightColor != -1) {
            toolbarColor = lightColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(darkColor);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override public void onItemClick(int position)
    {
        if(position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid position adds nothing, and the ringtone entry also
     * needs telephony.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);

            // Track info is offered only when the item exists; a null item leaves the generic
            // header and no info entry.
            menu.add(TRACK_INFO_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_ringtone);
        }

        if(notificationAllowed) {
            menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_notification_sound);
        }

        if(alarmAllowed) {
            menu.add(ALARM_SOUND_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_alarm_sound);
        }

        if(shareAllowed) {
            menu.add(SHARE_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu. NO_POSITION is -1 and
        // goes to the superclass.
        int position = item.getItemId();
        if(position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
        // The info path only stores the item and shows the progress dialog; onPrepareDialog then
        // starts the fetch.
        case TRACK_INFO_MENU_GROUP: {
            if(playlist == null) break;

            AudioItem media = playlist.getItem(position);
            if(media != null) {
                media.type.isLiveStream();
                pendingTrackItem = media;
                showDialog(GETTING_TRACK_PROGRESS_DIALOG);
            }
            break;
        }

        case RINGTONE_MENU_GROUP:
            // Without system write permission the settings screen is asked for first;
            // onActivityResult resumes with the storage permission step once it is granted.
            if(ringtoneAllowed) {
                if(canWriteSettings()) {
                    requestStoragePermission(RINGTONE_REQUEST, position);
                }
                else {
                    requestWriteSettings(RINGTONE_REQUEST, position);
                }
            }
            break;

        case NOTIFICATION_SOUND_MENU_GROUP:
            if(notificationAllowed) {
                if(canWriteSettings()) {
                    requestStoragePermission(NOTIFICATION_SOUND_REQUEST, position);
                }
                else {
                    requestWriteSettings(NOTIFICATION_SOUND_REQUEST, position);
                }
            }
            break;

        case ALARM_SOUND_MENU_GROUP:
            if(alarmAllowed) {
                if(canWriteSettings()) {
                    requestStoragePermission(ALARM_SOUND_REQUEST, position);
                }
                else {
                    requestWriteSettings(ALARM_SOUND_REQUEST, position);
                }
            }
            break;

        // A missing playlist or item gives an error toast and no share.
        case SHARE_MENU_GROUP:
            if(shareAllowed) {
                Intent shareIntent = null;

                if(playlist != null) {
                    AudioItem mediaItem =  playlist.getItem(position);
                    if(mediaItem != null) {
                        String text = buildListeningText(mediaItem);

                        if(text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    StationNames.getStationName(this, accentColor));
                        }

                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if(shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Queues a download that starts playback when it finishes. The cache service receives a
        // pending play intent carrying the track index, playlist id, manager prefix, title and a
        // pending load intent, so the audio service can reload this playlist from its file before
        // playing. Streams and non downloadable items are skipped.
        case DOWNLOAD_AND_PLAYLIST_MENU_GROUP:{
            if(playlist == null) break;

            AudioItem media = playlist.getItem(position);
            if(media == null || !media.isDownloadable() || media.type.isLiveStream()) break;

            // Separate request codes from NotificationIds.next() keep the play and load pending
            // intents from matching each other or those of earlier downloads.
            int requestCode = NotificationIds.next();

            Playlist playlist1 = playlist;

            String title = media.title;

            Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                    null, this, AudioService.class);

            playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

            if(playlist1 != null) {
                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist1.id);
            }

            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131098_PlaylistManager.getActionPrefix());

            if(title != null && !title.isEmpty()) {
                playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
            }

            Intent loadIntent = Radio131098_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);

            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                    requestCode, playIntent, 0);

            // Without a pending intent the download is not queued and the user is told the audio
            // service could not start.
            if(pendingPlayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }

            // A bound cache service is called directly; otherwise the same download is sent as an
            // intent that starts it.
            if(audioCacheService != null) {
                audioCacheService.downloadItem(media.uri, false, true, pendingPlayIntent);
            }
            else {
                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", media.uri);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Plain download with no autoplay; the same filters as above apply.
        case DOWNLOAD_MENU_GROUP:{
            if(playlist == null) break;

            AudioItem media = playlist.getItem(position);
            if(media == null || !media.isDownloadable() || media.type.isLiveStream()) break;

            if(audioCacheService != null) {
                audioCacheService.downloadFile(media.uri);
            }
            else {
                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", media.uri);
                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            break;
        }

        // Cancelling needs a bound cache service; without one nothing happens.
        case CANCEL_DOWNLOAD_MENU_GROUP:{
            if(playlist == null || audioCacheService == null) break;

            AudioItem media = playlist.getItem(position);
            if(media == null) break;

            audioCacheService.cancelDownload(media.uri);
            break;
        }

        // Both groups simply play the row as a normal click would.
        case DOWNLOAD_AND_PLAY_MENU_GROUP:
        case BACKGROUND_PLAY_MENU_GROUP:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case PAUSE_DOWNLOAD_MENU_GROUP:
            // Pause and stop act only when the service holds this playlist and the row is
            // playable.
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case STOP_DOWNLOAD_MENU_GROUP:
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // Resets the item's saved progress to 0. If the row belongs to the service's playlist,
        // playback stops first; otherwise only the cache record is reset, and only when the cache
        // service is bound.
        case CANCEL_DOWNLOAD_AND_DELETE_MENU_GROUP:
            if(audioService != null && playlist != null) {
                boolean handled = false;

                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }

                    handled = true;
                }
                else if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);

                    handled = true;
                }

                // The list is redrawn only when a progress reset actually happened.
                if(handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached copy directly or through a DELETE intent that starts the cache
        // service.
        case REMOVE_CACHED_FILE_MENU_GROUP:{
            if(playlist == null) break;

            AudioItem media = playlist.getItem(position);
            if(media != null) {
                if(audioCacheService != null) {
                    audioCacheService.deleteCachedFile(media.uri);
                }
                else {
                    Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                    deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", media.uri);
                    startService(deleteIntent);
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        }

        // Every group above counts as handled, including the ones that broke out early on a
        // missing playlist or item.
        return true;
    }



    /**
     * True whenever the service holds a playlist with the same identity as this screen's, whatever
     * its playback state; false while unbound or before a playlist exists.
     */
    private boolean isPlayingCurrent()
    {
        if(audioService == null || playlist == null) return false;

        Playlist serviceList = audioService.getPlaylist();
        if(!playlist.isSamePlaylist(serviceList)) return false;
        return true;
    }

    /**
     * Stores the text in statusText first, so even with no title view the value is saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Looks the view up lazily; the progress updater and receivers also use timeCurrentView, which
     * this call fills in.
     */
    private void setTimeText(String text)
    {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * With visible true and the service holding this playlist, pause shows and play hides; in
     * every other case play shows and pause hides. Example: a Paused broadcast passes false and
     * brings back the play button.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean isCurrent = false;

        if(visible && isPlayingCurrent()) {
            isCurrent = true;
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the title (only when the title view was dropped), the time and the buttons from
     * the service, and starts the once-per-second updater while playing. Nothing happens unless
     * the service holds this playlist.
     */
    private void updateProgress()
    {
        if(audioService == null || !isPlayingCurrent()) return;

        if(audioService.hasTrack()) {
            if(trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            // A position of -1 means the service has no position yet and is shown as "0:00".
            if(currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                setTimeText("0:00");
            }

            // Starts the updater chain one second later; it posts itself again for as long as the
            // service keeps playing.
            if(audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Runs once a second while the service plays, moving the seek bar when one was found and
     * always the time text. Each run reschedules itself only if still playing, so the chain ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play hands this playlist to the service and starts at the playlist's current index (0
     * without a playlist). Previous and next go to the service when it holds this playlist;
     * otherwise they only move the local selection and redraw the list. Shuffle toggles, and
     * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null) return;

        int id = v.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                audioService.getClass());
                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                                audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                                                audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // The mode comes from preferences first, so the toggle flips what is stored, not only
            // the local playlist.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF, so the first tap turns on single track
            // repeat.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch(mode) {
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

    /**
     * primaryColor is the toolbar theme's text color when darkColor is -1, or darkColor itself
     * otherwise, and it tints play, pause, stop, title and time. themeColor starts as primaryColor
     * and becomes the theme accent when the theme attribute exists.
     */
    private void applyToolbarTheme(int darkColor)
    {
        if(darkColor == -1) {
            int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // An attribute of 0 means the theme defines no toolbar theme, so primaryColor keeps
            // its earlier value.
            if(attribute != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attribute));
            }
        }
        else {
            primaryColor = darkColor;
        }

        themeColor = primaryColor;

        int attribute = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(attribute != 0) {
            themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attribute), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
     }

    /**
     * Builds an expander with the same path, load mode, modes and id as onCreate and gives it to
     * the manager as the loaded playlist. The intent carries the resource array ids so the manager
     * can fill in the tracks, and asks it to save the result. The answer comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvetor.maryland.Radio131098.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131098_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131098" + '/'
                + "radio_playlist_515079_504518_131098";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Playlist playlist1 = expander.build();
        Radio131098_PlaylistManager.setLoadedPlaylist(playlist1);

        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131098_track_files);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131098_track_titles);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131098_track_descriptions);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131098_track_types);

        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinner now, or defers it to menu creation; PLAYLIST_EXPANDED or an expansion
        // error removes it.
        updateRefreshMenu();
    }

    /**
     * The playlist is placed in the manager's shared slot before the save intent is sent, and the
     * manager writes it under PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.fenvetor.maryland.Radio131098.PlaylistManager.action.SAVE",
                null, this, Radio131098_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio131098_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The result arrives as PLAYLIST_LOADED, with the playlist in the manager's shared slot, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.fenvetor.maryland.Radio131098.PlaylistManager.action.LOAD",
                null, this, Radio131098_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Carries the service's current position over to a freshly loaded playlist
     * and hands that playlist to the audio service.
     */
    private void syncWithAudioService(Playlist loadedPlaylist)
    {
        // Needs both a service and a playlist; otherwise neither side changes.
        if(audioService == null || loadedPlaylist == null) return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if(currentPlaylist != null) {
            Playlist.prepare();

            // An identical service playlist skips index mapping; a playlist with another identity
            // leaves the service untouched and returns before setPlaylist.
            if(!currentPlaylist.isEqualTo(playlist)) {
                if(!currentPlaylist.isSamePlaylist(loadedPlaylist)) return;

                int index = currentPlaylist.getCurrentIndex();
                // When the service's index no longer points at its current item, the item is
                // searched in the loaded list by identity and then by URI. Example: service item
                // moved from index 4 to 2 in the loaded list, so indexOf returns 2.
                if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);
                        if(index == -1) {
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 (item not found) leaves the loaded list's own current index.
                if(loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }

            // The loaded list takes over the service's playback state, which savePlaybackState
            // later writes to preferences.
            loadedPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Reconciles cache records with files on disk and with playback: a cached flag whose file is
     * gone (or with caching off) is cleared, a DOWNLOADED record is flagged when its file exists
     * and reset to NONE when not, queued items download when auto download is on, and stale
     * PLAYING or STREAMING marks become STOPPED. All state is read through activity, which must be
     * set before the task runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131098 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist an empty item is used, so isCurrentItem is taken from
                    // a comparison with a placeholder rather than the service's item.
                    AudioItem currentItem =  isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++) {
                        if(isCancelled()) break;

                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if(mediaItem == null) continue;

                        String uri = mediaItem.uri;
                        boolean isCurrentItem = mediaItem.isSameAs(currentItem);

                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            if(item.cached) {
                                boolean cachedFileExists = enableCache && activity.hasCachedFile(item.fileName);

                                if(!cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = enableCache && activity.hasCachedFile(item.fileName);

                                if(cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if(mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(mediaItem.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Only the item the service is actually on may keep a playing or
                                // streaming mark.
                                if(!isCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING while it plays and PAUSED
                        // while paused; when stopped, continue skips it and changed stays as it
                        // was.
                        if(isCurrent && isCurrentItem) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else continue;

                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playing marks and auto
                    // download are not touched.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n; i++) {
                        if(isCancelled()) break;

                        AudioItem mediaItem = activity.playlist.getItem(i);
                        if(mediaItem == null) continue;

                        String uri = mediaItem.uri;

                        if(activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);

                            if(item.cached) {
                                boolean cachedFileExists = enableCache && activity.hasCachedFile(item.fileName);

                                if(!cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFileExists = enableCache && activity.hasCachedFile(item.fileName);

                                if(cachedFileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result tells onPostExecute whether any record changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if(!isCancelled() && changed == true) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null or empty paths give false without asking the cache service; otherwise the file at the
     * service's item path must exist.
     */
    private boolean hasCachedFile(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * Sets the playlist index, then reads the item through the adapter; with no adapter or no item
     * nothing is sent. The play intent goes out first, then a bind if the service is not bound, or
     * an immediate progress update if it is.
     */
    private void playTrack(int index)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem =  (adapter != null ? adapter.getItem(index) : null);

        if(mediaItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes updateProgress fetch the new track's now playing text.
            trackTitleView = null;

            if(!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent lets onServiceConnected finish the update once the
                // service is up.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgress();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState (0 when none). Autoplay runs here only if the service is already
     * bound.
     */
    private void updatePlaylistView()
    {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                            R.layout.audio_list_row_radio131098));
        }
        else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay starts only if the service is stopped, or if it is paused on another
        // playlist. The flags are cleared either way. While the service is unbound, they stay set
        // for onServiceConnected.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if(audioService.isPaused() && !playerIsCurrent) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending) {
                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped()) {
                    playTrack(0);
                }
                else if(audioService.isPaused() && !playerIsCurrent) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Lookup order: the stored preference, then the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if(mode == null) {
            if(playlist != null) return playlist.shuffleMode;
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The mode goes to both the local and the service playlist and is saved, so getPlaylistMode
     * returns it from now on. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist serviceList = null;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told directly, the local playlist field is set, and the name is saved under
     * REPEAT_MODE. The playlist receiver still resets repeat to OFF on each load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Uses the activity's own preferences, separate from the named file getPrefs opens. The first
     * fully visible row is saved, with NO_POSITION (-1) written as 0, along with the playlist's
     * playback state name and current index.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present and appends the URI after a
     * space when the item is shareable, then wraps the result in the listening_to string. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only
     * the URI is used, and a null item wraps an empty string.
     */
    private String buildListeningText(AudioItem mediaItem)
    {
        String currentTrackInfo = "";

        if(mediaItem != null) {
            String trackTitle = mediaItem.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = mediaItem.artist;
                String trackAlbum = mediaItem.album;
                String trackYear = mediaItem.year;

                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if(hasArtist || hasAlbum || hasYear) {
                    currentTrackInfo = trackTitle + " (";
                    if(hasArtist) {
                        currentTrackInfo += trackArtist;
                        if(hasAlbum) currentTrackInfo += ", " + trackAlbum;
                        if(hasYear) currentTrackInfo += ", " + trackYear;
                    }
                    else if(hasAlbum) {
                        currentTrackInfo += trackAlbum;
                        if(hasYear) currentTrackInfo += ", " + trackYear;
                    }
                    else if(hasYear) {
                        currentTrackInfo += trackYear;
                    }

                    currentTrackInfo += ')';
                }
                else {
                    currentTrackInfo = trackTitle;
                }

                if(mediaItem.isShareable()) {
                    if(currentTrackInfo.length() > 0) currentTrackInfo += ' ';
                    currentTrackInfo += mediaItem.uri;
                }
            }
            else {
                String trackUri = mediaItem.uri;
                if(trackUri != null && trackUri.length() > 0) {
                    currentTrackInfo = mediaItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentTrackInfo);
    }

    /**
     * Both branches clear progressWhenReady, so a deferred spinner is dropped even when no menu
     * item exists yet.
     */
    private void disableRefresh()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = false;
        }
    }

    /**
     * Replaces the refresh item's action view with the progress layout.
     */
    private void updateRefreshMenu()
    {
        boolean pending = false;

        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
        }
        else {
            // the menu is not created yet, so show progress once it is
            pending = true;
        }

        progressWhenReady = pending;
    }

    /**
     * Takes the fetched info for an item, clears the loader and pending item, and posts the dialog
     * work to the handler. A null or empty info shows only the item title and description.
     * Otherwise the title gains the song title and the stream section lists online status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        metadataLoader = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_PROGRESS_DIALOG);

                    TrackInfo2 streamInfo = info;
                    if(streamInfo == null || streamInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title, the title becomes the item title, a blank line, then
                        // the song title.
                        if(streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String statusString;

                        // Any nonzero status counts as online; 0 is offline.
                        if(streamInfo.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        }
                        else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = statusString
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new dialog always opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI different from lastBadHtml; a null URI gives false.
     */
    private boolean hasNewBadHtml(String uri)
    {
        if(uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Package-private hooks so other classes in this package can reset the loader, scroll and
     * pending item.
     */
    void clearTrackInfoTask()
    {
        metadataLoader = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        pendingTrackItem = null;
    }

    /**
     * Holds the playlist position of the track waiting for permission, -1 when none.
     */
    private int pendingRingtoneType = -1;

    /**
     * Records the request and position, then either runs setRingtone at once when storage write is
     * granted, or asks for it, with an explanation dialog first when the system says one is due.
     * Every path that ends the request resets both fields to -1.
     */
    private void requestStoragePermission(int request, int position)
    {
        pendingRequestCode = request;
        pendingRingtoneType = position;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code is passed as the permission request
                                    // code, so onRequestPermissionsResult can match it to the
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Radio131098.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(Radio131098.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                request); }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (request) {
            case RINGTONE_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default: break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * A grant runs setRingtone with the stored position for the type matching the request code; a
     * denial or empty result does nothing. Both pending fields are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                        String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case NOTIFICATION_SOUND_REQUEST: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case ALARM_SOUND_REQUEST: {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for without telephony. Otherwise
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setRingtone(int trackIndex, int type)
    {
        String extstate = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extstate)) {
            if(playlist != null) {
                AudioItem mediaItem = null;
                if(playlist.isValidIndex(trackIndex)) {
                    mediaItem = playlist.getItem(trackIndex);
                }

                if(mediaItem != null) {
                    if(mediaItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(Radio131098.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", mediaItem);
                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String format = getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringResId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;


        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResId);
    }

    /**
     * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Below Android 6.0 (M) there is no runtime check for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Radio131098.this);
        }

        return canWrite;
    }

    /**
     * Counts as telephony when the manager is missing; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        if(tm != null) {
            int phoneType = tm.getPhoneType();

            hasTelephony = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Stores the request and position, then offers the system write settings screen for this
     * package; the result arrives in onActivityResult as WRITE_SETTINGS_REQUEST. Declining or
     * cancelling clears both fields.
     */
    private void requestWriteSettings(final int request, final int position)
    {
        pendingRequestCode = request;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which){
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
                            startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
        });
    }

    /**
     * One listener serves both buttons; its which argument tells ALLOW from DENY.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                    DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Radio131098.this)
            .setMessage(message)
            .setPositiveButton(R.string.ALLOW, clickListener)
            .setNegativeButton(R.string.DENY, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Null or empty text is ignored; the Toast is created once with empty text and then reused.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The result code is not read; the write permission is checked again directly. When granted
     * and a request is still pending, the flow goes on to the storage permission step; otherwise
     * the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST:
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * repeat OFF and the stored shuffle mode, reconcile it with the service and redraw. NOT_LOADED
     * starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: the service counts as current when it
                // has no playlist or one with the same identity as the old local list.
                boolean playerIsCurrent = false;
                if(audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playerIsCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131098_PlaylistManager.getLoadedPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list is redrawn so the loaded playlist already shows the
                    // service's current track.
                    syncWithAudioService(playlist);

                    updatePlaylistView();
                    // A loaded playlist is written back at once; expanded ones are not, since the
                    // expand intent asked the manager to save after expanding.
                    savePlaylist();

                    // playerIsCurrent can only be true with a non-null service, so this call has a
                    // service to use.
                    if(playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    if(audioService != null && isPlayingCurrent()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkController != null) blinkController.start();
                        }
                    }
                }
            }
            else if("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerIsCurrent = false;
                if(audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        playerIsCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio131098_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithAudioService(playlist);

                    updatePlaylistView();

                    if(playerIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                disableRefresh();
            }
            else if("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.fenvetor.maryland.Radio131098.PlaylistManager.broadcast.ERROR".equals(action)) {
                String codeString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if(codeString != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(codeString);
                    switch(status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        disableRefresh();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and only while the service holds this
     * playlist; others are ignored. State changes update title, buttons, time and blinking, then
     * redraw the list so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingCurrent()) return;

            if("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateCode);

                switch(newState) {
                case Preparing:
                    // Preparing shows the pause button and new title and resets the bar and time
                    // to zero.
                    if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);

                    if(blinkController != null && timeCurrentView != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:
                    // The seek bar is looked up only here; the progress updater uses it once
                    // found.
                    if(seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if(blinkController != null && timeCurrentView != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Stopping blanks the title unless it already shows the no track placeholder.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing: {
                    updateProgress();
                    updatePlayPauseButtons(true);

                    if(blinkController != null && timeCurrentView != null) {
                        blinkController.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;
                }

                // Paused brings back play and starts the blinking time readout.
                case Paused:
                    updatePlayPauseButtons(false);

                    if(blinkController != null) {
                        blinkController.start();
                    }
                    break;

                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0 and shows as the zero time.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no track placeholder. Example: a new non-empty text while
                // the service is stopped and the title shows a real track is replaced by "", so a
                // stopped player shows no stale title.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Fills the same ad container as onCreate when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131098_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.fenvetor.maryland.R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Each tick flips the time readout between visible and invisible. It is started on Paused, and
     * other states stop it and force the readout visible, so it never stays hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override public void run()
        {
            if(timeCurrentView != null) {
                if(titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Flag the blink timer flips after each tick.
     */
    private boolean titleVisible = false;

    /**
     * Track index to autoplay, -1 for none; cleared after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Last URI recorded for the stream metadata check; saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * File name the playlist manager loads, saves and expands under; also given to the load intent
     * for queued downloads.
     */
    private static final String PLAYLIST_FILENAME = "Radio131098_playlist.json";

    /**
     * Created with the activity, so posted runnables run on the thread that built it, which is
     * where the dialog calls happen.
     */
    private final Handler handler = new Handler();

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; passed as the max age for loads.
     */
    private static final int DEFAULT_PLAYLIST_EXPIRATION = 1000 * 60 * 60 * 24; // 24 hours

    /**
     * Group ids tell onContextItemSelected which action a context entry is, while the item id
     * carries the row position.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAYLIST_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 14;
    private static final int BACKGROUND_PLAY_MENU_GROUP = 15;
    private static final int PAUSE_DOWNLOAD_MENU_GROUP = 16;
    private static final int STOP_DOWNLOAD_MENU_GROUP = 17;
    private static final int CANCEL_DOWNLOAD_AND_DELETE_MENU_GROUP = 18;
    private static final int REMOVE_CACHED_FILE_MENU_GROUP = 19;

    /**
     * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog.
     */
    private static final int GETTING_TRACK_PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * These codes double as permission request codes; WRITE_SETTINGS_REQUEST marks the return from
     * the system write settings screen.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
}
