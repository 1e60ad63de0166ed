// Stand-in for the JMessage SDK's Conversation (cn.jpush.im.android.api.model.Conversation): one
// account's single chat with another account, held by the in-process IM service (see ImService).
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;

public class Conversation {

	final ImService.Account owner;
	final String targetName;
	final String id;
	/** Oldest first. */
	final List<Message> messages = new ArrayList<Message>();
	int unread;
	long lastMsgDate;

	Conversation(ImService.Account owner, String targetName) {
		this.owner = owner;
		this.targetName = targetName;
		this.id = UUID.randomUUID().toString();
		this.lastMsgDate = System.currentTimeMillis();
	}

	/** The logged-in account's single conversation with username, made when there is none; null when logged out. */
	public static Conversation createSingleConversation(String username) {
		return ImService.createSingleConversation(username);
	}

	public static Conversation createSingleConversation(String username, String appKey) {
		return ImService.createSingleConversation(username);
	}

	public String getId() {
		return id;
	}

	public ConversationType getType() {
		return ConversationType.single;
	}

	/** The other account's user name. */
	public String getTargetId() {
		return targetName;
	}

	/** The other account's profile, a UserInfo. */
	public Object getTargetInfo() {
		return ImService.userInfo(targetName);
	}

	public String getTargetAppKey() {
		return ImService.appKey();
	}

	/** The other account's nickname, or its user name when it has none. */
	public String getTitle() {
		UserInfo info = ImService.userInfo(targetName);
		String nick = info.getNickname();
		return nick == null || nick.length() == 0 ? targetName : nick;
	}

	/** The newest message, or null when there is none. */
	public Message getLatestMessage() {
		synchronized (ImService.LOCK) {
			return messages.isEmpty() ? null : messages.get(messages.size() - 1);
		}
	}

	/** Received messages not yet read (see resetUnreadCount). */
	public int getUnReadMsgCnt() {
		synchronized (ImService.LOCK) {
			return unread;
		}
	}

	/** Time of the newest message in milliseconds (the creation time while there is none). */
	public long getLastMsgDate() {
		synchronized (ImService.LOCK) {
			return lastMsgDate;
		}
	}

	public boolean resetUnreadCount() {
		synchronized (ImService.LOCK) {
			unread = 0;
			return true;
		}
	}

	/** Every message, oldest first. */
	public List<Message> getAllMessage() {
		synchronized (ImService.LOCK) {
			return new ArrayList<Message>(messages);
		}
	}

	/**
	 * Up to limit messages, NEWEST FIRST, skipping the offset newest ones: (0, 20) gives the 20 latest
	 * with index 0 the latest; (20, 20) the 20 before them.
	 */
	public List<Message> getMessagesFromNewest(int offset, int limit) {
		synchronized (ImService.LOCK) {
			List<Message> list = new ArrayList<Message>();
			for (int i = messages.size() - 1 - offset; i >= 0 && list.size() < limit; i--) {
				list.add(messages.get(i));
			}
			return list;
		}
	}

	/** A message from this account to the other one, added to the conversation; JMessageClient.sendMessage sends it. */
	public Message createSendMessage(MessageContent content) {
		synchronized (ImService.LOCK) {
			Message msg = new Message(ImService.nextMessageId(), this, content, owner.userName, System.currentTimeMillis(), MessageDirect.send);
			messages.add(msg);
			lastMsgDate = msg.createTime;
			return msg;
		}
	}

	@Override
	public String toString() {
		return "Conversation{" + owner.userName + " -> " + targetName + ", messages=" + messages.size() + ", unread=" + unread + "}";
	}
}
