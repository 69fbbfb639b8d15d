/*
 * Saves one registered cache map to its file on IntentService's worker thread while running as a
 * foreground service. onHandleIntent takes the map from AudioCacheService, writes it through save,
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME, and then leaves the foreground. save and
 * inForeground are shared with AudioCacheUpdater.
 */
package com.mivorio.dev137436.app310992;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder. Started
 * as a foreground service; answers SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs here, as each request arrives and before the worker handles it,
		// since a service started with startForegroundService must call it soon after starting.
		inForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** Makes a cache worker started with startForegroundService a foreground service, as it must. */
	static void inForeground(IntentService service) {
		// The notification uses the audio_cache channel, with the
		// audio_manager_notification_channel string as its title.
		service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String outcome = "CANCELLED";
		// With no map registered under the name, the file on disk is left untouched and the answer
		// is CANCELLED.
		if (map != null) {
			outcome = save(this, fileName, map) ? "SAVED" : "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast." + outcome);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		// true removes the notification after every request; IntentService stops the service
		// itself once its queue is empty.
		stopForeground(true);
	}

	/** Writes the map to a temporary file that then replaces the cache file. */
	static boolean save(android.content.Context context, String fileName, AudioCacheMap map) {
		File file = context.getFileStreamPath(fileName);
		// The temporary file sits beside the target, so a failed write never leaves a half-written
		// cache file under the real name.
		File temp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
			map.writeTo(out);
		} catch (IOException e) {
			// A partly written temporary file is removed and the existing cache file stays as it
			// was.
			temp.delete();
			return false;
		}
		// The rename's result is the answer, so a failed rename also reports ERROR.
		return temp.renameTo(file);
	}
}
