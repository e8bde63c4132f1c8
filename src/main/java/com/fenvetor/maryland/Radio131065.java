/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by the Radio131065_PlaylistManager service. That service passes playlists both ways through its
 * static current-playlist holder and reports back by local broadcast, which
 * PlaylistManagerReceiver turns into a new playlist that is synced with the audio service. The
 * service is bound and the three receivers are registered in onStart, and all are released in
 * onStop. List position and playback state go to preferences on pause, and track-info dialog state
 * goes into the instance bundle. Context menu entries lead to permission checks before
 * SetRingtoneService, to cache service calls, or to track-info lookups that run in background
 * tasks and report back through showTrackInfo.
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

public class Radio131065
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Permission requestCodes */
	private static final int SET_RINGTONE_PERMISSION = 1;
	/**
	 * These request codes also serve as context menu group ids in onCreateItemContextMenu and
	 * onContextItemSelected, so the values 1 to 3 must stay apart from the other groups used
	 * there: 4, 6 and 11 to 19.
	 */
	private static final int SET_NOTIFICATIONSOUND_PERMISSION = 2;
	private static final int SET_ALARMSOUND_PERMISSION = 3;

	/** Dialog identifiers */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for the managed dialogs. showDialog and removeDialog take them, onCreateDialog builds
	 * the dialog, and onPrepareDialog fills it or starts the lookup each time it is shown.
	 */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/** Activity result request codes */
	private static final int SET_RINGTONE_STORAGE_PERMISSION_REQUEST = 50;

	private static boolean isEnabled = true;

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarSwatchColor;

	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. It is saved
	 * as "StatusText" and shown again in onCreate. The Stopped handling compares it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	// broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * refreshInProgress records a spinner request made before that item existed, so the menu can
	 * apply it once created.
	 */
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	/**
	 * Assigned in onCreateOptionsMenu; stays null when the refresh item is removed or the menu has
	 * not been built yet.
	 */
	private MenuItem refreshItem;

	/**
	 * True when the resource arrays must be expanded by the playlist manager. It selects the load
	 * path in onCreate, the save in onStop and the reload in onRestart, and it survives recreation
	 * as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * Looked up lazily in the Stopped handler and set to null in onStop. While it is null,
	 * position updates go only to the time text.
	 */
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * The background lookup that feeds the track-info dialogs. It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is kept as a Parcelable under "GettingTrackInfo", so a
	 * recreated activity knows a lookup was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * True while the info dialog should show its content. onPrepareDialog fills the view only when
	 * this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields below are what onPrepareDialog writes into the info dialog.
	 * showTrackInfo assigns them, and all of them survive recreation through the instance bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Compared by isDifferentFromLastHtml: a live stream whose URI equals this value skips the
	 * metadata lookup and shows empty info. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private boolean cacheBound;
	/**
	 * Reconciles cache records with the playlist; onStop cancels it and sets it to null.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set by cacheServiceConnection. While it is null, the cache context-menu actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private PlaybackController cacheListener;

	/**
	 * Stays -1 unless onCreate finds a default display and stores its rotation.
	 */
	private int displayRotation = -1;

	/**
	 * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
	 * autoPlayTrackIndex holds an explicit track from the "AutoPlayTrack" extra, with -1 meaning
	 * none. Whichever of refreshList or onServiceConnected first has both a playlist and a service
	 * uses these up.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;

	// time text blinker
	private boolean timeTextVisible = false;
	/**
	 * Built with the no-argument constructor during construction, so it posts to the thread that
	 * created the activity. showTrackInfo and onPrepareDialog use it to run dialog work later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 until onCreate asks StationNames. Share text falls back to this station's name when
	 * nothing better is found.
	 */
	int stationId = -1;
	/**
	 * Starting tint values; applyToolbarTint replaces them from the theme or the toolbar swatch.
	 */
	private int toolbarIconColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Created on first use and reused by showToast, so each new message updates the same toast
	 * instead of making another one.
	 */
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Together with canShare, these flags decide which context menu entries
	 * onCreateItemContextMenu adds, and onContextItemSelected checks them again. showShareAction
	 * decides whether the share item stays in the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	// playlist and service fields

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	// the service
	private AudioService audioService;
	// true if we're connected to the service
	private boolean serviceBound = false;
	// true if a bind to the service was requested
	private boolean serviceBindRequested = false;
	// permission request waiting for the user
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across the rationale
	 * dialog, the system permission prompt and the write-settings screen; -1 means nothing is
	 * pending. Every outcome path resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Looked up on first use. updatePlayPauseButtons and onCreate each fill them in if they are
	 * still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Each tick toggles the elapsed-time text between visible and invisible. It is started when
	 * playback pauses. Every other state stops it and forces the view visible, so the text is
	 * never left hidden.
	 */
	private BlinkTimer timeTextBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// currentTimeView is only found on the first setCurrentTimeText call, so it can still
			// be null when the blinker fires.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after it is applied, so the next tick shows the opposite state.
				timeTextVisible = !timeTextVisible;
			}
		}
	});


	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * PlaylistManagerReceiver reacts to NOT_LOADED by calling expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131065.PlaylistManager.action.LOAD", null, this,
				Radio131065_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131065_playlist.json");
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds a trackless template with this screen's path, id and modes, and gives it to the
	 * manager through its static holder. It then sends the resource array ids so the manager can
	 * expand the tracks and save the result. The expanded playlist comes back with
	 * PLAYLIST_EXPANDED, which also hides the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131065.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio131065_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131065/radio_playlist_515079_504518_131065";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Playlist templatePlaylist = expander.build();
		// The template is stored before startService is called, so it is in the holder when the
		// expand request is sent.
		Radio131065_PlaylistManager.setCurrentPlaylist(templatePlaylist);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131065_track_files);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131065_track_titles);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131065_track_descriptions);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131065_track_types);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131065_playlist.json");
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager the same way expandPlaylist does and asks it to
	 * write the JSON file. The PLAYLIST_SAVED reply is received but changes nothing here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131065.PlaylistManager.action.SAVE", null, this,
				Radio131065_PlaylistManager.class);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131065_playlist.json");
		Radio131065_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Installs the playlist in the list, creating the adapter the first time and swapping its data
	 * later, then scrolls to the saved position. It then uses up any pending autoplay. Playback
	 * starts only if the service is stopped, or paused on a different playlist. For example, with
	 * autoPlayTrackIndex 3 and the service paused on this same playlist, nothing plays and both
	 * flags are cleared.
	 */
	private void refreshList()
	{
		// onCreate may call this before the list exists in some orders; without the list there is
		// nothing to bind.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio131065);

			recyclerView.setAdapter(adapter);

		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the list index
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" is written by savePlaybackState; a first launch has no value and starts
			// at row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay waits until both the playlist and the bound service exist. onServiceConnected
		// runs the same test, so whichever comes second starts playback.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsAreTheSame = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped())
				{
					playTrackAt(autoPlayTrackIndex);
				}
				else if (audioService.isPaused())
				{
					if (!playlistsAreTheSame)
					{
						playTrackAt(autoPlayTrackIndex);
					}
				}
				// Cleared even when nothing played, so a later refreshList, for example after the
				// playlist reloads, does not start playback again.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}

			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsAreTheSame = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped())
				{
					playTrackAt(0);
				}
				else if (audioService.isPaused())
				{
					if (!playlistsAreTheSame)
					{
						playTrackAt(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * When the menu item does not exist yet, the request is only remembered. onCreateOptionsMenu
	 * sees refreshInProgress and calls this again once the item is available.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the progress view and the remembered request, so a menu built later does not show a
	 * spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Writes the first fully visible row, plus the playlist's playback state name and current
	 * index, to the activity's private preferences. commit writes synchronously before onPause
	 * returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save list position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list. Row 0 is stored in that case.
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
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
	 * The pause button shows only when the caller reports playing and the service holds this
	 * screen's playlist; otherwise the play button shows. For example, if the service is playing
	 * another station, this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaylistPlaying = playing && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null indicator or one equal to lastBadHtml. While lastBadHtml is null, any
	 * non-null URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String indicator)
	{
		return (indicator != null && !indicator.equals(lastBadHtml));
	}

	// true if the cached copy of the given file is on disk
	private boolean cachedFileExists(String fileName)
	{
		// Needs a bound cache service and a non-empty file name; the path comes from the service
		// and is tested on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Null or empty messages are ignored. The shared toast is created once with empty text and
	 * then updated.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(Radio131065.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons report to okListener, which tells them apart by the which argument. The cancel
	 * listener handles a dismissal by back key or outside touch, which calls neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ALLOW, okListener)
			.setNegativeButton(R.string.DENY, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pending fields are stored first because the dialog callbacks and
	 * onRequestPermissionsResult read them later. There are three paths: a rationale dialog, a
	 * direct system request answered in onRequestPermissionsResult under the same code, or an
	 * immediate set when storage access is already granted.
	 */
	private void checkStoragePermissionThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio131065.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// A refusal, or any other button, drops the pending request so
									// a later callback cannot act on it.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// permission is granted
			switch (requestCode)
			{
				case SET_RINGTONE_PERMISSION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATIONSOUND_PERMISSION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARMSOUND_PERMISSION:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Granted path: the work is already done, so the pending request is cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On API levels below 23 there is no separate settings permission check, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		// Android 6.0+ needs the write settings permission granted through the system settings screen
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need, then opens the system screen that grants settings-write access to this
	 * package. When the user returns, onActivityResult checks again and goes on to the storage
	 * check with the saved pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.fenvetor.maryland"));
							// The screen's result is not used; onActivityResult rechecks
							// canWriteSettings instead.
							startActivityForResult(intent, SET_RINGTONE_STORAGE_PERMISSION_REQUEST);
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
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the settings-screen return is handled here. A grant leads into the storage
		// permission step, which may then prompt again.
		switch (requestCode)
		{
			case SET_RINGTONE_STORAGE_PERMISSION_REQUEST:
				if (canWriteSettings())
				{
					// settings permission granted
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION:
				// grantResults can be empty when the prompt is interrupted, so the length is
				// checked before element 0 is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATIONSOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARMSOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset after every code, granted or not, so the next request starts fresh.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// true unless the device has no phone radio
	private boolean hasTelephony()
	{
		// A device without a TelephonyManager service is treated as having telephony; only
		// PHONE_TYPE_NONE counts as no phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds "title (album, artist, year)" using only the parts present, adds the URI for
	 * shareable items, and wraps the result in the listening_to string. For example, title "Song",
	 * empty album, artist "A" and year "1999" give "Song (A, 1999)". An item with no title uses
	 * its URI alone.
	 */
	private String buildListeningText(AudioItem currentItem)
	{
		String result = "";
		if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0)
		{
			String album = currentItem.album;
			String artist = currentItem.artist;
			String year = currentItem.year;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			result = currentItem.title;
			if (haveAlbum || haveArtist || haveYear)
			{
				result += " (";
				if (haveAlbum)
				{
					result += album;
					if (haveArtist)
					{
						result += ", " + artist;
					}
					if (haveYear)
					{
						result += ", " + year;
					}
				}
				else if (haveArtist)
				{
					result += artist;
					if (haveYear)
					{
						result += ", " + year;
					}
				}
				else if (haveYear)
				{
					result += year;
				}
				result += ")";
			}
			if (currentItem.isShareable())
			{
				if (result.length() > 0)
				{
					result += " ";
				}
				result += currentItem.uri;
			}
		}
		else if (currentItem != null && currentItem.uri != null && currentItem.uri.length() > 0)
		{
			result = currentItem.uri;
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Compares the cache service's records with the playlist and the files on disk off the main
	 * thread. The result is a Boolean telling onPostExecute whether rows must be redrawn. The
	 * activity field must be set before execute, because doInBackground reads it on every pass.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio131065 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateUI = false;

			// Without both a playlist and a cache service nothing is checked, and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean saveOnSdCard = CacheSettings.isCacheEnabled();
				boolean queueNext = CacheSettings.isAutoDownloadEnabled();

				updateUI = false;
				if (activity.audioService != null)
				{
					// audio service is connected
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so no row of this list matches it.
					AudioItem currentItem = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A cached entry keeps its flag only while caching is enabled and
								// its file exists; otherwise the flag is dropped and the list is
								// redrawn.
								if (cacheItem.cached)
								{
									boolean shouldKeep = saveOnSdCard &&
										activity.cachedFileExists(cacheItem.fileName);
									if (!shouldKeep)
									{
										activity.cacheService.setItemFlag(fromUri, false);
										updateUI = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean shouldKeep = saveOnSdCard &&
										activity.cachedFileExists(cacheItem.fileName);
									if (shouldKeep)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateUI = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries with auto-download on start their download, but
								// only for downloadable items that are not live streams. In every
								// other case, an entry still marked PLAYING or STREAMING that is
								// not the service's current item is reset to STOPPED. For example,
								// after switching stations the old row stops showing a playing
								// state.
								if (!queueNext || state != CacheItem.CacheState.QUEUED)
								{
									if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentItem))
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										updateUI = true;
									}
								}
								else
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											activity.cacheService.downloadFile(item.uri);
										}
									}
								}
							}
							// The row of the service's current item copies the live state:
							// STREAMING or PLAYING while sound plays, PAUSED when paused. A
							// stopped service leaves the status as it is.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										// streaming
										activity.cacheService.setItemStatus(fromUri,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										// playing
										activity.cacheService.setItemStatus(fromUri,
											CacheItem.CacheState.PLAYING);
									}
									updateUI = true;
								}
								else if (activity.audioService.isPaused())
								{
									// paused
									activity.cacheService.setItemStatus(fromUri,
										CacheItem.CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				}
				else
				{
					// audio service is not connected so there's no current playlist
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.cached)
								{
									boolean shouldKeep = saveOnSdCard &&
										activity.cachedFileExists(cacheItem.fileName);
									if (!shouldKeep)
									{
										activity.cacheService.setItemFlag(fromUri, false);
									}
									else
									{
										continue;
									}
									updateUI = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean shouldKeep = saveOnSdCard &&
										activity.cachedFileExists(cacheItem.fileName);
									if (shouldKeep)
									{
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateUI = true;
								}
							}
						}
					}
				}
			}
			return updateUI;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast is valid. A cancelled task
			// never touches the views.
			boolean updateUI = (Boolean) result;
			if (!isCancelled() && updateUI)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void updateNowPlayingUi()
	{
		// Update the track title and time elapsed
		// if there's a playlist and the service is actually playing it

		if (audioService == null || !isPlaylistPlaying())
		{
			return;
		}

		if (audioService.hasTrack())
		{
			// A null title view marks that the title needs rewriting. onStop and playTrackAt clear
			// it, and setTrackTitleText looks the view up again.
			if (trackTitleView == null)
			{
				setTrackTitleText(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			// A position of -1 means none is known yet, and the time shows "0:00".
			if (position != -1)
			{
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying() && currentTimeView != null)
			{
				// Starts the one-second progressUpdater loop, which keeps posting itself while the
				// service reports playing.
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid item, a non-live item and,
	 * for ringtones, a phone radio, showing a long toast and stopping at the first failure. It
	 * then asks SetRingtoneService to copy and assign the item, passing the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType)
	{
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Radio131065.this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Radio131065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}


		AudioItem item = null;

		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}

		if (item == null)
		{
			Toast.makeText(Radio131065.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(Radio131065.this, getString(
				R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed on devices without a phone radio; only
		// ringtones are refused.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(Radio131065.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Radio131065.this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Handled items set result to true. Everything else, including the two shuffle items, which
	 * leave result false, is also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				String evt = getEventName();
				String lbl = getActivityTitleForAnalytics();
				result = true;
				break;

			// Share text comes from the first source that has it: the service's now-playing text,
			// unless it is the no_track placeholder, plus the URI of a shareable current item;
			// otherwise the playlist's current item; otherwise the station name.
			case R.id.share:
				String textMessage = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						textMessage = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (textMessage.length() > 0) textMessage += " ";
						textMessage += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					textMessage = buildListeningText(currentItem);
				}
				// Nothing usable was found, so the share falls back to naming the station.
				if (textMessage.length() == 0)
				{
					textMessage = getString(R.string.listening_to,
						StationNames.getStationName(Radio131065.this, stationId));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
				startActivity(sharingIntent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop goes through startService with the service's own stop action instead of
					// a direct call.
					Intent startIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(startIntent);
				}
				result = true;
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode =
					Playlist.ShuffleMode.SHUFFLE;

				setPlaylistOrder(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(shuffleMode, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			default:
				break;
		}
		// Unhandled items go to the base class, whose answer is returned.
		if (! result)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return result;
	}

	/**
	 * Applies the mode to the service and the local playlist and stores it under "REPEAT_MODE" in
	 * the shared audio preferences file. A toast shows only when a message is given, so menu calls
	 * pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Writes the mode into both the local and the service playlist objects and stores it as
	 * "PLAYLIST_MODE", which getPlaylistMode reads first from then on.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPreferences2();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	@Override
	protected void setContentView()
	{
		// Supplies the shared audio_main layout; onCreate fills its music_controls stub with
		// radio_controls.
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls are inflated before buttons are looked up, the list
		// exists before any refreshList, and saved state is restored before the playlist source
		// and the autoplay are chosen.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131065_activity_title);

		// radio controls panel
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated panel keeps the id from its own layout, which
			// onToolbarSwatchReady later finds as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			// This will be a reference to the new controls panel
			View controller = stub.inflate();

			if (controller == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must provide R.id.recycler; it is used without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
		{
			stationId = StationNames.getStationId(this);
		}

		boolean savedShowingTrackInfo = false;
		boolean savedGettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// An info dialog that was open, or a lookup that was running, changes the playlist
			// load below to use a max age of 0 instead of 24 hours.
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			savedGettingTrackInfo = pendingTrack != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch honours the "AutoPlayTrack" extra; a recreated activity ignores
			// it so rotation does not restart a track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch, not from the notification, asks to play track 0 once the playlist and
		// the service are both ready.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading, its broadcast will deliver the playlist. Otherwise an
		// expandable playlist is loaded from JSON, and a plain one is built here from the resource
		// arrays and shown at once.
		if (!Radio131065_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio131065_track_types, R.array.Radio131065_track_files);
			if (playlistExpandable)
			{
				// load playlist from json file
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				long maxAge = savedGettingTrackInfo || savedShowingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// build playlist from template
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131065/radio_playlist_515079_504518_131065";
				expander = expander.addTracks(this,
					R.array.Radio131065_track_files, R.array.Radio131065_track_titles,
					R.array.Radio131065_track_descriptions, R.array.Radio131065_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; after recreation they were already restored
			// from the bundle.
			if (savedInstanceState == null)
			{
				// activity is starting for first time, and playlist manager is handling it
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131065_track_types, R.array.Radio131065_track_files);
			}
			// A running expansion shows the spinner, or marks it for the menu if the menu does not
			// exist yet.
			if (Radio131065_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout lrLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio131065.this, lrLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTint to take the icon colour from the toolbar theme.
		applyToolbarTint(-1);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first is pending. onStop resets both
		// flags after unbinding.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			// The same player type value, 3, is written into audioService.playerType wherever this
			// screen gives the service its playlist.
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// all three so the next onStart registers them again.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
				"com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
			}
		}

		// Does nothing until the service has bound; onServiceConnected calls it again.
		updateNowPlayingUi();
	}

	private SharedPreferences getPreferences2()
	{
		// A named file shared by every activity that opens it, unlike getPreferences, which is
		// private to this activity. It holds the repeat and shuffle choices.
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is idle, so it does not overlap a save or
		// expansion in progress.
		if (playlistExpandable && !Radio131065_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these cached views makes the next update look them up again and rewrite the
		// title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/** Defines callbacks for audio service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is cast to the app's own ServiceBinder, which works only when the service
			// runs in this process.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateNowPlayingUi();

			// A service already paused on this playlist starts the time text blinking straight
			// away.
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (timeTextBlinker != null)
					{
						timeTextBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without starting playback. If it already
				// holds the same playlist, the service's instance is adopted so both share one
				// position and state. A different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// nothing set yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// There's already a playlist in the service
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// As in refreshList, autoplay starts only when the service is stopped or paused on
				// another playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0)
				{
					if (canAutoPlay) playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay) playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Makes the shared cache file current, then merges this station's own cache file into
			// it.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeCachedFile("Radio131065_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The cache service reference itself is kept; only the bound flag and the listener are
			// reset.
			cacheListener = null;
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms while playing, on the seek bar's queue when one exists
			// and otherwise on the time view's queue. A position of -1 shows "0:00".
			if (audioService != null)
			{
				int position;
				if (seekBar != null)
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String text)
	{
		// Looked up on first use, because the view lives in the controls panel inflated in
		// onCreate.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String trackTitleText)
	{
		// Stored before the view is checked, so the text survives into the saved state even when
		// the view is missing.
		statusText = trackTitleText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitleText);
		}
	}

	/**
	 * Moves the playlist to the position, reads the row's item from the adapter, gives the
	 * playlist to the service and sends a play intent with the index. If no adapter or service
	 * exists, only the index changes.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
				position);

			startService(startIntent);

			// Clearing the title view makes updateNowPlayingUi rewrite the title for the new
			// track.
			trackTitleView = null;
			if (!serviceBound)
			{
				// UI will update when service binds
				serviceBindRequested = true;
				// Binding with the play intent lets onServiceConnected update the UI once the
				// service is ready.
				bindService(startIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlayingUi();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this playlist, so another station's
			// events leave this screen unchanged.
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to hold the exact name of a PlaybackState constant;
				// anything else throws.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState)
				{
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (timeTextBlinker != null && currentTimeView != null)
						{
							timeTextBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it shows something other than the
						// no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;

					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (timeTextBlinker != null && currentTimeView != null)
						{
							timeTextBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateNowPlayingUi();

						updatePlayPauseButtons(true);

						if (timeTextBlinker != null && currentTimeView != null)
						{
							timeTextBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// A pause keeps the current time shown but makes it blink.
						if (timeTextBlinker != null)
						{
							timeTextBlinker.start();
						}
						break;

					default:
						break;
				}

				// Rows show the play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text that arrives while the service
				// is stopped blanks a title that is not already the placeholder.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			}

			else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitleText(message);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for messages from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(Radio131065.this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle("")
					.setView(trackInfoView)
					.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both closing paths clear the flag, so a recreated activity does not
							// reopen the dialog.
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
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the running lookup and forgets
						// the item. removeDialog dismisses the dialog and discards it, so the next
						// request builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// The info dialog is filled from the trackInfo fields. The progress dialog starts the
		// lookup for pendingTrack here, not where showDialog is called.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId)
		{
			case TRACK_INFO_DIALOG:
			{
				// Filled only while showingTrackInfo is set, which showTrackInfo or the restored
				// bundle does.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView text;
				View line;
				View caption;

				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
					text.setText(title);
				}

				// Each optional section has a heading, a divider and a text view. All three are
				// shown only when the value is non-empty, so an empty field leaves no blank
				// heading.
				caption = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (caption != null)
					{
						caption.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (caption != null)
					{
						caption.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				caption = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (caption != null)
					{
						caption.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (caption != null)
					{
						caption.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				caption = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (caption != null)
					{
						caption.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (caption != null)
					{
						caption.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				caption = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (caption != null)
					{
						caption.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (caption != null)
					{
						caption.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				caption = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (caption != null)
					{
						caption.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, after the new
						// description has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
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
					}
				}
				else
				{
					if (caption != null)
					{
						caption.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				break;
			}

			case GETTING_TRACK_INFO_DIALOG:
			{
				final AudioItem currentItem = pendingTrack;
				// With no pending item, an error runnable is posted to the handler instead of
				// starting a lookup.
				if (currentItem == null)
				{
					if (handler != null)
					{
						handler.post(new Radio131065ErrorRunnable(this));
					}
					break;
				}

				if (currentItem.type.isLiveStream())
				{
					// live stream: skip the lookup if this URL already failed last time
					if (isDifferentFromLastHtml(currentItem.uri))
					{
						pendingTrack = currentItem;

						StreamMetadataTask.Callback callback =
							new Radio131065StreamCallback(this, currentItem);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { currentItem.uri });
					}
					else
					{
						// A URI that matches lastBadHtml goes straight to the info dialog with
						// empty metadata.
						showTrackInfo(currentItem, TrackInfo2.empty());
					}
				}
				else
				{
					// get static track info from the asset file or the web
					pendingTrack = currentItem;

					TrackInfoCallback callback = new Radio131065TrackInfoCallback(this, currentItem);

					if (currentItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String fileName = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path gets the playlist folder in front when one is set; for
							// example, folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}

							// openFd throws IOException for a missing asset or a compressed one.
							// The task and the waiting track are then dropped and the dialog
							// shows the item's own title and description.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Radio131065NoInfoRunnable(this, currentItem));
							}
						}
					}
					else
					{
						// Any item that is neither a live stream nor an asset is read from its
						// URI.
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{currentItem.uri});
					}
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	void showTrackInfo(AudioItem currentItem, TrackInfo2 result)
	{
		// The task and the pending item are cleared at once. The dialog work is posted to the
		// handler, which removes the progress dialog, sets the fields and shows the info dialog.
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			final TrackInfo2 trackInfo = result;
			final AudioItem item = currentItem;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String text2 = "";
					// The comparison against TrackInfo2.empty() is by reference; only a populated
					// result adds the stream title and statistics.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						String breakString = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
						{
							// With a song title, the dialog title becomes the item title, two line
							// separators, then the song. For example, "Station", a blank line,
							// then "Artist - Song".
							trackInfoTitle = item.title + breakString + breakString + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A status of 0 is shown as offline and any other value as online.
						boolean online = trackInfo.status != 0;
						int currentListeners = trackInfo.currentListeners;
						int totalListeners = trackInfo.uniqueListeners;
						int peakListeners = trackInfo.peakListeners;
						int maxListeners = trackInfo.maxListeners;
						int bitrate = trackInfo.bitrate;

						String statusMsg = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListenersMsg = getString(R.string.metadata_current_listeners, currentListeners, totalListeners);
						String peakListenersMsg = getString(R.string.metadata_peak_listeners, peakListeners);
						String maxListenersMsg = getString(R.string.metadata_max_listeners, maxListeners);
						String bitrateMsg = getString(R.string.metadata_bitrate, bitrate);

						text2 = statusMsg + breakString +
							currentListenersMsg + breakString +
							peakListenersMsg + breakString +
							maxListenersMsg + breakString +
							bitrateMsg;
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = text2;

					// Artist, album and year are always blanked here, so only the title, the
					// statistics block and the description sections can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new result always opens at the top of the dialog.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	void clearTrackInfoTask()
	{
		// Drops only the reference; a task still running is not cancelled.
		trackInfoTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem()
	{
		pendingTrack = null;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 RecyclerView uses when a row has no position, are
		// ignored.
		if (position < 0) return;

		playTrackAt(position);

		String event = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		String evt = "Radio" + "_event";
		return evt.toLowerCase();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group id names the action and its item id carries the row position, and
		// onContextItemSelected reads both back. For example, the notification-sound entry for row
		// 5 has group 2 and item id 5.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Group 6 opens the track-info lookup for this row.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio; the notification and alarm entries do
			// not.
			if ((canSetRingtone && hasTelephony()))
			{
				menu.add(SET_RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound)
			{
				menu.add(SET_NOTIFICATIONSOUND_PERMISSION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound)
			{
				menu.add(SET_ALARMSOUND_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		// Entries without an item id are left to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case SET_RINGTONE_PERMISSION:
				// Each sound type first needs settings-write access, through the system screen
				// when it is missing, and then storage access, before SetRingtoneService is
				// started.
				if (canSetRingtone)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(SET_RINGTONE_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, itemId);
					}
				}
				break;

			case SET_NOTIFICATIONSOUND_PERMISSION:
				if (canSetNotificationSound)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(SET_NOTIFICATIONSOUND_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_NOTIFICATIONSOUND_PERMISSION, itemId);
					}
				}
				break;

			case SET_ALARMSOUND_PERMISSION:
				if (canSetAlarmSound)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(SET_ALARMSOUND_PERMISSION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_ALARMSOUND_PERMISSION, itemId);
					}
				}
				break;

			// Group 4 shares the row's item; an empty message falls back to the station name.
			case 4:
				if (! canShare) break;

				Intent sendIntent = null;

				if (this.playlist != null)
				{
					AudioItem item2 = this.playlist.getItem(itemId);
					if (item2 != null)
					{
						String msg = buildListeningText(item2);
						if (msg.length() == 0)
						{
							msg = getString(R.string.listening_to,
								StationNames.getStationName(Radio131065.this, stationId));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
					{
						Toast.makeText(Radio131065.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Radio131065.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
				break;

			case 6:
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null)
					{
						track.type.isLiveStream();

						// Only marks the item and shows the progress dialog; onPrepareDialog
						// starts the lookup.
						pendingTrack = track;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;

			// Downloads the track and then plays it. The play intent, with the track index,
			// playlist id, manager prefix, optional title and a pending load intent for the
			// playlist, is wrapped in a PendingIntent that the cache fires when the download ends.
			// Each PendingIntent takes its own NotificationIds.next() request code, so the two do
			// not replace each other.
			case 11:
				// download to the cache, then play
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						int requestCode = NotificationIds.next();
						Playlist list = this.playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
						if (list != null)
						{
							playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
							Radio131065_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
						}
						Intent loadIntent = Radio131065_PlaylistManager.createLoadIntent(this,
							"Radio131065_playlist.json");
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.downloadItem(track.uri, false, true, playPendingIntent);
							}
							else
							{
								// Without a bound cache service the download is sent as an intent
								// with the same auto-play PendingIntent.
								Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
									playPendingIntent);
								startService(downloadIntent);
							}
							String event = getEventName();
							String label = getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// download to the cache
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Group 12 downloads without playing, directly or by intent when the cache
						// service is not bound.
						if (cacheService != null)
						{
							cacheService.downloadFile(track.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (this.playlist != null && cacheService != null)
				{
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrackAt(itemId);
				String event = getEventName();
				String label = getActivityTitleForAnalytics();
				break;

			case 16:
				// pause the track if it is the current one
				if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// stop the track if it is the current one
				if (audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && this.playlist != null)
				{
					// Group 18 stops playback if this row is current, and it resets the row's
					// saved progress to 0 whenever the cache service is bound. The list is redrawn
					// only if something changed.
					boolean changed = false;
					if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete from the cache
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(itemId);
					if (track != null)
					{
						// Group 19 deletes the cached file, directly or by intent when the cache
						// service is not bound.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(track.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				// Any other group goes to the base class; the handled groups return true below.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			// The share item is forced into the toolbar with the share icon, or removed when the
			// share action is turned off.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes on through the base class's three-argument overload, and returns true only if
		// both this method and the base class succeed.
		return result && super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131065_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation depends on the shared helper's answer for "material".
		return activityHelper.isReachable(this, "material");
	}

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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List position and playback state are saved on every pause, so they survive even if the
		// process is ended afterwards.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the ad is refreshed and the manager's last status is checked.
		// After an expansion the playlist is expanded again; after a save it is reloaded with a
		// 24-hour max age; any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio131065_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout lrLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio131065.this, lrLayout);
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		// The service reference is dropped; unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Stored only when a lookup is in progress. Without the key, onCreate restores null and
		// treats no lookup as running.
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, so the restored dialog opens where
		// the user left it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// These keys mirror the ones onCreate reads back.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play gives the service this playlist and starts the current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
						index);
					startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE",
						3);
					startService(startIntent);

					String event = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			}

			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(startIntent);
				}
			}

			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(startIntent);
				}
			}

			else if (id == R.id.prev)
			{
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the highlighted row moves and the list is redrawn, without
				// starting playback.
				if (isPlaylistPlaying())
				{
					Intent startIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(startIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent startIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(startIntent);
				}
				else
				{
					if (playlist != null)
					{
						// advance selection without playing
						playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle based on the stored mode, and shows a
				// toast with the new state.
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();

				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (currentRepeat)
				{
					case OFF:
						currentRepeat = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(currentRepeat,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						currentRepeat = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(currentRepeat,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						currentRepeat = Playlist.RepeatMode.OFF;
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode listMode = null;
		// The stored preference wins; otherwise the mode comes from the playlist, then the
		// service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
		String savedMode = getPreferences2().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			listMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (listMode == null)
		{
			if (playlist != null)
			{
				listMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				listMode = audioService.getShuffleMode();
			}
			else
			{
				listMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return listMode;
	}

	private boolean isPlaylistPlaying()
	{
		// True whenever the service's playlist is the same as this one, whether it is playing,
		// paused or stopped.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// copies the service's playback position and state into a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service holds another playlist with the same identity as the new one, the
		// service's current item is found in the new list, first by item and then by URI, and set
		// as its current index. The service's playback state is then copied over and the new list
		// installed. A service playlist with another identity is left in place, and nothing is
		// installed.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is still the one playing;
					// otherwise the item is searched for again. For example, if the track at index
					// 4 moved to index 6 after expansion, 6 is used.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index still at -1 after the search leaves the new playlist's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconsTextColor)
	{
		// -1 means no swatch colour; the controls keep their background and only the tint is
		// refreshed.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarTint(iconsTextColor);
	}

	private void applyToolbarTint(int foregroundColor)
	{
		// With -1 the icon colour comes from the toolbar theme's text colour. If the theme
		// attribute does not resolve, the previous toolbarIconColor is kept.
		if (foregroundColor == -1)
		{
			int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			// default icon color of the toolbar theme
			if (toolbarStyleId != 0)
			{
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				toolbarIconColor = foregroundColor;
			}
		}
		else
		{
			toolbarIconColor = foregroundColor;
		}

		toolbarTextColor = toolbarIconColor;

		int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0)
		{
			// The text colour is the theme's accent worked out from the icon colour. The views
			// below are all tinted with the icon colour.
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyleId), toolbarIconColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarIconColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Broadcast receiver for confirmation of set as ringtone using the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the two SetRingtoneService actions. The action is only
			// compared, and no state changes.
			String action = intent.getAction();
			if (!"com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for messages from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares the service with the old
				// list; a service with no playlist counts as playing this one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio131065_PlaylistManager.getCurrentPlaylist();
				boolean playlistReloaded = newPlaylist != null;
				if (playlistReloaded)
				{
					// A reloaded playlist always resets repeat to OFF and takes shuffle from the
					// stored preference. It is then synced with the service, shown, and saved back
					// to JSON.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null)
					{
						if (isPlaylistPlaying())
						{
							// A reload while the service is paused on this playlist starts the
							// time text blinking again.
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (timeTextBlinker != null)
								{
									timeTextBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist was found, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a loaded playlist but without the save, because expandPlaylist
				// asks the manager to save after expanding.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio131065_PlaylistManager.getCurrentPlaylist();
				boolean playlistReloaded = newPlaylist != null;
				if (playlistReloaded)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if ("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.maryland.Radio131065.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only a failed expansion changes the UI, by hiding the spinner; failed saves
					// and loads are ignored.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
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

}
