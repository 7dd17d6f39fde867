/*
 * Tests the owner's side of orders against the stub server, reusing the renter test's list helpers
 * for the owner list. openOwnerList reaches the list through the main screen's owner tab, and
 * openOwnerOrder opens one order's page from its row on a tab. Tests chain them as login, list,
 * tab, row, page. They switch members with LoginTest.logIn, open further lists with a bare Intent,
 * and check both the screens and the stub server's order and member records.
 */
package cn.velvania.order.owner;

import static cn.velvania.order.renter.RenterOrdersTest.openList;
import static cn.velvania.order.renter.RenterOrdersTest.openRow;
import static cn.velvania.order.renter.RenterOrdersTest.rowText;
import static cn.velvania.order.renter.RenterOrdersTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.order.renter.ActivityOrderRenterModel;
import cn.velvania.order.renter.ActivityRenterOrderList;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

/** The owner's orders: the list's tabs and the order's page (accept, refuse; the steps the owner waits on). */
public class OwnerOrdersTest extends JobTestBase {

	/** Logs in and opens 订单管理 on 我是车主; its 待确认 tab answered. */
	public static ActivityOrderOwnerList openOwnerList(String phone, String password) {
		LoginTest.logIn(phone, password);
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_owner);
		// The pause gives the owner tab time after it is chosen, before its order button is
		// tapped.
		idle(500);
		click(t_main, R.id.frg_owner_order);
		// openList returns once the first tab has rows or has shown a toast.
		return openList(ActivityOrderOwnerList.class, waitForStarted(t_main), R.id.order_owner_listview);
	}

	/** The owner's page of an order, from its row on a tab. */
	public static ActivityOrderOwnerModel openOwnerOrder(ActivityOrderOwnerList list, int tabId, String orderId) {
		// showTab returns at once if this tab is already checked; otherwise it waits for the
		// adapter to report a change.
		ListView t_rows = showTab(list, tabId, R.id.order_owner_listview);
		return launch(ActivityOrderOwnerModel.class, openRow(list, t_rows, orderId));
	}

	@Test
	public void theTabsListTheOrdersOnTheOwnersCars() throws Exception {
		ActivityOrderOwnerList t_list = openOwnerList("13800000003", "owner123");
		ListView t_rows = t_list.findViewById(R.id.order_owner_listview);
		// Member 1003's 待确认 tab holds one order, while its 待取车 tab is empty and answers with the
		// no-orders toast.
		assertEquals(1, t_rows.getAdapter().getCount());
		assertEquals("大众朗逸", rowText(t_rows, 0, R.id.order_owner_carbrand));
		assertEquals("已支付押金及保险金，等待车主接受订单", rowText(t_rows, 0, R.id.order_owner_status));
		t_rows = showTab(t_list, R.id.order_owner_waitgetcar, R.id.order_owner_listview);
		assertEquals(0, t_rows.getAdapter().getCount());
		assertEquals("没有相关订单", lastToast());

		LoginTest.logIn("13800000004", "owner456");
		// A bare Intent is enough here, and the rows that follow belong to member 1004, who was
		// just logged in.
		ActivityOrderOwnerList t_other = openList(ActivityOrderOwnerList.class, new Intent(), R.id.order_owner_listview);
		assertEquals("没有相关订单", lastToast());
		t_rows = showTab(t_other, R.id.order_owner_finished, R.id.order_owner_listview);
		assertEquals("3001", ((JSONObject) t_rows.getAdapter().getItem(0)).getString("id"));
		assertEquals("订单已结束", rowText(t_rows, 0, R.id.order_owner_status));
		assertFalse(StubServer.state().cleartext.contains("Order/doGetOwnerOrderList"));
	}

	@Test
	public void refusingAPaidOrderRefundsTheRenter() throws Exception {
		// Order 3002 is on member 1003's 待确认 tab.
		ActivityOrderOwnerModel t_page = openOwnerOrder(openOwnerList("13800000003", "owner123"), R.id.order_owner_waitconfirm, "3002");
		assertEquals("订单号:SN201600013002", text(t_page, R.id.ownerorder_ordercode));
		assertEquals("租金:180.00元", text(t_page, R.id.ownerorder_rentprice));
		assertEquals("已支付押金及保险金，等待车主接受订单", text(t_page, R.id.ownerorder_status));
		click(t_page, R.id.ownerorder_btn_refuse);
		waitForToast("已拒绝订单，平台将退回租客的费用");
		assertEquals("车主已取消订单", text(t_page, R.id.ownerorder_status));
		assertEquals(View.GONE, t_page.findViewById(R.id.ownerorder_accept_body).getVisibility());
		// After the refusal the stub order's flag is 8, and renter 1001's balance is credited.
		assertEquals("8", StubServer.state().order("3002").getString("flag"));
		assertEquals("5210.00", StubServer.state().member("1001").getString("enable_deposid"));

		// The same refusal is checked from the renter's side: the order sits on the renter's
		// cancelled tab, its page shows the refund text, and step 5 is hidden.
		LoginTest.logIn("13800000001", "renter123");
		ActivityRenterOrderList t_renter = openList(ActivityRenterOrderList.class, new Intent(), R.id.order_renter_listview);
		ListView t_rows = showTab(t_renter, R.id.order_renter_canceled, R.id.order_renter_listview);
		ActivityOrderRenterModel t_renterPage = launch(ActivityOrderRenterModel.class, openRow(t_renter, t_rows, "3002"));
		assertEquals("您已支付租车租金和保险费，车主已拒绝订单，平台将退回您的租金和保险费",
				text(t_renterPage, R.id.orderrenter_step2_paystatus));
		assertEquals(View.GONE, t_renterPage.findViewById(R.id.orderrenter_step5_content).getVisibility());
	}

	@Test
	public void aStalePageIsRefusedAndACarInUseWaitsForItsReturn() throws Exception {
		ActivityOrderOwnerList t_list = openOwnerList("13800000003", "owner123");
		ActivityOrderOwnerModel t_page = openOwnerOrder(t_list, R.id.order_owner_waitconfirm, "3002");
		// the order expired while the page was open
		JSONObject t_order = StubServer.state().order("3002").put("flag", "9");
		// The page still shows the earlier state, so the accept request is sent and the server
		// refuses it; the flag stays 9.
		click(t_page, R.id.ownerorder_btn_accept);
		waitForToast("接受订单操作失败，请稍后重试");
		assertEquals("9", t_order.getString("flag"));

		// With flag 5 the order is listed on 待还车, and the page fills its status after opening,
		// which is why waitUntil is needed; the return block stays hidden.
		t_order.put("flag", "5");
		ActivityOrderOwnerModel t_inUse = openOwnerOrder(t_list, R.id.order_owner_waitreturn, "3002");
		waitUntil("the car's state", () -> text(t_inUse, R.id.ownerorder_status).equals("租客已取车，正在用车过程中"));
		assertEquals(View.GONE, t_inUse.findViewById(R.id.ownerorder_return_body).getVisibility());
	}
}
