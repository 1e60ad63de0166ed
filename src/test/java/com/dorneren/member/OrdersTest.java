/*
 * Tests orders between a buyer and a seller against the stub Backend and Billing: placing an
 * order, paying, the seller serving, the buyer confirming, reviews both ways, and how the buy and
 * sell lists, the orders tab, the member tab and MyAssessActivity show each stage. Skills and
 * orders are seeded straight into Backend, screens are built with Robolectric, and helpers wait
 * for their loaded state: rows for a list screen, page for an order page showing a given step
 * button. settle, tapQuickly and scrollToBottomTwice queue user actions ahead of earlier answers,
 * to check that a list shows only the last tab's rows and loads each page once. The order status
 * set through setOrderStatus decides which tab and count an order falls under.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.open;
import static com.dorneren.testing.AppTest.text;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorneren.app.MainActivity;
import com.dorneren.app.ProductOrderActivity;
import com.dorneren.app.R;
import com.dorneren.app.ProductViewActivity;
import com.dorneren.stub.billing.Billing;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Orders and reviews: the buyer's and the seller's order lists by status, the orders tab
 * (MainActivity BOTTOM_INDEX 2), the order page, and my reviews.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/** A skill on sale by the member with this mobile (registered if new); returns its id. */
	private static String product(String mobile, String title) {
		// Every seller here uses the same password, and every skill costs 200, the amount the
		// payment checks expect.
		AppTest.member(mobile, "pass0800");
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", title);
		fields.put("price", "200");
		return Backend.addProduct(mobile, fields);
	}

	/** Waits until the order list holds that many rows and its tab counts are shown. */
	private static ListView rows(final Activity activity, final int count) throws Exception {
		// Three conditions: the adapter holds exactly count items; the wait tab's label ends with
		// ")", which appears only once the counts arrive (before that the label is bare, as the
		// first test shows); and at least one row is laid out unless the list is empty.
		final ListView list = (ListView) activity.findViewById(R.id.list_order);
		AppTest.waitFor(count + " orders", () -> list.getAdapter().getCount() == count
				&& text(activity, R.id.text_order_wait).endsWith(")") && (count == 0 || list.getChildCount() > 0));
		return list;
	}

	/** Waits until the background tasks started so far (AsyncTask runs them one after another) have handed back their results. */
	private static void settle() throws Exception {
		// A one-element array lets the anonymous task set a flag that the lambda can read, which a
		// plain local cannot.
		final boolean[] done = { false };
		// With execute's serial executor, this empty task runs after every task already queued,
		// and its onPostExecute is posted after theirs, so done turning true means their results
		// have been handed back.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				done[0] = true;
			}
		}.execute();
		AppTest.waitFor("the earlier tasks", () -> done[0]);
	}

	/** Taps two tabs of the screen one right after the other, before the first one's list comes, and waits for both answers. */
	private static void tapQuickly(Activity activity, int first, int second) throws Exception {
		// Nothing waits between the taps, so the second tab's request goes out while the first
		// one's answer is still pending.
		activity.findViewById(first).performClick();
		activity.findViewById(second).performClick();
		settle();
	}

	/** Stops scrolling at the bottom of the list twice before the next page comes, and waits for the answers. */
	private static void scrollToBottomTwice(ListView list) throws Exception {
		// onScroll reports item 0 first with all count items visible out of count, so the last
		// item is on screen; the two IDLE changes stand for two stops at the bottom before the
		// next page arrives.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		int count = list.getAdapter().getCount();
		scroll.onScroll(list, 0, count, count);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** Opens a row of the list and returns the order page it starts, once the order is shown. */
	private static OrderViewActivity openRow(Activity activity, ListView list, int position) throws Exception {
		// The position is passed as the item id as well; open builds the started intent into the
		// order page.
		list.performItemClick(list.getChildAt(position), position, position);
		final OrderViewActivity page = open(shadowOf(activity).getNextStartedActivity(), OrderViewActivity.class);
		AppTest.waitFor("order page", () -> text(page, R.id.text_order_ordernum).length() > 0);
		return page;
	}

	@Test
	public void placedOrderShowsInBuyersWaitingPaymentAndSellersListAndOpensItsPage() throws Exception {
		String seller = "13900000801";
		String buyer = "13900000802";
		String id = product(seller, "O8合同审查");
		AppTest.signIn(RuntimeEnvironment.getApplication(), buyer, "pass0802");
		// The intent names its component by package and class, so it resolves without a context.
		Intent buy = new Intent().setClassName("com.dorneren.app", ProductOrderActivity.class.getName());
		final ProductOrderActivity form = Robolectric.buildActivity(ProductOrderActivity.class, buy.putExtra("infoid", id))
				.setup().get();
		AppTest.waitFor("skill on the order form", () -> text(form, R.id.text_product_title).equals("O8合同审查"));
		// The plus button raises the quantity to 2, so the list later shows ￥400.00 (2 × 200)
		// while the page keeps the unit price ￥200.00.
		form.findViewById(R.id.btn_numadd).performClick();
		((EditText) form.findViewById(R.id.edit_address)).setText("北京市东城区1号");
		((EditText) form.findViewById(R.id.text_remark)).setText("上午来");
		form.findViewById(R.id.btn_order_submit).performClick();
		AppTest.waitFor("order placed", form::isFinishing);
		// This buyer has just this one order, and its ordernum is matched on both sides' pages.
		String ordernum = Backend.rows("order", "buyerid", Backend.memberId(buyer)).get(0).get("ordernum");

		// The buyer: the member centre's waiting-payment shortcut opens the list with status 5.
		MainActivity.BOTTOM_INDEX = 3;
		// BOTTOM_INDEX is static and must be set before this build so MainActivity opens on the
		// member tab.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTest.waitFor("member centre", () -> main.findViewById(R.id.view_userinfo) != null
				&& main.findViewById(R.id.view_userinfo).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btn_order_waitpay).performClick();
		Intent waiting = shadowOf(main).getNextStartedActivity();
		assertEquals("5", waiting.getStringExtra("status"));
		// Only create() runs first, so the pay tab's label can be read before any count arrives;
		// the rest of the lifecycle runs afterwards on the same controller.
		ActivityController<BuyOrderActivity> controller = Robolectric.buildActivity(BuyOrderActivity.class, waiting).create();
		assertEquals("已付款", text(controller.get(), R.id.text_order_pay));
		BuyOrderActivity buyList = controller.start().postCreate(null).resume().visible().get();
		ListView list = rows(buyList, 1);
		assertEquals("待付款(1)", text(buyList, R.id.text_order_wait));
		assertEquals("已付款(0)", text(buyList, R.id.text_order_pay));
		assertEquals("待确认(0)", text(buyList, R.id.text_order_send));
		assertEquals("待评价(0)", text(buyList, R.id.text_order_assess));
		assertEquals("O8合同审查", text(list.getChildAt(0), R.id.product_title));
		assertEquals("￥400.00", text(list.getChildAt(0), R.id.product_money));
		OrderViewActivity page = openRow(buyList, list, 0);
		assertEquals(ordernum, text(page, R.id.text_order_ordernum));
		assertEquals("O8合同审查", text(page, R.id.text_order_title));
		assertEquals("￥200.00", text(page, R.id.text_order_price));
		assertEquals("2", text(page, R.id.text_order_buynum));
		assertEquals("9:00 - 18:00", text(page, R.id.text_order_servicetime));
		assertEquals("北京市东城区1号", text(page, R.id.text_order_serviceaddress));
		assertEquals("上午来", text(page, R.id.text_order_remark));
		assertEquals("待付款", text(page, R.id.text_order_status));
		assertEquals(seller, text(page, R.id.text_order_nick));
		assertEquals(seller, text(page, R.id.text_order_mobile));

		// The seller: the orders tab's sell icon opens all sales (status 0), the new one unread.
		AppTest.signIn(RuntimeEnvironment.getApplication(), seller, "pass0800");
		// As the seller, the orders tab (index 2) is opened; its sell icon passes status "0", all
		// sales.
		MainActivity.BOTTOM_INDEX = 2;
		final MainActivity orders = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTest.waitFor("orders tab", () -> orders.findViewById(R.id.layout_order_data) != null
				&& orders.findViewById(R.id.layout_order_data).getVisibility() == View.VISIBLE);
		orders.findViewById(R.id.btn_order_sell).performClick();
		Intent all = shadowOf(orders).getNextStartedActivity();
		assertEquals("0", all.getStringExtra("status"));
		SellOrderActivity sellList = open(all, SellOrderActivity.class);
		list = rows(sellList, 1);
		assertEquals("等待付款", text(list.getChildAt(0), R.id.product_status));
		// The unread mark shows until the seller opens the order; opening it sets unread_seller to
		// "0".
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_unread_order).getVisibility());
		page = openRow(sellList, list, 0);
		assertEquals(ordernum, text(page, R.id.text_order_ordernum));
		assertEquals(buyer, text(page, R.id.text_order_nick));
		assertEquals("0", Backend.rows("order", "ordernum", ordernum).get(0).get("unread_seller"));
		AppTest.assertAllOverHttps();
	}

	/** The order's page as the member with this mobile sees it, once its step button is drawn. */
	private static OrderViewActivity page(String mobile, String orderId, final String operate) throws Exception {
		// Each call signs in again, so alternating buyer and seller calls switch the session, and
		// the page is always built fresh from Backend; with operate null the wait passes only once
		// no step button is shown.
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass0800");
		Intent intent = new Intent().setClassName("com.dorneren.app", OrderViewActivity.class.getName());
		final OrderViewActivity page = Robolectric.buildActivity(OrderViewActivity.class, intent.putExtra("order_id", orderId))
				.setup().get();
		AppTest.waitFor("order page", () -> text(page, R.id.text_order_ordernum).length() > 0
				&& (operate == null ? page.findViewById(R.id.btn_order_operate).getVisibility() == View.GONE
						: text(page, R.id.btn_order_operate).equals(operate)));
		return page;
	}

	/** Taps the page's step button and returns the popup it shows, if any. */
	private static View operate(OrderViewActivity page) {
		// Returns the content of the latest popup window, the one this tap shows.
		page.findViewById(R.id.btn_order_operate).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Types a six-digit payment password into the popup. */
	private static void payPassword(View popup, String password) {
		((EditText) ((android.view.ViewGroup) popup.findViewById(R.id.pwd_payment)).getChildAt(0)).setText(password);
	}

	private static void waitForToast(final String message) throws Exception {
		// The expected message also serves as the wait's label.
		AppTest.waitFor(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Both sides review the order from its page: the buyer good, the seller bad. */
	private static void review(OrderViewActivity page, int button, String content) throws Exception {
		// The button picks the rating, the content is typed, and the success toast ends the wait.
		View popup = operate(page);
		popup.findViewById(button).performClick();
		((EditText) popup.findViewById(R.id.edit_assess_content)).setText(content);
		popup.findViewById(R.id.btn_assess_submit).performClick();
		waitForToast("评价成功");
	}

	@Test
	public void orderIsPaidServedConfirmedAndReviewedFromItsPage() throws Exception {
		String seller = "13900000810";
		String buyer = "13900000811";
		String id = product(seller, "O8全流程");
		AppTest.member(buyer, "pass0800");
		// Balance 500.00 and a payment password stored as its MD5; addOrder makes one unpaid order
		// for the 200 skill.
		Backend.setMoney(buyer, "500.00");
		Backend.setMember(buyer, "paypwd", Backend.md5("246810"));
		String order = Backend.addOrder(buyer, id);

		OrderViewActivity page = page(buyer, order, "立即付款");
		final View popup = operate(page);
		// The popup shows ￥200.00 to pay; the balance line fills in only after its own request
		// answers, hence the wait.
		assertEquals("￥200.00", text(popup, R.id.text_pay_money));
		AppTest.waitFor("the balance", () -> text(popup, R.id.text_radio_usermoney).equals("可用余额：￥500.00"));
		popup.findViewById(R.id.btn_payment_operate).performClick();
		assertEquals(View.VISIBLE, popup.findViewById(R.id.view_pay_confirm).getVisibility());
		// A wrong password shows both a toast and the popup's tips, and leaves the popup open, so
		// the right one is typed into the same field.
		payPassword(popup, "135790");
		waitForToast("支付密码错误");
		assertEquals("支付密码错误", text(popup, R.id.payment_tips));
		payPassword(popup, "246810");
		waitForToast("付款成功");
		// The buyer's step button disappears once the order is paid.
		page(buyer, order, null);
		final MoneyActivity wallet = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		// 500.00 − 200.00 leaves ￥300.00, and the wallet records −200.00.
		AppTest.waitFor("the wallet's balance", () -> text(wallet, R.id.text_member_money).equals("￥300.00"));
		assertEquals("-200.00", Backend.rows("wallet", "memberid", Backend.memberId(buyer)).get(0).get("amount"));
		MainActivity.BOTTOM_INDEX = 3;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The paid order now counts under the member tab's waiting-service badge, 1.
		AppTest.waitFor("the member tab's waiting-service count", () -> main.findViewById(R.id.text_unread_order_waitservice) != null
				&& main.findViewById(R.id.text_unread_order_waitservice).getVisibility() == View.VISIBLE
				&& text(main, R.id.text_unread_order_waitservice).equals("1"));

		// The seller's step marks service done; every poll of the wait builds a new page, which
		// itself waits until no step button is shown, and ends when the status reads
		// waiting-for-confirmation.
		page = page(seller, order, "服务完成");
		operate(page);
		AppTest.waitFor("served", () -> text(page(seller, order, null), R.id.text_order_status).equals("待确认"));
		// The buyer confirms, and the success toast marks the trade done.
		page = page(buyer, order, "确认完成");
		operate(page);
		waitForToast("交易成功");
		// The buyer reviews first; the seller's page then shows that review, and the seller still
		// has a review step.
		review(page(buyer, order, "评价"), R.id.btn_assess_good, "很专业");
		final OrderViewActivity reviewed = page(seller, order, "评价");
		assertEquals("很专业", text(reviewed, R.id.assess_content));
		assertEquals(buyer, text(reviewed, R.id.assess_buyernick));
		review(reviewed, R.id.btn_assess_bad, "沟通慢");
		// With both reviews written, no step remains for the seller.
		page(seller, order, null);

		// The lists, the member tab, the skill page and my reviews show it.
		AppTest.signIn(RuntimeEnvironment.getApplication(), buyer, "pass0800");
		Intent intent = new Intent().setClassName("com.dorneren.app", BuyOrderActivity.class.getName());
		// The all-orders list ("0") shows the row's status text for a finished trade reviewed by
		// both sides.
		ListView list = rows(Robolectric.buildActivity(BuyOrderActivity.class, intent.putExtra("status", "0")).setup().get(), 1);
		assertEquals("交易成功，双方已评", text(list.getChildAt(0), R.id.product_status));
		Intent skill = new Intent().setClassName("com.dorneren.app", ProductViewActivity.class.getName());
		final ProductViewActivity product = Robolectric.buildActivity(ProductViewActivity.class, skill.putExtra("infoid", id))
				.setup().get();
		final ListView assesslist = (ListView) product.findViewById(R.id.list_assess);
		// The review is read at adapter position 2, so more than two items are needed; getView
		// builds that row without a layout pass.
		AppTest.waitFor("the review on the skill page", () -> assesslist.getAdapter() != null && assesslist.getAdapter().getCount() > 2);
		assertEquals("很专业", text(assesslist.getAdapter().getView(2, null, assesslist), R.id.assess_content));
		AppTest.signIn(RuntimeEnvironment.getApplication(), seller, "pass0800");
		final MyAssessActivity reviews = Robolectric.buildActivity(MyAssessActivity.class).setup().get();
		// The seller's reviews count the buyer's good one.
		AppTest.waitFor("my reviews", () -> text(reviews, R.id.text_assess_tips).equals("好评:1，中评:0，差评:0"));
	}

	@Test
	public void paymentIsRefusedWithoutPasswordOrEnoughMoneyAndByAnUnpaidChannel() throws Exception {
		String buyer = "13900000812";
		String id = product("13900000813", "O8付款");
		AppTest.member(buyer, "pass0800");
		// No payment password is set for this buyer yet, so the first try is refused for that
		// reason.
		String order = Backend.addOrder(buyer, id);
		OrderViewActivity page = page(buyer, order, "立即付款");
		View popup = operate(page);
		popup.findViewById(R.id.btn_payment_operate).performClick();
		payPassword(popup, "123456");
		waitForToast("请先设置支付密码");
		// 199.99 is one cent short of 200, so payment is refused and the balance stays unchanged.
		Backend.setMember(buyer, "paypwd", Backend.md5("123456"));
		Backend.setMoney(buyer, "199.99");
		payPassword(popup, "123456");
		waitForToast("余额不足，请先充值");
		assertEquals("199.99", Backend.rows("member", "mobile", buyer).get(0).get("money"));

		// Each channel try opens a new popup; the unpaid Billing answer comes at once, so the
		// toast is read without a wait and the order stays "1".
		popup = operate(page);
		((android.widget.RadioButton) popup.findViewById(R.id.radio_alipay)).setChecked(true);
		popup.findViewById(R.id.btn_payment_operate).performClick();
		assertEquals("支付未完成（未支付）", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Backend.row("order", order).get("status"));
		assertEquals("待付款", text(page(buyer, order, "立即付款"), R.id.text_order_status));

		// A channel that answers paid (set by this test alone) pays the order.
		Billing.setPaid(true);
		// setPaid changes static state; finally resets it even when the wait fails, so later tests
		// meet an unpaid channel again.
		try {
			popup = operate(page);
			((android.widget.RadioButton) popup.findViewById(R.id.radio_wechat)).setChecked(true);
			popup.findViewById(R.id.btn_payment_operate).performClick();
			waitForToast("付款成功");
		} finally {
			Billing.setPaid(false);
		}
		// A paid order has status "10".
		assertEquals("10", Backend.row("order", order).get("status"));
	}

	@Test
	public void ordersTabCountsEachStatusAndOpensItsList() throws Exception {
		String seller = "13900000803";
		String buyer = "13900000804";
		// Each status gets its own skill with the status in its title, so a row's title tells
		// which order it is.
		String[] statuses = { "1", "10", "80", "99" };
		for (String status : statuses) {
			product(seller, "O8状态" + status);
		}
		AppTest.signIn(RuntimeEnvironment.getApplication(), buyer, "pass0804");
		List<Map<String, String>> products = Backend.rows("product", "memberid", Backend.memberId(seller));
		// Pairs the product at index i with statuses[i], one order each.
		for (int i = 0; i < statuses.length; i++) {
			Backend.setOrderStatus(Backend.addOrder(buyer, products.get(i).get("id")), statuses[i]);
		}
		MainActivity.BOTTOM_INDEX = 2;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTest.waitFor("orders tab", () -> main.findViewById(R.id.layout_order_data) != null
				&& main.findViewById(R.id.layout_order_data).getVisibility() == View.VISIBLE);
		// Buyer counts from "10", "80" and "99"; the seller side counts 0 because this buyer sells
		// nothing.
		assertEquals("已付款：1", text(main, R.id.text_buy_send));
		assertEquals("待确认：1", text(main, R.id.text_buy_confirm));
		assertEquals("待评价：1", text(main, R.id.text_buy_assess));
		// The icon beside a count is shown only when that count is above 0.
		assertEquals("待服务：0", text(main, R.id.text_sell_send));
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_buy_send).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.img_sell_send).getVisibility());

		// Tapping the buyer's paid count opens the list with status "1", which holds the "10"
		// order.
		main.findViewById(R.id.text_buy_send).performClick();
		Intent paid = shadowOf(main).getNextStartedActivity();
		assertEquals("1", paid.getStringExtra("status"));
		BuyOrderActivity buyList = open(paid, BuyOrderActivity.class);
		ListView list = rows(buyList, 1);
		assertEquals("O8状态10", text(list.getChildAt(0), R.id.product_title));
		// The list's tabs count one order each; the "1" order counts under waiting payment.
		assertEquals("待付款(1)", text(buyList, R.id.text_order_wait));
		assertEquals("已付款(1)", text(buyList, R.id.text_order_pay));
		assertEquals("待确认(1)", text(buyList, R.id.text_order_send));
		assertEquals("待评价(1)", text(buyList, R.id.text_order_assess));
		String[][] tabs = { { "2", "O8状态80" }, { "5", "O8状态1" }, { "4", "O8状态99" } };
		for (String[] tab : tabs) {
			// Tab codes map to buttons: "2" to send, "4" to assess, anything else ("5") to wait;
			// each tab holds exactly one order.
			int button = tab[0].equals("2") ? R.id.btn_order_send : tab[0].equals("4") ? R.id.btn_order_assess : R.id.btn_order_wait;
			buyList.findViewById(button).performClick();
			list = rows(buyList, 1);
			assertEquals(tab[1], text(list.getChildAt(0), R.id.product_title));
		}
		// The last tab visited is "4", whose "99" order's page shows the finished-trade status.
		assertEquals("交易成功", text(openRow(buyList, list, 0), R.id.text_order_status));
		// A tab tapped before the previous tab's list came shows its own orders only, on either side.
		tapQuickly(buyList, R.id.btn_order_send, R.id.btn_order_wait);
		// The send-then-wait taps leave only the wait tab's order; getView builds the row straight
		// from the adapter, so the check does not wait on layout.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("O8状态1", text(list.getAdapter().getView(0, null, list), R.id.product_title));
		AppTest.signIn(RuntimeEnvironment.getApplication(), seller, "pass0800");
		Intent sales = new Intent().setClassName("com.dorneren.app", SellOrderActivity.class.getName());
		SellOrderActivity sellList = Robolectric.buildActivity(SellOrderActivity.class, sales.putExtra("status", "0")).setup().get();
		list = rows(sellList, 4);
		// On the seller side all four sales load first; after send-then-assess only the "99" order
		// remains.
		tapQuickly(sellList, R.id.btn_order_send, R.id.btn_order_assess);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("O8状态99", text(list.getAdapter().getView(0, null, list), R.id.product_title));
	}

	@Test
	public void emptyOrderListShowsNoRowsAndZeroCounts() throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), "13900000805", "pass0805");
		Intent intent = new Intent().setClassName("com.dorneren.app", BuyOrderActivity.class.getName());
		BuyOrderActivity list = Robolectric.buildActivity(BuyOrderActivity.class, intent.putExtra("status", "0")).setup().get();
		// rows with 0 needs no laid-out child, only the counts to arrive.
		rows(list, 0);
		assertEquals("待付款(0)", text(list, R.id.text_order_wait));
		assertEquals("待评价(0)", text(list, R.id.text_order_assess));
	}

	@Test
	public void orderListLoadsTheNextPageAtTheBottom() throws Exception {
		String seller = "13900000806";
		String buyer = "13900000807";
		String id = product(seller, "O8分页");
		AppTest.signIn(RuntimeEnvironment.getApplication(), buyer, "pass0807");
		// Nine unpaid orders: the first load shows 8 rows while the waiting-payment count reads 9.
		for (int i = 0; i < 9; i++) {
			Backend.addOrder(buyer, id);
		}
		Intent intent = new Intent().setClassName("com.dorneren.app", BuyOrderActivity.class.getName());
		BuyOrderActivity buyList = Robolectric.buildActivity(BuyOrderActivity.class, intent.putExtra("status", "5")).setup().get();
		final ListView list = rows(buyList, 8);
		assertEquals("待付款(9)", text(buyList, R.id.text_order_wait));
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// One stop with the last item visible loads the ninth order.
		scroll.onScroll(list, 0, 8, 8);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		AppTest.waitFor("second page", () -> list.getAdapter().getCount() == 9);

		// Stopping at the bottom twice while the next page is on its way loads that page once, on either side and in my reviews.
		BuyOrderActivity again = Robolectric.buildActivity(BuyOrderActivity.class, intent).setup().get();
		ListView buyRows = rows(again, 8);
		// Two stops before the answer still end at 9 items, not 10.
		scrollToBottomTwice(buyRows);
		assertEquals(9, buyRows.getAdapter().getCount());
		AppTest.signIn(RuntimeEnvironment.getApplication(), seller, "pass0800");
		Intent sales = new Intent().setClassName("com.dorneren.app", SellOrderActivity.class.getName());
		ListView sellRows = rows(Robolectric.buildActivity(SellOrderActivity.class, sales.putExtra("status", "5")).setup().get(), 8);
		scrollToBottomTwice(sellRows);
		assertEquals(9, sellRows.getAdapter().getCount());
		// Nine finished orders, each reviewed "1" by the buyer; the seller is signed in, so
		// MyAssessActivity lists them, 8 at first and 9 after two stops.
		for (int i = 0; i < 9; i++) {
			String done = Backend.addOrder(buyer, id);
			Backend.setOrderStatus(done, "99");
			Backend.assess(done, "buyer", "1", "好");
		}
		final ListView reviews = (ListView) Robolectric.buildActivity(MyAssessActivity.class).setup().get().findViewById(R.id.list_assess);
		AppTest.waitFor("8 reviews", () -> reviews.getAdapter().getCount() == 8);
		scrollToBottomTwice(reviews);
		assertEquals(9, reviews.getAdapter().getCount());
	}

	@Test
	public void myReviewsShowWhatBuyersAndSellersSaidAboutMe() throws Exception {
		String me = "13900000808";
		String other = "13900000809";
		// This member sells to the other, who reviews as buyer with "1"; the other sells to this
		// member and reviews as seller with "3".
		String sold = product(me, "O8我卖的");
		String bought = product(other, "O8我买的");
		String sale = Backend.addOrder(other, sold);
		Backend.setOrderStatus(sale, "99");
		Backend.assess(sale, "buyer", "1", "讲得很清楚");
		AppTest.signIn(RuntimeEnvironment.getApplication(), me, "pass0800");
		String purchase = Backend.addOrder(me, bought);
		Backend.setOrderStatus(purchase, "99");
		Backend.assess(purchase, "seller", "3", "迟到了");

		final MyAssessActivity reviews = Robolectric.buildActivity(MyAssessActivity.class).setup().get();
		final ListView list = (ListView) reviews.findViewById(R.id.list_assess);
		// The screen opens on reviews of this member as seller.
		AppTest.waitFor("reviews as seller", () -> list.getChildCount() == 1);
		assertEquals("好评:1，中评:0，差评:0", text(reviews, R.id.text_assess_tips));
		View row = list.getChildAt(0);
		assertEquals(other, text(row, R.id.assess_buyernick));
		assertEquals("技能：O8我卖的", text(row, R.id.assess_product));
		assertEquals("评价：讲得很清楚", text(row, R.id.assess_content));
		// Rating "1" draws the good icon.
		assertEquals(R.drawable.icon_assess_good,
				shadowOf(((ImageView) row.findViewById(R.id.assess_type)).getDrawable()).getCreatedFromResId());

		// The buyer tab's counts arrive before its row, so the two waits run in that order.
		reviews.findViewById(R.id.btn_assess_buyer).performClick();
		AppTest.waitFor("reviews as buyer", () -> text(reviews, R.id.text_assess_tips).contains("差评:1"));
		AppTest.waitFor("review row", () -> list.getChildCount() == 1);
		row = list.getChildAt(0);
		assertEquals("技能：O8我买的", text(row, R.id.assess_product));
		assertEquals("评价：迟到了", text(row, R.id.assess_content));
		// Rating "3" draws the bad icon.
		assertEquals(R.drawable.icon_assess_bad,
				shadowOf(((ImageView) row.findViewById(R.id.assess_type)).getDrawable()).getCreatedFromResId());

		// Switched back before the buyer tab's list came, the list shows the seller's review alone.
		tapQuickly(reviews, R.id.btn_assess_buyer, R.id.btn_assess_seller);
		// After buyer-then-seller taps, only the seller tab's review is in the adapter.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("技能：O8我卖的", text(list.getAdapter().getView(0, null, list), R.id.assess_product));
		// The bad review's row, used again for the good one, shows the good icon.
		View good = list.getAdapter().getView(0, row, list);
		// The bad review's row, passed to getView for reuse, must have its icon reset to the good
		// one.
		assertEquals(R.drawable.icon_assess_good,
				shadowOf(((ImageView) good.findViewById(R.id.assess_type)).getDrawable()).getCreatedFromResId());
	}
}
