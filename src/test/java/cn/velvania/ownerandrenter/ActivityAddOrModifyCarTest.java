package cn.velvania.ownerandrenter;

import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.open;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openList;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.openRow;
import static cn.velvania.ownerandrenter.ActivityOwnerCarsListTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;

import appceo.base2.R;
import cn.velvania.JobTestBase;
import stubserver.StubServer;

public class ActivityAddOrModifyCarTest extends JobTestBase {

	/** 我是车主 → 添加车辆, once its lists are loaded. */
	private static ActivityAddOrModifyCar openForm() {
		ActivityAddOrModifyCar t_form = (ActivityAddOrModifyCar) open(
				ActivityOwnerCarsListTest.ownerTab("13800000003", "owner123"), R.id.frg_owner_addcar);
		waitUntil("the form's lists", () -> t_form.findViewById(R.id.add_newcar_commit).hasOnClickListeners());
		return t_form;
	}

	/** Picks brand, type and version, each list loading after the pick above it. */
	private static void pickModel(ActivityAddOrModifyCar form, String brand, String type, String version) {
		pick(form, R.id.add_newcar_brandlevel1, brand);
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
		click(form, R.id.add_newcar_commit);
		waitForToast(toast);
	}

	@Test
	public void theFormRegistersANewCarOfTheOwner() throws Exception {
		ActivityAddOrModifyCar t_form = openForm();
		pick(t_form, R.id.add_newcar_province, "沪");
		pick(t_form, R.id.add_newcar_letter, "A");
		type(t_form, R.id.add_newcar_number_edit, "c77d8");
		assertEquals("C77D8", text(t_form, R.id.add_newcar_number_edit));
		pickModel(t_form, "大众", "朗逸", "2013款 自动舒适版");
		pickRest(t_form);
		((CheckBox) t_form.findViewById(R.id.add_newcar_has_radar)).setChecked(true);
		submit(t_form, "车辆基本信息添加成功");
		assertTrue(t_form.isFinishing());
		JSONObject t_car = StubServer.state().car("2007");
		assertEquals("1003 沪 A C77D8 大众 朗逸 2013款 自动舒适版 1 2 2013 3 2 1 180 0", String.join(" ",
				t_car.getString("member_id"), t_car.getString("licence_pro"), t_car.getString("licence_code"),
				t_car.getString("licence_number"), t_car.getString("brand"), t_car.getString("type"), t_car.getString("ver"),
				t_car.getString("gearbox"), t_car.getString("capacity"), t_car.getString("reg_time"), t_car.getString("load"),
				t_car.getString("road_life"), t_car.getString("extra_config"), t_car.getString("price_day"),
				t_car.getString("status")));
	}

	@Test
	public void theFormRefusesWhatItChecksAndShowsEachServerRefusal() throws Exception {
		ActivityAddOrModifyCar t_form = openForm();
		submit(t_form, "请输入正确的车牌号");
		type(t_form, R.id.add_newcar_number_edit, "I1234");
		click(t_form, R.id.add_newcar_commit);
		assertEquals("请输入正确的车牌号", lastToast());
		type(t_form, R.id.add_newcar_number_edit, "A1234");
		submit(t_form, "请选择车辆品牌");
		pickModel(t_form, "大众", "朗逸", "2013款 自动舒适版");
		submit(t_form, "请选择变速箱类型");
		pickRest(t_form);
		submit(t_form, "该车牌已经注册，不能重复注册");
		type(t_form, R.id.add_newcar_number_edit, "Z9999");
		pickModel(t_form, "法拉利", "488", "2016款 GTB");
		submit(t_form, "车辆价格不能超过 100 W");
		pickModel(t_form, "宝马", "5系", "2014款 自动豪华型");
		for (int i = 0; i < 5; i++) {
			StubServer.state().cars.put("900" + i, new JSONObject().put("car_id", "900" + i).put("member_id", "1003")
					.put("create_time", String.valueOf(System.currentTimeMillis() / 1000 - 600)));
		}
		submit(t_form, "一小时内不能添加 5 辆以上的车");
		StubServer.state().brands.remove(3);
		StubServer.state().cars.keySet().removeIf(t_id -> t_id.startsWith("900"));
		submit(t_form, "系统故障，无法添加，请稍后重试");
		StubServer.state().member("1003").put("password", "changed");
		submit(t_form, "认证失败，无法添加，请稍后重试");
	}

	@Test
	public void theCarsPageChangesItsBasicDataKeepingBrandAndVersion() throws Exception {
		ActivityOwnerCarsList t_list = openList("13800000003", "owner123", 3);
		ActivityAddOrModifyCar t_form = (ActivityAddOrModifyCar) open(open(openRow(t_list, 0),
				R.id.cardetail31_alter_basicinfo), R.id.owner_setdetail_detail);
		waitUntil("the form's lists", () -> t_form.findViewById(R.id.add_newcar_commit).hasOnClickListeners());
		assertEquals("修改爱车基本信息 粤 B A1234 大众 朗逸 2013款 自动舒适版 自动档 2012 5座 1-3万公里", String.join(" ",
				text(t_form, R.id.register_top_title), text(t_form, R.id.add_newcar_province),
				text(t_form, R.id.add_newcar_letter), text(t_form, R.id.add_newcar_number_edit),
				text(t_form, R.id.add_newcar_brandlevel1).trim(), text(t_form, R.id.add_newcar_brandlevel2).trim(),
				text(t_form, R.id.add_newcar_brandlevel3).trim(), text(t_form, R.id.add_newcar_gearbox).trim(),
				text(t_form, R.id.add_newcar_register_time).trim(), text(t_form, R.id.add_newcar_seat_count).trim(),
				text(t_form, R.id.add_newcar_mileage).trim()));
		type(t_form, R.id.add_newcar_number_edit, "A1235");
		pick(t_form, R.id.add_newcar_seat_count, "7座");
		submit(t_form, "车辆基本信息添加成功");
		JSONObject t_car = StubServer.state().car("2001");
		assertEquals("A1235 4 1 10101 大众", String.join(" ", t_car.getString("licence_number"), t_car.getString("load"),
				t_car.getString("brand_id"), t_car.getString("car_ver_id"), t_car.getString("brand")));
		assertEquals("A1235", ActivityOwnerCarsList.mAllCarsItemList.get(0).getLicence_number());
	}
}
