/*
 * Checks the screen where an owner closes and reopens rentable days on a two-month calendar: a
 * list of month rows, each holding a CalendarGridView whose cells are days. Helpers lay a month
 * row out at a fixed width so its grid has cells, map a date to its row and cell position, read a
 * red background as closed, tap cells, and save. Dates are built relative to today, so which days
 * start closed comes from the stub server's orders and disable_date for car 2001. Saving returns
 * the stored disable_date array as JSON text, to compare with the list days builds.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.find;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.GridView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.calendar.CalendarGridView;
import stubserver.StubServer;

public class ActivitySetRentableTimeTest extends JobTestBase {

	private static Activity openDates(ActivityOwnerCarsList list) {
		Activity t_dates = open(openRow(list, 0), R.id.cardetail31_rentabletime);
		// The month list gets its adapter only once the car's days have arrived, so this waits for
		// the data.
		waitUntil("the months", () -> ((ListView) t_dates.findViewById(R.id.listview_outer_rentabletime)).getAdapter() != null);
		return t_dates;
	}

	/** The day days after today; with a day of month, that day of the month after this one. */
	private static Calendar day(int days, int... dayOfNextMonth) {
		Calendar t_day = Calendar.getInstance();
		t_day.add(Calendar.DAY_OF_MONTH, days);
		// The days offset is applied first, so day(0, 15) is the 15th of the month after this one.
		if (dayOfNextMonth.length > 0) {
			t_day.set(Calendar.DAY_OF_MONTH, 1);
			t_day.add(Calendar.MONTH, 1);
			t_day.set(Calendar.DAY_OF_MONTH, dayOfNextMonth[0]);
		}
		return t_day;
	}

	/** The month's grid (0 this month, 1 the next) as its list row lays it out. */
	private static GridView grid(Activity dates, int month) {
		ListView t_months = dates.findViewById(R.id.listview_outer_rentabletime);
		View t_row = t_months.getAdapter().getView(month, null, t_months);
		// The row is measured and laid out at 480 pixels wide because no window does it here; a
		// grid only has child cells for getChildAt after layout.
		t_row.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		t_row.layout(0, 0, 480, t_row.getMeasuredHeight());
		return find(t_row, CalendarGridView.class);
	}

	/** The grid's cell position of that day: after the weekday of the 1st of its month. */
	private static int position(Calendar day) {
		Calendar t_first = (Calendar) day.clone();
		t_first.set(Calendar.DAY_OF_MONTH, 1);
		// Weeks start on Sunday, with blank cells before the 1st: if the 1st is a Wednesday,
		// DAY_OF_WEEK is 4, so the 1st is cell 3 and the 10th is cell 3 + 9 = 12.
		return t_first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
	}

	private static int month(Calendar day) {
		// Any day outside the current month is put in the second row, the only other month shown.
		return day.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? 0 : 1;
	}

	private static boolean closed(Activity dates, Calendar day) {
		return red(grid(dates, month(day)).getChildAt(position(day)));
	}

	private static boolean red(View cell) {
		// A cell counts as closed only if its background is a plain colour of exactly this red.
		return cell.getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) cell.getBackground()).getColor() == Color.rgb(0xff, 0x00, 0x33);
	}

	private static void tap(Activity dates, int month, int position) {
		GridView t_grid = grid(dates, month);
		t_grid.performItemClick(t_grid.getChildAt(position), position, position);
	}

	private static String save(Activity dates) throws Exception {
		click(dates, R.id.btn_save_rentabletime);
		waitForToast("设置成功");
		assertTrue(dates.isFinishing());
		// Compared as text, so order and format must match what days builds.
		return StubServer.state().car("2001").getJSONArray("disable_date").toString();
	}

	private static String days(Calendar... days) {
		JSONArray t_days = new JSONArray();
		for (Calendar t_day : days) {
			// yyyy-M-d writes month and day without leading zeros, so a month of 3 and a day of 5
			// end in -3-5.
			t_days.put(new SimpleDateFormat("yyyy-M-d").format(t_day.getTime()));
		}
		return t_days.toString();
	}

	@Test
	public void theOwnerClosesAndReopensDaysOfThisMonthAndTheNextAndTheyAreKept() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_dates = openDates(t_list);
		// Days 5, 6 and 10 from today start closed in car 2001's data, while the 15th of next
		// month starts open.
		assertEquals("true true true false", closed(t_dates, day(5)) + " " + closed(t_dates, day(6)) + " "
				+ closed(t_dates, day(10)) + " " + closed(t_dates, day(0, 15)));
		GridView t_grid = grid(t_dates, month(day(10)));
		// The cell view is kept to check below that a reused view is drawn anew.
		View t_closedCell = t_grid.getChildAt(position(day(10)));
		// Each tap toggles a day: day 10 is reopened and the 15th of next month is closed.
		tap(t_dates, month(day(10)), position(day(10)));
		tap(t_dates, 1, position(day(0, 15)));
		// drawn again as tapped, in a recycled cell too
		assertEquals("false true", closed(t_dates, day(10)) + " " + closed(t_dates, day(0, 15)));
		// Passing the old cell as convertView checks that the adapter clears the red when it
		// reuses a view.
		assertFalse(red(t_grid.getAdapter().getView(position(day(10)), t_closedCell, t_grid)));
		// The saved list keeps days 5 and 6, drops day 10 and adds the 15th.
		assertEquals(days(day(5), day(6), day(0, 15)), save(t_dates));
		assertFalse(StubServer.state().cleartext.contains("CarRegistration/doUpdateDisableDate"));

		// Opened again, the screen reads the stored days back from the server.
		Activity t_again = openDates(t_list);
		assertFalse(closed(t_again, day(10)));
		assertTrue(closed(t_again, day(0, 15)));
	}

	@Test
	public void aSingleClosedDayIsMarkedAndOnlyTheMonthsOwnDaysToggle() throws Exception {
		StubServer.state().orders.remove("3002");
		// The car's stored days are set to day 3 alone, with order 3002 removed above.
		StubServer.state().car("2001").put("disable_date", new JSONArray(days(day(3))));
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_dates = openDates(t_list);
		assertTrue(closed(t_dates, day(3)));
		ListView t_months = t_dates.findViewById(R.id.listview_outer_rentabletime);
		// Row 0's view is passed in to build row 1, so the month title must be rewritten when a
		// row is reused.
		View t_recycled = t_months.getAdapter().getView(1, t_months.getAdapter().getView(0, null, t_months), t_months);
		assertEquals(new SimpleDateFormat("yyyy年M月").format(day(0, 1).getTime()), texts(t_recycled, R.id.tv_current_month_rentable));
		Calendar t_last = day(0, 1);
		t_last.set(Calendar.DAY_OF_MONTH, t_last.getActualMaximum(Calendar.DAY_OF_MONTH));
		// One cell after the last day of next month, a cell that is not a day of that month;
		// tapping it must change nothing.
		tap(t_dates, 1, position(t_last) + 1);
		Calendar t_yesterday = day(-1);
		// Only tapped when yesterday is still in this month's row; a past day must not toggle
		// either.
		if (month(t_yesterday) == 0) {
			tap(t_dates, 0, position(t_yesterday));
		}
		// Neither tap changed anything, so only day 3 is saved.
		assertEquals(days(day(3)), save(t_dates));
	}

	/** When the server fails on the car's days, no calendar is shown whose saving would open them all. */
	@Test
	public void withoutTheCarsDaysNoCalendarIsShown() throws Exception {
		// An empty stop_time on order 3002 makes the server fail on the car's days.
		StubServer.state().order("3002").put("stop_time", "");
		Activity t_dates = open(openRow(openList("13800000003", "owner123", 3), 0), R.id.cardetail31_rentabletime);
		waitForToast("设置失败，请稍后重试");
		// No adapter means no calendar, and so nothing that could be saved.
		assertNull(((ListView) t_dates.findViewById(R.id.listview_outer_rentabletime)).getAdapter());
	}
}
