/*
 * Applies a finished download to a cache file other than the one being played and saves it, one
 * request at a time, while in the foreground. The map comes from AudioCacheService's registry,
 * else from AudioCacheLoader.read, else a new map sized by getCacheSize, and it is registered so
 * later requests and the saver share the same object. The outcome broadcast carries every extra of
 * the request back to its receivers.
 */
package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * entry KEY gets PATH, is locked and marked DOWNLOADED, and the file is saved. The map registered
 * under the file's name is used, or the file is read, or a new map is made, and it stays
 * registered. Answers SAVED (with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the saver's foreground notification so this service meets the same startForeground
		// requirement.
		AudioCacheSaver.inForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.PATH");
		String outcome = "CANCELLED";
		// Any other action skips the work and answers CANCELLED.
		if ("com.mivorio.dev137436.app310992.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// From here every failure leaves ERROR, and only a successful save changes the
			// outcome.
			outcome = "ERROR";
			try {
				if (map == null) {
					try {
						map = AudioCacheLoader.read(this, fileName);
					} catch (FileNotFoundException e) {
						// A missing file starts an empty map; any other read error jumps to ERROR
						// without registering anything.
						map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
					}
					// Registering before the changes makes the loaded or new map the one that
					// later requests find.
					AudioCacheService.putCacheMap(fileName, map);
				}
				// Path and lock are set before setState, so a status listener already sees the
				// complete entry; the lock keeps evict from deleting the downloaded file.
				map.setPath(key, path);
				map.setLocked(key, true);
				map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
				if (AudioCacheSaver.save(this, fileName, map)) {
					outcome = "SAVED";
				}
			} catch (IOException e) {
				// Answered as ERROR.
			}
		}
		Intent reply = new Intent("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast." + outcome);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies all of the request's extras, which is how KEY, PATH, AUTOPLAY and
		// AUTOPLAY_INTENT reach the receivers.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
