/*
 * Drives a radio screen that lists a playlist, sends play, pause, stop, previous and next requests
 * to AudioService as intents, and mirrors the service's state in the title, time text, seek bar
 * and play/pause buttons. The playlist is either built at once from resource arrays in onCreate
 * or, when expandable, loaded, expanded and saved by Radio131089_PlaylistManager, whose broadcasts
 * hand the result back through getLastPlaylist. onStart binds AudioService and registers the local
 * receivers, and onStop saves, unbinds and unregisters, so broadcasts reach this screen only
 * between those calls. Row context menus lead to track info, ringtone-type sounds and sharing; the
 * ringtone paths pass through write-settings and storage permission steps, carrying their request
 * in pendingType and pendingIndex. Track info is fetched by an async task while dialog 3 shows
 * progress, and is then shown in dialog 2.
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

public class Radio131089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Station whose name fills the share text when no track text is available; onCreate replaces
	 * the initial -1 with StationNames.getStationId.
	 */
	int stationId = -1;

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached for the material key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Drops the PlaybackController reference; cacheConnection calls it when the cache service
	 * disconnects.
	 */
	private void clearLoaderTask() {
        loaderTask = null;
    }

	/**
	 * Starts as STREAM and is overwritten in onStart from PodcastPreferences, so the value set
	 * here holds only until the first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True only on a fresh launch that did not come from a notification (set in onCreate).
	 * refreshPlaylistAdapter or audioConnection, whichever first has both a playlist and a bound
	 * service, consumes it and resets it, so track 0 is started at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Row to start, taken from the launching intent's AutoPlayTrack extra only when there is no
	 * saved state; -1 means none. When set it takes precedence over autoPlayPending and is reset
	 * after the first attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text given to setTrackTitle; saved as StatusText and restored in onCreate so the title
	 * survives recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Created on first use and then reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Builds share text for one item. With a title, the artist, album and year that are present
	 * are appended in parentheses, then the URI if the item is shareable; without a title the URI
	 * alone is used. Example: title Song, artist A, no album, year 1999, not shareable gives Song
	 * (A, 1999). A null item, or one with no title and no URI, leaves the inner text empty, yet
	 * the result is still passed through listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String msgText = "";
        String title, artist, album, year;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of the three parts is present, and a
                // comma goes only between parts that exist; for example album Live with year 2001
                // and no artist gives (Live, 2001).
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
                // A separating space is added only when title text comes before the URI.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                msgText = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    msgText = item.uri;
                }
            }
        }
        String listening = getString(R.string.listening_to, msgText);
        return listening;
    }

	/**
	 * Set and cleared by cacheConnection as the cache service connects and disconnects.
	 */
	private boolean cacheBound;

	/**
	 * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
	 * until the next onPause resets it.
	 */
	private boolean configChanging;

	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset. Null until then.
	 */
	private View trackInfoView;

	/**
	 * Colors the playback controls. An iconColor of -1 means derive it from the text color of the
	 * toolbar theme; if that theme attribute is unset, toolbarIconColor keeps its previous value.
	 * toolbarTextColor is then taken as the theme's accent, with the icon color passed as
	 * fallback. The play, pause and stop icons and the title and time text all receive
	 * toolbarIconColor.
	 */
	private void applyThemeColors(int iconColor) {
        int themeResId;
        if (iconColor == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarIconColor = iconColor;
            }
        } else {
            toolbarIconColor = iconColor;
        }
        toolbarTextColor = toolbarIconColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
        }
        ImageView imageView;
        TextView textView;
        // Each control is looked up and null-checked separately because the controls layout comes
        // from a ViewStub that may not have been inflated.
        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
	/**
	 * True when the URL is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URL counts. onPrepareDialog uses it to decide whether to fetch stream metadata for
	 * a live stream.
	 */
	private boolean hasChangedHtml(String incomingHtml) {
        return (incomingHtml != null) && (!incomingHtml.equals(lastBadHtml));
    }

	/**
	 * Removes the spinner from the refresh item, if the menu exists, and clears refreshVisible so
	 * a later onCreateOptionsMenu does not start it again.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshVisible = false;
    }

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the name to;
	 * a null or empty name, or no service, gives false. CacheSyncTask uses it to find cache
	 * records whose files are gone.
	 */
	private boolean isCachedFile(String filename) {
        boolean result = false;
        if ((cacheService != null) && (filename != null)) {
            if (filename.length() > 0) {
                File f = new File(cacheService.getItemPath(filename));
                result = f.exists();
            }
        }
        return result;
    }

	/**
	 * Compares with isSamePlaylist rather than by identity, so a reloaded copy of the same list
	 * still counts. Button state, the audio broadcasts and the previous and next controls are all
	 * gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns a constant true, so the NOW_PLAYING_TEXT_CHANGED handling it guards runs whenever
	 * that broadcast arrives for this playlist.
	 */
	private static boolean isTimeUpdateNeeded() {
        return true;
    }

	/**
	 * Returns a constant true, so the UI refreshes it guards in the receivers, the progress
	 * updater and the service connection run each time those paths are reached.
	 */
	private static boolean isUiUpdateNeeded() {
        return true;
    }

	private static boolean needsPlaylistReload() {
        return false;
    }

	/**
	 * Ringtone flow once write-settings is allowed. type 1, 2 and 3 mean ringtone, notification
	 * and alarm. The type and row are stored first because, when storage permission is missing,
	 * the answer arrives later in onRequestPermissionsResult, which reads pendingIndex. With
	 * permission already held, the sound is set at once and both pending values return to -1.
	 */
	private void requestRingtonePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // When the user has declined before, a confirmation dialog explains the request; only
            // ALLOW goes on to the system request, while DENY or cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio131089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }

            // The request code is the type, so onRequestPermissionsResult can map 1, 2 or 3 back
            // to the matching RingtoneManager constant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Menu types are translated to RingtoneManager constants here; alarm is menu type 3 but
        // RingtoneManager.TYPE_ALARM is 4, which is the value getRingtoneTypeName later receives.
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            // Other types set nothing but still clear the pending values below.
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

	/**
	 * Used when the app may not change system settings. ALLOW opens the system write-settings
	 * screen for this package with request code 50; onActivityResult then rechecks
	 * canWriteSettings and resumes requestRingtonePermission from the stored type and row. DENY or
	 * cancel resets both to -1.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package: URI
                                // points that screen at this app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.fenvetor.maryland"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                resetPendingType();
                                resetPendingIndex();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetPendingType();
                        resetPendingIndex();
                    }
                });
    }

	private void resetAutoPlayPending() {
		autoPlayPending = false;
	}

	private void resetAutoPlayTrack() {
        autoPlayTrack = -1;
    }

	private void resetPendingIndex() {
        pendingIndex = (-1);
    }

	private void resetPendingType() {
        pendingType = (-1);
    }

	/**
	 * The seek bar field is cleared in onStop, so it is looked up again here; the time text goes
	 * back to 0:00 even when no seek bar exists.
	 */
	private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

	/**
	 * Called before dialog 2 is shown for a new track, so it opens at the top instead of at the
	 * previous track's offset.
	 */
	void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

	/**
	 * Asks Radio131089_PlaylistManager to write the playlist to Radio131089_playlist.json. The
	 * intent carries only the file name, so the playlist object itself is handed over through the
	 * static setLastPlaylist before the service starts.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131089.PlaylistManager.action.SAVE",
                null, this, Radio131089_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131089_playlist.json");
        Radio131089_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Asks the manager to read Radio131089_playlist.json, passing the maximum age as an extra. The
	 * answer comes back as a PLAYLIST_LOADED broadcast, which installs getLastPlaylist, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131089.PlaylistManager.action.LOAD",
                null, this, Radio131089_PlaylistManager.class);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131089_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Rebuilds the playlist from the track resource arrays. A template with path, load, shuffle
	 * and repeat modes and id is stored through setLastPlaylist, and the service receives the
	 * array ids for files, titles, descriptions and types plus the flag to save after expanding.
	 * The refresh spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.maryland.Radio131089.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio131089_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio131089/radio_playlist_515079_504518_131089";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id, the same one onCreate gives the playlist it builds directly
        // from these arrays.
        expander.id = getClass().getName();
        Radio131089_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio131089_track_files);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio131089_track_titles);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio131089_track_descriptions);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio131089_track_types);
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131089_playlist.json");
        intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

	/**
	 * Points the list at the current playlist, creating the adapter on first use and otherwise
	 * swapping its playlist. The row saved as listIndex by savePlaylistState is scrolled into
	 * view. With a service reference, a pending autostart then runs: autoPlayTrack first,
	 * otherwise track 0 when autoPlayPending is set. Without a service nothing is cleared, so
	 * audioConnection can perform the autostart once it connects.
	 */
	private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio131089));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own preference file, separate from the shared file
        // returned by getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing starts, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so return before touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            }
            // Reset after any attempt, so a later playlist reload does not start playback a second
            // time.
            autoPlayPending = false;
        }
    }

	/**
	 * Named shared file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
	 * setRepeatMode.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE, the current playlist's
	 * mode, the service's mode, then SEQUENTIAL. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

	/**
	 * Records the first fully visible row (findFirstCompletelyVisibleItemPosition gives -1 when
	 * none is, stored as 0) plus the playback state name and current index. commit writes
	 * synchronously before returning. Nothing is saved when the layout manager is missing.
	 */
	private void savePlaylistState() {
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = index;
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) { SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
	 * Before API 23 the write-settings permission is granted at install, so only newer versions
	 * consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * Phone type 0 is PHONE_TYPE_NONE, a device without a phone radio; a missing TelephonyManager
	 * is treated as having telephony. This decides whether the ringtone menu item appears and
	 * whether setRingtone accepts TYPE_RINGTONE.
	 */
	private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

	/**
	 * Produces the string radio_event.
	 */
	private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Maps a RingtoneManager type to its display name: 1 is TYPE_RINGTONE, 2 TYPE_NOTIFICATION and
	 * 4 TYPE_ALARM. Any other value, including the menu's alarm code 3, throws
	 * IllegalArgumentException, so callers must pass RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int type) {
        int stringResId;
        if (type != 4) {
            switch (type) {
                case 1:
                    stringResId = R.string.ringtone;
                    break;
                case 2:
                    stringResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            stringResId = R.string.alarm_sound;
        }
        return getString(stringResId);
    }

	/**
	 * Looks the view up lazily and does nothing when the layout has no time text.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE. Menu callers pass a null message and stay silent; the repeat button passes text
	 * that is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", (repeatMode).name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
		return;
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony; each
	 * failing check shows its own long toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the type. Example: an alarm sound on a tablet without telephony passes,
	 * because the telephony check applies only to ringtones.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getRingtoneTypeName receives the RingtoneManager type, so 4 names the
						// alarm sound here.
						String sfx = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, sfx, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String sfx = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, sfx, Toast.LENGTH_LONG).show();
		}
		return;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object after audioConnection adopted it, then stores the name as PLAYLIST_MODE, the first
	 * source getPlaylistShuffleMode reads. A non-empty message becomes a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
		return;
	}

	/**
	 * Artist, album and year are reset to empty on every call, so values from an earlier track
	 * never appear. A null info and TrackInfo2.empty() both produce a title-only result.
	 */
	private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        String lineSeparator = System.getProperty("line.separator");
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // info is compared with TrackInfo2.empty() by reference, not by content.
        if ((info != null) && (info != TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            String streamDescription = info.getSongTitle();
            // Example: item title Jazz and song title Blue give Jazz, two line separators, then
            // Blue; an empty song title leaves the item title alone. The system line.separator
            // property supplies each break.
            if (streamDescription.length() > 0) {
                trackInfoTitle += lineSeparator + lineSeparator + streamDescription;
            }
            String shoutcast = getString(R.string.metadata_status_offline);
            // A non-zero status is reported as online; the lines after it give current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            if (info.status != 0) {
                shoutcast = getString(R.string.metadata_status_online);
            }
            shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcast;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoDescription = item.description;
    }

	/**
	 * statusText is recorded before the view lookup, so the text is kept for saving even when the
	 * title view is absent.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.ALLOW, clickListener)
        .setNegativeButton(R.string.DENY, clickListener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Shows the menu_progress layout in place of the refresh icon.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
            refreshVisible = false;
        } else {
            // The options menu is not ready yet; start the progress once it is.
            refreshVisible = true;
        }
    }

	/**
	 * Entry point for finished lookups. The task and pending item are cleared at once, and the
	 * dialog work is posted to handler so it runs on the thread that created the activity. There,
	 * progress dialog 3 is removed, the fields are filled from track and info, the scroll is reset
	 * and dialog 2 is shown, with onPrepareDialog moving the fields into views.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		infoTask = null;
		pendingTrack = null;
		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFields(track, info);
					resetTrackInfoScroll();
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

	/**
	 * Starts the blink timer that toggles the time text; the paused state uses it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping can leave the time text hidden mid-blink, so it is forced back to VISIBLE.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands a newly loaded or expanded playlist to the bound service while keeping its position.
	 * If the service holds a list that differs from this.playlist and is not the same playlist as
	 * the new one, it returns without touching the service. Otherwise, for a differing list, the
	 * current index is carried over or found again in the new list; the playback state is copied
	 * whenever the service already held a list, and the service then gets the new list.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist applicationPlaylist = audioService.getPlaylist();
            if (applicationPlaylist != null) {
                Playlist.prepare();
                if (!applicationPlaylist.isEqualTo(this.playlist)) {
                    if (!applicationPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = applicationPlaylist.getCurrentIndex();
                    // The old index is trusted only if it is set and its item is still what the
                    // service plays; otherwise it is searched for. Example: index -1 while the
                    // service plays an item whose URI sits at row 2 of the new list gives index 2
                    // when indexOf does not find the item itself.
                    if (currentIndex == -1 || !AudioItem.areSame(applicationPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(audioServiceCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * A playing service counts only if it plays this playlist; then pause is shown and play
	 * hidden, otherwise the reverse. Example: the service playing another screen's list leaves the
	 * play button showing here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            } else {
                playing = false;
            }
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (playing) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (playing) {
                visibility = View.VISIBLE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

	/**
	 * Refreshes the controls only when the service plays this playlist. The title is fetched only
	 * when trackTitleView is null, which onStop and playTrackAt arrange. Position -1 shows 0:00.
	 * While playing, progressUpdater is posted after 1000 ms and then keeps rescheduling itself.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			String timeStr;
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timeMillis = audioService.getPosition();
				timeStr = "0:00";
				if (timeMillis != -1) {
					timeStr = TimeFormatter.format(timeMillis);
				}
				setCurrentTimeText(timeStr);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						int delay = 1000;
						timeCurrentView.postDelayed(progressUpdater, delay);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
		return;
	}

	/**
	 * Starts the row at index. The row must exist in the adapter and a service reference must be
	 * present, otherwise only the local current index moves. The playlist goes to the service with
	 * autoplay off, and a play intent carries the index. trackTitleView is cleared so
	 * updatePlaybackUi reloads the title. When not bound it binds instead, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrackAt(int index) {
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
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Item whose info lookup is running or about to run; saved as GettingTrackInfo so a recreated
	 * activity restarts the lookup, and cleared when the result is shown or the progress dialog is
	 * cancelled.
	 */
	AudioItem pendingTrack;

	/**
	 * The running info lookup; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	private TextView timeCurrentView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;

	private TextView trackTitleView;
	private ImageButton stopButton;
	/**
	 * Scroll offset of the info dialog, saved while it is open and applied again in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound is set once the connection reports in; serviceBindRequested keeps onStart from
	 * issuing a second bind while one is outstanding. onStop resets both after unbinding.
	 */
	private boolean serviceBound;
    private boolean serviceBindRequested;
	/**
	 * Kept through onStop and onServiceDisconnected; onDestroy is where it is cleared.
	 */
	private AudioService audioService;

	/**
	 * volatile makes a write from any thread visible to the UI thread that reads it in
	 * hasChangedHtml. Saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;

    /**
     * On connect the service is taken from the binder, switched to audio_cache.dat and then merged
     * with Radio131089_cache.dat, in that order. On disconnect only the flag and loaderTask are
     * cleared; cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeCachedFile("Radio131089_cache.dat");
            isSyncNeeded();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            clearLoaderTask();
            isSyncNeeded();
        }
    };

	/**
	 * True while dialog 2 is open: set by showTrackInfo, cleared by its close button or cancel,
	 * and saved so a recreated activity shows it again. When set at creation, onCreate passes 0
	 * instead of a day as the load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts that onPrepareDialog puts into dialog 2; filled by setTrackInfoFields and saved across
	 * recreation under matching TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Decided by Playlist.isExpandable over the track type and file arrays. When true the playlist
	 * comes from the manager service, is reloaded or re-expanded in onRestart and saved in onStop;
	 * when false onCreate builds it directly.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Request to show the refresh spinner once the options menu exists; saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshVisible;
	/**
	 * Whether the refresh item stays in the menu; saved as NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * The list on screen. audioConnection may replace it with the service's own instance when both
	 * are the same playlist, after which the two share one object.
	 */
	private Playlist playlist;
	
	private PlaybackController loaderTask;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Negative positions, such as -1 for no position, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
	 * Pause and stop only send their actions. Previous and next go through the service when it
	 * plays this playlist; otherwise only the local cursor moves and the rows redraw, and nothing
	 * starts. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// setPlaylist comes before the intent so the service plays this list even if
					// it held another.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Class clazz = audioService.getClass();
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, clazz);
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}

            else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Class clazz = audioService.getClass();
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this,
                            clazz);

                    startService(intent);
                }

            }

            else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Class clazz = audioService.getClass();
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this,
                            clazz);

                    startService(intent);
                }

            }

            else if(viewId == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Class clazz = audioService.getClass();
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this,
                            clazz);

                    startService(intent);
                }

                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Class clazz = audioService.getClass();
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, clazz);

                    startService(intent);
                }

                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            else if(viewId == R.id.indicator_shuffle) {
                String msg;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }

                else {
                    msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }

            }

            else if(viewId == R.id.indicator_repeat) {
                String msg;
                // A missing playlist or repeat mode counts as OFF, so the first press turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if(playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch(repeatMode) {
                    case OFF:
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;

                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;

                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;

                    default:
                        break;
                }

            }
		}
	}

	/**
	 * These switches decide which context actions are offered; as initialised, ringtone,
	 * notification and alarm are off and share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Ringtone kind 1 to 3 and row waiting for a permission or settings result; -1 means nothing
	 * is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * The group id encodes the action and the item id carries the row, which onContextItemSelected
	 * reads back. Track info (group 6) is added only when the row has an item; the other actions
	 * follow the switches, and the ringtone action also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Decodes the group id as the action and the item id as the row. Group 6 stores the item as
	 * pendingTrack and shows dialog 3, whose onPrepareDialog starts the lookup. Groups 1 to 3 need
	 * write-settings first, then storage permission. Each handled group returns true even when its
	 * guard skips the work; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is not a row index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if(playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if(item != null) {
                    item.type.isLiveStream();
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch(groupId) {
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            // Shares buildNowPlayingText for the row through a text/plain SEND intent.
            case 4:
                if(shareEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if(trackItem != null) {
                            String shareText = buildNowPlayingText(trackItem);
                            // An empty text falls back to the station name.
                            if(shareText.length() == 0) {
                                String name = StationNames.getStationName(this, stationId);
                                shareText = getString(R.string.listening_to, name);
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Download then play: only downloadable items that are not live streams
                    // qualify.
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // With flags 0, PendingIntent.getService returns an existing pending
                        // intent, with its old extras, when the request code matches and the
                        // intent is equal by action, data, type, class and categories. Extras are
                        // not part of that comparison. A fresh code from NotificationIds.next()
                        // for each pending intent keeps this request's track index, title and load
                        // intent from being swapped for an earlier one.
                        int playRequestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio131089_PlaylistManager.getActionPrefix());

                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
                        }

                        // A pending intent that loads Radio131089_playlist.json travels inside the
                        // play intent, under its own fresh request code.
                        Intent loadIntent = Radio131089_PlaylistManager.createLoadIntent(this, "Radio131089_playlist.json");
                        playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent playIntentPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if(playIntentPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the pending play intent directly; otherwise a
                        // DOWNLOAD intent carries the URI, AUTOPLAY true and the same pending
                        // intent.
                        if(cacheService != null) {
                            cacheService.downloadItem(trackItem.uri, false, true, playIntentPending);
                        } else {
                            Intent cacheIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", playIntentPending);
                            startService(cacheIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only, without autoplay, for downloadable items that are not live streams.
            case 12:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;

            // Both groups start the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the row is
            // playable.
            case 16:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, this, serviceClass);
                    startService(pauseIntent);
                }
                return true;

            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Class serviceClass = audioService.getClass();
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, serviceClass);
                    startService(stopIntent);
                }
                return true;

            // Restart from the beginning: when this playlist is playing, the service stops and the
            // row's saved progress becomes 0; otherwise only the progress is reset, which needs
            // the cache service. The rows redraw only when something changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean refresh = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }

                        refresh = true;
                    } else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }

                    if(refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file, directly through the bound service or with a DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The system screen's result code
	 * is not used; canWriteSettings is checked instead, and when allowed the stored type and row
	 * continue into the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					requestRingtonePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, decides autostart
	 * and obtains the playlist. When the manager is idle, an expandable playlist is requested from
	 * it and a fixed one is built at once from the resource arrays; when the manager is busy, its
	 * broadcast delivers the result after onStart registers the receiver. Theme colors are applied
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131089_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The stub must be inflated before the play, pause and stop buttons below can be
			// found.
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID, the inflated controls keep the id given in their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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
		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo becomes true when dialog 2 was open or a lookup was still
			// pending.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
        boolean notificationFlag;
        if(intent != null) {
            // With saved state this is a recreation, so the AutoPlayTrack extra is not honoured a
            // second time.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationFlag = intent.getBooleanExtra("fromNotification", false);
        } else {
            notificationFlag = false;
        }

        // Opening from a notification does not autostart, and neither does a recreation.
        autoPlayPending = savedInstanceState == null && !notificationFlag;

        if(!Radio131089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio131089_track_types,
                                                       R.array.Radio131089_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, passed as the maximum age; 0 is passed instead while
                // the info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: build the playlist now with the same path, modes and id that
                // expandPlaylist uses, and show it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio131089/radio_playlist_515079_504518_131089";
                expander = expander.addTracks(this, R.array.Radio131089_track_files, R.array.Radio131089_track_titles,
                                                  R.array.Radio131089_track_descriptions, R.array.Radio131089_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding; the flags are recomputed only on a
            // fresh launch, since saved state restored them otherwise.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio131089_track_types,
                                                           R.array.Radio131089_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion in flight shows the spinner, deferred until the menu exists if
            // necessary.
            if(Radio131089_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
	}
    private int lastRotation = -1;

	/**
	 * Repeat mode given to every playlist the manager delivers.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

	/**
	 * Dialog 2 shows track info in trackInfoView; closing or cancelling it clears
	 * showingTrackInfo. Dialog 3 is an indeterminate progress box; cancelling it while a lookup
	 * runs cancels the task, clears it and the pending item, and removes the dialog. Managed
	 * dialogs are created once and cached, so removeDialog forces a new one, while onPrepareDialog
	 * runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView).setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfoTask();
                            clearPendingTrackInfoItem();
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

	/**
	 * Share is forced onto the toolbar or removed, depending on shareActionEnabled. The refresh
	 * item is kept only when needRefresh is set, and its reference lets showRefreshProgress attach
	 * the spinner; a spinner requested before the menu existed starts here. Otherwise
	 * refreshMenuItem is cleared so spinner calls do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshVisible) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding and receivers are
	 * handled in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items marked handled return true at once; the rest, including the shuffle items after they
	 * set the mode, go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expandPlaylist replaces the playlist, so
			// refreshPlaylistAdapter can scroll back to it.
			savePlaylistState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Share text prefers the service's now-playing text, unless it is empty or equals
		// no_track, followed by the current item's URI when that item is shareable; with no track
		// in the service it uses buildNowPlayingText on the playlist's current item; with nothing
		// at all, the station name. Example: now playing Song with a shareable item gives
		// listening_to of Song, a space, then the URI.
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				String name = StationNames.getStationName(this, stationId);
				shareText = getString(R.string.listening_to, name);
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		// Stop sends the service's stop action; without a service nothing is sent, but the item
		// still counts as handled.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (handled) {
			return true;
		} else {
			boolean superReturnValue = super.onOptionsItemSelected(item);
			if (superReturnValue) {
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * ends the configuration-change marker.
     */
    @Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2, each section (artist, album, year, stream
	 * statistics, description) shows its heading, divider and text only when its value is
	 * non-empty, otherwise all three are GONE, and the title falls back to track_has_no_title. For
	 * dialog 3 it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers scrollTo until the new text has been laid out, so the
							// saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The lookup depends on the kind of track. Live streams get stream info, local assets
			// are read from the APK, and everything else goes through UrlInfoTask. Every path
			// ends in showTrackInfo or Radio131089NoInfoRunnable, which swap dialog 3 for dialog 2.
			AudioItem track = pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// Stream info is fetched only when the URL differs from lastBadHtml. Otherwise
					// the dialog opens with no stream info.
					if (hasChangedHtml(track.uri)) {
						pendingTrack = track;
						// Radio131089StreamCallback receives the metadata result for this track.
						StreamMetadataTask.Callback listener = new Radio131089StreamCallback(this, track);
						StreamMetadataTask streamInfoTask = new StreamMetadataTask(listener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {track.uri});
						return;
					}
					showTrackInfo(track, TrackInfo2.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoCallback callback = new Radio131089TrackInfoCallback(this, track);
				// For assets the playlist folder is prefixed when non-empty. Example: folder F and
				// URI a.mp3 open F/a.mp3.
				if (track.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					infoTask = assetInfoTask;
					try {
						String url = track.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;
						String fileName = playlistFolder != null && !"".equals(playlistFolder)
								? playlistFolder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						return;
					} catch (IOException e) {
						// openFd throws for a missing asset or one stored compressed; the no-info
						// runnable is then posted instead of a lookup.
						e.printStackTrace();
						infoTask = null;
						pendingTrack = null;
						if (handler != null) {
							handler.post(new Radio131089NoInfoRunnable(this, track));
						}
						return;
					}
				}
				// Any other track type is looked up by its URI.
				UrlInfoTask artworkLoadTask = new UrlInfoTask(callback);
				infoTask = artworkLoadTask;
				artworkLoadTask.execute(new String[] {track.uri});
				return;
			}
			// No pending item: an error runnable is posted.
			if (handler != null) {
				handler.post(new Radio131089ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the ringtone kinds 1 to 3 from requestRingtonePermission. Only a granted
	 * first result sets the sound, using the stored row. The pending values are reset on every
	 * path, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

	/**
	 * For expandable playlists on return to the screen: a last status of EXPANDED triggers a fresh
	 * expansion, SAVED reloads with a 24-hour maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio131089_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * The framework calls this only while retaining state across a configuration change, which
	 * makes it the place to set configChanging.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including the spelling LastBad7Html. The scroll
	 * offset is read from the live dialog only when it is showing; otherwise the key is absent and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(null != pendingTrack) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the player type, binds AudioService with the START action and player type 3 unless
	 * already bound or binding, and registers the three local receivers, each guarded so it is
	 * registered once per start. audioService survives onStop, so updatePlaybackUi here can run
	 * against the earlier reference before the new binding connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Receives load, expansion, save and error results from Radio131089_PlaylistManager.
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves the playlist when it is expandable and the manager is not already saving or expanding,
	 * cancels cache syncing, unbinds, unregisters the receivers, and drops the cached title and
	 * seek bar views so they are looked up afresh. Hiding the spinner also clears refreshVisible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Radio131089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A first argument of -1 leaves the background alone; otherwise it colors the controls bar.
	 * The second argument goes to applyThemeColors, where -1 means derive the color from the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int swatchColor) {
		if(titleTextColor != -1) {
			toolbarColor = titleTextColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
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
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		int resId = R.string.Radio131089_activity_title;
		String activityName = getString(resId);
		return activityName;
	}

	/**
	 * Delegates to the shared static helper with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Binding result. The UI is refreshed and blinking starts if the service is paused on this
     * playlist. A service with no playlist, or an empty one, receives this one; a service already
     * on the same playlist has its instance adopted here and by the adapter, so position and state
     * come from the service. The same autostart as in refreshPlaylistAdapter then runs, and the
     * flags are reset.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (isUiUpdateNeeded()) {
                updatePlaybackUi();

                if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isSyncNeeded());
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isSyncNeeded());
                    isSyncNeeded();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                isSyncNeeded();

                // Example: a stopped service, or one paused on another playlist, may start; one
                // paused on this playlist may not.
                boolean canStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    resetAutoPlayTrack();
                    resetAutoPlayPending();
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    resetAutoPlayPending();
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	/**
	 * Starting colors, replaced by applyThemeColors when it obtains a color from the theme or the
	 * swatch.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarIconColor = -536870913;
	private int toolbarColor;
	/**
	 * Each tick alternates the time text between VISIBLE and INVISIBLE, driven by
	 * timeBlinkVisible; stopBlinking restores VISIBLE afterwards.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

	private boolean timeBlinkVisible = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, the
	 * main thread, so posted dialog work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position about once a second while it plays, updating the seek bar and
	 * time text; position -1 shows 0:00. It reposts itself only while playing, so pausing or
	 * stopping ends the loop. Without a seek bar it posts through timeCurrentView.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                } else {
                    if (isUiUpdateNeeded()) {
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            int delay = 1000;
                            timeCurrentView.postDelayed(this, delay);
                        }
                    }
                }
            }
        }
    };

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	private static boolean isSyncNeeded() {
		return false;
	}

	/**
	 * Reconciles cache records with files on disk and with playback, off the UI thread; activity
	 * must be set before execute. For each playlist item with a record: a cached flag whose file
	 * is gone, or with caching disabled, is cleared; a DOWNLOADED record becomes NONE in those
	 * cases, else is flagged cached; QUEUED items resume when auto-download is on; PLAYING or
	 * STREAMING records on any item other than the current one become STOPPED. The Boolean result
	 * says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        Radio131089 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] notUsed ) {
            boolean changesMade = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean ignoreAllFlags = !CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item.
                    AudioItem currentItem = !isPlaylistPlaying ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean isCurrentSong = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if ((ignoreAllFlags || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (ignoreAllFlags || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isCurrentSong) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // The item the service is on gets STREAMING, PLAYING or PAUSED to
                            // match the service's state.
                            if (isPlaylistPlaying && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips records that need
                    // no change, so changesMade reflects actual updates.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUrl = playlistItem.uri;

                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    if ((ignoreAllFlags || !activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else if (ignoreAllFlags || !activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(itemUrl, true);
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changesMade);
        }

        /**
         * Rows redraw only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean)result;
            if(!isCancelled() && bool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

	/**
	 * Result handler for the manager. LOADED and EXPANDED install getLastPlaylist with the default
	 * repeat mode and the stored shuffle mode, sync it into the service, refresh the list and push
	 * it to the service when that service had no playlist or held the old one; LOADED also saves
	 * it and refreshes the playback UI. NOT_LOADED falls back to expansion. ERROR hides the
	 * spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the comparison is against the old list.
                boolean updateAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio131089_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    needsPlaylistReload();
                    if (isUiUpdateNeeded()) {
                        updatePlaybackUi();
                        if ((audioService != null) && isPlayingThisPlaylist() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                    isSyncNeeded();
                }
            } else if ("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio131089_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSyncNeeded();
                }
                hideRefreshProgress();
            } else if (!"com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.maryland.Radio131089.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = data.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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
        public void onReceive(Context context, Intent data) {
            isSyncNeeded();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = data.getStringExtra("com.fenvetor.maryland.extra.STATE");
                data.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets progress; Stopped shows play and clears the
                // title unless it already reads no_track; Playing refreshes the UI, which restarts
                // progress polling; Paused shows play and starts blinking. The rows redraw
                // afterwards so their state marks follow.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        needsPlaylistReload();
                        if (isUiUpdateNeeded()) {
                            updatePlaybackUi();
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = data.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else if (isUiUpdateNeeded()) {
                    int position = data.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isTimeUpdateNeeded()) {
                    String text = data.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, non-empty text is
                    // replaced by an empty title unless the title already reads no_track. Example:
                    // stopped with the title Song, text Next arrives, and the title becomes empty.
                    if ((text != null) && (text.length() != 0)) {
                        if ((audioService != null)
                                && (audioService.getState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
            } else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String text = data.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

	/**
	 * Called when progress dialog 3 is cancelled, together with clearPendingTrackInfoItem.
	 */
	void clearTrackInfoTask() {
		infoTask = null;
	}

	void clearPendingTrackInfoItem() {
		pendingTrack = null;
	}
}
