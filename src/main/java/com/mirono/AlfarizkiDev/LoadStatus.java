package com.mirono.AlfarizkiDev;

/**
 * Status of the playlist managers, stored by name in their shared preferences and broadcast with
 * their PLAYLIST_NOT_LOADED and ERROR intents.
 */
public enum LoadStatus {
    /**
     * Constants are stored by name, so renaming one leaves stored values unreadable as this enum.
     */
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
