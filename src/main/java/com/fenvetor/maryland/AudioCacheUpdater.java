/*
 * Applies a finished download to a playlist's cache map. It prefers the live map that
 * AudioCacheService has registered, so screens holding that map see the change, and otherwise
 * deserializes the file. After marking the key cached and DOWNLOADED, it writes the whole map back
 * under the same name and broadcasts the outcome locally. Like AudioCacheSaver, it runs in the
 * foreground and handles each request on the IntentService worker thread.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a downloaded item cached and DOWNLOADED in the cache map of a playlist file other than
 * AudioCacheService's current one (the map registered under that name, else the one in the file),
 * and saves that file. SAVED carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT);
 * ERROR carries the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BASE_PACKAGE_NAME = AudioCacheUpdater.class.getPackage().getName();

    private static final String BROADCAST_SAVED = BASE_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = BASE_PACKAGE_NAME + ".AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = BASE_PACKAGE_NAME + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = BASE_PACKAGE_NAME + ".extra.KEY";

    private final int notificationId = NotificationIds.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once. The
        // "audio_cache" channel is made by AudioCacheService, which starts this service.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcast;
        try {
            // With a registered map the setters also fire its status listener; a map just read
            // from file has none, because listeners are transient.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            // setCached and setStatus create the item for a new key and name its file from the
            // key.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);

            broadcast = new Intent(BROADCAST_SAVED);
            // putExtras copies every extra of the request, so the receiver gets back whatever the
            // sender attached, including the autoplay details.
            broadcast.putExtras(intent);
        } catch (IOException | ClassNotFoundException e) {
            // On any read or write failure only the key goes back, so the receiver can tell which
            // item failed.
            broadcast = new Intent(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_KEY, key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
