// Stand-in for the JMessage SDK's ContentType (cn.jpush.im.android.api.enums.ContentType).
package cn.jpush.im.android.api.enums;

public enum ContentType {
	text
}
