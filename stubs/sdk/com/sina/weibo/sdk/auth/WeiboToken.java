// Part of the Weibo SDK stand-in (no counterpart in the SDK): the token a Weibo sign-in grants,
// from system properties weibo.uid (default "weibo-uid-1"), weibo.token (default "weibo-token-1")
// and weibo.phone (default "").
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public final class WeiboToken {

	private WeiboToken() {
	}

	public static Bundle grant() {
		String token = System.getProperty("weibo.token", "weibo-token-1");
		Bundle values = new Bundle();
		values.putString("uid", System.getProperty("weibo.uid", "weibo-uid-1"));
		values.putString("access_token", token);
		values.putString("refresh_token", "refresh-" + token);
		values.putString("expires_in", "157679999");
		values.putString("phone_num", System.getProperty("weibo.phone", ""));
		return values;
	}
}
