/*
 * Tests the renter's order list and order page, and holds the list helpers that the owner tests
 * import. openList waits for a list's first tab to answer, and showTab switches tabs and waits for
 * the adapter to change. openRow taps the row of an order id and returns the intent that tap
 * started, and rowText reads a view from a freshly built row. The helpers work on any Activity
 * whose ListView adapter items are JSONObjects with an id field. Tests cover tab contents, a late
 * answer from an abandoned tab, threads left by closed screens, and paying an unpaid order through
 * ActivityAlipay.
 */
package cn.velvania.order.renter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.alipay.sdk.app.PayTask;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.alipay.ActivityAlipay;
import cn.velvania.commonutil.IntentHelper;
import cn.velvania.order.owner.ActivityOrderOwnerList;
import cn.velvania.order.owner.ActivityOrderOwnerModel;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

/** The renter's orders: the list's tabs and paying an unpaid order from its page. */
public class RenterOrdersTest extends JobTestBase {

	/** Opens an order list screen and waits for its first tab's answer. */
	public static <T extends Activity> T openList(Class<T> listClass, Intent intent, int listId) {
		// The toast count is taken before launch, so that only a toast from this screen counts as
		// an answer.
		int t_toasts = ShadowToast.shownToastCount();
		T t_list = launch(listClass, intent);
		ListView t_rows = t_list.findViewById(listId);
		// An empty first tab answers with a toast instead of rows, so the wait accepts either one.
		waitUntil("the first tab's orders", () -> t_rows.getAdapter().getCount() > 0 || ShadowToast.shownToastCount() > t_toasts);
		return t_list;
	}

	/** Picks a tab of an order list and waits for its answer: the rows, or 没有相关订单 and none (a tab already shown stays). */
	public static ListView showTab(Activity list, int tabId, int listId) {
		ListView t_rows = list.findViewById(listId);
		// Checking a tab that is already checked starts no change, so waiting for one would time
		// out; the list is returned as it is.
		if (((RadioButton) list.findViewById(tabId)).isChecked()) {
			return t_rows;
		}
		// A one-element array lets the anonymous observer change a count that the lambda below
		// reads.
		int[] t_changes = { 0 };
		DataSetObserver t_observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				t_changes[0]++;
			}
		};
		// The observer is registered before the tab is checked, so a change made at once is not
		// missed; the wait ends on the first onChanged, whether rows arrived or the list was
		// emptied.
		t_rows.getAdapter().registerDataSetObserver(t_observer);
		((RadioButton) list.findViewById(tabId)).setChecked(true);
		waitUntil("the tab's orders", () -> t_changes[0] > 0);
		// Unregistering leaves no observer on the adapter after the helper returns.
		t_rows.getAdapter().unregisterDataSetObserver(t_observer);
		return t_rows;
	}

	/** Taps the row of this order; the intent of the screen it opens. */
	public static Intent openRow(Activity list, ListView rows, String orderId) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are matched by the item's id field, not by position.
			if (((JSONObject) rows.getAdapter().getItem(i)).optString("id").equals(orderId)) {
				// getView builds a row view for the position, and performItemClick runs the list's
				// item-click listener as a tap would.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				// The started intent is only read from the shadow and not launched, so the caller
				// decides how to open the next screen.
				return shadowOf(list).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row for order " + orderId);
	}

	/** The text of a view in a row. */
	public static String rowText(ListView rows, int position, int id) {
		// The row is built again from the adapter, so the text reflects the adapter's current
		// data.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	@Test
	public void theTabsListTheMembersOrdersByState() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_renter);
		idle(500);
		click(t_main, R.id.frg_renter_order);
		Intent t_next = waitForStarted(t_main);
		ActivityRenterOrderList t_list = openList(ActivityRenterOrderList.class, t_next, R.id.order_renter_listview);
		// Renter 1001's first tab is empty, so openList ended on the no-orders toast.
		assertEquals("没有相关订单", lastToast());

		ListView t_rows = showTab(t_list, R.id.order_renter_waitgetcar, R.id.order_renter_listview);
		assertEquals(1, t_rows.getAdapter().getCount());
		assertEquals("大众朗逸", rowText(t_rows, 0, R.id.order_renter_carbrand));
		assertEquals("已支付押金及保险金，等待车主接受订单", rowText(t_rows, 0, R.id.order_renter_status));
		t_rows = showTab(t_list, R.id.order_renter_finished, R.id.order_renter_listview);
		assertEquals("订单已结束", rowText(t_rows, 0, R.id.order_renter_status));
		assertEquals("3001", ((JSONObject) t_rows.getAdapter().getItem(0)).getString("id"));
		// Counting toasts first shows that the empty 已取消 tab adds exactly one toast, not merely
		// that an earlier toast is still the last.
		int t_toasts = ShadowToast.shownToastCount();
		t_rows = showTab(t_list, R.id.order_renter_canceled, R.id.order_renter_listview);
		assertEquals(0, t_rows.getAdapter().getCount());
		assertEquals(t_toasts + 1, ShadowToast.shownToastCount());
		assertEquals("没有相关订单", lastToast());
		assertFalse(StubServer.state().cleartext.contains("Order/doGetMemberOrderList"));
	}

	/** Picks a tab whose answer comes late, then another tab; the late answer must not replace the shown one's. */
	private static ListView lateTabThenTab(Activity list, int lateTabId, int tabId, int listId) throws Exception {
		// With a latency of 1500 ms, the first tab's answer arrives after the second tab has been
		// shown.
		StubServer.state().latencyMs = 1500;
		((RadioButton) list.findViewById(lateTabId)).setChecked(true);
		// The 500 ms sleep plus up to 1500 ms of latency puts the late answer before this deadline
		// of 2500 ms from now.
		long t_late = System.currentTimeMillis() + 2500;
		// The sleep lets the late request go out under the high latency before the latency is
		// reset for the second tab.
		Thread.sleep(500);
		StubServer.state().latencyMs = 0;
		ListView t_rows = showTab(list, tabId, listId);
		// Waiting past the deadline lets the late answer land, so the caller's checks see whatever
		// it did to the list.
		waitUntil("the late answer", () -> System.currentTimeMillis() > t_late);
		return t_rows;
	}

	@Test
	public void anEarlierTabsLateAnswerIsNotShown() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		ActivityRenterOrderList t_list = openList(ActivityRenterOrderList.class, new Intent(), R.id.order_renter_listview);
		// The late 已完成 answer would show 3001; the assertions expect 待取车's single order 3002
		// instead.
		ListView t_rows = lateTabThenTab(t_list, R.id.order_renter_finished, R.id.order_renter_waitgetcar, R.id.order_renter_listview);
		assertEquals(1, t_rows.getAdapter().getCount());
		assertEquals("3002", ((JSONObject) t_rows.getAdapter().getItem(0)).getString("id"));

		LoginTest.logIn("13800000004", "owner456");
		ActivityOrderOwnerList t_owner = openList(ActivityOrderOwnerList.class, new Intent(), R.id.order_owner_listview);
		// Owner 1004's 待取车 tab is empty, so the late 已完成 rows must not fill the list, and the
		// empty list and its toast must remain.
		t_rows = lateTabThenTab(t_owner, R.id.order_owner_finished, R.id.order_owner_waitgetcar, R.id.order_owner_listview);
		assertEquals(0, t_rows.getAdapter().getCount());
		assertEquals("没有相关订单", lastToast());
	}

	@Test
	public void closedOrderScreensLeaveNoImageThreads() throws Exception {
		LoginTest.logIn("13800000001", "renter123");
		// The photo screen gets its order and photo title through IntentHelper keys, which are set
		// before any screen is built.
		IntentHelper.addObjectForKey("renterorder_to_takephoto", StubServer.state().order("3002"));
		IntentHelper.addObjectForKey("photo_title", ActivityTakeInsurePhoto.PHOTO_CAR);
		for (Class<? extends Activity> t_screen : List.of(ActivityRenterOrderList.class, ActivityOrderOwnerList.class, ActivityTakeInsurePhoto.class,
				ActivityOrderRenterModel.class, ActivityOrderOwnerModel.class)) {
			IntentHelper.addObjectForKey("order_info", StubServer.state().order("3002"));
			// Volley threads are counted before each screen, and after the full lifecycle the
			// count must fall back to that number, so each screen is checked on its own.
			long t_before = volleyThreads();
			Robolectric.buildActivity(t_screen).setup().pause().stop().destroy();
			waitUntil(t_screen.getSimpleName() + "'s threads ended", () -> volleyThreads() <= t_before);
		}
	}

	/** 确认支付 → ActivityAlipay (request 19) → its result handed back to the order's page. */
	private static int payOnThePage(ActivityOrderRenterModel page) {
		click(page, R.id.orderrenter_step2_payconfirm);
		// Request code 19 is how the page recognises ActivityAlipay's result.
		ShadowActivity.IntentForResult t_started = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(19, t_started.requestCode);
		ActivityAlipay t_alipay = launch(ActivityAlipay.class, t_started.intent);
		// 380.0 is the order's total, not its unit price of 350.00.
		assertEquals("支付金额: 380.0元", text(t_alipay, R.id.alipay_price));
		click(t_alipay, R.id.alipay_btn_pay);
		waitUntil("the payment's answer", t_alipay::isFinishing);
		// receiveResult hands the Alipay screen's result code and intent to the page, as
		// onActivityResult would.
		shadowOf(page).receiveResult(t_started.intent, shadowOf(t_alipay).getResultCode(), shadowOf(t_alipay).getResultIntent());
		return shadowOf(t_alipay).getResultCode();
	}

	@Test
	public void anUnpaidOrderIsPaidFromItsPage() throws Exception {
		// Order 3003 is a copy of 3002 with a new id, car and owner, flag 1 and pay_status 0, put
		// straight into the stub's orders map.
		JSONObject t_order = new JSONObject(StubServer.state().order("3002").toString()).put("id", "3003")
				.put("order_sn", "SN201600013003").put("car_id", "2005").put("owner_id", "1004").put("flag", "1")
				.put("pay_status", "0").put("unit_price", "350.00").put("total", "380.00");
		StubServer.state().orders.put("3003", t_order);
		LoginTest.logIn("13800000001", "renter123");
		ActivityRenterOrderList t_list = openList(ActivityRenterOrderList.class, new Intent(), R.id.order_renter_listview);
		ListView t_rows = t_list.findViewById(R.id.order_renter_listview);
		assertEquals("等待支付租车押金及保险金", rowText(t_rows, 0, R.id.order_renter_status));
		ActivityOrderRenterModel t_page = launch(ActivityOrderRenterModel.class, openRow(t_list, t_rows, "3003"));
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step2_payconfirm).getVisibility());
		assertEquals(View.GONE, t_page.findViewById(R.id.orderrenter_step4_content).getVisibility());

		// Before setAnswerPaidForTest(true) the payment comes back cancelled, yet the page still
		// reports to the server; the flag stays 1 and step 4 stays hidden.
		assertEquals(Activity.RESULT_CANCELED, payOnThePage(t_page));
		assertEquals("支付失败，请稍后重试", lastToast());
		waitForToast("支付结果已成功提交到系统");
		assertEquals("1", t_order.getString("flag"));
		assertEquals(View.GONE, t_page.findViewById(R.id.orderrenter_step4_content).getVisibility());

		// From here on, PayTask answers as paid.
		PayTask.setAnswerPaidForTest(true);
		assertEquals(Activity.RESULT_OK, payOnThePage(t_page));
		assertEquals("支付成功，等待车主接受订单", lastToast());
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step2_statusbody).getVisibility());
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step4_content).getVisibility());
		waitForToast("支付结果已成功提交到系统");
		// After a successful payment the flag is 2 and renter 1001's balance reads 5000.00.
		assertEquals("2", t_order.getString("flag"));
		assertEquals("5000.00", StubServer.state().member("1001").getString("enable_deposid"));
		assertFalse(StubServer.state().cleartext.contains("Pay/doPayRental"));
	}
}
