/*
 * Starts AudioService in the AppHost harness and drives it with the same PLAY intent the screens
 * send, then lets the main looper run so the last of three streams plays to its end. The repeat
 * mode set on the service decides whether playback wraps to the first track or stops.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The playback service started and bound as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix shared by the action and extra names.
	 */
	private static final String P = "com.mivorio.dev137436.app310992.";
	private AudioService player;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		player = AppHost.service(AudioService.class);
		player.setPlaylist(new Playlist.PlaylistBuilder("radio", "Radio").withTracks(
				new String[] { "http://radio1.example.com/stream", "http://radio2.example.com/stream", "http://radio3.example.com/stream" },
				new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, new String[] { "stream", "stream", "stream" }).build());
		// Set to the same value the PLAY intent carries as its player type.
		player.playerType = 3;
	}

	private void play(int index) {
		AppHost.runService(new Intent(P + "audio.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
		// pump lets the service handle the intent before any assertion.
		AppHost.pump();
	}

	@Test
	public void theTrackAfterTheLastFollowsTheRepeatMode() {
		player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		// Sixty-one seconds of looper time let the track at index 2 run out so the service
		// advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, player.trackIndex);
		assertTrue(player.isPlaying());

		player.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// With repeat OFF, the end of the last track stops the player instead of wrapping.
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
	}
}
