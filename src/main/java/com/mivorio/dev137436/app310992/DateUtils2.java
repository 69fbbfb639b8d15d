/*
 * Formats and parses stored date texts with a fresh formatter for each call, and words the span
 * between two dates.
 */
package com.mivorio.dev137436.app310992;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one date format the app stores: "yyyy-MM-dd HH:mm:ss" in UTC, which sorts by time as text.
 */
public final class DateUtils2 {
	private DateUtils2() {}

	private static SimpleDateFormat format() {
		// A new formatter is made on each call because SimpleDateFormat holds parse state and must
		// not be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Non-lenient parsing refuses out-of-range fields, such as month 13, instead of rolling
		// them into the next year.
		format.setLenient(false);
		return format;
	}

	public static String format(Date date) {
		return format().format(date);
	}

	public static String now() {
		return format(new Date());
	}

	public static String getCurrentDateString() {
		return now();
	}

	/**
	 * @return The date, or null when the text is not in the stored format.
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		try {
			return format().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Relative text such as "5 minutes ago".
	 */
	public static String getTimeAgo(Date then, Date now) {
		// MINUTE_IN_MILLIS is the smallest unit shown, so a span shorter than a minute still reads
		// in minutes.
		return DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
