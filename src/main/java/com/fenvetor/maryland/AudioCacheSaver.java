/*
 * Saves an in-memory cache map chosen by name. It looks the map up in AudioCacheService's registry
 * and serializes it with AudioCacheMap.write. Each request first puts the service in the
 * foreground with a download notification, then runs on the IntentService worker thread, and the
 * result goes out as a local broadcast.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's private files, and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BASE_PACKAGE_NAME = AudioCacheSaver.class.getPackage().getName();

    private static final String BROADCAST_SAVED = BASE_PACKAGE_NAME + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = BASE_PACKAGE_NAME + ".AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = BASE_PACKAGE_NAME + ".extra.FILENAME";

    /**
     * Each service instance takes its own id from NotificationIds, so its foreground notification
     * does not replace another service's.
     */
    private final int notificationId = NotificationIds.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start enters the foreground at once. The
        // "audio_cache" channel is made by AudioCacheService, which starts this service.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        // The superclass queues the intent for onHandleIntent and stops the service once all
        // queued intents are handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name with no registered map and a failed write are reported
        // the same way.
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.write(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
