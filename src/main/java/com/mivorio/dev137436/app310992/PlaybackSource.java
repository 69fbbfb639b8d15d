/*
 * Two constants; renaming one changes which stored preference values map to it.
 */
package com.mivorio.dev137436.app310992;

/**
 * Where a podcast episode plays from when it is not in the cache yet: streamed, or downloaded
 * first and then played. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackSource {
	STREAM,
	DOWNLOAD
}
