/*
 * Runs a radio playlist screen: a track list, play, pause and stop controls and a now-playing
 * line, with playback done by an AudioService that the activity binds to and drives through action
 * intents. The playlist is either built directly from resource arrays or, when expandable, loaded,
 * expanded and saved as JSON by a playlist manager service that reports back through local
 * broadcasts, which PlaylistManagerReceiver turns into adapter updates and service hand-offs.
 * AudioServiceReceiver keeps the title, time text, seek bar and buttons in step with playback, but
 * only while the service holds this activity's playlist. Binding and receiver registration happen
 * in onStart and are undone in onStop, so every service field may be null outside that window. The
 * row context menu offers track info (fetched behind progress dialog 3 and shown in dialog 2),
 * sharing, cache actions and setting a track as a ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted.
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
 * Passes itself to PlaylistAdapter in refreshPlaylistView, which is how row taps reach onItemClick
 * and row menus reach onCreateItemContextMenu.
 */
public class Radio131093 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable is its only user here.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	/**
	 * Kinds of sound a track can be set as. ensureStoragePermission passes these values as the
	 * runtime permission request code and onRequestPermissionsResult routes them back, so they
	 * must not collide with request codes the base class handles, which reach it through the
	 * default branch.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;

	/**
	 * Compared against AudioService.getPosition results; when seen, the time label shows 0:00.
	 */
	private static final int POSITION_INVALID = -1;

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between connect and disconnect of cacheServiceConnection. Callers test
	 * audioCacheService for null and fall back to sending intents to AudioCacheService.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Contents and scroll offset of the track info dialog. showTrackInfo fills them,
	 * onSaveInstanceState saves them and onCreate restores them, so dialog 2 can be rebuilt with
	 * the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while dialog 3 is up; saved as GettingTrackInfo so a
	 * recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's URI equals this value, onPrepareDialog shows the info dialog with empty
	 * metadata instead of starting a StreamMetadataTask.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from Playlist.isExpandable in onCreate or restored from state; decides whether the
	 * playlist goes through the playlist manager service and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not opened from a notification. The first time both a playlist and
	 * the service exist, track 0 starts if the service is idle, and the flag is cleared.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Means the refresh spinner is wanted but the refresh menu item did not exist yet;
	 * onCreateOptionsMenu attaches it once the item exists. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressRunning;
	/**
	 * Keeps the refresh item in the options menu; only set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; its close button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaybackController pendingLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate resolves it through StationNames; used for the station-name fallback in
	 * share text.
	 */
	int stationId = -1;
	/**
	 * Permission flow state: the sound kind (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and, in
	 * pendingRingtoneType, the playlist index of the track to set. Both are -1 when nothing is
	 * waiting, and each path that ends the flow resets them.
	 */
	private int pendingPermRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so repeated mode toggles replace the text on screen instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts until applyToolbarColors replaces it from the toolbar
	 * theme.
	 */
	private int contentColor = 0xdfffffff;
	private int themeColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding; serviceStarted marks
	 * that bindService was already called, so onStart and playTrack do not bind twice while the
	 * connection is still pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Gates for the ringtone, notification and alarm entries of the row menu and their handlers;
	 * with these initial values only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility to apply on the next blink tick; each tick flips it.
	 */
	private boolean controlsBlinking = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track requested by the AutoPlayTrack extra on first creation, -1 when none; it takes
	 * precedence over autoPlayPending and is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the AudioService requested in onStart or playTrack and reconciles the playlist and
	 * any pending auto-play with whatever the service was already doing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first so title, time and buttons reflect playback that was
			// running before this activity bound.
			updatePlaybackUi();
			// A paused track of this playlist makes the time blink, just as the Paused broadcast
			// would.
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Playlist hand-off: if the service already holds a playlist with the same identity,
			// the activity adopts the service's instance so both share one current index and
			// state; if the service holds none or an empty one, it receives the activity's. A
			// different non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The adapter may not exist yet while the playlist is still loading.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Auto-play only starts over an idle service: stopped, or paused on some other
				// playlist. Anything playing, or a pause on this playlist, blocks it.
				boolean canStart = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index wins over the generic auto-play of track 0.
				// Either request is cleared after one attempt even if canStart was false, so a
				// later reconnect cannot restart it. Example: index 3 with the service stopped
				// plays track 3; with the service playing, nothing starts and the index is
				// dropped.
				if (autoPlayTrackIndex >= 0) {
					if (canStart) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; as soon as it binds, the cache service is handed the two
	 * fixed file names.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Radio131093_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Each tick flips the time label between visible and invisible; stopBlinking forces it back to
	 * visible. While there is no time view, ticks do nothing and the phase is kept.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(controlsBlinking ? View.VISIBLE : View.INVISIBLE);
				controlsBlinking = !controlsBlinking;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and reposts itself; when playback stops the
	 * chain ends, and updatePlaybackUi or the Playing broadcast starts it again. A position equal
	 * to POSITION_INVALID shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// With a seek bar, bar and label both move and the repost goes through the bar;
				// without one, only the label moves and the repost goes through the label view.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != POSITION_INVALID) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != POSITION_INVALID) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Result of the storage request made in ensureStoragePermission, whose request code is the
	 * sound kind. On grant, the index held in pendingRingtoneType is set as that kind; on denial
	 * nothing happens. The pending state is cleared in every case, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Set up the Share menu item
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Set up the Refresh menu item
		if (needRefreshAction) {
			// The spinner may have been requested before the menu existed; attaching it now
			// through showRefreshProgress also clears progressRunning.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			// A null item tells showRefreshProgress there is nothing to attach a spinner to.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items not handled here fall through to the base class; handled ones return true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Share text in priority order: the service's now-playing text unless it is the no_track
		// placeholder, followed by the current item's URI when shareable; otherwise the playlist's
		// current item via buildNowPlayingText; otherwise the station name. Example: now-playing
		// text Song and a shareable item give listening_to(Song), a space, then the URI.
		case R.id.share: {
			String msg = "";
			if (audioService != null && audioService.hasTrack()) {
				String payload = audioService.getNowPlayingText();
				if (payload != null && payload.length() > 0 && !payload.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, payload);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;
			break;
		}
		// Stores the scroll position first, then asks the playlist manager to rebuild the
		// playlist; the result comes back as PLAYLIST_EXPANDED.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists; a null message means
		// setRepeatMode stores the choice without a toast.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Stopping goes through startService with the service's stop action, just like the Stop
		// button.
		case R.id.stop:
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Routes control bar and indicator clicks by view id; each branch returns after handling its
	 * view.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and asks it to start at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}

			if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				return;
			}

			if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				return;
			}

			// When the service holds this playlist, previous and next are sent to it. Otherwise
			// only the local cursor moves and the list redraws so the highlighted row follows;
			// nothing starts playing.
			if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

			// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode stores the choice and shows
			// the matching toast.
			if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			}

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or null mode
			// counts as OFF, so the first tap then selects ONE_TRACK.
			if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	/**
	 * Row tap: negative positions are ignored, any other starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the info fields and swaps the progress dialog for dialog 2. The work is posted to
	 * handler, so it runs after the current UI callback returns; when called from
	 * onPrepareDialog(3), dialog 3 is fully shown before removeDialog(3) takes it down.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// With the task and item cleared first, the progress dialog's cancel listener has nothing
		// left to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		Handler handler2 = handler;
		if (handler2 != null) {
			handler2.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String crLf = System.getProperty("line.separator");
					String shoutcast;
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as no metadata. Example: item title Station and song title Live set
					// give Station, two line separators, then Live set.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crLf + crLf + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Any nonzero status shows as online. Listener counts, peak, maximum and
						// bitrate are joined with the platform line separator into one block.
						String status = getString(trackInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
						String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
						String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
						String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
						shoutcast = status + crLf
								+ currentListeners + crLf
								+ peakListeners + crLf
								+ maxListeners + crLf
								+ bitrate;
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, so dialog 2 hides those sections for
					// this info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewPageHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds a row's menu: the group id names the action and the item id carries the row position,
	 * which onContextItemSelected reads back. An invalid position gets no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// With an item, the header is its title and track info is offered; without one, a
				// generic header and no info entry.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio; setAsRingtone checks this
			// again.
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles row menu entries: the group id picks the action and the item id is the playlist
	 * position. Item id -1 and unknown groups go to super. Every handled group returns true, even
	 * when it ends up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedIndex = item.getItemId();
		if (selectedIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// Storing the item and showing dialog 3 is enough, because onPrepareDialog(3) starts the
		// fetch for pendingTrackItem.
		case 6: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem != null) {
				audioItem.type.isLiveStream();
				pendingTrackItem = audioItem;
				showDialog(3);
			}
			break;
		}

		// Setting a sound needs WRITE_SETTINGS and then storage permission. Without WRITE_SETTINGS
		// the user is sent to system settings and onActivityResult(50) resumes the flow with the
		// stored kind and index.
		case 1: {
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(RINGTONE, selectedIndex);
					return true;
				}
				requestWriteSettingsPermission(RINGTONE, selectedIndex);
				return true;
			}
			break;
		}

		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(NOTIFICATION_SOUND, selectedIndex);
					return true;
				}
				requestWriteSettingsPermission(NOTIFICATION_SOUND, selectedIndex);
				return true;
			}
			break;
		}

		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermission(ALARM_SOUND, selectedIndex);
					return true;
				}
				requestWriteSettingsPermission(ALARM_SOUND, selectedIndex);
				return true;
			}
			break;
		}

		// Shares the selected row, not what is playing; the station-name fallback applies when the
		// built text is empty.
		case 4: {
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if (audioItem != null) {
						String msg = buildNowPlayingText(audioItem);
						if (msg.length() == 0) {
							msg = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		}

		// Download, then play: a PendingIntent carrying the PLAY action, track index, player type
		// and playlist id goes to the cache service, together with a second PendingIntent that
		// loads the saved playlist JSON. PendingIntents stay usable after this activity stops.
		// Live streams and non-downloadable items are skipped.
		case 11: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				break;
			}

			// Fresh request codes from NotificationIds.next() keep each PendingIntent distinct;
			// with flags 0, an equal intent under an equal request code would return the existing
			// PendingIntent with its old extras.
			int notificationId = NotificationIds.next();
			Playlist currentPlaylist = playlist;
			String title = audioItem.title;
			Intent autoPlayIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
			autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", selectedIndex);
			autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) {
				autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX", Radio131093_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				autoPlayIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
			}
			Intent playlistIntent = Radio131093_PlaylistManager.createLoadIntent(this, "Radio131093_playlist.json");
			autoPlayIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, NotificationIds.next(), playlistIntent, 0));
			PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
			if (autoPlayPendingIntent == null) {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				return true;
			}
			// A bound cache service is called directly; otherwise the same download is requested
			// with a DOWNLOAD intent, which creates the service if it is not running.
			if (audioCacheService != null) {
				audioCacheService.downloadItem(audioItem.uri, false, true, autoPlayPendingIntent);
			} else {
				Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
				downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
				startService(downloadIntent);
			}
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Download only, without playback; same item checks as the group above.
		case 12: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
				break;
			}

			if (audioCacheService != null) {
				audioCacheService.downloadFile(audioItem.uri);
			} else {
				Intent downloadIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
				downloadIntent.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		}

		// Cancelling needs the bound cache service; there is no intent fallback.
		case 13: {
			if (playlist == null || audioCacheService == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem == null) {
				break;
			}

			audioCacheService.cancelDownload(audioItem.uri);
			break;
		}

		// Both groups play the selected row.
		case 14:
		case 15: {
			playTrack(selectedIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Pause and stop act only when the selected row is the current track of the playlist the
		// service holds; any other row is ignored.
		case 16: {
			if (audioService != null && playlist != null) {
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
				if (active) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			break;
		}

		case 17: {
			if (audioService != null && playlist != null) {
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
				if (active) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			break;
		}

		// Resets the row's saved progress to 0, stopping playback directly first if it is the
		// active track. The list redraws only when something changed; with no cache service and an
		// inactive row nothing happens.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean updated = false;
				boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
				if (active) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Deletes the row's cached file, directly or through a DELETE intent when the cache
		// service is not bound.
		case 19: {
			if (playlist == null) {
				break;
			}

			AudioItem audioItem = playlist.getItem(selectedIndex);
			if (audioItem == null) {
				break;
			}

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(audioItem.uri);
			} else {
				Intent deleteIntent = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.fenvetor.maryland.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Formats a track as title, then artist, album and year in parentheses, then the URI when
	 * shareable, wrapped in the listening_to string. Example: title Song, artist A, year 1999 and
	 * a shareable URI u give Song (A, 1999) u. With no title the URI alone is used; with neither,
	 * listening_to gets an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String msg = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = trackTitle + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					trackTitle = details + ")";
				}
				if (audioItem.isShareable()) {
					msg = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					msg = trackTitle;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. The permission is re-read instead of trusting resultCode; if
	 * granted, the stored kind and index go on to the storage check, otherwise the pending state
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingPermRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermission(pendingPermRequestCode, pendingRingtoneType);
				}
			} else {
				pendingPermRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves list scroll and playback state whenever the screen leaves the foreground, so
	 * refreshPlaylistView can restore the scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the controls and list, restores dialog and status state, then picks the playlist
	 * source. recyclerView and layoutManager must exist before any playlist path reaches
	 * refreshPlaylistView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio131093_activity_title);

		// Inflates the control bar into the music_controls stub; NO_ID keeps the inflated layout's
		// own root id.
		ViewStub stubBar = (ViewStub) findViewById(R.id.music_controls);
		if (stubBar != null) {
			stubBar.setLayoutResource(R.layout.radio_controls);
			stubBar.setInflatedId(View.NO_ID);
			View orderedView = stubBar.inflate();
			if (orderedView == null) {
				stubBar.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached; all three route clicks to onClick.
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

		// restoredShowingTrackInfo also becomes true when an info fetch was pending, which changes
		// the maximum age used for the playlist load below.
		boolean restoredShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredShowingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoredShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the now-playing line at once, before the service binds.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra only counts on first creation; after recreation it has
			// already been used. Launches from a notification never auto-play.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already busy, its finishing broadcast delivers the playlist to
		// PlaylistManagerReceiver, so nothing is loaded here; only the flags are set on first
		// creation and the spinner is shown for an expansion.
		if (Radio131093_PlaylistManager.isLoadingOrExpanding(this)) {
			// Handled in broadcast receiver
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio131093_track_types,
						R.array.Radio131093_track_files);
			}
			if (Radio131093_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// Expandable playlists load the saved JSON through the manager with a maximum age of
			// one day (24 x 60 x 60 x 1000 = 86,400,000 ms), or 0 when the track info dialog is
			// being restored or was pending.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio131093_track_types,
					R.array.Radio131093_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				boolean loadFresh = !showingTrackInfo && !restoredShowingTrackInfo;
				long maxAge = loadFresh ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays with a
				// fixed path and the class name as id, so refreshPlaylistView can bind them at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio131093/radio_playlist_515079_504518_131093";
				expander = expander.addTracks(this,
						R.array.Radio131093_track_files,
						R.array.Radio131093_track_titles,
						R.array.Radio131093_track_descriptions,
						R.array.Radio131093_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;

				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Volume: use hardware keys to adjust
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio131093_activity_title);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returning from the stopped state: an EXPANDED manager status triggers a fresh expansion and
	 * SAVED reloads the file with the one-day limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio131093_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Finds and caches the time view on first use; does nothing if the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects a track and asks the service to play it. The index is stored in the playlist even
	 * when playback cannot start. The item comes from the adapter, so nothing plays before the
	 * adapter exists or while the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", index);
		startService(startIntent);

		// Clearing the cached title view makes the next updatePlaybackUi fetch the new now-playing
		// text, since it only sets the title while trackTitleView is null.
		trackTitleView = null;

		// Not bound yet: bind with the same play intent and let onServiceConnected refresh the
		// controls; otherwise refresh them now.
		if (!serviceBound) {
			serviceStarted = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}

	/**
	 * True when the service holds this activity's playlist by isSamePlaylist; most UI updates and
	 * all AudioService broadcasts are gated on it.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText mirrors the label so it can be saved and compared with the no_track placeholder
	 * in AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing until the time view has been found; after that it stops the timer and leaves
	 * the label visible.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar and label, looking the seek bar up again if onStop dropped it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only for a non-empty name whose path from the bound cache service exists on disk; false
	 * while the cache service is not bound.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Carries the track position and playback state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is not equal to the activity's but has the new one's
		// identity, the new playlist's index is moved to the service's track: the service's own
		// index if its item matches the current item, else a search of the new list by item and
		// then by URI. Example: service on index 4 whose item differs from the current item, found
		// at 6 in the new list, sets index 6. An invalid index leaves the new playlist's index
		// unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo((Object) playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						// A service holding some other playlist keeps it and is not updated.
						return;
					}
					int trackIndex = audioPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state before the service
				// receives it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Background pass over the playlist that reconciles each item's cache record with files on
	 * disk and with what the service is playing. The activity field must be set before execute. It
	 * returns true when any record changed, so onPostExecute redraws the list; the loops check
	 * isCancelled so the cancel in onStop ends them early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Radio131093 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean hasUpdates = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The cached flag survives only when caching is enabled and the file exists; a
				// DOWNLOADED record without the flag becomes flagged under the same test, or NONE
				// otherwise.
				boolean streamedOnly = CacheSettings.isCacheEnabled();
				boolean retryQueuedFiles = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isPlaying = item.isSameAs(playingItem);
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								if (!(streamedOnly && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									hasUpdates = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (streamedOnly && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								hasUpdates = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads restart only with auto-download on and a
							// downloadable, non-live item. Otherwise a PLAYING or STREAMING record
							// for an item that is not the one playing becomes STOPPED. Example:
							// track 2 still recorded as PLAYING after the service moved to track 3
							// is marked STOPPED.
							if (retryQueuedFiles && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !isPlaying)) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								hasUpdates = true;
							}
						}
						// The item actually playing gets STREAMING or PLAYING from the service, or
						// PAUSED; a stopped service leaves its record unchanged.
						if (playlistPlaying && isPlaying) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setItemStatus(uri, cacheState);
								hasUpdates = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								hasUpdates = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the cached-flag reconciliation runs;
					// playback states are left alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (!activity.audioCacheService.hasItem(uri)) {
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.cached) {
							if (streamedOnly && activity.cachedFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(uri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (streamedOnly && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(uri, true);
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						hasUpdates = true;
					}
				}
			} else if (currentPlaylist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(hasUpdates);
		}

		/**
		 * Redraws only after an uncancelled run that changed records.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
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

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, so callers pass one of the three TYPE_ constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameResId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameResId);
	}

	/**
	 * Always yields radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts registered in onStart. Every broadcast is
	 * ignored while the service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button, stops blinking and resets
				// progress to 0:00.
				case Preparing: {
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
				}

				// Stopped clears the title unless it already shows the no_track placeholder, so
				// the placeholder survives a stop.
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				// Playing goes through updatePlaybackUi, which restarts the once-a-second progress
				// polling.
				case Playing: {
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}

				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				default:
					break;
				}
				// Each state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int trackPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(trackPosition);
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				} else {
					int trackPosition = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(trackPosition));
				}
			} else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty payload shows the no_track placeholder. While stopped, a real payload
				// is shown only if the label is unset or already the placeholder; otherwise the
				// label is blanked. Example: stopped with label Old song and payload New gives an
				// empty label.
				String payload = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				if (payload == null || payload.length() == 0) {
					payload = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Allow message
						} else {
							payload = "";
						}
					}
				}
				setTrackTitle(payload);
			} else if (!"com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action)
					&& "com.fenvetor.maryland.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; its message replaces the title when present.
				String payload = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
				if (payload != null) {
					setTrackTitle(payload);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist with repeat OFF and the stored shuffle mode, move the service's position onto it
	 * and rebind the list; LOADED also saves it, NOT_LOADED falls back to expanding, and EXPANDED
	 * or an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only update the service if it has no playlist or the same playlist
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// User preferences
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// updateService was computed before playlist is replaced, so it compares the
				// service with the previous playlist: the service is updated only if it had
				// nothing or that same playlist.
				Playlist currentPlaylist = Radio131093_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// refreshPlaylistView may also start pending auto-play now that a playlist
					// exists.
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Picks up playback already running on the new playlist, blinking the time if
					// it is paused.
					updatePlaybackUi();

					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the playlist is rebuilt from resources; the result
				// arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only update the service if it has no playlist or the same playlist
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// User preferences
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Radio131093_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// No save here; expandPlaylist already asks the manager to save after
					// expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here!
			} else if ("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
				// stopping the spinner.
				String payload = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");
				if (payload != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(payload);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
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

	/**
	 * Writes the keys onCreate reads back. The info dialog's scroll offset is taken from the live
	 * scroll view only while the dialog is showing; otherwise the key is omitted and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Set when the framework asks for retained state on a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the service and registers the three local receivers; onStop undoes each step, so they
	 * hold only while the activity is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed, with the START action and player type on
		// the bind intent. serviceStarted prevents a second bind before the connection callback
		// arrives.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent, so a repeated onStart cannot register one twice.
		if (audioServiceReceiver == null) {
			// Start listening to the service's broadcasts
			IntentFilter audioServiceFilter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Start listening to the service's broadcasts
			IntentFilter setRingtoneFilter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Start listening to the service's broadcasts
			IntentFilter playlistManagerFilter = new IntentFilter("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.fenvetor.maryland.Radio131093.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Covers a service that is already connected; otherwise onServiceConnected refreshes the
		// controls when it binds.
		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart. Expandable playlists are saved unless the manager reports it is already
	 * saving or expanding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio131093_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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

		// Cached views are dropped so they are looked up again; a cleared trackTitleView also
		// makes the next updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * playback state name and current index in this activity's private preferences.
	 * refreshPlaylistView reads listIndex back; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	/**
	 * Cancels a running info fetch and drops the service reference before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads the content ad when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The stored PLAYLIST_MODE preference wins; without one, the current playlist's mode, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Preferences file for audio modes, separate from the getPreferences file that holds list
	 * position and playback state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the activity's playlist and the service's (which may be the same
	 * object), persists it and toasts the message when given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service receives the mode through setRepeatMode
	 * instead of a field write.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages show nothing; otherwise the shared toast is created once and its text
	 * replaced.
	 */
	private void showToast(String message) {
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

	/**
	 * WRITE_SETTINGS needs a user grant from API 23 on; earlier versions grant it at install, so
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE; when the telephony service is
	 * unavailable a phone is assumed.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylist = playing ? isPlaylistActive() : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(currentPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewPageHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Package-private resets of the info fetch state for code in the same package.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingTrackItem = null;
	}

	/**
	 * Attaches the spinner to the refresh item when it exists; otherwise remembers the request in
	 * progressRunning so onCreateOptionsMenu can attach it later.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		progressRunning = startWhenReady;
	}

	/**
	 * Works without a menu item and always clears the pending spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * Refreshes the controls from the service, but only while it holds this playlist. The title is
	 * taken only when trackTitleView is null, which playTrack and onStop arrange; while playing,
	 * progress polling is scheduled.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != POSITION_INVALID ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ALLOW, onClickListener)
				.setNegativeButton(R.string.DENY, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request, then asks before opening the system write-settings screen for this
	 * package; the answer comes back through onActivityResult with request code 50. Deny or cancel
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermRequestCode = type;
		pendingRingtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// User wants to enable changes in Settings
					Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
					startActivityForResult(permissionIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound. With storage permission the track is set at once and the
	 * request cleared. Without it, a rationale dialog comes first when the system asks for one;
	 * either way the request code is the sound kind, handled in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int type, int index) {
		pendingPermRequestCode = type;
		pendingRingtoneType = index;
		int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
			case RINGTONE:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermRequestCode = -1;
			pendingRingtoneType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request permission
							ActivityCompat.requestPermissions(Radio131093.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio for ringtones; each failure shows a toast and stops. SetRingtoneService
	 * does the work from the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type) {
		String extState = Environment.getExternalStorageState();
		boolean extAvailable = Environment.MEDIA_MOUNTED.equals(extState);
		if (!extAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent startIntent = new Intent(this, SetRingtoneService.class);
		startIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
		startIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		startIntent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", type);
		startService(startIntent);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 an indeterminate wait while info is fetched; other
	 * ids go to super. Both ways of closing dialog 2 clear showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;
		switch (id) {
			case 2: {
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle("")
						.setView(trackInfoView)
						.setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the wait cancels the task and removes the dialog so the next
				// showDialog(3) builds a fresh one; without a task, cancelling only dismisses.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every show of a managed dialog, so dialog 3 starts a new fetch each time and dialog
	 * 2 is refilled from the stored fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3: {
				// With nothing pending, the progress dialog has nothing to wait for. It is removed,
				// with a toast, from a posted runnable, after this call returns.
				final AudioItem item = pendingTrackItem;
				if (item == null) {
					Handler handler2 = handler;
					if (handler2 != null) {
						handler2.post(new Radio131093ErrorRunnable(this));
					}
				} else if (item.type.isLiveStream()) {
					// Live streams fetch stream metadata unless their URI equals lastBadHtml, in
					// which case the info shows at once with TrackInfo2.empty().
					boolean newPage = isNewPageHtml(item.uri);
					if (newPage) {
						pendingTrackItem = item;
						StreamMetadataTask.Callback callback = new Radio131093MetadataCallback(this, item);
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new Radio131093TrackInfoCallback(this, item);
					// Assets are read through a file descriptor under the playlist folder.
					// Example: folder music and uri a.mp3 open music/a.mp3; an empty or null
					// folder opens a.mp3.
					if (item.isAsset()) {
						final AssetInfoTask taskReference = new AssetInfoTask(callback);
						trackInfoTask = taskReference;
						try {
							final String s = item.uri;
							// use s as filename in assets folder
							final String folder = playlist != null ? playlist.folder : null;
							final String fullFile = (folder != null && !"".equals(folder)) ? (folder + "/" + s) : s;
							final AssetFileDescriptor afd = getAssets().openFd(fullFile);
							final AssetFileDescriptor[] descriptors = new AssetFileDescriptor[]{afd};
							taskReference.execute(descriptors);
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							Handler handler2 = handler;
							if (handler2 != null) {
								handler2.post(new Radio131093ShowInfoRunnable(this, item));
							}
						}
					} else {
						// Other items are fetched from their URI by UrlInfoTask.
						UrlInfoTask taskReference = new UrlInfoTask(callback);
						trackInfoTask = taskReference;
						taskReference.execute(new String[]{item.uri});
					}
				}
				break;
			}

			// Fills the info dialog. Each section (artist, album, year, stream stats, description)
			// shows with its heading and divider only when its text is non-empty and is hidden
			// entirely otherwise; an empty title shows the track_has_no_title string.
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleValue = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleValue != null) {
						titleValue.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistValue != null) {
							artistValue.setText(trackInfoArtist);
							artistValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistValue != null) {
							artistValue.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumValue = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumValue != null) {
							albumValue.setText(trackInfoAlbum);
							albumValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumValue != null) {
							albumValue.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearValue = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearValue != null) {
							yearValue.setText(trackInfoYear);
							yearValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearValue != null) {
							yearValue.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastValue != null) {
							shoutcastValue.setText(trackInfoShoutcast);
							shoutcastValue.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastValue != null) {
							shoutcastValue.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionValue = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionValue != null) {
							descriptionValue.setText(trackInfoDescription);
							descriptionValue.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after layout, when the text
							// has been measured and there is room to scroll.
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
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionValue != null) {
							descriptionValue.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Asks the playlist manager to load the saved JSON, passing maxAge in milliseconds;
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED outcome.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent startIntent = new Intent("com.fenvetor.maryland.Radio131093.PlaylistManager.action.LOAD", null, this, Radio131093_PlaylistManager.class);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131093_playlist.json");
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	/**
	 * Hands the manager, through setCurrentPlaylist, a playlist with this screen's path, id and
	 * modes but no addTracks call, plus the resource array ids for files, titles, descriptions and
	 * types, and asks it to save the result. Starts the spinner, which PLAYLIST_EXPANDED or an
	 * expansion error hides.
	 */
	private void expandPlaylist() {
		Intent startIntent = new Intent("com.fenvetor.maryland.Radio131093.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio131093_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.path = "Radio131093/radio_playlist_515079_504518_131093";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.id = getClass().getName();

		Playlist thisPlaylist = expander.build();
		Radio131093_PlaylistManager.setCurrentPlaylist(thisPlaylist);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", R.array.Radio131093_track_files);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio131093_track_titles);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio131093_track_descriptions);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio131093_track_types);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131093_playlist.json");
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		showRefreshProgress();
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist; the SAVE intent carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent startIntent = new Intent("com.fenvetor.maryland.Radio131093.PlaylistManager.action.SAVE", null, this, Radio131093_PlaylistManager.class);
		startIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131093_playlist.json");
		Radio131093_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
	 * position, then handles pending auto-play as onServiceConnected does. Without a service yet,
	 * auto-play stays pending for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
							playlist,
							R.layout.audio_list_row_radio131093));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no pending request it returns early and leaves both flags as they are.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * textColor -1 means the toolbar theme's text color; if the theme attribute is missing, the
	 * previous contentColor stays. themeColor becomes the theme's accent, defaulting to
	 * contentColor. The play, pause and stop icons and the title and time texts are tinted with
	 * contentColor.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			// Default to the toolbar theme's text color
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				contentColor = textColor;
			}
		} else {
			contentColor = textColor;
		}
		themeColor = contentColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), contentColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(contentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(contentColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A -1 background leaves the control bar unchanged; the text color goes to applyToolbarColors,
	 * where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout linearLayout;
			linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}
}
