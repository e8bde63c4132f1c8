/*
 * Drives a radio playlist screen: it shows a playlist in a RecyclerView and sends play, pause,
 * stop, previous and next commands to AudioService as intents, while binding to that service to
 * read its state. The playlist is either built at once from resource arrays or requested from
 * Radio131083_PlaylistManager, whose answers come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Once connected, the activity and the service keep
 * one shared playlist in sync, and a pending auto-play request is started at that point.
 * Context-menu actions run the ringtone permission chain, sharing, cache downloads and a
 * track-info dialog whose data is fetched by background tasks.
 */
package com.fenvetor.maryland;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click handler for the control buttons, and as both the row-click and the
 * context-menu listener that refreshList passes to PlaylistAdapter.
 */
public class Radio131083 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Holds the last non-sentinel primary color from onToolbarSwatchReady, painted behind the
	 * music controls.
	 */
	private int toolbarColor;

	// Colors applied to the playback controls
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Recomputed in applyToolbarTheme; when the toolbar theme attribute does not resolve, it
	 * equals primaryColor.
	 */
	private int accentColor = 0xDFFFFFFF;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved as "StatusText" and compared with
	 * the no_track placeholder when playback stops.
	 */
	private String statusText;

	/**
	 * A value of -1 means not yet resolved. onCreate fills it from StationNames, and the share
	 * actions use it for the station-name fallback text.
	 */
	int siteNameRes = -1;

	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner was requested before the menu item existed. It is applied
	 * in onCreateOptionsMenu and survives recreation through the saved bundle.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Carries the sound type (1 ringtone, 2 notification, 3 alarm) across the permission dialogs
	 * and the system settings round trip. A value of -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, holds the playlist index of the track chosen in the context menu; -1 means
	 * none.
	 */
	private int pendingPermissionType = -1;

	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask playlistTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaybackController cacheStatusLoader;

	/**
	 * Gates the share entry of the context menu.
	 */
	private boolean shareAllowed = true;
	/**
	 * Decides whether the toolbar share item is kept or removed in onCreateOptionsMenu.
	 */
	private boolean shareActionAllowed = true;

	/**
	 * Reused by showToast so that a new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Created on the thread that builds the activity; track-info results are posted through it so
	 * dialog work runs there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests that track 0 start on a fresh launch. It is consumed under the same rules as
	 * autoPlayTrack.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBinding guards against a second bindService call while a bind is in flight. Both
	 * flags are cleared in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All three start false, so the ringtone, notification and alarm entries are neither added to
	 * the context menu nor acted on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * The track-info dialog state is kept in these fields so that onSaveInstanceState can store it
	 * and onCreate can put it back after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. A non-null value in the saved bundle makes onCreate
	 * treat the dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Restored from the bundle and compared by isNewStatus with a stream URI. When they match, the
	 * stream metadata fetch is skipped.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task. The cancel paths in onDestroy and in the progress dialog cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Selects trackIndex in the activity playlist, hands that playlist to the service and asks it
	 * to play the index. Without an adapter item or a service reference nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The same player type value, 3, is written before every command this activity sends
			// to the service.
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Built from the service's own play action and class. startService keeps playback
			// alive independently of this activity's binding.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Nulling the view forces refreshPlaybackState to re-read the now-playing text,
			// because it only sets the title when this field is null.
			trackTitleView = null;

			// When the service is not yet bound, playback state is refreshed later, in
			// onServiceConnected, instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackState();
		}
	}

	/**
	 * Updates title, elapsed time and buttons only when the service is playing this activity's
	 * playlist. Otherwise the controls are left untouched.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 means the service has none, so "0:00" is shown.
				int seekPos = audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");//$NON-NLS-1$

				// Starts the once-per-second progress loop; progressRunner keeps rescheduling
				// itself while playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunner, 1000);
				}
			} else {
				setTimeText("0:00");//$NON-NLS-1$
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are mutually exclusive. If the service is playing some other playlist, the
	 * controls are forced to the not-playing state.
	 */
	private void updateControls(boolean playing) {
		playing = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True only when a service reference exists and its playlist is the same playlist as this
	 * activity's. The UI updates and the broadcast receiver use it as their guard.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is taken from the reference held by the custom binder; it is
			// null-checked below before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackState();

			// A paused session resumes the blinking time display when the activity reconnects.
			if (audioService != null && isPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// Reconciles the two playlists. If the service holds a non-empty copy of the same
			// playlist, that instance is adopted so the current index and state agree. If it holds
			// nothing or an empty list, the service receives this one. If it holds a different
			// non-empty playlist, it is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play never interrupts playback in progress. It fires only when the service
				// is stopped, or paused on another playlist; paused on this playlist keeps the
				// paused track.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the intent takes precedence. Both requests are cleared
				// even when canAutoPlay is false, so they fire at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service switches to the shared cache file and merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Radio131083_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioCacheService keeps its last reference; only the bound flag and the loader are
			// reset.
			cacheBound = false;
			cacheStatusLoader = null;
		}

	};

	/**
	 * Each tick flips the time view between visible and invisible. This is how a paused state is
	 * shown. The field it reads is declared below, which is fine because run reads it only when it
	 * executes.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Whether or not the time view is visible - used to
	 * make it blink when paused.
	 */
	private boolean titleVisible = false;

	/**
	 * Reads the service position once per run and shows it on the seek bar, if one was found, and
	 * in the time view. It reposts itself one second later only while the service is playing, so
	 * pausing or stopping ends the loop.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						// On this branch seekPos is a valid position; the -1 case below also goes
						// to the seek bar as-is, and the text falls back to "0:00".
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");//$NON-NLS-1$
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");//$NON-NLS-1$
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// super.onCreate must run first so the layout exists before the view lookups below.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131083_activity_title);

		// Replaces the stub with the radio control layout. With NO_ID the inflated root keeps its
		// own id, and if inflation yields nothing the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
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

		// Resolved once; the -1 check skips a lookup if the field is already set.
		if (siteNameRes == -1) {
			siteNameRes = StationNames.getStationId(this);
		}

		boolean showingInfo = false;

		// Restore previous state
		if (savedInstanceState != null) {
			// The restore keys must match those written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingInfo = true;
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
				// Only a non-null saved title is pushed back into the view.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean resume = false;
		if (intent != null) {
			// A recreated activity ignores the auto-play extra, so rotating the screen does not
			// restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			resume = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays track 0, unless it was opened from the playback notification
		// ("fromNotification").
		autoPlayPending = savedInstanceState == null && !resume;

		// When the manager is not already loading, the playlist source is chosen here. Expandable
		// playlists are loaded asynchronously from the saved JSON. Static ones are built at once
		// from the resource arrays and shown with refreshList.
		if (!Radio131083_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131083_track_types,
					R.array.Radio131083_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Allows a saved playlist up to 24 × 60 × 60 × 1000 = 86,400,000 ms old. While a
				// track-info dialog is being restored, the value passed is 0.
				long maxAgeMillis = !showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// The static path builds the playlist synchronously, with automatic load mode, the
				// saved shuffle mode, repeat off and the class name as id.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio131083/radio_playlist_515079_504518_131083";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
						R.array.Radio131083_track_files,
						R.array.Radio131083_track_titles,
						R.array.Radio131083_track_descriptions,
						R.array.Radio131083_track_types
				);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// A load is already running, for example after rotation, so no second request is made.
			// Expandability is recomputed only on a fresh start, because the bundle already
			// restored it otherwise.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio131083_track_types,
						R.array.Radio131083_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner again if the manager is still expanding.
			if (Radio131083_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// The value -1 tells applyToolbarTheme to derive its color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing this activity and the fixed key "material".
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * First step for devices that require system-settings write access. It stores the sound type
	 * and track index, then asks the user. Allow opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; deny or cancel clears the
	 * pending pair.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingRequestCode = type;
		pendingPermissionType = position;

		String queryText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						return;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.maryland"));
						startActivityForResult(intent, 50);
						return;
					}

					default: {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						return;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		};

		showConfirmDialog(queryText, clickListener, cancelListener);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument;
	 * cancelling (back or outside tap) goes to the cancel listener.
	 */
	private void showConfirmDialog(String queryText, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(queryText).
				setPositiveButton(R.string.ALLOW, clickListener).
				setNegativeButton(R.string.DENY, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings round trip started in requestWriteSettings. Access
		// is rechecked with canWriteSettings because the result code from that screen is not used.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Continues to the storage permission step with the type and track index saved
				// before leaving.
				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					requestSetSound(pendingRequestCode, pendingPermissionType);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings grant, so it always returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Second step: needs WRITE_EXTERNAL_STORAGE before the sound can be set. The sound type
	 * doubles as the permission request code, so onRequestPermissionsResult can map the answer
	 * back. Example: alarm on track 4 calls requestSetSound(3, 4); if granted, setMediaAsSound(4,
	 * TYPE_ALARM) runs.
	 */
	private void requestSetSound(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, this explains first and only
			// requests the permission if the user taps Allow.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String queryText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								return;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio131083.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								return;
							}

							default: {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								return;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				};

				showConfirmDialog(queryText, clickListener, cancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			// The answer arrives in onRequestPermissionsResult, so the pending pair is kept here
			// instead of cleared.
			return;
		}

		// The permission is already held, so the sound is set right away.
		switch (requestCode) {
			case 1:
				setMediaAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setMediaAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setMediaAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared once the action is dispatched, so a later permission callback cannot replay it.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The request codes 1, 2 and 3 are the sound types passed from requestSetSound.
			// pendingPermissionType supplies the track index saved before the request.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the playlist's playback state each time the activity
		// leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable playlist is refreshed according to the
		// manager's status: an expanded one is expanded again, and a saved one is reloaded with
		// the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio131083_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
		// it is not running, and the flags prevent a second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop nulls them again, so
		// repeated starts never register twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Has effect only if the service is already connected; otherwise onServiceConnected does
		// the refresh.
		refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the expandable playlist unless the manager is already in the middle of a save.
		if (playlistExpandable && !Radio131083_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbinding here pairs with the bind in onStart; resetting serviceBinding lets the next
		// onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references forces fresh lookups after restart; the seek bar is
		// looked up again only in the Stopped state handler.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Storing the pending item lets onCreate restore the progress dialog state after
		// recreation.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown and its view exists;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Keeps the share action always visible in the toolbar with the share icon, or removes it
		// entirely.
		if (shareActionAllowed) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class's three-argument overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean consumed;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}

			case R.id.refresh: {
				// Refresh saves the scroll state, then starts a full expansion; the spinner runs
				// until PLAYLIST_EXPANDED or an expanding error arrives.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			}

			// Share text priority is: the service's now-playing text (skipping the no_track
			// placeholder) plus the item URI when shareable; otherwise a description of the
			// activity playlist's current item; otherwise the station name.
			case R.id.share: {
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isShareable()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}

				// Falls back to "listening to" with the station name when nothing else produced
				// text.
				if (title.length() == 0) {
					title = getString(R.string.listening_to,
							StationNames.getStationName(this, siteNameRes));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				consumed = true;
				break;
			}

			// Shuffle items return unconsumed after changing the mode, so the base class also sees
			// them.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			}

			default: {
				consumed = false;
				break;
			}
		}

		// Unconsumed items go to the base class, whose answer is returned.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

		// Note: the id field of menu items is the index of the track, whereas the
		// group id identifies the action.

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Menu group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
			// info) and the item id carries the track index; onContextItemSelected decodes both.
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.title);

				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a device with telephony.
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so it goes straight to the base class.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1: {
					// Sound actions check write-settings access first and go through
					// requestWriteSettings only when it is missing; both paths end in
					// requestSetSound.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestSetSound(1, itemId);
						} else {
							requestWriteSettings(1, itemId);
						}
						return true;
					}
					break;
				}

				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSetSound(2, itemId);
						} else {
							requestWriteSettings(2, itemId);
						}
						return true;
					}
					break;
				}

				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSetSound(3, itemId);
						} else {
							requestWriteSettings(3, itemId);
						}
						return true;
					}
					break;
				}

				case 4: {
					if (shareAllowed) {
						String title;
						Intent sendIntent = null;

						// Shares one track's description, or the station name when the description
						// is empty; a missing playlist or item only shows an error toast.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								title = describeTrack(currentItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to,
											StationNames.getStationName(this, siteNameRes));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				}

				// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
				// metadata fetch.
				case 6: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							currentItem.type.isLiveStream();
							trackInfoItem = currentItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// Queues a download that starts playback when done. The autoplay PendingIntent
				// targets AudioService with the track index, playlist id, manager prefix and
				// title. A nested PendingIntent reloads the saved playlist first.
				case 11: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// NotificationIds.next(), so they do not replace one another.
							int id = NotificationIds.next();
							Playlist autoplayPlaylist = playlist;
							String trackTitle = currentItem.title;

							Intent autoplayIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);

							autoplayIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", itemId);
							autoplayIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
							if (autoplayPlaylist != null) {
								autoplayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", autoplayPlaylist.id);
							}
							autoplayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
									Radio131083_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.fenvetor.maryland.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Radio131083_PlaylistManager.createLoadIntent(this, "Radio131083_playlist.json");
							autoplayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

							PendingIntent autoplayPendingIntent =
									PendingIntent.getService(this,
											id,
											autoplayIntent,
											0);
							if (autoplayPendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							// Uses the bound cache service directly when available, otherwise
							// sends a DOWNLOAD intent carrying the same URI and autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(currentItem.uri, false, true, autoplayPendingIntent);
							} else {
								Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						// Downloads without autoplay; live streams and non-downloadable items fall
						// through.
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(currentItem.uri);
								return true;
							}
							Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);

							startService(intent);
							return true;
						}
					}
					break;
				}

				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.uri);
							return true;
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				case 16: {
					// Pause the specified track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
					break;
				}

				case 17: {
					// Stop the specified track
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
					break;
				}

				// Resets the stored progress of the chosen track to 0, stopping playback first if
				// it is the current track, then redraws the list.
				case 18: {
					// Clear the specified track
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Deletes the cached file through the bound service, or through a DELETE intent
				// when not bound.
				case 19: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(currentItem.uri);
								return true;
							}
							Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.maryland.extra.FROM_URI", currentItem.uri);

							startService(intent);
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// Cases that break out of the switch without acting still report the item as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException. The callers in this class pass only the alarm, ringtone and
	 * notification constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}

	/**
	 * Validates before handing off to SetRingtoneService: external storage mounted, playlist
	 * present, index valid, not a live stream, and a ringtone only on a phone. Each failure shows
	 * a toast naming the sound type where relevant.
	 */
	private void setMediaAsSound(int menuItemId, final int ringtoneType) {
		if (!isExternalStorageWritable()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// Guards the index with isValidIndex, because it comes from a menu item id or the
			// saved pending pair.
			AudioItem currentItem = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service receives the item, the playlist folder and the sound type; its
					// result broadcasts go to SetRingtoneReceiver.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", currentItem);
					ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play: {

				// Play pushes the activity playlist to the service and starts at the playlist's
				// current index, or index 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.prev: {
				// Previous and next go to the service when it is playing this playlist. Otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}
			case R.id.next: {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				// Toggles between sequential and shuffle and shows a toast describing the new
				// mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat: {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode counts
				// as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}

				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity playlist and the service playlist (possibly the same
	 * object), then persists its name under "PLAYLIST_MODE", which getPlaylistMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the stored mode is in place before this method
				// returns.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the repeat mode on the service and the activity playlist and persists it under
	 * "REPEAT_MODE". The loaded and expanded playlist handlers reset repeat to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; null always yields false.
	 */
	private boolean isNewStatus(String currentStatus) {
		return currentStatus != null && !currentStatus.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with an empty text and then reused with setText.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int primaryColor) {
		// Without an explicit color, take the primary color from the toolbar theme
		if (primaryColor == -1) {
			// A value of -1 is the sentinel for "use the theme". Because -1 is 0xFFFFFFFF, an
			// explicit opaque white is treated the same way. If the theme attribute resolves to 0,
			// primaryColor keeps its previous value.
			int toolbarThemeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResource != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResource));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// The accent defaults to the primary color and is refined only when the toolbar theme
		// resolves.
		this.accentColor = this.primaryColor;
		int toolbarThemeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResource != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResource),
					this.primaryColor);
		}

		// SRC_IN tints the button images with the primary color while keeping their shapes.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.primaryColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.maryland.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist currentPlaylist;

			// currentPlaylistIsActive is computed before the field is replaced, so it compares the
			// service with the previous playlist. The service gets the new one only if it had none
			// or was on that same playlist.
			if ("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean currentPlaylistIsActive =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Adopts the manager's playlist, resets repeat to OFF and applies the saved
				// shuffle mode before syncing, showing and saving it.
				currentPlaylist = Radio131083_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (currentPlaylistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackState();

					if (audioService != null && isPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was found, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED but without savePlaylist, because the expand
				// request asked the manager to save afterwards. The spinner stops whether or not a
				// playlist arrived.
				boolean currentPlaylistIsActive =
						audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				currentPlaylist = Radio131083_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (currentPlaylistIsActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.maryland.Radio131083.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// for any other text; only expanding errors stop the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every service broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on null or
				// unknown text.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						// Preparing shows the title and pause button, stops the blink and resets
						// the progress to zero.
						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					}

					// Stopped resets progress, shows play and clears the title unless it already
					// shows the no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControls(false);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						// Playing refreshes the state, which also restarts the one-second progress
						// loop.
						refreshPlaybackState();

						updateControls(true);

						if (blinkRunner != null && timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused: {
						updateControls(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					}

					default:
						break;
				}

				// After any state change the rows are redrawn so their playback indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Non-empty text sent while the service
				// is stopped blanks the title unless it already shows the placeholder.
				boolean goodDescription = trackName != null && trackName.length() != 0;
				if (!goodDescription) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackName = "";
				}

				setTrackTitle(trackName);
			} else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Installs a freshly loaded playlist in the service while keeping its current track. If the
	 * service holds a different playlist it is left alone; if it holds none, the new one is set
	 * directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// The callers assign the field before calling, so this compares the service copy
				// with the new playlist.
				if (!svcPlaylist.isEqualTo((Object) playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep the service's current track selected in the new playlist
					int currentIndex = svcPlaylist.getCurrentIndex();
					// The service's own index is kept only if it still points at the playing item.
					// Otherwise the item is looked up in the new list, first by equality, then by
					// URI. Example: index -1 with the playing item at position 3 of the new list
					// gives 3.
					if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// An unmatched index (-1) leaves the new playlist's own selection as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service state so rows render the right indicator before the service
				// takes the new list.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// Requires a cache service reference and a non-empty name; the path comes from the service
		// and must exist on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio131083);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position written by savePlaybackState, defaulting to the first row.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Handles auto-play under the same rule as onServiceConnected: only when the service is
		// stopped, or paused on another playlist. Both requests are cleared once a service is
		// available.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Position can be -1 when selecting sections
		if (position < 0) {
			// Negative positions are ignored.
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131083_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Asks the manager service to load the saved JSON if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.fenvetor.maryland.Radio131083.PlaylistManager.action.LOAD", null, this, Radio131083_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131083_playlist.json");
		loadPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.fenvetor.maryland.Radio131083.PlaylistManager.action.SAVE", null, this, Radio131083_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131083_playlist.json");

		// The playlist is placed in the manager's static slot before the service starts, so the
		// save sees this instance.
		Radio131083_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the stored "PLAYLIST_MODE" name, then the activity playlist's mode, then
	 * the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Seeds the manager with a playlist built from the expander settings, then sends the resource
	 * array ids and file name. It asks for a save after expanding and starts the spinner until
	 * PLAYLIST_EXPANDED or an error arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.fenvetor.maryland.Radio131083.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131083_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio131083/radio_playlist_515079_504518_131083";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		// The seeded playlist must be in place before startService below.
		Radio131083_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio131083_track_files);
		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio131083_track_titles);
		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio131083_track_descriptions);
		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio131083_track_types);
		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131083_playlist.json");

		expandPlaylistIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);
		startRefreshSpinner();
	}

	/**
	 * Without a menu item yet, only the request is remembered; onCreateOptionsMenu applies it once
	 * the item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current track index in
	 * the activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), for example on an empty list, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private boolean isPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable; read-only media returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds share text as title (album, artist, year), listing only the non-empty parts, plus the
	 * URI when shareable. Example: title "Song", album "A", artist "B", no year gives "Song (A,
	 * B)". Without a title the URI alone is used.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String albumName = audioItem.album;
				String artistName = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtistName || hasYear) {
					String extra = trackTitle + " (";
					if (hasAlbum) {
						extra += albumName;

						if (hasArtistName) {
							extra += ", " + artistName;
						}
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasArtistName) {
						extra += artistName;
						if (hasYear) {
							extra += ", " + year;
						}
					} else if (hasYear) {
						extra += year;
					}

					trackTitle = extra + ")";
				}

				description = audioItem.isShareable() ?
						(trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri : trackTitle;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		// The description is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, description);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).
						setTitle("").
						setView(trackInfoView).
						setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling while a task runs also removes the dialog, so the next showDialog
				// creates a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View line;
		TextView textView;
		View notAvailableTitle;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section's heading, divider and text are shown only when that value is
				// non-empty, and hidden otherwise; a missing title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					notAvailableTitle =
							trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					notAvailableTitle =
							trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					notAvailableTitle =
							trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					notAvailableTitle =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					notAvailableTitle =
							trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restoring the scroll is posted, so it runs after the text has been
							// laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (notAvailableTitle != null) {
							notAvailableTitle.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Managed dialogs call onPrepareDialog on every show, so each show of this dialog
				// starts a new fetch for trackInfoItem.
				AudioItem requestedItem = trackInfoItem;
				if (requestedItem != null) {
					if (requestedItem.type.isLiveStream()) {
						// Live streams use StreamMetadataTask. A URI equal to lastBadHtml skips
						// the fetch and shows empty info.
						if (isNewStatus(requestedItem.uri)) {
							trackInfoItem = requestedItem;
							StreamMetadataTask.Callback callback = new Radio131083StreamCallback(this, requestedItem);
							StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{requestedItem.uri});
						} else {
							showTrackInfo(requestedItem, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = requestedItem;
						TrackInfoCallback assetInfoListener = new Radio131083TrackInfoCallback(this, requestedItem);
						if (requestedItem.isAsset()) {
							// Local asset
							AssetInfoTask assetTask = new AssetInfoTask(assetInfoListener);
							trackInfoTask = assetTask;
							try {
								// Assets live under the playlist folder. Example: folder "audio"
								// with URI "a.mp3" opens "audio/a.mp3".
								String audioPath = requestedItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									audioPath = audioFolder + "/" + audioPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(audioPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// A failed open clears the pending task and item and posts the
								// no-info runnable.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio131083NoInfoRunnable(this, requestedItem));
								}
							}
						} else {
							// Items that are neither live streams nor assets are read from their
							// URI by UrlInfoTask.
							UrlInfoTask urlTask = new UrlInfoTask(assetInfoListener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{requestedItem.uri});
						}
					}
				} else {
					if (handler != null) {
						// With no item to look up, the error runnable is posted.
						handler.post(new Radio131083ErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Called with a fetched or empty result. It clears the pending task and item at once, and the
	 * dialog work is posted through the handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String html = "";
					// The empty result is compared by reference with TrackInfo2.empty(); in that
					// case only the item title is shown.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
					} else {
						String titleString = info.getSongTitle();
						String lineBreak = System.getProperty("line.separator");
						// Appends the song title after two line separators, for example item
						// title, blank line, then song title.
						trackInfoTitle = titleString.length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
						int status = info.status;
						// A non-zero status selects the online text, 0 selects offline; the
						// listener and bitrate lines follow, each separated by a line break.
						html += getString(status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						html += lineBreak;
						html += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						html += lineBreak;
						html += getString(R.string.metadata_peak_listeners, info.peakListeners);
						html += lineBreak;
						html += getString(R.string.metadata_max_listeners, info.maxListeners);
						html += lineBreak;
						html += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = html;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are filled before showDialog because onPrepareDialog reads them
					// to populate the views.
					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * These package-level helpers let code outside the class reset the pending info task, the
	 * scroll offset and the pending item.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		trackInfoItem = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// The value -1 means no primary swatch; the accent color is then applied as the controls'
		// tint color.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Background reconciliation of cache flags with the files on disk and the current playback
	 * state. The activity field must be set before execute, because the task has no constructor
	 * and reads the activity's fields from the worker thread.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Radio131083 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is on another playlist, samePlaylist is false, so no row is
					// treated as current.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.playlist.size();
					// The loop checks isCancelled on every item so a cancel from onStop ends it
					// early.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							// Flagged items lose the flag when caching is off or their file is
							// gone. Unflagged DOWNLOADED items gain it if the file exists,
							// otherwise they return to NONE.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(fromUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading when auto-download is on. Rows still
							// marked PLAYING or STREAMING that are not the current track become
							// STOPPED.
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
								activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track's row takes the service state: STREAMING or PLAYING
						// while playing, PAUSED when paused. When the service is neither, the row
						// is skipped.
						if (samePlaylist && isCurrent) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(fromUri, newState);
							result = true;
						}
					}
				} else {
					// Without a service, only the cache flags are reconciled; playback states are
					// left as they are.
					int playlistCount = activity.playlist.size();
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromUri = audioItem.uri;
						if (activity.audioCacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(fromUri, true);
								} else {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only when a change was made and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
