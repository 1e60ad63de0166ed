package com.dorneren.stub.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper for the backend stand-in (it stands in for the app's PHP backend,
 * index.php?c=X&a=Y on every backend host name): starts it once per JVM and reaches its
 * in-memory store, so tests can seed data and read what the app stored.
 *
 * <p>The server and its store live in the JVM's system class loader, whatever loader the
 * calling test runs in (Robolectric gives each sandbox its own), so every test of the JVM
 * sees one server and one store. That is why this class takes and returns JDK types only.
 *
 * <p>Tables (rows are field to string value, each with "id" and "addtime" in Unix seconds):
 * member (mobile, userpwd = MD5 of the password, nick, thumb, sex, birthday, signature,
 * mobilecall, money, paypwd, idcard_status, account_alipay/account_wechat/account_bank_username,
 * cash_amount, cash_refound, unionid, inviterid, openid_qq/openid_wechat/openid_weibo, jpushid,
 * activetime...), product (memberid, title, price, unit, categoryid, province, city, district,
 * street, address, xnum = latitude, ynum = longitude, content, start_time, end_time, thumb,
 * status 99 on sale / 90 off), image (productid, fileurl), favorite, order (ordernum, productid,
 * buyerid, sellerid, producttitle, price, buynum, payment, serviceaddress, remark, status
 * 1 waiting for payment / 10 paid / 80 served / 90 closed / 99 done, buyer_assess, seller_assess,
 * unread_buyer, unread_seller), assess, need, needorder, question, answer, good, wallet, point,
 * redpacket, verify, zmxy, book, notice (memberid, pushtype, contentid, title, content, isread),
 * report, stat, jpush (jpushid, memberid), social, category (the seeded tree and search chips).
 */
public final class Backend {

	private static final ClassLoader HOME = ClassLoader.getSystemClassLoader();

	private Backend() {
	}

	/** Starts HTTP (80) and HTTPS (443) on the address app.example resolves to; only the first call does anything. */
	public static void start() {
		if (remote()) {
			forward("start");
			return;
		}
		try {
			Server.start();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}

	/** Adds a row (the table's default fields filled in) and returns a copy of it. */
	public static Map<String, String> insert(String table, Map<String, String> values) {
		if (remote()) {
			return cast(forward("insert", table, values));
		}
		synchronized (Store.INSTANCE) {
			return copy(Store.INSTANCE.insert(table, values));
		}
	}

	/** A copy of one row, or null. */
	public static Map<String, String> row(String table, String id) {
		if (remote()) {
			return cast(forward("row", table, id));
		}
		synchronized (Store.INSTANCE) {
			Map<String, String> row = Store.INSTANCE.get(table, id);
			return row == null ? null : copy(row);
		}
	}

	/** Copies of the rows whose fields equal the given name, value pairs (all rows when none are given). */
	public static List<Map<String, String>> rows(String table, String... pairs) {
		if (remote()) {
			return cast(forward("rows", table, pairs));
		}
		synchronized (Store.INSTANCE) {
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : Store.INSTANCE.where(table, pairs)) {
				result.add(copy(row));
			}
			return result;
		}
	}

	/** Sets one field of one row. */
	public static void set(String table, String id, String field, String value) {
		if (remote()) {
			forward("set", table, id, field, value);
			return;
		}
		synchronized (Store.INSTANCE) {
			existing(table, id).put(field, value);
		}
	}

	public static void delete(String table, String id) {
		if (remote()) {
			forward("delete", table, id);
			return;
		}
		synchronized (Store.INSTANCE) {
			Store.INSTANCE.delete(table, id);
		}
	}

	/** A registered member with this mobile and password (stored as its MD5, as the app sends it); returns the id. */
	public static String addMember(String mobile, String password) {
		if (remote()) {
			return (String) forward("addMember", mobile, password);
		}
		synchronized (Store.INSTANCE) {
			if (Store.INSTANCE.first("member", "mobile", mobile) != null) {
				throw new IllegalArgumentException("mobile already registered: " + mobile);
			}
			return MemberApi.create(mobile, Api.md5(password), mobile, "").get("id");
		}
	}

	/** The id of the member with this mobile, or null. */
	public static String memberId(String mobile) {
		if (remote()) {
			return (String) forward("memberId", mobile);
		}
		synchronized (Store.INSTANCE) {
			Map<String, String> member = Store.INSTANCE.first("member", "mobile", mobile);
			return member == null ? null : member.get("id");
		}
	}

	/** Sets one field of the member with this mobile. */
	public static void setMember(String mobile, String field, String value) {
		if (remote()) {
			forward("setMember", mobile, field, value);
			return;
		}
		synchronized (Store.INSTANCE) {
			member(mobile).put(field, value);
		}
	}

	/** Sets the member's balance (a decimal amount, e.g. "500.00"). */
	public static void setMoney(String mobile, String money) {
		if (remote()) {
			forward("setMoney", mobile, money);
			return;
		}
		synchronized (Store.INSTANCE) {
			member(mobile).put("money", Api.money(Api.money(money)));
		}
	}

	/** A product on sale by the member with this mobile; fields as in the product table. Returns the id. */
	public static String addProduct(String mobile, Map<String, String> fields) {
		if (remote()) {
			return (String) forward("addProduct", mobile, fields);
		}
		synchronized (Store.INSTANCE) {
			Map<String, String> values = new LinkedHashMap<String, String>(fields);
			values.put("memberid", member(mobile).get("id"));
			return Store.INSTANCE.insert("product", values).get("id");
		}
	}

	/** An order of the product by the member with this mobile, waiting for payment (status 1). Returns the id. */
	public static String addOrder(String buyerMobile, String productId) {
		if (remote()) {
			return (String) forward("addOrder", buyerMobile, productId);
		}
		synchronized (Store.INSTANCE) {
			return OrderApi.create(member(buyerMobile).get("id"), productId, 1, "", "").get("id");
		}
	}

	/** Moves an order to a status (1, 10, 80, 90, 99); both sides see it as unread. */
	public static void setOrderStatus(String orderId, String status) {
		if (remote()) {
			forward("setOrderStatus", orderId, status);
			return;
		}
		synchronized (Store.INSTANCE) {
			Map<String, String> order = existing("order", orderId);
			order.put("status", status);
			order.put("unread_buyer", "1");
			order.put("unread_seller", "1");
		}
	}

	/** A review of an order: role "buyer" (the buyer about the seller) or "seller"; assesstype 1 good, 2 middle, 3 bad. */
	public static void assess(String orderId, String role, String assesstype, String content) {
		if (remote()) {
			forward("assess", orderId, role, assesstype, content);
			return;
		}
		synchronized (Store.INSTANCE) {
			OrderApi.assess(orderId, role, assesstype, content);
		}
	}

	/**
	 * Staff review of a verification: type zmxy, lawyer, lawcompany, enterprise (the latest
	 * submission, or a new one) or idcard (member.idcard_status); status 1 pending, 2 failed, 99 passed.
	 */
	public static void setVerify(String mobile, String type, String status, String reason) {
		if (remote()) {
			forward("setVerify", mobile, type, status, reason);
			return;
		}
		synchronized (Store.INSTANCE) {
			Map<String, String> member = member(mobile);
			if (type.equals("idcard")) {
				member.put("idcard_status", status);
				return;
			}
			Map<String, String> row = VerifyApi.latest(member.get("id"), type);
			if (row == null) {
				row = Store.INSTANCE.add("verify", "memberid", member.get("id"), "type", type);
			}
			row.put("status_code", status);
			row.put("reason", reason == null ? "" : reason);
		}
	}

	/** The push registration id bound to the member with this mobile ("" when none). */
	public static String pushId(String mobile) {
		if (remote()) {
			return (String) forward("pushId", mobile);
		}
		synchronized (Store.INSTANCE) {
			return member(mobile).get("jpushid");
		}
	}

	/** Keeps a file as if uploaded and returns its address (http://app.example/upload/<n>.<ext>). */
	public static String upload(byte[] data, String fileName) {
		if (remote()) {
			return (String) forward("upload", data, fileName);
		}
		synchronized (Store.INSTANCE) {
			return Store.INSTANCE.addUpload(new Upload(fileName, null, data));
		}
	}

	/** The c/a of every index.php request that reached the backend over plain HTTP instead of HTTPS. */
	public static List<String> plainHttpCalls() {
		if (remote()) {
			return cast(forward("plainHttpCalls"));
		}
		synchronized (Server.PLAIN) {
			return new ArrayList<String>(Server.PLAIN);
		}
	}

	/** Holds the requests to c/a (a "" when the URL has none) until release(c, a), so a page load stays in flight. */
	public static void hold(String c, String a) {
		if (remote()) {
			forward("hold", c, a);
			return;
		}
		synchronized (Server.HELD) {
			Server.HELD.put(c + "/" + a, new CountDownLatch(1));
		}
	}

	/** Answers the held requests to c/a, and holds no more of them. */
	public static void release(String c, String a) {
		if (remote()) {
			forward("release", c, a);
			return;
		}
		synchronized (Server.HELD) {
			CountDownLatch held = Server.HELD.remove(c + "/" + a);
			if (held != null) {
				held.countDown();
			}
		}
	}

	/** The next request to c/a is answered with a server error (HTTP 500), as a failing backend would. */
	public static void failNext(String c, String a) {
		if (remote()) {
			forward("failNext", c, a);
			return;
		}
		synchronized (Server.HELD) {
			Server.FAIL.add(c + "/" + a);
		}
	}

	/** 32 lower-case hex digits, as the app hashes passwords. */
	public static String md5(String text) {
		return Api.md5(text);
	}

	private static Map<String, String> member(String mobile) {
		Map<String, String> member = Store.INSTANCE.first("member", "mobile", mobile);
		if (member == null) {
			throw new IllegalArgumentException("no member with mobile " + mobile);
		}
		return member;
	}

	private static Map<String, String> existing(String table, String id) {
		Map<String, String> row = Store.INSTANCE.get(table, id);
		if (row == null) {
			throw new IllegalArgumentException("no " + table + " " + id);
		}
		return row;
	}

	private static Map<String, String> copy(Map<String, String> row) {
		return new LinkedHashMap<String, String>(row);
	}

	@SuppressWarnings("unchecked")
	private static <T> T cast(Object value) {
		return (T) value;
	}

	/** True when this copy of the class is not the system class loader's, which holds the server. */
	private static boolean remote() {
		if (Backend.class.getClassLoader() == HOME) {
			return false;
		}
		try {
			return HOME.loadClass(Backend.class.getName()) != Backend.class;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static Object forward(String name, Object... args) {
		try {
			Class<?> home = HOME.loadClass(Backend.class.getName());
			for (Method method : home.getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					return method.invoke(null, args);
				}
			}
			throw new IllegalStateException("no Backend." + name);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
