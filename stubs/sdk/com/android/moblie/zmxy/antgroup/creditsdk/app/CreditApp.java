// Stand-in for the Zhima (Sesame) credit SDK's CreditApp (com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp).
// There is no Alipay / Zhima app to hand over to: authenticate() completes on the main thread as if
// the user had authorised, giving the listener a Bundle with the "params" and "sign" it was given.
// Missing appId, params or sign is an error (a Bundle with "error").
package com.android.moblie.zmxy.antgroup.creditsdk.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class CreditApp {

	private static CreditApp instance;

	private CreditApp() {
	}

	public static synchronized CreditApp getOrCreateInstance(Context context) {
		if (instance == null) {
			instance = new CreditApp();
		}
		return instance;
	}

	/** merchantId may be null; extParams are passed on untouched. */
	public void authenticate(Context context, String appId, String merchantId, String params, String sign,
			Map<String, String> extParams, final ICreditListener listener) {
		final Bundle result = new Bundle();
		final boolean ok = !isEmpty(appId) && !isEmpty(params) && !isEmpty(sign);
		if (ok) {
			result.putString("params", params);
			result.putString("sign", sign);
		} else {
			result.putString("error", "appId, params and sign are required");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.onComplete(result);
				} else {
					listener.onError(result);
				}
			}
		});
	}

	/** Results are delivered directly by authenticate, so no activity result is ever Zhima's. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
