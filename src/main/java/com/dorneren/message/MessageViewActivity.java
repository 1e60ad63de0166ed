/*
 * Runs a text chat with the IM user named "skill_" followed by the friendmobile extra. messages
 * backs ChatAdapter. loadMessages refills it from the conversation on resume, after IM login
 * through updateim, and when a message from this user arrives. send appends its message directly.
 * The first send creates the conversation and posts a StringEvent. onPause posts the input text as
 * a DraftEvent. The IM event receiver is registered only between onResume and onPause.
 */
package com.dorneren.message;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Text chat with the IM user "skill_" + friendmobile. Extras: friendmobile, friendnick (the title;
 * the conversation's title when absent) and draft (the text left unsent last time). Avatars come
 * from the IM profiles, so friendid and friendthumb are not needed.
 */
public class MessageViewActivity extends BaseActivity {
	/** A message more than this long after the one above it shows its time. */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private TextView head_title;
	private ListView chat_list;
	private EditText chat_input_et;
	private LinearLayout send_msg_layout;

	private String targetName;
	private String friendnick;
	/**
	 * The conversation stays null until one exists; it is looked up lazily and then cached.
	 */
	private Conversation conv;
	private final List<Message> messages = new ArrayList<Message>();
	private ChatAdapter adapter;

	@Override
	public void initialize() {
		// The views and the adapter are set up before super.initialize at the end, because
		// loadMessages, which updateim runs, uses them.
		Bundle bundle = getIntent().getExtras();
		String friendmobile = null;
		String draft = null;
		if (bundle != null) {
			friendmobile = bundle.getString("friendmobile");
			friendnick = bundle.getString("friendnick");
			draft = bundle.getString("draft");
		}
		// A missing mobile gives the bare name "skill_".
		targetName = "skill_" + (friendmobile == null ? "" : friendmobile);

		head_title = (TextView) findViewById(R.id.head_title);
		// Without a nick the title is the mobile number; loadMessages may later replace it with
		// the conversation's title.
		head_title.setText(Utils.isEmpty(friendnick) ? friendmobile : friendnick);
		chat_list = (ListView) findViewById(R.id.chat_list);
		adapter = new ChatAdapter();
		chat_list.setAdapter(adapter);
		chat_input_et = (EditText) findViewById(R.id.chat_input_et);
		if (!Utils.isEmpty(draft)) {
			chat_input_et.setText(draft);
			// Putting the cursor at the end lets the member continue the draft.
			chat_input_et.setSelection(draft.length());
		}
		send_msg_layout = (LinearLayout) findViewById(R.id.send_msg_layout);
		send_msg_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});

		// Logs in to IM when needed; updateim() below then loads the conversation.
		super.initialize();
		checklogin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_view);
		initialize();
	}

	/** Called by BaseActivity once IM is logged in. */
	@Override
	public void updateim() {
		super.updateim();
		loadMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receiving events only while visible keeps onEvent from refreshing a paused screen. The
		// reload then picks up anything that arrived while the screen was paused.
		JMessageClient.registerEventReceiver(this);
		loadMessages();
	}

	@Override
	protected void onPause() {
		JMessageClient.unRegisterEventReceiver(this);
		// The conversation lists keep what was left unsent as this conversation's draft.
		Conversation current = JMessageClient.getSingleConversation(targetName);
		if (current != null) {
			EventBus.getDefault().post(new Event.DraftEvent(targetName, current.getTargetAppKey(),
					chat_input_et.getText().toString()));
		}
		super.onPause();
	}

	/** Shows the conversation's messages, oldest first, and marks them read. */
	private void loadMessages() {
		if (conv == null) {
			conv = JMessageClient.getSingleConversation(targetName);
		}
		messages.clear();
		if (conv != null) {
			messages.addAll(conv.getAllMessage());
			// Resetting the unread count clears the badge on the conversation list.
			conv.resetUnreadCount();
			if (Utils.isEmpty(friendnick)) {
				head_title.setText(conv.getTitle());
			}
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message; an empty list gives position -1.
		chat_list.setSelection(adapter.getCount() - 1);
	}

	private void send() {
		String text = chat_input_et.getText().toString();
		// Whitespace-only input is not sent, but any other text is sent as typed, spaces included.
		if (text.trim().length() == 0) {
			return;
		}
		if (conv == null) {
			conv = JMessageClient.getSingleConversation(targetName);
		}
		if (conv == null) {
			// If no conversation can be created, the not-logged-in message (871300) is shown and
			// nothing is sent.
			conv = Conversation.createSingleConversation(targetName);
			if (conv == null) {
				HandleResponseCode.onHandle(this, 871300, false);
				return;
			}
			// StringEvent is posted only when this send created the conversation.
			EventBus.getDefault().post(new Event.StringEvent(targetName, conv.getTargetAppKey()));
		}
		Message msg = conv.createSendMessage(new TextContent(text));
		msg.setOnSendCompleteCallback(new BasicCallback() {
			@Override
			public void gotResult(final int status, String desc) {
				// The callback may arrive off the UI thread. Refreshing there shows the final send
				// status, and a failure also shows a toast.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (status != 0) {
							HandleResponseCode.onHandle(MessageViewActivity.this, status, false);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		JMessageClient.sendMessage(msg);
		chat_input_et.setText("");
		// The message is appended locally instead of reloading, and it shows as sending until the
		// callback arrives.
		messages.add(msg);
		adapter.notifyDataSetChanged();
		chat_list.setSelection(adapter.getCount() - 1);
	}

	/** A message has arrived; it is shown when it belongs to this chat. */
	public void onEvent(MessageEvent event) {
		final Message msg = event.getMessage();
		UserInfo target = (UserInfo) msg.getTargetInfo();
		// Only messages whose target username equals targetName are shown; others are left for
		// other screens.
		if (target == null || !targetName.equals(target.getUserName())) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadMessages();
			}
		});
	}

	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep reused rows on the right layout: 0 for sent messages, 1 for
			// received ones.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return messages.get(position).getDirect() == MessageDirect.send ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message msg = messages.get(position);
			boolean sent = msg.getDirect() == MessageDirect.send;
			if (convertView == null) {
				convertView = LayoutInflater.from(MessageViewActivity.this).inflate(
						sent ? R.layout.chat_item_send_text : R.layout.chat_item_receive_text, null);
			}
			TextView send_time_txt = (TextView) convertView.findViewById(R.id.send_time_txt);
			ImageView avatar_iv = (ImageView) convertView.findViewById(R.id.avatar_iv);
			TextView msg_content = (TextView) convertView.findViewById(R.id.msg_content);

			// The time shows on the first row and after any gap over five minutes. For example,
			// 10:00 then 10:06 shows a time, but 10:00 then 10:05 exactly does not.
			if (position == 0 || msg.getCreateTime() - messages.get(position - 1).getCreateTime() > TIME_GAP) {
				send_time_txt.setText(new TimeFormat(MessageViewActivity.this, msg.getCreateTime()).getDetailTime());
				send_time_txt.setVisibility(View.VISIBLE);
			} else {
				send_time_txt.setVisibility(View.GONE);
			}

			msg_content.setText(msg.getContent() instanceof TextContent ? ((TextContent) msg.getContent()).getText() : "[消息]");

			UserInfo from = msg.getFromUser();
			// The avatar is the sender's, so sent rows show the member's own picture.
			File avatar = from == null ? null : from.getAvatarFile();
			if (avatar != null && avatar.exists()) {
				avatar_iv.setImageBitmap(BitmapFactory.decodeFile(avatar.getAbsolutePath()));
			} else {
				avatar_iv.setImageResource(R.drawable.member_defaultthumb);
			}

			// Only the sent layout has the status label, which shows for failed and in-progress
			// sends.
			if (sent) {
				TextView send_status_tv = (TextView) convertView.findViewById(R.id.send_status_tv);
				if (msg.getStatus() == MessageStatus.send_fail) {
					send_status_tv.setText("发送失败");
					send_status_tv.setVisibility(View.VISIBLE);
				} else if (msg.getStatus() == MessageStatus.send_going) {
					send_status_tv.setText("发送中");
					send_status_tv.setVisibility(View.VISIBLE);
				} else {
					send_status_tv.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
}
