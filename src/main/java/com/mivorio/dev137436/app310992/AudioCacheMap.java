/*
 * Holds the cache entries of one cache file, each with a path, status, priority and lock flag, in
 * an access-ordered LinkedHashMap guarded by the object's lock. Setters create missing entries
 * through entry(), which calls evict() to trim back to maxEntries by dropping the least recently
 * used unlocked entries and deleting their files. Status changes reach statusListener after the
 * lock is released, while deleteCallback is called with it held. writeTo and readFrom move the
 * entries to and from a versioned binary stream in recency order, for the loader, saver and
 * updater services.
 */
package com.mivorio.dev137436.app310992;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: entries keyed by uri, in least recently used order and at
 * most maxEntries of them. When it is full, the oldest unlocked entry is evicted and its file
 * deleted. Safe to use from several threads.
 */
public class AudioCacheMap {
	public interface CacheDeleteCallback {
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/** A map that holds nothing, compared by identity. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	private final int maxEntries;
	/**
	 * The true argument selects access order: get and put move a key to the newest end, so
	 * iteration runs from least to most recently used, while containsKey and iteration leave the
	 * order alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
	public CacheStatusListener statusListener;
	public CacheDeleteCallback deleteCallback;

	public AudioCacheMap(int maxEntries, CacheDeleteCallback deleteCallback) {
		this.maxEntries = maxEntries;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Setters ignore null and empty keys, and getters answer their default value for them.
	 */
	private static boolean isKey(String key) {
		return key != null && key.length() > 0;
	}

	/** The entry of the key, made when it is absent; evicts past capacity. Call under the lock. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// The new entry sits at the newest end; if every older entry is locked, evict can
			// reach it too, and with maxEntries 0 an unlocked new entry is removed at once.
			evict();
		}
		return item;
	}

	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		// Walks from the eldest, removing unlocked entries until the size is back within
		// maxEntries; when the rest are locked the map stays over capacity. Example: maxEntries 2
		// with A (locked), B, C gives A skipped and B removed.
		while (items.size() > maxEntries && it.hasNext()) {
			Map.Entry<String, CacheItem> eldest = it.next();
			if (!eldest.getValue().locked) {
				it.remove();
				String path = eldest.getValue().path;
				// An entry with no path has no file, and the callback is not told of its removal.
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as deleted, so success is false only when
					// delete itself fails.
					boolean deleted = !file.exists() || file.delete();
					if (deleteCallback != null) {
						deleteCallback.onDeleted(eldest.getKey(), path, deleted);
					}
				}
			}
		}
	}

	private void notifyStatus(String key, CacheItem.CacheStatus status) {
		// Reading the field once means a listener cleared by another thread between the check and
		// the call is never invoked as null.
		CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized int getPriority(String key) {
		// get is an access, so reading a priority also marks the entry as recently used; -1 means
		// there is no entry.
		CacheItem item = isKey(key) ? items.get(key) : null;
		return item == null ? -1 : item.priority;
	}

	/**
	 * Changes the saved position. It is no status change, so listeners are not told: the screens
	 * save positions every second while playing and show each status they hear.
	 */
	public synchronized void setPriority(String key, int priority) {
		if (isKey(key)) {
			// Creates the entry when missing, which may evict an older one.
			entry(key).priority = priority;
		}
	}

	public void setPriorityAndState(String key, int priority, CacheItem.CacheStatus status) {
		synchronized (this) {
			if (!isKey(key)) {
				return;
			}
			CacheItem item = entry(key);
			item.priority = priority;
			item.status = status;
		}
		// The listener runs outside the lock, so its code never executes while the map is held; a
		// rejected key returns before it is told.
		notifyStatus(key, status);
	}

	public void setState(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			if (!isKey(key)) {
				return;
			}
			entry(key).status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized CacheItem.CacheStatus getState(String key) {
		CacheItem item = isKey(key) ? items.get(key) : null;
		return item == null ? CacheItem.CacheStatus.NONE : item.status;
	}

	public synchronized void setLocked(String key, boolean locked) {
		if (isKey(key)) {
			entry(key).locked = locked;
		}
	}

	public synchronized void setPath(String key, String path) {
		if (isKey(key)) {
			entry(key).path = path == null ? "" : path;
		}
	}

	/** The entry has a path and its file is on disk. */
	public synchronized boolean hasCachedFile(String key) {
		CacheItem item = isKey(key) ? items.get(key) : null;
		// Both a recorded path and a file on disk are needed, so an entry whose file was removed
		// behind the map's back answers false.
		return item != null && item.path.length() > 0 && new File(item.path).exists();
	}

	public synchronized String getCachedPath(String key) {
		CacheItem item = isKey(key) ? items.get(key) : null;
		return item == null ? "" : item.path;
	}

	public String getCacheDir() {
		return NetworkState.audioCacheDir().getPath();
	}

	/** A stable file name for the uri in the cache folder: a hash of the uri plus its extension. */
	public String createDownloadPath(String key) {
		String name = key;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		// The extension is kept only when the last dot follows the last slash and is at most five
		// characters with the dot: "dir/song.mp3?v=2" is cut to "dir/song.mp3" and keeps ".mp3",
		// while "dir.v/song" keeps none.
		String extension = dot > name.lastIndexOf('/') && name.length() - dot <= 5 ? name.substring(dot) : "";
		try {
			// The digest covers the whole key, query included, so keys differing only in the query
			// get different names with the same extension.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
			// %040x prints the 20-byte SHA-1 as exactly 40 hex digits with leading zeros; the
			// signum 1 keeps a high first byte from reading as negative.
			return new File(getCacheDir(), String.format("%040x", new BigInteger(1, digest)) + extension).getPath();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the key's entry, or an empty one. */
	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = isKey(key) ? items.get(key) : null;
		return item == null ? CacheItem.empty() : item.copy();
	}

	public synchronized boolean isCached(String key) {
		// containsKey does not count as an access, so this check leaves the recency order
		// unchanged.
		return isKey(key) && items.containsKey(key);
	}

	/** The key whose entry has this path, or "". */
	public synchronized String getCacheKey(String path) {
		// Linear search in recency order; the first entry with an equal path wins and no entry is
		// reordered.
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			if (e.getValue().path.equals(path)) {
				return e.getKey();
			}
		}
		return "";
	}

	/** Copies every entry of the other map into this one; the other's entry wins on the same key. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's snapshot is taken under its own lock before this lock is taken, so the
		// two locks are never held together and two maps merging into each other cannot block on
		// one another.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : entries) {
				// A key already present is replaced and moved to the newest end, so merged entries
				// end up newest in the other map's order.
				items.put(e.getKey(), e.getValue());
			}
			// Trimming runs once after all puts and follows the merged order, so it can delete
			// files of entries that were just merged in.
			evict();
		}
	}

	/**
	 * Copies each entry so the list can be used after the lock is released.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			list.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(e.getKey(), e.getValue().copy()));
		}
		return list;
	}

	/** Writes the entries, oldest first. */
	public void writeTo(DataOutputStream out) throws IOException {
		// Working from a snapshot keeps the stream writing outside the lock.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		// Layout: version, count, then for each entry its key, path, status name, priority and
		// lock flag, the order readFrom expects.
		out.writeInt(FILE_VERSION);
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> e : entries) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.priority);
			out.writeBoolean(item.locked);
		}
	}

	/**
	 * Reads entries written by writeTo. A download that was under way when the file was saved is
	 * queued again, since nothing downloads after a restart.
	 */
	public static AudioCacheMap readFrom(DataInputStream in, int maxEntries) throws IOException {
		// Any other version is rejected with an IOException before anything is read.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("unknown cache file version");
		}
		// The read map has no delete callback or listener; callers set the public fields when they
		// need them.
		AudioCacheMap map = new AudioCacheMap(maxEntries, null);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.path = in.readUTF();
			String status = in.readUTF();
			item.priority = in.readInt();
			item.locked = in.readBoolean();
			try {
				item.status = CacheItem.CacheStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				// A status name that no longer exists loads as NONE instead of failing the whole
				// file.
				item.status = CacheItem.CacheStatus.NONE;
			}
			if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
				item.status = CacheItem.CacheStatus.QUEUED;
			}
			// Entries go straight into items in file order, which restores recency, and no
			// eviction runs even when count exceeds maxEntries.
			map.items.put(key, item);
		}
		return map;
	}
}
