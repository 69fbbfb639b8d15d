/*
 * Keeps a map of downloaded audio files for the currently selected cache file and coordinates four
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater). It
 * talks to them by starting them with intents and by reading their local broadcasts back through
 * four inner receivers. A download marks the entry QUEUED, raises the foreground notification and
 * records the URI as pending. Downloader replies then update entry states, send this service's own
 * broadcasts and release foreground work; when that work reaches zero, the changed map is saved
 * and the notification removed. Maps for each cache file live in a static registry keyed by file
 * name, which saving, loading, preloading and switching all go through.
 */
package com.mivorio.dev137436.app310992;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoLoader {
	/**
	 * Registry of maps by cache file name, shared by every instance because it is static; created
	 * on first put. startSaver registers a map here under the same name it sends in the saver
	 * intent, and switchCurrentFile parks the outgoing map here before replacing it.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Count of queued downloads that hold the service in the foreground. Each
	 * startForegroundNotification call adds one and each finished, cancelled or failed tracked
	 * download takes one away. On reaching zero it is clamped to 0, the cache is saved and the
	 * notification is removed.
	 */
	private int foregroundCount;
	/**
	 * An empty name means no cache file has been selected yet, and switchCurrentFile treats that
	 * as the first selection.
	 */
	private String currentFileName = "";
	/**
	 * URIs whose download was requested or reported as running. The set is created lazily and
	 * reset to null once it becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Names of the file currently being saved and loaded. startSaver and startLoader refuse to
	 * start a second job for the same name, and the matching reply broadcast resets the field to
	 * "".
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * isSaveNeeded compares these two. For example, a status change at 5000 with a last save at
	 * 4000 makes a save due; a SAVED reply stamped 6000 clears that until the next change.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Installed on each map that becomes current. It reports a deletion the map made as a DELETED
	 * broadcast, or a failed one as an ERROR broadcast carrying a formatted message.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public void onDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * The map for currentFileName. setCurrentFile and the merge-and-delete path replace it, and
	 * onDestroy sets it to null, which is why the public accessors fall back to defaults when it
	 * is null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteCallback);
	private CacheStatusListener statusListener;
	/**
	 * Installed on every map that becomes current. It stamps lastChangeTime so the next
	 * conditional save goes through, broadcasts STATUS_CHANGE, and then forwards to statusListener
	 * when one is set.
	 */
	private CacheStatusListener statusCallback = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String path, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStateChanged(path, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(path, status);
			}
		}
	};
	/**
	 * A name the saver receiver loads once the running save ends. startLoader and the LOADED
	 * handler clear it when they handle that name.
	 */
	private String pendingLoadFileName = "";
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates change the same builder and the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the id that
		// getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
		// and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(
					"audio_cache", name, NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has already built a map, but this rebuilds it if it was cleared or
		// is the shared EMPTY map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getCacheSize(), deleteCallback);
		}
		// Without this listener, state changes would neither stamp lastChangeTime nor be
		// broadcast, and conditional saves would skip them.
		cache.statusListener = statusCallback;
		// Each receiver is registered once, on the local broadcast manager only. The action
		// strings must match exactly what each helper broadcasts, and CATEGORY_DEFAULT matches the
		// category the helpers' intents are expected to carry.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app310992.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts the saver's duplicate guard clean, so the first save of any name is
				// allowed.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first. saveCurrentCache then starts a saver only if something
	 * changed since the last save. The callbacks are detached last because the map may stay
	 * reachable in the static registry after this instance is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Fixed capacity handed to every new AudioCacheMap this service creates.
	 */
	static int getCacheSize() {
		return 1024;
	}

	/**
	 * Each call counts one unit of foreground work. Repeated calls reuse the same notification id,
	 * so they update one notification instead of stacking several.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Entry point for callers that may hold no bound instance. With an instance, it saves only if
	 * something changed. Otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED set,
	 * and without a FILENAME, so onStartCommand falls back to currentFileName.
	 */
	static void saveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveCurrentCache();
		} else {
			Intent intent = new Intent("com.mivorio.dev137436.app310992.AudioCache.action.SAVE_CACHE");
			intent.setClass(context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app310992.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	public static void putCacheMap(String key, AudioCacheMap cacheMap) {
		// A null or empty key is ignored. A null map removes the key, so callers can unregister a
		// name through this same method.
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(key, cacheMap);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Stores a persistent "notfound_" flag for the name in the private preferences file
	 * "AudioCacheService". preload reads the flag and skips files that carry it.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips a null or empty name, a null map, and a name already being saved. The map is
	 * registered before the saver starts. ContextCompat.startForegroundService uses
	 * startForegroundService on API 26 and later and plain startService below that.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null &&
				!fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, the service starts from a new one, registers it and asks the
	 * loader to read the file. When LOADED arrives for the current file, this runs again with load
	 * true.
	 */
	private void setCurrentFile(String fileName, boolean load) {
		// The lookup is by name in the static registry, so a map parked earlier by
		// switchCurrentFile or registered by a loader is reused here.
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null) {
			// The outgoing map is kept only so that its entries can be merged into the new one.
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(getCacheSize(), deleteCallback);
			// On the first selection, the entries gathered before it carry over.
			if (load && previous != null) {
				cache.mergeFrom(previous);
			}
			// The new map needs the status listener before loading, so that loaded or merged
			// changes get broadcast and stamped.
			cache.statusListener = statusCallback;
			putCacheMap(fileName, cache);
			startLoader(fileName);
		} else {
			// A registry map may carry no callbacks, or the callbacks of an earlier instance
			// (onDestroy clears them), so both are reattached before it becomes current.
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusCallback;
			// On the LOADED pass, entries held in memory are merged into the registered map. If
			// the registered map is already the current one, there is nothing to merge.
			if (load && cache != null && cacheMap != cache) {
				cacheMap.mergeFrom(cache);
			}
			cache = cacheMap;
		}
		currentFileName = fileName;
	}

	public static AudioCacheMap getCacheMap(String fileName) {
		// Returns null for a null or empty name, or while nothing has ever been registered.
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	private void saveCurrentCache() {
		// Saves only when a status change or load happened after the last confirmed save.
		if (isSaveNeeded()) {
			startSaver(currentFileName, cache);
		}
	}

	private void saveFile(String fileName) {
		// Always saves the current map's entries, even under a different name. startSaver's guards
		// still apply.
		startSaver(fileName, cache);
	}

	private boolean isSaveNeeded() {
		// A strict comparison, so equal timestamps count as saved; with both at 0 at start no save
		// is due.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The notification is ongoing and alerts only once, so frequent progress updates don't
			// re-alert the user; it shows no timestamp.
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache"
			)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not restart a killed service with a null intent,
		// so only explicit starts reach here.
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service exists, which runs onCreate
		// and registers the receivers.
		if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file, which is how the static
			// saveCache helper targets it.
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.ONLY_IF_CHANGED", false);
			// Only conditional requests check for changes. An explicit SAVE_CACHE always starts a
			// save, subject to startSaver's own guards.
			if (!onlyIfChanged || isSaveNeeded()) {
				saveFile(fileName);
			}
		} else if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// startLoader ignores an empty name and a name that is already loading.
			startLoader(fileName);
		} else if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT");
			// The OVERWRITE extra becomes download's force flag, which skips the already-cached
			// check.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev137436.app310992.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Loads another cache file so that its entries can be merged in. The MERGE_AND_DELETE flag
	 * sends the LOADED reply down the merge path in AudioCacheLoaderReceiver. Files flagged as not
	 * found and the current file are skipped. loadingFileName is left alone, so this does not
	 * block a normal load of the same name.
	 */
	public void preload(String file) {
		if (file.length() > 0) {
			boolean notFound = false;
			if (file.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean("notfound_" + file, false);
				}
			}
			if (!notFound && !file.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", file);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Switching to the current name does nothing. If no name is current yet, setCurrentFile is
	 * called with load true so that entries gathered before the selection carry over. Otherwise
	 * the outgoing map is parked under its name and saved, and setCurrentFile runs with load
	 * false. For example, going from "a" to "b" registers and saves "a", then reuses a registered
	 * "b" or starts a loader for it.
	 */
	public void switchCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				putCacheMap(currentFileName, cache);
				saveFile(currentFileName);
			}
			// With no current map there is nothing to park or save, so the switch happens
			// directly.
			setCurrentFile(fileName, false);
		}
	}

	boolean isPendingDownload(String file) {
		return pendingDownloads != null && file != null && pendingDownloads.contains(file);
	}

	private void addPendingDownload(String file) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		// ArraySet ignores duplicates, so adding a URI again has no effect.
		pendingDownloads.add(file);
	}

	/**
	 * Generic error with an empty FILE extra, used when no message or URI is available.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public int getPriority(String file) {
		if (cache != null) {
			return cache.getPriority(file);
		}
		// -1 is the fallback when there is no current map.
		return -1;
	}

	public void setPriority(String file, int priority) {
		if (cache != null) {
			cache.setPriority(file, priority);
		}
	}

	public void setPriorityAndState(String file, int priority, CacheItem.CacheStatus state) {
		if (cache != null) {
			cache.setPriorityAndState(file, priority, state);
		}
	}

	public void setState(String file, CacheItem.CacheStatus state) {
		if (cache != null) {
			cache.setState(file, state);
		}
	}

	public void setLocked(String file, boolean locked) {
		if (cache != null) {
			cache.setLocked(file, locked);
		}
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry triggers a cancel request. The entry state changes later,
	 * when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver. The current cache
	 * name lets that reply be matched to this file.
	 */
	public void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheStatus oldState = cache.getState(fromUri);
			if (oldState == CacheItem.CacheStatus.QUEUED ||
					oldState == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev137436.app310992.FileDownloader.action.CANCEL");
				intent.setClass(getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev137436.app310992.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public boolean downloadFile(String fromUri, boolean autoplay) {
		// A plain download: no forced refetch and no autoplay intent.
		return download(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending (no new request), when it is cached and its
	 * file exists (state READY plus ALREADY_IN_CACHE), or when a request was queued. Returns false
	 * for a missing URI, no map, or no network. An entry whose file has vanished is downloaded
	 * again. For example, a cached entry pointing to a deleted file skips the early return and is
	 * re-queued.
	 */
	public boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}

		String toPath;
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!force && cache.hasCachedFile(fromUri)) {
				toPath = cache.getCachedPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setState(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			if (NetworkState.isNetworkAvailable()) {
				// Only a queued download counts as foreground work; the downloader's reply ends it.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setState(fromUri, CacheItem.CacheStatus.QUEUED);
				// The cache directory must exist before a path inside it is chosen. mkdirs does
				// nothing if it is already there.
				File dir = new File(cache.getCacheDir());
				dir.mkdirs();
				toPath = cache.createDownloadPath(fromUri);
				// The path is stored in the map first, so TO_PATH below is read back from the
				// entry itself.
				cache.setPath(fromUri, toPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.TO_PATH", cache.getCachedPath(fromUri));
				intent.putExtra("com.mivorio.dev137436.app310992.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", autoplay);
				// Identifies the cache file the request belongs to. FileDownloaderReceiver
				// compares it with currentFileName to decide whether to update the current map or
				// hand the result to the updater.
				intent.putExtra("com.mivorio.dev137436.app310992.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev137436.app310992.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false, whatever force was.
				intent.putExtra("com.mivorio.dev137436.app310992.extra.OVERWRITE", false);
				ArrayList<String> badTypes = new ArrayList<String>();
				badTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.mivorio.dev137436.app310992.extra.UNACCEPTABLE_MIME_TYPES",
						badTypes
				);
				startService(intent);
				// Recorded after the request starts, so repeat calls for the same URI return early
				// at the isPendingDownload check.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public CacheItem.CacheStatus getState(String file) {
		if (cache != null) {
			return cache.getState(file);
		}
		// NONE is the fallback when there is no current map.
		return CacheItem.CacheStatus.NONE;
	}

	public String getAudioCacheDir() {
		if (cache != null) {
			return cache.getCacheDir();
		}
		return "";
	}

	/**
	 * Returns true whenever the entry has a cached file, even though deletion then runs
	 * asynchronously; it returns false when there is no such entry. If the file has already gone,
	 * the entry is unlocked and set READY at once, without a DELETED broadcast.
	 */
	public boolean deleteCache(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 &&
				cache.hasCachedFile(fromUri)) {
			String toPath = cache.getCachedPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					// The listener runs after the delete task completes. On success it unlocks the
					// entry, resets it to READY and broadcasts DELETED; on failure it broadcasts
					// an error naming the path.
					new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cache.setLocked(fromUri, false);
								cache.setState(fromUri, CacheItem.CacheStatus.READY);
								broadcastDeleted(fromUri, toPath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				} else {
					cache.setLocked(fromUri, false);
					cache.setState(fromUri, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	public CacheItem getCacheItem(String cacheKey) {
		if (cache != null) {
			return cache.getCacheItem(cacheKey);
		}
		// Returns an empty item rather than null when there is no current map.
		return CacheItem.empty();
	}

	public boolean isCached(String cacheKey) {
		if (cache != null) {
			return cache.isCached(cacheKey);
		}
		return false;
	}

	public boolean hasCachedFile(String cacheKey) {
		if (cache != null) {
			return cache.hasCachedFile(cacheKey);
		}
		return false;
	}

	public String getCachedPath(String cacheKey) {
		if (cache != null) {
			return cache.getCachedPath(cacheKey);
		}
		return "";
	}

	public String getCacheKey(String path) {
		if (cache != null) {
			return cache.getCacheKey(path);
		}
		return "";
	}

	void startLoader(String fileName) {
		// The duplicate guard stays in place until the loader replies with LOADED for the current
		// file, CANCELLED, FILE_NOT_FOUND or ERROR.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// Once loading has started, a queued request for the same name is dropped so that the
			// saver receiver does not start it again.
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * Every broadcast below carries CATEGORY_DEFAULT, matching the category listeners in this code
	 * register for.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStateChanged(String fromUri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string.
		intent.putExtra("com.mivorio.dev137436.app310992.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app310992.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles FileDownloader replies. A reply counts for the current file when its
	 * AUDIO_CACHE_FILENAME matches currentFileName. Otherwise it is applied to the current map
	 * only if that map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String sourceFileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = false;
			// A null source name never matches, so such replies rely on the isCached check alone.
			if (sourceFileName != null && sourceFileName.equals(currentFileName)) {
				isCurrentFile = true;
			}
			// Actions are exclusive, so this separate if and the else-if chain below never both
			// run for one intent.
			if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.TO_PATH");
						cache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						// Marks the URI pending even if this instance did not request it, so later
						// download calls for it return early.
						addPendingDownload(fromUri);
						Intent retIntent = new Intent();
						retIntent.setAction("com.mivorio.dev137436.app310992.AudioCache.broadcast.DOWNLOADING");
						retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						retIntent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri);
						retIntent.putExtra("com.mivorio.dev137436.app310992.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(retIntent);
					}
				}
			}
			if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.TO_PATH");
						// The file is locked before the state change, so listeners reacting to
						// DOWNLOADED already see a locked entry.
						cache.setLocked(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								// Autoplay is best effort: a cancelled PendingIntent is ignored.
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the removal below, because removing the URI would make
						// isPendingDownload return false.
						boolean foregroundWorkNeeded = isCurrentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// For example, with two queued downloads the count is 2. The first
						// DOWNLOADED leaves 1 and keeps the notification; the second reaches 0,
						// saves the cache and removes the notification.
						if (foregroundWorkNeeded) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// This block also runs when the one above did, that is, when the current map
					// happened to hold the URI. The updater's reply is handled by
					// AudioCacheUpdaterReceiver, which releases foreground work if the URI is
					// still pending.
					if (!isCurrentFile) {
						// The download belongs to another cache file: let the updater record it there
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.TO_PATH");
						if (sourceFileName != null && !sourceFileName.isEmpty() &&
								fromUri != null && !fromUri.isEmpty() &&
								toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent(
									"com.mivorio.dev137436.app310992.AudioCacheUpdater.action.SET_DOWNLOADED"
							);
							updateIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every downloader extra into the request, including
								// AUTOPLAY and AUTOPLAY_INTENT, before KEY and PATH are added.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev137436.app310992.extra.AUDIO_CACHE_FILENAME", sourceFileName);
							updateIntent.putExtra("com.mivorio.dev137436.app310992.extra.KEY", fromUri);
							updateIntent.putExtra("com.mivorio.dev137436.app310992.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						long currentBytes = intent.getLongExtra("com.mivorio.dev137436.app310992.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app310992.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.TO_PATH");
						// Keeps only the last path segment, using '/' or else '\\'. For example,
						// "/x/cache/song.mp3" becomes "song.mp3", and a path with no separator is
						// shown whole.
						String fileName = "";
						if (toPath != null) {
							fileName = toPath;
							int i = fileName.lastIndexOf('/');
							if (i < 0) {
								i = fileName.lastIndexOf('\\');
							}
							if (i >= 0) {
								fileName = fileName.substring(i + 1);
							}
						}

						// The long byte counts are cast to int for setProgress, so counts above
						// Integer.MAX_VALUE do not fit.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress(
										(int) totalBytes, (int) currentBytes, false
								)
								.build();
						// Uses the same id as startForeground, so the foreground notification
						// updates in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheStatus.CANCELLED);
						Intent retIntent = new Intent("com.mivorio.dev137436.app310992.AudioCache.broadcast.CANCELLED");
						retIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localBroadcastManager.sendBroadcast(retIntent.putExtra("com.mivorio.dev137436.app310992.extra.FROM_URI", fromUri));
						// Only counted work releases foreground: either the current file's
						// download or a URI still marked pending.
						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app310992.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						cache.setState(fromUri, CacheItem.CacheStatus.ERROR);
						String message = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.ERROR_MESSAGE");
						// Passes on the downloader's message when it has one; otherwise sends the
						// generic error.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}
						if (isCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only replies for the save this instance started, matched by savingFileName, are handled. All
	 * three outcomes clear the guard and start any queued load. Only SAVED stamps lastSaveTime, so
	 * after a cancelled or failed save isSaveNeeded stays true and a later conditional save
	 * retries.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// This stamp is what makes isSaveNeeded false until the next status change or
					// load.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from preload; the
	 * others come from startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean success = false;
						// Merge path for a preloaded file other than the current one. The loaded
						// map takes in the current entries, becomes current, and is registered
						// under the current name. The file is then deleted, flagged as not found
						// and dropped from the registry under its own name. For example, with "a"
						// current and "b" preloaded, registry "a" ends up holding b's entries plus
						// a's.
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap cacheMap = getCacheMap(fileName);
							if (cacheMap != null) {
								if (cacheMap != null) {
									cacheMap.deleteCallback = deleteCallback;
									cacheMap.statusListener = statusCallback;
									if (cacheMap != cache && cache != null) {
										cacheMap.mergeFrom(cache);
									}
									cache = cacheMap;
									putCacheMap(currentFileName, cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(fileName);
								final String fileToDelete = file.getAbsolutePath();
								if (file.exists()) {
									// The result of the delete is ignored.
									new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(fileToDelete);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(fileName);
								}
								success = true;
							}
						}
						if (success) {
							// Stamping the change time makes the merged map count as unsaved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// Only a reply for the file that is still current is applied.
						if (fileName.equals(currentFileName)) {
							// load true makes setCurrentFile merge the in-memory entries into the
							// loaded map.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingLoadFileName)) {
								pendingLoadFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				// Cancel replies for any other name are ignored, so a newer load's guard is not
				// cleared.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", false);
				// A preload target that does not exist is flagged, so later preloads skip it. No
				// error is broadcast for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.MERGE_AND_DELETE", false);
				// Preload failures are dropped silently; only a failure of the load being tracked
				// is reported.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies for downloads that FileDownloaderReceiver forwarded to AudioCacheUpdater. If
	 * a URI is still pending here, the reply ends that download's foreground work. SAVED also
	 * fires autoplay and broadcasts DOWNLOADED. CANCELLED and ERROR only clear the bookkeeping,
	 * with no broadcast to listeners.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app310992.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// For example, a download requested while "a" was current that finishes after
					// a switch to "b" stays pending if b's map lacks the URI. This branch then
					// removes it and releases its foreground unit.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						// A URI that is no longer pending still reports DOWNLOADED but leaves the
						// foreground count alone.
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// A cancelled update releases foreground work only for a URI that is still
					// pending.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app310992.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app310992.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					// A failed update releases foreground work the same way; no error is
					// broadcast.
					if (isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
