/*
 * Turns a server time string into a short Chinese label relative to the device clock, or into a
 * date for older times.
 */
package com.syrovan.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HMStringUtils {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 友好的时间描述：刚刚、N分钟前、N小时前、昨天/前天 HH:mm、N天前，再早为日期。
	 * time is a server time "yyyy-MM-ddTHH:mm:ss" (or with a space for the T); text that does not
	 * parse is returned as it is.
	 */
	public static String friendly_time(String time) {
		Date date = toDate(time);
		if (date == null) {
			return time;
		}
		long now = System.currentTimeMillis();
		long diff = now - date.getTime();
		// A time in the future gives a negative diff and also reads 刚刚.
		if (diff < MINUTE) {
			return "刚刚";
		}
		if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		}
		// Counts calendar days, not 24-hour blocks. 23:50 the day before, seen at 00:30, was
		// already caught above as 40分钟前. 22:00 the day before, seen at 01:00, gives days 1 and
		// reads 昨天 22:00.
		int days = daysBetween(date.getTime(), now);
		if (days == 0) {
			return diff / HOUR + "小时前";
		}
		String hourMinute = new SimpleDateFormat("HH:mm").format(date);
		if (days == 1) {
			return "昨天 " + hourMinute;
		}
		if (days == 2) {
			return "前天 " + hourMinute;
		}
		// Covers 3 to 10 days; anything older falls through to the plain date.
		if (days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	private static Date toDate(String time) {
		if (time == null) {
			return null;
		}
		try {
			// Every T is replaced, so the pattern sees a space in either form.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.trim().replace('T', ' '));
		} catch (ParseException e) {
			return null;
		}
	}

	// 两个时刻之间相隔的日历天数
	private static int daysBetween(long from, long to) {
		// Rounding absorbs days of 23 or 25 hours when the clocks shift.
		return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) DAY);
	}

	private static long startOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
