/*
 * Shows a radio playlist screen and keeps it in step with a bound audio service, mirroring
 * playback state in play and pause buttons, a title line, a time display and a seek bar. The
 * playlist is either built directly from string-array resources in onCreate or loaded and expanded
 * by the playlist manager service, whose results arrive as local broadcasts that replace the
 * playlist field and pass it to the audio service through syncPlaylistWithService. onStart binds
 * the audio service and registers three local receivers, and onStop unbinds and unregisters them,
 * so broadcast-driven UI updates happen only between those two calls. Playback commands go out as
 * intents built from the bound service's action strings. Track info, sharing and ringtone requests
 * run through a context menu, dialogs and a permission chain that carries a request code and track
 * index in two fields until the last step resets both to -1.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the playlist adapter, which receives this activity three times in its constructor.
 */
public class Radio131071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; it is consulted only by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper featureChecker = new AndromoActivity.ActivityHelper();
    /**
     * Set only from onToolbarSwatchReady when the swatch background is not -1, and then painted
     * onto the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent so it can be
     * saved under "StatusText" and restored in onCreate; the receivers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; nearly every playback action checks
     * it for null first, because commands are built from its action strings and class.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection reports a connection and cleared on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * May be null; the download, cache-progress and delete paths in onContextItemSelected fall
     * back to startService intents or skip the step when it is.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState captures it from the dialog's
     * scroll view, and onPrepareDialog reapplies it through a posted scrollTo when a description
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * This and the next five fields hold the text shown by the track info dialog; showTrackInfo
     * fills them, onPrepareDialog reads them, and they survive recreation through the saved-state
     * bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which onCreate treats
     * as getting track info and which onSaveInstanceState parcels so the fetch can restart after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled in onDestroy and when the progress dialog is cancelled, and
     * cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isChangedUrl to decide whether a live stream's metadata is fetched; restored from
     * the "LastBad7Html" key. Being volatile, a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources have to be expanded by the playlist manager; it gates saving
     * the playlist in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; the first time both service and
     * playlist are ready, track 0 plays if the service is stopped or paused on another playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set true just before the activity is torn down for a configuration change, and reset to
     * false in onPause.
     */
    private boolean configRetained;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, null until onCreateOptionsMenu runs or when refresh is unavailable;
     * the spinner can only be shown on it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu starts it once the item is there; saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be on screen; its close and cancel listeners
     * reset it, and onSaveInstanceState stores it so the dialog content can be rebuilt.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache connection drops.
     */
    private PlaybackController cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station has not been resolved; onCreate fills it from StationNames, and share
     * text uses it for the station name.
     */
    int stationId = -1;
    /**
     * This field and the next carry a pending ringtone request across dialogs, the settings screen
     * and the permission prompt; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Replaced in applyToolbarColors; the starting value stays only when no text color is given
     * and the theme has no toolbar theme.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Together with serviceBinding, keeps onStart from calling bindService again while a binding
     * is active or still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work from fetch callbacks runs on the thread that
     * created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display's rotation; -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start; -1 means none.
     * When set it takes priority over autoPlayPending, and both are cleared once either one has
     * been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service connection; on connect it adopts the service instance, reconciles playlists
     * and then runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the reference may
            // yield null, which is why later steps check audioService again.
            Radio131071.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio131071.this.serviceBound = true;
            // Does nothing unless this screen's playlist is already the service's, so on a first
            // connect it mainly refreshes a screen that was playing before.
            Radio131071.this.updatePlaybackUi();
            // A paused service shows a blinking time, matching what the receiver does on a Paused
            // broadcast.
            if (Radio131071.this.audioService != null && Radio131071.this.isPlayingPlaylist() && Radio131071.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio131071.this.startTimeBlink();
            }
            // Reconciliation needs both objects; if the playlist is still loading,
            // refreshPlaylistView performs auto-play later.
            if (Radio131071.this.playlist != null && Radio131071.this.audioService != null) {
                Playlist servicePlaylist = Radio131071.this.audioService.getPlaylist();
                // If the service already has a non-empty playlist that is the same as ours, the
                // service's instance is adopted so both sides share one current index and state,
                // and the adapter is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio131071.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio131071.this.playlist = servicePlaylist;
                        Radio131071.this.audioService.playerType = 3;
                        Radio131071.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio131071.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is handed ours with
                    // auto-play turned off.
                    Radio131071.this.audioService.setPlaylist(Radio131071.this.playlist);
                    Radio131071.this.audioService.playerType = 3;
                    Radio131071.this.audioService.setAutoPlay(false);
                }
                // Auto-play may start only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused track is left alone.
                boolean canAutoPlay = Radio131071.this.audioService.isStopped() || (Radio131071.this.audioService.isPaused() && !Radio131071.this.playlist.isSamePlaylist(Radio131071.this.audioService.getPlaylist()));
                // An explicit track index wins; returning here skips the pending-play check, which
                // is already cleared.
                if (Radio131071.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) Radio131071.this.playTrack(Radio131071.this.autoPlayTrack);
                    Radio131071.this.autoPlayTrack = -1;
                    Radio131071.this.autoPlayPending = false;
                    return;
                }
                // A fresh launch without an explicit track starts from track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (Radio131071.this.autoPlayPending) {
                    if (canAutoPlay) Radio131071.this.playTrack(0);
                    Radio131071.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is reset; the service reference itself is kept until onDestroy.
            Radio131071.this.serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it stores the service and prepares the cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio131071.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio131071.this.cacheServiceBound = true;
            // The current cache file is switched to "audio_cache.dat" before this screen's own
            // "Radio131071_cache.dat" is merged into it.
            Radio131071.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio131071.this.audioCacheService.mergeCachedFile("Radio131071_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio131071.this.cacheServiceBound = false;
            // cacheClient is cleared together with the flag when the cache service goes away.
            Radio131071.this.cacheClient = null;
        }
    };

    // Toggles the current-time view on and off while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio131071.this.currentTimeView != null) {
                Radio131071.this.currentTimeView.setVisibility(Radio131071.this.blinkVisible ? 0 : 4);
                Radio131071.this.blinkVisible = !Radio131071.this.blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every second while the service reports playing, so the time display stops
     * advancing once playback pauses or stops.
     */
    private Runnable progressTicker = new ProgressTicker();

    private boolean isChangedUrl(String badUrl) {
        return badUrl != null && !badUrl.equals(this.lastBadHtml);
    }

    /**
     * Stores the request so onActivityResult can resume after the system settings screen returns
     * with code 50; denying, any other button or cancelling resets both fields to -1.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio131071.this.permissionRequestCode = -1;
                        Radio131071.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system write-settings screen for this package; its result comes back
                        // through onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        Radio131071.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio131071.this.permissionRequestCode = -1;
                        Radio131071.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio131071.this.permissionRequestCode = -1;
                Radio131071.this.permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Play and pause are shown in turn. Pause appears only when the flag is true and this screen's
     * playlist is the service's; example: the service playing another playlist shows the play
     * button.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        // Views are looked up once and kept; onStop clears only the title view and seek bar, so
        // these buttons stay cached.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton imageButton = this.playButton;
        if (imageButton != null) {
            if (playing) {
                imageButton.setVisibility(View.GONE);
            } else {
                imageButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        ImageButton imageButton2 = this.pauseButton;
        if (imageButton2 != null) {
            if (playing) {
                imageButton2.setVisibility(View.VISIBLE);
            } else {
                imageButton2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view on first use and writes to it only when the layout has one.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        TextView textView = this.currentTimeView;
        if (textView != null) {
            textView.setText(time);
        }
    }

    /**
     * statusText is updated before the view check so the title survives recreation even without a
     * title view.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        TextView textView = this.trackTitleView;
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * Builds "radio_event" from the lower-cased type word.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resources. The
     * playlist settings go through setCurrentPlaylist; the intent carries only resource ids, the file name
     * and the save flag. The refresh animation started here stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131071/radio_playlist_515079_504518_131071";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the directly built playlist in onCreate gets.
        expander.id = getClass().getName();
        // The settings are placed before startService, so they are in place when the service is
        // asked to expand.
        Radio131071_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131071_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131071_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131071_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131071_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131071_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, restores the
     * scroll position that savePlaybackState stored, then applies the same auto-play rules as
     * onServiceConnected, since whichever of playlist and service arrives last triggers playback.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        // The adapter is given this activity as context and as both listeners, plus the row layout
        // for this screen.
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131071));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file, separate from the file
        // getPrefs opens; "listIndex" defaults to 0, the top row.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager linearLayoutManager = this.layoutManager;
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(listIndex);
            }
        }
        // Without the service the pending flags are kept for onServiceConnected to handle.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so it returns before clearing anything.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist2)) {
                    playTrack(0);
                }
            }
            // Clears the pending flag after either path, so one launch plays at most once.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE; opened in private mode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With the menu item present the spinner layout replaces it and nothing stays pending; without
     * it progressStarted becomes true so onCreateOptionsMenu starts the spinner later. Example:
     * onCreate during an expansion runs before the menu exists, so the spinner is deferred.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.menu_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.progressStarted = pending;
    }

    /**
     * Restores the refresh item's normal icon and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressStarted = false;
    }

    /**
     * Acts only when this screen's playlist is the service's. The title is fetched only when the
     * title view is not cached, which happens after onStop or playTrack clears it; a position of
     * -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // getPosition returns -1 when no position is known; TimeFormatter turns any other
                // value into text.
                int position = this.audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the one-second ticker only while playing; each ticker run reposts itself
                // while playback lasts.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayControls(this.audioService.isPlaying());
        }
    }

    /**
     * Forces the time view visible after stopping, so the blink cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            // Made visible explicitly because the last blink may have hidden it.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar if the layout has one and always resets the time text.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False without the cache service or for a null or empty path; otherwise the service resolves
     * the stored name to a file path and the file's presence decides.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as its item id so onContextItemSelected can recover the
     * index; group ids are 6 track info, 1 ringtone, 2 notification sound, 3 alarm and 4 share.
     * Invalid positions add nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem trackInfo = this.playlist.getItem(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                // Track info is offered only when the playlist returns an item for the position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio; the ringtone, notification and alarm flags start
            // false and share starts true.
            if (this.ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131071_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return featureChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires buttons, restores saved state, reads launch
     * extras, then either loads, builds or waits for the playlist, and finally applies toolbar
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131071_activity_title);
        // The controls come from a view stub swapped to the radio_controls layout; if inflation
        // gives no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps the id given in its own root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // All three buttons route to onClick, which tells them apart by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        ImageButton imageButton = this.playButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        ImageButton imageButton2 = this.pauseButton;
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        ImageButton imageButton3 = this.stopButton;
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        // The recycler view must exist in audio_main, since it is used without a null check.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the recycler that adapter changes never resize the view itself.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Resolved only once; a value already set is kept.
        if (this.stationId == -1) {
            this.stationId = StationNames.getStationId(this);
        }
        boolean gettingTrackInfo;
        // Keys match onSaveInstanceState. gettingTrackInfo becomes true when the info dialog was
        // showing or a fetch item was parcelled, and it later switches the load age to 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A parcelled fetch item alone is enough to count as getting track info.
                gettingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The launch extra is honoured only on a fresh start, so a rotation never replays the
            // requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a launch from a notification, or any recreation, leaves this false, so playback
        // is not restarted.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built in place from the four resource arrays.
        if (!Radio131071_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131071_track_types, R.array.Radio131071_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // The maximum age of the saved file is 86400000 ms, 24 hours; with the info dialog
                // showing or being fetched, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131071/radio_playlist_515079_504518_131071";
                // Uses the same path, load mode, modes and id as expandPlaylist, but adds the
                // tracks directly instead of going through the service.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio131071_track_files,
                        R.array.Radio131071_track_titles,
                        R.array.Radio131071_track_descriptions,
                        R.array.Radio131071_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                this.playlist = loaded.build();
                // May start auto-play at once if the service is already connected.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the playlist stays null until its broadcast arrives;
            // expandability is recomputed only on a fresh start, since a restore brought the saved
            // value.
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131071_track_types,
                        R.array.Radio131071_track_files);
            }
            // Resumes the spinner for an expansion already in progress; if the menu is not built
            // yet it is deferred.
            if (Radio131071_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // With AudioManager.STREAM_MUSIC, the volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WindowManager service name.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no text color is known yet, so the toolbar theme's text color is used.
        applyToolbarColors(-1);
    }

    /**
     * Buttons send intents to the audio service rather than calling it; prev and next fall back to
     * moving the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play first hands the service this playlist, then asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // The intent targets the bound service's class with the action string it
                    // reports, so the command also reaches it through onStartCommand.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null here; when the service is
                // not on this playlist, only the local current index moves and the rows are
                // redrawn.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                // With no playlist at all the user gets a toast instead.
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the cycle is OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF; the first tap with no playlist gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns true when this switch handled the item, otherwise whatever super returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        String title;
        boolean handled;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position and playback state are saved before the playlist is rebuilt from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track, from
                // the local current item otherwise, and from the station name when both give
                // nothing.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title2 = this.audioService.getNowPlayingText();
                    // A null, empty or no_track text counts as nothing playing.
                    if (title2 == null || title2.length() <= 0 || title2.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, new Object[]{title2});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    // Downloadable items append their URI. Example: now playing "Song" with URI
                    // "u" gives the listening_to text for "Song", then a space, then "u".
                    if (item2 != null && item2.isDownloadable()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + item2.uri;
                    }
                } else if (this.playlist == null || this.playlist.getCurrentIndex() == -1) {
                    title = "";
                } else {
                    title = describeTrack(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to text with the station name.
                if (title.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.stationId)});
                } else {
                    shareText = title;
                }
                Intent shareIntent2 = new Intent("android.intent.action.SEND");
                shareIntent2.setType("text/plain");
                shareIntent2.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent2);
                handled = true;
                break;
            // These two set the shuffle mode without a toast and report false, so super also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as an intent when it is connected.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // super is consulted only for items this switch did not handle.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // Nulling the reference makes later callbacks skip service work.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds with Context.BIND_AUTO_CREATE, so the service is created if needed. Each
     * receiver is registered only while its field is null; onStop unregisters it and nulls the
     * field, which prevents double registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            // serviceBinding is set before bindService so another start or playTrack does not bind
            // again while the connection is pending.
            this.serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Until the service connects this does nothing; onServiceConnected refreshes the UI once
        // it does.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds the service, unregisters all three
     * receivers, drops the cached title view and seek bar, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Radio131071_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only for an active connection, and then both binding flags are reset.
        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cleared so the next start looks the views up again and updatePlaybackUi refetches the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Leaves the refresh item in its normal state, since the menu may be rebuilt before the
        // next start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color, and the controls' background is left unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text color is passed through; -1 makes applyToolbarColors use the theme color.
        applyToolbarColors(textColor);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4; an empty result array, as from an
     * interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked because exactly one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later prompt starts fresh.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * For an expandable playlist the ad is refreshed and the manager's stored status picks the
     * next step: EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's stored status.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio131071_PlaylistManager.getStoredStatus(this);
            // Returning here skips the SAVED check.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog to fill;
     * dialog 3 is the indeterminate progress shown while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(this.trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio131071.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131071.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog stops the fetch and clears the pending item.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // removeDialog drops the cached dialog, so the next showDialog(3) creates a fresh
                // one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio131071.this.trackInfoTask != null) {
                            Radio131071.this.trackInfoTask.cancel(true);
                            Radio131071.this.trackInfoTask = null;
                            Radio131071.this.trackInfoItem = null;
                            Radio131071.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 gets its fields filled from the track info fields; dialog 3 starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while showingTrackInfo is true and the view was inflated.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string.
                    tv.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: an empty value hides its heading,
                // divider and text, and a non-empty one shows all three.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; restoring is tied to
                        // showing a description.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio131071.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Every showDialog(3) starts a fetch here. Without an item, a Radio131071ErrorRunnable is posted
            // instead.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // For live streams, metadata is fetched only when isChangedUrl reports a changed
                // URI; otherwise empty info is shown at once.
                if (item.type.isLiveStream()) {
                    // The stream fetch reports back through the stream callback, which holds this
                    // activity and the item.
                    if (isChangedUrl(item.uri)) {
                        this.trackInfoItem = item;
                        Radio131071StreamCallback callback = new Radio131071StreamCallback(this, item);
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // TrackInfo2.empty() makes showTrackInfo show the item title only.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                Radio131071TrackInfoCallback callback2 = new Radio131071TrackInfoCallback(this, item);
                // Assets are opened through AssetManager.openFd, and the file descriptor is passed
                // to the fetch task.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the pending state is cleared and a
                        // no-info runnable is posted.
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio131071NoInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched from their URI.
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback2);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item an error runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Radio131071ErrorRunnable(this));
            }
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingPlaylist also guarantees audioService is non-null for the branches below.
            if (!Radio131071.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or names no state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, shows the pause button, stops any blink and
                    // resets the position to zero.
                    case Preparing:
                        if (Radio131071.this.audioService != null) {
                            Radio131071.this.setTrackTitle(Radio131071.this.audioService.getNowPlayingText());
                        }
                        Radio131071.this.updatePlayControls(true);
                        Radio131071.this.stopTimeBlink();
                        if (Radio131071.this.seekBar != null) {
                            Radio131071.this.seekBar.setProgress(0);
                        }
                        Radio131071.this.setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and controls and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        Radio131071.this.resetSeekBar();
                        Radio131071.this.updatePlayControls(false);
                        Radio131071.this.stopTimeBlink();
                        if (Radio131071.this.statusText != null && !Radio131071.this.statusText.equals(Radio131071.this.getString(R.string.no_track))) {
                            Radio131071.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole UI, which also restarts the ticker.
                    case Playing:
                        Radio131071.this.updatePlaybackUi();
                        Radio131071.this.updatePlayControls(true);
                        Radio131071.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        Radio131071.this.updatePlayControls(false);
                        Radio131071.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row playback state stays
                // current.
                RecyclerView.Adapter adapter = Radio131071.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar is optional; the time text is updated either way.
            if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio131071.this.seekBar != null) {
                    int position2 = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    Radio131071.this.seekBar.setProgress(position2);
                    Radio131071.this.setCurrentTime(TimeFormatter.format(position2));
                    return;
                }
                int position3 = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                Radio131071.this.setCurrentTime(TimeFormatter.format(position3));
                return;
            }
            // An empty text becomes no_track. Example: the service is stopped and the title reads
            // "Song", so a new non-empty text blanks the title instead.
            if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio131071.this.getString(R.string.no_track);
                } else if (Radio131071.this.audioService != null && Radio131071.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio131071.this.statusText != null && !Radio131071.this.statusText.equals(Radio131071.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio131071.this.setTrackTitle(text);
                return;
            }
            // Only ERROR changes the screen, showing its message as the title; TRACK_CHANGED and a
            // missing message leave the title as it is.
            if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action) && "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (status != null) {
                    Radio131071.this.setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the field, a
     * missing one triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's
                // playlist with the old one; true when the service has no playlist or the same
                // one.
                boolean wasPlaying = Radio131071.this.audioService != null && (Radio131071.this.audioService.getPlaylist() == null || Radio131071.this.audioService.getPlaylist().isSamePlaylist(Radio131071.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio131071.this.getPlaylistMode();
                Playlist newPlaylist = Radio131071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio131071.this.playlist = newPlaylist;
                    // Repeat is reset to OFF and shuffle taken from the stored mode on every load.
                    Radio131071.this.playlist.repeatMode = repeatMode;
                    Radio131071.this.playlist.shuffleMode = shuffleMode;
                    Radio131071.this.syncPlaylistWithService(Radio131071.this.playlist);
                    Radio131071.this.refreshPlaylistView();
                    Radio131071.this.savePlaylist();
                    // Only a service that was already on this playlist, or had none, is given it
                    // again.
                    if (wasPlaying) {
                        Radio131071.this.audioService.setPlaylist(Radio131071.this.playlist);
                        Radio131071.this.audioService.playerType = 3;
                    }
                    Radio131071.this.updatePlaybackUi();
                    if (Radio131071.this.audioService != null && Radio131071.this.isPlayingPlaylist() && Radio131071.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio131071.this.startTimeBlink();
                    }
                }
                return;
            }
            // No saved playlist, so it is rebuilt from resources.
            if ("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio131071.this.expandPlaylist();
                return;
            }
            // Same handover as a load, without a save, since the expand intent already asks the
            // service to save after expanding.
            if ("com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying2 = Radio131071.this.audioService != null && (Radio131071.this.audioService.getPlaylist() == null || Radio131071.this.audioService.getPlaylist().isSamePlaylist(Radio131071.this.playlist));
                Playlist.RepeatMode repeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode2 = Radio131071.this.getPlaylistMode();
                Playlist newPlaylist2 = Radio131071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    Radio131071.this.playlist = newPlaylist2;
                    Radio131071.this.playlist.repeatMode = repeatMode2;
                    Radio131071.this.playlist.shuffleMode = shuffleMode2;
                    Radio131071.this.syncPlaylistWithService(Radio131071.this.playlist);
                    Radio131071.this.refreshPlaylistView();
                    if (wasPlaying2) {
                        Radio131071.this.audioService.setPlaylist(Radio131071.this.playlist);
                        Radio131071.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Radio131071.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR is examined; a missing status is ignored and valueOf throws for an
            // unknown name.
            if (!"com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131071.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Only ERROR_EXPANDING stops the spinner; save and load errors change nothing
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio131071.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The item id is the track index; an id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are added with the track position as their id.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item before showDialog(3), because onPrepareDialog reads
        // trackInfoItem to start the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackInfo5 = this.playlist.getItem(trackIndex);
                if (trackInfo5 != null) {
                    trackInfo5.type.isLiveStream();
                    this.trackInfoItem = trackInfo5;
                    // Each showDialog(3) leads to onPrepareDialog, which starts a new fetch for
                    // the stored item.
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 go to the storage check when settings can be written, and otherwise first
        // ask for the write-settings permission; either way the item counts as handled.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            // Sharing needs both a playlist and an item at that index; each failure shows its own
            // toast.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String description = describeTrack(item2);
                            // An empty description falls back to the listening_to text with the
                            // station name.
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.stationId)}) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads the track with a PendingIntent that asks the service to play it; live
            // streams and non-downloadable items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackInfo = this.playlist.getItem(trackIndex);
                    if (trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.next(), so the play and load intents do not match each
                        // other or earlier ones.
                        int notificationId = NotificationIds.next();
                        Playlist savePlaylist = this.playlist;
                        String trackTitle = trackInfo.title;
                        Intent audioIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (savePlaylist != null) {
                            audioIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", savePlaylist.id);
                        }
                        audioIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131071_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
                        }
                        // The load intent for the saved playlist file travels inside the play
                        // intent as a second PendingIntent.
                        Intent loadIntent = Radio131071_PlaylistManager.createLoadIntent(this, "Radio131071_playlist.json");
                        audioIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, audioIntent, 0);
                        // Without a PendingIntent nothing is downloaded and a toast is shown.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise a DOWNLOAD
                        // intent carries the URI, the autoplay flag and the PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(trackInfo.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackInfo.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Same download without autoplay, again skipping live streams and non-downloadable
            // items.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackInfo2 = this.playlist.getItem(trackIndex);
                    if (trackInfo2 != null && trackInfo2.isDownloadable() && !trackInfo2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(trackInfo2.uri);
                            return true;
                        }
                        Intent downloadIntent2 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent2.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackInfo2.uri);
                        downloadIntent2.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(downloadIntent2);
                        return true;
                    }
                }
                break;
            // Cancelling needs the connected cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackInfo3 = this.playlist.getItem(trackIndex);
                    if (trackInfo3 != null) {
                        this.audioCacheService.cancelDownload(trackInfo3.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the service is on this playlist and the track is playable.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets the track's saved progress to 0, first stopping playback when the service is
            // on this playlist and the track is playable.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Without the cache service the progress cannot be reset, so on this path only
                    // playback stops.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    // Rows are redrawn only if something changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackInfo4 = this.playlist.getItem(trackIndex);
                    if (trackInfo4 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackInfo4.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackInfo4.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A known group whose condition failed still returns true.
        return true;
    }

    /**
     * Writes the keys onCreate reads back; the info scroll offset is written only while the dialog
     * is showing, so otherwise a restore reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is parcelled so onCreate can treat the info fetch as in progress.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset comes from the live dialog view, not from the field's older value.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * List position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Writes through commit, so the values are on disk when pause finishes.
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Request code 50 is the return from the write-settings screen; other codes go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 50) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (canWriteSettings()) {
            // Resumes the storage check only for a still-pending request; a refusal clears the
            // pending values.
            if (!(this.permissionRequestCode == -1 || this.permissionTrackIndex == -1)) {
                ensureStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
            }
        } else {
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share stays in the toolbar with its icon or is removed; refresh is kept, with a deferred
     * spinner started, or removed and its field cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareMenuVisible starts true.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // With SHOW_AS_ACTION_ALWAYS, share stays in the toolbar rather than the
                // overflow menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here because the spinner can only be attached to it.
        if (this.refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * True only with a service, a playlist and isSamePlaylist agreeing, which also guarantees
     * audioService is non-null for callers.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Records the request, then either explains and asks, asks directly, or, with the permission
     * granted, sets the sound at once and clears the request.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is checked at runtime through ContextCompat.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the ALLOW button asks with the stored request code so the
            // answer returns to onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio131071.this.permissionRequestCode = -1;
                                Radio131071.this.permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131071.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio131071.this.permissionRequestCode);
                                return;
                            default:
                                Radio131071.this.permissionRequestCode = -1;
                                Radio131071.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio131071.this.permissionRequestCode = -1;
                        Radio131071.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            // The system answer arrives in onRequestPermissionsResult under the same code, which
            // finishes and clears the request.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes 1, 2 and 3 map to types 1, 2 and 4, the same mapping onRequestPermissionsResult
        // uses.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is cleared after the granted path too.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131071.PlaylistManager.action.LOAD", null, this, Radio131071_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131071_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Picks the icon color, derives an accent color, and tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private void applyToolbarColors(int desiredTextColor) {
        // -1 asks for the toolbar theme's text color; without a toolbar theme iconColor keeps its
        // previous value.
        if (desiredTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                desiredTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.iconColor = desiredTextColor;
            }
        } else {
            this.iconColor = desiredTextColor;
        }
        // The accent color defaults to the icon color and is replaced by the theme's accent when a
        // toolbar theme exists.
        this.accentColor = this.iconColor;
        int toolbarTheme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the listening_to text for an item: the title with album, artist and year in
     * parentheses, then the URI for downloadable items.
     */
    private String describeTrack(AudioItem item) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasShoutcast;
        String description = "";
        if (item != null) {
            // Without a title the URI, or an empty string, is used. A null item gives the
            // listening_to text with an empty description.
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
                return getString(R.string.listening_to, new Object[]{description});
            }
            String album = item.album;
            String artist = item.artist;
            // The local named shoutcast holds the item's year.
            String shoutcast = item.year;
            int titleCount = 1;
            if (album == null || album.length() <= 0) {
                hasAlbum = false;
            } else {
                hasAlbum = true;
            }
            if (artist == null || artist.length() <= 0) {
                hasArtist = false;
            } else {
                hasArtist = true;
            }
            if (shoutcast == null || shoutcast.length() <= 0) {
                hasShoutcast = false;
            } else {
                hasShoutcast = true;
            }
            String description2 = item.title;
            // Example: title "T", album "A", no artist, year "1999" gives "T (A, 1999)"; with only
            // an artist it gives "T (artist)".
            if (hasAlbum || hasArtist || hasShoutcast) {
                description2 = description2 + " (";
                if (hasAlbum) {
                    description2 = description2 + album;
                    if (hasArtist) {
                        description2 = description2 + ", " + artist;
                    }
                    if (hasShoutcast) {
                        description2 = description2 + ", " + shoutcast;
                    }
                } else if (hasArtist) {
                    description2 = description2 + artist;
                    if (hasShoutcast) {
                        description2 = description2 + ", " + shoutcast;
                    }
                } else if (hasShoutcast) {
                    description2 = description2 + shoutcast;
                }
                description2 = description2 + ")";
            }
            // A space separates the URI only when text precedes it.
            if (item.isDownloadable()) {
                if (description2.length() <= 0) {
                    titleCount = 0;
                }
                if (titleCount != 0) {
                    description2 = description2 + " ";
                }
                description = description2 + item.uri;
            } else {
                description = description2;
            }
        }
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Hands the item to SetRingtoneService after checking storage, index, stream type and, for
     * type 1, a phone radio; each failed check shows a toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem;
        // Needs external storage in the Environment.MEDIA_MOUNTED state.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused with a message naming the requested sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (hasCellularRadio() || ringtoneType != 1) {
                        // Types other than 1 do not need a phone radio.
                        Intent work = new Intent(this, SetRingtoneService.class);
                        work.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
                        work.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        work.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(work);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending fetch, then posts dialog work to the handler: close the progress dialog,
     * fill the info fields and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // The posted work runs on the handler's thread, so callbacks can call this from a
        // background task.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String description;
                    Radio131071.this.removeDialog(3);
                    // The empty check compares by reference with TrackInfo2.empty(), so only that
                    // instance counts as empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        Radio131071.this.trackTitle = item.title;
                        description = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // Example: item "Station" with song "Tune" gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves the item title
                        // alone.
                        Radio131071.this.trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // The stream status and listener statistics are joined with line
                        // separators and shown in the shoutcast section.
                        description = Radio131071.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio131071.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + separator + Radio131071.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + separator + Radio131071.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + separator + Radio131071.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    // Artist, album and year are blanked, so their sections are hidden when the
                    // dialog is prepared.
                    Radio131071.this.trackShoutcast = description;
                    Radio131071.this.trackArtist = "";
                    Radio131071.this.trackAlbum = "";
                    Radio131071.this.trackYear = "";
                    Radio131071.this.trackDescription = item.description;
                    Radio131071.this.trackInfoScrollY = 0;
                    Radio131071.this.showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the fields only
                    // while it is true.
                    Radio131071.this.showDialog(2);
                    Radio131071.this.isChangedUrl(item.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        this.trackInfoItem = null;
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException; for example 3 throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Each run reads the service position, updates the seek bar and time, and reposts itself one
     * second later while the service is playing.
     */
    class ProgressTicker implements Runnable {
        @Override
        public final void run() {
            if (Radio131071.this.audioService != null) {
                if (Radio131071.this.seekBar != null) {
                    int position = Radio131071.this.audioService.getPosition();
                    // -1 means no position; the time then shows "0:00".
                    if (position != -1) {
                        Radio131071.this.seekBar.setProgress(position);
                        Radio131071.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio131071.this.seekBar.setProgress(position);
                        Radio131071.this.setCurrentTime("0:00");
                    }
                    // With a seek bar the next tick is posted on it; otherwise on the time view.
                    if (Radio131071.this.audioService.isPlaying()) {
                        Radio131071.this.seekBar.postDelayed(Radio131071.this.progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int position2 = Radio131071.this.audioService.getPosition();
                if (position2 != -1) {
                    Radio131071.this.setCurrentTime(TimeFormatter.format(position2));
                } else {
                    Radio131071.this.setCurrentTime("0:00");
                }
                if (Radio131071.this.audioService.isPlaying()) {
                    Radio131071.this.currentTimeView.postDelayed(Radio131071.this.progressTicker, 1000L);
                }
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            // valueOf throws if the stored name is no longer a mode.
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        // The playlist's mode is returned as is, even when it is null.
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Updates both the local and the service playlist, persists the mode name and optionally
     * toasts.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String modeText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value at once.
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist and persists its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeText != null && modeText.length() > 0) {
            showToast(modeText);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created with empty text once; each call sets the message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row and, with a playlist, its playback state and current
     * index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so 0 is stored; refreshPlaylistView scrolls back
            // to this index.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals ours the index is left as it is and only the
                // playback state is copied.
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    // A different playlist keeps the service untouched.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise the item is searched in the new playlist, first as an item, then
                    // by URI.
                    int index = oldPlaylist.getCurrentIndex();
                    // Example: old index 3 no longer matching the playing item leads to indexOf,
                    // then indexOfUri, and a result of -1 leaves the new playlist's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the right state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The service always ends up holding the new playlist here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The same listener serves ALLOW and DENY and tells them apart by the button value.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * No TelephonyManager counts as having a radio; phone type 0 is
     * TelephonyManager.PHONE_TYPE_NONE.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Reconciles cache metadata with the files on disk and with current playback for each playlist
     * item, and redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * All reads go through this field, which must be set before execute.
         */
        Radio131071 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean needsRefresh = false;
            // Needs both the playlist and the cache service; otherwise it returns false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used as the comparison
                    // target.
                    AudioItem playingItem = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSamePlaybackItem = item.isSameAs(playingItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem metadata = this.activity.audioCacheService.getItem(url);
                                // A cached flag whose file is gone, or with caching off, is
                                // cleared.
                                if (metadata.cached) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(metadata.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (metadata.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged item is flagged when its file
                                    // exists, else reset to NONE.
                                    if (cacheEnabled && this.activity.cachedFileExists(metadata.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // Queued items download only with auto-download on, and only for
                                // downloadable non-live items.
                                CacheItem.CacheState state = metadata.state;
                                // Example: a queued downloadable file with auto-download on starts
                                // downloading; the same item with it off stays queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isSamePlaybackItem)) {
                                    // A PLAYING or STREAMING mark on an item that is not the one
                                    // now playing is reset to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The playing item is marked STREAMING, PLAYING or PAUSED to match the
                            // service; a stopped service leaves it unchanged.
                            if (playlistIsPlaying && isSamePlaybackItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused skips to the next item without
                                    // requesting a redraw.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int itemCount = this.activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem metadata = this.activity.audioCacheService.getItem(url);
                                // A flagged item whose file exists with caching on needs nothing,
                                // so the loop moves on.
                                if (metadata.cached) {
                                    if (cacheEnabled && this.activity.cachedFileExists(metadata.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (metadata.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(metadata.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The boxed result goes to onPostExecute.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to save the current playlist to its JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131071.PlaylistManager.action.SAVE", null, this, Radio131071_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131071_playlist.json");
        // The playlist goes through setCurrentPlaylist; the intent carries only the file name.
        Radio131071_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets the current index, then, when the adapter has an item there and a service exists, hands
     * over the playlist and sends a play intent for that index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The adapter is read without a null check on the recycler view, so this needs the view
        // created in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            startService(i);
            // Cleared so updatePlaybackUi fetches the new title.
            this.trackTitleView = null;
            // With the service not bound, the play intent is reused to bind, and the UI refresh
            // waits for onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(i, this.playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Reloads the content ad into its layout after the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
