/*
 * Loads a saved cache file into an AudioCacheMap on IntentService's single worker thread and
 * publishes it in AudioCacheService's registry under the file name. The outcome goes out as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, so a receiver can fetch
 * the map with getCacheMap once LOADED arrives. read is shared with AudioCacheUpdater.
 */
package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder, one request at a time and in order, and
 * registers the map with AudioCacheService under the file's name before it answers LOADED.
 * Other answers: FILE_NOT_FOUND, ERROR. Each echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
		String outcome;
		try {
			// A failed read throws before putCacheMap runs, so nothing is registered for that
			// request.
			AudioCacheService.putCacheMap(fileName, read(this, fileName));
			outcome = "LOADED";
		} catch (FileNotFoundException e) {
			outcome = "FILE_NOT_FOUND";
		} catch (IOException e) {
			outcome = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast." + outcome);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is handed back unchanged, false when the request lacked it, for the
		// receiver to act on.
		reply.putExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** Reads a cache file; throws FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// The map's capacity comes from the service's current cache size, not from the file.
			return AudioCacheMap.readFrom(in, AudioCacheService.getCacheSize());
		}
	}
}
