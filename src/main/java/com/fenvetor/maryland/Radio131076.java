/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it intents, so the service keeps playing after this screen goes away. The playlist is
 * either built at once from resource arrays or loaded, expanded and saved by
 * Radio131076_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * turns into a new `playlist` and a list refresh. AudioServiceReceiver mirrors the service's state
 * changes, position and now-playing text into the controls, but only while the service holds this
 * playlist (isPlaylistActive). Track details come from background tasks started in onPrepareDialog
 * while a progress dialog is up; their callbacks end in showTrackInfo. onStart binds the service
 * and registers the receivers, and onStop undoes both, so `audioService`, the receivers and the
 * auto-play flags are shared state that each of those paths checks for null or consumes once.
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
 * Radio activity
 */
public class Radio131076 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	private static boolean BLINK_TIME_DISPLAY = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, with the fixed key "material".
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	/** Codes for saving instance state objects. */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The keys from here to STATUS_TEXT are written in onSaveInstanceState and read back in
	 * onCreate, so both sides must use the same constant or a value is lost across recreation.
	 */
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Holds lastBadHtml, so the last URL whose stream metadata failed still suppresses a repeat
	 * lookup after the activity is recreated.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Holds the parcelable infoItem. Its presence in onCreate means a lookup was in progress, and
	 * that makes onCreate pass 0 instead of PLAYLIST_REFRESH_AGE to loadPlaylist.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TITLE = "TrackInfoTitle";
	private static final String ALBUM = "TrackInfoAlbum";
	private static final String ARTIST = "TrackInfoArtist";
	private static final String YEAR = "TrackInfoYear";
	private static final String SHOUTCAST = "TrackInfoShoutcast";
	private static final String DESCRIPTION = "TrackInfoDescription";
	/**
	 * Holds progressPending, so a refresh spinner asked for before the options menu existed is
	 * started once onCreateOptionsMenu runs.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/** Shown when track info is displayed. */
	private static final int ID_DIALOG_TRACK_INFO = 2;

	/** Shown while waiting for metadata from the server. */
	private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The three codes double as runtime permission request codes and as the choice of sound type:
	 * setRingtoneOrRequestPermission and onRequestPermissionsResult both map 1 to ringtone, 2 to
	 * notification and 3 to alarm.
	 */
	private static final int REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_ALARM_SOUND = 3;
	/**
	 * Kept apart from 1 to 3 so onActivityResult knows the user is returning from the system
	 * write-settings screen rather than from a permission prompt.
	 */
	private static final int REQUEST_CODE_MANAGE_SYSTEM_WRITE_SETTINGS = 50;

	/**
	 * Context menu items carry the action in their group id and the playlist row index in their
	 * item id; onContextItemSelected switches on the group and passes the item id on as the track
	 * index.
	 */
	private static final int MENU_ITEM_GROUP_RINGTONE = 1;
	private static final int MENU_ITEM_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_GROUP_ALARM_SOUND = 3;
	private static final int MENU_ITEM_GROUP_SHARE = 4;
	private static final int MENU_ITEM_GROUP_TRACK_INFO = 6;
	private static final int MENU_ITEM_GROUP_PLAY_HIDDEN_AT_POSITION = 11;
	private static final int MENU_ITEM_GROUP_CREATE_AUDIO_FILE_IF_NECESSARY = 12;
	private static final int MENU_ITEM_GROUP_CANCEL_AUDIO_FILE_DOWNLOAD = 13;
	private static final int MENU_ITEM_GROUP_PLAY_VISIBLE = 14;
	private static final int MENU_ITEM_GROUP_PLAY_HIDDEN = 15;
	private static final int MENU_ITEM_GROUP_PAUSE = 16;
	private static final int MENU_ITEM_GROUP_STOP = 17;
	private static final int MENU_ITEM_GROUP_REPLAY_FROM_START = 18;
	private static final int MENU_ITEM_GROUP_DELETE_AUDIO_FILE = 19;

	/**
	 * Put into every play intent as EXTRA_PLAYER_TYPE and assigned to audioService.playerType
	 * whenever this activity hands the service a playlist.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;
	/**
	 * 86,400,000 ms is 24 hours; sent as the maximum age of the saved playlist file in load
	 * requests from onCreate and onRestart.
	 */
	private static final long PLAYLIST_REFRESH_AGE = 86400000L;
	/**
	 * One file name is used by the load, save and expand requests and by the load PendingIntent,
	 * so all of them work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio131076_playlist.json";
	private static final String EXTRA_TRACK_INDEX = "com.fenvetor.maryland.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.fenvetor.maryland.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.fenvetor.maryland.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.fenvetor.maryland.extra.AUTOPLAY";
	/**
	 * Used to ask AudioCacheService for a download through startService when the activity has no
	 * bound reference to it.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.fenvetor.maryland.AudioCache.action.DOWNLOAD";

	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private MenuItem refreshItem;
	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xdf; used as the control tint until applyToolbarColor replaces it.
	 */
	private int iconColor = 0xdfffffff;
	private int themedColor = 0xdfffffff;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped by each blinker tick to choose the next visibility of the time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cancelled and cleared in onStop so a running reconciliation stops with the screen.
	 */
	private Radio131076.CacheUpdateTask cacheUpdateTask;
	/**
	 * Last text given to the track title, kept even when the view is missing; saved in the bundle
	 * and compared with the no_track string to decide whether to blank the title on stop.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showMessage, so quick repeated taps replace its text rather than
	 * stacking several toasts.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on the main thread, so task callbacks can post dialog and view
	 * work back to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * The list shown on screen. It can be swapped for the service's own object when both are the
	 * same playlist, or for the one the playlist manager just loaded.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaybackController cacheQuery;

	/**
	 * serviceBound is set only when the connection arrives; bindRequested stops onStart from
	 * binding a second time while that is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Row to start when the service connects or the list is built; -1 means none. Only read from
	 * the launch intent on a fresh start.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh start not opened from a notification. Whichever of onServiceConnected or
	 * refreshPlaylistView first has both a playlist and a service consumes it and starts row 0 if
	 * allowed.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays; it gates loading, saving and the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by startRefreshAnimation when no refresh item exists yet, so the spinner can be started
	 * later.
	 */
	private boolean progressPending;
	private boolean configChanging;
	/**
	 * Request code and row of a ringtone-type action awaiting a permission; -1 for none. They
	 * survive the trip to the permission prompt or the settings screen so the action can resume.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrackIndex = -1;

	/** The cancelable task. */
	TrackInfoTask infoTask;

	/** The current item being processed. */
	AudioItem infoItem;

	/** The last URL for which obtaining shoutcast metadata failed. */
	volatile String lastBadHtml;

	/** Is the dialog being displayed? */
	boolean showingTrackInfo;

	/** The formatted track info title. */
	String trackInfoTitle;

	/** The formatted track album. */
	String trackAlbum;
	/** The formatted track artist. */
	String trackArtist;

	/** The formatted track year. */
	String trackYear;

	/** The formatted shoutcast info. */
	String trackShoutcast;

	/** The formatted detailed track info. */
	String trackDescription;

	/**
	 * Vertical scroll of the track info dialog; saved only while it shows, restored in
	 * onPrepareDialog and set to 0 for each new set of info.
	 */
	int trackInfoScrollY;

	/** The loaded view of the dialog. */
	private View trackInfoView;

	/** Station ID. */
	int stationId = -1;

	/**
	 * Handles binding to AudioService: adopts or hands over the playlist and then consumes any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the code below checks the result for
			// null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service playing this playlist starts the blinking time at once, without
			// waiting for a state broadcast.
			if (audioService != null && isPlaylistActive()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds the same playlist, the activity adopts the service's
			// object so both share one current index and state; if the service holds none or an
			// empty one, it is given this activity's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
				}
				// Auto-play may start only when the service is stopped, or paused on another
				// playlist. A service paused on this playlist is left paused so the user's
				// position is not replaced.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the launch intent wins over the generic pending flag;
				// both are cleared either way so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// With no explicit track, a pending auto-play starts the first row.
				if (autoPlayPending) {
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection switches the cache service to its shared data file and merges this activity's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Radio131076_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Both the bound flag and the cached query object are dropped, so later code sees the
			// cache service as unavailable.
			cacheBound = false;
			cacheQuery = null;
		}
	};

	/** Toggles the time display while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks before the time view has been looked up do nothing.
			if (currentTimeView != null) {
				// Each tick flips visibility, so the time blinks at the BlinkTimer's interval while
				// playback is paused.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the playback position once per second while the service plays; it reposts itself only
	 * while isPlaying() is true, so pausing or stopping ends the loop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						// The seek bar is set even for -1 so it matches the "0:00" text.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio131076.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time text is updated and the next tick is posted on
				// the time view.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(Radio131076.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as intents; previous and next only go to the service
	 * when it plays this playlist, otherwise they move the local selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// The playlist is handed over first so the play intent's track index refers to this
		// activity's list; with no playlist the index sent is 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_STREAM;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, only the highlighted row moves and the list
			// is redrawn; nothing starts playing.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// MANUAL marks this as a user step rather than an end-of-track advance.
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so one tap always ends in one of the
			// two modes.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist getRepeatMode
			// gives OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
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
				default:
					break;
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The item id is the row index placed by onCreateItemContextMenu; -1 means the item is not one
	 * of these rows and goes to the superclass. Every case that breaks ends at the final return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Only records the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup for infoItem.
			case MENU_ITEM_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						infoItem = selectedItem;
						showDialog(ID_DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// The write-settings grant is checked first; only with it does the flow go on to the
			// storage permission and then the ringtone service.
			case MENU_ITEM_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_RINGTONE, id);
					}
					return true;
				}
				break;
			case MENU_ITEM_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_NOTIFICATION_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_NOTIFICATION_SOUND, id);
					}
					return true;
				}
				break;
			case MENU_ITEM_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_ALARM_SOUND, id);
					}
					return true;
				}
				break;
			// The share text comes from describeItem; an empty result falls back to the station
			// name.
			case MENU_ITEM_GROUP_SHARE:
				if (!shareEnabled) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String message = describeItem(selectedItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			case MENU_ITEM_GROUP_PLAY_HIDDEN_AT_POSITION:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					// Only items that can be downloaded and are not live streams are fetched and
					// then played.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Every PendingIntent gets its own request code from NotificationIds.
						// PendingIntent.getService with flags 0 would otherwise return an earlier
						// matching PendingIntent with its old extras.
						int requestCode = NotificationIds.next();
						// The PendingIntent below sends a play intent to AudioService once the
						// download completes, carrying row, player type, playlist id, manager
						// prefix and title.
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, id);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
							Radio131076_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for loading the saved
						// playlist file, so it holds what the playlist manager needs to load that
						// list.
						Intent loadIntent = Radio131076_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service downloads directly; otherwise the same request
							// goes out as a started-service intent with autoplay on.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								// Ask service to download file and play it afterwards
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// No PendingIntent could be made, so nothing was sent.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case MENU_ITEM_GROUP_CREATE_AUDIO_FILE_IF_NECESSARY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					// The same downloadable, non-live test as the play case, but the file is only
					// stored and not played.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(selectedItem.uri);
							return true;
						}
						// Ask service to download file without playing it
						Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case MENU_ITEM_GROUP_CANCEL_AUDIO_FILE_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case MENU_ITEM_GROUP_PLAY_VISIBLE:
			case MENU_ITEM_GROUP_PLAY_HIDDEN:
				// Both play groups start the row through playTrack, which checks the row and the
				// service itself.
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_ITEM_GROUP_PAUSE:
				// Pause and stop act only on the row that is current in the playlist the service
				// holds; other rows fall through and still return true.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_ITEM_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id)) {
					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case MENU_ITEM_GROUP_REPLAY_FROM_START:
				// For the current row playback stops and the saved progress goes to 0; for another
				// row only the progress is reset, which needs the cache service. The list is
				// redrawn when anything changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = PLAYER_TYPE_STREAM;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_ITEM_GROUP_DELETE_AUDIO_FILE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						// A bound cache service deletes directly; otherwise the URI goes out in a
						// DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}
						// Ask service to delete file
						Intent intent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the text inside the listening_to string. Title with artist "A" and year "1999" but no
	 * album gives "Title (A, 1999)"; a shareable item adds " " and its URI; with no title the URI
	 * alone is used; a null item gives empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// present, with the present parts joined by ", " in that order.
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
				text = title;
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Rows outside the playlist get no entries. Only track info, ringtone, notification sound,
	 * alarm sound and share are added here; the other group ids handled in onContextItemSelected
	 * are not added by this method.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
		// Called when the user long-presses an item to display a context menu
		if (playlist != null && playlist.isValidIndex(rowIndex)) {
			AudioItem item = playlist.getItem(rowIndex);
			if (item != null) {
				// Track info is offered only when the row has an item; otherwise a generic header
				// is used.
				menu.setHeaderTitle(item.title);

				menu.add(MENU_ITEM_GROUP_TRACK_INFO, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Setting a ringtone is offered only on devices that report a phone radio.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(MENU_ITEM_GROUP_RINGTONE, rowIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_ITEM_GROUP_NOTIFICATION_SOUND, rowIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_ITEM_GROUP_ALARM_SOUND, rowIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_ITEM_GROUP_SHARE, rowIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131076_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onItemClick(int rowIndex) {
		// Negative rows are ignored before playTrack is called.
		if (rowIndex < 0) {
			return;
		}
		playTrack(rowIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionRequestTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen the permission is checked again; if now granted, the
		// stored request goes on to the storage permission step, otherwise it is dropped.
		if (requestCode == REQUEST_CODE_MANAGE_SYSTEM_WRITE_SETTINGS) {
			boolean canSet = canWriteSettings();
			if (canSet) {
				if (permissionRequestCode != -1 && permissionRequestTrackIndex != -1) {
					setRingtoneOrRequestPermission(permissionRequestCode, permissionRequestTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls, restores saved fields, picks up auto-play from the launch intent and
	 * then chooses how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131076_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated controls with the id their layout gives them.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Views are looked up only if not already held, and listeners are set only on views that
		// exist.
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
		// The layout must contain this RecyclerView; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; -1 marks it as not yet known.
		if (stationId == -1) {
			stationId = StationNames.getStationId(this);
		}

		// A saved infoItem means a track info lookup was running when the activity was torn down.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			infoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (infoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TITLE);
			trackAlbum = savedInstanceState.getString(ALBUM);
			trackArtist = savedInstanceState.getString(ARTIST);
			trackYear = savedInstanceState.getString(YEAR);
			trackShoutcast = savedInstanceState.getString(SHOUTCAST);
			trackDescription = savedInstanceState.getString(DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the last title text so the controls are not blank before the service
			// reports.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh start, so a rotation does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A launch from a notification is there to show the current playback, so it must not start
		// row 0.
		autoPlayPending = savedInstanceState == null;
		if (fromNotification) {
			autoPlayPending = false;
		}
		// If the playlist manager is not already loading, an expandable playlist is requested by
		// broadcast and a plain one is built here at once. If a load is running, the activity
		// waits for its broadcast and shows the spinner if the manager is expanding.
		if (!Radio131076_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131076_track_types,
				R.array.Radio131076_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When track info was showing or being fetched, 0 is sent instead of the 24-hour
				// age.
				final long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_REFRESH_AGE;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio131076/radio_playlist_515079_504518_131076";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio131076_track_files,
					R.array.Radio131076_track_titles, R.array.Radio131076_track_descriptions,
					R.array.Radio131076_track_types);
				// A built playlist loads automatically, keeps the saved shuffle mode and starts
				// with repeat off; its id is the class name, which isSamePlaylist comparisons can
				// use.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio131076_track_types,
					R.array.Radio131076_track_files);
				// After recreation these flags came from the bundle; only a fresh start works them
				// out again.
				needRefreshAction = playlistExpandable;
			}
			if (Radio131076_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case ID_DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null /* root */);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle("").setView(trackInfoView)
					.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			case ID_DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait stops the task and drops the item; removeDialog makes the
				// next showDialog build a fresh dialog, so onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its own icon, or removed altogether.
		if (showShareAction) {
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
		// The refresh item reference is kept only when refresh is wanted; a spinner requested
		// before the menu existed starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that leave handled false, including the shuffle ones, go on to the superclass,
		// whose answer is returned.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* toastMessage */);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* toastMessage */);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null /* toastMessage */);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* toastMessage */);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* toastMessage */);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				// Uses the service's now-playing text unless it is empty or the no_track text, and
				// adds the current item's URI if it may be shared. Without a service track, the
				// playlist's current item is described; failing both, the station name is used.
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareable()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					message = describeItem(item2);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == ID_DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title = trackInfoTitle;
					// An empty title shows a placeholder, so the dialog never has a blank heading.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}

				// Artist, album, year, stream statistics and description all follow one pattern:
				// heading, divider and text are VISIBLE when the value is non-empty and GONE
				// otherwise, so no empty section is left.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out, rather than against the old content size.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = infoItem;
			if (item != null) {
				// For a live stream, metadata is fetched only when the URL differs from the last
				// failure; otherwise the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewFailedUrl(item.uri)) {
						infoItem = item;
						StreamMetadataTask shoutcastInfoTask = new StreamMetadataTask(new Radio131076StreamCallback(this, item));
						infoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					infoItem = item;
					TrackInfoCallback trackInfoListener = new Radio131076TrackInfoCallback(this, item);
					// Asset paths are prefixed with the playlist folder when it is set: folder "a"
					// and URI "b.mp3" open "a/b.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						this.infoTask = assetInfoTask;
						try {
							String assetFileName = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFileName = assetFolder + "/" + assetFileName;
							}
							assetInfoTask.execute(getAssets().openFd(assetFileName));
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.infoItem = null;
							if (handler != null) {
								handler.post(new Radio131076NoInfoRunnable(this, item));
							}
						}
					} else {
						// Other items are looked up by their URI in a background task.
						UrlInfoTask artworkLoadTask = new UrlInfoTask(trackInfoListener);
						this.infoTask = artworkLoadTask;
						artworkLoadTask.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to look up, so an error runnable is posted.
				if (handler != null) {
					handler.post(new Radio131076ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the activity returns from the background, an expandable playlist follows the
		// manager's status: EXPANDED expands again, SAVED reloads with the 24-hour age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio131076_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_REFRESH_AGE);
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
	 * Invoked by Android when the configuration changes.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here while the activity is kept across a configuration change; onPause sets it back
		// to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read only while the info dialog shows; the info strings and flags
		// are always written.
		super.onSaveInstanceState(outState);
		if (infoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, infoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TITLE, trackInfoTitle);
		outState.putString(ALBUM, trackAlbum);
		outState.putString(ARTIST, trackArtist);
		outState.putString(YEAR, trackYear);
		outState.putString(SHOUTCAST, trackShoutcast);
		outState.putString(DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Bind only if neither bound nor already waiting, so repeated onStart calls create one
		// connection; onServiceConnected does the rest of the setup.
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startServiceIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this,
				AudioService.class);
			startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so registration and removal stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Shows the current state at once if the service is already connected.
		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already running.
		if (playlistExpandable && !Radio131076_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinding also clears bindRequested so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Clearing these references makes the next lookup find the views again; updateNowPlayingUi
		// writes the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int derivedPrimaryColor) {
		// -1 means no toolbar color was found, so the controls' background is left alone.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(derivedPrimaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Tints the player controls; -1 takes the color from the toolbar theme. */
	private void applyToolbarColor(int derivedPrimaryColor) {
		if (derivedPrimaryColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			iconColor = derivedPrimaryColor;
		}
		themedColor = iconColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
		}
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(iconColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
		// The request is stored first because the permission prompt and rationale dialog answer
		// later and must resume the same action; it is cleared once the sound has been dispatched.
		permissionRequestCode = requestCode;
		permissionRequestTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Radio131076.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								return;
							}
							permissionRequestCode = -1;
							permissionRequestTrackIndex = -1;
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionRequestTrackIndex = -1;
						}
					});
				return;
			}
			// Without a rationale to show, the prompt is requested directly;
			// onRequestPermissionsResult finishes the action.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
				requestCode);
			return;
		}
		switch (requestCode) {
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ASK_WRITE_PERMISSIONS_SET_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionRequestTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionRequestTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Opens the system screen for this package; the result comes back in
						// onActivityResult under REQUEST_CODE_MANAGE_SYSTEM_WRITE_SETTINGS.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.fenvetor.maryland"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_SYSTEM_WRITE_SETTINGS);
						return;
					}
					permissionRequestCode = -1;
					permissionRequestTrackIndex = -1;
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionRequestTrackIndex = -1;
				}
			});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ALLOW, listener)
			.setNegativeButton(R.string.DENY, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for ringtones. Each failure shows its own toast; on success SetRingtoneService gets
	 * the item, its folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Asks the playlist manager to load the saved file if it is not older than maxAge; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.fenvetor.maryland.Radio131076.PlaylistManager.action.LOAD", null,
			this, Radio131076_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent refreshIntent = new Intent("com.fenvetor.maryland.Radio131076.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio131076_PlaylistManager.class);
		// A base playlist is built from the resource path and put into the manager's
		// current-playlist slot before the EXPAND request is sent with the resource arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio131076/radio_playlist_515079_504518_131076";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio131076_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio131076_track_files);
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio131076_track_titles);
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio131076_track_descriptions);
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio131076_track_types);
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save again.
		refreshIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	/**
	 * This activity's playlist is placed in the manager's slot before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fenvetor.maryland.Radio131076.PlaylistManager.action.SAVE", null,
			this, Radio131076_PlaylistManager.class);
		saveIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio131076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/** Displays the track info dialog. */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFields(Radio131076.this, item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_DIALOG_TRACK_INFO);
					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * With real info the title becomes item title, two line separators, then the song title if it
	 * is non-empty; for "News" and "Tune" that is "News", blank line, "Tune". Without info only
	 * the title and description are set.
	 */
	private static void setTrackInfoFields(Radio131076 radio, AudioItem item, TrackInfo2 info) {
		String shoutcastInfo;
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			radio.trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + separator + separator + info.getSongTitle() : item.title;
			// A non-zero status reads as online; the listener counts and bitrate each go on their
			// own line.
			shoutcastInfo = radio.getString(info.status != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ separator
				+ radio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners))
				+ separator
				+ radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
				+ separator
				+ radio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
				+ separator
				+ radio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			radio.trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		radio.trackShoutcast = shoutcastInfo;
		// Artist, album and year are always empty here, so onPrepareDialog hides those sections.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.description;
	}

	/**
	 * Lets the callback classes clear lookup state without touching fields directly.
	 */
	void clearTrackInfoTask() {
		infoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		infoItem = null;
	}

	/**
	 * Updates both this playlist and the service's and stores the mode under PLAYLIST_MODE with
	 * commit, which writes before returning, so getShuffleMode sees it at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showMessage(toastMessage);
		}
	}

	/**
	 * The service is told first, then the local playlist, then the mode is saved under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showMessage(toastMessage);
		}
	}

	/** Switches between pause and play buttons. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this playlist; in every other case play is shown, so the
		// user can take over from another playlist.
		boolean playlistActive = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistActive) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private static boolean isFileCached(Radio131076 radio, String filePath) {
		return radio.audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(radio.audioCacheService.getItemPath(filePath)).exists();
	}

	/**
	 * False for null; true for any other URL unless it equals the last failed one.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/** Brings the given playlist in line with the one the audio service is playing. */
	private static void syncPlaylistWithService(Radio131076 radio, Playlist playlist) {
		// Brings the new playlist's current index and playback state in line with the service
		// before handing it over; if the service holds no playlist, it is handed over without
		// these steps.
		if (radio.audioService != null && playlist != null) {
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service playlist object that differs from ours and is not isSamePlaylist the new one
				// belongs to another playlist. In that case the method returns without handing the
				// new playlist to the service, so what the service is playing is left alone.
				if (!servicePlaylist.isEqualTo(radio.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept only if its item is the one the service is
					// playing; otherwise the playing item is looked up in the new playlist by
					// identity and then by URI, and a miss leaves the index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						radio.audioService.getCurrentItem())) {
						AudioItem currentItem = radio.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = radio.audioService.getState();
			}
			radio.audioService.setPlaylist(playlist);
			radio.audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/** Displays a message to the user. */
	private void showMessage(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Sets the text for the time field. */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String text) {
		// Stored even if the view is missing, so the text can be saved and restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The row becomes current even if nothing starts. Playback starts only if the adapter has an
	 * item at that row and the service is known; with no binding yet, the same play intent is also
	 * used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_STREAM;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Cleared so updateNowPlayingUi writes the new title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, scrolls to the row saved by
	 * savePlaybackState, and consumes a pending auto-play if the service is known.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio131076));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds first: the service stopped, or paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isActive) {
					playTrack(0);
				}
			}
			// Consumed only on paths where a playlist and service were both present; otherwise the
			// flag waits for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/** Returns the preferences. */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A saved name wins and valueOf throws if it names no mode; then the playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

	private static Playlist.RepeatMode getRepeatMode() {
		// Always OFF, so a freshly loaded or expanded playlist starts with repeat off.
		return Playlist.RepeatMode.OFF;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with -1 (none fully visible) stored as 0,
			// plus the playlist's state name and current index.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when the service holds a playlist that isSamePlaylist treats as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The time view is made visible on stop so it is not left hidden mid-blink.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// The write-settings grant exists only from API 23; earlier versions always report true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; otherwise any phone type but NONE does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		boolean pending;
		// Without a refresh item the request is remembered in progressPending and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking the bar up if needed.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/** Updates the now playing indicator, the Play/Pause button and the time display. */
	private void updateNowPlayingUi() {
		// Does nothing unless the service plays this playlist. It restarts the once-per-second
		// progress loop while playing and matches the play and pause buttons to the service.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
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

	/** Receives notification from the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Decides first whether the service holds no playlist or this one, because `playlist` is
		 * replaced below. The loaded playlist then takes the current shuffle mode and OFF repeat,
		 * is synced and shown, and is saved.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playListIsTheActivePlaylist = false;
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playListIsTheActivePlaylist = true;
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131076_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(Radio131076.this, playlist);
					refreshPlaylistView();
					savePlaylist();
					// Only a service already on this playlist, or on none, is given the new
					// object, so playback of another playlist is not taken over.
					if (playListIsTheActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
					updateNowPlayingUi();
					// A paused service starts the blink here, as no state broadcast follows a
					// load.
					if (audioService != null && isPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the playlist is built again from its sources.
				expandPlaylist();
				return;
			}
			// Same adoption as a load but with no save, since the expand request already asked for
			// one; the spinner stops whether or not a playlist arrived.
			if ("com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playListIsTheActivePlaylist = false;
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playListIsTheActivePlaylist = true;
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio131076_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylistWithService(Radio131076.this, playlist);
					refreshPlaylistView();
					if (playListIsTheActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.fenvetor.maryland.Radio131076.PlaylistManager.broadcast.ERROR".equals(action)) {
				// An unknown status name makes valueOf throw. Only an expansion error changes the
				// screen, by stopping the spinner.
				String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title, the pause button and a zero position, and
					// ends any blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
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
						// On stop the title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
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
				// The list is redrawn after every state change so the row markers follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty one is blanked while stopped unless
				// the title already shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitleText(nowPlayingText);
				return;
			}
			if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
				&& "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/** Reconciles the cache state of the playlist items with the files and the player. */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Must be set before execute; every step reads playlist and services through it.
		 */
		Radio131076 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsUpdate = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both settings are read once per run. Rules per row: a cached flag without a
				// usable file is cleared; DOWNLOADED without the flag gets it if the file exists,
				// otherwise state NONE; QUEUED rows are downloaded when auto-download is on.
				boolean fileCachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another playlist, so no row
					// counts as the current item.
					AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					needsUpdate = false;
					// The loop checks for cancellation before each row, so onStop's cancel ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean atCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(fileCachingEnabled && isFileCached(activity, cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										needsUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileCachingEnabled && isFileCached(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needsUpdate = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!matchesPlaylist || !atCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}
							// The service's current row gets STREAMING or PLAYING while playing,
							// PAUSED while paused, and is left unchanged otherwise.
							if (matchesPlaylist && atCurrentItem) {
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
								activity.audioCacheService.setItemStatus(uri, newState);
								needsUpdate = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flags and downloaded states are
					// reconciled; play states are left unchanged.
					int count = activity.playlist.size();
					needsUpdate = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (fileCachingEnabled && isFileCached(activity, cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (fileCachingEnabled && isFileCached(activity, cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needsUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Tells onPostExecute whether any row's cache data changed.
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object parameter) {
			Boolean result = (Boolean) parameter;
			// The list is redrawn only after an uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
