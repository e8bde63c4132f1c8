/*
 * Android screen that lists one radio station's tracks and controls their playback through a
 * separately running audio service. onCreate builds the playlist directly or asks the playlist
 * manager service for it, onStart binds the audio service and registers local broadcast receivers,
 * and onStop saves, unbinds and unregisters them, so these steps must stay paired. Playlist loads
 * and expansions come back later as broadcasts, which swap in the new playlist, push it to the
 * service and redraw the list. Service state broadcasts drive the play and pause buttons, the
 * title text and the blinking time display. Each row's context menu offers ringtone, share, cache
 * and track-info actions, the last using progress dialog 3 and detail dialog 2.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so every row action ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio131086 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Set from the bottom palette swatch in onToolbarSwatchReady and painted onto the music
     * controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text written through setTrackTitleText, kept even when the title view is missing; it is
     * saved and restored across recreation and compared with the no_track string when playback
     * stops.
     */
    private String statusText;

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so every use must allow for null
     * while binding is still in progress.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * When audioCacheService is null the cache actions fall back to starting AudioCacheService
     * with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled in by onPrepareDialog; it stays null
     * until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; read from the live scroll view in onSaveInstanceState
     * and reapplied in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are written by showTrackInfo, saved in onSaveInstanceState and
     * read back in onCreate, so dialog 2 can be rebuilt with the same content after a
     * configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is parcelled under
     * "GettingTrackInfo" so the fetch restarts after recreation, and it is cleared whenever the
     * fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it
     * with interruption allowed.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile so reads here see writes made on any thread; isNewHtml compares a live stream's URI
     * with it, and a match makes the info dialog skip the metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that didn't come from a notification; consumed by
     * whichever of onServiceConnected and refreshList first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item exists only while refreshNeeded is true; progressPending remembers a
     * spinner requested before the menu was built, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while detail dialog 2 is meant to be on screen; the dialog's close and cancel listeners
     * clear it, and it is saved so the dialog can come back after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the station playlist; it may be replaced by the service's copy when
     * both hold the same tracks, so that the service's play order is kept.
     */
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private PlaybackController metadataLoader;

    /**
     * Looked up lazily when a Stopped state arrives; while it is null, position updates go only to
     * the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate asks StationNames for the id; it supplies the station name used as
     * fallback share text.
     */
    int stationIndex = -1;
    /**
     * Permission type 1, 2 or 3 means ringtone, notification or alarm sound, and is also used as
     * the permission request code; both pending fields return to -1 once a request finishes or is
     * declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the current one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours only; applyToolbarColor replaces both from the theme or the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding marks a bindService call in flight so onStart doesn't bind a second time
     * before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context menu; the ringtone entry also needs telephony, and each
     * action checks its switch again when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled on every blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which the dialog and view updates need.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
     * it takes precedence over autoPlayPending and is reset to -1 once tried.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for the audio service: it keeps the service reference, reconciles the two
     * playlists and starts any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder carries a reference to the service; get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refresh the title, time and buttons at once, because broadcasts sent before the
            // binding were missed.
            updateNowPlayingUi();

            // A service already paused on this playlist gets the blinking time display straight
            // away, matching what the Paused broadcast would have done.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            // The reconciliation and auto play below need both objects; without a playlist the
            // connection only updates the UI.
            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Use the service's copy when it holds the same tracks, so its play order is kept.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object means later shuffle and repeat changes
                        // made here act on the very playlist the service is playing.
                        playlist = servicePlaylist;

                        // Player type 3 and autoplay off are set wherever this activity hands
                        // the service a playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must show the same object as the activity, otherwise row
                        // highlights would follow the old copy.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it this one without starting playback.
                    audioService.setPlaylist(playlist);
                    // Same settings as in the branch above, so the service is configured the same
                    // way whichever path was taken.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto play must not interrupt other audio. Example: the service is paused on
                // another station's playlist, so canAutoPlay is true; if it is playing anything,
                // or paused on this same playlist, canAutoPlay is false.
                final boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the generic first-track auto
                // play, and both flags are cleared even when nothing was started, so a later
                // reconnect won't retry.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Play the first track in the list, if auto play is pending
                    if (canAutoPlay)
                        playTrack(0);
                    // Cleared here as well so refreshList, which also checks the flag, doesn't
                    // start playback a second time.
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service, used by the context-menu cache actions and
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Order matters: the shared cache file is made current first, then this activity's own
            // cache file is merged into it.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131086_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            audioCacheBound = false;
            // Dropped together with the cache binding.
            metadataLoader = null;
        }
    };

    // Blinks the time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The view is looked up lazily by setTimeText, so ticks before the first time update
            // do nothing.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Position poller: after each update it reschedules itself 1000 ms later, but only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // A position of -1 means the service has none, and the display falls back to
                // "0:00" with the seek bar at -1.
                int position = 0;

                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        // TimeFormatter turns the service position into display text, for example
                        // a position in milliseconds into minutes and seconds.
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // Without a seek bar the time text alone is updated, and the next tick is
                    // scheduled on the time view instead.
                    position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached, using the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent screens are named by a string array resource rather than hard-coded here.
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Type and title names handed to the base class for analytics events.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131086_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Package-private so code outside this class in the package can drop the task reference once
     * it has finished.
     */
    void clearTrackInfoTask()
    {
        currentTask = null;
    }

    /**
     * Package-private reset of the saved dialog scroll offset to the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Package-private way to end the pending fetch without showing anything.
     */
    void clearPendingTrackInfoItem()
    {
        pendingItem = null;
    }

    /**
     * Final step of a track-info fetch; it clears the task state immediately, then on the UI
     * thread swaps progress dialog 3 for detail dialog 2 filled from the item and the fetched
     * stream statistics.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog, rather than dismiss, discards the cached progress dialog, so
                    // the next request gets a fresh one.
                    removeDialog(3);

                    String infoString;
                    // The empty marker is compared by identity, so only the shared instance
                    // returned by TrackInfo2.empty() takes the plain-title branch.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        final String lineEnd = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and stream song "Song A" give
                        // "Morning Show", a blank line, then "Song A"; an empty song title leaves
                        // just "Morning Show".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                ? item.title + lineEnd + lineEnd + trackInfo.getSongTitle()
                                : item.title;

                        infoString = "";
                        final int status = trackInfo.status;
                        // A non-zero status counts as online; the statistics lines follow, each
                        // ended by the platform line separator except the bitrate line.
                        infoString += getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd;
                        infoString += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineEnd;
                        infoString += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineEnd;
                        infoString += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineEnd;
                        infoString += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        infoString = "";
                    }

                    trackInfoShoutcast = infoString;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections,
                    // which only the item description and statistics use here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null any non-null
     * URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First step for ringtone actions when system settings can't be written: it records the
     * request, explains it, and on ALLOW opens the system write-settings screen for this package
     * with request code 50, where onActivityResult picks the request up again.
     */
    private void requestWriteSettingsPermission(final int type, final int trackNumber)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // DENY and any other button end the request, so onActivityResult
                                // will find nothing pending.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Dismissing the dialog by back or outside touch ends the request the same
                        // way as DENY.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step for ringtone actions: it ensures write access to external storage, then hands
     * the track to setAsRingtone; type 1, 2 or 3 selects ringtone, notification or alarm sound.
     */
    private void setRingtoneWithPermission(final int type, final int trackNumber)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;
        if ((ContextCompat.checkSelfPermission(Radio131086.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            // The platform says the user declined before, so the reason is shown first and the
            // request follows only on ALLOW.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio131086.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain to the user why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can tell the three ringtone
                                        // kinds apart from the code alone.
                                        ActivityCompat.requestPermissions(Radio131086.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed: the system prompt is shown directly and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Radio131086.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Permission already held: map the type to the RingtoneManager constant and finish
                // synchronously.
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete, so the pending state is cleared for the next one.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reload the content ad into the same container onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okClickListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells ALLOW from DENY by the button code it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, okClickListener)
                .setNegativeButton(R.string.DENY, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With hide true and the service holding this playlist, Pause is shown and Play hidden; every
     * other combination shows Play. Example: a Playing broadcast passes true, Stopped and Paused
     * pass false.
     */
    private void updatePlayPauseButtons(final boolean hide)
    {
        final boolean show = hide && isPlayingThisPlaylist();

        // Show the Play button when stopped, the Pause button while playing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored even when the view can't be found, so the text survives into the saved
     * instance state.
     */
    private void setTrackTitleText(final String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    public void onClick(final View view)
    {
        // Views without an id never reach the checks below.
        if (view == null)
            return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over the current playlist and starts the service with its play
                // action, carrying the playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent serviceStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceStart.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceStart.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(serviceStart);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are plain service actions; without a bound service the click does
            // nothing.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local cursor moves and the list redraws to show the new
            // selection.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // MANUAL tells the playlist this advance came from the user rather than from a
                // track ending.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // A toggle between two states: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or any other
            // stored mode becomes SEQUENTIAL.
            final boolean shuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
            if (shuffle)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
            // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void showToast(final String text)
    {
        // Null or empty text shows nothing, which lets menu handlers pass null to change a mode
        // silently.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode goes to the activity's playlist, the service's playlist and the app preferences,
     * where getShuffleMode reads it back first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        final Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = shuffleMode;

        final SharedPreferences prefs = getAppPreferences();
        final SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so a getShuffleMode call right after sees the new
            // value.
            editor.commit();
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * Repeat is applied through the service as well as to the local playlist and stored under
     * "REPEAT_MODE"; loaded and expanded playlists start with OFF regardless of the stored value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        final SharedPreferences prefs = getAppPreferences();
        final SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
        if (editor != null)
        {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if ((text != null) && (text.length() > 0))
            showToast(text);
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type; the first failing check shows its own message and ends the
     * request.
     */
    private void setAsRingtone(final int trackNumber, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The actual work runs in SetRingtoneService, given the item, the playlist
                    // folder and the RingtoneManager type; its result comes back as a broadcast to
                    // SetRingtoneReceiver.
                    final Intent serviceStart = new Intent(this, SetRingtoneService.class);
                    serviceStart.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    serviceStart.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceStart.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceStart);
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
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and setAsRingtone
     * is only called with those three.
     */
    private String getRingtoneTypeName(final int type)
    {
        final int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the
        // device can't take calls, which hides the ringtone action.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id, so onContextItemSelected can recover the
     * row, and the group id picks the action.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the menu gets a
            // generic title.
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks an entry
        // that didn't come from this menu.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent shareIntent;

        switch (item.getGroupId())
        {
            case Menu.FIRST:
            {
                if (!ringtoneEnabled)
                    break;

                // Ringtone actions need two grants in turn: writing system settings first, then
                // external storage, each step resuming the next with the same type and row.
                if (canWriteSettings())
                    setRingtoneWithPermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
                break;
            }
            case Menu.FIRST + 1:
            {
                if (!notificationEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
                break;
            }
            case Menu.FIRST + 2:
            {
                if (!alarmEnabled)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
                break;
            }
            case Menu.FIRST + 3:
            {
                if (!shareEnabled)
                    break;

                // Sharing the row builds the listening text; if it comes out empty the station
                // name is shared instead.
                shareIntent = null;
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String nowListening = getListeningText(audioItem);
                        if (nowListening.length() == 0)
                            nowListening = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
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

                if (shareIntent != null)
                    startActivity(shareIntent);

                break;
            }
            // Only the item is recorded here; showing dialog 3 triggers onPrepareDialog, which
            // starts the matching metadata fetch.
            case Menu.FIRST + 5:
            {
                if (playlist != null)
                {
                    final AudioItem itemToShow = playlist.getItem(position);
                    if (itemToShow != null)
                    {
                        itemToShow.type.isLiveStream();
                        pendingItem = itemToShow;
                        showDialog(3);
                    }
                }

                break;
            }
            // Download and play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache so playback can start once the file is stored.
            case 11:
            {
                // Download the track and play it once it is cached
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent takes its own code from NotificationIds.next(), as
                        // the comment further down explains.
                        final int requestCode = NotificationIds.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        // The manager prefix and the load PendingIntent let the service reload
                        // this station's playlist file before playing the given track.
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131086_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);

                        final Intent loadIntent = Radio131086_PlaylistManager.createLoadIntent(this, "Radio131086_playlist.json");
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        // Each PendingIntent gets its own request code from NotificationIds.
                        // PendingIntent identity ignores extras, so a shared code would make the
                        // system reuse an earlier intent with stale track and playlist extras.
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download would have nothing to start, so the
                        // action stops with an error message.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the request goes
                        // through startService with the same URI and the autoplay PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            // Download only: the same two paths as above but with autoplay off; live streams and
            // items that aren't downloadable are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        final Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }

                break;
            }
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause applies only when the service holds this playlist and the row is its
                // current track; other rows are left alone.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case 17:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            // Reset progress: the current track is also stopped; any other row just has its stored
            // progress set to 0 when the cache service is bound, and the list redraws only if
            // something was reset.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // Delete the cached file, directly through the bound cache service or with a DELETE
            // intent.
            case 19:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        final Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups return true even when their feature switch stopped the action.
        return true;
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings is a special grant that must be checked at run time;
        // older versions allow it by default.
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Runs every time a managed dialog is shown: for dialog 2 it copies the saved fields into the
     * views, and for dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Only filled while the detail dialog is meant to be showing and its view has been
            // inflated.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown only when the text is
                // non-empty; otherwise all three are GONE, so the dialog has no blank sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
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

                // This section holds the stream statistics built by showTrackInfo.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting defers the scroll until after layout; scrolling before the
                            // text is measured would be clamped to the top.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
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
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // pendingItem is copied first, then assigned again below so the fetch can be restored
            // from saved state if recreation interrupts it.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams are asked for stream metadata unless their URI matches
                    // lastBadHtml, in which case the dialog opens at once with the empty info.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        final StreamMetadataTask loadingTask = new StreamMetadataTask(new Radio131086StreamCallback(this, item));
                        currentTask = loadingTask;
                        loadingTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                // Files and assets use the track-info callback, which reports back through
                // showTrackInfo or the no-info path.
                final TrackInfoCallback listener = new Radio131086TrackInfoCallback(this, item);

                if (item.isAsset())
                {
                    final AssetInfoTask loadingTask = new AssetInfoTask(listener);
                    currentTask = loadingTask;

                    try
                    {
                        final String path = item.uri;
                        final String parentFolderPath = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder: folder "Radio" and
                        // URI "a.mp3" give "Radio/a.mp3", while an empty or null folder uses the
                        // URI as is.
                        final String fullPath = ((parentFolderPath != null) && !"".equals(parentFolderPath))
                                ? parentFolderPath + "/" + path : path;

                        loadingTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    }
                    catch (IOException e)
                    {
                        // If the asset can't be opened, the progress dialog is replaced by the item's
                        // own title and description.
                        e.printStackTrace();
                        // An asset that can't be opened ends the fetch, and the posted runnable
                        // shows the item's own title and description instead.
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio131086NoInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                // Other items are read from their URI in the background.
                final UrlInfoTask loadingTask = new UrlInfoTask(listener);
                currentTask = loadingTask;
                loadingTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example after the fetch was cancelled, so the error runnable is
            // posted instead.
            if (handler != null)
            {
                handler.post(new Radio131086ErrorRunnable(this));
            }
        }
    }

    /**
     * The framework calls this once per id and caches the result until removeDialog; that is why
     * track info removes dialog 3 after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        if (id == 2)
        {
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState read it
            // later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle("")
                    .setView(trackInfoView)
                    .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int id)
                        {
                            // Closing clears the flag so the dialog isn't brought back after the
                            // next recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch with interruption and removes the dialog; if no task is
            // running, the cancel changes nothing here.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dlgInter)
                {
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });

            dialog = progressDialog;
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * A value of -1 means no toolbar colour was given, and the icon colour comes from the toolbar
     * theme's text colour; any other value is used directly. The tint falls back to the icon
     * colour when the theme has no accent.
     */
    private void applyToolbarColor(final int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = toolbarColor;
        }

        tintColor = iconColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // SRC_IN keeps each icon's shape but replaces all its pixels with the icon colour.
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(iconColor);

        final TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(iconColor);

        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Example: title "Song", album "A", artist "B", no year gives "Song (A, B)", plus a space and
     * the URI when the item is shareable. Without a title the URI alone is used; the result is
     * always wrapped in the listening_to format, even when it is empty.
     */
    private String getListeningText(final AudioItem currentItem)
    {
        String nowPlaying = "";

        if (currentItem != null)
        {
            final String itemTitle = currentItem.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                final String itemAlbum = currentItem.album;
                final String itemArtist = currentItem.artist;
                final String itemYear = currentItem.year;

                final boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
                final boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
                final boolean hasYear = ((itemYear != null) && (itemYear.length() > 0));
                boolean hasInfo = (hasAlbum || hasArtist || hasYear);

                nowPlaying = itemTitle;
                if (hasInfo)
                {
                    nowPlaying = itemTitle + " (";
                    if (hasAlbum)
                    {
                        nowPlaying += itemAlbum;
                        if (hasArtist)
                            nowPlaying += ", " + itemArtist;
                        if (hasYear)
                            nowPlaying += ", " + itemYear;
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += itemArtist;
                        if (hasYear)
                            nowPlaying += ", " + itemYear;
                    }
                    else if (hasYear)
                    {
                        nowPlaying += itemYear;
                    }

                    nowPlaying += ")";
                }

                if (currentItem.isShareable())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += currentItem.uri;
                }
            }
            else
            {
                String path = currentItem.uri;
                if ((path != null) && (path.length() > 0))
                    nowPlaying = currentItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The time view is looked up lazily and the call is ignored when the layout has none.
     */
    private void setTimeText(final String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * Sets the playlist cursor first so the playlist handed to the service already points at the
     * chosen track, then asks the service to play that index.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing starts until refreshList has installed
        // it.
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent serviceStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceStart.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
            startService(serviceStart);

            // Clearing the cached title view makes updateNowPlayingUi write the service's
            // now-playing text again, because it only does so when the view hasn't been looked up
            // yet.
            trackTitleView = null;

            // If the service isn't bound yet, binding starts here and onServiceConnected performs
            // the UI update instead.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceStart, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Does nothing unless the service holds this playlist; then it shows title, time and buttons
     * from the service and restarts the position poller while playing.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            final boolean active = audioService.hasTrack();

            if (active)
            {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 means none is known and shows as "0:00".
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                final boolean playing = audioService.isPlaying();
                if (playing && (timeCurrentView != null))
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            final boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Always returns "radio_event", the lowercase form of the fixed name.
     */
    private static String getEventName()
    {
        String eventName = "Radio_event";
        eventName = eventName.toLowerCase();
        return eventName;
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * service's playback state; it returns whether any record changed, and onPostExecute redraws
     * the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131086 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;
            // The activity's fields are read on the background thread, so the loop rereads them
            // instead of keeping copies.
            final Playlist playlist = (activity.playlist != null) ? activity.playlist : null;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a service known, play states are reconciled too; without one, only the
                // cached flags are checked.
                if (activity.audioService != null)
                {
                    final boolean playThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no row, so
                    // no row counts as currently selected.
                    final AudioItem currentItem = playThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop can end a long pass
                    // early.
                    for (int i = 0; ((i < count) && !isCancelled()); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String path = item.uri;
                        final boolean currentlySelected = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(path))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // If marked as cached, check to see if it really is, and fix it if not.
                            if (cacheItem.cached)
                            {
                                final AudioCacheService service = activity.audioCacheService;
                                final boolean cachingAvailable = isCacheEnabled && (service != null);
                                // The file only counts as present when caching is enabled.
                                // Example: with caching switched off every cached flag is cleared,
                                // because fileExists is false.
                                final boolean fileExists = (cachingAvailable && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(service.getItemPath(cacheItem.fileName)).exists());

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A finished download that isn't flagged as cached yet.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final AudioCacheService service = activity.audioCacheService;
                                    final boolean cachingAvailable = isCacheEnabled && (service != null);
                                    final boolean fileExists = (cachingAvailable && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(service.getItemPath(cacheItem.fileName)).exists());

                                    // A finished download becomes cached when its file exists;
                                    // otherwise its state returns to NONE.
                                    if (fileExists)
                                        activity.audioCacheService.setItemFlag(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }

                            // Resume downloads that are still queued when auto caching is enabled.
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            // Auto caching resumes queued downloads; in the other branch, PLAYING
                            // or STREAMING left on a row the service isn't on becomes STOPPED.
                            if (isAutoCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                final boolean downloadable = item.isDownloadable() && (!item.type.isLiveStream());
                                if (downloadable)
                                    activity.audioCacheService.downloadFile(item.uri);
                            }

                            // If it's not actually playing or streaming, mark it as stopped.
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((!playThisPlaylist || !currentlySelected)))
                            {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row is then given its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (playThisPlaylist && currentlySelected)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are reconciled; rows without a
                    // record, or with nothing to change, are skipped with continue.
                    final int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && !isCancelled()); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String path = item.uri;

                        if (!activity.audioCacheService.hasItem(path))
                            continue;

                        final CacheItem cacheItem = activity.audioCacheService.getItem(path);

                        // If marked as cached, check to see if it really is, and fix it if not.
                        if (cacheItem.cached)
                        {
                            final AudioCacheService service = activity.audioCacheService;
                            final boolean cachingAvailable = isCacheEnabled && (service != null);
                            final boolean fileExists = (cachingAvailable && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    new File(service.getItemPath(cacheItem.fileName)).exists());

                            if (fileExists)
                                continue;

                            activity.audioCacheService.setItemFlag(path, false);
                        }
                        else
                        {
                            // A finished download that isn't flagged as cached yet.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                final AudioCacheService service = activity.audioCacheService;
                                final boolean cachingAvailable = isCacheEnabled && (service != null);
                                final boolean fileExists = (cachingAvailable && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(service.getItemPath(cacheItem.fileName)).exists());

                                if (fileExists)
                                    activity.audioCacheService.setItemFlag(path, true);
                                else
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            }
                            else
                            {
                                continue;
                            }
                        }

                        // Reached only after one of the record updates above.
                        changed = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            // A Boolean object is returned because the task is declared with raw types.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // A cancelled pass, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && ((result != null) && (result instanceof Boolean) && ((Boolean)result).booleanValue()))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load this station's saved JSON playlist; the answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Example: 24 * 60 * 60 * 1000 gives 86,400,000 ms,
     * one day.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent serviceStart = new Intent("com.fenvetor.maryland.Radio131086.PlaylistManager.action.LOAD", null, this, Radio131086_PlaylistManager.class);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131086_playlist.json");
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceStart);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service, which saves it
     * afterwards; the skeleton built here gives the manager the path, modes and id before the
     * request starts.
     */
    private void expandPlaylist()
    {
        final Intent serviceStart = new Intent("com.fenvetor.maryland.Radio131086.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131086_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio131086/radio_playlist_515079_504518_131086";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, so playlists from different launches of this screen share
        // one identity.
        expander.id = getClass().getName();

        Radio131086_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131086_track_files);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131086_track_titles);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131086_track_descriptions);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131086_track_types);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131086_playlist.json");
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceStart);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    private void showRefreshProgress()
    {
        // With no refresh item yet the request is remembered, and onCreateOptionsMenu shows the
        // spinner once the item exists.
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        progressPending = false;
    }

    /**
     * The manager saves the playlist it holds as current, so this one is set there before the SAVE
     * request starts.
     */
    private void savePlaylist()
    {
        final Intent serviceStart = new Intent("com.fenvetor.maryland.Radio131086.PlaylistManager.action.SAVE", null, this, Radio131086_PlaylistManager.class);
        serviceStart.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131086_playlist.json");
        Radio131086_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceStart);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track selected when possible.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.prepare();
                // When the service holds another object than the activity's playlist, the new
                // playlist's cursor is moved to the track the service is actually on.
                if (!existingPlaylist.isEqualTo(playlist))
                {
                    // Leave the service alone if its playlist has nothing in common with the new one.
                    if (!existingPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the item is searched for in the new
                    // playlist, first as an item, then by URI.
                    int itemIndex = existingPlaylist.getCurrentIndex();
                    if ((itemIndex == -1) || !AudioItem.areSame(existingPlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem audioTrack = audioService.getCurrentItem();
                        if (audioTrack != null)
                        {
                            itemIndex = newPlaylist.indexOf(audioTrack);
                            if (itemIndex == -1)
                                itemIndex = newPlaylist.indexOfUri(audioTrack.uri);
                        }
                        else
                        {
                            itemIndex = -1;
                        }
                    }

                    // An index that wasn't found, -1, leaves the new playlist's cursor unchanged.
                    if (newPlaylist.isValidIndex(itemIndex))
                        newPlaylist.setCurrentIndex(itemIndex);
                }

                // The new playlist inherits the service's playback state so its rows show what is
                // really playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Binds the audio service and registers the receivers each time the screen becomes visible;
     * onStop undoes both.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Radio131086.this);

        // A bind still in flight from playTrack or an earlier start isn't repeated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent startServiceIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, Radio131086.this, AudioService.class);
            startServiceIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it isn't running; the START action and
            // player type go along with the bind intent.
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is registered once and set back to null in onStop, so a later onStart
            // registers it again.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Refreshes the UI from a service reference left from earlier; it does nothing while
        // audioService is null.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio131086_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Only an established binding is released; serviceBinding is reset too so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views cached in fields are dropped and looked up again when next used.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state and current track, in this activity's own preferences; refreshList restores
     * the row.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Remember the first completely visible item
            int index = -1;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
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
     * Installs the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row and runs any pending auto play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131086));
        }
        else
        {
            // Update the existing adapter rather than creating a new one.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = 0;

            // The row saved by savePosition; 0 when nothing was saved.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start a pending auto play now that the list is ready.
        if ((playlist != null) && (audioService != null))
        {
            // Same rule as in onServiceConnected: auto play only when the service is stopped or
            // paused on another playlist, with the explicit launch track taking precedence.
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingThisPlaylist))
                    playTrack(0);
            }
            else
            {
                // Nothing pending, so the flag reset below isn't needed.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * App-wide preferences file named by prefsName, separate from the activity preferences that
     * hold the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    private static final String prefsName = "com.fenvetor.maryland.AudioActivity";

    /**
     * A stored mode wins; otherwise the mode comes from the playlist, then the service, then
     * SEQUENTIAL. valueOf throws for a stored name that isn't a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAppPreferences();
        final String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Despite the name, true whenever the service holds this playlist, even when it is paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either removed or forced into the toolbar with its icon.
        if (!showShareAction)
            menu.removeItem(R.id.share);
        else
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Refresh exists only for expandable playlists; the item is kept so the spinner can be
        // attached to it, and a spinner requested earlier is applied now.
        if (!refreshNeeded)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        final int id = item.getItemId();
        // Shuffle items aren't marked handled, so after changing the mode they also go to the base
        // class.
        final Playlist myPlaylist = playlist;

        if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (myPlaylist != null)
            {
                // Repeat items change the mode silently and count as handled only when a playlist
                // exists.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (myPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (myPlaylist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh)
        {
            // The list position is saved before expanding so refreshList can return to the same
            // row afterwards.
            savePosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        }
        else if (id == R.id.share)
        {
            String textToShare = "";

            // Share prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's URI when it is shareable; otherwise it uses the
            // playlist's current item, and finally the station name.
            if ((audioService != null) && audioService.hasTrack())
            {
                final String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    textToShare = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isShareable())
                    textToShare = ((textToShare.length() > 0) ? textToShare + " " : textToShare) + currentItem.uri;
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem = playlist.getCurrentItem();
                textToShare = getListeningText(currentItem);
            }

            if (textToShare.length() == 0)
                textToShare = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            handled = true;
        }

        if (!handled)
        {
            // Items not handled here go to the base class, which may open other screens or menus.
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(final int bottomSwatchColor, final int topSwatchColor)
    {
        // A bottom swatch of -1 means no colour and leaves the controls bar as it is; the top
        // swatch goes to applyToolbarColor, where -1 means use the theme.
        if (bottomSwatchColor != -1)
        {
            controlsBackgroundColor = bottomSwatchColor;

            LinearLayout controlsColor = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsColor != null)
                controlsColor.setBackgroundColor(controlsBackgroundColor);
        }

        applyToolbarColor(topSwatchColor);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // Everything needed to bring back the track info dialogs, the refresh spinner and the
        // title text is saved here under keys that onCreate reads with the same names.
        super.onSaveInstanceState(savedInstanceState);

        // A pending item means a fetch was in progress, so onCreate treats it as still getting
        // track info.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is read from the live dialog view only while the dialog is
            // showing; otherwise the last stored value is kept.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults)
    {
        // The request code is the ringtone type used in setRingtoneWithPermission, so codes 1 to 3
        // finish that request and any other code goes to the base class.
        switch (requestCode) {
            case 1:
            {
                // Only a granted first result continues; an empty result array means the request
                // was interrupted and is treated as declined.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request ends here whatever the answer.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
        // grant is now present the storage step follows with the saved type and row, otherwise the
        // request ends.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Radio131086.this);

        setToolbarTitle(R.string.Radio131086_activity_title);

        // The controls stub is inflated with the radio layout; NO_ID keeps the stub's own id on
        // the inflated view, so later lookups of music_controls find the controls bar.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        // Buttons found here are kept in fields and wired to this activity's onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list rows have a fixed size; the layout manager is kept for saving and restoring the
        // scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getStationId(Radio131086.this);

        boolean gettingTrackInfo;
        // After recreation the dialog and menu state comes from the saved bundle; a saved pending
        // item means a fetch was running and counts as getting track info.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once rather than waiting for a service broadcast.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        final Intent thisIntent = getIntent();
        boolean launchedFromNotify = false;
        if (thisIntent != null)
        {
            // The explicit auto-play track is read only on a fresh create, so rotation doesn't
            // start playback again.
            autoPlayTrack = savedInstanceState == null ? thisIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotify = thisIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch plays the first track once ready, except when opened from the playback
        // notification.
        autoPlayPending = ((savedInstanceState == null) && !launchedFromNotify);

        // Load or create the playlist
        if (!Radio131086_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded from the saved file and come back asynchronously;
            // when track info is being shown or fetched the load passes a maximum age of 0 instead
            // of one day (86,400,000 ms).
            playlistExpandable = Playlist.isExpandable(Radio131086.this, R.array.Radio131086_track_types, R.array.Radio131086_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // Otherwise the playlist is built synchronously from the four track resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio131086/radio_playlist_515079_504518_131086";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio131086.this, R.array.Radio131086_track_files, R.array.Radio131086_track_titles,
                        R.array.Radio131086_track_descriptions, R.array.Radio131086_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is already loading or expanding, so no new request is made; the result
            // arrives through PlaylistManagerReceiver once onStart registers it.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(Radio131086.this, R.array.Radio131086_track_types, R.array.Radio131086_track_files);

            // An expansion in progress keeps the refresh spinner running across recreation.
            if (Radio131086_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // With -1 the icon and tint colours come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so it doesn't report into a destroyed activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved every time the screen is paused.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed according to the manager's
        // last status: EXPANDED expands again, SAVED reloads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio131086_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the ringtone service's result broadcasts; neither outcome changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Currently no additional action required.
            }
            else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action))
            {
                // Currently no additional action required.
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is swapped, so it compares the service's playlist
                // with the old one: true when the service has none or holds the same playlist.
                boolean replaceExisting = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio131086_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Loaded playlists start with repeat OFF and the stored shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's cursor is carried over first, then the list
                    // redraws, then the playlist is saved back to the file.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (replaceExisting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A service already paused on this playlist gets the blinking time display
                    // again.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        // Restart blinker if paused
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the saved one can't be loaded for any reason, force the playlist to be expanded
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // As in the load case, replaceExisting is decided against the old playlist, before
                // the swap.
                boolean replaceExisting = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio131086_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (replaceExisting)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.Radio131086.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status arrives as an enum name; only ERROR_EXPANDING changes the screen,
                    // by ending the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives nothing; onStart registers no filter for it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls and list; every broadcast is
     * ignored while the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts about audio that isn't from this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Preparing shows the new title, shows Pause, stops the blinker with the time
                    // left visible, and resets progress to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlayingUi also restarts the position poller now that the
                        // service reports playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up here so a stopped player resets it to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player clears the title, unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;
                    }
                    case Paused:
                    {
                        // Paused shows Play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                    {
                        // Other states don't require UI updates
                        break;
                    }
                }

                // Rows are redrawn after every state change so their play state and highlight
                // follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0, shown as the start of the track.
                    int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder; while the service is
                // stopped, real text is blanked unless the title already shows the placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitleText(nowPlaying);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; an error without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
}
