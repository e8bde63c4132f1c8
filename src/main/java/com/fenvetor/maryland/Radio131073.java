/*
 * Runs a radio playlist screen. It builds a playlist of tracks, or loads it through the playlist
 * manager service, and shows it in a RecyclerView. Play, pause, stop, previous and next requests
 * go to AudioService as start intents. The activity binds to AudioService in onStart and unbinds
 * in onStop. Three local broadcast receivers registered for that same span keep the list, the
 * play/pause buttons, the elapsed-time label and the title line in step with the service's state.
 * Context menu entries per track can set it as a ringtone, notification or alarm sound after
 * permission checks; they can also share a now-playing text, drive the audio cache, or open a
 * track info dialog filled by a background metadata task.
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

public class Radio131073
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity for the
     * "material" style can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last swatch colour from onToolbarSwatchReady, which also paints it onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Set by audioConnection and cleared only in onDestroy. It is null until the first connection
     * arrives, so each use checks it first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null only while registered: onStart creates and registers
     * it, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The context menu cache actions then fall back to start
     * intents for AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync that is still running cannot post a list refresh
     * after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2. onCreateDialog inflates it; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is reset to 0 for each new track, saved and
     * restored with the bundle, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the track info dialog. setTrackInfo fills them, onPrepareDialog hides
     * each section whose text is null or empty, and all of them round-trip through the instance
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog 3 is fetching. It is saved as a parcelable, so a
     * recreated activity treats the dialog as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task for pendingTrackInfoItem. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentHtml compares live stream URLs against it; a match skips the metadata query. It
     * is saved under the "LastBad7Html" key. The volatile keyword makes a write on one thread
     * visible to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. It
     * then decides whether the playlist goes through the manager service, is saved in onStop and
     * is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. The first of
     * audioConnection or refreshAdapter to see it with a playlist and service ready consumes it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu exists or when the menu has
     * dropped refresh, which is why startRefreshAnimation may only set startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * starts it, and the flag is saved with the instance.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * with the instance.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. Close and cancel clear it, and it is saved so
     * onCreate can tell whether track info must be restored.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the manager's loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaybackController playbackController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate asks StationNames for it. It feeds the fallback share text
     * "listening to" plus the station name.
     */
    int stationId = -1;
    /**
     * permissionRequestType and permissionTrack hold a sound request across the permission prompt,
     * the rationale dialog and the write-settings screen; -1 in both means none is pending. The
     * type values are 1 for ringtone, 2 for notification and 3 for alarm.
     */
    private int permissionRequestType = -1;
    private int permissionTrack = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so each new shuffle or repeat message replaces the text
     * shown instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colour of the controls; setControlColor replaces it with the given colour or the
     * toolbar theme's text colour. It stays in place only when setControlColor gets -1 and no
     * toolbar theme is found.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioServiceBound follows the connection callbacks, while bindRequested stops onStart from
     * binding a second time before the first callback arrives. onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the context menu entries and their handling in onContextItemSelected;
     * showShareAction also decides whether share stays in the options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink; each timer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh start; -1
     * means none. It is consumed once, like autoPlayFirst.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; every later use of
            // audioService is guarded by a null check.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // The UI is refreshed first so buttons and time reflect the service's current state
            // even if the reconciliation below changes nothing.
            updatePlaybackUi();
            // A service already paused on this playlist starts the time label blinking at once,
            // the same as a Paused broadcast would.
            if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            // Reconciles the two playlists. If the service holds a non-empty copy of this
            // playlist, the activity adopts the service's instance so the current index and state
            // match. If the service has no playlist or an empty one, it is given this one. A
            // different non-empty playlist in the service is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                if(playlist1 != null && playlist1.size() != 0)
                {
                    if(playlist.isSamePlaylist(playlist1))
                    {
                        playlist = playlist1;
                        // 3 is the player type value every play request in this class carries.
                        // Auto-play is switched off so the service does not start a track on its
                        // own.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(playlist1);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Example: the service is paused on another station's playlist, so canAutoPlay is
                // true and a track here may start. If it is paused on this same playlist,
                // canAutoPlay is false, so the user's paused track is not overridden.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A requested track wins over autoPlayFirst and clears it too, so at most one
                // track starts per launch.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if(autoPlayFirst)
                {
                    if(canAutoPlay) playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference. playTrack and
            // onStart bind again when they see the flag false.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // On connection the cache switches to "audio_cache.dat" first, and then
            // "Radio131073_cache.dat" is merged into it. The merge depends on the switch having
            // happened.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeCachedFile("Radio131073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Besides the flag, a disconnect also drops playbackController.
            playbackController = null;
        }
    };

    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible and then flips it. Starting from false, the
        // first tick hides the label, the second shows it, and so on until stopBlinking forces it
        // visible.
        @Override
        public final void run()
        {
            if(timeCurrentView != null)
            {
                if(blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and reposts itself every 1000 ms while the service reports
     * playing. It therefore stops on its own once playback pauses or stops. A position of -1 means
     * none; the label then shows 0:00 and the seek bar receives -1 unchanged.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000L);
                    return;
                }
                int j = audioService.getPosition();
                if(j != -1)
                    setTimeText(TimeFormatter.format(j));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)". The first present field follows "(" with no comma and each
     * later one adds ", ". A shareable item then adds a space and its uri. With no title, the uri
     * alone is used. The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String s1 = audioitem.title;
            if(s1 != null && s1.length() > 0)
            {
                String s2 = audioitem.album;
                String s3 = audioitem.artist;
                String s4 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if(s2 != null && s2.length() > 0)
                    flag = true;
                else
                    flag = false;
                if(s3 != null && s3.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if(s4 != null && s4.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                if(flag || flag1 || flag2)
                {
                    s1 = (new StringBuilder()).append(s1).append(" (").toString();
                    if(flag)
                    {
                        s1 = (new StringBuilder()).append(s1).append(s2).toString();
                        if(flag1)
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s3).toString();
                        if(flag2)
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s4).toString();
                    } else
                    if(flag1)
                    {
                        s1 = (new StringBuilder()).append(s1).append(s3).toString();
                        if(flag2)
                            s1 = (new StringBuilder()).append(s1).append(", ").append(s4).toString();
                    } else
                    if(flag2)
                        s1 = (new StringBuilder()).append(s1).append(s4).toString();
                    s1 = (new StringBuilder()).append(s1).append(")").toString();
                }
                // Only shareable items expose their uri in the text.
                if(audioitem.isShareable())
                {
                    if(s1.length() > 0)
                        s1 = (new StringBuilder()).append(s1).append(" ").toString();
                    s1 = (new StringBuilder()).append(s1).append(audioitem.uri).toString();
                }
                s = s1;
            } else
            {
                String s5 = audioitem.uri;
                if(s5 != null && s5.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * Sets a track as a sound once external storage write access is granted. Request type 1, 2 or
     * 3 maps to sound type 1, 2 or 4 for setAsSound. When the permission is missing, the pending
     * fields stay set until the dialog or the permission result clears them.
     */
    private void requestSetSound(int i, int j)
    {
        permissionRequestType = i;
        permissionTrack = j;
        // Example: alarm chosen on track 5 with permission held runs setAsSound(5, 4) straight
        // away and then clears the pending pair.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // When Android asks for a rationale, a confirm dialog explains the need first. The
                // system prompt appears only if the user taps allow.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        switch(k)
                        {
                        // The pending type doubles as the request code, so
                        // onRequestPermissionsResult can map it back.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio131073.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestType);
                            return;

                        default:
                            // Deny or cancel drops the pending request, so a later permission or
                            // settings result cannot act on it.
                            permissionRequestType = -1;
                            permissionTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestType = -1;
                        permissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt is shown directly with the type as request
            // code. The pending pair stays set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        switch(i)
        {
        case 1:
            setAsSound(j, 1);
            break;

        case 2:
            setAsSound(j, 2);
            break;

        case 3:
            setAsSound(j, 4);
            break;

        default:
            break;
        }
        // After an immediate run, nothing is left pending.
        permissionRequestType = -1;
        permissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; l is passed as the
     * maximum file age in milliseconds. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long l)
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131073.PlaylistManager.action.LOAD", null, this, Radio131073_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131073_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Ends a track info fetch. The task and pending item are cleared at once. The dialog swap is
     * posted to the handler, so it runs on the UI thread after the current dialog call returns;
     * onPrepareDialog also relies on this when it calls this for a live stream.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackinfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // Removing dialog 3 before showing dialog 2 closes the progress spinner and
                    // lets the next fetch build a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, trackinfo);
                    // A new track's info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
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
        pendingTrackInfoItem = null;
    }

    /**
     * Stores the mode on the local playlist and on the service's playlist, since they can be
     * different objects. It then persists the enum name under PLAYLIST_MODE, which
     * getDefaultShuffleMode reads back first. A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                // commit writes synchronously, so a getDefaultShuffleMode call right after sees
                // the new mode.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local playlist directly,
     * then stores its name under REPEAT_MODE. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getAudioPreferences();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Fills the dialog texts from the item and optional stream metadata. Example: station title
     * "Jazz FM" with song "Blue" becomes "Jazz FM", two line separators, then "Blue". The stream
     * section lists status, current and unique listeners, peak, maximum and bitrate on five lines.
     */
    private void setTrackInfo(AudioItem audioitem, TrackInfo2 trackinfo)
    {
        String s;
        // The empty TrackInfo2 is compared by reference, so only that exact instance counts as no
        // metadata.
        if(trackinfo != null && trackinfo != TrackInfo2.empty())
        {
            String s1 = System.getProperty("line.separator");
            trackInfoTitle = trackinfo.getSongTitle().length() > 0
                    ? (new StringBuilder()).append(audioitem.title).append(s1).append(s1).append(trackinfo.getSongTitle()).toString()
                    : audioitem.title;
            s = (new StringBuilder())
                    .append(getString(trackinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(s1)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackinfo.currentListeners), Integer.valueOf(trackinfo.uniqueListeners)))
                    .append(s1)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackinfo.peakListeners)))
                    .append(s1)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackinfo.maxListeners)))
                    .append(s1)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackinfo.bitrate)))
                    .toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are cleared for every track, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE for allow, anything else for deny.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(R.string.ALLOW, onclicklistener).setNegativeButton(R.string.DENY, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when playing is reported and this screen's playlist is the one
     * in the service; otherwise play shows. Buttons are looked up lazily because onStop never
     * clears them but they may not have been found yet.
     */
    private void updatePlayButtons(boolean flag)
    {
        boolean flag1;
        if(flag && isPlaylistActive())
            flag1 = true;
        else
            flag1 = false;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(flag1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's item path exists on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String s)
    {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getItemPath(s)).exists();
    }

    /**
     * True when s differs from lastBadHtml. A null s gives false.
     */
    private boolean isDifferentHtml(String s)
    {
        boolean flag;
        // String.equals treats a null lastBadHtml as different from any non-null s, so before any
        // value is stored every live stream is queried.
        if(s != null && !s.equals(lastBadHtml))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Before asking for storage access, the app must be allowed to modify system settings. The
     * pending pair is kept so onActivityResult can continue the request after the settings screen
     * returns.
     */
    private void requestWriteSettings(int i, int j)
    {
        permissionRequestType = i;
        permissionTrack = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int k)
            {
                switch(k)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings screen is opened for this package with request code 50, which
                    // onActivityResult recognises.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    permissionRequestType = -1;
                    permissionTrack = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                permissionRequestType = -1;
                permissionTrack = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist playlist1)
    {
        // Only a playlist in the service that represents the same playlist takes part. Example:
        // the service is at index 4 but its current item is X, which sits at index 6 in the new
        // list. The item lookup then finds 6 and moves the new playlist's cursor there.
        if(audioService != null && playlist1 != null)
        {
            Playlist playlist2 = audioService.getPlaylist();
            if(playlist2 != null)
            {
                Playlist.prepare();
                // If the service already holds a playlist equal to the field, the index mapping is
                // skipped; otherwise the index is worked out below.
                if(!playlist2.isEqualTo((Object) playlist))
                {
                    // A service running a different playlist keeps it: the method returns without
                    // handing anything over.
                    if(!playlist2.isSamePlaylist(playlist1))
                        return;
                    int i = playlist2.getCurrentIndex();
                    // The service's own index is trusted only while its item matches the service's
                    // current item. Otherwise the current item is searched for by identity, then
                    // by uri.
                    if(i == -1 || !AudioItem.areSame(playlist2.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            i = playlist1.indexOf(audioitem);
                            if(i == -1)
                                i = playlist1.indexOfUri(audioitem.uri);
                        } else
                        {
                            i = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new
                    // playlist's cursor unchanged.
                    if(playlist1.isValidIndex(i))
                        playlist1.setCurrentIndex(i);
                }
                // Copying the service's state lets the list draw the current track as playing,
                // paused or stopped.
                playlist1.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist1);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text. The cached toast is created once with an empty text and then
     * retargeted.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means the colour is taken from the toolbar theme's text colour; any other value is used
     * as given. The accent is then derived from the toolbar theme with the control colour as
     * fallback. Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps the
     * new colour.
     */
    private void setControlColor(int i)
    {
        if(i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(j != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
                controlColor = i;
            }
        } else
        {
            controlColor = i;
        }
        accentColor = controlColor;
        int l = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(l != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, l), controlColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(controlColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(controlColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * j is the sound type: 1 ringtone, 2 notification, 4 alarm. The checks run in order: mounted
     * storage, a playlist, a valid index, not a live stream, and telephony for ringtones. Each
     * failure ends with a long toast. Passing them all starts SetRingtoneService with the item,
     * the playlist folder and the type.
     */
    private void setAsSound(int i, int j)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio; notification and alarm sounds do not.
                    if(!hasPhoneService() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
            getSoundTypeName(j)
        }), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily because the first call can come before it has been found.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    /**
     * Starts track i in the service. The local cursor moves first, the adapter must have an item
     * at i, and the service gets this playlist before the play intent with TRACK_INDEX goes out.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again, since it
            // only writes the title when the view is not cached.
            trackTitleView = null;
            // After a lost connection, binds again with the same intent.
            if(!audioServiceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Maps sound types 1, 2 and 4 to their names. Any other value, including request type 3,
     * throws IllegalArgumentException, so callers must convert 3 to 4 first.
     */
    private String getSoundTypeName(int i)
    {
        int j;
        switch(i)
        {
        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return getString(j);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. A skeleton
     * playlist with path, modes and this class name as id is published through setCurrentPlaylist
     * before the intent starts. The manager saves it to the JSON file after expanding and reports
     * PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131073_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio131073/radio_playlist_515079_504518_131073";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getDefaultShuffleMode();
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistexpander.id = getClass().getName();
        Radio131073_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131073_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131073_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131073_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131073_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131073_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, and then consumes the
     * pending auto-play. It uses the same rule as the service connection: start only when the
     * service is stopped or paused on another playlist.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio131073));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            // listIndex is written by savePosition; 0 scrolls to the top when nothing was stored.
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With neither auto-play request pending, nothing else is done.
                if(!autoPlayFirst)
                    return;
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            }
            // Either request is consumed once the playlist and service are both ready, whether or
            // not a track actually started.
            autoPlayFirst = false;
        }
    }

    /**
     * Private preferences that hold the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null)
        {
            shufflemode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's state and current index when a playlist exists. refreshAdapter scrolls back to
     * listIndex.
     */
    private void savePosition()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that represents this screen's
     * playlist. Receivers and controls use it to ignore playback of other screens.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Leaves the label visible whatever phase the blink stopped in.
     */
    private void stopBlinking()
    {
        if(blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23, writing system settings needs this app-level grant; older versions have no such
     * check.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE, for a device without a phone radio. A missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * With the menu ready, the refresh item shows a progress view. Otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        boolean flag;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            flag = false;
        } else
        {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless this screen's playlist is the active one. The title is written only when
     * no title view is cached, and while playing the position updater is scheduled one second out.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlaylistActive())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent starts,
     * since the service saves whatever is current there.
     */
    private void savePlaylistNow()
    {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131073.PlaylistManager.action.SAVE", null, this, Radio131073_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131073_playlist.json");
        Radio131073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions carry no track and are ignored.
        if(i < 0)
            return;
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index. Group 6 is track
     * info, 1 ringtone (only with a phone radio), 2 notification, 3 alarm and 4 share;
     * onContextItemSelected decodes these pairs.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(showRingtoneOption && hasPhoneService())
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(showNotificationOption)
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(showAlarmOption)
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(showShareOption)
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio131073_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // Request code 50 returns from the write-settings screen. If the grant was made and a
        // request is pending, it goes on to the storage permission step; otherwise the pending
        // pair is dropped.
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(permissionRequestType != -1 && permissionTrack != -1)
                    requestSetSound(permissionRequestType, permissionTrack);
            } else
            {
                permissionRequestType = -1;
                permissionTrack = -1;
            }
        }
        // Other request codes and this one alike still reach the base class.
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop just send the service's action intents.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list is redrawn, so the highlighted track
            // changes without playback.
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // The toggle is based on getDefaultShuffleMode, so the saved preference decides the
            // current state.
            if(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist or no
            // mode, the state counts as OFF, so the first tap turns on repeat for the current
            // song.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 (track info) is handled at the end; all others pass through this switch.
        if(groupId != 6)
        {
            Intent intent = null;
            groups:
            switch(groupId)
            {
            case 1:
                // Sound entries check the write-settings grant first. Only once it is held does
                // the request go to the storage permission step in requestSetSound.
                if(showRingtoneOption)
                {
                    if(canWriteSettings())
                        requestSetSound(1, itemId);
                    else
                        requestWriteSettings(1, itemId);
                    return true;
                }
                break;

            case 2:
                if(showNotificationOption)
                {
                    if(canWriteSettings())
                        requestSetSound(2, itemId);
                    else
                        requestWriteSettings(2, itemId);
                    return true;
                }
                break;

            case 3:
                if(showAlarmOption)
                {
                    if(canWriteSettings())
                        requestSetSound(3, itemId);
                    else
                        requestWriteSettings(3, itemId);
                    return true;
                }
                break;

            case 4:
                if(showShareOption)
                {
                    // The share text comes from the selected track via buildNowPlayingText, with
                    // the station name text as fallback, and goes out as a plain text ACTION_SEND.
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null)
                        {
                            String s = buildNowPlayingText(audioitem);
                            String s1 = s.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, stationId)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s1);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                // Groups 11 to 19 drive playback and the cache for one track. A plain break leaves
                // only this inner switch and records analytics before returning true. break groups
                // leaves the outer switch and reaches the final return true. Unknown groups go to
                // the base class.
                switch(groupId)
                {
                case 11:
                    // Download and autoplay: a PendingIntent that plays this track index in
                    // AudioService is built first. The cache service, or a DOWNLOAD intent with
                    // AUTOPLAY set, then fires it when the file is ready.
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from NotificationIds.
                            // Intents that differ only in extras would otherwise match and reuse
                            // one PendingIntent with stale extras.
                            int requestCode = NotificationIds.next();
                            Playlist current = playlist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
                            if(current != null)
                                playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", current.id);
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131073_PlaylistManager.getIntentPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
                            // Carries a PendingIntent that reloads the saved JSON playlist, so the
                            // play request can work even after the activity is gone.
                            Intent loadIntent = Radio131073_PlaylistManager.createLoadIntent(this, "Radio131073_playlist.json");
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(service != null)
                            {
                                if(cacheService != null)
                                {
                                    cacheService.downloadItem(audioitem.uri, false, true, service);
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groups;

                case 12:
                    // Download only: the cache service fetches the file, or a DOWNLOAD intent with
                    // AUTOPLAY false is sent when the service is not connected.
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.downloadFile(audioitem.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break groups;

                case 13:
                    // Cancelling needs a connected cache service; without it this falls through to
                    // the final return.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null)
                        {
                            cacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    break groups;

                case 14:
                case 15:
                    playTrack(itemId);
                    break;

                case 16:
                    // Pause and stop act only when this track is the current one of the playlist
                    // the service is playing.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break groups;

                case 18:
                    // Resets saved progress to 0. If the track is playing here, playback stops
                    // first. The list is redrawn only when something was reset.
                    if(audioService != null && playlist != null)
                    {
                        boolean removed = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        } else
                        if(cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        }
                        if(removed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groups;

                case 19:
                    // Deletes the cached copy through the cache service, or through a DELETE
                    // intent when it is not connected.
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if(audioitem != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioitem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break groups;

                default:
                    return super.onContextItemSelected(item);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if(playlist != null)
        {
            AudioItem audioitem = playlist.getItem(itemId);
            if(audioitem != null)
            {
                audioitem.type.isLiveStream();
                // Showing dialog 3 is what starts the fetch: onPrepareDialog reads
                // pendingTrackInfoItem and launches the matching task.
                pendingTrackInfoItem = audioitem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio131073_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            // The controls layout replaces the stub. With NO_ID as the inflated id, its root keeps
            // its own id, which onToolbarSwatchReady looks up as music_controls.
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // Buttons are looked up only after the stub is inflated, since they live in
        // radio_controls.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        // Fixed size lets RecyclerView skip relayout when the adapter contents change, because its
        // own size does not depend on them.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(stationId == -1)
            stationId = StationNames.getStationId(this);
        boolean restoringTrackInfo;
        // Restores the track info dialog state, the refresh menu state and the status text.
        // restoringTrackInfo also becomes true when a fetch was still in progress.
        if(bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if(intent != null)
        {
            // The launch extra is read only on a fresh start; a recreated activity must not start
            // the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        autoPlayFirst = bundle == null && !fromNotification;
        // While the manager is not loading, an expandable playlist is loaded from JSON and
        // arrives by broadcast. Otherwise the playlist is built directly from the resource arrays.
        if(!Radio131073_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131073_track_types, R.array.Radio131073_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is one day. When track info is showing or being restored, 0 is
                // passed instead.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // A non-expandable playlist is built at once from the four resource arrays and
                // shown without the manager service.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Radio131073/radio_playlist_515079_504518_131073";
                Playlist.PlaylistExpander playlistexpander1 = playlistexpander.addTracks(this, R.array.Radio131073_track_files, R.array.Radio131073_track_titles, R.array.Radio131073_track_descriptions, R.array.Radio131073_track_types);
                playlistexpander1.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistexpander1.shuffleMode = getDefaultShuffleMode();
                playlistexpander1.repeatMode = Playlist.RepeatMode.OFF;
                playlistexpander1.id = getClass().getName();
                playlist = playlistexpander1.build();
                refreshAdapter();
            }
        } else
        {
            // While the manager is loading, a fresh start recomputes whether it is expandable,
            // while recreation keeps the restored flag. An expansion still running resumes the
            // refresh animation.
            if(bundle == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio131073_track_types, R.array.Radio131073_track_files);
            if(Radio131073_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // With STREAM_MUSIC, the volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // WindowManager's default display gives the rotation at creation, kept in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 makes setControlColor take its colour from the toolbar theme until a swatch arrives.
        setControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        // Dialog 2 shows track info. Close and cancel both clear showingTrackInfo, so a recreated
        // activity does not reopen it.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();

        // Dialog 3 is an indeterminate spinner shown while info is fetched. Cancelling it cancels
        // the task and removes the dialog so the next request builds a new one.
        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        // With SHOW_AS_ACTION_ALWAYS, share stays in the toolbar.
        if(showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when needRefresh is set. A spinner requested before the menu existed
        // starts now, because refreshItem is finally available.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu with false.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running info task is cancelled so its result does not arrive after the activity is
        // gone.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshAdapter can scroll back after
            // PLAYLIST_EXPANDED.
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items are handled only with a playlist; without one they fall to the base
        // class.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String s = "";
            // When the service has a track, the text is "listening to" plus its now-playing text,
            // unless that text is the no-track placeholder. A shareable current item adds its uri.
            // Without a service track, the playlist's current item is used. An empty result falls
            // back to the station name.
            if(audioService != null && audioService.hasTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isShareable())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String s2 = s.length() == 0 ? getString(R.string.listening_to, StationNames.getStationName(this, stationId)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuitem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Position and playback state are saved on each pause, so the next refreshAdapter restores
        // the scroll.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 shows five sections: title, artist, album, year, stream info and description.
        // Each heading, divider and text appears only when its text is non-empty. A missing title
        // shows track_has_no_title.
        if(i == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                } else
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
                } else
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
                } else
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
                } else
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
                        // The scroll is posted because the new text has not been laid out yet. A
                        // scrollTo run now could be clamped to the old, shorter content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(i == 3)
        {
            // Dialog 3 starts the fetch suited to the item each time it is prepared, and records
            // the task so cancel and onDestroy can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                // A live stream queries StreamMetadataTask only when its URL differs from lastBadHtml.
                // Otherwise the dialog opens with empty info.
                if(item.type.isLiveStream())
                {
                    if(isDifferentHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Radio131073StreamCallback listener = new Radio131073StreamCallback(this, item);
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                Radio131073TrackInfoCallback listener = new Radio131073TrackInfoCallback(this, item);
                // Assets are opened under the playlist folder when it is non-empty, for example
                // folder "radio" with uri "a.mp3" gives "radio/a.mp3". Otherwise the uri is used
                // as the asset path.
                if(item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                    }
                    catch(IOException ioexception)
                    {
                        // An asset that cannot be opened clears the fetch and posts the no-info
                        // result for the item.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Radio131073NoInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Any other item is fetched from its uri by UrlInfoTask.
                UrlInfoTask remoteTask = new UrlInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item, the progress dialog is removed and a toast shown; this is posted
            // because it runs while that dialog is being prepared.
            if(handler != null)
            {
                handler.post(new Radio131073ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] results)
    {
        // Request codes 1 to 3 are the pending request types and map to sound types 1, 2 and 4. An
        // empty results array means the request was interrupted and nothing is set. The pending
        // pair is cleared for every request code, including ones passed to the base class.
        switch(i)
        {
        case 1:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionTrack, 1);
            break;

        case 2:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionTrack, 2);
            break;

        case 3:
            if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(permissionTrack, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, results);
            break;
        }
        permissionRequestType = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again; a SAVED
        // status reloads the JSON file with a maximum age of one day.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Radio131073_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is saved so a recreated activity can resume the progress dialog.
        if(pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog view before saving, so the reopened
        // dialog scrolls back to where the user was.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from the preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds once per start cycle. With BIND_AUTO_CREATE, binding creates the service if
        // needed.
        if(!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so a repeated
        // onStart cannot register twice.
        if(audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        // Refreshes from the service right away when it is still bound; otherwise the connection
        // callback does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Radio131073_PlaylistManager.isSaving(this))
            savePlaylistNow();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound)
        {
            // Both flags are reset after unbinding so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means none and leaves the bar colour alone. The text colour still goes to
        // setControlColor, where -1 means the colour is taken from the toolbar theme.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        setControlColor(textColor);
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

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(s);
        }
    }

    /**
     * Handles the manager service's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * manager's current playlist with repeat OFF and the default shuffle mode, sync it into the
     * service and redraw the list. PLAYLIST_NOT_LOADED falls back to expanding from resources. An
     * ERROR with an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag1 = false;
                // Decided before the field is replaced: the service follows the new playlist only
                // if it had none or was on the old one. Example: a service with no playlist gets
                // the loaded one.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    flag1 = true;
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getDefaultShuffleMode();
                Playlist loaded = Radio131073_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is written back to JSON straight away; an expanded one is
                    // saved by the manager itself.
                    savePlaylistNow();
                    if(flag1)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                expandPlaylist();
                return;
            }
            if("com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean flag = false;
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode1 = getDefaultShuffleMode();
                Playlist expanded = Radio131073_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if(!"com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s) && "com.fenvetor.maryland.Radio131073.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch(playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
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
     * Mirrors AudioService broadcasts onto the controls, ignoring all of them unless this screen's
     * playlist is the active one. STATE_CHANGED ends with a list redraw so the rows show the new
     * state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!isPlaylistActive())
                return;
            if("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
                intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(s1))
                {
                // Preparing already shows pause and a zero time, so the user sees the tap was
                // taken before playback begins.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                    // On stop the title is blanked unless it already shows the no-track
                    // placeholder.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;

                // Paused shows play and starts the elapsed-time blink; Preparing, Stopped and
                // Playing stop it.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    // The position extra defaults to 0 when missing and updates the seek bar, if
                    // found, and the label.
                    int i = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setTimeText(TimeFormatter.format(i));
                    return;
                }
                int j = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(j));
                return;
            }
            if("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped, a new title is blanked
                // instead unless the placeholder is already showing.
                if(s2 == null || s2.length() == 0)
                    s2 = getString(R.string.no_track);
                else
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s2 = "";
                setTrackTitle(s2);
                return;
            }
            if(!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(s) && "com.fenvetor.maryland.broadcast.ERROR".equals(s))
            {
                // An error message, when present, replaces the title line.
                String s4 = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if(s4 != null)
                    setTrackTitle(s4);
            }
        }
    }

    // Reconciles cache entries with the playlist and the current playback state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list the task reads and updates.
         */
        Radio131073 activity;

        @Override
        protected final Object doInBackground(Object obj[])
        {
            // Returns whether any cache entry changed. With the audio service bound, each cache
            // entry is reconciled with its file on disk and with the service's playback state.
            // Without the service only the file reconciliation runs. Both loops stop early once
            // the task is cancelled.
            Playlist playlist1 = activity.playlist;
            boolean flag = false;
            if(playlist1 != null && activity.cacheService != null)
            {
                boolean flag1 = CacheSettings.isCacheEnabled();
                boolean flag2 = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current item, so no track here matches it.
                    AudioItem audioitem = flag3 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int j = activity.playlist.size();
                    flag = false;
                    for(int i = 0; i < j && !isCancelled(); i++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if(audioitem1 == null)
                            continue;
                        String s = audioitem1.uri;
                        boolean flag4 = audioitem1.isSameAs(audioitem);
                        if(activity.cacheService.hasItem(s))
                        {
                            CacheItem cacheitem = activity.cacheService.getItem(s);
                            // A flag set on an entry whose cache is disabled or whose file is
                            // missing is cleared. Example: entry A is flagged, the cache is
                            // enabled, but the file was deleted, so A's flag goes false and the
                            // list is redrawn.
                            if(cacheitem.cached)
                            {
                                if(!(flag1 && activity.isCachedFile(cacheitem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(s, false);
                                    flag = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(flag1 && activity.isCachedFile(cacheitem.fileName))
                                    activity.cacheService.setItemFlag(s, true);
                                else
                                    activity.cacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                flag = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // With auto download on, a QUEUED entry starts downloading if it is
                            // downloadable and not live. A PLAYING or STREAMING entry that is not
                            // the service's current track is marked STOPPED.
                            if(flag2 && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                    activity.cacheService.downloadFile(audioitem1.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4))
                            {
                                activity.cacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                flag = true;
                            }
                        }
                        // The service's current track gets its state from the service, whether or
                        // not it has a cache entry: STREAMING or PLAYING while playing, PAUSED
                        // while paused. A stopped track is left as it is.
                        if(flag3 && flag4)
                        {
                            AudioCacheService audiocacheservice;
                            CacheItem.CacheState cachestate1;
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    audiocacheservice = activity.cacheService;
                                    cachestate1 = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    audiocacheservice = activity.cacheService;
                                    cachestate1 = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if(!activity.audioService.isPaused())
                                    continue;
                                audiocacheservice = activity.cacheService;
                                cachestate1 = CacheItem.CacheState.PAUSED;
                            }
                            audiocacheservice.setItemStatus(s, cachestate1);
                            flag = true;
                        }
                    }
                } else
                {
                    int k = activity.playlist.size();
                    flag = false;
                    for(int l = 0; l < k && !isCancelled(); l++)
                    {
                        AudioItem audioitem2 = activity.playlist.getItem(l);
                        if(audioitem2 == null)
                            continue;
                        String s1 = audioitem2.uri;
                        if(activity.cacheService.hasItem(s1))
                        {
                            CacheItem cacheitem1 = activity.cacheService.getItem(s1);
                            // Same file reconciliation as above, without playback states, for when
                            // the audio service is not bound.
                            if(cacheitem1.cached)
                            {
                                if(flag1 && activity.isCachedFile(cacheitem1.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(s1, false);
                            } else
                            {
                                if(cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(flag1 && activity.isCachedFile(cacheitem1.fileName))
                                    activity.cacheService.setItemFlag(s1, true);
                                else
                                    activity.cacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                            }
                            flag = true;
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService audiocacheservice1 = activity.cacheService;
            }
            return new Boolean(flag);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The list is redrawn only when the task ran to the end and changed an entry.
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
