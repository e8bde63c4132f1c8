/*
 * Drives a radio station screen that lists playlist tracks in a RecyclerView, mirrors the state of
 * a bound AudioService in its play, pause and elapsed-time controls, and offers per-track menus
 * for track info, sharing, caching and setting device sounds. The playlist is either built at once
 * from resource arrays or requested from Radio131099_PlaylistManager, whose LOADED, NOT_LOADED and
 * EXPANDED broadcasts hand a playlist back through its static getLastPlaylist. Playback and
 * playlist news arrive as local broadcasts whose receivers are registered in onStart and removed
 * in onStop, and the service binding follows the same pair of callbacks. The fields autoPlayTrack
 * and autoPlayPending are shared by setupList and onServiceConnected, and whichever first runs
 * with both a playlist and a service consumes them. Track info follows a managed-dialog chain:
 * pendingItem is set, the progress dialog's onPrepareDialog starts a fetch task, and showTrackInfo
 * swaps in the info dialog.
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

public class Radio131099 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; they live in a separate id space
     * from the request codes below, so sharing the value 2 with REQUEST_NOTIFICATION causes no
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value,
     * and it stays clear of the 1 to 3 range that the sound request codes use as permission
     * request codes.
     */
    private static final int REQUEST_APP_SETTINGS = 50;
    /**
     * The three sound request codes double as runtime-permission request codes: startSetSound
     * passes the sound type to requestPermissions, and onRequestPermissionsResult switches on the
     * same values to pick the RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    private static boolean sFlag = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is consulted only by
     * isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is read only
     * on a fresh create, so a rotation does not restart playback, and it is reset to -1 once
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh start that did not come from a notification; it asks for track 0 to be
     * played when no explicit autoPlayTrack was given, and is cleared after the first consumption
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a refresh-indicator request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is carried across recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from playlist
     * expandability in onCreate and saved across recreation.
     */
    private boolean needRefresh;
    private boolean retainingConfig;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart will not issue a second bind while the first is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaybackController playbackController;
    /**
     * Hold a set-as-sound request across the write-settings screen and the permission dialog round
     * trips; -1 in either means nothing is pending, and every deny, cancel or completion path
     * resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gate the context-menu entries: with these starting values, ringtone, notification and alarm
     * entries are not added while sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action entirely instead of pinning it to
     * the toolbar.
     */
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    /**
     * baseColor keeps this starting value when applyToolbarColors is called without an accent and
     * no toolbar theme attribute is found; accentColor is overwritten on every applyToolbarColors
     * call.
     */
    private int baseColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Visibility flag flipped on each blinkTimer tick, so the elapsed-time text alternates between
     * shown and hidden while playback is paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a stopped state
     * blanks the title.
     */
    private String statusText;
    private View trackInfoView;
    private int rotation = -1;
    /**
     * -1 until onCreate asks StationNames for the station id; the share paths use it to fall back
     * to the station name when no track text is available.
     */
    int siteId = -1;
    /**
     * The trackInfo fields hold the text of the track-info dialog so onPrepareDialog can rebuild
     * it, and onSaveInstanceState carries each of them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; it is set before showDialog(DIALOG_PROGRESS) because
     * onPrepareDialog reads it to start the fetch, and it is parceled into saved state so a
     * recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by differsFromLastBad; when a live stream's uri equals it, onPrepareDialog
     * skips the metadata fetch and shows title-only info. It is restored from the LastBad7Html key
     * in saved state.
     */
    volatile String lastBadHtml;

    /**
     * Asks for the write-settings grant before a sound can be set: the request is parked in the
     * pending fields, and on Allow the system screen opens with REQUEST_APP_SETTINGS so
     * onActivityResult can resume the same request through startSetSound.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the system screen open on this app's own
                                // toggle rather than the general list.
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, REQUEST_APP_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Deny and any other button clear the request, so a later
                            // onActivityResult for REQUEST_APP_SETTINGS finds nothing pending to
                            // resume.
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second gate for setting a sound, after write settings: if storage permission is held, the
     * request code is mapped to a RingtoneManager type at once; otherwise the permission is
     * requested with soundType as request code. Example: REQUEST_ALARM (3) without permission
     * calls requestPermissions with code 3, and onRequestPermissionsResult then calls
     * setAsSoundNow(pendingTrackIndex, TYPE_ALARM).
     */
    private void startSetSound(final int soundType, final int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, an Allow/Deny explanation
            // is shown first and the permission request is only made from its Allow button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131099.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system permission prompt is shown directly and the
                // pending fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // An unknown request code falls to default and nothing is set, but the pending fields
            // are still cleared below.
            switch (soundType) {
                case REQUEST_RINGTONE:
                    setAsSoundNow(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSoundNow(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSoundNow(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on the immediate path; on the permission paths the fields must survive
            // until onRequestPermissionsResult reads pendingTrackIndex.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Performs the actual request by starting SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type. Each precondition that fails shows a long toast and
     * stops: external storage not mounted, no playlist, an index outside the playlist, a live
     * stream, or a ringtone request on a device without telephony.
     */
    private void setAsSoundNow(final int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which lands in the
                // could-not-get-selected-item toast rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams have no finite file to assign, so they are refused with a
                    // message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist's folder travels with the item, matching how onPrepareDialog
                    // prefixes asset paths with the same folder.
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the alarm, notification and
     * ringtone constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Named preference file shared by getPlaylistMode, setShuffleMode and setRepeatMode for
     * PLAYLIST_MODE and REPEAT_MODE; list position and player state go to getPreferences instead,
     * which is specific to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; its handler only inspects the
     * action string and changes no activity state or UI.
     */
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
     * Translates AudioService broadcasts into control, title, time and list updates; registered in
     * onStart and removed in onStop, so the screen only reacts while started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another screen does not drive these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Stopped resets the seek bar and time to 0:00, shows the play button, halts
                    // blinking with the time left visible, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        refreshTimeFromSeek();
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets position to 0:00 before any POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing rebuilds title and time from the service, and refreshPlaybackUi also
                    // starts the once-a-second progressRunnable when the service reports it is
                    // playing.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinkTimer, so the elapsed time
                    // flashes until another state stops it and makes it visible again.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws all rows so the per-row playing indicator follows the
                // service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text; the seek bar is moved too only when it has
                // been looked up, because onStop clears the cached reference.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes no_track. Non-empty text is blanked while the service
                // is stopped unless the title currently shows no_track. Example: service Stopped,
                // statusText "Song A", broadcast "Song B" gives an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without the message extra
                // is ignored.
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Swaps the refresh menu item for the menu_progress layout; if the menu is not built yet,
     * progressPending records the request so onCreateOptionsMenu starts the indicator once
     * refreshItem exists.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears any progress view and the deferred request, so a later onCreateOptionsMenu will not
     * restart an indicator for a finished expansion.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Play and pause are mutually exclusive: exactly one is visible whenever both views are found.
     * The incoming flag is forced to false when the service plays another playlist, so this screen
     * then offers play.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder
            // and get the AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchCurrentFile is called before mergeCachedFile, using the file names shown, each
            // time the cache service connects.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131099_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection clears cacheBound but leaves audioCacheService holding the last
            // instance.
            cacheBound = false;
            playbackController = null;
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // We've bound to AudioService, cast the IBinder
            // and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound gates unbindService in onStop and the bind-or-refresh choice in
            // playTrack.
            serviceBound = true;
            // Tell activity to update its display to current service states
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    // Starts blinking at once when the service is already paused on this playlist,
                    // rather than waiting for the next Paused broadcast.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity is adopted, so this screen
                // shares the service's current index and state and the adapter shows that
                // instance; a non-empty playlist from elsewhere is left in the service.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one, so this screen's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is consumed here at most once. An explicit track from the launching
                // intent wins over the first-track default, and both flags are cleared afterwards.
                // As in setupList, playback starts only when the service is stopped or paused on
                // another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Start playback from the first track in the playlist
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Called from the fetch callbacks with the result; task and pending item are cleared before
     * posting, so saved state no longer restarts the fetch. The posted runnable replaces the
     * progress dialog with the info dialog, building the title and a listener statistics block
     * from url_info when it carries data.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 url_info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not
                    // restored if the activity is recreated after the info arrives.
                    removeDialog(DIALOG_PROGRESS);
                    String text;
                    // Identity comparison against TrackInfo2.empty(); null and the empty instance
                    // both yield title-only info with no statistics.
                    if (url_info != null && url_info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line,
                        // for example "Station", newline, newline, "Song".
                        if (url_info.getSongTitle().length() > 0) {
                            text = url_info.getSongTitle();
                            trackInfoTitle = track.title + newLine + newLine + text;
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        text = "";
                        // A status of 0 selects the offline string and any other value the online
                        // string; the lines that follow use listener counts and bitrate from the
                        // same object.
                        text += getString(url_info.status == 0 ? R.string.metadata_status_offline :
                                R.string.metadata_status_online) + newLine;
                        text += getString(R.string.metadata_current_listeners, url_info.currentListeners,
                                url_info.uniqueListeners) + newLine;
                        text += getString(R.string.metadata_peak_listeners, url_info.peakListeners) + newLine;
                        text += getString(R.string.metadata_max_listeners, url_info.maxListeners) + newLine;
                        text += getString(R.string.metadata_bitrate, url_info.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are set empty so onPrepareDialog hides those sections
                    // for info built here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll resets to the top for freshly fetched info; only a restored dialog
                    // keeps a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(track.uri);
                }
            });
        }
    }

    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing interval as the maximum age
     * in milliseconds; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long interval) {
        Intent loadIntent = new Intent("com.fenvetor.maryland.Radio131099.PlaylistManager.action.LOAD",
                null, this, Radio131099_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131099_playlist.json");
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
        startService(loadIntent);
    }

    /**
     * False for a null uri and for the uri held in lastBadHtml; true for any other uri, including
     * when lastBadHtml is null.
     */
    private boolean differsFromLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Handler that takes no action for any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's last playlist with repeat
     * forced to OFF and the saved shuffle mode, hand it to the service and rebuild the list;
     * NOT_LOADED falls back to expanding from resources; an ERROR with status ERROR_EXPANDING only
     * stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or is holding this screen's
                // playlist.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist pl = Radio131099_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // Hands the new playlist to the service while keeping the service's current
                    // track and state, before the list is rebuilt with it.
                    showTrackInfoPlaylistHook(playlist);
                    setupList();
                    // Loading writes the playlist back through the manager, which also refreshes
                    // the manager's static last playlist.
                    savePlaylistState();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Only after the playlist is replaced can refreshPlaybackUi and
                    // isPlayingPlaylist see the match with the service.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is rebuilt from the resource arrays; its result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist pl = Radio131099_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    showTrackInfoPlaylistHook(playlist);
                    setupList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager returned no playlist, so the indicator never
                // outlives the expansion request.
                stopRefreshIndicator();
            }
            else if ("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);
                    switch (statusType) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter once and swapping its playlist
     * later, then scrolls to the saved listIndex and consumes auto-play. It returns early without
     * recyclerView, so onCreate must find the view before calling it.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131099));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore prior scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePosition; 0 when absent, which shows the top row.
            int listPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: the launch intent asked for track 4 and the service is stopped, so
            // playTrack(4) runs; both flags are cleared whether or not playback started, so
            // onServiceConnected will not play again.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Start playback from the first track in the playlist
                boolean autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Background reconciliation of cache records with files on disk and with the service's
     * playback, returning Boolean changed so onPostExecute can redraw the list. The radio field
     * must be assigned before execute, and the task reads that activity's fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131099 radio;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // When caching is disabled, no file check runs and cacheExists stays false, so
                // every flagged item loses its flag and DOWNLOADED items fall back to NONE.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // Get current track, in case it is changing
                    boolean autoPlay = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem current;
                    if (autoPlay) {
                        current = radio.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    int length = radio.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // Check for file existence if flagged, and status if not
                                if (cacheItem.cached) {
                                    String cacheFilename = cacheItem.fileName;
                                    File cacheFile = null;
                                    boolean cacheExists = false;
                                    if (caching) {
                                        if (radio.audioCacheService != null) {
                                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                                String itemPath = radio.audioCacheService.getItemPath(cacheFilename);
                                                cacheFile = new File(itemPath);
                                                cacheExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    boolean cacheExists;
                                    // An unflagged DOWNLOADED item is reflagged if its file is
                                    // found and reset to NONE otherwise; either way the list must
                                    // redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        cacheExists = false;
                                        if (caching) {
                                            if (radio.audioCacheService != null) {
                                                String cacheFilename = cacheItem.fileName;
                                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                                    String itemPath = radio.audioCacheService.getItemPath(cacheFilename);
                                                    File cacheFile = new File(itemPath);
                                                    cacheExists = cacheFile.exists();
                                                }
                                            }
                                        }
                                        if (cacheExists) {
                                            radio.audioCacheService.setItemFlag(url, true);
                                        }
                                        else {
                                            radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item is only re-downloaded when auto-download is on and
                                // the item is a downloadable non-live track.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads when auto-caching
                                    boolean isValidUri = item.isDownloadable() && !item.type.isLiveStream();
                                    if (isValidUri) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // Stop if playing something we shouldn't be
                                    if (!autoPlay || !isCurrent) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status is taken from the service: STREAMING while
                            // streaming, PLAYING for other playback, PAUSED when paused; each such
                            // pass reports a change even if the status was already equal.
                            if (autoPlay && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int length = radio.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // Check for file existence if flagged, and status if not
                                if (cacheItem.cached) {
                                    String cacheFilename = cacheItem.fileName;
                                    File cacheFile = null;
                                    boolean cacheExists = false;
                                    if (caching) {
                                        if (radio.audioCacheService != null) {
                                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                                String itemPath = radio.audioCacheService.getItemPath(cacheFilename);
                                                cacheFile = new File(itemPath);
                                                cacheExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (cacheExists) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;
                                    if (caching) {
                                        if (radio.audioCacheService != null) {
                                            String cacheFilename = cacheItem.fileName;
                                            if (cacheFilename != null && cacheFilename.length() > 0) {
                                                String itemPath = radio.audioCacheService.getItemPath(cacheFilename);
                                                File cacheFile = new File(itemPath);
                                                cacheExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (cacheExists) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The result is boxed, so onPostExecute never unboxes null.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            Boolean valid = (Boolean) result;
            if (!isCancelled() && valid && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Cancelled with interruption in onStop and then cleared.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; timeVisible holds the
     * state to apply on the next tick. The receiver starts it on Paused and stops it on other
     * states, forcing the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then the current playlist's mode, then
     * the service's mode, then SEQUENTIAL. Example: a saved "SHUFFLE" wins even if the playlist is
     * sequential. A saved name that is not a constant throws, and a playlist whose mode is null
     * makes the method return null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlist_mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlist_mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlist_mode == null) {
            if (playlist != null) {
                playlist_mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                playlist_mode = audioService.getShuffleMode();
            }
            else {
                playlist_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlist_mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout titleBar = (LinearLayout) findViewById(R.id.music_controls);
            if (titleBar != null) {
                titleBar.setBackgroundColor(this.toolbarColor);
            }
        }
        // Update control colors to match accent color
        applyToolbarColors(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist reaches the manager through the static setLastPlaylist, set before the intent
     * is sent; the SAVE intent itself carries only the file name.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.fenvetor.maryland.Radio131099.PlaylistManager.action.SAVE",
                null, this, Radio131099_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131099_playlist.json");
        Radio131099_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        switch (requestCode) {
            case REQUEST_APP_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        startSetSound(pendingSoundType, pendingTrackIndex);
                    }
                }
                else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Before API 23 write-settings needs no runtime grant, so true is returned; from 23 on the
     * system's canWrite answer is used.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundNow(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state
    private void showTrackInfoPlaylistHook(Playlist pl) {
        // Nothing happens without a service or a playlist. If the service holds a different
        // playlist, pl must be the same playlist or the method returns without touching the
        // service.
        if (audioService != null && pl != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the activity's current playlist, the index
                // search is skipped and only the playback state is copied.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    // The service's current index is trusted only if its item matches the
                    // service's current item; otherwise pl is searched by item and then by uri.
                    // Example: service on item 3, pl holds the same uri at index 5, so pl's
                    // current index becomes 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = pl.indexOf(current);
                            if (index == -1) {
                                index = pl.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end is not applied, and pl keeps its own current
                    // index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // The state is copied from the service whenever it holds any playlist, so the new
                // playlist reports playing or paused as the service does.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        title = getString(R.string.Radio131099_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String eventName() {
        // Lowercases the type string and appends a suffix, giving "radio_event".
        return String.valueOf("Radio").toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131099_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // The stub is filled with radio_controls; with NO_ID as the inflated id the inflated
            // root keeps its own id, and if inflation yields null the stub is hidden.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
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

        // setupList returns early without this view and scrolls through layoutManager, so both
        // must exist before either playlist path below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (siteId == -1) {
            // Filled only once per instance; later share fallbacks read the station name for this
            // id.
            siteId = StationNames.getStationId(this);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // See if we were displaying the track info
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored here, before onRestoreInstanceState, because the superclass there rebuilds
            // managed dialogs and onPrepareDialog reads showingTrackInfo, pendingItem and the
            // trackInfo texts.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch that was in flight also counts as pending track info, which forces a
                // maximum load age of 0 below.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen at once, before the service connects and sends
            // its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only when savedInstanceState is null, so a recreated activity does not replay
            // the launch request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack",
                    -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification do not start track 0, leaving the service's current
        // playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded in the background and the refresh
        // item is enabled. A fixed list is built here from the resource arrays and shown at once.
        if (!Radio131099_PlaylistManager.isLoading(this)) {
            // Decided from the track types and files arrays; an expandable list is delegated to
            // the manager, while a fixed one is built synchronously here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131099_track_types, R.array.Radio131099_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to a day old, unless track info was pending
                long maxage = (!showingTrackInfo && !trackInfoPending) ?
                        86400000L : 0L;
                loadPlaylist(maxage);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same path; keep the two in step.
                expander.path = "Radio131099/radio_playlist_515079_504518_131099";
                // addTracks reads the parallel files, titles, descriptions and types arrays, and
                // its returned expander is the one built below.
                expander = expander.addTracks(this,
                        R.array.Radio131099_track_files,
                        R.array.Radio131099_track_titles,
                        R.array.Radio131099_track_descriptions,
                        R.array.Radio131099_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, the same id expandPlaylist gives its seed
                // playlist.
                expander.id = getClass().getName();
                playlist = expander.build();

                setupList();
            }
        }
        else {
            // The manager is busy here. On a fresh start only the refresh flags are set, and
            // the indicator runs while the manager is still expanding.
            if (savedInstanceState == null) {
                // If a fresh start, refresh the menu if it's expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio131099_track_types, R.array.Radio131099_track_files);
                // A recreated activity keeps needRefresh from saved state instead of recomputing
                // it.
                needRefresh = playlistExpandable;
            }
            if (Radio131099_PlaylistManager.isExpanding(this)) {
                // If the options menu is not built yet, this only records progressPending for
                // onCreateOptionsMenu.
                startRefreshIndicator();
            }
        }
        // Set volume controls to affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded at creation; it stays -1 if no display is returned.
            rotation = display.getRotation();
        }

        // Applies theme-derived colors straight away, before any toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Picks baseColor from the given accent, or from the toolbar theme's text color when -1 is
     * passed, then derives accentColor from the theme with baseColor as fallback. Play, pause and
     * stop icons are tinted with SRC_IN and the title and time texts take baseColor; views that
     * are not found are skipped.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            // No accent so far, see if there's a theme available
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            // accentColor provided, use it
            this.baseColor = accentColor;
        }
        // Derive the accent color from the toolbar theme
        this.accentColor = this.baseColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.baseColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle("")
                        .setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progress;
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task, cancelling only dismisses the dialog and
                        // pendingItem stays as it was.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String info;
                        // An empty or null title falls back to the track_has_no_title string
                        // instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            info = trackInfoTitle;
                        }
                        else {
                            info = getString(R.string.track_has_no_title);
                        }
                        textView.setText(info);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // The shoutcast section shows the status, listener and bitrate lines built by
                    // showTrackInfo.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the new description is laid out;
                                // scrolling earlier would be clamped against the old content
                                // height.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Copied to a final local because the catch block's runnable needs the item. A
                // live stream gets a metadata fetch unless its uri equals lastBadHtml; other items
                // read asset info or url info.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Radio131099StreamCallback(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            // Known-bad uri: info is shown immediately with the empty metadata, so
                            // only the title appears.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Radio131099TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            String url;
                            try {
                                url = item.uri;
                                String filename;
                                filename = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder keeps the bare uri.
                                if (filename != null && !"".equals(filename)) {
                                    // Prefix the playlist's asset folder
                                    url = filename + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened this
                                // way, which leads to the no-info runnable below.
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Posted rather than run inline so it runs after this
                                    // preparation finishes, on the handler's thread.
                                    handler.post(new Radio131099NoInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next loop pass and a toast says so.
                    if (handler != null) {
                        // The error runnable receives only the activity, not an item.
                        handler.post(new Radio131099ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set current player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.fenvetor.maryland.audio.action.START",
                    null, this, AudioService.class);
            // The same player type value is written to audioService.playerType at every point
            // where this activity hands the service a playlist.
            serviceIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives
            // later, so audioService stays null until onServiceConnected runs.
            this.bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields, so repeated starts do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has no effect until the service is connected, because refreshPlaybackUi needs
        // audioService.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio131099_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so setupList can restore
        // the scroll on the next creation.
        savePosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Sets shuffle mode on the playlist and on the service's playlist
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the local playlist field is set directly;
     * REPEAT_MODE is persisted, but loaded and expanded playlists start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131099_PlaylistManager.isSaving(this)) {
                savePlaylistState();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is cleared together with serviceBound so the next onStart binds again.
            bindRequested = false;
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
        // Dropping these cached views makes the next updates look them up again; refreshPlaybackUi
        // only rewrites the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Rebuilds title, time and buttons from the service, but only while it plays this playlist. A
     * position of -1 shows 0:00, and while playing the progress runnable is scheduled one second
     * out.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int trackPosn = audioService.getPosition();
                    if (trackPosn != -1) {
                        timeText = TimeFormatter.format(trackPosn);
                    }
                    setTimeText(timeText);
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    // Updates the playback position once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosn = audioService.getPosition();
                    String timeText;
                    if (trackPosn != -1) {
                        seekBar.setProgress(trackPosn);
                        timeText = TimeFormatter.format(trackPosn);
                        setTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(trackPosn);
                        timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    String timeText;
                    int trackPosn = audioService.getPosition();
                    if (trackPosn != -1) {
                        timeText = TimeFormatter.format(trackPosn);
                        setTimeText(timeText);
                    }
                    else {
                        timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled with interruption and the pending item and service reference
        // are dropped before the superclass finishes destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent serviceIntent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // 0 is sent only when there is no playlist; a playlist with no current index
                    // sends -1 unchanged.
                    serviceIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Without service playback only the highlighted row changes; nothing starts
                    // playing.
                    playlist.previous();
                    // Update playing icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    // Update playing icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playMode = getPlaylistMode();
                String toastMsg;
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playMode, toastMsg);
                }
                else {
                    playMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playMode, toastMsg);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first press asks for ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                // Share text comes from the service's now-playing text plus the item's uri when
                // shareable, otherwise from the local current item, and finally from the station
                // name. Example: now-playing "Song X" and a shareable item give the listening_to
                // text for "Song X" followed by a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    // Currently playing
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 &&
                            !itemTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Paused or not yet started
                        msg = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    String stationName = StationNames.getStationName(this, siteId);
                    msg = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain"); // Set the MIME type
                intent.putExtra(Intent.EXTRA_TEXT, msg); // Add the extra text
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Unhandled items go to the superclass, whose answer is returned.
        if (!handled) {
            boolean parentHandled = super.onOptionsItemSelected(item);
            if (parentHandled) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when none is fully visible, plus
     * the playlist's playback state and current index; it does nothing before layoutManager
     * exists.
     */
    private void savePosition() {
        // Save list position and playback state for next instance
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only with a service and a playlist that the service reports as the same playlist; most
     * UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Seeds the manager's last playlist with an expander-built playlist that has no tracks added,
     * then sends EXPAND with the resource ids of the four track arrays, the JSON file name and a
     * request to save afterwards. The result arrives as PLAYLIST_EXPANDED, and the indicator runs
     * until then or until an expansion error.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.fenvetor.maryland.Radio131099.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio131099_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio131099/radio_playlist_515079_504518_131099";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131099_PlaylistManager.setLastPlaylist(expander.build());
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131099_track_files);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131099_track_titles);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131099_track_descriptions);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131099_track_types);
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131099_playlist.json");
        playlistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);
        startRefreshIndicator();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that index and a
     * service exists; without a service only the cursor changes. The play intent carries the
     * index, and an unbound service is bound with that intent, else the UI refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Nulled so refreshPlaybackUi and setTrackTitle look the view up again and rewrite
                // the title for the new track.
                trackTitleView = null; // force refresh
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                String title;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    title = audioItem.title;
                    contextMenu.setHeaderTitle(title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent serviceIntent;
        RecyclerView.Adapter adapter;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(REQUEST_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(REQUEST_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(REQUEST_ALARM, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        // Start an activity to share this track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // getListeningToText builds the share text; a zero-length result
                                // is replaced by the station line.
                                String msg = getListeningToText(audioItem);
                                if (msg.length() == 0) {
                                    String stationName = StationNames.getStationName(this, siteId);
                                    msg = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); // Set the MIME type
                                intent.putExtra(Intent.EXTRA_TEXT, msg); // Add the extra text
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (item2.type.isLiveStream()) {
                                // pendingItem must be set before showDialog, because
                                // onPrepareDialog starts the fetch from it.
                                pendingItem = item2;
                                showDialog(DIALOG_PROGRESS);
                            }
                            else {
                                pendingItem = item2;
                                showDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only downloadable, non-live items qualify; anything else is silently
                        // marked handled.
                        boolean validUrl = item2 != null && item2.isDownloadable() && !item2.type.isLiveStream();
                        if (validUrl) {
                            // Two separate NotificationIds values serve as PendingIntent request
                            // codes, so the play and load pending intents stay distinct.
                            int notificationId = NotificationIds.next();
                            Playlist playlistBefore = playlist;
                            String title = item2.title;
                            // Builds the play request fired after the download, carrying the track
                            // index, the player type, the playlist id, the manager's action
                            // prefix, the title when non-empty and a PendingIntent for the
                            // manager's load action.
                            final Intent intent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                                    null, Radio131099.this, AudioService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                            if (playlistBefore != null) {
                                intent.putExtra(
                                        "com.fenvetor.maryland.extra.PLAYLIST_ID", playlistBefore.id);
                            }
                            intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio131099_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio131099_PlaylistManager.createLoadIntent(this,
                                    "Radio131099_playlist.json");
                            intent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(),
                                            loadIntent, 0));
                            // Start the download, and have the service play the track when complete
                            PendingIntent viewPendingIntent =
                                    PendingIntent.getService(this,
                                            notificationId,
                                            intent, 0);
                            if (viewPendingIntent != null) {
                                // A connected cache service gets the download with the play
                                // PendingIntent directly; otherwise the same request goes through
                                // a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(item2.uri, false, true,
                                            viewPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                            item2.uri);
                                    cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
                                            viewPendingIntent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads without playback, either through the connected cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: { // cache
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(index);
                        boolean validUrl = item3 != null && item3.isDownloadable() && !item3.type.isLiveStream();
                        if (validUrl) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item3.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.fenvetor.maryland.extra.FROM_URI", item3.uri);
                                cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: { // cancel cache
                    // Cancelling needs a connected cache service; without one nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current item of the
                        // playlist the service holds.
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // On the service's current row playback stops and the saved progress resets to 0;
                // on any other row only the progress resets, and only with a connected cache
                // service. The list redraws only when something was reset.
                case 18: { // restart
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        boolean isInPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index));
                        if (isInPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index),
                                        0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index),
                                    0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(index);
                        if (item3 != null) {
                            // Deletes through the connected cache service or, without one, through
                            // a DELETE intent carrying the item uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item3.uri);
                            }
                            else {
                                // Request deletion through the cache service
                                Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                        item3.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        else {
            return true;
        }
    }

    /**
     * Formats the title with its non-empty album, artist and year in that order, comma-separated
     * in parentheses, then the uri when shareable. Example: title "T", no album, artist "A", year
     * "1999" gives "T (A, 1999)". Without a title only the uri is used, and a null item yields
     * listening_to with an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The variable named shoutcast holds item.year, which fills the last slot in the
                // parentheses.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    msg = title + " (";
                    if (hasAlbum) {
                        msg += album;
                        if (hasArtist) {
                            msg += ", " + artist;
                        }
                        if (hasShoutcast) {
                            msg += ", " + shoutcast;
                        }
                    }
                    else {
                        if (hasArtist) {
                            msg += artist;
                            if (hasShoutcast) {
                                msg += ", " + shoutcast;
                            }
                        }
                        else {
                            if (hasShoutcast) {
                                msg += shoutcast;
                            }
                        }
                    }
                    msg += ")";
                }
                else {
                    msg = title;
                }
                if (item.isShareable()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Defaults to true when no TelephonyManager is returned, and is false only when the phone type
     * is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean device_has_phone = true;
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // Device has no phone capability
                device_has_phone = false;
            }
        }
        return device_has_phone;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so the title survives recreation even if
        // the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Also the one place that looks up the seek bar again after onStop has cleared it.
     */
    private void refreshTimeFromSeek() {
        // Reset the seek bar and the elapsed time
        String timeText = "0:00";
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText(timeText);
    }

    /**
     * Looks the time view up lazily, so calls made before inflation or while it is missing do
     * nothing.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps, which bypass the buttons.
     */
    private void showConfirmDialog(String message,
                                           DialogInterface.OnClickListener clickListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, clickListener)
                .setNegativeButton(R.string.DENY, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text instead of queueing several
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio131099.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Created on the first showToast call and reused afterwards.
     */
    private Toast toast = null;
}
