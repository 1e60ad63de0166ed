package com.dorneren.stub.server;

import java.util.Map;

/**
 * Sign-in with QQ, WeChat and Weibo. A known account (openid bound to a member) signs in at
 * once ("success"); otherwise the reply is "build" and the app binds the openid to a mobile
 * account (build_*), which creates that account when the mobile is new.
 */
final class SocialApi extends Api {

	private SocialApi() {
	}

	static void register() {
		Server.route("member", "qq", SocialApi::qq);
		Server.route("member", "build_qq", r -> build(r, "qq"));
		Server.route("member", "wechat", SocialApi::wechat);
		Server.route("member", "build_wechat", r -> build(r, "wechat"));
		Server.route("member", "weibo", SocialApi::weibo);
		Server.route("member", "build_weibo", r -> build(r, "weibo"));
	}

	/** Keeps what the platform told about the account, for a member created when it is bound. */
	private static void remember(String logintype, String openid, String nick, String thumb, String sex, String province,
			String city) {
		Map<String, String> row = db().first("social", "logintype", logintype, "openid", openid);
		if (row == null) {
			row = db().add("social", "logintype", logintype, "openid", openid);
		}
		row.put("nick", nick);
		row.put("thumb", thumb);
		row.put("sex", sex);
		row.put("province", province);
		row.put("city", city);
	}

	/** "success" with the member when the openid is bound, else "build". */
	private static Object signIn(String logintype, String openid) {
		Map<String, String> member = db().first("member", "openid_" + logintype, openid);
		Map<String, Object> reply;
		if (member == null) {
			reply = reply("build", "请绑定手机号码");
		} else {
			member.put("activetime", String.valueOf(Store.now()));
			reply = ok("登录成功");
			reply.put("user", MemberApi.loginUser(member));
		}
		reply.put("openid", openid);
		return reply;
	}

	/** member/qq: the QQ openid and tokens plus the QQ user info. */
	static Object qq(Req r) {
		if (!r.has("openid") || !r.has("access_token")) {
			return error("QQ授权失败");
		}
		String thumb = r.has("figureurl_qq_2") ? r.s("figureurl_qq_2") : r.s("figureurl_qq_1");
		String sex = r.s("gender").equals("男") || r.s("gender").equals("女") ? r.s("gender") : "";
		remember("qq", r.s("openid"), r.s("nickname"), thumb, sex, r.s("province"), r.s("city"));
		return signIn("qq", r.s("openid"));
	}

	/** member/wechat (GET, &code=): the code the WeChat app handed back stands for one WeChat account. */
	static Object wechat(Req r) {
		String code = r.s("code");
		if (code.isEmpty() || code.equals("null")) {
			return error("微信授权失败");
		}
		// The openid here is an MD5 of the code itself, so every new code makes a different
		// account; in WeChat's sign-in, each code is used once and is exchanged with WeChat for
		// the openid of the user who authorised it, and that openid stays the same on every
		// sign-in.
		return signIn("wechat", "wx" + md5("wechat:" + code));
	}

	/** member/weibo: uid and tokens. */
	static Object weibo(Req r) {
		if (!r.has("uid") || !r.has("access_token")) {
			return error("微博授权失败");
		}
		return signIn("weibo", r.s("uid"));
	}

	/** member/build_qq|build_wechat|build_weibo: mobile, userpwd (MD5), mobilecode, openid. */
	static Object build(Req r, String logintype) {
		String mobile = r.s("mobile");
		String openid = r.s("openid");
		if (openid.isEmpty() || openid.equals("null")) {
			return error("授权信息已失效，请重新登录");
		}
		Map<String, Object> invalid = MemberApi.checkMobileForm(r, "请输入密码");
		if (invalid != null) {
			return invalid;
		}
		Map<String, String> member = db().first("member", "mobile", mobile);
		if (member == null) {
			Map<String, String> social = db().first("social", "logintype", logintype, "openid", openid);
			String nick = str(social, "nick").isEmpty() ? mobile : social.get("nick");
			member = MemberApi.create(mobile, r.s("userpwd"), nick, str(social, "thumb"));
			member.put("sex", str(social, "sex"));
		} else if (!member.get("userpwd").equals(r.s("userpwd"))) {
			return error("该手机号码已注册，密码不正确");
		}
		for (Map<String, String> other : db().where("member", "openid_" + logintype, openid)) {
			other.put("openid_" + logintype, "");
		}
		member.put("openid_" + logintype, openid);
		member.put("activetime", String.valueOf(Store.now()));
		Map<String, Object> reply = ok("绑定成功");
		reply.put("user", MemberApi.loginUser(member));
		reply.put("openid", openid);
		return reply;
	}
}
