package com.valratro.hati;

/** The state of a playlist manager, kept in its shared preferences. */
enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress, an error and a cancelled state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
