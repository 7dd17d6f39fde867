/*
 * Tests the car registration and edit form through its UI, borrowing helpers from
 * ActivityOwnerCarsListTest to reach the form, pick from its choosers and read stub cars. openForm
 * waits until the commit button has a listener. pickModel picks brand, type and version in order,
 * waiting between each. pickRest fills the remaining choosers, and submit clears earlier toasts
 * before waiting for the expected one. Tests check the stub server's cars map after submitting,
 * along with each refusal from the form and from the server.
 */
package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.car;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.ownerTab;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.pick;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivityAddOrModifyCarTest extends JobTestBase {

	/** The form the button opens, once its lists are loaded. */
	private static ActivityAddOrModifyCar openForm(Activity from, int button) {
		ActivityAddOrModifyCar t_form = (ActivityAddOrModifyCar) open(from, button);
		// A listener on the commit button is taken as the sign that the form's lists have loaded;
		// a tap before then would do nothing.
		waitUntil("the form's lists", () -> t_form.findViewById(R.id.add_newcar_commit).hasOnClickListeners());
		return t_form;
	}

	/** Picks brand, type and version, each list loading after the pick above it. */
	private static void pickModel(ActivityAddOrModifyCar form, String brand, String type, String version) {
		pick(form, R.id.add_newcar_brandlevel1, brand);
		// Each level's row becomes visible only after the level above has been picked, so the next
		// pick waits for it.
		waitUntil("the types", () -> form.findViewById(R.id.add_newcar_linear_type).getVisibility() == View.VISIBLE);
		pick(form, R.id.add_newcar_brandlevel2, type);
		waitUntil("the versions", () -> form.findViewById(R.id.add_newcar_linear_version).getVisibility() == View.VISIBLE);
		pick(form, R.id.add_newcar_brandlevel3, version);
	}

	private static void pickRest(ActivityAddOrModifyCar form) {
		pick(form, R.id.add_newcar_gearbox, "自动档");
		pick(form, R.id.add_newcar_displace, "1.6L-2.0L或1.6T及以下");
		pick(form, R.id.add_newcar_register_time, "2013");
		pick(form, R.id.add_newcar_seat_count, "5座");
		pick(form, R.id.add_newcar_mileage, "1-3万公里");
	}

	private static void submit(ActivityAddOrModifyCar form, String toast) {
		// Resetting first means waitForToast can only match a toast from this tap; several tests
		// submit twice expecting the same text.
		ShadowToast.reset();
		click(form, R.id.add_newcar_commit);
		waitForToast(toast);
	}

	@Test
	public void theFormRegistersANewCarOfTheOwner() throws Exception {
		ActivityAddOrModifyCar t_form = openForm(ownerTab("13800000003", "owner123"), R.id.frg_owner_addcar);
		pick(t_form, R.id.add_newcar_province, "沪");
		pick(t_form, R.id.add_newcar_letter, "A");
		type(t_form, R.id.add_newcar_number_edit, "c77d8");
		// The number field upper-cases what is typed, so c77d8 reads back as C77D8.
		assertEquals("C77D8", text(t_form, R.id.add_newcar_number_edit));
		pickModel(t_form, "大众", "朗逸", "2013款 自动舒适版");
		pickRest(t_form);
		((CheckBox) t_form.findViewById(R.id.add_newcar_has_radar)).setChecked(true);
		submit(t_form, "车辆基本信息添加成功");
		assertTrue(t_form.isFinishing());
		assertFalse(StubServer.state().cleartext.contains("CarRegistration/doRegCar"));
		// The new car is 2007 in the stub, and the expected string lists the named fields in the
		// order given.
		assertEquals("1003 沪 A C77D8 大众 朗逸 2013款 自动舒适版 1 2 2013 3 2 1 180 0", car("2007", "member_id licence_pro "
				+ "licence_code licence_number brand type ver gearbox capacity reg_time load road_life extra_config price_day status"));
	}

	/** 车辆位置 without GPS and 开关车门 open no screen, so the car is not handed on: 添加车辆 still makes a new car. */
	@Test
	public void afterButtonsThatOpenNoScreenTheListStillAddsANewCar() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		click(openRow(t_list, 1), R.id.owner_setdetail_curposition);
		assertEquals("", text(openForm(t_list, R.id.check_cars_add_car), R.id.add_newcar_number_edit));
		click(openRow(t_list, 0), R.id.cardetail31_openclose_door);
		ActivityAddOrModifyCar t_form = openForm(t_list, R.id.check_cars_add_car);
		assertEquals("", text(t_form, R.id.add_newcar_number_edit));
		pick(t_form, R.id.add_newcar_province, "粤");
		pick(t_form, R.id.add_newcar_letter, "B");
		type(t_form, R.id.add_newcar_number_edit, "N0001");
		pickModel(t_form, "大众", "朗逸", "2013款 自动舒适版");
		pickRest(t_form);
		submit(t_form, "车辆基本信息添加成功");
		assertEquals("1003 N0001", car("2007", "member_id licence_number"));
		// Car 2001 keeps its plate, so the submit made a new car instead of changing the car whose
		// page was opened.
		assertEquals("A1234", car("2001", "licence_number"));
	}

	@Test
	public void theFormRefusesWhatItChecksAndShowsEachServerRefusal() throws Exception {
		ActivityAddOrModifyCar t_form = openForm(ownerTab("13800000003", "owner123"), R.id.frg_owner_addcar);
		// Submitting the empty form is refused first by the plate check, and I1234 gets the same
		// refusal.
		submit(t_form, "请输入正确的车牌号");
		type(t_form, R.id.add_newcar_number_edit, "I1234");
		click(t_form, R.id.add_newcar_commit);
		assertEquals("请输入正确的车牌号", lastToast());
		type(t_form, R.id.add_newcar_number_edit, "A1234");
		// Refusals come in form order: plate, then brand, then gearbox; each step fills only the
		// field the previous refusal named.
		submit(t_form, "请选择车辆品牌");
		pickModel(t_form, "大众", "朗逸", "2013款 自动舒适版");
		submit(t_form, "请选择变速箱类型");
		pickRest(t_form);
		// A1234 is already car 2001's plate, so this is the first refusal that comes from the
		// server.
		submit(t_form, "该车牌已经注册，不能重复注册");
		type(t_form, R.id.add_newcar_number_edit, "Z9999");
		pickModel(t_form, "法拉利", "488", "2016款 GTB");
		// The server refuses this model on its price limit.
		submit(t_form, "车辆价格不能超过 100 W");
		pickModel(t_form, "宝马", "5系", "2014款 自动豪华型");
		// Five cars for member 1003, each created 600 s ago, trip the server's limit on cars added
		// within an hour.
		for (int i = 0; i < 5; i++) {
			StubServer.state().cars.put("900" + i, new JSONObject().put("car_id", "900" + i).put("member_id", "1003")
					.put("create_time", String.valueOf(System.currentTimeMillis() / 1000 - 600)));
		}
		submit(t_form, "一小时内不能添加 5 辆以上的车");
		// With the brand entry at index 3 removed and the five extra cars gone, the server answers
		// with the system-fault refusal.
		StubServer.state().brands.remove(3);
		StubServer.state().cars.keySet().removeIf(t_id -> t_id.startsWith("900"));
		submit(t_form, "系统故障，无法添加，请稍后重试");
		// Changing the stored password makes the server refuse the logged-in member.
		StubServer.state().member("1003").put("password", "changed");
		submit(t_form, "认证失败，无法添加，请稍后重试");
	}

	@Test
	public void theCarsPageChangesItsBasicDataKeepingBrandAndVersion() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		Activity t_page = open(openRow(t_list, 0), R.id.cardetail31_alter_basicinfo);
		ActivityAddOrModifyCar t_form = openForm(t_page, R.id.owner_setdetail_detail);
		// texts joins the views' texts with spaces; the edit form opens with its edit title and
		// car 2001's stored values.
		assertEquals("修改爱车基本信息 粤 B A1234 大众 朗逸 2013款 自动舒适版 自动档 2012 5座 1-3万公里", texts(t_form.getWindow()
				.getDecorView(), R.id.register_top_title, R.id.add_newcar_province, R.id.add_newcar_letter,
				R.id.add_newcar_number_edit, R.id.add_newcar_brandlevel1, R.id.add_newcar_brandlevel2,
				R.id.add_newcar_brandlevel3, R.id.add_newcar_gearbox, R.id.add_newcar_register_time,
				R.id.add_newcar_seat_count, R.id.add_newcar_mileage));
		type(t_form, R.id.add_newcar_number_edit, "A1235");
		pick(t_form, R.id.add_newcar_seat_count, "7座");
		submit(t_form, "车辆基本信息添加成功");
		// Only the plate and the seats were changed; brand_id and car_ver_id keep their earlier
		// values.
		assertEquals("A1235 4 1 10101 大众", car("2001", "licence_number load brand_id car_ver_id brand"));
		// The car list's static item list is updated as well, so it shows the new plate.
		assertEquals("A1235", ActivityOwnerCarsList.mAllCarsItemList.get(0).getLicence_number());
		assertFalse(StubServer.state().cleartext.contains("CarRegistration/doUpdateCarBasicInfo"));

		t_form = openForm(t_page, R.id.owner_setdetail_detail);
		pickModel(t_form, "丰田", "凯美瑞", "2015款 自动豪华版");
		submit(t_form, "车辆基本信息添加成功");
		// Submitting an untouched form after a model change must keep the new brand and version,
		// which the last assertion checks.
		submit(openForm(t_page, R.id.owner_setdetail_detail), "车辆基本信息添加成功");
		assertEquals("A1235 4 2 20201 丰田", car("2001", "licence_number load brand_id car_ver_id brand"));
	}
}
