/*
 * Receives the result of a tag lookup such as StreamInfoTask, which calls it on the main thread
 * once the lookup ends.
 */
package com.mivorio.dev137436.app310992;

/**
 * Hears the tags read from a track; null when there are none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackDetails details);
}
