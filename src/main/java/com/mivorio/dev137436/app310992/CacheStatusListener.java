/*
 * A callback that is told an entry's key and the status it moved to.
 */
package com.mivorio.dev137436.app310992;

/**
 * Hears the status changes of an audio cache map's entries.
 */
public interface CacheStatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
