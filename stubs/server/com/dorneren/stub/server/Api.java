package com.dorneren.stub.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** What the handler classes share: replies, the calling member, paging, dates, money. */
abstract class Api {

	static final String[] SOCIAL = { "qq", "wechat", "weibo" };

	static Store db() {
		return Store.INSTANCE;
	}

	static Map<String, Object> reply(String type, String message) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("type", type);
		reply.put("message", message);
		return reply;
	}

	static Map<String, Object> ok(String message) {
		return reply("success", message);
	}

	static Map<String, Object> error(String message) {
		return reply("error", message);
	}

	static Map<String, Object> needLogin() {
		return error("请先登录");
	}

	/**
	 * The member making the request, from the identity that Utils.getBaseParams sends: a social
	 * login (logintype + openid), else mobile + userpwd (the MD5 the app stores). Null when
	 * nobody matches. A found member's last activity time is updated.
	 */
	static Map<String, String> member(Req r) {
		Map<String, String> member = null;
		String openid = r.s("openid");
		if (!openid.isEmpty()) {
			String logintype = r.s("logintype");
			for (String type : SOCIAL) {
				if (type.equals(logintype) || !isSocial(logintype)) {
					member = db().first("member", "openid_" + type, openid);
					if (member != null) {
						break;
					}
				}
			}
		}
		if (member == null && r.has("mobile") && r.has("userpwd")) {
			member = db().first("member", "mobile", r.s("mobile"), "userpwd", r.s("userpwd"));
		}
		if (member != null) {
			member.put("activetime", String.valueOf(Store.now()));
		}
		return member;
	}

	static boolean isSocial(String logintype) {
		for (String type : SOCIAL) {
			if (type.equals(logintype)) {
				return true;
			}
		}
		return false;
	}

	static Map<String, String> memberById(String id) {
		return db().get("member", id);
	}

	static String str(Map<String, String> row, String field) {
		if (row == null) {
			return "";
		}
		String value = row.get(field);
		return value == null ? "" : value;
	}

	/** One page (1-based) of a list. */
	static <T> List<T> page(List<T> all, int page, int size) {
		int from = (page - 1) * size;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** A reply with type success, an empty message and the list. */
	static Map<String, Object> list(List<?> rows) {
		Map<String, Object> reply = ok("");
		reply.put("list", rows);
		return reply;
	}

	/** Unix seconds (as stored in addtime) formatted in China time. */
	static String date(String seconds, String pattern) {
		long value;
		try {
			value = Long.parseLong(seconds);
		} catch (NumberFormatException e) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return format.format(new Date(value * 1000L));
	}

	static String datetime(String seconds) {
		return date(seconds, "yyyy-MM-dd HH:mm");
	}

	static boolean isDecimal(String s) {
		return s != null && s.matches("\\d+(\\.\\d{1,2})?");
	}

	static BigDecimal money(String s) {
		try {
			return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
		} catch (Exception e) {
			return BigDecimal.ZERO.setScale(2);
		}
	}

	static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static int integer(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/**
	 * Adds a notice for a member (c=push counts the unread ones). pushtype and contentid say what
	 * it opens, as a push would: "need" with the need order's id, or "message" with the notice's
	 * own id (contentid null), which c=msg&a=detail shows.
	 */
	static void notice(String memberid, String pushtype, String contentid, String title, String content) {
		Map<String, String> notice = db().add("notice", "memberid", memberid, "pushtype", pushtype, "title", title,
				"content", content);
		notice.put("contentid", contentid == null ? notice.get("id") : contentid);
	}

	/** What a handler does with the calling member and a row of the member's own. */
	interface OwnAction {
		Object run(Map<String, String> member, Map<String, String> row);
	}

	/**
	 * Runs action on the calling member's own row of the table, the one whose id the parameter
	 * param names: needLogin without a member, error(missing) when there is no such row or it is
	 * another member's.
	 */
	static Object withOwn(Req r, String table, String param, String missing, OwnAction action) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> row = db().get(table, r.s(param));
		if (row == null || !row.get("memberid").equals(member.get("id"))) {
			return error(missing);
		}
		return action.run(member, row);
	}
}
