package com.garvevik.electricity;

import java.util.Locale;

/**
 * Formats playback positions for the time label.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * @param millis A position in milliseconds
	 * @return "m:ss", or "h:mm:ss" from one hour on; 0 for a negative position
	 */
	static String format(int millis) {
		int seconds = Math.max(0, millis) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
