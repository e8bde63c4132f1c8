/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the item, folder and type extras, calls setSound, and then sends one local broadcast. setSound
 * picks the public folder and MediaStore flag by type, copies the stream that open returns,
 * registers the file and makes it the default. open tries the asset first, then the cached copy,
 * then the URL.
 */
package com.fenvetor.maryland;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm: copies its audio (the
 * asset in the playlist's folder, the cached file, or the file at its URL) to the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore as that kind of sound and
 * sets it as the default. Broadcasts RINGTONE_SET, or ERROR when it fails or the item is a live
 * stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String BASE_NAME = SetRingtoneService.class.getName();

    /**
     * Extra and action names carry the class name as a prefix, so they stay apart from other
     * intents' names.
     */
    private static final String EXTRA_AUDIO_ITEM = BASE_NAME + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = BASE_NAME + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = BASE_NAME + ".RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = BASE_NAME + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = BASE_NAME + ".ERROR";

    /**
     * The cache file the stations make AudioCacheService's current one.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Starts as ERROR and becomes RINGTONE_SET only once setSound has returned; a live stream
        // skips the copy and keeps ERROR.
        String action = BROADCAST_ERROR;
        // A live stream never ends, so there is no file to copy.
        if (!item.type.isLiveStream()) {
            try {
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on the intent has
        // to appear in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Ringtone is the fallback: any type other than notification or alarm goes to Ringtones
        // with IS_RINGTONE.
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The guess reads only the extension and yields null when it does not recognise it.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(kind, true);
        ContentResolver resolver = getContentResolver();
        // uri stays null on the pre-Q path until the file is written, and the check after the copy
        // relies on that.
        Uri uri = null;
        InputStream in = open(item, folder);
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the MediaStore, which places the file by its
                // relative path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore did not take " + name);
                }
                out = resolver.openOutputStream(uri);
            } else {
                // Before Q, the file is written straight into the public directory, and its path
                // goes into DATA for the insert below.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            try {
                // Copies in 8 KiB chunks; only count bytes of the buffer are valid on each pass,
                // and -1 marks the end.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        if (uri == null) {
            // getContentUriForPath picks the internal or external audio table from the file's
            // path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit under the folder when one is given: folder pl and uri a.mp3 open
            // pl/a.mp3, while a null or empty folder opens a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A missing cache map, an uncached item, or a cached path whose file is gone all fall
        // through to reading the URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        // A URI that is not a valid URL throws MalformedURLException, an IOException, so the
        // request ends as ERROR.
        return new URL(item.uri).openStream();
    }
}
