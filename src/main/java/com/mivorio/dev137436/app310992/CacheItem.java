/*
 * Holds one cache entry as plain public fields, with a status enum whose states each give a
 * localized label through string resources.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;

/**
 * One entry of the audio cache: where the download of a uri is kept, its state, whether it is
 * pinned (locked) against eviction, and its priority, which holds the saved playback position in
 * ms.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		READY(R.string.status_ready),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		private final int labelRes;

		CacheStatus(int labelRes) {
			this.labelRes = labelRes;
		}

		public String getLabel(Context context) {
			return context.getString(labelRes);
		}
	}

	public String path = "";
	public boolean locked;
	public CacheStatus status = CacheStatus.NONE;
	/**
	 * It is -1 until a value is set. An item from empty() starts with an empty path, status NONE,
	 * unlocked and this -1.
	 */
	public int priority = -1;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * The copy is made field by field, so changing it leaves this entry as it is. Only callers in
	 * the package can make one.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.locked = locked;
		item.status = status;
		item.priority = priority;
		return item;
	}
}
