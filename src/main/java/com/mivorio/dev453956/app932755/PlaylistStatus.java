/*
 * Names the states of a playlist request. Loading, expanding and saving each have a running state,
 * a done state, an error state and a cancelled state.
 */
package com.mivorio.dev453956.app932755;

/**
 * The state of the playlist manager's last request, as stored in its preferences and sent in its
 * broadcasts (by name).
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
