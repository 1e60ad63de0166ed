// Stand-in for the Weibo SDK's IWeiboShareAPI (com.sina.weibo.sdk.api.share.IWeiboShareAPI).
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {

	boolean registerApp();

	/** Gives a share result carried by the intent to handler; false when the intent carries none. */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);

	boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener);
}
