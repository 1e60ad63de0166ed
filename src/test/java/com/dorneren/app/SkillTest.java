/*
 * Builds ProductViewActivity and MemberViewActivity from intents carrying a skill or member id,
 * then checks what they show and what they start. Each skill call adds a new 北京市 skill with one
 * finished order and a middle review, so a seller's skills pile up across tests; the seller and
 * the buyer are created only on the first call. open waits until the review list has an adapter
 * and the header shows the title, which marks the load as finished. header, icon and AppTest.text
 * then read the loaded views.
 */
package com.dorneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dorneren.member.LoginActivity;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The skill page (details, images, reviews, favourite, report, call, chat) and the seller's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SkillTest {

	/**
	 * Its mobile is also the number the call button dials and the friend that chat opens.
	 */
	private static final String SELLER = "13900000611";
	private static final String BUYER = "13900000612";

	/** A skill by SELLER (lawyer-verified, bail paid) with a middle review. */
	private static String skill(String title) {
		// The backend must be running before memberId decides whether to create the accounts.
		Backend.start();
		if (Backend.memberId(SELLER) == null) {
			Backend.addMember(SELLER, "secret6");
			Backend.setMember(SELLER, "nick", "卖家六");
			Backend.setMember(SELLER, "signature", "认真负责");
			Backend.setMember(SELLER, "cash_amount", "300");
			// The seller-page test expects this verification to show as 律师认证.
			Backend.setVerify(SELLER, "lawyer", "99", "");
			Backend.addMember(BUYER, "secret6");
		}
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", title);
		fields.put("price", "88");
		fields.put("unit", "小时");
		fields.put("categoryid", "23");
		fields.put("city", "北京市");
		fields.put("district", "东城区");
		fields.put("street", "东长安街");
		fields.put("xnum", "39.9187");
		fields.put("ynum", "116.3975");
		fields.put("content", title + "的介绍");
		String id = Backend.addProduct(SELLER, fields);
		// This order is finished and reviewed with "2"; the page shows that review with the middle
		// icon.
		String order = Backend.addOrder(BUYER, id);
		Backend.setOrderStatus(order, "99");
		Backend.assess(order, "buyer", "2", "还行吧");
		return id;
	}

	private static ProductViewActivity open(String id, final String title) throws Exception {
		// The bare intent gets its component set by hand, so it names the activity being built.
		Intent intent = new Intent().putExtra("infoid", id);
		final ProductViewActivity page = Robolectric.buildActivity(ProductViewActivity.class,
				intent.setClassName("com.dorneren.app", ProductViewActivity.class.getName())).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.list_assess);
		// The header text comes from the server response, so matching the title is how the test
		// knows the load is finished.
		AppTest.waitFor("skill page", () -> list.getAdapter() != null && text(header(page), R.id.product_title).equals(title));
		return page;
	}

	/** The list header that holds the skill's details. */
	private static View header(ProductViewActivity page) {
		// Index 0 is the only header this list is expected to have: the one holding the skill's
		// details.
		return shadowOf((ListView) page.findViewById(R.id.list_assess)).getHeaderViews().get(0);
	}

	private static int icon(View review) {
		// getCreatedFromResId gives the drawable's resource id, so icons can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) review.findViewById(R.id.assess_type)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void skillPageShowsTheSkillAndOpensPicturesSellerAndDialer() throws Exception {
		String id = skill("BT6私教课");
		// A second finished order with a "1" review, shown with the good icon.
		String order = Backend.addOrder(BUYER, id);
		Backend.setOrderStatus(order, "99");
		Backend.assess(order, "buyer", "1", "很好");
		// Two pictures whose files the server does not have, so none is drawn: Robolectric draws a
		// file Uri only in NATIVE graphics with --add-opens java.base/java.io.
		for (String name : new String[] { "a", "b" }) {
			Map<String, String> image = new HashMap<String, String>();
			image.put("productid", id);
			image.put("fileurl", "http://app.example/upload/bt6-" + name + ".jpg");
			Backend.insert("image", image);
		}
		ProductViewActivity page = open(id, "BT6私教课");
		View head = header(page);
		assertEquals("￥88 / 小时", text(head, R.id.product_money));
		assertEquals("卖家六", text(head, R.id.user_nick));
		assertEquals("认真负责", text(head, R.id.user_sign));
		assertEquals("律师认证", text(head, R.id.product_lawyer));
		assertEquals(View.GONE, head.findViewById(R.id.img_zmxy).getVisibility());
		assertEquals("(300元)", text(head, R.id.product_cautionmoney));
		assertEquals("服务地点：北京市 东城区 东长安街", text(head, R.id.product_address));
		assertEquals("服务时间：9:00 - 18:00", text(head, R.id.product_servicetime));
		assertEquals("1.11km", text(head, R.id.product_range));
		assertEquals("健身教练", text(head, R.id.product_nodename));
		assertEquals("BT6私教课的介绍", text(head, R.id.product_content));
		ListView reviews = (ListView) page.findViewById(R.id.list_assess);
		// Positions include the header, and the reviews are read at 3 and 2: the good review,
		// added last, comes before the middle one.
		assertEquals(4, reviews.getAdapter().getCount());
		View middle = reviews.getAdapter().getView(3, null, reviews);
		assertEquals("还行吧", text(middle, R.id.assess_content));
		assertEquals(R.drawable.icon_assess_middle, icon(middle));
		// Passing the middle row back in as convertView checks that the adapter rebinds both text
		// and icon instead of keeping the old ones.
		View good = reviews.getAdapter().getView(2, middle, reviews); // a recycled row
		assertEquals("很好", text(good, R.id.assess_content));
		assertEquals(R.drawable.icon_assess_good, icon(good));

		GridView pictures = (GridView) head.findViewById(R.id.thumb_list);
		assertEquals(2, pictures.getAdapter().getCount());
		// Tapping the second picture must open the browser at index 1 with both urls, in the order
		// they were stored.
		pictures.performItemClick(pictures.getAdapter().getView(1, null, pictures), 1, 1);
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(ProductImgBrowerActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("[http://app.example/upload/bt6-a.jpg, http://app.example/upload/bt6-b.jpg]",
				browser.getSerializableExtra("image_urls").toString());
		assertEquals(1, browser.getIntExtra("image_index", 0));

		head.findViewById(R.id.product_member_logo).performClick();
		Intent seller = shadowOf(page).getNextStartedActivity();
		assertEquals(MemberViewActivity.class.getName(), seller.getComponent().getClassName());
		assertEquals(Backend.memberId(SELLER), seller.getStringExtra("memberid"));

		page.findViewById(R.id.btn_product_call).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + SELLER, dial.getDataString());
		AppTest.assertAllOverHttps();
	}

	@Test
	public void favouriteGoesOnAndOffAfterAConfirm() throws Exception {
		String id = skill("BT6收藏课");
		// Signs in before the page opens, so the page loads this buyer's favourite state.
		AppTest.signIn(RuntimeEnvironment.getApplication(), BUYER, "secret6");
		final ProductViewActivity page = open(id, "BT6收藏课");
		final View head = header(page);
		assertEquals("收藏", text(head, R.id.text_favorite));
		head.findViewById(R.id.layout_favorite).performClick();
		AppTest.waitFor("favourite on", () -> text(head, R.id.text_favorite).equals("已收藏"));
		assertEquals(1, Backend.rows("favorite", "memberid", Backend.memberId(BUYER), "productid", id).size());

		head.findViewById(R.id.layout_favorite).performClick();
		// Removing a favourite asks first; only the positive button deletes the row and shows the
		// toast.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除该技能收藏吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.waitFor("favourite off", () -> text(head, R.id.text_favorite).equals("收藏"));
		assertEquals(0, Backend.rows("favorite", "memberid", Backend.memberId(BUYER), "productid", id).size());
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportWithAReasonShowsTheThanksPanel() throws Exception {
		String id = skill("BT6举报课");
		ProductViewActivity page = open(id, "BT6举报课");
		header(page).findViewById(R.id.product_report).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final View form = popup.getContentView();
		((Spinner) form.findViewById(R.id.edit_report_type)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		form.findViewById(R.id.btn_report_submit).performClick();
		AppTest.waitFor("report tips", () -> form.findViewById(R.id.report_tips).getVisibility() == View.VISIBLE);
		// On success the form is hidden and the thanks tips take its place.
		assertEquals(View.GONE, form.findViewById(R.id.report_content).getVisibility());
		assertEquals("虚假技能", Backend.rows("report", "productid", id).get(0).get("select_report"));
	}

	@Test
	public void chatNeedsALogin() throws Exception {
		String id = skill("BT6交谈课");
		ProductViewActivity page = open(id, "BT6交谈课");
		// Nobody is signed in yet, so chat leads to the login screen.
		page.findViewById(R.id.btn_product_link).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		AppTest.signIn(RuntimeEnvironment.getApplication(), BUYER, "secret6");
		open(id, "BT6交谈课"); // the first screen after signing in registers the chat account, the next logs in
		// This is the page whose chat button is tested, built after the chat login is done.
		page = open(id, "BT6交谈课");
		page.findViewById(R.id.btn_product_link).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(SELLER, chat.getStringExtra("friendmobile"));
	}

	@Test
	public void sellerPageListsTheSellersSkillsAndOpensTheTappedOne() throws Exception {
		String first = skill("BT6卖家课一");
		// Added after first, so first is the oldest of the three.
		skill("BT6卖家课二");
		skill("BT6卖家课三");
		Intent intent = new Intent().putExtra("memberid", Backend.memberId(SELLER));
		final MemberViewActivity seller = Robolectric.buildActivity(MemberViewActivity.class,
				intent.setClassName("com.dorneren.app", MemberViewActivity.class.getName())).setup().get();
		// The nick is filled only after the member loads; the other fields are read after that.
		AppTest.waitFor("seller page", () -> text(seller.getWindow().getDecorView(), R.id.user_nick).equals("卖家六"));
		View page = seller.getWindow().getDecorView();
		assertEquals("律师认证", text(page, R.id.product_lawyer));
		assertEquals("未认证", text(page, R.id.product_idcard));
		assertEquals("(300元)", text(page, R.id.product_cautionmoney));
		assertEquals("认真负责", text(page, R.id.user_sign));
		ListView skills = (ListView) seller.findViewById(R.id.list_product);
		int count = skills.getAdapter().getCount();
		// Skills left by earlier tests also belong to this seller, so only a lower bound holds.
		assertTrue(count >= 3);
		assertEquals("BT6卖家课三", BrowseTest.titles(skills).get(0));

		// A later fix that fails (no network) leaves the place the rows measure from as it was.
		String range = text(skills.getAdapter().getView(0, null, skills), R.id.product_range);
		System.setProperty("amap.error", "4");
		try {
			// Five minutes of failed fixes; the finally block clears the key again for other
			// tests.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		} finally {
			System.clearProperty("amap.error");
		}
		assertEquals(range, text(skills.getAdapter().getView(0, null, skills), R.id.product_range));

		// The list is newest first, so the oldest of the three is the third row from the top.
		skills.getAdapter().getView(2, null, skills);
		shadowOf(skills).performItemClick(2);
		// The tapped row's infoid must be the oldest skill's id.
		assertEquals(first, shadowOf(seller).getNextStartedActivity().getStringExtra("infoid"));
	}
}
