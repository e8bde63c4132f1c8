/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives the bound AudioService with
 * play, pause, stop, previous and next intents, and mirrors the service's state through local
 * broadcasts that update the title, elapsed time and play/pause buttons. The playlist is either
 * built at once from resource arrays or loaded or expanded by Radio131079_PlaylistManager, whose
 * broadcasts hand back a playlist that is then reconciled with the one the service holds. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so code that needs the service checks audioService for null first. Row context-menu actions set
 * ringtones after a write-settings and storage-permission sequence that carries the request in
 * pendingRequestCode and pendingResultCode, share text, manage cache downloads, or fetch track
 * info behind progress dialog 3 before showTrackInfo fills dialog 2.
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

public class Radio131079 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" style.
     */
    private static AndromoActivity.ActivityHelper menuHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background color from onToolbarSwatchReady, applied to the music_controls layout; a swatch
     * color of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it survives recreation under "StatusText", and the service
     * receiver compares it with the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it is null until the bind
     * completes, so code here checks it directly or goes through isCurrentPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters and clears it, so a receiver is registered at most
     * once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When null, the download, delete and download-then-play actions fall back to startService
     * intents aimed at AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info ScrollView: captured in onSaveInstanceState, restored in
     * onCreate, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo
     * for a new track.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2's sections; a null or empty value hides the section's heading, divider
     * line and field in onPrepareDialog, and each value is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(3), saved as a parcelable under
     * "GettingTrackInfo" so a recreated activity still has it, and cleared once info is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; while it is null, canceling the progress dialog does nothing.
     */
    TrackInfoTask currentTask;
    /**
     * Stream uri for which no stream metadata is fetched: hasNewHtml returns false for it, so
     * onPrepareDialog shows empty stream info at once; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that needs expanding; when true the playlist
     * goes through the playlist manager (load in onCreate and onRestart, save in onStop) instead
     * of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * and refreshAdapter first has both a playlist and the service consumes it and may start track
     * 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction was true at menu creation; null
     * before the menu exists or after the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before refreshMenuItem existed; onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady" so the request survives
     * recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; the dialog's close button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when isSamePlaylist matches, so that instance's current index and state are what
     * the rows show.
     */
    private Playlist playlist;
    private PlaybackController cacheConnectionState;
    /**
     * These views are found lazily with findViewById and cached; onStop clears trackTitleView and
     * seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Holds the value from StationNames.getStationId, filled in onCreate while still -1, and
     * passed to StationNames.getStationName when share text would otherwise be empty.
     */
    int accentColor = -1;

    /**
     * Ringtone action code (1 ringtone, 2 notification, 3 alarm) and playlist row waiting on a
     * permission step; -1 means none. They must outlive the confirm dialogs, the settings screen
     * and the permission result, and each decline path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, its text replaced for each message instead of building a new
     * Toast.
     */
    private Toast toast = null;

    /**
     * Replaced by applyToolbarTheme; the play, pause, stop, title and time views are tinted with
     * defaultTextColor.
     */
    private int defaultTextColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBindRequested keeps onStart from calling bindService again while a bind is pending;
     * onStop clears both flags after unbinding, while onServiceDisconnected clears only
     * serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the matching context-menu entries and their handlers; with these initial values, of the
     * ringtone, notification, alarm and share entries only share is added by
     * onCreateItemContextMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // true while the current time is hidden by the blink timer
    private boolean timeHidden = false;

    /**
     * Created with the constructing thread's looper; showTrackInfo and the info-fetch failure
     * paths post through it so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh create, -1 for none; it takes
     * precedence over autoPlayPending and is consumed once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Builds the service connections and the timer callbacks here because each refers to instance
     * fields of the enclosing activity.
     */
    public Radio131079() {
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is taken to be a ServiceBinder; the checks below still test
                // audioService for null before using it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                // sync up the UI with the current state of the service
                updatePlaybackUi();

                // Resumes blinking the elapsed time when reconnecting to a player that is paused
                // on this playlist.
                if (audioService != null && isCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlinking();
                }

                // Reconciles playlists: an empty or missing service playlist receives the UI's,
                // and a matching one replaces the UI's so its current index and state are shown.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null
                            && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // the service playlist may have preserved the playback state
                            playlist = servicePlaylist;
                            // Sets the player type and turns off the service's autoplay, as
                            // playTrack does when it hands over a playlist.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // the service does not have a playlist, so hand it the one in the UI
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Autoplay must not interrupt other playback: it proceeds only when the
                    // service is stopped, or is paused on a different playlist. Example: the
                    // service paused on this same playlist gives false, so relaunching the screen
                    // leaves the paused track in place.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit autoPlayTrack wins over the pending autoplay of track 0; both
                    // are cleared even when no playback starts, so autoplay is tried at most once.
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
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                                                 IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
                        .get();
                cacheServiceBound = true;
                // Switches the cache service to audio_cache.dat before merging this screen's
                // Radio131079_cache.dat into it, so the merge targets the switched file.
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.mergeCachedFile("Radio131079_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                cacheConnectionState = null;
            }
        };

        // Each tick flips the elapsed-time view between visible and invisible; timeHidden records
        // which state it is in, and nothing happens until the view has been found.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int newMode;
                    if (timeHidden) {
                        newMode = View.VISIBLE;
                    } else {
                        newMode = View.INVISIBLE;
                    }

                    timeCurrentView.setVisibility(newMode);
                    timeHidden = !timeHidden;
                }
            }
        });

        // Polls the service once a second: it shows the position, with -1 meaning no position and
        // shown as 0:00, and reposts itself on the seek bar or time view only while the service
        // reports playing, so pausing or stopping ends the loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int secs = audioService.getPosition();
                        if (secs != -1) {
                            seekBar.setProgress(secs);
                            setTimeText(TimeFormatter.format(secs));
                        } else {
                            seekBar.setProgress(secs);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int secs = audioService.getPosition();
                        if (secs != -1) {
                            setTimeText(TimeFormatter.format(secs));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Formats R.string.listening_to with a name built from the item. Example: title "Song", artist
     * "A", year "1999" and no album give "Song (A, 1999)", and a shareable item then gets " " plus
     * its uri. A blank title falls back to the uri alone without details or sharing, and a null
     * item or blank title and uri formats an empty name.
     */
    private String buildTitleText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    titleText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean haveAlbum = (album != null && album.length() > 0) ? true : false;
                boolean haveYear = (year != null && year.length() > 0) ? true : false;
                // Details go in parentheses, comma-separated in the order artist, album, year,
                // skipping blanks; only an album "LP" and year "2001" give "Song (LP, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                titleText = title;
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    /**
     * Records the action and row first so the rationale dialog and onRequestPermissionsResult can
     * act on them later. With WRITE_EXTERNAL_STORAGE already granted it sets the sound now and
     * clears them; otherwise it shows a rationale dialog or requests the permission, passing the
     * action code as the request code so onRequestPermissionsResult can map the answer back.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code does
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingResultCode = -1;
        } else {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShowRationale) {
                String question = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(question, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio131079.this.pendingRequestCode = -1;
                                Radio131079.this.pendingResultCode = -1;
                                break;
                            // Only the positive answer keeps the pending values, for
                            // onRequestPermissionsResult to use.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131079.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio131079.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                Radio131079.this.pendingRequestCode = -1;
                                Radio131079.this.pendingResultCode = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum
     * age; PlaylistManagerReceiver handles the PLAYLIST_LOADED broadcast, and PLAYLIST_NOT_LOADED
     * makes it call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.fenvetor.maryland.Radio131079.PlaylistManager.action.LOAD", null, this, Radio131079_PlaylistManager.class);
        i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131079_playlist.json");
        i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    /**
     * With currentTask null, canceling the progress dialog no longer cancels anything.
     */
    void clearTrackInfoTask() {
        this.currentTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    /**
     * Clears the fetch state at once, then posts to the handler so the dialog changes run on the
     * handler's thread: it removes progress dialog 3, fills the track-info fields and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 stream) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio131079.this.removeDialog(3);
                    String shoutcastText;
                    // TrackInfo2.empty() is compared by reference; that instance and null both
                    // mean no stream data, so the Shoutcast section ends up empty and hidden.
                    if (stream != null && stream != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty stream song title goes below the item title after a blank
                        // line, so "Station" and "Song" become "Station", an empty line, then
                        // "Song".
                        if (stream.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + stream.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online.
                        String statusText = Radio131079.this.getString(stream.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The listener line gets the current and unique counts; peak, max and
                        // bitrate each get their own line, all joined with the platform line
                        // separator.
                        String currentText = Radio131079.this.getString(R.string.metadata_current_listeners,
                                new Object[]{Integer.valueOf(stream.currentListeners), Integer.valueOf(stream.uniqueListeners)});
                        String peakText = Radio131079.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stream.peakListeners)});
                        String maxText = Radio131079.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stream.maxListeners)});
                        String bitrateText = Radio131079.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stream.bitrate)});
                        shoutcastText = statusText + nl + currentText + nl + peakText + nl + maxText + nl + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared on this path, so dialog 2 hides those
                    // sections and shows title, stream details and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown track starts its description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the UI playlist and to the service's playlist, stores its name
     * under "PLAYLIST_MODE" for getPlaylistMode, and toasts only a non-empty message, so menu
     * choices that pass null change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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

        SharedPreferences preferences = this.getPreferencesForPlaylist();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Works like setPlaylistMode, but reaches the service through setRepeatMode and stores the
     * name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPreferencesForPlaylist();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a dismissal
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(question);
        dialogBuilder.setPositiveButton(R.string.ALLOW, onClickListener);
        dialogBuilder.setNegativeButton(R.string.DENY, onClickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        Dialog dlg = dialogBuilder.create();
        dlg.show();
    }

    /**
     * The argument says whether the service is playing; pause is shown and play hidden only when
     * the service plays this screen's playlist. Example: the service playing another screen's
     * playlist leaves play visible here.
     */
    private void updateControls(boolean playing) {
        boolean showPlay = playing && isCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri other than lastBadHtml; while lastBadHtml is null, any non-null uri
     * counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Reached when the app may not write system settings. The positive answer opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the action through ensureStoragePermission; other answers drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingResultCode = position;
        String question = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(question, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio131079.this.pendingRequestCode = -1;
                        Radio131079.this.pendingResultCode = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        Radio131079.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        Radio131079.this.pendingRequestCode = -1;
                        Radio131079.this.pendingResultCode = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        });
    }

    // brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, after moving its current index to the service's track
        // when needed. If the service holds a playlist that differs from the UI's and is not the
        // same playlist as the new one, it returns early and the service keeps its own.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Prefers the service playlist's index while it still points at the service's
                    // current item; otherwise looks that item up in newPlaylist, first by equality
                    // and then by uri. Example: the service index is -1 but the current item's uri
                    // sits at row 6 of newPlaylist, so row 6 becomes current.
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

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied whether or not an index was resolved.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color, and if the theme attribute is
     * missing the previous defaultTextColor stays. toolbarTextColor then takes the theme's accent
     * color with defaultTextColor as its default, and the control icons and texts are tinted with
     * defaultTextColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.defaultTextColor = textColor;
            }
        } else {
            this.defaultTextColor = textColor;
        }
        this.toolbarTextColor = this.defaultTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultTextColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.defaultTextColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.defaultTextColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live item, and
     * telephony for a ringtone; the first failure shows a long toast. On success it hands the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     * getRingtoneTypeName, used in two of the toasts, accepts only 1, 2 and 4.
     */
    private void setAsRingtone(int position, int type) {
        int trackIndex = position;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem prototype;
            if (this.playlist != null) {
                prototype = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    prototype = this.playlist.getItem(trackIndex);
                }

                if (prototype != null) {
                    if (prototype.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are
                    // allowed without telephony.
                    if (!this.isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", prototype);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the row current, takes the item from the adapter (so position must be an adapter
     * position), hands the playlist to the service and starts it with a play intent naming the
     * row. Clearing trackTitleView makes updatePlaybackUi fetch the new now-playing title.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }

        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // Binds with the same intent whenever no binding exists, even if one is pending; once
            // bound, the UI is updated at once and onServiceConnected is not waited for.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Stores the text in statusText so it is saved across recreation, then shows it once the title
     * view is found.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound; 3 and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int typeId) {
        int id;
        switch (typeId) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
            case 4:
                id = R.string.alarm_sound;
        }

        return this.getString(id);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist shell (path, saved shuffle mode, repeat OFF, id set to the class
     * name) as the manager's current playlist, then sends an EXPAND request with the track
     * resource array ids, the JSON file name and SAVE_AFTER_EXPANDING. The PLAYLIST_EXPANDED
     * broadcast takes the result and hides the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131079.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Radio131079_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131079/radio_playlist_515079_504518_131079";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist playlist = builder.build();
        Radio131079_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131079_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131079_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131079_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131079_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131079_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState. With both a playlist and the service, it
     * applies the same autoplay rules as onServiceConnected, so autoplay runs in whichever of the
     * two first finds both.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio131079);
            this.recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without pending autoplay it returns before the flag reset, leaving
                // autoPlayPending false as it was.
                if (!this.autoPlayPending) {
                    return;
                }

                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; getPreferences, used for
     * listIndex and the saved player state, is private to this activity instead.
     */
    private SharedPreferences getPreferencesForPlaylist() {
        return this.getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; without one, the UI playlist, then the service, then SEQUENTIAL supply
     * it. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String modeName = this.getPreferencesForPlaylist().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode prefValue = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
        if (prefValue == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            prefValue = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return prefValue;
    }

    /**
     * Stores the first fully visible row for refreshAdapter to scroll back to, using 0 when the
     * layout manager reports -1 for no such row, plus the playlist's playback state name and
     * current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * the UI's; UI updates, broadcast handling and the prev/next buttons depend on it.
     */
    private boolean isCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forces the time view visible after stopping the timer, so stopping mid-blink does not leave
     * it hidden.
     */
    private void stopTimeBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present it swaps in the menu_progress action view; otherwise
     * progressActive remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_progress);
            this.progressActive = false;
        } else {
            this.progressActive = true;
        }

    }

    /**
     * Puts the seek bar, when one is found, and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Removes the progress action view and drops any remembered progress request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressActive = false;
    }

    /**
     * Acts only when the service holds this playlist. The title is set only while trackTitleView
     * is null, that is before the first lookup or after playTrack or onStop cleared it; the time
     * shows the position, and while playing the once-a-second updater is started.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isCurrentPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int secs = this.audioService.getPosition();
                    String time;
                    if (secs != -1) {
                        time = TimeFormatter.format(secs);
                    } else {
                        time = "0:00";
                    }

                    this.setTimeText(time);
                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updateControls(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.fenvetor.maryland.Radio131079.PlaylistManager.action.SAVE", null, this, Radio131079_PlaylistManager.class);
        i.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131079_playlist.json");
        Radio131079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startTimeBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row, which
        // onContextItemSelected decodes. Track info (group 6) needs a non-null item, and the
        // ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics hooks: the screen title here and the fixed type "Radio" below.
        return this.getString(R.string.Radio131079_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return menuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen: if the app may now write
        // settings, a pending ringtone action moves on to the storage-permission step; otherwise
        // it is dropped. super sees every result either way.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; -1 in either means the action was already
                // dropped.
                if (this.pendingRequestCode != -1 && this.pendingResultCode != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingResultCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            // Play hands the UI playlist to the service and starts at its current index, or at 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // UI playlist's current index moves and the list is redrawn to show it.
                if (this.isCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
                // with a toast.
                Playlist.ShuffleMode playlistMode = this.getPlaylistMode();
                String shuffleMessage;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMessage = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleMessage);
                } else {
                    shuffleMessage = this.getString(R.string.audio_shuffle_is_off);
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleMessage);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        String singleTrackMessage = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleTrackMessage);
                        break;
                    case ONE_TRACK:
                        String allTracksMessage = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allTracksMessage);
                        break;
                    case ALL_TRACKS:
                        String repeatOffMessage = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track position as the menu item id and the action as the
        // group id. Both must keep that layout.
        int position = item.getItemId();
        // An id of -1 does not name a row, so super handles the item.
        if (position != -1) {
            Intent intent;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm run the write-settings check first, then the
                // storage-permission step; each returns true even when a dialog defers the work.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // Shares the formatted title text of the row, with the station name as the
                    // fallback when the built text is empty.
                    if (this.shareAllowed) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String title = this.buildTitleText(audioItem);
                                if (title.length() == 0) {
                                    String stationName = StationNames.getStationName(this, this.accentColor);
                                    title = this.getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the
                // info fetch.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the item, then plays it. The play intent (row, player type, playlist
                // id, manager prefix, title) and a load intent for the saved playlist are wrapped
                // in PendingIntents with separate request codes from NotificationIds.next, then
                // handed to the cache service directly or through a DOWNLOAD intent with AUTOPLAY
                // set. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int reqCode = NotificationIds.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent playLaterIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                            playLaterIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                            playLaterIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playLaterIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playLaterIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131079_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playLaterIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio131079_PlaylistManager.createLoadIntent(this, "Radio131079_playlist.json");
                            playLaterIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent notifyIntent = PendingIntent.getService(this, reqCode, playLaterIntent, 0);
                            if (notifyIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(audioItem.uri, false, true, notifyIntent);
                                } else {
                                    intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", notifyIntent);
                                    this.startService(intent);
                                }
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Download only: the direct call, or a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                // Canceling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Plays the row, as a tap on it does.
                case 15:
                    this.playTrack(position);
                    getEventPrefix();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the row is the service's current track of this
                // playlist; otherwise the selection falls through and is still reported as
                // handled.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Resets the row's stored progress to 0, stopping playback first when the row is
                // the one playing; the list is redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Any known group ends up here, so its selection counts as handled even when nothing
            // was done.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and the list, restores track-info state, then obtains the playlist: it
        // waits for the manager's broadcast when a load or expand is already running, requests a
        // load when the playlist is expandable, and otherwise builds it at once from the resource
        // arrays.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio131079_activity_title);
        boolean fromNotification = false;
        boolean hasMetadataState = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // Only a fresh create reads AutoPlayTrack, so recreating the activity does not restart
            // a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Inflates the radio controls into the music_controls stub; the buttons looked up below
        // live in that layout, so this step must come first.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView: playTrack and the list-redraw paths use
        // recyclerView without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getStationId(this);
        }

        // Restores the track-info dialog state; a restored pendingTrackItem marks a fetch that was
        // still in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasMetadataState = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launches from a notification or from a recreation do not autoplay.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // A running load or expand will broadcast its result, so nothing new is started; only a
        // fresh create works out whether the refresh action is needed.
        if (Radio131079_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio131079_track_types, R.array.Radio131079_track_files);
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }

            // Shows progress only for an expand, not for a plain load.
            if (Radio131079_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio131079_track_types, R.array.Radio131079_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Requests the saved playlist with a maximum age of 86400000 ms (one day), or 0
                // while track info is shown or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !hasMetadataState ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays with the saved shuffle mode and repeat OFF, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio131079/radio_playlist_515079_504518_131079";
                builder = builder.addTracks(this, R.array.Radio131079_track_files, R.array.Radio131079_track_titles, R.array.Radio131079_track_descriptions,
                        R.array.Radio131079_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        }

        // Volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adLayout);
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle("");
                dialogBuilder.setView(this.trackInfoView);
                dialogBuilder.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return dialogBuilder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            // Removing the dialog makes the next showDialog(3) build it anew and
                            // run onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that refreshMenuItem is set.
            if (this.progressActive) {
                this.showRefreshProgress();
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
        View adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, (LinearLayout) adLayout);
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position and state before the playlist is rebuilt.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text: the service's now-playing text, unless it is the no_track string,
                // plus the current item's uri when shareable; without a service track, the UI
                // playlist's current item through buildTitleText; an empty result falls back to
                // the station name.
                String titleText = "";
                String trackTitle;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        titleText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (titleText.length() > 0) {
                            titleText = titleText + " ";
                        }

                        titleText = titleText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    titleText = this.buildTitleText(audioItem);
                }

                if (titleText.length() == 0) {
                    trackTitle = StationNames.getStationName(this, this.accentColor);
                    titleText = this.getString(R.string.listening_to, trackTitle);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", titleText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Saves the list position on each pause so refreshAdapter can scroll back to it.
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                String titleText;
                if (text != null) {
                    // An empty title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    text.setText(titleText);
                }

                // Each section follows one rule: a non-empty value shows its heading, divider line
                // and text, otherwise all three are hidden.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView field = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoArtist);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                field = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoAlbum);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                field = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoYear);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                field = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoShoutcast);
                        field.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                field = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (field != null) {
                        field.setText(this.trackInfoDescription);
                        field.setVisibility(View.VISIBLE);
                        // Restores the scroll offset by posting, so it runs after layout; only the
                        // description section does this.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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

                    if (field != null) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the uri equals lastBadHtml, in which case
            // empty info is shown at once; other items read tags from an asset or from a URL. A
            // missing item posts the error runnable.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamMetadataTask icyTask = new StreamMetadataTask(new Radio131079StreamCallback(this, item));
                        this.currentTask = icyTask;
                        icyTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    final AudioItem imageItem = item;
                    this.pendingTrackItem = item;
                    TrackInfoCallback callbacks = new Radio131079TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        this.currentTask = assetTask;
                        try {
                            // Asset uris are relative to the playlist folder when one is set, e.g.
                            // folder "Radio131079" and uri "a.mp3" open "Radio131079/a.mp3".
                            String path = item.uri;
                            String assetsPath = this.playlist != null ? this.playlist.folder : null;
                            if (assetsPath != null && !"".equals(assetsPath)) {
                                path = assetsPath + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio131079NoInfoRunnable(this, imageItem));
                            }
                        }
                    } else {
                        UrlInfoTask fileTask = new UrlInfoTask(callbacks);
                        this.currentTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio131079ErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingResultCode = -1;
    }

    @Override
    protected void onRestart() {
        // Returning to an expandable playlist refreshes ads and re-syncs from the manager's
        // recorded status: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
        // any other status does nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio131079_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The scroll offset is captured and saved only while dialog 2 is showing; otherwise no
        // offset goes into the bundle and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View view;
        if (this.showingTrackInfo && this.trackInfoView != null) {
            view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the service once per start, registers the three receivers, then syncs the UI with
        // what the service already holds.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START intent carries player type 3, the same value the play button's request
            // passes.
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // undoes what onStart set up and forgets the cached views.
        super.onStop();
        if (this.playlistExpandable && !Radio131079_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        LinearLayout ll;
        if (color != -1) {
            this.toolbarColor = color;
            ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. For a loaded or expanded playlist, samePlaylist is
         * computed before the UI playlist is replaced: it is true when the service has no playlist
         * or holds the old one. The new playlist gets repeat OFF and the saved shuffle mode, is
         * reconciled with the service and shown, and is handed to the service when samePlaylist is
         * true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;
            Playlist newPlaylist;
            if ("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio131079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saves the loaded playlist through the manager; the expanded case below skips
                    // this because its EXPAND request carried SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio131079_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if (!"com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131079.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, ending the refresh progress; PLAYLIST_SAVED
                // needs none. A status name that is not a PlaylistStatus constant makes valueOf
                // throw.
                String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            if (Radio131079.this.isCurrentPlaylist()) {
                String stateString;
                if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                    intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show pause and stop blinking; Stopped resets the time
                    // and shows play; Paused shows play and blinks the time. The list is redrawn
                    // afterwards for any state.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControls(true);
                            stopTimeBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopTimeBlinking();
                            // Stopping blanks the title unless it already reads the no_track
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            stopTimeBlinking();
                            break;
                        case Paused:
                            updateControls(false);
                            startTimeBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service's position in seconds moves the seek bar, when present, and the
                    // time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int secondsPlayed = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(secondsPlayed));
                    }
                } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateString = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty one arriving while stopped blanks
                    // the title instead, unless the title reads no_track.
                    if (stateString == null || stateString.length() == 0) {
                        stateString = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        stateString = "";
                    }

                    setTrackTitle(stateString);
                } else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message, when it sends one.
                    stateString = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                    if (stateString != null) {
                        setTrackTitle(stateString);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with files on disk and with current playback in the
     * background, then redraws the list if anything changed. Cancellation is checked before each
     * item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio131079 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refresh = false;
            if (playlist != null && activity.audioCacheService != null) {
                // onWiFi holds CacheSettings.isCacheEnabled and clearOnSwitch holds
                // CacheSettings.isAutoDownloadEnabled.
                boolean onWiFi = CacheSettings.isCacheEnabled();
                boolean clearOnSwitch = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the service, each row is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameTrackItem = item.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // A cached flag stays only while caching is enabled and the
                                    // file exists, otherwise it is cleared; a DOWNLOADED entry
                                    // without the flag gets it when the file is there, or goes
                                    // back to NONE.
                                    if (!(onWiFi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable non-live
                                // items start downloading; PLAYING or STREAMING marks left on rows
                                // other than the service's current one become STOPPED.
                                if (clearOnSwitch && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrackItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left alone when stopped.
                            if (samePlaylist && sameTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached flags and DOWNLOADED entries are
                    // reconciled; playback marks are untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (onWiFi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWiFi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                refresh = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether the list needs a redraw.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!this.isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
