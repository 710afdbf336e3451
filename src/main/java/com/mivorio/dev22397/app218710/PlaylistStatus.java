package com.mivorio.dev22397.app218710;

/**
 * Where a playlist manager stands with its playlist file: loading, expanding or saving it, and
 * how the last of these ended. Stored by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
