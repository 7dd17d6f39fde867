// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Order/*, Pay/doPayRental, the collect and insurance photos: orders from booking to comment.
 * Flags as OrderStatusMap numbers them: 1 placed, 2 paid (waiting for the owner), 4 accepted, 5 in use
 * ("collect_status" CAR_COLLECTED, then MEMBER_RETURNED), 8 refused by the owner, 10 the owner has the car back
 * (settled: the rent reaches the owner's wallet), 7 finished once both have commented.
 */
public class OrderApi {
	private static final double DEPOSIT = 2000;
	private static final double INSURE_PER_DAY = 30;
	/** The flags each tab (status PROC1..PROC5) lists, for the renter and for the owner. */
	private static final List<List<String>> RENTER_TABS = Arrays.asList(Arrays.asList("0", "1"), Arrays.asList("2", "4"),
			Arrays.asList("5"), Arrays.asList("7", "10"), Arrays.asList("6", "8", "9"));
	private static final List<List<String>> OWNER_TABS = Arrays.asList(Arrays.asList("2"), Arrays.asList("4"),
			Arrays.asList("5"), Arrays.asList("7", "10"), Arrays.asList("6", "8", "9"));
	/** Flags of the orders whose days the car is taken on (as Car/doGetRentedDays counts them). */
	private static final List<String> BOOKED_FLAGS = Arrays.asList("2", "4", "5", "7", "10");

	static void register() {
		StubServer.route("Order/doPlaceOrder", OrderApi::placeOrder);
		StubServer.route("Pay/doPayRental", OrderApi::payRental);
		StubServer.route("Order/doGetMemberOrderList", r -> orderList(r.p("memberId"), r.p("epw"), r.p("status"), "member_id", RENTER_TABS));
		StubServer.route("Order/doGetOwnerOrderList", r -> orderList(r.p("ownerId"), r.p("epw"), r.p("status"), "owner_id", OWNER_TABS));
		StubServer.route("Order/doGetCollectCarStatus", OrderApi::collectCarStatus);
		StubServer.route("Order/doOwnerAcceptOrder", OrderApi::ownerAccept);
		StubServer.route("Order/doOwnerRejectOrder", OrderApi::ownerReject);
		StubServer.route("Order/doCollectCar", OrderApi::collectCar);
		StubServer.route("Order/doMemberReturnCar", OrderApi::memberReturnCar);
		StubServer.route("Order/doOwnerReturnCar", OrderApi::ownerReturnCar);
		StubServer.route("Order/doMemberComment", OrderApi::memberComment);
		StubServer.route("Order/doOwnerComment", OrderApi::ownerComment);
		StubServer.route("File/doCollectCarPhoto", r -> storePhoto(r, "car_photos"));
		StubServer.route("File/doGetCollectCarPhoto", r -> listPhotos(r, "car_photos"));
		StubServer.route("File/doInsurancePhoto", r -> storePhoto(r, "insure_photos"));
		StubServer.route("File/doGetInsurancePhoto", r -> listPhotos(r, "insure_photos"));
	}

	// ---- booking and paying

	/** memberId, epw, car_id, start_time, stop_time ("yyyy-MM-dd HH:mm"): the order with its price, unpaid. */
	private static Object placeOrder(Request r) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_member = t_state.auth(r.p("memberId"), r.p("epw"));
		JSONObject t_car = t_state.car(r.p("car_id"));
		long t_start = parseTime(r.p("start_time"));
		long t_stop = parseTime(r.p("stop_time"));
		// the screen tells apart only T_FAIL (busy), NORESULT and DATETIME_DISABLE_ERROR
		if (t_member == null || t_car == null || !t_car.optString("authstatus").equals("1") || t_start < 0 || t_stop <= t_start) {
			return StubServer.quote("T_FAIL");
		}
		List<String> t_taken = takenDays(t_car);
		for (String t_day : days(t_start, t_stop)) {
			if (t_taken.contains(t_day)) {
				return StubServer.quote("DATETIME_DISABLE_ERROR");
			}
		}
		double t_dayPrice = Double.parseDouble(t_car.getString("price_day"));
		long t_hours = (t_stop - t_start + 3599) / 3600;
		long t_days = t_hours / 24;
		// a day at the day price, the hours over it at a eighth of it each (never more than a day)
		double t_rent = t_days * t_dayPrice + Math.min(t_hours % 24 * t_dayPrice / 8, t_dayPrice);
		double t_discount = t_days / 7 * t_dayPrice;
		double t_insure = (t_hours + 23) / 24 * INSURE_PER_DAY;
		String t_id = State.nextId(t_state.orders.values(), "id", 3001);
		String t_now = String.valueOf(State.now());
		JSONObject t_order = new JSONObject().put("id", t_id).put("order_sn", "SN" + t_now + t_id)
				.put("member_id", t_member.getString("id")).put("owner_id", t_car.getString("member_id"))
				.put("car_id", t_car.getString("car_id")).put("flag", "1").put("start_time", String.valueOf(t_start))
				.put("stop_time", String.valueOf(t_stop)).put("create_time", t_now)
				.put("unit_price", State.money(t_rent - t_discount)).put("insure", State.money(t_insure))
				.put("discount", State.money(t_discount)).put("total", State.money(t_rent - t_discount + t_insure))
				.put("discountDesc", t_discount > 0 ? "周租优惠：每满7天减免1天租金" : "").put("oil_pay", "0")
				.put("pay_status", "0").put("rent_mark_status", "0").put("owner_mark_status", "0");
		t_state.orders.put(t_id, t_order);
		return t_order;
	}

	/**
	 * Two forms. From the rental page (memberId, epw, amount, pay_way, order_sn): the total is taken from the
	 * member's 可用金额. From the order page (order_sn, order_sn_seq, amount, status SUCCESS / FAIL): the notice of
	 * an Alipay payment; SUCCESS marks the order paid.
	 */
	private static Object payRental(Request r) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_order = orderBySn(r.p("order_sn"));
		if (!r.has("memberId")) {
			if (t_order == null) {
				return StubServer.quote("T_FAIL");
			}
			t_order.put("pay_sn", r.p("order_sn_seq"));
			if (r.p("status").equals("SUCCESS") && t_order.getString("flag").equals("1")) {
				markPaid(t_order, "ALIPAY");
			}
			return StubServer.quote("T_OK");
		}
		JSONObject t_member = t_state.auth(r.p("memberId"), r.p("epw"));
		if (t_member == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (t_order == null || !t_order.getString("member_id").equals(t_member.getString("id"))
				|| !t_order.getString("flag").equals("1")) {
			return StubServer.quote("T_FAIL");
		}
		double t_total = State.amount(t_order, "total");
		if (State.amount(t_member, "enable_deposid") < t_total) {
			return StubServer.quote("AMOUNT_NOT_ENOUGH");
		}
		if (State.amount(t_member, "unenable_deposid") < DEPOSIT) {
			return StubServer.quote("FROZEN_AMOUNT_NOT_ENOUGH");
		}
		State.addAmount(t_member, "enable_deposid", -t_total);
		markPaid(t_order, r.p("pay_way"));
		return StubServer.quote("T_OK");
	}

	private static void markPaid(JSONObject order, String way) throws Exception {
		order.put("flag", "2").put("pay_status", "1").put("pay_way", way).put("pay_time", String.valueOf(State.now()));
	}

	// ---- the lists

	private static Object orderList(String id, String epw, String status, String field, List<List<String>> tabs) throws Exception {
		if (StubServer.state().auth(id, epw) == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		int t_tab = status.startsWith("PROC") ? Integer.parseInt(status.substring(4)) - 1 : -1;
		if (t_tab < 0 || t_tab >= tabs.size()) {
			return StubServer.quote("NORESULT");
		}
		JSONArray t_list = new JSONArray();
		List<JSONObject> t_orders = new ArrayList<JSONObject>(StubServer.state().orders.values());
		for (int i = t_orders.size() - 1; i >= 0; i--) {
			JSONObject t_order = t_orders.get(i);
			if (t_order.optString(field).equals(id) && tabs.get(t_tab).contains(t_order.optString("flag"))) {
				t_list.put(view(t_order));
			}
		}
		return t_list.length() == 0 ? StubServer.quote("NORESULT") : t_list;
	}

	/** The order as the lists show it: with its car's brand and photo and the owner's phone. */
	private static JSONObject view(JSONObject order) throws Exception {
		JSONObject t_view = new JSONObject(order.toString());
		JSONObject t_car = StubServer.state().car(order.getString("car_id"));
		JSONObject t_owner = StubServer.state().member(order.getString("owner_id"));
		t_view.put("brand", t_car.optString("brand") + t_car.optString("type"));
		t_view.put("licence", t_car.optString("licence_pro") + t_car.optString("licence_code") + t_car.optString("licence_number"));
		if (t_car.has("cover")) {
			t_view.put("cover", t_car.getJSONObject("cover"));
		}
		t_view.put("owner_phone", t_owner == null ? "" : t_owner.optString("phone"));
		t_view.put("collect_status", collectStatus(order));
		return t_view;
	}

	// ---- the steps after payment

	/** member_id (the renter or the car's owner), epw, oid: the word for where the car is. */
	private static Object collectCarStatus(Request r) throws Exception {
		JSONObject t_order = StubServer.state().order(r.p("oid"));
		JSONObject t_member = StubServer.state().auth(r.p("member_id"), r.p("epw"));
		if (t_order == null || t_member == null || !(t_order.getString("member_id").equals(r.p("member_id"))
				|| t_order.getString("owner_id").equals(r.p("member_id")))) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		return StubServer.quote(collectStatus(t_order));
	}

	private static String collectStatus(JSONObject order) {
		String t_flag = order.optString("flag");
		if (t_flag.equals("4")) {
			return "CAR_NOT_COLLECTED";
		}
		if (t_flag.equals("5")) {
			return order.optString("collect_status", "CAR_COLLECTED");
		}
		if (t_flag.equals("7") || t_flag.equals("10")) {
			return "OWNER_RETURNED";
		}
		return "UNKNOWN_STATUS";
	}

	private static Object ownerAccept(Request r) throws Exception {
		JSONObject t_order = ownersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (!t_order.getString("flag").equals("2")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("flag", "4");
		return StubServer.quote("T_OK");
	}

	/** Refused by the owner: the renter's payment goes back to the renter's 可用金额. */
	private static Object ownerReject(Request r) throws Exception {
		JSONObject t_order = ownersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (!t_order.getString("flag").equals("2")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("flag", "8");
		State.addAmount(StubServer.state().member(t_order.getString("member_id")), "enable_deposid", State.amount(t_order, "total"));
		return StubServer.quote("T_OK");
	}

	private static Object collectCar(Request r) throws Exception {
		JSONObject t_order = rentersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (!t_order.getString("flag").equals("4")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("flag", "5").put("collect_status", "CAR_COLLECTED");
		return StubServer.quote("T_OK");
	}

	private static Object memberReturnCar(Request r) throws Exception {
		JSONObject t_order = rentersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (!collectStatus(t_order).equals("CAR_COLLECTED")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("collect_status", "MEMBER_RETURNED");
		return StubServer.quote("T_OK");
	}

	/** The owner has the car back: the order is settled and its rent reaches the owner's 可用金额. */
	private static Object ownerReturnCar(Request r) throws Exception {
		JSONObject t_order = ownersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (!collectStatus(t_order).equals("MEMBER_RETURNED")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("flag", "10").put("collect_status", "OWNER_RETURNED");
		State.addAmount(StubServer.state().member(t_order.getString("owner_id")), "enable_deposid", State.amount(t_order, "unit_price"));
		finishIfBothCommented(t_order);
		return StubServer.quote("T_OK");
	}

	/** rent_com, rent_mark (the owner's service), car_mark, composite_mark: once the car is returned. */
	private static Object memberComment(Request r) throws Exception {
		JSONObject t_order = rentersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_status = collectStatus(t_order);
		if (!(t_status.equals("MEMBER_RETURNED") || t_status.equals("OWNER_RETURNED")) || t_order.optString("rent_mark_status").equals("1")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("rent_com", r.p("rent_com")).put("rent_mark", r.p("rent_mark")).put("car_mark", r.p("car_mark"))
				.put("composite_mark", r.p("composite_mark")).put("rent_mark_status", "1");
		addMark(StubServer.state().member(t_order.getString("owner_id")), "asrent_grade", "asrent_com_num", r.p("rent_mark"));
		finishIfBothCommented(t_order);
		return StubServer.quote("T_OK");
	}

	/** owner_com, owner_mark (the renter): once the order is settled. */
	private static Object ownerComment(Request r) throws Exception {
		JSONObject t_order = ownersOrder(r);
		if (t_order == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_flag = t_order.getString("flag");
		if (!(t_flag.equals("7") || t_flag.equals("10")) || t_order.optString("owner_mark_status").equals("1")) {
			return StubServer.quote("T_FAIL");
		}
		t_order.put("owner_com", r.p("owner_com")).put("owner_mark", r.p("owner_mark")).put("owner_mark_status", "1");
		addMark(StubServer.state().member(t_order.getString("member_id")), "ashire_grade", "ashire_com_num", r.p("owner_mark"));
		finishIfBothCommented(t_order);
		return StubServer.quote("T_OK");
	}

	private static void finishIfBothCommented(JSONObject order) throws Exception {
		if (order.getString("flag").equals("10") && order.optString("rent_mark_status").equals("1")
				&& order.optString("owner_mark_status").equals("1")) {
			order.put("flag", "7");
		}
	}

	/** Folds a mark (1..5) into a member's average grade and count. */
	private static void addMark(JSONObject member, String gradeField, String countField, String mark) throws Exception {
		int t_mark;
		try {
			t_mark = Integer.parseInt(mark);
		} catch (NumberFormatException e) {
			return;
		}
		int t_count = member.optString(countField).equals("") ? 0 : Integer.parseInt(member.getString(countField));
		double t_grade = State.amount(member, gradeField);
		member.put(gradeField, String.format(Locale.US, "%.1f", (t_grade * t_count + t_mark) / (t_count + 1)));
		member.put(countField, String.valueOf(t_count + 1));
	}

	// ---- photos of the car at collection and of an accident

	/** id (the renter), img (Base64), format, order_sn: stores the photo on the order, answers its path. */
	private static Object storePhoto(Request r, String field) throws Exception {
		JSONObject t_order = orderBySn(r.p("order_sn"));
		if (t_order == null || !t_order.getString("member_id").equals(r.p("id"))) {
			return StubServer.quote("T_FAIL");
		}
		String t_path = StubServer.storeImage("order/" + t_order.getString("id"), field, r.p("img"), r.p("format"));
		if (t_path == null) {
			return StubServer.quote("T_FAIL");
		}
		if (!t_order.has(field)) {
			t_order.put(field, new JSONArray());
		}
		t_order.getJSONArray(field).put(t_path);
		return StubServer.quote(t_path);
	}

	/** id (the renter or the owner), order_sn: [{"pic": path}, ...] or NORESULT. */
	private static Object listPhotos(Request r, String field) throws Exception {
		JSONObject t_order = orderBySn(r.p("order_sn"));
		JSONArray t_paths = t_order == null ? null : t_order.optJSONArray(field);
		if (t_paths == null || t_paths.length() == 0
				|| !(t_order.getString("member_id").equals(r.p("id")) || t_order.getString("owner_id").equals(r.p("id")))) {
			return StubServer.quote("NORESULT");
		}
		JSONArray t_list = new JSONArray();
		for (int i = 0; i < t_paths.length(); i++) {
			t_list.put(new JSONObject().put("pic", t_paths.getString(i)));
		}
		return t_list;
	}

	// ---- helpers

	/** The order (by oid) when member_id / epw are its car owner's, else null. */
	private static JSONObject ownersOrder(Request r) {
		JSONObject t_order = StubServer.state().order(r.p("oid"));
		if (t_order == null || StubServer.state().auth(r.p("member_id"), r.p("epw")) == null
				|| !t_order.optString("owner_id").equals(r.p("member_id"))) {
			return null;
		}
		return t_order;
	}

	/** The order (by oid, else order_sn) when member_id / epw are its renter's, else null. */
	private static JSONObject rentersOrder(Request r) {
		JSONObject t_order = r.has("oid") ? StubServer.state().order(r.p("oid")) : orderBySn(r.p("order_sn"));
		if (t_order == null || StubServer.state().auth(r.p("member_id"), r.p("epw")) == null
				|| !t_order.optString("member_id").equals(r.p("member_id"))) {
			return null;
		}
		return t_order;
	}

	private static JSONObject orderBySn(String sn) {
		for (JSONObject t_order : StubServer.state().orders.values()) {
			if (t_order.optString("order_sn").equals(sn)) {
				return t_order;
			}
		}
		return null;
	}

	/** The car's closed days and the days of its paid orders, as yyyy-M-d. */
	private static List<String> takenDays(JSONObject car) {
		List<String> t_days = new ArrayList<String>();
		JSONArray t_closed = car.optJSONArray("disable_date");
		for (int i = 0; t_closed != null && i < t_closed.length(); i++) {
			t_days.add(t_closed.optString(i));
		}
		for (JSONObject t_order : StubServer.state().orders.values()) {
			if (t_order.optString("car_id").equals(car.optString("car_id")) && BOOKED_FLAGS.contains(t_order.optString("flag"))) {
				t_days.addAll(days(Long.parseLong(t_order.optString("start_time")), Long.parseLong(t_order.optString("stop_time"))));
			}
		}
		return t_days;
	}

	/** Every day from the start's to the stop's, as yyyy-M-d. */
	private static List<String> days(long start, long stop) {
		List<String> t_days = new ArrayList<String>();
		Calendar t_cal = Calendar.getInstance();
		t_cal.setTimeInMillis(start * 1000);
		String t_last = State.day(stop);
		while (true) {
			String t_day = State.day(t_cal.getTimeInMillis() / 1000);
			t_days.add(t_day);
			if (t_day.equals(t_last) || t_cal.getTimeInMillis() / 1000 > stop) {
				return t_days;
			}
			t_cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** "yyyy-MM-dd HH:mm" (seconds optional) as a timestamp in seconds, -1 when unreadable. */
	private static long parseTime(String text) {
		try {
			SimpleDateFormat t_format = new SimpleDateFormat("yyyy-M-d H:mm");
			t_format.setLenient(false);
			return t_format.parse(text).getTime() / 1000;
		} catch (ParseException e) {
			return -1;
		}
	}
}
