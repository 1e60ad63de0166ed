/*
 * Tests needs from both sides: the client posts one in NeedAddActivity, lists and deletes them in
 * MyNeedActivity and reads the quotes in NeedViewActivity, while the lawyer answers or gives up in
 * MyNeedOrderActivity and NeedOrderViewActivity. need() writes a need and a need order for the
 * lawyer straight into Backend, so the lawyer-side tests skip posting. openOrder and reopen build
 * the lawyer's order page and wait until its need is loaded. A need order's status marks its stage
 * in these checks: "1" open, "90" answered with a quote, "80" given up.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.MainActivity;
import com.dorneren.app.MemberViewActivity;
import com.dorneren.app.R;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Needs: posting one, my needs, a need's page with the lawyers' quotes, and a lawyer's need orders (quote or give up). */
@RunWith(RobolectricTestRunner.class)
public class NeedsTest {
	private static final String CLIENT = "13900000901";
	private static final String LAWYER = "13900000902";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTest.member(CLIENT, "pass901");
		// setUp runs before every test, and the check adds the lawyer only once: a member with a
		// nick and lawyer verification "99", which the quote and chat checks read back.
		if (Backend.memberId(LAWYER) == null) {
			Backend.addMember(LAWYER, "pass902");
			Backend.setMember(LAWYER, "nick", "王律师");
			Backend.setVerify(LAWYER, "lawyer", "99", null);
		}
	}

	/** A need of the client's, stored as need/add stores it, with an open need order for the lawyer; returns the order's id. */
	private static String need(String title, String content) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("memberid", Backend.memberId(CLIENT));
		fields.put("title", title);
		fields.put("content", content);
		fields.put("address", "北京市东城区东长安街天安门广场");
		// insert returns the stored row; its "id" ties the need order to this need.
		String needid = Backend.insert("need", fields).get("id");
		Map<String, String> order = new LinkedHashMap<String, String>();
		order.put("needid", needid);
		order.put("memberid", Backend.memberId(LAWYER));
		// No status is set here, yet lawyerRespondsWithAQuote reads "1" back from such an order
		// before answering it.
		return Backend.insert("needorder", order).get("id");
	}

	/**
	 * need() returns the order's id, and this turns it into the need's id that the client-side
	 * screens take.
	 */
	private static String needOf(String orderid) {
		return Backend.row("needorder", orderid).get("needid");
	}

	@Test
	public void postNeedFromThePublishPopupReachesTheLawyers() throws Exception {
		AppTest.signIn(app, CLIENT, "pass901");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The publish button opens a popup, and the need button inside it starts NeedAddActivity;
		// the started intent is then built into the activity by hand.
		main.findViewById(R.id.bottom_btn_publish).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_publish_need).performClick();
		final NeedAddActivity add = Robolectric.buildActivity(NeedAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Runs the main looper's pending work so the address is filled in before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The address comes from the location fix.
		assertEquals("东城区东长安街天安门广场", text(add, R.id.text_select_address));
		((TextView) add.findViewById(R.id.edit_title)).setText("劳动合同纠纷");
		((TextView) add.findViewById(R.id.edit_content)).setText("公司拖欠三个月工资，想咨询如何维权");
		add.findViewById(R.id.btn_product_save).performClick();
		// Saving finishes the activity once the request succeeds, so the wait is on isFinishing.
		AppTest.waitFor("posted", () -> add.isFinishing());

		List<Map<String, String>> mine = Backend.rows("need", "memberid", Backend.memberId(CLIENT), "title", "劳动合同纠纷");
		assertEquals(1, mine.size());
		Map<String, String> need = mine.get(0);
		assertEquals("公司拖欠三个月工资，想咨询如何维权", need.get("content"));
		// The stored need keeps the province and the full address, and the location's coordinates
		// in xnum and ynum.
		assertEquals("北京市", need.get("province"));
		assertEquals("北京市东城区东长安街天安门广场", need.get("address"));
		assertEquals("39.9087", need.get("xnum"));
		assertEquals("116.3975", need.get("ynum"));
		// Posting also opens a need order for the lawyer, with status "1".
		List<Map<String, String>> orders = Backend.rows("needorder", "needid", need.get("id"), "memberid", Backend.memberId(LAWYER));
		assertEquals("the lawyer has the need to answer", 1, orders.size());
		assertEquals("1", orders.get(0).get("status"));
	}

	@Test
	public void postNeedWithPickedAddressAndEmptyFieldsShowMessages() throws Exception {
		AppTest.signIn(app, CLIENT, "pass901");
		final NeedAddActivity add = Robolectric.buildActivity(NeedAddActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Validation goes title first, then content; each refused save shows its toast and stores
		// nothing.
		add.findViewById(R.id.btn_product_save).performClick();
		assertEquals("请输入需求标题", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.edit_title)).setText("房屋买卖合同审查");
		add.findViewById(R.id.btn_product_save).performClick();
		assertEquals("请输入需求服务详情", ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.rows("need", "title", "房屋买卖合同审查").isEmpty());

		// chooseAddress replaces the located address; the screen drops the province, while the
		// stored address keeps it.
		PublishTest.chooseAddress(add);
		assertEquals("东城区东长安街天安门广场 东长安街", text(add, R.id.text_select_address));
		((TextView) add.findViewById(R.id.edit_content)).setText("二手房买卖合同请律师把关");
		add.findViewById(R.id.btn_product_save).performClick();
		AppTest.waitFor("posted", () -> add.isFinishing());
		assertEquals("北京市东城区东长安街天安门广场 东长安街", Backend.rows("need", "title", "房屋买卖合同审查").get(0).get("address"));
	}

	@Test
	public void myNeedsListOpenAndDelete() throws Exception {
		AppTest.signIn(app, CLIENT, "pass901");
		// Removes the client's earlier needs so the list holds exactly the two added below.
		for (Map<String, String> need : Backend.rows("need", "memberid", Backend.memberId(CLIENT))) {
			Backend.delete("need", need.get("id"));
		}
		// first becomes a need id through needOf, while second stays an order id, which
		// Backend.set needs.
		String first = needOf(need("遗产继承咨询", "父母房产如何分割"));
		String second = need("交通事故赔偿", "对方全责，保险公司拒赔");
		// A "90" order makes that need count one lawyer; the first need, whose order is still
		// open, counts 0.
		Backend.set("needorder", second, "status", "90");
		MyNeedActivity activity = Robolectric.buildActivity(MyNeedActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_need);
		AppTest.waitFor("my needs", () -> list.getChildCount() == 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_publish).getVisibility());
		// The newer need is listed first, so row 0 is the second need and row 1 the first.
		View row = list.getChildAt(0);
		assertEquals("交通事故赔偿", text(row, R.id.need_title));
		assertEquals("对方全责，保险公司拒赔", text(row, R.id.need_content));
		assertEquals("1", text(row, R.id.need_lawyercount));
		assertEquals("0", text(list.getChildAt(1), R.id.need_lawyercount));

		// The row's edit and delete buttons are reachable only once it is swiped open.
		AppTest.swipe(list, list.getChildAt(1));
		assertTrue("row open", list.getChildAt(1).getScrollX() > 0);
		// The edit button opens NeedViewActivity with the need's id, not the order's.
		list.getChildAt(1).findViewById(R.id.btn_question_edit).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(NeedViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(first, open.getStringExtra("needid"));

		// Delete asks first; only the positive button removes the need and its row.
		list.getChildAt(1).findViewById(R.id.btn_question_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.member_mypublish_tips_needdel), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("deleted", () -> "需求已删除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertNull(Backend.row("need", first));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("交通事故赔偿", text(list.getChildAt(0), R.id.need_title));
	}

	@Test
	public void needPageShowsTheNeedAndTheLawyersQuotes() throws Exception {
		AppTest.signIn(app, CLIENT, "pass901");
		String orderid = need("离婚财产分割", "婚后购房如何分");
		// Status "90" with a price and content makes this order a quote on the need's page.
		Backend.set("needorder", orderid, "status", "90");
		Backend.set("needorder", orderid, "price", "500");
		Backend.set("needorder", orderid, "content", "可以代理诉讼，先免费咨询");
		Map<String, String> product = new LinkedHashMap<String, String>();
		product.put("title", "婚姻家事代理");
		product.put("price", "1000");
		Backend.addProduct(LAWYER, product);
		Intent intent = new Intent(app, NeedViewActivity.class);
		intent.putExtra("needid", needOf(orderid));
		NeedViewActivity page = Robolectric.buildActivity(NeedViewActivity.class, intent).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.list_needlawyer);
		// Both the adapter and two laid-out children are needed; the quote is read from the second
		// child.
		AppTest.waitFor("the need", () -> list.getAdapter() != null && list.getChildCount() == 2);
		assertEquals("离婚财产分割", text(page, R.id.need_title));
		assertEquals("婚后购房如何分", text(page, R.id.need_content));
		// The client has no nick set here, and the page shows the mobile in its place.
		assertEquals(CLIENT, text(page, R.id.user_nick));
		assertEquals("1", text(page, R.id.need_lawyercount));
		View quote = list.getChildAt(1);
		assertEquals("￥500", text(quote, R.id.lawyer_price));
		assertEquals("可以代理诉讼，先免费咨询", text(quote, R.id.needlaw_content));

		// The quote's thumbnail opens the lawyer's member page by member id.
		quote.findViewById(R.id.needuser_thumb).performClick();
		Intent seller = shadowOf(page).getNextStartedActivity();
		assertEquals(MemberViewActivity.class.getName(), seller.getComponent().getClassName());
		assertEquals(Backend.memberId(LAWYER), seller.getStringExtra("memberid"));
		// The chat starts with the lawyer's mobile and the nick set in setUp.
		quote.findViewById(R.id.btn_link).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(LAWYER, chat.getStringExtra("friendmobile"));
		assertEquals("王律师", chat.getStringExtra("friendnick"));
		AppTest.assertAllOverHttps();
	}

	/** The lawyer's need orders: opens the order of this need from the list. */
	private NeedOrderViewActivity openOrder(String title) throws Exception {
		// Signs in as the lawyer, since the need orders listed are the signed-in member's.
		AppTest.signIn(app, LAWYER, "pass902");
		MyNeedOrderActivity orders = Robolectric.buildActivity(MyNeedOrderActivity.class).setup().get();
		final ListView list = (ListView) orders.findViewById(R.id.list_needorder);
		AppTest.waitFor("need orders", () -> list.getChildCount() > 0);
		// Every laid-out row is compared; when several titles match, the last one is kept.
		int position = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(text(list.getChildAt(i), R.id.need_title))) {
				position = i;
			}
		}
		assertEquals(CLIENT, text(list.getChildAt(position), R.id.user_nick));
		// The position is passed as the item id as well; the intent it starts is built into the
		// order page.
		list.performItemClick(list.getChildAt(position), position, position);
		return view(shadowOf(orders).getNextStartedActivity());
	}

	private static NeedOrderViewActivity view(Intent intent) throws Exception {
		final NeedOrderViewActivity view = Robolectric.buildActivity(NeedOrderViewActivity.class, intent).setup().get();
		// need_title is filled only once the order's request has answered, so non-empty text marks
		// the page as loaded.
		AppTest.waitFor("need/order_view", () -> text(view, R.id.need_title).length() > 0);
		return view;
	}

	/** The order's page opened again by its id. */
	private NeedOrderViewActivity reopen(String orderid) throws Exception {
		// A new intent with "orderid" loads the order again from Backend, so the following checks
		// read stored state rather than the earlier screen.
		return view(new Intent(app, NeedOrderViewActivity.class).putExtra("orderid", orderid));
	}

	@Test
	public void lawyerRespondsWithAQuote() throws Exception {
		String orderid = need("公司股权纠纷", "股东会决议被架空");
		final NeedOrderViewActivity view = openOrder("公司股权纠纷");
		assertEquals("股东会决议被架空", text(view, R.id.need_content));
		// An open order shows the answer form, view_submit.
		assertEquals(View.VISIBLE, view.findViewById(R.id.view_submit).getVisibility());
		view.findViewById(R.id.btn_link).performClick();
		Intent chat = shadowOf(view).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(CLIENT, chat.getStringExtra("friendmobile"));

		// Validation goes price first, then content; after the refused saves the order is still
		// "1".
		view.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入价格", ShadowToast.getTextOfLatestToast());
		((TextView) view.findViewById(R.id.edit_price)).setText("800");
		view.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入详情", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Backend.row("needorder", orderid).get("status"));

		// The address is picked before the save.
		PublishTest.chooseAddress(view);
		((TextView) view.findViewById(R.id.edit_content)).setText("可出具法律意见书");
		view.findViewById(R.id.btn_save).performClick();
		// A successful save shows view_order; Backend then holds status "90" with the price,
		// address and content entered.
		AppTest.waitFor("responded", () -> view.findViewById(R.id.view_order).getVisibility() == View.VISIBLE);
		Map<String, String> order = Backend.row("needorder", orderid);
		assertEquals("90", order.get("status"));
		assertEquals("800", order.get("price"));
		assertEquals("北京市东城区东长安街天安门广场 东长安街", order.get("address"));
		assertEquals("可出具法律意见书", order.get("content"));

		// Opened again, the order shows the answer.
		NeedOrderViewActivity reopened = reopen(orderid);
		assertEquals("已经响应", text(reopened, R.id.text_status));
		assertEquals(View.GONE, reopened.findViewById(R.id.view_submit).getVisibility());
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.view_order).getVisibility());
		assertEquals("800", text(reopened, R.id.text_price));
		assertEquals("北京市东城区东长安街天安门广场 东长安街", text(reopened, R.id.text_address));
		assertEquals("可出具法律意见书", text(reopened, R.id.text_content));
	}

	@Test
	public void lawyerGivesUpANeed() throws Exception {
		String orderid = need("商标侵权", "被人抢注商标");
		final NeedOrderViewActivity view = openOrder("商标侵权");
		// Giving up needs no input; the status text changes, the form hides and Backend holds
		// "80".
		view.findViewById(R.id.btn_abandon).performClick();
		AppTest.waitFor("given up", () -> "我已放弃".equals(text(view, R.id.text_status)));
		assertEquals(View.GONE, view.findViewById(R.id.view_submit).getVisibility());
		assertEquals("80", Backend.row("needorder", orderid).get("status"));

		// Loaded again, a given-up order shows neither the form nor an answer.
		NeedOrderViewActivity reopened = reopen(orderid);
		assertEquals("我已放弃", text(reopened, R.id.text_status));
		assertEquals(View.GONE, reopened.findViewById(R.id.view_submit).getVisibility());
		assertEquals(View.GONE, reopened.findViewById(R.id.view_order).getVisibility());
	}
}
