package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The backend's data, in memory: tables of rows (field name to string value, like the PHP
 * backend's database rows, each with an "id") and the uploaded files. Every request runs while
 * holding this object's lock, and so do the test helpers in Backend.
 */
final class Store {

	/** Uploaded files are served back under this address: http://app.example/upload/<n>.<ext>. */
	static final String UPLOAD_BASE = "http://app.example/upload/";

	/** Fields every new row of a table starts with (insert overrides them with its values). */
	private static final Map<String, String[]> DEFAULTS = new HashMap<String, String[]>();

	static {
		DEFAULTS.put("member", new String[] { "mobile", "", "userpwd", "", "nick", "", "thumb", "", "sex", "",
				"birthday", "", "signature", "", "mobilecall", "1", "money", "0.00", "paypwd", "",
				"question_one", "", "question_two", "", "question_three", "", "answer_one", "", "answer_two", "",
				"answer_three", "", "idcard_status", "0", "idcard_thumb", "", "account_alipay", "",
				"account_wechat", "", "account_bank_username", "", "account_bank_num", "", "cash_amount", "0", "cash_refound", "0",
				"unionid", "", "inviterid", "0", "openid_qq", "", "openid_wechat", "", "openid_weibo", "",
				"jpushid", "", "android_id", "", "android_version", "", "android_manufacturer", "",
				"android_model", "", "android_width", "", "android_height", "", "xnum", "0", "ynum", "0",
				"nickmodified", "0", "activetime", "0" });
		DEFAULTS.put("product", new String[] { "memberid", "0", "title", "", "price", "0", "unit", "次",
				"categoryid", "0", "province", "", "city", "", "district", "", "street", "", "address", "",
				"xnum", "0", "ynum", "0", "content", "", "start_time", "9:00", "end_time", "18:00", "thumb", "",
				"status", "99" });
		DEFAULTS.put("image", new String[] { "productid", "0", "fileurl", "" });
		DEFAULTS.put("favorite", new String[] { "memberid", "0", "productid", "0" });
		DEFAULTS.put("order", new String[] { "productid", "0", "buyerid", "0", "sellerid", "0", "producttitle", "",
				"price", "0.00", "buynum", "1", "payment", "0.00", "serviceaddress", "", "remark", "", "ordernum", "", "status", "1", "buyer_assess", "0", "seller_assess", "0", "unread_buyer", "1",
				"unread_seller", "1" });
		DEFAULTS.put("assess", new String[] { "orderid", "0", "productid", "0", "fromid", "0", "toid", "0",
				"role", "buyer", "assesstype", "1", "content", "" });
		DEFAULTS.put("need", new String[] { "memberid", "0", "title", "", "province", "", "city", "",
				"district", "", "street", "", "address", "", "xnum", "0", "ynum", "0", "content", "",
				"status", "1" });
		DEFAULTS.put("needorder", new String[] { "needid", "0", "memberid", "0", "status", "1", "price", "",
				"province", "", "city", "", "district", "", "street", "", "address", "", "xnum", "0", "ynum", "0",
				"content", "" });
		DEFAULTS.put("question", new String[] { "memberid", "0", "title", "", "content", "", "clicknum", "0",
				"status", "90", "additional", "" });
		DEFAULTS.put("answer", new String[] { "questionid", "0", "memberid", "0", "content", "", "goodnum", "0",
				"badnum", "0", "accept", "0" });
		DEFAULTS.put("good", new String[] { "answerid", "0", "memberid", "0", "dirverid", "", "jpushid", "" });
		DEFAULTS.put("wallet", new String[] { "memberid", "0", "kind", "", "amount", "0.00", "content", "",
				"account", "", "status", "1" });
		DEFAULTS.put("point", new String[] { "memberid", "0", "income", "1", "status", "99", "content", "",
				"point", "0" });
		DEFAULTS.put("redpacket", new String[] { "memberid", "0", "usetype", "1", "content", "", "end_date", "",
				"status", "1", "amount", "0.00", "source", "" });
		DEFAULTS.put("verify", new String[] { "memberid", "0", "type", "", "username", "", "idcard", "",
				"content", "", "thumb_first", "", "thumb_second", "", "thumb_three", "", "status_code", "1",
				"reason", "" });
		DEFAULTS.put("zmxy", new String[] { "memberid", "0", "username", "", "idcard", "", "params", "",
				"sign", "", "status", "1" });
		DEFAULTS.put("book", new String[] { "memberid", "0", "content", "", "images", "" });
		DEFAULTS.put("notice", new String[] { "memberid", "0", "pushtype", "", "contentid", "0", "title", "", "content", "",
				"isread", "0" });
		DEFAULTS.put("report", new String[] { "memberid", "0", "productid", "0", "select_report", "" });
		DEFAULTS.put("stat", new String[] { "memberid", "0", "android_id", "", "android_manufacturer", "",
				"android_model", "", "viewpage", "", "querystring", "" });
		DEFAULTS.put("jpush", new String[] { "memberid", "0", "jpushid", "" });
		DEFAULTS.put("social", new String[] { "logintype", "", "openid", "", "nick", "", "thumb", "", "sex", "",
				"province", "", "city", "" });
		DEFAULTS.put("category", new String[] { "parentid", "0", "title", "", "textcolor", "", "chip", "0",
				"sort", "0" });
	}

	/** Declared after DEFAULTS, which the seeding needs. */
	static final Store INSTANCE = new Store();

	private final Map<String, TreeMap<Integer, Map<String, String>>> tables = new HashMap<String, TreeMap<Integer, Map<String, String>>>();
	private final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
	private int uploadSeq = 0;

	private Store() {
		Seed.load(this);
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private TreeMap<Integer, Map<String, String>> table(String name) {
		TreeMap<Integer, Map<String, String>> table = tables.get(name);
		if (table == null) {
			table = new TreeMap<Integer, Map<String, String>>();
			tables.put(name, table);
		}
		return table;
	}

	/**
	 * Adds a row: the table's default fields, then "addtime" (now), then the given values. A
	 * given "id" is kept, otherwise the next free number is used. Returns the stored row.
	 */
	synchronized Map<String, String> insert(String name, Map<String, String> values) {
		TreeMap<Integer, Map<String, String>> table = table(name);
		Map<String, String> row = new LinkedHashMap<String, String>();
		int id = table.isEmpty() ? 1 : table.lastKey() + 1;
		if (values != null && values.get("id") != null) {
			id = Integer.parseInt(values.get("id"));
		}
		row.put("id", String.valueOf(id));
		String[] defaults = DEFAULTS.get(name);
		if (defaults != null) {
			for (int i = 0; i < defaults.length; i += 2) {
				row.put(defaults[i], defaults[i + 1]);
			}
		}
		row.put("addtime", String.valueOf(now()));
		if (values != null) {
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (!entry.getKey().equals("id")) {
					row.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
				}
			}
		}
		table.put(id, row);
		return row;
	}

	/** insert with the values given as name, value, name, value... */
	synchronized Map<String, String> add(String name, String... pairs) {
		return insert(name, map(pairs));
	}

	synchronized Map<String, String> get(String name, String id) {
		if (id == null || !id.matches("\\d{1,9}")) {
			return null;
		}
		return table(name).get(Integer.valueOf(id));
	}

	/** The rows whose fields equal the given name, value pairs, in id order. */
	synchronized List<Map<String, String>> where(String name, String... pairs) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table(name).values()) {
			if (matches(row, pairs)) {
				result.add(row);
			}
		}
		return result;
	}

	synchronized Map<String, String> first(String name, String... pairs) {
		for (Map<String, String> row : table(name).values()) {
			if (matches(row, pairs)) {
				return row;
			}
		}
		return null;
	}

	synchronized int count(String name, String... pairs) {
		return where(name, pairs).size();
	}

	synchronized boolean delete(String name, String id) {
		Map<String, String> row = get(name, id);
		return row != null && table(name).remove(Integer.valueOf(id)) != null;
	}

	synchronized void deleteWhere(String name, String... pairs) {
		for (Map<String, String> row : where(name, pairs)) {
			table(name).remove(Integer.valueOf(row.get("id")));
		}
	}

	/** Keeps an uploaded file and returns the address it is served at. */
	synchronized String addUpload(Upload upload) {
		uploadSeq++;
		uploads.put(uploadSeq, upload);
		return UPLOAD_BASE + uploadSeq + "." + upload.extension();
	}

	/** The file behind an upload address path "<n>.<ext>", or null. */
	synchronized Upload upload(String file) {
		int dot = file.indexOf('.');
		String number = dot < 0 ? file : file.substring(0, dot);
		if (!number.matches("\\d{1,9}")) {
			return null;
		}
		return uploads.get(Integer.valueOf(number));
	}

	private static boolean matches(Map<String, String> row, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			String value = row.get(pairs[i]);
			if (value == null || !value.equals(pairs[i + 1])) {
				return false;
			}
		}
		return true;
	}

	static Map<String, String> map(String... pairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
