package cn.velvania.ownerandrenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.registerandlogin.ActivityLogin;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.relativefunction.ActivityMain;
import stubserver.StubServer;

public class ActivityOwnerCarsListTest extends JobTestBase {

	/** Logs in, and opens 我的车辆 from the main screen's 我是车主 tab (the main screen loads the seat and mileage lists); waits for its rows. */
	static ActivityOwnerCarsList openList(String phone, String password, int rows) {
		Activity t_list = open(ownerTab(phone, password), R.id.frg_owner_check_car);
		waitUntil(rows + " cars", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == rows);
		return (ActivityOwnerCarsList) t_list;
	}

	/** Logs in (unless phone is null) and opens the main screen on 我是车主. */
	static ActivityMain ownerTab(String phone, String password) {
		if (phone != null) {
			LoginTest.logIn(phone, password);
		}
		ActivityMain t_main = launch(ActivityMain.class);
		click(t_main, R.id.main_owner);
		waitUntil("the owner tab and the main screen's lists", () -> t_main.findViewById(R.id.frg_owner_check_car) != null
				&& StaticCommonInfo.getInstance().getMileageValue("1") != null);
		return t_main;
	}

	/** Taps the list's row and starts the screen it opens. */
	static Activity openRow(ActivityOwnerCarsList list, int row) {
		ListView t_view = list.findViewById(R.id.owner_cars_listview);
		t_view.performItemClick(t_view.getAdapter().getView(row, null, t_view), row, row);
		return next(list);
	}

	/** Taps the button and starts the screen it opens. */
	static Activity open(Activity from, int button) {
		click(from, button);
		return next(from);
	}

	/** Starts, as Android would, the screen the activity started last. */
	static Activity next(Activity from) {
		Intent t_intent = waitForStarted(from);
		try {
			return launch(Class.forName(t_intent.getComponent().getClassName()).asSubclass(Activity.class), t_intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks the item from the list dialog (MaterialDialog) the button opens. */
	static void pick(Activity activity, int button, String item) {
		click(activity, button);
		ListView t_list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < t_list.getAdapter().getCount(); i++) {
			if (item.equals(t_list.getAdapter().getItem(i))) {
				t_list.performItemClick(t_list.getAdapter().getView(i, null, t_list), i, i);
				return;
			}
		}
		throw new AssertionError("no " + item + " in the list");
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T t_found = find(((ViewGroup) root).getChildAt(i), type);
			if (t_found != null) {
				return t_found;
			}
		}
		return null;
	}

	/** Takes a photo with the button's 相机 while the system makes the screen again before the camera answers. */
	static void cameraPhotoAcrossRecreate(ActivityController<? extends Activity> screen, int button) throws IOException {
		pick(screen.get(), button, "相机");
		IntentForResult t_camera = shadowOf(screen.get()).getNextStartedActivityForResult();
		photo(new File(((Uri) t_camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		screen.recreate();
		shadowOf(screen.get()).receiveResult(t_camera.intent, Activity.RESULT_OK, null);
	}

	/** Writes a 1000 x 800 JPEG photo there, as a gallery or camera would. */
	static File photo(File file) throws IOException {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** "width x height" of an image the server stored at that path. */
	static String storedSize(String path) throws IOException {
		BufferedImage t_image = ImageIO.read(new File(System.getProperty("stub.files", "target/stub-files"), path));
		return t_image.getWidth() + "x" + t_image.getHeight();
	}

	/** The resource an image button shows. */
	static int shownResource(Activity activity, int button) {
		return shadowOf(((ImageButton) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
	}

	/** The views' texts, trimmed, joined by spaces. */
	static String texts(View root, int... ids) {
		StringBuilder t_text = new StringBuilder();
		for (int t_id : ids) {
			t_text.append(t_text.length() == 0 ? "" : " ").append(((TextView) root.findViewById(t_id)).getText().toString().trim());
		}
		return t_text.toString();
	}

	/** The server's values of the car's fields, joined by spaces. */
	static String car(String id, String fields) throws Exception {
		StringBuilder t_values = new StringBuilder();
		for (String t_field : fields.split(" ")) {
			t_values.append(t_values.length() == 0 ? "" : " ").append(StubServer.state().car(id).getString(t_field));
		}
		return t_values.toString();
	}

	/** The row's photo, brand, gearbox, plate, price, state and address. */
	static String row(ActivityOwnerCarsList list, int row) {
		ListView t_view = list.findViewById(R.id.owner_cars_listview);
		View t_row = t_view.getAdapter().getView(row, null, t_view);
		return ((NetworkImageView) t_row.findViewById(R.id.owner_car_item_thumbnail)).getImageURL() + " " + texts(t_row,
				R.id.owner_car_item_brand, R.id.owner_iscar_item_auto, R.id.owner_car_item_number, R.id.owner_item_price,
				R.id.owner_item_state, R.id.owner_car_address);
	}

	@Test
	public void theOwnerTabListsTheCarsWithTheirStateAndEachRowOpensItsPage() {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		assertFalse(StubServer.state().cleartext.contains("CarOwner/doGetOwnerCarList"));
		assertEquals("http://www.rental.example/Uploads/car/red_s.jpg 大众 自动档 粤BA1234 180/天 审核成功 福田区深南大道6008号", row(t_list, 0));
		assertEquals("http://www.rental.example/Uploads/car/white_s.jpg 丰田 自动档 粤BC5678 160/天 审核中 龙岗区龙岗大道3001号", row(t_list, 1));
		assertEquals(" 本田 自动档 粤BD9012 280/天 资料不完整 盐田区海景二路18号", row(t_list, 2));
		assertEquals(ActivityCarDetail31.class, openRow(t_list, 0).getClass());
		assertEquals(ActivityCarDetail.class, openRow(t_list, 1).getClass());
		assertEquals("本田", text(openRow(t_list, 2), R.id.register_top_title));
		assertEquals(ActivityAddOrModifyCar.class, open(t_list, R.id.check_cars_add_car).getClass());
	}

	/** Back on the list after a change, its rows come from the list's new answer, however late that comes. */
	@Test
	public void backFromAChangeTheRowShowsTheNewPrice() {
		LoginTest.logIn("13800000003", "owner123");
		ActivityController<ActivityOwnerCarsList> t_list = Robolectric.buildActivity(ActivityOwnerCarsList.class).setup();
		waitUntil("3 cars", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		Activity t_car = openRow(t_list.get(), 0);
		t_list.pause().stop();
		Activity t_price = open(open(t_car, R.id.cardetail31_alter_basicinfo), R.id.owner_setdetail_price);
		type(t_price, R.id.set_rentprice_setprice, "200");
		click(t_price, R.id.set_rentprice_submit);
		waitForToast("设置出租价格成功");
		StubServer.state().latencyMs = 1500;
		t_list.restart().resume();
		waitUntil("3 cars again", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		assertEquals("http://www.rental.example/Uploads/car/red_s.jpg 大众 自动档 粤BA1234 200/天 审核成功 福田区深南大道6008号",
				row(t_list.get(), 0));
		t_list.pause().stop().destroy();
	}

	/** The list's image queue ends with the list screen. */
	@Test
	public void theListsImageThreadsEndWithTheScreen() {
		LoginTest.logIn("13800000003", "owner123");
		long t_before = volleyThreads();
		ActivityController<ActivityOwnerCarsList> t_list = Robolectric.buildActivity(ActivityOwnerCarsList.class).setup();
		waitUntil("3 cars", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == 3);
		t_list.pause().stop().destroy();
		waitUntil("the image threads ended", () -> volleyThreads() == t_before);
	}

	@Test
	public void loggedOutTheCarButtonsOpenTheLogin() {
		ActivityMain t_main = ownerTab(null, null);
		assertEquals(ActivityLogin.class, open(t_main, R.id.frg_owner_check_car).getClass());
		assertEquals(ActivityLogin.class, open(t_main, R.id.frg_owner_addcar).getClass());
	}
}
