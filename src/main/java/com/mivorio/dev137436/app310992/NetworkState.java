/*
 * Keeps the application context in a static field set by init, which must run before any other
 * call. Each check then asks ConnectivityManager or Environment afresh.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage state, and the app's audio cache folder, for code that has no Context.
 */
public final class NetworkState {
	private static Context context;

	private NetworkState() {}

	static void init(Context appContext) {
		// Only the application context is kept, never an activity, so the static field never holds
		// on to a screen.
		context = appContext.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and a missing active network both read as not connected in the checks
		// below.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** External storage is mounted and writable. */
	public static boolean isStorageAvailable() {
		// MEDIA_MOUNTED is the read-write state; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder downloads are kept in: "audio" in the external cache folder, or in the internal
	 * one when there is no external storage. It is a subfolder because the RSS provider clears the
	 * files of the cache folder itself.
	 */
	static File audioCacheDir() {
		File base = context.getExternalCacheDir();
		// The folder is not created here; FileDownloader makes any missing parent folders before
		// writing.
		return new File(base != null ? base : context.getCacheDir(), "audio");
	}
}
