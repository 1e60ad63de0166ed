// Stand-in for the Weibo SDK's WeiboAuthListener (com.sina.weibo.sdk.auth.WeiboAuthListener).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** values holds the token: uid, access_token, refresh_token, expires_in (seconds), phone_num. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
