/*
 * Names the outcomes of loading, expanding and saving a playlist, grouped by phase, with UNKNOWN
 * standing apart from the three groups.
 */
package com.elsavia.lagu_aisyah_istri_rasulullah.sholawat_offline;

/** The steps of a playlist manager's work, as it stores them. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
