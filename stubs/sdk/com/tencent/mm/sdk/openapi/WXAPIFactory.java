// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.sdk.openapi.WXAPIFactory).
// The IWXAPI made here plays the WeChat app too: WeChat counts as installed, and sendReq answers at
// once the way WeChat would, by starting <appPackage>.wxapi.WXEntryActivity with the response in the
// intent extras: for SendAuth.Req a SendAuth.Resp with errCode 0 and the code from system property
// wechat.code (default "wechat-code-1"); for SendMessageToWX.Req a SendMessageToWX.Resp with errCode 0.
// handleIntent rebuilds that response from the extras and calls handler.onResp.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	private static final String EXTRA_COMMAND = "wxapi.command";
	private static final String EXTRA_ERR_CODE = "wxapi.errCode";
	private static final String EXTRA_ERR_STR = "wxapi.errStr";
	private static final String EXTRA_TRANSACTION = "wxapi.transaction";
	private static final String EXTRA_OPEN_ID = "wxapi.openId";
	private static final String EXTRA_AUTH_CODE = "wxapi.auth.code";
	private static final String EXTRA_AUTH_STATE = "wxapi.auth.state";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// checkSignature is ignored in this stub; in the WeChat SDK it makes the API check the
		// installed WeChat app's signature.
		return new Api(context, appId);
	}

	private static final class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			Bundle answer = new Bundle();
			answer.putInt(EXTRA_COMMAND, req.getType());
			answer.putInt(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
			answer.putString(EXTRA_TRANSACTION, req.transaction);
			answer.putString(EXTRA_OPEN_ID, req.openId);
			if (req instanceof SendAuth.Req) {
				answer.putString(EXTRA_AUTH_CODE, System.getProperty("wechat.code", "wechat-code-1"));
				answer.putString(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
			} else if (!(req instanceof SendMessageToWX.Req)) {
				// Any request other than sign-in or sharing is refused with false in this stub,
				// while the WeChat SDK passes other request types, such as payment, on to WeChat.
				return false;
			}
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
			intent.putExtras(answer);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_COMMAND)) {
				return false;
			}
			BaseResp resp;
			int command = intent.getIntExtra(EXTRA_COMMAND, 0);
			if (command == ConstantsAPI.COMMAND_SENDAUTH) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
				auth.state = intent.getStringExtra(EXTRA_AUTH_STATE);
				resp = auth;
			} else if (command == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			resp.openId = intent.getStringExtra(EXTRA_OPEN_ID);
			handler.onResp(resp);
			return true;
		}
	}
}
