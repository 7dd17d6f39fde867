/*
 * Clicks the info buttons on the main screen's renter and owner tabs and on the register screen,
 * and checks that each one starts an ActShowHtml with the expected title and URL. It also checks
 * that the contact buttons on both tabs start a dial intent. The first two tests share checkPage,
 * which takes the next intent started by the given activity, launches it under Robolectric and
 * then fetches the URL over a real connection. A tab is clicked and given 500 ms before its
 * buttons are pressed, so the tab's views exist when click looks them up.
 */
package cn.velvania.aboutdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.registerandlogin.ActivityLoginRegister;
import cn.velvania.relativefunction.ActivityMain;

/** The info pages of 精确租车, 我是车主 and the register screen, and 联系我们 on both tabs. */
public class ActShowHtmlTest extends JobTestBase {
	/**
	 * Common prefix of the tab pages' URLs; the register screen's agreement is served from another
	 * host, so its URL is written out in full.
	 */
	private static final String PAGES = "http://www.carrental.example/html/app/";

	/** Clicks the button, opens the ActShowHtml it starts and checks its title, its URL and that the server serves it. */
	private static void checkPage(android.app.Activity from, int button, String title, String url) throws Exception {
		click(from, button);
		// The click must have started exactly this screen; its class is checked by name before it
		// is launched from the same intent.
		Intent t_next = waitForStarted(from);
		assertEquals(ActShowHtml.class.getName(), t_next.getComponent().getClassName());
		ActShowHtml t_page = launch(ActShowHtml.class, t_next);
		assertEquals(title, text(t_page, R.id.html_title));
		// Robolectric's WebView shadow records the last URL handed to it, so this checks what the
		// page asked to load without rendering anything.
		assertEquals(url, shadowOf((WebView) t_page.findViewById(R.id.html_webview)).getLastLoadedUrl());
		try (InputStream t_in = new URL(url).openStream()) {
			// The whole body is read and also used as the assert message, so a failure shows what
			// was served in place of a heading.
			String t_html = new String(t_in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(t_html, t_html.contains("<h1>"));
		}
	}

	@Test
	public void eachInfoButtonOfBothTabsOpensItsPage() throws Exception {
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_renter);
		// Gives the renter tab's content time to attach before its buttons are clicked.
		idle(500);
		checkPage(t_main, R.id.frg_renter_flow, "租车流程", PAGES + "rentflow/index.html");
		checkPage(t_main, R.id.frg_renter_discount, "优惠专区", PAGES + "discount/index.html");
		checkPage(t_main, R.id.frg_renter_service, "我要租车", PAGES + "service/index.html");
		checkPage(t_main, R.id.frg_renter_dividemode, "我是驾客", PAGES + "dividemode/index.html");
		checkPage(t_main, R.id.frg_renter_about, "关于我们", PAGES + "about/index.html");
		click(t_main, R.id.main_owner);
		idle(500);
		checkPage(t_main, R.id.frg_owner_about, "如何成为车主", PAGES + "aboutowner/index.html");
		checkPage(t_main, R.id.frg_owner_security, "安全保障", PAGES + "security/index.html");
		checkPage(t_main, R.id.frg_owner_trustee, "服务协议", PAGES + "trusteeship/index.html");
	}

	@Test
	public void theRegisterScreensAgreementOpensItsPage() throws Exception {
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_center);
		idle(500);
		click(t_main, R.id.center_btn_register);
		// The center button starts the register screen for a result, so its intent comes from the
		// for-result queue and not from waitForStarted.
		ActivityLoginRegister t_register = launch(ActivityLoginRegister.class,
				shadowOf(t_main).getNextStartedActivityForResult().intent);
		checkPage(t_register, R.id.register_our_service, "服务协议", "http://www.carapp.example/html/app/serprotocol/index.html");
	}

	@Test
	public void contactUsOnBothTabsOpensTheDialer() {
		ActivityMain t_main = launch(ActivityMain.class);
		// Each pair is a tab button and that tab's contact button; the loop switches tab, waits,
		// then clicks contact.
		int[][] t_tabs = { { R.id.main_renter, R.id.frg_renter_contact }, { R.id.main_owner, R.id.frg_owner_contact } };
		for (int[] t_tab : t_tabs) {
			click(t_main, t_tab[0]);
			idle(500);
			click(t_main, t_tab[1]);
			Intent t_dial = waitForStarted(t_main);
			assertEquals(Intent.ACTION_DIAL, t_dial.getAction());
			assertEquals("tel:4001234567", t_dial.getDataString());
		}
	}
}
