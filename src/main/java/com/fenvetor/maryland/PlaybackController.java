/*
 * Declares only the nested listener type; the interface itself adds no methods for implementers.
 */
package com.fenvetor.maryland;

/** The audio cache as its clients see it (AudioCacheService implements it). */
public interface PlaybackController {

    /** Told when a cached item's state changes. */
    interface CacheStatusListener {
        void onCacheStatusChanged(String uri, CacheItem.CacheState status);
    }
}
