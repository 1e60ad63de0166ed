// Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api.JPushInterface).
// init() gives this install a registration id, kept in SharedPreferences and made once, and then
// hands it to the app the way the push service does: a broadcast with the REGISTRATION action,
// addressed to the app's own package. Pushes themselves are broadcasts with the actions and extras below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPush";
	private static final String PREFS = "jpush_registration";
	private static final String KEY_ID = "registration_id";

	private static boolean debugMode;

	public static void init(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regId = prefs.getString(KEY_ID, null);
		if (regId == null || regId.length() == 0) {
			regId = newRegistrationId();
			prefs.edit().putString(KEY_ID, regId).commit();
		}
		if (debugMode) {
			Log.d(TAG, "registration id " + regId);
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.setPackage(app.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		app.sendBroadcast(intent);
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * The id this install was registered under, or "" before init() has registered it.
	 */
	public static String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getString(KEY_ID, "");
	}

	private static String newRegistrationId() {
		final String digits = "0123456789abcdef";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 19; i++) {
			sb.append(digits.charAt(random.nextInt(digits.length())));
		}
		return sb.toString();
	}
}
