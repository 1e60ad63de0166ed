/*
 * Drives MainActivity's member tab through Robolectric against the stub Backend. Each test first
 * seeds the member's data in Backend, then builds the tab through openMemberTab, which waits until
 * the user panel is shown so the balances and badges have arrived. Button taps are checked through
 * the shadow's queue of started activities, read once after each tap so every intent belongs to
 * the button that started it.
 */
package com.dorneren.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.content.Intent;
import android.view.View;

import com.dorneren.app.MainActivity;
import com.dorneren.app.NetworkActivity;
import com.dorneren.app.R;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The member tab (MainActivity BOTTOM_INDEX 3): balances and badges from member/detail, its entries, the user/lawyer switch. */
@RunWith(RobolectricTestRunner.class)
public class MemberCentreTest {

	/**
	 * BOTTOM_INDEX is static, so it must be set before the activity is built for the activity to
	 * come up on the member tab; the wait ends only when view_userinfo is visible, which every
	 * later assertion on the tab depends on.
	 */
	private MainActivity openMemberTab(String mobile) throws Exception {
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1101");
		MainActivity.BOTTOM_INDEX = 3;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTest.waitFor("member/detail", () -> main.findViewById(R.id.view_userinfo) != null
				&& main.findViewById(R.id.view_userinfo).getVisibility() == View.VISIBLE);
		return main;
	}

	@Test
	public void memberTabShowsBalancesBadgesAndOpensEachEntry() throws Exception {
		String mobile = "13900001101";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1101");
		String me = Backend.memberId(mobile);
		Backend.setMoney(mobile, "12.50");
		// One red packet and one point row for this member; the tab shows the packet count, 1, not
		// the packet's amount.
		Map<String, String> packet = new HashMap<String, String>();
		packet.put("memberid", me);
		packet.put("end_date", "2099-12-31");
		packet.put("amount", "5.00");
		Backend.insert("redpacket", packet);
		Map<String, String> point = new HashMap<String, String>();
		point.put("memberid", me);
		point.put("point", "30");
		Backend.insert("point", point);
		AppTest.member("13900001102", "pass1102");
		Map<String, String> product = new HashMap<String, String>();
		product.put("title", "合同审查");
		product.put("price", "100");
		// The second member sells a skill and this member orders it, leaving one unpaid order, so
		// the waiting-payment badge reads 1 and the waiting-service badge stays hidden.
		Backend.addOrder(mobile, Backend.addProduct("13900001102", product));

		MainActivity main = openMemberTab(mobile);
		assertEquals("12.50", text(main, R.id.text_member_money));
		assertEquals("1", text(main, R.id.text_member_redpacket));
		assertEquals("30", text(main, R.id.text_member_point));
		assertEquals(mobile, text(main, R.id.text_member_mobile));
		assertEquals("我买到的", text(main, R.id.text_member_order));
		assertEquals("1", text(main, R.id.text_unread_order_waitpay));
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_unread_order_waitpay).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.text_unread_order_waitservice).getVisibility());

		// Each row pairs a button with the activity it must start; both the edit button and the
		// user panel lead to ModifyActivity.
		Object[][] entries = {
				{ R.id.btn_member_modify, ModifyActivity.class },
				{ R.id.btn_member_userinfo, ModifyActivity.class },
				{ R.id.btn_member_money, MoneyActivity.class },
				{ R.id.btn_member_redpacket, RedPacketActivity.class },
				{ R.id.btn_member_point, MemberPointActivity.class },
				{ R.id.btn_member_order, BuyOrderActivity.class },
				{ R.id.btn_order_waitpay, BuyOrderActivity.class },
				{ R.id.btn_member_publish, MyPublishActivity.class },
				{ R.id.btn_member_question, MyQuestionActivity.class },
				{ R.id.btn_member_need, MyNeedActivity.class },
				{ R.id.btn_member_favorite, MemberFavoriteActivity.class },
				{ R.id.btn_member_assess, MyAssessActivity.class },
				{ R.id.btn_member_invite, MemberInviteActivity.class },
				{ R.id.btn_member_verify, VerifyActivity.class },
				{ R.id.btn_apply_lawyer, ProductAddActivity.class },
				{ R.id.btn_member_book, BookActivity.class },
				{ R.id.btn_member_setting, SettingActivity.class },
				{ R.id.btn_member_shop, NetworkActivity.class },
				{ R.id.btn_member_customservice, MessageViewActivity.class } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			// getNextStartedActivity takes the intent off the queue, so reading it right after
			// each tap keeps the check tied to that button.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
			if (entry[1] == NetworkActivity.class) {
				assertEquals("律豆精选", next.getStringExtra("viewtitle"));
			} else if (entry[1] == MessageViewActivity.class) {
				assertEquals("18000000000", next.getStringExtra("friendmobile"));
				assertEquals("在线客服", next.getStringExtra("friendnick"));
			} else if (entry[0].equals(R.id.btn_order_waitpay)) {
				assertEquals("5", next.getStringExtra("status"));
			}
		}
		main.findViewById(R.id.btn_member_tel).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());

		// Without lawyer verification the switch shows a toast and changes nothing, so the order
		// label keeps its buyer text.
		main.findViewById(R.id.btn_member_chageuser).performClick();
		assertEquals("你还不是律师，请先进行资格认证成为律师", ShadowToast.getTextOfLatestToast());
		assertEquals("我买到的", text(main, R.id.text_member_order));
		AppTest.assertAllOverHttps();
	}

	@Test
	public void lawyerSwitchesBetweenLawyerAndUserMode() throws Exception {
		String mobile = "13900001103";
		AppTest.signIn(RuntimeEnvironment.getApplication(), mobile, "pass1101");
		// Verification "lawyer" with "99" is set before the tab loads, so it opens in lawyer mode:
		// the order label names sales, the switch offers user mode and the apply button is hidden.
		Backend.setVerify(mobile, "lawyer", "99", "");

		MainActivity main = openMemberTab(mobile);
		assertEquals("我卖出的", text(main, R.id.text_member_order));
		assertEquals("切换为用户", text(main, R.id.text_member_change));
		assertEquals(View.GONE, main.findViewById(R.id.btn_apply_lawyer).getVisibility());
		// In lawyer mode the order and need buttons open the sales list and the lawyer's need
		// orders instead of BuyOrderActivity and MyNeedActivity.
		main.findViewById(R.id.btn_member_order).performClick();
		assertEquals(SellOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_member_need).performClick();
		assertEquals(MyNeedOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Switching to user mode changes the labels at once and sends the order button back to the
		// buy list.
		main.findViewById(R.id.btn_member_chageuser).performClick();
		assertEquals("我买到的", text(main, R.id.text_member_order));
		assertEquals("切换为律师", text(main, R.id.text_member_change));
		main.findViewById(R.id.btn_member_order).performClick();
		assertEquals(BuyOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// An empty queue after the last intent shows the switch itself started no activity, and
		// the zero count shows lawyer mode raised no toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
