// Stand-in for the JMessage SDK's MessageEvent (cn.jpush.im.android.api.event.MessageEvent):
// a message received by the logged-in account.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class MessageEvent {

	private final Message message;

	public MessageEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
