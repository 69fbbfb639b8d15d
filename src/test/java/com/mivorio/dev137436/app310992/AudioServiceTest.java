package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service started and bound as the screens do, heard through its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev137436.app310992.";
	private final List<Intent> heard = new ArrayList<Intent>();
	private AudioService player;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		player = AppHost.service(AudioService.class);
		playlist = new Playlist.PlaylistBuilder("radio", "Radio").withTracks(
				new String[] { "http://radio1.example.com/stream", "http://radio2.example.com/stream", "http://radio3.example.com/stream" },
				new String[] { "One", "Two", "Three" }, new String[] { "", "", "" }, new String[] { "stream", "stream", "stream" }).build();
		player.setPlaylist(playlist);
		player.playerType = 3;
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.TRACK_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	private void send(String action, int index) {
		AppHost.runService(new Intent(P + "audio.action." + action, null, RuntimeEnvironment.getApplication(), AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
		AppHost.pump();
	}

	private Intent last(String broadcast) {
		Intent found = null;
		for (Intent intent : heard) {
			if (intent.getAction().equals(P + "broadcast." + broadcast)) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void playsPausesSeeksSkipsAndStops() {
		send("PLAY", 1);
		assertTrue(player.isPlaying());
		assertEquals("Playing", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
		assertEquals(3, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));

		player.seekTo(30000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("http://radio2.example.com/stream", last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
		assertTrue(last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0) >= 30000);

		send("PAUSE", -1);
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
		int pausedAt = player.getPosition();
		send("PLAY", 1);
		assertTrue(player.isPlaying());
		assertTrue(player.getPosition() >= pausedAt);

		send("NEXT", -1);
		assertEquals(2, player.trackIndex);
		send("PREV", -1);
		assertEquals(1, player.trackIndex);
		assertEquals("Two", ((AudioItem) last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM")).title);

		send("STOP", -1);
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
	}

	@Test
	public void theTrackAfterTheLastFollowsTheRepeatMode() {
		player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, player.trackIndex);
		assertTrue(player.isPlaying());

		player.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(AudioService.PlayerState.Stopped, player.getState());
	}
}
