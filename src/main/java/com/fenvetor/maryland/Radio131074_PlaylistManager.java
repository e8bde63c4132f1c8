/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. Each start intent names an action. onHandleIntent sends LOAD
 * through loadPlaylist, builds a Playlist.PlaylistExpander from four string-array resources for
 * EXPAND, and sends SAVE to savePlaylist. CANCEL is acted on in onStartCommand, so it can flag
 * work that is already running. The loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE read. Every status change goes through setStatus, which also writes it to a
 * private preferences file that the static query helpers read.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one queued intent at a time on the worker thread, while onStartCommand and onDestroy run
 * on the main thread; that is why the fields they share with onHandleIntent are volatile.
 */
public class Radio131074_PlaylistManager extends IntentService
{
   private static final String TAG = Radio131074_PlaylistManager.class.getSimpleName();
   /**
    * Actions and broadcasts share this prefix, which getActionPrefix returns to callers.
    */
   private static final String ACTION_PREFIX    = "com.fenvetor.maryland.Radio131074.PlaylistManager.";
   static final String  ACTION_LOAD             = Radio131074_PlaylistManager.ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND           = Radio131074_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE             = Radio131074_PlaylistManager.ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL           = Radio131074_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
   private static final String BROADCAST_ERROR               = Radio131074_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
   private static final String BROADCAST_PLAYLIST_LOADED     = Radio131074_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio131074_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED   = Radio131074_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED      = Radio131074_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

   /**
    * Extras use their own prefix, without the Radio131074 segment that the action prefix has, so
    * senders and receivers must use these constants rather than build the keys from the action
    * prefix.
    */
   private static final String EXTRA_PREFIX                = "com.fenvetor.maryland.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME              = Radio131074_PlaylistManager.EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS     = Radio131074_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS                = Radio131074_PlaylistManager.EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID           = Radio131074_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID          = Radio131074_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID         = Radio131074_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID   = Radio131074_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID    = Radio131074_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING  = Radio131074_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   // A maximum age of zero or less means the file may be of any age
   private static final long NO_MAX_AGE = 0L;
   /**
    * Applied when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms, one day.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
   
   /**
    * The status is stored in this private preferences file under the key STATUS, as the enum
    * constant's name().
    */
   private static final String PREFERENCES_FILE = "com.fenvetor.maryland.Radio131074.PlaylistManager";
   private static final String PREFERENCES_STATUS = "STATUS";

   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
    * broadcast send it as the status extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Replaced by each load and by each save, so onStartCommand and onDestroy mark whichever loader
    * was created last.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcaster;

   /**
    * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
    * handled by the same service instance ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static, so it stays after this service instance is destroyed; EXPAND and SAVE use whatever it
    * holds when their intent is handled.
    */
   private static Playlist currentPlaylist;

   public Radio131074_PlaylistManager()
   {
      // IntentService uses this name for its worker thread.
      super(TAG);
   }

   /**
    * Builds an explicit LOAD intent for this service with the max age set to NO_MAX_AGE, so a file
    * loaded this way is accepted at any age instead of being held to the one-day default.
    */
   static Intent createLoadIntent(Context packageContext, String fileName)
   {
      final Intent intent = new Intent(Radio131074_PlaylistManager.ACTION_LOAD, null, packageContext, Radio131074_PlaylistManager.class);
      intent.putExtra(Radio131074_PlaylistManager.EXTRA_FILENAME, fileName);
      intent.putExtra(Radio131074_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio131074_PlaylistManager.NO_MAX_AGE);

      return intent;
   }

   /**
    * Load the playlist file from disk.
    * 
    * @param fileName The playlist file name to load
    * @param maxAgeMillisecs The maximum time, in milliseconds, between
    *    the current time and the last-modified timestamp of the file to 
    *    be loaded. If this time is passed, load will fail. If it is zero
    *    or less there will be no maximum age
    * @return <code>Playlist</code> object or <b>null</b>
    */
   private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
   {
      // Kept in the field so that a CANCEL handled on the main thread can mark this loader
      // CANCELLED while load() runs.
      this.loader = new Playlist.PlaylistLoader();

      Playlist playlist = null;

      if (this.loader != null)
      {
         try
         {
            // The time is read before loading, so the age is measured from the start of the load
            // rather than its end.
            final long curTimeMillisecs = System.currentTimeMillis();

            this.loader.load(this, fileName);

            // Returns null without changing the status, which stays LOADING as set by
            // onHandleIntent; a cancelled loader is then reported there as CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed())
            {
               return playlist;
            }

            // Example: with a max age of 86400000 and a file timestamp 3600000 ms before
            // curTimeMillisecs, the age is 3600000 and the file is accepted; at an age of 90000000
            // it is marked STALE.
            final long ageMillisecs = curTimeMillisecs - this.loader.timestamp;

            // ageMillisecs < 0 means modified date was later than curTimeMillisecs,
            // i.e., the time went backwards interim between modifying the file and
            // loading it. Such a file counts as stale when there is a maximum age.
            if (maxAgeMillisecs <= Radio131074_PlaylistManager.NO_MAX_AGE
             || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
            {
               // A playlist is created only on this path; when the file is stale, the method
               // returns null and the caller broadcasts PLAYLIST_NOT_LOADED.
               playlist = this.loader.createPlaylist(this);        

               this.setStatus(PlaylistStatus.FRESH);

               // AudioService receives the playlist before onHandleIntent stores it in
               // currentPlaylist and broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
               this.setStatus(PlaylistStatus.STALE);
            }
         }
         catch (final FileNotFoundException ex)
         {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException; that order lets a missing file get its own status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException ex)
         {
            ex.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      } // loader not null
      
      return playlist;
   }

   /**
    * Read Playlist Manager status from its shared preferences file
    * @param context The context
    * @return PlaylistStatus The Playlist manager status read from shared preferences
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      // Returned when no status has been stored yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = 
         context.getSharedPreferences(Radio131074_PlaylistManager.PREFERENCES_FILE, Context.MODE_PRIVATE);

      if (null != prefs && prefs.contains(Radio131074_PlaylistManager.PREFERENCES_STATUS))
      {
         final String name = prefs.getString(Radio131074_PlaylistManager.PREFERENCES_STATUS, 
                                             PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException when the stored string matches no
         // PlaylistStatus constant.
         status = PlaylistStatus.valueOf(name);
      }

      return status;
   }

   public static String getActionPrefix()
   {
      return Radio131074_PlaylistManager.ACTION_PREFIX;
   }

   /**
    * Set the current playlist
    * @param currentPlaylist The current playlist
    */
   static void setCurrentPlaylist(final Playlist currentPlaylist)
   {
      // Replaces the playlist that later EXPAND and SAVE intents read.
      Radio131074_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * Serialize the specified playlist to disk. Broadcasts the result.
    * 
    * @param playlist The playlist to save.
    * @param fileName The file name to save to
    */
   private void savePlaylist(final Playlist playlist, final String fileName)
   {
      // A null playlist, or a null or empty file name, gives ERROR_SAVING; a null file name makes
      // broadcastError leave out the filename extra.
      if (null == playlist || null == fileName || "".equals(fileName))
      {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }
      else
      {
         // Set here as well because the expand path calls this method directly while the status is
         // EXPANDED; onDestroy checks for SAVING so that it does not cancel a loader in the middle
         // of a save.
         this.setStatus(PlaylistStatus.SAVING);

         this.loader = new Playlist.PlaylistLoader(playlist);

         if (this.loader != null)
         {
            try
            {
               this.loader.save(this, fileName);

               // SAVED is committed before the broadcast is sent, so a receiver that calls
               // readStatus sees SAVED.
               this.setStatus(PlaylistStatus.SAVED);
               
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_FILENAME, fileName);
               
               this.broadcaster.sendBroadcast(broadcastIntent);
            }
            catch (final IOException ex)
            {
               ex.printStackTrace();

               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      } // playlist not null
   }

   /**
    * Set the manager status and persist it to shared preferences.
    * @param status The new manager status
    */
   private void setStatus(final PlaylistStatus status)
   {
      // The field is updated first, so broadcastError sends the new status even if the preferences
      // cannot be written.
      this.status = status;

      final SharedPreferences prefs = 
         this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

      if (null != prefs)
      {
         final SharedPreferences.Editor editor = prefs.edit();

         if (null != editor)
         {
            editor.putString(PREFERENCES_STATUS, status.name());

            // commit() writes synchronously, so readStatus in any component sees the new value as
            // soon as this returns; the wait falls on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Broadcast an error together with the current manager status
    * @param fileName The file name specified for the failed operation, or null
    * @param playlistId The id of the playlist concerned, or null
    */
   private void broadcastError(final String fileName, final String playlistId)
   {
      // The status extra is always present, but the filename and playlist-id extras are added only
      // when they are non-null, so receivers must allow for either being absent.
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Radio131074_PlaylistManager.BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_STATUS, this.status.name());

      if (null != fileName)
      {
         broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_FILENAME, fileName);
      }

      if (null != playlistId)
      {
         broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }

      this.broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * Get the current playlist
    * 
    * @return The current playlist, or <b>null</b>
    */
   static Playlist getCurrentPlaylist()
   {
      return Radio131074_PlaylistManager.currentPlaylist;
   }

   /**
    * Test whether expanding is running or not
    * 
    * @param context The activity context
    * @return <b>true</b>: this class' handler for ACTION_EXPAND is running.
    *         <br/><b>false</b>: Service handler for expand is NOT running.
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      // Reads the persisted status rather than the instance field, so it works without a reference
      // to the service and reports the last status that any instance wrote.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Test whether loading or expanding is running or not
    * 
    * @param context The activity context
    * @return <b>true</b>: this class' handlers for ACTION_LOAD or ACTION_EXPAND are running.
    *         <br/><b>false</b>: Service handlers for load and expand are NOT running.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      // Same source as isExpanding: the last status persisted through setStatus.
      final PlaylistStatus curStatus = readStatus(context);
      
      return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING; 
   }

   /**
    * Test whether saving or expanding is running or not
    * 
    * @param context The activity context
    * @return <b>true</b>: this class' handlers for ACTION_SAVE or ACTION_EXPAND are running.
    *         <br/><b>false</b>: Service handlers for save and expand are NOT running.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      // SAVING is persisted both by the SAVE action and by a save that follows an expand.
      final PlaylistStatus curStatus = readStatus(context);
      
      return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      
      // onCreate runs before any start command is delivered, so broadcaster is set before any
      // send.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {  
      // While the status is SAVING the loader is left alone so that a save is not marked
      // cancelled; otherwise its state is set to CANCELLED directly.
      if (this.status != PlaylistStatus.SAVING
       && null != this.loader 
       && (this.loader.isPending() || this.loader.isRunning()))
      {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      // A pending or running expansion is stopped through cancel(), the same call that
      // onStartCommand makes.
      if (this.expander != null
       && (this.expander.isPending() || this.expander.isRunning()))
      {      
         this.expander.cancel();
      }

      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (null != intent)
      {
         final String action = intent.getAction();

         if (Radio131074_PlaylistManager.ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the file name is checked, so even an invalid request
            // briefly shows as loading.
            this.setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(Radio131074_PlaylistManager.EXTRA_FILENAME);

            // Without this extra the limit is one day; createLoadIntent always supplies
            // NO_MAX_AGE.
            final long maxAge = intent.getLongExtra(Radio131074_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                                    Radio131074_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty name gives ERROR_LOADING and an error broadcast without a
            // filename extra.
            if (null == fileName || "".equals(fileName))
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
            else
            {
               final Playlist playlist = this.loadPlaylist(fileName, maxAge);

               // Bail if we were cancelled
               if (this.cancelled 
                || (this.loader != null && this.loader.isCancelled())
                || (this.expander != null && this.expander.isCancelled()))
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);

                  return;
               }
               
               if (null != playlist)
               {               
                  if (null != playlist)
                  {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // Stored before the broadcast is sent, so a receiver that calls
                     // getCurrentPlaylist gets the new playlist.
                     Radio131074_PlaylistManager.currentPlaylist = playlist;
                     
                     broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_FILENAME, fileName);
                     broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                     
                     this.broadcaster.sendBroadcast(broadcastIntent);
                  }
               }
               else // Playlist null (unable to load)
               {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                  // when the loader failed or was cancelled without throwing.
                  broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_STATUS, this.status.name());
                  broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_FILENAME, fileName);
                  
                  this.broadcaster.sendBroadcast(broadcastIntent);
               }
            }
         } 
         else if (Radio131074_PlaylistManager.ACTION_EXPAND.equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works on the stored playlist, so a LOAD or setCurrentPlaylist must come
            // first; otherwise ERROR_EXPANDING is broadcast with neither a filename nor an id.
            final Playlist playlistToExpand = Radio131074_PlaylistManager.currentPlaylist;
            
            if (null == playlistToExpand)
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               
               return;
            }
            
            final String playlistId = playlistToExpand.id;
            
            Playlist expandedPlaylist = null;
            
            // An absent extra gives 0, which is not a valid resource ID; getStringArray throws
            // Resources.NotFoundException for it.
            final int loadFilesResId = intent.getIntExtra(Radio131074_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int loadTitlesResId = intent.getIntExtra(Radio131074_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int loadDescriptionsResId = intent.getIntExtra(Radio131074_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int loadTrackTypesResId = intent.getIntExtra(Radio131074_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            
            final String saveFileName = intent.getStringExtra(Radio131074_PlaylistManager.EXTRA_FILENAME);

            // Only the empty string turns saving off here; a null file name passes this test, and
            // if the flag is true, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpand = !"".equals(saveFileName)
                                    && intent.getBooleanExtra(Radio131074_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // Bail if we were cancelled
            if (this.cancelled)
            {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistToExpand.id);
               return;
            } 
            else if (null != playlistToExpand)
            {
               final Resources res = this.getResources();

               if (null != res)
               {
                  this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                     playlistToExpand.name);

                  if (this.expander != null)
                  {
                     final String[] files = res.getStringArray(loadFilesResId);
                     final String[] titles = res.getStringArray(loadTitlesResId);
                     final String[] descriptions = res.getStringArray(loadDescriptionsResId);
                     final String[] trackTypes = res.getStringArray(loadTrackTypesResId);

                     // Carry the playlist's settings over to the expanded playlist
                     this.expander.currentIndex = playlistToExpand.currentIndex;
                     this.expander.shuffleMode = playlistToExpand.shuffleMode;
                     this.expander.position = playlistToExpand.position;
                     this.expander.repeatMode = playlistToExpand.repeatMode;

                     // expand() returns a builder, and build() produces the new playlist.
                     expandedPlaylist = this.expander.expand(
                        files,
                        titles,
                        descriptions,
                        trackTypes).build();
                  }
               }
            }
               
            // A cancellation takes precedence: even if build() returned a playlist, a cancel
            // flagged during expand discards it.
            if (null != this.expander && this.expander.isCancelled()) // cancelled
            {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
            }
            else if (null != expandedPlaylist) // success
            {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the playlist that was expanded, while currentPlaylist and
               // the broadcast get the new expanded one.
               AudioService.onPlaylistExpanded(playlistToExpand);
               
               if (null != expandedPlaylist)
               {               
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Radio131074_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  Radio131074_PlaylistManager.currentPlaylist = expandedPlaylist;
                  
                  broadcastIntent.putExtra(Radio131074_PlaylistManager.EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
                  
                  this.broadcaster.sendBroadcast(broadcastIntent);
               }
               
               // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
               // SAVING and then to SAVED or ERROR_SAVING.
               if (saveAfterExpand)
               {
                  this.savePlaylist(expandedPlaylist, saveFileName);
               }
            }
            else // failure
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
         }
         else if (Radio131074_PlaylistManager.ACTION_SAVE.equals(action))  
         {
            // Saves the stored playlist; if it is null, savePlaylist sets ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);

            this.savePlaylist(Radio131074_PlaylistManager.currentPlaylist,
               intent.getStringExtra(Radio131074_PlaylistManager.EXTRA_FILENAME));
         } 
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand()
         }
      } // intent not null
   } // void onHandleIntent()
   
   /**
    * Runs on the main thread as each start arrives, before the intent is queued, so CANCEL takes
    * effect at once instead of waiting behind the job that is running.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;

            if (this.loader != null)
            {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.expander != null)
            {
               this.expander.cancel();
            }
            
            // Asks the service to stop whatever start IDs are still outstanding; onDestroy then
            // runs its own cancellation checks.
            this.stopSelf();
         }
      }

      // The superclass still queues every intent, CANCEL included, and onHandleIntent does nothing
      // with CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }

} // class Radio131074_PlaylistManager
