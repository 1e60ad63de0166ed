package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Accounts (register, login, forgotten password, push id) and the member's own profile and favourites. */
final class MemberApi extends Api {

	/** The customer-service IM account that the member centre's chat button opens. */
	static final String IM_MOBILE = "18000000000";
	static final String IM_NICK = "在线客服";

	private MemberApi() {
	}

	static void register() {
		Server.route("member", "register", MemberApi::register);
		Server.route("member", "login", MemberApi::login);
		Server.route("member", "forget", MemberApi::forget);
		Server.route("member", "jpushid", MemberApi::jpushid);
		Server.route("member", "detail", MemberApi::detail);
		Server.route("member", "view", MemberApi::view);
		Server.route("member", "sex", MemberApi::sex);
		Server.route("member", "mobilecall", MemberApi::mobilecall);
		Server.route("member", "birthday", MemberApi::birthday);
		Server.route("member", "sign", MemberApi::sign);
		Server.route("member", "nick", MemberApi::nick);
		Server.route("member", "pwd", MemberApi::pwd);
		Server.route("member", "paypwd", MemberApi::paypwd);
		Server.route("member", "thumb", MemberApi::thumb);
		Server.route("member", "favorite_add", MemberApi::favoriteAdd);
		Server.route("member", "favorite_del", MemberApi::favoriteDel);
		Server.route("member", "favorite_list", MemberApi::favoriteList);
	}

	/** A new account; its invite code (unionid) comes from its id. */
	static Map<String, String> create(String mobile, String userpwd, String nick, String thumb) {
		Map<String, String> member = db().add("member", "mobile", mobile, "userpwd", userpwd, "nick", nick, "thumb",
				thumb, "activetime", String.valueOf(Store.now()));
		member.put("unionid", String.valueOf(100000 + Integer.parseInt(member.get("id"))));
		return member;
	}

	/** The user object the login replies carry. */
	static Map<String, Object> loginUser(Map<String, String> member) {
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("id", member.get("id"));
		user.put("mobile", member.get("mobile"));
		user.put("nick", member.get("nick"));
		user.put("thumb", member.get("thumb"));
		return user;
	}

	/** Keeps the device and location details a login or registration sends. */
	static void device(Map<String, String> member, Req r) {
		for (String field : new String[] { "android_id", "android_version", "android_manufacturer", "android_model",
				"android_width", "android_height", "xnum", "ynum" }) {
			if (r.has(field)) {
				member.put(field, r.s(field));
			}
		}
		member.put("activetime", String.valueOf(Store.now()));
	}

	/**
	 * The mobile, userpwd and mobilecode that register, forget and the social binding send: null
	 * when they are there, else the error (noPassword when userpwd is missing).
	 */
	static Map<String, Object> checkMobileForm(Req r, String noPassword) {
		if (!isMobile(r.s("mobile"))) {
			return error("手机号码格式不正确");
		}
		if (!r.has("userpwd")) {
			return error(noPassword);
		}
		if (!r.has("mobilecode")) {
			return error("请输入短信验证码");
		}
		return null;
	}

	/** member/register: mobile, userpwd (MD5), mobilecode (checked by the SMS service on the phone), usercode (an inviter's code, optional). */
	static Object register(Req r) {
		String mobile = r.s("mobile");
		Map<String, Object> invalid = checkMobileForm(r, "请输入密码");
		if (invalid != null) {
			return invalid;
		}
		if (db().first("member", "mobile", mobile) != null) {
			return error("该手机号码已经注册");
		}
		Map<String, String> inviter = null;
		if (r.has("usercode")) {
			inviter = db().first("member", "unionid", r.s("usercode"));
			if (inviter == null) {
				return error("邀请码不存在");
			}
		}
		Map<String, String> member = create(mobile, r.s("userpwd"), mobile, "");
		device(member, r);
		if (inviter != null) {
			member.put("inviterid", inviter.get("id"));
			WalletApi.giveRedpacket(inviter.get("id"), "1", "邀请好友注册奖励", "5.00", "invite");
		}
		Map<String, Object> reply = ok("注册成功");
		reply.put("user", loginUser(member));
		return reply;
	}

	/** member/login: mobile + userpwd (MD5). */
	static Object login(Req r) {
		Map<String, String> member = db().first("member", "mobile", r.s("mobile"));
		if (member == null) {
			return error("该手机号码还没有注册");
		}
		if (!member.get("userpwd").equals(r.s("userpwd"))) {
			return error("密码错误");
		}
		device(member, r);
		Map<String, Object> reply = ok("登录成功");
		reply.put("user", loginUser(member));
		return reply;
	}

	/** member/forget: mobile, the new userpwd (MD5), mobilecode. */
	static Object forget(Req r) {
		String mobile = r.s("mobile");
		Map<String, Object> invalid = checkMobileForm(r, "请输入新密码");
		if (invalid != null) {
			return invalid;
		}
		Map<String, String> member = db().first("member", "mobile", mobile);
		if (member == null) {
			return error("该手机号码还没有注册");
		}
		member.put("userpwd", r.s("userpwd"));
		device(member, r);
		return ok("密码修改成功");
	}

	/** member/jpushid: binds the device's push registration id to the member (kept for a guest too). */
	static Object jpushid(Req r) {
		if (!r.has("jpushid")) {
			return error("缺少推送ID");
		}
		Map<String, String> member = member(r);
		String memberid = member == null ? "0" : member.get("id");
		Map<String, String> row = db().first("jpush", "jpushid", r.s("jpushid"));
		if (row == null) {
			db().add("jpush", "jpushid", r.s("jpushid"), "memberid", memberid);
		} else if (member != null) {
			row.put("memberid", memberid);
		}
		if (member != null) {
			member.put("jpushid", r.s("jpushid"));
		}
		return ok("");
	}

	/** member/detail: the member's profile, wallet, roles and order counters. */
	static Object detail(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String id = member.get("id");
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		for (String field : new String[] { "id", "mobile", "nick", "thumb", "sex", "birthday", "signature", "mobilecall",
				"money", "unionid", "idcard_status", "account_alipay", "account_wechat", "account_bank_username",
				"cash_amount", "cash_refound", "question_one", "question_two", "question_three" }) {
			user.put(field, str(member, field));
		}
		user.put("redpacket", String.valueOf(WalletApi.usableRedpackets(id)));
		user.put("point", String.valueOf(WalletApi.points(id)));
		user.put("lawyer", VerifyApi.isLawyer(id));
		user.put("ispaypwd", member.get("paypwd").isEmpty() ? "0" : "1");
		user.put("im_mobile", IM_MOBILE);
		user.put("im_nick", IM_NICK);
		user.put("invite_count", String.valueOf(db().count("member", "inviterid", id)));
		user.put("invite_redpacket", String.valueOf(db().count("redpacket", "memberid", id, "source", "invite")));
		OrderApi.putCounters(user, id);
		Map<String, Object> reply = ok("");
		reply.put("user", user);
		return reply;
	}

	/** member/view: a seller's public page and products on sale. */
	static Object view(Req r) {
		Map<String, String> seller = memberById(r.s("memberid"));
		if (seller == null) {
			return error("会员不存在");
		}
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("id", seller.get("id"));
		user.put("thumb", seller.get("thumb"));
		user.put("nick", seller.get("nick"));
		user.put("signature", seller.get("signature"));
		user.put("cash_amount", seller.get("cash_amount"));
		VerifyApi.putFlags(user, seller);
		List<Object> products = new ArrayList<Object>();
		for (Map<String, String> product : ProductApi.newestFirst(db().where("product", "memberid", seller.get("id"), "status", "99"))) {
			products.add(ProductApi.row(product, r));
		}
		Map<String, Object> reply = ok("");
		reply.put("user", user);
		reply.put("productlist", products);
		return reply;
	}

	static Object sex(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String sex = r.s("sex");
		if (!sex.equals("男") && !sex.equals("女")) {
			return error("请选择性别");
		}
		member.put("sex", sex);
		return ok("性别修改成功");
	}

	static Object mobilecall(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String value = r.s("mobilecall");
		if (!value.equals("1") && !value.equals("0")) {
			return error("参数错误");
		}
		member.put("mobilecall", value);
		return ok("设置成功");
	}

	static Object birthday(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		// A real date, kept as yyyy-MM-dd (as a date column would give it back).
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-M-d");
		format.setLenient(false);
		java.util.Date birthday;
		try {
			birthday = r.s("birthday").matches("\\d{4}-\\d{1,2}-\\d{1,2}") ? format.parse(r.s("birthday")) : null;
		} catch (java.text.ParseException e) {
			birthday = null;
		}
		if (birthday == null) {
			return error("生日格式不正确");
		}
		member.put("birthday", new java.text.SimpleDateFormat("yyyy-MM-dd").format(birthday));
		return ok("生日修改成功");
	}

	static Object sign(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String sign = r.s("sign");
		if (sign.length() > 30) {
			return error("个性签名不能超过30个字");
		}
		member.put("signature", sign);
		return ok("个性签名修改成功");
	}

	static Object nick(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String nick = r.s("nick");
		// Counted as the app counts it: a Chinese character 1, an ASCII character 0.5.
		double length = 0;
		for (char c : nick.toCharArray()) {
			length += c < 128 ? 0.5 : 1;
		}
		if (length < 2 || length > 10) {
			return error("昵称长度应为2-10个字符");
		}
		member.put("nick", nick);
		member.put("nickmodified", "1");
		return ok("昵称修改成功");
	}

	/** member/pwd: repwd is the new login password's MD5. */
	static Object pwd(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("repwd")) {
			return error("请输入新密码");
		}
		member.put("userpwd", r.s("repwd"));
		return ok("登录密码修改成功");
	}

	/**
	 * member/paypwd: typeid 1 sets the first payment password with three security questions,
	 * 3 changes it with the old one, 4 resets it by answering the questions. Passwords are MD5.
	 */
	static Object paypwd(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("paypwd_new")) {
			return error("请输入支付密码");
		}
		String typeid = r.s("typeid");
		boolean isSet = !member.get("paypwd").isEmpty();
		if (typeid.equals("1")) {
			if (isSet) {
				return error("支付密码已经设置过了");
			}
			for (String field : new String[] { "question_one", "question_two", "question_three", "answer_one",
					"answer_two", "answer_three" }) {
				if (!r.has(field)) {
					return error("请设置密保问题和答案");
				}
			}
			for (String field : new String[] { "question_one", "question_two", "question_three", "answer_one",
					"answer_two", "answer_three" }) {
				member.put(field, r.s(field));
			}
		} else if (typeid.equals("3")) {
			if (!isSet) {
				return error("还没有设置支付密码");
			}
			if (!member.get("paypwd").equals(r.s("paypwd_old"))) {
				return error("原支付密码错误");
			}
		} else if (typeid.equals("4")) {
			if (!isSet) {
				return error("还没有设置支付密码");
			}
			if (!member.get("answer_one").equals(r.s("answer_one")) || !member.get("answer_two").equals(r.s("answer_two"))
					|| !member.get("answer_three").equals(r.s("answer_three"))) {
				return error("密保答案不正确");
			}
		} else {
			return error("参数错误");
		}
		member.put("paypwd", r.s("paypwd_new"));
		return ok(typeid.equals("1") ? "支付密码设置成功" : "支付密码修改成功");
	}

	/** member/thumb: the avatar, the one file part of the request. */
	static Object thumb(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Upload upload = r.firstFile();
		if (upload == null) {
			return error("请选择头像图片");
		}
		member.put("thumb", db().addUpload(upload));
		Map<String, Object> reply = ok("头像修改成功");
		reply.put("thumb", member.get("thumb"));
		return reply;
	}

	static Object favoriteAdd(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> product = db().get("product", r.s("productid"));
		if (product == null) {
			return error("技能不存在");
		}
		if (db().first("favorite", "memberid", member.get("id"), "productid", product.get("id")) != null) {
			return error("您已经收藏过该技能");
		}
		db().add("favorite", "memberid", member.get("id"), "productid", product.get("id"));
		return ok("收藏成功");
	}

	static Object favoriteDel(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> favorite = db().first("favorite", "memberid", member.get("id"), "productid", r.s("productid"));
		if (favorite == null) {
			return error("您没有收藏该技能");
		}
		db().delete("favorite", favorite.get("id"));
		return ok("已取消收藏");
	}

	/** member/favorite_list: the favourite products, newest favourite first (20 a page). */
	static Object favoriteList(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Map<String, String>> favorites = new ArrayList<Map<String, String>>(db().where("favorite", "memberid", member.get("id")));
		Collections.reverse(favorites);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> favorite : page(favorites, r.page(), 20)) {
			Map<String, String> product = db().get("product", favorite.get("productid"));
			if (product != null) {
				list.add(ProductApi.row(product, r));
			}
		}
		return list(list);
	}
}
