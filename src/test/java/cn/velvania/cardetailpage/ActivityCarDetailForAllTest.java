/*
 * Opens car pages from the car list and checks what ActivityCarDetailForAll shows, where its
 * buttons lead, and that it survives being closed while still loading. The two openCarPage helpers
 * find a list row by its day-price text, click it, launch the started intent and wait until the
 * day price is filled in. texts joins several views' texts with '|' so that one assert covers
 * them. logIn runs ActivityLogin to its success toast, which changes what the rent button does on
 * its next click.
 */
package cn.velvania.cardetailpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.android.volley.toolbox.NetworkImageView;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.alipay.ActivityRentalPage;
import cn.velvania.amap.ActRenterCheckLoc;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.intercloudcars.FragmentSelectCarsTest;
import cn.velvania.ownerandrenter.ActivitySubmitIdentity;
import cn.velvania.registerandlogin.ActivityLogin;
import stubserver.StubServer;

public class ActivityCarDetailForAllTest extends JobTestBase {

	/** A row of the car list opens the car's page: photos, prices, place, the car's and the owner's data. */
	@Test
	public void aRowOfTheListOpensTheCarsPage() {
		ActivityCarDetailForAll t_page = openCarPage("180￥/天");
		assertEquals("大众(粤B 送车上门)", text(t_page, R.id.car_detail_car_brandandnum));
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.car_detail_recommand).getVisibility());
		// The hour and week prices match 180 / 8 = 22.50 and 180 × 6 = 1080.
		assertEquals("180|22.50|1080", text(t_page, R.id.car_detail_day_price) + "|" + text(t_page, R.id.car_detail_hour_price)
				+ "|" + text(t_page, R.id.car_detail_week_price));
		assertEquals("福田区深南大道6008号 >", text(t_page, R.id.car_detail_location_text));
		// The car's age is worked out from the current year, so the expected text follows the
		// clock.
		assertEquals("档位：自动档|排量：1.6L-2.0L或1.6T及以下|里程1-3万公里|车龄" + (Calendar.getInstance().get(Calendar.YEAR) - 2012)
				+ "年|可载人数：5座|有导航仪|有外接mp3", texts(t_page, R.id.car_detail_isauto, R.id.car_detail_capacity,
				R.id.car_detail_mileage, R.id.car_detail_carage, R.id.car_detail_load, R.id.car_detail_gps, R.id.car_detail_mp3));
		assertEquals("李强|白色朗逸，车况良好，全险。|取车请带身份证和驾驶证，还车时油量与取车时一致。",
				texts(t_page, R.id.car_detail_ownername, R.id.car_detail_descript, R.id.car_detail_mustknown));

		ViewPager t_slider = (ViewPager) t_page.findViewById(R.id.slider_viewpager);
		assertEquals(4, t_slider.getAdapter().getCount());
		// Timing starts only once the first photo has loaded.
		waitUntil("the first photo", () -> ((NetworkImageView) t_slider.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		// the photos turn every 2 s, each shown once
		long[] t_shownAt = new long[4];
		t_slider.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Each selected position records when it was shown; a position shown again would
				// overwrite its time.
				t_shownAt[position] = System.nanoTime();
			}
		});
		waitUntil("the third photo", () -> t_shownAt[2] != 0);
		// Positions 1 and 2 must both have been shown, less than 3 s apart; the message gives the
		// gap in ms.
		assertTrue((t_shownAt[2] - t_shownAt[1]) / 1000000 + " ms", t_shownAt[1] != 0 && t_shownAt[2] - t_shownAt[1] < 3000000000L);

		click(t_page, R.id.car_detail_call_service);
		Intent t_dial = shadowOf(t_page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, t_dial.getAction());
		assertEquals("tel:4000000000", t_dial.getDataString());
	}

	/** The page tells apart the places with delivery (罗湖, 福田, 南山) and the gearbox and extras of each car. */
	@Test
	public void anotherCarShowsItsOwnDeliveryGearboxAndExtras() {
		ListView t_list = FragmentSelectCarsTest.openCarList(4);
		// The same list is reused for both cars; openCarPage taps a row in it each time.
		ActivityCarDetailForAll t_page = openCarPage(t_list, "88￥/天");
		assertEquals("大众(粤B 送车上门)", text(t_page, R.id.car_detail_car_brandandnum));
		// This car's recommend badge is hidden.
		assertEquals(View.GONE, t_page.findViewById(R.id.car_detail_recommand).getVisibility());
		assertEquals("档位：手动档|无导航仪|无外接MP3|王芳", texts(t_page, R.id.car_detail_isauto, R.id.car_detail_gps,
				R.id.car_detail_mp3, R.id.car_detail_ownername));

		t_page = openCarPage(t_list, "650￥/天");
		assertEquals("宝马(粤B***)", text(t_page, R.id.car_detail_car_brandandnum));
		assertEquals("宝安区新安四路88号 >", text(t_page, R.id.car_detail_location_text));
	}

	/** 车辆位置 shows the car's marker at its place, the map centred on it. */
	@Test
	public void theCarsPlaceIsShownOnTheMap() {
		ActivityCarDetailForAll t_page = openCarPage("350￥/天");
		click(t_page, R.id.car_detail_car_location);
		ActRenterCheckLoc t_place = launch(ActRenterCheckLoc.class, waitForStarted(t_page));
		AMap t_map = ((MapView) t_place.findViewById(R.id.amap_main_map)).getMap();
		List<Marker> t_markers = t_map.getMapScreenMarkers();
		assertEquals(1, t_markers.size());
		assertEquals(new LatLng(22.5405, 113.9534), t_markers.get(0).getPosition());
		assertEquals(new LatLng(22.5405, 113.9534), t_map.getCameraPosition().target);
		// The camera is centred on the car at zoom 16, with no tolerance.
		assertEquals(16f, t_map.getCameraPosition().zoom, 0f);

		// 定位 moves the map to the phone
		simulateFix(22.5330, 114.0500);
		idle(100);
		click(t_place, R.id.amap_locate);
		assertEquals(new LatLng(22.5330, 114.0500), t_map.getCameraPosition().target);
	}

	/** Leaving the page before its data arrive (a slow network) ends it without a crash. */
	@Test
	public void leavingThePageBeforeItsDataArrive() {
		ListView t_list = FragmentSelectCarsTest.openCarList(4);
		t_list.performItemClick(null, 0, 0);
		Intent t_next = waitForStarted((Activity) t_list.getContext());
		// Latency is raised only after the list's load and the intent are done, so the page's own
		// requests are slowed and still pending when it is destroyed.
		StubServer.state().latencyMs = 1000;
		// The whole lifecycle runs without idling, so no response arrives before destroy.
		Robolectric.buildActivity(ActivityCarDetailForAll.class, t_next).setup().pause().stop().destroy();
	}

	/** 我要租车 asks a visitor to log in, sends an unverified renter to the papers, a verified one to the rental page. */
	@Test
	public void rentingTheCarNeedsAVerifiedRenter() throws Exception {
		ActivityCarDetailForAll t_page = openCarPage("180￥/天");
		click(t_page, R.id.btn_rent_the_car);
		// A visitor who taps rent is sent to the login screen.
		Intent t_login = waitForStarted(t_page);
		assertEquals(ActivityLogin.class.getName(), t_login.getComponent().getClassName());

		// Logs in through the started login intent, as a user whose renter check has not passed.
		logIn(t_login, "13800000002", "newbie123");
		click(t_page, R.id.btn_rent_the_car);
		assertEquals(ActivitySubmitIdentity.class.getName(), waitForStarted(t_page).getComponent().getClassName());
		assertEquals("对不起，您的租客认证未通过，请先进行认证", lastToast());

		// An empty intent is enough here, since logIn needs only the screen.
		logIn(new Intent(), "13800000001", "renter123");
		click(t_page, R.id.btn_rent_the_car);
		assertEquals(ActivityRentalPage.class.getName(), waitForStarted(t_page).getComponent().getClassName());
		// The rental page receives the car through the IntentHelper key.
		assertEquals("2001", ((JSONObject) IntentHelper.getObjectForKey("intent_car_info_json")).getString("car_id"));
	}

	/** Opens the car list, taps the row with this price and waits until the car's page is built. */
	static ActivityCarDetailForAll openCarPage(String price) {
		return openCarPage(FragmentSelectCarsTest.openCarList(4), price);
	}

	/** Back on the car list, taps the row with this price and waits until the car's page is built. */
	static ActivityCarDetailForAll openCarPage(ListView list, String price) {
		FragmentSelectCarsTest.rows(list);
		// Only rows currently laid out as children are searched; a price not among them starts
		// nothing.
		for (int i = 0; i < list.getChildCount(); i++) {
			View t_row = list.getChildAt(i);
			TextView t_price = (TextView) t_row.findViewById(R.id.select_car_day_price);
			// Every row with a matching price is clicked, so duplicate prices would produce more
			// than one item click.
			if (t_price != null && t_price.getText().toString().equals(price)) {
				list.performItemClick(t_row, i, i);
			}
		}
		Intent t_next = waitForStarted((Activity) list.getContext());
		ActivityCarDetailForAll t_page = launch(ActivityCarDetailForAll.class, t_next);
		// The day price stays empty until the car's data have arrived.
		waitUntil("the car page", () -> !text(t_page, R.id.car_detail_day_price).equals(""));
		return t_page;
	}

	private static void logIn(Intent intent, String phone, String password) {
		ActivityLogin t_login = launch(ActivityLogin.class, intent);
		type(t_login, R.id.login_input_number, phone);
		type(t_login, R.id.login_input_pwd, password);
		click(t_login, R.id.login_button);
		waitForToast("登录成功");
		assertTrue(t_login.isFinishing());
	}

	private static String texts(Activity activity, int... ids) {
		StringBuilder t_sb = new StringBuilder();
		for (int t_id : ids) {
			// The separator goes before every text but the first; if the first text is empty, the
			// second gets no separator either.
			t_sb.append(t_sb.length() > 0 ? "|" : "").append(text(activity, t_id));
		}
		return t_sb.toString();
	}
}
