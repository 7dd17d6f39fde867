package cn.velvania.calendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The Chinese lunar calendar for 1900-01-31 (正月初一 of 1900) to the end of 2100.
 * Each entry of LUNAR_INFO is one lunar year: bits 15..4 tell months 1..12 long (30 days) or short
 * (29), the low 4 bits name the leap month (0 for none), and bit 16 makes the leap month long.
 */
public class CalendarLunar {
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
		0x0d520 // 2100
	};
	private static final String[] GAN = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
	private static final String[] ZHI = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
	private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
	private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
	private static final String[] DAY_UNITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
	private static final long MILLIS_OF_DAY = 24L * 60 * 60 * 1000;

	/** The leap month of the lunar year of the last date given to getLunarDate, 0 when it has none. */
	public int leapMonth = 0;
	private int mLunarMonth;
	private int mLunarDay;
	private boolean mIsLeap;

	private static int leapMonthOfYear(int lunarYear) {
		return LUNAR_INFO[lunarYear - 1900] & 0xf;
	}

	private static int leapDays(int lunarYear) {
		if (leapMonthOfYear(lunarYear) == 0) {
			return 0;
		}
		return (LUNAR_INFO[lunarYear - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int lunarYear, int month) {
		return (LUNAR_INFO[lunarYear - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	private static int yearDays(int lunarYear) {
		int t_sum = 12 * 29;
		for (int t_bit = 0x8000; t_bit > 0x8; t_bit >>= 1) {
			if ((LUNAR_INFO[lunarYear - 1900] & t_bit) != 0) {
				t_sum++;
			}
		}
		return t_sum + leapDays(lunarYear);
	}

	private static long utcMillis(int year, int month, int day) {
		Calendar t_cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		t_cal.clear();
		// Lenient: month 0 is December of the year before, 13 is January of the year after.
		t_cal.set(year, month - 1, day);
		return t_cal.getTimeInMillis();
	}

	/** Works out the lunar year, month and day of a Gregorian date (1-based month). */
	private void solve(int year, int month, int day) {
		int t_offset = (int) ((utcMillis(year, month, day) - utcMillis(1900, 1, 31)) / MILLIS_OF_DAY);
		int t_year = 1900;
		while (t_offset >= yearDays(t_year)) {
			t_offset -= yearDays(t_year);
			t_year++;
		}
		int t_leap = leapMonthOfYear(t_year);
		int t_month = 1;
		boolean t_isLeap = false;
		while (true) {
			int t_days = t_isLeap ? leapDays(t_year) : monthDays(t_year, t_month);
			if (t_offset < t_days) {
				break;
			}
			t_offset -= t_days;
			if (!t_isLeap && t_month == t_leap) {
				t_isLeap = true;
			} else {
				t_isLeap = false;
				t_month++;
			}
		}
		mLunarMonth = t_month;
		mLunarDay = t_offset + 1;
		mIsLeap = t_isLeap;
		leapMonth = t_leap;
	}

	private static String dayName(int day) {
		if (day == 10) {
			return "初十";
		}
		if (day == 20) {
			return "二十";
		}
		if (day == 30) {
			return "三十";
		}
		return DAY_TENS[day / 10] + DAY_UNITS[(day - 1) % 10];
	}

	/**
	 * The lunar day of a Gregorian date (1-based month; 0 and 13 fall in the years beside), e.g.
	 * "初二", "十五", "廿三". On the first day of a lunar month the month is named instead ("正月",
	 * "闰六月") unless onlyDay is true. The text never holds a ".".
	 */
	public String getLunarDate(int year, int month, int day, boolean onlyDay) {
		solve(year, month, day);
		if (mLunarDay == 1 && !onlyDay) {
			return (mIsLeap ? "闰" : "") + MONTH_NAMES[mLunarMonth - 1] + "月";
		}
		return dayName(mLunarDay);
	}

	/** The zodiac animal of a Gregorian year, e.g. 2026 gives "马". */
	public String animalsYear(int year) {
		return ANIMALS[(year - 4) % 12];
	}

	/** The stem-branch name of a Gregorian year, e.g. 2026 gives "丙午". */
	public String cyclical(int year) {
		int t_num = year - 1900 + 36;
		return GAN[t_num % 10] + ZHI[t_num % 12];
	}
}
