/*
 * Drives the owner's detail screen for a car with the GPS box through its door operations, its
 * photo loading and its refusal dialogs, against the stub server's car records. Each test logs in
 * and opens the owner's three-car list through the helpers of ActivityOwnerCarsListTest, then
 * opens a row. The stub server's state is changed before the list opens, so the screen reads it,
 * or between steps, so the next request sees it. The alert helper is also used by the location
 * test to read the latest dialog's message.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.pick;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivityCarDetail31Test extends JobTestBase {

	/** The latest alert's message. */
	static String alert() {
		// Reads android.R.id.message of the dialog shown last, so each new dialog replaces the one
		// a step before it as what this returns.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** 开关车门 → the operation → its confirmation. */
	private static void door(Activity page, String operation, String answer) {
		// Clears the recorded toasts, so the toast awaited at the end comes from this operation
		// and not from an earlier door call.
		ShadowToast.reset();
		pick(page, R.id.cardetail31_openclose_door, operation);
		AlertDialog t_confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation text is built from the operation's own label, e.g. 开门 gives
		// 开门操作涉及车辆安全问题，请确认是否真的要开门, and the button reads 确认开门.
		assertEquals(operation + "操作涉及车辆安全问题，请确认是否真的要" + operation, alert());
		assertEquals("确认" + operation, t_confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Only the positive button sends the operation; this helper never takes the cancel path.
		t_confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast(answer);
	}

	@Test
	public void theBoxOpensAndClosesTheDoors() throws Exception {
		// With auto_get_car at 1 the stub server carries out door operations for car 2001; it is
		// set back to 0 below to make the same request fail.
		StubServer.state().car("2001").put("auto_get_car", "1");
		// Row 0 is car 2001, whose row opens ActivityCarDetail31.
		Activity t_page = openRow(openList("13800000003", "owner123", 3), 0);
		assertEquals("大众 自动档 粤BA1234 180元/天 福田区深南大道6008号", texts(t_page.getWindow().getDecorView(),
				R.id.cardetail31_brand, R.id.cardetail31_auto, R.id.cardetail31_number, R.id.cardetail31_price,
				R.id.cardetail31_address));
		door(t_page, "开门", "操作成功");
		// The stub server records the door's state, so this checks the request reached it and not
		// just that a toast appeared.
		assertEquals("open", StubServer.state().car("2001").getString("door"));
		door(t_page, "关门", "操作成功");
		assertEquals("closed", StubServer.state().car("2001").getString("door"));
		StubServer.state().car("2001").put("auto_get_car", "0");
		// With auto_get_car at 0 the failure toast shows and the door stays as the previous step
		// left it.
		door(t_page, "开门", "操作失败，请稍后重试");
		assertEquals("closed", StubServer.state().car("2001").getString("door"));
	}

	/** Leaving the page while its photo still loads does not crash the app. */
	@Test
	public void leavingThePageWhileItsPhotoLoadsIsNoCrash() throws Exception {
		// A one-element array, so the lambda, which may only capture effectively final locals, can
		// hand the uncaught error back.
		Throwable[] t_crash = new Throwable[1];
		// Kept so finally can put it back and the capturing handler does not outlive this test.
		Thread.UncaughtExceptionHandler t_default = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t_thread, e) -> t_crash[0] = e);
		try {
			File t_photo = new File(System.getProperty("stub.files"), "Uploads/car/big.jpg");
			t_photo.getParentFile().mkdirs();
			// A 4000 x 3000 JPEG, so decoding takes long enough for the screen to be destroyed
			// while its photo still loads.
			ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", t_photo);
			// The path is relative to the stub.files directory the file was just written into.
			StubServer.state().car("2001").getJSONObject("cover").put("list_pic", "/Uploads/car/big.jpg");
			ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
			ListView t_rows = t_list.findViewById(R.id.owner_cars_listview);
			// Tapping row 0 only records the started intent; the detail screen is then built by
			// hand from it so its whole lifecycle can be run at once.
			t_rows.performItemClick(t_rows.getAdapter().getView(0, null, t_rows), 0, 0);
			// setup, pause, stop and destroy run back to back, ending the screen before its photo
			// load can finish.
			Robolectric.buildActivity(ActivityCarDetail31.class, waitForStarted(t_list)).setup().pause().stop().destroy();
			// Gives a background load time to end and, if it touches the destroyed screen, to
			// throw to the capturing handler.
			Thread.sleep(1500);
			assertNull(t_crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(t_default);
		}
	}

	@Test
	public void aCarWithoutTheBoxOrItsLockGetsItsDialog() throws Exception {
		// Without this the second row opens ActivityCarDetail, as the list test shows; with
		// authstatus 1 it opens a screen with the door button too.
		StubServer.state().car("2002").put("authstatus", "1");
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		click(openRow(t_list, 0), R.id.cardetail31_openclose_door);
		// auto_get_car is left at the stub's own value here, and the screen refuses with a dialog
		// before any confirmation is shown.
		assertEquals("您的爱车不支持开关门功能，无法进行操作！", alert());
		click(openRow(t_list, 1), R.id.cardetail31_openclose_door);
		// For the second car the dialog names the missing GPS instead.
		assertEquals("您的爱车没有安装GPS哦，无法进行开关门操作！", alert());
	}
}
