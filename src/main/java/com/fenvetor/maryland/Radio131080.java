/*
 * Shows one radio playlist in a RecyclerView and plays it through a bound AudioService, sending
 * commands as service intents and reading playback state back from local broadcasts. The playlist
 * is built at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio131080_PlaylistManager, which reports by broadcast and hands the result over through a
 * static getter. The playlist field, the audioService reference and the auto-play fields are
 * shared by the lifecycle methods, the receivers and the service connection. onStart binds and
 * registers receivers, and onStop saves, unbinds and unregisters. Context menu actions cover
 * sharing, track info, ringtone setting and cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener of the play, pause and stop buttons and as the adapter's item-click
 * and context-menu listener, so list taps come back into playTrack and long-press menus into
 * onCreateItemContextMenu and onContextItemSelected. onClick also handles the prev, next, shuffle
 * and repeat ids when those views are routed to it.
 */
public class Radio131080 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{

	///////////////////////////////////////////////////////////////////////////
	// Audio service management and state
	///////////////////////////////////////////////////////////////////////////

	private boolean serviceBound = false;
	/**
	 * Set just before each bindService call and cleared in onStop only after an unbind, so onStart
	 * does not issue a second bind while the first connection is still pending; playTrack sets it
	 * too when it binds with its play intent.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Taken from the service binder in onServiceConnected and set to null in onDestroy; it is null
	 * until the first connection completes, so playback commands sent before then are skipped by
	 * the null checks around them.
	 */
	private AudioService audioService;

	/**
	 * Android calls this on the main thread once binding completes. It stores the service,
	 * refreshes the controls, restarts the elapsed-time blink when this playlist is paused, then
	 * reconciles the two playlists and settles any pending auto play. Work that needs the service
	 * waits for this callback because bindService returns before the connection exists.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			audioService = ( AudioService ) ( ( ServiceBinder ) binder ).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if( audioService != null )
			{
				if( isPlayingThisPlaylist() )
				{
					if( audioService.getState() == AudioService.PlaybackState.Paused )
					{
						if( blinkTask != null )
						{
							blinkTask.start();
						}
					}
				}
			}

			if( playlist != null && audioService != null )
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives this activity's playlist
				// without auto play, so later play commands have a list to index into.
				if( audioServicePlaylist == null || audioServicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
				}
				else
				{
					// When the service already holds the same playlist, this activity adopts the
					// service's instance instead of its own, so the current index and playback
					// state drawn in the list match what is actually playing. A different playlist
					// in the service is left untouched here.
					if( playlist.isSamePlaylist( audioServicePlaylist ) )
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.setPlaylist( audioServicePlaylist );
						}
					}
				}

				// The service counts as idle when stopped, or when paused on some other playlist.
				// Example: paused on this playlist gives false, so auto play does not restart a
				// track the user paused; paused on another playlist gives true and auto play takes
				// over.
				boolean serviceIdle = audioService.isStopped() ||
					( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) );
				// An explicit AutoPlayTrack from the launch intent wins over the generic request
				// to start at track 0. Both are cleared once seen, even when the service was busy,
				// so at most one auto-play attempt is made, here or in updatePlaylistAdapter,
				// whichever finds playlist and service together first.
				if( autoPlayTrack >= 0 )
				{
					if( serviceIdle )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					if( serviceIdle )
					{
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}

		}

		// Android calls this when the service's process goes away unexpectedly, not after
		// unbindService; only the bound flag is cleared.
		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};

	/**
	 * Assigned in onCreate; later code reads its adapter directly, so onCreate must have run
	 * before playTrack, the receivers or onClick use it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * Current playlist shown by the adapter. It is replaced as a whole object when the manager
	 * reports a load or expansion, or swapped for the service's instance on connection, and for an
	 * expandable playlist it stays null until one of those happens.
	 */
	private Playlist playlist;

	/**
	 * Brings the controls in line with the service, but only while it plays this playlist. The
	 * title is re-read only when trackTitleView is null, which happens after onStop and playTrack
	 * drop it. A position of -1 from getPosition is shown as 0:00, and while playing the
	 * one-second progressUpdater loop is started.
	 */
	private void refreshPlaybackUi()
	{
		if( audioService != null )
		{
			if( isPlayingThisPlaylist() )
			{
				if( audioService.hasTrack() )
				{
					if( trackTitleView == null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int seekPosition = audioService.getPosition();
					if( seekPosition != -1 )
					{
						setTimeCurrentText( TimeFormatter.format( seekPosition ) );
					}
					else
					{
						setTimeCurrentText( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						if( timeCurrentView != null )
						{
							timeCurrentView.postDelayed( progressUpdater, 1000 );
						}
					}
				}
				else
				{
					setTimeCurrentText( "0:00" );
				}
				updatePlayPauseButtons( audioService.isPlaying() );
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE. It is a different store from getPreferences, which keeps this activity's list
	 * position and track state.
	 */
	private SharedPreferences getPlaylistPreferences()
	{
		return getSharedPreferences( "com.fenvetor.maryland.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Resolves the shuffle mode by precedence: the stored PLAYLIST_MODE, then the current
	 * playlist's mode, then the service's, then SEQUENTIAL. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences preferences = getPlaylistPreferences();
		if( preferences != null )
		{
			String modeName = preferences.getString( "PLAYLIST_MODE", null );
			if( modeName != null )
			{
				playlistMode = Playlist.ShuffleMode.valueOf( modeName );
			}
		}

		if( playlistMode == null )
		{
			if( playlist != null )
			{
				playlistMode = playlist.shuffleMode;
			}
			else if( audioService != null )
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

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType each time the activity starts.
	 */
	private PlayerType repeatModeDefault = PlayerType.STREAM;

	private void savePlaylistState()
	{
		// Save visible item as current listIndex, and current playlist state;
		// updatePlaylistAdapter() scrolls back to the saved listIndex

		if( listLayoutManager != null )
		{
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list or a row taller than the view; that is stored as 0 so
			// updatePlaylistAdapter later scrolls to a real position.
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == -1 )
			{
				listIndex = 0;
			}

			// getPreferences is private to this activity class, so listIndex, playerState and
			// currentTrack do not mix with the shuffle and repeat store of getPlaylistPreferences.
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if( preferences != null )
			{
				SharedPreferences.Editor editor = preferences.edit();
				if( editor != null )
				{
					editor.putInt( "listIndex", listIndex );
					if( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously on the calling thread, here the main thread
					// during onPause or a refresh, so the position is on disk before the activity
					// moves on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that Playlist.isSamePlaylist
	 * matches against this one; the receivers and the controls use it to ignore playback of other
	 * playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type except
	 * PHONE_TYPE_NONE does. Devices without telephony therefore lose the ringtone menu entry and
	 * are refused in setRingtoneFromItem.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );

		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Play and pause are shown opposite each other: pause when the service is playing this
	 * playlist, play otherwise. Example: playing another playlist passes isPlaying true, but
	 * isPlayingThisPlaylist is false, so play is shown. Both buttons are looked up lazily and
	 * skipped when the layout lacks them.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			if( isPlayingThisPlaylist )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			if( isPlayingThisPlaylist )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current
	// track and state when the service already plays the same playlist.
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if( audioService != null && newPlaylist != null )
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			// With no service playlist the new one is handed over as is, without copying a current
			// track or state into it.
			if( audioServicePlaylist != null )
			{
				Playlist.prepare();
				// A service playlist that is neither equal to the old one nor the same playlist as
				// the new one belongs to other content, so the method returns without replacing
				// it.
				if( !audioServicePlaylist.isEqualTo( playlist ) )
				{
					if( !audioServicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}

					// Finds the new index of the service's current track. The service playlist's
					// own current index is reused when it still points at the service's current
					// item; otherwise the item is searched in the new list by equality and then by
					// URI. Example: the item matches only by URI at index 5, so indexOf gives -1
					// and indexOfUri gives 5.
					int newAudioServiceTrack = audioServicePlaylist.getCurrentIndex();
					if( newAudioServiceTrack == -1 ||
						!AudioItem.areSame( audioServicePlaylist.getItem( newAudioServiceTrack ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if( item != null )
						{
							newAudioServiceTrack = newPlaylist.indexOf( item );
							if( newAudioServiceTrack == -1 )
							{
								newAudioServiceTrack = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							newAudioServiceTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if( newPlaylist.isValidIndex( newAudioServiceTrack ) )
					{
						newPlaylist.setCurrentIndex( newAudioServiceTrack );
					}
				}
				// Copies the service's playback state so rows and buttons drawn from the new
				// playlist show playing or paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 3;
		}
	}




	///////////////////////////////////////////////////////////////////////////
	// Audio cache service management
	///////////////////////////////////////////////////////////////////////////

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private PlaybackController playlistManagerTask;

	/**
	 * On connect, stores the cache service, marks it bound and calls switchCurrentFile before
	 * mergeCachedFile with this activity's cache file name, in that order. On disconnect, clears
	 * the bound flag and playlistManagerTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder )
		{
			audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeCachedFile( "Radio131080_cache.dat" );
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheServiceBound = false;
			playlistManagerTask = null;
		}
	};




	///////////////////////////////////////////////////////////////////////////
	// Broadcasts management
	///////////////////////////////////////////////////////////////////////////

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The receiver fields are created and registered in onStart only when null, and unregistered
	 * and set to null in onStop, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles playback broadcasts from the service. Every action is ignored unless the service
	 * plays this playlist, so playback of another playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( !isPlayingThisPlaylist() )
			{
				return;
			}

			if( "com.fenvetor.maryland.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateName = intent.getStringExtra( "com.fenvetor.maryland.extra.STATE" );
				intent.getIntExtra( "com.fenvetor.maryland.extra.PLAYER_TYPE", 0 );
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the state extra is absent.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

				switch( state )
				{
					// Preparing shows the new title and the pause button at once, stops any blink
					// and forces the time visible because a stopped blink can leave it hidden,
					// then resets progress to 0:00.
					case Preparing:

						if( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						if( blinkTask != null && timeCurrentView != null )
						{
							blinkTask.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						if( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeCurrentText( "0:00" );

						break;

					// Paused brings back the play button and starts the elapsed-time blink.
					case Paused:

						updatePlayPauseButtons( false );
						if( blinkTask != null )
						{
							blinkTask.start();
						}

						break;

					// Playing calls refreshPlaybackUi, which restarts the one-second progress
					// loop; blinking stops and the time stays visible.
					case Playing:

						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						if( blinkTask != null && timeCurrentView != null )
						{
							blinkTask.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						break;

					// The seek bar is looked up again here because onStop drops the cached view.
					// The title is blanked unless it already reads no_track, so that text stays on
					// screen after a stop.
					case Stopped:

						if( seekBar == null )
						{
							seekBar = ( SeekBar ) findViewById( R.id.seekbar );
						}
						if( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setTimeCurrentText( "0:00" );

						updatePlayPauseButtons( false );

						if( blinkTask != null && timeCurrentView != null )
						{
							blinkTask.stop();
							timeCurrentView.setVisibility( View.VISIBLE );
						}

						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( "" );
						}

						break;

					default:

						break;
				}

				// Each state change redraws all rows so the per-track state in the list follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}


			else if( "com.fenvetor.maryland.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Position updates move the seek bar when it exists and update the elapsed time
				// either way; an absent extra reads as position 0.
				if( seekBar != null )
				{
					int seekPosition = intent.getIntExtra( "com.fenvetor.maryland.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setTimeCurrentText( TimeFormatter.format( seekPosition ) );
				}
				else
				{
					int seekPosition = intent.getIntExtra( "com.fenvetor.maryland.extra.SEEK_POSITION", 0 );
					setTimeCurrentText( TimeFormatter.format( seekPosition ) );
				}
			}


			else if( "com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.fenvetor.maryland.extra.NOW_PLAYING_TEXT" );

				// Empty or absent text shows no_track. When the service is stopped, non-empty text
				// is replaced by an empty title unless no_track is already shown. Example: stopped
				// with title Song and text Song arriving gives an empty title.
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}

				else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped )
				{
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle( nowPlayingText );
			}


			else if( "com.fenvetor.maryland.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}


			else if( "com.fenvetor.maryland.broadcast.ERROR".equals( action ) )
			{
				// Errors replace the title with the service's message; without a message the title
				// stays as it was.
				String errorMessage = intent.getStringExtra( "com.fenvetor.maryland.extra.ERROR_MESSAGE" );
				if( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if( "com.fenvetor.maryland.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles results of the manager service started by loadPlaylist, expandPlaylist and
	 * savePlaylist, each arriving as a local broadcast on the main thread.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Decided before the playlist field is replaced, because it compares against the
				// old playlist: the new one is handed to the service when the service has no
				// playlist or holds the same one.
				boolean isPlayingThisPlaylist = false;
				if( audioService != null )
				{
					if( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) )
					{
						isPlayingThisPlaylist = true;
					}
				}

				// Repeat is set back to OFF on every load, whatever REPEAT_MODE holds; shuffle
				// comes from getPlaylistMode, so a stored shuffle choice survives reloads.
				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

				// The manager passes the playlist back through its static holder rather than the
				// broadcast; a null result means nothing is applied and the broadcast has no
				// effect.
				Playlist newPlaylist = Radio131080_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					// Order matters: syncServicePlaylist may copy the service's current track and
					// state into the new playlist before the adapter draws it and before it is
					// saved.
					syncServicePlaylist( playlist );

					updatePlaylistAdapter();
					// Saving right after a load writes the playlist back through the manager with
					// the shuffle and repeat modes just applied.
					savePlaylist();

					if( isPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if( audioService != null )
					{
						if( isPlayingThisPlaylist() )
						{
							if( audioService.getState() == AudioService.PlaybackState.Paused )
							{
								if( blinkTask != null )
								{
									blinkTask.start();
								}
							}
						}
					}
				}
			}


			else if( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays;
				// the answer comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}


			else if( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as a load, except that no save is requested here, since
				// expandPlaylist already asks the manager to save after expanding, no UI refresh
				// follows, and the refresh spinner is hidden at the end whether or not a playlist
				// came back.
				boolean isPlayingThisPlaylist = false;
				if( audioService != null )
				{
					if( audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist( playlist ) )
					{
						isPlayingThisPlaylist = true;
					}
				}

				Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio131080_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist( playlist );

					updatePlaylistAdapter();

					if( isPlayingThisPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}


			else if( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}


			else if( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra names a PlaylistStatus; only an expansion error needs UI work,
				// which is hiding the spinner expandPlaylist showed. An unknown name makes valueOf
				// throw IllegalArgumentException.
				String stateString = intent.getStringExtra(
					"com.fenvetor.maryland.PlaylistManager.extra.STATUS" );
				if( stateString != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( stateString );

					switch( status )
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						{
						}
						break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}




	///////////////////////////////////////////////////////////////////////////
	// UI management
	///////////////////////////////////////////////////////////////////////////

	private int toolbarColor;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarBackgroundColor = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * One Toast is reused so a new message replaces the text of the current one instead of
	 * queueing another toast behind it.
	 */
	private Toast toast = null;

	private boolean shareMenuVisible = true;

	/**
	 * Phase of the blink, flipped on each BlinkTimer tick.
	 */
	private boolean timeLabelVisible = false;

	/**
	 * Created with the no-argument constructor while the activity is constructed on the main
	 * thread, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	// Toggles the elapsed time label on and off to make it blink
	private BlinkTimer blinkTask = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if( timeCurrentView != null )
			{
				// Each tick shows the label when the flag is set and hides it otherwise, then
				// flips the flag, so the label alternates. Stopping the timer can leave it hidden,
				// which is why callers set VISIBLE right after stop.
				if( timeLabelVisible )
				{
					timeCurrentView.setVisibility( View.VISIBLE );
				}
				else
				{
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				timeLabelVisible = !timeLabelVisible;
			}
		}
	}
	);

	/**
	 * Last text passed to setTrackTitle, kept even when the title view does not exist; the
	 * receivers compare it with no_track, and it is saved and restored with the instance state.
	 */
	private String statusText;

	// Refreshes the seek bar and elapsed time every second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself one second later only while the service is playing, so pausing or
			// stopping ends the loop without removing callbacks. It posts on the seek bar when
			// present, otherwise on the elapsed-time view.
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int seekPosition = audioService.getPosition();
					if( seekPosition != -1 )
					{
						seekBar.setProgress( seekPosition );
						setTimeCurrentText( TimeFormatter.format( seekPosition ) );
					}
					else
					{
						seekBar.setProgress( seekPosition );
						setTimeCurrentText( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if( seekPosition != -1 )
					{
						setTimeCurrentText( TimeFormatter.format( seekPosition ) );
					}
					else
					{
						setTimeCurrentText( "0:00" );
					}
					if( audioService.isPlaying() )
					{
						timeCurrentView.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	private void setTrackTitle( String title )
	{
		// The text is recorded before the view is touched, so statusText stays current even
		// without a title view; the view is found lazily and cached until onStop or playTrack
		// clears it.
		statusText = title;

		if( trackTitleView == null )
		{
			trackTitleView = ( TextView ) findViewById( R.id.track_title );
		}
		if( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private void setTimeCurrentText( String text )
	{
		// Looks up and caches the elapsed-time view on first use; with no such view in the layout
		// the call changes nothing.
		if( timeCurrentView == null )
		{
			timeCurrentView = ( TextView ) findViewById( R.id.time_current );
		}
		if( timeCurrentView != null )
		{
			timeCurrentView.setText( text );
		}
	}

	private void showToast( String message )
	{
		// Null or empty messages are ignored. The toast is created once with empty text and
		// relabelled for each later message.
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}




	///////////////////////////////////////////////////////////////////////////
	// Menu management
	///////////////////////////////////////////////////////////////////////////

	private MenuItem refreshMenuItem;

	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu applies it
	 * once it finds the refresh item. Saved under StartProgressWhenActionReady.
	 */
	private boolean refreshProgressShown;

	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; cleared by its close button or a cancel, and saved
	 * so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown, read in
	 * onPrepareDialog, cleared when results arrive or the fetch is cancelled, and saved as a
	 * parcelable under GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the info dialog sections; a null or empty value hides that section in
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Station name id resolved once in onCreate through StationNames and used for the fallback
	 * share text.
	 */
	int fallbackAppNameId = -1;

	/**
	 * Gates for the ringtone, notification, alarm and share entries and their actions; with these
	 * initial values, and no other assignment in this class, only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. An expander
	 * carrying only path, load mode, shuffle, repeat and id is published first through
	 * setCurrentPlaylist, while the arrays travel as resource ids in the intent, unlike onCreate's
	 * non-expandable path that adds tracks itself. The manager is asked to save after expanding,
	 * and the refresh spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.fenvetor.maryland.Radio131080.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio131080_PlaylistManager.class );

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );

		playlistExpander.path = "Radio131080/radio_playlist_515079_504518_131080";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this activity's class name; the download auto-play intent later carries it as
		// PLAYLIST_ID.
		playlistExpander.id = getClass().getName();

		Radio131080_PlaylistManager.setCurrentPlaylist(
			playlistExpander.build() );

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio131080_track_files );
		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio131080_track_titles );
		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio131080_track_descriptions );
		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio131080_track_types );

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			"Radio131080_playlist.json" );

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true );

		startService( intent );

		showRefreshAction();
	}

	/**
	 * Publishes the current playlist through the manager's static holder, then starts a SAVE to
	 * the JSON file; the intent carries only the file name, so the playlist itself travels through
	 * the holder.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.fenvetor.maryland.Radio131080.PlaylistManager.action.SAVE",
			null,
			this,
			Radio131080_PlaylistManager.class );

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			"Radio131080_playlist.json" );

		Radio131080_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	/**
	 * Asks the manager to read the playlist from its JSON file, passing the largest accepted age
	 * in milliseconds: onCreate passes 86400000 normally and 0 when restoring an info dialog or
	 * fetch, and onRestart passes 24*60*60*1000, the same day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxPlaylistAgeMilliseconds )
	{
		Intent intent = new Intent(
			"com.fenvetor.maryland.Radio131080.PlaylistManager.action.LOAD",
			null,
			this,
			Radio131080_PlaylistManager.class );

		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.FILENAME",
			"Radio131080_playlist.json" );
		intent.putExtra(
			"com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxPlaylistAgeMilliseconds );

		startService( intent );
	}

	/**
	 * True when Playlist.isExpandable says the resource arrays need the manager; saved with the
	 * instance state and checked in onRestart and onStop.
	 */
	private boolean playlistIsExpandable;

	/**
	 * autoPlayPending asks for track 0 once the service and playlist are both available;
	 * autoPlayTrack, -1 when unset, names a specific track from the launch intent and takes
	 * precedence.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Creates the adapter on the first call and later swaps its playlist, so one adapter serves
	 * the whole activity. It then scrolls to the saved listIndex and, if the service is already
	 * connected, settles pending auto play with the same idle test as onServiceConnected, so
	 * whichever of the two runs with both playlist and service present starts the track.
	 */
	private void updatePlaylistAdapter()
	{
		if( recyclerView == null )
		{
			return;
		}

		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio131080 ) );
		}
		else
		{
			PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// Scroll to last saved listIndex

		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if( preferences != null )
		{
			int listIndex = preferences.getInt( "listIndex", 0 );
			if( listLayoutManager != null )
			{
				listLayoutManager.scrollToPosition( listIndex );
			}
		}

		// Play track if service already running or track is specified

		if( playlist != null && audioService != null )
		{
			// An explicit track is tried before track 0. With neither pending the method returns
			// early; otherwise both requests are cleared whether or not playback started.
			if( autoPlayTrack >= 0 )
			{
				boolean serviceAlreadyPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				if( audioService.isStopped() ||
					( audioService.isPaused() && !serviceAlreadyPlayingPlaylist ) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if( autoPlayPending )
			{
				boolean serviceAlreadyPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

				if( audioService.isStopped() ||
					( audioService.isPaused() && !serviceAlreadyPlayingPlaylist ) )
				{
					playTrack( 0 );
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Writes the mode into this playlist and into the service's playlist, which may be the same
	 * object after adoption, then persists it so getPlaylistMode returns it later; a toast appears
	 * only for a non-empty message.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
	{
		if( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist;
		if( audioService != null )
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		else
		{
			audioServicePlaylist = null;
		}
		if( audioServicePlaylist != null )
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getPlaylistPreferences();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Sends the mode to the service, stores it on the playlist and persists REPEAT_MODE; loaded
	 * and expanded playlists are still set back to OFF by the manager receiver.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getPlaylistPreferences();
		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}




	///////////////////////////////////////////////////////////////////////////
	// Playlist actions
	///////////////////////////////////////////////////////////////////////////

	private void playTrack( int trackIndex )
	{
		// The playlist's current index moves first, even when the method then returns because the
		// adapter has no item at that index or the service is not connected. The service then
		// receives this playlist and a play intent with TRACK_INDEX; startService keeps playback
		// going after unbinding. If not yet bound, the same intent binds; otherwise the controls
		// refresh at once, and dropping trackTitleView makes refreshPlaybackUi re-read the title.
		if( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
		AudioItem item = ( adapter != null ) ? ( AudioItem ) adapter.getItem( trackIndex ) : null;
		if( item == null )
		{
			return;
		}

		if( audioService == null )
		{
			return;
		}

		audioService.setPlaylist( playlist );
		audioService.playerType = 3;
		audioService.setAutoPlay( false );

		Intent intent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass() );

		intent.putExtra( "com.fenvetor.maryland.extra.TRACK_INDEX", trackIndex );

		startService( intent );

		trackTitleView = null;
		if( !serviceBound )
		{
			serviceBindRequested = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		// Maps the ringtone type codes used by setRingtoneFromItem, 1, 2 and 4, to their display
		// names; any other value throws IllegalArgumentException.
		switch( ringtoneType )
		{
			case 1:
				return getString( R.string.ringtone );

			case 2:
				return getString( R.string.notification_sound );

			case 4:
				return getString( R.string.alarm_sound );
		}

		throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
	}

	/**
	 * Request codes for the storage permission prompt and values of pendingPermissionType, not
	 * ringtone types: RINGTONE maps to type 1, NOTIFICATION to 2 and ALARM, code 3, to type 4.
	 * WRITE_SETTINGS is the request code of the system settings screen, handled in
	 * onActivityResult.
	 */
	private static final int PERMISSIONS_CODE_RINGTONE = 1;
	private static final int PERMISSIONS_CODE_NOTIFICATION = 2;
	private static final int PERMISSIONS_CODE_ALARM = 3;
	private static final int PERMISSIONS_CODE_WRITE_SETTINGS = 50;

	private void requestWriteSettingsPermission( final int type, final int track )
	{
		// Remembers the request, then asks the user. Allow opens the system write-settings screen
		// for this package and the flow resumes in onActivityResult; Deny or cancel clears the
		// pending request.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		String title = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.fenvetor.maryland" ) );
						startActivityForResult( intent,
							PERMISSIONS_CODE_WRITE_SETTINGS );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog( title, clickListener, cancelListener );
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for system settings access, so true is returned;
		// from 23 on the user's setting decides.
		if( Build.VERSION.SDK_INT >= 23 )
		{
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * -1 means no request is pending; these hold the ringtone request while the user is in a
	 * dialog, the settings screen or the permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private void setRingtoneWithPermission( int type, int track )
	{
		// Second step after write-settings access. Without WRITE_EXTERNAL_STORAGE it either
		// explains first, when the platform says a rationale should be shown, or asks directly;
		// the type code doubles as the request code so onRequestPermissionsResult can tell the
		// three kinds apart. With the permission already granted it sets the sound at once and
		// clears the pending request.
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		if( ContextCompat.checkSelfPermission( this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String title = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Radio131080.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog( title, clickListener, cancelListener );
			}
			else
			{
				ActivityCompat.requestPermissions( this,
					new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type );
			}
		}
		else
		{
			// Example: PERMISSIONS_CODE_ALARM, value 3, becomes setRingtoneFromItem(track, 4).
			switch( type )
			{
				case PERMISSIONS_CODE_RINGTONE:
					setRingtoneFromItem( track, 1 );
					break;

				case PERMISSIONS_CODE_NOTIFICATION:
					setRingtoneFromItem( track, 2 );
					break;

				case PERMISSIONS_CODE_ALARM:
					setRingtoneFromItem( track, 4 );
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void setRingtoneFromItem( int track, int type )
	{
		// Checks in order, each failure ending in a long toast: external storage mounted, a
		// playlist, a valid index with an item, not a live stream, and for type 1 a telephony
		// device. SetRingtoneService then receives the item, the playlist's asset folder and the
		// type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
		int savedTrackIndex = track;
		AudioItem savedItem = null;
		Playlist savedPlaylist = null;

		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if( playlist != null )
			{
				savedPlaylist = playlist;

				if( playlist.isValidIndex( savedTrackIndex ) )
				{
					savedItem = playlist.getItem( savedTrackIndex );
				}

				if( savedItem != null )
				{

					if( savedItem.type.isLiveStream() )
					{
						String errorMessage = getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName( type ) );
						Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
						return;
					}

					if( !isPhoneDevice() && type == 1 )
					{
						String errorMessage = getString(
							R.string.unable_to_set_ringtone_on_wifi );
						Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
						return;
					}

					Intent intent = new Intent( this, SetRingtoneService.class );

					intent.putExtra(
						"com.fenvetor.maryland.SetRingtoneService.AUDIO_ITEM",
						savedItem );
					intent.putExtra(
						"com.fenvetor.maryland.SetRingtoneService.AUDIO_FOLDER",
						savedPlaylist.folder ); // assets folder
					intent.putExtra(
						"com.fenvetor.maryland.SetRingtoneService.RINGTONE_TYPE",
						type );

					startService( intent );
				}
				else
				{
					String errorMessage = getString(
						R.string.error_could_not_get_selected_item );
					Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				String errorMessage = getString(
					R.string.error_no_playlist );
				Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String ringtoneTypeName = getRingtoneTypeName( type );
			String errorMessage = getString(
				R.string.unable_to_set_no_external_storage, ringtoneTypeName );
			Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
		}
	}

	private String buildNowPlayingText( AudioItem item )
	{
		// Builds the share text: the title followed, in parentheses, by whichever of album, artist
		// and year are non-empty, joined by commas, then the URI when the item is shareable.
		// Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). Without a
		// title the URI alone is used, and the result is wrapped in the listening_to format.
		String trackTitle = "";
		if( item != null )
		{
			if( item.title != null && item.title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				trackTitle = item.title;
				if( hasAlbum || hasArtist || hasYear )
				{
					trackTitle = item.title + " (";
					if( hasAlbum )
					{
						trackTitle += album;
						if( hasArtist )
						{
							trackTitle += ( ", " + artist );
						}
						if( hasYear )
						{
							trackTitle += ( ", " + year );
						}
					}
					else if( hasArtist )
					{
						trackTitle += artist;
						if( hasYear )
						{
							trackTitle += ( ", " + year );
						}
					}
					else
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if( item.isShareable() )
				{
					if( trackTitle.length() > 0 )
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else if( item.uri != null && item.uri.length() > 0 )
			{
				trackTitle = item.uri;
			}
		}

		return getString( R.string.listening_to, trackTitle );
	}




	///////////////////////////////////////////////////////////////////////////
	// Cache management
	///////////////////////////////////////////////////////////////////////////

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Background pass that reconciles cache records with the playlist and the files on
		 * storage, returning whether any row needs redrawing; onPostExecute then refreshes the
		 * adapter on the main thread. This field must be set before execute, since doInBackground
		 * reads the playlist and both services through it.
		 */
		Radio131080 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean updateAdapter = false;

			Playlist taskPlaylist = activity.playlist;
			if( taskPlaylist != null && activity.audioCacheService != null )
			{
				// With SD caching disabled no file is ever checked, so cacheFileAvailable stays
				// false and each cached record in the playlist loses its flag below, while
				// DOWNLOADED records drop to NONE.
				boolean cacheToSdCard = CacheSettings.isCacheEnabled();
				boolean cachePersistent = CacheSettings.isAutoDownloadEnabled();
				if( activity.audioService != null )
				{
					// an audio service is running

					boolean serviceRunningThisPlaylist =
						activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist() );

					// If this playlist is the one the service is currently playing,
					// then get the current track and compare that with each track
					// in the playlist. We need to update the cache item status for
					// the current track depending on whether it is playing or paused.

					AudioItem currentItem = serviceRunningThisPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					// For each track on the playlist being used by the activity...

					int itemCount = activity.playlist.size();
					for( int index = 0; index < itemCount; index ++ )
					{
						// Checked once per item so cancel(true) from onStop ends the loop
						// promptly.
						if( isCancelled() )
						{
							break;
						}

						AudioItem taskItem = activity.playlist.getItem( index );
						if( taskItem != null )
						{
							String taskItemUri = taskItem.uri;

							boolean itemIsNowPlaying = taskItem.isSameAs( currentItem );

							// First, compare cached files with the playlist and fix them

							if( activity.audioCacheService.hasItem( taskItemUri ) )
							{
								// there is a cache record for this item

								CacheItem cacheItem = activity.audioCacheService.getItem( taskItemUri );
								// Stays false unless a file is found, so a record without a file
								// name counts as absent.
								boolean cacheFileAvailable = false;

								if( cacheItem.cached )
								{
									// check if cached file is available

									if( cacheToSdCard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File file = new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) );
										cacheFileAvailable = file.exists();
									}

									// If file isn't available then turn off the flag

									if( !cacheFileAvailable )
									{
										activity.audioCacheService.setItemFlag( taskItemUri, false );
										updateAdapter = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// check if cached file is available

									if( cacheToSdCard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File file = new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) );
										cacheFileAvailable = file.exists();
									}

									// If the file isn't available then clear the status,
									// otherwise set the flag.

									if( !cacheFileAvailable )
									{
										activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.NONE );
									}
									else
									{
										activity.audioCacheService.setItemFlag( taskItemUri, true );
									}

									// Either outcome changes the record, so the list is redrawn
									// for each DOWNLOADED entry.
									updateAdapter = true;
								}

								// Handle queued downloads

								CacheItem.CacheState cachedFileStatus = cacheItem.state;
								// Queued downloads start here only when auto download is enabled
								// and the item is downloadable and not a live stream.
								if( cachePersistent && cachedFileStatus == CacheItem.CacheState.QUEUED )
								{
									if( taskItem.isDownloadable() && !taskItem.type.isLiveStream() )
									{
										// start downloading now

										activity.audioCacheService.downloadFile( taskItemUri );
									}
								}

								// Handle cached files incorrectly displaying "playing"
								// or "streaming"

								else if( cachedFileStatus == CacheItem.CacheState.PLAYING ||
									cachedFileStatus == CacheItem.CacheState.STREAMING )
								{
									// Example: a row still marked PLAYING after the service moved
									// to another track is reset to STOPPED.
									if( !serviceRunningThisPlaylist || !itemIsNowPlaying )
									{
										activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.STOPPED );
										updateAdapter = true;
									}
								}
							}

							// If the item is now playing or paused, change the status to
							// match that, since it may have been set previously to
							// something else, like "stopped".

							if( serviceRunningThisPlaylist && itemIsNowPlaying )
							{
								if( activity.audioService.isPlaying() )
								{
									if( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.PLAYING );
									}
								}
								else if( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.PAUSED );
								}
								else
								{
									// When the service is neither playing nor paused the status is
									// left alone, and continuing skips setting the adapter flag
									// for this item.
									continue;
								}

								updateAdapter = true;
							}
						}
					}
				}
				else
				{
					// no audio service

					// For each track on the playlist being used by the activity...

					int itemCount = activity.playlist.size();
					// Without a service only file-presence checks run; queued, playing and
					// streaming statuses are not touched.
					for( int index = 0; index < itemCount; index ++ )
					{
						if( isCancelled() )
						{
							break;
						}

						AudioItem taskItem = activity.playlist.getItem( index );
						if( taskItem != null )
						{
							String taskItemUri = taskItem.uri;

							// If there is a cache item for this file, update it

							if( activity.audioCacheService.hasItem( taskItemUri ) )
							{
								// Get current status and check that the file exists

								CacheItem cacheItem = activity.audioCacheService.getItem( taskItemUri );

								boolean cacheFileAvailable = false;

								if( cacheItem.cached )
								{
									if( cacheToSdCard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File file = new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) );
										cacheFileAvailable = file.exists();
									}

									if( !cacheFileAvailable )
									{
										activity.audioCacheService.setItemFlag( taskItemUri, false );
										updateAdapter = true;
									}
								}
								else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if( cacheToSdCard && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 )
									{
										File file = new File( activity.audioCacheService.getItemPath( cacheItem.fileName ) );
										cacheFileAvailable = file.exists();
									}

									if( !cacheFileAvailable )
									{
										activity.audioCacheService.setItemStatus( taskItemUri, CacheItem.CacheState.NONE );
									}
									else
									{
										activity.audioCacheService.setItemFlag( taskItemUri, true );
									}

									updateAdapter = true;
								}
							}
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes its result as Object, and onPostExecute
			// unboxes it.
			return new Boolean( updateAdapter );
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			boolean updateAdapter = ( ( Boolean ) result ).booleanValue();

			if( !isCancelled() )
			{
				if( updateAdapter && activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;




	///////////////////////////////////////////////////////////////////////////
	// Information task management
	///////////////////////////////////////////////////////////////////////////

	TrackInfoTask trackInfoTask;

	/**
	 * A live stream whose URI equals this value skips the metadata query and shows only its title
	 * and description; it is saved and restored under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private boolean isDifferentFromLastHtml( String uri )
	{
		// A null URI counts as not different, so such a stream also skips the query.
		return uri != null && !uri.equals( lastBadHtml );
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
		pendingTrackItem = null;
	}

	void showTrackInfo( final AudioItem currentPendingItem, final TrackInfo2 result )
	{
		// The task and pending item are cleared at once, and the dialog work is posted to the
		// main-thread handler, so a caller on a worker thread still has the UI work done on the
		// main thread. The progress dialog is removed, the fields filled, the scroll reset and the
		// info dialog shown.
		trackInfoTask = null;
		pendingTrackItem = null;

		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_TRACK_PROGRESS );

					// A null result or the shared empty TrackInfo2 shows only the item's title and
					// description.
					if( result != null && result != TrackInfo2.empty() )
					{
						String separator = System.getProperty( "line.separator" );

						// Example: item title Morning Show and song title Song give Morning Show,
						// two line separators, then Song; an empty song title leaves the item
						// title alone. The status text lists online or offline, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						String infoTitle = result.getSongTitle();

						trackInfoTitle = currentPendingItem.title;
						if( infoTitle.length() > 0 )
						{
							trackInfoTitle += ( separator + separator + infoTitle );
						}

						// A non-zero status is reported as online.
						trackInfoShoutcast = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );

						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) );

						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) );

						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) );

						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) );
					}
					else
					{
						trackInfoTitle = currentPendingItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared for every result, so those dialog
					// sections stay hidden after a fetch.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = currentPendingItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );

					isDifferentFromLastHtml( currentPendingItem.uri );
				}
			}
			);
		}
	}

	private void showConfirmDialog(
		String title,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, which tells them apart by its which argument; a cancel
		// goes to the separate cancel listener.
		new AlertDialog.Builder( this )
			.setMessage( title )
			.setPositiveButton( R.string.ALLOW, clickListener )
			.setNegativeButton( R.string.DENY, clickListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}




	///////////////////////////////////////////////////////////////////////////
	// Activity toolbar management
	///////////////////////////////////////////////////////////////////////////

	private void showRefreshAction()
	{
		// Shows the progress view in the refresh item when the menu exists; otherwise the request
		// is recorded in refreshProgressShown so onCreateOptionsMenu shows it later. Example:
		// called from onCreate before the menu is built, the flag becomes true.
		boolean showingRefreshProgress = true;
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, R.layout.menu_progress );
			showingRefreshProgress = false;
		}
		refreshProgressShown = showingRefreshProgress;
	}

	private void hideRefreshAction()
	{
		// Clears the action view and the pending flag, so a later menu rebuild shows the plain
		// refresh item.
		if( refreshMenuItem != null )
		{
			MenuItemCompat.setActionView( refreshMenuItem, ( View ) null );
		}
		refreshProgressShown = false;
	}

	private void applyToolbarColors( int toolbarTextColorFromPalette )
	{
		// Picks the text color from the palette or, for -1, from the toolbar theme when it
		// resolves, and stores an accent-derived color in toolbarBackgroundColor. Only the text
		// color is applied, tinting play, pause and stop and coloring the title and time views.
		if( toolbarTextColorFromPalette == -1 )
		{
			int defaultTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
			if( defaultTheme != 0 )
			{
				toolbarTextColorFromPalette =
					ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext( this, defaultTheme ) );
				toolbarTextColor = toolbarTextColorFromPalette;
			}
		}
		else
		{
			toolbarTextColor = toolbarTextColorFromPalette;
		}

		toolbarBackgroundColor = toolbarTextColor;
		int defaultTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
		if( defaultTheme != 0 )
		{
			toolbarBackgroundColor =
				ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext( this, defaultTheme ),
					toolbarTextColor );
		}

		ImageView image = ( ImageView ) findViewById( R.id.play );
		if( image != null )
		{
			image.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}

		image = ( ImageView ) findViewById( R.id.pause );
		if( image != null )
		{
			image.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = ( TextView ) findViewById( R.id.track_title );
		if( textView != null )
		{
			textView.setTextColor( toolbarTextColor );
		}

		textView = ( TextView ) findViewById( R.id.time_current );
		if( textView != null )
		{
			textView.setTextColor( toolbarTextColor );
		}

		image = ( ImageView ) findViewById( R.id.stop );
		if( image != null )
		{
			image.setColorFilter( toolbarTextColor, PorterDuff.Mode.SRC_IN );
		}
	}




	///////////////////////////////////////////////////////////////////////////
	// Misc utility methods
	///////////////////////////////////////////////////////////////////////////

	private static String getEventName()
	{
		// Builds the event name by lowercasing the activity type and adding a suffix.
		return "Radio".toLowerCase() + "_event";
	}




	///////////////////////////////////////////////////////////////////////////
	// Andromo boilerplate
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * One helper shared by all instances of this activity, used for the parent reachability check.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable( this, "material" );
	}

	/**
	 * Display rotation recorded in onCreate; -1 when no display was returned.
	 */
	private int rotation = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Radio131080_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}




	///////////////////////////////////////////////////////////////////////////
	// View methods
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Back from the system write-settings screen: with access granted, a remembered ringtone
		// request continues to the storage permission step; without it the request is dropped.
		// Every request code, this one included, then reaches the base class.
		if( requestCode == PERMISSIONS_CODE_WRITE_SETTINGS )
		{
			if( canWriteSettings() )
			{
				if( pendingPermissionType != -1 && pendingPermissionTrack != -1 )
				{
					setRingtoneWithPermission( pendingPermissionType, pendingPermissionTrack );
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; a null view is ignored.
	 */
	@Override
	public void onClick( View view )
	{
		if( view == null )
		{
			return;
		}

		int itemId = view.getId();

		if( itemId == R.id.play )
		{
			if( audioService != null )
			{
				// The playlist is handed to the service first so TRACK_INDEX, the playlist's
				// current index or 0 without a playlist, refers to this list.
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass() );

				int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
				intent.putExtra(
					"com.fenvetor.maryland.extra.TRACK_INDEX",
					trackIndex );
				intent.putExtra(
					"com.fenvetor.maryland.extra.PLAYER_TYPE",
					3 );

				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if( itemId == R.id.pause )
		{
			if( audioService != null )
			{
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );
			}
		}

		else if( itemId == R.id.stop )
		{
			if( audioService != null )
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );
			}
		}

		else if( itemId == R.id.prev )
		{
			// Previous and next go to the service while it plays this playlist; otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if( this.isPlayingThisPlaylist() )
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );
			}
			else if( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				String errorMessage = getString(
					R.string.error_no_playlist );
				Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
			}
		}

		else if( itemId == R.id.next )
		{
			if( this.isPlayingThisPlaylist() )
			{
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );
			}
			else if( playlist != null )
			{
				playlist.next( Playlist.AdvanceMode.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				String errorMessage = getString(
					R.string.error_no_playlist );
				Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
			}
		}

		else if( itemId == R.id.indicator_shuffle )
		{
			// Toggles the resolved mode: SEQUENTIAL becomes SHUFFLE and any other mode becomes
			// SEQUENTIAL, with a toast naming the new state.
			Playlist.ShuffleMode mode = getPlaylistMode();

			if( mode == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString( R.string.audio_shuffle_is_off ) );
			}
		}

		else if( itemId == R.id.indicator_repeat )
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the playlist's mode
			// rather than the stored one; without a playlist it starts from OFF and sets
			// ONE_TRACK.
			final Playlist.RepeatMode currentRepeatMode =
				( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch( currentRepeatMode )
			{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString( R.string.repeat_is_off ) );
					break;
			}
		}
	}

	/**
	 * The menu item id carries the track index and the group id the action; a -1 id or an unknown
	 * group goes to the base class. Groups 1 to 4 and 6 come from onCreateItemContextMenu. The
	 * play groups and a started group 11 download break out to the analytics calls at the end;
	 * other branches return directly.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int trackIndex = item.getItemId();
		if( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}

		Intent intent;

		int menuType = item.getGroupId();
		switch( menuType )
		{

			// Ringtone, notification and alarm share one pattern: write-settings access first,
			// then storage permission. The selection is consumed even when the action is not
			// allowed.
			case 1: // ringtone

				if( ringtoneAllowed )
				{
					if( canWriteSettings() )
					{
						setRingtoneWithPermission( PERMISSIONS_CODE_RINGTONE, trackIndex );
						return true;
					}
					else
					{
						requestWriteSettingsPermission( PERMISSIONS_CODE_RINGTONE, trackIndex );
						return true;
					}
				}

				return true;

			case 2: // notification

				if( notificationAllowed )
				{
					if( canWriteSettings() )
					{
						setRingtoneWithPermission( PERMISSIONS_CODE_NOTIFICATION, trackIndex );
						return true;
					}
					else
					{
						requestWriteSettingsPermission( PERMISSIONS_CODE_NOTIFICATION, trackIndex );
						return true;
					}
				}

				return true;

			case 3: // alarm

				if( alarmAllowed )
				{
					if( canWriteSettings() )
					{
						setRingtoneWithPermission( PERMISSIONS_CODE_ALARM, trackIndex );
						return true;
					}
					else
					{
						requestWriteSettingsPermission( PERMISSIONS_CODE_ALARM, trackIndex );
						return true;
					}
				}

				return true;

			// Shares the row's now-playing text as plain text, with the station name filling in
			// when it is empty; without a playlist or item a toast appears and nothing is shared.
			case 4: // share item

				if( shareAllowed )
				{
					intent = null;

					if( playlist != null )
					{
						AudioItem item1 = playlist.getItem( trackIndex );
						if( item1 != null )
						{
							String trackTitle = buildNowPlayingText( item1 );
							if( trackTitle.length() == 0 )
							{
								trackTitle = getString(
									R.string.listening_to,
									StationNames.getStationName(
										this,
										fallbackAppNameId ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
						}
						else
						{
							String errorMessage = getString(
								R.string.error_could_not_get_selected_item );
							Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						String errorMessage = getString(
							R.string.error_no_playlist );
						Toast.makeText( this, errorMessage, Toast.LENGTH_LONG ).show();
					}

					if( intent != null )
					{
						startActivity( intent );
						return true;
					}
				}

				return true;

			// Info only records the item and opens the progress dialog; onPrepareDialog then
			// starts the matching fetch task.
			case 6: // info item

				if( playlist != null )
				{
					AudioItem item1 = playlist.getItem( trackIndex );
					if( item1 != null )
					{
						boolean isLiveStream = item1.type.isLiveStream();

						pendingTrackItem = item1;
						showDialog( DIALOG_TRACK_PROGRESS );
					}
				}

				return true;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
			{
				playTrack( trackIndex );

				break;
			}

			// Resets the stored progress of the track to 0; when it is the service's current track
			// in this playlist, playback is stopped first. The list is redrawn only when something
			// changed.
			case 18:
			{
				if( audioService != null && playlist != null )
				{
					boolean updated = false;

					boolean serviceRunningThisTrack =
						playlist.isSamePlaylist(
							audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( trackIndex );
					if( serviceRunningThisTrack )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay( false );

						audioService.stopPlayback();
						if( audioCacheService != null )
						{
							audioCacheService.setItemProgress(
								playlist.getUri( trackIndex ),
								0 );
						}
						updated = true;
					}
					else if( audioCacheService != null )
					{
						audioCacheService.setItemProgress(
							playlist.getUri( trackIndex ),
							0 );
						updated = true;
					}

					if( updated )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}

			// pause

			case 16:
			{
				// Pause and stop act only on the service's current track of this playlist; any
				// other row is consumed without effect.
				boolean proceed =
					audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist( audioService.getPlaylist() ) &&
					playlist.isCurrentIndex( trackIndex );
				if( !proceed )
				{
					return true;
				}

				audioService.playerType = 3;
				audioService.setAutoPlay( false );

				intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );

				return true;
			}

			// stop

			case 17:
			{
				boolean proceed =
					audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist( audioService.getPlaylist() ) &&
					playlist.isCurrentIndex( trackIndex );
				if( !proceed )
				{
					return true;
				}

				audioService.playerType = 3;
				audioService.setAutoPlay( false );

				intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass() );
				startService( intent );

				return true;
			}

			// track cache menu

			case 11:
			{
				// For a downloadable, non-live item, builds a service PendingIntent that plays
				// this track index and carries the playlist id, manager prefix, title and a
				// PendingIntent that reloads the playlist from its JSON file. It goes to the bound
				// cache service as the auto-play intent, or otherwise inside a DOWNLOAD intent to
				// AudioCacheService.
				if( playlist != null )
				{
					AudioItem item1 = playlist.getItem( trackIndex );
					if( item1 != null )
					{
						if( item1.isDownloadable() && !item1.type.isLiveStream() )
						{
							// Fresh NotificationIds values serve as request codes, so with flags 0
							// getService creates distinct PendingIntents instead of returning an
							// earlier one with its old extras.
							int notificationId = NotificationIds.next();

							Playlist currentPlaylist = playlist;
							String title = item1.title;

							Intent serviceIntent = new Intent(
								"com.fenvetor.maryland.audio.action.PLAY",
								null,
								Radio131080.this,
								AudioService.class );

							serviceIntent.putExtra(
								"com.fenvetor.maryland.extra.TRACK_INDEX",
								trackIndex );
							serviceIntent.putExtra(
								"com.fenvetor.maryland.extra.PLAYER_TYPE",
								3 );

							if( currentPlaylist != null )
							{
								serviceIntent.putExtra(
									"com.fenvetor.maryland.extra.PLAYLIST_ID",
									currentPlaylist.id );
							}
							serviceIntent.putExtra(
								"com.fenvetor.maryland.extra.PLAYLIST_MANAGER_PREFIX",
								Radio131080_PlaylistManager.getActionPrefix() );

							if( title != null && !title.isEmpty() )
							{
								serviceIntent.putExtra(
									"com.fenvetor.maryland.extra.TITLE",
									title );
							}

							Intent playlistManagerIntent = Radio131080_PlaylistManager.createLoadIntent(
								Radio131080.this,
								"Radio131080_playlist.json" );

							serviceIntent.putExtra(
								"com.fenvetor.maryland.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									Radio131080.this,
									NotificationIds.next(),
									playlistManagerIntent,
									0 ) );

							PendingIntent serviceAutoplayIntent = PendingIntent.getService(
								Radio131080.this,
								notificationId,
								serviceIntent,
								0 );

							// A null PendingIntent ends the action with an error toast.
							if( serviceAutoplayIntent == null )
							{
								Toast.makeText(
									Radio131080.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
								return true;
							}

							if( audioCacheService != null )
							{
								audioCacheService.downloadItem(
									item1.uri,
									false,
									true,
									serviceAutoplayIntent );
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );

								cacheIntent.putExtra(
									"com.fenvetor.maryland.extra.FROM_URI",
									item1.uri );
								cacheIntent.putExtra(
									"com.fenvetor.maryland.extra.AUTOPLAY",
									true );

								cacheIntent.putExtra(
									"com.fenvetor.maryland.extra.AUTOPLAY_INTENT",
									serviceAutoplayIntent );

								startService( cacheIntent );
							}

							break;
						}
					}
				}

				return true;
			}

			// Downloads without auto play, through the bound cache service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
			{
				if( playlist != null )
				{
					AudioItem item1 = playlist.getItem( trackIndex );
					if( item1 != null )
					{
						if( item1.isDownloadable() && !item1.type.isLiveStream() )
						{
							if( audioCacheService != null )
							{
								audioCacheService.downloadFile( item1.uri );
							}
							else
							{
								Intent cacheIntent = new Intent(
									"com.fenvetor.maryland.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );

								cacheIntent.putExtra(
									"com.fenvetor.maryland.extra.FROM_URI",
									item1.uri );
								cacheIntent.putExtra(
									"com.fenvetor.maryland.extra.AUTOPLAY",
									false );

								startService( cacheIntent );
							}
							return true;
						}
					}
				}

				return true;
			}

			// Cancels a download, and only through a bound cache service.
			case 13:
			{
				if( playlist != null )
				{
					if( audioCacheService != null )
					{
						AudioItem item1 = playlist.getItem( trackIndex );
						if( item1 != null )
						{
							audioCacheService.cancelDownload( item1.uri );
							return true;
						}
					}
				}

				return true;
			}

			// Deletes the cached file, directly through the bound cache service or with a DELETE
			// intent.
			case 19:
			{
				if( playlist != null )
				{
					AudioItem item1 = playlist.getItem( trackIndex );
					if( item1 != null )
					{
						if( audioCacheService != null )
						{
							audioCacheService.deleteCachedFile( item1.uri );
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.fenvetor.maryland.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class );

							cacheIntent.putExtra(
								"com.fenvetor.maryland.extra.FROM_URI",
								item1.uri );

							startService( cacheIntent );
						}
						return true;
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected( item );

		}

		getEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if( position < 0 )
		{
			return;
		}

		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the controls and list, restores saved fields, decides auto play, then obtains the
	 * playlist: an expandable one is loaded through the manager unless the manager is already
	 * busy, in which case its broadcast is awaited; any other is built from the resource arrays at
	 * once.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Radio131080_activity_title );

		ViewStub stub = ( ViewStub ) findViewById( R.id.music_controls );
		if( stub != null )
		{
			stub.setLayoutResource( R.layout.radio_controls );
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			stub.setInflatedId( View.NO_ID );
			View musicControlsLayout = stub.inflate();
			if( musicControlsLayout == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		if( playButton == null )
		{
			playButton = ( ImageButton ) findViewById( R.id.play );
		}
		if( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null )
		{
			pauseButton = ( ImageButton ) findViewById( R.id.pause );
		}
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		if( stopButton == null )
		{
			stopButton = ( ImageButton ) findViewById( R.id.stop );
		}
		if( stopButton != null )
		{
			stopButton.setOnClickListener( this );
		}

		recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		listLayoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( listLayoutManager );

		if( fallbackAppNameId == -1 )
		{
			fallbackAppNameId = StationNames.getStationId( this );
		}

		boolean restoringLastInstance = false;
		if( savedInstanceState != null )
		{
			boolean showingTrackInfo1 = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// A restored info dialog or pending info fetch marks this start as restoring, which
			// makes the load below accept only age 0.
			restoringLastInstance = showingTrackInfo1;
			this.showingTrackInfo = showingTrackInfo1;

			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingTrackItem = ( AudioItem ) savedInstanceState.getParcelable(
				"GettingTrackInfo" );
			if( pendingTrackItem != null )
			{
				restoringLastInstance = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
			{
				setTrackTitle( statusText );
			}

			refreshProgressShown = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady" );

			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction" );
			playlistIsExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable" );
		}

		boolean autoplay = false;
		boolean fromNotification = false;

		Intent intent = getIntent();
		if( intent != null )
		{
			// The AutoPlayTrack extra counts only on a fresh start, so recreation, for example
			// after rotation, does not start the track again.
			autoPlayTrack = ( savedInstanceState == null ) ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;

			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}

		// With autoplay false, auto play of track 0 is requested only on a fresh start not coming
		// from a notification. Example: launched from a notification, autoPlayPending is false.
		autoPlayPending = autoplay || ( savedInstanceState == null && !fromNotification );

		// While the manager is neither loading nor expanding, the playlist is fetched now;
		// otherwise this activity waits for the manager's broadcast.
		if( !Radio131080_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistIsExpandable = Playlist.isExpandable(
				this,
				R.array.Radio131080_track_types,
				R.array.Radio131080_track_files );

			if( playlistIsExpandable )
			{
				needRefreshAction = true;
				loadPlaylist( ( !showingTrackInfo && !restoringLastInstance )
					? 86400000L // 24 hours
					: 0 );
			}
			else
			{
				// Non-expandable playlists are built here with tracks added from the four arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Radio131080/radio_playlist_515079_504518_131080";
				Playlist.PlaylistExpander configuredExpander = expander
					.addTracks(
						this,
						R.array.Radio131080_track_files,
						R.array.Radio131080_track_titles,
						R.array.Radio131080_track_descriptions,
						R.array.Radio131080_track_types );
				configuredExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				configuredExpander.shuffleMode = getPlaylistMode();
				configuredExpander.repeatMode = Playlist.RepeatMode.OFF;
				configuredExpander.id = getClass().getName();
				playlist = configuredExpander.build();

				updatePlaylistAdapter();
			}
		}
		else
		{
			if( savedInstanceState == null )
			{
				playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Radio131080_track_types,
					R.array.Radio131080_track_files );
				// On a fresh start the refresh item follows expandability; after recreation the
				// saved value stays.
				needRefreshAction = playlistIsExpandable;
			}

			// Only an expansion in progress shows the spinner.
			if( Radio131080_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adContainer = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adContainer );

		WindowManager wm = ( WindowManager ) getSystemService( WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		if( display != null )
		{
			rotation = display.getRotation();
		}

		// Colors come from the theme until onToolbarSwatchReady supplies palette colors.
		applyToolbarColors( -1 );
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog on
	 * each showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_PROGRESS = 3;

	/**
	 * Called by showDialog before each display. The info dialog is refilled from the trackInfo
	 * fields, with the title always shown, falling back to track_has_no_title, and other sections
	 * hidden when empty. The progress dialog starts the fetch for pendingTrackItem, so each
	 * showing of it starts a new task.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );

		if( dialogId == DIALOG_TRACK_INFO )
		{
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
				if( textView != null )
				{
					textView.setText(
						( trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
							trackInfoTitle :
							getString( R.string.track_has_no_title ) );
				}

				View headingArtist = trackInfoView.findViewById( R.id.artist_heading );
				View lineArtist = trackInfoView.findViewById( R.id.artist_line );
				TextView textArtist = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( headingArtist != null )
					{
						headingArtist.setVisibility( View.VISIBLE );
					}
					if( lineArtist != null )
					{
						lineArtist.setVisibility( View.VISIBLE );
					}
					if( textArtist != null )
					{
						textArtist.setText( trackInfoArtist );
						textArtist.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( headingArtist != null )
					{
						headingArtist.setVisibility( View.GONE );
					}
					if( lineArtist != null )
					{
						lineArtist.setVisibility( View.GONE );
					}
					if( textArtist != null )
					{
						textArtist.setVisibility( View.GONE );
					}
				}

				View headingAlbum = trackInfoView.findViewById( R.id.album_heading );
				View lineAlbum = trackInfoView.findViewById( R.id.album_line );
				TextView textAlbum = ( TextView ) trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( headingAlbum != null )
					{
						headingAlbum.setVisibility( View.VISIBLE );
					}
					if( lineAlbum != null )
					{
						lineAlbum.setVisibility( View.VISIBLE );
					}
					if( textAlbum != null )
					{
						textAlbum.setText( trackInfoAlbum );
						textAlbum.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( headingAlbum != null )
					{
						headingAlbum.setVisibility( View.GONE );
					}
					if( lineAlbum != null )
					{
						lineAlbum.setVisibility( View.GONE );
					}
					if( textAlbum != null )
					{
						textAlbum.setVisibility( View.GONE );
					}
				}

				View headingYear = trackInfoView.findViewById( R.id.year_heading );
				View lineYear = trackInfoView.findViewById( R.id.year_line );
				TextView textYear = ( TextView ) trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( headingYear != null )
					{
						headingYear.setVisibility( View.VISIBLE );
					}
					if( lineYear != null )
					{
						lineYear.setVisibility( View.VISIBLE );
					}
					if( textYear != null )
					{
						textYear.setText( trackInfoYear );
						textYear.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( headingYear != null )
					{
						headingYear.setVisibility( View.GONE );
					}
					if( lineYear != null )
					{
						lineYear.setVisibility( View.GONE );
					}
					if( textYear != null )
					{
						textYear.setVisibility( View.GONE );
					}
				}

				View headingShoutcast = trackInfoView.findViewById( R.id.shoutcast_heading );
				View lineShoutcast = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView textShoutcast = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( headingShoutcast != null )
					{
						headingShoutcast.setVisibility( View.VISIBLE );
					}
					if( lineShoutcast != null )
					{
						lineShoutcast.setVisibility( View.VISIBLE );
					}
					if( textShoutcast != null )
					{
						textShoutcast.setText( trackInfoShoutcast );
						textShoutcast.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if( headingShoutcast != null )
					{
						headingShoutcast.setVisibility( View.GONE );
					}
					if( lineShoutcast != null )
					{
						lineShoutcast.setVisibility( View.GONE );
					}
					if( textShoutcast != null )
					{
						textShoutcast.setVisibility( View.GONE );
					}
				}

				View headingDescription = trackInfoView.findViewById( R.id.description_heading );
				View lineDescription = trackInfoView.findViewById( R.id.description_line );
				TextView textDescription = ( TextView ) trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( headingDescription != null )
					{
						headingDescription.setVisibility( View.VISIBLE );
					}
					if( lineDescription != null )
					{
						lineDescription.setVisibility( View.VISIBLE );
					}
					if( textDescription != null )
					{
						textDescription.setText( trackInfoDescription );
						textDescription.setVisibility( View.VISIBLE );

						final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null )
						{
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							}
							);
						}
					}
				}
				else
				{
					if( headingDescription != null )
					{
						headingDescription.setVisibility( View.GONE );
					}
					if( lineDescription != null )
					{
						lineDescription.setVisibility( View.GONE );
					}
					if( textDescription != null )
					{
						textDescription.setVisibility( View.GONE );
					}
				}
			}
		}

		else if( dialogId == DIALOG_TRACK_PROGRESS )
		{
			final AudioItem currentPendingItem = pendingTrackItem;
			if( currentPendingItem != null )
			{
				final boolean itemIsLiveStream = currentPendingItem.type.isLiveStream();
				// Live streams are queried by URI, asset items are read from their file
				// descriptor, and any other item goes to UrlInfoTask by URI.
				if( itemIsLiveStream )
				{
					// A stream URI equal to lastBadHtml, or a null URI, skips the query and shows
					// basic info at once with TrackInfo2.empty().
					if( isDifferentFromLastHtml( currentPendingItem.uri ) )
					{
						pendingTrackItem = currentPendingItem;

						StreamMetadataTask streamInfoTask = new StreamMetadataTask(
							new Radio131080StreamCallback( this, currentPendingItem ) );

						trackInfoTask = streamInfoTask;
						streamInfoTask.execute( new String[]{
							currentPendingItem.uri } );
					}

					else
					{
						showTrackInfo( currentPendingItem, TrackInfo2.empty() );
					}
				}
				else
				{
					pendingTrackItem = currentPendingItem;

					Radio131080TrackInfoCallback infoCallback = new Radio131080TrackInfoCallback( this, currentPendingItem );

					boolean isAsset = currentPendingItem.isAsset();
					if( isAsset )
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask( infoCallback );
						trackInfoTask = assetInfoTask;
						try
						{
							String fileName = currentPendingItem.uri;
							// Asset files sit under the playlist folder when it is set: folder
							// music and URI song.mp3 open music/song.mp3.
							String assetFolder = ( playlist != null ) ? playlist.folder : null;
							if( assetFolder != null && !"".equals( assetFolder ) )
							{
								fileName = assetFolder + "/" + fileName;
							}
							assetInfoTask.execute( new AssetFileDescriptor[]{
								Radio131080.this.getAssets().openFd( fileName ) } );
						}
						catch( IOException e )
						{
							// openFd throws IOException when the asset is absent or stored
							// compressed; the fetch state is then cleared and
							// Radio131080NoInfoRunnable is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if( handler != null )
							{
								handler.post( new Radio131080NoInfoRunnable( this, currentPendingItem ) );
							}
						}
					}
					else
					{
						UrlInfoTask artworkLoadTask = new UrlInfoTask( infoCallback );
						trackInfoTask = artworkLoadTask;
						artworkLoadTask.execute( new String[]{
							currentPendingItem.uri } );
					}
				}
			}
			else
			{
				// With no pending item, Radio131080ErrorRunnable is posted instead of starting a
				// fetch.
				if( handler != null )
				{
					handler.post( new Radio131080ErrorRunnable( this ) );
				}
			}
		}
	}

	/**
	 * Each dialog is created once per id by the managed-dialog system. The info dialog's view is
	 * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields;
	 * closing or cancelling it clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch( dialogId )
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from( this ).inflate(
					R.layout.audio_track_info,
					null );

				dialog = new AlertDialog.Builder( this )
					.setTitle( "" )
					.setView( trackInfoView )
					.setNegativeButton(
						R.string.action_close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				}
				)
				.create();
				break;
			}

			case DIALOG_TRACK_PROGRESS:
			{
				progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog interrupts the fetch task and drops the
						// pending item; with no task running nothing is removed here.
						if( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog( DIALOG_TRACK_PROGRESS );
						}
					}
				}
				);
				dialog = progressDialog;
				break;
			}

			default:

				dialog = super.onCreateDialog( dialogId );
				break;

		}

		return dialog;
	}

	/**
	 * Share is forced onto the toolbar when visible; refresh is kept only when needRefreshAction
	 * is set, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.radio_list_options_menu, menu );

		if( shareMenuVisible )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if( shareMenuItem != null )
			{
				shareMenuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS );

				if( shareMenuItem != null )
				{
					shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon(
						R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( refreshProgressShown )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adContainer = ( LinearLayout ) findViewById( R.id.contentAdLayout );
		AdManager.loadContentAd( this, adContainer );
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before rebuilding the playlist. Shuffle items leave result
	 * false, so the base class also receives them; repeat items apply only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;

		switch( item.getItemId() )
		{
			case R.id.refresh:
			{
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			case R.id.share:
			{
				String trackTitle = "";
				AudioItem item1;
				// With a current track in the service, the text is its now-playing text in the
				// listening_to format, or empty when it equals no_track, plus the URI for
				// shareable items. Otherwise the playlist's current item is used, and an empty
				// result falls back to the station name.
				if( this.audioService != null && this.audioService.hasTrack() )
				{
					trackTitle = this.audioService.getNowPlayingText();
					if( trackTitle == null || trackTitle.length() <= 0 ||
						trackTitle.equals( getString( R.string.no_track ) ) )
					{
						trackTitle = "";
					}
					else
					{
						trackTitle = getString(
							R.string.listening_to, trackTitle );
					}

					item1 = this.audioService.getCurrentItem();
					if( item1 != null && item1.isShareable() )
					{
						if( trackTitle.length() > 0 )
						{
							trackTitle += " ";
						}
						trackTitle += item1.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					trackTitle = buildNowPlayingText(
						playlist.getCurrentItem() );
				}

				if( trackTitle.length() == 0 )
				{
					trackTitle = getString( R.string.listening_to,
						StationNames.getStationName(
							this,
							this.fallbackAppNameId ) );
				}

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, trackTitle );
				startActivity( intent );

				result = true;
				break;
			}

			case R.id.stop:
			{
				if( audioService != null )
				{
					Intent intent;
					intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass() );
					startService( intent );
				}
				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					null );
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					null );
				break;

			case R.id.repeat_mode_off:
				if( playlist != null )
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						null );
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if( playlist != null )
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null );
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( playlist != null )
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null );
					result = true;
				}
				break;

			case R.id.goto_current_track:
				// This item only shows a no_current_track toast.
				result = true;

				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG ).show();
				break;

			default:
				break;

		}

		if( !result )
		{
			result = super.onOptionsItemSelected( item );
		}

		return result;
	}

	/**
	 * Saves list position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes are the PERMISSIONS_CODE values from setRingtoneWithPermission. On a grant the
	 * remembered track is set with the mapped type; the pending request is cleared in every case,
	 * including codes forwarded to the base class.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
			case PERMISSIONS_CODE_RINGTONE:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPermissionTrack, 1 );
				}
				break;

			case PERMISSIONS_CODE_NOTIFICATION:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPermissionTrack, 2 );
				}
				break;

			case PERMISSIONS_CODE_ALARM:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPermissionTrack, 4 );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Coming back from stopped with an expandable playlist, an EXPANDED status re-runs the
	 * expansion and a SAVED one reloads the file, accepting a copy up to 86400000 ms old; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if( playlistIsExpandable )
		{
			AdManager.refresh();

			PlaylistStatus status =
				Radio131080_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 24 * 60 * 60 * 1000 ); // 1 day, in milliseconds
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle inState )
	{
		super.onRestoreInstanceState( inState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a non-configuration instance is being handed over; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The dialog's scroll offset is read live from its scroll
	 * view, and only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if( pendingTrackItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}

		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshProgressShown );

		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistIsExpandable );

		outState.putString( "StatusText", statusText );
	}

	/**
	 * Binds to AudioService once per start with the START action and player type 3, registers the
	 * three local receivers if not already registered, then refreshes the controls. The connection
	 * callback, not this method, completes playlist handover and auto play.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		repeatModeDefault = PodcastPreferences.getPlayerType( this );

		if( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;

			Intent intent = new Intent(
				"com.fenvetor.maryland.audio.action.START",
				null,
				this,
				AudioService.class );
			intent.putExtra(
				"com.fenvetor.maryland.extra.PLAYER_TYPE",
				3 );

			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.fenvetor.maryland.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.fenvetor.maryland.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.fenvetor.maryland.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.fenvetor.maryland.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.fenvetor.maryland.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, intentFilter );
			}
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.fenvetor.maryland.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.fenvetor.maryland.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, intentFilter );
			}
		}

		if( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.fenvetor.maryland.Radio131080.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, intentFilter );
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, and if bound unbinds and resets both bind flags so the next onStart binds again.
	 * It then unregisters receivers, drops cached views so they are looked up afresh, and hides
	 * the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if( playlistIsExpandable &&
			!Radio131080_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if( serviceBound )
		{
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}

		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the text color always goes through
	 * applyToolbarColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int textColor )
	{
		if( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = ( LinearLayout ) findViewById( R.id.music_controls );
			if( musicControlsLayout != null )
			{
				musicControlsLayout.setBackgroundColor( toolbarColor );
			}
		}

		applyToolbarColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Group ids here are the action codes read in onContextItemSelected, and each item id is the
	 * track index; rows out of range get no menu. Track info appears only when the item exists,
	 * and the ringtone entry also needs a telephony device.
	 */
	@Override
	public void onCreateItemContextMenu(
		ContextMenu menu,
		int androidMenuID )
	{
		if( playlist == null || !playlist.isValidIndex( androidMenuID ) )
		{
			return;
		}

		AudioItem item = playlist.getItem( androidMenuID );
		if( item != null )
		{
			menu.setHeaderTitle( item.title );
			menu.add( 6, androidMenuID, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		if( ringtoneAllowed && isPhoneDevice() )
		{
			menu.add( 1, androidMenuID, 0, R.string.audio_context_menu_ringtone );
		}

		if( notificationAllowed )
		{
			menu.add( 2, androidMenuID, 0, R.string.audio_context_menu_notification_sound );
		}

		if( alarmAllowed )
		{
			menu.add( 3, androidMenuID, 0, R.string.audio_context_menu_alarm_sound );
		}

		if( shareAllowed )
		{
			menu.add( 4, androidMenuID, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * Content view of the info dialog, set in onCreateDialog; null until that dialog is first
	 * created.
	 */
	private View trackInfoView;

}
