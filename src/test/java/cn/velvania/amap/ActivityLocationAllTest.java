/*
 * Checks the map screen reached from the car list's map button. Each listed car should get a
 * marker at its JSON position, with an icon chosen by is_auto. The info window should show the
 * car's texts and thumbnail and open the car page, and the locate button should return the camera
 * to a simulated fix. The markers carry the car JSON as their object, which is how each one is
 * matched to its car.
 */
package cn.velvania.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.cardetailpage.ActivityCarDetailForAll;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.intercloudcars.FragmentSelectCarsTest;

public class ActivityLocationAllTest extends JobTestBase {

	/** 地图 puts the listed cars on the map; a marker's window shows its car and opens its page; 定位 finds the phone. */
	@Test
	public void theMapShowsTheListedCarsAndOpensTheirPages() throws Exception {
		// Opens the car list with 4 cars; the list's context is the activity that hosts it.
		ListView t_list = FragmentSelectCarsTest.openCarList(4);
		Activity t_main = (Activity) t_list.getContext();
		click(t_main, R.id.frg_selectcar_map);
		ActivityLocationAll t_screen = launch(ActivityLocationAll.class, waitForStarted(t_main));
		AMap t_map = ((MapView) t_screen.findViewById(R.id.amap_main_map)).getMap();

		// One marker for each listed car.
		assertEquals(4, t_map.getMapScreenMarkers().size());
		Marker t_manual = null;
		for (Marker t_marker : t_map.getMapScreenMarkers()) {
			JSONObject t_car = (JSONObject) t_marker.getObject();
			assertEquals(new LatLng(t_car.getDouble("lat"), t_car.getDouble("lng")), t_marker.getPosition());
			// The icon is amap_auto when is_auto is "1" and amap_not_auto otherwise.
			assertEquals(t_car.getString("is_auto").equals("1") ? R.drawable.amap_auto : R.drawable.amap_not_auto,
					t_marker.getIcons().get(0).getResourceId());
			// The marker of car 2004 is kept for the info-window checks below.
			if (t_car.getString("car_id").equals("2004")) {
				t_manual = t_marker;
			}
		}

		t_map.performMarkerClick(t_manual);
		View t_window = t_map.getInfoWindowView();
		assertEquals("大众|88￥/天|手动档", ((TextView) t_window.findViewById(R.id.amap_car_brand)).getText() + "|"
				+ ((TextView) t_window.findViewById(R.id.amap_car_price)).getText() + "|"
				+ ((TextView) t_window.findViewById(R.id.amap_iscar_auto)).getText());
		// the thumbnail is the car's own (blue_s.jpg)
		BitmapDrawable t_thumb = (BitmapDrawable) ((ImageView) t_window.findViewById(R.id.amap_car_thumbnail)).getDrawable();
		// Pixel (80, 50) of the loaded bitmap must have a blue channel above 150 out of 255.
		assertTrue(Color.blue(t_thumb.getBitmap().getPixel(80, 50)) > 150);

		t_map.performInfoWindowClick(t_manual);
		assertEquals(ActivityCarDetailForAll.class.getName(), waitForStarted(t_screen).getComponent().getClassName());
		// The car page receives its car through the IntentHelper key and not through the intent.
		assertEquals("2004", ((JSONObject) IntentHelper.getObjectForKey("intent_car_info_json")).getString("car_id"));

		simulateFix(22.5330, 114.0500);
		idle(100);
		// The camera is moved away first, so that locate's effect shows as a return to the fix.
		t_map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(22.60, 114.20)));
		click(t_screen, R.id.amap_locate);
		assertEquals(new LatLng(22.5330, 114.0500), t_map.getCameraPosition().target);
	}
}
