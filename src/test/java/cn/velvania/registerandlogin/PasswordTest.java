/*
 * Tests the forgotten-password flow reached from the login screen, and the password change on the
 * centre tab. Each flow is checked by trying the old and the new password through LoginTest.logIn.
 * The stub server's member records and its log of sent SMS codes are read and changed directly to
 * steer its answers. The main screen is closed after every test.
 */
package cn.velvania.registerandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.State;
import stubserver.StubServer;

public class PasswordTest extends JobTestBase {

	@After
	public void closeMainScreen() {
		LoginTest.closeMain();
	}

	/** The forgotten-password screen, opened from the login screen, after the code was sent to the phone. */
	private static ActivityLoginForgetPwd askForCode(String phone) {
		ActivityLogin t_login = launch(ActivityLogin.class);
		click(t_login, R.id.login_forget_pwd);
		// The forgotten-password screen is started with the intent that the login screen launched.
		ActivityLoginForgetPwd t_forget = launch(ActivityLoginForgetPwd.class, waitForStarted(t_login));
		type(t_forget, R.id.login_forget_number, phone);
		click(t_forget, R.id.login_forget_send_num);
		// The code, password fields and submit button sit in a bottom form that appears only after
		// the server accepts the number.
		waitUntil("the bottom form", () -> t_forget.findViewById(R.id.login_forget_bottom).getVisibility() == View.VISIBLE);
		return t_forget;
	}

	@Test
	public void aForgottenPasswordIsReplacedWithTheSmsCode() throws Exception {
		ActivityLoginForgetPwd t_forget = askForCode("13800000002");
		assertEquals(View.GONE, t_forget.findViewById(R.id.login_forget_send_num).getVisibility());
		// The code is read from the stub server's SMS log, as the user would read it on the phone.
		type(t_forget, R.id.login_forget_authcode, StubServer.state().lastSms("13800000002"));
		type(t_forget, R.id.login_forget_password1, "brandnew1");
		type(t_forget, R.id.login_forget_password2, "brandnew1");
		// The stored password is changed behind the app's back, so the first submit is refused;
		// the submit button becoming enabled again shows that the refusal came back.
		StubServer.state().member("1002").put("password", State.md5("elsewhere1"));
		click(t_forget, R.id.login_forget_submit);
		waitUntil("the refused submit", () -> t_forget.findViewById(R.id.login_forget_submit).isEnabled());
		// Restoring the stored password lets the second submit through.
		StubServer.state().member("1002").put("password", State.md5("newbie123"));
		click(t_forget, R.id.login_forget_submit);
		waitForToast("密码修改已成功，请重新登录");
		assertFalse(StubServer.state().cleartext.contains("Member/doModifyPassword"));
		assertTrue(t_forget.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(t_forget).getResultCode());

		// The old password must now fail and the new one must succeed.
		assertEquals("密码错误，登录失败", LoginTest.logIn("13800000002", "newbie123"));
		assertEquals("登录成功", LoginTest.logIn("13800000002", "brandnew1"));
	}

	@Test
	public void theForgottenPasswordFormRefusesBadInput() {
		ActivityLoginForgetPwd t_empty = launch(ActivityLoginForgetPwd.class);
		click(t_empty, R.id.login_forget_send_num);
		assertEquals("手机号码不能为空", lastToast());
		type(t_empty, R.id.login_forget_number, "1380000");
		click(t_empty, R.id.login_forget_send_num);
		assertEquals("请输入正确的手机号码", lastToast());
		type(t_empty, R.id.login_forget_number, "13900000009");
		int t_toasts = ShadowToast.shownToastCount();
		click(t_empty, R.id.login_forget_send_num);
		// An unknown number passes the format check, so its toast comes from the server and is
		// awaited by count.
		waitUntil("the unknown number's answer", () -> ShadowToast.shownToastCount() > t_toasts);
		assertEquals("请输入正确的手机号码", lastToast());
		// The bottom form stays hidden and the number field stays editable, so the user can try
		// another number.
		assertEquals(View.GONE, t_empty.findViewById(R.id.login_forget_bottom).getVisibility());
		assertTrue(t_empty.findViewById(R.id.login_forget_number).isEnabled());

		ActivityLoginForgetPwd t_forget = askForCode("13800000001");
		String t_code = StubServer.state().lastSms("13800000001");
		// Whatever code was sent, this types a different six-digit one: 000000, or 111111 when the
		// real code is 000000.
		type(t_forget, R.id.login_forget_authcode, t_code.equals("000000") ? "111111" : "000000");
		type(t_forget, R.id.login_forget_password1, "brandnew1");
		type(t_forget, R.id.login_forget_password2, "brandnew1");
		click(t_forget, R.id.login_forget_submit);
		assertEquals("验证码错误，请输入正确验证码", lastToast());

		type(t_forget, R.id.login_forget_authcode, t_code);
		// The confirmation is emptied, which is refused before the two passwords are compared.
		type(t_forget, R.id.login_forget_password2, "");
		click(t_forget, R.id.login_forget_submit);
		assertEquals("密码和确认密码都不能空", lastToast());

		type(t_forget, R.id.login_forget_password2, "brandnew2");
		click(t_forget, R.id.login_forget_submit);
		assertEquals("输入的两个密码不相同", lastToast());
		assertFalse(t_forget.isFinishing());
		// None of the refused submits changed the stored password.
		assertEquals("登录成功", LoginTest.logIn("13800000001", "renter123"));
	}

	@Test
	public void theCentreTabChangesThePasswordAndLogsOut() {
		assertEquals("登录成功", LoginTest.logIn("13800000001", "renter123"));
		ActivityMain t_main = LoginTest.openCentreTab().get();
		click(t_main, R.id.center_alter_pwd);
		ActivityAlterPwd t_alter = launch(ActivityAlterPwd.class, waitForStarted(t_main));
		type(t_alter, R.id.alter_password1, "renter123");
		type(t_alter, R.id.alter_password2, "renter456");
		type(t_alter, R.id.alter_password3, "renter456");
		click(t_alter, R.id.alter_pwd_submit);
		waitForToast("修改密码成功，请重新登录");
		assertFalse(StubServer.state().cleartext.contains("Member/doModifyPassword"));
		// A successful change logs the member out and opens the login screen.
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
		assertTrue(t_alter.isFinishing());
		Intent t_next = waitForStarted(t_alter);
		assertEquals(ActivityLogin.class.getName(), t_next.getComponent().getClassName());

		assertEquals("密码错误，登录失败", LoginTest.logIn("13800000001", "renter123"));
		assertEquals("登录成功", LoginTest.logIn("13800000001", "renter456"));
	}

	@Test
	public void aBadPasswordChangeIsRefused() {
		assertEquals("登录成功", LoginTest.logIn("13800000001", "renter123"));
		ActivityAlterPwd t_alter = launch(ActivityAlterPwd.class);
		type(t_alter, R.id.alter_password1, "renter123");
		type(t_alter, R.id.alter_password2, "renter456");
		type(t_alter, R.id.alter_password3, "renter654");
		click(t_alter, R.id.alter_pwd_submit);
		assertEquals("新密码两次输入不一样，请重新设置", lastToast());

		// The five-character password is refused by the screen's length check.
		type(t_alter, R.id.alter_password2, "short");
		type(t_alter, R.id.alter_password3, "short");
		click(t_alter, R.id.alter_pwd_submit);
		assertEquals("密码长度不能长度小于 6 位", lastToast());

		type(t_alter, R.id.alter_password1, "renter000");
		type(t_alter, R.id.alter_password2, "renter456");
		type(t_alter, R.id.alter_password3, "renter456");
		click(t_alter, R.id.alter_pwd_submit);
		// Only the server can tell that the old password is wrong, so this toast is awaited.
		waitForToast("旧密码不对，请重新输入");
		assertTrue(UserInfoAndLoginState.getInstance().getIsLogin());
		assertFalse(t_alter.isFinishing());
		// The stored hash is still that of the original password.
		assertEquals(State.md5("renter123"), StubServer.state().member("1001").optString("password"));
	}
}
