package com.torravex.iamyoustraykids.musickpop;

/**
 * The playlist managers' status, kept in their preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
