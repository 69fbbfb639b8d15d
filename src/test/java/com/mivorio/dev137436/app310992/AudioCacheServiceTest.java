/*
 * Drives AudioCacheService through its public methods, with downloads answered by the stub server.
 * It checks the states a failed and a successful download end in, and when the foreground
 * notification is stopped. It also checks that positions and states survive onDestroy and a fresh
 * instance, and that a separate per-screen cache file is merged in and then removed.
 */
package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download cache driven as the screens drive it: bound calls and its intents, with files
 * served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EP1 = "http://example.com/podcast6936/ep1.mp3";
	private static final String EP2 = "http://example.com/podcast6936/ep2.mp3";
	private static final String EP3 = "http://example.com/podcast6936/ep3.mp3";
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Drops any map registered under this file name before start, so no state carries over
		// from an earlier test.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AppHost.start();
		cache = AppHost.service(AudioCacheService.class);
		cache.switchCurrentFile("audio_cache.dat");
		// Lets any work started by the file switch finish before the test runs.
		AppHost.pump();
	}

	@Test
	public void aFailedDownloadEndsInError() {
		String missing = "http://example.com/podcast6936/missing.mp3";
		// The call still returns true for a missing file. The failure shows up only later, as the
		// ERROR state.
		assertTrue(cache.downloadFile(missing, false));
		AppHost.waitUntil(() -> cache.getState(missing) == CacheItem.CacheStatus.ERROR);
		assertFalse(cache.hasCachedFile(missing));
		assertFalse(cache.isPendingDownload(missing));
	}

	@Test
	public void onlyAQueuedDownloadHoldsTheForegroundNotification() {
		assertTrue(cache.downloadFile(EP1, false));
		AppHost.waitUntil(() -> cache.getState(EP1) == CacheItem.CacheStatus.DOWNLOADED);
		// After the only download finishes, the service has left the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Already on disk, or no uri: nothing is queued, so nothing is left in the foreground.
		assertTrue(cache.downloadFile(EP1, false));
		// A second request for the finished file reports READY at once instead of queuing, and an
		// empty uri is refused with false.
		assertEquals(CacheItem.CacheStatus.READY, cache.getState(EP1));
		assertFalse(cache.downloadFile("", false));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void stateAndPositionAreSavedLoadedAndMergedAcrossARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		cache.setPriority(EP1, 5000);
		// Both values are saved by the onDestroy below.
		cache.setState(EP1, CacheItem.CacheStatus.STOPPED);
		// A legacy per-screen file, as an earlier version of the app left it.
		AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		legacy.setPriority(EP2, 7000);
		assertTrue(AudioCacheSaver.save(app, "Podcast6936_cache.dat", legacy));

		// onDestroy is called directly, and pump lets its save finish before the file is checked.
		cache.onDestroy();
		AppHost.pump();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A new process: nothing registered, the service starts again.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Built outside AppHost.service, so the live instance from setUp is not reused.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		// A position set before the first file is selected is kept through the selection.
		restarted.setPriority(EP3, 3000);
		restarted.switchCurrentFile("audio_cache.dat");
		// The merge runs asynchronously, hence the waits. The final wait confirms the per-screen
		// file is deleted once it has been merged.
		restarted.preload("Podcast6936_cache.dat");
		AppHost.waitUntil(() -> restarted.getPriority(EP2) == 7000);
		assertEquals(5000, restarted.getPriority(EP1));
		assertEquals(CacheItem.CacheStatus.STOPPED, restarted.getState(EP1));
		assertEquals(3000, restarted.getPriority(EP3));
		AppHost.waitUntil(() -> !app.getFileStreamPath("Podcast6936_cache.dat").exists());
	}
}
