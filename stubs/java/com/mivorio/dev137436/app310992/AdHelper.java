package com.mivorio.dev137436.app310992;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads and only lets the
 * screens' ad calls run.
 */
public final class AdHelper {
	private AdHelper() {}

	public static void loadAds(Activity activity, LinearLayout adLayout) {}

	public static void loadAdsOfType(Activity activity, LinearLayout adLayout, AdManager.AdType type, boolean suppressAdMob) {}

	public static void onActivityStopped(Activity activity) {}

	public static void onRestart() {}
}
