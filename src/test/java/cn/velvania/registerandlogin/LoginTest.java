/*
 * Tests the login screen and the personal-centre tab against the stub server, and provides helpers
 * that the other test classes reuse. logIn returns the toast that answers its own tap.
 * openCentreTab keeps the main screen in a static field so that closeMain, which runs after each
 * test here and in the other classes, can tear it down.
 */
package cn.velvania.registerandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class LoginTest extends JobTestBase {

	/** Logs in through the app's own login screen; returns its last toast. */
	public static String logIn(String phone, String password) {
		ActivityLogin t_login = launch(ActivityLogin.class);
		type(t_login, R.id.login_input_number, phone);
		type(t_login, R.id.login_input_pwd, password);
		// Counting toasts before the tap and waiting for the count to grow makes the returned
		// toast the answer to this attempt, not to an earlier login in the same test.
		int t_toasts = ShadowToast.shownToastCount();
		click(t_login, R.id.login_button);
		waitUntil("the login answer", () -> ShadowToast.shownToastCount() > t_toasts);
		return lastToast();
	}

	/**
	 * Kept static so any test class can close the screen opened for it; null while no main screen
	 * is open.
	 */
	private static ActivityController<ActivityMain> sMain;

	/** The main screen on its 个人中心 tab (closed after the test: its tab fragments are shared by the process). */
	public static ActivityController<ActivityMain> openCentreTab() {
		// setup runs create, start and resume, so the tab buttons exist before one is clicked.
		sMain = Robolectric.buildActivity(ActivityMain.class).setup();
		click(sMain.get(), R.id.main_center);
		// Gives the tab switch 500 ms to settle before callers read the tab's views.
		idle(500);
		return sMain;
	}

	/** Closes the main screen as the phone does when the user leaves it. */
	public static void closeMain() {
		// The null check turns closeMain into a no-op for tests that never opened the main screen,
		// and clearing the field stops a second call from destroying the screen twice.
		if (sMain != null) {
			sMain.pause().stop().destroy();
			sMain = null;
		}
	}

	@After
	public void closeMainScreen() {
		closeMain();
	}

	@Test
	public void loggingInFromTheCentreTabShowsTheMemberAndLoggingOutHidesIt() {
		ActivityMain t_main = openCentreTab().get();
		assertEquals(View.VISIBLE, t_main.findViewById(R.id.center_linear_top).getVisibility());
		click(t_main, R.id.center_btn_login);
		Intent t_intent = shadowOf(t_main).getNextStartedActivityForResult().intent;
		assertEquals(ActivityLogin.class.getName(), t_intent.getComponent().getClassName());

		ActivityLogin t_login = launch(ActivityLogin.class, t_intent);
		type(t_login, R.id.login_input_number, "13800000001");
		type(t_login, R.id.login_input_pwd, "renter123");
		click(t_login, R.id.login_button);
		waitForToast("登录成功");
		// The login path must not appear in the stub server's cleartext record.
		assertFalse(StubServer.state().cleartext.contains("Member/doLogin"));
		assertTrue(t_login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t_login).getResultCode());
		// The login screen saves the number and the password under these keys; StartTest writes
		// the same keys to start an auto-login.
		SharedPreferences t_prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE);
		assertEquals("13800000001", t_prefs.getString("PHONE_NUMBER", ""));
		assertEquals("renter123", t_prefs.getString("USER_PWD", ""));

		// Handing the login result back to the main screen is what switches the centre tab to the
		// member panel.
		shadowOf(t_main).receiveResult(t_intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, t_main.findViewById(R.id.center_linear_top).getVisibility());
		assertEquals("姓名 : 张伟", text(t_main, R.id.center_owner_name));
		assertEquals("手机号 : 13800000001", text(t_main, R.id.center_owner_phone));
		assertEquals("租客已认证", text(t_main, R.id.center_btn_auth));
		assertEquals("总金额 : 7000.00元", text(t_main, R.id.center_btn_allbalance));
		assertEquals("可用金额 : 5000.00元", text(t_main, R.id.center_btn_enablebalance));
		assertEquals("违章押金 : 2000.00元", text(t_main, R.id.center_btn_unenbalance));

		click(t_main, R.id.center_exit_login);
		assertEquals("已退出登录", lastToast());
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
		assertEquals(View.VISIBLE, t_main.findViewById(R.id.center_linear_top).getVisibility());
		assertEquals(View.GONE, t_main.findViewById(R.id.center_linear_user).getVisibility());
	}

	@Test
	public void aWrongOrMissingLoginIsRefused() throws Exception {
		assertEquals("用户不存在，登录失败", logIn("13900000009", "renter123"));
		assertEquals("密码错误，登录失败", logIn("13800000001", "renter321"));
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
		ActivityLogin t_login = launch(ActivityLogin.class);
		// An empty password is refused on the screen itself, so the toast is read at once without
		// waiting for the server.
		type(t_login, R.id.login_input_pwd, "");
		click(t_login, R.id.login_button);
		assertEquals("用户名或密码为空，请重新输入", lastToast());
		assertFalse(t_login.isFinishing());

		// With a 300 ms delay, the answer arrives after the login screen has been destroyed; the
		// 1500 ms sleep lets it land, and the member must still be logged out.
		StubServer.state().latencyMs = 300;
		ActivityController<ActivityLogin> t_left = Robolectric.buildActivity(ActivityLogin.class).setup();
		type(t_left.get(), R.id.login_input_number, "13800000001");
		type(t_left.get(), R.id.login_input_pwd, "renter321");
		click(t_left.get(), R.id.login_button);
		t_left.pause().stop().destroy();
		Thread.sleep(1500);
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
	}

	@Test
	public void theCentreTabShowsAnUnverifiedMembersSmallBalances() throws Exception {
		// The balance is set on the server before logging in, so the centre tab shows 0.50 as both
		// the total and the usable amount.
		StubServer.state().member("1002").put("enable_deposid", "0.50");
		assertEquals("登录成功", logIn("13800000002", "newbie123"));
		ActivityMain t_main = openCentreTab().get();
		assertEquals("租客未认证", text(t_main, R.id.center_btn_auth));
		assertEquals("总金额 : 0.50元", text(t_main, R.id.center_btn_allbalance));
		assertEquals("可用金额 : 0.50元", text(t_main, R.id.center_btn_enablebalance));
		// A member with no deposit and no name on file shows 0.0 and an empty name.
		assertEquals("违章押金 : 0.0元", text(t_main, R.id.center_btn_unenbalance));
		assertEquals("姓名 : ", text(t_main, R.id.center_owner_name));
	}
}
