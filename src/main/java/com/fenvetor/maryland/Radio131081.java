/*
 * Runs one radio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by calling it directly and starting it with play, pause, stop, next
 * and previous intents. An expandable playlist comes from Radio131081_PlaylistManager, whose LOAD,
 * EXPAND and SAVE results arrive as local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist and adapter. AudioServiceReceiver mirrors playback state, position and now-playing text
 * into the controls, but only while the service holds this same playlist. onStart binds the
 * service and registers the receivers, and onStop undoes both, so service-dependent code must cope
 * with audioService being null.
 */
package com.fenvetor.maryland;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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
import android.support.v7.widget.RecyclerView.Adapter;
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

import com.fenvetor.maryland.AudioService.PlaybackState;
import com.fenvetor.maryland.Playlist.AdvanceMode;
import com.fenvetor.maryland.Playlist.LoadMode;
import com.fenvetor.maryland.Playlist.RepeatMode;
import com.fenvetor.maryland.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own button, row-click and row context-menu listener, so the control buttons and
 * every PlaylistAdapter row route back into onClick, onItemClick and onCreateItemContextMenu in
 * this class.
 */
public class Radio131081
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText so a recreated activity shows it
     * again, and it is compared with the no_track string to decide whether a stop or a now-playing
     * change should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. Each cache action checks it for null and, where it is
     * missing, starts AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled on each loop pass and
     * skips the adapter refresh once cancelled.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; captured in onSaveInstanceState and applied again
     * in onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog (id 2): showTrackInfo fills them,
     * onPrepareDialog copies them into views, and the bundle carries them across recreation under
     * matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown. When it is
     * restored from the bundle, onCreate reloads an expandable playlist with maximum age 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Background task started by onPrepareDialog for dialog 3; cancelling that dialog or
     * destroying the activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTaskRunning;
    /**
     * Compared with a live stream's URI by isNewHtml; when they match, onPrepareDialog shows the
     * dialog at once with TrackInfo2.empty() and starts no metadata fetch. Being volatile, reads
     * see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It selects
     * the manager-based load path in onCreate and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first of onServiceConnected
     * or setupPlaylistAdapter to run with both a playlist and a service uses it up, playing track
     * 0 only if canAutoPlay allows.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh item stays in the options menu; it is only set for expandable
     * playlists and is saved in the bundle.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaybackController cacheController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Station id from StationNames, used for the fallback share text; -1 until onCreate fills it.
     */
    int colorIndex;
    /**
     * pendingRequestCode holds the sound request number (1, 2 or 3 as in the context menu groups)
     * and pendingRequestType the playlist position it applies to. They live across the permission
     * dialogs and the system settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestType;
    private PlayerType playerType;
    private Toast toast;
    private int accentColor;
    private int textColor;
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped on every progressBlinker tick; the view's visibility is set from the old value
     * before flipping.
     */
    private boolean progressBlinkOn;
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index read from the launching intent's AutoPlayTrack extra, only when there is no
     * saved state; -1 means none. When set, it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and builds the service connections and Runnables, which capture this
     * instance. Handler() with no argument binds to the looper of the constructing thread, so
     * posted work later runs there.
     */
    public Radio131081() {
        this.colorIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.textColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection for AudioService, bound in onStart and again from playTrack when not yet
        // bound.
        this.audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference yields the service object;
                // from then on the activity calls methods on it directly as well as sending
                // intents.
                Radio131081.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Radio131081.this.audioServiceBound = true;
                Radio131081.this.updateNowPlayingUi();
                // While the service is paused on this playlist, the time display is kept
                // blinking.
                if (Radio131081.this.audioService != null && Radio131081.this.isPlayingThisPlaylist() && Radio131081.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio131081.this.progressBlinker != null) {
                        Radio131081.this.progressBlinker.start();
                    }
                }
                // Reconciles the two playlists: when the service holds a non-empty playlist that
                // isSamePlaylist with ours, its object replaces ours so both share one cursor and
                // state; when it holds nothing, ours is handed over. A different non-empty service
                // playlist is left as is.
                if ((Radio131081.this.playlist != null) && (Radio131081.this.audioService != null)) {
                    Playlist servicePlaylist = Radio131081.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio131081.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio131081.this.playlist = servicePlaylist;
                            Radio131081.this.audioService.playerType = 3;
                            Radio131081.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio131081.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio131081.this.audioService.setPlaylist(Radio131081.this.playlist);
                        Radio131081.this.audioService.playerType = 3;
                        Radio131081.this.audioService.setAutoPlay(false);
                    }
                    // Auto-play may only interrupt a stopped service or one paused on another
                    // playlist. Example: service paused on this playlist with autoPlayTrack 2, so
                    // nothing plays, yet the request is still cleared below and will not fire
                    // later.
                    boolean canAutoPlay = Radio131081.this.audioService.isStopped() || (Radio131081.this.audioService.isPaused() && !Radio131081.this.playlist.isSamePlaylist(Radio131081.this.audioService.getPlaylist()));
                    if ((Radio131081.this.autoPlayTrack >= 0)) {
                        if (canAutoPlay) Radio131081.this.playTrack(Radio131081.this.autoPlayTrack);
                        Radio131081.this.autoPlayTrack = -1;
                        Radio131081.this.autoPlayPending = false;
                    } else if (Radio131081.this.autoPlayPending) {
                        if (canAutoPlay) Radio131081.this.playTrack(0);
                        Radio131081.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio131081.this.audioServiceBound = false;
            }
        };
        // Connection for AudioCacheService; on connect it switches to audio_cache.dat and then
        // merges Radio131081_cache.dat, in that order.
        this.cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Radio131081.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Radio131081.this.cacheServiceBound = true;
                Radio131081.this.audioCacheService.switchCurrentFile("audio_cache.dat");
                Radio131081.this.audioCacheService.mergeCachedFile("Radio131081_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio131081.this.cacheServiceBound = false;
                Radio131081.this.cacheController = null;
            }
        };
        // Each tick shows or hides the current-time text. It is started while this playlist is
        // paused and stopped, with the text forced visible, on Preparing, Playing and Stopped.
        this.progressBlinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (Radio131081.this.timeCurrentView != null) {
                    Radio131081.this.timeCurrentView.setVisibility(Radio131081.this.progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio131081.this.progressBlinkOn = !Radio131081.this.progressBlinkOn;
                }
            }
        });
        this.progressBlinkOn = false;
        this.handler = new Handler();
        // Polls the service once a second: the position goes to the seek bar when one exists and
        // always to the time text, -1 shows 0:00, and the Runnable reposts itself 1000 ms later on
        // whichever view is present only while the service reports playing, so pausing or stopping
        // ends the loop.
        this.progressUpdater = new Runnable() {

            @Override
            public void run() {
                if (Radio131081.this.audioService != null) {
                    int newPos;
                    if (Radio131081.this.seekBar != null) {
                        newPos = Radio131081.this.audioService.getPosition();
                        if (newPos != -1) {
                            Radio131081.this.seekBar.setProgress(newPos);
                            Radio131081.this.setCurrentTimeText(TimeFormatter.format(newPos));
                        } else {
                            Radio131081.this.seekBar.setProgress(newPos);
                            Radio131081.this.setCurrentTimeText("0:00");
                        }
                        if (Radio131081.this.audioService.isPlaying()) {
                            Radio131081.this.seekBar.postDelayed(Radio131081.this.progressUpdater, 1000);
                        }
                    } else {
                        newPos = Radio131081.this.audioService.getPosition();
                        if (newPos != -1) {
                            Radio131081.this.setCurrentTimeText(TimeFormatter.format(newPos));
                        } else {
                            Radio131081.this.setCurrentTimeText("0:00");
                        }
                        if (Radio131081.this.audioService.isPlaying()) {
                            Radio131081.this.timeCurrentView.postDelayed(Radio131081.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the listening_to sentence for a track. Without a title the URI is used; with one, any
     * artist, album and year are appended in parentheses in that order, comma separated. Example:
     * title Song, no artist, album Live, year 1999 gives Song (Live, 1999).
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable track also gets its URI after a space, so the text can be sent as a
                // link.
                if (track.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlayingText = title;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Storage-permission step for sound requests: with WRITE_EXTERNAL_STORAGE granted it maps
     * request 1, 2, 3 to sound types 1, 2, 4 and calls setItemAsSound at once; otherwise it asks,
     * through a rationale dialog or directly, using the request number as the permission request
     * code so onRequestPermissionsResult can finish.
     */
    private void setItemAsSoundWithPermission(int soundType, int itemIndex) {
        // Stored before the check because the rationale dialog's positive button later reads
        // pendingRequestCode rather than the soundType argument.
        this.pendingRequestCode = soundType;
        this.pendingRequestType = itemIndex;
        // Any result other than PackageManager.PERMISSION_GRANTED means the permission still has
        // to be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131081.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio131081.this.pendingRequestCode);
                                return;
                            default:
                                Radio131081.this.pendingRequestCode = -1;
                                Radio131081.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio131081.this.pendingRequestCode = -1;
                        Radio131081.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // The request code equals soundType, which onRequestPermissionsResult maps back to a
            // sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setItemAsSound(itemIndex, 1);
                break;
            case 2:
                setItemAsSound(itemIndex, 2);
                break;
            case 3:
                setItemAsSound(itemIndex, 4);
                break;
        }
        // Cleared only after a direct call; on the asking paths the values stay set until a dialog
        // answer or onRequestPermissionsResult clears them.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks Radio131081_PlaylistManager to load the saved Radio131081_playlist.json with the given
     * maximum age; PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts from
     * the manager.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.fenvetor.maryland.Radio131081.PlaylistManager.action.LOAD", null, this, Radio131081_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131081_playlist.json");
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Finishes a track info fetch: clears the running task and pending item, then on the handler's
     * thread closes the progress dialog (id 3), fills the trackInfo fields and opens the info
     * dialog (id 2). Artist, album and year are blanked, so onPrepareDialog hides those sections
     * here.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 streamInfo) {
        this.trackInfoTaskRunning = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String status;
                    Radio131081.this.removeDialog(3);
                    // A null result, or the very object returned by TrackInfo2.empty() (an
                    // identity test), shows just the title with no status section.
                    if (streamInfo == null || streamInfo == TrackInfo2.empty()) {
                        Radio131081.this.trackInfoTitle = trackItem.title;
                        status = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song, e.g. Station, newline, newline, Tune. The status text
                        // stacks online or offline, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio131081.this.trackInfoTitle = trackItem.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            Radio131081.this.trackInfoTitle = trackItem.title;
                        }
                        status = Radio131081.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio131081.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + newline + Radio131081.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + newline + Radio131081.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + newline + Radio131081.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    Radio131081.this.trackInfoShoutcast = status;
                    Radio131081.this.trackInfoArtist = "";
                    Radio131081.this.trackInfoAlbum = "";
                    Radio131081.this.trackInfoYear = "";
                    Radio131081.this.trackInfoDescription = trackItem.description;
                    // Reset so a newly shown dialog starts at the top rather than at the last
                    // saved scroll.
                    Radio131081.this.trackInfoScrollY = 0;
                    Radio131081.this.showingTrackInfo = true;
                    Radio131081.this.showDialog(2);
                    Radio131081.this.isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Drops the reference to the running task without cancelling it.
     */
    void clearTrackInfoTask() {
        this.trackInfoTaskRunning = null;
    }

    /**
     * Makes the next info dialog open at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Marks that no item is waiting for its info any more, so it is not saved into the bundle.
     */
    void clearPendingTrackInfoItem() {
        this.gettingTrackInfoItem = null;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, so every way out is handled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * holds this playlist, so playback of another playlist still shows play here. Buttons are
     * looked up lazily because they come from the controls ViewStub.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean playing = startPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A cached file counts only if the cache service is bound, the name is non-empty and the path
     * the service gives for it exists on disk.
     */
    private boolean isFileAvailable(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * A null URI is never new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Write-settings step: explains the need, then opens the system MANAGE_WRITE_SETTINGS screen
     * for this package with request code 50, and onActivityResult rechecks and resumes with the
     * stored request and position. Declining or cancelling drops them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        Radio131081.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio131081.this.pendingRequestCode = -1;
                        Radio131081.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio131081.this.pendingRequestCode = -1;
                Radio131081.this.pendingRequestType = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void setPlaylistAndSync(Playlist newPlaylist) {
        // Both callers pass this.playlist after replacing it with the new object, so the block
        // below runs when the service's playlist is a different object from the one just loaded.
        // If it is not even the same playlist, the service keeps its own and nothing is handed
        // over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Prefers the service playlist's own cursor; if that is -1 or names another
                    // item than the one the service plays, the playing item is searched in the new
                    // playlist by item, then by URI. Example: cursor 3 but playing item found at
                    // 4, so index 4 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so its rows show the same
                // state once handed over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast so quick messages replace the shown text instead of queueing; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be different
     * objects, then stores it as PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(ShuffleMode newMode, String msgToShow) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msgToShow != null && msgToShow.length() > 0) {
            showToast(msgToShow);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, to the local playlist field, and to stored
     * REPEAT_MODE; onClick reads the local field to pick the next step of the cycle.
     */
    private void setRepeatMode(RepeatMode newMode, String msgToShow) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getPreferences3();
        if (settings != null) {
            Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msgToShow != null && msgToShow.length() > 0) {
            showToast(msgToShow);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled arrays: an empty AUTOMATIC playlist with the saved
     * shuffle mode and repeat OFF becomes the manager's current playlist first, then the EXPAND
     * request carries the array resource ids and asks for a save afterwards. The spinner is hidden
     * on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131081_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131081/radio_playlist_515079_504518_131081";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131081_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131081_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131081_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131081_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131081_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131081_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * listIndex stored by savePlaylistState, or row 0 when none is stored.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131081));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // Auto-play here starts only when the service is stopped, or paused on another
            // playlist; a service paused on this playlist is not restarted. The flags are cleared
            // either way, so the request is used up even when it does not fire.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean samePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist2)) {
                        playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE; listIndex
     * and player state go to this activity's own getPreferences(0) instead.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back in order: stored PLAYLIST_MODE, local playlist, service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getPreferences3();
        String modeName = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        ShuffleMode shuffleMode = modeName != null ? ShuffleMode.valueOf(modeName) : null;
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row (0 when the layout manager returns -1), plus the
     * playlist's playback state name and current index. Runs on pause and before a manual refresh,
     * and is skipped while the layout manager is null.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist with ours, whether or not
     * anything is playing; most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant; earlier versions need none,
        // so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so only devices reporting no phone radio
     * return false; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService("phone");
        if (tManager == null) {
            return true;
        }
        if (tManager.getPhoneType() == 0) {
            return false;
        }
        return true;
    }

    /**
     * With the menu item present its action view becomes the progress layout; without it,
     * progressActive is set so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void showRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_progress);
            this.progressActive = false;
            return;
        }
        this.progressActive = true;
    }

    private void hideRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressActive = false;
    }

    /**
     * Refreshes title, time and buttons from the service only when it holds this playlist. The
     * title is written only while trackTitleView is null, that is after playTrack or onStop
     * cleared it; later titles come from broadcasts. While playing it starts progressUpdater.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, so it must be set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvetor.maryland.Radio131081.PlaylistManager.action.SAVE", null, this, Radio131081_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131081_playlist.json");
        Radio131081_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131081_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the settings screen opened by requestWriteSettingsPermission:
        // without the grant the request is dropped; with it, and both pending values still set,
        // the storage-permission step continues.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            } else if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                setItemAsSoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and starts it at the playlist's current index (0
     * without a playlist); pause and stop only send intents; previous and next drive the service
     * when it holds this playlist, else move the local cursor and redraw; the indicators step
     * shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so the
                // stored preference wins over the playlist field.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set by onCreateItemContextMenu; -1 marks an entry
        // that is not a per-row action and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Info request: remembers the item and opens the progress dialog; onPrepareDialog for id 3
        // then starts the fetch that suits the item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    this.gettingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound requests check the write-settings grant first and only then run the
            // storage-permission step. A disabled option breaks out and the method still returns
            // true.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // Share text comes from buildNowPlayingText, falling back to the
                            // station name from StationNames; a missing item or playlist shows an
                            // error toast instead.
                            String action = buildNowPlayingText(item);
                            if (action.length() == 0) {
                                action = getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.colorIndex)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", action);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads a downloadable, non-live item and plays it when done: a PendingIntent
            // wraps a PLAY intent for the position with this playlist's id, manager prefix, title
            // and a PendingIntent for loading Radio131081_playlist.json. Fresh request codes from
            // NotificationIds keep these PendingIntents from matching earlier ones.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestBase = NotificationIds.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent intent2 = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                        intent2.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent2.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131081_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            intent2.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio131081_PlaylistManager.createLoadIntent(this, "Radio131081_playlist.json");
                        intent2.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestBase, intent2, 0);
                        if (playIntent != null) {
                            // The bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same PendingIntent with AUTOPLAY set.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(item.uri, false, true, playIntent);
                            } else {
                                Intent intent3 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
                                intent3.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                intent3.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only: same checks as above, but no play intent and AUTOPLAY false.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item2.uri);
                            return true;
                        }
                        Intent i3 = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        i3.putExtra("com.fenvetor.maryland.extra.FROM_URI", item2.uri);
                        i3.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(i3);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case breaks and still
                // returns true.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        this.audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups start the row exactly like a row tap.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row belongs to the playlist in the service and
                // is playable; auto-play is turned off first.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets the row's cached progress to 0. When the row belongs to the playlist in the
            // service, playback in the service is stopped first.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean resetCacheState = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        resetCacheState = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        resetCacheState = true;
                    }
                    if (resetCacheState) {
                        Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Removes the item's cached file, directly through the bound service or else with
                // a DELETE intent.
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                        Intent i4 = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i4.putExtra("com.fenvetor.maryland.extra.FROM_URI", item2.uri);
                        startService(i4);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls ViewStub is inflated before play, pause and stop are looked
        // up, because they live in radio_controls.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131081_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id. A null inflate result
            // hides the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // R.id.recycler must exist in audio_main; it is used without a null check here, in
        // playTrack and in the previous, next and reset handlers.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean expanding = false;
        if (this.colorIndex == -1) {
            this.colorIndex = StationNames.getStationId(this);
        }
        // Restores the track info state and menu flags under the keys onSaveInstanceState writes;
        // a restored gettingTrackInfoItem means a fetch was interrupted.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                expanding = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent currentIntent = getIntent();
        boolean fromNotification = false;
        if (currentIntent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // play it again.
            this.autoPlayTrack = savedInstanceState == null ? currentIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState != null || fromNotification) {
            this.autoPlayPending = false;
        } else {
            this.autoPlayPending = true;
        }
        // While the manager is already loading or expanding, nothing new is requested and its
        // broadcast delivers the playlist; on a fresh start the expandable flag is recomputed so
        // the refresh item appears.
        if (Radio131081_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean bundled = Playlist.isExpandable(this, R.array.Radio131081_track_types, R.array.Radio131081_track_files);
                this.playlistExpandable = bundled;
                this.refreshNeeded = bundled;
            }
            if (Radio131081_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131081_track_types, R.array.Radio131081_track_files);
            // Expandable playlists are loaded from the saved JSON, with maximum age 0 when track
            // info is shown or being fetched and 86400000 ms otherwise.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                if (this.showingTrackInfo || expanding) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A non-expandable playlist is built right here from the track arrays and the
                // adapter set up at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131081/radio_playlist_515079_504518_131081";
                expander = expander.addTracks(this, R.array.Radio131081_track_files, R.array.Radio131081_track_titles, R.array.Radio131081_track_descriptions, R.array.Radio131081_track_types);
                expander.loadMode = LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                setupPlaylistAdapter();
            }
        }
        // With AudioManager.STREAM_MUSIC, the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Current rotation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Progress dialog shown while track info is fetched; onPrepareDialog for id 3 starts
            // the fetch each time it is shown.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds it anew and prepares a fresh fetch.
                        if (Radio131081.this.trackInfoTaskRunning != null) {
                            Radio131081.this.trackInfoTaskRunning.cancel(true);
                            Radio131081.this.trackInfoTaskRunning = null;
                            Radio131081.this.gettingTrackInfoItem = null;
                            Radio131081.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState reach its fields and scroll view. Closing or cancelling
                // clears showingTrackInfo, so the dialog is not restored after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(this.trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio131081.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio131081.this.showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareMenuVisible decides whether share is kept in the toolbar or removed from the menu.
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // MenuItem.SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; a spinner requested before the menu
        // existed is started now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference before the superclass tears down.
        if (this.trackInfoTaskRunning != null) {
            this.trackInfoTaskRunning.cancel(true);
            this.trackInfoTaskRunning = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean setChecked = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    setChecked = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    setChecked = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    setChecked = true;
                    break;
                }
                break;
            // State is saved first so the rebuilt playlist's adapter scrolls back to the same row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                setChecked = true;
                break;
            case R.id.goto_current_track:
                // This handler only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                setChecked = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                setChecked = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (unless it is no_track) plus
                // the playing item's URI when shareable, else the playlist's current item, else
                // the station name.
                String shareText = "";
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackName});
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{StationNames.getStationName(this, this.colorIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                setChecked = true;
                break;
        }
        if (setChecked) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are stored on every pause, so setupPlaylistAdapter can
        // restore them later.
        savePlaylistState();
        this.configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descriptionText;
        // Fills the info dialog each time it is shown from the trackInfo fields; an empty title
        // shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View divider1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text together when its value
                // is empty and shows all three otherwise; album, year, status and description
                // follow the same pattern.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (divider1 != null) {
                        divider1.setVisibility(View.GONE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (divider1 != null) {
                        divider1.setVisibility(View.VISIBLE);
                    }
                    if (divider2 != null) {
                        divider2.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View divider3 = this.trackInfoView.findViewById(R.id.album_heading);
                View divider4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (divider3 != null) {
                        divider3.setVisibility(View.GONE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (divider3 != null) {
                        divider3.setVisibility(View.VISIBLE);
                    }
                    if (divider4 != null) {
                        divider4.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View divider5 = this.trackInfoView.findViewById(R.id.year_heading);
                View divider6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (divider5 != null) {
                        divider5.setVisibility(View.GONE);
                    }
                    if (divider6 != null) {
                        divider6.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (divider5 != null) {
                        divider5.setVisibility(View.VISIBLE);
                    }
                    if (divider6 != null) {
                        divider6.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View divider7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View divider8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (divider7 != null) {
                        divider7.setVisibility(View.GONE);
                    }
                    if (divider8 != null) {
                        divider8.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (divider7 != null) {
                        divider7.setVisibility(View.VISIBLE);
                    }
                    if (divider8 != null) {
                        divider8.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View divider9 = this.trackInfoView.findViewById(R.id.description_heading);
                View divider10 = this.trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (divider9 != null) {
                        divider9.setVisibility(View.GONE);
                    }
                    if (divider10 != null) {
                        divider10.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (divider9 != null) {
                    divider9.setVisibility(View.VISIBLE);
                }
                if (divider10 != null) {
                    divider10.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description is laid out;
                    // scrolling earlier could be clamped to the old height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio131081.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by item kind and records it in trackInfoTaskRunning so it can be
            // cancelled.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried with StreamMetadataTask unless the URI equals
                    // lastBadHtml, which shows the dialog at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamMetadataTask.Callback resultCallback = new Radio131081StreamCallback(this, item);
                        StreamMetadataTask streamInfoTask = new StreamMetadataTask(resultCallback);
                        this.trackInfoTaskRunning = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoCallback resultCallback2 = new Radio131081TrackInfoCallback(this, item);
                // Assets are opened through AssetManager, prefixed with the playlist folder when
                // one is set, e.g. folder music and URI a.mp3 gives music/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(resultCallback2);
                    this.trackInfoTaskRunning = task;
                    try {
                        String assetFilePath = item.uri;
                        if (this.playlist != null && !(this.playlist.folder == null || "".equals(this.playlist.folder))) {
                            assetFilePath = this.playlist.folder + "/" + assetFilePath;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The dialog then shows the item's own title and description.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTaskRunning = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio131081NoInfoRunnable(this, item));
                            return;
                        }
                        return;
                    }
                }
                // Non-asset files are read by URI with UrlInfoTask and share the same
                // callback.
                UrlInfoTask infoTask = new UrlInfoTask(resultCallback2);
                this.trackInfoTaskRunning = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, an error runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Radio131081ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored
        // position; denial does nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case so a later request starts clean.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, returning to the screen follows the manager's stored status:
        // EXPANDED triggers another expansion, SAVED reloads with maximum age 86400000 ms.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio131081_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that a configuration change is under way; onPause sets it back to false.
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.audioServiceBound || this.audioServiceBinding)) {
            // Marked before bindService so a second onStart or playTrack before the connection
            // arrives does not bind twice.
            this.audioServiceBinding = true;
            Intent bindIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            // With Context.BIND_AUTO_CREATE, binding creates the service when it is not
            // running.
            bindService(bindIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop nulls it after unregistering,
        // keeping registrations paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving, skipped while the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio131081_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updateNowPlayingUi writes the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 leaves the controls background unchanged; the accent is applied
        // either way.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Derives the accent from the toolbar theme's text colour when given -1, otherwise uses the
     * argument, then tints play, pause and stop with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.accentColor = accentColor;
        }
        this.textColor = this.accentColor;
        int resId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId2 != 0) {
            this.textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId2), this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound: requires mounted external storage, a valid position, a
     * non-live item and, for ringtones, telephony; it then hands the item, playlist folder and
     * type to SetRingtoneService. Each failure shows a toast naming the reason.
     */
    private void setItemAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent;
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                } else if (hasTelephony() || type != 1) {
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily, since it comes from the inflated controls.
     */
    private void setCurrentTimeText(String formatted) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(formatted);
        }
    }

    /**
     * Sets the local cursor, then starts the service at that index; nothing is sent unless the
     * adapter has an item there and the service exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateNowPlayingUi writes the new track's title.
            this.trackTitleView = null;
            if (this.audioServiceBound) {
                updateNowPlayingUi();
            } else {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved and compared on later state changes.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their names; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies playlist manager results: LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ShuffleMode shuffleMode;
            RepeatMode repeatMode;
            Playlist playlist;
            if ("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it reflects whether the service
                // had no playlist or the old one.
                boolean isSamePlaylist = Radio131081.this.audioService != null && (Radio131081.this.audioService.getPlaylist() == null || Radio131081.this.audioService.getPlaylist().isSamePlaylist(Radio131081.this.playlist));
                repeatMode = RepeatMode.OFF;
                shuffleMode = Radio131081.this.getPlaylistMode();
                playlist = Radio131081_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio131081.this.playlist = playlist;
                    // Loaded playlists always start with repeat OFF and the stored shuffle mode.
                    Radio131081.this.playlist.repeatMode = repeatMode;
                    Radio131081.this.playlist.shuffleMode = shuffleMode;
                    Radio131081.this.setPlaylistAndSync(Radio131081.this.playlist);
                    Radio131081.this.setupPlaylistAdapter();
                    // The adopted playlist is written back through the manager right away.
                    Radio131081.this.savePlaylist();
                    if (isSamePlaylist) {
                        Radio131081.this.audioService.setPlaylist(Radio131081.this.playlist);
                        Radio131081.this.audioService.playerType = 3;
                    }
                    Radio131081.this.updateNowPlayingUi();
                    if (Radio131081.this.audioService != null && Radio131081.this.isPlayingThisPlaylist() && Radio131081.this.audioService.getState() == PlaybackState.Paused) {
                        if (Radio131081.this.progressBlinker != null) {
                            Radio131081.this.progressBlinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the bundled arrays are expanded instead.
                Radio131081.this.expandPlaylist();
            } else if ("com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean z2 = Radio131081.this.audioService != null && (Radio131081.this.audioService.getPlaylist() == null || Radio131081.this.audioService.getPlaylist().isSamePlaylist(Radio131081.this.playlist));
                repeatMode = RepeatMode.OFF;
                shuffleMode = Radio131081.this.getPlaylistMode();
                playlist = Radio131081_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio131081.this.playlist = playlist;
                    Radio131081.this.playlist.repeatMode = repeatMode;
                    Radio131081.this.playlist.shuffleMode = shuffleMode;
                    Radio131081.this.setPlaylistAndSync(Radio131081.this.playlist);
                    Radio131081.this.setupPlaylistAdapter();
                    if (z2) {
                        Radio131081.this.audioService.setPlaylist(Radio131081.this.playlist);
                        Radio131081.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Radio131081.this.hideRefreshAnimation();
            } else if (!"com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131081.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must name a PlaylistStatus; valueOf throws on any other
                    // string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio131081.this.hideRefreshAnimation();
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
     * Mirrors service broadcasts into the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio131081.this.isPlayingThisPlaylist()) {
                return;
            }
            String key;
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on a missing or
                // unknown name.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio131081.this.audioService != null) {
                            Radio131081.this.setTrackTitle(Radio131081.this.audioService.getNowPlayingText());
                        }
                        Radio131081.this.updatePlayPauseButtons(true);
                        if (Radio131081.this.progressBlinker != null && Radio131081.this.timeCurrentView != null) {
                            Radio131081.this.progressBlinker.stop();
                            Radio131081.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio131081.this.seekBar != null) {
                            Radio131081.this.seekBar.setProgress(0);
                        }
                        Radio131081.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio131081.this.seekBar == null) {
                            Radio131081.this.seekBar = (SeekBar) Radio131081.this.findViewById(R.id.seekbar);
                        }
                        if (Radio131081.this.seekBar != null) {
                            Radio131081.this.seekBar.setProgress(0);
                        }
                        Radio131081.this.setCurrentTimeText("0:00");
                        Radio131081.this.updatePlayPauseButtons(false);
                        if (Radio131081.this.progressBlinker != null && Radio131081.this.timeCurrentView != null) {
                            Radio131081.this.progressBlinker.stop();
                            Radio131081.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows no_track.
                        if (Radio131081.this.statusText != null && !Radio131081.this.statusText.equals(Radio131081.this.getString(R.string.no_track))) {
                            Radio131081.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio131081.this.updateNowPlayingUi();
                        Radio131081.this.updatePlayPauseButtons(true);
                        if (Radio131081.this.progressBlinker != null && Radio131081.this.timeCurrentView != null) {
                            Radio131081.this.progressBlinker.stop();
                            Radio131081.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio131081.this.updatePlayPauseButtons(false);
                        if (Radio131081.this.progressBlinker != null) {
                            Radio131081.this.progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their state icons follow.
                Adapter adapter = Radio131081.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text is updated.
                if (Radio131081.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    Radio131081.this.seekBar.setProgress(position);
                    Radio131081.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Radio131081.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0)));
                return;
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                key = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if (key == null || key.length() == 0) {
                    key = Radio131081.this.getString(R.string.no_track);
                } else if (!(Radio131081.this.audioService == null || Radio131081.this.audioService.getState() != PlaybackState.Stopped || Radio131081.this.statusText == null || Radio131081.this.statusText.equals(Radio131081.this.getString(R.string.no_track)))) {
                    key = "";
                }
                Radio131081.this.setTrackTitle(key);
                return;
            } else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED is ignored; an ERROR message replaces the title when present.
                if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                    key = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                    if (key != null) {
                        Radio131081.this.setTrackTitle(key);
                    }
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
     * Reconciles the cache service's records with the playlist on a background thread, then
     * redraws the rows on the UI thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131081 radio;

        CacheSyncTask() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged.booleanValue() && this.radio.recyclerView != null) {
                Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = this.radio.playlist;
            boolean itemsChanged = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.radio.isFileAvailable(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.isFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items start
                                // downloading; PLAYING or STREAMING records for items not now
                                // playing become STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                                    this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The item the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's state.
                            if (samePlaylist && sameItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag reconciliation runs; continue
                    // skips records already consistent.
                    int count = this.radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.radio.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.radio.isFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.radio.isFileAvailable(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether to redraw.
            return new Boolean(itemsChanged);
        }
    }
}
