/*
 * Loading, expanding and saving each have their own running and error values, and loading and
 * expanding a cancelled one.
 */
package com.evnetro.ranumondal;

/**
 * The stages a playlist manager reports; stored by name, so a renamed constant makes stored values
 * unreadable.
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
