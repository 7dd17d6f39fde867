// Part of the backend stand-in (stubserver.StubServer): the app's server can't be had here.
package stubserver;

import org.json.JSONObject;

/** Member/*: log in, register with an SMS code, passwords, the member's data; File/doMemberFileUpload: identity papers. */
public class MemberApi {
	static void register() {
		StubServer.route("Member/doLogin", MemberApi::login);
		StubServer.route("Member/doRegister", MemberApi::register);
		StubServer.route("Member/doVerifySms", MemberApi::verifySms);
		StubServer.route("Member/doSendSMSForgetPassword", MemberApi::sendSmsForgetPassword);
		StubServer.route("Member/doModifyPassword", MemberApi::modifyPassword);
		StubServer.route("Member/doGetMember", MemberApi::getMember);
		StubServer.route("File/doMemberFileUpload", MemberApi::memberFileUpload);
	}

	private static Object login(Request r) throws Exception {
		JSONObject t_member = StubServer.state().memberByPhone(r.p("phone"));
		if (t_member == null) {
			return StubServer.quote("MEMBER_NOT_EXIST");
		}
		if (!State.md5(r.p("password")).equals(t_member.getString("password"))) {
			return StubServer.quote("PASSWORD_ERROR");
		}
		t_member.put("login_time", String.valueOf(State.now())).put("login_ip", r.remote);
		return t_member;
	}

	/** Asks for an SMS code for a new phone; the member is made when the code comes back (doVerifySms). */
	private static Object register(Request r) throws Exception {
		State t_state = StubServer.state();
		String t_phone = r.p("phone");
		if (t_state.memberByPhone(t_phone) != null) {
			return StubServer.quote("MEMBER_EXISTS");
		}
		if (t_phone.equals("") || r.p("password").equals("")) {
			return StubServer.quote("T_FAIL");
		}
		String t_code = t_state.sendSmsCode(t_phone, "注册");
		t_state.pending.put(t_phone, new JSONObject().put("phone", t_phone).put("password", State.md5(r.p("password"))).put("code", t_code));
		return StubServer.quote("T_OK");
	}

	private static Object verifySms(Request r) throws Exception {
		State t_state = StubServer.state();
		JSONObject t_pending = t_state.pending.get(r.p("phone"));
		if (t_pending == null || !t_pending.getString("code").equals(r.p("verify_code"))) {
			return StubServer.quote("VERTIFICATION_CODE_ERROR");
		}
		if (t_state.memberByPhone(r.p("phone")) != null) {
			return StubServer.quote("MEMBER_EXISTS");
		}
		t_state.pending.remove(r.p("phone"));
		JSONObject t_member = State.newMember(r.p("phone"), t_pending.getString("password"));
		t_member.put("id", State.nextId(t_state.members.values(), "id", 1001));
		t_member.put("inv_code", "INV" + t_member.getString("id"));
		t_state.members.put(t_member.getString("id"), t_member);
		StubServer.log("new member " + t_member.getString("id") + " phone " + r.p("phone"));
		return StubServer.quote("T_OK");
	}

	/** The answer is a quoted word ("PHONE_EMPTY", "PHONE_ERROR") or {"epw","code"}. */
	private static Object sendSmsForgetPassword(Request r) throws Exception {
		if (r.p("phone").equals("")) {
			return StubServer.quote("PHONE_EMPTY");
		}
		JSONObject t_member = StubServer.state().memberByPhone(r.p("phone"));
		if (t_member == null) {
			return StubServer.quote("PHONE_ERROR");
		}
		String t_code = StubServer.state().sendSmsCode(r.p("phone"), "找回密码");
		return new JSONObject().put("epw", t_member.getString("password")).put("code", t_code);
	}

	/** Either phone, opw (the old password) and pw, or phone, pw and epw (after the forgotten-password SMS). */
	private static Object modifyPassword(Request r) throws Exception {
		JSONObject t_member = StubServer.state().memberByPhone(r.p("phone"));
		if (t_member == null) {
			return StubServer.quote("PHONE_PW_ERROR");
		}
		String t_epw = t_member.getString("password");
		boolean t_right = r.has("opw") ? State.md5(r.p("opw")).equals(t_epw) : r.p("epw").equals(t_epw);
		if (!t_right) {
			return StubServer.quote("PHONE_PW_ERROR");
		}
		if (r.p("pw").equals("")) {
			return StubServer.quote("T_FAIL");
		}
		t_member.put("password", State.md5(r.p("pw"))).put("update_time", String.valueOf(State.now()));
		return StubServer.quote("T_OK");
	}

	private static Object getMember(Request r) throws Exception {
		JSONObject t_member = StubServer.state().auth(r.p("memberId"), r.p("epw"));
		return t_member == null ? StubServer.quote("AUTHENICATION_ERROR") : t_member;
	}

	/** id, img (Base64), format, type ID_FRONT / ID_BACK / LICENCE: stores the image on the member, answers its path. */
	private static Object memberFileUpload(Request r) throws Exception {
		JSONObject t_member = StubServer.state().member(r.p("id"));
		if (t_member == null) {
			return StubServer.quote("AUTHENICATION_ERROR");
		}
		String t_field;
		if (r.p("type").equals("ID_FRONT")) {
			t_field = "idcard_pic";
		} else if (r.p("type").equals("ID_BACK")) {
			t_field = "idcard_bpic";
		} else if (r.p("type").equals("LICENCE")) {
			t_field = "licence_pic";
		} else {
			return StubServer.quote("T_FAIL");
		}
		String t_path = StubServer.storeImage("member/" + r.p("id"), t_field, r.p("img"), r.p("format"));
		if (t_path == null) {
			return StubServer.quote("T_FAIL");
		}
		t_member.put(t_field, t_path).put("update_time", String.valueOf(State.now()));
		return StubServer.quote(t_path);
	}
}
