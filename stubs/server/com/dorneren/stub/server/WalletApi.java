package com.dorneren.stub.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The member's money: balance (member.money) with its records (table wallet), withdrawals,
 * the security deposit, red packets and points.
 */
final class WalletApi extends Api {

	/** The security deposit a seller pays from the balance. */
	static final String DEPOSIT = "300";
	/** Withdrawal fee: 2% of the amount, on top of it (the app offers at most 98% of the balance). */
	static final BigDecimal FEE_RATE = new BigDecimal("0.02");

	private WalletApi() {
	}

	static void register() {
		Server.route("member", "point", WalletApi::pointList);
		Server.route("member", "redpacket", WalletApi::redpacketList);
		Server.route("member", "reflect", WalletApi::reflect);
		Server.route("member", "cash_send", WalletApi::cashSend);
		Server.route("member", "cash_refound", WalletApi::cashRefound);
		Server.route("member", "account_bind", WalletApi::accountBind);
	}

	static String today() {
		return date(String.valueOf(Store.now()), "yyyy-MM-dd");
	}

	/** A red packet for the member, valid for 30 days; usetype 1 cash, 2 for spending. */
	static Map<String, String> giveRedpacket(String memberid, String usetype, String content, String amount, String source) {
		String endDate = date(String.valueOf(Store.now() + 30L * 86400L), "yyyy-MM-dd");
		return db().add("redpacket", "memberid", memberid, "usetype", usetype, "content", content, "end_date", endDate,
				"amount", amount, "source", source);
	}

	/** A red packet's state: 99 used, 2 expired (end_date passed), else 1 waiting to be used. */
	static String redpacketStatus(Map<String, String> packet) {
		if (packet.get("status").equals("99")) {
			return "99";
		}
		if (!packet.get("end_date").isEmpty() && packet.get("end_date").compareTo(today()) < 0) {
			return "2";
		}
		return packet.get("status");
	}

	static int usableRedpackets(String memberid) {
		int n = 0;
		for (Map<String, String> packet : db().where("redpacket", "memberid", memberid)) {
			if (redpacketStatus(packet).equals("1")) {
				n++;
			}
		}
		return n;
	}

	/** The points total: valid incomes minus valid spendings. */
	static int points(String memberid) {
		int total = 0;
		for (Map<String, String> row : db().where("point", "memberid", memberid, "status", "99")) {
			total += row.get("income").equals("1") ? integer(row.get("point")) : -integer(row.get("point"));
		}
		return total;
	}

	/** member/point: the points ledger, newest first (20 a page). */
	static Object pointList(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> row : page(ProductApi.newestFirst(db().where("point", "memberid", member.get("id"))), r.page(), 20)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", row.get("id"));
			item.put("income", row.get("income"));
			item.put("status", row.get("status"));
			item.put("content", row.get("content"));
			item.put("addtime", datetime(row.get("addtime")));
			item.put("point", row.get("point"));
			rows.add(item);
		}
		return list(rows);
	}

	/** member/redpacket: the member's red packets, newest first (20 a page). */
	static Object redpacketList(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> packet : page(ProductApi.newestFirst(db().where("redpacket", "memberid", member.get("id"))), r.page(), 20)) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", packet.get("id"));
			item.put("usetype", packet.get("usetype"));
			item.put("content", packet.get("content"));
			item.put("end_date", packet.get("end_date"));
			item.put("status", redpacketStatus(packet));
			item.put("amount", packet.get("amount"));
			rows.add(item);
		}
		return list(rows);
	}

	/** Adds a balance record and changes the balance by amount (negative to take money off). */
	static void move(Map<String, String> member, String kind, BigDecimal amount, String content, String account) {
		member.put("money", money(money(member.get("money")).add(amount)));
		db().add("wallet", "memberid", member.get("id"), "kind", kind, "amount", money(amount), "content", content,
				"account", account);
	}

	/** member/reflect: withdraw account_money to the bound account_name (alipay, wechat or bank). */
	static Object reflect(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String name = r.s("account_name");
		String account;
		String label;
		if (name.equals("alipay")) {
			account = member.get("account_alipay");
			label = "支付宝";
		} else if (name.equals("wechat")) {
			account = member.get("account_wechat");
			label = "微信";
		} else if (name.equals("bank")) {
			account = member.get("account_bank_username");
			label = "银行卡";
		} else {
			return error("请选择提现方式");
		}
		if (account.isEmpty()) {
			return error("请先设置提现账户");
		}
		if (!isDecimal(r.s("account_money")) || money(r.s("account_money")).signum() <= 0) {
			return error("请输入正确的提现金额");
		}
		BigDecimal amount = money(r.s("account_money"));
		BigDecimal fee = amount.multiply(FEE_RATE).setScale(2, java.math.RoundingMode.HALF_UP);
		if (amount.add(fee).compareTo(money(member.get("money"))) > 0) {
			return error("余额不足");
		}
		move(member, "reflect", amount.negate(), "提现到" + label, account);
		if (fee.signum() > 0) {
			move(member, "fee", fee.negate(), "提现手续费", account);
		}
		return ok("提现申请已提交，请等待处理");
	}

	/** member/cash_send: pays the security deposit from the balance; needs a passed ID check. */
	static Object cashSend(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (!member.get("idcard_status").equals("99")) {
			return error("请先完成身份认证");
		}
		if (integer(member.get("cash_amount")) > 0) {
			return error("您已经缴纳过保证金");
		}
		BigDecimal deposit = new BigDecimal(DEPOSIT);
		if (money(member.get("money")).compareTo(deposit) < 0) {
			return error("余额不足，请先充值");
		}
		move(member, "cash", deposit.negate(), "缴纳保证金", "");
		member.put("cash_amount", DEPOSIT);
		member.put("cash_refound", "0");
		return ok("保证金缴纳成功");
	}

	/** member/cash_refound: asks for the deposit back. */
	static Object cashRefound(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		if (integer(member.get("cash_amount")) <= 0) {
			return error("您还没有缴纳保证金");
		}
		if (member.get("cash_refound").equals("1")) {
			return error("退还申请已经提交过了");
		}
		member.put("cash_refound", "1");
		return ok("保证金退还申请已提交");
	}

	/** member/account_bind: type alipay (account_alipay), wechat (account_wechat) or bank (account_bank_username, account_bank_num). */
	static Object accountBind(Req r) {
		Map<String, String> member = member(r);
		if (member == null) {
			return needLogin();
		}
		String type = r.s("type");
		String[] fields;
		if (type.equals("alipay")) {
			fields = new String[] { "account_alipay" };
		} else if (type.equals("wechat")) {
			fields = new String[] { "account_wechat" };
		} else if (type.equals("bank")) {
			fields = new String[] { "account_bank_username", "account_bank_num" };
		} else {
			return error("请选择账户类型");
		}
		for (String field : fields) {
			if (!r.has(field)) {
				return error("请填写完整的账户信息");
			}
		}
		for (String field : fields) {
			member.put(field, r.s(field));
		}
		return ok("提现账户设置成功");
	}
}
