package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Page-view statistics, push polling, the category tree and search chips, bookings. */
final class MiscApi extends Api {

	private MiscApi() {
	}

	static void register() {
		Server.route("stat", "page", MiscApi::statPage);
		Server.route("push", "", MiscApi::push);
		Server.route("", "categorys", MiscApi::categorys);
		Server.route("", "searchcategorys", MiscApi::searchcategorys);
		Server.route("book", "", MiscApi::book);
		Server.route("msg", "detail", MiscApi::msgDetail);
		Server.route("help", "", MiscApi::help);
	}

	/** c=stat&a=page: logs a page view. */
	static Object statPage(Req r) {
		Map<String, String> member = member(r);
		db().add("stat", "memberid", member == null ? "0" : member.get("id"), "android_id", r.s("android_id"),
				"android_manufacturer", r.s("android_manufacturer"), "android_model", r.s("android_model"),
				"viewpage", r.s("viewpage"), "querystring", r.s("querystring"));
		return ok("");
	}

	/** c=push: the member's unread orders and unread notices; also keeps the device details. */
	static Object push(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		for (String field : new String[] { "android_id", "android_version", "android_manufacturer", "android_model",
				"android_width", "android_height" }) {
			if (r.has(field)) {
				member.put(field, r.s(field));
			}
		}
		Map<String, Object> reply = ok("");
		reply.put("ordercount", String.valueOf(OrderApi.unreadOrders(member.get("id"))));
		reply.put("membercount", String.valueOf(db().count("notice", "memberid", member.get("id"), "isread", "0")));
		return reply;
	}

	/** a=categorys: the top categories, each with its children. */
	static Object categorys(Req r) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> top : sorted(db().where("category", "parentid", "0"), "sort")) {
			Map<String, Object> node = new LinkedHashMap<String, Object>();
			node.put("id", top.get("id"));
			node.put("title", top.get("title"));
			List<Object> children = new ArrayList<Object>();
			for (Map<String, String> child : sorted(db().where("category", "parentid", top.get("id")), "sort")) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", child.get("id"));
				item.put("title", child.get("title"));
				children.add(item);
			}
			node.put("childlist", children);
			list.add(node);
		}
		return list(list);
	}

	/** a=searchcategorys: the quick category chips with their text colours. */
	static Object searchcategorys(Req r) {
		List<Map<String, String>> chips = new ArrayList<Map<String, String>>();
		for (Map<String, String> category : db().where("category")) {
			if (integer(category.get("chip")) > 0) {
				chips.add(category);
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> chip : sorted(chips, "chip")) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", chip.get("id"));
			item.put("textcolor", chip.get("textcolor"));
			item.put("title", chip.get("title"));
			list.add(item);
		}
		return list(list);
	}

	/** c=book: a booking request with text and up to 9 photos. */
	static Object book(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("content")) {
			return error("请输入预约内容");
		}
		StringBuilder images = new StringBuilder();
		for (Upload upload : r.files.values()) {
			if (images.length() > 0) {
				images.append(',');
			}
			images.append(db().addUpload(upload));
		}
		db().add("book", "memberid", member.get("id"), "content", r.s("content"), "images", images.toString());
		return ok("预约发布成功");
	}

	/** c=msg&a=detail&id=: one of the caller's notices, which is then read. */
	static Object msgDetail(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> notice = db().get("notice", r.s("id"));
		if (notice == null || !notice.get("memberid").equals(member.get("id"))) {
			return error("消息不存在");
		}
		notice.put("isread", "1");
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", notice.get("id"));
		info.put("title", notice.get("title"));
		info.put("content", notice.get("content"));
		info.put("addtime", datetime(notice.get("addtime")));
		Map<String, Object> reply = ok("");
		reply.put("info", info);
		return reply;
	}

	/** The help topics of c=help: question, answer. */
	private static final String[][] HELP = {
			{ "如何发布技能？", "在“我的”页面进入“我的技能”，点击发布，填写技能名称、价格、服务时间、分类、服务地址和介绍，并上传技能图片。" },
			{ "如何购买技能？", "在技能详情页点击购买，填写数量、服务地址和备注后提交订单。" },
			{ "什么是需求？", "发布需求后，平台会把需求发给认证律师，律师可以报价响应，您可以在“我的需求”中查看。" },
			{ "如何提现？", "先在“钱包”中设置提现账户，再选择支付宝、微信或银行卡提现，提现收取2%手续费。" },
			{ "什么是保证金？", "完成身份认证后可以缴纳300元保证金，缴纳后您的技能会显示保证金标识，可以申请退还。" },
			{ "联系客服", "在“我的”页面点击在线客服，或拨打客服电话。" } };

	/** c=help: the help page (HTML) that the app's web view shows. */
	static Object help(Req r) {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">");
		html.append("<title>帮助中心</title></head><body><h3>帮助中心</h3>");
		for (String[] topic : HELP) {
			html.append("<h4>").append(topic[0]).append("</h4><p>").append(topic[1]).append("</p>");
		}
		html.append("</body></html>");
		return html.toString();
	}

	static List<Map<String, String>> sorted(List<Map<String, String>> rows, final String field) {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>(rows);
		Collections.sort(copy, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> x, Map<String, String> y) {
				return Integer.compare(integer(x.get(field)), integer(y.get(field)));
			}
		});
		return copy;
	}
}
