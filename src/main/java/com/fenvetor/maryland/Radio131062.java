/*
 * Shows a radio station's track list with play, pause and stop controls, drives a bound audio
 * service and a playlist manager service through intents, and mirrors their local broadcasts in
 * the UI. onCreate either builds the playlist straight from resource arrays or asks the manager to
 * load or expand it; the manager's LOADED or EXPANDED broadcast then installs the result. onStart
 * binds the audio service and registers three local receivers, and onStop reverses that after
 * saving the playlist. The service connection callback reconciles the activity's playlist with the
 * one the service holds and runs any pending auto-play. Track rows open a context menu whose group
 * ids route to info, share, ringtone, cache and playback actions, and fetched track info lives in
 * fields that fill a result dialog and survive recreation through the saved-state bundle.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio131062 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Private preferences file that holds the shuffle and repeat modes under the two keys below,
     * stored by enum name. List scroll position and track state go to getPreferences instead,
     * which is a separate file.
     */
    private static final String PREFS_FILENAME = "com.fenvetor.maryland.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Name of the saved playlist file. The same name goes to the manager's load, save and expand
     * intents and to the load intent embedded in play-from-cache requests, so all of them read and
     * write one file.
     */
    private static final String PLAYLIST_FILENAME = "Radio131062_playlist.json";
    /**
     * Shared cache file that the cache service is switched to as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Asset folder handed to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Radio131062/radio_playlist_515079_504518_131062";

    /**
     * Sentinel for autoPlayTrack. Any value of 0 or more is a track index to start once both the
     * playlist and the audio service exist; -1 means nothing is queued.
     */
    private static final int NO_AUTO_PLAY_TRACK = -1;

    /**
     * Ids for the managed dialogs: showDialog(3) shows the indeterminate progress dialog while
     * info loads, and showDialog(2) shows the filled result dialog.
     */
    private static final int TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_RESULT_DIALOG = 2;

    /**
     * These request codes double as permissionRequestCode values. ensureStoragePermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM respectively.
     */
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the track index. Groups 13 to 19 are matched there by literal numbers rather than by
     * named constants.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
    private static final int MENU_GROUP_CACHE = 12;

    private LocalBroadcastManager localBroadcastManager;

    // Station name

    int stationId = -1;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last palette swatch applied to the bottom control bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Cache

    private AudioCacheService audioCacheService;
    /**
     * The cache service reference and this flag are set only by cacheServiceConnection. When the
     * reference is null, menu actions fall back to starting AudioCacheService with an explicit
     * intent.
     */
    private boolean cacheBound = false;
    /**
     * Cancelled and cleared in onStop, so a sync never reports back to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist & playback

    private Playlist playlist;
    private PlaybackController playbackController;

    // UIs

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;

    // State

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The two fields remember a ringtone request while it passes through the settings dialog, the
     * system settings screen and the runtime permission prompt. -1 in both means nothing is
     * pending, and each exit path of that flow resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor replaces it with the toolbar theme's text color or the
     * swatch text color.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while the first is still waiting for its
     * callback. onStop resets it, but only when the service was actually bound.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Next visibility the blink runnable applies to the time view; it is flipped after every tick.
     */
    private boolean timeVisible = false;
    /**
     * Constructed with the activity, so it posts to the main looper. Track info results go through
     * it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner should show but the menu item did not exist yet.
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them instead of being
     * built inline. It gates onRestart reloading and onStop saving.
     */
    private boolean playlistExpandable;
    /**
     * Last text pushed to the title view, kept even when the view is missing. It is saved with the
     * instance state and decides whether a Stopped state clears the title.
     */
    private String statusText;

    private int displayRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 when there is none.
     */
    private int autoPlayTrack = NO_AUTO_PLAY_TRACK;

    // Track info

    private View trackInfoView;
    /**
     * Vertical scroll of the description in the result dialog, captured on save and reapplied
     * after the next prepare.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, read by onPrepareDialog and
     * round-tripped through the saved-state bundle, so a recreated result dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The menu handler sets it before showDialog so that
     * onPrepareDialog knows what to fetch; a non-null value in saved state makes onCreate treat
     * track info as still showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares URLs against this field. A live stream whose URI equals it is shown with
     * empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while the result dialog should be up. Close and cancel clear it, and showTrackInfo sets
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Reconciles the activity with the audio service once binding completes, and carries out any
     * auto-play that had to wait for the service.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out a reference whose get() can yield null, so the code below
            // checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist starts the blinking time display right away, just
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's instance so that both share one current index and state,
                // and the adapter is repointed at it. A different non-empty playlist in the
                // service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives the activity's
                    // playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A queued track index takes priority. && binds tighter than ||, so playback
                // starts when the service is stopped, or when it is paused on a different
                // playlist. Both auto-play markers are cleared whether or not it started, and the
                // return skips the generic track-0 case.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = NO_AUTO_PLAY_TRACK;
                    autoPlayPending = false;
                    return;
                }

                // A fresh launch with no queued index starts track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference is kept. Because serviceBound
            // is false, playTrack will bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The service is switched to the shared cache file first and is then asked to merge
            // the activity's own cache file.
            audioCacheService.switchCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeCachedFile("Radio131062_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears playbackController together with the cache binding flag.
            playbackController = null;
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes, which the adapter may report when no row is available, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * "Radio".toLowerCase() + "_event" evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131062_activity_title);
    }

    // ----- Override AndromoActivity -----------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // ----- Activity parent ---------------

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
        return  parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    // ----- Activity cycle ---------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the user comes back from the system write-settings screen. If writing is now
        // allowed and a request is still pending, the flow moves on to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons, previous and next, and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // The service receives this playlist before the play intent because the intent carries
            // only an index. The index is the playlist's current one, or 0 when there is no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the service itself steps back. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL advance mode is passed so the playlist can tell a user's skip apart from
                // an automatic advance.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the stored preference through getPlaylistModeOrDefault rather than
            // the playlist field, so the persisted mode decides which way it flips.
            if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. With no playlist the
            // current mode is treated as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * The item id is the track index that onCreateItemContextMenu put there, and -1 marks an item
     * that is not a track entry. Each handled group returns true even when its feature flag is
     * off, so such a tap is consumed silently.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Before API 23 canWriteSettings returns true, so the flow goes straight to the
                // storage permission step. On later versions the settings permission dialog comes
                // first and onActivityResult continues from there.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_RINGTONE_REQUEST_CODE, index);
                    } else {
                        ensureSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    } else {
                        ensureSettingsPermission(PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
                    } else {
                        ensureSettingsPermission(PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                // Builds the share text from the selected row. If that text comes out empty, the
                // station name is used in the "listening to" message instead.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();

                        trackInfoItem = selectedItem;
                        // Only the item is recorded here. Preparing the progress dialog in
                        // onPrepareDialog is what starts the actual fetch.
                        showDialog(TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case MENU_GROUP_PLAY_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Live streams and items that are not downloadable are skipped, because only
                    // finished files can be played from the cache.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a fresh NotificationIds request code.
                        // Android matches PendingIntents by request code and intent, so separate
                        // codes keep repeated downloads from replacing each other's play intent.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The play intent also carries the playlist id, the manager's action
                        // prefix and a pending load intent for PLAYLIST_FILENAME, which gives the
                        // service what it needs to restore this playlist when the download
                        // finishes.
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131062_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio131062_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        // The cache service is handed this pending play intent, to fire once the
                        // file is downloaded with autoplay on.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise AudioCacheService is
                        // started with a DOWNLOAD intent that carries the same URI, the autoplay
                        // flag and the pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_GROUP_CACHE:
                // Same eligibility rule as play-from-cache, but the file is only downloaded, with
                // autoplay false.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the selected row through playTrack.
            case 14:
            case 15:
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop are sent only when the service plays this playlist and the selected
            // row is its current track, so a stale menu cannot pause some other track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the row's saved progress to 0. If the row is the track now playing, playback
            // is stopped first. The list is redrawn only when something was changed, and nothing
            // changes when neither applies and the cache service is unbound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file directly through a bound service, or by starting
            // AudioCacheService with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and the list, restores track-info state, decides the auto-play intent,
     * and then either builds the playlist inline or hands loading to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131062_activity_title);

        // The control stub is swapped for the radio layout. NO_ID keeps the inflated root's own id
        // instead of overriding it. If inflation returns nothing, the stub is hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(ViewStub.NO_ID);

            View musicControls = musicControlsView.inflate();

            if (musicControls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The button fields may already be set, so each lookup runs only when its field is still
        // null; the click listener is attached to each button found.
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

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 means the station has not been looked up yet; the station name is later used as the
        // fallback share text.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        boolean showingTrackInfo = false;

        // Restore state

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is pushed straight into the title view, so the title survives
            // rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation, so recreating the
            // activity does not restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", NO_AUTO_PLAY_TRACK) : NO_AUTO_PLAY_TRACK;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is pending only for a fresh launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification ? true : false;

        // When the manager is idle, expandable resources are loaded asynchronously through the
        // manager, and plain resources are built here. When the manager is already busy, the
        // activity waits for its broadcast.
        if (!Radio131062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131062_track_types, R.array.Radio131062_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // With no track info showing, maxAge is DateUtils.DAY_IN_MILLIS, which is
                // 86,400,000 ms. With info showing it is 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable tracks are assembled synchronously from the title, description,
                // type and file arrays, with the shuffle mode taken from preferences and repeat
                // set to OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = PLAYLIST_FOLDER;

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio131062_track_files, R.array.Radio131062_track_titles, R.array.Radio131062_track_descriptions, R.array.Radio131062_track_types);

                // Set loadMode, playlistMode, and repeatMode

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistModeOrDefault();
                tracks.repeatMode = Playlist.RepeatMode.OFF;

                // Store the activity's class name

                tracks.id = this.getClass().getName();

                // refreshPlaylistView also performs any pending auto-play if the service is
                // already bound.
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the restored flags
            // stand. A manager that is already expanding shows the spinner at once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131062_track_types, R.array.Radio131062_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio131062_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColor to derive the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed track-info dialogs; their content is filled later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Radio131062.TRACK_INFO_RESULT_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);

                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("")
                        .setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing or cancelling the dialog clears showingTrackInfo, so the
                                // next save does not restore it.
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
            case TRACK_INFO_DIALOG:
                // Cancelling the progress dialog cancels the fetch and forgets the item.
                // removeDialog throws away the cached instance, so the next showDialog builds a
                // fresh one and prepare runs again.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(Radio131062.TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // ----- Options menu -----------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins share as an always-visible action with its icon, or removes it when disabled. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested before
        // the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service and item references before the activity
     * is torn down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true. Anything else, including the two shuffle items, which leave
     * handled false, is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            handled = true;

            // The scroll position is saved before re-expanding, so refreshPlaylistView can scroll
            // back to it when the new list arrives.
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            String nowPlaying = "";

            // With a playing track, the text is "listening to <title>", skipped when the title is
            // the no_track placeholder, followed by a space and the URI when the item is
            // shareable. Otherwise the playlist's current item is used, and the station name as
            // the last resort.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = playlist.getCurrentItem();

                nowPlaying = buildNowPlayingText(selectedItem);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.stop) {
            handled = true;

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // Returns true for handled items or when the superclass accepts the item, and false
        // otherwise.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Persists the list scroll position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For the result dialog, fills each section from the trackInfo fields. For the progress
     * dialog, starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_RESULT_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, shoutcast and description each show their heading, divider
                // and text together when the value is non-empty and hide all three otherwise.
                // fillTrackInfo sets artist, album and year to "", so a fresh fetch hides those
                // three sections.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The restore scroll is posted, so it runs after layout has measured the
                        // new description text; scrolling earlier would be clamped.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG) {
            AudioItem item = trackInfoItem;

            if (item != null) {
                // A live stream whose URI is not lastBadHtml is queried by StreamMetadataTask. A
                // stream matching it skips the network and shows empty info at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        Radio131062StreamCallback callback = new Radio131062StreamCallback(this, item);

                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);

                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new Radio131062TrackInfoCallback(this, item);

                    // Packaged assets are read through a file descriptor; any other item is
                    // fetched from its URI by UrlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves the bare uri.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio131062NoInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);

                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to query, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio131062ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * A grant continues with setAsRingtone, using the remembered track index and the type that
     * matches the code; a denial does nothing. The pending fields are cleared afterwards in every
     * case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For expandable playlists, refreshes ads and then asks the manager again: EXPANDED triggers a
     * new expansion, and SAVED a reload of files up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio131062_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restored in onCreate()
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present, because onCreate treats its presence as "info
     * still showing".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only from a visible dialog. Otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the app becomes visible.
     */
    @Override
    protected void onStart() {
        // Runs on every start, before the receivers below are registered.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

            bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls them after
        // unregistering, so repeated starts never register twice.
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
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);

            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This only has an effect if the service is still bound from earlier; a new binding
        // refreshes the UI in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters all three receivers and drops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio131062_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping the cached views makes refreshPlaybackUi set the title again on the next start,
        // because it does so only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 means no color was found, so the bar keeps its color; the text color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);

            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Disabled
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ----- Receivers ---------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * The receiver's filter in onStart listens for these manager actions, and onReceive matches
     * them by string equality.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.maryland.Radio131062.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.maryland.Radio131062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.maryland.Radio131062.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.maryland.Radio131062.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.fenvetor.maryland.Radio131062.PlaylistManager.broadcast.ERROR";

    /**
     * Installs playlists that the manager finishes loading or expanding, and falls back to
     * expansion when no saved playlist could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the old activity playlist. It is true when the service has none or has the
                // one being replaced.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
                // The manager's current playlist replaces the activity's. Repeat is forced to OFF
                // and shuffle comes from preferences.
                Playlist loadedPlaylist = Radio131062_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // setPlaylistIfChanged runs first so the new instance inherits the service's
                    // current track and state. The view refresh may then auto-play, and the loaded
                    // playlist is saved back.
                    setPlaylistIfChanged(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same installation as the loaded case but without saving here, and the refresh
                // spinner is hidden afterwards.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Radio131062_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    setPlaylistIfChanged(playlist);

                    refreshPlaylistView();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // The status travels as an enum name and valueOf throws on an unknown name. Only
                // ERROR_EXPANDING has a visible effect: it stops the spinner.
                String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is playing. With no service or
     * no new playlist it does nothing; with no old playlist it just hands the new one over.
     */
    private void setPlaylistIfChanged(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();

        if (oldPlaylist != null) {
            Playlist.prepare();

            // Callers have already assigned the new playlist to the field, so this compares the
            // old instance with the new one. A playlist that is not the same one makes the method
            // return without touching the service.
            if (!oldPlaylist.isEqualTo((Object) playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Get index from old playlist object

                int currentTrackIndex = oldPlaylist.getCurrentIndex();

                // If the old index no longer matches the service's current item, the new playlist
                // is searched by item and then by URI. Example: old index 2 is stale and the item
                // sits at 5, so index 5 is set; if it is not found, the index is -1 and nothing is
                // set.
                if (currentTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(currentItem);

                        if (currentTrackIndex == -1) {
                            currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(currentTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }

            // The new instance also inherits the service's playback state before it is handed
            // over.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Updates controls from the audio service's broadcasts. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");

                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name. Preparing shows the pause button and zeroes
                // the time; Playing refreshes the whole UI.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped zeroes the progress, shows play and clears the title, unless the
                    // title is the no_track placeholder.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused leaves the position visible but starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives the seek bar when present and always the formatted
                // time text, for example 65000 becoming whatever TimeFormatter produces for that
                // value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the service is stopped and a real title is showing is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131062.PlaylistManager.action.LOAD", null, this, Radio131062_PlaylistManager.class);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // ----- UI ---------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Only valid indexes get a menu. Every item uses the track index as its id, which
        // onContextItemSelected reads back. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means the text color is derived from the toolbar theme; if the theme cannot be resolved,
     * the previous color is kept. Play, pause, stop and the two text views are then tinted with
     * it.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (currentTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));

                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The icon color starts as the text color and becomes the theme's accent color when the
        // theme resolves.
        iconColor = this.textColor;

        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (currentTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentTheme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it. With timeVisible false, the first tick
     * hides the time and the next shows it again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The view is looked up lazily, because onStop drops cached views; a layout without it makes
     * this a no-op.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the Stopped check
     * still see the latest title.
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
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types that
     * the callers pass.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album "B" and
     * year only gives "Song (B, 1999)". A shareable item gets " " plus its uri, an untitled item
     * uses its uri alone, and the result is wrapped in listening_to.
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

                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request and, if storage writing is not yet granted, shows a rationale dialog or
     * requests the permission, after which onRequestPermissionsResult continues. If it is already
     * granted, it applies the sound immediately and clears the pending state.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses the field value at click time, which the
                                // rationale path does not change, so the result comes back with
                                // the same code.
                                ActivityCompat.requestPermissions(Radio131062.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The task and item are cleared at once so that a cancel cannot act on a finished fetch.
     * Dialog work is posted to the handler to run on its looper: remove the progress dialog, fill
     * the fields, reset the scroll, then show the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_RESULT_DIALOG);

                    isNewHtml(item.uri);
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
        trackInfoItem = null;
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then stores its
     * name with commit, which writes synchronously. A message shows as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the activity playlist and the stored preference. The playlist-building
     * paths in this class set repeatMode to OFF rather than reading this value back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The empty TrackInfo2 singleton is recognised by identity and yields the bare item title.
     * Real info appends the song title after a blank line and builds a five-line status:
     * online/offline, current and unique listeners, peak, max and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;

        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; exactly one of play
     * and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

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
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the cache service is unbound or the name is empty; otherwise it checks
     * the service's resolved path on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null URL counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request and asks the user first. ALLOW opens the system write-settings screen
     * for this package, and onActivityResult resumes the flow from there.
     */
    private void ensureSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));

                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        return;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so rapid toggles replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone. Each failure shows its own toast; success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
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
     * The current index is set before handing over the playlist, so the service and the rows agree
     * on the track. Playback starts only when the adapter has a row at the index and the service
     * is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text.
            trackTitleView = null;

            // Without a live binding, it binds again with the same intent and returns;
            // onServiceConnected refreshes the UI when the binding completes.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * The manager's current playlist is seeded with a skeleton carrying the folder, modes and id
     * but no tracks, and the intent supplies the resource array ids to fill it. The spinner shows
     * until an EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131062_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio131062_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131062_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131062_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131062_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131062_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * row, then runs pending auto-play with the same rule as onServiceConnected, clearing both
     * markers when a service was present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131062));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(0) is the activity's own private file, the same one savePlaybackState
        // writes listIndex to.
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = NO_AUTO_PLAY_TRACK;
            } else {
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

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * A stored mode name wins, and valueOf throws on an unknown name. Otherwise the playlist's
     * mode is used, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is (-1), plus the playlist's playback
     * state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * True only when both objects exist and the service's playlist is the same as this one. Most
     * UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Visibility is restored explicitly because the blink may have stopped while the time was
     * hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress view on the refresh item. Before the menu exists, progressPending defers
     * this to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);

            pending = false;
        } else {
            // The menu is not created yet, show the progress once it is
            pending = true;
        }

        progressPending = pending;
    }

    /**
     * Zeroes the seek bar, found lazily if needed, and shows 0:00.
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
     * Removes the spinner view and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when the
     * view is not cached yet, and the one-second progress loop starts while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent, because the intent names only
     * the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131062.PlaylistManager.action.SAVE", null, this, Radio131062_PlaylistManager.class);

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio131062_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    // Brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the background loop reads; it is dereferenced
         * without a check, so it must be set before execute.
         */
        Radio131062 activity;

        /**
         * Walks every row until cancelled and returns whether any cache flag or status changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Only runs with a playlist and a bound cache service; isCacheEnabled and
            // isAutoDownloadEnabled are read once per run.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playback status is reconciled as well as the
                // cached flags.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED row without the flag gets the flag if the
                                // file exists, and otherwise drops to NONE.
                                if (cacheItem.cached) {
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

                                // QUEUED rows start downloading when auto-download is allowed. A
                                // PLAYING or STREAMING row that is not the service's current item
                                // drops to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // For the current item the status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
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
                    // Without the audio service, only the cached flags are reconciled with the
                    // files on disk.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String uri = trackItem.uri;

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

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the run changed something and was not cancelled.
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
