// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's data, loaded from seed.json. Records are JSONObjects holding string values, as the app reads them:
 * ids as strings, timestamps in seconds, days as unpadded yyyy-M-d, money as "0.00".
 */
public class State {
	private static final String[] MEMBER_FIELDS = { "id", "phone", "password", "name", "email", "real_name", "head_pic",
			"enable_deposid", "unenable_deposid", "heave_cash", "rent_status", "inv_code", "create_time", "update_time",
			"login_time", "login_ip", "login_location", "idcard_pic", "idcard_bpic", "licence_pic", "point",
			"rent_notify_id", "birth", "license_reg_time", "bank_account", "bank", "idcard", "asrent_grade",
			"ashire_grade", "asrent_com_num", "ashire_com_num", "is_auto", "membership" };
	private static final Pattern RELATIVE = Pattern.compile("@(day|ts)([+-]\\d+)");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The newest build of the app (Version/doCheckAndriod). */
	public String buildNo;
	/** How long each answer is held back, as on a slow network (a test sets it). */
	public volatile long latencyMs;
	/** Members by id; "password" is the epw (md5 hex of the password). */
	public final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
	/** Cars by car_id, with their devices (gps_car_id, gps_lat, gps_lng, door) and closed days (disable_date). */
	public final Map<String, JSONObject> cars = new LinkedHashMap<String, JSONObject>();
	/** Orders by id; "flag" as OrderStatusMap numbers them. */
	public final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	/** Recharges (type "1") and withdrawals (type "2"): id, member_id, amount, type, status, create_time. */
	public final List<JSONObject> moneyLog = new ArrayList<JSONObject>();
	/** Registrations waiting for their SMS code, by phone: phone, password (epw), code. */
	public final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
	/** Every SMS the server "sent": phone, code, text, time. */
	public final List<JSONObject> sms = new ArrayList<JSONObject>();
	/** The endpoints ("Controller/method") that were called over plain http, not https. */
	public final Set<String> cleartext = ConcurrentHashMap.newKeySet();
	/** Brands, each with "types", each with "versions": {"key","value",...}. */
	public JSONArray brands;
	public JSONArray seats;
	public JSONArray mileages;
	private int mSeq;

	static State load(File seedFile) throws IOException, JSONException {
		JSONObject t_seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		resolve(t_seed);
		State t_state = new State();
		t_state.buildNo = t_seed.getString("build_no");
		JSONArray t_list = t_seed.getJSONArray("members");
		for (int i = 0; i < t_list.length(); i++) {
			JSONObject t_src = t_list.getJSONObject(i);
			JSONObject t_member = newMember(t_src.getString("phone"), md5(t_src.getString("pw")));
			for (Iterator<String> it = t_src.keys(); it.hasNext();) {
				String t_key = it.next();
				if (!t_key.equals("pw")) {
					t_member.put(t_key, t_src.get(t_key));
				}
			}
			t_state.members.put(t_member.getString("id"), t_member);
		}
		t_list = t_seed.getJSONArray("cars");
		for (int i = 0; i < t_list.length(); i++) {
			t_state.cars.put(t_list.getJSONObject(i).getString("car_id"), t_list.getJSONObject(i));
		}
		t_list = t_seed.getJSONArray("orders");
		for (int i = 0; i < t_list.length(); i++) {
			t_state.orders.put(t_list.getJSONObject(i).getString("id"), t_list.getJSONObject(i));
		}
		t_list = t_seed.getJSONArray("money_log");
		for (int i = 0; i < t_list.length(); i++) {
			t_state.moneyLog.add(t_list.getJSONObject(i));
		}
		t_state.brands = t_seed.getJSONArray("brands");
		t_state.seats = t_seed.getJSONArray("seats");
		t_state.mileages = t_seed.getJSONArray("mileages");
		return t_state;
	}

	/** Seed strings "@day+N" become the day N days from today, "@ts+N" the timestamp N hours after today's midnight. */
	private static Object resolve(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject t_obj = (JSONObject) value;
			List<String> t_keys = new ArrayList<String>();
			for (Iterator<String> it = t_obj.keys(); it.hasNext();) {
				t_keys.add(it.next());
			}
			for (String t_key : t_keys) {
				t_obj.put(t_key, resolve(t_obj.get(t_key)));
			}
		} else if (value instanceof JSONArray) {
			JSONArray t_arr = (JSONArray) value;
			for (int i = 0; i < t_arr.length(); i++) {
				t_arr.put(i, resolve(t_arr.get(i)));
			}
		} else if (value instanceof String) {
			Matcher t_m = RELATIVE.matcher((String) value);
			if (t_m.matches()) {
				Calendar t_cal = Calendar.getInstance();
				t_cal.setTimeInMillis(now() * 1000);
				t_cal.set(Calendar.HOUR_OF_DAY, 0);
				t_cal.set(Calendar.MINUTE, 0);
				t_cal.set(Calendar.SECOND, 0);
				t_cal.set(Calendar.MILLISECOND, 0);
				int t_n = Integer.parseInt(t_m.group(2).replace("+", ""));
				if (t_m.group(1).equals("day")) {
					t_cal.add(Calendar.DAY_OF_MONTH, t_n);
					return day(t_cal.getTimeInMillis() / 1000);
				}
				return String.valueOf(t_cal.getTimeInMillis() / 1000 + t_n * 3600L);
			}
		}
		return value;
	}

	// ---- members

	/** A new member record with every field the app reads, balances at zero and not yet verified. */
	public static JSONObject newMember(String phone, String epw) {
		JSONObject t_member = new JSONObject();
		try {
			for (String t_field : MEMBER_FIELDS) {
				t_member.put(t_field, "");
			}
			String t_now = String.valueOf(now());
			t_member.put("phone", phone).put("password", epw).put("name", phone).put("rent_status", "0");
			t_member.put("enable_deposid", "0.00").put("unenable_deposid", "0.00").put("heave_cash", "0.00");
			t_member.put("point", "0").put("asrent_grade", "0").put("ashire_grade", "0");
			t_member.put("asrent_com_num", "0").put("ashire_com_num", "0").put("is_auto", "0").put("membership", "0");
			t_member.put("create_time", t_now).put("update_time", t_now);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return t_member;
	}

	public JSONObject member(String id) {
		return members.get(id);
	}

	public JSONObject memberByPhone(String phone) {
		for (JSONObject t_member : members.values()) {
			if (t_member.optString("phone").equals(phone)) {
				return t_member;
			}
		}
		return null;
	}

	/** The member with this id when epw is its stored password, else null. */
	public JSONObject auth(String id, String epw) {
		JSONObject t_member = members.get(id);
		if (t_member == null || epw == null || !epw.equals(t_member.optString("password"))) {
			return null;
		}
		return t_member;
	}

	/** The code of the last SMS sent to this phone, null when none. */
	public String lastSms(String phone) {
		for (int i = sms.size() - 1; i >= 0; i--) {
			if (sms.get(i).optString("phone").equals(phone)) {
				return sms.get(i).optString("code");
			}
		}
		return null;
	}

	/** Makes a six-digit code, "sends" it (the log) and keeps it; returns the code. */
	public String sendSmsCode(String phone, String purpose) {
		String t_code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
		String t_text = "【示例出行】您的" + purpose + "验证码是" + t_code;
		try {
			sms.add(new JSONObject().put("phone", phone).put("code", t_code).put("text", t_text)
					.put("time", String.valueOf(now())));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		StubServer.log("SMS to " + phone + ": " + t_text);
		return t_code;
	}

	// ---- cars, orders, money

	public JSONObject car(String id) {
		return cars.get(id);
	}

	public JSONObject order(String id) {
		return orders.get(id);
	}

	/** A money field of a record ("enable_deposid", "amount", ...) as a number. */
	public static double amount(JSONObject record, String field) {
		String t_value = record.optString(field, "");
		return t_value.equals("") ? 0 : Double.parseDouble(t_value);
	}

	public static void addAmount(JSONObject record, String field, double delta) {
		try {
			record.put(field, money(amount(record, field) + delta));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next id after the largest numeric id in these records' field. */
	public static String nextId(Iterable<JSONObject> records, String field, long first) {
		long t_max = first - 1;
		for (JSONObject t_rec : records) {
			try {
				t_max = Math.max(t_max, Long.parseLong(t_rec.optString(field)));
			} catch (NumberFormatException ignored) {
			}
		}
		return String.valueOf(t_max + 1);
	}

	/** A number that grows with each call, for unique file names and order numbers. */
	public synchronized int seq() {
		return ++mSeq;
	}

	// ---- brand / type / version lists

	/** {"key","value"} items: the brands when parentKey is null, else the parent's "types" or "versions" (level). */
	public JSONArray nvList(String parentKey, String level) throws JSONException {
		JSONArray t_src = brands;
		if (parentKey != null) {
			JSONObject t_parent = nvItem(parentKey);
			t_src = t_parent == null ? null : t_parent.optJSONArray(level);
		}
		JSONArray t_result = new JSONArray();
		for (int i = 0; t_src != null && i < t_src.length(); i++) {
			JSONObject t_item = t_src.getJSONObject(i);
			t_result.put(new JSONObject().put("key", t_item.getString("key")).put("value", t_item.getString("value")));
		}
		return t_result;
	}

	/** The brand, type or version with this key (keys are unique over the three levels), null when none. */
	public JSONObject nvItem(String key) {
		return findNv(brands, key, null)[0];
	}

	/** The key of the item's brand (for a type) or type (for a version), null for a brand or an unknown key. */
	public String nvParent(String key) {
		JSONObject t_parent = findNv(brands, key, null)[1];
		return t_parent == null ? null : t_parent.optString("key");
	}

	private static JSONObject[] findNv(JSONArray list, String key, JSONObject parent) {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject t_item = list.optJSONObject(i);
			if (t_item.optString("key").equals(key)) {
				return new JSONObject[] { t_item, parent };
			}
			JSONArray t_children = t_item.has("types") ? t_item.optJSONArray("types") : t_item.optJSONArray("versions");
			JSONObject[] t_found = findNv(t_children, key, t_item);
			if (t_found[0] != null) {
				return t_found;
			}
		}
		return new JSONObject[2];
	}

	// ---- formats

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The day of a timestamp (seconds) as unpadded yyyy-M-d. */
	public static String day(long seconds) {
		Calendar t_cal = Calendar.getInstance();
		t_cal.setTimeInMillis(seconds * 1000);
		return t_cal.get(Calendar.YEAR) + "-" + (t_cal.get(Calendar.MONTH) + 1) + "-" + t_cal.get(Calendar.DAY_OF_MONTH);
	}

	public static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	public static String md5(String text) {
		try {
			byte[] t_digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder t_hex = new StringBuilder();
			for (byte t_b : t_digest) {
				t_hex.append(String.format("%02x", t_b & 0xff));
			}
			return t_hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
