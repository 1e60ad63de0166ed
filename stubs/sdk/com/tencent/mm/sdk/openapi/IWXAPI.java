// Stand-in for the WeChat open SDK's IWXAPI (com.tencent.mm.sdk.openapi.IWXAPI).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands the request to WeChat, whose answer comes back to the app's wxapi.WXEntryActivity. */
	boolean sendReq(BaseReq req);

	/** Reads WeChat's answer from the intent WXEntryActivity was started with and gives it to handler.onResp. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
