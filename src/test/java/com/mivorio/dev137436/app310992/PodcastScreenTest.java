/*
 * Runs the podcast list and episode screens end to end under AppHost: the list is launched, waits
 * for its two episodes from the stub server, and a tapped row starts the episode screen with
 * TRACK_INDEX. The screen works with the shared AudioService and AudioCacheService, and each step
 * is checked both in the views and in the services. An episode's cache priority follows its
 * playback position, so seeking, rewinding and downloading are checked through getPriority. setUp
 * clears the stored cache map and the manager's current playlist so every test starts with no
 * downloads and no loaded list.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/**
 * The podcast list and episode screens run from the launcher, with the feed and the episode files
 * served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
	/**
	 * Uri of the episode at index 0; the feed lists Episode 2 first.
	 */
	private static final String EP2 = "http://example.com/podcast6936/ep2.mp3";
	private AudioService player;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Clearing the saved cache map keeps downloads from an earlier test from showing as
		// cached.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		Podcast6936_PlaylistManager.setCurrentPlaylist(null);
		AppHost.start();
		player = AppHost.service(AudioService.class);
		cache = AppHost.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Reset so the delay one test sets never slows the next.
		StubServer.delayMs = 0;
	}

	/** Opens the list from the launcher, waits for the feed's episodes and taps one. */
	private Podcast6936_Episode openEpisode(int index) {
		Podcast6936 list = Robolectric.buildActivity(Podcast6936.class, AppHost.launch(2)).setup().get();
		final RecyclerView recycler = list.findViewById(R.id.recycler);
		// The feed is fetched in the background, so the test waits on the adapter instead of
		// pumping once.
		AppHost.waitUntil(() -> recycler.getAdapter().getItemCount() == 2);
		assertTrue(AppHost.texts(list).contains("Episode 1: Bridges"));
		recycler.findViewHolderForAdapterPosition(index).itemView.performClick();
		// The tap only records the start request; the episode screen is then built by hand from
		// that intent.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(index, open.getIntExtra("TRACK_INDEX", -1));
		Podcast6936_Episode episode = Robolectric.buildActivity(Podcast6936_Episode.class, open).setup().get();
		AppHost.pump();
		return episode;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A fresh menu run through both callbacks, so item visibility reflects the screen at the
	 * moment of the call.
	 */
	private static Menu optionsMenu(Podcast6936_Episode episode) {
		Menu menu = new MenuBuilder(episode);
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void theListOpensAnEpisodeThatStreamsPausesSeeksRewindsAndStops() {
		Podcast6936_Episode episode = openEpisode(0);
		assertEquals("Episode 2: Boats", text(episode, R.id.title_text));
		assertEquals("1 of 2", text(episode, R.id.track_text));
		assertEquals("All about boats.", text(episode, R.id.description_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		// The feed's 750 seconds shown as minutes and seconds.
		assertEquals("12:30", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		AppHost.pump();
		assertTrue(player.isPlaying());
		// In the default play mode the episode streams.
		assertTrue(player.isStreaming());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// fromUser true makes the screen treat this as a seek; the unit is milliseconds, as 30000
		// showing as 0:30 later confirms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		AppHost.pump();
		assertTrue(player.getPosition() >= 20000);
		// The seek is also stored as the episode's cache priority.
		assertEquals(20000, cache.getPriority(EP2));

		episode.findViewById(R.id.pause).performClick();
		AppHost.pump();
		assertTrue(player.isPaused());
		assertEquals("Paused", text(episode, R.id.status_text));

		// Rewind puts both the player and the stored priority back to 0.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		AppHost.pump();
		assertEquals(0, player.getPosition());
		assertEquals(0, cache.getPriority(EP2));
		// A seek while paused is stored, and stop keeps it: the reopened screen later shows 30000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(episode).clickMenuItem(R.id.stop);
		AppHost.pump();
		assertEquals(AudioService.PlayerState.Stopped, player.getState());

		// The position is kept per episode: after another episode played, the first one opened
		// again starts from it.
		Podcast6936_Episode other = openEpisode(1);
		assertEquals("No description", text(other, R.id.description_text));
		other.findViewById(R.id.play).performClick();
		AppHost.pump();
		assertEquals(1, player.trackIndex);
		Podcast6936_Episode again = openEpisode(0);
		// 30000 ms shows as 0:30.
		assertEquals(30000, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:30", text(again, R.id.time_current));
	}

	@Test
	public void inDownloadModePlayDownloadsWithProgressThenPlaysFromTheCacheAndDeleteRemovesIt() {
		// Stored before the screen opens so it starts in download mode; commit writes at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		final Podcast6936_Episode episode = openEpisode(0);
		final List<String> progress = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each progress broadcast records the status text at that moment, giving what the screen
		// showed while downloading.
		LocalBroadcastManager.getInstance(episode).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(text(episode, R.id.status_text));
			}
		}, filter);
		// Before downloading only download is offered; delete needs a cached file.
		assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
		assertFalse(optionsMenu(episode).findItem(R.id.delete).isVisible());

		episode.findViewById(R.id.play).performClick();
		// In download mode the first play only downloads; the player stays idle.
		AppHost.waitUntil(() -> cache.getState(EP2) == CacheItem.CacheStatus.DOWNLOADED);
		assertTrue(progress.toString(), progress.get(0).startsWith("Downloading"));
		assertEquals("Downloaded", text(episode, R.id.status_text));
		assertFalse(player.isPlaying());
		assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());
		assertTrue(optionsMenu(episode).findItem(R.id.delete).isVisible());

		// The second play finds the file cached and plays it from disk.
		episode.findViewById(R.id.play).performClick();
		AppHost.pump();
		assertTrue(player.isPlaying());
		assertTrue(player.isDownloaded());

		shadowOf(episode).clickMenuItem(R.id.delete);
		// Deletion finishes in the background; the toast is the sign that it is done.
		AppHost.waitUntil(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Deleted", text(episode, R.id.status_text));
		assertFalse(cache.hasCachedFile(EP2));
	}

	@Test
	public void downloadAndPlayFromTheContextMenuPlaysOnceDownloaded() {
		Podcast6936_Episode episode = openEpisode(0);
		AppHost.contextMenu(episode, episode.findViewById(R.id.play), -1, 11);
		// Playback starts only after the download, so the test waits on isPlaying.
		AppHost.waitUntil(player::isPlaying);
		assertTrue(player.isDownloaded());
		assertEquals(0, player.trackIndex);
		assertEquals(2, player.getPlayerType());
	}

	@Test
	public void aDownloadCanBeCancelled() {
		Podcast6936_Episode episode = openEpisode(0);
		// An 800 ms server delay keeps the download running long enough to cancel it.
		StubServer.delayMs = 800;
		AppHost.contextMenu(episode, episode.findViewById(R.id.play), -1, 12);
		// While a download runs the cancel item is offered.
		assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		AppHost.waitUntil(() -> cache.getState(EP2) == CacheItem.CacheStatus.CANCELLED);
		assertEquals("Download cancelled", text(episode, R.id.status_text));
		// A cancelled download leaves no file in the cache.
		assertFalse(cache.hasCachedFile(EP2));
	}

	@Test
	public void anotherEpisodeOnThePlayerLeavesThisEpisodesPosition() {
		Podcast6936_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		AppHost.pump();
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		// Index 1 holds position 40000 while the player is paused on it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40000, true);
		episode.findViewById(R.id.pause).performClick();
		AppHost.pump();
		assertTrue(player.isPaused());

		// Switched to an episode with no saved position, the screen starts it from the beginning.
		episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		assertEquals("Episode 2: Boats", text(episode, R.id.title_text));
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(episode, R.id.time_current));

		// Its download ends while the player is paused on the other episode: its own position stays.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		// Once this download finishes, the priority must still be the 20000 seek and not the
		// paused player's position.
		AppHost.contextMenu(episode, episode.findViewById(R.id.play), -1, 12);
		AppHost.waitUntil(() -> cache.getState(EP2) == CacheItem.CacheStatus.DOWNLOADED);
		assertEquals(20000, cache.getPriority(EP2));
	}

	@Test
	public void theEpisodeFollowsThePlayerAndGoesToTheCurrentTrack() {
		Podcast6936_Episode second = openEpisode(1);
		// Nothing plays yet, so there is no current track to go to.
		assertFalse(optionsMenu(second).findItem(R.id.goto_current_track).isVisible());
		second.findViewById(R.id.play).performClick();
		AppHost.pump();
		assertTrue(player.isPlaying());
		// Two seconds of looper time let a position update reach the time label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotEquals("0:00", text(second, R.id.time_current));

		// The player moves on: the screen follows it.
		AppHost.runService(new Intent(player.getNextAction(), null, second, AudioService.class));
		AppHost.pump();
		assertEquals("Episode 2: Boats", text(second, R.id.title_text));

		// A screen opened on index 1 while the player is on 0 offers goto_current_track.
		Podcast6936_Episode first = openEpisode(1);
		assertEquals("Episode 1: Bridges", text(first, R.id.title_text));
		assertTrue(optionsMenu(first).findItem(R.id.goto_current_track).isVisible());
		shadowOf(first).clickMenuItem(R.id.goto_current_track);
		assertEquals("Episode 2: Boats", text(first, R.id.title_text));
		// Stopped, the player only moves its current track: the screen follows that too.
		AppHost.runService(new Intent(player.getStopAction(), null, first, AudioService.class));
		AppHost.runService(new Intent(player.getNextAction(), null, first, AudioService.class));
		AppHost.pump();
		assertEquals("Episode 1: Bridges", text(first, R.id.title_text));

		shadowOf(first).clickMenuItem(R.id.preferences);
		// The preferences item starts PodcastPreferences.
		assertEquals(PodcastPreferences.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
	}
}
