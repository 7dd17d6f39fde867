// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Car/*: the car list the renters see, a car's rented days. */
public class CarApi {
	/** The price spinner's upper bounds; each range starts above the bound before it. */
	private static final int[] PRICE_BOUNDS = { 100, 200, 500, 1000 };
	/** Flags of the paid orders, which take the car's days (the same as Order/doPlaceOrder counts). */
	private static final Set<String> BOOKED_FLAGS = Set.of("2", "4", "5", "7", "10");

	static void register() {
		StubServer.route("Car/doGetCarList", CarApi::getCarList);
		StubServer.route("Car/doGetRentedDays", CarApi::getRentedDays);
	}

	/**
	 * The approved cars (status "1") as seen from lat/lng: each with its "distance" in km and its owner's "real_name".
	 * priceRange (an upper bound), district (a code) and order (D, P, G, AR, T, R; none: recommended first, then
	 * nearest) filter and sort them; "group" names no filter the cars hold and is ignored.
	 */
	private static Object getCarList(Request r) throws Exception {
		State t_state = StubServer.state();
		double t_lat = Double.parseDouble(r.p("lat"));
		double t_lng = Double.parseDouble(r.p("lng"));
		String t_order = r.p("order");
		List<JSONObject> t_list = new ArrayList<JSONObject>();
		for (JSONObject t_car : t_state.cars.values()) {
			if (!t_car.optString("status").equals("1")) {
				continue;
			}
			double t_price = State.amount(t_car, "price_day");
			if (!r.p("priceRange").equals("")) {
				int t_upper = Integer.parseInt(r.p("priceRange"));
				int t_lower = 0;
				for (int t_bound : PRICE_BOUNDS) {
					if (t_bound < t_upper) {
						t_lower = t_bound;
					}
				}
				if (t_price <= t_lower || t_price > t_upper) {
					continue;
				}
			}
			if (!r.p("district").equals("") && !t_car.optString("district").equals(r.p("district"))) {
				continue;
			}
			// hourly rental: the cars with no shortest rental time set
			if (t_order.equals("R") && !t_car.optString("limite_time", "0").matches("0?")) {
				continue;
			}
			JSONObject t_item = new JSONObject(t_car.toString());
			t_item.remove("disable_date");
			t_item.put("distance", String.format(Locale.US, "%.1f", distance(t_lat, t_lng,
					Double.parseDouble(t_car.getString("lat")), Double.parseDouble(t_car.getString("lng")))));
			JSONObject t_owner = t_state.member(t_car.optString("member_id"));
			t_item.put("real_name", t_owner == null ? "" : t_owner.optString("real_name"));
			t_list.add(t_item);
		}
		Comparator<JSONObject> t_nearest = Comparator.comparingDouble(c -> State.amount(c, "distance"));
		switch (t_order) {
		case "D":
		case "R":
			t_list.sort(t_nearest);
			break;
		case "P":
			t_list.sort(Comparator.comparingDouble(c -> State.amount(c, "price_day")));
			break;
		case "G":
			t_list.sort(Comparator.comparingDouble((JSONObject c) -> State.amount(c, "car_grade")).reversed());
			break;
		case "AR":
			t_list.sort(Comparator.comparingDouble((JSONObject c) -> State.amount(c, "order_accept_rate")).reversed());
			break;
		case "T":
			t_list.sort(Comparator.comparingLong((JSONObject c) -> Long.parseLong(c.optString("create_time", "0"))).reversed());
			break;
		default:
			t_list.sort(Comparator.comparing((JSONObject c) -> !c.optString("position").equals("1")).thenComparing(t_nearest));
			break;
		}
		return new JSONArray(t_list);
	}

	/**
	 * The car's taken days as unpadded yyyy-M-d: every day of its paid orders, then the owner's closed
	 * days. A car with none answers null: the car page reads an answer that is no array as "no rented days".
	 */
	private static Object getRentedDays(Request r) throws Exception {
		State t_state = StubServer.state();
		String t_carId = r.p("car_id");
		Set<String> t_days = new LinkedHashSet<String>();
		for (JSONObject t_order : t_state.orders.values()) {
			if (!t_order.optString("car_id").equals(t_carId) || !BOOKED_FLAGS.contains(t_order.optString("flag"))) {
				continue;
			}
			long t_start = Long.parseLong(t_order.getString("start_time"));
			long t_stop = Long.parseLong(t_order.getString("stop_time"));
			for (long t_time = t_start; t_time <= t_stop; t_time += 86400) {
				t_days.add(State.day(t_time));
			}
			t_days.add(State.day(t_stop));
		}
		JSONObject t_car = t_state.car(t_carId);
		JSONArray t_closed = t_car == null ? null : t_car.optJSONArray("disable_date");
		for (int i = 0; t_closed != null && i < t_closed.length(); i++) {
			t_days.add(t_closed.getString(i));
		}
		return t_days.isEmpty() ? "null" : new JSONArray(t_days);
	}

	/** Great-circle distance in km. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double t_dLat = Math.toRadians(lat2 - lat1);
		double t_dLng = Math.toRadians(lng2 - lng1);
		double t_a = Math.sin(t_dLat / 2) * Math.sin(t_dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(t_dLng / 2) * Math.sin(t_dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(t_a), Math.sqrt(1 - t_a));
	}
}
