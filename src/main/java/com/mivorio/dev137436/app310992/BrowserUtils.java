/*
 * Hands a url to whatever app handles ACTION_VIEW for its scheme.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the app.
 */
public final class BrowserUtils {
	private BrowserUtils() {}

	/**
	 * Opens the url in the browser; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url) {
		// The intent names no app, so the system picks the handler or asks the user.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
