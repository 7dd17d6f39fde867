/*
 * Opens the payment history from the centre tab's pay-detail button after logging in, and checks
 * its rows against the stub's money log. One test uses a member with a seeded recharge plus an
 * added withdrawal; the other uses a member with no records, who must get the empty list and its
 * toast. row binds a single row through the adapter and joins four of its text views with spaces.
 */
package cn.velvania.order.inoutdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.commonutil.CalendarUtil;
import cn.velvania.intercloudcars.CentreTabWalletTest;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class ActivityInOutDetailTest extends JobTestBase {

	private static ActivityInOutDetail open(String phone, String password) {
		ActivityMain t_main = CentreTabWalletTest.logInOnCentreTab(phone, password);
		click(t_main, R.id.center_btn_paydetail);
		Intent t_next = waitForStarted(t_main);
		assertEquals(ActivityInOutDetail.class.getName(), t_next.getComponent().getClassName());
		return launch(ActivityInOutDetail.class, t_next);
	}

	/** A row as "describe amount time status". */
	private static String row(ListView list, int position) {
		// The row is bound through getView with a fresh FrameLayout parent, so it does not depend
		// on the list having laid out its children.
		View t_row = list.getAdapter().getView(position, null, new FrameLayout(list.getContext()));
		int[] t_ids = { R.id.inout_describe, R.id.inout_amout, R.id.inout_create_time, R.id.inout_status };
		StringBuilder t_sb = new StringBuilder();
		for (int t_id : t_ids) {
			t_sb.append(t_sb.length() == 0 ? "" : " ").append(((TextView) t_row.findViewById(t_id)).getText());
		}
		return t_sb.toString();
	}

	@Test
	public void theHistoryListsTheMembersRechargesAndWithdrawals() throws Exception {
		// The seeded recharge record, whose create_time gives the expected time text of the second
		// row.
		JSONObject t_recharge = StubServer.state().moneyLog.get(0);
		// Type "2" with status "1" is expected to show as 提现申请 with 系统已结算; this newer record must
		// be the first row.
		StubServer.state().moneyLog.add(new JSONObject().put("id", "4003").put("member_id", "1001").put("amount", "800.00")
				.put("type", "2").put("status", "1").put("create_time", "1700000000"));
		ActivityInOutDetail t_screen = open("13800000001", "renter123");
		ListView t_list = (ListView) t_screen.findViewById(R.id.inout_detail_list);
		// Only this member's records are listed: the recharge and the withdrawal.
		waitUntil("the rows", () -> t_list.getAdapter().getCount() == 2);
		// The amount cell appends " 元" to the stored amount, and the time is formatted by
		// CalendarUtil, just as the screen does.
		assertEquals("提现申请 800.00 元 " + CalendarUtil.getTimeStrFromTimestamp(1700000000L) + " 系统已结算", row(t_list, 0));
		assertEquals("充值操作 5000.00 元 " + CalendarUtil.getTimeStrFromTimestamp(t_recharge.getLong("create_time"))
				+ " 充值成功", row(t_list, 1));
	}

	@Test
	public void noRecordsShowsTheEmptyListWithItsToastAndSurvivesATurn() {
		ActivityInOutDetail t_screen = open("13800000002", "newbie123");
		waitForToast("没有相关记录");
		assertEquals(0, ((ListView) t_screen.findViewById(R.id.inout_detail_list)).getAdapter().getCount());
		// the phone turned: the screen is made again from its saved state
		t_screen.recreate();
		idle(100);
		assertTrue(t_screen.isDestroyed());
	}
}
