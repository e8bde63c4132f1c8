/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by starting it with
 * play, pause, stop, previous and next intents. onCreate either builds the playlist straight from
 * resource arrays or asks Radio131072_PlaylistManager to load or expand it. The manager's results
 * come back as local broadcasts, and PlaylistManagerReceiver adopts the new playlist, syncs it to
 * the service and fires any pending autoplay. onStart binds the service and registers the three
 * receivers, and onStop unbinds and unregisters them, so service broadcasts reach the UI only
 * while the activity is started. Per-track context menu actions cover ringtone setting (after
 * write-settings and storage permission steps), sharing, cache downloads and a track-info lookup
 * shown through two managed dialogs.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; updatePlaylistAdapter passes this for those roles when it creates the
 * PlaylistAdapter.
 */
public class Radio131072 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the class-name list for the base activity from the activity_000_classes
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet known; onCreate fills it from StationNames once, and the share actions use
     * it to name the station when no track text is available.
     */
    int brandId = -1;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so onStart does not call bindService a second time before the
     * connection callback arrives; it is cleared only in onStop after an unbind.
     */
    private boolean serviceBinding = false;
    /**
     * With these three false, the ringtone, notification and alarm entries are neither added to
     * the context menu nor acted on in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Guards the share entry in the item context menu and its handler in group 4.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareVisible = true;

    // request type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist position waiting on a permission answer; both pending fields use -1 for
     * none and are reset after every grant, denial or cancel so a late result cannot act on an old
     * request.
     */
    private int pendingTrackPosition = -1;

    /**
     * Replaced in onStart with the stored player type from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Id for the managed dialog that shows the fetched track details; built in onCreateDialog and
     * filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id for the indeterminate wait dialog; preparing it is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_WAIT = 3;

    /**
     * One Toast is kept and reused by showToast, so quick repeated messages replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting colour only; applyToolbarColors overwrites both colour fields from the toolbar
     * theme or the swatch accent.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Inflated once per dialog creation in onCreateDialog; onPrepareDialog writes the track fields
     * into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what the info dialog displays; they are written by showTrackInfo,
     * saved in onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null tells onPrepareDialog for the wait dialog
     * to start a fetch, and it is saved as a Parcelable so a pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's URI by isNewHtml; when they match, the info dialog skips the
	 * stream fetch and shows empty info. It is carried through the instance bundle under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

    /**
     * The playlist shown in the list; replaced by the manager's playlist when a load or expand
     * broadcast arrives, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track resources have to be expanded by the playlist manager; it turns on the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch without the fromNotification extra; the first place that has both a
     * playlist and a connected service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Tracks the cache service connection; on disconnect it is cleared together with
     * progressMonitor.
     */
    private boolean cacheConnected;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Kept so the refresh spinner can be attached or removed after the menu exists; null when the
	 * refresh item was removed from the menu.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for while no refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is inflated, and it is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and restored
     * from the instance bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be on screen; it is cleared by the dialog's close button
     * and cancel, and saved so a recreated activity reloads with maxAge 0.
     */
    boolean showingTrackInfo;

    /**
     * Each receiver field is non-null only while that receiver is registered; onStart creates and
     * registers it, onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All receivers use the local broadcast manager, so only broadcasts sent inside this process
     * reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Taken from the binder on connect and used for every playback command; it stays null until
     * the first connection and is nulled again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reset to null by playTrack and onStop; updatePlaybackUi rewrites the title only when this is
     * null, so clearing it forces the next update to show the service's current text.
     */
    private TextView trackTitleView;
    private PlaybackController progressMonitor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    private int toolbarColor;

    private static boolean enabled = true;	
	
    /**
     * Connection for the audio service; on connect it stores the service, refreshes the controls,
     * reconciles the activity's playlist with the service's, and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and the service instance is read from its
                // serviceReference.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Must come after audioService is set, since updatePlaybackUi does nothing while
                // the service is null.
                updatePlaybackUi();

            // When the service is paused on this playlist, the time display starts blinking again,
            // so a reconnect after recreation still shows the paused state.
            if(audioService != null && isPlayingPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciles playlists: if the service holds a non-empty playlist with the same
            // identity, the activity adopts the service's instance so the current index matches
            // what is playing; if the service holds none or an empty one, it receives ours. A
            // different non-empty playlist in the service is left alone.
            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance so row highlighting
                            // follows the service's playlist.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit track from the launching intent wins over first-launch autoplay
                    // of track 0. Both flags are cleared so autoplay happens once. As in
                    // updatePlaylistAdapter, a busy service is not interrupted.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                    // plays and both flags clear; if the service is paused on this same playlist,
                    // canAutoPlay is false, nothing plays, and the flags still clear so no later
                    // step tries again.
                    if(pendingAutoPlayTrack >= 0) {
                        if(canAutoPlay) playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        if(canAutoPlay) playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

        }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag changes; audioService keeps its reference until onDestroy
                // nulls it.
                serviceBound = false;
            }
        };

    /**
     * Connection for the cache service; on connect it selects the shared cache file and then
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheConnected = true;
                // The current file is switched first so that the merge on the next line goes into
                // audio_cache.dat.
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.mergeCachedFile("Radio131072_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheConnected = false;
                progressMonitor = null;
            }
        };

    /**
     * Rotation captured from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Each tick flips the time text between visible and invisible while playback is paused; every
     * stop of the blinker also forces the view back to VISIBLE, because it may stop on a hidden
     * tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; onCreate sets it only on
     * a fresh launch, and it takes priority over the track-0 autoplay.
     */
    private int pendingAutoPlayTrack = -1;

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Visibility the next blink tick applies; starting false means the first tick hides the time
     * text.
     */
    private boolean blinkVisible = false;

    /**
     * Built on the thread constructing the activity, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position and shows it in the seek bar and time text, then reposts itself
     * every 1000 ms only while the service reports playing, so a pause or stop ends the loop
     * without extra cleanup.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null)
                    return;

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet, so the time text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        };

    /**
     * Builds share text for one item. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)", and a shareable item adds a space and its uri. With no title the
     * uri alone is used, and with neither the empty string goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        String trackTitle;

        if (track != null && (trackTitle = track.title) != null && trackTitle.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String details = track.year;

            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveDetails = (details != null && details.length() > 0);

            String trackText = trackTitle;

            // Details are joined as album, artist, year with ", " and missing parts are skipped,
            // so only the first present one has no leading comma.
            if (haveAlbum || haveArtist || haveDetails) {
                trackText += " (";
                if (haveAlbum) {
                    trackText += album;
                    if (haveArtist)
                        trackText += ", " + artist;

                    if (haveDetails)
                        trackText += ", " + details;
                } else if (haveArtist) {
                    trackText += artist;
                    if (haveDetails)
                        trackText += ", " + details;
                } else if (haveDetails) {
                    trackText += details;
                }
                trackText += ")";
            }

            String dlink = track.uri;
            // Shareable items append their link after a single space so the message carries a
            // usable address.
            if (track.isShareable()) {
                if (trackText.length() > 0)
                    trackText += " ";
                trackText += dlink;
            }
            nowPlaying = trackText;
        } else {
            String dlink = track != null ? track.uri : null;
            if (dlink != null && dlink.length() > 0)
                nowPlaying = track.uri;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position that onCreateItemContextMenu stored with menu.add,
        // and the group id picks the action; -1 goes to the superclass.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem;

        switch (item.getGroupId()) {

        case 1:

            if (!ringtoneEnabled)
                break;

            // Groups 1 to 3 share one path: with write-settings access the storage-permission step
            // runs next, otherwise the user is first sent to the system write-settings screen, and
            // the group number doubles as the permission request code.
            if (canWriteSettings()) {
                setRingtoneWithPermission(1, position);
            } else {
                requestWriteSettingsPermission(1, position);
            }
            break;

        case 2:

            if (!notificationEnabled)
                break;

            if (canWriteSettings()) {
                setRingtoneWithPermission(2, position);
            } else {
                requestWriteSettingsPermission(2, position);
            }
            break;

        case 3:

            if (!alarmEnabled)
                break;

            if (canWriteSettings()) {
                setRingtoneWithPermission(3, position);
            } else {
                requestWriteSettingsPermission(3, position);
            }
            break;

        case 4:

            // Shares this row's track text; when buildNowPlayingText returns an empty string, the
            // station name from StationNames fills in.
            if (!shareEnabled)
                break;

            Intent intent = null;

            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {

                    String nowPlaying = buildNowPlayingText(audioItem);

                    if (nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.listening_to, StationNames.getStationName(Radio131072.this, brandId));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                } else {

                    // The position no longer resolves to an item, for example after the playlist
                    // was replaced while the menu was open.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
                startActivity(intent);
            }
            break;

        case 11:

            if(playlist != null) audioItem = playlist.getItem(position); else audioItem = null;
            // Download-then-play: only for downloadable, non-live items, a play intent for
            // AudioService with the index, playlist id, manager prefix, optional title and a
            // reload PendingIntent is wrapped as the cache service's autoplay intent.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Each PendingIntent gets a fresh request code from NotificationIds.next(), so
                // separate downloads do not overwrite each other's pending intents.
                int notificationId = NotificationIds.next();
                String title = audioItem.title;
                Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                if (playlist != null)
                    playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131072_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                // The reload intent reads Radio131072_playlist.json, so the service can rebuild
                // this playlist.
                Intent loadIntent = Radio131072_PlaylistManager.createLoadIntent(this, "Radio131072_playlist.json");
                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                PendingIntent playIntentPending = PendingIntent.getService(this, notificationId, playIntent, 0);
                // Without a PendingIntent there is nothing to hand the cache service, so the user
                // is told and the item counts as handled.
                if (playIntentPending == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // When the cache service is bound it is called directly; otherwise it is started
                // with a DOWNLOAD intent carrying the same uri and autoplay data as extras.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(audioItem.uri, false, true, playIntentPending);
                } else {
                    Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playIntentPending);
                    startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case 12:

            if(playlist != null) audioItem = playlist.getItem(position); else audioItem = null;
            // Download only: AUTOPLAY false and no play intent, so the file is only cached.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
            }
            break;

        case 13:

            // Cancelling works only through a bound cache service; with no connection this does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:
        case 15:

            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:

            // Pause applies only when the row is the current track of the playlist the service is
            // playing, so pausing from another row cannot stop unrelated playback.
            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio131072.this, audioService.getClass());
                startService(pauseIntent);
            }
            break;

        case 17:

            if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio131072.this, audioService.getClass());
                startService(stopIntent);
            }
            break;

        case 18:

            // Resets saved progress for the row to 0; if the row is the track now playing,
            // playback stops first. Without a cache service and a non-current row nothing is reset
            // and the list is not redrawn.
            if (audioService != null && playlist != null) {
                boolean handled = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    handled = true;
                }

                if (handled) {

                    // The adapter is redrawn so the row shows the reset progress.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:

            if(playlist != null) audioItem = playlist.getItem(position); else audioItem = null;
            // Removes the cached file, directly through a bound cache service or through a DELETE
            // intent that starts it.
            if (audioItem != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                    startService(cacheIntent);
                }
            }
            break;

        case 6:

            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // The item is remembered before the wait dialog is shown, because
                    // onPrepareDialog reads pendingTrackItem to start the fetch.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_TRACK_WAIT);
                }
            }
            break;

        default:

            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Menu entries carry the position as item id and the action as group id; the info entry
        // needs a resolvable item, and the ringtone entry also needs a device with a phone radio.
        if(playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem file = playlist.getItem(position);
                if (file != null) {
                    menu.setHeaderTitle(file.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isCellularPhone())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the request, then checks external storage permission: if missing it either explains
     * with a confirm dialog or asks straight away, using the request type as request code so
     * onRequestPermissionsResult can finish. With permission held it sets the sound at once and
     * clears the pending state.
     */
    private void setRingtoneWithPermission(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Reads the stored request type at click time, which is the value
                                // recorded at the start of this method.
                                ActivityCompat.requestPermissions(Radio131072.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Denial, or any other button, drops the pending request so
                                // nothing runs later.
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            pendingPermissionRequest = -1;
                            pendingTrackPosition = -1;
                        }
                    };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestType);
            }
            return;
        }

        // Maps request types 1, 2 and 3 to the ringtone, notification and alarm types of
        // RingtoneManager.
        switch (requestType) {

        case 1:

            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:

            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:

            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:

            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

        case 1:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.fenvetor.maryland.R.string.Radio131072_activity_title);
		// The controls come from a ViewStub swapped to radio_controls; View.NO_ID keeps the
		// inflated layout's own id, and a null inflation result hides the stub.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
			// Buttons are looked up and wired only if present, so layouts without one of them
			// still work.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (brandId == -1) {
            // Looked up only when unset, so the station id is read once per instance.
            brandId = StationNames.getStationId(this);
        }

		// restoringTrackInfo becomes true when either the info dialog was showing or a fetch was
		// pending, which later makes the playlist load ask for maxAge 0.
		boolean hasState = false;
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            hasState = true;
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line is shown again at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: a fresh launch with no extras gives autoPlayPending true and
        // pendingAutoPlayTrack -1, so track 0 plays once ready; fromNotification true gives no
        // autoplay; any saved state gives neither, so recreation never restarts playback.
        boolean autoPlayPassed = false;
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            int track = activityIntent.getIntExtra("AutoPlayTrack", -1);
            pendingAutoPlayTrack = hasState ? -1 : track;

            autoPlayPassed = activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = hasState || autoPlayPassed ? false : true;

        // Skipped while the manager is already loading; its broadcast will deliver the playlist
        // instead.
        if (!Radio131072_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Radio131072_track_types,
                                            R.array.Radio131072_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load accepts a saved playlist up to one day old (24 × 60 × 60 × 1000 =
                // 86,400,000 ms), or passes 0 instead when the info dialog is being restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {

                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored shuffle mode, repeat off, and the same path and id that
                // expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio131072/radio_playlist_515079_504518_131072";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                       R.array.Radio131072_track_files,
                       R.array.Radio131072_track_titles,
                       R.array.Radio131072_track_descriptions,
                       R.array.Radio131072_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                playlist = trackExpander.build();

                // The adapter is set up right away here, since no manager broadcast will follow.
                updatePlaylistAdapter();
            }

        } else {

            // On a fresh launch the expandability is recomputed; with saved state the restored
            // values stay, and a running expansion shows the spinner.
            if (!hasState) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio131072_track_types,
                                                R.array.Radio131072_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio131072_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }


        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager winman = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 selects the toolbar theme's text colour, because no swatch has arrived yet.
        applyToolbarColors(-1);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d = null;
        LayoutInflater inflater = null;

        switch (dialogId) {

        case DIALOG_TRACK_INFO:

            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            d = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("")
                .setView(trackInfoView)
                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing or cancelling clears showingTrackInfo so the dialog is not
                            // brought back after recreation.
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

        case DIALOG_TRACK_WAIT:

            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the wait dialog cancels the fetch and removes the dialog, so the next
            // showDialog builds a fresh one; with no task running the cancel does nothing further.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_WAIT);
                        }
                    }
                });
            d = pd;
            break;

        default:

            d = super.onCreateDialog(dialogId);
            break;
        }

        return d;
    }

    @Override
	 protected void setContentView() {
		setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's overload that takes the inflater, with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

        case R.id.share:

            String nowPlaying = "";
            // Example: the service shows "Song X" and its current item is shareable with link u,
            // giving the listening_to text for "Song X" followed by a space and u. The no_track
            // placeholder is never quoted, and without a service track the playlist's current item
            // is used.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(com.fenvetor.maryland.R.string.no_track)))
                    nowPlaying = getString(com.fenvetor.maryland.R.string.listening_to, title);
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isShareable()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            // Falls back to naming the station when no track text could be built.
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, StationNames.getStationName(Radio131072.this, brandId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;

        case R.id.refresh:

            // Scroll and playlist state are written before expansion replaces the playlist.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track:

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:

            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               Radio131072.this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            break;

        case R.id.shuffle_mode_on:

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:

            // Repeat items count as handled only when a playlist exists; otherwise they go to the
            // superclass.
            if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.OFF, null);

            } else {

                handled = false;
            }
            break;
        case R.id.repeat_mode_all:

            if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

            } else {

                handled = false;
            }
            break;

        case R.id.repeat_mode_single:

            if (playlist != null) {

                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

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
        }

        return super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Radio131072.this,
                                           audioService.getClass());
                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", track);
                intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           Radio131072.this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Radio131072.this,
                                           audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {

            if (isPlayingPlaylist()) {

                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null,
                                           Radio131072.this,
                                           audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           Radio131072.this,
                                           audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts
            // as OFF, and each step shows a toast.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

            default:

                break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {

        // A running fetch is cancelled so its callback cannot act on a destroyed activity;
        // unbinding already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List position and playlist state are written on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio131072_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if bound and clears both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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

		// The view references are dropped so they are looked up again, and the title is rewritten,
		// after the next start.
		trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a stopped activity does not carry a spinner request.
        hideRefreshSpinner();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			final String PLAYER_TYPE_EXTRA = "com.fenvetor.maryland.extra.PLAYER_TYPE";
            intent.putExtra(PLAYER_TYPE_EXTRA, 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = null;

            filter = new IntentFilter("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Does nothing until the connection callback has set audioService.
        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is about to be recreated with retained state; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio131072_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog d) {
        super.onPrepareDialog(dialogId, d);

        switch (dialogId) {

        case DIALOG_TRACK_INFO:

            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDiv = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its text is
                // non-empty; otherwise all three are GONE, so empty fields leave no gaps.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistDiv != null)
                        artistDiv.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistDiv != null)
                        artistDiv.setVisibility(View.GONE);
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDiv = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumDiv != null)
                        albumDiv.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumDiv != null)
                        albumDiv.setVisibility(View.GONE);
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDiv = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearDiv != null)
                        yearDiv.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearDiv != null)
                        yearDiv.setVisibility(View.GONE);
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDiv = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastDiv != null)
                        shoutcastDiv.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastDiv != null)
                        shoutcastDiv.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDiv = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionDiv != null)
                        descriptionDiv.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionDiv != null)
                        descriptionDiv.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_WAIT:

            final AudioItem atrack = pendingTrackItem;
            if (atrack != null) {

                // Live streams use StreamMetadataTask unless the uri equals lastBadHtml, in which
                // case empty info is shown at once; other items use AssetInfoTask for bundled
                // assets and UrlInfoTask otherwise.
                if (atrack.type.isLiveStream()) {

                    if (isNewHtml(atrack.uri)) {

                        pendingTrackItem = atrack;
                        Radio131072StreamCallback streamListener = new Radio131072StreamCallback(this, atrack);

                        StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{atrack.uri});

                    } else {

                        showTrackInfo(atrack, TrackInfo2.empty());
                    }
                } else {

                    pendingTrackItem = atrack;
                    Radio131072TrackInfoCallback l = new Radio131072TrackInfoCallback(this, atrack);

                    if (atrack.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(l);
                        metadataTask = assetTask;
                        try {

                            // Asset paths are joined with the playlist folder. Example: folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                            // leaves the uri as it is.
                            String file = atrack.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                file = assetFolder + "/" + file;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});

                        } catch(IOException ioe) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Radio131072NoInfoRunnable is posted for this item.
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Radio131072NoInfoRunnable(this, atrack));
                        }

                    } else {

                        UrlInfoTask urlTask = new UrlInfoTask(l);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{atrack.uri});
                    }
                }
            } else {

                // No pending item, for example after the wait dialog was cancelled, posts
                // Radio131072ErrorRunnable instead of fetching.
                if (handler != null)
                    handler.post(new Radio131072ErrorRunnable(this));
            }

            break;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE in a file of its own, separate from the per-activity
        // preferences that savePlaybackState writes.
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.fenvetor.maryland.Radio131072.PlaylistManager.action.SAVE", null, this, Radio131072_PlaylistManager.class);
		final String PLAYLISTMANAGER_FILENAME_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
        intent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, "Radio131072_playlist.json");
        Radio131072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.fenvetor.maryland.Radio131072.PlaylistManager.action.LOAD", null, this, Radio131072_PlaylistManager.class);
		final String PLAYLISTMANAGER_FILENAME_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
        intent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, "Radio131072_playlist.json");
		final String PLAYLISTMANAGER_MAX_AGE_MILLISECS_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS";
        intent.putExtra(PLAYLISTMANAGER_MAX_AGE_MILLISECS_EXTRA, maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.fenvetor.maryland.Radio131072.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio131072_PlaylistManager.class);
		
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131072/radio_playlist_515079_504518_131072";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Radio131072_PlaylistManager.setCurrentPlaylist(expander.build());

        final String PLAYLISTMANAGER_FILES_RES_ID_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID";
        intent.putExtra(PLAYLISTMANAGER_FILES_RES_ID_EXTRA, R.array.Radio131072_track_files);

        final String PLAYLISTMANAGER_TITLES_RES_ID_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID";
        intent.putExtra(PLAYLISTMANAGER_TITLES_RES_ID_EXTRA, R.array.Radio131072_track_titles);

        final String PLAYLISTMANAGER_DESCRIPTIONS_RES_ID_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        intent.putExtra(PLAYLISTMANAGER_DESCRIPTIONS_RES_ID_EXTRA, R.array.Radio131072_track_descriptions);

        final String PLAYLISTMANAGER_TRACK_TYPES_RES_ID_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        intent.putExtra(PLAYLISTMANAGER_TRACK_TYPES_RES_ID_EXTRA, R.array.Radio131072_track_types);

        final String PLAYLISTMANAGER_FILENAME_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.FILENAME";
        intent.putExtra(PLAYLISTMANAGER_FILENAME_EXTRA, "Radio131072_playlist.json");

        final String PLAYLISTMANAGER_SAVE_AFTER_EXPANDING_EXTRA = "com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        intent.putExtra(PLAYLISTMANAGER_SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);

        showRefreshSpinner();
    }

    private void updatePlaylistAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_radio131072);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if(pendingAutoPlayTrack >= 0) {
                boolean playingMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on a different playlist, so the track plays;
                // paused on this same playlist, so nothing plays and the paused track is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playingMatch))
                    playTrack(pendingAutoPlayTrack);

                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingMatch))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of precedence: the stored PLAYLIST_MODE name, then the playlist's mode, then the
        // service's, and SEQUENTIAL last. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (service_playlist != null)
            service_playlist.shuffleMode = shuffleMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void savePlaybackState() {

        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackNumber = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackNumber);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is playing from a playlist with the same identity as this
        // one; it gates the service receiver and the previous and next routing.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setAsRingtone(int position, int type) {

        AudioItem item = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item != null) {

                if (item.type.isLiveStream()) {

                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isCellularPhone()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        int stringId = 0;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for system settings, so access counts as granted;
        // from 23 on it comes from Settings.System.canWrite.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as not a
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // Records the request and asks through a confirm dialog; allowing opens the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // picks up.
        pendingPermissionRequest = requestType;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener listener =   new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent resultIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        resultIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(resultIntent, 50);
                        break;

                    default:

                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackPosition = -1;
                }
            };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

        case 50:

            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackPosition);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
            break;

        default:

            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message) .setPositiveButton(R.string.ALLOW, listener) .setNegativeButton(R.string.DENY, listener) .setOnCancelListener(cancelListener) .create().show();
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // Looks the time view up lazily because onStop clears view references and the controls
        // come from a ViewStub.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void updatePlayButtons(boolean isPlaying) {

        boolean showPause = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_WAIT);

                        String title = "";
                        String shoutcast = "";
                        // TrackInfo2.empty() is compared by identity, so only that shared empty
                        // instance skips the stream details.
                        if (info != null && info != TrackInfo2.empty()) {
                            String newline = System.getProperty("line.separator");
                            boolean hasSong = (info.getSongTitle().length() > 0);
                            title = item.title;
                            // A known song title goes below the item title after two line
                            // separators.
                            if (hasSong)
                                title += newline + newline + info.getSongTitle();

                            int status = info.status;
                            // A non-zero status selects the online text and zero the offline text;
                            // listener counts, peak, maximum and bitrate follow on separate lines.
                            shoutcast = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast += newline;
                            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            shoutcast += newline;
                            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            shoutcast += newline;
                            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                            shoutcast += newline;
                            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                        } else {

                            title = item.title;
                        }
                        trackInfoTitle = title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * The clear and reset helpers let the callback classes reset the fetch state without touching
     * the fields themselves.
     */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackItem = null;
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

 private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Radio131072.this,
                                       audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is absent, so the text is still saved and
        // restored.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlaybackUi() {

        if(audioService != null) {
            if (isPlayingPlaylist()) {
                if(audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
                    setTimeText(timeText);
                    if (audioService.isPlaying())
                        if (timeCurrentView != null)
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void showRefreshSpinner() {
        // With the refresh item present, its action view becomes the progress layout; otherwise
        // refreshSpinning stays true. Example: expandPlaylist runs in onCreate before the menu
        // exists, so the flag is set, and onCreateOptionsMenu attaches the spinner when it
        // inflates the menu.
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            start = false;
        }
        refreshSpinning = start;
    }

    private void hideRefreshSpinner() {
        // Removes the progress view and clears the pending request in both cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio131072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent) {

        if (swatchColor != -1) {

            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(accent);
    }

    private void applyToolbarColors(int accent) {

        if (accent == -1) {
            int toolbar_resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_resId != 0) {
                Context toolbar_theme = ThemeUtils.getThemedContext(this, toolbar_resId);
                int foreground = ThemeUtils.getTextColor(toolbar_theme);
                textColor = foreground;
            }
        } else {
            textColor = accent;
        }
        tintColor = textColor;
        int toolbar_resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_resId != 0) {
            Context toolbar_theme = ThemeUtils.getThemedContext(this, toolbar_resId);
            tintColor = ThemeUtils.getAccentColor(toolbar_theme, textColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {

            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {

            tv.setTextColor(textColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // When the service's playlist is not equal to ours but has the same identity as the
        // target, the current track is carried over: the service's current index is kept if it
        // still holds the playing item, otherwise the item is looked up in the target by item and
        // then by uri. An invalid result leaves the target's index unchanged.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched, and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = targetPlaylist.indexOf(item);
                            if (index == -1) {
                                String link = item.uri;
                                index = targetPlaylist.indexOfUri(link);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (targetPlaylist.isValidIndex(index))
                        targetPlaylist.setCurrentIndex(index);
                }

                // The target takes the service's playback state so the list shows what the service
                // is doing.
                targetPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist or the playlists matched; the target then
            // becomes the service's playlist.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives service broadcasts and ignores all of them unless the service is playing this
     * playlist; it handles state changes, position updates, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (!isPlayingPlaylist())
                    return;
				
                if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {

                    String stateExtra = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                    intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

                    switch (state) {

                    // Stopped resets progress and buttons, stops the blinker with the time forced
                    // visible, and blanks the title unless it already shows the no_track
                    // placeholder. Example: statusText "Song" becomes "", while the placeholder
                    // stays.
                    case Stopped:

                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);

                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null
                            && !statusText.equals(getString(com.fenvetor.maryland.R.string.no_track)))
                            setTrackTitle("");

                        break;

                    // Preparing shows the new title and the pause button at once, before audio
                    // starts.
                    case Preparing:
					
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    case Playing:

                        updatePlaybackUi();
                        updatePlayButtons(true);

                        if(blinker != null) {
                            if(timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:

                        updatePlayButtons(false);

                        if(blinker != null) blinker.start();

                        break;

                    default:

                        break;
                    }

                    // After any state change the rows are redrawn so the current-track marker
                    // follows the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {

                    int position;
                    if(seekBar != null) {
                        // A missing position extra counts as 0.
                        position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder; a non-empty text arriving
                    // while stopped, with a title other than the placeholder, blanks the title
                    // instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {

                        nowPlayingText = getString(com.fenvetor.maryland.R.string.no_track);
                    } else {
                        if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.fenvetor.maryland.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
                           && "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {

                    String errorText = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                    // Computed before the playlist is replaced, so it compares the service against
                    // the old playlist; it is true when the service has none or the same one.
                    boolean updateService = (audioService != null
                                             && (audioService.getPlaylist() == null
                                                 || audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode;

                    shuffleMode = getShuffleMode();

                    Playlist loadedPlaylist = Radio131072_PlaylistManager.getCurrentPlaylist();

                    if (loadedPlaylist != null) {
                        // The adopted playlist always gets repeat OFF and the stored shuffle mode,
                        // whatever it was saved with.
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        updatePlaylistAdapter();

                        // Starts a SAVE with the adopted playlist set as the manager's current
                        // playlist.
                        savePlaylist();

                        if (updateService) {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        updatePlaybackUi();

                        // A service paused on the adopted playlist restarts the blinking time
                        // display.
                        if(audioService != null && isPlayingPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }

                } else if ("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                    // A saved playlist that could not be loaded is rebuilt by expansion, which
                    // shows the spinner.
                    expandPlaylist();

                } else if ("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Same adoption as after a load, without a save here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    boolean updateService = (audioService != null
                                             && (audioService.getPlaylist() == null
                                                 || audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist loadedPlaylist = Radio131072_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {

                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        updatePlaylistAdapter();

                        if (updateService) {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // The spinner is hidden even when the manager has no playlist to hand over.
                    hideRefreshSpinner();

                } else if ("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                } else if ("com.fenvetor.maryland.Radio131072.PlaylistManager.broadcast.ERROR".equals(action)) {

                    String playlistStatus = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                    if (playlistStatus != null) {

                        // The status extra must be a PlaylistStatus constant name; only
                        // ERROR_EXPANDING changes the UI.
                        PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                        switch (status) {

                        case ERROR_EXPANDING:

                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:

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
     * Background pass that reconciles cache-service entries with the playlist and the files on
     * disk, returning whether anything changed; the activity field must be set before execute, and
     * onPostExecute redraws the list when it changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio131072 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
		
            boolean wasChanged = false;

            // Needs both the playlist and the cache service; without them nothing changes and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching off, fileExists is always false below, so cached flags are cleared
                // and downloaded entries reset to NONE.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the service's playlist, AudioItem.empty() is the comparison item for
                    // isPlaying.
                    AudioItem playing_item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int il = activity.playlist.size();
                    for (int i = 0; i < il; ++i) {
                        // Checking for cancellation per item lets the cancel(true) in onStop end
                        // the loop at the next item.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            boolean isPlaying = item.isSameAs(playing_item);
                            if (activity.audioCacheService.hasItem(link)) {
                                CacheItem cached_item = activity.audioCacheService.getItem(link);
                                // A cached entry whose file is gone (or caching is off) loses its
                                // cached flag; a DOWNLOADED entry becomes cached when its file
                                // exists and NONE otherwise, and both count as a change.
                                if (cached_item.cached) {
                                    boolean fileExists = (autoCache && cachedFileExists(activity, cached_item.fileName));
                                    if (!fileExists) {
                                        wasChanged = true;
                                        activity.audioCacheService.setItemFlag(link, false);
                                    }
                                } else if (cached_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (autoCache && cachedFileExists(activity, cached_item.fileName));
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(link, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
								
                                CacheItem.CacheState state = cached_item.state;
                                // Queued entries are downloaded again when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    boolean isDownloadable = item.isDownloadable();
                                    boolean isStreaming = item.type.isLiveStream();
                                    if (isDownloadable && !isStreaming)
                                        activity.audioCacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING
                                           || state == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING mark on an item the service is not
                                    // playing becomes STOPPED.
                                    if (!isCurrentPlaylist || !isPlaying) {
                                        wasChanged = true;
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The item the service is playing is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, whether or not it already had a
                            // cache entry.
                            if (isCurrentPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        wasChanged = true;
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.STREAMING);
                                    } else {
                                        wasChanged = true;
                                        activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    wasChanged = true;
                                    activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run; no playing or queued states are
                    // touched.
                    int il = activity.playlist.size();
                    for (int i = 0; i < il; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            if (activity.audioCacheService.hasItem(link)) {
                                CacheItem cached_item = activity.audioCacheService.getItem(link);
                                if (cached_item.cached) {
                                    boolean fileExists = (autoCache && cachedFileExists(activity, cached_item.fileName));
                                    if (!fileExists) {
                                        wasChanged = true;
                                        activity.audioCacheService.setItemFlag(link, false);
                                    }
                                } else {
                                    CacheItem.CacheState state = cached_item.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (autoCache && cachedFileExists(activity, cached_item.fileName));
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(link, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(link, CacheItem.CacheState.NONE);
                                        }
                                        wasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                if (activity.playlist != null) {

                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(wasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {

            Boolean boolResult = (Boolean) obj;
            // A cancelled task does not redraw, and an unchanged result leaves the list as it is.
            if (!isCancelled() && boolResult) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose path from getItemPath
     * exists on disk.
     */
    static boolean cachedFileExists(Radio131072 r, String s) {
        boolean flag;
        if (r.audioCacheService != null && s != null && s.length() > 0 && (new File(r.audioCacheService.getItemPath(s))).exists()) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }
}
