package cn.velvania.ownerandrenter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import cn.velvania.commonutil.StaticCommonInfo;
import cn.velvania.registerandlogin.LoginTest;
import cn.velvania.relativefunction.ActivityMain;

public class ActivityOwnerCarsListTest extends JobTestBase {

	/** Logs in, and opens 我的车辆 from the main screen's 我是车主 tab (the main screen loads the seat and mileage lists); waits for its rows. */
	static ActivityOwnerCarsList openList(String phone, String password, int rows) {
		return (ActivityOwnerCarsList) open(ownerTab(phone, password), R.id.frg_owner_check_car, rows);
	}

	static ActivityMain ownerTab(String phone, String password) {
		LoginTest.logIn(phone, password);
		ActivityMain t_main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		click(t_main, R.id.main_owner);
		waitUntil("the main screen's lists", () -> StaticCommonInfo.getInstance().getMileageValue("1") != null);
		return t_main;
	}

	private static Activity open(Activity from, int button, int rows) {
		Activity t_list = open(from, button);
		waitUntil(rows + " cars", () -> ActivityOwnerCarsList.mAllCarsItemList.size() == rows);
		return t_list;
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

	/** The row's texts: brand, gearbox, plate, price, state, address. */
	static String row(ActivityOwnerCarsList list, int row) {
		ListView t_view = list.findViewById(R.id.owner_cars_listview);
		View t_row = t_view.getAdapter().getView(row, null, t_view);
		int[] t_ids = { R.id.owner_car_item_brand, R.id.owner_iscar_item_auto, R.id.owner_car_item_number,
				R.id.owner_item_price, R.id.owner_item_state, R.id.owner_car_address };
		StringBuilder t_text = new StringBuilder();
		for (int t_id : t_ids) {
			t_text.append(t_text.length() == 0 ? "" : " ").append(((android.widget.TextView) t_row.findViewById(t_id)).getText());
		}
		return t_text.toString();
	}

	@Test
	public void theOwnerTabListsTheCarsWithTheirStateAndEachRowOpensItsPage() {
		ActivityMain t_main = ownerTab("13800000003", "owner123");
		ActivityOwnerCarsList t_list = (ActivityOwnerCarsList) open(t_main, R.id.frg_owner_check_car, 3);
		assertEquals("大众 自动档 粤BA1234 180/天 审核成功 福田区深南大道6008号", row(t_list, 0));
		assertEquals("丰田 自动档 粤BC5678 160/天 审核中 龙岗区龙岗大道3001号", row(t_list, 1));
		assertEquals("本田 自动档 粤BD9012 280/天 资料不完整 盐田区海景二路18号", row(t_list, 2));
		ListView t_view = t_list.findViewById(R.id.owner_cars_listview);
		NetworkImageView t_photo = t_view.getAdapter().getView(0, null, t_view).findViewById(R.id.owner_car_item_thumbnail);
		assertEquals("http://www.rental.example/Uploads/car/red_s.jpg", t_photo.getImageURL());

		assertEquals(ActivityCarDetail31.class, openRow(t_list, 0).getClass());
		assertEquals(ActivityCarDetail.class, openRow(t_list, 1).getClass());
		assertEquals("本田", text(openRow(t_list, 2), R.id.register_top_title));
		assertEquals(ActivityAddOrModifyCar.class, open(t_list, R.id.check_cars_add_car).getClass());
		assertEquals(ActivityAddOrModifyCar.class, open(t_main, R.id.frg_owner_addcar).getClass());
	}
}
