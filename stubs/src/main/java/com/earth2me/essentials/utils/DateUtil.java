package com.earth2me.essentials.utils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Essentials' DateUtil: time spans such as 30s, 5m, 2h30m, 1d, 1w, 1mo and 1y.
 */
public final class DateUtil {
	private static final Pattern PART = Pattern.compile("(\\d+)(mo|[ywdhms])");
	private static final long[] UNIT_SECONDS = {31536000, 2592000, 86400, 3600, 60, 1};
	private static final String[] UNIT_NAMES = {"year", "month", "day", "hour", "minute", "second"};

	private DateUtil() {
	}

	/**
	 * Returns epoch milliseconds now minus the span, or plus it when future.
	 */
	public static long parseDateDiff(String time, boolean future) throws Exception {
		if (!time.matches("(\\d+(mo|[ywdhms]))+")) {
			throw new Exception("Illegal date format: " + time);
		}
		Calendar calendar = Calendar.getInstance();
		Matcher matcher = PART.matcher(time);
		while (matcher.find()) {
			int field = switch (matcher.group(2)) {
				case "y" -> Calendar.YEAR;
				case "mo" -> Calendar.MONTH;
				case "w" -> Calendar.WEEK_OF_YEAR;
				case "d" -> Calendar.DAY_OF_MONTH;
				case "h" -> Calendar.HOUR_OF_DAY;
				case "m" -> Calendar.MINUTE;
				default -> Calendar.SECOND;
			};
			calendar.add(field, Integer.parseInt(matcher.group(1)) * (future ? 1 : -1));
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * The span between now and the given epoch milliseconds in words, such as "1 hour 30 minutes".
	 */
	public static String formatDateDiff(long date) {
		long seconds = Math.abs(System.currentTimeMillis() - date) / 1000;
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < UNIT_SECONDS.length; i++) {
			long count = seconds / UNIT_SECONDS[i];
			seconds %= UNIT_SECONDS[i];
			if (count > 0) {
				words.append(words.length() > 0 ? " " : "").append(count).append(' ').append(UNIT_NAMES[i]).append(count > 1 ? "s" : "");
			}
		}
		return words.length() > 0 ? words.toString() : "now";
	}
}
