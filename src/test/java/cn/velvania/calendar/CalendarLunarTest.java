package cn.velvania.calendar;

import static org.junit.Assert.assertEquals;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

import org.junit.Test;

import cn.velvania.JobTestBase;

public class CalendarLunarTest extends JobTestBase {
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String[] DAYS = { "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十", "十一", "十二",
			"十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九",
			"三十" };

	/** The new years of 2020 to 2035, leap months, a year without 三十, the days beside a year, the years' names. */
	@Test
	public void knownLunarDates() {
		CalendarLunar t_lunar = new CalendarLunar();
		String[] t_newYears = { "2020-1-25", "2021-2-12", "2022-2-1", "2023-1-22", "2024-2-10", "2025-1-29", "2026-2-17",
				"2027-2-6", "2028-1-26", "2029-2-13", "2030-2-3", "2031-1-23", "2032-2-11", "2033-1-31", "2034-2-19", "2035-2-8" };
		for (String t_day : t_newYears) {
			String[] t_ymd = t_day.split("-");
			assertEquals(t_day, "正月", t_lunar.getLunarDate(Integer.parseInt(t_ymd[0]), Integer.parseInt(t_ymd[1]),
					Integer.parseInt(t_ymd[2]), false));
		}
		assertEquals("初一", t_lunar.getLunarDate(2027, 2, 6, true));
		assertEquals("闰四月", t_lunar.getLunarDate(2020, 5, 23, false));
		assertEquals("闰二月", t_lunar.getLunarDate(2023, 3, 22, false));
		assertEquals("闰六月", t_lunar.getLunarDate(2025, 7, 25, false));
		assertEquals(6, t_lunar.leapMonth);
		assertEquals("廿九", t_lunar.getLunarDate(2026, 2, 16, false));
		assertEquals("十五", t_lunar.getLunarDate(2026, 9, 25, false));
		// month 0 and 13 are December of the year before and January of the year after
		assertEquals(t_lunar.getLunarDate(2026, 12, 31, false), t_lunar.getLunarDate(2027, 0, 31, false));
		assertEquals(t_lunar.getLunarDate(2027, 1, 1, false), t_lunar.getLunarDate(2026, 13, 1, false));
		assertEquals("马|丙午|羊|丁未", t_lunar.animalsYear(2026) + "|" + t_lunar.cyclical(2026) + "|"
				+ t_lunar.animalsYear(2027) + "|" + t_lunar.cyclical(2027));
	}

	/**
	 * Every day from 2019 to January 2027 agrees with ICU's Chinese calendar (which misplaces a few months whose new moon
	 * falls close to midnight in Beijing, among them 2027's new year: the known dates above hold those).
	 */
	@Test
	public void everyDayAgreesWithTheChineseCalendarOfIcu() {
		CalendarLunar t_lunar = new CalendarLunar();
		Calendar t_day = Calendar.getInstance();
		t_day.clear();
		t_day.set(2019, Calendar.JANUARY, 1, 12, 0);
		ChineseCalendar t_icu = new ChineseCalendar();
		while (t_day.get(Calendar.YEAR) < 2027 || t_day.get(Calendar.MONTH) == Calendar.JANUARY) {
			t_icu.setTime(t_day.getTime());
			int t_month = t_icu.get(ChineseCalendar.MONTH);
			int t_date = t_icu.get(ChineseCalendar.DAY_OF_MONTH);
			String t_expected = t_date == 1 ? (t_icu.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + MONTHS[t_month] + "月"
					: DAYS[t_date - 1];
			assertEquals(t_day.getTime().toString(), t_expected, t_lunar.getLunarDate(t_day.get(Calendar.YEAR),
					t_day.get(Calendar.MONTH) + 1, t_day.get(Calendar.DAY_OF_MONTH), false));
			t_day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
}
