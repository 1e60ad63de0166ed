// Stand-in for the QQ open SDK's Tencent (com.tencent.tauth.Tencent).
// There is no QQ app to hand over to: login() completes on the main thread as if the user had
// approved, with a JSON holding openid and access_token (system properties qq.openid, default
// "qq-openid-1", and qq.token, default "qq-token-1") and the other fields a QQ login answer has;
// shareToQQ() completes as shared. Nothing comes back through onActivityResult.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final QQToken token;

	private Tencent(String appId) {
		this.token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		final JSONObject answer = new JSONObject();
		try {
			answer.put("ret", 0);
			answer.put("openid", System.getProperty("qq.openid", "qq-openid-1"));
			answer.put("access_token", System.getProperty("qq.token", "qq-token-1"));
			answer.put("expires_in", "7776000");
			answer.put("pay_token", "pay-" + System.getProperty("qq.token", "qq-token-1"));
			answer.put("pf", "openmobile_android");
			answer.put("pfkey", "pfkey-" + System.getProperty("qq.openid", "qq-openid-1"));
			answer.put("msg", "");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(answer);
			}
		});
		return 0;
	}

	public void logout(Context context) {
		token.setAccessToken(null, "0");
		token.setOpenId(null);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken() {
		return token;
	}

	/**
	 * params is never read in this stub and every share completes with ret 0, while QQ shares the
	 * title, summary and URLs that params holds.
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					JSONObject answer = new JSONObject();
					try {
						answer.put("ret", 0);
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					listener.onComplete(answer);
				}
			}
		});
	}

	/** Results are delivered directly by login/shareToQQ, so no activity result is ever QQ's. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	/**
	 * Empty in this stub, unlike the QQ SDK, where it gives the login answer carried by data to
	 * listener.
	 */
	public static void handleResultData(Intent data, IUiListener listener) {
	}
}
