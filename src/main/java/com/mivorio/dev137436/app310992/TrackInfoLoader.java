/*
 * Lookups a track list makes for each track by uri: an int from getPriority and the cache status
 * from getState.
 */
package com.mivorio.dev137436.app310992;

/**
 * Gives a track list the saved position and the cache state of each track.
 */
public interface TrackInfoLoader {
	int getPriority(String uri);

	CacheItem.CacheStatus getState(String uri);
}
