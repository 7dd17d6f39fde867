// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/** Member/doBindBank, doWithDraw, doGetWithDrawDetail, Pay/doRechargeReturn: the wallet. */
public class WalletApi {
	static void register() {
		StubServer.route("Member/doBindBank", WalletApi::bindBank);
		StubServer.route("Member/doWithDraw", WalletApi::withDraw);
		StubServer.route("Member/doGetWithDrawDetail", WalletApi::withDrawDetail);
		StubServer.route("Pay/doRechargeReturn", WalletApi::rechargeReturn);
	}

	/** id, epw, bank, bank_account: stores the account on the member. */
	private static Object bindBank(Request r) throws Exception {
		JSONObject t_member = StubServer.state().auth(r.p("id"), r.p("epw"));
		if (t_member == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (r.p("bank").equals("") || !r.p("bank_account").matches("\\d{16,19}")) {
			return StubServer.quote("T_FAIL");
		}
		t_member.put("bank", r.p("bank")).put("bank_account", r.p("bank_account"))
				.put("update_time", String.valueOf(State.now()));
		return StubServer.quote("T_OK");
	}

	/** id, epw, amount (whole yuan, at least 100, at most the usable balance): takes it and records the withdrawal. */
	private static Object withDraw(Request r) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_member = t_state.auth(r.p("id"), r.p("epw"));
		if (t_member == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		if (t_member.optString("bank_account").equals("") || !r.p("amount").matches("[1-9]\\d{2,8}")) {
			return StubServer.quote("T_FAIL");
		}
		double t_amount = Double.parseDouble(r.p("amount"));
		if (t_amount > State.amount(t_member, "enable_deposid")) {
			return StubServer.quote("AMOUNT_NOT_ENOUGH");
		}
		State.addAmount(t_member, "enable_deposid", -t_amount);
		t_state.moneyLog.add(new JSONObject().put("id", State.nextId(t_state.moneyLog, "id", 4001))
				.put("member_id", t_member.getString("id")).put("amount", State.money(t_amount)).put("type", "2")
				.put("status", "0").put("bank", t_member.optString("bank"))
				.put("bank_account", t_member.optString("bank_account")).put("create_time", String.valueOf(State.now())));
		return StubServer.quote("T_OK");
	}

	/** id, epw: the member's recharges and withdrawals, newest first, or "NORESULT". */
	private static Object withDrawDetail(Request r) throws Exception {
		State t_state = StubServer.state();
		if (t_state.auth(r.p("id"), r.p("epw")) == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		JSONArray t_list = new JSONArray();
		for (int i = t_state.moneyLog.size() - 1; i >= 0; i--) {
			if (t_state.moneyLog.get(i).optString("member_id").equals(r.p("id"))) {
				t_list.put(t_state.moneyLog.get(i));
			}
		}
		return t_list.length() == 0 ? StubServer.quote("NORESULT") : t_list;
	}

	/** memberId, epw, amount, pay_way, order_sn: a paid recharge credits the usable balance once per order_sn. */
	private static Object rechargeReturn(Request r) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_member = t_state.auth(r.p("memberId"), r.p("epw"));
		if (t_member == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		double t_amount;
		try {
			t_amount = Double.parseDouble(r.p("amount"));
		} catch (NumberFormatException e) {
			return StubServer.quote("T_FAIL");
		}
		if (t_amount <= 0 || r.p("order_sn").equals("")) {
			return StubServer.quote("T_FAIL");
		}
		for (JSONObject t_rec : t_state.moneyLog) {
			if (t_rec.optString("order_sn").equals(r.p("order_sn"))) {
				return StubServer.quote("T_FAIL");
			}
		}
		State.addAmount(t_member, "enable_deposid", t_amount);
		t_state.moneyLog.add(new JSONObject().put("id", State.nextId(t_state.moneyLog, "id", 4001))
				.put("member_id", t_member.getString("id")).put("amount", State.money(t_amount)).put("type", "1")
				.put("status", "1").put("pay_way", r.p("pay_way")).put("order_sn", r.p("order_sn"))
				.put("create_time", String.valueOf(State.now())));
		return StubServer.quote("T_OK");
	}
}
