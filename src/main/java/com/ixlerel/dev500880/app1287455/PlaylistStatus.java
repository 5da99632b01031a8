/*
 * Lists the states of a playlist job, UNKNOWN before any, then loading, expanding and saving with
 * their finished, failed or cancelled outcomes.
 */
package com.ixlerel.dev500880.app1287455;

/**
 * State of a playlist manager's last job, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
