/*
 * The constants are grouped by job: an in-progress state for each of LOADING, EXPANDING and
 * SAVING, followed by that job's outcomes.
 */
package com.selvario.kou.faouzia;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE. The managers store name() in their
 * preferences and read it back with valueOf, so the constant names must not change.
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
