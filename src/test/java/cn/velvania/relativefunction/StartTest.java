/*
 * Tests how the app starts: the splash screens, the first-run guide, the update check, the four
 * main tabs, auto-login from a saved login, the seat and mileage lists, and the double back press.
 * Each flow is driven through Robolectric against the stub server, whose build number, latency and
 * lists are set before the screen under test starts. saveLogin writes the preferences that the
 * login screen writes, so the main screen finds them on launch.
 */
package cn.velvania.relativefunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.flowwidget.ViewFlow;
import cn.velvania.intercloudcars.firstexe.ActivityFirstExe;
import cn.velvania.registerandlogin.UserInfoAndLoginState;
import stubserver.StubServer;

public class StartTest extends JobTestBase {

	@Test
	public void firstLaunchShowsTheGuideWhoseLastButtonOpensTheMainScreen() {
		ActivitySplash_1 t_splash = launch(ActivitySplash_1.class);
		// On a first launch, the splash opens the guide and finishes.
		Intent t_next = waitForStarted(t_splash);
		assertEquals(ActivityFirstExe.class.getName(), t_next.getComponent().getClassName());
		assertTrue(t_splash.isFinishing());

		ActivityFirstExe t_guide = launch(ActivityFirstExe.class, t_next);
		ViewFlow t_flow = (ViewFlow) t_guide.findViewById(R.id.first_exe_viewflow);
		assertEquals(3, t_flow.getAdapter().getCount());
		// The guide has three pages; the last one, index 2, is selected before its button is
		// clicked.
		t_flow.setSelection(2);
		idle(100);
		assertTrue(t_flow.getSelectedView().findViewById(R.id.first_exe_btngonow).performClick());
		assertEquals(ActivityMain.class.getName(), waitForStarted(t_guide).getComponent().getClassName());
	}

	@Test
	public void laterLaunchesGoStraightToTheMainScreen() {
		// This launch uses up the first run, so the next launch is no longer the first.
		waitForStarted(launch(ActivitySplash_1.class));
		ActivitySplash_1 t_again = launch(ActivitySplash_1.class);
		assertEquals(ActivityMain.class.getName(), waitForStarted(t_again).getComponent().getClassName());
	}

	@Test
	public void aNewerBuildAsksToUpdate() {
		// The stub server reports build number 2, and the splash answers with the update dialog.
		StubServer.state().buildNo = "2";
		ActivitySplash_1 t_splash = launch(ActivitySplash_1.class);
		waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog t_dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到应用版本已更新，请及时进行更新！", shadowOf(t_dialog).getMessage().toString());
		t_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// The positive button opens the download address in a viewer and closes the splash.
		Intent t_download = shadowOf(t_splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, t_download.getAction());
		assertEquals("down.carapp.example", t_download.getData().getHost());
		assertTrue(t_splash.isFinishing());

		ActivitySplash_1 t_later = launch(ActivitySplash_1.class);
		// Waits for a dialog other than the first one; its negative button skips the update, and
		// the app still goes on.
		waitUntil("the update dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != t_dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNotNull(waitForStarted(t_later));
	}

	@Test
	public void aFailedVersionCheckStillOpensTheApp() {
		// With no build number the check fails, yet both splash screens still move on, and so does
		// a splash facing a 6 s server delay.
		StubServer.state().buildNo = null;
		assertNotNull(waitForStarted(launch(ActivitySplash_1.class)));
		assertNotNull(waitForStarted(launch(ActivitySplash.class)));
		StubServer.state().latencyMs = 6000;
		assertNotNull(waitForStarted(launch(ActivitySplash_1.class)));
	}

	@Test
	public void theFourTabsSwitchByTheirButtonsAndBySwiping() {
		ActivityMain t_main = launch(ActivityMain.class);
		ViewPager t_pager = (ViewPager) t_main.findViewById(R.id.viewpager);
		int[] t_tabs = {R.id.main_select_cars, R.id.main_renter, R.id.main_owner, R.id.main_center};
		int[] t_views = {R.id.frg_selectcar_map, R.id.frg_renter_flow, R.id.frg_owner_addcar, R.id.center_btn_login};
		// Walking the tabs from the last back to the first makes every click move the pager; the
		// page index must equal the button's position, and each page must hold its own view.
		for (int i = t_tabs.length - 1; i >= 0; i--) {
			click(t_main, t_tabs[i]);
			idle(500);
			assertEquals(i, t_pager.getCurrentItem());
			assertNotNull(t_main.findViewById(t_views[i]));
		}
		// Moving the pager directly must check the matching button, which covers swiping.
		t_pager.setCurrentItem(ActivityMain.TAB_CARS_OWNER);
		idle(500);
		assertTrue(((RadioButton) t_main.findViewById(R.id.main_owner)).isChecked());
	}

	@Test
	public void aSavedLoginLogsInByItselfAndFillsTheCentreTab() {
		saveLogin("13800000001", "renter123");
		// With no delay, the auto-login answers promptly.
		StubServer.state().latencyMs = 0;
		ActivityMain t_main = launch(ActivityMain.class);
		waitForToast("已自动登录");
		assertTrue(UserInfoAndLoginState.getInstance().getIsLogin());
		assertFalse(StubServer.state().cleartext.contains("Member/doLogin"));
		click(t_main, R.id.main_center);
		idle(500);
		assertEquals("姓名 : 张伟", text(t_main, R.id.center_owner_name));
		assertEquals("手机号 : 13800000001", text(t_main, R.id.center_owner_phone));
		assertEquals("可用金额 : 5000.00元", text(t_main, R.id.center_btn_enablebalance));
		assertEquals("违章押金 : 2000.00元", text(t_main, R.id.center_btn_unenbalance));
	}

	@Test
	public void leavingBeforeTheAutoLoginAnswersCrashesNothing() throws Exception {
		saveLogin("13800000001", "renter123");
		StubServer.state().latencyMs = 2000;
		// Exceptions left uncaught on any thread after the screen is gone are collected instead of
		// ending the run; the old handler is restored in the finally block.
		Thread.UncaughtExceptionHandler t_old = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> t_crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> t_crashes.add(e));
		try {
			Robolectric.buildActivity(ActivityMain.class).create().start().stop().destroy();
			// The server records a login time once it handles the request, and the extra 500 ms
			// lets the app's answer arrive after the screen was destroyed.
			waitUntil("the login", () -> !StubServer.state().member("1001").optString("login_time").isEmpty());
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(t_old);
		}
		assertEquals("[]", t_crashes.toString());
	}

	@Test
	public void aWrongSavedPasswordStaysLoggedOut() {
		saveLogin("13800000001", "wrong");
		launch(ActivityMain.class);
		long t_end = System.currentTimeMillis() + 2000;
		// Waits two seconds of wall time for an answer that must change nothing: no login and no
		// toast.
		waitUntil("two seconds", () -> System.currentTimeMillis() > t_end);
		assertFalse(UserInfoAndLoginState.getInstance().getIsLogin());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSeatAndMileageListsArriveFromTheServer() throws Exception {
		// Entries with key 9 are added to both server lists, and the app's lookups must map them
		// once both lists are loaded.
		StubServer.state().seats.put(new JSONObject().put("key", "9").put("value", "9座"));
		StubServer.state().mileages.put(new JSONObject().put("key", "9").put("value", "不限里程"));
		launch(ActivityMain.class);
		waitUntil("both lists", () -> "9座".equals(StaticCommonInfo.getInstance().getSeatCountValue("9"))
				&& "不限里程".equals(StaticCommonInfo.getInstance().getMileageValue("9")));
	}

	@Test
	public void backTwiceWithinOneAndAHalfSecondsCloses() throws Exception {
		ActivityMain t_main = launch(ActivityMain.class);
		t_main.onBackPressed();
		assertEquals("再按一次退出程序", lastToast());
		assertFalse(t_main.isFinishing());
		// The 1.6 s wait lets the first press expire, so the second press only warns again and the
		// third, right after it, closes the screen.
		Thread.sleep(1600);
		t_main.onBackPressed();
		assertFalse(t_main.isFinishing());
		t_main.onBackPressed();
		assertTrue(t_main.isFinishing());
	}

	private static void saveLogin(String phone, String password) {
		// commit writes the preferences before the screen that reads them is launched.
		RuntimeEnvironment.getApplication().getSharedPreferences("LOGIN_PREFRENCE", Context.MODE_PRIVATE).edit()
				.putString("PHONE_NUMBER", phone).putString("USER_PWD", password).commit();
	}
}
