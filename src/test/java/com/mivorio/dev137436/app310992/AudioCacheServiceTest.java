package com.mivorio.dev137436.app310992;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AppHost.start();
		cache = AppHost.service(AudioCacheService.class);
		cache.switchCurrentFile("audio_cache.dat");
		AppHost.pump();
	}

	@Test
	public void aFailedDownloadEndsInError() {
		String missing = "http://example.com/podcast6936/missing.mp3";
		assertTrue(cache.downloadFile(missing, false));
		AppHost.waitUntil(() -> cache.getState(missing) == CacheItem.CacheStatus.ERROR);
		assertFalse(cache.hasCachedFile(missing));
		assertFalse(cache.isPendingDownload(missing));
	}

	@Test
	public void stateAndPositionAreSavedLoadedAndMergedAcrossARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		cache.setPriority(EP1, 5000);
		cache.setState(EP1, CacheItem.CacheStatus.STOPPED);
		// A legacy per-screen file, as an earlier version of the app left it.
		AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
		legacy.setPriority(EP2, 7000);
		assertTrue(AudioCacheSaver.save(app, "Podcast6936_cache.dat", legacy));

		cache.onDestroy();
		AppHost.pump();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// A new process: nothing registered, the service starts again.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.switchCurrentFile("audio_cache.dat");
		restarted.preload("Podcast6936_cache.dat");
		AppHost.waitUntil(() -> restarted.getPriority(EP2) == 7000);
		assertEquals(5000, restarted.getPriority(EP1));
		assertEquals(CacheItem.CacheStatus.STOPPED, restarted.getState(EP1));
		AppHost.waitUntil(() -> !app.getFileStreamPath("Podcast6936_cache.dat").exists());
	}
}
