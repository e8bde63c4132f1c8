/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * deserializes an AudioCacheMap and publishes it through AudioCacheService before any receiver
 * hears of it. Every outcome goes out as a local broadcast in CATEGORY_DEFAULT, so receivers must
 * register filters for the three actions with that category.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from the app's private files, registers the map with AudioCacheService
 * under the file's name, and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the file name and
 * the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Action and extra names are prefixed with the package name, which keeps them unique to this
     * app.
     */
    private static final String BASE_PACKAGE_NAME = AudioCacheLoader.class.getPackage().getName();

    private static final String BROADCAST_LOADED = BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = BASE_PACKAGE_NAME + ".AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = BASE_PACKAGE_NAME + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = BASE_PACKAGE_NAME + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // Registered before the broadcast, because the receiver reads getCacheMap(filename).
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | ClassNotFoundException e) {
            action = BROADCAST_ERROR;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is passed through unchanged and defaults to false, so the receiver decides what
        // to do with the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
