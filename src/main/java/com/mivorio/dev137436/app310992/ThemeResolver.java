/*
 * Static helpers for Android themes. They turn a theme attribute into a resource id, build a
 * standalone theme from a style, and read the primary text and accent colours with fallbacks.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads styles and colours from the app's theme.
 */
public final class ThemeResolver {
	private ThemeResolver() {}

	/** The resource a theme attribute points to, or 0. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references to the final resource. The result is 0 when the current
		// theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme made from a style. */
	public static Resources.Theme resolveTheme(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style's values replace any already set in the new theme.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getPrimaryColor(Resources.Theme theme) {
		// Opaque black is returned when the theme has no textColorPrimary.
		return color(theme, android.R.attr.textColorPrimary, 0xFF000000);
	}

	/** The theme's accent colour, or the given colour. */
	public static int getActiveColor(Resources.Theme theme, int primaryColor) {
		return color(theme, android.support.v7.appcompat.R.attr.colorAccent, primaryColor);
	}

	/**
	 * Reads one colour attribute through a one-element TypedArray at index 0, returning the
	 * fallback when it is unset. The array is recycled in finally because TypedArrays are pooled
	 * and must be handed back.
	 */
	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
