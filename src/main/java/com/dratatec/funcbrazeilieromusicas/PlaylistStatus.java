/*
 * States of three phases (loading, expanding and saving), each with running, done and error
 * values, and cancelled for the first two, plus UNKNOWN.
 */
package com.dratatec.funcbrazeilieromusicas;

/**
 * Last known state of a PlaylistManager service, kept in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
