/*
 * Drives order 3002 through its paid life on both sides against the stub server. The owner accepts
 * it; the renter adds a gallery photo, collects the car, adds a camera photo and returns it; the
 * owner takes the car back and comments; then the renter comments. The renter's page t_page and
 * both order lists stay open while the test logs in as the other side, so later steps act on those
 * same screens. addPhoto opens the photo screen from a button, chooses a source in its dialog and
 * answers the started activity as the system would. Each step checks toasts, visible step views
 * and the stored order; at the end, none of the order or upload paths may appear in the stub's
 * cleartext record.
 */
package cn.velvania.order;

import static cn.velvania.order.owner.OwnerOrdersTest.openOwnerList;
import static cn.velvania.order.owner.OwnerOrdersTest.openOwnerOrder;
import static cn.velvania.order.renter.RenterOrdersTest.openList;
import static cn.velvania.order.renter.RenterOrdersTest.openRow;
import static cn.velvania.order.renter.RenterOrdersTest.rowText;
import static cn.velvania.order.renter.RenterOrdersTest.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.order.owner.ActivityOrderOwnerList;
import cn.velvania.order.owner.ActivityOrderOwnerModel;
import cn.velvania.order.renter.ActivityOrderRenterModel;
import cn.velvania.order.renter.ActivityRenterOrderList;
import cn.velvania.order.renter.ActivityTakeInsurePhoto;
import cn.velvania.registerandlogin.LoginTest;
import stubserver.StubServer;

/** One paid order through both sides: accepted, collected with photos, returned, taken back, commented on. */
public class OrderFlowTest extends JobTestBase {

	/** A photo the "phone" holds. */
	private static byte[] jpeg() throws Exception {
		// Reads the JPEG from the stub server's files, relative to the working directory; it
		// stands in for the image the gallery or camera returns.
		return Files.readAllBytes(new File("stubs/server/files/Uploads/car/red.jpg").toPath());
	}

	/** Opens the photo screen from a button of the order's page and adds one photo from 相册 (0) or 相机 (1). */
	private static ActivityTakeInsurePhoto addPhoto(Activity page, int buttonId, int source) throws Exception {
		click(page, buttonId);
		// The page starts the photo screen without asking for a result, so the screen is launched
		// from getNextStartedActivity.
		ActivityTakeInsurePhoto t_screen = launch(ActivityTakeInsurePhoto.class, shadowOf(page).getNextStartedActivity());
		GridView t_grid = t_screen.findViewById(R.id.photo_insure_grid);
		// Before any photo the grid holds a single cell, and tapping it opens the source dialog.
		waitUntil("the photos listed", () -> t_grid.getAdapter().getCount() == 1);
		t_grid.performItemClick(null, 0, 0);
		// The dialog's list position is the source index: 0 for 相册, 1 for 相机.
		findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, source, source);
		ShadowActivity.IntentForResult t_started = shadowOf(t_screen).getNextStartedActivityForResult();
		Intent t_data = null;
		if (source == 0) {
			assertEquals(Intent.ACTION_GET_CONTENT, t_started.intent.getAction());
			Uri t_uri = Uri.parse("content://media/external/images/media/7");
			// The content Uri is answered by the shadow ContentResolver, which returns the JPEG
			// bytes when the screen opens it.
			shadowOf(t_screen.getContentResolver()).registerInputStream(t_uri, new ByteArrayInputStream(jpeg()));
			t_data = new Intent().setData(t_uri);
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, t_started.intent.getAction());
			// For the camera, the test writes the photo to the file named in EXTRA_OUTPUT,
			// creating its folders first. The result intent stays null, because the screen reads
			// that file rather than the returned data.
			File t_file = new File(((Uri) t_started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			t_file.getParentFile().mkdirs();
			Files.write(t_file.toPath(), jpeg());
		}
		shadowOf(t_screen).receiveResult(t_started.intent, Activity.RESULT_OK, t_data);
		// The cell count goes from 1 to 2 only once the photo is uploaded and listed.
		waitUntil("the photo uploaded and listed", () -> t_grid.getAdapter().getCount() == 2);
		if (source == 1) { // the camera's photo stays on the phone, whole
			// After the upload the file must still hold every byte of the original.
			assertEquals(jpeg().length, new File(((Uri) t_started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).length());
		}
		return t_screen;
	}

	@Test
	public void aPaidOrderGoesFromTheOwnersAcceptanceToBothComments() throws Exception {
		// The test reads this object again after each step, so it must be the object the stub
		// updates.
		JSONObject t_order = StubServer.state().order("3002");
		// the owner accepts
		ActivityOrderOwnerModel t_owner = openOwnerOrder(openOwnerList("13800000003", "owner123"), R.id.order_owner_waitconfirm, "3002");
		assertEquals(View.VISIBLE, t_owner.findViewById(R.id.ownerorder_accept_body).getVisibility());
		click(t_owner, R.id.ownerorder_btn_accept);
		waitForToast("已接受订单，请等待租客取车");
		assertEquals("车主已接受订单，等待取车", text(t_owner, R.id.ownerorder_status));
		// Accepting moves the order's flag to "4"; collecting moves it to "5" and the last comment
		// to "7".
		assertEquals("4", t_order.getString("flag"));

		// the renter photographs the car, collects it, photographs an accident and returns it
		LoginTest.logIn("13800000001", "renter123");
		ActivityRenterOrderList t_renterList = openList(ActivityRenterOrderList.class, new Intent(), R.id.order_renter_listview);
		ListView t_rows = showTab(t_renterList, R.id.order_renter_waitgetcar, R.id.order_renter_listview);
		// The same renter page is kept for every later renter step, including the comment after
		// the owner's turn.
		ActivityOrderRenterModel t_page = launch(ActivityOrderRenterModel.class, openRow(t_renterList, t_rows, "3002"));
		assertEquals("车主已接受订单", text(t_page, R.id.orderrenter_step4_isaccepted));
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step5_twobtn).getVisibility());
		ActivityTakeInsurePhoto t_photos = addPhoto(t_page, R.id.orderrenter_step5_takephoto, 0);
		assertEquals("拍摄车辆照片", text(t_photos, R.id.photo_insure_title));
		// The gallery photo is stored on the order as its one car photo.
		assertEquals(1, t_order.getJSONArray("car_photos").length());

		click(t_page, R.id.orderrenter_step5_congetcar);
		waitForToast("确认取车操作成功");
		waitUntil("the use step", () -> t_page.findViewById(R.id.orderrenter_step7_content).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step5_confirmget).getVisibility());
		assertEquals("5", t_order.getString("flag"));
		t_photos = addPhoto(t_page, R.id.orderrenter_step6_takephoto, 1);
		assertEquals("拍摄出险照片", text(t_photos, R.id.photo_insure_title));
		// The camera photo is stored as its one insurance photo, separate from car_photos.
		assertEquals(1, t_order.getJSONArray("insure_photos").length());

		click(t_page, R.id.orderrenter_step7_conretcar);
		waitForToast("确认还车操作成功");
		waitUntil("the comment step", () -> t_page.findViewById(R.id.orderrenter_step10_content).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_confirmget).getVisibility());

		// the owner takes the car back: the rent reaches the owner's wallet; the owner comments
		LoginTest.logIn("13800000003", "owner123");
		ActivityOrderOwnerList t_ownerList = openList(ActivityOrderOwnerList.class, new Intent(), R.id.order_owner_listview);
		ActivityOrderOwnerModel t_back = openOwnerOrder(t_ownerList, R.id.order_owner_waitreturn, "3002");
		waitUntil("the return step", () -> t_back.findViewById(R.id.ownerorder_return_body).getVisibility() == View.VISIBLE);
		assertEquals("租客已还车，请确认收车", text(t_back, R.id.ownerorder_status));
		click(t_back, R.id.ownerorder_btn_returncar);
		waitForToast("确认收车操作成功");
		waitUntil("the comment step", () -> t_back.findViewById(R.id.ownerorder_comment_body).getVisibility() == View.VISIBLE);
		assertEquals("结算完成，订单结束", text(t_back, R.id.ownerorder_status));
		// Taking the car back settles the rent into the owner's available balance.
		assertEquals("1380.00", StubServer.state().member("1003").getString("enable_deposid"));
		type(t_back, R.id.ownerorder_comment_text, "按时还车，车辆整洁");
		click(t_back, R.id.ownerorder_btn_comment);
		waitForToast("评价提交成功");
		assertEquals(View.VISIBLE, t_back.findViewById(R.id.ownerorder_comment_finish).getVisibility());
		assertEquals("按时还车，车辆整洁", t_order.getString("owner_com"));
		// The owner submits no rating of their own here, yet owner_mark is expected to be "5".
		assertEquals("5", t_order.getString("owner_mark"));

		// the renter comments: the order is finished on both sides
		LoginTest.logIn("13800000001", "renter123");
		// Still the renter page opened earlier; the renter has been logged in again before typing.
		type(t_page, R.id.orderrenter_step10_evaluate, "车况很好，车主很热情");
		View t_mark = t_page.findViewById(R.id.orderrenter_step10_rate_1);
		// A down and up touch on the first rating view; the stored rent_mark below must read "1",
		// while car_mark reads "5".
		t_mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
		t_mark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 10, 0));
		click(t_page, R.id.orderrenter_step10_submit);
		waitForToast("评价提交成功");
		assertEquals(View.VISIBLE, t_page.findViewById(R.id.orderrenter_step10_finish).getVisibility());
		assertEquals(View.GONE, t_page.findViewById(R.id.orderrenter_step10_ebody).getVisibility());
		// After the comment an alert dialog whose message mentions 抽奖 is shown.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("抽奖"));
		assertEquals("车况很好，车主很热情 1 5", t_order.getString("rent_com") + " " + t_order.getString("rent_mark") + " " + t_order.getString("car_mark"));
		assertEquals("7", t_order.getString("flag"));

		// The finished order must open from the finished tab with its final step and the
		// comment-finished view shown.
		t_rows = showTab(t_renterList, R.id.order_renter_finished, R.id.order_renter_listview);
		ActivityOrderRenterModel t_again = launch(ActivityOrderRenterModel.class, openRow(t_renterList, t_rows, "3002"));
		assertEquals(View.VISIBLE, t_again.findViewById(R.id.orderrenter_step11_content).getVisibility());
		assertEquals(View.VISIBLE, t_again.findViewById(R.id.orderrenter_step10_finish).getVisibility());
		LoginTest.logIn("13800000003", "owner123");
		t_rows = showTab(t_ownerList, R.id.order_owner_finished, R.id.order_owner_listview);
		assertEquals("订单已结束", rowText(t_rows, 0, R.id.order_owner_status));
		// The list of these request paths found in the cleartext record must be empty.
		assertEquals(List.of(), Stream.of("Order/doCollectCar", "Order/doMemberReturnCar", "Order/doMemberComment",
				"Order/doGetCollectCarStatus", "File/doCollectCarPhoto", "File/doInsurancePhoto", "Order/doOwnerAcceptOrder",
				"Order/doOwnerReturnCar", "Order/doOwnerComment").filter(StubServer.state().cleartext::contains).toList());
	}
}
