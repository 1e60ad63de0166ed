/*
 * Entry screen the WeChat SDK opens with its replies: it hands the launching intent to the SDK,
 * which calls back onReq or onResp, and the screen closes itself whether or not a reply was found.
 */
package com.dorneren.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorneren.auth.WeChatLoginActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's replies (<package>.wxapi.WXEntryActivity). A successful sign-in
 * (SendAuth.Resp, errCode ERR_OK) goes on to WeChatLoginActivity with its code in "wechatcode";
 * every reply then closes this screen.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	// The app id LoginActivity registers with.
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		// handleIntent returns false when the intent holds nothing the SDK recognises; the screen
		// then closes at once.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so getIntent returns the latest reply.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Cancelled, refused or non-sign-in replies start nothing and only close the screen.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			Intent intent = new Intent(this, WeChatLoginActivity.class);
			intent.putExtra("wechatcode", ((SendAuth.Resp) resp).code);
			startActivity(intent);
		}
		finish();
	}
}
