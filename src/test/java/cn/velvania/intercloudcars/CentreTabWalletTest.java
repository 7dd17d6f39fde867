/*
 * Tests the wallet buttons of the centre tab against the stub server. logInOnCentreTab, which
 * other test classes also use, opens ActivityMain, logs in through the ActivityLogin screen the
 * tab starts for a result, and hands that screen's result code back to the tab by hand. recharge
 * does the same round trip through ActivityAlipay. The tests then check toasts, the tab's balance
 * texts, and the stub's member record and money log; the share tests read the chooser intent the
 * tab starts.
 */
package cn.velvania.intercloudcars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.alipay.sdk.app.PayTask;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.alipay.ActivityAlipay;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

/** 个人中心's wallet jobs: recharge through ActivityAlipay, share, share to WeChat. */
public class CentreTabWalletTest extends JobTestBase {

	/** Opens the main screen on 个人中心 and logs in through its 登录 button and ActivityLogin. */
	public static ActivityMain logInOnCentreTab(String phone, String password) {
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_center);
		idle(500);
		click(t_main, R.id.center_btn_login);
		// The login screen is started for a result, so its intent is taken from the main
		// activity's shadow and launched by the test.
		Intent t_toLogin = shadowOf(t_main).getNextStartedActivityForResult().intent;
		ActivityLogin t_login = launch(ActivityLogin.class, t_toLogin);
		type(t_login, R.id.login_input_number, phone);
		type(t_login, R.id.login_input_pwd, password);
		click(t_login, R.id.login_button);
		waitUntil("logged in", t_login::isFinishing);
		// receiveResult delivers the login screen's result code to ActivityMain's onActivityResult
		// using the same intent the tab started.
		shadowOf(t_main).receiveResult(t_toLogin, shadowOf(t_login).getResultCode(), null);
		idle(100);
		return t_main;
	}

	/** 充值 → ActivityAlipay (request 20), the amount typed and paid; the result handed back to the tab. */
	private static void recharge(ActivityMain main, String amount) {
		click(main, R.id.center_btn_recharge);
		ShadowActivity.IntentForResult t_started = shadowOf(main).getNextStartedActivityForResult();
		// Checks that 充值 started the payment screen and not some other activity.
		assertEquals(ActivityAlipay.class.getName(), t_started.intent.getComponent().getClassName());
		ActivityAlipay t_pay = launch(ActivityAlipay.class, t_started.intent);
		assertEquals("平台充值", text(t_pay, R.id.alipay_title));
		type(t_pay, R.id.alipay_input_price, amount);
		click(t_pay, R.id.alipay_btn_pay);
		waitUntil("the payment's answer", t_pay::isFinishing);
		// The tab receives both the payment screen's result code and its result intent, since the
		// balance update depends on that answer.
		shadowOf(main).receiveResult(t_started.intent, shadowOf(t_pay).getResultCode(), shadowOf(t_pay).getResultIntent());
		idle(100);
	}

	@Test
	public void anUnpaidRechargeLeavesTheWalletAsItWas() throws Exception {
		ActivityMain t_main = logInOnCentreTab("13800000001", "renter123");
		// PayTask answers cancelled unless setAnswerPaidForTest(true) has been called, so this
		// recharge is never paid.
		recharge(t_main, "500");
		assertEquals("支付已取消", lastToast());
		idle(500);
		assertEquals("5000.00", StubServer.state().member("1001").getString("enable_deposid"));
		// The two seeded records are still the only ones in the money log.
		assertEquals(2, StubServer.state().moneyLog.size());
		assertEquals("可用金额 : 5000.00元", text(t_main, R.id.center_btn_enablebalance));
	}

	@Test
	public void aPaidRechargeCreditsTheWalletAndTheTabShowsTheNewBalances() throws Exception {
		ActivityMain t_main = logInOnCentreTab("13800000001", "renter123");
		// Makes the PayTask the app calls answer "paid" for this test.
		PayTask.setAnswerPaidForTest(true);
		recharge(t_main, "500");
		assertEquals("充值成功", lastToast());
		// The available balance moves from 5000.00 to 5000.00 + 500 = 5500.00.
		waitUntil("the new balance", () -> text(t_main, R.id.center_btn_enablebalance).equals("可用金额:5500.00元"));
		assertEquals("总金额:7500.00元", text(t_main, R.id.center_btn_allbalance));
		// Index 2 is the record added after the two seeded ones; type "1" marks a recharge, which
		// the history screen lists as 充值操作.
		JSONObject t_record = StubServer.state().moneyLog.get(2);
		assertEquals("1001 500.00 1", t_record.getString("member_id") + " " + t_record.getString("amount") + " "
				+ t_record.getString("type"));
		assertEquals("5500.00", StubServer.state().member("1001").getString("enable_deposid"));
		// Neither path may appear in the stub's cleartext record of requests.
		assertFalse(StubServer.state().cleartext.contains("Pay/doRechargeReturn") || StubServer.state().cleartext.contains("Member/doGetMember"));
	}

	@Test
	public void shareOpensTheShareSheetWithTheTitleTextAndLink() {
		ActivityMain t_main = logInOnCentreTab("13800000001", "renter123");
		click(t_main, R.id.center_btn_share);
		// Share starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND intent checked below.
		Intent t_chooser = waitForStarted(t_main);
		assertEquals(Intent.ACTION_CHOOSER, t_chooser.getAction());
		Intent t_send = t_chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, t_send.getAction());
		assertEquals("520，我们结婚吧", t_send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("520，我们结婚吧！http://eqxiu.com/s/OVAR7GUL?eqrcode=1&from=timeline&isappinstalled=0",
				t_send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareToWeChatSendsTheRegisterLinkAndShowsTheAnswer() {
		ActivityMain t_main = logInOnCentreTab("13800000001", "renter123");
		click(t_main, R.id.center_btn_share_wechat);
		Intent t_send = waitForStarted(t_main).getParcelableExtra(Intent.EXTRA_INTENT);
		String t_text = t_send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(t_text, t_text.startsWith("分享给微信好友\n"));
		// The text ends with the register page path, carrying the corp id and auth code.
		assertTrue(t_text, t_text.endsWith("/html/register/index.php?corpId=corp001&authcode=AUTH_CODE"));
		waitForToast("分享成功");
	}
}
