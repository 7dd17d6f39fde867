/*
 * Tests the dates screen reached from a car page, where each row of an outer ListView holds a
 * month header and a GridView inside a ViewFlipper. The first two tests seed orders in the stub
 * server, open a car page, tap its rentable-time button and launch ActivityCheckRentTime with the
 * intent the page started. The helpers header, grid, cell and markedCells read those rows, and
 * colour turns a cell's background into an int that can be compared with RENTED. The third test
 * builds AdapterCheckRentTime directly, asking for month 13, and walks all 42 of its cells.
 */
package cn.velvania.cardetailpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.calendar.CalendarLunar;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.intercloudcars.FragmentSelectCarsTest;
import stubserver.StubServer;

/** The screen is tall enough here to lay out both months. */
@Config(qualifiers = "h1600dp")
public class ActivityCheckRentTimeTest extends JobTestBase {
	/**
	 * The colours the screen is expected to paint for a rented cell and for today's cell; a cell
	 * without a ColorDrawable background reads as 0 through colour.
	 */
	private static final int RENTED = Color.rgb(255, 0, 51);
	private static final int TODAY = Color.rgb(51, 204, 153);

	/** This month and the next; the car's one rented day marked, today marked, past days grey; 关闭 closes. */
	@Test
	public void theDatesScreenShowsThisMonthAndTheNextWithTheRentedDay() throws Exception {
		// The order falls on the 15th of next month at 10:00 and its stop time is eight hours
		// later, at 18:00 the same day, so exactly one cell of the second month should be marked.
		Calendar t_day = Calendar.getInstance();
		t_day.add(Calendar.MONTH, 1);
		t_day.set(Calendar.DAY_OF_MONTH, 15);
		t_day.set(Calendar.HOUR_OF_DAY, 10);
		// The stub stores start and stop times as strings of epoch seconds, hence the division by
		// 1000.
		long t_start = t_day.getTimeInMillis() / 1000;
		// A flag "4" order, which the screen is expected to mark, unlike the flag "6" order in the
		// next test.
		StubServer.state().orders.put("3009", new JSONObject().put("id", "3009").put("member_id", "1001").put("car_id", "2005")
				.put("flag", "4").put("start_time", String.valueOf(t_start)).put("stop_time", String.valueOf(t_start + 8 * 3600)));

		ActivityCarDetailForAll t_page = ActivityCarDetailForAllTest.openCarPage("350￥/天");
		click(t_page, R.id.car_detail_check_rentabletime);
		ActivityCheckRentTime t_screen = launch(ActivityCheckRentTime.class, waitForStarted(t_page));
		ListView t_months = (ListView) t_screen.findViewById(R.id.listview_outer_rentabletime);
		// Only laid-out rows count as children, so this relies on the h1600dp qualifier giving
		// enough height for both months.
		assertEquals(2, t_months.getChildCount());

		Calendar t_now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added; the expected header ends in a tab.
		assertEquals(t_now.get(Calendar.YEAR) + "年" + (t_now.get(Calendar.MONTH) + 1) + "月\t", header(t_months, 0));
		assertEquals(t_day.get(Calendar.YEAR) + "年" + (t_day.get(Calendar.MONTH) + 1) + "月\t", header(t_months, 1));

		View t_rented = cell(t_months, 1, t_day);
		assertEquals("15", ((TextView) t_rented.findViewById(R.id.tvtext)).getText().toString());
		assertEquals(RENTED, colour(t_rented.getBackground()));
		// The order starts and stops on one day, so only one RENTED cell may appear in the next
		// month's grid.
		assertEquals(1, markedCells(t_months, 1));

		View t_today = cell(t_months, 0, t_now);
		assertEquals(TODAY, colour(t_today.getBackground()));
		assertEquals(Color.WHITE, ((TextView) t_today.findViewById(R.id.tvtext)).getCurrentTextColor());
		GridView t_grid = grid(t_months, 0);
		// The cell just before today's is expected to be a past day, drawn with grey text.
		View t_before = t_grid.getChildAt(t_grid.indexOfChild(t_today) - 1);
		assertEquals(Color.GRAY, ((TextView) t_before.findViewById(R.id.tvtext)).getCurrentTextColor());

		// a row the list hands back for the next month shows that month
		t_months.getAdapter().getView(1, t_months.getChildAt(0), t_months);
		// getView(1, …) is given row 0's view to reuse, so row 0's header must now read the second
		// month's header rather than keep its own.
		assertEquals(header(t_months, 1), header(t_months, 0));

		click(t_screen, R.id.car_detail_close_rentable);
		// Tapping the close button must finish the screen.
		assertTrue(t_screen.isFinishing());
	}

	/**
	 * The car page hands on the days of the car's orders and the owner's closed days; a car with none (its cancelled
	 * orders left aside) hands on the page's "no rented days" mark, and the dates screen then marks no day.
	 */
	@Test
	public void theCarPageHandsOnTheRentedDaysOrItsMarkForNone() throws Exception {
		ListView t_list = FragmentSelectCarsTest.openCarList(4);
		ActivityCarDetailForAll t_page = ActivityCarDetailForAllTest.openCarPage(t_list, "180￥/天");
		click(t_page, R.id.car_detail_check_rentabletime);
		// The car page stores the days of the car's orders and the owner's closed days under this
		// key, as year-month-day strings without zero padding (see dayFromToday).
		assertEquals(List.of(dayFromToday(5), dayFromToday(6), dayFromToday(10)),
				IntentHelper.getObjectForKey("intent_car_rentable_time_arrlist"));

		// A flag "6" order for the car whose page is opened next. The test expects that page to
		// hand on only the "no rented days" mark, so this order is left out of the rented days.
		StubServer.state().orders.put("3009", new JSONObject().put("id", "3009").put("member_id", "1001").put("car_id", "2006")
				.put("flag", "6").put("start_time", String.valueOf(System.currentTimeMillis() / 1000 + 86400))
				.put("stop_time", String.valueOf(System.currentTimeMillis() / 1000 + 2 * 86400)));
		t_page = ActivityCarDetailForAllTest.openCarPage(t_list, "650￥/天");
		click(t_page, R.id.car_detail_check_rentabletime);
		ActivityCheckRentTime t_screen = launch(ActivityCheckRentTime.class, waitForStarted(t_page));
		// The list holds exactly the one mark, not nothing.
		assertEquals(List.of(ActivityCarDetailForAll.UNRENTAL_LIST_EMPTY), t_screen.mUnRentDayList);
		ListView t_months = (ListView) t_screen.findViewById(R.id.listview_outer_rentabletime);
		// With only the mark handed on, neither month may have a cell painted RENTED.
		assertEquals(0, markedCells(t_months, 0) + markedCells(t_months, 1));
	}

	/** A month after December is January of the next year: its days, its lunar dates and its rented days. */
	@Test
	public void theMonthAfterDecemberIsJanuaryOfTheNextYear() {
		// Passing the year before t_year together with month 13 asks the adapter for the month
		// after December, which must come out as January of t_year.
		int t_year = Calendar.getInstance().get(Calendar.YEAR) + 2;
		// One rented day inside that January, on the 15th, and one on the 31st of the December
		// before, which can show among the leading cells but must stay unmarked because it lies
		// outside the shown month.
		ArrayList<String> t_rented = new ArrayList<String>(List.of(t_year + "-1-15", (t_year - 1) + "-12-31"));
		AdapterCheckRentTime t_january = new AdapterCheckRentTime(RuntimeEnvironment.getApplication(), null, t_rented, 0, 0,
				t_year - 1, 13, 1);
		assertEquals(t_year + "|1", t_january.getShowYear() + "|" + t_january.getShowMonth());

		Calendar t_first = Calendar.getInstance();
		t_first.clear();
		t_first.set(t_year, Calendar.JANUARY, 1);
		// DAY_OF_WEEK runs from Sunday as 1, so the grid starts on Sunday. For example, if January
		// 1 is a Wednesday (4), t_start is 3 and cells 0 to 2 hold the 29th to the 31st of
		// December.
		int t_start = t_first.get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals(t_start, t_january.getStartPositon());
		// 42 cells, six weeks of seven days, covering leading and trailing days of the
		// neighbouring months.
		for (int i = 0; i < 42; i++) {
			Calendar t_date = (Calendar) t_first.clone();
			t_date.add(Calendar.DAY_OF_MONTH, i - t_start);
			// Each cell's text is the day and the lunar date joined by a literal dot, so the regex
			// escapes it.
			String[] t_cell = t_january.getDateByClickItem(i).split("\\.");
			assertEquals(String.valueOf(t_date.get(Calendar.DAY_OF_MONTH)), t_cell[0]);
			assertEquals(new CalendarLunar().getLunarDate(t_date.get(Calendar.YEAR), t_date.get(Calendar.MONTH) + 1,
					t_date.get(Calendar.DAY_OF_MONTH), false), t_cell[1]);
			int t_colour = colour(t_january.getView(i, null, null).getBackground());
			// The 15th sits at t_start + 15 - 1, so that cell alone may be RENTED and every other
			// cell must have no ColorDrawable background.
			assertEquals(t_cell[0] + " of cell " + i, i == t_start + 14 ? RENTED : 0, t_colour);
		}
	}

	private static String dayFromToday(int days) {
		Calendar t_day = Calendar.getInstance();
		t_day.add(Calendar.DAY_OF_MONTH, days);
		// The format matches the stored rented days: for example, the 7th of March gives "…-3-7",
		// not "…-03-07".
		return t_day.get(Calendar.YEAR) + "-" + (t_day.get(Calendar.MONTH) + 1) + "-" + t_day.get(Calendar.DAY_OF_MONTH);
	}

	private static String header(ListView months, int row) {
		return ((TextView) months.getChildAt(row).findViewById(R.id.tv_current_month_rentable)).getText().toString();
	}

	private static GridView grid(ListView months, int row) {
		// The month's grid is taken as the ViewFlipper's first child.
		return (GridView) ((ViewFlipper) months.getChildAt(row).findViewById(R.id.flipper_month_rentable)).getChildAt(0);
	}

	/** The cell of this date in the month of the row. */
	private static View cell(ListView months, int row, Calendar date) {
		Calendar t_first = (Calendar) date.clone();
		t_first.set(Calendar.DAY_OF_MONTH, 1);
		// The position is the weekday offset of the 1st plus the day minus one. For example, in a
		// month whose 1st is a Wednesday (4), the 15th sits at 3 + 14 = 17.
		return grid(months, row).getChildAt(t_first.get(Calendar.DAY_OF_WEEK) - 1 + date.get(Calendar.DAY_OF_MONTH) - 1);
	}

	private static int markedCells(ListView months, int row) {
		GridView t_grid = grid(months, row);
		int t_count = 0;
		for (int i = 0; i < t_grid.getChildCount(); i++) {
			// Only laid-out children are counted, so the whole month must be on screen.
			t_count += colour(t_grid.getChildAt(i).getBackground()) == RENTED ? 1 : 0;
		}
		return t_count;
	}

	private static int colour(Drawable background) {
		// instanceof is false for null, so a cell with no background also yields 0.
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}
}
