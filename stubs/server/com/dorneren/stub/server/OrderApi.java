package com.dorneren.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders (a buyer's purchase of a product) and the reviews both sides write after a deal.
 * Order status: 1 waiting for payment, 10 paid (waiting for the service), 80 served (waiting for
 * the buyer to confirm), 90 closed, 99 done. Each side has an unread flag and an assessed flag.
 */
final class OrderApi extends Api {

	private OrderApi() {
	}

	static void register() {
		Server.route("order", "seller", r -> orders(r, "seller"));
		Server.route("order", "buyer", r -> orders(r, "buyer"));
		Server.route("order", "stat", OrderApi::stat);
		Server.route("order", "add", OrderApi::add);
		Server.route("order", "view", r -> withOrder(r, OrderApi::view));
		Server.route("order", "pay", r -> withOrder(r, (member, order, side) -> pay(r, member, order, side)));
		Server.route("order", "service", r -> withOrder(r, (member, order, side) -> step(order, side, "seller", "10", "80", "服务已完成，请等待买家确认")));
		Server.route("order", "confirm", r -> withOrder(r, (member, order, side) -> step(order, side, "buyer", "80", "99", "交易成功")));
		Server.route("order", "assess", r -> withOrder(r, (member, order, side) -> assessOrder(r, order, side)));
		Server.route("member", "assess_seller", r -> reviews(r, "buyer"));
		Server.route("member", "assess_buyer", r -> reviews(r, "seller"));
	}

	/** A new order of num times the product by the buyer, waiting for payment; the seller sees it as unread. */
	static Map<String, String> create(String buyerid, String productid, int num, String address, String remark) {
		Map<String, String> product = db().get("product", productid);
		if (product == null || memberById(buyerid) == null) {
			throw new IllegalArgumentException("no such product or buyer");
		}
		java.math.BigDecimal price = money(product.get("price"));
		Map<String, String> order = db().add("order", "productid", productid, "buyerid", buyerid, "sellerid",
				product.get("memberid"), "producttitle", product.get("title"), "price", money(price), "buynum",
				String.valueOf(num), "payment", money(price.multiply(new java.math.BigDecimal(num))), "serviceaddress",
				address, "remark", remark, "unread_buyer", "0");
		order.put("ordernum", date(order.get("addtime"), "yyyyMMdd") + String.format("%06d", Integer.parseInt(order.get("id"))));
		return order;
	}

	/** order/add: productid, num, address (where the service happens), remark. */
	static Object add(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> product = db().get("product", r.s("productid"));
		if (product == null || !product.get("status").equals("99")) {
			return error("该技能已下架");
		}
		if (product.get("memberid").equals(member.get("id"))) {
			return error("不能购买自己的技能");
		}
		int num = integer(r.s("num"));
		if (num < 1) {
			return error("请输入正确的数量");
		}
		if (!r.has("address")) {
			return error("请输入服务地址");
		}
		Map<String, String> order = create(member.get("id"), product.get("id"), num, r.s("address"), r.s("remark"));
		Map<String, Object> reply = ok("下单成功，请等待付款");
		reply.put("order_id", order.get("id"));
		return reply;
	}

	/** What a handler does with the calling member, one of the member's orders and the member's side of it. */
	interface OrderAction {
		Object run(Map<String, String> member, Map<String, String> order, String side);
	}

	/**
	 * Runs action on the order that order_id names, with the calling member's side of it ("buyer" or
	 * "seller"): needLogin without a member, 订单不存在 when the member is on neither side.
	 */
	static Object withOrder(Req r, OrderAction action) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		Map<String, String> order = db().get("order", r.s("order_id"));
		String side = order == null ? null
				: order.get("buyerid").equals(member.get("id")) ? "buyer"
						: order.get("sellerid").equals(member.get("id")) ? "seller" : null;
		if (side == null) {
			return error("订单不存在");
		}
		return action.run(member, order, side);
	}

	/**
	 * order/view: one order of the buyer or the seller (order_id), with the caller's side and the
	 * buyer's review of it (assess, empty before there is one); it is read for the caller from now on.
	 */
	static Object view(Map<String, String> member, Map<String, String> order, String side) {
		order.put("unread_" + side, "0");
		Map<String, String> product = db().get("product", order.get("productid"));
		Map<String, String> other = memberById(order.get(side.equals("buyer") ? "sellerid" : "buyerid"));
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("id", order.get("id"));
		info.put("ordernum", order.get("ordernum"));
		info.put("productid", order.get("productid"));
		info.put("producttitle", order.get("producttitle"));
		info.put("price", order.get("price"));
		info.put("buynum", order.get("buynum"));
		info.put("payment", order.get("payment"));
		info.put("servicetime", product == null ? "" : product.get("start_time") + " - " + product.get("end_time"));
		info.put("serviceaddress", order.get("serviceaddress"));
		info.put("remark", order.get("remark"));
		info.put("status", order.get("status"));
		info.put("seller_assess", order.get("seller_assess"));
		info.put("buyer_assess", order.get("buyer_assess"));
		info.put("addtime", datetime(order.get("addtime")));
		info.put("nick", str(other, "nick"));
		info.put("mobile", str(other, "mobile"));
		info.put("thumb", str(other, "thumb"));
		info.put("side", side);
		Map<String, Object> assess = new LinkedHashMap<String, Object>();
		for (Map<String, String> review : db().where("assess", "orderid", order.get("id"), "role", "buyer")) {
			assess.put("assesstype", review.get("assesstype"));
			assess.put("buyernick", str(memberById(review.get("fromid")), "nick"));
			assess.put("assesstime", datetime(review.get("addtime")));
			assess.put("content", review.get("content"));
		}
		info.put("assess", assess);
		Map<String, Object> reply = ok("");
		reply.put("order", info);
		return reply;
	}

	/**
	 * order/pay: the buyer pays an order waiting for payment. paytype money takes the payment from
	 * the balance, checked against the payment password (paypwd, its MD5) and written to the wallet
	 * records; alipay and wechat are sent once their payment channel has answered paid. The order is
	 * then paid (10) and new to the seller.
	 */
	static Object pay(Req r, Map<String, String> member, Map<String, String> order, String side) {
		if (!side.equals("buyer") || !order.get("status").equals("1")) {
			return error("该订单无需付款");
		}
		String paytype = r.s("paytype");
		if (paytype.equals("money")) {
			if (member.get("paypwd").isEmpty()) {
				return error("请先设置支付密码");
			}
			if (!member.get("paypwd").equals(r.s("paypwd"))) {
				return error("支付密码错误");
			}
			java.math.BigDecimal payment = money(order.get("payment"));
			if (payment.compareTo(money(member.get("money"))) > 0) {
				return error("余额不足，请先充值");
			}
			WalletApi.move(member, "order", payment.negate(), "购买" + order.get("producttitle"), order.get("ordernum"));
		} else if (!paytype.equals("alipay") && !paytype.equals("wechat")) {
			return error("请选择支付方式");
		}
		order.put("status", "10");
		order.put("unread_seller", "1");
		return ok("付款成功");
	}

	/** order/service (the seller, 10 to 80) and order/confirm (the buyer, 80 to 99): the order's next status, new to the other side. */
	static Object step(Map<String, String> order, String side, String by, String from, String to, String message) {
		if (!side.equals(by) || !order.get("status").equals(from)) {
			return error("订单状态已改变，请刷新");
		}
		order.put("status", to);
		order.put(by.equals("buyer") ? "unread_seller" : "unread_buyer", "1");
		return ok(message);
	}

	/** order/assess: either side's review of a finished order (assesstype 1 good, 2 middle, 3 bad; content), once. */
	static Object assessOrder(Req r, Map<String, String> order, String side) {
		if (!order.get("status").equals("99") || order.get(side + "_assess").equals("1")) {
			return error("该订单无法评价");
		}
		int type = integer(r.s("assesstype"));
		if (type < 1 || type > 3) {
			return error("请选择评价");
		}
		if (!r.has("content")) {
			return error("请输入评价内容");
		}
		assess(order.get("id"), side, String.valueOf(type), r.s("content"));
		return ok("评价成功");
	}

	/**
	 * A review of a finished order: role "buyer" is the buyer reviewing the seller (shown on the
	 * product), "seller" the seller reviewing the buyer; assesstype 1 good, 2 middle, 3 bad.
	 */
	static Map<String, String> assess(String orderid, String role, String assesstype, String content) {
		Map<String, String> order = db().get("order", orderid);
		if (order == null || !(role.equals("buyer") || role.equals("seller"))) {
			throw new IllegalArgumentException("no such order or role");
		}
		boolean byBuyer = role.equals("buyer");
		order.put(role + "_assess", "1");
		order.put(byBuyer ? "unread_seller" : "unread_buyer", "1");
		return db().add("assess", "orderid", orderid, "productid", order.get("productid"), "fromid",
				order.get(byBuyer ? "buyerid" : "sellerid"), "toid", order.get(byBuyer ? "sellerid" : "buyerid"), "role",
				role, "assesstype", assesstype, "content", content);
	}

	/** Whether the order is in the list tab: 0 all, 5 waiting for payment, 1 paid, 2 to confirm, 3 closed, 4 to review. */
	static boolean inTab(Map<String, String> order, String side, String tab) {
		String status = order.get("status");
		if (tab.equals("5")) {
			return status.equals("1");
		} else if (tab.equals("1")) {
			return status.equals("10");
		} else if (tab.equals("2")) {
			return status.equals("80");
		} else if (tab.equals("3")) {
			return status.equals("90");
		} else if (tab.equals("4")) {
			return status.equals("99") && order.get(side + "_assess").equals("0");
		}
		return true;
	}

	static List<Map<String, String>> ordersOf(String memberid, String side) {
		return ProductApi.newestFirst(db().where("order", side + "id", memberid));
	}

	static int count(String memberid, String side, String tab, boolean unreadOnly) {
		int n = 0;
		for (Map<String, String> order : ordersOf(memberid, side)) {
			if (inTab(order, side, tab) && (!unreadOnly || order.get("unread_" + side).equals("1"))) {
				n++;
			}
		}
		return n;
	}

	/** The orders on either side that the member has not looked at since they changed. */
	static int unreadOrders(String memberid) {
		return count(memberid, "seller", "0", true) + count(memberid, "buyer", "0", true);
	}

	/** member/detail's order counters. */
	static void putCounters(Map<String, Object> user, String memberid) {
		for (String side : new String[] { "buy", "sell" }) {
			String s = side.equals("buy") ? "buyer" : "seller";
			user.put("order_" + side + "_waitpay", count(memberid, s, "5", false));
			user.put("order_" + side + "_waitservice", count(memberid, s, "1", false));
			user.put("order_" + side + "_waitconfirm", count(memberid, s, "2", false));
			user.put("order_" + side + "_waitassess", count(memberid, s, "4", false));
		}
	}

	/** order/seller, order/buyer: the member's orders on that side in one tab (status), 8 a page. */
	static Object orders(Req r, String side) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String me = member.get("id");
		String tab = r.has("status") ? r.s("status") : "0";
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> order : ordersOf(me, side)) {
			if (!inTab(order, side, tab)) {
				continue;
			}
			Map<String, String> other = memberById(order.get(side.equals("seller") ? "buyerid" : "sellerid"));
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", order.get("id"));
			row.put("productid", order.get("productid"));
			row.put("producttitle", order.get("producttitle"));
			row.put("payment", order.get("payment"));
			row.put("status", order.get("status"));
			row.put("seller_assess", order.get("seller_assess"));
			row.put("buyer_assess", order.get("buyer_assess"));
			row.put("order_month", date(order.get("addtime"), "MM-dd"));
			row.put("order_time", date(order.get("addtime"), "HH:mm"));
			row.put("addtime", datetime(order.get("addtime")));
			row.put("usernick", str(other, "nick"));
			row.put("userthumb", str(other, "thumb"));
			row.put("unreadcount", order.get("unread_" + side).equals("1") ? 1 : 0);
			rows.add(row);
		}
		Map<String, Object> reply = list(page(rows, r.page(), 8));
		reply.put("waitcount", String.valueOf(count(me, side, "5", false)));
		reply.put("sendcount", String.valueOf(count(me, side, "1", false)));
		reply.put("confirmcount", String.valueOf(count(me, side, "2", false)));
		reply.put("assesscount", String.valueOf(count(me, side, "4", false)));
		return reply;
	}

	/** order/stat: the order page's counters for both sides, with the unread ones among them. */
	static Object stat(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String me = member.get("id");
		Map<String, Object> reply = ok("");
		for (String side : new String[] { "sell", "buy" }) {
			String s = side.equals("buy") ? "buyer" : "seller";
			reply.put(side + "_sendcount", String.valueOf(count(me, s, "1", false)));
			reply.put(side + "_confirmcount", String.valueOf(count(me, s, "2", false)));
			reply.put(side + "_assesscount", String.valueOf(count(me, s, "4", false)));
			reply.put("unread_" + side + "_sendcount", count(me, s, "1", true));
			reply.put("unread_" + side + "_confirmcount", count(me, s, "2", true));
			reply.put("unread_" + side + "_assesscount", count(me, s, "4", true));
		}
		return reply;
	}

	/**
	 * member/assess_seller (reviews buyers wrote about me as a seller, role "buyer") and
	 * member/assess_buyer (reviews sellers wrote about me as a buyer, role "seller"); 8 a page.
	 */
	static Object reviews(Req r, String role) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Map<String, String>> all = ProductApi.newestFirst(db().where("assess", "toid", member.get("id"), "role", role));
		int[] counts = new int[4];
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> review : all) {
			int type = integer(review.get("assesstype"));
			if (type >= 1 && type <= 3) {
				counts[type]++;
			}
			Map<String, String> author = memberById(review.get("fromid"));
			Map<String, String> order = db().get("order", review.get("orderid"));
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("id", review.get("id"));
			row.put("userthumb", str(author, "thumb"));
			row.put("usernick", str(author, "nick"));
			row.put("assesstype", review.get("assesstype"));
			row.put("assesstime", datetime(review.get("addtime")));
			row.put("product", str(order, "producttitle"));
			row.put("content", review.get("content"));
			rows.add(row);
		}
		Map<String, Object> reply = list(page(rows, r.page(), 8));
		reply.put("goodcount", String.valueOf(counts[1]));
		reply.put("middlecount", String.valueOf(counts[2]));
		reply.put("badcount", String.valueOf(counts[3]));
		return reply;
	}
}
