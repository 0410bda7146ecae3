/*
 * Formats dates with the device's default locale and time zone, turns second counts into clock
 * text, and compares dates by week.
 */
package com.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and comparison.
 */
public class DateUtils {

	public static String formatDate(Date date, String pattern) {
		// A fresh SimpleDateFormat on each call means no instance is shared between threads; an
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** The day of the date as yyyy-MM-dd. */
	public static String formatDay(Date date) {
		return formatDate(date, "yyyy-MM-dd");
	}

	/** The current time in the pattern. */
	public static String formatNowDate(String pattern) {
		return formatDate(new Date(), pattern);
	}

	/** The time in milliseconds as yyyy-MM-dd HH:mm. */
	public static String getDateToStr(long millis) {
		return formatDate(new Date(millis), "yyyy-MM-dd HH:mm");
	}

	/**
	 * A duration in seconds as mm:ss, or H:mm:ss from one hour on; e.g. 75 gives "01:15".
	 */
	public static String formatTimeLong(long seconds) {
		// Negative input is clamped, so -5 gives "00:00".
		if (seconds < 0) {
			seconds = 0;
		}
		// E.g. 3725 s gives 1 hour, 2 minutes, 5 seconds, so "1:02:05"; whole hours are removed
		// before minutes, so the minutes stay under 60.
		long hours = seconds / 3600;
		long minutes = seconds % 3600 / 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, secs);
	}

	/** True when both dates fall in the same week (weeks start on Monday). */
	public static boolean isSameWeekDates(Date date1, Date date2) {
		Calendar c1 = Calendar.getInstance();
		c1.setFirstDayOfWeek(Calendar.MONDAY);
		c1.setTime(date1);
		Calendar c2 = Calendar.getInstance();
		c2.setFirstDayOfWeek(Calendar.MONDAY);
		c2.setTime(date2);
		// Compares the Monday midnight of each date's week, so a Sunday and the following Monday
		// are in different weeks.
		return startOfWeek(c1) == startOfWeek(c2);
	}

	private static long startOfWeek(Calendar c) {
		Calendar start = (Calendar) c.clone();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Days since Monday, worked out without the calendar's first-day setting. Sunday (1) gives
		// (1-2+7)%7 = 6 and Wednesday (4) gives 2; stepping back that many days lands on Monday,
		// across month or year bounds if needed.
		int offset = (start.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
		start.add(Calendar.DAY_OF_MONTH, -offset);
		return start.getTimeInMillis();
	}
}
