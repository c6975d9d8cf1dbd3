/*
 * Formats dates in the SDK's stored time format and measures the time between two millisecond
 * instants.
 */
package com.solveren.im.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Message times as the SDK stores them: "yyyy-MM-dd HH:mm:ss" in local time.
 */
public class DateUtil {

	public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String date2Str(Calendar calendar) {
		return date2Str(calendar.getTime());
	}

	public static String date2Str(Date date) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe;
		// Locale.CHINA fixes the digits used.
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
	}

	/**
	 * The time between two millisecond instants in the given unit: 1 days, 2 hours, 3 minutes,
	 * 4 seconds, any other value milliseconds.
	 */
	public static long duration(long start, long end, int unit) {
		// Division truncates: from 0 to 90061000 ms gives 1 in unit 1 and 25 in unit 2, and an end
		// before the start gives a negative result.
		long millis = end - start;
		switch (unit) {
		case 1:
			return millis / 86400000L;
		case 2:
			return millis / 3600000L;
		case 3:
			return millis / 60000L;
		case 4:
			return millis / 1000L;
		default:
			return millis;
		}
	}
}
