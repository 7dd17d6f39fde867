/*
 * Tests booking a car through ActivityRentalPage: picking times in ActivitySetRentTime, querying
 * the price, and paying from the wallet or after a recharge in ActivityAlipay. The helpers chain:
 * pickTime opens the picker for a result, taps a day and an hour, and feeds the picker's result
 * code back to the rental page by hand. query runs two pickTime calls and the confirm click, and
 * recharge walks the low-balance dialog into ActivityAlipay. Cars, members and orders live in
 * StubServer.state(), which tests edit directly before the page asks the server. Pages get their
 * car through IntentHelper keys, which must be set before launch.
 */
package cn.velvania.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alipay.sdk.app.PayTask;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.cardetailpage.ActivityCarDetailForAll;
import cn.velvania.cardetailpage.AdapterCheckRentTime;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.renter.ActivityRenterOrderList;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import cn.velvania.renttime.ActivitySetRentTime;
import stubserver.State;
import stubserver.StubServer;

/** Booking a car: times, 查询租价, 立即付款 from the wallet or after a recharge. */
public class RentalPageTest extends JobTestBase {

	/** Midnight of today + offset days. */
	private static Calendar day(int offset) {
		// The time of day is cleared before days are added, so every offset lands on a midnight;
		// add rolls over month ends, e.g. offset 2 from the 30th of a 31-day month gives the 1st
		// of the next.
		Calendar t_day = Calendar.getInstance();
		t_day.set(Calendar.HOUR_OF_DAY, 0);
		t_day.set(Calendar.MINUTE, 0);
		t_day.set(Calendar.SECOND, 0);
		t_day.set(Calendar.MILLISECOND, 0);
		t_day.add(Calendar.DAY_OF_MONTH, offset);
		return t_day;
	}

	/** "yyyy-MM-dd HH" as the time buttons show it. */
	private static String shown(int offset, int hour) {
		Calendar t_day = day(offset);
		// Calendar.MONTH is zero-based, hence the +1; the hour is taken as given and never read
		// from the calendar.
		return String.format("%d-%02d-%02d %02d", t_day.get(Calendar.YEAR), t_day.get(Calendar.MONTH) + 1,
				t_day.get(Calendar.DAY_OF_MONTH), hour);
	}

	/** Taps a day in the picker's calendars. */
	private static void tapDay(ActivitySetRentTime picker, int offset) {
		Date t_date = day(offset).getTime();
		// The picker's current-month and next-month grids are searched in that order, and the
		// first matching cell is clicked.
		for (int t_id : new int[] { R.id.settime_grid_current, R.id.settime_grid_next }) {
			// Each container holds its GridView as child 0.
			GridView t_grid = (GridView) ((ViewGroup) picker.findViewById(t_id)).getChildAt(0);
			AdapterCheckRentTime t_adapter = (AdapterCheckRentTime) t_grid.getAdapter();
			// Only positions from getStartPositon up to, but not including, getEndPosition are
			// compared.
			for (int i = t_adapter.getStartPositon(); i < t_adapter.getEndPosition(); i++) {
				// Date.equals needs the exact instant, so the wanted date is built by day(), with
				// the same zeroed fields.
				if (t_adapter.getClickDate(i).equals(t_date)) {
					// A fresh cell view from the adapter is passed as the clicked view.
					t_grid.performItemClick(t_adapter.getView(i, null, t_grid), i, i);
					return;
				}
			}
		}
		// Reached when the day lies in neither grid, e.g. an offset past the end of next month.
		fail("no day " + t_date + " in the picker");
	}

	/** Opens the time picker from a time button, picks a day and an hour and hands the result back. */
	private static void pickTime(ActivityRentalPage rental, int buttonId, int offset, int hour) {
		click(rental, buttonId);
		ShadowActivity.IntentForResult t_started = shadowOf(rental).getNextStartedActivityForResult();
		// Both time buttons are expected to start the picker with request code 21.
		assertEquals(21, t_started.requestCode);
		ActivitySetRentTime t_picker = launch(ActivitySetRentTime.class, t_started.intent);
		tapDay(t_picker, offset);
		((Spinner) t_picker.findViewById(R.id.settime_hour)).setSelection(hour);
		click(t_picker, R.id.settime_confirm);
		// The picker's result code goes back to the rental page against the same started intent,
		// with no data intent.
		shadowOf(rental).receiveResult(t_started.intent, shadowOf(t_picker).getResultCode(), null);
	}

	/** The rental page as the car page opens it, with the car's rented days. */
	private static ActivityRentalPage openRentalPage(String carId, String... rentedDays) {
		// The rental page reads the car JSON and the list of rented days from these IntentHelper
		// keys when it launches.
		IntentHelper.addObjectForKey("intent_car_info_json", StubServer.state().car(carId));
		IntentHelper.addObjectForKey("intent_car_rentable_time_arrlist", new ArrayList<String>(List.of(rentedDays)));
		return launch(ActivityRentalPage.class);
	}

	private static void clickDialogButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets the click's consequences run before the caller looks at dialogs or toasts.
		idle(100);
	}

	private static String query(ActivityRentalPage rental, int from, int fromHour, int to, int toHour) {
		pickTime(rental, R.id.rental_set_start_time, from, fromHour);
		pickTime(rental, R.id.rental_set_end_time, to, toHour);
		click(rental, R.id.rental_btn_confirm);
		// For refused times this is the page's validation message; for accepted times the callers
		// wait on the button text instead.
		return lastToast();
	}

	/** The car's page as the list opens it, then its 我要租车. */
	private static ActivityCarDetailForAll openCarPage(String carId) throws Exception {
		JSONObject t_car = StubServer.state().car(carId);
		// The owner's real_name is added to a copy, so the car object in the stub state is left as
		// it was.
		IntentHelper.addObjectForKey("intent_car_info_json", new JSONObject(t_car.toString())
				.put("real_name", StubServer.state().member(t_car.getString("member_id")).getString("real_name")));
		ActivityCarDetailForAll t_page = launch(ActivityCarDetailForAll.class);
		// Clicking before the button has a listener would do nothing, so the test waits for the
		// listener first.
		waitUntil("the car page", () -> t_page.findViewById(R.id.btn_rent_the_car).hasOnClickListeners());
		click(t_page, R.id.btn_rent_the_car);
		return t_page;
	}

	private static ActivityRentalPage rentalPageFrom(ActivityCarDetailForAll carPage) {
		Intent t_next = waitForStarted(carPage);
		assertEquals(ActivityRentalPage.class.getName(), t_next.getComponent().getClassName());
		return launch(ActivityRentalPage.class, t_next);
	}

	@Test
	public void timesPickedOnTheCarsPageGiveThePrice() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		ActivityRentalPage t_rental = rentalPageFrom(openCarPage("2004"));

		pickTime(t_rental, R.id.rental_set_start_time, 2, 9);
		pickTime(t_rental, R.id.rental_set_end_time, 3, 12);
		assertEquals(shown(2, 9), text(t_rental, R.id.rental_set_start_time));
		assertEquals(shown(3, 12), text(t_rental, R.id.rental_set_end_time));
		click(t_rental, R.id.rental_btn_confirm);
		// Once the server's price is shown, the confirm button's text turns from 查询租价 to 立即付款.
		waitUntil("the price", () -> text(t_rental, R.id.rental_btn_confirm).equals("立即付款"));
		// 88 a day, 3 hours at 88 / 8, 30 insurance for each started day
		assertEquals("1天3小时", text(t_rental, R.id.rental_total_rent_time));
		assertEquals("121.0元", text(t_rental, R.id.rental_total_rent_price));
		assertEquals("60.0元", text(t_rental, R.id.rental_total_rent_ensure));
		// The total is rent plus insurance, 121 + 60; with no discount the discount row stays
		// hidden.
		assertEquals("181.0元", text(t_rental, R.id.rental_total_rent_allprice));
		assertEquals(View.GONE, t_rental.findViewById(R.id.rental_total_rent_disrelative).getVisibility());
		// The price query alone has already placed order 3003, with flag 1, for car 2004.
		JSONObject t_order = StubServer.state().order("3003");
		assertEquals("1", t_order.getString("flag"));
		assertEquals("2004", t_order.getString("car_id"));
		// start_time is in seconds: midnight of day 2 plus 9 × 3600.
		assertEquals(day(2).getTimeInMillis() / 1000 + 9 * 3600, t_order.getLong("start_time"));
	}

	@Test
	public void timesAreRefusedWithTheirToasts() {
		LoginTest.logIn("13800000001", "renter123");
		// Day 1 is marked rented by passing its midnight in seconds to State.day.
		ActivityRentalPage t_rental = openRentalPage("2004", State.day(day(1).getTimeInMillis() / 1000));
		// Confirming before any time has been picked is refused as equal times.
		click(t_rental, R.id.rental_btn_confirm);
		assertEquals("取车时间和还车时间不能相同", lastToast());
		assertEquals("还车时间不能早于取车时间", query(t_rental, 3, 10, 2, 10));
		// 23:00 on day 0 to 10:00 on day 2 spans the rented day 1.
		assertEquals("取车时间和还车时间之间不能包括不可租时间", query(t_rental, 0, 23, 2, 10));

		// the picker refuses a rented day and a day gone by
		click(t_rental, R.id.rental_set_start_time);
		ActivitySetRentTime t_picker = launch(ActivitySetRentTime.class, shadowOf(t_rental).getNextStartedActivityForResult().intent);
		tapDay(t_picker, 1);
		assertEquals("该日期已被租用，请选择其他日期", lastToast());
		// Yesterday is tapped only when it lies in this month, since the picker's grids are
		// searched for this and next month only and tapDay would otherwise fail.
		if (day(-1).get(Calendar.MONTH) == day(0).get(Calendar.MONTH)) {
			tapDay(t_picker, -1);
			assertEquals("不能选择已经过去的日期", lastToast());
		}
		// Neither refused tap changed the picker's selection.
		assertEquals("已选日期: 未选择（默认今天）", text(t_picker, R.id.settime_selected_date));
		// No refused query placed an order.
		assertEquals(null, StubServer.state().order("3003"));
	}

	@Test
	public void theServerPricesWeeksAndRefusesTakenOrClosedCars() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		ActivityRentalPage t_rental = openRentalPage("2005", "******");
		query(t_rental, 2, 10, 10, 13);
		waitUntil("the price", () -> text(t_rental, R.id.rental_btn_confirm).equals("立即付款"));
		// 8 days and 3 hours at 350: a week's discount of one day
		assertEquals("2931.25元", text(t_rental, R.id.rental_total_rent_price));
		assertEquals("-350.0元", text(t_rental, R.id.rental_total_rent_discount));
		assertEquals(View.VISIBLE, t_rental.findViewById(R.id.rental_total_rent_disrelative).getVisibility());
		assertEquals("270.0元", text(t_rental, R.id.rental_total_rent_ensure));
		// Insurance is 30 for each of the 9 started days, 270, so the total is 2931.25 − 350 +
		// 270.
		assertEquals("2851.25元", text(t_rental, R.id.rental_total_rent_allprice));

		// days of a paid order on the car that the page did not know of
		StubServer.state().order("3002").put("car_id", "2006").put("start_time", String.valueOf(day(4).getTimeInMillis() / 1000));
		ActivityRentalPage t_second = openRentalPage("2006", "******");
		query(t_second, 3, 10, 5, 10);
		waitForToast("该时间段已被租掉");
		// After a refusal the button stays at 查询租价.
		assertEquals("查询租价", text(t_second, R.id.rental_btn_confirm));

		// With authstatus 0 on the car, the server answers with its generic busy message.
		StubServer.state().car("2006").put("authstatus", "0");
		query(t_second, 6, 10, 7, 10);
		waitForToast("对不起，服务器正忙，请稍后重试");
	}

	private static ActivityRentalPage pricedPage() {
		ActivityRentalPage t_rental = openRentalPage("2004", "******");
		query(t_rental, 2, 10, 3, 10);
		waitUntil("the price", () -> text(t_rental, R.id.rental_btn_confirm).equals("立即付款"));
		return t_rental;
	}

	@Test
	public void payingFromTheWalletLeadsToTheOrderList() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		ActivityCarDetailForAll t_car = openCarPage("2004");
		ActivityRentalPage t_rental = rentalPageFrom(t_car);
		query(t_rental, 2, 10, 3, 10);
		waitUntil("the price", () -> text(t_rental, R.id.rental_btn_confirm).equals("立即付款"));
		click(t_rental, R.id.rental_btn_confirm);
		// The positive button of the payment dialog pays the order from the wallet.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("支付成功");
		assertEquals("4882.00", StubServer.state().member("1001").getString("enable_deposid"));
		// Payment moves order 3003 from flag 1 to flag 2.
		assertEquals("2", StubServer.state().order("3003").getString("flag"));

		// A second dialog follows the success; its positive button ends both the rental page and
		// the car page and starts the order list.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(t_rental.isFinishing());
		assertTrue(t_car.isFinishing());
		Intent t_next = shadowOf(t_rental).getNextStartedActivity();
		assertEquals(ActivityRenterOrderList.class.getName(), t_next.getComponent().getClassName());
		ActivityRenterOrderList t_list = launch(ActivityRenterOrderList.class, t_next);
		// The list opens on its waiting-for-collection tab.
		assertTrue(((android.widget.RadioButton) t_list.findViewById(R.id.order_renter_waitgetcar)).isChecked());
		android.widget.ListView t_rows = t_list.findViewById(R.id.order_renter_listview);
		// The list fills asynchronously, so the count is polled.
		waitUntil("two orders waiting for collection", () -> t_rows.getAdapter().getCount() == 2);

		// The finished rental page still answers its button and refuses a second payment.
		click(t_rental, R.id.rental_btn_confirm);
		assertEquals("您已付款，不能重复付款", lastToast());
		// the paid days show as rented on the car's page now
		ActivityRentalPage t_again = rentalPageFrom(openCarPage("2004"));
		// 12:00 on day 2 to 10:00 on day 4 spans the days just paid for.
		assertEquals("取车时间和还车时间之间不能包括不可租时间", query(t_again, 2, 12, 4, 10));
	}

	/** 立即付款 → the recharge dialog → 现在去充值 → ActivityAlipay, paying the amount; the result handed back. */
	private static int recharge(ActivityRentalPage rental, String amount) {
		click(rental, R.id.rental_btn_confirm);
		AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的可用余额不足，请先到平台进行充值", shadowOf(t_dialog).getMessage());
		clickDialogButton(t_dialog, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult t_started = shadowOf(rental).getNextStartedActivityForResult();
		// The recharge screen is started for a result with request code 24.
		assertEquals(24, t_started.requestCode);
		ActivityAlipay t_alipay = launch(ActivityAlipay.class, t_started.intent);
		assertEquals("平台充值", text(t_alipay, R.id.alipay_title));
		type(t_alipay, R.id.alipay_input_price, amount);
		click(t_alipay, R.id.alipay_btn_pay);
		waitUntil("the payment's answer", t_alipay::isFinishing);
		// The result code and result intent are handed to the rental page by hand, as with the
		// picker.
		shadowOf(rental).receiveResult(t_started.intent, shadowOf(t_alipay).getResultCode(), shadowOf(t_alipay).getResultIntent());
		return shadowOf(t_alipay).getResultCode();
	}

	@Test
	public void tooLittleMoneyLeadsToARecharge() throws Exception {
		JSONObject t_member = StubServer.state().member("1001");
		// Both the wallet and the deposit are low; the deposit check is the one reported.
		t_member.put("enable_deposid", "100.00").put("unenable_deposid", "1500.00");
		LoginTest.logIn("13800000001", "renter123");
		ActivityRentalPage t_rental = pricedPage();
		click(t_rental, R.id.rental_btn_confirm);
		assertEquals("您的违章押金不足 2000 元，请先到平台进行充值", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		t_member.put("unenable_deposid", "2000.00");
		// Logging in again lets the client pick up the raised deposit.
		LoginTest.logIn("13800000001", "renter123");
		// PayTask has not yet been told to answer paid, so the recharge comes back cancelled and
		// the wallet is unchanged.
		assertEquals(Activity.RESULT_CANCELED, recharge(t_rental, "500"));
		idle(500);
		assertEquals("100.00", t_member.getString("enable_deposid"));

		PayTask.setAnswerPaidForTest(true);
		assertEquals(Activity.RESULT_OK, recharge(t_rental, "500"));
		assertEquals("充值成功", lastToast());
		// 100.00 plus the 500 recharge gives 600.00, seen first in the client's cached user info
		// and then in the server state.
		waitUntil("the wallet refreshed", () -> UserInfoAndLoginState.getInstance().getEnable_deposid().equals("600.00"));
		assertEquals("600.00", t_member.getString("enable_deposid"));

		// the server checks again: the wallet emptied meanwhile
		t_member.put("enable_deposid", "0.00");
		click(t_rental, R.id.rental_btn_confirm);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast("余额不足，请先到平台上充值");
		// The refused payment leaves the order at flag 1.
		assertEquals("1", StubServer.state().order("3003").getString("flag"));
		// None of these four endpoint paths may appear in the stub's cleartext record.
		assertEquals(List.of(), Stream.of("Order/doPlaceOrder", "Pay/doRechargeReturn", "Member/doGetMember", "Pay/doPayRental")
				.filter(StubServer.state().cleartext::contains).toList());
	}
}
