/*
 * Drives the podcast and radio playlist managers the way the screens do, by running EXPAND, LOAD
 * and CANCEL intents through AppHost, and records every local broadcast sent under a manager's
 * action prefix. lastHeard reduces the latest broadcast to its action suffix and STATUS extra, so
 * each step is checked as one string. Each manager's current playlist is set before and compared
 * after, because only a successful expansion replaces it. Cancellation uses a service built
 * directly, since a CANCEL given to onStartCommand must reach the next onHandleIntent on that same
 * instance.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Both playlist managers driven by the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys carry the PlaylistManager class name as prefix, the same for both managers.
	 */
	private static final String X = "com.mivorio.dev137436.app310992.PlaylistManager.extra.";
	/**
	 * Every broadcast received, in order; tests compare its size before and after a step to count
	 * broadcasts.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();
	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers for the five result broadcasts under one prefix; the DEFAULT category lets
	 * broadcasts that carry it match the filter.
	 */
	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String what : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(prefix + "broadcast." + what);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/**
	 * Pumps first so queued broadcasts arrive; throws if nothing was heard. An action ending in
	 * broadcast.PLAYLIST_SAVED with no STATUS gives "PLAYLIST_SAVED null".
	 */
	private String lastHeard() {
		AppHost.pump();
		Intent intent = heard.get(heard.size() - 1);
		return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(X + "STATUS");
	}

	/**
	 * Looks the four array resources up by name, so Podcast6936 gives Podcast6936_track_files and
	 * the like; SAVE_AFTER_EXPANDING makes the result go to fileName.
	 */
	private Intent expand(Class<?> manager, String prefix, String arrays, String fileName) {
		return new Intent(prefix + "action.EXPAND", null, app, manager)
				.putExtra(X + "FILES_RES_ID", app.getResources().getIdentifier(arrays + "_track_files", "array", app.getPackageName()))
				.putExtra(X + "TITLES_RES_ID", app.getResources().getIdentifier(arrays + "_track_titles", "array", app.getPackageName()))
				.putExtra(X + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(arrays + "_track_descriptions", "array", app.getPackageName()))
				.putExtra(X + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(arrays + "_track_types", "array", app.getPackageName()))
				.putExtra(X + "FILENAME", fileName).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void podcastListExpandsFromTheFeedSavesAndLoadsFreshStaleMissingOrBroken() throws Exception {
		String prefix = Podcast6936_PlaylistManager.getActionPrefix();
		listen(prefix);
		Podcast6936_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("podcast", "Example podcast").build());
		AppHost.runService(expand(Podcast6936_PlaylistManager.class, prefix, "Podcast6936", "p.json"));
		// A successful expansion with saving ends on PLAYLIST_SAVED, with no STATUS extra.
		assertEquals("PLAYLIST_SAVED null", lastHeard());
		assertEquals(PlaylistLoadStatus.SAVED, Podcast6936_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		Playlist expanded = Podcast6936_PlaylistManager.getCurrentPlaylist();
		// The item without an enclosure is no episode.
		assertEquals(2, expanded.size());
		AudioItem first = expanded.getItem(0);
		assertEquals("Episode 2: Boats", first.title);
		assertEquals("http://example.com/podcast6936/ep2.mp3", first.uri);
		// Read as seconds, 750 is the 12:30 the episode screen shows, and 3723 below is 1:02:03.
		assertEquals(750, first.duration);
		assertEquals("2026-12-14 08:00:00", first.date);
		assertEquals("Example podcast", first.album);
		assertEquals(3723, expanded.getItem(1).duration);

		// Cleared so the load that follows can only take its playlist from the saved file.
		Podcast6936_PlaylistManager.setCurrentPlaylist(null);
		AppHost.runService(Podcast6936_PlaylistManager.createLoadIntent(app, "p.json"));
		assertEquals("PLAYLIST_LOADED null", lastHeard());
		assertEquals("Episode 1: Bridges", Podcast6936_PlaylistManager.getCurrentPlaylist().getItem(1).title);
		// The second episode comes back with a null description.
		assertNull(Podcast6936_PlaylistManager.getCurrentPlaylist().getItem(1).description);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age passed next, so the load
		// reports STALE instead of loading.
		Thread.sleep(5);
		AppHost.runService(Podcast6936_PlaylistManager.createLoadIntent(app, "p.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastHeard());
		AppHost.runService(Podcast6936_PlaylistManager.createLoadIntent(app, "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastHeard());
		// A lone brace makes the saved file unparseable, giving ERROR_LOADING.
		Files.write(app.getFileStreamPath("p.json").toPath(), "{".getBytes("UTF-8"));
		AppHost.runService(Podcast6936_PlaylistManager.createLoadIntent(app, "p.json"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastHeard());
		// After these failures the manager reports no load or expansion under way.
		assertFalse(Podcast6936_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aFeedThatCannotBeFetchedFailsTheExpansionAndACancelEndsTheNextOnce() {
		String prefix = Podcast6936_PlaylistManager.getActionPrefix();
		listen(prefix);
		Playlist original = new Playlist.PlaylistBuilder("podcast", "Example podcast").build();
		Podcast6936_PlaylistManager.setCurrentPlaylist(original);
		Intent intent = expand(Podcast6936_PlaylistManager.class, prefix, "Podcast6936", "p.json")
				.putExtra(X + "FILES_RES_ID", R.array.Radio84971_track_files);
		AppHost.runService(intent);
		assertEquals("ERROR ERROR_EXPANDING", lastHeard());
		// Identity check: a failed expansion leaves the very same playlist object current.
		assertTrue(Podcast6936_PlaylistManager.getCurrentPlaylist() == original);

		// Built directly so the CANCEL and the next onHandleIntent reach one object.
		Podcast6936_PlaylistManager manager = Robolectric.buildService(Podcast6936_PlaylistManager.class).create().get();
		// The CANCEL goes through onStartCommand and marks the next expansion on this instance as
		// cancelled.
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		int before = heard.size();
		manager.onHandleIntent(expand(Podcast6936_PlaylistManager.class, prefix, "Podcast6936", "p.json"));
		assertEquals("ERROR CANCELLED_EXPANDING", lastHeard());
		// Exactly one broadcast for the cancelled expansion; no SAVED follows it.
		assertEquals(before + 1, heard.size());
	}

	@Test
	public void radioListExpandsSavesReportsAMissingFileAndACancelStopsTheNextExpansion() {
		String prefix = Radio84971_PlaylistManager.getActionPrefix();
		listen(prefix);
		Playlist unexpanded = new Playlist.PlaylistBuilder(Radio84971_PlaylistManager.class.getName(), "Radio").build();
		Radio84971_PlaylistManager.setCurrentPlaylist(unexpanded);
		AudioService player = AppHost.service(AudioService.class);
		// The player holds the same unexpanded object the manager starts from.
		player.setPlaylist(unexpanded);
		AppHost.runService(expand(Radio84971_PlaylistManager.class, prefix, "Radio84971", "r.json"));
		assertEquals("PLAYLIST_SAVED null", lastHeard());
		assertEquals(3, Radio84971_PlaylistManager.getCurrentPlaylist().size());
		// The stopped player takes the expanded list.
		assertTrue(player.getPlaylist() == Radio84971_PlaylistManager.getCurrentPlaylist());
		assertTrue(Radio84971_PlaylistManager.getCurrentPlaylist().getItem(0).isStreamOnly());
		// Saving writes r.json among the app's private files.
		assertTrue(app.getFileStreamPath("r.json").exists());
		AppHost.runService(Radio84971_PlaylistManager.createLoadIntent(app, "none.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastHeard());

		// Kept to show that the cancelled expansion leaves the current playlist untouched.
		Playlist saved = Radio84971_PlaylistManager.getCurrentPlaylist();
		Radio84971_PlaylistManager manager = Robolectric.buildService(Radio84971_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		int before = heard.size();
		manager.onHandleIntent(expand(Radio84971_PlaylistManager.class, prefix, "Radio84971", "r.json"));
		AppHost.pump();
		// The status is read by index from the broadcast that follows the cancel rather than
		// through lastHeard.
		assertEquals("CANCELLED_EXPANDING", heard.get(before).getStringExtra(X + "STATUS"));
		assertEquals(before + 1, heard.size());
		assertTrue(Radio84971_PlaylistManager.getCurrentPlaylist() == saved);
	}
}
