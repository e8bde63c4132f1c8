/*
 * Shows one radio screen's playlist with play, pause, stop, previous and next controls, and hands
 * the actual playback to a bound AudioService. onCreate builds the views and gets the playlist:
 * either straight from resource arrays, or by asking the playlist manager service to load or
 * expand it. onStart binds the service and registers local broadcast receivers; onStop saves,
 * unbinds and unregisters. Playlist and service can arrive in either order, so both
 * onServiceConnected and refreshPlaylistView apply the one-time auto play and hand our playlist to
 * the service. A per-item context menu encodes the command in its group id and the track index in
 * its item id, and leads to a track info dialog, ringtone setting through two permission steps,
 * sharing, and cache actions.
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
 * Radio player activity.
 * <p>
 *
 * Shows the station playlist with playback controls.  Playback is done by
 * the AudioService, which we bind to and which reports its state to us
 * through local broadcasts.
 */
public class Radio131068 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * ActivityHelper for performing common operations.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Our Intent action for handling state change broadcasts from our AudioService.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.fenvetor.maryland.broadcast.STATE_CHANGED";

    /**
     * Our Intent action for handling now playing broadcasts from our AudioService.
     */
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Our Intent action for handling position change broadcasts from our AudioService.
     */
    private static final String BROADCAST_POSITION_CHANGED =
            "com.fenvetor.maryland.broadcast.POSITION_CHANGED";

    /**
     * Our Intent action for track change events.
     */
    private static final String BROADCAST_TRACK_CHANGED =
            "com.fenvetor.maryland.broadcast.TRACK_CHANGED";

    /**
     * Our Intent action for handling error broadcasts from our AudioService.
     */
    private static final String BROADCAST_ERROR =
            "com.fenvetor.maryland.broadcast.ERROR";

    /**
     * String key for a broadcast state value.
     */
    private static final String EXTRA_STATE =
            "com.fenvetor.maryland.extra.STATE";

    /**
     * String key for a broadcast position value.
     */
    private static final String EXTRA_SEEK_POSITION =
            "com.fenvetor.maryland.extra.SEEK_POSITION";

    /**
     * String key for a broadcast now playing text.
     */
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.fenvetor.maryland.extra.NOW_PLAYING_TEXT";

    /**
     * String key for a broadcast error message.
     */
    private static final String EXTRA_ERROR_MESSAGE =
            "com.fenvetor.maryland.extra.ERROR_MESSAGE";

    /**
     * String key for the audio type.
     */
    private static final String EXTRA_PLAYER_TYPE =
            "com.fenvetor.maryland.extra.PLAYER_TYPE";

    /**
     * String key for the index of the track to play.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.fenvetor.maryland.extra.TRACK_INDEX";

    /**
     * Background color for the music controls.
     */
    private int toolbarColor;

    /**
     * The current playlist
     */
    private Playlist playlist;

    /**
     * Holds value for the title.
     */
    private String statusText;

    /**
     * BroadcastReceiver for state, position and now playing updates
     * from the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * BroadcastReceiver for messages from the SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * BroadcastReceiver for messages from the playlist manager about
     * loading, saving and expanding the playlist.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * BroadcastManager instance for sending and receiving broadcast messages.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Our audio service for playing music.
     */
    private AudioService audioService;

    /**
     * Flag indicates whether we are bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Flag indicates whether binding to the audio service has been requested.
     */
    private boolean serviceBindingRequested = false;

    /**
     * Our audio cache service for caching files.
     */
    private AudioCacheService audioCacheService;

    /**
     * Flag indicates whether we are bound to the audio cache service.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackController cacheConnectionRef;

    /**
     * Task that brings the cache states of the playlist items up to date.
     */
    private CacheSyncTask cacheTask;

    /**
     * Holds reference to the the track info view.
     */
    private View trackInfoView;
    /**
     * Save the top Y of the track info scroll view.
     */
    int trackInfoScrollY;
    /**
     * Our last metadata.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    /**
     * These and the three fields above are filled by showTrackInfo, saved in onSaveInstanceState
     * and read back in onCreate, so the track info dialog can be rebuilt after recreation.
     * onPrepareDialog hides the heading, divider and text of any section whose value is null or
     * empty.
     */
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * We are working to get metadata for this item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Remember the current metadata task.
     */
    TrackInfoTask currentMetadataTask;

    /**
     * Flags set when showing track information.
     */
    boolean showingTrackInfo;
    /**
     * isNewBadHtml compares an item's uri with this value. A live item whose uri equals it skips
     * the stream metadata task and gets empty info. The value is carried across recreation under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Flag indicates whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Flag indicating we should begin playing when
     * the service connects.
     */
    private boolean autoPlayPending;

    /**
     * Retaining instance flag.
     */
    private boolean retainingInstance;

    /**
     * Our RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for our RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item for Refresh Action.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag set if we need to start animation on the refresh action
     * after we are ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag set if we need to show the refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Temporary id used when an operation to set a ringtone is
     * pending for permission.
     */
    private int pendingRequestType = -1;

    /**
     * Temporary index used when an operation to set a ringtone is
     * pending for permission.
     */
    private int pendingItemIndex = -1;

    /**
     * Found lazily by the Stopped handling of the service receiver, and cleared in onStop. While
     * it is null, the progress runnable and the position handler only update the time text.
     */
    private SeekBar seekBar;
    /**
     * playTrack and onStop set this to null on purpose. syncPlaybackUi only writes the now-playing
     * title while this is null, so clearing it makes the next sync pull a fresh title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * The three control buttons are found by id in onCreate and given this activity as click
     * listener. updatePlayPauseButtons repeats the lookup if a reference is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText. The blink runnable toggles its visibility, and the progress
     * runnable reposts itself on it when there is no seek bar.
     */
    private TextView timeCurrentView;

    /**
     * Player type defined by PlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Our Toast instance.
     */
    private Toast toast = null;

    /**
     * Theme colors;
     */
    private int mainColor = 0xdfffffff;
    /**
     * applyToolbarTheme sets this from mainColor and the toolbar theme, and leaves it equal to
     * mainColor when no toolbar theme attribute is set.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Convenience flags.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates one context menu entry in onCreateItemContextMenu and the matching branch in
     * onContextItemSelected. The ringtone entry also needs hasTelephony to be true before it is
     * added.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Gates the per-item share entry (menu group 4) and its handler. The toolbar share action is
     * governed separately by showShareAction.
     */
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false, it removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Each blink tick applies this value to the time view and then inverts it, so successive ticks
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation.
     */
    private int displayRotation = -1;

    /**
     * Index for a track to be played automatically when the audio
     * service is ready.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Station id used to look up the station name.
     */
    int stationId = -1;

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is read from the reference the binder holds. The null checks
            // below allow for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // Refresh the controls at once. syncPlaybackUi does nothing unless the service is
            // already on our playlist, for example when it kept playing while this screen was
            // away.
            syncPlaybackUi();

            // A service paused on our playlist starts the time view blinking, so the paused state
            // shows as soon as the screen is back.
            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            }

            // If the playlist is still being loaded by the manager there is nothing to hand over
            // yet. PlaylistManagerReceiver syncs the service when the list arrives.
            if (playlist == null) return;

            if (audioService != null) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();

                // An empty service takes our playlist. If the service already holds the same
                // logical playlist, we adopt the service's instance, so its index and state are
                // the ones shown. A different playlist in the service is left alone here.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    // so we don't keep two copies around.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance too, so the rows reflect
                    // the service's current track and state.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play is allowed only when the service is stopped, or paused on some other
                // playlist. For example, stopped gives true; paused on our own list gives false,
                // which keeps a user's pause; playing gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent takes precedence over the default of
                // track 0. Both requests are cleared whether or not playback started, so auto play
                // is attempted once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection for connecting to our cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache menu actions and CacheSyncTask test audioCacheService. When it is null,
            // the menu actions instead start AudioCacheService with a DOWNLOAD or DELETE intent.
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131068_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The bound flag and the controller reference are cleared; the audioCacheService field
            // itself is not reset here.
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    /**
     * Blink timer runnable to blink the time text view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {

        // Runs on each blink timer tick. The Preparing, Stopped and Playing handlers stop the
        // timer and force the view visible, so the view is never left hidden.
        public void run() {
            if (timeCurrentView == null) return;
            timeCurrentView.setVisibility(
            (blinkVisible ? View.VISIBLE : View.INVISIBLE));
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Progress update runnable to source updates to the
     * progress bar and current position text views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // Reads the service position and reposts itself a second later only while the service
            // is playing, so the loop ends by itself after a pause or stop.
            if (audioService == null) return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none. The seek bar is still given -1 and
                // the text shows 0:00 instead of a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }
                // Reposting through the view's own queue keeps the loop tied to the view; without
                // a seek bar, the time view carries the loop instead.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }

            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Build description for current track.
     *
     * @param item audio item
     *
     * @return description of file including url if showing
     */
    private String buildTrackDescription(AudioItem item) {
        // Starts empty. An item with neither title nor uri still yields the listening_to string,
        // with an empty argument.
        String trackDesc = "";

        if (item != null) {
            String title = item.title;

            // If we have a title use it and add the artist, album
            // and year information. Otherwise use the url.

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Extra fields go in parentheses after the title, separated by commas. For
                // example, title Song, artist A and year 1999 with no album give "Song (A, 1999)",
                // album B alone gives "Song (B)", and a bare title stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc = title + " (";
                    if (hasArtist) {
                        trackDesc += artist;
                        if (hasAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc += album;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }
                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }
                // Shareable items get their uri appended after a space, for example "Song (A)"
                // followed by a space and the uri. Items that are not shareable never expose it.
                if (item.isShareable()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " " + item.uri;
                    } else {
                        trackDesc = item.uri;
                    }
                }
            } else {
                // Without a title, the uri alone is the description, if there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        // The description is always wrapped in the listening_to format string before it is
        // returned.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Check for permission to write external storage and set the ringtone.
     *
     * @param requestType recognized request type
     * @param itemIndex item index to use with the type
     */
    private void setRingtoneWithPermission(int requestType, int itemIndex) {

        // The request is recorded first, so the rationale dialog, onRequestPermissionsResult
        // (which receives requestType as its request code) and onActivityResult can finish it
        // later with the right item.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        // Storage write permission is checked first. Request types 1, 2 and 3 mean ringtone,
        // notification sound and alarm sound, here and in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Need Rationale?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);

                // When the system says a rationale is due, explain first. Allow requests the
                // permission with the pending type as request code; Deny, cancel or any other
                // button clears the pending pair.
                showConfirmDialog(msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio131068.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                        }
                    });

            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // With permission already held, act at once and clear the pending pair. For example,
            // type 2 with index 5 sets item 5 as the notification sound. Unknown types do nothing.
            switch (requestType) {
            case 1: setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Start the PlaylistManager service.
     *
     * @param maxAge maximum age for any saved playlist file
     */
    private void loadPlaylist(long maxAge) {
        // Starts the playlist manager with a LOAD action that names the saved JSON file. The reply
        // arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers expandPlaylist.
        Intent msgIntent = new Intent(
                "com.fenvetor.maryland.Radio131068.PlaylistManager.action.LOAD", null,
                this, Radio131068_PlaylistManager.class);
        msgIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
                "Radio131068_playlist.json");
        // onCreate passes 0 here while track info is shown or being fetched, and a day in
        // milliseconds otherwise. onRestart passes a day.
        msgIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * Show track information.
     *
     * @param item track item info
     * @param trackInfo Shoutcast info with listener details
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        // Clears the task and pending item right away, then posts the dialog work to handler.
        // Callers may reach this from task callbacks, and onPrepareDialog also calls it directly
        // with empty info.
        currentMetadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // Remove our metadata progress dialog and display the
                    // track info dialog.

                    Radio131068.this.removeDialog(3);

                    // Set title, shoutcast description and track description.

                    StringBuilder shoutcastDescription = new StringBuilder();
                    String separator = System.getProperty("line.separator");

                    // Null, or the exact object returned by TrackInfo2.empty() (compared by
                    // reference), means no stream details. Only the item title is kept, and the
                    // listener section stays empty, so onPrepareDialog hides it.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;

                    } else {
                        // A non-empty song title goes below the item title after a blank line: the
                        // station title, an empty line, then the song.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator +
                                    separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Set the stream status
                        shoutcastDescription.append(
                            getString((trackInfo.status != 0) ?
                                    R.string.metadata_status_online :
                                        R.string.metadata_status_offline));
                        // Detail lines are joined with the platform line separator, in order:
                        // online or offline status (any nonzero status counts as online),
                        // listeners, peak, maximum, bitrate. No separator follows the last line.
                        shoutcastDescription.append(separator);

                        // Set the current listeners
                        shoutcastDescription.append(
                            getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners));
                        shoutcastDescription.append(separator);

                        // Set the peak listeners
                        shoutcastDescription.append(
                            getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners));
                        shoutcastDescription.append(separator);

                        // Set the max listeners
                        shoutcastDescription.append(
                            getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners));
                        shoutcastDescription.append(separator);

                        // Set the bitrate
                        shoutcastDescription.append(
                            getString(R.string.metadata_bitrate,
                                trackInfo.bitrate));
                    }

                    // This path has no tag data, so album, artist and year are emptied and
                    // onPrepareDialog hides those rows. This also drops values left over from an
                    // earlier item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastDescription.toString();
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top. onPrepareDialog scrolls the description to
                    // this value after layout.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog only fills
                    // the views while it is true.
                    showingTrackInfo = true;
                    Radio131068.this.showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the reference to the metadata task without cancelling it, so later cancel paths find
     * nothing to stop.
     */
    void clearTrackInfoTask() {
        currentMetadataTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * Show a confirmation dialog with Yes and No buttons.
     *
     * @param message confirmation message for user
     * @param yesNoListener yes/no click listener
     * @param cancelListener cancel listener
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener yesNoListener,
        DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by its which argument:
        // BUTTON_POSITIVE for Allow, BUTTON_NEGATIVE for Deny. Back or an outside tap goes to
        // cancelListener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ALLOW, yesNoListener)
            .setNegativeButton(R.string.DENY, yesNoListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Update the play and pause buttons.
     *
     * @param synch true to show the pause button if our playlist is playing
     */
    private void updatePlayPauseButtons(boolean synch) {

        // Exactly one of play and pause is visible. Pause shows only when synch is true and the
        // service holds our playlist; for example, passing true while another screen's playlist is
        // in the service still shows play.
        boolean visible = synch && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the cached file exists.
     *
     * @param filename cached file name
     */
    private boolean isCachedFile(String filename) {
        // False without a cache service or a file name. Otherwise the file at the service's path
        // for that name must exist on disk. CacheSyncTask calls this from its background thread.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Returns true if the html source is new relative to the
     * last bad html received.
     *
     * @param htmlSource html source received on last bad html
     */
    private boolean isNewBadHtml(String htmlSource) {

        // A null uri is never new. Neither is a uri equal to lastBadHtml, which may itself be
        // null.
        return (htmlSource != null && !htmlSource.equals(lastBadHtml));
    }

    /**
     * Request write settings permission.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {

        // Record the params.  We use these to set the ringtone
        // once we gain permission.

        pendingRequestType = requestType;
        // Both fields stay set while the user is in the settings screen. onActivityResult needs
        // them to continue, and any refusal clears them.
        pendingItemIndex = itemIndex;

        // Present a rationale and ask permission.

        String msg = getString(R.string.write_settings_permission_request);

        // Allow opens the system screen for modifying settings with request code 50, and
        // onActivityResult picks up the pending request on return. Deny or cancel drops the
        // request.
        showConfirmDialog(msg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen straight at this app's entry.
                        intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Bring the given playlist in line with the playlist hosted
     * in our audio service and hand it to the service.
     *
     * @param newPlaylist playlist just loaded or expanded
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // comparison block is skipped and the service simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to our current one, we go on only if it is
                // the same logical playlist as the new list. A foreign playlist in the service
                // returns early and is left untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Position the new playlist on the track the service is using.

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // the service reports as current. Otherwise the new list is searched by item,
                    // then by uri. For example, if the service index 4 now holds a different item
                    // and the current item's uri sits at 6, the new list moves to 6.
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(serviceIndex),
                                    audioService.getCurrentItem())) {

                        // Try to locate the current item

                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index still at -1 or out of range leaves the new list's own position
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playback state is copied so the new list's rows show the service's play or
                // pause state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the lists are equal, when they are the same logical playlist, or when
            // the service had none. In each case the service takes the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Show a Toast message.
     *
     * @param msg message to show.
     */
    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of one already showing instead
        // of queueing behind it. Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Apply the theme colors to the playback controls.
     *
     * @param color control color, or -1 to use the toolbar theme's color
     */
    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's text color. If no toolbar theme attribute is set,
        // mainColor keeps its previous value. onCreate passes -1; onToolbarSwatchReady passes its
        // cookie.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                mainColor = color;
            }
        } else {
            mainColor = color;
        }
        // The accent starts equal to mainColor and is derived from the theme when one is set. Only
        // mainColor is applied to the controls below.
        accentColor = mainColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), mainColor);
        }

        // Icons are tinted with SRC_IN, which keeps their shape and replaces their color. Missing
        // views are skipped, so layouts without a control still work.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mainColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(mainColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a playlist item as ringtone, notification sound or alarm.
     *
     * @param itemIndex playlist index of the item
     * @param ringtoneType RingtoneManager type
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, index valid, item
        // not a live stream, and telephony for ringtones. Each failure shows a toast and stops;
        // most of them name the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index is handled like a missing item instead of being passed to getItem.
        AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed on devices without telephony; only
        // TYPE_RINGTONE is refused there.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which receives the item, the playlist folder and
        // the type. Its replies are delivered to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Set the current position text.
     */
    private void setTimeText(String text) {
        // Looks the view up once and keeps it. In a layout without the view, this does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Start playing a track of our playlist through the audio service.
     */
    private void playTrack(int trackIndex) {
        // Our current index moves first, so the service, which gets this same playlist object,
        // starts from the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so nothing is sent before the adapter is attached, or
        // for an index the adapter returns no item for. recyclerView is set in onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play intent goes to the service's own class with its play action, and names the
            // track by index.
            Intent msgIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            msgIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(msgIntent);

            // Clearing the cached title view lets syncPlaybackUi write the new track's now-playing
            // text.
            trackTitleView = null;

            // When not bound yet, we bind with the same intent, and onServiceConnected later syncs
            // the UI. Setting serviceBindingRequested stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(msgIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Set the track title text.
     */
    private void setTrackTitle(String text) {
        // statusText keeps the shown text, so it can be saved across recreation and compared with
        // the no_track string when the service stops.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Display name for a RingtoneManager type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Alarm is matched first. Ringtone and notification map to their own strings, and any
        // other value throws IllegalArgumentException, so callers must pass one of the three
        // RingtoneManager types.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String analyticsEventName() {
        // Lowercases the type name and appends a suffix, which gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to expand our playlist.
     */
    private void expandPlaylist() {
        // Hands the manager a seed playlist through its static slot, and sends the track resource
        // array ids, the file name and a save-after-expanding flag as extras. The reply,
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, stops the refresh animation started
        // at the end.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131068.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131068_PlaylistManager.class);

        // The seed uses the same path, load mode, saved shuffle mode, repeat OFF and class-name id
        // as the playlist onCreate builds directly for lists that cannot be expanded.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio131068/radio_playlist_515079_504518_131068";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio131068_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131068_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131068_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131068_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131068_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131068_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not created yet, this only sets the deferred flag, and
        // onCreateOptionsMenu starts the spinner.
        startRefreshAnimation();
    }

    /**
     * Attach the playlist to the list view and start any pending auto play.
     */
    private void refreshPlaylistView() {
        // Without a recycler view there is nothing to show. The auto play below also waits until a
        // later call.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as click and context menu listener and
        // the radio row layout. Later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131068));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by savePlaylistState under listIndex. It is 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as onServiceConnected, for when the playlist arrives after the
        // service. A track index from the intent wins over track 0, and whichever request applies
        // is cleared here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request we return early, leaving autoPlayPending as it already
                // is, false.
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
        // Shuffle and repeat choices live in this named preferences file. List position and
        // playback state go to the activity's own preferences instead.
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Resolution order: stored preference, then our playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Remember the list position and the playlist state.
     */
    private void savePlaylistState() {
        // Runs from onPause and before a refresh. It does nothing until onCreate has created the
        // layout manager.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or a single tall row, so
            // 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is using our playlist.
     */
    private boolean isPlaylistPlaying() {
        // True whenever the service holds the same logical playlist as ours, whatever its playback
        // state. Most service-driven UI updates in this class are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime write-settings permission, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as having telephony; only a phone type of PHONE_TYPE_NONE
        // gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // With a menu item, the progress layout replaces its icon now. Without one, the flag
        // defers the start to onCreateOptionsMenu, and it is also saved across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removes the progress view and clears the deferred start, so a menu created later
            // does not start the spinner again.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the title, position and buttons from the audio service.
     */
    private void syncPlaybackUi() {
        // Acts only while the service is on our playlist. The position text is 0:00 when there is
        // no track or no position; while playing, the once-a-second progress loop is started.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is only written while no title view is cached. playTrack and onStop
                // clear the cache to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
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
     * Ask the playlist manager to save our playlist.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static slot instead of the intent, and only
        // the file name goes as an extra.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131068.PlaylistManager.action.SAVE", null,
                this, Radio131068_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131068_playlist.json");
        Radio131068_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set the repeat mode.
     *
     * @param mode shuffle mode defined by Playlist.ShuffleMode
     * @param msg Toast message for the change
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // Update the shuffle mode of our loaded playlist
        // and the playlist hosted in our audio service.
        if (playlist != null) {
            // Our playlist and the service's copy are both updated; after onServiceConnected they
            // may be the same object. The change is then stored.
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist =
        (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the preference change.

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first, so the choice also
                // applies to playlists loaded later.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message if we have a message string.
        // The caller may pass null or an empty string if
        // the change should be silent.

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set the repeat mode.
     *
     * @param mode repeat mode defined by Playlist.RepeatMode
     * @param msg Toast message for the change
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Notify our service if we have one.
        if (audioService != null) {
            // Unlike shuffle, the service gets the repeat mode through its setter instead of a
            // field on its playlist.
            audioService.setRepeatMode(mode);
        }

        // Update the repeat mode of our loaded playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the preference change.

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE. Note that the playlist manager receiver sets repeat to
                // OFF on every load or expansion.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message if we have a message string.
        // The caller may pass null or an empty string if
        // the change should be silent.

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Respond to user selecting a playlist item.
     *
     * @param trackIndex track index
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored. Anything else plays through playTrack, which does nothing
        // unless both the adapter item and the service exist.
        if (trackIndex < 0) return;
        playTrack(trackIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu for a playlist item.
     *
     * @param menu context menu to fill
     * @param trackIndex track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id carries the command and the item id carries the track index, which
        // onContextItemSelected decodes. For example, the notification entry on row 3 arrives as
        // group 2 with id 3.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The track info entry (group 6) only appears for a real item. A null slot gets the
            // generic header but can still offer the sound and share entries.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131068_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the material style name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continue a pending ringtone request once the user returns from
     * the write settings screen.
     *
     * @param request request code
     * @param result result code
     * @param intent result data
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {

        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, it continues to the storage permission step; otherwise the request
        // is dropped.
        switch (request) {
        case 50:
            if (canWriteSettings()) {
                // Index 0 is valid here; only -1 marks an empty slot.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            break;
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle click events for the playback control buttons.
     *
     * @param v view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and starts at our current index. Pause and stop
        // only send their actions. Previous and next go through the service only when it is on our
        // playlist; otherwise they move our own list and redraw it.
        if (v == null) return;

        int id = v.getId();

        // Play replaces the service's playlist with ours, even if another screen's list was loaded
        // there.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Without a playlist the index defaults to 0.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // isPlaylistPlaying implies audioService is non-null, so it is safe to dereference
            // here.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                // While the service is on another list, previous and next only move the
                // highlighted position, and the next play starts from there.
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = 
                recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = 
                recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. The current value comes from
            // getShuffleMode, so the stored preference decides where the toggle starts.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
            // starts from OFF and goes to ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Handle the context menu selection for a playlist item.  The menu
     * group identifies the command and the item id is the track index.
     *
     * @param item selectable menu item
     *
     * @return true if we handled the selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Make sure we are good with the item

        int trackIndex = item.getItemId();

        // An id of -1 is passed to the superclass without checking the group.
        if (trackIndex == -1) return super.onContextItemSelected(item);

        int groupMenuId = item.getGroupId();
        boolean processed = true;

        switch(groupMenuId) {
        // The item is stored and progress dialog 3 is shown. onPrepareDialog starts the metadata
        // task for the stored item, and showTrackInfo later replaces dialog 3 with dialog 2.
        case 6: // Track info

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null) {
                    playlistItem.type.isLiveStream();
                    pendingTrackInfoItem = playlistItem;
                    Radio131068.this.showDialog(3);
                }
            }
            break;

        // The sound entries pass two gates: the system write-settings permission, asked through
        // the settings screen and resumed in onActivityResult, then storage permission in
        // setRingtoneWithPermission.
        case 1: // Set ringtone

            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    // Request permission first.
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;

        case 2: // Set notification sound

            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    // Request permission first.
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;

        case 3: // Set alarm sound

            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    // Request permission first.
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

        // Shares the item's description as plain text. The station name is the fallback when the
        // description is empty.
        case 4: // Share

            if (shareAllowed) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {

                        String trackDesc = buildTrackDescription(playlistItem);

                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to,
                                StationNames.getStationName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDesc);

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

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Groups 14 and 15 both play the track.
        case 14: // Play
        case 15: // Tap

            playTrack(trackIndex);

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and Stop act only when the service holds our playlist and the track is playable.
        // Otherwise they are ignored and still count as handled.
        case 16: // Pause

            if (audioService != null &&
                    playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex))) {

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent msgIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(msgIntent);
            }
            break;

        case 17: // Stop

            if (audioService != null &&
                    playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex))) {

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent msgIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(msgIntent);
            }
            break;

        // When the service is on our playlist, playback stops and the stored progress for the
        // track's uri is set to 0. Otherwise only the progress is reset, and only if a cache
        // service is bound. The list redraws only after a reset.
        case 18: // Reset playback position

            if (audioService != null && playlist != null) {
                boolean reset = false;
                boolean serviceMatch =
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex));

                if (serviceMatch) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(trackIndex), 0);
                    }
                    reset = true;

                } else if (audioCacheService != null){
                    audioCacheService.setItemProgress(
                            playlist.getUri(trackIndex), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter recyclerViewAdapter = 
                    recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Only for downloadable items that are not live streams. Builds a play intent for
        // AudioService carrying the track, the playlist id, the manager prefix, the title and a
        // pending load intent for the saved playlist, and passes it to the download as the action
        // to run afterwards.
        case 11: // Cache and play

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null &&
                        playlistItem.isDownloadable() &&
                        !playlistItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from NotificationIds, so the
                    // load and play intents stay distinct and do not overwrite each other.
                    int cancelRequestCode = NotificationIds.next();
                    Playlist notificationPlaylist = playlist;
                    String trackTitle = playlistItem.title;

                    Intent convertIntent = new Intent(
                        "com.fenvetor.maryland.audio.action.PLAY", null,
                            this, AudioService.class);
                    convertIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    convertIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

                    if (notificationPlaylist != null) {
                        convertIntent.putExtra(
                            "com.fenvetor.maryland.extra.PLAYLIST_ID",
                                notificationPlaylist.id);
                    }

                    convertIntent.putExtra(
                        "com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio131068_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        convertIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Radio131068_PlaylistManager.buildLoadIntent(this,
                            "Radio131068_playlist.json");

                    PendingIntent piLoad =
                        PendingIntent.getService(
                            this, NotificationIds.next(), loadIntent, 0);

                    convertIntent.putExtra(
                            "com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", piLoad);

                    PendingIntent piCancel =
                        PendingIntent.getService(this, cancelRequestCode, convertIntent, 0);

                    // Downloads through the bound cache service directly, or otherwise starts
                    // AudioCacheService with a DOWNLOAD intent carrying the same auto-play intent.
                    if (piCancel != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(playlistItem.uri, false, true, piCancel);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", playlistItem.uri);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", piCancel);
                            startService(cacheIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();

                    } else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same route as Cache and play, but with AUTOPLAY false and no play intent.
        case 12: // Start caching

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null &&
                        playlistItem.isDownloadable() &&
                        !playlistItem.type.isLiveStream()) {
                    Intent intent;
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(playlistItem.uri);

                    } else {
                        intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it, nothing happens.
        case 13: // Cancel caching

            if (playlist != null && audioCacheService != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null) {
                    audioCacheService.cancelDownload(playlistItem.uri);
                }
            }
            break;

        // Deletes through the bound service, or otherwise through a DELETE intent to
        // AudioCacheService.
        case 19: // Delete cached file

            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if (playlistItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(playlistItem.uri);

                    } else {
                        Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", playlistItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            processed = false;
            break;
        }

        // Unknown groups go to the superclass. Every group handled above returns true, even when
        // its conditions kept it from acting.
        if (!processed) {
            return
                super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize our toolbar title.
        setToolbarTitle(R.string.Radio131068_activity_title);

        // Create our optional playback controls.

        ViewStub playerControlsContainer =
        (ViewStub)findViewById(R.id.music_controls);
        // The radio controls layout is inflated into the stub that onCreate finds by id.
        if (playerControlsContainer != null) {
            playerControlsContainer.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's inflated id.
            playerControlsContainer.setInflatedId(View.NO_ID);
            View playerControls = playerControlsContainer.inflate();
            if (playerControls == null) {
                playerControlsContainer.setVisibility(View.GONE);
            }
        }

        // Playback button event handlers.

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get our recycler view which will host our playlist view.

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize the view itself,
        // which avoids a relayout of the view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is looked up once. It is used as the share fallback when there is no
        // description.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // Restore the saved state.

        boolean pendingMetadata = false;

        // Restores the track info and menu state. A saved pending item marks a metadata fetch that
        // was interrupted by recreation.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingMetadata = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play a particular track if the intent asks for it.

        Intent intent = getIntent();
        boolean fromNotification = false;

        // Intent extras are only read on a fresh start, so a recreated activity does not auto play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play is on for a fresh launch unless it came from the notification. It is consumed
        // by onServiceConnected or refreshPlaylistView, whichever runs once both the service and
        // the playlist exist.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load or build the playlist if the playlist manager
        // doesn't have one yet.

        if (!Radio131068_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists show the refresh action and ask the manager to load the saved file.
            // A PLAYLIST_NOT_LOADED reply leads to expansion.
            playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio131068_track_types,
                        R.array.Radio131068_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, accepting one up to a day old
                // unless track info is being shown or fetched.

                long maxAge = (showingTrackInfo || pendingMetadata) ?
                        0L :
                        86400000L;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The 0 case applies while track info
                // is shown or being fetched.
                loadPlaylist(maxAge);

            } else {

                // Build the playlist from the track resource arrays.

                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // Lists that cannot be expanded are built straight from the four resource arrays
                // and attached at once, with no round trip to the manager.
                builder.path = "Radio131068/radio_playlist_515079_504518_131068";
                builder = builder.addTracks (this,
                    R.array.Radio131068_track_files,
                        R.array.Radio131068_track_titles,
                            R.array.Radio131068_track_descriptions,
                                R.array.Radio131068_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {

            // With the manager already busy, no new load is started; its broadcast delivers the
            // result. The expandable flag is only recomputed when no saved state restored it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                            R.array.Radio131068_track_types,
                                R.array.Radio131068_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps its spinner across recreation.
            if (Radio131068_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad.

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get our display rotation.
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded once, at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme; the swatch callback may replace them later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it every time
        // the dialog is shown and onSaveInstanceState reads its scroll position.
        case 2:            
            {
                // Keep the inflated view so onPrepareDialog can fill it in.
                trackInfoView = LayoutInflater.from(this)
                                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                            .setTitle("")
                            .setView(trackInfoView)
                            .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {

                                // Close and cancel both clear showingTrackInfo. Otherwise it would
                                // be saved, and onCreate would load the playlist with a maximum
                                // age of 0.
                                public void onClick(DialogInterface d, int how) {
                                    Radio131068.this.showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                public void onCancel(DialogInterface d) {
                                    Radio131068.this.showingTrackInfo = false;
                                }
                            })
                            .create();
            }
            break;

        // Indeterminate progress while metadata loads. Cancelling it cancels the running task with
        // interruption and removes the dialog, so the next showDialog(3) builds it fresh and
        // onPrepareDialog starts a new task.
        case 3:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (currentMetadataTask != null) {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingTrackInfoItem = null;
                            Radio131068.this.removeDialog(3);
                        }
                    }
                });

                dialog = pdialog;
            }                        
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the "Share" action in the toolbar,
        // or remove it if we are not using it.
        if (showShareAction) {
            // The share item is pinned to the toolbar with a share icon.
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

        // Set up the Refresh Action if we have one.
        if (needRefreshAction) {
            // The refresh item is kept for the spinner, and a start deferred by
            // startRefreshAnimation runs now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A running metadata task is cancelled with interruption, so its callback cannot post dialogs
     * to a finished activity.
     */
    @Override
    protected void onDestroy() {
        // Cancel any pending metadata task and
        // release references to it and the item.

        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }
        pendingTrackInfoItem = null;

        // Release the service reference.

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave processed false, so the superclass also sees them and its answer becomes
     * the return value. Repeat items only count as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean processed = false;

        if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (itemId == R.id.share) {
                // Prefers the service's now-playing text (unless it is the no_track placeholder),
                // plus the uri of a shareable current item. Without a service track, it uses our
                // playlist's current item; the station name is the last resort.
                String trackDesc = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Build the play description based on the current item.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }

                    // Add in the url for this track if it is showing.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += audioItem.uri;
                    }

                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    trackDesc = buildTrackDescription(playlistItem);
                }

                // If we don't have any description at this time, just
                // use the name of the station.
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to,
                        StationNames.getStationName(Radio131068.this, stationId));
                }

                // Create an intent for starting the share activity.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);

                startActivity(intent);
                processed = true;

        } else if (itemId == R.id.refresh) {
            // Save the playlist.
            savePlaylistState();

            // The list position is saved before expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            processed = true;

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;

        } else if (itemId == R.id.goto_current_track) {
            // This item always reports that there is no current track.
            Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        }

        // Unhandled items go to the superclass, and false is returned only when it also declines.
        if (!processed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, listener details, description) shows its heading,
        // divider and text only when its value is non-empty; otherwise all three are set to GONE.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Attribute the individual segments of the description
                // to their various text views and set the visibility.

                // Set the track title
                TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
                }

                // Set the artist
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);

                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);

                TextView artistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Set the album
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);

                TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Set the year
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);

                TextView yearView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Set the track description
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out. It only
                        // happens when a description is present.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Scroll to the saved position.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {

            // Start a task to get the metadata of the pending item.

            final AudioItem item = pendingTrackInfoItem;
            // Live items whose uri matches lastBadHtml skip the fetch and show empty info. Other
            // live items start StreamMetadataTask, and files use AssetInfoTask or UrlInfoTask.
            // Each task is stored so cancel and onDestroy can stop it.
            if (item != null) {
                boolean live = item.type.isLiveStream();
                if (live) {
                    if (isNewBadHtml(item.uri)) {

                        pendingTrackInfoItem = item;
                        StreamMetadataTask.Callback l =
                        new Radio131068StreamCallback(this, item);

                        StreamMetadataTask streamTask = new StreamMetadataTask(l);
                        currentMetadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});

                    } else {
                        Radio131068.this.showTrackInfo(item,
                            TrackInfo2.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback l2 =
                    new Radio131068TrackInfoCallback(this, item);

                    // Asset paths get the playlist folder as a prefix when it is set; for example,
                    // folder music and uri a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(l2);
                        currentMetadataTask = infoTask;

                        try {
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }

                            AssetFileDescriptor assetFd =
                                    getAssets().openFd(assetFilename);
                            infoTask.execute(new AssetFileDescriptor[]{assetFd});

                        } catch(IOException e) {
                            // An unopenable asset clears the task and pending item, and posts the
                            // no-info runnable instead of leaving the progress dialog waiting.
                            e.printStackTrace();
                            currentMetadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio131068NoInfoRunnable(this, item));
                            }
                        }

                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(l2);
                        currentMetadataTask = urlTask;

                        urlTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // With no pending item, for example after a restore that saved none, the error
                // runnable is posted.
                if (handler != null) {
                    handler.post(new Radio131068ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // The request code is the pending ringtone request type.
        switch (requestCode) {
        // The request code is the pending type, 1 to 3. An empty grantResults, as after an
        // interrupted request, counts as a denial.
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
            break;
        }

        // The pending pair is cleared for every code, granted or not, including codes handled by
        // the superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Pick up the results of any expansion or save that
        // finished while we were stopped.
        if (playlistExpandable) {
            // Runs only for expandable lists. An EXPANDED status runs expansion again; a SAVED
            // status reloads the file with a one-day limit.
            AdManager.refresh();

            PlaylistStatus status =
            Radio131068_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads; for example, LastBad7Html is used on both
        // sides.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position.

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view only while the dialog is showing.
            // Otherwise the key is not written, and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info title, album,
        // artist, year and description.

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
     * Bind to the audio service and register our broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceBindingRequested also covers a bind already started by
        // playTrack.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;

            Intent msgIntent = new Intent(
                    "com.fenvetor.maryland.audio.action.START", null,
                        this, AudioService.class);

            msgIntent.putExtra(EXTRA_PLAYER_TYPE, 3);

            bindService(
                    msgIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set the receiver.

        if (audioServiceReceiver == null) {

            // Each receiver is created and registered only when null. onStop unregisters and nulls
            // it, so registration always pairs with start and stop.
            IntentFilter intentFilter =
                new IntentFilter(BROADCAST_STATE_CHANGED);

            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        // Set the receiver.

        if (ringtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, intentFilter);
            }
        }

        // Set the receiver.

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter(
                    "com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistReceiver, intentFilter);
            }
        }

        // Always sync the UI in case we missed
        // something while we were away.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Before stopping, an expandable playlist is written through the playlist manager unless
        // it reports it is saving or expanding.
        if (playlistExpandable &&
            !Radio131068_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // A cache sync still running is cancelled with interruption, and the reference is
            // dropped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service.
        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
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

        // The cached views are dropped, so they are looked up again, and the title is refreshed
        // from the service on the next sync.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh the progress.
        stopRefreshAnimation();
    }

    /**
     * Apply the toolbar swatch colors to the playback controls.
     *
     * @param color background color from the best swatch available
     * @param cookie color for the playback controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int cookie) {
        // -1 leaves the controls background unchanged. The cookie goes to applyToolbarTheme, where
        // -1 means the theme color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(cookie);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the recycler view, the controls stub and the ad area that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Given a SetRingtoneService broadcast, update the viewer.
     */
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
     * BroadcastReceiver for the playlist manager.  Swaps in the loaded
     * or expanded playlist and brings it in line with the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is true when the service has no playlist or holds the old one.
                boolean samePlaylistAsService =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSamePlaylist(playlist)));

                // Reset the playlist flags to defaults.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Every load sets repeat back to OFF and takes shuffle from getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result arrives through the manager's static slot, not as an intent extra.
                Playlist listFromIntent =
                Radio131068_PlaylistManager.getCurrentPlaylist();
                if (listFromIntent != null) {
                    playlist = listFromIntent;

                    // Reset the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before the view refresh, so the adapter first shows the list
                    // already positioned on the service's track. The loaded list is then saved
                    // back through the manager.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // A service that was on the old list, or on none, takes the new list here even
                    // if syncWithServicePlaylist returned early.
                    if (samePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // The time view starts blinking if the service is paused on our list.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing was loaded, so the playlist is built by expansion instead.
                expandPlaylist();

            } else if ("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, but without savePlaylist, because expandPlaylist already
                // asked the manager to save after expanding. The spinner is stopped at the end in
                // every case.
                boolean samePlaylistAsService =
                        (audioService != null &&
                         (audioService.getPlaylist() == null ||
                          audioService.getPlaylist().isSamePlaylist(playlist)));

                // Retrieve the result playlist and source a refresh.

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist listFromIntent =
                Radio131068_PlaylistManager.getCurrentPlaylist();
                if (listFromIntent != null) {
                    playlist = listFromIntent;

                    // Reset the repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.maryland.Radio131068.PlaylistManager.broadcast.ERROR".equals(action)) {

                // ERROR carries a status name. valueOf throws IllegalArgumentException for a name
                // that matches no PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
                String statusString =
                        intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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

    /**
     * Given an AudioService broadcast, update the screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * We have received a broadcast message from the service.  This
         * receiver is registered in onStart() and unregistered in onStop().
         *
         * @param context our activity context
         * @param intent intent from service broadcaster
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds our playlist, and that check also
            // fails once audioService is null.
            if (!isPlaylistPlaying()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {

                String stateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state name from the extra is mapped to a PlaybackState constant with
                // valueOf.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {

                // Preparing: shows the service's title and the pause button, stops blinking, and
                // resets the position to 0:00.
                case Preparing:

                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:

                    // Stopped: the seek bar is found if needed and reset, the play button shows,
                    // and blinking stops.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // A title that is unset or already the no_track placeholder is kept. Any real
                    // title is blanked, so a stopped player does not show a stale track.
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // keep
                    } else {
                        setTrackTitle("");
                    }
                    break;

                case Playing:

                    // Playing: the sync restarts the progress loop, and the pause button and
                    // steady time view return.
                    syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:

                    // Paused: the play button shows and the time starts blinking. The progress
                    // loop has already stopped itself.
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, so per-item play indicators match the
                // service.
                RecyclerView.Adapter recyclerViewAdapter = 
                recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }

            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {

                // Position updates set the seek bar when there is one, and always set the time
                // text. A missing extra counts as 0.
                if (seekBar != null) {
                    int position =
                    intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                } else {
                    int position =
                    intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {

                // Empty text becomes the no_track placeholder. While the service is stopped, a
                // real title already on screen is blanked, matching the Stopped handling; for
                // example, title Song with state Stopped gives an empty title.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // keep
                    } else {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                ;

            } else if (BROADCAST_ERROR.equals(action)) {

                // Errors are shown in the title slot. A null message leaves the title unchanged.
                String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date in the
     * background and refreshes the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, because doInBackground reads the activity's fields on the
         * background thread.
         */
        Radio131068 activity;

        @Override
        protected Object doInBackground(Object... noparams) {
            boolean needUpdate = false;

            // Nothing to do without a playlist or a cache service; the task then reports no
            // update.
            if (activity.playlist == null) {
                // Do nothing.
            } else if (activity.audioCacheService != null) {
                boolean showCached = false;
                boolean autoDownload = false;

                // When caching is off in settings, foundFile stays false. Every pinned item then
                // loses its flag, and every downloaded item goes back to NONE.
                showCached =
                        CacheSettings.isCacheEnabled();
                autoDownload =
                        CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesService =
                            activity.playlist.isSamePlaylist(
                                activity.audioService.getPlaylist());

                    // When the service is on another list, the empty item stands in for the
                    // service item in the comparisons.
                    AudioItem serviceItem =
                            (matchesService ?
                             activity.audioService.getCurrentItem() :
                                AudioItem.empty());

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0;
                            i < count && !isCancelled();
                                i++) {

                        AudioItem item =
                        activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isServiceItem =
                                item.isSameAs(serviceItem);

                        // Only items the cache service knows get their cache state checked. Null
                        // slots are skipped.
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned item whose file is gone loses its pin.
                            if (cacheItem.cached) {

                                boolean foundFile = false;

                                if (showCached) {
                                    foundFile =
                                    activity.isCachedFile(cacheItem.fileName);
                                }

                                if (!foundFile) {
                                    // The pinned file is gone.
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }

                            } else {
                                // A downloaded item that is not pinned is pinned if its file
                                // exists, and set back to NONE if it does not. Either way the list
                                // needs a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Pin the downloaded file if it is there.
                                    boolean foundFile = false;

                                    if (showCached) {
                                        foundFile = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (foundFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    // We need to rebuild adapter on the UI thread.
                                    needUpdate = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // With auto download on, queued items start downloading, but only if
                            // they are downloadable and not live streams.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Start the queued download if the item can be downloaded.
                                if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    // Download not allowed.
                                } else {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }

                            } else if (status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on an item the service is no
                                // longer on is changed to STOPPED.
                                if (!matchesService || !isServiceItem) {
                                    // The service is no longer playing this item.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        // Mirror the audio service state on the item
                        // the service is playing.

                        if (matchesService && isServiceItem) {
                            // The service's current item mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these requests a redraw.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                    uri, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }

                } else {
                    // Without a service, the same file checks run but no playback state is
                    // mirrored.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) {

                                boolean foundFile = false;

                                if (showCached) {
                                    foundFile = activity.isCachedFile(cacheItem.fileName);
                                }
                                if (!foundFile) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    needUpdate = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // File was downloaded and not pinned.

                                boolean foundFile = false;

                                if (showCached) {
                                    foundFile = activity.isCachedFile(cacheItem.fileName);
                                }
                                if (foundFile) {
                                    activity.audioCacheService.setItemFlag(uri, true);

                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed, because the task's result type is Object.
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled() {
            ;
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean needUpdate = (Boolean)object;

            // Redraws only when something changed and the task was not cancelled, using the
            // activity's adapter on the UI thread.
            if (!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = 
                    activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

}
