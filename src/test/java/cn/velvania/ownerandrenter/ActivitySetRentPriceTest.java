/*
 * Checks the rent price screen. It shows the system's day price beside the owner's, derives hour,
 * week and month prices from what is typed, refuses prices outside a range, and stores an accepted
 * one. The stub server's day price for car 2001 is set to 350 before the list opens, so the screen
 * starts from it. After a successful submit the screen finishes and a newly launched list reports
 * the new price.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivitySetRentPriceTest extends JobTestBase {

	@Test
	public void theDayPriceSetsTheOtherPricesAndIsStoredWithinHalfToOneAndAHalfTheSystemPrice() throws Exception {
		StubServer.state().car("2001").put("price_day", "350");
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_price = open(open(openRow(t_list, 0), R.id.cardetail31_alter_basicinfo), R.id.owner_setdetail_price);
		assertEquals("180元/天 350", text(t_price, R.id.set_rentprice_sysprice) + " " + text(t_price, R.id.set_rentprice_setprice));
		// 350 × 30 × 0.7 is 7349.999… in floating point: the month price is rounded
		assertEquals("月租价格：7350元/月 = 日租价格×30×0.7", text(t_price, R.id.set_rentprice_month));
		// Typing the same value gives the same rounded month price, so input and opening work it
		// out alike.
		type(t_price, R.id.set_rentprice_setprice, "350");
		assertEquals("月租价格：7350元/月 = 日租价格×30×0.7", text(t_price, R.id.set_rentprice_month));
		// 200 gives 200 / 8 = 25 per hour, 200 × 6 = 1200 per week and 200 × 30 × 0.7 = 4200 per
		// month.
		type(t_price, R.id.set_rentprice_setprice, "200");
		assertEquals("时租价格：25元/小时 = 日租价格/8 周租价格：1200元/周 = 日租价格×6 月租价格：4200元/月 = 日租价格×30×0.7", texts(
				t_price.getWindow().getDecorView(), R.id.set_rentprice_hour, R.id.set_rentprice_week, R.id.set_rentprice_month));
		// With the system price 180, the bound in the test name runs from 90 to 270, so 89 and 271
		// lie just outside it; an empty field is refused too.
		for (String t_refused : new String[] { "89", "271", "" }) {
			// Reset on each pass, so lastToast is this submit's toast.
			ShadowToast.reset();
			type(t_price, R.id.set_rentprice_setprice, t_refused);
			click(t_price, R.id.set_rentprice_submit);
			// The refused value is the assert message, naming which input failed.
			assertEquals(t_refused, "请输入合理的价格，否则无法提交", lastToast());
		}
		// 270 is the upper bound itself and is accepted.
		type(t_price, R.id.set_rentprice_setprice, "270");
		click(t_price, R.id.set_rentprice_submit);
		waitForToast("设置出租价格成功");
		assertTrue(t_price.isFinishing());
		assertEquals("270", StubServer.state().car("2001").getString("price_day"));
		assertFalse(StubServer.state().cleartext.contains("CarRegistration/doUpdateCarPrice"));
		launch(ActivityOwnerCarsList.class);
		waitUntil("the list again", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		// The list's static item list is refilled from the server, so row 0 carries 270.
		assertEquals("270", ActivityOwnerCarsList.mAllCarsItemList.get(0).getPrice_day());
	}
}
