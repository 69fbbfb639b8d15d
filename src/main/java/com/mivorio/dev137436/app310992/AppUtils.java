/*
 * Supplies the theme's accent colour and the app's label tinted with a chosen colour, for screens
 * that show the app name.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's name and colours.
 */
public final class AppUtils {
	private AppUtils() {}

	public static int getAccentColor(Context context) {
		// Passes opaque black to ThemeResolver.getActiveColor as the value to use when the theme
		// gives none.
		return ThemeResolver.getActiveColor(context.getTheme(), 0xFF000000);
	}

	/** The app's name, in the given colour. */
	public static CharSequence getAppName(Context context, int color) {
		SpannableString name = new SpannableString(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		// The span runs from 0 to the label's length, so every character of the name takes the
		// colour.
		name.setSpan(new ForegroundColorSpan(color), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return name;
	}
}
