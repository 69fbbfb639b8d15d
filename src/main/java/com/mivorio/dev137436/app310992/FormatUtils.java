/*
 * Builds display texts: sizes through the platform Formatter, and times as clock-style text in US
 * digits.
 */
package com.mivorio.dev137436.app310992;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for sizes, download progress and play times.
 */
public final class FormatUtils {
	private FormatUtils() {}

	/** The format with the downloaded and the total size, as "1.2 MB" texts. */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		// The format must take two %s values, with the downloaded size first.
		return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
	}

	public static String formatProgressSingle(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	public static int toKilobytes(long bytes) {
		// Integer division truncates: 1536 bytes gives 1.
		return (int) (bytes / 1024);
	}

	/** "m:ss" for a time in ms, "h:mm:ss" from an hour on. */
	public static String formatTime(int ms) {
		// Negative times count as 0. For 3725000 ms: 3725 s, which is 1 hour, so the text is
		// "1:02:05". For 65000 ms there is no hour, so it is "1:05".
		int seconds = Math.max(0, ms) / 1000;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** As formatTime, for a length in seconds. */
	public static String formatDuration(int seconds) {
		return formatTime(seconds * 1000);
	}
}
