/*
 * Static helpers that parse and format the app's date strings and second-based timestamps, plus
 * instance helpers for leap years, month length and the first weekday of a month. Each call builds
 * its own SimpleDateFormat or Calendar in the default time zone and locale. The parse helpers
 * return null, the original text or an empty list on bad input instead of throwing.
 */
package cn.velvania.commonutil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 * 租车时间按钮上的时间为"yyyy-MM-dd HH"，服务器给出的日期为"yyyy-M-d"，时间戳以秒为单位
 */
public class CalendarUtil {
	private static final String FORMAT_DAY = "yyyy-MM-dd";
	private static final String FORMAT_HOUR = "yyyy-MM-dd HH";
	private static final String FORMAT_MINUTE = "yyyy-MM-dd HH:mm";
	private static final String FORMAT_SRC_DAY = "yyyy-M-d";

	/**
	 * 今天（零点）
	 */
	public static Date getCurrentDate() {
		Calendar t_calendar = Calendar.getInstance();
		// Zeroing hour through millisecond gives midnight at the start of today in the default
		// time zone.
		t_calendar.set(Calendar.HOUR_OF_DAY, 0);
		t_calendar.set(Calendar.MINUTE, 0);
		t_calendar.set(Calendar.SECOND, 0);
		t_calendar.set(Calendar.MILLISECOND, 0);
		return t_calendar.getTime();
	}

	/**
	 * month从1开始；0为上一年12月，13为下一年1月
	 */
	public static Date getDateFromYearMonthDay(int year, int month, int day) {
		Calendar t_calendar = Calendar.getInstance();
		// clear() zeroes the time of day, which would otherwise keep the current time.
		t_calendar.clear();
		// Lenient set: month 13, day 1 becomes January 1 of the next year.
		t_calendar.set(year, month - 1, day);
		return t_calendar.getTime();
	}

	/**
	 * 秒级时间戳 -> "yyyy-MM-dd HH:mm"
	 */
	public static String getTimeStrFromTimestamp(long seconds) {
		// Seconds are multiplied by 1000, e.g. 1000 s becomes 1000000 ms.
		return new SimpleDateFormat(FORMAT_MINUTE).format(new Date(seconds * 1000));
	}

	/**
	 * 两个秒级时间戳之间的时长，如"2天3小时"
	 */
	public static String getDiffTimeString(long start, long end) {
		long t_diff = end - start;
		// A negative span counts as zero.
		if (t_diff < 0)
			t_diff = 0;
		// Example: 183920 s gives 2 days, remainder 11120 / 3600 = 3 hours, and 183920 % 3600 =
		// 320 / 60 = 5 minutes, so "2天3小时5分钟"; leftover seconds are dropped.
		long t_days = t_diff / (24 * 3600);
		long t_hours = t_diff % (24 * 3600) / 3600;
		long t_minutes = t_diff % 3600 / 60;

		String result = "";
		if (t_days > 0)
			result += t_days + "天";
		if (t_hours > 0)
			result += t_hours + "小时";
		if (t_minutes > 0)
			result += t_minutes + "分钟";
		// Spans under one minute, including zero, give "0小时".
		if (result.equals(""))
			result = "0小时";
		return result;
	}

	/**
	 * "yyyy-M-d" -> Date，格式不对时返回null
	 */
	public static Date getDateFromDayLevelString(String dayStr) {
		try {
			// Single-letter fields still accept two digits, so "2015-03-07" parses as well as
			// "2015-3-7".
			return new SimpleDateFormat(FORMAT_SRC_DAY).parse(dayStr);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 当前时间 "yyyy-MM-dd HH"
	 */
	public static String getCurrentTimeStr() {
		return new SimpleDateFormat(FORMAT_HOUR).format(new Date());
	}

	/**
	 * "yyyy-MM-dd HH" -> Date，格式不对时返回null
	 */
	public static Date getDateFromHourLevelString(String hourStr) {
		try {
			return new SimpleDateFormat(FORMAT_HOUR).parse(hourStr);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 服务器的"yyyy-M-d" -> "yyyy-MM-dd"，格式不对时原样返回
	 */
	public static String getFormatDayStrArrFromSrcDayStrArr(String srcDayStr) {
		// Example: "2015-3-7" becomes "2015-03-07".
		Date t_date = getDateFromDayLevelString(srcDayStr);
		if (t_date == null)
			return srcDayStr;
		return new SimpleDateFormat(FORMAT_DAY).format(t_date);
	}

	/**
	 * 从startDay到endDay（都为"yyyy-MM-dd"，含首尾）的每一天，格式"yyyy-MM-dd"
	 */
	public static ArrayList<String> getDayLevelStringArrayFromDate(String startDay, String endDay) {
		ArrayList<String> t_dayList = new ArrayList<String>();
		SimpleDateFormat t_format = new SimpleDateFormat(FORMAT_DAY);
		try {
			Date t_end = t_format.parse(endDay);
			Calendar t_calendar = Calendar.getInstance();
			t_calendar.setTime(t_format.parse(startDay));
			// Both ends are included, e.g. "2015-01-30" to "2015-02-01" gives three days; a start
			// after the end, or either parse failing, gives an empty list.
			while (!t_calendar.getTime().after(t_end)) {
				t_dayList.add(t_format.format(t_calendar.getTime()));
				t_calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return t_dayList;
	}

	/**
	 * 注册年份（如"2012"）-> 车龄，如"3年"
	 */
	public static String getCarAgeString(String regTime) {
		int t_regYear;
		try {
			// Only the text before the first "-" is used, so "2012" and "2012-05" both give 2012.
			t_regYear = Integer.parseInt(regTime.trim().split("-")[0]);
		} catch (NumberFormatException e) {
			return "未知";
		}
		int t_age = Calendar.getInstance().get(Calendar.YEAR) - t_regYear;
		// A registration in the current year, or a later one, gives "不足1年".
		if (t_age < 1)
			return "不足1年";
		return t_age + "年";
	}

	public boolean isLeapYear(int year) {
		// Gregorian rule: 1900 is not a leap year, 2000 is.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * month从1开始；0为12月，13为1月
	 */
	public int getDaysOfMonth(boolean isLeapYear, int month) {
		// Folds month into 1..12: (0 + 11) % 12 + 1 = 12, (13 + 11) % 12 + 1 = 1, and 2 stays 2.
		switch ((month + 11) % 12 + 1) {
		case 2:
			return isLeapYear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			return 31;
		}
	}

	/**
	 * 某月1号是星期几，0为星期日
	 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar t_calendar = Calendar.getInstance();
		t_calendar.clear();
		t_calendar.set(year, month - 1, 1);
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
		return t_calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
