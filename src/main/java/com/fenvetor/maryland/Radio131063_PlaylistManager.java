/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, reporting each
 * outcome through local broadcasts. Progress is also recorded as a status string in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. Load
 * reads a file through a PlaylistLoader, rejects it as stale when it is older than the allowed
 * age, and publishes it as the static current playlist. Expand rebuilds that current playlist from
 * four string-array resources, and save writes it back out. Cancellation arrives through
 * onStartCommand on the main thread, and the worker sees it through volatile flags on the service,
 * the loader and the expander.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio131063_PlaylistManager extends IntentService {
   /**
    * Shared by the four action strings and by every broadcast action this service sends, so
    * receivers filter on this prefix plus "broadcast." and a suffix.
    */
   public final static String ACTION_PREFIX = "com.fenvetor.maryland.Radio131063.PlaylistManager.";
   public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

   /**
    * The max age of 0 matters because loadPlaylist applies the age check only when maxAgeMillis is
    * above zero, so a playlist loaded through this intent is never rejected as STALE; an intent
    * without the extra gets the one-day default instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent =
       new Intent(Radio131063_PlaylistManager.ACTION_LOAD, null, context, Radio131063_PlaylistManager.class);
      intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the last status written by setStatus to the same preferences file, or UNKNOWN when
    * nothing is stored yet; valueOf throws IllegalArgumentException for a stored string that
    * matches no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.fenvetor.maryland.Radio131063.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
    * worker thread; broadcastError also sends its name.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio131063_PlaylistManager() {
      super("Radio131063_PlaylistManager");
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Static, so the playlist outlives each service instance; EXPAND and SAVE read it back through
    * getPlaylist.
    */
   static void setPlaylist(Playlist playlist) {
      Radio131063_PlaylistManager.currentPlaylist = playlist;
   }

   private android.support.v4.content.LocalBroadcastManager broadcaster;
   /**
    * Holds the loader of the latest load or save, so a cancel from the main thread can mark its
    * state CANCELLED.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never reset within this instance.
    */
   private volatile boolean cancelled;
   private static Playlist currentPlaylist;

   public void onCreate() {
      super.onCreate();
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   /**
    * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    * earlier intent is still being handled on the worker thread. The loader is flagged through its
    * state field and the expander through cancel(), then stopSelf is requested. The CANCEL intent
    * is still passed to super, which queues it for onHandleIntent, where it does nothing.
    */
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   public void onDestroy() {
      // a running save is left to finish
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      // Unlike the loader, an unfinished expansion is cancelled whatever the status.
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Each action sets its starting status first, so the preferences show LOADING, EXPANDING or
    * SAVING while the work runs.
    */
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.fenvetor.maryland.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails at once; the ERROR broadcast carries the filename
            // extra only when it is non-null.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading returns, so even a successfully loaded
            // playlist is discarded if a CANCEL arrived in the meantime.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            // A null result covers stale, missing, failed and cancelled loads; the status left by
            // loadPlaylist, for example STALE or NOT_FOUND, is sent so receivers can tell which.
            if (playlist == null) {
               Intent localIntent = new Intent();
               localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);
               localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
               localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(localIntent);
               return;
            }
            if (playlist != null) { //should never be null here
               Intent localIntent = new Intent();
               localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Published before the broadcast, so receivers that call getPlaylist see the new
               // playlist.
               setPlaylist(playlist);
               localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
               localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               broadcaster.sendBroadcast(localIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = getPlaylist();
            if (playlistToExpand == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = playlistToExpand.id;
            // Each of the four ids goes straight to getStringArray, so each must name a
            // string-array resource.
            int filesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId =
             intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId =
             intent.getIntExtra("com.fenvetor.maryland.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String savedPlaylistFilename =
             intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag set to true and a
            // filename other than the empty string. A missing filename passes this test and is
            // then rejected by savePlaylist with ERROR_SAVING.
            boolean savePlaylist =
            !("".equals(savedPlaylistFilename)) &&
            intent.getBooleanExtra("com.fenvetor.maryland.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistToExpand.id);
               return;
            } else {
               if (playlistToExpand != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     // The new expander copies id, name, author, description and image URL from
                     // the current playlist; expand then combines the four arrays, and build
                     // produces the expanded playlist.
                     expander =
                     new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlistToExpand.author;
                        expander.description = playlistToExpand.description;
                        expander.description = playlistToExpand.description;
                        expander.imageUrl = playlistToExpand.imageUrl;
                        Playlist.PlaylistExpander expander2 =
                         expander.expand(
                          files,
                          titles,
                          descriptions,
                          trackTypes
                         );
                        Playlist builtPlaylist = expander2.build();
                        expandedPlaylist = builtPlaylist;
                     }
                  }

               }
            }

            // A cancel during expansion wins over a built result, so nothing is published or
            // saved.
            if (expander != null && expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistToExpand.id);
            } else {
               if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist as it was before expansion; setPlaylist
                  // below then replaces the current playlist with the expanded one before the
                  // broadcast.
                  AudioService.onPlaylistExpanded(playlistToExpand);
                  if (expandedPlaylist != null) {
                     Intent localIntent = new Intent();
                     localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     setPlaylist(expandedPlaylist);
                     localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcaster.sendBroadcast(localIntent);
                  }
                  // Runs synchronously on this worker thread, so the status moves from EXPANDED to
                  // SAVING and then to SAVED or ERROR_SAVING.
                  if (savePlaylist) {
                     savePlaylist(expandedPlaylist, savedPlaylistFilename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME");
            // Saves whichever playlist is current; if none has been loaded or expanded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(getPlaylist(), filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Writes through a PlaylistLoader wrapped around the playlist and keeps it in the loader field,
    * so onDestroy sees status SAVING and lets the save finish. An IOException is printed and falls
    * through to the ERROR_SAVING status and the ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(localIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   /**
    * Keeps the status in memory and writes it synchronously with commit, so a readStatus call from
    * another component sees it as soon as this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs =
       this.getSharedPreferences("com.fenvetor.maryland.Radio131063.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }

   /**
    * The time is taken before load, so the age measures from the moment of the request. With
    * maxAge 86400000 and a timestamp 90000000 ms before now, the age is 90000000, which exceeds
    * maxAge, so the status becomes STALE and null is returned. A negative age, from a timestamp in
    * the future, also counts as stale. A cancelled or failed load returns null without changing
    * the status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               long playlistAgeMillis = now - loader.timestamp; // +ve if the playlist is old
               if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               Playlist playlist = loader.createPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }
         }
         catch (FileNotFoundException e) {
            // Caught before the IOException branch because FileNotFoundException is a subclass of
            // it, so a missing file is reported as NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return null;
   }

   /**
    * Sends the generic ERROR broadcast with the current status name, which tells the receiver
    * which stage failed; the filename and playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         localIntent.putExtra("com.fenvetor.maryland.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcaster.sendBroadcast(localIntent);
   }

   /**
    * Reads the persisted status rather than any running instance, so the answer reflects the last
    * setStatus call in any process state.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = readStatus(wrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
}
