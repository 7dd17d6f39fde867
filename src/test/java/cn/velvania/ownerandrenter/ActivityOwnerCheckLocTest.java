/*
 * Checks the owner's screen that shows a car's position on an AMap map, and the messages given
 * when a car has no position. The reverse geocoder is given an address first, then the first row's
 * location button is pressed. The test waits on the marker and the address text, since both arrive
 * after requests. The second test edits the stub server's car records before the list is opened to
 * reach three kinds of failure.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivityOwnerCheckLocTest extends JobTestBase {

	@Test
	public void theGpsBoxsPositionShowsAsAMarkerWithTheAddressNearIt() {
		// Set before the screen opens, so its lookup already gets this line.
		ActivitySetLocAndDescribeTest.addressIs("广东省深圳市福田区深南大道6008号");
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_position = open(openRow(t_list, 0), R.id.cardetail31_checklocation);
		AMap t_map = ((MapView) t_position.findViewById(R.id.owner_check_map)).getMap();
		waitUntil("the marker", () -> t_map.getMapScreenMarkers().size() == 1);
		LatLng t_at = t_map.getMapScreenMarkers().get(0).getPosition();
		assertEquals("22.5431 114.0579", t_at.latitude + " " + t_at.longitude);
		// The position request must not be found in the stub server's cleartext record.
		assertFalse(StubServer.state().cleartext.contains("Car/doGetRealPosition"));
		// The screen shows the geocoder's line followed by 附近.
		waitUntil("the address", () -> text(t_position, R.id.owner_check_location).equals("广东省深圳市福田区深南大道6008号附近"));
	}

	@Test
	public void aCarWithoutAPositionSaysWhy() throws Exception {
		// An empty gps_lat for car 2001 ends in the network failure toast.
		StubServer.state().car("2001").put("gps_lat", "");
		// authstatus 1 makes the second row open the screen with the location button.
		StubServer.state().car("2002").put("authstatus", "1");
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		open(openRow(t_list, 0), R.id.cardetail31_checklocation);
		waitForToast("由于网络原因，获取位置失败，请稍后重试");
		open(openRow(t_list, 1), R.id.cardetail31_checklocation);
		waitForToast("后台还没设置GPS信息，请及时提醒客服进行设置");
		// The third row opens a different screen, whose position button shows a dialog rather than
		// a toast.
		click(openRow(t_list, 2), R.id.owner_setdetail_curposition);
		assertEquals("您的爱车没有安装GPS，无法查看爱车实时位置哦！", ActivityCarDetail31Test.alert());
	}
}
