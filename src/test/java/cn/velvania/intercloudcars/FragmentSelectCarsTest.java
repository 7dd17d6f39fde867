package cn.velvania.intercloudcars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.amap.AmapGps;
import cn.velvania.intercloudcars.spinner.DataHolder;
import cn.velvania.amap.LatLngPair;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class FragmentSelectCarsTest extends JobTestBase {

	@After
	public void forgetTheFix() {
		AmapGps.getInstance().setLatLngPair(null);
	}

	/** The first tab lists the approved cars from the phone's position, recommended ones first, then the nearest. */
	@Test
	public void theFirstTabListsTheApprovedCarsAroundThePhone() {
		AmapGps.getInstance().setLatLngPair(new LatLngPair(22.5405, 113.9534));
		// a car without a cover photo is listed too
		StubServer.state().car("2004").remove("cover");
		ListView t_list = openCarList(4);
		assertEquals(List.of("大众 帕萨特|350￥/天|粤B|自动档|南山区科技园科苑路15号|距离 0.0km|推荐",
				"大众 朗逸|180￥/天|粤B|自动档|福田区深南大道6008号|距离 10.7km|推荐",
				"宝马 5系|650￥/天|粤B|自动档|宝安区新安四路88号|距离 7.3km|",
				"大众 朗逸|88￥/天|粤B|手动档|罗湖区人民南路2008号|距离 16.9km|"), rows(t_list));
		NetworkImageView t_photo = (NetworkImageView) t_list.getChildAt(1).findViewById(R.id.order_renter_carthumb);
		waitUntil("the second row's photo (red_s.jpg)", () -> t_photo.getDrawable() instanceof BitmapDrawable
				&& Color.red(((BitmapDrawable) t_photo.getDrawable()).getBitmap().getPixel(60, 45)) > 150);
	}

	/** Without a fix the list is asked for from the position saved by an earlier start (the default is used below). */
	@Test
	public void withoutAFixTheSavedPositionIsPosted() {
		RuntimeEnvironment.getApplication().getSharedPreferences("GPS_PREFRENCE", Context.MODE_PRIVATE).edit()
				.putString("LATITUDE", "22.5405").putString("LONGITUDE", "113.9534").commit();
		ListView t_list = openCarList(4);
		assertTrue(rows(t_list).get(0), rows(t_list).get(0).startsWith("大众 帕萨特|350￥/天|粤B|自动档|南山区科技园科苑路15号|距离 0.0km"));
	}

	/** The list shows ten cars and the rest when scrolled to its end, the eleventh one too. */
	@Test
	public void scrollingToTheEndShowsTheNextCars() throws Exception {
		for (int i = 1; i <= 7; i++) {
			JSONObject t_car = new JSONObject(StubServer.state().car("2004").toString());
			t_car.put("car_id", "209" + i).put("id", "209" + i).put("price_day", String.valueOf(90 + i));
			StubServer.state().cars.put("209" + i, t_car);
		}
		ListView t_list = openCarList(10);
		idle(500);
		assertEquals(10, t_list.getAdapter().getCount() - 1);
		t_list.setSelection(t_list.getAdapter().getCount() - 1);
		waitForRows(t_list, 11);
	}

	/** Each spinner reloads the list by its own rule (from the code's default position, by 福田); a choice with no car says so. */
	@Test
	public void theSpinnersFilterAndSortTheList() {
		AmapGps.getInstance().setLatLngPair(null);
		ListView t_list = openCarList(4);
		long t_threads = volleyThreads();

		pick(t_list, R.id.frg_selectcar_price, "101-200元");
		waitForRows(t_list, 1);
		assertEquals(List.of("大众 朗逸|180￥/天"), brandsAndPrices(t_list));

		pick(t_list, R.id.frg_selectcar_area, "南山区");
		waitForRows(t_list, 1);
		assertEquals(List.of("大众 帕萨特|350￥/天"), brandsAndPrices(t_list));

		pick(t_list, R.id.frg_selectcar_com, "价格最低");
		waitForRows(t_list, 4);
		assertEquals(List.of("大众 朗逸|88￥/天", "大众 朗逸|180￥/天", "大众 帕萨特|350￥/天", "宝马 5系|650￥/天"),
				brandsAndPrices(t_list));

		pick(t_list, R.id.frg_selectcar_com, "离我最近");
		waitForRows(t_list, 4);
		assertEquals("大众 朗逸|180￥/天", brandsAndPrices(t_list).get(0));
		assertEquals("宝马 5系|650￥/天", brandsAndPrices(t_list).get(3));

		ShadowToast.reset();
		pick(t_list, R.id.frg_selectcar_area, "盐田区");
		waitForToast("没有相关车辆");
		assertEquals(0, t_list.getAdapter().getCount() - 1);
		// each load's request queue ends with its answer
		waitUntil("the loads' threads ended", () -> volleyThreads() <= t_threads);
	}

	/** A list the server doesn't answer in time says so, and a filter loads it again. */
	@Test
	public void aListNotAnsweredInTimeSaysSoAndAFilterLoadsItAgain() {
		StubServer.state().latencyMs = 3000;
		ListView t_list = (ListView) launch(ActivityMain.class).findViewById(R.id.cars_list_view);
		waitForToast("由于网络原因，获取车辆失败，请稍后重试");
		assertEquals(View.GONE, t_list.getAdapter().getView(0, null, t_list).getVisibility());
		StubServer.state().latencyMs = 0;
		pick(t_list, R.id.frg_selectcar_com, "价格最低");
		waitForRows(t_list, 4);
	}

	/** Opens the main screen and waits for its car list to hold count cars. */
	public static ListView openCarList(int count) {
		ListView t_list = waitForRows((ListView) launch(ActivityMain.class).findViewById(R.id.cars_list_view), count);
		// once laid out, the spinners tell their first choice, which loads the list once more; their answers
		// are let in before the test picks (a user's tap comes long after them), else one could follow the pick
		idle(500);
		long t_end = System.currentTimeMillis() + 300;
		waitUntil("the spinners' loads answered", () -> System.currentTimeMillis() > t_end);
		return waitForRows(t_list, count);
	}

	/** Waits until the list holds count cars (its footer left aside). */
	private static ListView waitForRows(ListView list, int count) {
		waitUntil(count + " cars listed", () -> list.getAdapter().getCount() - 1 == count);
		return list;
	}

	private static void pick(ListView list, int spinnerId, String name) {
		Spinner t_spinner = (Spinner) list.getRootView().findViewById(spinnerId);
		// the spinner as on the phone: it tells its listener once, after the next layout (Robolectric's own
		// shadow would tell it a second time at once)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			for (int i = 0; i < t_spinner.getCount(); i++) {
				if (((DataHolder) t_spinner.getItemAtPosition(i)).getName().equals(name)) {
					t_spinner.setSelection(i);
				}
			}
			idle(100);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/** The rows' texts, the list laid out tall enough to show them all. */
	public static List<String> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> t_rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View t_row = list.getChildAt(i);
			t_rows.add(text(t_row, R.id.select_car_brand) + "|" + text(t_row, R.id.select_car_day_price) + "|"
					+ text(t_row, R.id.select_car_car_num) + "|" + text(t_row, R.id.select_car_is_auto) + "|"
					+ text(t_row, R.id.select_car_car_addr) + "|" + text(t_row, R.id.select_car_distance) + "|"
					+ (t_row.findViewById(R.id.select_car_recommand).getVisibility() == View.VISIBLE ? "推荐" : ""));
		}
		return t_rows;
	}

	private static List<String> brandsAndPrices(ListView list) {
		List<String> t_rows = new ArrayList<String>();
		for (String t_row : rows(list)) {
			t_rows.add(t_row.substring(0, t_row.indexOf('|', t_row.indexOf('|') + 1)));
		}
		return t_rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
