/*
 * Names each load, expand and save phase a playlist manager can report, and the outcome of each.
 */
package com.fenvetor.maryland;

/**
 * Status of a playlist manager's last request. The names are persisted with name() and read back
 * with valueOf().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
