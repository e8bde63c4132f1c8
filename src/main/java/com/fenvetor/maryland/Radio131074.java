/*
 * Runs a radio playlist screen. It shows a Playlist in a RecyclerView, binds to AudioService for
 * playback and sends it play, pause, stop, previous and next commands as started-service intents.
 * It also listens through LocalBroadcastManager for player, playlist-manager and ringtone
 * broadcasts. The playlist is either built from resource arrays in onCreate or, when expandable,
 * loaded, expanded and saved as a JSON file by Radio131074_PlaylistManager, which reports back by
 * broadcast. Service binding and receiver registration happen in onStart and are undone in onStop,
 * so service-driven UI updates only arrive between those two calls. Track context menus lead to
 * ringtone setting (after write-settings and storage permission steps), sharing, a background
 * track-info fetch shown in managed dialogs, and cache-service downloads.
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
import android.content.res.Resources;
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
 * Implements the adapter's item-click and context-menu callbacks and the button click listener, so
 * row taps, long-press menus and the player buttons all come back to this activity. All state
 * lives in instance fields that the lifecycle callbacks, broadcast receivers, service connections
 * and posted runnables share on the UI thread, apart from PlaylistCacheTask's background work.
 */
public class Radio131074 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {


    /////////////////////////////////////////////
    //           Class Fields
    /////////////////////////////////////////////
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * The RecyclerView.
     */
    protected RecyclerView recycler;
    /**
     * Kept so savePlaybackState can read the first fully visible row and restoreListIndexes can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Bound service.
     */
    private AudioService playerService;
    /**
     * Set to true only in onServiceConnected and cleared in onStop or onServiceDisconnected.
     * playerService can still be non-null while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Playlist currently being played.
     */
    private Playlist playlist;

    /**
     * Playlist loading.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives rotation through the saved instance state.
     */
    private boolean refreshNeeded;

    /**
     * Required permission.
     */
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this holds a pending ringtone request across the system
     * settings screen and the permission dialog. The code is 1, 2 or 3 for ringtone, notification
     * or alarm, this field holds the playlist index of the item, and -1 in both means nothing is
     * pending.
     */
    private int permissionRequestType = -1;

    /**
     * Track index to play when service is bound.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh start that did not come from a notification. It is consumed once,
     * either by updateAdapter or by onServiceConnected, whichever finds both a playlist and a
     * service.
     */
    private boolean autoStartPending;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed, so that
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressPending;

    /**
     * Audio service receiver.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Audio cache service.
     */
    private AudioCacheService cacheService;
    /**
     * Set when the cache service connects and cleared when it disconnects. Code that uses the
     * cache tests cacheService for null rather than reading this flag.
     */
    private boolean cacheBound = false;
    /**
     * Cancelled and dropped in onStop. Its background loop checks isCancelled between items.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Each receiver field is nulled after it is unregistered in onStop, so the null checks in
     * onStart register it again exactly once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Toast.
     */
    private Toast toast = null;

    /**
     * Colors for controls.
     */
    private int toolbarColor;
    /**
     * Used to tint the player controls until applyThemeColors derives a color from the toolbar
     * theme or receives one from the swatch.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Accent variant of controlColor. applyThemeColors recomputes it each time it runs.
     */
    private int controlThemeColor = 0xdfffffff;

    /**
     * Sharing.
     */
    private boolean shareAllowed = true;
    /**
     * Only controls whether onCreateOptionsMenu keeps the share item. shareAllowed separately
     * gates the share entry in the track context menu.
     */
    private boolean shareVisible = true;

    /**
     * Options menu items.
     */
    private MenuItem refreshItem;

    /**
     * Context menu visibility.
     */
    private boolean ringtoneAllowed = false;
    /**
     * These three flags start out false, so onCreateItemContextMenu and onContextItemSelected skip
     * the ringtone, notification and alarm entries unless the flags are set to true.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Toggles the time view while blinking.
     */
    private boolean blinkVisible = false;

    /**
     * Handler for actions on a different thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display.
     */
    private int lastRotation = -1;





    /////////////////////////////////////////////
    //         OnClickListener Overrides
    /////////////////////////////////////////////

    /**
     * Called by the RecyclerView adapter when a track in the playlist is clicked.
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index from the adapter, such as a row with no position, is ignored without
        // playing anything.
        if (index < 0) {
            return;
        }

        // Go to the selected track
        playTrack(index);

        // The analytics category and label are computed here, after playTrack has already started
        // playback.
        String category = getEventName();
        String label = "";
        label = Radio131074.this.getActivityTitleForAnalytics();
    }



    /**
     * Handles the control-bar buttons by view id. Play, pause and stop do nothing until
     * playerService is connected, while previous and next fall back to moving only the local
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // A null view returns early above, so getId is always safe here.
        switch (v.getId()) {

            //============================================
            //        Main Player Toggle Buttons
            //============================================

            case R.id.play:
                // Switch to playing
                if (playerService != null) {
                    // Set up playback mode
                    playerService.setPlaylist(playlist);
                    // The service's player type is set to 3 before the play intent is sent, and
                    // the same value goes into the intent's PLAYER_TYPE extra below.
                    playerService.playerType = 3;

                    // Play (resume)
                    Intent service = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

                    // Resumes at the playlist's current index, or asks for track 0 when no
                    // playlist has loaded yet.
                    int trackIndex = (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0;
                    service.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                    // startService delivers this play action to the already-bound service's
                    // onStartCommand. It does not create a second service.
                    startService(service);

                    // Analytics event
                    String category = getEventName();
                    String label = "";
                    label = Radio131074.this.getActivityTitleForAnalytics();

                }
                break;
            case R.id.pause:
                // Switch to paused
                if (playerService != null) {
                    // Pause
                    Intent service = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    // Sends the pause action. Whether the service is actually playing is left for
                    // the service to check.
                    startService(service);

                }
                break;
            case R.id.stop:
                // Switch to stopped
                if (playerService != null) {
                    // Stop
                    Intent service = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    // Sends the stop action to the service.
                    startService(service);

                }
                break;



            //============================================
            //       Main Player Previous/Next Buttons
            //============================================
            case R.id.prev:
                // Advance to previous track
                if (isPlayingThisPlaylist()) {
                    // If this activity's playlist is playing, handle as usual...
                    Intent service = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    // The service moves through its own copy of the playlist. The list is redrawn
                    // later, when the resulting STATE_CHANGED broadcast arrives.
                    startService(service);
                } else {
                    // ...otherwise, update the view.
                    if (playlist != null) {
                        // With this playlist not playing in the service, only the local current
                        // index moves back. Redrawing the adapter then highlights the new current
                        // row, and playback is not affected.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            // A redraw is needed because the current-row marker is drawn from
                            // playlist state, which changed without the adapter being told.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A toast is shown when previous is pressed before any playlist exists.
                        Toast.makeText(Radio131074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                // Advance to next track
                if (isPlayingThisPlaylist()) {
                    // If this activity's playlist is playing, handle as usual...
                    Intent service = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    // Forwards next to the service when it is playing this playlist.
                    startService(service);
                } else {
                    // ...otherwise, update the view.
                    if (playlist != null) {
                        // The MANUAL advance mode marks this as a user-driven step rather than an
                        // automatic end-of-track advance.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A toast is shown when next is pressed before any playlist exists.
                        Toast.makeText(Radio131074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            //============================================
            //        Main Player Indicator Buttons
            //============================================
            case R.id.indicator_shuffle:
                // Toggle the shuffle mode
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                    // between exactly these two values. The choice is persisted in
                    // setPlaylistMode.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                // Ends the shuffle case.
                break;
            case R.id.indicator_repeat:
                // Toggle the repeat mode (show message)
                // This uses a cycle: OFF->ONE_TRACK->ALL_TRACKS->OFF...
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                // With no playlist, or a null repeat mode, the cycle starts from OFF. The first
                // press therefore turns on ONE_TRACK.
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
                }
                // Ends the repeat case.
                break;


        }
    }



    /////////////////////////////////////////////
    //          ContextMenuListener Overrides
    /////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the menu only for a valid index into the current playlist. Otherwise no items are
        // added.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Every item is added with the playlist index as its item id and the action as its group
        // id. onContextItemSelected decodes both values from the chosen MenuItem.
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens track info. It is offered only when the index resolves to an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            // Without an item, the generic title is used as the menu header instead of the track
            // title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio. A null TelephonyManager counts as having
        // one (see hasPhoneService).
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            // Group 2 sets the notification sound.
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            // Group 3 sets the alarm sound.
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            // Group 4 shares the track.
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }




    /////////////////////////////////////////////
    //           Activity Overrides
    /////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title resource is used as the analytics label throughout this class.
        return getString(R.string.Radio131074_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Reports this screen's type as "Radio" for analytics.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false tells the base activity not to apply its custom window color.
        return false;
    }

    /**
     * Gets the class names of this app's parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Returning false marks this as a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Returning true enables the toolbar.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsPermission when it opens the
        // system write-settings screen.
        if (requestCode == 50) {
            // Check whether the user has granted the necessary permission
            if (canWriteSettings()) {
                // Ensure that the permission has been granted
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    // Resumes the ringtone request that was saved before leaving for the settings
                    // screen. It then goes on to the storage permission step.
                    ensureStoragePermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                // Clear pending permission request
                permissionRequestCode = -1;
                // If the user came back without granting the setting, the pending request is
                // dropped.
                permissionRequestType = -1;
            }
        }
        // Other request codes pass to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Delegate the back button to our superclass.
        super.onBackPressed();
    }

    /**
     * Handles the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index chosen in onCreateItemContextMenu. -1 means no
        // index, so the item belongs to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and opens dialog 3. onPrepareDialog(3) then starts the
        // background info fetch for pendingInfoItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                // The item id is used directly as the playlist index.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The result of this live-stream check is not used. The dialog's prepare step
                    // checks the type again.
                    audioItem.type.isLiveStream();
                    // Stored in a field so onPrepareDialog(3) can find it, and so
                    // onSaveInstanceState can keep it across rotation.
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Returns true even when there is no playlist or item, so the base class never sees
            // group 6.
            return true;
        }

        // The label lets the nested switch below jump straight out of this outer switch with
        // "break menuGroups".
        menuGroups:
        switch (groupId) {
            // Groups 1 to 3 follow the same two-step path. If the app can already write system
            // settings, it goes on to the storage permission check; otherwise it first asks the
            // user to open the write-settings screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // The 1 passed here becomes permissionRequestCode and later selects
                        // RingtoneManager.TYPE_RINGTONE.
                        ensureStoragePermission(1, itemId);
                        return true;
                    }
                    // Saves the request and shows the rationale dialog. onActivityResult continues
                    // the flow when the user returns from the settings screen.
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                // With the ringtone entry disabled, this breaks to the final return true without
                // doing anything.
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // Code 2 maps to TYPE_NOTIFICATION in both ensureStoragePermission and
                        // onRequestPermissionsResult.
                        ensureStoragePermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // Code 3 maps to TYPE_ALARM.
                        ensureStoragePermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // Group 4 shares the selected track as plain text through the system chooser for
            // ACTION_SEND.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // getListeningText builds the text from the title, album, artist, year
                            // and any download URL, wrapped in the listening_to string.
                            String listeningTo = getListeningText(audioItem);
                            if (listeningTo.length() == 0) {
                                // This fallback names the station instead of the track.
                                listeningTo = getString(R.string.listening_to, StationNames.getStationName(this, stationIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            // Reached when the index no longer resolves to an item in the
                            // playlist.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The send intent stays null on either failure above, and then execution drops
                    // to return true without starting anything.
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // The default branch handles groups 11 to 19 in a nested switch. Any other group goes
            // to the base class.
            default:
                switch (groupId) {
                    case 11:
                        // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Download-and-play applies only to downloadable items that are not
                            // live streams. For any other item it falls through to return true.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // NotificationIds. PendingIntents that differ only in their extras
                                // would otherwise match, and one would overwrite another.
                                int requestCode = NotificationIds.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
                                        null, this, AudioService.class);
                                // The play intent carries the track index, player type 3, the
                                // playlist id and the manager's action prefix. Whoever later fires
                                // it can then find and play this exact track.
                                playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The action prefix lets the receiver of the play intent address
                                // this screen's playlist manager.
                                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio131074_PlaylistManager.getActionPrefix());
                                // The title is added only when non-empty.
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                                }
                                // A nested PendingIntent is included so the playlist can be
                                // reloaded from "Radio131074_playlist.json" when the play intent
                                // is fired, for example after this activity is gone.
                                Intent loadIntent = Radio131074_PlaylistManager.createLoadIntent(this, "Radio131074_playlist.json");
                                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                // The PendingIntent is created with flags 0.
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // If the PendingIntent could not be created, the toast below
                                // reports that the audio service could not be started.
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        // When the cache service is bound, it is asked directly to
                                        // download the item and then fire the play PendingIntent.
                                        cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                                        // This break only leaves the inner switch. Execution
                                        // reaches the analytics lines and returns true.
                                        break;
                                    }
                                    // When the cache service is not bound, the same request goes
                                    // through a DOWNLOAD intent. The AUTOPLAY extras carry the
                                    // play PendingIntent.
                                    Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                    // Leaves the inner switch, like the bound path above.
                                    break;
                                }
                                // Reached only when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Leaves both switches and reaches the final return true, which skips the
                        // analytics lines.
                        break menuGroups;
                    case 12:
                        // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Group 12 downloads without playing. Like group 11, it applies only
                            // to downloadable items that are not live streams.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // Bound path: the file is downloaded directly through the
                                    // cache service.
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                // Unbound path: the same DOWNLOAD action as group 11, but with
                                // AUTOPLAY set to false.
                                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 13:
                        // Cancel download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Groups 14 and 15 both just play the indexed track.
                    case 14:
                    case 15:
                        // playTrack sets the current index and asks the service to play it.
                        playTrack(itemId);
                        // This break leaves only the inner switch, so execution reaches the
                        // analytics lines.
                        break;
                    case 16:
                        // Pause
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Pause applies only when the service holds this playlist and the
                            // chosen row is its current track. Auto-play is switched off first.
                            playerService.playerType = 3;
                            playerService.setAutoPlay(false);
                            // Sends the pause command to the service.
                            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        // Stop
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Stop has the same guards as pause: the service must hold this
                            // playlist and the chosen row must be its current track.
                            playerService.playerType = 3;
                            playerService.setAutoPlay(false);
                            // Sends the stop command to the service.
                            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 18:
                        // Reset the playback position
                        if (playerService != null && playlist != null) {
                            // Tracks whether any saved position was reset, so the list is redrawn
                            // only when something changed.
                            boolean changed = false;
                            // For the track now playing, playback is stopped first and then the
                            // saved progress is set to 0.
                            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                playerService.playerType = 3;
                                playerService.setAutoPlay(false);
                                // stopPlayback is called on the service object directly rather
                                // than through an intent.
                                playerService.stopPlayback();
                                if (cacheService != null) {
                                    // The progress reset needs the cache service. Without it, only
                                    // the playback stop happens for the current track.
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                // For any other track, only the stored progress is reset, and only
                                // when the cache service is bound.
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                // Redraws the rows, which display cached progress.
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    case 19:
                        // Delete download
                        if (playlist != null) {
                            // Group 19 deletes the cached file for the item.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    // Bound path: the cache service deletes the file directly.
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                // Unbound path: a DELETE intent to the cache service carries the
                                // item's URI.
                                Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        // Groups outside 11 to 19 go to the base class.
                        return super.onContextItemSelected(item);
                }

                // Analytics event
                String category = getEventName();
                // Reached from groups 11, 14 and 15 when they break out of only the inner switch.
                String label = getActivityTitleForAnalytics();
                return true;
        }
        // Every handled group ends here with true, even when it did nothing, so the base class
        // never sees these menu items.
        return true;
    }


    /**
     * Called by the system after onCreate on first create, or after onRestart
     * on subsequent creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for the service receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        {
            setToolbarTitle(R.string.Radio131074_activity_title);
        }

        // Inflate and initialize music controls
        {
            // The control bar is inflated from the radio_controls layout into the music_controls
            // stub.
            ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlStub != null) {
                int controlResource = R.layout.radio_controls;
                controlStub.setLayoutResource(controlResource);
                // With NO_ID, the inflated view keeps whatever id its own layout gives it instead
                // of taking a new one.
                controlStub.setInflatedId(View.NO_ID);
                View controlView = controlStub.inflate();
                if (controlView == null) {
                    // If inflation yields no view, the stub is hidden.
                    controlStub.setVisibility(View.GONE);
                }
            }
        }

        // Setup play button
        if (playButton == null) {
            // The buttons are looked up only if a field is still null. updatePlayPauseButtons
            // repeats the same lookup.
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Setup pause button
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Setup stop button
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // Initialize for scrolling
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when adapter content changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager. Its first visible position is what savePlaybackState
        // stores.
        recycler.setLayoutManager(layoutManager);

        // Reset station index
        if (stationIndex == -1) {
            // Only looked up while the field still holds its initial -1.
            stationIndex = StationNames.getStationId(this);
        }

        // Track info and handle Home navigation
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // showingTrackInfo is a local copy used below to choose the playlist's maximum age.
            // trackInfoShowing is the field that drives the dialog.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = showingTrackInfo;

            // lastBadHtml is restored so isNewHtml keeps skipping the URL that was already marked.
            lastBadHtml = savedInstanceState.getString(SHOWING_BAD_HTML_KEY);

            // A pending info item means a fetch was interrupted. Treating the dialog as showing
            // makes the load below use a maximum age of 0.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // The dialog's scroll offset defaults to 0 when it was not saved.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Puts the restored status text back into the title view.
                setTrackTitle(statusText);
            }
            // Restores whether a refresh spinner is still waiting for the menu to exist.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);

            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        boolean fromNotification = false;

        // Track to auto-play (when service is bound), and whether to auto-start after app starts up.
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track comes from the launching intent only on a fresh start. On
            // recreation it is -1, so a rotation never restarts a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the home screen with no saved state sets this to true, while a
        // launch carrying fromNotification=true or any recreation sets it to false.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // Load or create the playlist...
        if (!Radio131074_PlaylistManager.isLoadingOrExpanding(this)) {
            // ...if it's not being loaded or expanded...

            // Read whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131074_track_types, R.array.Radio131074_track_files);

            // Expandable playlists are loaded asynchronously by the playlist manager. The result
            // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                // ...expandable

                // Load the saved playlist
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours. When the track info dialog is showing, or was being
                // fetched, the maximum age is 0 instead.
                long maxAgeMilliseconds = ((!trackInfoShowing && !showingTrackInfo)
                        ? 86400000L
                        : 0L);
                // Sends the LOAD request to the playlist manager service.
                loadPlaylist(maxAgeMilliseconds);
            } else {

                // ...or non-expandable (resource arrays)...

                // Create the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander path joins the screen name and the playlist resource name with a
                // slash.
                expander.path = "Radio131074" + "/" + "radio_playlist_515079_504518_131074";
                // addTracks returns the expander, so its result is reassigned before the remaining
                // settings are made.
                expander = expander.addTracks(this, R.array.Radio131074_track_files, R.array.Radio131074_track_titles, R.array.Radio131074_track_descriptions, R.array.Radio131074_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle comes from preferences (see getPlaylistMode). Repeat always starts OFF,
                // regardless of the saved REPEAT_MODE.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id.
                expander.id = getClass().getName();
                // The built playlist is used straight away and is never saved through the manager.
                playlist = expander.build();

                // Update adapter
                updateAdapter();
            }

        } else {
            // ...playlist is being loaded or expanded...
            if (savedInstanceState == null) {

                // Read whether the playlist is expandable.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131074_track_types, R.array.Radio131074_track_files);
            }
            // Setup progress indicator
            if (Radio131074_PlaylistManager.isExpanding(this)) {
                // A spinner is shown only while expanding, not while loading.
                showRefreshProgress();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout adTopLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad slot. onDelayedAdLoad fills it again later.
        AdManager.loadContentAd(this, adTopLayout);

        // Retrieve the rotation of the default display and apply the control colors
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors derive the control color from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs: 2 shows track info and 3 shows a progress spinner while the
        // info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, which onPrepareDialog fills
                // in and onSaveInstanceState reads the scroll offset from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The title is left empty and the content comes from the custom view.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog clears the flag so onSaveInstanceState stops saving
                        // its scroll offset.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling through back or an outside tap clears the same flag as the
                        // close button.
                        trackInfoShowing = false;
                    }
                }).create();

            case 3:
                // The progress dialog is indeterminate because the fetch reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /** Cancel the info request. */
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running info task and forgets the item.
                        // removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);

                        }
                    }
                });
                return pd;
        }
        // Other ids go to the base class.
        return super.onCreateDialog(id);
    }


    /**
     * Called by the system when the options menu is first created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Tweak some buttons
        {
            // When share is visible, it is forced to always show in the action bar with its own
            // icon.
            if (shareVisible) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        // Sets the share icon.
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                // No sharing
                menu.removeItem(R.id.share);
            }

            // refreshItem is kept only when a refresh makes sense, so showRefreshProgress and
            // hideRefreshProgress can swap its action view.
            if (refreshNeeded) {
                refreshItem = menu.findItem(R.id.refresh);
                // A spinner requested before the menu existed is applied now.
                if (progressPending) {
                    showRefreshProgress();
                }
            } else {
                // Nulling the field makes later spinner requests wait in progressPending instead
                // of touching a removed item.
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
        }

        // The final call is delegated to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load delayed ads as needed
        LinearLayout adTopLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad slot again once delayed ads are allowed.
        AdManager.loadContentAd(this, adTopLayout);
    }


    /**
     * Called by the system when the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stops any in-flight track info fetch so its callback does not reach a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        // Drops the service reference. Unbinding already happened in onStop.
        playerService = null;

        super.onDestroy();
    }

    /**
     * Handles the standard Android options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position and playback state before the playlist is replaced.
                savePlaybackState();
                // Starts an expansion in the playlist manager and shows the refresh spinner.
                expandPlaylist();

                // Analytics event
                String category = getEventName();
                String label = Radio131074.this.getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a toast. It does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat menu items are handled only when a playlist exists. Otherwise they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share:
                // The share text is built from the service first, then from the playlist, and
                // finally from the station name.
                String listeningTo = "";
                if (playerService != null && playerService.hasTrack()) {
                    // Check for valid song/station name
                    String nowPlayingTitle = playerService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    // Check for valid URL
                    AudioItem sharedItem = playerService.getCurrentItem();
                    if (sharedItem != null) {
                        // Only downloadable items add their URI, separated from any title by a
                        // space.
                        if (sharedItem.isDownloadable()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += sharedItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service is not playing anything, the share text comes from the
                    // playlist's current item.
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }
                // Example: with no service track and no current item, the text becomes
                // listening_to formatted with the station name.
                if (listeningTo.length() == 0) {
                    String stationName = StationNames.getStationName(this, stationIndex);
                    listeningTo = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so the base class also receives them
                // after the mode is set.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Switch to stopped
                if (playerService != null) {
                    // Stop
                    Intent service = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    // The options-menu stop item sends the same stop action as the stop button.
                    startService(service);

                }
                handled = true;
                break;
        }

        // Fall through to super for unhandled items.
        if (!handled) {
            // Items not handled above are offered to the base class.
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        // Returns whether this class or the base class consumed the item.
        return handled;
    }

    /**
     * Saves the playback state on every pause and clears the retain flag.
     */
    @Override
    protected void onPause() {
        // Delegate to our parent.
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // Clear the retain flag.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on every show from the track fields. showTrackInfo sets those
        // fields, and onCreate restores them after rotation.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {

                // Details
                TextView detailsView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (detailsView != null) {
                    // The title line always shows, falling back to track_has_no_title when the
                    // title is empty.
                    String detailsText = "";
                    if (trackTitle != null && trackTitle.length() > 0) {
                        detailsText = trackTitle;
                    } else {
                        detailsText = getString(R.string.track_has_no_title);
                    }
                    detailsView.setText(detailsText);
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream info, description) is shown
                // with its heading and divider only when its text is non-empty, and hidden with
                // GONE otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // Scrolling before layout would have nothing to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    // Reads the field when the runnable runs, so a reset made in
                                    // between takes effect.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {

            // Ensure there is a current item
            final AudioItem item = pendingInfoItem;
            // Live streams get stream metadata, asset files get an asset descriptor task, and any
            // other item gets a URL task.
            if (item != null) {

                // Check type
                if (item.type.isLiveStream()) {

                    // Use streaming metadata for screen metadata
                    String fromUrl = item.uri;
                    // A URL equal to lastBadHtml skips the network fetch and goes straight to the
                    // empty info.
                    if (isNewHtml(fromUrl)) {
                        pendingInfoItem = item;
                        Radio131074StreamCallback callback = new Radio131074StreamCallback(this, item);
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        // Stored in infoTask so the dialog's cancel listener and onDestroy can
                        // cancel it.
                        infoTask = metadataTask;
                        metadataTask.execute(fromUrl);
                    } else {
                        // With empty info, showTrackInfo shows the title and description only.
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {

                    // Use file metadata for screen metadata
                    pendingInfoItem = item;
                    Radio131074TrackInfoCallback callback = new Radio131074TrackInfoCallback(this, item);
                    // Assets are opened through an AssetFileDescriptor because they have no file
                    // path.
                    if (item.isAsset()) {
                        // Use an asset file descriptor to access assets
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String assetName = playlist != null ? playlist.folder : null;
                            String fullName = fileName;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null
                            // or empty folder leaves just "a.mp3".
                            if (assetName != null && !"".equals(assetName)) {
                                fullName = assetName + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset, and for assets stored
                            // compressed in the package.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullName);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // On failure the task and item are dropped, and NoInfoRunnable is
                            // posted so the dialog is dealt with outside this prepare callback.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio131074NoInfoRunnable(this, item));
                            }
                        }

                    } else {
                        // Use file URL and access resources using a file
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        // Non-asset items are read from their URI by the URL task.
                        urlTask.execute(item.uri);
                    }

                }

            } else {
                // Remove the dialog on the handler; otherwise, it can't be removed.
                if (handler != null) {
                    // With no pending item, ErrorRunnable is posted because a dialog cannot be
                    // removed from inside its own prepare step.
                    handler.post(new Radio131074ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Adds nothing to the base class.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Required for Android 6 runtime permissions.
     *
     * @param requestCode  The request code passed in requestPermissions
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes 1 to 3 are the ones ensureStoragePermission passed to
        // requestPermissions. The saved playlist index is still in permissionRequestType.
        switch (requestCode) {

            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting storage permission for code 1 sets the ringtone.
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 2 sets the notification sound.
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 3 sets the alarm sound.
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other request codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Clear the permission flags
        permissionRequestCode = -1;
        // The pending request is cleared after every result, whether granted, denied or cancelled.
        permissionRequestType = -1;
    }

    @Override
    protected void onRestart() {
        // Delegate to our parent.
        super.onRestart();

        // Only expandable playlists are re-synced when the activity restarts.
        if (playlistExpandable) {

            AdManager.refresh();

            // Restore playlist state
            PlaylistStatus status = Radio131074_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a fresh expansion, and SAVED triggers a reload with a
            // 24-hour maximum age. Any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                // Reapply a found playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load a saved playlist
                long maxAgeMilliseconds = (86400000L);
                // Loads the saved playlist with a maximum age of 86,400,000 ms, which is 24 hours.
                loadPlaylist(maxAgeMilliseconds);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Adds nothing to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Delegate to our parent.
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag indicating that we're retaining non configuration
        retainingInstance = true;

        // The flag set just above is cleared in the next onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the activity state that you want here.
        super.onSaveInstanceState(savedInstanceState);


        // Get/fetching info
        if (pendingInfoItem != null) {
            // Saved only when a fetch is in flight. onCreate uses its presence to treat track info
            // as showing.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }

        // Bad HTML
        savedInstanceState.putString(SHOWING_BAD_HTML_KEY, lastBadHtml);

        // Track info
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is not written and onCreate's default of 0 applies.
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        // All six info strings are saved, null or not, so onPrepareDialog can refill dialog 2
        // after recreation.
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        // Saves the pending spinner flag.
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressPending);

        // Both playlist flags are saved because the manager's busy state can make onCreate skip
        // recomputing them.
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        // The last status text is put back into the title by onCreate.
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);

    }

    /**
     * Called by the system when the activity is starting.
     */
    @Override
    protected void onStart() {
        // Delegate to our parent.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(Radio131074.this);

        // Bind to the service if necessary
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so a second onStart does not bind again before
            // onServiceConnected runs.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 3. With BIND_AUTO_CREATE
            // the service is created if it is not running.
            bindIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive player status messages
        if (audioReceiver == null) {
            // Receives player state, now-playing text, position, track change and error
            // broadcasts, but only from this app's LocalBroadcastManager.
            IntentFilter receiverFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            if (audioReceiver != null) {
                // The receivers are registered on the manager obtained in onCreate.
                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        // Register to receive ringtone status messages.
        if (ringtoneReceiver == null) {
            // Ringtone set and error broadcasts from SetRingtoneService.
            IntentFilter receiverFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        // Register to receive playlist status messages.
        if (playlistReceiver == null) {
            // The playlist manager's loaded, not-loaded, saved, expanded and error broadcasts. A
            // LOAD or EXPAND sent from onCreate is answered here.
            IntentFilter receiverFilter = new IntentFilter("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        // Refresh anything tied to the playback state.
        refreshPlaybackUi();


    }

    /**
     * Called by the system when the activity is stopping.
     */
    @Override
    protected void onStop() {
        // Delegate to our parent.
        super.onStop();

        // Expandable playlists are saved on stop, unless the manager is already saving or
        // expanding, to avoid overlapping writes.
        if (playlistExpandable) {
            // ...for expandable playlists

            // Only save the playlist if not already saving or expanding.
            if (!Radio131074_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any playlist caching
        if (cacheTask != null) {
            // Cancelling with interruption stops the background cache scan between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Unbinds only after a completed connection.
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags reset so the next onStart binds again.
            serviceBinding = false;
        }

        // Unregister for receiving player status messages.
        if (audioReceiver != null) {
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            // Unregistered on the same manager they were registered with, then nulled so onStart
            // re-registers.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister for receiving ringtone status messages.
        if (ringtoneReceiver != null) {
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for receiving playlist status messages.
        if (playlistReceiver != null) {
            LocalBroadcastManager localBroadcastManager = broadcastManager;
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget view references
        titleView = null;
        // The cached title and seek bar views are dropped, so they are looked up again after
        // restart.
        seekBar = null;

        // Cleanup progress indicator
        hideRefreshProgress();
    }

    /**
     * Called by the toolbar color SwatchReceiver.
     *
     * @param toolbarColor   The dominant color used as the toolbar background.
     * @param controlsColor  The color used for the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlsColor) {
        // A toolbar color of -1 means the swatch found no color, so the background is left
        // unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Change the music control background color.
            LinearLayout controlsView = ((LinearLayout) findViewById(R.id.music_controls));
            // The control bar's background is set to the toolbar color.
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        // Passing a controlsColor of -1 makes applyThemeColors fall back to the toolbar theme's
        // text color.
        applyThemeColors(controlsColor);

    }

    /**
     * Leaving the app through home does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout as the content view.
        setContentView(R.layout.audio_main);
    }




    /////////////////////////////////////////////
    //           Class Methods and Overrides
    /////////////////////////////////////////////

    /**
     * Returns the "listening to" text for an item: its title with album, artist and year,
     * followed by its URL where the item has one; otherwise, just its URL.
     */
    private String getListeningText(AudioItem audioItem) {
        // A null item yields listening_to formatted with an empty string.
        String listeningTo = "";
        if (audioItem != null) {

            // Check for valid song/station name
            String nowPlayingTitle = audioItem.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {

                // Build a text version of song data
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". Only the year gives "Song (1999)", and with none of the three the title
                // stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // The title with any details becomes the base text.
                listeningTo = title;

                // Append the current item's URL.
                if (audioItem.isDownloadable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    // Downloadable items add a space and the URI.
                    listeningTo += audioItem.uri;
                }

            } else {

                // ...otherwise, check for a valid URL
                String audioUrl = audioItem.uri;
                // Without a title, the URI alone is used when non-empty.
                if (audioUrl != null && audioUrl.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }

        }
        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks that we can write to external storage, and requests required permissions if not.
     *
     * @param requestCode The request code used for Android 6 runtime permissions.
     * @param index       The index of the item in the playlist.
     */
    private void ensureStoragePermission(int requestCode, final int index) {
        // Save the request code and index so we can call back when they respond.
        permissionRequestCode = requestCode;
        // Saved before any dialog or request so that the callbacks, which run later, know the
        // ringtone type and item.
        permissionRequestType = index;

        // Ensure we have the necessary permissions...
        Context myContext = this;
        // Without WRITE_EXTERNAL_STORAGE, it either explains first or requests directly.
        // onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // ...if necessary.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons. showConfirmDialog passes it as
                                // the positive and the negative listener, so it branches on which.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio131074.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;
                                    // The negative case has no break and runs on into the default
                                    // case, which clears the same two flags.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancelled this, so clear permission flags.
                                        // Same as onCancel.
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        // No permission, so clear permission flags.
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;

                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled this, so clear permission flags.
                                permissionRequestCode = -1;
                                // Dismissing the dialog without a button also drops the request.
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the ringtone type is chosen from the request code
            // and the item is set right away.
            switch (requestCode) {
                case 1:
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    startSetRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);

                    break;
            }

            // Clear permission flags now that we're done
            permissionRequestCode = -1;
            // Clears the request after acting on it.
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the user to allow modifying system settings, then opens the matching system screen.
     *
     * @param requestCode The request code used once the permission is granted.
     * @param index       The index of the item in the playlist.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Saved so onActivityResult can resume this request after the settings screen returns.
        permissionRequestCode = requestCode;
        permissionRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen. The package URI scopes
                                // it to this app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // No permission, so clear permission flags.
                                permissionRequestCode = -1;
                                // Any button other than positive drops the pending request.
                                permissionRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled this, so clear permission flags.
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Returns true if this app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Below API 23, this check does not apply and the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true if the device has a phone radio (or the telephony service is unavailable).
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone radio report PHONE_TYPE_NONE. A missing TelephonyManager is
        // treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets the preferences for the activity.
     */
    private SharedPreferences getAudioPreferences() {
        // A private preferences file shared by name, holding the PLAYLIST_MODE and REPEAT_MODE
        // values.
        SharedPreferences preferences = getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * Gets the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved shuffle mode wins. Without one, the playlist's mode is used, then the
        // service's, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                // Returned directly, so a null shuffle mode on the playlist comes back as null.
                return playlist.shuffleMode;
            } else if (playerService != null) {
                playlistMode = playerService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Loads the playlist using the Playlist Manager.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Create a suitable intent
        Intent intent = new Intent("com.fenvetor.maryland.Radio131074.PlaylistManager.action.LOAD", null, this, Radio131074_PlaylistManager.class);
        // The manager reads and writes the same "Radio131074_playlist.json" file in LOAD, SAVE and
        // EXPAND.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131074_playlist.json");
        // Sets the maximum age of the saved playlist. onCreate passes 0 when track info is
        // showing.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        // Start the service.
        startService(intent);
    }

    /**
     * Restores the saved scroll position of the list.
     */
    private void restoreListIndexes() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when no index was saved.
            int listIndex = prefs.getInt(AUDIO_PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                // Scrolls so the saved row is visible, not necessarily at the top.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the current playback state and list view index. Call this in onPause.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // RecyclerView returns -1 when no row is fully visible. That is stored as 0.
            int firstPartiallyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPartiallyVisibleItem == -1) {
                firstPartiallyVisibleItem = 0;
            }
            // Activity-private preferences, separate from the shared audio preferences file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_PREFERENCE_LIST_INDEX, firstPartiallyVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by enum name, and the current index may be
                        // -1.
                        editor.putString(AUDIO_PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(AUDIO_PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a stop or
                    // expansion that follows.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is updated first. The displayed playlist may be a different object from the
        // service's.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save it to persistent storage
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is persisted by enum name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Handle toast
        if (toastText != null && toastText.length() > 0) {
            // An empty or null toast text shows nothing, which is how the options menu sets a mode
            // silently.
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The shuffle mode goes into the displayed playlist and into the service's playlist, which
        // may be different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = (playerService != null)
                ? playerService.getPlaylist()
                : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Save it to persistent storage
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Read back by getPlaylistMode, which then takes priority over either playlist's
                // own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Handle toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param message The confirmation text, without the OK.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        Context context = this;

        // The same listener serves Allow and Deny, and the callers branch on the button value. The
        // cancel listener covers dismissal.
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ALLOW, okListener).setNegativeButton(R.string.DENY, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Updates the play and pause buttons.
     *
     * @param forceHidePlay Whether to show Pause instead of Play while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean forceHidePlay) {
        // Pause shows only when asked for and the service is on this playlist. Otherwise Play
        // shows.
        boolean showPause = forceHidePlay && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        // Play and pause are shown as a pair: exactly one of the two is visible.
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the TrackInfo dialog.
     *
     * @param audioItem The item whose info is displayed.
     * @param trackInfo The TrackInfo object containing the info.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // The task and item are cleared immediately, so a cancel arriving afterwards has nothing
        // to cancel.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            // The dialog changes are posted to the handler because callers may be inside a dialog
            // callback, where removeDialog and showDialog cannot be used directly.
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses the spinner dialog before the info dialog opens.
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that shared instance
                    // counts as no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty stream song title is appended below the item title after
                            // a blank line.
                            trackTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        // Shoutcast information
                        String streamState = getString((trackInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // The stream block has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackShoutcast = streamState + newLine
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    // Stream info never fills artist, album or year, so those sections stay
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Show dialog
                    trackInfoShowing = true;
                    // Dialog 2 is filled from these fields in onPrepareDialog.
                    showDialog(2);

                    isNewHtml(audioItem.uri);

                }
            });
        }
    }

    void clearTrackInfoTask() {
        // Lets the info callbacks drop the task reference once they finish.
        infoTask = null;
    }

    void resetTrackInfoScroll() {
        // Resets the saved scroll offset of the info dialog to the top.
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        // Lets the info callbacks forget the item once they finish.
        pendingInfoItem = null;
    }



    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    /**
     * Starts at -1 and is filled from StationNames in onCreate. It picks the station name used in
     * share text.
     */
    int stationIndex = -1;
    /**
     * Key to use for auto-play track index.
     */
    public static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * The main playback controls.
     */
    private ImageButton playButton;
    /**
     * Found lazily by id and cached. The refresh methods look them up again when null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Seek bar, title and time views, and the status text.
     */
    private SeekBar seekBar;
    /**
     * Nulled in onStop and in playTrack. refreshPlaybackUi uses a null titleView as its cue to
     * reload the title from the service.
     */
    private TextView titleView;
    private TextView timeView;
    /**
     * The last text written to the title. The receivers compare it with no_track to decide whether
     * to clear it.
     */
    private String statusText;

    /**
     * Preference keys for the playback state.
     */
    private static final String AUDIO_PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the activity's private preferences for the list position and the playback state.
     */
    private static final String AUDIO_PREFERENCE_LIST_INDEX = "listIndex";
    private static final String AUDIO_PREFERENCE_PLAYER_STATE = "playerState";

    /**
     * Item whose track info is being fetched, and the fetching task.
     */
    private AudioItem pendingInfoItem;
    /**
     * Set by onPrepareDialog(3), and cancelled by the spinner's cancel listener or onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Track info dialog contents.
     */
    String trackTitle;
    /**
     * Filled by showTrackInfo and rendered by onPrepareDialog(2). They are also saved across
     * recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog, saved only while it is showing.
     */
    int trackInfoScrollY;
    /**
     * Volatile, so a value written off the UI thread is seen by isNewHtml.
     */
    volatile String lastBadHtml;
    View trackInfoView;

    /**
     * True while dialog 2 is meant to be visible. It decides whether onPrepareDialog fills it and
     * whether its scroll is saved.
     */
    boolean trackInfoShowing;


    /////////////////////////////////////////////
    //         Inner and Nested Classes
    /////////////////////////////////////////////

    /**
     * Handles caching events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playback service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's reference. It is null if the referenced service
            // is already gone, which the null checks below allow for.
            playerService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBinding is not cleared here. onStop resets both flags.
            serviceBound = true;



            // Make sure we're showing the current playback state.
            refreshPlaybackUi();

            // Blink the time when paused
            if (playerService != null) {

                boolean isPlaying = isPlayingThisPlaylist();
                // If this playlist is paused in the service, the time display starts blinking.
                if (isPlaying && playerService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Use the playlist if not playing this one
            if (playlist != null && playerService != null) {

                Playlist servicePlaylist = playerService.getPlaylist();
                // An empty or missing service playlist takes this activity's playlist, with
                // auto-play off, so the service holds it without starting.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the service this activity's playlist.
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 3;
                    playerService.setAutoPlay(false);
                } else {

                    // Update the UI and playback with the service's playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // When the service is already on the same playlist, its instance replaces
                        // the local one. The list then reflects the service's current index and
                        // state.
                        playlist = servicePlaylist;
                        playerService.playerType = 3;
                        playerService.setAutoPlay(false);


                        // Notify the adapter to redraw all items
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            // Points the adapter at the service's playlist instance.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                }

                // Start the player service unless already playing
                boolean canAutoPlay = playerService.isStopped() || (playerService.isPaused() && !playlist.isSamePlaylist(playerService.getPlaylist()));
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. Example: paused on this playlist means no auto-play, but the pending
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    // Play the auto-play track
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    // The auto-play index is consumed here so updateAdapter does not play it a
                    // second time.
                    autoPlayTrack = -1;

                    // Clear auto-start
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Play the current track
                    if (canAutoPlay) playTrack(0);

                    // Clear auto-start
                    autoStartPending = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. playerService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The caching service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder's reference, the same way as the player
            // connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Tell cache service to switch the cache to audio mode for this activity.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeCachedFile("Radio131074" + "_" + "cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops the pending controller on disconnect.
            pendingBinding = null;
        }
    };

    /**
     * Pending binding, cleared when the caching service disconnects.
     */
    private PlaybackController pendingBinding;
    /**
     * Each tick flips the time view between visible and invisible. The first tick hides it,
     * because blinkVisible starts false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Ticks are ignored while the time view is not found.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after each tick, so the next tick does the opposite.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Does nothing without a service, which also ends the one-second repost chain.
        public void run() {
            if (playerService != null) {

                if (seekBar != null) {

                    // Format the time
                    int seekPosition = playerService.getPosition();
                    // A position of -1 means no position. The bar gets -1 and the time shows
                    // "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        // The position is formatted for display with TimeFormatter.
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Check playing and post delayed again
                    if (playerService.isPlaying()) {
                        if (seekBar != null) {
                            // Reposts itself after 1000 ms only while playing. Pausing or stopping
                            // ends the chain until refreshPlaybackUi posts it again.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }

                } else {

                    // Format the time
                    int seekPosition = playerService.getPosition();
                    if (seekPosition != -1) {
                        // Without a seek bar, only the time text is updated.
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Check playing and post delayed again
                    if (playerService.isPlaying()) {
                        // Without a seek bar, the time view carries the repost.
                        timeView.postDelayed(progressUpdater, 1000L);
                    }

                }

            }
        }
    };


    /**
     * Handles player service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore if player service isn't in this playlist
            if (!isPlayingThisPlaylist()) {
                // Broadcasts about a playlist other than the displayed one are ignored, so the
                // controls do not mirror another screen's playback.
                return;
            }

            // Handle the intent
            String action = intent.getAction();
            // Each branch below ends with a return, so only one action is handled per broadcast.
            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                // Update the playback state
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    case Stopped:
                        // Ensure we have a seek bar reference
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop nulls it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Now, make sure the seekbar's progress is reset
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Stopped resets the bar, time and buttons, and ends any blinking with the
                        // time left visible.
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the status unless it shows 'no track'
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Leave current status untouched
                        } else {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing refreshes the controls and shows Pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            // Paused shows Play and starts blinking the time.
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (playerService != null) {
                            // Preparing shows the service's now-playing text and resets the bar
                            // and time to zero.
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeView != null) {
                                blinkTimer.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Refresh list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // The list is redrawn after any state change so each row's play-state marker is
                // updated.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek time
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text from metadata or the media player's error message
                String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");

                // Ensure valid text
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty text becomes no_track. When stopped, any other incoming text is
                    // blanked unless the current status is null or already no_track.
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the text when stopped
                    nowPlayingText = "";
                }
                // Writes the result into the title view and statusText.
                setTrackTitle(nowPlayingText);
                return;
            } else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
                return;
            } else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // Update the error message
                String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Checks the cache and download state of the playlist items.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Radio131074 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            /* Runs on a background thread. */

            boolean isChanged = false;
            // Runs only with both a playlist and a bound cache service. Otherwise the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {

                // Get cache and download settings
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                // The settings are read once per run, not per item.
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {

                    // Check whether we have a current item to update
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so that no
                    // row counts as current.
                    AudioItem trackItem = (isPlaying)
                            ? activity.playerService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Stops early once cancelled, for example by onStop.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Check whether this is the current item
                            boolean isCurrentItem = audioItem.isSameAs(trackItem);

                            // Check whether URI is cached
                            if (activity.cacheService.hasItem(uri)) {

                                // Check whether cache data matches download settings
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file is gone, or with caching turned off,
                                // loses its cached flag.
                                if (cacheItem.cached) {

                                    // Cached

                                    // Check if still downloaded
                                    if (!isCacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // Clears the cached flag and marks the list for a redraw.
                                        activity.cacheService.setItemFlag(uri, false);
                                        isChanged = true;
                                    }

                                } else {

                                    // Not cached

                                    // Only check if downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded but unflagged entry becomes cached if its
                                        // file is present and caching is on. Otherwise it goes
                                        // back to NONE so it can be downloaded again.
                                        if (isCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                            // Set cached
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // Force re-download
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }

                                // Now apply download settings
                                CacheItem.CacheState uriState = cacheItem.state;
                                // Queued items start downloading only when auto-download is on.
                                // Otherwise entries marked PLAYING or STREAMING that are not the
                                // current playing item become STOPPED.
                                if (!isDownloadEnabled || uriState != CacheItem.CacheState.QUEUED) {
                                    // Stop items that are no longer playing
                                    if ((uriState == CacheItem.CacheState.PLAYING || uriState == CacheItem.CacheState.STREAMING)
                                            && (!isPlaying || !isCurrentItem)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                    // Downloadable item
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }

                            }

                            // Check current item
                            if (isPlaying && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while playing, or
                                // PAUSED while paused. A stopped current item is left as it is.
                                if (activity.playerService.isPlaying()) {

                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }

                } else {

                    // With no current item, check for cache removal only
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Look for cached items matching the URI above
                            if (activity.cacheService.hasItem(uri)) {

                                // Check cache settings
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {

                                    // Cached

                                    // Check if still downloaded
                                    if (!isCacheEnabled || !activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        isChanged = true;
                                    }

                                } else {

                                    // Not cached

                                    // Only check if downloaded
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isCacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                            // Set cached
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // Force re-download
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because this raw AsyncTask returns an Object.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {
            /* Runs on UI thread when canceled by background. */
        }

        @Override
        protected final void onPostExecute(Object result) {
            /* Runs on UI thread after background completed. */

            // Cast result
            Boolean isChanged = (Boolean) result;

            // Update icons if active
            if (!isCancelled()) {

                // Redraw list in case we have download icons
                if (isChanged && activity.recycler != null) {
                    // A redraw happens only when some cache flag or status changed.
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the intent
            String action = intent.getAction();
            // LOADED adopts the manager's playlist, hands it to the service, saves it and
            // refreshes the controls.
            if ("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the service should get the new playlist.
                // Must be done first as the player service's playlist is replaced
                // after this point.
                boolean startPlaying = (playerService != null)
                        && ((playerService.getPlaylist() == null)
                        || playerService.getPlaylist().isSamePlaylist(playlist));

                // Ensure the restored playlist uses the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF and shuffle is re-read from preferences for every loaded
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Check whether we have a loaded playlist
                Playlist loadedPlaylist = Radio131074_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (loadedPlaylist != null) {

                    // Assigned before applyPlaylistToService, which compares against this field,
                    // so that call sees the new playlist here.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace the service's playlist
                    applyPlaylistToService(playlist);

                    // Update adapter
                    updateAdapter();

                    // Resave the playlist
                    savePlaylist();

                    // Uses the check made before the playlist was replaced. The service's playlist
                    // is set again with player type 3.
                    if (startPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }

                    // Update UI buttons and progress
                    refreshPlaybackUi();


                    // Blink the time when paused
                    if (playerService != null) {

                        boolean isPlaying = isPlayingThisPlaylist();
                        // If the service is paused on this playlist, the time display blinks.
                        if (isPlaying && playerService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }


                }

            } else if ("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Create a new playlist
                expandPlaylist();

            } else if ("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Ignore the saved playlist

            } else if ("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if the service should get the new playlist.
                boolean startPlaying = (playerService != null)
                        && ((playerService.getPlaylist() == null)
                        || playerService.getPlaylist().isSamePlaylist(playlist));

                // Ensure the expanded playlist uses the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same mode reset as LOADED. An expanded playlist is not saved again here, because
                // the EXPAND request already asks for a save.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Read the expanded playlist, if any
                Playlist expandedPlaylist = Radio131074_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace the service's playlist
                    applyPlaylistToService(playlist);

                    // Update adapter
                    updateAdapter();

                    if (startPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();

            } else if ("com.fenvetor.maryland.Radio131074.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle the error type

                String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusEvent = PlaylistStatus.valueOf(status);
                    switch (statusEvent) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs the spinner hidden. Save and load
                            // errors are ignored.
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the intent
            String action = intent.getAction();
            // Both ringtone outcomes are received but take no action.
            if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Starts expansion in the playlist manager. The manager's current playlist is first set to an
     * expander build with no tracks added, and the tracks come from the resource ids sent below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131074.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131074_PlaylistManager.class);

        // Prepare the intent with our expandable playlist info
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path matches the one onCreate uses for the resource-built playlist.
        expander.path = "Radio131074" + "/" + "radio_playlist_515079_504518_131074";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Set before startService so the manager has a current playlist to expand.
        Radio131074_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131074_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131074_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131074_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131074_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131074_playlist.json");
        // Asks the manager to save after expanding, using the same JSON file.
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Set up the service
        startService(intent);
        // Shows the spinner, or defers it via progressPending until the menu exists.
        showRefreshProgress();
    }

    /**
     * Attaches or updates the list adapter and handles auto-play.
     */
    private void updateAdapter() {
        // Returns without doing anything before onCreate has found the RecyclerView.
        if (recycler == null) {
            return;
        }

        // Attach the adapter
        if (recycler.getAdapter() == null) {
            // The adapter gets this activity as all three listeners and the radio row layout.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131074));
        } else {

            // Notify the adapter to redraw all items
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                // An existing adapter is pointed at the new playlist rather than replaced.
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list position after every adapter change.
        restoreListIndexes();

        // Handle playback
        if (playlist != null && playerService != null) {
            // Auto-play waits until both a playlist and a service exist. Whichever arrives last
            // triggers it here or in onServiceConnected.
            if (autoPlayTrack >= 0) {

                // Only play on non-new start if the track is different
                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // Plays if the service is stopped, or paused on another playlist. Example: paused
                // on the same playlist, or currently playing, leaves it alone.
                if (playerService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (!playerService.isPaused() || isSamePlaylist) {
                    // Leave player stopped if equal
                } else {
                    // Go to auto track if not equal
                    playTrack(autoPlayTrack);
                }

                // Clear auto-index
                autoPlayTrack = -1;
            } else if (autoStartPending) {

                // Only play on non-new start if the track is different
                boolean isSamePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                // Same rule as above, for track 0 on a fresh start.
                if (playerService.isStopped()) {
                    playTrack(0);
                } else if (!playerService.isPaused() || isSamePlaylist) {
                    // Leave player stopped if equal
                } else {
                    // Go to first track if not equal
                    playTrack(0);
                }
            } else {
                // With nothing pending, returns without touching autoStartPending.
                return;
            }

            // Clear auto-start
            autoStartPending = false;
        }
    }

    /**
     * Hands the new playlist to the player service, keeping the current track where possible.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At both call sites the playlist field already holds newPlaylist, so this asks
                // whether the service's playlist equals the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left alone, and the new playlist
                        // is not handed over.
                        return;
                    }

                    // Find the current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused unless it is -1 or points at an item other
                    // than the one playing. In that case the item is searched for in the new list,
                    // first as an item and then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: if the playing item sits at index 4 of the new list, index
                            // 4 becomes current.
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Keep the playback state
                newPlaylist.playbackState = playerService.getState();
            }

            // Apply the playlist
            playerService.setPlaylist(newPlaylist);
            // Sets player type 3 after handing over the playlist.
            playerService.playerType = 3;
        }
    }

    /**
     * Displays a message in a Toast.
     *
     * @param message The String to show in the Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one showing instead
            // of queuing behind it.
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
     * Refreshes anything that depends upon the current playback status.
     */
    private void refreshPlaybackUi() {
        // Updates nothing unless the service is on this playlist.
        if (playerService != null) {
            boolean playing = isPlayingThisPlaylist();

            if (playing) {
                if (playerService.hasTrack()) {
                    // The title is reloaded from the service only after titleView was nulled by
                    // onStop or playTrack, so a title already on screen is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // Ensure the time is set
                    int seekPosition = playerService.getPosition();
                    setTimeText((seekPosition != -1)
                            ? TimeFormatter.format(seekPosition)
                            : "0:00");

                    // Check playing and delay
                    if (playerService.isPlaying()) {
                        if (timeView != null) {
                            // Starts the one-second progress chain while playing.
                            timeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    // Reset the time
                    setTimeText("0:00");
                }

                // Shows Pause while the service is playing and Play otherwise.
                updatePlayPauseButtons(playerService.isPlaying());

            }

        }
    }

    /**
     * Returns true if the player service is currently playing the displayed playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Requires both objects, then delegates the comparison to Playlist.isSamePlaylist.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Updates the statusText, title, and status view
     */
    private void setTrackTitle(String statusText) {
        // statusText is stored even when the title view cannot be found.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Saves the current playlist to local storage.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.fenvetor.maryland.Radio131074.PlaylistManager.action.SAVE", null, this, Radio131074_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131074_playlist.json");
        // The manager saves whatever is set as its current playlist, so the playlist is set before
        // the request is started.
        Radio131074_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Tests whether currently loaded html is new.
     *
     * @param html The HTML data you want to check whether you have.
     * @return True if html has not already been loaded.
     */
    private boolean isNewHtml(String html) {
        // Null is never new, and a value equal to lastBadHtml is not new either.
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if the cache file for the given name exists.
     */
    private boolean isCacheFilePresent(String fileName) {
        // False without a bound cache service or a file name. Otherwise it checks that the cache
        // path exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void applyThemeColors(int controlsColor) {
        // -1 means no explicit color. The toolbar theme's text color is used, and if there is no
        // theme controlColor keeps its previous value.
        if (controlsColor == -1) {

            // Derive the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = controlsColor;
            }
        } else {
            controlColor = controlsColor;
        }
        // The accent color starts from controlColor and is replaced by the theme's accent when a
        // toolbar theme exists.
        controlThemeColor = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playView = ((ImageView) findViewById(R.id.play));
        if (playView != null) {
            // SRC_IN recolors the icon's opaque pixels with the control color and keeps its shape.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = ((ImageView) findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Local variables shadow the titleView and timeView fields, so the cached fields are not
        // changed.
        TextView titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        TextView timeView = ((TextView) findViewById(R.id.time_current));
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }

        ImageView stopView = ((ImageView) findViewById(R.id.stop));
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Starts the service to set the ringtone, notification sound, or alarm sound.
     *
     * @param index The index of the item in the playlist.
     * @param type  One of the RingtoneManager TYPE_* constants.
     */
    private void startSetRingtone(int index, int type) {

        // Check external storage mounted
        String state = Environment.getExternalStorageState();
        // Setting a ringtone needs mounted external storage. Otherwise a toast names the ringtone
        // type and nothing else happens.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio131074.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check for playlist
        if (playlist == null) {
            Toast.makeText(Radio131074.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item, or warn if not obtainable
        AudioItem audioItem = (playlist.isValidIndex(index))
                ? playlist.getItem(index)
                : null;
        // An index outside the playlist gives no item, which is reported with a toast.
        if (audioItem == null) {
            Toast.makeText(Radio131074.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Check for live stream before setting ringtone
        if (audioItem.type.isLiveStream()) {
            // Live streams cannot become ringtones.
            Toast.makeText(Radio131074.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            // Only the ringtone type needs a phone radio. Notification and alarm sounds are still
            // allowed without one.
            Toast.makeText(Radio131074.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Pass the item to the new service
        Intent service = new Intent(this, SetRingtoneService.class);
        // The item, the playlist folder and the type go to SetRingtoneService. Its result comes
        // back to SetRingtoneReceiver.
        service.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
        service.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
        startService(service);
    }

    /**
     * Turns the refresh item into a progress indicator, or does so once the item exists.
     */
    private void showRefreshProgress() {
        // The refresh item's action view is replaced with a progress layout, or the request is
        // deferred to onCreateOptionsMenu when the item does not exist yet.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            progressPending = false;
        } else {

            // Get the icon later
            progressPending = true;
        }
    }

    /**
     * Swaps any progress indicator with the usual refresh item.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // A null action view restores the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even when there is no item, so a deferred spinner is not shown later.
        progressPending = false;
    }

    /**
     * Gets the actual string used for ringtone type using the RingtoneManager constants.
     *
     * @param type Typically one of the RingtoneManager TYPE_* constants, but this can be any value.
     * @return The string resource for the type, or throws IllegalArgumentException for an invalid type.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = null;
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;

                break;
            default:
                // Only the three RingtoneManager types have names. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        if (id != 0) {
            // Looks up the string for the ringtone type.
            ringtoneTypeName = getString(id);
        }
        return ringtoneTypeName;
    }

    /**
     * Handles track selection from the main list.
     */
    private void playTrack(int index) {
        // Check for a playlist
        if (playlist != null) {
            // Go to the indexed track
            playlist.setCurrentIndex(index);
        }

        // Check for an adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // Playback needs a playlist row at this index in the adapter. The recycler itself must
        // already be set, since it is used without a null check.
        if ((adapter != null ? adapter.getItem(index) : null) != null) {

            // Check for an audio service
            if (playerService != null) {
                // Set up playback mode
                playerService.setPlaylist(playlist);

                // Auto-play is turned off and the play action carries the chosen index.
                playerService.playerType = 3;
                playerService.setAutoPlay(false);

                // Play (resume)
                Intent service = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                service.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                startService(service);

                // Nulling titleView makes refreshPlaybackUi reload the title from the service.
                titleView = null;

                // If the service is not bound, the play intent is reused to bind.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Make sure the correct playback UI is shown.
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Updates the time view.
     */
    private void setTimeText(String curTime) {
        // Finds the time view lazily, because onCreate does not look it up.
        if (timeView == null) {
            timeView = ((TextView) findViewById(R.id.time_current));
        }
        if (timeView != null) {
            timeView.setText(curTime);
        }
    }

}
