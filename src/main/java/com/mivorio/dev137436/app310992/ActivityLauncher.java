/*
 * Starts another screen by handing the intent to the given activity's startActivity; the class
 * only holds that one static call.
 */
package com.mivorio.dev137436.app310992;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens from another screen.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {}

	public static void launch(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
