/*
 * Drives the deposit-withdrawal screen through its UI against the stub server. open logs in
 * through the wallet test's helper, taps the withdraw button on the main screen and launches the
 * intent that tap started. Each test then types, taps, and checks toasts and views, along with the
 * stub server's member and money-log records. Member 1004 has no bound card and gets the bind
 * form. Member 1003 has a card and 1200.00 available and gets the withdrawal form. Several tests
 * also assert that the request path never appears in the stub server's cleartext record.
 */
package cn.velvania.order.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.intercloudcars.CentreTabWalletTest;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class ActivityGetDepositTest extends JobTestBase {

	/** Logs in on 个人中心 and opens 提取押金. */
	private static ActivityGetDeposit open(String phone, String password) {
		ActivityMain t_main = CentreTabWalletTest.logInOnCentreTab(phone, password);
		click(t_main, R.id.center_btn_getdeposit);
		Intent t_next = waitForStarted(t_main);
		// The started intent must name exactly ActivityGetDeposit, so a wrong target fails here
		// rather than later as a missing view.
		assertEquals(ActivityGetDeposit.class.getName(), t_next.getComponent().getClassName());
		return launch(ActivityGetDeposit.class, t_next);
	}

	@Test
	public void withoutAnAccountTheBindFormSavesTheBankOnTheMember() throws Exception {
		// Member 1004 has no bound card, so the screen opens as the bind form: the title is
		// switched and the withdrawal block is hidden.
		ActivityGetDeposit t_screen = open("13800000004", "owner456");
		assertEquals("您还没有绑定银行卡，请先绑定银行卡", lastToast());
		assertEquals("绑定银行卡", text(t_screen, R.id.get_deposit_title));
		assertEquals(View.GONE, t_screen.findViewById(R.id.linear_get_deposit).getVisibility());
		assertEquals("王芳", text(t_screen, R.id.deposit_user_name));
		type(t_screen, R.id.deposit_bank_name, "工商银行");
		type(t_screen, R.id.deposit_bank_account, "6222020200112233446");
		click(t_screen, R.id.deposit_submit_addbank);
		waitForToast("绑定银行卡成功");
		assertTrue(t_screen.isFinishing());
		JSONObject t_member = StubServer.state().member("1004");
		// Bank name and account are joined into one string so that a single assertion reports both
		// values on a mismatch.
		assertEquals("工商银行 6222020200112233446", t_member.getString("bank") + " " + t_member.getString("bank_account"));
		assertFalse(StubServer.state().cleartext.contains("Member/doBindBank"));

		// A fresh launch, not the finished screen, shows the binding was kept: the same member now
		// gets the withdrawal form with the new account.
		ActivityGetDeposit t_again = launch(ActivityGetDeposit.class);
		assertEquals("申请提现", text(t_again, R.id.get_deposit_title));
		assertEquals("6222020200112233446", text(t_again, R.id.deposit_user_bankaccount));
	}

	@Test
	public void theBindFormRefusesABankNameWithout银行AndABadCardNumber() throws Exception {
		ActivityGetDeposit t_screen = open("13800000004", "owner456");
		// A bank name lacking 银行 is refused on the screen with the incomplete-information toast.
		type(t_screen, R.id.deposit_bank_name, "工商");
		type(t_screen, R.id.deposit_bank_account, "6222020200112233446");
		click(t_screen, R.id.deposit_submit_addbank);
		assertEquals("请先填写完整的信息再提交", lastToast());
		type(t_screen, R.id.deposit_bank_name, "工商银行");
		// These are the same digits as the accepted number above except that the last digit is 5
		// instead of 6, so the card-number check fails and the field is cleared.
		type(t_screen, R.id.deposit_bank_account, "6222020200112233445");
		click(t_screen, R.id.deposit_submit_addbank);
		assertEquals("卡号错误，请重新输入", lastToast());
		assertEquals("", text(t_screen, R.id.deposit_bank_account));
		// The pause gives any stray submission time to finish the screen or reach the server; both
		// checks after it expect that neither happened.
		idle(500);
		assertFalse(t_screen.isFinishing());
		assertEquals("", StubServer.state().member("1004").getString("bank_account"));
	}

	@Test
	public void withdrawingTakesTheAmountFromTheWalletAndRecordsIt() throws Exception {
		ActivityGetDeposit t_screen = open("13800000003", "owner123");
		assertEquals("申请提现", text(t_screen, R.id.get_deposit_title));
		assertEquals("招商银行", text(t_screen, R.id.deposit_user_bankinfo_top));
		assertEquals("1200.00", text(t_screen, R.id.deposit_enable_deposit));
		type(t_screen, R.id.deposit_amount, "500");
		click(t_screen, R.id.deposit_submit_getdeposit);
		waitForToast("提现请求提交成功，系统将很快处理您的请求");
		assertTrue(t_screen.isFinishing());
		// 1200.00 minus 500 leaves 700.00 in enable_deposid.
		assertEquals("700.00", StubServer.state().member("1003").getString("enable_deposid"));
		// moneyLog already holds two records, as the next test's size check shows, so index 2 is
		// the one this withdrawal added.
		JSONObject t_record = StubServer.state().moneyLog.get(2);
		assertEquals("1003 500.00 2 0", t_record.getString("member_id") + " " + t_record.getString("amount") + " "
				+ t_record.getString("type") + " " + t_record.getString("status"));
		assertFalse(StubServer.state().cleartext.contains("Member/doWithDraw"));
	}

	@Test
	public void aWithdrawalMustBeAWholeNumberOfAtLeast100AndNoMoreThanTheBalance() throws Exception {
		ActivityGetDeposit t_screen = open("13800000003", "owner123");
		// Empty and fractional amounts fail the whole-number check before the minimum is tested;
		// 99 passes that check and fails the 100 minimum.
		String[][] t_refused = { { "", "请输入正确的整数" }, { "150.5", "请输入正确的整数" },
				{ "99", "提现金额至少为 100 元，否则无法申请" } };
		for (String[] t_case : t_refused) {
			type(t_screen, R.id.deposit_amount, t_case[0]);
			click(t_screen, R.id.deposit_submit_getdeposit);
			// The input is the assertion message, so a failure names the case that broke.
			assertEquals(t_case[0], t_case[1], lastToast());
		}
		// 1300 passes every check on the screen but is more than the 1200.00 balance, so only the
		// server refuses it; balance, log size and the open screen all stay as they were.
		type(t_screen, R.id.deposit_amount, "1300");
		click(t_screen, R.id.deposit_submit_getdeposit);
		waitForToast("提现请求提交失败，请稍后重试");
		assertFalse(t_screen.isFinishing());
		assertEquals("1200.00", StubServer.state().member("1003").getString("enable_deposid"));
		assertEquals(2, StubServer.state().moneyLog.size());
	}

	@Test
	public void aBalanceUnder100CannotBeWithdrawn() throws Exception {
		// The stub balance is changed before the screen loads, so even the minimum of 100 gets the
		// low-balance message instead of an amount message.
		StubServer.state().member("1003").put("enable_deposid", "80.00");
		ActivityGetDeposit t_screen = open("13800000003", "owner123");
		type(t_screen, R.id.deposit_amount, "100");
		click(t_screen, R.id.deposit_submit_getdeposit);
		assertEquals("您的可用余额不足 100 元，无法申请提现", lastToast());
	}
}
