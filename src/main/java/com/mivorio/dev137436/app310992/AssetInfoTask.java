/*
 * Reads artist, album and year from a bundled audio file off the main thread and passes the result
 * to a callback. doInBackground opens the descriptor with MediaMetadataRetriever, details turns
 * the tags into a TrackDetails, and onPostExecute hands that to the callback. The callback gets
 * null both when reading fails and when the file carries none of the three tags.
 */
package com.mivorio.dev137436.app310992;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled with the app.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read, and try-with-resources closes it whether or not
		// reading succeeds.
		try (AssetFileDescriptor fd = files[0]) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return details(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			// The retriever is released on every path, including a successful return.
			close(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackInfo(details);
	}

	/** Artist, album and year, or null when the file has none of them. */
	static TrackDetails details(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A single tag is enough: a file with only a year still yields details, with artist and
		// album as "".
		return details.artist.isEmpty() && details.album.isEmpty() && details.year.isEmpty() ? null : details;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become "" so the isEmpty checks in details never meet null.
		return value == null ? "" : value;
	}

	/**
	 * Package-visible so other tasks can release a retriever the same way; any failure from
	 * release is swallowed.
	 */
	static void close(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// Nothing more to free.
		}
	}
}
