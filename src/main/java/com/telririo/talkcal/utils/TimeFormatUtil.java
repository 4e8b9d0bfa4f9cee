/*
 * Every method builds a fresh SimpleDateFormat in the Chinese locale and the given zone id.
 * Weekday names therefore come out in Chinese, and no formatter is shared between threads.
 */
package com.telririo.talkcal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses event times in the event's own time zone.
 */
public class TimeFormatUtil {

	private static SimpleDateFormat format(String pattern, String timeZone) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
		// TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
		formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
		return formatter;
	}

	//"MM月dd日 星期X"，与选日期后显示的相同
	public static String millisFormatDate(String millis, String timeZone) {
		// millis must be a decimal string; Long.parseLong throws NumberFormatException otherwise.
		return format("MM月dd日 EEEE", timeZone).format(new Date(Long.parseLong(millis)));
	}

	//"HH:mm"
	public static String millisFormatTime(String millis, String timeZone) {
		return format("HH:mm", timeZone).format(new Date(Long.parseLong(millis)));
	}

	//"yyyy-M-d" 是星期几
	public static String formatDateTimePicker(String date, String timeZone) {
		try {
			// Single M and d accept a one- or two-digit month and day; text that cannot be parsed
			// gives an empty string.
			return format("EEEE", timeZone).format(format("yyyy-M-d", timeZone).parse(date));
		} catch (ParseException e) {
			return "";
		}
	}

	//"yyyy-MM-dd HH:mm" 转毫秒
	public static long dateTimeToMillis(String time, String timeZone) {
		return parse("yyyy-MM-dd HH:mm", time, timeZone);
	}

	//"yyyy-MM-dd" 转毫秒
	public static long dateToMillis(String date, String timeZone) {
		return parse("yyyy-MM-dd", date, timeZone);
	}

	//RFC 5545 的时长转毫秒，如 "P3600S"、"PT1H30M"、"P1D"、"P2W"
	public static long durationMillis(String duration) {
		// Digits accumulate into n; each letter multiplies n by its unit and resets it. So PT1H30M
		// gives 3600000 + 1800000 = 5400000, P2W gives 1209600000, and P and T add zero.
		long millis = 0, n = 0;
		for (char c : duration.toCharArray()) {
			if (Character.isDigit(c)) {
				n = n * 10 + c - '0';
			} else {
				millis += n * (c == 'W' ? 604800000L : c == 'D' ? 86400000L : c == 'H' ? 3600000L
						: c == 'M' ? 60000L : c == 'S' ? 1000L : 0);
				n = 0;
			}
		}
		return millis;
	}

	private static long parse(String pattern, String text, String timeZone) {
		try {
			return format(pattern, timeZone).parse(text).getTime();
		} catch (ParseException e) {
			// -1 marks text the pattern cannot read. Lenient parsing rolls out-of-range fields
			// over instead of failing.
			return -1;
		}
	}
}
