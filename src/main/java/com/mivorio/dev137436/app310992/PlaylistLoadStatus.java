/*
 * Names each stage of loading, expanding and saving a playlist with its outcomes; a load ends
 * FRESH, STALE, NOT_FOUND, in error or cancelled.
 */
package com.mivorio.dev137436.app310992;

/**
 * Progress of a playlist manager, kept in its preferences for the screens to read.
 */
public enum PlaylistLoadStatus {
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
