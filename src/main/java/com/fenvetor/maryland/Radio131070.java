/*
 * Runs the screen for one radio playlist: it lists the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and keeps its views in step with the service's local broadcasts.
 * The playlist comes from Radio131070_PlaylistManager. It is either loaded from a saved JSON file
 * or expanded from resource arrays, and the result comes back as a broadcast. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service-driven updates reach the screen only between those two calls. Long-press
 * actions set a track as a sound, share it, download or delete it, or show its info.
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the transport buttons and its own item and
 * context-menu listener for PlaylistAdapter. Most state lives in fields shared by the lifecycle
 * callbacks, the receivers and the service connection, and all of them run on the main thread. The
 * exceptions are CacheSyncTask.doInBackground and whatever code writes the volatile lastBadHtml.
 */
public class Radio131070 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // Private members
    //

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper. isParentReachable passes it
     * this activity together with the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Service management fields
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Layout of the track info dialog. onCreateDialog(2) inflates it, so it stays null until that
     * dialog is first built. onPrepareDialog fills it, and onSaveInstanceState reads its scroll
     * offset from it.
     */
    private View trackInfoView;
    /**
     * Compared against a stream URL by isNewShoutcastUrl; a match skips the metadata fetch. It is
     * saved and restored under the key "LastBad7Html". The field is volatile, so a write made on
     * another thread is visible to the main thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * Assigned in onCreate and read without a null check in several click and receiver paths, so
     * those paths depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * True while dialog 2 (track info) is meant to be visible. Either dialog button clears it, and
     * it survives recreation through the saved bundle. onCreate also reads it to choose the
     * maximum age of the saved playlist it asks for.
     */
    boolean showingTrackInfo;

    // Playlist fields
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshAdapter or the
     * service connection turns it off after their first chance to start track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true when the activity hands state to its next instance during a configuration
     * change. onPause resets it to false.
     */
    private boolean retainingInstance;

    /**
     * Vibrant colour from the toolbar swatch, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Refresh action fields
    private MenuItem refreshItem;
    /**
     * Records a spinner request that came before the refresh menu item existed. showRefreshAction
     * sets it only when refreshItem is null, onCreateOptionsMenu replays it once the item is
     * found, and hideRefreshAction clears it.
     */
    private boolean showRefreshProgress;
    /**
     * Decides whether the refresh menu item is kept. It is true for expandable playlists, which
     * the user can re-expand with that item.
     */
    private boolean needRefresh;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. The
     * receivers compare it with the R.string.no_track placeholder, and it is saved so the title
     * can be restored after recreation.
     */
    private String statusText;

    // Used to pass information to alert dialogs
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission grant. It is reset to -1 together with
     * pendingRequestCode whenever a request finishes or is refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate fills it from StationNames.getStationId. It is then passed to
     * StationNames.getStationName to build the fallback share message when no track text is
     * available.
     */
    int defaultColor = -1;

    /**
     * Builds the share text for one item. Take title "Song", album empty, artist "Band", year
     * "1999" and a shareable item with uri U: the result is "Song (Band, 1999) U", passed as the
     * argument of the R.string.listening_to format. A null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // A blank title makes the uri the whole text. On this path the isShareable check is
            // skipped, so the uri is never appended a second time.
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            } else {
                String title = trackTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                // The parenthesis appears only when at least one of album, artist or year is
                // non-empty. The parts are joined with ", " in that fixed order, and any empty
                // part is left out without a stray comma.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist)
                            nowPlayingText += ", " + artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                // Shareable items append their uri after a space, so the person receiving the
                // message can open the track itself.
                if (audioItem.isShareable()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The adapter reports a row tap here. A negative position, such as RecyclerView's -1 for "no
     * position", is ignored before playTrack is called.
     */
    @Override
    public final void onItemClick(int position)
    {
        if(position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, which
     * onContextItemSelected reads back as the track index. Menu.FIRST is 1, so the group ids 6, 1,
     * 2, 3 and 4 are the track info, ringtone, notification, alarm and share cases of
     * onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || playlist.isValidIndex(position) == false)
            return;

        AudioItem item = playlist.getItem(position);

        // A null item still gets a menu, but with a generic header and no track info entry,
        // because track info needs the item's title.
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires a phone radio, checked through hasPhoneService.
        // setRingtoneFor checks the same condition again before it acts.
        if(ringtoneAllowed && hasPhoneService())
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);

        if(notificationAllowed)
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if(alarmAllowed)
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if(shareAllowed)
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string used for analytics, the same resource as the toolbar title.
        return getString(R.string.Radio131070_activity_title);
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

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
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
        // Reachability of the parent is delegated to the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the code requestWriteSettingsPermission uses for the system
     * write-settings screen. If the user granted the permission there, the pending action moves on
     * to the storage permission step. If not, it is dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both pending values must still be set. A refusal in the permission dialog resets
                // them to -1, so a late result from the settings screen then does nothing.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity detects the back button has been pressed.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Turns transport button taps into intents for AudioService. Buttons that need the service do
     * nothing while it is unbound. Previous and next fall back to moving the local playlist
     * cursor.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;

        int id = view.getId();

        if(id == R.id.play)
        {
            // The service receives this playlist before the play intent. The track index is the
            // playlist's current index, or 0 when there is no playlist.
            if(audioService != null)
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
        }
        else if (id == R.id.pause)
        {
            // Pause and stop send only the action; the service decides what to pause or stop.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            // Stop any audio
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the list is redrawn so the highlighted row
            // follows it; nothing starts playing.
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if(id == R.id.next)
        {
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // MANUAL advance mode marks this as a user skip, unlike an automatic end-of-track
                // advance.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // getShuffleMode gives the saved preference first, so the toggle follows what the user
            // last chose.
            Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

            if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the current
            // mode counts as OFF, so the first tap selects ONE_TRACK. setRepeatMode still stores
            // that choice in the preferences.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch(repeatMode)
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
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     * @param item
     * @return
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every context menu item id is the selected track index.

        int index = item.getItemId();
        if(index == - 1) // Unknown context menu index; pass event on to base class
            return super.onContextItemSelected(item);

        // The group id selects the action, and the item id, already read into index, names the
        // track. Any case that ends with break still returns true at the bottom, so a disabled
        // action consumes the event without doing anything.
        switch(item.getGroupId())
        {
            case 1: // Set as ringtone
                // Sound actions go through a permission chain. First comes the write-settings
                // permission (API 23 and up only), then the storage permission, and only then
                // setRingtoneFor. The codes 1, 2 and 3 carry the sound type along that chain.
                if(ringtoneAllowed == false)
                    break;

                if(canWriteSettings())
                    requestStoragePermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
                return true;

            case 2: // Set as notification sound
                if(notificationAllowed == false)
                    break;

                if(canWriteSettings())
                    requestStoragePermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
                return true;

            case 3: // Set as alarm sound
                if(alarmAllowed == false)
                    break;

                if(canWriteSettings())
                    requestStoragePermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
                return true;

            case 4: // Share track
                if(shareAllowed == false)
                    break;

                // Sharing uses buildNowPlayingText for the chosen row. If that text comes back
                // empty, the station name from StationNames is used instead.
                Intent sendIntent = null;
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        String outgoingMessage = buildNowPlayingText(item1);
                        if(outgoingMessage.length() == 0)
                            outgoingMessage = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, outgoingMessage);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if(sendIntent != null)
                {
                    startActivity(sendIntent);
                    return true;
                }
                break;

            case 6: // Track info
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        item1.type.isLiveStream();

                        // Storing the item before showDialog(3) matters: onPrepareDialog(3) reads
                        // trackInfoItem to decide which info task to start.
                        trackInfoItem = item1;
                        showDialog(3);
                    }
                }
                break;

            // Download, then play. An AudioService PLAY intent is wrapped in a PendingIntent under
            // a fresh NotificationIds value, so each download carries its own intent. The playlist
            // id, the manager prefix and a nested load PendingIntent let the service reload this
            // playlist from PLAYLIST_FILENAME if it is no longer in memory when the download
            // finishes.
            case 11: // Download then play
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        if(item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            int notificationId = NotificationIds.next();
                            Playlist autoPlayPlaylist = playlist;
                            String title = item1.title;

                            // Intent sent to the audio service to start playback when the download is complete
                            Intent autoPlayIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                            if (autoPlayPlaylist != null)
                                autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", autoPlayPlaylist.id);

                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131070_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);

                            // Allow service to load the playlist if needed
                            Intent loadIntent = Radio131070_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                            if (pendingIntent != null)
                            {
                                // When the cache service is bound, it is called directly.
                                // Otherwise the same request is sent as a DOWNLOAD intent, which
                                // starts AudioCacheService with the uri, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(item1.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            }
                            else
                            {
                                // A null PendingIntent stops the action here with a toast, and
                                // nothing is downloaded.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                }
                break;

            // Plain download without autoplay, allowed only for downloadable items that are not
            // live streams. It uses the direct call when the service is bound and a DOWNLOAD
            // intent with AUTOPLAY false when it is not.
            case 12: // Download the selected item
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        if(item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item1.uri);
                                return true;
                            }
                            else
                            {
                                Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case 13: // Cancel the download
                // Cancelling needs a bound cache service; there is no intent fallback as there is
                // for download or delete.
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the chosen row immediately, the same path as a row tap.
            case 15: // Play now
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is its current track. Autoplay is turned off first, so the service
                // does not move on by itself.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Skip resets the saved playback progress of the row to 0. If the row is the current
            // track of the service's playlist, playback is also stopped. The list is redrawn only
            // when something changed, but true is returned whenever both the service and the
            // playlist exist.
            case 18: // Skip playback
                if(audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                    }

                    if(refresh == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    return true;
                }
                break;

            // Deletes the cached file, through the bound cache service when there is one and
            // through a DELETE intent otherwise.
            case 19: // Delete the item through the cache service
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if(item1 != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item1.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", item1.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                // Default - context menu not known to this class, pass on to base class
                return super.onContextItemSelected(item);
        }

        // A known menu group was handled
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // onCreate runs the steps in this order: it inflates the controls, finds the buttons and
        // the list, restores the saved state, works out the autoplay flags, then loads or builds
        // the playlist. The playlist comes last because refreshAdapter uses the autoplay fields
        // and the list views that are set up before it.
        super.onCreate(savedInstanceState);

        // Use the local broadcast manager to work with broadcasted intents that are intended for receipt by components in this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio131070_activity_title);

        // Inflate radio controls stub view
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            // Set stub layout for the radio controls
            stub.setLayoutResource(R.layout.radio_controls);

            // With View.NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            // Replaces the stub with the radio_controls layout, so the buttons found next exist in
            // the view tree.
            final View inflated = stub.inflate();

            // Hide the stub if nothing was inflated
            if(inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Find media control buttons
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler; later code calls methods on recyclerView without
        // checking it for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; -1 marks it as not yet set.
        if(defaultColor == -1)
            defaultColor = StationNames.getStationId(this);

        boolean gettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote, key for key. A restored trackInfoItem means
            // an info lookup was running, and gettingTrackInfo remembers that for the load call
            // below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before the service connects, so the header is not blank
            // in the meantime.
            if(statusText != null)
                setTrackTitle(statusText);
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Gets the intent that started this activity
        Intent launchingIntent = getIntent();

        // Initialize the auto play track index
        boolean fromNotification = false;
        if(launchingIntent != null)
        {
            // The AutoPlayTrack extra counts only on a fresh creation. A recreated activity gets
            // -1, so a rotation does not restart the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? launchingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the auto play flag (playback starts automatically as long as we're not restoring or opening from notification)
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, this decides how to get the playlist. An
        // expandable playlist is loaded from the saved file by the manager service. Its answer
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles once onStart registers it.
        if(Radio131070_PlaylistManager.isLoading(this) == false)
        {
            // Load the playlist from the bundled resource files
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131070_track_types, R.array.Radio131070_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;

                // Load the track list from the service
                loadPlaylist((showingTrackInfo == false && gettingTrackInfo == false) ? 86400000 : 0);
            }
            else
            {
                // A playlist that is not expandable is built at once from the four resource
                // arrays. Its id is the class name, the same id expandPlaylist gives, so playlists
                // from either path carry the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio131070/" + "radio_playlist_515079_504518_131070";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio131070_track_files, R.array.Radio131070_track_titles, R.array.Radio131070_track_descriptions, R.array.Radio131070_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else    // A saved playlist may be available; attempt to load it
        {
            // A load is already running and its broadcast will deliver the playlist. Only a fresh
            // launch recomputes the flags; after a restore the values from the bundle stand.
            if(savedInstanceState == null)
            {
                // Check to see if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131070_track_types, R.array.Radio131070_track_files);

                // We know the playlist can be refreshed if it's marked expandable
                needRefresh = playlistExpandable;
            }

            // If an expansion is running, the refresh spinner is shown, or queued through
            // showRefreshProgress if the menu item does not exist yet.
            if(Radio131070_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take the icon colour from the toolbar theme until a
        // palette swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Create the dialogs managed by this activity.
     * @param id The id of the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows the gathered track info, and dialog 3 is the indeterminate progress
        // dialog shown while the info is fetched.
        switch (id)
        {
            case 2:
                // Inflate layout for the track information
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this same view each time the
                // dialog is shown, and onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("")
                        .setView(trackInfoView)
                        .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both the close button and cancelling clear the flag, so a later
                                // recreation does not reopen the dialog.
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
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs stops the task and clears the pending
                        // item. removeDialog(3) discards the managed dialog so the next
                        // showDialog(3) builds a fresh one.
                        if(trackInfoTask == null)
                            return;

                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                });
                dialog = progressDialog;
                break;

            default:
                // Assume any other dialog was handled by a base class
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu and keeps or removes the share and refresh items according to
        // the two flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action in the toolbar, or remove it
        if(shareMenuEnabled)
        {
            // With sharing enabled, the share item is forced into the toolbar with its share icon;
            // otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is remembered only when refresh is offered, so showRefreshAction and
        // hideRefreshAction can swap its action view later.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before the menu existed.
            if(showRefreshProgress)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container onCreate uses once the delayed ad load
        // fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.  This can happen either because the activity is finishing (someone called finish() on it) or because the system is temporarily destroying this instance of the activity to save space.
     * You can distinguish between these two scenarios with the isFinishing() method.
     */
    @Override
    protected void onDestroy()
    {
        // Stops any info fetch so its callback finds no pending item, and drops the service
        // reference before the base class tears down.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * This hook is called whenever an item in your options menu is selected.
     * Derived classes should call through to the base class for it to perform the default menu handling.
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts false, and only the cases that set it true stop super from seeing the
        // item.
        boolean handled = false;

         switch(item.getItemId())
        {
            case R.id.goto_current_track:
                // This screen has no current-track view to jump to, so the action only shows a
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String outgoingMessage = "";
                // The text is chosen in this order: the service's now-playing text (unless it is
                // the no_track placeholder) plus the uri if shareable; then the local playlist's
                // current item; then the station name.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                        outgoingMessage = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isShareable())
                    {
                        if(outgoingMessage.length() > 0)
                            outgoingMessage += " ";

                        outgoingMessage += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item1 = playlist.getCurrentItem();
                    outgoingMessage = buildNowPlayingText(item1);
                }

                if(outgoingMessage.length() == 0)
                    outgoingMessage = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, outgoingMessage);
                startActivity(sendIntent);
                handled = true;
                break;

            // The shuffle choices leave handled false, so super.onOptionsItemSelected also
            // receives the item after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat choices count as handled only when a playlist exists; without one they
            // are passed on to super.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                // Reload the playlist from the associated playlist expander
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop any audio
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, and its answer becomes the return value.
        if(handled == false)
        {
            if(super.onOptionsItemSelected(item))
                return true;

            handled = false;
        }

        return handled;
    }

    /**
     * Prepare a managed dialog before it is shown.
     * @param id The id of the dialog.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo* fields. Each optional section (artist, album,
        // year, stream status, description) is shown only when its text is non-empty; otherwise
        // its heading, rule and text are hidden. Dialog 3 starts the matching info task.
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            // Nothing is filled unless the dialog is meant to be showing and its view has been
            // inflated.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist section: the heading, separator line and text are shown or hidden
                // together. The album, year, stream and description sections below follow the same
                // pattern.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if(id == 3)
        {
            // A local copy is used, because the code below assigns trackInfoItem and the callbacks
            // may clear it.
            final AudioItem infoItem = trackInfoItem;
            if(infoItem != null)
            {
                // For live streams, status metadata is fetched unless the URL matches lastBadHtml.
                // A matching URL goes straight to a title-only dialog through TrackInfo2.empty(),
                // which fillTrackInfo treats like null.
                if(infoItem.type.isLiveStream())
                {
                    // Live streams get their information from the Shoutcast status page
                    if(isNewShoutcastUrl(infoItem.uri))
                    {
                        trackInfoItem = infoItem;
                        StreamMetadataTask.Callback shoutcastListener = new Radio131070StreamCallback(this, infoItem);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(shoutcastListener);
                        // trackInfoTask holds the running task so the progress dialog's cancel
                        // handler and onDestroy can cancel it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ infoItem.uri });
                        return;
                    }
                    showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = infoItem;
                TrackInfoCallback trackInfoListener = new Radio131070TrackInfoCallback(this, infoItem);
                // For bundled assets, the path is prefixed with the playlist folder when that
                // folder is non-empty: folder "music" and uri "a.mp3" give "music/a.mp3".
                if(infoItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Radio131070NoInfoRunnable(this, infoItem));
                        }
                        return;
                    }
                }

                // Any other item is read from its uri by a UrlInfoTask.
                UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{ infoItem.uri });
                return;
            }

            // Dialog 3 was shown without a pending item, so an error Runnable is posted instead of
            // starting a task.
            if(handler != null)
            {
                handler.post(new Radio131070ErrorRunnable(this));
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is called right before the menu is shown, every time it is shown.
     * @param menu
     * @return true for the menu to be displayed; if false is returned it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match those requestStoragePermission passed to the system. Only a granted
     * first result acts. An empty grantResults array, for example from an interrupted request,
     * does nothing. The pending fields are cleared after every result, including those passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into the background, but has not (yet) been killed.
     * The counterpart to onResume.
     */
    @Override
    protected void onPause()
    {
        // Saves the list position on every pause, so refreshAdapter can scroll back there later.
        super.onPause();

        // Save our own state now
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Called after the activity has been stopped, prior to it being started again.
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed here. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most 24 hours old. Any other
        // status leaves the playlist as it is.
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio131070_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Reload the playlist from the associated playlist expander
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                // Load the playlist previously saved to disk
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized from a previously saved state, given here in savedInstanceState.
     * @param savedInstanceState The data most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called after onRestoreInstanceState(Bundle), onRestart(), or onPause(), for your activity to start interacting with the user.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called by the system, as part of destroying an activity due to a configuration change, when it is known that a new instance will immediately be created for the new configuration.
     * @return Return any Object holding the desired state to propagate to the next activity instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is handing state to the next one before super builds the
        // retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle).
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys match the reads in onCreate. The info scroll offset is read live only while the
        // info dialog is showing. Otherwise it is not written, and onCreate's default of 0
        // applies.
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start, because the preference may change while the activity is
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if(audioServiceBound == false && audioServiceBindInProgress == false)
        {
            audioServiceBindInProgress = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service receiver
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create and register the set ringtone receiver
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create and register the playlist manager receiver
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date if the service is already bound and playing this
        // playlist; otherwise it returns at once.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving. The cache sync
        // task is cancelled because its results would arrive after the receivers are gone.
        if(playlistExpandable && Radio131070_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if(audioServiceBound)
        {
            // Unbinding clears both bind flags, so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindInProgress = false;
        }

        // Unregister the audio service receiver
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so setTrackTitle and the position updates look them up
        // again after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int dominantColor)
    {
        // -1 means the palette found no vibrant colour; the controls background then stays as it
        // was.
        if(vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(dominantColor);
    }

    /**
     * Called as part of the activity lifecycle when an activity is about to go into the background as the result of user choice.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base class, which calls this hook to set the content view.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the screen. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another station's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isServicePlayingPlaylist() == false)
                return;

            String description;
            if("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
            {
                // Update UI based on state change
                String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // The service sends its state as an enum name, which is turned back into
                // AudioService.PlaybackState here.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing: the new title is shown, the pause button appears, the blinking
                    // stops with the time visible, and the seek bar and time are reset to 0:00.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing: refreshPlaybackUi schedules the one-second progress updater.
                        // Then the buttons switch and the blinking stops.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if(titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused: the play button comes back and the time starts blinking through
                        // titleBlinker.
                        updatePlayPauseButtons(false);

                        if(titleBlinker != null)
                            titleBlinker.start();
                        break;

                    case Stopped:
                        // Stopped: the seek bar is looked up if needed and reset, the time returns
                        // to 0:00, and the blinking ends. The title is cleared unless it already
                        // shows the no_track placeholder.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(titleBlinker != null && currentTimeView != null)
                        {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // If the list is on-screen, tell it to refresh itself to update the state indication
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Update UI based on playback position changed
            else if("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position in milliseconds moves the seek bar when one is present; the time
                // text is updated in both branches.
                String time;
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            }
            // Update UI based on now playing text change
            else if("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. After a stop, a real text is
                // blanked unless the title already shows the placeholder, so a stale title does
                // not reappear.
                description = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                if(description == null || description.length() == 0)
                    description = getString(R.string.no_track);
                else if(audioService != null)
                {
                    if((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null && statusText.equals(getString(R.string.no_track)) == false))
                        description = "";
                }
                setTrackTitle(description);
            }
            // The track changed because a new track started playing
            else if("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            // There was an error in the Audio Service
            else if("com.fenvetor.maryland.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                description = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if(description != null)
                    setTrackTitle(description);
            }
        }
    }

    /**
     * Brings cached-item states in line with the files on disk and the service's playback, off the
     * main thread. doInBackground returns true if it changed any state, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio131070 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean downloadFileCalled;

            // Nothing can be synced without both the playlist and the cache service, so the result
            // is false.
            if(activity.playlist == null || activity.audioCacheService == null)
                return new Boolean(false);

            boolean cacheMusic = CacheSettings.isCacheEnabled();
            boolean selectiveSync = CacheSettings.isAutoDownloadEnabled();
            if(activity.audioService != null)
            {
                // With the service bound, each item's cache state is checked and also set from
                // live playback. If the service holds another playlist, AudioItem.empty() is what
                // each item is compared against.
                boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // Find out what the playing item is to know what state it should be displayed as
                AudioItem playingItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                downloadFileCalled = false;
                int itemCount = activity.playlist.size();
                // The loop stops early once the task is cancelled, for example by onStop.
                for(int i = 0; i < itemCount && isCancelled() == false; i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item == null)
                        continue;

                    String fromUri = item.uri;
                    boolean itemIsPlaying = item.isSameAs(playingItem);
                    if(activity.audioCacheService.hasItem(fromUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                        // If an item is marked cached but its file cannot be confirmed, its cached
                        // flag is cleared. The file counts as present only when caching is
                        // enabled, a file name is recorded and that file exists.
                        if(cacheItem.cached)
                        {
                            boolean isCacheFileThere = false;
                            if(cacheMusic && activity.audioCacheService != null)
                            {
                                if(cacheItem != null && cacheItem.fileName != null)
                                {
                                    String filename = cacheItem.fileName;
                                    if(filename != null && filename.length() > 0)
                                    {
                                        String cacheDirectory = activity.audioCacheService.getItemPath(filename);
                                        File cacheFile = new File(cacheDirectory);
                                        if(cacheFile.exists())
                                            isCacheFileThere = true;
                                    }
                                }
                            }

                            if(isCacheFileThere == false)
                            {
                                activity.audioCacheService.setItemFlag(fromUri, false);
                                downloadFileCalled = true;
                            }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Check to see if the cache file is still on disk to know if we can set the cached icon
                            boolean isCacheFileThere = false;
                            if(cacheMusic && activity.audioCacheService != null)
                            {
                                if(cacheItem != null && cacheItem.fileName != null)
                                {
                                    String filename = cacheItem.fileName;
                                    if(filename != null && filename.length() > 0)
                                    {
                                        String cacheDirectory = activity.audioCacheService.getItemPath(filename);
                                        File cacheFile = new File(cacheDirectory);
                                        if(cacheFile.exists())
                                            isCacheFileThere = true;
                                    }
                                }
                            }

                            if(isCacheFileThere)
                                activity.audioCacheService.setItemFlag(fromUri, true);
                            else
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            downloadFileCalled = true;
                        }

                        CacheItem.CacheState currentItemState = cacheItem.state;
                        // With auto-download on, a QUEUED item that is downloadable and not a live
                        // stream starts downloading.
                        if(selectiveSync && currentItemState == CacheItem.CacheState.QUEUED)
                        {
                            if(item.isDownloadable() && item.type.isLiveStream() == false)
                                activity.audioCacheService.downloadFile(item.uri);
                        }
                        else if(currentItemState == CacheItem.CacheState.PLAYING || currentItemState == CacheItem.CacheState.STREAMING)
                        {
                            // The item is no longer the one being played by the service
                            if(serviceHasPlaylist == false || itemIsPlaying == false)
                            {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                downloadFileCalled = true;
                            }
                        }
                    }

                    // The service's current item is set to STREAMING or PLAYING while playing, or
                    // to PAUSED, so its row shows the live state.
                    if(serviceHasPlaylist && itemIsPlaying)
                    {
                        if(activity.audioService.isPlaying())
                        {
                            if(activity.audioService.isStreaming() == true)
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                            downloadFileCalled = true;
                        }
                        else if(activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            downloadFileCalled = true;
                        }
                    }
                }
            }
            else
            {
                // Without the audio service, only the cached file states are resynced

                downloadFileCalled = false;
                // Without the service, only the cached-file checks above run; playback states are
                // left alone.
                int count = activity.playlist.size();
                for(int i = 0; i < count && this.isCancelled() == false; i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if(item == null)
                        continue;

                    String cacheUri = item.uri;

                    if(activity.audioCacheService.hasItem(cacheUri) == false)
                        continue;

                    CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);
                    if(cacheItem.cached)
                    {
                        boolean isCacheFileThere = false;
                        if(cacheMusic && activity.audioCacheService != null)
                        {
                            if(cacheItem != null && cacheItem.fileName != null)
                            {
                                String filename = cacheItem.fileName;
                                if(filename != null && filename.length() > 0)
                                {
                                    String cacheDirectory = activity.audioCacheService.getItemPath(filename);
                                    File cacheFile = new File(cacheDirectory);
                                    if(cacheFile.exists())
                                        isCacheFileThere = true;
                                }
                            }
                        }

                        if(isCacheFileThere == false)
                        {
                            activity.audioCacheService.setItemFlag(cacheUri, false);
                            downloadFileCalled = true;
                        }
                    }
                    else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        // Check to see if the cache file is still on disk to know if we can set the cached icon
                        boolean isCacheFileThere = false;
                        if(cacheMusic && activity.audioCacheService != null)
                        {
                            if(cacheItem != null && cacheItem.fileName != null)
                            {
                                String filename = cacheItem.fileName;
                                if(filename != null && filename.length() > 0)
                                {
                                    String cacheDirectory = activity.audioCacheService.getItemPath(filename);
                                    File cacheFile = new File(cacheDirectory);
                                    if(cacheFile.exists())
                                        isCacheFileThere = true;
                                }
                            }
                        }

                        if(isCacheFileThere)
                            activity.audioCacheService.setItemFlag(cacheUri, true);
                        else
                            activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.NONE);
                        downloadFileCalled = true;
                    }
                }
            }

            // true means at least one item state was changed.
            return new Boolean(downloadFileCalled);
        }

        /**
         * Runs on the UI thread after cancel(boolean) is invoked and doInBackground(Object[]) has finished.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task finished without being cancelled and reported
            // a change.
            boolean downloadRequired = false;
            if(result instanceof Boolean)
                downloadRequired = ((Boolean)result).booleanValue();
            if(isCancelled() == false && downloadRequired)
            {
                // If the list is on-screen, tell it to refresh itself to update the state indication
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes in the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist and are passed on to the service. A failed load starts an expansion, and
     * expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updatePlaylist;
            String action = intent.getAction();
            // updatePlaylist is decided before the playlist field is replaced, because the test
            // compares the service's playlist with the old one. It is true when the service has no
            // playlist or is already using this one.
            if("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Sync the service only if it has no playlist or already uses this one
                updatePlaylist = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) == true)
                        updatePlaylist = true;
                }

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist dataPlaylist = Radio131070_PlaylistManager.getLoadedPlaylist();
                if(dataPlaylist != null)
                {
                    playlist = dataPlaylist;

                    // Reset preferences after loading the playlist from disk
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync the data playlist state to the audio service
                    // before refreshing the UI since the UI shows the service state when it's playing
                    syncPlaylistToService(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // Set the playlist and the player type
                    if(updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refresh the play pause button and title display
                    refreshPlaybackUi();

                    // If playback was left paused, the time starts blinking as soon as the
                    // playlist arrives.
                    if(audioService != null && isServicePlayingPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(titleBlinker != null)
                                titleBlinker.start();
                        }
                    }
                }
            }
            else if("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist available; expand the one we know how to generate
                expandPlaylist();
            }
            else if("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Sync the service only if it has no playlist or already uses this one
                updatePlaylist = false;
                // Expanded results follow the same steps as a load but are not saved here, because
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // even when no playlist came back.
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) == true)
                        updatePlaylist = true;
                }

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist dataPlaylist = Radio131070_PlaylistManager.getLoadedPlaylist();
                if(dataPlaylist != null)
                {
                    playlist = dataPlaylist;

                    // Reset preferences after expanding the playlist
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Sync the data playlist state to the audio service
                    // before refreshing the UI since the UI shows the service state when it's playing
                    syncPlaylistToService(playlist);

                    refreshAdapter();

                    // Set the playlist and the player type
                    if(updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.fenvetor.maryland.Radio131070.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The manager reports errors as PlaylistStatus names. Only ERROR_EXPANDING needs a
                // response, which is hiding the spinner, since the refresh item started it.
                String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Colours the transport icons, the title and the time. -1 means the colour comes from the text
     * colour of the toolbar theme. If that theme attribute does not resolve (id 0), iconColor
     * keeps its current value. tintColor is the theme's accent colour, falling back to iconColor.
     */
    private void applyToolbarTheme(int dominantColor)
    {
        // Resolve the icon color from the toolbar theme when no color is given
        if(dominantColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
            {
                dominantColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                iconColor = dominantColor;
            }
        }
        else
        {
            iconColor = dominantColor;
        }

        tintColor = iconColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);

        // SRC_IN tinting replaces the icon pixels with iconColor and keeps their alpha.
        ImageView image = (ImageView)findViewById(R.id.play);
        if(image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if(image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(iconColor);
        image = (ImageView)findViewById(R.id.stop);
        if(image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 on; older versions always
     * return true.
     */
    private boolean canWriteSettings()
    {
        boolean value = true;

        if(Build.VERSION.SDK_INT >= 23)
        {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    //
    // Private methods
    //
    private void expandPlaylist()
    {
        // Asks the manager service to expand the playlist. An expander with no tracks added here
        // is built with this activity's id and modes and placed in the manager's loaded-playlist
        // slot. The intent then carries the four resource array ids and asks the manager to save
        // after expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.fenvetor.maryland.Radio131070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131070_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio131070/" + "radio_playlist_515079_504518_131070";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio131070_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131070_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131070_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131070_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131070_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh item turns into a spinner until hideRefreshAction runs.
        showRefreshAction();
    }

    /**
     * Fills the dialog fields. Take a stream item titled "Station" whose metadata song is "Live":
     * the title becomes "Station", two line separators, then "Live". The status block lists online
     * or offline, listener counts and bitrate. Artist, album and year are always blank, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // TrackInfo2.empty() is compared by identity and treated the same as null, which gives
        // a title-only dialog.
        if(info != null && info != TrackInfo2.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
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
     * Only PHONE_TYPE_NONE counts as no phone service; a missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return(false);

        return(true);
    }

    /**
     * Clearing the action view brings back the normal refresh icon, and any queued spinner request
     * is dropped.
     */
    private void hideRefreshAction()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        showRefreshProgress = false;
    }

    /**
     * False for null and for the URL recorded in lastBadHtml.
     */
    private boolean isNewShoutcastUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the service is bound, the activity has a playlist, and isSamePlaylist matches
     * it with the service's playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean servicePlaylist = true;
        if(audioService == null)
            servicePlaylist = false;
        else if(playlist == null)
            servicePlaylist = false;
        else
        {
            Playlist serviceAudioPlaylist = audioService.getPlaylist();
            if(playlist.isSamePlaylist(serviceAudioPlaylist) == false)
                servicePlaylist = false;
        }

        return servicePlaylist;
    }

    /**
     * The manager compares the saved file's age with maxAgeInMilliseconds and answers with a
     * loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        // Start the service which takes care of loading the playlist from disk in a background thread
        Intent loadIntent = new Intent("com.fenvetor.maryland.Radio131070.PlaylistManager.action.LOAD", null, this, Radio131070_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The adapter is created on the first call, with this activity as its click and menu listener;
     * later calls only give it the new playlist. The scroll position saved as "listIndex" is
     * restored.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131070));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs the service. Take AutoPlayTrack 4 with the service stopped: playTrack(4)
        // runs. Either flag is cleared even when nothing started, so autoplay is tried only once.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrackIndex >= 0)
            {
                boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; a paused track from this playlist is not interrupted.
                if(audioService.isStopped() || (audioService.isPaused() && servicePlaylist == false))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            }
            else if(autoPlayOnStart)
            {
                boolean servicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && servicePlaylist == false))
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Brings the title, the time, the progress updates and the play/pause buttons in line with the
     * service. It does nothing unless the service is playing this playlist.
     */
    private void refreshPlaybackUi()
    {
        // Update UI based on whether or not the audio service is playing and metadata is available
        if(audioService == null || isServicePlayingPlaylist() == false)
            return;

        if(audioService.hasTrack())
        {
            // The title is read again only when the view reference was dropped, by onStop or
            // playTrack. Otherwise the receivers keep it current.
            if(trackTitleView == null)
            {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int position = audioService.getPosition();
            // A position of -1 is shown as 0:00.
            String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
            setTimeText(time);

            if(audioService.isPlaying())
            {
                // The first progress update is scheduled one second ahead; progressUpdater then
                // reschedules itself while playing.
                if(currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
            setTimeText("0:00");

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the pending action first, because the grant may arrive later in
     * onRequestPermissionsResult. If storage access is already granted, the sound is set at once
     * and the pending state is cleared. If not, a rationale dialog or the system prompt asks,
     * using requestCode as the permission request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch(requestCode)
            {
                case 1:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // Explain to the user why storage access is needed
            // Show dialog and request permission only when user presses OK
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch(whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is pressed, so
                                        // the code stored before the dialog opened is the one
                                        // passed to the system.
                                        ActivityCompat.requestPermissions(Radio131070.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Opens the system write-settings screen for this package after the user agrees. The return
     * arrives in onActivityResult under code 50, which then continues to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch(whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Moves the local cursor first, so the row is selected even when nothing can play. Playback
     * needs both an adapter item at that index and a bound service. If the service is not bound,
     * the play intent is also used to bind it.
     */
    private void playTrack(int trackIndex)
    {
        AudioItem item = null;

        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
            item = adapter.getItem(trackIndex);
        if(item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Track elements that used to be visible need to be reacquired
        trackTitleView = null;

        if(audioServiceBound == false)
        {
            audioServiceBindInProgress = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlaybackUi();
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setLoadedPlaylist must run before
     * the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131070.PlaylistManager.action.SAVE", null, this, Radio131070_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio131070_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A named preferences file, separate from getPreferences(), which is private to this activity.
     * Shuffle and repeat modes go here, while list position and track state go to the activity's
     * own file.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved shuffle preference, then the local playlist's mode, then the
     * service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shuffleMode != null)
            return shuffleMode;

        if(playlist != null)
            shuffleMode = playlist.shuffleMode;
        else if(audioService != null)
            shuffleMode = audioService.getShuffleMode();
        else
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    private static String getEventName()
    {
        // Always gives "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by setRingtoneFor have labels; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int stringId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a playlist exists,
     * its playback state and current index are saved too. commit() writes synchronously before
     * onPause returns.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            // Save the current scroll and selection position, if possible
            int selectedItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(selectedItem == RecyclerView.NO_POSITION)
                selectedItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", selectedItem);
                    if(playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to the service, then the local playlist, then the "REPEAT_MODE" preference. A
     * null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        // Save the repeat mode to the preferences
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Checks in this order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and a phone radio for ringtones. Each failure shows its own toast
     * and stops. SetRingtoneService then gets the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if(playlist != null && playlist.isValidIndex(trackIndex))
            audioItem = playlist.getItem(trackIndex);
        if(audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * The mode is written to the local playlist and to the service's playlist, which may be a
     * different object, and then saved as "PLAYLIST_MODE" for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage)
    {
        if(playlist != null)
            playlist.shuffleMode = shuffle;

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffle;

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                prefsEditor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The time view is looked up lazily, so this works after onStop has dropped other view
     * references.
     */
    private void setTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so the saved state and the
        // receivers see the latest title.
        statusText = trackTitle;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * One listener handles both buttons, and each caller tells them apart by whichButton.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ALLOW, onClickListener)
                .setNegativeButton(R.string.DENY, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * With the item present, its action view becomes the progress layout. Otherwise
     * showRefreshProgress records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
        showRefreshProgress = refreshItem == null;
    }

    /**
     * Clears the task and item at once, so the progress dialog's cancel handler finds nothing to
     * cancel. The dialog work is posted to the handler's thread: dialog 3 is removed, the fields
     * are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    void clearTrackInfoTask()
    {
        // Lets other classes in the package clear the running task reference.
        trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        trackInfoItem = null;
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one still on screen rather
     * than queueing behind it.
     */
    private void showToast(String text)
    {
        if(text == null || text.length() <= 0)
            return;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if(toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist differs from the old one but is the same playlist as the new one, the
     * playing item is found in the new list, first by item and then by uri. A service playlist
     * belonging to another playlist makes the method return without replacing it.
     */
    private void syncPlaylistToService(Playlist newPlaylist)
    {
        if(audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepare();
            if(servicePlaylist.isEqualTo(playlist) == false)
            {
                if(servicePlaylist.isSamePlaylist(newPlaylist) == false)
                    return;

                // Keep the track the service is playing selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when its item matches the service's
                // current item; otherwise the index is searched for in the new playlist.
                if(index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if(index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new playlist takes the service's playback state, so the rows show the right
            // state.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it plays this playlist. Exactly one of play or pause
        // is visible at a time.
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    //
    // Private fields
    //
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Stays null until cacheConnection connects; every caller checks it and falls back to intents
     * or skips.
     */
    private AudioCacheService audioCacheService; // Service used for streaming and media caching
    /**
     * Set by audioServiceConnection and cleared only in onDestroy. Most uses check it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver; // Handles events sent by AudioService
    /**
     * onStop cancels it and sets it back to null.
     */
    private CacheSyncTask cacheSyncTask; // Used to synchronize the cached service state on a background thread
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackController cacheTask;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist shown in the list. It is replaced by manager broadcasts and by the service
     * connection, and it may become the very object the service returned.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private SetRingtoneReceiver setRingtoneReceiver; // Handles events from the set ringtone service
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast; // Holds a reference to the active message if cancelling or replacing is needed

    // Path for saved playlist
    private static final String PLAYLIST_FILENAME = "Radio131070_playlist.json";
    /**
     * iconColor and tintColor start at the same ARGB value until applyToolbarTheme resolves the
     * theme or swatch colours.
     */
    private int iconColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // Track info dialog state
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running info task. It is cleared when results arrive, when the dialog is cancelled, or
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    // Service bind handling fields
    private boolean audioServiceBound = false;
    /**
     * Blocks a second bind between bindService and the connection callback.
     */
    private boolean audioServiceBindInProgress = false;
    private boolean cacheConnected;

    /**
     * -1 means no external request to play a particular track is pending.
     */
    private int autoPlayTrackIndex = -1;

    // Service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Gets the service through the binder's weak reference; a cleared reference leaves
        // audioService null. The connection then refreshes the screen, starts the pause blink if
        // needed, merges the playlists and tries autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder serviceBinder1 = (ServiceBinder)serviceBinder;
            WeakReference weakReference = serviceBinder1.serviceReference;
            Object object = weakReference.get();
            audioService = (AudioService)object;
            audioServiceBound = true;

            // Play and stop buttons visibility depends on playlist being in sync with the audio service
            refreshPlaybackUi();

            if(audioService != null && isServicePlayingPlaylist() == true)
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(titleBlinker != null)
                        titleBlinker.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist. When it already holds the same
                // playlist, the activity and the adapter take the service's instance instead, so
                // both show one cursor and one state.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Empty audio service; initialize it with the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist) == true)
                {
                    // Sync the playlist with the audio service only if they're the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Check for an auto play track index sent from an external source
                boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay uses the same rule as refreshAdapter: the service must be stopped, or
                // paused on another playlist. The pending index or flag is cleared whether or not
                // it played.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && sameServicePlaylist == false);
                if(autoPlayTrackIndex >= 0)
                {
                    if(canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    if(canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the connection with the service has been unexpectedly lost
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheBinder)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder cacheBinder1 = (ServiceBinder)cacheBinder;
            WeakReference weakReference = cacheBinder1.serviceReference;
            Object object = weakReference.get();
            audioCacheService = (AudioCacheService)object;
            cacheConnected = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Radio131070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Marks the cache service as gone and drops cacheTask.
            cacheConnected = false;
            cacheTask = null;
        }
    };
    /**
     * Each tick flips the time view between visible and invisible to show that playback is paused.
     * Started on Paused and stopped on the other states, which leave the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                if(titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * With these initial values, long-press menus offer only track info and sharing; the ringtone,
     * notification and alarm entries stay hidden.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkVisible = false;
    /**
     * Created during construction, so it posts to the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself every 1000 ms while the service reports
     * playing; it stops rescheduling once playback ends. A position of -1 sets the seek bar to -1
     * and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                int position = -1;

                if(seekBar != null)
                {
                    position = audioService.getPosition();
                    String time = "";
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        time = "0:00";
                        setTimeText(time);
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    position = audioService.getPosition();
                    String time = "";
                    if(position != -1)
                    {
                        time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        time = "0:00";
                        setTimeText(time);
                    }

                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * -1 until onCreate reads the rotation from the default display.
     */
    private int displayRotation = -1;
}
