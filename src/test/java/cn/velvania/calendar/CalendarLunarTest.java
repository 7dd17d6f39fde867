package cn.velvania.calendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import cn.velvania.JobTestBase;

public class CalendarLunarTest extends JobTestBase {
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
}
