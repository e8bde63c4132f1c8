/*
 * Runs a bound and started Android service that owns the in-memory AudioCacheMap for the current
 * playlist file and hands the slow work to other services. AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater are started with intents, and their results come back as
 * local broadcasts to the four inner receivers registered in onCreate. The static cacheMaps
 * registry links maps to filenames across these steps: startSaver registers a map before sending
 * the saver only a filename, and loads and merges look maps up there. The loadingFilename and
 * savingFilename fields stop duplicate requests for the same name, while activeDownloads and
 * pendingDownloads decide when the download notification leaves the foreground. Each time the
 * active count reaches zero, persistIfChanged saves the current cache if lastChangeMillis is newer
 * than lastSavedMillis, and outcomes are republished to the app as BROADCAST_ actions through
 * LocalBroadcastManager.
 */
package com.fenvetor.maryland;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as the PlaybackController handed out by onBind and as a started service driven by
 * onStartCommand; both paths work on the same cacheMap field and counters, which the receivers
 * registered in onCreate also change as results from the helper services arrive.
 */
public class AudioCacheService extends Service implements PlaybackController {
    //////////////////////////////////////////////////////////////////////////////////////////
    // AudioCacheService class constants
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static final String BASE_PACKAGE_NAME = AudioCacheService.class.getPackage().getName();

    // downloader related intent actions
    private static final String
            ACTION_DOWNLOAD_FILE =
            BASE_PACKAGE_NAME + ".AudioCache.action.DOWNLOAD";
    /**
     * ACTION_DOWNLOAD_FILE, this action and the two after it are the four actions onStartCommand
     * dispatches on; any other action does nothing there and still returns START_NOT_STICKY.
     */
    private static final String
            ACTION_LOAD_AUDIO =
            BASE_PACKAGE_NAME + ".AudioCache.action.LOAD_CACHE";
    private static final String
            ACTION_SAVE_AUDIO =
            BASE_PACKAGE_NAME + ".AudioCache.action.SAVE_CACHE";
    private static final String
            ACTION_DELETE_FILE =
            BASE_PACKAGE_NAME + ".AudioCache.action.DELETE";

    // intent broadcast actions
    public static final String
            BROADCAST_AUDIO_LOADED =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.LOADED";
    public static final String
            BROADCAST_AUDIO_SAVED =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.SAVED";
    public static final String
            BROADCAST_LOAD_CANCELLED =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.CANCELLED";
    /**
     * Sent three ways: broadcastError puts an empty EXTRA_FILE, broadcastErrorMessage puts the URI
     * in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE, and the downloader error branch puts the
     * message text itself in EXTRA_FILE, so listeners need to read both extras.
     */
    public static final String
            BROADCAST_CACHE_ERROR =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.ERROR";
    /**
     * Sent by itemStatusListener with the CacheState name in EXTRA_STATUS and the item URI in
     * EXTRA_FILE.
     */
    public static final String
            BROADCAST_CACHE_STATUS_CHANGE =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.STATUS_CHANGE";
    public static final String
            BROADCAST_FILE_DOWNLOADED =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADED";
    public static final String
            BROADCAST_FILE_DOWNLOADING =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by downloadItem when the cached file already exists; being private, outside classes
     * cannot refer to it by name and have to repeat the string to listen for it.
     */
    private static final String
            BROADCAST_ALREADY_IN_CACHE =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String
            BROADCAST_CACHED_FILE_DELETED =
            BASE_PACKAGE_NAME + ".AudioCache.broadcast.DELETED";

    // FileDownloader actions and broadcasts
    private static final String
            DOWNLOADER_ACTION_CANCEL =
            BASE_PACKAGE_NAME + ".FileDownloader.action.CANCEL";
    /**
     * FileDownloaderReceiver is registered for this action and the four after it; of the
     * FileDownloader names, DOWNLOADER_ACTION_CANCEL is the only one this class sends, from
     * cancelDownload.
     */
    private static final String
            DOWNLOADER_BROADCAST_DOWNLOADED =
            BASE_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String
            DOWNLOADER_BROADCAST_DOWNLOADING =
            BASE_PACKAGE_NAME + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String
            DOWNLOADER_BROADCAST_PROGRESS =
            BASE_PACKAGE_NAME + ".FileDownloader.broadcast.PROGRESS";
    private static final String
            DOWNLOADER_BROADCAST_CANCELLED =
            BASE_PACKAGE_NAME + ".FileDownloader.broadcast.CANCELLED";
    private static final String
            DOWNLOADER_BROADCAST_ERROR =
            BASE_PACKAGE_NAME + ".FileDownloader.broadcast.ERROR";

    // AudioCacheSaver broadcasts
    private static final String
            SAVER_BROADCAST_SAVED =
            BASE_PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";
    /**
     * AudioCacheSaverReceiver is registered for SAVER_BROADCAST_SAVED and the two names here.
     */
    private static final String
            SAVER_BROADCAST_CANCELLED =
            BASE_PACKAGE_NAME + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String
            SAVER_BROADCAST_ERROR =
            BASE_PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

    // AudioCacheLoader broadcasts
    private static final String
            LOADER_BROADCAST_LOADED =
            BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED";
    /**
     * FILE_NOT_FOUND is reported as a generic error for a normal load but only recorded through
     * markNotFound in merge mode.
     */
    private static final String
            LOADER_BROADCAST_FILE_NOT_FOUND =
            BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String
            LOADER_BROADCAST_CANCELLED =
            BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String
            LOADER_BROADCAST_ERROR =
            BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR";

    // AudioCacheUpdater actions and broadcasts
    private static final String
            UPDATER_ACTION_SET_DOWNLOADED =
            BASE_PACKAGE_NAME + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Sent by FileDownloaderReceiver when a finished download was requested under a filename other
     * than the current one; the three broadcasts below come back to AudioCacheUpdaterReceiver.
     */
    private static final String
            UPDATER_BROADCAST_SAVED =
            BASE_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String
            UPDATER_BROADCAST_CANCELLED =
            BASE_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String
            UPDATER_BROADCAST_ERROR =
            BASE_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";

    // intent string extras
    public static final String
            EXTRA_FROM_URI =
            BASE_PACKAGE_NAME + ".extra.FROM_URI";
    /**
     * Destination path in FileDownloader requests, and the path field of the DOWNLOADING,
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts.
     */
    public static final String EXTRA_TO_PATH = BASE_PACKAGE_NAME + ".extra.TO_PATH";
    private static final String
            EXTRA_ACCEPT_HEADER =
            BASE_PACKAGE_NAME + ".extra.ACCEPT_HEADER";
    private static final String
            EXTRA_UNACCEPTABLE_MIME_TYPES =
            BASE_PACKAGE_NAME + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Filled with System.currentTimeMillis() at the moment a download or a cancel is requested.
     */
    private static final String EXTRA_TIMESTAMP = BASE_PACKAGE_NAME + ".extra.TIMESTAMP";
    public static final String EXTRA_FILENAME = BASE_PACKAGE_NAME + ".extra.FILENAME";
    /**
     * Set only by mergeCachedFile; the loader receiver reads the flag from each result to choose
     * merge handling over a normal load.
     */
    private static final String
            EXTRA_MERGE_AND_DELETE =
            BASE_PACKAGE_NAME + ".extra.MERGE_AND_DELETE";
    /**
     * EXTRA_STATUS carries CacheState.name(); EXTRA_FILE carries a URI, an empty string or, for
     * downloader errors, message text.
     */
    public static final String EXTRA_STATUS = BASE_PACKAGE_NAME + ".extra.STATUS";
    public static final String EXTRA_FILE = BASE_PACKAGE_NAME + ".extra.FILE";
    /**
     * Updater messages carry the item URI as EXTRA_KEY and the downloaded file's path as
     * EXTRA_PATH, and AudioCacheUpdaterReceiver reads the same names from the updater's results.
     */
    public static final String EXTRA_KEY = BASE_PACKAGE_NAME + ".extra.KEY";
    private static final String EXTRA_PATH = BASE_PACKAGE_NAME + ".extra.PATH";
    /**
     * Holds currentFilename as it was when a download or cancel was requested;
     * FileDownloaderReceiver compares it with currentFilename at result time, so a result that
     * arrives after switchCurrentFile is handled as belonging to another file.
     */
    private static final String
            EXTRA_AUDIO_CACHE_FILENAME =
            BASE_PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";

    // intent boolean extras
    private static final String EXTRA_OVERWRITE = BASE_PACKAGE_NAME + ".extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = BASE_PACKAGE_NAME + ".extra.AUTOPLAY";
    /**
     * When true, ACTION_SAVE_AUDIO saves only if hasUnsavedChanges; when absent or false it always
     * saves.
     */
    private static final String
            EXTRA_ONLY_IF_CHANGED =
            BASE_PACKAGE_NAME + ".extra.ONLY_IF_CHANGED";

    // intent parcelable extras
    private static final String
            EXTRA_AUTOPLAY_INTENT =
            BASE_PACKAGE_NAME + ".extra.AUTOPLAY_INTENT";

    // event extras
    private static final String EXTRA_PROGRESS_BYTES = BASE_PACKAGE_NAME + ".extra.PROGRESS_BYTES";
    /**
     * Progress byte counts, read back with a default of 0 when absent.
     */
    private static final String EXTRA_TOTAL_BYTES = BASE_PACKAGE_NAME + ".extra.TOTAL_BYTES";

    /**
     * Used by broadcastErrorMessage next to EXTRA_FILE, which then holds the URI.
     */
    public static final String EXTRA_ERROR_MESSAGE = BASE_PACKAGE_NAME + ".extra.ERROR_MESSAGE";

    /**
     * Handles AudioCacheLoader results in two modes. With EXTRA_MERGE_AND_DELETE (requested by
     * mergeCachedFile), the loaded file is folded into the current cache and then deleted. Without it,
     * this is a normal load of the current file. Non-merge results for a name other than
     * loadingFilename are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Outside merge mode each branch acts only when the reported name matches the field it
         * expects, so a late result from an earlier request changes no field and cannot clear the
         * name of a newer request.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //Unpack intent
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean updated = false;
                        if (filename != null
                                && filename.length() > 0) {
                            // A merge-and-delete request for the current file's own name is
                            // ignored, so the file backing the current cache is not deleted on
                            // this path.
                            if (!filename.equals(currentFilename)) {
                                // The loaded map is taken from the static registry under filename,
                                // not from the intent; when nothing is registered there, nothing
                                // is merged, deleted or broadcast and updated stays false.
                                AudioCacheMap cache = AudioCacheService.this.getCacheMap(filename);
                                // The found map gets this service's delete and status listeners
                                // because it is about to become the current cache.
                                if (cache != null) {
                                    // Update listening status
                                    cache.deleteListener = mapListener;
                                    cache.statusListener = itemStatusListener;

                                    // Merge current cache
                                    if (cache != cacheMap && cacheMap != null) {
                                        // The loaded map absorbs the current one and then replaces
                                        // it; the merge is skipped when both are the same object
                                        // or there is no current map.
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    // Registered under currentFilename, which does not change
                                    // here, so the merged map is what the registry holds for the
                                    // current file from now on.
                                    registerCacheMap(currentFilename, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the deletion runs in the background and its
                                    // result is ignored.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // Delete file if it exists
                                        new AsyncFileDeleteTask(new AsyncFileDeleteTask.DeleteResultCallback() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }

                                    // Remove preserved file reference
                                    AudioCacheService.this.markNotFound(AudioCacheService.this, filename);
                                    // The name has just been marked not found, so mergeCachedFile skips
                                    // it from now on even if the file delete fails. Removing its
                                    // registration leaves the merged map reachable only as the
                                    // current cache.
                                    if (filename != null && filename.length() > 0) {
                                        if (AudioCacheService.cacheMaps != null) {
                                            AudioCacheService.cacheMaps.remove(filename);
                                        }
                                    }

                                    updated = true;
                                }
                            }
                        }

                        if (updated) {
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // persistIfChanged or ONLY_IF_CHANGED save stores the merged contents;
                            // the LOADED broadcast names the merged file, not currentFilename.
                            lastChangeMillis = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A normal result is applied only while its name is still currentFilename;
                        // loadingFilename is not consulted, and results for other names leave it
                        // set. If nothing is registered under the name, setCurrentCache installs a
                        // new map and calls startLoader, which starts nothing while
                        // loadingFilename still equals this name, because it is cleared only after
                        // the broadcast.
                        if (filename.equals(currentFilename)) {
                            setCurrentCache(filename, true);
                            // Clearing queuedFilename stops the saver receiver from starting a
                            // second load of the file that has just loaded.
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            lastChangeMillis = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for any name other than loadingFilename is dropped without a broadcast.
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // In merge mode a missing file is only recorded, so mergeCachedFile does not ask for it
                // again; nothing is broadcast. In a normal load it is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null
                            && filename.equals(loadingFilename)) {

                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Merge-mode errors are dropped without a broadcast and without markNotFound, so a
                // later mergeCachedFile call asks for the same file again; only FILE_NOT_FOUND
                // stops such repeats.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null
                            && filename.equals(loadingFilename)) {

                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes is acted on only when its name equals savingFilename; it then
     * clears savingFilename, so startSaver accepts that name again, and starts a load for
     * queuedFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Unpack intent
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null
                        && filename.equals(savingFilename)) {

                    // Only a successful save advances lastSavedMillis; after a cancel or error
                    // hasUnsavedChanges stays true, so the next persistIfChanged saves again.
                    lastSavedMillis = System.currentTimeMillis();

                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        // startLoader clears queuedFilename only when it actually starts a
                        // request; if that name was already loading it returns without clearing,
                        // so it is cleared here in every case.
                        queuedFilename =
                            "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FILENAME);

                if (uri != null
                        && uri.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(uri);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FILENAME);

                if (uri != null
                        && uri.equals(savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * isForCurrentFile comes from EXTRA_AUDIO_CACHE_FILENAME in the result; a result for another
     * file is still applied to the current map whenever that map contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final String audioFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isForCurrentFile = audioFilename != null && audioFilename.equals(currentFilename);

            // DOWNLOADING is tested in its own if, and the if-else chain for the other four
            // actions starts after it; since the action names differ, at most one branch runs per
            // intent.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentFile || cacheMap.contains(fromUri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Set status to DOWNLOADING
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Create a pending download reference for this URI if one doesn't already exist
                        addPendingDownload(fromUri);

                        // pendingDownloads is a set, so the add just above has no effect for a URI
                        // already recorded; either way a later downloadItem for this URI returns
                        // early without a second request.
                        AudioCacheService.this.broadcastFileDownloading(fromUri, filePath);
                    }
                }
            }// End of DOWNLOADING

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentFile || cacheMap.contains(fromUri)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires only after the item is marked cached
                        // and DOWNLOADED; a cancelled PendingIntent is ignored and handling
                        // continues.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // acceleratedExit has to be read before the URI is removed below, because
                        // isDownloadPending returns false once it is gone.
                        boolean acceleratedExit = isForCurrentFile || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is dropped to null; isDownloadPending treats null
                                // as nothing pending, and addPendingDownload recreates the set on
                                // demand.
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, filePath);

                        if (acceleratedExit) {
                            // Update counter and leave the foreground if no other downloads are pending
                            activeDownloads--;
                            // Example: two started downloads give activeDownloads 2; the first
                            // completion leaves 1 and the notification stays; the second brings it
                            // to 0, saves unsaved changes and removes the foreground notification.
                            // Clamping to 0 keeps extra completions from driving the count
                            // negative.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download requested while another file was current is also sent to
                    // AudioCacheUpdater, started as a foreground service with every extra of this
                    // result plus the owning filename, URI and path. This runs whether or not the
                    // current map contains the URI.
                    if (!isForCurrentFile) {
                        final String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if (audioFilename != null && !audioFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && destinationPath != null && !destinationPath.isEmpty()) {
                            // Message AudioCacheUpdater to update status
                            Intent messageIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                messageIntent.putExtras(intent.getExtras());
                            }
                            messageIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioFilename);
                            messageIntent.putExtra(EXTRA_KEY, fromUri);
                            messageIntent.putExtra(EXTRA_PATH, destinationPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, messageIntent);
                        }
                    }
                }

            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {

                // Update progress notification
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (isForCurrentFile || cacheMap.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Example: "/x/cache/song.mp3" gives "song.mp3"; "C:\a\b.mp3" has no '/',
                        // so the backslash search gives "b.mp3"; a path with neither separator is
                        // shown whole, and a null path shows empty text.
                        String filename = "";
                        if (filePath != null) {
                            filename = filePath;
                            int slashIndex = filePath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = filePath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                filename = filePath.substring(slashIndex + 1);
                            }
                        }

                        // The byte counts are narrowed to int because setProgress takes ints, and
                        // a missing extra reads as 0. The notification id is the one downloadItem
                        // passes to startForeground, so this replaces the foreground notification
                        // instead of adding another.
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Handle cancelled downloads
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Status is set for any URI the map knows, but the pending entry and the
                    // counter move only when the result is for the current file or the URI is
                    // still pending, the same test the DOWNLOADED branch uses.
                    if (isForCurrentFile || cacheMap.contains(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        // Update counter and leave the foreground if no other downloads are pending
                        if (isForCurrentFile || isDownloadPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Handle download errors
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrentFile || cacheMap.contains(fromUri)) {
                        // Set error status
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // Forward error message, if any
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message goes out as BROADCAST_CACHE_ERROR with the text in
                        // EXTRA_FILE; otherwise broadcastError sends the same action with an empty
                        // EXTRA_FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_CACHE_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Update counter and leave the foreground if no other downloads are pending
                        if (isForCurrentFile || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }// End of FileDownloaderReceiver

    //////////////////////////////////////////////////////////////////////////////////////////
    // Class variables - shared
    ///////////////////////////////////////////////////////////////////////////////////////////
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Persists "notfound_<filename>" in preferences named after this class; mergeCachedFile reads the
     * same key. apply writes asynchronously. Empty or null names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The registry is static, so it outlives any one service instance; an empty or null name is
     * ignored and does not create it, and a null map unregisters the name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            // Create shared cache maps
            if (cacheMaps == null) {
                // Created on first use; ConcurrentHashMap rejects null values, which is why a null
                // map is turned into a removal below.
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }// Valid filename?
    }

    /**
     * Returns null for an empty or null name, before anything has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }// Valid filename?

        return map;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Class variables - instances
    ///////////////////////////////////////////////////////////////////////////////////////////
    private String currentFilename = "";
    /**
     * Name of a load waiting for the running save: the saver receiver starts it when that save
     * ends, and the loader and saver paths clear it once that name is loaded.
     */
    private String queuedFilename = "";

    ///////////////////////////////////////
    // AudioCacheMap.DeleteListener - provides a callback
    // for cache deletion requests, allowing asynchronous file deletions to be handled
    private AudioCacheMap.DeleteListener
            mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        final public
        void onFileDeleted(String uri, String filePath, boolean exists) {
            // Attached to every map that becomes current; a true exists flag leads to
            // BROADCAST_CACHED_FILE_DELETED, a false one to an error whose text names the path.
            if (exists) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Package-private and replaced by setCurrentCache and by the merge branch of the loader
     * receiver, then set to null in onDestroy, which is why most methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Both stay null until onCreate registers the receivers and sets them to ""; every comparison
     * calls equals on the other string, so a null here only means no match.
     */
    private String savingFilename;
    private String loadingFilename;

    private Set<String> pendingDownloads; // Contains one entry for each queued download, containing the URL of the file queued for download

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised by each downloadItem call whose URI is not already pending and lowered for each
     * finished, cancelled, failed or unstarted download; reaching 0 saves and removes the
     * foreground notification.
     */
    private int activeDownloads;

    /**
     * lastChangeMillis is set by status changes and by loads and merges, lastSavedMillis only by a
     * successful save; hasUnsavedChanges compares the two.
     */
    private long lastChangeMillis;
    private long lastSavedMillis;

    private PlaybackController.CacheStatusListener listener;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////
    public AudioCacheService() {
        super();
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Private properties
    ///////////////////////////////////////////////////////////////////////////////////////////
    LocalBroadcastManager localBroadcastManager;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Service lifecycle methods - start
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<PlaybackController>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind for clients that bind after
        // all previous ones unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager =
                LocalBroadcastManager
                        .getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" has to match the one in getNotificationBuilder, because
        // from Android O on a notification posted to a channel that was never created is not
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The initial map is replaced when it is null or the shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // itemStatusListener is declared after cacheMap, so it was still null when the field
        // initializer built the first map; it can only be attached here.
        cacheMap.statusListener = itemStatusListener;

        // Download receiver
        if (downloaderReceiver == null) {
            // Each filter lists CATEGORY_DEFAULT; an intent matches when all of its categories are
            // in the filter, so broadcasts with no category or only that one are received.
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver !=
                    null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }// End of FileDownloaderReceiver registration

        // Audio Saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver !=
                    null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Each registration resets the name to "", so a name from an earlier instance of
                // the receiver does not block startSaver or startLoader.
                savingFilename = "";
            }
        }// End of AudioCacheSaverReceiver registration

        // Audio Loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }// End of AudioCacheLoaderReceiver registration

        // Audio updater service receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver !=
                    null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before persistIfChanged, so the result of this final save is not
     * received here; startSaver registers cacheMap in the static registry before the field is
     * cleared, and the detached listeners mean later changes to that map no longer reach this
     * instance.
     */
    @Override
    public void onDestroy() {

        // Reclaim receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =
                    null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver =
                    null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver =
                    null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver =
                    null;
        }

        // Save cache before continuing
        persistIfChanged();

        // Clean up remaining members
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Do nothing for now
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Do nothing for now
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An empty EXTRA_FILENAME falls back to currentFilename for loads and saves;
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_LOAD_AUDIO)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals(AudioCacheService.ACTION_SAVE_AUDIO)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Example: with EXTRA_ONLY_IF_CHANGED true, lastChangeMillis 5000 and lastSavedMillis
            // 6000, no save is started; without the flag a save starts regardless.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD_FILE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of downloadItem is not reported back to the sender.
            downloadItem(uri, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(AudioCacheService.ACTION_DELETE_FILE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////////////////////
    public final void switchCurrentFile(String uri) {
        // Needs a non-null uri. The same name returns at once; with no current file the in-memory
        // cache is adopted and merged into any map registered for uri; otherwise the old map is
        // registered and saved under the old name before setCurrentCache with false, so its items
        // are not merged into the new file's map.
        if (uri.length() > 0) {
            if (cacheMap != null) {
                if (uri.equals(currentFilename)) {
                    return; // No switching, uri matches current file
                }

                // No current file yet: take over the current cache for the new file
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(uri, true);
                    return;
                }

                // Re-register the current cache and queue it for saving
                registerCacheMap(currentFilename, cacheMap);
                saveToCache(currentFilename);
            }

            setCurrentCache(uri, false);
        }
    }

    // Requests loading of a cache file to be merged into the current cache and then deleted
    public final void mergeCachedFile(String filename) {
        // The notfound flag written by markNotFound stops repeat requests for a file already known
        // to be missing, and the current file is never merged into itself.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                // Started with startService rather than as a foreground service, and without
                // setting loadingFilename, so a merge does not block a normal load of another
                // file.
                startService(intent);
            }
        }
    }

    // Queue caching of current audio playlist file
    private void saveToCache(String filename) {
        // Always saves the map held in cacheMap at call time under the given name.
        startSaver(filename, cacheMap);
    }

    /**
     * A request is dropped while the same name is already loading; loadingFilename is set before
     * the service starts, so a second call in the meantime is skipped, and it stays set until a
     * matching loader result clears it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Queue file loading
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * A second save of a name already being saved is dropped, not queued. The map is registered
     * under the name first because the intent carries only the filename.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;

                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Example: switching to "b" with nothing registered creates, registers and loads a new map; if
     * "b" is registered, that map becomes current, and with keepOldStatus true the previous
     * current map is first merged into it.
     */
    private void setCurrentCache(String uri, boolean keepOldStatus) {
        AudioCacheMap uriCache = getCacheMap(uri);
        if (uriCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(uri, cacheMap);

            startLoader(uri);
        } else {
            uriCache.deleteListener = mapListener;
            uriCache.statusListener = itemStatusListener;

            if (keepOldStatus) {
                if (cacheMap != null && cacheMap != uriCache) {
                    uriCache.merge(cacheMap);
                }
            }

            cacheMap = uriCache;
        }
        // currentFilename changes in both cases; it also travels as EXTRA_AUDIO_CACHE_FILENAME
        // with each download request made from now on.
        currentFilename = uri;
    }

    /**
     * Used for loader failures, saver failures and downloader errors without text; EXTRA_FILE is
     * empty so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * In merge mode the name is the merged file, not currentFilename.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_AUDIO_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only from the saver receiver, after the result's name matched savingFilename.
     */
    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_AUDIO_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Shared by loader and saver cancellations, so BROADCAST_LOAD_CANCELLED is also what listeners
     * get for a cancelled save.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOAD_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Relays FileDownloader's DOWNLOADING result to app listeners with the URI and destination
     * path.
     */
    final void broadcastFileDownloading(String uri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent from FileDownloaderReceiver for items of the current map and from
     * AudioCacheUpdaterReceiver for downloads recorded by the updater.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_FILE_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent from mapListener and from the deleteCachedFile callback after a successful delete.
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CACHED_FILE_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, filePath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_FILE carries the URI and EXTRA_ERROR_MESSAGE the localized text.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CACHE_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save, 1000 against
     * 1000, counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Saves under currentFilename; with no current file the name is empty and startSaver does
     * nothing.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {

            System.currentTimeMillis();

            saveToCache(currentFilename);
        }
    }

    /**
     * Tolerates a null set and a null uri, so callers can pass an absent extra directly.
     */
    final boolean isDownloadPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Created lazily, because the receivers drop the set to null whenever it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads =
                    new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Balances the increment at the top of downloadItem for calls that end without a
     * FileDownloader request; at 0 it saves and leaves the foreground like the receivers do.
     */
    private void endUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            persistIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused, so setContentText and setProgress values carry into later builds;
     * downloadItem resets only the text. The channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Listeners

    private PlaybackController.CacheStatusListener
            itemStatusListener = new CacheStatusListener() {
        @Override
        public final void onCacheStatusChanged(String uri, CacheItem.CacheState status) {
            // Every status change counts as unsaved, so persistIfChanged will save after it; the
            // change is then broadcast and forwarded to listener when one is set.
            lastChangeMillis
                    = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_CACHE_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onCacheStatusChanged(uri, status);
            }
        }
    };

    // CacheControl methods

    public final boolean downloadFile(String uri) {
        // Same as downloadItem with no overwrite, no autoplay and no autoplay intent.
        return downloadItem(uri, false, false, null);
    }

    /**
     * A URI already pending returns true without touching the counter. Otherwise the count rises
     * and the service enters the foreground before any check, so each later exit either leaves a
     * FileDownloader request outstanding or calls endUnstartedDownload. A cached item whose file
     * still exists is marked READY and reported; a null map, empty uri or disabled caching returns
     * false.
     */
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(uri)) {
            return true;
        }

        // Notify user of download status
        Notification notification = getNotificationBuilder().setContentText("").build();

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null
                && uri != null && uri.length() > 0) {
            // Skip downloading if
            // 1. Cached file already exists AND
            // 2. Overwriting is not enabled
            if (!overwrite && cacheMap.isCached(uri)) {
                String filePath = cacheMap.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra(EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    endUnstartedDownload();
                    return true; // Skip replacing existing file
                }
            }

            // Download to cache only if the caching is enabled
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // Ensure cache folder exists
                File cacheDir = new File(cacheMap.getCacheFolder());
                cacheDir.mkdirs();

                // Create timestamp
                String timestamp = cacheMap.createTimestamp(uri);
                cacheMap.setTimestamp(uri, timestamp);

                // Request file download
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets EXTRA_OVERWRITE false; the overwrite argument only
                // decides whether the already-in-cache shortcut above is taken.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptabeTypes = new ArrayList<>();
                unacceptabeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptabeTypes);

                startService(intent);

                // Create a pending download reference for this URI if one doesn't already exist
                addPendingDownload(uri);
                // The URI was added to pendingDownloads after the request was sent, so repeat
                // calls for it return early until a result removes it.
                return true;
            }
        }

        endUnstartedDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; status, pending entry and counter are
     * left to the DOWNLOADER_BROADCAST_CANCELLED handling.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null
                && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is cached, even though an existing
     * file is deleted in the background and its status changes only in the callback. A missing
     * file is marked uncached and READY at once; an empty path returns true with no change.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null
                && uri != null && uri.length() > 0) {
            // Deleted downloaded item as per user's request
            if (CacheSettings.isCacheEnabled() && cacheMap.isCached(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        new AsyncFileDeleteTask(new AsyncFileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                if (success) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filePath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * These readers fall back to false, "" or CacheItem.empty() while cacheMap is null, as it is
     * after onDestroy.
     */
    public final boolean isCached(String uri) {
        return null != cacheMap && cacheMap.isCached(uri);
    }

    public final String getItemPath(String uri) {
        return null != cacheMap ? cacheMap.getFilePath(uri) : "";
    }

    public final boolean hasItem(String uri) {
        return null != cacheMap && cacheMap.contains(uri);
    }

    public final CacheItem getItem(String uri) {
        return null != cacheMap ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The setters do nothing while cacheMap is null.
     */
    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, flag);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads requested under a filename other than the
     * current one; these results change no item status, they only release pending entries, move
     * the counter and report the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null
                        && key.length() > 0) {
                    final String filePath = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A result for a URI that is no longer pending is still broadcast as
                    // downloaded but leaves the counter and the foreground state alone.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        // Update counter and leave the foreground if no other downloads are pending
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads =
                                    0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            }// End of UPDATER_BROADCAST_SAVED

            else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {

                // Cancellations and errors from the updater only release the pending entry and
                // lower the counter; nothing is broadcast and no status is set.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null) {
                    if (key != null
                            && key.length() > 0) {
                        if (isDownloadPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }// End of UPDATER_BROADCAST_CANCELLED

            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if (key != null) {
                    // Update counter and leave the foreground if no other downloads are pending
                    if (key != null
                            && key.length() > 0) {
                        if (isDownloadPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }// End of UPDATER_BROADCAST_ERROR
        }
    }// End of AudioCacheUpdaterReceiver
}
