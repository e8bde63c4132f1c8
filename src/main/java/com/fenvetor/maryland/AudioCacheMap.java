/*
 * Keeps one CacheItem per audio uri, holding its download state, cached flag, progress, timestamp
 * and file name, and creates items lazily on the first write. Reads for unknown or null uris fall
 * back to CacheItem.empty(), so callers never get null. Every setter except setTimestamp notifies
 * the transient status listener. Item files resolve under a fixed folder on external storage,
 * while the map itself is persisted by serialization.
 */
package com.fenvetor.maryland;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one playlist cache file, by uri. AudioCacheLoader and AudioCacheSaver read
 * and write it as a serialized object in the app's private files; the listeners are not saved.
 * Items live in a concurrent map because the saver writes it on its own thread.
 */
public class AudioCacheMap implements Serializable {
    /**
     * A fixed value keeps earlier saved maps readable as long as the class's serialized form is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDeleted(String uri, String filePath, boolean exists);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER =
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";

    /**
     * Transient fields come back null after read, so listeners must be set again on every loaded
     * map.
     */
    public transient DeleteListener deleteListener;
    public transient PlaybackController.CacheStatusListener statusListener;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why contains and getItem check uri
     * for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Takes over the other map's items; where both hold a uri, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies item references, so afterwards both maps share the same CacheItem objects.
        items.putAll(other.items);
    }

    public boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtainItem(uri);
        item.state = state;
        statusChanged(uri, item);
    }

    public void setCached(String uri, boolean cached) {
        CacheItem item = obtainItem(uri);
        item.cached = cached;
        statusChanged(uri, item);
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = obtainItem(uri);
        item.progress = progress;
        statusChanged(uri, item);
    }

    public String createTimestamp(String uri) {
        // The uri is not used; the stamp is the current epoch time in ms, as decimal text.
        return String.valueOf(System.currentTimeMillis());
    }

    public void setTimestamp(String uri, String timestamp) {
        obtainItem(uri).timestamp = timestamp;
    }

    /**
     * The key is either a uri in the map, giving its item's file, or a file name in the cache
     * folder.
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: a uri whose item file is 1a2b_song.mp3 maps to the external storage root, then
        // Android/data/<package>/files/audio_cache/1a2b_song.mp3.
        return new File(getCacheFolder(), item != null ? item.fileName : key).getPath();
    }

    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * A new item's file is named after the uri's last path segment, prefixed with the uri's hash
     * so that equal names from different places do not share a file.
     */
    private CacheItem obtainItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1));
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem item) {
        // With no listener set, changes are stored without notice.
        if (statusListener != null) {
            statusListener.onCacheStatusChanged(uri, item.state);
        }
    }
}
