/*
 * Finds a screen's title from its position in the activity_000_classes array by building a string
 * resource name from the class name at runtime.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes.
 */
public final class ActivityTitles {
	private ActivityTitles() {}

	/**
	 * The <Class>_activity_title string of the screen at that index, or its class name when it has none.
	 */
	public static String forIndex(Context context, int activityIndex) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index outside the array gives "" rather than an exception.
		if (activityIndex < 0 || activityIndex >= classNames.length) {
			return "";
		}
		// getIdentifier returns 0 when no such string exists, so class Foo looks up
		// Foo_activity_title and otherwise falls back to the text "Foo".
		int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title", "string", context.getPackageName());
		return id != 0 ? context.getString(id) : classNames[activityIndex];
	}
}
