// Stand-in for the JMessage SDK's ConversationType (cn.jpush.im.android.api.enums.ConversationType).
package cn.jpush.im.android.api.enums;

public enum ConversationType {
	single,
	group
}
