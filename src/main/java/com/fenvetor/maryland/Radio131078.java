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
 ** Plays a live broadcast or a collection of recorded audio files.
 **/
public class Radio131078
                extends AndromoActivity
                implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" key.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * -1 means not yet set; onCreate replaces it with StationNames.getStationId, and the value is
	 * later passed to getStationName to build the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Holds the context-menu action (1 ringtone, 2 notification, 3 alarm) while a permission
	 * request is pending; -1 means nothing is pending, and every permission outcome resets it.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite the name, holds the playlist position of the track waiting to be set as a sound
	 * while permission is requested; -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * one Toast instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyToolbarTheme
	 * replaces this default with the theme text color or the status bar color.
	 */
	private int primaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Set by applyToolbarTheme to the toolbar theme's accent color, falling back to primaryColor
	 * when no toolbar theme is found.
	 */
	private int tintedColor = 0xdfffffff;

	/**
	 * serviceBound is set once the connection arrives; serviceBinding marks a bind in flight, and
	 * onStart binds only when both are false, so two binds are not issued before the first
	 * connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until audioConnection connects and again after onDestroy; nearly every playback method
	 * checks it before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Tracks whether cacheConnection is connected; audioCacheService itself is not cleared on
	 * disconnect, only this flag and pendingLoader.
	 */
	private boolean cacheBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private TextView currentTimeView;
	/**
	 * Flipped on every blinker tick so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	/**
	 * Created with the activity on the UI thread; used to post track-info results and error
	 * runnables back to that thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
	 * recreation and compared against the no_track string to decide when to blank the title.
	 */
	private String statusText;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private Playlist playlist;
	private PlaybackController pendingLoader;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh action; startRefreshProgress and
	 * stopRefreshProgress swap its action view for a progress spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner requested before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it later; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist can be expanded, which keeps the refresh action in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Set from Playlist.isExpandable over the track type and file arrays; decides whether the
	 * playlist goes through the playlist manager or is built directly from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * Track position requested by the launching intent's AutoPlayTrack extra; -1 means none, and
	 * it is reset to -1 once handled so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch not opened from a notification; asks for track 0 to start once both
	 * the playlist and the service are available.
	 */
	private boolean startPlayOnLoad;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	private View trackInfoView;
	/**
	 * True while the track-info dialog should be on screen; saved across recreation and cleared
	 * when that dialog is closed or cancelled.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, saved in onSaveInstanceState and reapplied
	 * when the dialog is prepared again.
	 */
	int     trackInfoScrollY;
	String  trackInfoTitle;
	String  trackInfoAlbum;
	String  trackInfoArtist;
	String  trackInfoYear;
	String  trackInfoShoutcast;
	String  trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is pending, and saved
	 * as a Parcelable so a recreated activity can resume the request.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask   trackInfoTask;
	/**
	 * URI compared by isNewHtml: a live stream with this URI skips the metadata fetch; saved and
	 * restored with instance state.
	 */
	volatile String  lastBadHtml;

	/**
	 * Connection to AudioService: on connect it reconciles the activity's playlist with the
	 * service's and handles any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The service is read through the binder's reference, and the code after this allows
			// for a null result before using it.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// Refreshes title, time and buttons right away, since the service may already be
			// playing this playlist.
			updatePlaybackUi();

			if ((audioService != null) &&
				isPlaylistPlaying() &&
				(audioService.getState() == AudioService.PlaybackState.Paused))
			{
				// A paused session found when the connection comes up starts the blinking.
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Without both a local playlist and a live service there is nothing to reconcile or
			// auto-play.
			if ((playlist == null) || (audioService == null))
			{
				return;
			}

			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist, or an empty one, is handed the activity's playlist but
			// told not to start playing on its own.
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSamePlaylist(servicePlaylist))
			{
				playlist = servicePlaylist;

				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// Auto-play is allowed only when the service is stopped, or paused on a different
			// playlist; for example, paused on this same playlist gives false, so reopening the
			// screen does not restart a paused track.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
			// An explicit track request wins over the start-on-load request, and both flags are
			// cleared so a later reconnection does not play again.
			if (autoPlayTrack >= 0)
			{
				if (canAutoPlay) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				startPlayOnLoad = false;
			}
			else if (startPlayOnLoad)
			{
				if (canAutoPlay) playTrack(0);
				startPlayOnLoad = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The cache service is read from the binder's reference, then told to switch to the
			// shared cache file and merge this activity's own cache file into it.
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Radio131078_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Dropped because any pending load depended on the cache service that has just gone
			// away.
			pendingLoader = null;
		}
	};

	/**
	 * Toggles the elapsed-time view on each tick; started when playback is paused and stopped,
	 * with the view forced visible again, on the other states.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible =! blinkVisible;
			}
		}
	});

	/**
	 * A runnable that continually updates a seekbar on the screen with the current position
	 * being played.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position; -1 means no position is available and shows "0:00". It
			// reposts itself after 1000 ms only while the service is playing, so it stops by
			// itself on pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						// The position is passed to the seek bar unchanged here, so the bar
						// receives -1 in this branch.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text is updated, using the same -1 rule and
					// one-second repost.
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback state; it returns a Boolean telling onPostExecute whether the list rows need
	 * redrawing. Its activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio131078 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean updateUi = false;

			// Returns false at once when there is no playlist or no cache service, leaving the
			// list untouched.
			if ((activity.playlist == null) || (activity.audioCacheService == null))
			{
				if (activity.playlist == null)
				{
					return new Boolean(updateUi);
				}

				AudioCacheService cacheService = activity.audioCacheService;
				return new Boolean(updateUi);
			}

			boolean allowAutoCache = CacheSettings.isCacheEnabled();
			boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				// serviceItem is the service's current item only when the service holds this
				// playlist; otherwise AudioItem.empty() is used for the comparison.
				boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem serviceItem = serviceHasPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();

				int playlistSize = activity.playlist.size();
				// The loop checks isCancelled on each step, so cancelling from onStop ends the
				// pass early.
				for (int index = 0; (index < playlistSize) && (!isCancelled()); ++index)
				{
					AudioItem playlistItem = activity.playlist.getItem(index);
					if (playlistItem == null)
					{
						continue;
					}

					String itemUri = playlistItem.uri;
					boolean same = playlistItem.isSameAs(serviceItem);

					if (activity.audioCacheService.hasItem(itemUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						// A pinned entry stays pinned only if auto-cache is enabled and its file
						// exists; with auto-cache off, exists stays false and the entry is
						// unpinned.
						if (cacheItem.cached)
						{
							boolean exists = false;

							if (allowAutoCache && (activity.audioCacheService != null))
							{
								String cachePath = cacheItem.fileName;
								if (cachePath != null && cachePath.length() > 0)
								{
									String filePath = activity.audioCacheService.getItemPath(cachePath);
									exists = (new File(filePath)).exists();
								}
							}

							// Unpin the item when its cached file is not available
							if (!exists)
							{
								activity.audioCacheService.setItemFlag(itemUri, false);
								updateUi = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = false;

							if (allowAutoCache && (activity.audioCacheService != null))
							{
								String cachePath = cacheItem.fileName;
								if (cachePath != null && cachePath.length() > 0)
								{
									String filePath = activity.audioCacheService.getItemPath(cachePath);
									exists = (new File(filePath)).exists();
								}
							}

							if (exists)
							{
								activity.audioCacheService.setItemFlag(itemUri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
							}

							updateUi = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// Queued entries are started only when auto-download is on and the item is
						// downloadable and not a live stream.
						if (allowAutoDownload && (cacheState == CacheItem.CacheState.QUEUED))
						{
							if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream())
							{
								activity.audioCacheService.downloadFile(playlistItem.uri);
							}
						}
						else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
						{
							if ( (! serviceHasPlaylist) || (! same))
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								updateUi = true;
							}
						}
					}

					// The item the service is on gets STREAMING or PLAYING while it plays, or
					// PAUSED while paused; a stopped service leaves its status alone.
					if (serviceHasPlaylist && same)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
							}

							updateUi = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
							updateUi = true;
						}
					}
				}
			}
			else
			{
				int playlistSize = activity.playlist.size();
				for (int index = 0; (index < playlistSize) && (!isCancelled()); ++index)
				{
					AudioItem playlistItem = activity.playlist.getItem(index);
					if (playlistItem == null)
					{
						continue;
					}

					String itemUri = playlistItem.uri;

					if (activity.audioCacheService.hasItem(itemUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						if (cacheItem.cached)
						{
							boolean exists = false;

							if (allowAutoCache && (activity.audioCacheService != null))
							{
								String cachePath = cacheItem.fileName;
								if (cachePath != null && cachePath.length() > 0)
								{
									String filePath = activity.audioCacheService.getItemPath(cachePath);
									exists = (new File(filePath)).exists();
								}
							}

							if (! exists)
							{
								activity.audioCacheService.setItemFlag(itemUri, false);
								updateUi = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = false;

							if (allowAutoCache && (activity.audioCacheService != null))
							{
								String cachePath = cacheItem.fileName;
								if (cachePath != null && cachePath.length() > 0)
								{
									String filePath = activity.audioCacheService.getItemPath(cachePath);
									exists = (new File(filePath)).exists();
								}
							}

							if (exists)
							{
								activity.audioCacheService.setItemFlag(itemUri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
							}

							updateUi = true;
						}
					}
				}
			}

			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateUi = (Boolean)result;
			// A cancelled task or a false result leaves the adapter untouched.
			if ((! isCancelled()) && updateUi.booleanValue() && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Builds the share text for an item: the title followed by whichever of artist, album and year
	 * exist, in brackets and comma-separated, wrapped by the listening_to string. For example
	 * title "Song", artist "A", year "1999" and no album gives "Song (A, 1999)".
	 */
	private final String buildNowPlayingText(AudioItem currentItem)
	{
		String itemName = "";

		if (currentItem != null)
		{
			String title  = currentItem.title;
			// With no title the URI alone is used, and the shareable URI suffix below is not added
			// in that branch.
			if ((title == null) || (title.length() == 0))
			{
				String uri = currentItem.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					itemName = currentItem.uri;
				}
			}
			else
			{
				String artist = currentItem.artist;
				String album  = currentItem.album;
				String year   = currentItem.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum  = (album  != null) && (album.length()  > 0);
				boolean haveYear   = (year   != null) && (year.length()   > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					itemName = title + " (";

					if (haveArtist)
					{
						itemName += artist;
						if (haveAlbum)
						{
							itemName += ", " + album;
							if (haveYear)
							{
								itemName += ", " + year;
							}
						}
						else if (haveYear)
						{
							itemName += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						itemName += album;
						if (haveYear)
						{
							itemName += ", " + year;
						}
					}
					else
					{
						itemName += year;
					}

					itemName += ")";
				}
				else
				{
					itemName = title;
				}

				// When isShareable is set, the URI follows the name after a single space.
				if (currentItem.isShareable())
				{
					if (itemName.length() > 0)
					{
						itemName += " ";
					}

					itemName += currentItem.uri;
				}
			}
		}

		// A null item still returns the listening_to string, formatted with an empty name.
		return getString(R.string.listening_to, itemName);
	}

	/**
	 * Continues setting the pending ringtone once the user allowed writing the system settings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen;
		// on return the pending ringtone action continues only if writing is now allowed and an
		// action is still recorded, otherwise the pending state is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingRingtoneType != -1))
				{
					saveRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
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
	 * Overrides OnClickListener.onClick(). Handles presses of the playback controls and of the
	 * Repeat and Shuffle indicators.
	 * @param view The View that the event originated from.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();

		// Hands the local playlist to the service and starts at the playlist's current index, or 0
		// when there is no playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startWhere = (playlist != null)? playlist.getCurrentIndex(): 0;
				playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", startWhere);
				playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
				startService(playIntent);

	    		getEventName();
	    		getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// When the service is playing this playlist it moves to the previous track itself;
			// otherwise only the local current index moves and the rows are redrawn, with no
			// playback started.
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
		else if (viewId == R.id.next)
		{
			// Same split as previous: the service advances when it holds this playlist, otherwise
			// only the local index moves, in MANUAL advance mode.
			if (isPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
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
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between sequential and shuffle, persisting the choice and showing a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the current
			// mode counts as OFF, so the first tap selects ONE_TRACK.
			switch ((playlist != null)? playlist.repeatMode: Playlist.RepeatMode.OFF)
			{
			case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;

			case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;

			case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	/**
	 * Overrides the Activity method so we can handle a click on a context menu item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The menu item id is the track position and the group id is the action, as added in
		// onCreateItemContextMenu. An id of -1 is left to the superclass.
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
		case 11: // Download and play
			{
				if (playlist == null)
				{
					break;
				}

				// Live streams and items that cannot be downloaded are ignored.
				AudioItem item = playlist.getItem(position);
				if ((item == null) || (! item.isDownloadable()) || item.type.isLiveStream())
				{
					break;
				}

				// A fresh request code keeps this PendingIntent from matching and replacing one
				// created for another download.
				int requestCode = NotificationIds.next();
				Playlist currentPlaylist = playlist;
				String title = item.title;

				// The play intent carries the track position, player type, playlist id, manager
				// prefix, title and a PendingIntent that loads this screen's saved playlist file;
				// it is itself wrapped in a PendingIntent passed along with the download request.
				Intent playIntent = new Intent("com.fenvetor.maryland.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);

				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
						                          Radio131078_PlaylistManager.getActionPrefix());
				if ((title != null) && !title.isEmpty())
				{
					playIntent.putExtra("com.fenvetor.maryland.extra.TITLE", title);
				}
				Intent loadIntent = Radio131078_PlaylistManager.createLoadIntent(this, "Radio131078_playlist.json");
				playIntent.putExtra("com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
							          PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

				PendingIntent notify = PendingIntent.getService(this, requestCode, playIntent,0);
				// If no PendingIntent could be created, the user is told and the menu action still
				// counts as handled.
				if (notify == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// When the cache service is bound it is called directly; otherwise the same
				// request goes out as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
				// attached.
				if (audioCacheService != null)
				{
					audioCacheService.downloadItem(item.uri, false, true, notify);
				}
				else
				{
					Intent service = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
					service.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", true);
					service.putExtra("com.fenvetor.maryland.extra.AUTOPLAY_INTENT", notify);

					startService(service);
				}

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

		case 12: // Download
			{
				if (playlist == null)
				{
					break;
				}

				AudioItem item = playlist.getItem(position);
				if ((item == null) || (! item.isDownloadable()) || item.type.isLiveStream())
				{
					break;
				}

				// A bound cache service downloads directly; otherwise a DOWNLOAD intent with
				// AUTOPLAY false is sent.
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(item.uri);
				}
				else
				{
					Intent service = new Intent("com.fenvetor.maryland.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);
					service.putExtra("com.fenvetor.maryland.extra.AUTOPLAY", false);

					startService(service);
				}
			}
			break;

		case 13: // Cancel Download
			{
				// Cancelling needs a bound cache service; unlike download and delete there is no
				// intent fallback.
				if ((playlist == null) || (audioCacheService == null))
				{
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null)
				{
					break;
				}

				audioCacheService.cancelDownload(item.uri);
			}
			break;

		// Groups 14 and 15 both play the chosen position.
		case 14: // Play
		case 15:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

		case 16: // Pause
			{
				// Acts only when the service holds this playlist and the position is playable; the
				// pause intent carries no position, so the service pauses whatever it is playing.
				if ( (audioService != null) &&
				     (playlist != null) &&
				     (playlist.isSamePlaylist(audioService.getPlaylist())) &&
				     (playlist.isPlayable(position)) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17: // Stop
			{
				if ( (audioService != null) &&
				     (playlist != null) &&
				     (playlist.isSamePlaylist(audioService.getPlaylist())) &&
				     (playlist.isPlayable(position)) )
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18: // Reset progress
			{
				if ((audioService != null) && (playlist != null))
				{
					// isCurrent is true whenever the service holds this playlist and the position
					// is playable; in that case playback is stopped before the item's saved
					// progress is set to 0.
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
						                              (playlist.isPlayable(position));

					boolean changed = false;
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						changed = true;
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}

					// Rows are redrawn only when something was reset.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

		case 19: // Delete
			{
				if (playlist == null)
				{
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null)
				{
					break;
				}

				// A bound cache service deletes directly; otherwise a DELETE intent carrying the
				// item's URI is sent.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(item.uri);
				}
				else
				{
					Intent service = new Intent("com.fenvetor.maryland.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					service.putExtra("com.fenvetor.maryland.extra.FROM_URI", item.uri);

					startService(service);
				}
			}
			break;

		case 1: // Set Ringtone
			{
				// Without write-settings access the action and position are recorded and the
				// system screen is requested; onActivityResult resumes it.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}

					return true;
				}
			}
			break;

		case 2: // Set Notification
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}

					return true;
				}
			}
			break;

		case 3: // Set Alarm
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						saveRingtoneWithPermission(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}

					return true;
				}
			}
			break;

		case 4: // Share
			{
				if (shareAllowed)
				{
					Intent share = null;

					// A missing playlist or item shows a toast instead of opening the share sheet.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String nowPlaying = buildNowPlayingText(item);
							// An empty text falls back to "listening to" plus the station name.
							if (nowPlaying.length() == 0)
							{
								nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT,
												 nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
						return true;
					}
				}
			}
			break;

		case 6: // Track Info
			{
				if (playlist == null)
				{
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null)
				{
					break;
				}

				// Remembers the item and shows the progress dialog; onPrepareDialog for that
				// dialog starts the fetch.
				trackInfoItem = item;
				showDialog(3);
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		// Cases that break out end here and report the item as handled, even when nothing was
		// done.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio131078_activity_title);

		// The music_controls stub is inflated with radio_controls; with NO_ID the inflated root
		// keeps its own id instead of taking one from the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already found, then routed to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list gets a vertical LinearLayoutManager, which savePlaybackState and
		// refreshPlaylistView use for the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
			themeColor = StationNames.getStationId(this);
        }

		// Restores track-info and menu state after recreation; the saved title is shown again at
		// once.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	  		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	  		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play track is read only on a fresh launch, so recreating the activity, for
			// example on rotation, does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlayOnLoad = (savedInstanceState == null) && ! fromNotification;

		// When the playlist manager is not busy, an expandable playlist is loaded from its saved
		// JSON file and otherwise built directly from resources; when it is busy, its broadcast
		// will deliver the playlist.
		if (! Radio131078_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio131078_track_types,
					                                               R.array.Radio131078_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 x 60 x 60 x 1000, one day; 0 is passed instead while track
				// info is pending or showing.
				long maxAge = (trackInfoItem == null) && ! showingTrackInfo? 86400000: 0; // One day in milliseconds
				loadPlaylist(maxAge);
			}
			else
			{
				// The builder is given the playlist path, the saved shuffle mode, repeat OFF and
				// the activity class name as id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio131078/radio_playlist_515079_504518_131078";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio131078_track_files,
			                                  R.array.Radio131078_track_titles,
			                                  R.array.Radio131078_track_descriptions,
			                                  R.array.Radio131078_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, only a fresh launch recomputes the expandable flag; a
			// recreated activity keeps its restored values.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio131078_track_types,
						                          R.array.Radio131078_track_files);

    			needRefreshAction = playlistExpandable;
			}

	    	// If the manager is expanding, the refresh spinner is shown, or deferred until the
	    	// menu exists.
	    	if (Radio131078_PlaylistManager.isExpanding(this))
	    	{
				startRefreshProgress();
	    	}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	if (display != null)
    	{
    		displayRotation = display.getRotation();
    	}

    	// -1 makes applyToolbarTheme take its color from the toolbar theme.
    	applyToolbarTheme(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		switch(id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
		// dialog is shown; closing or cancelling clears showingTrackInfo, so the dialog is not
		// reopened after recreation.
		case 2: // Track info
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
					    .setTitle("")
					    .setView(trackInfoView)
					    .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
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
						}
					);

				dialog = builder.create();
			}
			break;

		// Cancelling the wait stops the running fetch with interruption, clears the request and
		// removes the dialog, so a later request gets a newly built one.
		case 3: // Getting track info
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(3);
							}
						}
					});

				dialog = progress;
			}
			break;

		default:
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
    }

	/**
	 * Overrides the Activity method so that a menu is displayed in the ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when showShareAction is set,
		// and removed otherwise.
		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

  		// The refresh item is kept only for expandable playlists; a spinner requested before the
  		// menu existed is started now.
  		if (needRefreshAction)
  		{
  			refreshMenuItem = menu.findItem(R.id.refresh);

  			if (progressPending)
  			{
				startRefreshProgress();
	    	}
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
	 * Overrides the default Activity method to do any cleanup needed before the Activity goes
	 * away.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info fetch so its result does not arrive after the activity is
		// gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

	    super.onDestroy();
	}

	/**
	 * Overrides the Activity method so we can handle a click on a menu item in the ActionBar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean consumed = false;

		switch (menuItem.getItemId())
		{
		case R.id.share:
		{
			String nowPlaying = "";

			// Prefers the service's now-playing text when it has a track, skipping the no_track
			// placeholder, and appends the URI for shareable items; without a service track, the
			// playlist's current item is described instead.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();

				if ( (title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track))) )
				{
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem item = audioService.getCurrentItem();
				if ( (item != null) && (item.isShareable()) )
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				AudioItem item = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(item);
			}

			// With nothing to describe, "listening to" plus the station name is shared.
			if (nowPlaying.length() == 0)
			{
				nowPlaying = getString(R.string.listening_to, StationNames.getStationName(this, themeColor));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT,
								 nowPlaying);
			startActivity(share);

			consumed = true;
		}
		break;

	    case R.id.goto_current_track:
	    {
			// Only shows a toast; there is no scrolling to a track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			consumed = true;
	    }
	    break;

		// Repeat choices need a playlist; without one the item is passed to the superclass.
		case R.id.repeat_mode_off:
  		{
  			if (playlist != null)
  			{
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
            	consumed = true;
            }
  		}
  		break;

		case R.id.repeat_mode_single:
  		{
  			if (playlist != null)
  			{
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            	consumed = true;
            }
  		}
		break;

		case R.id.repeat_mode_all:
  		{
  			if (playlist != null)
  			{
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            	consumed = true;
            }
  		}
		break;

		// The shuffle choices leave consumed false, so the superclass also receives the item.
		case R.id.shuffle_mode_off:
		{
  			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		break;

		case R.id.shuffle_mode_on:
		{
  			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		break;

		case R.id.stop:
  		{
  			if (audioService != null)
       		{
       			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      		}

  			// Reported as handled even when no service is bound.
  			consumed = true;
  		}
		break;

	    case R.id.refresh:
	    {
    		// The scroll position and play state are saved before the playlist is rebuilt from
    		// resources.
    		savePlaybackState();
	    	expandPlaylist();

    		getEventName();
    		getActivityTitleForAnalytics();

	    	consumed = true;
	    }
	    break;

		default:
			break;
		}

	    return consumed? true: super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Overrides the default Activity method so we can record the playback state.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback state every time the screen loses focus.
		savePlaybackState();

		retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
			// Each optional field (artist, album, year, stream metadata, description) shows its
			// heading, divider and text only when non-empty, and hides all three otherwise; a
			// missing title shows the track_has_no_title text.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)?
							              trackInfoTitle: getString(R.string.track_has_no_title));
				}

				View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View artistLine    = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView artistText   = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
				View albumLine    = (View)trackInfoView.findViewById(R.id.album_line);
				TextView albumText   = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearLine    = (View)trackInfoView.findViewById(R.id.year_line);
				TextView yearText   = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine    = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText   = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine    = (View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText   = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out the new
							// description text.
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
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			{
				AudioItem currentItem = trackInfoItem;
				if (currentItem != null)
				{
					// For a live stream, metadata is fetched unless its URI matches lastBadHtml,
					// in which case an empty info record is shown straight away.
					if (currentItem.type.isLiveStream())
					{
						boolean needsMetadata = isNewHtml(currentItem.uri);

						if (needsMetadata)
						{
							trackInfoItem = currentItem;

							Radio131078StreamCallback callback = new Radio131078StreamCallback(this, currentItem);
							StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
							trackInfoTask = streamInfoTask;

							streamInfoTask.execute(new String[] { currentItem.uri });
						}
						else
						{
							TrackInfo2 info = TrackInfo2.empty();
							showTrackInfo(currentItem, info);
						}
					}
					else // Non-stream
					{
						trackInfoItem = currentItem;
						Radio131078TrackInfoCallback callback = new Radio131078TrackInfoCallback(this, currentItem);

						// Asset tracks are opened relative to the playlist folder when one is set;
						// for example folder "music" and URI "a.mp3" open "music/a.mp3".
						if (currentItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try
							{
								String uri = currentItem.uri;

								String folder = playlist != null ? playlist.folder : null;
								boolean hasFolder = (folder != null) && !"".equals(folder);

								uri = hasFolder? folder + "/" + uri: uri;

								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Radio131078NoInfoRunnable(this, currentItem));
								}
							}
						}
						else
						{
							// Any other track is read from its URI by a UrlInfoTask.
							UrlInfoTask artworkLoader = new UrlInfoTask(callback);
							trackInfoTask = artworkLoader;

							artworkLoader.execute(new String[] { currentItem.uri });
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Radio131078ErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the pending ringtone, notification or alarm sound once the user granted the storage
	 * permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the action group that saveRingtoneWithPermission passed (1, 2 or 3),
		// mapped back to the matching RingtoneManager type; the stored position names the track.
		switch (requestCode)
		{
		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;

		case 1: // ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
  				}
			}
			break;

		case 2: // notification
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
  				}
			}
			break;

		case 3: // alarm
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
  				}
			}
			break;
		}

		// Every result, granted or denied, clears the pending request.
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Reloads or re-expands an expandable playlist when the activity is restarted.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        // On restart an expandable playlist is rebuilt according to the manager's saved status:
        // EXPANDED expands again, SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
			AdManager.refresh();

 			PlaylistStatus status = Radio131078_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000); // One day in milliseconds
			}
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
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 *  Receives state changes from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is bound and playing this activity's
			// playlist.
			if ((audioService == null) || ! isPlaylistPlaying())
			{
				return;
			}

			if ("com.fenvetor.maryland.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenvetor.maryland.extra.STATE");
				intent.getIntExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// Stopped resets the seek bar and time, shows the play button, stops the blink and
				// blanks the title unless it already reads no_track.
				case Stopped:
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinker != null)
					{
						if (currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
				}
				break;

				// Preparing shows the service's now-playing text and the pause button, and resets
				// progress to 0 until playback starts.
				case Preparing:
				{
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					if (blinker != null)
					{
						if (currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
				}
				break;

				case Playing:
				{
					// updatePlaybackUi restarts the one-second progress updater, which stops
					// reposting itself on pause.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null)
					{
						if (currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
				}
				break;

				case Paused:
				{
					updatePlayPauseButtons(false);
					if (blinker != null)
					{
						blinker.start();
					}
				}
				break;

				default:
					break;
				}

				// Rows are redrawn after every state change so each row shows its current play
				// marker.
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
					// The seek position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.maryland.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.fenvetor.maryland.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a new text replaces
				// an existing real title with a blank instead.
				boolean isEmpty = (title == null) || (title.length() == 0);
				if (isEmpty)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					boolean isStopped = (audioService != null) &&
					                   (audioService.getState() == AudioService.PlaybackState.Stopped);
					if (isStopped && (statusText != null) && ! statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.maryland.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.fenvetor.maryland.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 *  Receives a broadcast from the SetRingtoneService
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean update = false;
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			if ("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// update is computed against the old local playlist before it is replaced: the
				// service takes the new playlist only if it has none or held the same one.
				update = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
	 			shuffleMode = getPlaylistMode();
      	  	    newPlaylist = Radio131078_PlaylistManager.getCurrentPlaylist();

      	  	    if (newPlaylist != null)
      	  	    {
        	  	    // The loaded playlist always starts with repeat OFF and the saved shuffle
        	  	    // mode, and is saved again after syncing with the service and refreshing the
        	  	    // list.
        	  	    playlist = newPlaylist;
        	  	    playlist.repeatMode = repeatMode;
        	  	    playlist.shuffleMode = shuffleMode;

        	  	    syncServicePlaylist(playlist);

					refreshPlaylistView();

	  				savePlaylist();
	  				if (update)
	  				{
	  				    audioService.setPlaylist(playlist);
	  				    audioService.playerType = 3;
	  				}

        			updatePlaybackUi();

					// A service already paused on this playlist restarts the time blink.
					if ((audioService != null) &&
						isPlaylistPlaying() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
      	  	    }
			}
			else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as a load, except the playlist is not saved here, since the expand
				// request asks the manager to save it; the refresh spinner is stopped whether or
				// not a playlist arrived.
				update = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = Playlist.RepeatMode.OFF;
	  			shuffleMode = getPlaylistMode();
	      	  	newPlaylist = Radio131078_PlaylistManager.getCurrentPlaylist();

      	  	    if (newPlaylist != null)
      	  	    {
      	  	    	playlist = newPlaylist;
        	  	   	playlist.repeatMode = repeatMode;
        	  	   	playlist.shuffleMode = shuffleMode;

        	  	   	syncServicePlaylist(playlist);

					refreshPlaylistView();
	  				if (update)
	  				{
	  				    audioService.setPlaylist(playlist);
	  				    audioService.playerType = 3;
	  				}
      	  	    }

				stopRefreshProgress();
			}
			else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus; only an expansion error stops the
				// refresh spinner.
				String status = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS");

            	if (status != null)
            	{
    				PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                	switch (newStatus)
    				{
    					default:
    					case ERROR_SAVING:
    					case ERROR_LOADING:
    					break;

    					case ERROR_EXPANDING:
    					{
    						stopRefreshProgress();
    					}
    					break;
    				}
            	}

			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track
	 * when both playlists hold the same content.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers set the playlist field to newPlaylist before calling, so the comparison
		// below is made against the new playlist. If the service's playlist differs from it and is
		// not the same playlist, the service keeps its own and nothing is handed over.
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (! servicePlaylist.isEqualTo(playlist))
			{
				if (! servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// The service's index is kept if it still points at the item the service is
				// playing; otherwise the item is looked up in the new playlist, first as an item,
				// then by URI, and -1 remains when neither matches.
				int newTrackIndex = servicePlaylist.getCurrentIndex();

				if ((newTrackIndex == -1) ||
				    (! AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						newTrackIndex = newPlaylist.indexOf(currentItem);
						if (newTrackIndex == -1)
						{
							newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						newTrackIndex = -1;
					}
				}

				// Only a valid index is applied, so a track missing from the new playlist leaves
				// its current index as it was.
				if (newPlaylist.isValidIndex(newTrackIndex))
				{
					newPlaylist.setCurrentIndex(newTrackIndex);
				}
			}

			// The new playlist takes over the service's playback state so rows show the right
			// marker.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll is captured only while the info dialog is showing; otherwise the
		// last known value is not written.
		if (showingTrackInfo && (trackInfoView != null))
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
  		outState.putBoolean("StartProgressWhenActionReady", progressPending);
  		outState.putBoolean("NeedRefreshAction", needRefreshAction);
  		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  		outState.putString("StatusText", statusText);
    }

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reread from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; audioConnection then
		// reconciles playlists.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.fenvetor.maryland.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.maryland.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if absent; onStop unregisters and nulls it,
		// so a start-stop cycle leaves no duplicate registration.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.maryland.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.maryland.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.maryland.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

    	if (playlistManagerReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_LOADED");

    		filter.addAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.fenvetor.maryland.Radio131078.PlaylistManager.broadcast.ERROR");

    		filter.addCategory(Intent.CATEGORY_DEFAULT);

    		playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null)
    		{
    			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
    	}

		// Refreshes the controls for a service that may still be bound from before.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist, unbinds from the audio service and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Radio131078_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Dropping these views makes the next setTrackTitle and updatePlaybackUi look them up, and
		// makes updatePlaybackUi refresh the title.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and any pending spinner request.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
	{
		// -1 means no toolbar color is available; otherwise the controls bar takes the toolbar
		// color.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(statusBarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the action as group id and the track position as item id, matching
		// onContextItemSelected; nothing is added for an invalid position.
		if ((playlist == null) || ! playlist.isValidIndex(position))
		{
			return;
		}

    	AudioItem item = playlist.getItem(position);

		// Track info is offered only when the item exists.
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with telephony.
		if (ringtoneAllowed && isPhoneDevice())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio131078_activity_title);
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is not older than maxAge; the
	 * outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadPlaylist = new Intent("com.fenvetor.maryland.Radio131078.PlaylistManager.action.LOAD",
				                             null, this,
				                             Radio131078_PlaylistManager.class);
		loadPlaylist.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131078_playlist.json");
		loadPlaylist.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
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
		trackInfoItem = null;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The request is cleared before the UI work is posted, so a progress-dialog cancel
		// arriving afterwards finds no task to cancel.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Dismisses the progress dialog before the info dialog is built.
						removeDialog(3);

						String title = null;
						String metadata = null;

						if ((info != null) && (info != TrackInfo2.empty()))
						{
							String eol = System.getProperty("line.separator");
							title = info.getSongTitle();
							// A non-empty song title goes below the track title after a blank
							// line; for example "Live" and "Song X" give "Live", two line breaks,
							// "Song X".
							if (title.length() > 0)
							{
								title = item.title + eol + eol + title;
							}
							else
							{
								title = item.title;
							}
							// A non-zero status reads as online, then listener counts, peak,
							// maximum and bitrate follow on separate lines.
							metadata =
										 getString(info.status != 0?
													  R.string.metadata_status_online:
													  R.string.metadata_status_offline)
										 + eol +
										 getString(R.string.metadata_current_listeners,
													   info.currentListeners, info.uniqueListeners)
										 + eol +
										 getString(R.string.metadata_peak_listeners,
													   info.peakListeners)
										 + eol +
										 getString(R.string.metadata_max_listeners,
													   info.maxListeners)
										 + eol +
										 getString(R.string.metadata_bitrate,
														info.bitrate);
						}
						else
						{
							title = item.title;
							metadata = "";
						}

						trackInfoTitle = title;
						// Artist, album and year are blanked so their rows are hidden; the stream
						// metadata goes in the shoutcast field.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = metadata;
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isNewHtml(item.uri);
					}
				});
		}
	}

	// True if the URI differs from the last one that returned unusable HTML
	private boolean isNewHtml(String uri)
	{
		return (uri != null) && ! uri.equals(lastBadHtml);
	}

	private void startRefreshProgress()
	{
		// Without the menu item yet, the request is kept in progressPending and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null)
		{
 			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_progress);
 			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences preferences = getAudioPreferences();
		// A saved mode wins and must be a ShuffleMode name; otherwise the local playlist's mode,
		// then the service's, then SEQUENTIAL is used.
		String savedMode = (preferences != null)? preferences.getString("PLAYLIST_MODE", null): null;
		if (savedMode != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
    	// Applied to both the local and the service playlist objects, since they may be different
    	// instances.
    	if (playlist != null)
    	{
        	playlist.shuffleMode = shuffleMode;
 		}

		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Persisted with commit, so getPlaylistMode returns the new mode at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
    	// The service is told through setRepeatMode, and the local playlist is updated directly.
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null)
    	{
          	playlist.repeatMode = repeatMode;
      	}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored under REPEAT_MODE with a synchronous commit.
				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.fenvetor.maryland.Radio131078.PlaylistManager.action.EXPAND", null,
				                             getApplicationContext(),
				                             Radio131078_PlaylistManager.class);

		// The manager's current playlist is seeded with a builder-made playlist carrying the path,
		// id and modes; the intent supplies the resource arrays to expand, and
		// SAVE_AFTER_EXPANDING has the result written to the JSON file.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio131078/radio_playlist_515079_504518_131078";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio131078_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
				             R.array.Radio131078_track_files);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
				             R.array.Radio131078_track_titles);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				             R.array.Radio131078_track_descriptions);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				             R.array.Radio131078_track_types);
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
				             "Radio131078_playlist.json");
		intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner runs until the EXPANDED broadcast or an expansion error stops it.
		startRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					                                             this,
					                                             this,
						                                         playlist,
						                                         R.layout.audio_list_row_radio131078);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Scrolls back to the first fully visible row saved by savePlaybackState, or 0 if none
			// was saved.
			int listIndex = preferences.getInt("listIndex", 0);
        	if (layoutManager != null)
        	{
        		layoutManager.scrollToPosition(listIndex);
        	}
		}

        // Handles a pending auto-play request once both playlist and service exist, using the same
        // stopped-or-paused-elsewhere rule as audioConnection; without a request it returns with
        // nothing changed.
        if ((playlist != null) && (audioService != null))
        {
        	// An explicit track is played only when the service is stopped, or paused on a
        	// different playlist. The request is cleared in every case.
        	if (autoPlayTrack >= 0)
        	{
        		boolean update = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && ! update))
        		{
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        	}
        	else if (startPlayOnLoad)
        	{
        		boolean update = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && ! update))
        		{
        			playTrack(0);
        		}
        	}
        	else
        	{
        		return;
        	}

        	startPlayOnLoad = false;
        }
	}

	private void savePlaylist()
	{
    	Intent intent = new Intent("com.fenvetor.maryland.Radio131078.PlaylistManager.action.SAVE", null,
                                 this, Radio131078_PlaylistManager.class);
    	intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", "Radio131078_playlist.json");
    	// The manager reads the playlist from its shared current field, so it is set before the
    	// save intent is sent.
    	Radio131078_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
			    SharedPreferences.Editor editor = preferences.edit();
			    if (editor != null)
			    {
			    	editor.putInt("listIndex", firstVisible);

			    	if (playlist != null)
			    	{
						// The play state and current index are stored next to the scroll position
						// in the activity's private preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}

			    	editor.commit();
			    }
			}
		}
	}

	private void updatePlaybackUi()
	{
		// Nothing is updated unless the service is playing this playlist.
		if ((audioService == null) || ! isPlaylistPlaying())
		{
			return;
		}

		if (audioService.hasTrack())
		{
			int position;

			// The title is refreshed only after playTrack or onStop has dropped the title view.
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			position = audioService.getPosition();
			setTimeText((position != -1)?
					 TimeFormatter.format(position): "0:00");

			// Starts the one-second progress updater while playing.
			if (audioService.isPlaying() && (currentTimeView != null))
			{
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void applyToolbarTheme(int statusBarColor)
	{
		// With -1 the color comes from the toolbar theme's text color; if no theme is found
		// primaryColor keeps its previous value.
		if (statusBarColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
    			statusBarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
    			this.primaryColor = statusBarColor;
			}
		}
		else
		{
			this.primaryColor = statusBarColor;
		}

		tintedColor = primaryColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN so only their shapes take
		// primaryColor; the title and time text use the same color.
		ImageView controlView = (ImageView)findViewById(R.id.play);
		if (controlView != null)
		{
  			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}

		controlView = (ImageView)findViewById(R.id.pause);
		if (controlView != null)
		{
  			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		controlView = (ImageView)findViewById(R.id.stop);
		if (controlView != null)
		{
  			controlView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
	}

    private void updatePlayPauseButtons(boolean isPlaying)
    {
  		// Play counts as active only when the service is playing this playlist, so playing another
  		// playlist still shows the play button.
  		boolean menuIsPlaying = isPlaying && isPlaylistPlaying();

  		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
  		if (playButton != null)
  		{
  			// Exactly one of play and pause is visible once both buttons are found.
  			if (menuIsPlaying)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
  		if (pauseButton != null)
  		{
  			if (menuIsPlaying)
  			{
  				pauseButton.setVisibility(View.VISIBLE);
  			}
  			else
  			{
  				pauseButton.setVisibility(View.GONE);
  			}
  		}
	}

    private void setTimeText(String text)
    {
    	// The view is found lazily because onStop clears other view references and the controls
    	// come from an inflated stub.
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(text);
    	}
    }

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The current index is set before the item is read, so the service receives a playlist
			// already positioned on this track.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// A position with no item in the adapter stops here, after the index has already been
		// moved.
		AudioItem item = (adapter != null)? adapter.getItem(position): null;

		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.fenvetor.maryland.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Clearing the title view makes updatePlaybackUi show the new track's title.
			trackTitleView = null;

			if (serviceBound)
			{
				updatePlaybackUi();
			}
			else
			{
				// If the service is not bound yet, it is bound with the play intent; the
				// connection then refreshes the UI.
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(String title)
    {
    	// The text is stored even if the title view cannot be found, so it can be saved and
    	// compared later.
    	statusText = title;

    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}

    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(title);
    	}
    }

	private boolean isPlaylistPlaying()
	{
		if ((audioService == null) || (playlist == null))
		{
			return false;
		}

		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Writing system settings needs a runtime check only from API 23; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestWriteSettings(final int playerType, final int index)
	{
		// Records the action and track so onActivityResult can continue once the user returns from
		// the settings screen.
		permissionRequestCode = playerType;
		pendingRingtoneType = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				 new DialogInterface.OnClickListener()
				 {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE: // Yes/Continue
							{
								// Opens the write-settings screen for this package; the result
								// comes back with request code 50.
								Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permIntent.setData(Uri.parse("package:com.fenvetor.maryland"));
								startActivityForResult(permIntent, 50);
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE: // No/Cancel
						default:
							{
								// Declining, or any other button, drops the pending request, as
								// does cancelling the dialog.
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
							break;
						}
					}
				 },
				 new DialogInterface.OnCancelListener()
				 {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void saveRingtoneWithPermission(int playerType, int index)
	{
		// The pending action is recorded first because the permission callbacks read it back.
		permissionRequestCode = playerType;
		pendingRingtoneType = index;

		boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				 PackageManager.PERMISSION_GRANTED);

		// With storage permission the matching sound type is set at once and the pending request
		// cleared.
		if (hasPermission)
		{
			switch (playerType)
			{
			case 1: // ringtone
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // notification
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // alarm
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else
		{
			// When a rationale is due, an explanation dialog asks first; accepting requests the
			// permission with the action group as request code, so onRequestPermissionsResult can
			// map it back.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						 new DialogInterface.OnClickListener()
					 	 {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE: // Yes/Continue
									{
										ActivityCompat.requestPermissions(
													Radio131078.this,
												    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												    permissionRequestCode);
									}
									break;

								case DialogInterface.BUTTON_NEGATIVE: // No/Cancel
								default:
									{
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
									}
									break;
								}
							}
					 	 },
					 	 new DialogInterface.OnCancelListener()
					 	 {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						 });
			}
			else // No explanation needed, just request the permission
			{
			    // Otherwise the permission is requested directly with the same request code.
			    ActivityCompat.requestPermissions(this,
			            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			            playerType);
			}
		}
	}

	private boolean isPhoneDevice()
	{
		// Defaults to true when there is no telephony manager; only PHONE_TYPE_NONE counts as not
		// a phone.
		boolean isPhone = true;

		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhone = false;
			}
		}

		return isPhone;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String name = null;

		// Only the ringtone, notification and alarm types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				{
					name = getString(R.string.ringtone);
				}
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				{
					name = getString(R.string.notification_sound);
				}
				break;

			case RingtoneManager.TYPE_ALARM:
				{
					name = getString(R.string.alarm_sound);
				}
				break;

			default:
				{
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
		}

		return name;
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid position with an
		// item, not a live stream, and for ringtones a telephony device; each failure shows a
		// toast and stops.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (! isMounted)
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Radio131078.this,
					           message,
					           Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if (playlist == null)
		{
			Toast.makeText(Radio131078.this,
					           R.string.error_no_playlist,
					            Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);
		}

		if (item == null)
		{
			Toast.makeText(Radio131078.this,
					           R.string.error_could_not_get_selected_item,
					           Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(Radio131078.this,
					           getString(R.string.unable_to_set_live_stream,
					        		            getRingtoneTypeName(ringtoneType)),
					           Toast.LENGTH_LONG).show();
			return;
		}

		if (! isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
		{
			Toast.makeText(Radio131078.this,
					           R.string.unable_to_set_ringtone_on_wifi,
					           Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
		// its outcome is broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(Radio131078.this, SetRingtoneService.class);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener positiveListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// cancelling the dialog goes to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio131078.this)
    	.setMessage(message)
    	.setPositiveButton(R.string.ALLOW, positiveListener)
        .setNegativeButton(R.string.DENY, positiveListener)
  		.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(Radio131078.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
