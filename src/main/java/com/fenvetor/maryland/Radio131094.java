/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, plays them through a bound
 * AudioService, and reacts to local broadcasts from the player, the playlist manager and the
 * ringtone setter. onCreate either builds the playlist from resource arrays or asks
 * Radio131094_PlaylistManager to load or expand it, and PlaylistManagerReceiver later installs the
 * result and hands it to the service. onStart binds the service and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so the service-dependent code only works between
 * those two calls. Control buttons and context-menu entries send action intents to the service.
 * Setting a track as a ringtone passes through write-settings and storage permission steps before
 * SetRingtoneService is started. Track details are fetched in background tasks behind managed
 * dialogs, and their text is carried across recreation in the saved-state bundle.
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, and also its own
 * PlaylistAdapter callback for row taps and row context menus, so the adapter is created with
 * `this` for all three roles.
 */
public class Radio131094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Context-menu group ids. Each row's menu item uses the group as the action and the item id as
     * the track index. Values 1 to 3 also serve as the request codes that setAsSound maps to
     * ringtone, notification and alarm sounds.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int AUDIO_INFO_MENU = 6;
    /**
     * Further action groups that onContextItemSelected handles alongside the ones above. They
     * share a number space with those groups, so a new group needs a value not used here.
     */
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int OPEN_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESET_MENU = 18;
    private static final int DELETE_MENU = 19;
    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills in. They
     * are separate from the menu groups, so reusing the value 2 causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    private static boolean recreateIfKilledAndRestored = true;
    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable is the
     * only shown code that uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    // Track info dialog state, kept across configuration changes
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before GETTING_INFO_DIALOG is shown, saved
     * as a parcelable so the fetch can restart after recreation, and cleared once the result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any. It is kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A track URI that isNewHtml compares against. When a live stream's URI equals it, no metadata
     * query is started and empty info is shown instead. It is volatile so a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager service rather than being built in
     * place. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of the service connection or refreshPlaylistView first sees both a playlist and
     * the service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, present only when needRefreshAction kept it in the menu.
     * startProgress swaps it for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that startProgress ran before the options menu existed. onCreateOptionsMenu then
     * replays the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean trackInfoShowing;
    private Playlist playlist;
    private PlaybackController playbackController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the station id has not been looked up yet. onCreate fills it in once, and the share
     * actions use it as a fallback title.
     */
    int stationId = -1;
    /**
     * Permission flow state: the sound request code (1 to 3) and the row index it applies to. It
     * survives the asynchronous dialog, settings screen and permission results, and -1 in both
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    // set up from prefs
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Bound versus binding: binding is set when bindService is called and stays set until onStop,
     * so onStart does not issue a second bind while one is still in flight.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, with
     * -1 meaning none. It takes priority over autoPlayOnStart and is cleared after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to the playback service. On connect it reconciles which playlist the
     * service holds and, where allowed, starts the requested autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. The result can still be null, which
            // the null checks on audioService below account for.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // Restores the paused blink after reconnecting, because the blink timer is not running
            // after a rebind.
            if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    // If the service already holds the same logical playlist, the activity adopts
                    // the service's instance so the current index and state shown match the
                    // player, and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // If the service has no playlist or an empty one, it receives ours, with
                    // autoplay off so handing it over does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist. For example, if the service is playing this same playlist, both
                // isStopped and isPaused are false, so nothing is interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins. Both autoplay requests are then cleared
                // so a later reconnect does not replay them.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart)
                {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the download cache service. Once it is connected, the cache-related context
     * actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // Switches the service to the shared cache file and then merges this screen's own
            // cache file into it, in that order.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131094_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // playbackController is dropped along with the cache service when the connection is
            // lost.
            playbackController = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles visibility. stopBlinking forces the view visible afterwards so it
            // cannot be left hidden mid-blink.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop. It updates the seek bar and time label
     * when a seek bar exists, and otherwise only the time label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The label then shows "0:00", and
                // the SeekBar clamps the negative progress to its minimum.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
                setTimeText(TimeFormatter.format(position));
            else
                setTimeText("0:00");
            if (audioService.isPlaying())
                timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
    };


    /**
     * Builds the share text for a track. With title "Song", no album, artist "Band" and year
     * "1999", it gives "Song (Band, 1999)". With no album, artist or year it gives just "Song",
     * and for a shareable track the URI is appended after a space. A track without a title falls
     * back to its URI alone. The result is always wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem track)
    {
        String text = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the present parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String extras = title + " (";
                    if (hasAlbum)
                    {
                        extras += album;
                        if (hasArtist)
                            extras += ", " + artist;
                        if (hasYear)
                            extras += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        extras += artist;
                        if (hasYear)
                            extras += ", " + year;
                    }
                    else if (hasYear)
                        extras += year;
                    title = extras + ")";
                }
                if (track.isShareable())
                    text = (title.length() > 0 ? title + " " : title) + track.uri;
                else
                    text = title;
            }
            else
            {
                String url = track.uri;
                if ((url != null) && (url.length() > 0))
                    text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Stores the request code and row index first, because the permission answer arrives later in
     * a callback. Without storage permission it either shows a rationale dialog or requests the
     * permission directly, and onRequestPermissionsResult then applies the sound. With permission
     * already granted it applies the sound at once and clears the pending state.
     */
    private void setAsSound(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses the stored field rather than the parameter because the
                                // dialog callback runs after this method has returned.
                                ActivityCompat.requestPermissions(Radio131094.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, matching the menu
        // group values. Any other code does nothing.
        switch (requestCode)
        {
            case 1:
                applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131094.PlaylistManager.action.LOAD", null, this, Radio131094_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131094_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Clears the task and pending item immediately, so no further fetch is tied to this result.
     * The dialog work is posted to the handler, which was created on the activity's thread, where
     * the progress dialog is removed and the info dialog is filled and shown from the top.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_INFO_DIALOG);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.uri);
                }
            });
        }
    }


    /**
     * Applies the shuffle mode to both the activity's and the service's playlist, then stores the
     * mode name under PLAYLIST_MODE. getShuffleMode reads that stored value first. A toast is
     * shown only when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist sharedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (sharedPlaylist != null)
            sharedPlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }


    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * REPEAT_MODE. The repeat button in onClick reads the playlist's mode to pick the next one, so
     * the local copy has to be updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }


    /**
     * Fills the fields that onPrepareDialog reads. With stream info that has a song title, the
     * title becomes track title, two line breaks, then the song title. Non-zero status picks the
     * online text. Artist, album and year are always set to empty strings, so those dialog
     * sections end up hidden.
     */
    private void setTrackInfo(AudioItem track, TrackInfo2 info)
    {
        String shoutcastText;
        // This compares by reference against the empty-info object that callers pass to show a
        // track without stream details.
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title);
            int statusId = (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = getString(statusId) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }


    /**
     * The same listener serves both buttons and tells them apart by the `which` argument. The
     * cancel listener covers dismissal by back or an outside tap, which fires neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener).setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * The pause button appears only when playing and the service holds this playlist, and
     * otherwise the play button is shown. The buttons are looked up lazily because this can run
     * before or after the views have been cached.
     */
    private void updateControls(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns false when the cache service is not connected or the name is null or empty.
     * Otherwise it checks the file at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }


    /**
     * Returns false for null, so a track without a URI never starts a stream-metadata query.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }


    void clearTrackInfoTask()
    {
        trackInfoTask = null;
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
     * Shows the rationale dialog for the system write-settings screen. Accepting launches that
     * screen with request code 50, and onActivityResult resumes with the stored code and index.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this application's own
                        // entry.
                        permissionRequest.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(permissionRequest, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is done without both a service and a new playlist. The service's playlist is
        // replaced only if it is absent, equal to the activity's playlist, or the same logical
        // playlist as the new one.
        if ((audioService == null) || (newPlaylist == null))
            return;
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.prepare();
            if (!currentPlaylist.isEqualTo((Object)playlist))
            {
                // A service busy with a different playlist is left alone. The method returns
                // before setPlaylist is called.
                if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    return;
                // The service's index is kept if it still points at the service's current item.
                // Otherwise the current item is searched for in the new playlist, first as an item
                // and then by URI. For example, if the track moved from slot 2 to slot 5 after a
                // reload, the index becomes 5. An index that is not valid leaves the new
                // playlist's index unchanged.
                int trackIndex = currentPlaylist.getCurrentIndex();
                if ((trackIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        trackIndex = newPlaylist.indexOf(currentTrack);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                    else
                        trackIndex = -1;
                }
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The new playlist inherits the service's playback state, so rows drawn from it show
            // the same state as the player.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }


    /**
     * Reuses a single Toast, so quick repeated taps replace the text rather than queuing several
     * toasts. Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() <= 0))
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }


    /**
     * A colour of -1 means "use the toolbar theme's text colour". If the theme attribute is
     * missing, the previous foregroundColor is kept. The chosen colour tints the play, pause and
     * stop icons and colours the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                foregroundColor = color;
            }
        }
        else
            foregroundColor = color;
        accentColor = foregroundColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), foregroundColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(foregroundColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(foregroundColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for ringtones a device with telephony. Each failure shows its own long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and it reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void applySound(int trackIndex, int setting)
    {
        // Check that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(setting)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && (setting == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", setting);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundName(setting)),
                Toast.LENGTH_LONG).show();
    }


    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }


    /**
     * Sets the local index, then starts playback only if the adapter has a row at that index and
     * the service is known. trackTitleView is cleared because updatePlaybackUi only sets the title
     * while that reference is null. If the service is not bound, the same intent is also used to
     * bind, and the connection callback refreshes the UI.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is assigned in onCreate before anything can call this, and the code relies
        // on it being non-null here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (((adapter != null ? adapter.getItem(trackIndex) : null) != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    /**
     * Also stores the text in statusText, which is saved in the bundle and reapplied in onCreate
     * after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * Only the three RingtoneManager types used by applySound are accepted. Any other value throws
     * IllegalArgumentException, and that would also happen while building an error toast.
     */
    private String getSoundName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    private static String getEventName()
    {
        // This always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Registers a fresh playlist descriptor with the manager through its static setter before
     * sending EXPAND, because the intent carries only resource ids and the file name. The manager
     * saves after expanding. The refresh spinner starts here, and a PLAYLIST_EXPANDED or ERROR
     * broadcast stops it.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This is the same path string that onCreate uses when it builds the playlist directly, so
        // both routes produce a playlist with the same identity.
        expander.path = "Radio131094/radio_playlist_515079_504518_131094";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131094_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131094_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131094_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131094_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131094_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131094_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }


    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the "listIndex" position saved by saveListState. The autoplay checks here match those in
     * the service connection, so whichever of "playlist ready" or "service connected" happens
     * second performs the autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131094));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay request there is nothing more to do. autoPlayOnStart is already
                // false on this path.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }


    private SharedPreferences getAudioPrefs()
    {
        // These audio preferences hold the shuffle and repeat modes, separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Returns the stored shuffle mode, else the playlist's or the service's, else sequential.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant. Values written by setShuffleMode come from mode.name(), so they always
            // match.
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index. The row is read back by
     * refreshPlaylistView.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", index);
        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }


    /**
     * True only when the service holds the same logical playlist as this screen. It gates the UI
     * updates and every service broadcast, so another screen's playback does not drive these
     * controls.
     */
    private boolean isPlaybackActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Does nothing if the time view was never looked up, since there is nothing to make visible
     * again.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * From API 23 on, changing system sound settings needs the special write-settings grant.
     * Earlier versions always pass.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }


    /**
     * A missing TelephonyManager is treated as having a phone. Only an explicit PHONE_TYPE_NONE
     * blocks the ringtone option.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Replaces the refresh item with the progress layout. If the menu is not built yet, the flag
     * makes onCreateOptionsMenu do it later.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }


    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }


    /**
     * Also clears the deferred flag, so a menu rebuilt later does not bring the spinner back.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }


    /**
     * Does nothing unless the service plays this playlist. The title is set only when the cached
     * title view is null, which happens after onStop or playTrack. The progress loop is started
     * only while playing, and the buttons are refreshed last.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
                setTimeText("0:00");
            updateControls(audioService.isPlaying());
        }
    }


    /**
     * The playlist goes to the manager through its static holder, and the SAVE intent names only
     * the target file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131094.PlaylistManager.action.SAVE", null, this, Radio131094_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131094_playlist.json");
        Radio131094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }


    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tap plays that
     * row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry carries the row position as its item id and the action as its group, which
     * onContextItemSelected decodes. An invalid position adds nothing. The info entry is added
     * only when the item exists, and the sound and share entries depend on their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(AUDIO_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhone())
            contextMenu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            contextMenu.add(NOTIFICATION_MENU, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            contextMenu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            contextMenu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // This uses the static shared helper, so the answer does not depend on this instance's
        // state.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant
     * was given and a request is pending, setAsSound runs again, and it may still ask for storage
     * permission. Otherwise the pending state is cleared. The result is always forwarded to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    setAsSound(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Handles the player control buttons.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId())
        {
            // Play hands the activity's playlist to the service and sends the current index, or 0
            // with no playlist. Nothing happens until the service is connected.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            }

            // When the service is playing this playlist, it handles previous itself. Otherwise
            // only the local index moves and the rows are redrawn, with no playback started.
            case R.id.prev:
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Next mirrors previous. The local fallback advances in MANUAL mode.
            case R.id.next:
            {
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, so shuffle behaves as
                // an on/off switch.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode currentRepeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat)
                {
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
                break;
            }

            default:
                break;
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu. -1 marks an item this
        // screen did not add, which goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Cases that only break fall through to the final `return true`, so a known group reports
        // the event as handled even when its checks failed.
        switch (item.getGroupId())
        {
            case AUDIO_INFO_MENU:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // actual fetch for pendingTrackItem.
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            }

            case RINGTONE_MENU:
            {
                if (ringtoneMenuEnabled)
                {
                    // The write-settings grant is checked before storage permission.
                    // requestWriteSettings keeps the code and index so the flow can resume in
                    // onActivityResult.
                    if (canWriteSettings())
                        setAsSound(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                    return true;
                }
                break;
            }

            case NOTIFICATION_MENU:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSound(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                    return true;
                }
                break;
            }

            case ALARM_MENU:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setAsSound(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                    return true;
                }
                break;
            }

            case SHARE_MENU:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String text = buildListeningText(track);
                            // If the built text is empty, the share text falls back to the station
                            // name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            case DOWNLOAD_AND_PLAY_MENU:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from NotificationIds, so
                        // this play intent and the embedded load intent do not replace earlier
                        // pending intents that compare equal.
                        int requestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131094_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                        Intent loadIntent = Radio131094_PlaylistManager.createLoadIntent(this, "Radio131094_playlist.json");
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The cache service is called directly when it is connected. Otherwise the
                        // same download is requested through a start intent carrying the autoplay
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(track.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case DOWNLOAD_MENU:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // A plain download without autoplay. As with the combined action, live
                        // streams and non-downloadable tracks are skipped.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CANCEL_DOWNLOAD_MENU:
            {
                // Cancelling needs a connected cache service. No intent-based fallback exists
                // here.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            }

            case OPEN_MENU:
            case PLAY_MENU:
            {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case PAUSE_MENU:
            {
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track. This keeps one row's menu from affecting another
                // track.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case STOP_MENU:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case RESET_MENU:
            {
                // For the current track, playback stops first and then the saved progress is reset
                // to 0. Other tracks only have their progress reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case DELETE_MENU:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Deletion goes directly through the connected cache service, or
                            // otherwise through a DELETE intent to it.
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131094_activity_title);
        // Fills the controls stub with the radio layout. NO_ID keeps the inflated view's own id,
        // and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The layout must contain the recycler view. The calls below dereference it without a
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = StationNames.getStationId(this);
        boolean isRestored = false;
        // Restores the track-info and toolbar state written by onSaveInstanceState under the same
        // keys. A restored pendingTrackItem marks a fetch that was still in progress.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                isRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The autoplay track is read only on a fresh creation, so rotating the screen does not
            // restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Should we automatically start playback?
        autoPlayOnStart = (savedInstanceState == null) && !launchedFromNotification;

        // If the manager is idle, an expandable playlist is requested from it and any other
        // playlist is built here from the resource arrays. If the manager is busy, its broadcast
        // will deliver the playlist and only the expandable and refresh flags are set.
        if (!Radio131094_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131094_track_types, R.array.Radio131094_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms on a normal start. It is 0
                // when the info dialog is showing or an info fetch is being restored.
                startPlaylistLoad(!trackInfoShowing && !isRestored ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131094/radio_playlist_515079_504518_131094";
                expander = expander.addTracks(this, R.array.Radio131094_track_files, R.array.Radio131094_track_titles, R.array.Radio131094_track_descriptions, R.array.Radio131094_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131094_track_types, R.array.Radio131094_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The manager is already expanding, so the spinner is shown now and PLAYLIST_EXPANDED
            // will stop it.
            if (Radio131094_PlaylistManager.isExpanding(this))
                startProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();
        applyToolbarColor(-1);
    }


    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields. Closing or cancelling clears trackInfoShowing, which onPrepareDialog
     * checks before filling the view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }

            case GETTING_INFO_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one. It does nothing when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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
     * The share item is promoted to an always-visible action or removed. The refresh item is kept
     * only when needRefreshAction is set, and the spinner is replayed if startProgress ran before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancelling here stops the task from updating a dialog after the activity is gone. The
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy()
    {
        // Make sure the info task will stop updating the dialog
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The visible row is saved before expanding, so the reloaded list can scroll back
                // to it.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.share:
            {
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, followed by the URI of a shareable current item. Without a service
                // track it uses the local current item, and as a last resort the station name.
                String title = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlaying);
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isShareable())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += track.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    title = buildListeningText(playlist.getCurrentItem());
                }

                if (title.length() == 0)
                    title = getString(R.string.listening_to, StationNames.getStationName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                // The shuffle items set handled to false, so super also receives these items after
                // the mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        if (!handled)
        {
            // Let the parent class try the options we don't handle ourselves
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * The list position is saved on every pause, so it survives even if the activity is later
     * killed.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }


    /**
     * Each optional section is shown with its heading and divider only when its text is non-empty,
     * and is otherwise hidden completely. Only the description section restores the scroll offset,
     * posted so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                if (trackInfoShowing && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the scroll position once the dialog has been laid out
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
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GETTING_INFO_DIALOG:
            {
                // Chooses the fetch by track kind. A live stream uses StreamMetadataTask unless
                // its URI equals lastBadHtml, in which case empty info is shown at once. An asset
                // is read from the packaged assets, and anything else is fetched by URL. A missing
                // pending item posts the error runnable instead.
                final AudioItem track = pendingTrackItem;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // Live stream: query the stream's metadata
                        if (isNewHtml(track.uri))
                        {
                            pendingTrackItem = track;
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Radio131094StreamCallback(this, track));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { track.uri });
                            return;
                        }
                        showTrackInfo(track, TrackInfo2.empty());
                        return;
                    }

                    pendingTrackItem = track;
                    TrackInfoCallback listener = new Radio131094TrackInfoCallback(this, track);
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String itemFile = track.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // The asset path joins a non-empty playlist folder and the item URI.
                            // For example, folder "music" and URI "a.mp3" give "music/a.mp3", and
                            // with no folder the URI is used alone.
                            String path = (folderName != null) && !"".equals(folderName) ? folderName + "/" + itemFile : itemFile;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // If opening the asset fails, the fetch state is cleared and the
                            // no-info runnable is posted, so the progress dialog does not stay up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio131094NoInfoRunnable(this, track));
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlTask = new UrlInfoTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] { track.uri });
                    return;
                }
                if (handler != null)
                {
                    handler.post(new Radio131094ErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] permissionResults)
    {
        // Codes 1 to 3 are the sound request codes from setAsSound. The sound is applied only when
        // the first result is a grant. Pending state is cleared afterwards in every case,
        // including codes passed to super.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((permissionResults.length > 0) && (permissionResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if ((permissionResults.length > 0) && (permissionResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if ((permissionResults.length > 0) && (permissionResults[0] == PackageManager.PERMISSION_GRANTED))
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, permissionResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a manager-backed playlist needs refreshing here. EXPANDED status triggers a new
        // expansion, and SAVED triggers a load with the same 24-hour limit used in onCreate.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio131094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000L);
        }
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This flag is set while the activity is handing over state across a configuration change,
        // and onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here must match the ones onCreate reads. The scroll offset is taken
        // from the live view only while the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3. The binding flag blocks a second bind
        // until onStop resets it.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them after unregistering, so a start/stop cycle never registers one twice. They go
        // through LocalBroadcastManager, so only in-process broadcasts arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshing here covers a service that was already bound and playing while the activity
        // was stopped.
        updatePlaybackUi();
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is manager-backed and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio131094_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // Dropping the cached views makes updatePlaybackUi look them up again after the next start
        // and set the title afresh.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }


    // -------------------- Custom Toolbar methods --------------------

    @Override
    protected void onToolbarSwatchReady(int colorBackground, int colorText)
    {
        // A background of -1 leaves the controls bar colour unchanged. The text colour is always
        // applied, and -1 there means the theme's text colour.
        if (colorBackground != -1)
        {
            toolbarColor = colorBackground;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(colorText);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    /**
     * Installs playlists delivered by the manager service. Loaded and expanded playlists replace
     * the activity's own playlist, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean syncPlaylist = false;
                // This is evaluated before the playlist is replaced, so it compares the service's
                // playlist with the old one. A service with no playlist also gets the new one.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    syncPlaylist = true;

                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio131094_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Replace our playlist with the new one
                    playlist = newPlaylist;
                    // A new playlist always starts with repeat off and with the shuffle mode from
                    // preferences.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back at once through the manager. The expanded
                    // branch below does not do this, because the expand request already asked the
                    // manager to save.
                    savePlaylist();

                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The blink is restarted because the service may be paused on this newly
                    // installed playlist.
                    if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays. That also shows the spinner until expansion finishes.
                startPlaylistExpand();
            }
            else if ("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncPlaylist = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    syncPlaylist = true;

                Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio131094_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Replace our playlist with the new one
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgress();
            }
            else if ("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.Radio131094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // an expansion error needs action here, namely stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new track title and the pause button, stops any blink
                    // and resets the position to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On stop the title is cleared unless it currently shows the no_track
                        // text, which is left in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updateControls(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws the rows so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                    seekBar.setProgress(seekPosition);
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Text arriving while the service is
                // stopped blanks the title, unless the placeholder is what is currently shown.
                if ((newText == null) || (newText.length() == 0))
                    newText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    newText = "";
                setTrackTitle(newText);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * This must be assigned before execute, because doInBackground dereferences it
         * immediately.
         */
        Radio131094 activity;

        /**
         * Runs off the UI thread and reads the activity's fields directly. A cached flag is
         * cleared when caching is off or the file is gone. A DOWNLOADED item without the flag is
         * flagged if its file exists, and set to NONE otherwise. QUEUED items download when
         * auto-download is on. PLAYING or STREAMING items that are not the service's current track
         * become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean foundChange = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadNext = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean syncPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // current track, and syncPlaylist is false in that case.
                    AudioItem currentTrack = syncPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!(keepFiles && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    foundChange = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                foundChange = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadNext && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!syncPlaylist || !isCurrentTrack))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                foundChange = true;
                            }
                        }

                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state
                        // `continue` skips the update.
                        if (syncPlaylist && isCurrentTrack)
                        {
                            AudioCacheService audioCacheService = activity.audioCacheService;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                                newState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            audioCacheService.setItemStatus(uri, newState);
                            foundChange = true;
                        }
                    }
                }
                else
                {
                    // Without the playback service, only the cached-flag and DOWNLOADED checks are
                    // run, and no state reflects playback.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.cached)
                        {
                            if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName))
                                continue;
                            activity.audioCacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (keepFiles && activity.isCachedFilePresent(cacheItem.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        foundChange = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(foundChange);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. Rows are redrawn only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean foundChange = (Boolean)result;
            if (!isCancelled() && foundChange && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
