/*
 * Tests registration. The register screen checks the number, the password and the agreement, then
 * asks the stub server for an SMS code; the confirm screen takes the code, creates the member and
 * logs in. Codes are read from the stub server's SMS log, and wrong codes are built so that they
 * differ from the real one. The agreement link and the refusal of bad input are checked as well,
 * and the main screen is closed after each test.
 */
package cn.velvania.registerandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.aboutdocs.ActShowHtml;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.State;
import stubserver.StubServer;

public class RegisterTest extends JobTestBase {
	/**
	 * A number with no member in the stub server, so every test can register it.
	 */
	private static final String PHONE = "13912345678";

	@After
	public void closeMainScreen() {
		LoginTest.closeMain();
	}

	/** Fills the register screen and asks for the code; returns the confirm screen's intent. */
	private static Intent askForCode(ActivityLoginRegister register) {
		type(register, R.id.register_number_edit, PHONE);
		type(register, R.id.register_number_set_pwd, "fresh123");
		((CheckBox) register.findViewById(R.id.register_check_agree)).setChecked(true);
		click(register, R.id.register_send_code);
		// The register screen starts the confirm screen once the code has been sent, and that
		// intent is returned for launching.
		return waitForStarted(register);
	}

	@Test
	public void registeringFromTheCentreTabMakesTheMemberAndLogsIn() {
		ActivityController<ActivityMain> t_controller = LoginTest.openCentreTab();
		ActivityMain t_main = t_controller.get();
		click(t_main, R.id.center_btn_register);
		ActivityLoginRegister t_register = launch(ActivityLoginRegister.class, waitForStarted(t_main));
		Intent t_next = askForCode(t_register);
		assertEquals(ActivityRegisterConfirm.class.getName(), t_next.getComponent().getClassName());
		ActivityRegisterConfirm t_confirm = launch(ActivityRegisterConfirm.class, t_next);
		String t_code = StubServer.state().lastSms(PHONE);
		assertNotNull(t_code);

		// Types a six-digit code that cannot match the one that was sent.
		type(t_confirm, R.id.register_authcode, t_code.equals("000000") ? "111111" : "000000");
		click(t_confirm, R.id.register_submit_authcode);
		waitForToast("验证码错误，无法注册");
		// A wrong code creates no member.
		assertNull(StubServer.state().memberByPhone(PHONE));

		type(t_confirm, R.id.register_authcode, t_code);
		click(t_confirm, R.id.register_submit_authcode);
		waitForToast("已登录成功");
		// Neither the register path nor the login path may appear in the stub server's cleartext
		// record.
		assertFalse(StubServer.state().cleartext.contains("Member/doRegister"));
		assertFalse(StubServer.state().cleartext.contains("Member/doLogin"));
		assertNotNull(StubServer.state().memberByPhone(PHONE));
		assertTrue(t_confirm.isFinishing());
		// On success, both the confirm screen and the register screen behind it finish.
		assertTrue(t_register.isFinishing());
		assertEquals(PHONE, UserInfoAndLoginState.getInstance().getPhone());

		// Pausing and resuming the main screen makes the centre tab read the new login state.
		t_controller.pause().resume();
		assertEquals("手机号 : " + PHONE, text(t_main, R.id.center_owner_phone));
		assertEquals("租客未认证", text(t_main, R.id.center_btn_auth));
	}

	@Test
	public void aNewCodeCanBeAskedForAfterTheCountdown() {
		ActivityRegisterConfirm t_confirm = launch(ActivityRegisterConfirm.class,
				askForCode(launch(ActivityLoginRegister.class)));
		String t_first = StubServer.state().lastSms(PHONE);
		// The reobtain button is still hidden after 30 s and shows after 61 s in all, so the
		// countdown ends somewhere between the two.
		idle(30000);
		assertEquals(View.GONE, t_confirm.findViewById(R.id.register_reobtain_btn).getVisibility());
		idle(31000);
		assertEquals(View.VISIBLE, t_confirm.findViewById(R.id.register_reobtain_btn).getVisibility());
		assertEquals(View.GONE, t_confirm.findViewById(R.id.register_reobtain_text).getVisibility());

		click(t_confirm, R.id.register_reobtain_btn);
		waitForToast("系统正在为你生成验证码，请稍等...");
		// Asking again sends a second SMS, and the screen goes back to its countdown text.
		assertEquals(2, StubServer.state().sms.size());
		assertFalse(StubServer.state().cleartext.contains("Member/doRegister"));
		assertEquals(View.VISIBLE, t_confirm.findViewById(R.id.register_reobtain_text).getVisibility());
		String t_second = StubServer.state().lastSms(PHONE);
		// The old code is tried only when the new one differs, because the server may send the
		// same digits twice.
		if (!t_second.equals(t_first)) {
			type(t_confirm, R.id.register_authcode, t_first);
			click(t_confirm, R.id.register_submit_authcode);
			waitForToast("验证码错误，无法注册");
		}
		// A three-digit code is refused on the screen before anything is sent.
		type(t_confirm, R.id.register_authcode, "123");
		click(t_confirm, R.id.register_submit_authcode);
		assertEquals("请先输入完整的验证码再提交", lastToast());
		type(t_confirm, R.id.register_authcode, t_second);
		click(t_confirm, R.id.register_submit_authcode);
		waitForToast("已登录成功");
	}

	@Test
	public void aRefusedLoginOrNewCodeAfterTheCodeIsShown() throws Exception {
		ActivityRegisterConfirm t_confirm = launch(ActivityRegisterConfirm.class,
				askForCode(launch(ActivityLoginRegister.class)));
		// The pending registration's password is changed on the server, so the login that follows
		// the code is refused.
		StubServer.state().pending.get(PHONE).put("password", State.md5("other123"));
		type(t_confirm, R.id.register_authcode, StubServer.state().lastSms(PHONE));
		click(t_confirm, R.id.register_submit_authcode);
		waitForToast("密码错误，登录失败");
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
		assertFalse(t_confirm.isFinishing());

		// Once the countdown is over, asking for a new code is refused because the number now
		// belongs to a member.
		idle(61000);
		click(t_confirm, R.id.register_reobtain_btn);
		waitForToast("该号码已注册，请输入新号码");
	}

	@Test
	public void badRegistrationsAreRefused() {
		ActivityLoginRegister t_register = launch(ActivityLoginRegister.class);
		CheckBox t_agree = (CheckBox) t_register.findViewById(R.id.register_check_agree);
		type(t_register, R.id.register_number_edit, PHONE);
		// The refusals are checked in order: missing password, unticked agreement, bad number
		// format, then a number the server already knows.
		click(t_register, R.id.register_send_code);
		assertEquals("手机号码和密码不能空", lastToast());

		type(t_register, R.id.register_number_set_pwd, "fresh123");
		click(t_register, R.id.register_send_code);
		assertEquals("请确认您已同意《示例出行服务协议》", lastToast());

		t_agree.setChecked(true);
		type(t_register, R.id.register_number_edit, "12345678901");
		click(t_register, R.id.register_send_code);
		assertEquals("请填写正确的手机号码", lastToast());

		type(t_register, R.id.register_number_edit, "13800000002");
		click(t_register, R.id.register_send_code);
		waitForToast("该号码已注册，请输入新号码，注册失败！");
		assertNull(shadowOf(t_register).getNextStartedActivity());
		// The refused number starts no screen and sends no SMS.
		assertTrue(StubServer.state().sms.isEmpty());
		assertFalse(t_register.isFinishing());
	}

	@Test
	public void theAgreementLinkOpensTheAgreementPage() {
		ActivityLoginRegister t_register = launch(ActivityLoginRegister.class);
		click(t_register, R.id.register_our_service);
		Intent t_next = waitForStarted(t_register);
		assertEquals(ActShowHtml.class.getName(), t_next.getComponent().getClassName());
		ActShowHtml t_page = launch(ActShowHtml.class, t_next);
		assertEquals("服务协议", text(t_page, R.id.html_title));
		// The agreement page must load this address in its WebView.
		assertEquals("http://www.carapp.example/html/app/serprotocol/index.html",
				shadowOf((WebView) t_page.findViewById(R.id.html_webview)).getLastLoadedUrl());
	}
}
