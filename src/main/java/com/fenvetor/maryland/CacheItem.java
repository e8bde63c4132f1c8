/*
 * A plain, mutable record of one cache entry whose public fields callers set directly; it is
 * Serializable with a fixed version id.
 */
package com.fenvetor.maryland;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the item's file is in the cache, the file's name in the
 * cache folder, and its download or playback state.
 */
public class CacheItem implements Serializable {
    /**
     * Held at 1 so that streams written before a compatible field change still deserialize.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName;
    public CacheState state = CacheState.NONE;
    /**
     * Starts as an empty string, not null, on every new item.
     */
    public String timestamp = "";
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A new item, not in any map, for a uri the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
