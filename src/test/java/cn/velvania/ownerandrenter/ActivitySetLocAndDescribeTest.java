/*
 * Covers the screen where the owner sets a car's pickup place, description and directions. The
 * test reaches it from the first car's detail screen through its basic info screen. It starts the
 * map screen from the intent that was asked for, moves the map's camera and confirms twice: first
 * to look the address up, then to return it. The result is handed back by hand and the texts are
 * submitted. The stub server's record and a freshly opened list then both show the new place.
 * addressIs sets the reverse geocoder's answer used here and by the location test.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.car;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeSearch;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.amap.ActivitySetLocation;
import stubserver.StubServer;

public class ActivitySetLocAndDescribeTest extends JobTestBase {

	/** The reverse geocoder's answer from now on. */
	static void addressIs(String line) {
		Address t_address = new Address(Locale.CHINA);
		t_address.setAddressLine(0, line);
		// setFromLocation makes later reverse lookups on the application's geocoder return this
		// single address, whatever point is asked for.
		shadowOf(GeocodeSearch.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(List.of(t_address));
	}

	@Test
	public void theMapsCentreBecomesTheCarsPlaceAndTheTextsAreStored() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_place = open(open(openRow(t_list, 0), R.id.cardetail31_alter_basicinfo), R.id.owner_setdetail_describe);
		// The stored address is shown after 交车地点: in its district-level form, as happens below
		// with the geocoder's full line.
		assertEquals("交车地点:福田区深南大道6008号", text(t_place, R.id.setloc_address));
		assertEquals("白色朗逸，车况良好，全险。", text(t_place, R.id.setloc_describe));
		// Set before the map screen confirms, so its lookup returns this line for whatever point
		// the camera is moved to.
		addressIs("广东省深圳市南山区科技南路18号");
		click(t_place, R.id.setloc_location);
		// The result is delivered later to this same request, so the place screen must have
		// started the map for a result.
		IntentForResult t_started = shadowOf(t_place).getNextStartedActivityForResult();
		assertEquals(18, t_started.requestCode);
		// The map screen is launched from the captured intent, as Android would.
		ActivitySetLocation t_map = launch(ActivitySetLocation.class, t_started.intent);
		AMap t_amap = ((MapView) t_map.findViewById(R.id.setlocation_map)).getMap();
		// The map opens centred on the car's stored latitude.
		assertEquals(22.5431, t_amap.getCameraPosition().target.latitude, 1e-9);
		// Moves the centre to 22.54, 113.95, the point the result must carry.
		t_amap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(22.54, 113.95)));
		click(t_map, R.id.setlocation_confirm);
		// The first confirm only starts the address lookup and asks the user to wait; it does not
		// set a result.
		assertEquals("正在获取地址，请稍候", lastToast());
		waitUntil("the address", () -> text(t_map, R.id.setlocation_address).equals("交车地点:广东省深圳市南山区科技南路18号"));
		// The second confirm, with the address known, sets the result.
		click(t_map, R.id.setlocation_confirm);
		Intent t_result = shadowOf(t_map).getResultIntent();
		assertEquals("22.54 113.95 广东省深圳市南山区科技南路18号", String.join(" ", t_result.getStringExtra("lat"),
				t_result.getStringExtra("lng"), t_result.getStringExtra("addr")));
		// Hands the map screen's result code and intent back to the place screen.
		shadowOf(t_place).receiveResult(t_started.intent, shadowOf(t_map).getResultCode(), t_result);
		// The province and city part is dropped for display, while the server below keeps the full
		// line.
		assertEquals("交车地点:南山区科技南路18号", text(t_place, R.id.setloc_address));

		type(t_place, R.id.setloc_describe, "黑色朗逸，新换轮胎。");
		type(t_place, R.id.setloc_howto, "地下停车场B2层。");
		click(t_place, R.id.setloc_submit);
		waitForToast("设置已成功提交到系统");
		assertFalse(StubServer.state().cleartext.contains("CarRegistration/doUpdateCarDescription"));
		// formattedAddress keeps the geocoder's full line, lat and lng the map point, description
		// and get_explain the two typed texts.
		assertEquals("广东省深圳市南山区科技南路18号 22.54 113.95 黑色朗逸，新换轮胎。 地下停车场B2层。",
				car("2001", "formattedAddress lat lng description get_explain"));
		// A fresh list reads the server again; row 0's address reflects the change while its price
		// of 180 stays.
		ActivityOwnerCarsList t_again = launch(ActivityOwnerCarsList.class);
		waitUntil("the list again", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		assertEquals("http://www.rental.example/Uploads/car/red_s.jpg 大众 自动档 粤BA1234 180/天 审核成功 南山区科技南路18号",
				ActivityOwnerCarsListTest.row(t_again, 0));
	}
}
