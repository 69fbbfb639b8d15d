package com.mivorio.dev137436.app310992;

/**
 * A screen that hosts the media controls: it follows the player's playback and media state
 * through the player's broadcasts.
 */
public interface MediaControlHost {
	/** Follows the player's state: playing, paused, stopped. */
	interface PlaybackStateListener {}

	/** Follows the media the player holds: its track and position. */
	interface MediaStateListener {}
}
