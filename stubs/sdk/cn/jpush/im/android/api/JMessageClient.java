// Stand-in for the JMessage IM SDK's JMessageClient (cn.jpush.im.android.api.JMessageClient).
// An in-process IM service (model.ImService holds the state): accounts with register / login / logout,
// the logged-in account's profile (nickname, avatar), other users' profiles, single conversations and
// text messages between accounts, unread counts, and events (MessageEvent, NotificationClickEvent)
// delivered to the receivers registered here by calling their public onEvent(...) methods.
// Status codes: 0 success; login 801003 unknown account, 801004 wrong password; 898001 account exists
// (register); 898002 user absent; 871300 not logged in; 871304 bad parameter.
// Callbacks and events run on the main thread.
package cn.jpush.im.android.api;

import android.content.Context;

import java.io.File;
import java.util.List;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.ImService;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {

	public static final int NOTI_MODE_NO_NOTIFICATION = 0;
	public static final int NOTI_MODE_DEFAULT = 1;

	private static boolean debugMode;

	private JMessageClient() {
	}

	/** Starts the client: nobody is logged in and no receiver is registered yet. */
	public static void init(Context context) {
		ImService.init(context);
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** NOTI_MODE_DEFAULT shows a notification for each received message; NOTI_MODE_NO_NOTIFICATION none. */
	public static void setNotificationMode(int mode) {
		ImService.setNotificationMode(mode);
	}

	/** Makes the account; it does not log in. */
	public static void register(String userName, String password, BasicCallback callback) {
		ImService.register(userName, password, callback);
	}

	/** Logs in (replacing whoever was logged in); messages received meanwhile then arrive as MessageEvents. */
	public static void login(String userName, String password, BasicCallback callback) {
		ImService.login(userName, password, callback);
	}

	public static void logout() {
		ImService.logout();
	}

	/** The logged-in account's profile, or null when nobody is logged in. */
	public static UserInfo getMyInfo() {
		return ImService.getMyInfo();
	}

	/** Saves the given field of info as the logged-in account's. */
	public static void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
		ImService.updateMyInfo(field, info, callback);
	}

	/** Stores a copy of the image file as the logged-in account's avatar. */
	public static void updateUserAvatar(File avatar, BasicCallback callback) {
		ImService.updateUserAvatar(avatar, callback);
	}

	public static void getUserInfo(String userName, GetUserInfoCallback callback) {
		ImService.getUserInfo(userName, callback);
	}

	/** The logged-in account's conversations, newest message first; null when nobody is logged in. */
	public static List<Conversation> getConversationList() {
		return ImService.getConversationList();
	}

	/** The logged-in account's conversation with userName, or null when there is none. */
	public static Conversation getSingleConversation(String userName) {
		return ImService.getSingleConversation(userName);
	}

	public static Conversation getSingleConversation(String userName, String appKey) {
		return ImService.getSingleConversation(userName);
	}

	/** There are no group chats: always null. */
	public static Conversation getGroupConversation(long groupId) {
		return null;
	}

	public static boolean deleteSingleConversation(String userName) {
		return ImService.deleteSingleConversation(userName);
	}

	public static boolean deleteSingleConversation(String userName, String appKey) {
		return ImService.deleteSingleConversation(userName);
	}

	/** A text message to userName, added to the conversation with userName (made if needed); null when logged out. */
	public static Message createSingleTextMessage(String userName, String text) {
		return ImService.createSingleTextMessage(userName, text);
	}

	/** Sends a message made by createSingleTextMessage or Conversation.createSendMessage; its send-complete callback gets the result. */
	public static void sendMessage(Message message) {
		ImService.sendMessage(message);
	}

	public static void registerEventReceiver(Object receiver) {
		ImService.registerEventReceiver(receiver);
	}

	public static void unRegisterEventReceiver(Object receiver) {
		ImService.unRegisterEventReceiver(receiver);
	}
}
