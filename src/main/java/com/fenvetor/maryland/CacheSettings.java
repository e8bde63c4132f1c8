/*
 * Both switches always return true, so no caller can get the disabled case from these methods.
 */
package com.fenvetor.maryland;

/**
 * The audio cache's settings. Downloaded files are kept in the cache, and queued items are
 * downloaded when a station reconciles its playlist with the cache.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
