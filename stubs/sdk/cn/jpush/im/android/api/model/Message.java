// Stand-in for the JMessage SDK's Message (cn.jpush.im.android.api.model.Message): one message in one
// account's conversation. A sent message has a twin in the receiver's conversation.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.api.BasicCallback;

public class Message {

	final int id;
	final Conversation conv;
	final MessageContent content;
	final String fromName;
	final long createTime;
	final MessageDirect direct;
	MessageStatus status;
	BasicCallback sendCompleteCallback;
	/** A received message whose MessageEvent waits for its account to log in. */
	boolean eventPending;

	Message(int id, Conversation conv, MessageContent content, String fromName, long createTime, MessageDirect direct) {
		this.id = id;
		this.conv = conv;
		this.content = content;
		this.fromName = fromName;
		this.createTime = createTime;
		this.direct = direct;
		this.status = direct == MessageDirect.send ? MessageStatus.created : MessageStatus.receive_success;
	}

	public int getId() {
		return id;
	}

	public MessageContent getContent() {
		return content;
	}

	public ContentType getContentType() {
		return content.getContentType();
	}

	/** The sender's profile. */
	public UserInfo getFromUser() {
		return ImService.userInfo(fromName);
	}

	/** The conversation's other account (the receiver of a sent message, the sender of a received one), a UserInfo. */
	public Object getTargetInfo() {
		return ImService.userInfo(conv.targetName);
	}

	public String getTargetID() {
		return conv.targetName;
	}

	public ConversationType getTargetType() {
		return ConversationType.single;
	}

	/** Milliseconds since the epoch. */
	public long getCreateTime() {
		return createTime;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	public MessageStatus getStatus() {
		synchronized (ImService.LOCK) {
			return status;
		}
	}

	/** Called on the main thread when JMessageClient.sendMessage has finished with this message. */
	public void setOnSendCompleteCallback(BasicCallback callback) {
		synchronized (ImService.LOCK) {
			this.sendCompleteCallback = callback;
		}
	}

	@Override
	public String toString() {
		return "Message{id=" + id + ", from=" + fromName + ", target=" + conv.targetName + ", direct=" + direct + ", status=" + status + ", content=" + content + "}";
	}
}
