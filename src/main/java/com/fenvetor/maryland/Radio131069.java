/*
 * Runs a radio screen that lists one playlist in a RecyclerView and controls a separately running
 * AudioService by sending it intents, while a bound reference lets it read the service's state
 * directly. The playlist comes from one of two sources: it is built straight from resource arrays,
 * or Radio131069_PlaylistManager loads or expands it and hands the result back through a static
 * slot plus a local broadcast. The playlist and audioService fields are the shared state; most
 * methods first check isPlayingThisPlaylist to decide whether the service or the local list should
 * react. onStart binds the service and registers the receivers, and onStop undoes both.
 * Context-menu actions cover ringtones, sharing, downloads and a track-info dialog; the track-info
 * dialog is filled by background tasks that post back through handler.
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
 * The adapter calls back into onItemClick and onCreateItemContextMenu, and the control buttons
 * call onClick, so this one object handles every list and button event.
 */
public class Radio131069 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabledByDefault = true;

    /**
     * A single helper shared by all instances; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getStationId, and the share
     * actions pass it back to StationNames to build the fallback text.
     */
    int themeId = -1;
    /**
     * Created once in showToast and reused, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * The playlist shown in the list. It is null until it is built in onCreate or delivered by a
     * playlist-manager broadcast. onServiceConnected may swap it for the service's own instance so
     * both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Default tint until applyToolbarColor computes one from the toolbar theme or the palette
     * swatch.
     */
    private int tintColor = 0xdfffffff;
    private int toolbarSwatchColor;
    private int accentTextColor = 0xdfffffff;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set only on a fresh launch that did not come from a notification; onServiceConnected and
     * refreshPlaylistAdapter each clear it once they have tried to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested by the launching intent, -1 for none. On a fresh create it takes
     * priority over autoPlayPending and is cleared by whichever of the two consumers runs with
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written to the track title, kept even when the view is missing. It is saved in the
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAvailable = true;
    /**
     * serviceBound follows the connection callbacks, and serviceBinding marks a bind already
     * requested, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean retainingConfig;
    /**
     * Carries a pending ringtone, notification or alarm request (types 1, 2, 3) through the
     * permission dialogs and screens; -1 in both fields means nothing is pending. The type also
     * doubles as the runtime-permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created while the activity is being constructed, so it posts to that thread; track-info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * True while the refresh spinner should show. It is saved across recreation and re-applied by
     * onCreateOptionsMenu once the menu item exists.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cancelled and cleared in onStop; doInBackground reads the activity's fields from a
     * background thread.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private TextView timeCurrentView;
    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private AudioService audioService;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaybackController pendingCallback;
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; both dialog buttons and cancelling clear it, and
     * it decides the scroll restore and the load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * A uri that hasNewBadHtml compares against. It is volatile because task callbacks may touch
     * it off the UI thread, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched. It is parcelled into the saved state, so a
     * non-null value after recreation means a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    static private final int DIALOG_TRACK_INFO_PROGRESS = 3;
    static private final int DIALOG_TRACK_INFO = 2;
    /**
     * Text for each section of the track-info dialog. showTrackInfo sets these, onPrepareDialog
     * reads them, and the instance state saves them so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Tick action for BlinkTimer. Each run flips the time display, so a paused player shows a
     * blinking position. Playing, preparing and stopping stop the timer and force the view visible
     * again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTimeText and may not be there yet.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Polls the service position once per run and reschedules itself after 1000 ms only while
     * isPlaying stays true, so polling stops by itself on pause or stop. A position of -1 means
     * the service has none, and "0:00" is shown instead of a formatted time.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // The seek bar is preferred as the view that carries the repeat post; without one,
                // the time view carries it instead.
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setCurrentTimeText(TimeFormatter.format(progress));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            }
        }

    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id. Play, pause and stop always go to the service as start
     * intents. Previous and next go to the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed to the service before the start intent so the index
                    // below refers to this list. playerType 3 matches the PLAYER_TYPE extra.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    // Without a playlist the service is told to start at index 0.
                    intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // isPlayingThisPlaylist also proves audioService is non-null before it is
                // dereferenced here.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the local playlist cursor moves; the service is not told, and the
                    // adapter redraws to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    int msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    int msgId = R.string.error_no_playlist;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The current mode comes from the saved PLAYLIST_MODE preference first, so the
                // toggle follows what the user last chose.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A missing playlist or a null repeat mode counts as OFF; for example, tapping
                // while in ONE_TRACK switches to ALL_TRACKS and shows the repeating_all_songs
                // toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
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
    }

    @Override
    public void onItemClick(int i)
    {
        // Negative positions coming from the adapter are ignored.
        if (i < 0)
            return;
        playTrackAt(i);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks index i as current, then plays it only if the adapter has an item there and a service
     * reference exists. trackTitleView is nulled so that syncPlayerUi re-reads the now-playing
     * text. If the service was unbound (audioService survives onStop), the same play intent is
     * used to bind again, and onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        // The item is taken from the adapter rather than the playlist; recyclerView is set in
        // onCreate before any click can arrive.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(i) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", i);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncPlayerUi();
            }
        }
    }

    /**
     * Runs when the audio service binds. It reads the service through ServiceBinder's reference
     * and refreshes the controls, then reconciles playlists: if the service already holds a
     * non-empty copy of the same playlist, that instance is adopted; if it holds none, ours is
     * pushed to it. Finally it uses up any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder srvcBinder = (ServiceBinder) binder;
            // The reference may return null; the checks below skip the playlist work in that case.
            audioService = (AudioService) srvcBinder.serviceReference.get();
            serviceBound = true;

            syncPlayerUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist() && audioService
                    .getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkHelper != null)
                        blinkHelper.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(audioServicePlaylist))
                        {
                            // The activity and the service now share one Playlist object, so the
                            // current index and playback state match without copying.
                            playlist = audioServicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // playlist. For example, when the service is paused on another station's list,
                    // autoPlayTrack 2 starts track 2 here; when it is paused on this list, nothing
                    // restarts.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0)
                    {
                        // Both flags are cleared whether or not playback started, so the request
                        // is tried once.
                        if (canAutoPlay) playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (canAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it keeps the bound reference, switches the cache's current
     * file and merges this screen's own cache file into it; disconnecting clears the flag and
     * pendingCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder srvcBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) srvcBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Asks the playlist manager to read the saved JSON playlist if it is no older than the given
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxExpiredMilliseconds)
    {
        Intent load = new Intent("com.fenvetor.maryland.Radio131069.PlaylistManager.action.LOAD",
            null, Radio131069.this, Radio131069_PlaylistManager.class);
        load.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131069_playlist.json");
        load.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiredMilliseconds);
        startService(load);
    }

    /**
     * The playlist travels to the manager through the static setLoadedPlaylist slot rather than
     * the intent, so it must be stored before startService.
     */
    private void savePlaylistFile()
    {
        Intent save = new Intent("com.fenvetor.maryland.Radio131069.PlaylistManager.action.SAVE",
            null, Radio131069.this, Radio131069_PlaylistManager.class);
        save.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131069_playlist.json");
        Radio131069_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    /**
     * Builds the long-press menu for track index menuInfo. The group id encodes the action (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share), and the item id carries the track index
     * that onContextItemSelected reads back. The ringtone entry also requires a phone-capable
     * device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuInfo)
    {
        if (playlist != null && playlist.isValidIndex(menuInfo))
        {
            AudioItem item = playlist.getItem(menuInfo);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneDevice())
                menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Uses the item id as the track index and the group id as the action. Groups 1 to 3 first need
     * permission to write system settings; when that is missing, the settings dialog is shown and
     * true is returned at once, and the flow resumes in onActivityResult. Groups without a case go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (!ringtoneAllowed)
                        break;
                    // ensureStoragePermission either applies the sound right away or waits for the
                    // storage-permission answer.
                    if (canWriteSystemSettings())
                        ensureStoragePermission(1, trackIndex);
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                }
                break;
                case 2:
                {
                    if (!notificationAllowed)
                        break;
                    if (canWriteSystemSettings())
                        ensureStoragePermission(2, trackIndex);
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }

                }
                break;
                case 3:
                {
                    if (!alarmAllowed)
                        break;
                    if (canWriteSystemSettings())
                        ensureStoragePermission(3, trackIndex);
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }

                }
                break;
                case 4:
                {
                    if (!shareAllowed)
                        break;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // The share text names the selected track; when it comes out empty,
                            // the station's name is used in the listening_to message instead.
                            String shareText = buildNowPlayingText(selectedItem);
                            shareText = shareText.length() == 0
                                ? getString(R.string.listening_to, StationNames.getStationName(this, themeId))
                                : shareText;
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem short_audio_item = playlist.getItem(trackIndex);
                        if (short_audio_item != null)
                        {
                            if (short_audio_item.type.isLiveStream())
                            {
                                AudioItem full_audio_item = short_audio_item;
                                // Recording the item before showDialog matters: onPrepareDialog
                                // for the progress dialog reads pendingItem to start the fetch.
                                pendingItem = full_audio_item;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                            else
                            {
                                AudioItem full_audio_item = short_audio_item;
                                pendingItem = full_audio_item;
                                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                }
                break;
                // Download and then play. A PLAY intent for AudioService carries the track index,
                // player type, playlist id, manager prefix, title and a pending reload of the
                // playlist file. It is wrapped as a PendingIntent that the cache service fires
                // after the download. Live streams and items that cannot be downloaded are
                // skipped.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem short_audio_item = playlist.getItem(trackIndex);
                        if (short_audio_item != null && short_audio_item.isDownloadable()
                            && !short_audio_item.type.isLiveStream())
                        {
                            AudioItem full_audio_item = short_audio_item;

                            // Each PendingIntent gets a fresh id as its request code so that
                            // otherwise equal intents are not merged into one PendingIntent.
                            int notifId = NotificationIds.next();
                            Playlist selectedPlaylist = playlist;
                            String title = full_audio_item.title;
                            Intent autoPlayIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null,
                                this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                            if (selectedPlaylist != null)
                                autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID",
                                    selectedPlaylist.id);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio131069_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                            Intent loadIntent = Radio131069_PlaylistManager.createLoadIntent(this,
                                "Radio131069_playlist.json");
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, notifId,
                                autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts the
                                // service.
                                if (audioCacheService != null)
                                    audioCacheService.downloadItem(short_audio_item.uri, false,
                                        true, autoPlayPendingIntent);
                                else
                                {
                                    Intent downloadItemIntent = new Intent(
                                        "com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    downloadItemIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                        short_audio_item.uri);
                                    downloadItemIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                    downloadItemIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                    startService(downloadItemIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                int msgId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                // Download only: the same two routes as above, without an auto-play intent.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem short_audio_item = playlist.getItem(trackIndex);
                        if (short_audio_item != null && short_audio_item.isDownloadable()
                            && !short_audio_item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(short_audio_item.uri);
                            else
                            {
                                Intent downloadItemIntent = new Intent(
                                    "com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                downloadItemIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                    short_audio_item.uri);
                                downloadItemIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                                startService(downloadItemIntent);
                            }
                        }
                    }
                }
                break;
                case 13:
                {
                    // Cancelling needs the bound cache service; there is no intent route for it.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem short_audio_item = playlist.getItem(trackIndex);
                        if (short_audio_item != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.cancelDownload(short_audio_item.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15:
                {
                    playTrackAt(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Pauses only when the service holds this playlist and the chosen row is its
                // current track; any other row does nothing.
                case 16:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioServicePlaylist))
                            {
                                if (playlist.isCurrentIndex(trackIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent playIntent = new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                    startService(playIntent);
                                }
                                else
                                    break;
                            }
                        }
                    }
                }
                break;
                case 17:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(audioServicePlaylist))
                            {
                                if (playlist.isCurrentIndex(trackIndex))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                }
                break;
                // Resets the stored play progress of the track to 0. If that track is the one the
                // service is playing from this list, playback is stopped first; the list redraws
                // when anything changed.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean shouldStop = playlist.isSamePlaylist(audioServicePlaylist);
                        shouldStop = (shouldStop && playlist.isCurrentIndex(
                            trackIndex));
                        if (shouldStop)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(
                                    trackIndex), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(
                                trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Deletes the cached file, directly on a bound cache service or through a DELETE
                // intent otherwise.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem short_audio_item = playlist.getItem(trackIndex);
                        if (short_audio_item != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(short_audio_item.uri);
                            else
                            {
                                Intent deleteItemIntent = new Intent(
                                    "com.fenvetor.maryland.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                deleteItemIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI",
                                    short_audio_item.uri);
                                startService(deleteItemIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the selection as handled, even when its checks let
            // nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Yields "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Formats an item as title plus the details that are present, in parentheses. For example,
     * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". Without an
     * artist, album and year join as "Song (Album, 1999)". A shareable item gets a space and its
     * uri appended. A missing title falls back to the bare uri. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }
        // The wrapper is applied even when text stays empty, for example for a null item.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the playlist left
     * in the manager's static slot, reset repeat to OFF, re-apply the saved shuffle mode, push it
     * to the service and redraw. NOT_LOADED falls back to expanding from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced, so it compares against the previous
                // list; a service holding no playlist also counts as playing this one.
                boolean playingThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist()
                    .isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio131069_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The freshly loaded list is written straight back to the file through the
                    // manager.
                    savePlaylistFile();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist() && audioService
                            .getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkHelper != null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                action))
            {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist()
                    .isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio131069_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops once expansion
                // ends.
                hideRefreshMenuItem();
            }
            else if ("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String str = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (str == null)
                    return;
                // The status name must match a PlaylistStatus constant; Enum.valueOf throws
                // IllegalArgumentException otherwise.
                PlaylistStatus plStatus = PlaylistStatus.valueOf(str);
                switch (plStatus)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    {
                        break;
                    }
                    case ERROR_EXPANDING:
                    {
                        hideRefreshMenuItem();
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
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback, then redraws the list if any record changed. activity must be assigned before
     * execute, because doInBackground reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131069 activity;

        @Override
        protected Object doInBackground(Object... voids)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When caching is off, preserveLocally stays false and no file is checked. A
                // flagged cached item then loses its flag, and a DOWNLOADED one drops to NONE.
                boolean existsCheckNeeded = CacheSettings.isCacheEnabled();
                final boolean turboboostNeeded = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    AudioItem audioServiceItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int itemsCount = activity.playlist.size();
                    for (int i = 0; i < itemsCount; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(audioServiceItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(
                                    uri);
                                // A record flagged as cached keeps the flag only if its file
                                // exists under getItemPath.
                                if (item.cached)
                                {
                                    boolean flag = false;
                                    boolean preserveLocally =
                                        (existsCheckNeeded && activity.audioCacheService != null) ? true : false;
                                    if (preserveLocally && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String localFile = activity.audioCacheService.getItemPath(
                                            item.fileName);
                                        File file = new File(localFile);
                                        flag = file.exists();
                                    }
                                    if (!flag)
                                    {
                                        activity.audioCacheService.setItemFlag(uri,
                                            false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean flag = false;
                                    boolean preserveLocally =
                                        (existsCheckNeeded && activity.audioCacheService != null) ? true : false;
                                    if (preserveLocally && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String localFile = activity.audioCacheService.getItemPath(
                                            item.fileName);
                                        File file = new File(localFile);
                                        flag = file.exists();
                                    }
                                    if (flag)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // With auto-download enabled, a QUEUED record starts downloading,
                                // but only for downloadable items that are not live streams.
                                boolean playQueued = turboboostNeeded && itemState == CacheItem.CacheState.QUEUED;
                                if (playQueued)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(
                                            audioItem.uri);
                                }
                                else
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    boolean isPlaying = itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING;
                                    if (isPlaying)
                                    {
                                        boolean isAudioServiceCurrentlyPlaying = playingThisPlaylist && isCurrent;
                                        if (!isAudioServiceCurrentlyPlaying)
                                        {
                                            activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. In any other state, continue skips marking a
                            // change.
                            if (playingThisPlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService
                                        .isStreaming())
                                        activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.audioService
                                    .isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; playback states are left
                    // alone.
                    int itemsCount = activity.playlist.size();
                    for (int i = 0; i < itemsCount; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem item = activity.audioCacheService.getItem(
                                    uri);
                                if (item.cached)
                                {
                                    boolean flag = false;
                                    boolean preserveLocally =
                                        (existsCheckNeeded && activity.audioCacheService != null) ? true : false;
                                    if (preserveLocally && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String localFile = activity.audioCacheService.getItemPath(
                                            item.fileName);
                                        File file = new File(localFile);
                                        flag = file.exists();
                                    }
                                    if (!flag)
                                    {
                                        activity.audioCacheService.setItemFlag(uri,
                                            false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean flag = false;
                                    boolean preserveLocally =
                                        (existsCheckNeeded && activity.audioCacheService != null) ? true : false;
                                    if (preserveLocally && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String localFile = activity.audioCacheService.getItemPath(
                                            item.fileName);
                                        File file = new File(localFile);
                                        flag = file.exists();
                                    }
                                    if (flag)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                        activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread and redraws only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, and reads
     * auto-play requests from the launch intent. Unless the manager is already loading, it picks a
     * playlist source: an expandable playlist is loaded from its saved file, otherwise it is built
     * from resource arrays right away. It ends by loading the content ad, recording the display
     * rotation and tinting the controls.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131069_activity_title);

        // The control layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }
        // The buttons live in the inflated layout, so they can only be looked up after the stub
        // has been inflated.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = StationNames.getStationId(this);

        boolean gettingTrackInfo = false;
        if (state != null)
        {
            // These keys mirror onSaveInstanceState; a restored pendingItem means a track-info
            // fetch was interrupted by recreation.
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);
            progressActive = state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The requested track applies only on a fresh create, so a rotation does not start the
            // track again.
            autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = state == null && !fromNotification;

        // When the manager is already loading, for example after recreation mid-load, no second
        // request is made; the pending broadcast delivers the result.
        if (!Radio131069_PlaylistManager.isLoading(Radio131069.this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131069_track_types, R.array.Radio131069_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24 * 3600 * 1000 is 86,400,000 ms, one day. An age of 0 is passed instead while
                // the track-info dialog is open or being fetched.
                requestPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 3600 * 1000);
            }
            else
            {
                // Non-expandable playlists are built in place from the files, titles, descriptions
                // and types arrays. The id is the class name, the same as in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio131069/radio_playlist_515079_504518_131069";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                    R.array.Radio131069_track_files, R.array.Radio131069_track_titles,
                    R.array.Radio131069_track_descriptions, R.array.Radio131069_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh create the flags are computed here; on recreation they come from the
            // saved state instead.
            if (state == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio131069_track_types, R.array.Radio131069_track_files);
            if (Radio131069_PlaylistManager.isExpanding(Radio131069.this))
                updateRefreshMenuItem();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take its colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Cancels any track-info task with interruption and drops the item and the service reference;
     * unbinding itself happens in onStop.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the preferred player type and binds the audio service with a START intent unless a
     * bind is done or already requested. It then registers the three local receivers once each;
     * onStop unregisters them. The final syncPlayerUi covers a service that is still bound from
     * before.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new
                IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        syncPlayerUi();
    }

    /**
     * Refreshes the controls only when the service holds this playlist. The title is re-read only
     * while trackTitleView is null, that is, on first show or after playTrackAt or onStop cleared
     * it. Position polling starts 1000 ms later if playback is running.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack)
            {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                if (progress != -1)
                    setCurrentTimeText(TimeFormatter.format(progress));
                else
                    setCurrentTimeText("0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            boolean playing = audioService.isPlaying();

            updatePlayButtons(playing);
        }
    }

    /**
     * Stores the list scroll position and playback fields before the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * For expandable playlists, refreshes the ad and re-syncs with the manager when coming back.
     * An EXPANDED status re-expands from resources, and a SAVED status reloads the file if it is
     * under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus plStatus = Radio131069_PlaylistManager.getStatus(Radio131069.this);
            if (plStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (plStatus == PlaylistStatus.SAVED)
                requestPlaylistLoad(24 * 3600 * 1000); // no longer than 1 day old
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless a save is running, cancels the cache
     * pass, unbinds, and unregisters the receivers. The cached views are dropped so they are
     * looked up again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio131069_PlaylistManager.isSaving(Radio131069.this))
                savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, the next syncPlayerUi re-reads the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    /**
     * Shows the progress action view on the refresh item. progressActive ends up true only when
     * the menu item does not exist yet, so onCreateOptionsMenu calls back here once it does.
     */
    private void updateRefreshMenuItem()
    {
        boolean nowRefreshingPlaylist = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            nowRefreshingPlaylist = false;
        }
        progressActive = nowRefreshingPlaylist;
    }

    private void hideRefreshMenuItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressActive = false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist
            .isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent activities are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString((R.string.Radio131069_activity_title));
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A background of -1 means no swatch colour was found, so the controls keep their background
     * and only the tint is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            toolbarSwatchColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(fgColor);
    }

    /**
     * Chooses the tint: the given foreground colour, or for -1 the text colour of the toolbar
     * theme. It derives the accent colour from the tint and applies the tint to the play, pause
     * and stop icons and to the title and time text.
     */
    private void applyToolbarColor(int fgColor)
    {
        if (fgColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        }
        else
        {
            tintColor = fgColor;
        }

        accentTextColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView tintedButton = (ImageView) findViewById(R.id.play);
        if (tintedButton != null)
            tintedButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        tintedButton = (ImageView) findViewById(R.id.pause);
        if (tintedButton != null)
            tintedButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView tintedText = (TextView) findViewById(R.id.track_title);
        if (tintedText != null)
            tintedText.setTextColor(tintColor);
        tintedText = (TextView) findViewById(R.id.time_current);
        if (tintedText != null)
            tintedText.setTextColor(tintColor);
        tintedButton = (ImageView) findViewById(R.id.stop);
        if (tintedButton != null)
            tintedButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Share is shown as an action when available and removed otherwise. The refresh item is kept
     * only for expandable playlists, and a spinner that was pending when the menu did not yet
     * exist is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAvailable)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                updateRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The repeat items set the mode without a toast and need a playlist. The shuffle items leave
     * handled false, so they also reach the base class. Unhandled items return whatever the base
     * class returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId)
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Only a no_current_track toast is shown for this item.
            case R.id.goto_current_track:
            {
                int msgId = R.string.no_current_track;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Builds the share text from the service's now-playing text when the service has a
            // track. The no_track placeholder is skipped, and the uri is appended for shareable
            // items. For example, "Song" with uri U gives listening_to("Song") + " " + U.
            // Otherwise the playlist's current item is described, and the station name is the last
            // fallback.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    boolean hasItem = trackName != null && trackName.length() > 0;
                    if (hasItem && !trackName.equals(getString(
                        R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    AudioItem as = audioService.getCurrentItem();
                    if (as != null && as.isShareable())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += as.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem as = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(as);
                }
                String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to,
                    StationNames.getStationName(this, themeId))
                    : nowPlayingText;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The comparison is against the field playlist, which both callers assign just
                // before calling. When the service holds an unequal copy of the same playlist, its
                // current track is carried over to the new instance.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A different playlist in the service is left untouched, and the new one is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service playlist's index does not point at the service's current
                    // item, the item is searched for in the new list, first as an item and then by
                    // uri. If it is found at 4, index 4 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state so that rows render with
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service held no playlist at all, the new one is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter the first time, or swaps its playlist, and scrolls to the listIndex
     * stored by savePlaybackPosition. Then it uses up pending auto-play like onServiceConnected: a
     * requested track wins, otherwise track 0 is played when autoPlayPending is set.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio131069));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist
                    = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as stopped, or (paused and on another playlist); a service paused on this
                // same list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending, so autoPlayPending is left unchanged.
                if (!autoPlayPending)
                    return;
                boolean playingThisPlaylist
                    = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resolves the mode in order: the saved PLAYLIST_MODE preference, the playlist's mode, the
     * service's mode, and finally SEQUENTIAL. A saved name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file for the player modes, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getAppPreferences()
    {
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to both the local and the service playlist objects, which may be the same
     * instance. It persists the mode's name synchronously with commit and toasts only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Sets the mode on the service and the local playlist, and persists its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still has the last
     * title.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Saves the first fully visible row (-1 becomes 0), and, when a playlist exists, its playback
     * state name and current index. These go into the activity's own preferences, the same file
     * refreshPlaylistAdapter reads listIndex from.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset of an open track-info dialog is
     * read from the live view, so rotation restores the same position.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 are the pending types from ensureStoragePermission; a grant applies the
     * matching sound kind. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen, the result code is ignored and canWrite is checked
     * again directly; if allowed and a request is pending, it continues to the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent intent)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
            {
                if (canWriteSystemSettings())
                {
                    if (pendingPermissionType != -1
                        && pendingTrackIndex != -1)
                        ensureStoragePermission(pendingPermissionType,
                            pendingTrackIndex
                        );
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Records the request, then applies it right away if storage permission is already granted.
     * Otherwise it either shows a rationale dialog whose positive button asks for the permission,
     * or asks directly. The asynchronous answer lands in onRequestPermissionsResult with the type
     * as the request code.
     */
    private void ensureStoragePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        boolean permissionAcquired = true;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            permissionAcquired = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio131069.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio131069.this,
                                    new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType
                                );
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType
                );
            }
        }
        // Reached with permissionAcquired true only when the permission was already held; the
        // asking paths finish in onRequestPermissionsResult.
        if (permissionAcquired)
        {
            switch (pendingPermissionType)
            {
                case 1:
                {
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener confirmListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(R.string.ALLOW, confirmListener).setNegativeButton(R.string.DENY, confirmListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Puts a skeleton playlist with the name, id and modes in the manager's static slot. It then
     * asks the manager to expand it from the resource arrays and save the result; the finished
     * list arrives as PLAYLIST_EXPANDED. The refresh spinner starts at once.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.fenvetor.maryland.Radio131069.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio131069_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio131069/radio_playlist_515079_504518_131069";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131069_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio131069_track_files);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio131069_track_titles);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio131069_track_descriptions);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio131069_track_types);
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131069_playlist.json");
        expandIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshMenuItem();
    }

    /**
     * Kept apart from the runtime-permission codes 1 to 3 so that onActivityResult can recognise
     * the return from the settings screen.
     */
    static private final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Before API 23 there is no per-app write-settings grant, so true is returned.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains the need and, on confirmation, opens the system screen for changing system settings
     * for this package. The return is handled in onActivityResult under PERMISSION_REQUEST_CODE,
     * and declining clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
                        startActivityForResult(permissionIntent, PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Needs mounted external storage, a valid non-live item, and for TYPE_RINGTONE a phone device.
     * The actual work goes to SetRingtoneService with the item, the playlist folder and the type;
     * each failed check shows its own toast instead.
     */
    private void setAsRingtone(final int trackIndex, int type)
    {
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED
            .equals(Environment.getExternalStorageState());
        if (!extStorageAvailable)
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream)
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Called with the fetched details, possibly off the UI thread, so the dialog work is posted to
     * handler. The title gains the stream's song title after a blank line, for example "Jazz" plus
     * "Tune" gives "Jazz", two line separators, "Tune". The metadata block lists status, listeners
     * and bitrate. Artist, album and year are cleared for this source.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 i)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            TrackInfo2 info = i;
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast = "";
                    // The comparison is by reference against TrackInfo2.empty(), so only that
                    // exact object counts as no information.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * These hooks let the callback and runnable classes reset the fetch state they share with this
     * activity.
     */
    void clearTrackInfoTask()
    {
        infoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        pendingItem = null;
    }

    /**
     * Managed dialogs are created once per id and reused, while onPrepareDialog refreshes them on
     * every show. Closing or cancelling the info dialog clears showingTrackInfo. Cancelling the
     * progress dialog interrupts the running fetch and removes the dialog, so the next show
     * creates it afresh.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView)
                    .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * For the info dialog, each section's heading, line and text are shown only when the text is
     * non-empty. For the progress dialog, the fetch starts here: live streams use
     * StreamMetadataTask, assets use AssetInfoTask on an asset descriptor, and other items use
     * UrlInfoTask. A missing pendingItem posts the error runnable.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    TextView artistText;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so that the scroll happens after the dialog has laid out
                                // its text; scrolling earlier would be clamped to the empty
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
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
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // dialog with empty details.
                        boolean newBadHtml = hasNewBadHtml(item.uri);
                        if (newBadHtml)
                        {
                            pendingItem = item;
                            StreamMetadataTask shoutcastTask = new StreamMetadataTask(new Radio131069StreamCallback(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final TrackInfoCallback listener = new Radio131069TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                Playlist playlist = this.playlist;
                                String plFolder = playlist != null ? playlist.folder : null;
                                String fullAssetPath = filename;
                                // Assets sit under the playlist folder when it has one; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (plFolder != null && !"".equals(plFolder))
                                    fullAssetPath = plFolder + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetPath)});
                            }
                            catch (IOException e)
                            {
                                // openFd failing clears the fetch state and posts the no-info
                                // runnable so that the progress dialog does not stay up.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Radio131069NoInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            UrlInfoTask metadataTask = new UrlInfoTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Radio131069ErrorRunnable(this));
                break;
            }
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml; for example "u1" against a stored "u1"
     * gives false, and a null uri gives false.
     */
    private boolean hasNewBadHtml(String uri)
    {
        return uri != null
            && !uri.equals(lastBadHtml);
    }

    /**
     * Reacts to audio service broadcasts only while the service holds this playlist. State changes
     * swap the play and pause buttons, start or stop the blink, reset the time, and redraw the
     * list. Position changes update the seek bar and time, and text changes and errors update the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!Radio131069.this.isPlayingThisPlaylist())
                return;
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked, except when it is unset or already shows
                        // the no_track text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                            setTrackTitleText("");
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, real text is blanked
                // unless the title is unset or already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText == null || statusText.equals(getString(
                        R.string.no_track)))
                    {
                    }
                    else
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise play shows. The buttons are looked up lazily if missing.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
