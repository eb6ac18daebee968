package com.garvevik.electricity;

/**
 * The state of the {@link Audio93280_PlaylistManager}'s last request, stored by name in its
 * preferences, so renaming a constant breaks statuses already saved.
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
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
