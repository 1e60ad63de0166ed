/*
 * Checks the member reward screens against rows written straight into the Backend stub: red
 * packets, points, favourites and the invite screen. Each test signs in with its own mobile
 * number, so one test's rows never reach another test's list. Small helpers build row maps from
 * key-value pairs, read which drawable a row's background was created from, and wait for a
 * ListView to show an exact number of rows, since every list loads asynchronously. The assertions
 * fix the order (reverse of insertion), the labels derived from type, status and end date, and the
 * outside intents and toasts each share button produces.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.swipe;
import static com.dorneren.testing.AppTest.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorneren.app.ProductViewActivity;
import com.dorneren.app.R;
import com.dorneren.app.wxapi.WXEntryActivity;
import com.dorneren.auth.AccessTokenKeeper;
import com.dorneren.glide.FavoriteAdapter;
import com.dorneren.glide.FavoriteListItem;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Rewards: red packets, points, favourites and inviting friends. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	/**
	 * Every member in these tests shares one password; returns the Backend id so rows can be
	 * attached to that member.
	 */
	private static String signIn(String mobile) throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "secret1");
		return Backend.memberId(mobile);
	}

	/**
	 * Arguments alternate key then value, so an odd count throws on the last key; LinkedHashMap
	 * keeps the columns in the order given.
	 */
	private static Map<String, String> row(String... pairs) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i], pairs[i + 1]);
		}
		return values;
	}

	/**
	 * Robolectric records which resource a drawable was created from, so backgrounds are compared
	 * by resource id instead of by pixels.
	 */
	private static int background(View row, int id) {
		return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Waits for exactly that many children, so a list showing more rows than expected times out
	 * instead of passing.
	 */
	private static ListView loaded(Activity activity, int list, final int rows) throws Exception {
		final ListView view = (ListView) activity.findViewById(list);
		AppTest.waitFor(rows + " rows", () -> view.getChildCount() == rows);
		return view;
	}

	@Test
	public void redPacketsAreListedWithTheirState() throws Exception {
		String id = signIn("13900001211");
		// usetype 1 with status 99 is the cash packet already claimed, checked last at index 2.
		Backend.insert("redpacket", row("memberid", id, "usetype", "1", "content", "邀请好友注册奖励", "end_date", "2099-12-31", "status", "99", "amount", "5.00"));
		// This packet has no status and an end date in the past, so only its date can mark it
		// expired.
		Backend.insert("redpacket", row("memberid", id, "usetype", "2", "content", "新人消费红包", "end_date", "2000-01-01", "amount", "3.00"));
		Backend.insert("redpacket", row("memberid", id, "usetype", "2", "content", "下单立减", "end_date", "2099-12-31", "amount", "10.00"));
		ListView list = loaded(Robolectric.buildActivity(RedPacketActivity.class).setup().get(), R.id.list_redpacket, 3);

		// Rows come back in reverse order of insertion: the last packet inserted is shown first.
		View unused = list.getChildAt(0);
		// usetype 2 is labelled as a spending packet; usetype 1 is labelled as cash, checked at
		// index 2.
		assertEquals("消费红包", text(unused, R.id.text_usetype));
		assertEquals("下单立减", text(unused, R.id.text_content));
		assertEquals("有效期至：2099-12-31", text(unused, R.id.text_endtime));
		assertEquals("待使用", text(unused, R.id.text_status));
		assertEquals("￥10.00", text(unused, R.id.text_amount));
		// Expiry comes from the end date alone; the expired row also switches to the ended
		// background.
		assertEquals("已过期", text(list.getChildAt(1), R.id.text_status));
		assertEquals(R.drawable.bg_redpacket_end, background(list.getChildAt(1), R.id.layout_redpacket));
		assertEquals("现金红包", text(list.getChildAt(2), R.id.text_usetype));
		// Status 99 reads as claimed and takes the used background, even though this packet's end
		// date is still ahead.
		assertEquals("已领取", text(list.getChildAt(2), R.id.text_status));
		assertEquals(R.drawable.bg_redpacket_use, background(list.getChildAt(2), R.id.layout_redpacket));

		// a scrolled list hands the row of a used packet back for an unused one
		View recycled = list.getAdapter().getView(0, list.getChildAt(2), list);
		assertEquals("待使用", text(recycled, R.id.text_status));
		// Reusing the used row must reset its background as well as its text, or the unused packet
		// would keep the used look.
		assertEquals(R.drawable.bg_redpacket, background(recycled, R.id.layout_redpacket));
	}

	@Test
	public void pointsAreListed() throws Exception {
		String id = signIn("13900001212");
		// addtime is in Unix seconds; the second point row is one hour later than the first.
		Backend.insert("point", row("memberid", id, "income", "1", "content", "每日签到", "point", "10", "addtime", "1700000000"));
		Backend.insert("point", row("memberid", id, "income", "0", "content", "兑换红包", "point", "5", "status", "1", "addtime", "1700003600"));
		ListView list = loaded(Robolectric.buildActivity(MemberPointActivity.class).setup().get(), R.id.list_point, 2);

		View spent = list.getChildAt(0);
		// income 0 is labelled as spending and income 1 as earning.
		assertEquals("支出", text(spent, R.id.text_usetype));
		assertEquals("兑换红包", text(spent, R.id.text_content));
		assertEquals("日期：2023-11-15 07:13", text(spent, R.id.text_endtime));
		// The spent row carries status 1 and shows as invalid, while the earned row without a
		// status shows as valid.
		assertEquals("无效", text(spent, R.id.text_status));
		// Points show as a bare number with no currency sign, unlike red-packet amounts.
		assertEquals("5", text(spent, R.id.text_amount));
		View earned = list.getChildAt(1);
		assertEquals("收入", text(earned, R.id.text_usetype));
		assertEquals("有效", text(earned, R.id.text_status));
		assertEquals("10", text(earned, R.id.text_amount));
	}

	@Test
	public void favouritesOpenSwipeAndAreRemoved() throws Exception {
		String seller = "13900001231";
		signIn(seller);
		// The products belong to a different member; the second signIn switches the session to the
		// member whose favourites are listed.
		String first = Backend.addProduct(seller, row("title", "合同审查", "price", "300", "address", "北京市朝阳区建国路", "start_time", "9:00", "end_time", "18:00"));
		String second = Backend.addProduct(seller, row("title", "法律咨询", "price", "100", "address", "北京市海淀区中关村", "start_time", "8:00", "end_time", "20:00"));
		String id = signIn("13900001232");
		Backend.insert("favorite", row("memberid", id, "productid", first));
		Backend.insert("favorite", row("memberid", id, "productid", second));
		Activity activity = Robolectric.buildActivity(MemberFavoriteActivity.class).setup().get();
		ListView list = loaded(activity, R.id.list_favorite, 2);
		assertEquals("法律咨询", text(list.getChildAt(0), R.id.product_title));
		assertEquals("￥100", text(list.getChildAt(0), R.id.product_money));
		// Service time joins the start and end times with a dash after a label.
		assertEquals("服务时间：8:00 - 20:00", text(list.getChildAt(0), R.id.product_servicetime));
		assertEquals("北京市海淀区中关村", text(list.getChildAt(0), R.id.product_serviceaddress));

		FavoriteListItem top = (FavoriteListItem) list.getChildAt(0);
		FavoriteListItem bottom = (FavoriteListItem) list.getChildAt(1);
		// A row counts as open when it is scrolled right, with scrollX above zero.
		swipe(list, top);
		assertTrue("top row open", top.getScrollX() > 0);
		swipe(list, bottom);
		assertTrue("bottom row open", bottom.getScrollX() > 0);
		// Opening a second row closes the first, so only one row is open, and the adapter's static
		// itemDelete points at that row.
		assertEquals("top row closed", 0, top.getScrollX());
		assertSame(bottom, FavoriteAdapter.itemDelete);

		// Because of the reverse order the top row holds the second product, so its view button
		// opens that product.
		top.findViewById(R.id.btn_product_view).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductViewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(second, view.getStringExtra("infoid"));

		bottom.findViewById(R.id.btn_product_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要删除该技能收藏吗？", shadowOf(dialog).getMessage().toString());
		// Asking to delete closes the swiped row before the choice is confirmed.
		assertEquals("the row closes", 0, bottom.getScrollX());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The removal toast appears after the Backend replies; the adapter then drops the row, and
		// the Backend keeps only the other favourite.
		AppTest.waitFor("removed", () -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, Backend.rows("favorite", "memberid", id).size());
		assertEquals(second, Backend.rows("favorite", "memberid", id).get(0).get("productid"));
		// Every request made during the test must have gone over HTTPS.
		AppTest.assertAllOverHttps();
	}

	@Test
	public void invitesShowTheCountAndAreShared() throws Exception {
		String id = signIn("13900001221");
		// The unionid ends the invite link, which the SMS and QR checks compare against.
		String unionid = Backend.row("member", id).get("unionid");
		for (String friend : new String[] { "13900001222", "13900001223" }) {
			Backend.addMember(friend, "secret1");
			Backend.setMember(friend, "inviterid", id);
			// One invite-reward packet per friend, so the count line reports two friends and two
			// packets.
			Backend.insert("redpacket", row("memberid", id, "content", "邀请好友注册奖励", "end_date", "2099-12-31", "amount", "5.00", "source", "invite"));
		}
		MemberInviteActivity invite = Robolectric.buildActivity(MemberInviteActivity.class).setup().get();
		final View info = invite.findViewById(R.id.view_userinfo);
		// The info view stays hidden until the invite count arrives, so its visibility marks that
		// the reply has been applied.
		AppTest.waitFor("the invite count", () -> info.getVisibility() == View.VISIBLE);
		assertEquals("已邀请2位好友\u00a0\u00a0\u00a0\u00a0\u00a0获得2红包", text(invite.getWindow().getDecorView(), R.id.text_usercount));
		String link = "https://www.legal-helper.example/recommend/" + unionid;

		// Both buttons start the WeChat entry activity and first show a sharing toast.
		for (int button : new int[] { R.id.btn_wechat, R.id.btn_friendsend }) {
			invite.findViewById(button).performClick();
			assertEquals("分享中", ShadowToast.getTextOfLatestToast());
			Intent wechat = shadowOf(invite).getNextStartedActivity();
			assertEquals(WXEntryActivity.class.getName(), wechat.getComponent().getClassName());
		}

		// Reset so the next assertion reads the toast from this share, not the one left by the
		// WeChat buttons.
		ShadowToast.reset();
		invite.findViewById(R.id.btn_qq).performClick();
		// The share result is posted to the main looper, so the looper is idled before the toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		invite.findViewById(R.id.btn_weibo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(invite.getString(R.string.weibosdk_demo_toast_share_success), ShadowToast.getTextOfLatestToast());
		// A Weibo share leaves a non-empty access token saved for the activity.
		assertFalse(AccessTokenKeeper.readAccessToken(invite).getToken().isEmpty());

		invite.findViewById(R.id.btn_sms).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body ends with the invite link built from the unionid.
		assertTrue(sms.getStringExtra("sms_body").endsWith(link));

		invite.findViewById(R.id.btn_qrcode).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ImageView qrcode = (ImageView) popup.getContentView().findViewById(R.id.img_myqrcode);
		Bitmap image = ((BitmapDrawable) qrcode.getDrawable()).getBitmap();
		assertNotNull(image);
		// The QR popup encodes only the link itself.
		assertEquals(link, AppTest.qrText(image));
	}
}
