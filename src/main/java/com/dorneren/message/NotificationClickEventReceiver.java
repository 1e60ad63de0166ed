/*
 * Opens the chat screen when the user taps a JMessage notification for a single chat. The
 * constructor registers with JMessageClient, so onEvent receives taps from the moment the object
 * is built, and the stored context launches the activity.
 */
package com.dorneren.message;

import android.content.Context;
import android.content.Intent;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.dorneren.utils.LogUtils;

public class NotificationClickEventReceiver {

	private Context mContext;

	public NotificationClickEventReceiver(Context context) {
		this.mContext = context;
		JMessageClient.registerEventReceiver(this);
	}

	public void onEvent(NotificationClickEvent notificationClickEvent) {
		LogUtils.d("SkillIM", "[onEvent] NotificationClickEvent !!!!");
		if (notificationClickEvent == null) {
			LogUtils.w("SkillIM", "[onNotificationClick] message is null");
		} else {
			try {
			 Message msg = notificationClickEvent.getMessage(); //获取通知点击事件的消息对象msg
				
				if (msg != null) {
					UserInfo userinfo=(UserInfo) msg.getTargetInfo();// 获取消息的目标用户信息
					String username = userinfo.getUserName();// 获取对方用户名
					LogUtils.w("SkillIM", "userid:" + username);
					// 根据用户名获取单聊Conversation
					Conversation conv = JMessageClient
							.getSingleConversation(username);
					// The conversation is fetched before the type check but used only for single
					// chats, where its unread count is cleared before the chat opens.
					ConversationType type = msg.getTargetType();
					if (type == ConversationType.single) {
						Intent notificationIntent = new Intent(mContext,MessageViewActivity.class);

						notificationIntent.putExtra("friendmobile", username.replace("skill_", ""));
						// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP
						// closes activities above an existing MessageViewActivity.
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						conv.resetUnreadCount();
						mContext.startActivity(notificationIntent);

					} 
				}
			} catch (Exception e) {
				// Any exception from the lookups, cast or launch is printed and the tap is
				// otherwise dropped.
				e.printStackTrace();
			}
		}
	}
}
