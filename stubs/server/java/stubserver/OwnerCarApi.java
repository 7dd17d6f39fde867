// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** CarRegistration/*, CarOwner/*, File/doCar*, the car's GPS box and door lock: the owner's cars. */
public class OwnerCarApi {
	/** A car registered dearer than this is refused (CAR_VALUE_EXCEED_ERROR). */
	private static final double MAX_CAR_VALUE = 1000000;
	/** At most this many cars a member may register within an hour (REG_OVER_LIMIT_ERROR). */
	private static final int MAX_REG_PER_HOUR = 5;
	/** The photo types of File/doCarFileUpload and the car fields that hold them. */
	private static final String[][] PHOTOS = { { "COVER", "cover" }, { "LBA_PIC", "lba_pic" },
			{ "FRONT_PIC", "front_pic" }, { "BACK_PIC", "back_pic" }, { "SIDE_PIC", "side_pic" } };
	/** The paper types of File/doCarOwnerFileUpload and the car fields that hold them. */
	private static final String[][] PAPERS = { { "ID_FRONT", "idcard_pic" }, { "ID_BACK", "idcard_bpic" },
			{ "LICENCE", "licence_pic" }, { "INSURANCE", "insure_pic" } };
	/** The car's devices and closed days: the phone reads them through their own endpoints only. */
	private static final String[] DEVICE_FIELDS = { "gps_lat", "gps_lng", "door", "disable_date" };

	static void register() {
		StubServer.route("CarOwner/doGetOwnerCarList", OwnerCarApi::ownerCarList);
		StubServer.route("CarRegistration/doRegCar", OwnerCarApi::regCar);
		StubServer.route("CarRegistration/doUpdateCarBasicInfo", OwnerCarApi::updateBasicInfo);
		StubServer.route("CarRegistration/doUpdateCarPrice", OwnerCarApi::updatePrice);
		StubServer.route("CarRegistration/doUpdateCarDescription", OwnerCarApi::updateDescription);
		StubServer.route("CarRegistration/doUpdateDisableDate", OwnerCarApi::updateDisableDate);
		StubServer.route("File/doCarFileUpload", OwnerCarApi::carFileUpload);
		StubServer.route("File/doCarOwnerFileUpload", OwnerCarApi::carOwnerFileUpload);
		StubServer.route("Car/doGetRealPosition", OwnerCarApi::realPosition);
		StubServer.route("Car/doOpenDoor", r -> door(r, "open"));
		StubServer.route("Car/doCloseDoor", r -> door(r, "closed"));
	}

	/** id, epw: the member's cars, oldest first. */
	private static Object ownerCarList(Request r) throws Exception {
		State t_state = StubServer.state();
		if (t_state.auth(r.p("id"), r.p("epw")) == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		JSONArray t_list = new JSONArray();
		for (JSONObject t_car : t_state.cars.values()) {
			if (t_car.optString("member_id").equals(r.p("id"))) {
				JSONObject t_item = new JSONObject(t_car.toString());
				for (String t_field : DEVICE_FIELDS) {
					t_item.remove(t_field);
				}
				t_list.put(t_item);
			}
		}
		return t_list;
	}

	/** memberId, epw and the form (licence_*, brand_id, car_ver_id, capacity, load, gearbox, ...): a new car, to be completed. */
	private static Object regCar(Request r) throws Exception {
		State t_state = StubServer.state();
		if (t_state.auth(r.p("memberId"), r.p("epw")) == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_refused = checkForm(r, null);
		if (t_refused != null) {
			return StubServer.quote(t_refused);
		}
		int t_recent = 0;
		for (JSONObject t_car : t_state.cars.values()) {
			if (t_car.optString("member_id").equals(r.p("memberId"))
					&& State.now() - Long.parseLong(t_car.optString("create_time", "0")) < 3600) {
				t_recent++;
			}
		}
		if (t_recent >= MAX_REG_PER_HOUR) {
			return StubServer.quote("REG_OVER_LIMIT_ERROR");
		}
		String t_id = State.nextId(t_state.cars.values(), "car_id", 2001);
		String t_now = String.valueOf(State.now());
		JSONObject t_car = new JSONObject().put("car_id", t_id).put("id", t_id).put("member_id", r.p("memberId"))
				.put("rank", "1").put("create_time", t_now).put("status", "0").put("authstatus", "0").put("complated", "0");
		String[] t_blank = { "limite_time", "limited_way", "diff_way", "listorder", "position", "car_grade",
				"order_accept_rate", "auto_get_car", "car_group", "gps_car_id" };
		for (String t_field : t_blank) {
			t_car.put(t_field, "0");
		}
		String[] t_empty = { "notifiy_id", "province", "city", "district", "township", "street", "streetNumber",
				"neighborhood", "formattedAddress", "lat", "lng", "description", "get_explain", "idcard_pic",
				"idcard_bpic", "licence_pic", "insure_pic", "gps_lat", "gps_lng" };
		for (String t_field : t_empty) {
			t_car.put(t_field, "");
		}
		t_car.put("order_avg_time", "15").put("door", "closed").put("disable_date", new JSONArray());
		t_car.put("citycode", r.p("citycode"));
		fillForm(r, t_car);
		t_car.put("price_day", t_car.getString("price_sys"));
		t_state.cars.put(t_id, t_car);
		StubServer.log("new car " + t_id + " of member " + r.p("memberId"));
		return StubServer.quote("T_OK");
	}

	/** carId, memberId, epw and the same form as doRegCar: the owner changes the car's basic data. */
	private static Object updateBasicInfo(Request r) throws Exception {
		JSONObject t_car = ownCar(r.p("carId"), r.p("memberId"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_refused = checkForm(r, r.p("carId"));
		if (t_refused != null) {
			return StubServer.quote(t_refused);
		}
		fillForm(r, t_car);
		return StubServer.quote("T_OK");
	}

	/** carId, memberId, epw, price_day: a whole number from half to one and a half times the system price. */
	private static Object updatePrice(Request r) throws Exception {
		JSONObject t_car = ownCar(r.p("carId"), r.p("memberId"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		double t_sys = State.amount(t_car, "price_sys");
		if (!r.p("price_day").matches("\\d{1,7}") || Integer.parseInt(r.p("price_day")) < 0.5 * t_sys
				|| Integer.parseInt(r.p("price_day")) > 1.5 * t_sys) {
			return StubServer.quote("T_FAIL");
		}
		t_car.put("price_day", r.p("price_day")).put("update_time", String.valueOf(State.now()));
		return StubServer.quote("T_OK");
	}

	/** carId, memberId, epw, formattedAddress, lat, lng, description, get_explain: where the car waits and its texts. */
	private static Object updateDescription(Request r) throws Exception {
		JSONObject t_car = ownCar(r.p("carId"), r.p("memberId"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String[] t_fields = { "formattedAddress", "lat", "lng", "description", "get_explain" };
		for (String t_field : t_fields) {
			t_car.put(t_field, r.p(t_field));
		}
		t_car.put("update_time", String.valueOf(State.now()));
		checkComplete(t_car);
		return StubServer.quote("T_OK");
	}

	/** carId, memberId, epw, disable_date as the phone writes a list: "[2026-1-5, 2026-1-6]". */
	private static Object updateDisableDate(Request r) throws Exception {
		JSONObject t_car = ownCar(r.p("carId"), r.p("memberId"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_list = r.p("disable_date").trim();
		if (!t_list.startsWith("[") || !t_list.endsWith("]")) {
			return StubServer.quote("T_FAIL");
		}
		JSONArray t_days = new JSONArray();
		for (String t_day : t_list.substring(1, t_list.length() - 1).split(",")) {
			t_day = t_day.trim().replace("\"", "");
			if (t_day.equals("")) {
				continue;
			}
			if (!t_day.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				return StubServer.quote("T_FAIL");
			}
			t_days.put(t_day);
		}
		t_car.put("disable_date", t_days).put("update_time", String.valueOf(State.now()));
		return StubServer.quote("T_OK");
	}

	/** carId, format, type (COVER, LBA_PIC, ...), pc_img, list_img, app_img (Base64): {"app_pic","list_pic"}. */
	private static Object carFileUpload(Request r) throws Exception {
		JSONObject t_car = StubServer.state().car(r.p("carId"));
		String t_field = field(PHOTOS, r.p("type"));
		if (t_car == null || t_field == null) {
			return StubServer.quote("SUB_CARIMG_PARAMETER_ERROR");
		}
		JSONObject t_photo = new JSONObject();
		String[] t_sizes = { "pc", "list", "app" };
		for (String t_size : t_sizes) {
			String t_path = StubServer.storeImage("car/" + r.p("carId"), t_field + "_" + t_size, r.p(t_size + "_img"),
					r.p("format"));
			if (t_path == null) {
				return StubServer.quote("SUB_CARIMG_PARAMETER_ERROR");
			}
			t_photo.put(t_size + "_pic", t_path);
		}
		t_car.put(t_field, t_photo).put("update_time", String.valueOf(State.now()));
		checkComplete(t_car);
		return new JSONObject().put("app_pic", t_photo.getString("app_pic")).put("list_pic", t_photo.getString("list_pic"));
	}

	/** carId, format, type (ID_FRONT, ID_BACK, LICENCE, INSURANCE), img: the image's address, slashes escaped as PHP writes them. */
	private static Object carOwnerFileUpload(Request r) throws Exception {
		JSONObject t_car = StubServer.state().car(r.p("carId"));
		String t_field = field(PAPERS, r.p("type"));
		if (t_car == null || t_field == null) {
			return StubServer.quote("T_FAIL");
		}
		String t_path = StubServer.storeImage("car/" + r.p("carId"), t_field, r.p("img"), r.p("format"));
		if (t_path == null) {
			return StubServer.quote("T_FAIL");
		}
		t_car.put(t_field, t_path).put("update_time", String.valueOf(State.now()));
		checkComplete(t_car);
		return StubServer.quote("http://" + r.host + t_path).replace("/", "\\/");
	}

	/** owner_id, epw, carId: {"X": longitude, "Y": latitude} from the car's GPS box. */
	private static Object realPosition(Request r) throws Exception {
		JSONObject t_car = ownCar(r.p("carId"), r.p("owner_id"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (t_car.optString("gps_car_id").matches("0?")) {
			return StubServer.quote("GPS_NOT_SET");
		}
		if (t_car.optString("gps_lat").equals("") || t_car.optString("gps_lng").equals("")) {
			return StubServer.quote("GET_REALPOS_FAIL");
		}
		return new JSONObject().put("X", t_car.getString("gps_lng")).put("Y", t_car.getString("gps_lat"));
	}

	/** owner_id, car_id, epw: the box of a car that supports it opens or closes the doors. */
	private static Object door(Request r, String state) throws Exception {
		JSONObject t_car = ownCar(r.p("car_id"), r.p("owner_id"), r.p("epw"));
		if (t_car == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (t_car.optString("gps_car_id").matches("0?") || t_car.optString("auto_get_car").matches("0?")) {
			return StubServer.quote("T_FAIL");
		}
		t_car.put("door", state);
		StubServer.log("car " + r.p("car_id") + " door " + state);
		return StubServer.quote("T_OK");
	}

	/** The car when it is the member's and epw is the member's, else null. */
	private static JSONObject ownCar(String carId, String memberId, String epw) {
		JSONObject t_car = StubServer.state().car(carId);
		if (t_car == null || StubServer.state().auth(memberId, epw) == null
				|| !t_car.optString("member_id").equals(memberId)) {
			return null;
		}
		return t_car;
	}

	/** The refusal of a car form (null when it may be stored): its version, plate and value. */
	private static String checkForm(Request r, String carId) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_version = t_state.nvItem(r.p("car_ver_id"));
		String t_type = t_state.nvParent(r.p("car_ver_id"));
		if (t_version == null || t_type == null || !r.p("brand_id").equals(t_state.nvParent(t_type))
				|| r.p("licence_pro").equals("") || r.p("licence_code").equals("") || r.p("licence_number").equals("")) {
			return "T_FAIL";
		}
		String t_plate = r.p("licence_pro") + r.p("licence_code") + r.p("licence_number");
		for (JSONObject t_car : t_state.cars.values()) {
			if (!t_car.optString("car_id").equals(carId) && (t_car.optString("licence_pro")
					+ t_car.optString("licence_code") + t_car.optString("licence_number")).equals(t_plate)) {
				return "LICENCE_EXISTS_ERROR";
			}
		}
		if (State.amount(t_version, "car_value") > MAX_CAR_VALUE) {
			return "CAR_VALUE_EXCEED_ERROR";
		}
		return null;
	}

	/** Copies a checked form onto the car, with the names and system price of its brand, type and version. */
	private static void fillForm(Request r, JSONObject car) throws Exception {
		State t_state = StubServer.state();
		String[] t_fields = { "licence_pro", "licence_code", "licence_number", "brand_id", "car_ver_id", "capacity",
				"load", "gearbox", "road_life", "extra_config", "reg_time" };
		for (String t_field : t_fields) {
			car.put(t_field, r.p(t_field));
		}
		JSONObject t_version = t_state.nvItem(r.p("car_ver_id"));
		String t_type = t_state.nvParent(r.p("car_ver_id"));
		car.put("is_auto", r.p("gearbox")).put("ver", t_version.getString("value"))
				.put("type", t_state.nvItem(t_type).getString("value"))
				.put("brand", t_state.nvItem(r.p("brand_id")).getString("value"))
				.put("price_sys", t_version.optString("price_sys")).put("update_time", String.valueOf(State.now()));
	}

	/** A car given all its photos, papers and a place goes to the back office for review (status 31). */
	private static void checkComplete(JSONObject car) throws Exception {
		if (!car.optString("status").equals("0") || car.optString("formattedAddress").equals("")) {
			return;
		}
		for (String[] t_photo : PHOTOS) {
			if (car.optJSONObject(t_photo[1]) == null) {
				return;
			}
		}
		for (String[] t_paper : PAPERS) {
			if (car.optString(t_paper[1]).equals("")) {
				return;
			}
		}
		car.put("status", "31").put("complated", "1");
	}

	private static String field(String[][] types, String type) {
		for (String[] t_type : types) {
			if (t_type[0].equals(type)) {
				return t_type[1];
			}
		}
		return null;
	}
}
