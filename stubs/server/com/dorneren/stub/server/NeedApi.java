package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Needs: a member posts a request; the server hands it to every lawyer as a need order
 * (status 1 open), which the lawyer answers with a quote (90) or gives up (80). The need's page
 * lists the lawyers who answered.
 */
final class NeedApi extends Api {

	private NeedApi() {
	}

	static void register() {
		Server.route("need", "add", NeedApi::add);
		Server.route("need", "index", NeedApi::mine);
		Server.route("need", "del", NeedApi::del);
		Server.route("need", "detail", NeedApi::detail);
		Server.route("need", "order_list", NeedApi::orderList);
		Server.route("need", "order_view", NeedApi::orderView);
		Server.route("need", "order_good", NeedApi::orderGood);
		Server.route("need", "order_bad", NeedApi::orderBad);
	}

	static int lawyercount(String needid) {
		return db().count("needorder", "needid", needid, "status", "90");
	}

	/** need/add: title, place (province..address, xnum = latitude, ynum = longitude), content. */
	static Object add(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!r.has("title")) {
			return error("请输入需求标题");
		}
		if (!r.has("content")) {
			return error("请输入需求内容");
		}
		Map<String, String> need = db().add("need", "memberid", member.get("id"));
		for (String field : new String[] { "title", "province", "city", "district", "street", "address", "xnum", "ynum",
				"content" }) {
			need.put(field, r.s(field));
		}
		for (Map<String, String> lawyer : db().where("member")) {
			if (!lawyer.get("id").equals(member.get("id")) && VerifyApi.isLawyer(lawyer.get("id"))) {
				Map<String, String> order = db().add("needorder", "needid", need.get("id"), "memberid", lawyer.get("id"));
				notice(lawyer.get("id"), "need", order.get("id"), "新的需求", need.get("title"));
			}
		}
		return ok("需求发布成功");
	}

	/** need/index: the member's own needs, newest first (20 a page). */
	static Object mine(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> need : ProductApi.newestFirst(db().where("need", "memberid", member.get("id")))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", need.get("id"));
			row.put("title", need.get("title"));
			row.put("addtime", datetime(need.get("addtime")));
			row.put("content", need.get("content"));
			row.put("lawyercount", String.valueOf(lawyercount(need.get("id"))));
			row.put("status", need.get("status"));
			rows.add(row);
		}
		return list(page(rows, r.page(), 20));
	}

	/** Runs action on the caller's own need named by needid. */
	private static Object withOwnNeed(Req r, OwnAction action) {
		return withOwn(r, "need", "needid", "需求不存在", action);
	}

	static Object del(Req r) {
		return withOwnNeed(r, (member, need) -> {
			db().delete("need", need.get("id"));
			db().deleteWhere("needorder", "needid", need.get("id"));
			return ok("需求已删除");
		});
	}

	/** need/detail: the member's need and the lawyers who answered it. */
	static Object detail(Req r) {
		return withOwnNeed(r, NeedApi::detailOf);
	}

	private static Object detailOf(Map<String, String> member, Map<String, String> need) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", need.get("id"));
		info.put("user_thumb", member.get("thumb"));
		info.put("user_nick", member.get("nick"));
		info.put("title", need.get("title"));
		info.put("addtime", datetime(need.get("addtime")));
		info.put("content", need.get("content"));
		info.put("address", need.get("address"));
		info.put("lawyercount", String.valueOf(lawyercount(need.get("id"))));
		info.put("status", need.get("status"));
		List<Object> lawyers = new ArrayList<Object>();
		for (Map<String, String> order : db().where("needorder", "needid", need.get("id"), "status", "90")) {
			Map<String, String> lawyer = memberById(order.get("memberid"));
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", order.get("id"));
			row.put("memberid", order.get("memberid"));
			row.put("shop", QuestionApi.shop(order.get("memberid")));
			row.put("user_thumb", str(lawyer, "thumb"));
			row.put("user_nick", str(lawyer, "nick"));
			row.put("user_mobile", str(lawyer, "mobile"));
			row.put("content", order.get("content"));
			row.put("price", order.get("price"));
			row.put("address", order.get("address"));
			lawyers.add(row);
		}
		Map<String, Object> reply = ok("");
		reply.put("info", info);
		reply.put("lawyerlist", lawyers);
		return reply;
	}

	/** need/order_list: the need orders handed to the member (a lawyer), newest first (20 a page). */
	static Object orderList(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> order : ProductApi.newestFirst(db().where("needorder", "memberid", member.get("id")))) {
			Map<String, String> need = db().get("need", order.get("needid"));
			Map<String, String> author = need == null ? null : memberById(need.get("memberid"));
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", order.get("id"));
			row.put("status", order.get("status"));
			row.put("need_title", str(need, "title"));
			row.put("need_content", str(need, "content"));
			row.put("need_user_nick", str(author, "nick"));
			row.put("need_user_thumb", str(author, "thumb"));
			row.put("need_time", need == null ? "" : datetime(need.get("addtime")));
			rows.add(row);
		}
		return list(page(rows, r.page(), 20));
	}

	/** Runs action on the caller's own need order named by orderid. */
	private static Object withOwnOrder(Req r, OwnAction action) {
		return withOwn(r, "needorder", "orderid", "需求订单不存在", action);
	}

	/** withOwnOrder for an order not answered yet (status 1). */
	private static Object withOpenOrder(Req r, OwnAction action) {
		return withOwnOrder(r, (member, order) -> order.get("status").equals("1") ? action.run(member, order)
				: error("该需求已经处理过了"));
	}

	/** need/order_view: one need order of the lawyer with its need. */
	static Object orderView(Req r) {
		return withOwnOrder(r, (member, order) -> orderViewOf(order));
	}

	private static Object orderViewOf(Map<String, String> order) {
		Map<String, String> need = db().get("need", order.get("needid"));
		Map<String, String> author = need == null ? null : memberById(need.get("memberid"));
		Map<String, Object> needinfo = new LinkedHashMap<String, Object>();
		needinfo.put("id", str(need, "id"));
		needinfo.put("user_thumb", str(author, "thumb"));
		needinfo.put("user_nick", str(author, "nick"));
		needinfo.put("user_mobile", str(author, "mobile"));
		needinfo.put("title", str(need, "title"));
		needinfo.put("addtime", need == null ? "" : datetime(need.get("addtime")));
		needinfo.put("content", str(need, "content"));
		needinfo.put("address", str(need, "address"));
		Map<String, Object> orderinfo = new LinkedHashMap<String, Object>();
		orderinfo.put("id", order.get("id"));
		orderinfo.put("status", order.get("status"));
		orderinfo.put("price", order.get("price"));
		orderinfo.put("address", order.get("address"));
		orderinfo.put("content", order.get("content"));
		Map<String, Object> reply = ok("");
		reply.put("needinfo", needinfo);
		reply.put("orderinfo", orderinfo);
		return reply;
	}

	/** need/order_good: the lawyer answers with a price, a place and a text. */
	static Object orderGood(Req r) {
		return withOpenOrder(r, (member, order) -> {
			if (!isDecimal(r.s("price"))) {
				return error("请输入正确的价格");
			}
			if (!r.has("content")) {
				return error("请输入响应内容");
			}
			for (String field : new String[] { "price", "province", "city", "district", "street", "address", "xnum",
					"ynum", "content" }) {
				order.put(field, r.s(field));
			}
			order.put("status", "90");
			Map<String, String> need = db().get("need", order.get("needid"));
			if (need != null) {
				notice(need.get("memberid"), "message", null, "需求有新的响应", need.get("title"));
			}
			return ok("响应成功");
		});
	}

	/** need/order_bad: the lawyer gives the need up. */
	static Object orderBad(Req r) {
		return withOpenOrder(r, (member, order) -> {
			order.put("status", "80");
			return ok("已放弃该需求");
		});
	}
}
