/*
 * The states a playlist passes through while it is loaded, expanded or saved, each with
 * in-progress, finished, failed and, for loading and expanding, cancelled values.
 */
package com.brameto.lagujikustikoffline;

/**
 * Status of the latest operation a playlist manager performed, or is performing, on a playlist.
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
