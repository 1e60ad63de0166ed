package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** Skills (products): the nearby list, search, the product page, publishing and managing one's own, reports. */
final class ProductApi extends Api {

	/** Search filter "age": 1..4, each [from, to) years. */
	private static final int[][] AGES = { {}, { 0, 20 }, { 20, 30 }, { 30, 40 }, { 40, 200 } };
	/** Search filter "online": 1..3, last active within this many seconds. */
	private static final long[] ONLINE = { 0, 3600, 86400, 3 * 86400 };
	/** Search filter "range": 1..4, within this many metres. */
	private static final double[] RANGES = { 0, 1000, 3000, 5000, 10000 };

	private ProductApi() {
	}

	static void register() {
		Server.route("product", "", ProductApi::nearby);
		Server.route("product", "search", ProductApi::search);
		Server.route("product", "detail", ProductApi::detail);
		Server.route("product", "user_product_add", ProductApi::add);
		Server.route("product", "user_product_edit", ProductApi::edit);
		Server.route("product", "user_product_list", ProductApi::mine);
		Server.route("product", "user_product_up", ProductApi::up);
		Server.route("product", "user_product_down", ProductApi::down);
		Server.route("product", "user_product_del", ProductApi::del);
		Server.route("", "report", ProductApi::report);
	}

	static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>(rows);
		Collections.reverse(copy);
		return copy;
	}

	static String nodename(Map<String, String> product) {
		return str(db().get("category", product.get("categoryid")), "title");
	}

	/** Orders of the product that ended in a completed deal. */
	static int tradecount(String productid) {
		return db().count("order", "productid", productid, "status", "99");
	}

	/** The share of good reviews from buyers, in percent; 100 while there are none. */
	static int assessrate(String productid) {
		List<Map<String, String>> reviews = db().where("assess", "productid", productid, "role", "buyer");
		if (reviews.isEmpty()) {
			return 100;
		}
		int good = 0;
		for (Map<String, String> review : reviews) {
			if (review.get("assesstype").equals("1")) {
				good++;
			}
		}
		return Math.round(good * 100f / reviews.size());
	}

	/** Metres from the caller's xnum/ynum to the product; 0 when the caller sent no position. */
	static double range(Map<String, String> product, Req r) {
		double lat = number(r.s("xnum"));
		double lng = number(r.s("ynum"));
		if (lat == 0 && lng == 0) {
			return 0;
		}
		return distance(lat, lng, number(product.get("xnum")), number(product.get("ynum")));
	}

	/** A product as the lists show it (home, search, seller page, my products, favourites). */
	static Map<String, Object> row(Map<String, String> product, Req r) {
		Map<String, String> seller = memberById(product.get("memberid"));
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("id", product.get("id"));
		row.put("memberid", product.get("memberid"));
		row.put("thumb", product.get("thumb"));
		row.put("userthumb", str(seller, "thumb"));
		row.put("nick", str(seller, "nick"));
		row.put("title", product.get("title"));
		row.put("price", product.get("price"));
		row.put("unit", product.get("unit"));
		row.put("categoryid", product.get("categoryid"));
		row.put("nodename", nodename(product));
		row.put("province", product.get("province"));
		row.put("city", product.get("city"));
		row.put("district", product.get("district"));
		row.put("street", product.get("street"));
		row.put("address", product.get("address"));
		row.put("start_time", product.get("start_time"));
		row.put("end_time", product.get("end_time"));
		row.put("xnum", product.get("xnum"));
		row.put("ynum", product.get("ynum"));
		row.put("range", String.format("%.0f", range(product, r)));
		row.put("status", product.get("status"));
		row.put("cash_money", integer(str(seller, "cash_amount")) > 0 ? "1" : "0");
		row.put("tradecount", String.valueOf(tradecount(product.get("id"))));
		row.put("assessrate", String.valueOf(assessrate(product.get("id"))));
		VerifyApi.putFlags(row, seller);
		return row;
	}

	private static String cityKey(String city) {
		city = city.trim();
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** A city parameter matches when either side is empty or one names the other (with or without 市). */
	static boolean sameCity(String asked, String city) {
		String a = cityKey(asked);
		String b = cityKey(city);
		return a.isEmpty() || b.isEmpty() || a.equals(b) || a.contains(b) || b.contains(a);
	}

	private static List<Map<String, Object>> rows(List<Map<String, String>> products, Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, String> product : products) {
			rows.add(row(product, r));
		}
		return rows;
	}

	private static void sortBy(List<Map<String, Object>> rows, final String field, final boolean ascending) {
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> x, Map<String, Object> y) {
				int c = Double.compare(number((String) x.get(field)), number((String) y.get(field)));
				return ascending ? c : -c;
			}
		});
	}

	/** c=product: products on sale in the caller's city, nearest first, 10 a page. */
	static Object nearby(Req r) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> product : db().where("product", "status", "99")) {
			if (sameCity(r.s("city"), product.get("city"))) {
				found.add(product);
			}
		}
		List<Map<String, Object>> rows = rows(found, r);
		sortBy(rows, "range", true);
		return list(page(rows, r.page(), 10));
	}

	/** product/search: filtered by category, keyword, city, the seller's age, sex and activity, and distance; 10 a page. */
	static Object search(Req r) {
		int age = integer(r.s("age"));
		int online = integer(r.s("online"));
		int range = integer(r.s("range"));
		String sex = r.s("sex").equals("1") ? "男" : r.s("sex").equals("2") ? "女" : "";
		String nodeid = r.s("nodeid");
		String keyword = r.s("keyword");
		int year = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.YEAR);
		long now = Store.now();
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> product : db().where("product", "status", "99")) {
			Map<String, String> seller = memberById(product.get("memberid"));
			if (!nodeid.isEmpty() && !nodeid.equals("0") && !nodeid.equals(product.get("categoryid"))
					&& !nodeid.equals(str(db().get("category", product.get("categoryid")), "parentid"))) {
				continue;
			}
			if (!keyword.isEmpty() && !product.get("title").contains(keyword) && !product.get("content").contains(keyword)
					&& !nodename(product).contains(keyword)) {
				continue;
			}
			if (!sameCity(r.s("city"), product.get("city"))) {
				continue;
			}
			if (age >= 1 && age < AGES.length) {
				String birthday = str(seller, "birthday");
				if (birthday.length() < 4) {
					continue;
				}
				int years = year - integer(birthday.substring(0, 4));
				if (years < AGES[age][0] || years >= AGES[age][1]) {
					continue;
				}
			}
			if (!sex.isEmpty() && !sex.equals(str(seller, "sex"))) {
				continue;
			}
			if (online >= 1 && online < ONLINE.length && now - Long.parseLong("0" + str(seller, "activetime")) > ONLINE[online]) {
				continue;
			}
			if (range >= 1 && range < RANGES.length && range(product, r) > RANGES[range]) {
				continue;
			}
			found.add(product);
		}
		List<Map<String, Object>> rows = rows(found, r);
		String sort = r.s("sort");
		if (sort.equals("sell")) {
			sortBy(rows, "tradecount", false);
		} else if (sort.equals("rate")) {
			sortBy(rows, "assessrate", false);
		} else {
			sortBy(rows, "range", true);
		}
		return list(page(rows, r.page(), 10));
	}

	/** product/detail: one product with its seller, images and buyers' reviews. */
	static Object detail(Req r) {
		Map<String, String> product = db().get("product", r.s("id"));
		if (product == null) {
			return error("技能不存在");
		}
		Map<String, String> viewer = member(r);
		Map<String, String> seller = memberById(product.get("memberid"));
		Map<String, Object> info = new LinkedHashMap<String, Object>(product);
		info.put("favorite", viewer != null
				&& db().first("favorite", "memberid", viewer.get("id"), "productid", product.get("id")) != null ? 1 : 0);
		Map<String, Object> node = new LinkedHashMap<String, Object>();
		node.put("id", product.get("categoryid"));
		node.put("title", nodename(product));
		List<Object> images = new ArrayList<Object>();
		for (Map<String, String> image : db().where("image", "productid", product.get("id"))) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("fileurl", image.get("fileurl"));
			images.add(item);
		}
		List<Object> assesslist = new ArrayList<Object>();
		for (Map<String, String> review : newestFirst(db().where("assess", "productid", product.get("id"), "role", "buyer"))) {
			Map<String, String> buyer = memberById(review.get("fromid"));
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("buyerthumb", str(buyer, "thumb"));
			item.put("buyer_type", review.get("assesstype"));
			item.put("buyernick", str(buyer, "nick"));
			item.put("buyer_assesstime", datetime(review.get("addtime")));
			item.put("buyer_content", review.get("content"));
			assesslist.add(item);
		}
		Map<String, Object> reply = ok("");
		reply.put("info", info);
		reply.put("node", node);
		reply.put("images", images);
		reply.put("paycount", String.valueOf(db().count("order", "productid", product.get("id"), "status", "10")
				+ db().count("order", "productid", product.get("id"), "status", "80") + tradecount(product.get("id"))));
		reply.put("assessrate", String.valueOf(assessrate(product.get("id"))));
		reply.put("userthumb", str(seller, "thumb"));
		reply.put("nick", str(seller, "nick"));
		reply.put("signature", str(seller, "signature"));
		reply.put("mobile", str(seller, "mobile"));
		reply.put("mobilecall", str(seller, "mobilecall"));
		reply.put("cash_money", integer(str(seller, "cash_amount")) > 0 ? "1" : "0");
		VerifyApi.putFlags(reply, seller);
		reply.put("assesslist", assesslist);
		return reply;
	}

	/** The form fields that add and edit share; null when they are valid, else the error. */
	private static Map<String, Object> check(Req r) {
		if (!r.has("title")) {
			return error("请输入技能名称");
		}
		if (!isDecimal(r.s("price"))) {
			return error("请输入正确的价格");
		}
		if (!r.has("start_time") || !r.has("end_time")) {
			return error("请选择服务时间");
		}
		if (db().get("category", r.s("categoryid")) == null) {
			return error("请选择技能分类");
		}
		if (!r.has("content")) {
			return error("请输入技能介绍");
		}
		return null;
	}

	private static void fill(Map<String, String> product, Req r) {
		for (String field : new String[] { "title", "price", "start_time", "end_time", "categoryid", "province", "city",
				"district", "street", "address", "xnum", "ynum", "content" }) {
			product.put(field, r.s(field));
		}
		if (r.has("unit")) {
			product.put("unit", r.s("unit"));
		}
	}

	/** product/user_product_add (multipart): the form plus skill_thumb.jpg (cover) and skill_img_N.jpg. */
	static Object add(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, Object> invalid = check(r);
		if (invalid != null) {
			return invalid;
		}
		Upload cover = r.files.get("skill_thumb.jpg");
		if (cover == null) {
			return error("请上传技能图片");
		}
		Map<String, String> product = db().add("product", "memberid", member.get("id"));
		fill(product, r);
		product.put("thumb", db().addUpload(cover));
		for (int i = 1; i <= 9; i++) {
			Upload image = r.files.get("skill_img_" + i + ".jpg");
			if (image != null) {
				db().add("image", "productid", product.get("id"), "fileurl", db().addUpload(image));
			}
		}
		return ok("技能发布成功");
	}

	/** Runs action on the caller's own product named by productid. */
	private static Object withOwnProduct(Req r, OwnAction action) {
		return withOwn(r, "product", "productid", "技能不存在", action);
	}

	static Object edit(Req r) {
		return withOwnProduct(r, (member, product) -> {
			Map<String, Object> invalid = check(r);
			if (invalid != null) {
				return invalid;
			}
			fill(product, r);
			return ok("技能修改成功");
		});
	}

	/** product/user_product_list: all the caller's products, newest first (20 a page). */
	static Object mine(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Map<String, Object>> rows = rows(newestFirst(db().where("product", "memberid", member.get("id"))), r);
		Map<String, Object> reply = list(page(rows, r.page(), 20));
		reply.put("ismodifynick", member.get("nickmodified"));
		reply.put("thumb", member.get("thumb"));
		return reply;
	}

	static Object up(Req r) {
		return setStatus(r, "99", "技能已上架");
	}

	static Object down(Req r) {
		return setStatus(r, "90", "技能已下架");
	}

	private static Object setStatus(Req r, String status, String message) {
		return withOwnProduct(r, (member, product) -> {
			product.put("status", status);
			return ok(message);
		});
	}

	static Object del(Req r) {
		return withOwnProduct(r, (member, product) -> {
			db().delete("product", product.get("id"));
			db().deleteWhere("image", "productid", product.get("id"));
			db().deleteWhere("favorite", "productid", product.get("id"));
			return ok("技能已删除");
		});
	}

	/** a=report: product_id and the reason's label. */
	static Object report(Req r) {
		Map<String, String> product = db().get("product", r.s("product_id"));
		if (product == null) {
			return error("技能不存在");
		}
		if (!r.has("select_report")) {
			return error("请选择举报原因");
		}
		Map<String, String> member = member(r);
		db().add("report", "memberid", member == null ? "0" : member.get("id"), "productid", product.get("id"),
				"select_report", r.s("select_report"));
		return ok("举报成功，我们会尽快处理");
	}
}
