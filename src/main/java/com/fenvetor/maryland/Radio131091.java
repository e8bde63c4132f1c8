/*
 * Shows one radio station's playlist in a RecyclerView and drives playback by sending intents to a
 * bound AudioService, keeping the title, elapsed time and play/pause buttons in step through local
 * broadcasts. The playlist is built in onCreate from resource arrays or, when those need
 * expanding, loaded or expanded by Radio131091_PlaylistManager, whose broadcasts feed each new
 * list through syncServicePlaylist and setupList. onStart binds the service and registers three
 * receivers; onStop undoes both and saves an expandable playlist. Row context menus set sounds
 * after a write-settings then storage permission chain, share, manage cached downloads, and open a
 * track info dialog filled by background tasks.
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
 * The activity is its own click listener for the play, pause and stop buttons wired in onCreate,
 * and setupList passes it to PlaylistAdapter as both the row click listener and the row context
 * menu listener.
 */
public class Radio131091 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; it is only consulted by isParentReachable, which asks it whether
     * the material parent can be reached from this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the swatch seed from onToolbarSwatchReady when that seed is not -1, and is painted as
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again; the receivers compare it
     * with the no_track string to decide whether to blank the title after a stop.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so every use is guarded by a null check or by isPlaylistPlaying.
     */
    private AudioService audioService;  // reference to the AudioService object

    /**
     * Non-null exactly while registered: onStart registers a receiver only when its field is null,
     * and onStop unregisters it and sets the field back to null. setRingtoneReceiver and
     * playlistManagerReceiver follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;

    /**
     * Set when cacheConnection connects. When it is null, download and delete fall back to sending
     * intents to AudioCacheService, while cancel download and progress reset do nothing and
     * isCached answers false.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync pass does not run on after the activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the track info description, reapplied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so onCreate can tell that a fetch was interrupted by recreation and ask for a
     * playlist load with max age 0.
     */
    AudioItem trackInfoItem;
    String trackInfoDescription;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml treats as already tried, so a live item with this uri shows empty info
     * instead of starting another status fetch; it survives recreation under the key LastBad7Html.
     * Being volatile, a write made on another thread is seen by the next read on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the
     * playlist comes from Radio131091_PlaylistManager, is saved in onStop and is reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; set in onCreate and
     * consumed by setupList or onServiceConnected, whichever finds both present first.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the menu
     * drops the refresh item, in which case showRefreshProgress only records a pending start.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it later; saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the close and cancel listeners
     * clear it, and onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaybackController cacheMonitor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not set yet; onCreate fills it from StationNames.getStationId, and both share
     * fallbacks hand it to StationNames.getStationName.
     */
    int accentColor = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Default tint until applyToolbarColors replaces it with the toolbar theme's text color or a
     * swatch color.
     */
    private int contentColor = 0xdfffffff;
    /**
     * Recomputed by applyToolbarColors as the toolbar theme's accent over contentColor.
     */
    private int controlColor = 0xdfffffff;
    /**
     * serviceBound is set once the connection is delivered; serviceBinding marks a bindService
     * call still in flight so onStart and playTrack do not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the entries onCreateItemContextMenu adds and the handling in
     * onContextItemSelected; shareEnabled does the same for the share entry and showShareAction
     * for the toolbar share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick, so the time view
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted by
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on first creation; -1
     * means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Delivers the AudioService; on connection it adopts or hands over the playlist and runs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the checks below allow for
            // a null result.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried; it does
            // nothing unless the service already holds this playlist.
            updatePlaybackUi();
            // A reconnect to a paused track of this playlist starts the blinking time display, the
            // same as a live Paused broadcast would.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinker();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks adopts the activity's playlist without starting
                // playback, so later play, next and previous intents refer to this list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Auto-play runs here when the service connects after the playlist exists;
                // setupList covers the opposite order. As in setupList, the service state is
                // checked first.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A launch-intent track wins over the plain pending flag, and both requests are
                // cleared whether or not playback started, so a later reconnect cannot replay
                // them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference, and onStart binds
            // again only when neither serviceBound nor serviceBinding is set.
            serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService; cacheBound and audioCacheService track it, and a disconnect
     * also drops cacheMonitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The service is switched to audio_cache.dat before mergeCachedFile receives this
            // activity's Radio131091_cache.dat.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131091_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Builds share text from an item's fields and wraps it in the listening_to string. With title
     * Song, artist Band, no album, year 1999 and a shareable uri u, the inner text is Song (Band,
     * 1999) u. A blank title falls back to the bare uri, and a null item gives an empty inner
     * text, so the result is always the formatted string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of artist, album and year is present,
            // and commas go only between parts that exist; album Live with no artist or year gives
            // Song (Live).
            if (hasArtist || hasAlbum || hasYear) {
                description = description + " (";
                if (hasArtist) {
                    description = description + artist;
                    if (hasAlbum) {
                        description = description + ", " + album;
                    }
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasAlbum) {
                    description = description + album;
                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else if (hasYear) {
                    description = description + year;
                }
                description = description + ")";
            }
            // Shareable items append their uri after a space; the description is non-empty here
            // because the title was.
            if (item.isShareable()) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }
    /**
     * Pending sound request carried across dialogs and permission callbacks: the code 1, 2 or 3
     * picks ringtone, notification or alarm sound, and permissionRequestType holds the playlist
     * position passed in from onContextItemSelected. Both return to -1 once the request completes
     * or is refused.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Second step of setting a sound: with storage write permission granted it maps the code to a
     * RingtoneManager type and calls setAudioAs at once; otherwise it shows a rationale dialog or
     * asks directly, and onRequestPermissionsResult finishes the job under the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request only follows an allow in the app's own
            // dialog; deny or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read here because the listener runs later;
                                        // it still holds the requestCode stored at the top of the
                                        // method.
                                        ActivityCompat.requestPermissions(Radio131091.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here but still clear the pending request below.
            switch (requestCode) {
                case 1:
                    setAudioAs(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }
    /**
     * Asks Radio131091_PlaylistManager to load Radio131091_playlist.json, passing maxAgeMillis
     * through unchanged; the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver. Callers pass 24*60*60*1000 = 86,400,000 ms, or 0 from
     * onCreate when track info is on screen or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.fenvetor.maryland.Radio131091.PlaylistManager.action.LOAD",
                null, this, Radio131091_PlaylistManager.class);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                "Radio131091_playlist.json");
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }
    /**
     * Fields shown in the track info dialog and saved across recreation; showTrackInfo blanks
     * artist, album and year, which hides their rows, and fills trackInfoShoutcast with stream
     * status lines.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Called with fetched info for an item. The pending fetch is cleared at once, and the dialog
     * switch is posted to handler: progress dialog 3 is removed and info dialog 2 is shown, which
     * makes onPrepareDialog fill it from the trackInfo fields set here.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String LINE_SEPARATOR = System.getProperty("line.separator");
                    // A null info or the TrackInfo2.empty() instance, compared by identity, means
                    // nothing was found, so only the item title is shown and the status section
                    // stays hidden.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title from the stream goes under the item title after two line
                        // separators, so an item Station playing Tune shows Station, a blank line,
                        // then Tune.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle() : item.title;
                        // Five status lines: online or offline by whether status is non-zero,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a formatted string resource.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + LINE_SEPARATOR +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + LINE_SEPARATOR +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + LINE_SEPARATOR +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + LINE_SEPARATOR +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, not from info, and the scroll
                    // offset is reset so it opens at the top.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Updates seek bar and elapsed time from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the loop ends on its own after a pause or stop. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // The repost goes through whichever view exists, the seek bar when present and the
                // time view otherwise.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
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
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * One listener serves both buttons, so callers tell allow from deny through the which
     * argument; cancelling is reported to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Radio131091.this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, listener)
                .setNegativeButton(R.string.DENY, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Returns radio_event, built from the activity type lower-cased.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Toggles the elapsed time view on each tick
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ?
                                TextView.VISIBLE : TextView.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * True only for a non-null uri that differs from lastBadHtml; with lastBadHtml null every
     * non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewHtml(String bad7Html) {
        return bad7Html != null && !bad7Html.equals(lastBadHtml);
    }
    /**
     * Package-visible hooks that each clear one piece of the track info state; showTrackInfo
     * performs the same clears inline.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }
    /**
     * First step of setting a sound where write-settings access is missing: it stores the pending
     * request and, on allow, opens the system screen for this package with request code 50;
     * onActivityResult rechecks access and resumes through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });

    }
    // Hands a freshly loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still plays the activity's previous list, the new one is handed
                // over without index work; when it plays an unrelated list the method returns and
                // the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the current item is looked up in the new list, by identity
                    // first and by uri second. Example: index -1 while item X plays, and X sits at
                    // 6 in the new list, so 6 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports the same state the service
                // had before the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Applies a shuffle mode to the activity's list and the service's list, then stores its name
     * under PLAYLIST_MODE with a synchronous commit so getPlaylistMode and the next playlist load
     * read it back. A null or empty toastText, as passed from the options menu, shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's list gets
     * the field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Maps a uri through the cache service's getItemPath and checks that the file exists; without
     * the service or with a null or empty uri it answers false.
     */
    private boolean isCached(String uri) {
        if (audioCacheService == null || uri == null || uri.length() <= 0) {
            return false;
        }
        String fname = audioCacheService.getItemPath(uri);
        return (new File(fname)).exists();
    }
    /**
     * Reusing one toast lets a new message replace the visible text rather than queue another
     * toast, so quick taps on shuffle or repeat show the latest mode.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    /**
     * Colors the controls bar. A secondaryColor of -1 means no swatch color: contentColor then
     * comes from the toolbar theme's text color, keeping its previous value when no theme is set.
     * controlColor takes the theme accent over that. Play, pause and stop icons are tinted with
     * SRC_IN and the title and time text recolored.
     */
    private void applyToolbarColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            contentColor = secondaryColor;
        }
        controlColor = contentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), contentColor);
        }
        ImageView play_button_view = (ImageView) findViewById(R.id.play);
        if (play_button_view != null) {
            play_button_view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button_view = (ImageView) findViewById(R.id.pause);
        if (pause_button_view != null) {
            pause_button_view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title_view = (TextView) findViewById(R.id.track_title);
        if (track_title_view != null) {
            track_title_view.setTextColor(contentColor);
        }

        TextView time_view = (TextView) findViewById(R.id.time_current);
        if (time_view != null) {
            time_view.setTextColor(contentColor);
        }

        ImageView stop_button_view = (ImageView) findViewById(R.id.stop);
        if (stop_button_view != null) {
            stop_button_view.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Final step of setting a sound once permissions are in place: external storage must be
     * mounted, the position must name an item, live streams are refused, and a ringtone also needs
     * telephony. Success hands item, playlist folder and type to SetRingtoneService, whose result
     * is broadcast to SetRingtoneReceiver; each failure shows a long toast.
     */
    private void setAudioAs(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than the three
                        // RingtoneManager ones, and the callers only pass those three.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the time view up lazily and caches it; nothing happens if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    /**
     * Starts a row: the playlist index is set first, the service is given this playlist, and a
     * play intent carries the index. trackTitleView is dropped so that updatePlaybackUi, which
     * only sets the title while that field is null, rereads the now playing text. Without a bound
     * service the same intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // If the adapter has no item at this position or the service is not connected, nothing is
        // sent, although the playlist index has already moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            startService(audioIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * statusText is recorded before the view lookup, so it is saved even when the layout has no
     * title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    /**
     * Asks Radio131091_PlaylistManager to rebuild the playlist from the track resource arrays. The
     * manager's static current playlist is first set to a descriptor carrying path, load mode,
     * stored shuffle mode, repeat off and the class name as id; unlike onCreate no tracks are
     * added. The result arrives as PLAYLIST_EXPANDED, which hides the refresh spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.fenvetor.maryland.Radio131091.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131091_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131091/radio_playlist_515079_504518_131091";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131091_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131091_track_files);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131091_track_titles);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131091_track_descriptions);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131091_track_types);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                "Radio131091_playlist.json");
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshProgress();
    }
    /**
     * Binds the current playlist to the list: the adapter is created once with this activity as
     * both listeners and afterwards only given the new playlist. The scroll position
     * savePlaylistState stored under listIndex, 0 by default, is restored from this activity's own
     * preferences.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131091);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play here starts only if the service is stopped, or is paused on a different
            // playlist. A track paused in this same playlist is not restarted. The pending request
            // is used up either way. Without a service it stays pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Preferences file named com.fenvetor.maryland.AudioActivity, holding PLAYLIST_MODE and
     * REPEAT_MODE; the scroll and track state use getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL. A
     * stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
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
    /**
     * Records the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in this activity's preferences; nothing is written
     * before the layout manager exists.
     */
    private void savePlaylistState() {
        int listPosition = 0;
        if (layoutManager != null) {
            listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service holds this playlist, whatever its playback state; the receivers and
     * buttons use it to tell whether service events concern this activity.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Stops the blinker that startBlinker started and leaves the time view visible.
     */
    private void showTimeView() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Makes the time view blink while paused; showTimeView stops it.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Puts seek bar and time back to zero, looking the seek bar up again after onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE makes
     * ringtone setting unavailable.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return  tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Shows the spinner in the refresh action when the menu item exists; otherwise
     * progressStartPending stays true and onCreateOptionsMenu shows it once the item is found.
     */
    private void showRefreshProgress() {
        boolean alreadyShowing = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            alreadyShowing = true;
        }
        progressStartPending = !alreadyShowing;
    }
    /**
     * Clears the action view and any pending start, so a later menu creation shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }
    /**
     * Refreshes only when the service holds this playlist. With a track loaded it sets the title
     * if the title view is not cached yet, shows the elapsed time or 0:00 for position -1, and
     * starts the 1000 ms progress loop when playing; the buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && this.isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // Without a loaded track only the time is reset; the title is left as it was.
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }
    /**
     * The playlist travels through the manager's static current playlist, set before the SAVE
     * intent is started because the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.fenvetor.maryland.Radio131091.PlaylistManager.action.SAVE",
                null, this, Radio131091_PlaylistManager.class);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                "Radio131091_playlist.json");
        Radio131091_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }
    /**
     * Pause is shown only when playing and the service holds this playlist, play otherwise.
     * Example: another station playing gives isPlaying true but forThisPlaylist false, so play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forThisPlaylist = isPlaying && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(forThisPlaylist ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(forThisPlaylist ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds a row menu whose group id names the action and whose item id carries the row
     * position, which onContextItemSelected decodes. Track info needs a non-null item, ringtone
     * also needs telephony, and the other entries follow their enable flags. An invalid position
     * or no playlist leaves the menu empty.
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
            if (ringtoneEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131091_activity_title);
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
    /**
     * Reachability of the parent screen is left to the shared helper, asked with the string
     * material.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. With access now granted and a request still pending,
     * setRingtoneWithPermission continues with the storage permission; otherwise the pending
     * request is dropped. The superclass still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Dispatches the control bar buttons. Play, pause and stop need a connected service and are
     * sent as intents; play first hands this playlist to the service and starts its current index,
     * or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent audioIntent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move this playlist's cursor and redraw the rows, and with no playlist a
                // toast says so.
                boolean isPlaylistPlaying = this.isPlaylistPlaying();
                if (isPlaylistPlaying) {
                    audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isPlaylistPlaying = this.isPlaylistPlaying();
                if (isPlaylistPlaying) {
                    audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode, so any mode other than SEQUENTIAL turns
                // into SEQUENTIAL and SEQUENTIAL turns into SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist or no mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    /**
     * Decodes the row menu: the item id is the row position and the group id the action.
     * NO_POSITION and unknown groups go to the superclass; every handled group returns true, even
     * when an enable flag or a missing service made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound entries first need write-settings access, then storage permission; the code 1,
            // 2 or 3 and the position travel together through both steps.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // Shares the row's describeTrack text as plain text, with the station name as
                    // fallback for an empty text.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String status = describeTrack(track);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Cancelling needs the connected cache service; without it nothing happens.
            case 13: // cancel download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item_to_cancel = this.playlist.getItem(position);
                    if (item_to_cancel != null) {
                        audioCacheService.cancelDownload(item_to_cancel.uri);
                    }
                }
                break;
            // Downloads only downloadable, non-live items, directly through the service when
            // connected, otherwise through a DOWNLOAD intent with auto-play off.
            case 12: // download
                if (this.playlist != null) {
                    AudioItem item_to_download = this.playlist.getItem(position);
                    if (item_to_download != null && item_to_download.isDownloadable()
                            && !item_to_download.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item_to_download.uri);
                        } else {
                            Intent download_intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            download_intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item_to_download.uri);
                            download_intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            startService(download_intent);
                        }
                    }
                }
                break;
            // Downloads an item and plays it afterwards. The play intent for AudioService names
            // the row, player type, playlist id, manager action prefix and title, and embeds a
            // pending intent that reloads the playlist file. Each pending intent gets a fresh
            // request code from NotificationIds.next() so it does not match an earlier one for the
            // same component.
            case 11: // download and play
                if (this.playlist != null) {
                    AudioItem item_to_download_and_play = this.playlist.getItem(position);
                    if (item_to_download_and_play != null && item_to_download_and_play.isDownloadable()
                            && !item_to_download_and_play.type.isLiveStream()) {
                        int request_code = NotificationIds.next();
                        Playlist _playlist = this.playlist;
                        String item_title = item_to_download_and_play.title;
                        Intent play_intent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null,
                                this, AudioService.class);
                        play_intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                        play_intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (_playlist != null) {
                            play_intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", _playlist.id);
                        }
                        play_intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131091_PlaylistManager.getActionPrefix());
                        // The title extra is added only when the item has a non-empty title.
                        if (item_title != null && !item_title.isEmpty()) {
                            play_intent.putExtra("com.fenvetor.maryland.extra.TITLE", item_title);
                        }
                        Intent load_playlist_intent = Radio131091_PlaylistManager.createLoadIntent(this,
                                "Radio131091_playlist.json");
                        PendingIntent load_playlist_pending_intent = PendingIntent.getService(
                                this, NotificationIds.next(), load_playlist_intent, 0);
                        play_intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                load_playlist_pending_intent);
                        PendingIntent play_pending_intent = PendingIntent.getService(
                                this, request_code, play_intent, 0);
                        // With the cache service connected, downloadItem receives the play pending
                        // intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                        if (play_pending_intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(
                                        item_to_download_and_play.uri, false, true, play_pending_intent);
                            } else {
                                Intent autoplay_intent = new Intent(
                                        "com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                autoplay_intent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                        item_to_download_and_play.uri);
                                autoplay_intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                autoplay_intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
                                        play_pending_intent);
                                startService(autoplay_intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // When the service holds this list and the row is playable, playback is stopped before
            // the stored progress is set to 0; otherwise only the progress is reset, and only with
            // a connected cache service. Rows are redrawn when anything changed.
            case 18: // reset progress
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isSame = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && this.playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (this.playlist != null) {
                    AudioItem item_to_delete = this.playlist.getItem(position);
                    if (item_to_delete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item_to_delete.uri);
                        } else {
                            Intent delete_intent = new Intent(
                                    "com.fenvetor.maryland.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            delete_intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item_to_delete.uri);
                            startService(delete_intent);
                        }
                    }
                }
                break;
            // Remembers the row and opens progress dialog 3; onPrepareDialog for that dialog
            // starts the matching fetch task.
            case 6: // track info
                if (this.playlist != null) {
                    AudioItem itemToGet = this.playlist.getItem(position);
                    if (itemToGet != null) {
                        itemToGet.type.isLiveStream();
                        trackInfoItem = itemToGet;
                        showDialog(3);
                    }
                }
                break;
            // Pause acts only when the service holds this list and the row is playable, and it
            // pauses the service as a whole rather than the chosen row.
            case 16: // pause
                if (audioService != null && this.playlist != null) {
                    boolean isSame = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && this.playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            // Play and resume both go through playTrack, which starts the row through the service.
            case 14: // play
            case 15: // resume
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop follows the same checks as pause and stops the service as a whole.
            case 17: // stop
                if (audioService != null && this.playlist != null) {
                    boolean isSame = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && this.playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Sets up the screen and chooses where the playlist comes from. Saved state restores dialog
     * text, title and refresh flags. A playlist manager already loading or expanding is left to
     * finish and its broadcast delivers the list; otherwise an expandable playlist is loaded from
     * the saved file, and a plain one is built from the resource arrays and listed at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // trackInfoGettingProgress records that a saved fetch was pending; trackFinished records a
        // launch from a notification.
        boolean trackInfoGettingProgress;
        boolean trackFinished;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131091_activity_title);
        // The controls layout is inflated before the buttons are looked up, because they live in
        // it. With View.NO_ID, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields, which updatePlayPauseButtons reuses.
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
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentColor keeps any value already set and is only filled while it is still -1.
        if (accentColor == -1) {
            accentColor = StationNames.getStationId(this);
        }
        trackInfoGettingProgress = false;
        // Saved state restores the fields below; autoPlayTrack is not among them, so recreation
        // never triggers a new auto-play.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoGettingProgress = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        trackFinished = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // The launch extra is read only on first creation, so a rotation does not restart the
            // track.
            if (savedInstanceState == null) {
                autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            trackFinished = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start not opened from a notification;
        // savedInstanceState null and fromNotification true gives false.
        autoPlayPending = savedInstanceState == null && !trackFinished;
        // When the manager is already busy no new request is sent; the refresh flags are computed
        // only on a fresh start, since saved state restored them otherwise, and the spinner shows
        // only while expanding.
        if (Radio131091_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131091_track_types,
                        R.array.Radio131091_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131091_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131091_track_types,
                    R.array.Radio131091_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when the info dialog is showing or a fetch was pending, otherwise
                // 24*60*60*1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || trackInfoGettingProgress ? 0 : 24*60*60*1000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle mode and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131091/radio_playlist_515079_504518_131091";
                builder = builder.addTracks(this, R.array.Radio131091_track_files,
                        R.array.Radio131091_track_titles, R.array.Radio131091_track_descriptions,
                        R.array.Radio131091_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }
    /**
     * Managed dialogs: id 2 is the track info view, id 3 the indeterminate progress shown while
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener close_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle("").setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, close_listener)
                        .setOnCancelListener(cancel_listener)
                        .create();
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one; when no task is set the dialog simply
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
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
     * The share item is pinned to the toolbar with its icon or removed; the refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is shown now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Reloads the content ad into the same container onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * The pending fetch is cancelled and the service reference dropped before the superclass
     * finishes destruction.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Shuffle items apply their mode but report unhandled so the
     * superclass still sees them; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll and track state before asking the manager to expand again.
            case R.id.refresh:
                this.savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's now playing text, skipped when it equals
                // no_track, with the current item's uri appended if shareable; without a loaded
                // track it describes the playlist's current item, and the station name is the last
                // fallback.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackName);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, StationNames.getStationName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Scroll and track state are written each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * Dialog 2 is filled from the trackInfo fields; each section shows heading, divider and text
     * only when its value is non-empty and hides all three otherwise. Dialog 3 starts the fetch
     * that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView v1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v1 != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        v1.setText(title);
                    }
                    View h2 = trackInfoView.findViewById(R.id.artist_heading);
                    View l2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView v2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (h2 != null) {
                            h2.setVisibility(View.VISIBLE);
                        }
                        if (l2 != null) {
                            l2.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setText(trackInfoArtist);
                            v2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h2 != null) {
                            h2.setVisibility(View.GONE);
                        }
                        if (l2 != null) {
                            l2.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                    }
                    View h3 = trackInfoView.findViewById(R.id.album_heading);
                    View l3 = trackInfoView.findViewById(R.id.album_line);
                    TextView v3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (h3 != null) {
                            h3.setVisibility(View.VISIBLE);
                        }
                        if (l3 != null) {
                            l3.setVisibility(View.VISIBLE);
                        }
                        if (v3 != null) {
                            v3.setText(trackInfoAlbum);
                            v3.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h3 != null) {
                            h3.setVisibility(View.GONE);
                        }
                        if (l3 != null) {
                            l3.setVisibility(View.GONE);
                        }
                        if (v3 != null) {
                            v3.setVisibility(View.GONE);
                        }
                    }
                    View h4 = trackInfoView.findViewById(R.id.year_heading);
                    View l4 = trackInfoView.findViewById(R.id.year_line);
                    TextView v4 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (h4 != null) {
                            h4.setVisibility(View.VISIBLE);
                        }
                        if (l4 != null) {
                            l4.setVisibility(View.VISIBLE);
                        }
                        if (v4 != null) {
                            v4.setText(trackInfoYear);
                            v4.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h4 != null) {
                            h4.setVisibility(View.GONE);
                        }
                        if (l4 != null) {
                            l4.setVisibility(View.GONE);
                        }
                        if (v4 != null) {
                            v4.setVisibility(View.GONE);
                        }
                    }
                    View h5 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View l5 = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView v5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (h5 != null) {
                            h5.setVisibility(View.VISIBLE);
                        }
                        if (l5 != null) {
                            l5.setVisibility(View.VISIBLE);
                        }
                        if (v5 != null) {
                            v5.setText(trackInfoShoutcast);
                            v5.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h5 != null) {
                            h5.setVisibility(View.GONE);
                        }
                        if (l5 != null) {
                            l5.setVisibility(View.GONE);
                        }
                        if (v5 != null) {
                            v5.setVisibility(View.GONE);
                        }
                    }
                    final View h9 = trackInfoView.findViewById(R.id.description_heading);
                    final View l9 = trackInfoView.findViewById(R.id.description_line);
                    final TextView v9 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (h9 != null) {
                            h9.setVisibility(View.VISIBLE);
                        }
                        if (l9 != null) {
                            l9.setVisibility(View.VISIBLE);
                        }
                        if (v9 != null) {
                            v9.setText(trackInfoDescription);
                            v9.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the saved offset can be reached.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (h9 != null) {
                            h9.setVisibility(View.GONE);
                        }
                        if (l9 != null) {
                            l9.setVisibility(View.GONE);
                        }
                        if (v9 != null) {
                            v9.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                // Each prepare of dialog 3 starts one task for trackInfoItem: StreamMetadataTask
                // for live items, AssetInfoTask on an opened asset descriptor for asset items,
                // UrlInfoTask otherwise. Without an item an error runnable is posted instead.
                if (trackInfoItem != null) {
                    final AudioItem _item = this.trackInfoItem;
                    // Live items skip the network fetch when their uri is lastBadHtml and show the
                    // empty info directly. A server that answers with no status page records the
                    // uri in lastBadHtml.
                    if (_item.type.isLiveStream()) {
                        if (isNewHtml(_item.uri)) {
                            this.trackInfoItem = _item;
                            StreamMetadataTask.Callback callback = new Radio131091StreamCallback(this, _item);
                            StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{_item.uri});
                        } else {
                            showTrackInfo(_item, TrackInfo2.empty());
                        }
                    } else {
                        this.trackInfoItem = _item;
                        TrackInfoCallback callback = new Radio131091TrackInfoCallback(this, _item);
                        if (_item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String filename = _item.uri;
                                // Asset items are opened relative to the playlist folder when one
                                // is set. An IOException clears the pending fetch and shows the
                                // item's own title and description.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio131091NoInfoRunnable(this, _item));
                                }
                            }
                        } else {
                            UrlInfoTask metadataTask = new UrlInfoTask(callback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{_item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio131091ErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }
    /**
     * Finishes a storage permission request from setRingtoneWithPermission: codes 1 to 3 match the
     * ringtone, notification and alarm types, and permissionRequestType supplies the row. An empty
     * grantResults or a denial does nothing. The pending request is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
    /**
     * Returning to an expandable playlist refreshes ads and acts on the manager's stored status:
     * EXPANDED expands again, SAVED reloads the file with the 86,400,000 ms max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio131091_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(24*60*60*1000);
                }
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
    /**
     * Marks that the instance is being carried across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The scroll offset is read from the live view only while the dialog is showing; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0. GettingTrackInfo is written only
     * while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Binds the service with a START intent unless already bound or binding, registers receivers
     * for service, ringtone and playlist broadcasts, and refreshes the controls. The binding
     * result arrives later in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, and drops cached views so they are looked up
     * again; hiding the refresh spinner also clears a pending start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Radio131091_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }
    /**
     * A swatchSeed of -1 leaves the controls background alone; swatchColor always goes to
     * applyToolbarColors, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchSeed, int swatchColor) {
        if (swatchSeed != -1) {
            toolbarColor = swatchSeed;

            LinearLayout music_controls_view = (LinearLayout) findViewById(R.id.music_controls);
            if (music_controls_view != null) {
                music_controls_view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies the audio_main layout when the superclass asks for content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Reacts to Radio131091_PlaylistManager broadcasts. LOADED and EXPANDED take the manager's
     * current playlist, force repeat OFF, apply the stored shuffle mode, sync it to the service
     * and rebind the list; NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str;
            if ("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the previous one; it is also true when the service has no playlist.
                boolean playlistMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio131091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // Only the loaded branch saves here; expandPlaylist already asked for saving
                    // after expanding.
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a paused track of this list starts the blinking
                    // time display.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio131091_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.fenvetor.maryland.Radio131091.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; the STATUS extra must
                // name a PlaylistStatus constant or valueOf throws.
                str = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (str != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(str);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Applies AudioService broadcasts to the controls, ignoring them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must name a PlaybackState constant; a null or unknown value makes valueOf
                // throw.
                String stateEx = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateEx);
                // Preparing shows the pause button and zeroes the time ahead of playback; Stopped
                // resets progress and blanks a real title; Playing refreshes from the service;
                // Paused starts the blink. All but Paused stop the blink and leave the time
                // visible, and the rows are redrawn after every state change.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeView();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while stopped, a new text turns a real title into
                // an empty one, so the title stays blank after a stop.
                String str = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            str = "";
                        }
                    }
                }
                setTrackTitle(str);
            } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when present.
                String msgText = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (msgText != null) {
                    setTrackTitle(msgText);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * what the service is playing, then redraws the list on the main thread if any flag or state
     * changed. It reads activity state from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131091 activity;
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged result leaves the list as
            // is.
            Boolean changedFlags = (Boolean) result;
            if (!isCancelled() && changedFlags && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedFlags = false;
            // Nothing is checked without a playlist and a connected cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // The loop condition checks isCancelled before each item, so cancel(true) from
                    // onStop ends the pass between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // An item flagged cached loses the flag when caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                if (!(keepFiles && activity.isCached(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changedFlags = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                changedFlags = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only with auto-download on; an item
                            // marked PLAYING or STREAMING that is not the service's current item
                            // of this list is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatch || !isSameItem)) {
                                activity.audioCacheService.setItemStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                changedFlags = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other service state it is skipped.
                        if (playlistMatch && isSameItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changedFlags = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run: a kept cached file needs
                    // nothing, a lost one clears the flag, and a finished download is flagged or
                    // reset to NONE.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (keepFiles && activity.isCached(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && activity.isCached(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changedFlags = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the untyped AsyncTask returns Object; onPostExecute
            // unboxes it.
            return new Boolean(changedFlags);
        }
    }
}
