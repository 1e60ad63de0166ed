/*
 * Exercises the wallet screens against the Backend test server. Each test signs in its own mobile
 * with a seeded balance, drives one screen with clicks, and then checks the member row's money and
 * the wallet rows the backend wrote. next reports which screen a click started. waitForMessage
 * accepts the expected text as either a toast or an alert dialog message, because the screens
 * report results both ways. withdraw waits for the amount field's hint before typing. Balances
 * come back as two-decimal strings, so a seeded 500 is compared as 500.00.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.R;
import com.dorneren.stub.billing.Billing;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallet: balance, top-up, withdrawal accounts, withdrawals and the security deposit. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	private static String signIn(String mobile, String money) throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "secret1");
		// The balance is set after signing in; the backend later returns it with two decimals.
		Backend.setMoney(mobile, money);
		return Backend.memberId(mobile);
	}

	private static String money(String mobile) {
		return Backend.row("member", Backend.memberId(mobile)).get("money");
	}

	private static String next(Activity activity) {
		// Takes the next started intent off the queue, so each click is checked against its own
		// intent. Returns null when the click started nothing.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Waits for a toast or a dialog with this text. */
	private static void waitForMessage(final String text) throws Exception {
		// Either source satisfies the wait. The dialog branch checks for null first, since no
		// dialog may have been shown yet.
		AppTest.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()) || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	/** Opens a withdrawal screen once it shows the member's account and limit, types the amount and submits. */
	private static <T extends Activity> T withdraw(Class<T> screen, String amount) throws Exception {
		T activity = Robolectric.buildActivity(screen).setup().get();
		final EditText input = (EditText) activity.findViewById(R.id.account_money);
		// The hint is filled once the member's account and limit have loaded, so the amount is
		// typed into a screen that has finished its setup.
		AppTest.waitFor("the limit", () -> input.getHint() != null);
		input.setText(amount);
		// Returns without waiting; each caller waits for the outcome it expects.
		activity.findViewById(R.id.btn_case_submit).performClick();
		return activity;
	}

	@Test
	public void moneyPageShowsTheBalanceAndATopUpLeavesItUnpaid() throws Exception {
		String mobile = "13900001201";
		signIn(mobile, "500");
		MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		final TextView balance = (TextView) money.findViewById(R.id.text_member_money);
		// The balance text stays empty until loaded and is then shown with a currency sign and two
		// decimals.
		AppTest.waitFor("the balance", () -> balance.getText().length() > 0);
		assertEquals("￥500.00", balance.getText().toString());

		money.findViewById(R.id.btn_money_case).performClick();
		assertEquals(MemberCaseActivity.class.getName(), next(money));
		money.findViewById(R.id.btn_money_cash).performClick();
		assertEquals(MemberCashActivity.class.getName(), next(money));
		money.findViewById(R.id.btn_money_account).performClick();
		assertEquals(AccountBindActivity.class.getName(), next(money));
		money.findViewById(R.id.btn_money_payment).performClick();
		Intent topUp = shadowOf(money).getNextStartedActivity();
		MemberPaymentActivity payment = AppTest.open(topUp, MemberPaymentActivity.class);
		((EditText) payment.findViewById(R.id.text_amount)).setText("100");
		payment.findViewById(R.id.btn_payment_operate).performClick();
		// Submitting without a chosen channel is refused in the app, synchronously.
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		payment.findViewById(R.id.btn_payment_alipay).performClick();
		payment.findViewById(R.id.btn_payment_operate).performClick();
		// With the default billing answer the top-up stays unpaid, and the stored balance is still
		// 500.00.
		waitForMessage("支付未完成（未支付），账户余额未变动");
		assertEquals("500.00", money(mobile));

		// A channel that answers paid (set by this test alone): the screen says so and closes.
		Billing.setPaid(true);
		// The finally restores unpaid even if the click throws, so later tests see the default
		// answer.
		try {
			payment.findViewById(R.id.btn_payment_operate).performClick();
		} finally {
			Billing.setPaid(false);
		}
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		assertTrue(payment.isFinishing());
	}

	@Test
	public void withdrawalAccountsAreSet() throws Exception {
		String mobile = "13900001202";
		signIn(mobile, "0");
		AccountBindActivity bind = Robolectric.buildActivity(AccountBindActivity.class).setup().get();
		final TextView alipay = (TextView) bind.findViewById(R.id.text_bind_alipay);
		final TextView bank = (TextView) bind.findViewById(R.id.text_bind_bank);
		// Unset accounts read 未设置, so waiting for that text shows the member has loaded.
		AppTest.waitFor("the accounts", () -> "未设置".equals(alipay.getText().toString()));

		bind.findViewById(R.id.btn_bind_alipay).performClick();
		// The first dialog's view is a single EditText. The bank dialog's view is a LinearLayout
		// whose first two children are the holder name and the card number.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("pay1202@example.com");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("the Alipay account", () -> "pay1202@example.com".equals(alipay.getText().toString()));

		bind.findViewById(R.id.btn_bind_bank).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText("张三");
		((EditText) form.getChildAt(1)).setText("6222020000001202");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("the bank account", () -> "张三".equals(bank.getText().toString()));

		Map<String, String> member = Backend.row("member", Backend.memberId(mobile));
		assertEquals("pay1202@example.com", member.get("account_alipay"));
		assertEquals("张三", member.get("account_bank_username"));
		assertEquals("6222020000001202", member.get("account_bank_num"));
		// The third account kind was never set and keeps the unset label.
		assertEquals("未设置", AppTest.text(bind, R.id.text_bind_wechat));
	}

	@Test
	public void withdrawalsGoToAlipayWechatAndTheBank() throws Exception {
		String mobile = "13900001203";
		String id = signIn(mobile, "1000");
		Backend.setMember(mobile, "account_alipay", "pay1203@example.com");
		Backend.setMember(mobile, "account_wechat", "wx1203");
		Backend.setMember(mobile, "account_bank_username", "李四");
		MemberCaseActivity choose = Robolectric.buildActivity(MemberCaseActivity.class).setup().get();
		final TextView balance = (TextView) choose.findViewById(R.id.text_myaccount);
		AppTest.waitFor("the balance", () -> "￥1000.00".equals(balance.getText().toString()));
		choose.findViewById(R.id.btn_pay_alipay).performClick();
		// Each channel button starts its own withdrawal screen once that channel's account is
		// seeded.
		assertEquals(CaseAlipayActivity.class.getName(), next(choose));
		choose.findViewById(R.id.btn_pay_weixin).performClick();
		assertEquals(CaseWeixinActivity.class.getName(), next(choose));
		choose.findViewById(R.id.btn_pay_bank).performClick();
		assertEquals(CaseBankActivity.class.getName(), next(choose));

		CaseAlipayActivity alipay = withdraw(CaseAlipayActivity.class, "100");
		assertEquals("pay1203@example.com", AppTest.text(alipay, R.id.text_account_name));
		// The limit hint is 98% of the balance: 1000 × 0.98 = 980.0.
		assertEquals("您最多可以提现980.0", ((EditText) alipay.findViewById(R.id.account_money)).getHint().toString());
		waitForMessage("提现申请已提交，请等待处理");
		// Confirming the dialog closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("the screen to close", alipay::isFinishing);
		withdraw(CaseWeixinActivity.class, "200");
		// Here the test waits on the backend rather than on a message: first the wallet row, then
		// the stat row recording the screen's page view.
		AppTest.waitFor("the WeChat withdrawal", () -> Backend.rows("wallet", "memberid", id, "content", "提现到微信").size() == 1);
		AppTest.waitFor("the page view", () -> !Backend.rows("stat", "memberid", id, "viewpage", "CaseWeixinActivity").isEmpty());
		withdraw(CaseBankActivity.class, "50.5");
		AppTest.waitFor("the bank withdrawal", () -> Backend.rows("wallet", "memberid", id, "content", "提现到银行卡").size() == 1);

		// 350.50 withdrawn plus the 2% fee
		assertEquals("642.49", money(mobile));
		List<Map<String, String>> toBank = Backend.rows("wallet", "memberid", id, "content", "提现到银行卡");
		// Withdrawals are stored as negative two-decimal amounts, and the bank row's account field
		// holds the holder name.
		assertEquals("-50.50", toBank.get(0).get("amount"));
		assertEquals("李四", toBank.get(0).get("account"));
		AppTest.assertAllOverHttps();
	}

	@Test
	public void withdrawalAboveTheBalanceIsRefused() throws Exception {
		String mobile = "13900001204";
		String id = signIn(mobile, "100");
		Backend.setMember(mobile, "account_wechat", "wx1204");
		CaseWeixinActivity wechat = withdraw(CaseWeixinActivity.class, "99");
		// 99 plus the 2% fee is 100.98, which is above the 100.00 balance, so the request is
		// refused and nothing is written.
		waitForMessage("余额不足");
		assertEquals("100.00", money(mobile));
		assertTrue(Backend.rows("wallet", "memberid", id).isEmpty());

		// all the app offers (98% of the balance) does go through
		wechat.findViewById(R.id.text_setmoney).performClick();
		// The set-all link fills 98.0. That is 98% of 100, and 98 + 1.96 fee = 99.96, which leaves
		// 0.04 after the submit.
		assertEquals("98.0", ((EditText) wechat.findViewById(R.id.account_money)).getText().toString());
		wechat.findViewById(R.id.btn_case_submit).performClick();
		waitForMessage("提现申请已提交，请等待处理");
		assertEquals("0.04", money(mobile));
	}

	@Test
	public void badAmountIsRefusedByTheApp() throws Exception {
		String mobile = "13900001205";
		String id = signIn(mobile, "100");
		Backend.setMember(mobile, "account_bank_username", "王五");
		CaseBankActivity bank = withdraw(CaseBankActivity.class, "12.5.1");
		// 12.5.1 is not a number, so the app toasts without a request; the empty field gets the
		// same message.
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		((EditText) bank.findViewById(R.id.account_money)).setText("");
		bank.findViewById(R.id.btn_case_submit).performClick();
		assertEquals("请输入正确的提现金额", ShadowToast.getTextOfLatestToast());
		// zero passes the app's check and is refused by the backend
		ShadowToast.reset();
		((EditText) bank.findViewById(R.id.account_money)).setText("0");
		// The reset beforehand ensures the earlier identical toast cannot satisfy the wait, so
		// this message must come from the backend's reply.
		bank.findViewById(R.id.btn_case_submit).performClick();
		waitForMessage("请输入正确的提现金额");
		assertTrue(Backend.rows("wallet", "memberid", id).isEmpty());
		assertEquals("100.00", money(mobile));
	}

	@Test
	public void withdrawalWithoutAnAccountIsRefused() throws Exception {
		String mobile = "13900001206";
		String id = signIn(mobile, "100");
		MemberCaseActivity choose = Robolectric.buildActivity(MemberCaseActivity.class).setup().get();
		final TextView balance = (TextView) choose.findViewById(R.id.text_myaccount);
		AppTest.waitFor("the balance", () -> balance.getText().length() > 0);
		// With no account of any kind set, none of the three channel buttons starts a screen.
		for (int button : new int[] { R.id.btn_pay_alipay, R.id.btn_pay_weixin, R.id.btn_pay_bank }) {
			ShadowToast.reset();
			choose.findViewById(button).performClick();
			assertEquals("请先设置提现账户", ShadowToast.getTextOfLatestToast());
			assertNull(next(choose));
		}
		// Opened directly, the withdrawal screen still checks its own account and toasts without
		// writing anything.
		withdraw(CaseAlipayActivity.class, "10");
		assertEquals("请先设置支付宝体现账户", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.rows("wallet", "memberid", id).isEmpty());
	}

	@Test
	public void securityDepositIsPaidFromTheBalanceAndAskedBack() throws Exception {
		String mobile = "13900001207";
		signIn(mobile, "200");
		MemberCashActivity cash = Robolectric.buildActivity(MemberCashActivity.class).setup().get();
		final View pay = cash.findViewById(R.id.view_cash_upload);
		AppTest.waitFor("the deposit form", () -> pay.getVisibility() == View.VISIBLE);
		cash.findViewById(R.id.btn_cash_submit).performClick();
		// Without idcard status 99 the deposit is refused, before the agreement is checked.
		assertEquals("身份认证之后才能交纳保证金", ShadowToast.getTextOfLatestToast());

		// Marks the ID check as passed. A new screen is built so that it reads the new state.
		Backend.setVerify(mobile, "idcard", "99", "");
		cash = Robolectric.buildActivity(MemberCashActivity.class).setup().get();
		final View form = cash.findViewById(R.id.view_cash_upload);
		AppTest.waitFor("the deposit form", () -> form.getVisibility() == View.VISIBLE);
		cash.findViewById(R.id.btn_cash_submit).performClick();
		assertEquals("请先同意保证金管理协议", ShadowToast.getTextOfLatestToast());
		// Ticks the agreement box so the next submit passes the app's checks and reaches the
		// backend.
		cash.findViewById(R.id.cb_agree).performClick();
		cash.findViewById(R.id.btn_cash_submit).performClick();
		// The deposit is 300, so a 200 balance is refused and left unchanged.
		waitForMessage("余额不足，请先充值");
		assertEquals("200.00", money(mobile));

		// The balance is raised on the same screen. The next submit pays 300, which leaves 200.00
		// and records cash_amount 300.
		Backend.setMoney(mobile, "500");
		cash.findViewById(R.id.btn_cash_submit).performClick();
		final View paid = cash.findViewById(R.id.view_cash_success);
		AppTest.waitFor("the paid deposit", () -> paid.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.getVisibility());
		assertEquals("200.00", money(mobile));
		assertEquals("300", Backend.row("member", Backend.memberId(mobile)).get("cash_amount"));

		// Requesting a refund replaces the paid panel with the refund panel and sets cash_refound
		// to 1.
		cash.findViewById(R.id.btn_cash_refund).performClick();
		final View refund = cash.findViewById(R.id.view_cash_refound);
		AppTest.waitFor("the refund request", () -> refund.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, paid.getVisibility());
		assertEquals("1", Backend.row("member", Backend.memberId(mobile)).get("cash_refound"));
		AppTest.assertAllOverHttps();
	}
}
