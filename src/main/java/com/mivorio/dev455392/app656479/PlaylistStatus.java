/*
 * States a playlist manager moves through while it loads, expands and saves a list, with separate
 * outcomes for success, errors and cancelling.
 */
package com.mivorio.dev455392.app656479;

/**
 * Where a playlist manager stands with its LOAD, EXPAND and SAVE work. Only the names are
 * stored (preferences key "STATUS" and the managers' STATUS extra) and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
