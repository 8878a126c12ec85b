/*
 * The states a playlist moves through while loading, expanding and saving, with the outcome of
 * each.
 */
package com.ralvevik.foreignsongs;

/**
 * The status that the playlist manager keeps and reports.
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
