/*
 * Three operation groups, loading, expanding and saving, each have an in-progress and an error
 * constant, beside results such as FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev5592.app130677;

/**
 * What a playlist manager is doing or last did; stored by name in its shared preferences and sent
 * by name in its broadcasts.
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
