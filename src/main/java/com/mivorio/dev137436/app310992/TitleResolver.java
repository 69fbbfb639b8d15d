/*
 * Picks a screen title from a string resource or from the activity's own title.
 */
package com.mivorio.dev137436.app310992;

import android.app.Activity;

/**
 * Titles of screens, for the screens they open.
 */
public final class TitleResolver {
	private TitleResolver() {}

	/**
	 * @param titleRes A string resource, or -1 for the activity's own title.
	 */
	public static String getTitle(Activity activity, int titleRes) {
		// Any value not above zero falls through to the activity's title, not only -1. A null
		// title becomes "".
		if (titleRes > 0) {
			return activity.getString(titleRes);
		}
		CharSequence title = activity.getTitle();
		return title == null ? "" : title.toString();
	}
}
