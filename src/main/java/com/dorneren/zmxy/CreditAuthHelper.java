/*
 * Starts a Zhima credit authorisation. The shared CreditApp instance is fetched for the
 * application context, then authenticate runs from the given activity with null in the third
 * position, and the result arrives through listener.
 */
package com.dorneren.zmxy;

import android.app.Activity;

import com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp;
import com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener;

import java.util.Map;

/**
 * Starts a Zhima credit authorisation with the server-signed appId, params and sign.
 */
public class CreditAuthHelper {

	public static void creditAuth(Activity activity, String appId, String params, String sign,
			Map<String, String> extParams, ICreditListener listener) {
		CreditApp creditApp = CreditApp.getOrCreateInstance(activity.getApplicationContext());
		creditApp.authenticate(activity, appId, null, params, sign, extParams, listener);
	}
}
