// Stand-in for the JMessage SDK's MessageDirect (cn.jpush.im.android.api.enums.MessageDirect):
// whether a message was sent by this account or received by it.
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
	send,
	receive
}
