/*
 * Reads the tags of a remote file on a background thread with MediaMetadataRetriever. It hands
 * them to the callback on the main thread, or hands over null if the source cannot be read.
 */
package com.mivorio.dev137436.app310992;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackDetails> {
	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first url is read. The empty map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetInfoTask.details(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// Runs on both the success and the failure path, so the retriever is always released.
			AssetInfoTask.close(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackInfo(details);
	}
}
