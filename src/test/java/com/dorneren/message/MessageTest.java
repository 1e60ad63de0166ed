/*
 * Tests chat between members through JMessageClient and the app's message screens under
 * Robolectric. A member's turn is staged by start, which initialises the client, registers the
 * notification click receiver, signs in and builds the home activity; the member passed to the
 * latest start is the signed-in one. openList and chatFromSkillPage reach the list and chat
 * screens through the same clicks a user makes, while chat opens a chat directly from an intent.
 * send types a message, clicks, and waits until the last row's send status view is gone. Rows are
 * read by rendering them through the adapter.
 */
package com.dorneren.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dorneren.testing.AppTest.text;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorneren.app.MainActivity;
import com.dorneren.app.ProductViewActivity;
import com.dorneren.app.R;
import com.dorneren.stub.server.Backend;
import com.dorneren.testing.AppTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.im.android.api.JMessageClient;

/**
 * Messages between members over the JMessage stand-in: the conversation list (from the home "more"
 * popup), the chat screen and the notification click. The IM service keeps
 * accounts and conversations for the whole JVM; each member's turn is a fresh app start.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * Sign-in password shared by every member started here.
	 */
	private static final String PW = "pass1501";
	/** The IM password every account has (BaseActivity). */
	private static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";
	/**
	 * Period prefix of a time label for today. The list label puts a space before HH:mm; the chat
	 * label does not.
	 */
	private static final String TODAY = "(凌晨|上午|下午|晚上)";

	@Test
	public void memberAWritesBSeesItOnTopAndAnswersAndASeesTheAnswer() throws Exception {
		String a = "13900001501", b = "13900001502", c = "13900001503";
		start(a);
		start(c);
		// B already talks with C.
		start(b);
		// This gives B an older conversation, so A's newer one must sort above it.
		send(chat(c), "在吗");

		// A opens B's chat from B's skill page and writes; A's conversation list gets the new conversation.
		ListView tabA = (ListView) openList(a).findViewById(R.id.list_message);
		MessageViewActivity chatA = chatFromSkillPage(b);
		send(chatA, "你好，周六有空吗");
		ListView shownA = (ListView) chatA.findViewById(R.id.chat_list);
		assertEquals("[你好，周六有空吗]", texts(shownA));
		assertTrue(text(row(shownA, 0), R.id.send_time_txt).matches(TODAY + "\\d\\d:\\d\\d"));
		assertEquals("[你好，周六有空吗]", texts(tabA));

		// B's conversation list: A's conversation on top, with the text, today's time and one unread.
		MessageListActivity screenB = openList(b);
		ListView list = (ListView) screenB.findViewById(R.id.list_message);
		assertEquals("[你好，周六有空吗, 在吗]", texts(list));
		View top = row(list, 0);
		assertEquals(a, text(top, R.id.msg_nick));
		assertTrue(text(top, R.id.msg_time).matches(TODAY + " \\d\\d:\\d\\d"));
		// Exactly one unread message: the single one A sent.
		assertEquals("1", text(top, R.id.text_unread));

		// B opens it and answers.
		shadowOf(list).performItemClick(0);
		// The list passes the peer's mobile to the chat as friendmobile.
		Intent open = shadowOf(screenB).getNextStartedActivity();
		assertEquals(a, open.getStringExtra("friendmobile"));
		MessageViewActivity chatB = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
		send(chatB, "有空，下午见");
		assertEquals("[你好，周六有空吗, 有空，下午见]", texts((ListView) chatB.findViewById(R.id.chat_list)));

		// A sees the answer in the list and in the chat.
		MessageListActivity screenA = openList(a);
		ListView listA = (ListView) screenA.findViewById(R.id.list_message);
		assertEquals(b, text(row(listA, 0), R.id.msg_nick));
		assertEquals("有空，下午见", text(row(listA, 0), R.id.msg_content));
		shadowOf(listA).performItemClick(0);
		ActivityController<MessageViewActivity> again = Robolectric.buildActivity(MessageViewActivity.class, shadowOf(screenA).getNextStartedActivity()).setup();
		assertEquals("[你好，周六有空吗, 有空，下午见]", texts((ListView) again.get().findViewById(R.id.chat_list)));

		// Text left unsent is the conversation's draft, shown in the list and handed back to the chat.
		((EditText) again.get().findViewById(R.id.chat_input_et)).setText("那就周六");
		// Leaving with text typed, through the history button and then pause to destroy, stores
		// that text as the draft. The list row shows it with the draft prefix, and the next open
		// passes it as the draft extra.
		again.get().findViewById(R.id.btn_history).performClick();
		again.pause().stop().destroy();
		assertEquals("[草稿] 那就周六", text(row(listA, 0), R.id.msg_content));
		shadowOf(listA).performItemClick(0);
		assertEquals("那就周六", shadowOf(screenA).getNextStartedActivity().getStringExtra("draft"));
	}

	@Test
	public void listFromHomeTakesANewMessageToTheTopAndALongPressDeletesAConversation() throws Exception {
		String d = "13900001504", e = "13900001505", f = "13900001506";
		start(d);
		start(e);
		start(f);
		send(chat(d), "明天几点");
		send(chat(e), "收到报价了");
		start(d); // D has read it
		// F opens the list.
		MessageListActivity screen = openList(f);
		ListView list = (ListView) screen.findViewById(R.id.list_message);
		assertEquals("[收到报价了, 明天几点]", texts(list));

		// D answers from D's phone (straight through the IM service) while F's list is open.
		JMessageClient.login("skill_" + d, IM_PASSWORD, null);
		// IM accounts are named skill_ plus the mobile. The message goes from D to F, the looper
		// is idled to deliver it, and F logs back in so the open list is F's again.
		JMessageClient.sendMessage(JMessageClient.createSingleTextMessage("skill_" + f, "九点"));
		shadowOf(screen.getMainLooper()).idle();
		JMessageClient.login("skill_" + f, IM_PASSWORD, null);
		AppTest.waitFor("the new message", () -> "九点".equals(text(row(list, 0), R.id.msg_content)));
		assertEquals("[九点, 收到报价了]", texts(list));
		assertEquals(d, text(row(list, 0), R.id.msg_nick));

		// A long press on it offers to delete it.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		// The long press shows a dialog titled with the peer. Its delete row removes the
		// conversation from the list and from the client, and closes the dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(d, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		dialog.findViewById(R.id.delete_conv_ll).performClick();
		assertEquals("[收到报价了]", texts(list));
		assertFalse(dialog.isShowing());
		assertNull(JMessageClient.getSingleConversation("skill_" + d));
	}

	@Test
	public void tappingAChatNotificationOpensTheChatWithItsSender() throws Exception {
		String g = "13900001507", h = "13900001508";
		start(h);
		start(g);
		send(chat(h), "请确认订单");
		// H's app starts: the message waiting for H comes with a notification.
		start(h);
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// One notification for the waiting message, while the conversation still counts it as
		// unread.
		assertEquals(1, shown.size());
		assertEquals(1, JMessageClient.getSingleConversation("skill_" + g).getUnReadMsgCnt());

		// Sending the content intent starts the chat with the sender's mobile as friendmobile and
		// clears the unread count.
		shown.get(0).contentIntent.send();
		AppTest.waitFor("the chat", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(g, open.getStringExtra("friendmobile"));
		assertEquals(0, JMessageClient.getSingleConversation("skill_" + g).getUnReadMsgCnt());
		MessageViewActivity chat = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
		assertEquals("[请确认订单]", texts((ListView) chat.findViewById(R.id.chat_list)));
	}

	@Test
	public void timeLabelsCountWholeDays() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar now = Calendar.getInstance();
		Calendar at = Calendar.getInstance();
		// Today at 05:30: getTime puts a space after the period, while getDetailTime does not.
		at.set(Calendar.HOUR_OF_DAY, 5);
		at.set(Calendar.MINUTE, 30);
		assertEquals("凌晨 05:30", new TimeFormat(context, at.getTimeInMillis()).getTime());
		assertEquals("凌晨05:30", new TimeFormat(context, at.getTimeInMillis()).getDetailTime());

		at.add(Calendar.DAY_OF_MONTH, -1);
		at.set(Calendar.HOUR_OF_DAY, 15);
		// One day back at 15:30 is labelled yesterday, and the detailed form adds the period and
		// the time.
		assertEquals("昨天", new TimeFormat(context, at.getTimeInMillis()).getTime());
		assertEquals("昨天 下午15:30", new TimeFormat(context, at.getTimeInMillis()).getDetailTime());

		// Eight days ago is no weekday of this week; the same day of last month is not today.
		at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_MONTH, -8);
		// Both older dates must equal dateLabel, which changes format depending on whether the
		// year matches. The detailed check for a month back accepts either that label or the full
		// date.
		assertEquals(dateLabel(now, at), new TimeFormat(context, at.getTimeInMillis()).getTime());
		at = Calendar.getInstance();
		at.add(Calendar.MONTH, -1);
		assertEquals(dateLabel(now, at), new TimeFormat(context, at.getTimeInMillis()).getTime());
		String detail = new TimeFormat(context, at.getTimeInMillis()).getDetailTime();
		assertTrue(detail, detail.startsWith(dateLabel(now, at) + " ")
				|| detail.startsWith(new SimpleDateFormat("yyyy-MM-dd ", Locale.CHINA).format(at.getTime())));
	}

	// ---- helpers ----

	/** The label of an older message: month and day in this year, else the full format. */
	private static String dateLabel(Calendar now, Calendar at) {
		if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)) {
			// Calendar.MONTH counts from 0, hence the +1; March 7 becomes 3月7日. Dates in another
			// year use MM-dd HH:mm instead.
			return (at.get(Calendar.MONTH) + 1) + "月" + at.get(Calendar.DAY_OF_MONTH) + "日";
		}
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(at.getTime());
	}

	/** A fresh app start for the member (IM started as SkillApplication starts it), on the home tab. */
	private MainActivity start(String mobile) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Initialising the client and registering the receiver again on every call makes each call
		// act as a fresh launch for this member.
		JMessageClient.init(app);
		new NotificationClickEventReceiver(app);
		AppTest.signIn(app, mobile, PW);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper runs the work posted during setup before the caller continues.
		shadowOf(main.getMainLooper()).idle();
		return main;
	}

	/** A fresh app start for the member, with the conversation list opened from the home page's "more" popup. */
	private MessageListActivity openList(String mobile) throws Exception {
		MainActivity main = start(mobile);
		main.findViewById(R.id.btn_more).performClick();
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The message entry sits in the popup the more button opens; clicking it starts the list
		// screen.
		more.getContentView().findViewById(R.id.btn_home_message).performClick();
		MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waits until the client reports a signed-in user before the list is read.
		AppTest.waitFor("IM login", () -> JMessageClient.getMyInfo() != null);
		return screen;
	}

	/** The chat opened from a skill of the seller's, with the skill page's chat button. */
	private MessageViewActivity chatFromSkillPage(String seller) throws Exception {
		// A skill owned by the seller with the fields the page reads. The id Backend returns
		// becomes the infoid extra.
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("title", "上门修电脑");
		fields.put("price", "50");
		fields.put("unit", "次");
		fields.put("categoryid", "23");
		fields.put("xnum", "39.9087");
		fields.put("ynum", "116.3975");
		fields.put("content", "当天上门");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductViewActivity.class);
		intent.putExtra("infoid", Backend.addProduct(seller, fields));
		final ProductViewActivity page = Robolectric.buildActivity(ProductViewActivity.class, intent).setup().get();
		// The test waits until the chat button has a listener, because clicking earlier would
		// start nothing.
		AppTest.waitFor("the skill page", () -> page.findViewById(R.id.btn_product_link).hasOnClickListeners());
		page.findViewById(R.id.btn_product_link).performClick();
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(seller, open.getStringExtra("friendmobile"));
		return Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
	}

	/** The chat with peer, opened as the skill page opens it. */
	private MessageViewActivity chat(String peer) {
		// The same extras the skill page sends. Friendid 0 and an empty thumb are enough to open
		// the chat.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageViewActivity.class);
		intent.putExtra("friendid", "0");
		intent.putExtra("friendmobile", peer);
		intent.putExtra("friendnick", peer);
		intent.putExtra("friendthumb", "");
		return Robolectric.buildActivity(MessageViewActivity.class, intent).setup().get();
	}

	private void send(MessageViewActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.chat_input_et)).setText(text);
		chat.findViewById(R.id.send_msg_layout).performClick();
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		AppTest.waitFor("the message sent", () -> {
			// The newest message is the adapter's last row. Its send status view becomes GONE once
			// sending has finished.
			View last = row(list, list.getAdapter().getCount() - 1);
			return last.findViewById(R.id.send_status_tv).getVisibility() == View.GONE;
		});
		// The input field is cleared after each send.
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_input_et)).getText().toString());
	}

	private static View row(ListView list, int position) {
		// Renders the row through the adapter with no view to reuse, so any position can be read,
		// not only laid-out children.
		return list.getAdapter().getView(position, null, list);
	}

	/** The message text of each row, top to bottom. */
	private static String texts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(text(row(list, i), R.id.msg_content));
		}
		// Returned as a List's toString, for example [a, b], which the tests compare as one
		// string.
		return out.toString();
	}
}
