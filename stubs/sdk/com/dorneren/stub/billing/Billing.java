// Stand-in for the payment channels (Alipay, WeChat Pay) that the app hands a payment to: no
// payment SDK can be had here, so a payment is never made. Every payment answers UNPAID; only a
// test's own call to setPaid makes the following payments answer PAID.
package com.dorneren.stub.billing;

public final class Billing {
	public static final String PAID = "已支付";
	public static final String UNPAID = "未支付";

	private static volatile boolean paid = false;

	private Billing() {
	}

	/** Hands amount to the channel (alipay, weixin or wechat) and returns its answer, PAID or UNPAID. */
	public static String pay(String channel, String amount) {
		return paid ? PAID : UNPAID;
	}

	/** For tests only: whether the channels answer PAID from now on. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
