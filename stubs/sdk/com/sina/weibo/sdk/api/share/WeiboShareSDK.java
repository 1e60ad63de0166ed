// Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share.WeiboShareSDK).
// There is no Weibo app to hand over to: sendRequest completes on the main thread as if the user had
// signed in and shared: the listener (when given) gets the token Bundle of WeiboToken, then the
// activity, when it is an IWeiboHandler.Response, gets a response with ErrorCode.ERR_OK.
// handleWeiboResponse reads a result from intent extras "weibo.errCode" / "weibo.errMsg" / "weibo.transaction".
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.WeiboToken;
import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {

	private static final String EXTRA_ERR_CODE = "weibo.errCode";
	private static final String EXTRA_ERR_MSG = "weibo.errMsg";
	private static final String EXTRA_TRANSACTION = "weibo.transaction";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new Api();
	}

	private static final class Api implements IWeiboShareAPI {

		@Override
		public boolean registerApp() {
			return true;
		}

		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
			resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
			resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
			handler.onResponse(resp);
			return true;
		}

		@Override
		public boolean sendRequest(final Activity activity, final SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, final WeiboAuthListener listener) {
			// request.multiMessage, authInfo and token are never read in this stub and nothing is
			// posted, while the Weibo SDK posts the message through Weibo.
			final Bundle values = WeiboToken.grant();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onComplete(values);
					}
					if (activity instanceof IWeiboHandler.Response) {
						BaseResponse resp = new BaseResponse();
						resp.errCode = WBConstants.ErrorCode.ERR_OK;
						resp.errMsg = "";
						resp.transaction = request.transaction;
						((IWeiboHandler.Response) activity).onResponse(resp);
					}
				}
			});
			return true;
		}
	}
}
