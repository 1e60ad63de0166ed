/*
 * Holds the app-wide helpers built on one SharedPreferences file. getAppUser combines device
 * details with the member string saved under PREF_MEMBER, which is DES-decrypted and split by
 * parseMember. getBaseParams turns that member into identity fields. postInBackground merges those
 * fields with the request fields and hands them to HttpUtils.post off the main thread. The
 * remaining methods are independent helpers for dialogs, input checks, hashing, bitmaps and device
 * info.
 */
package com.dorneren.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorneren.app.AppUserEntity;
import com.dorneren.app.R;

import org.json.JSONObject;

/**
 * Shared helpers: saved settings, the signed-in member, request base params, dialogs, checks.
 */
public class Utils {

	/** The one preferences file of the app. */
	private static final String PREFS_NAME = "dorneren";
	/** Pref holding DES("[logintype=..&openid=..&]mobile=..&userpwd=..&nick=..&thumb=..", DES_KEY). */
	private static final String PREF_MEMBER = "dorneren_member";
	/** The app's fixed DES key for the saved member (only its first 8 bytes count). */
	private static final String DES_KEY = "Dorneren#2017";
	/** The keys of the saved member string. */
	private static final String[] MEMBER_KEYS = { "logintype", "openid", "mobile", "userpwd", "nick", "thumb" };

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static void setAppSaveInfo(Context context, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes to disk before it returns, so a read that follows sees the new value.
		prefs.edit().putString(key, value).commit();
	}

	/** The saved value, or "" when nothing is saved under key. */
	public static String getAppSaveInfo(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, "");
	}

	/**
	 * A new entity with the device fields and the DES key, plus the member decoded from the pref
	 * "dorneren_member" when one is saved. Never null.
	 */
	public static AppUserEntity getAppUser(Context context) {
		AppUserEntity user = new AppUserEntity();
		user.setDeskey(DES_KEY);
		// A null ANDROID_ID is stored as an empty device id.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		user.setDeviceId(androidId == null ? "" : androidId);
		user.setVersion(Build.VERSION.RELEASE);
		user.setModel(Build.MODEL);
		user.setManufacturer(Build.MANUFACTURER);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		user.setWidth(dm.widthPixels);
		user.setHeight(dm.heightPixels);

		// With an empty pref no member setter runs, so the entity carries only the device fields.
		String saved = getAppSaveInfo(context, PREF_MEMBER);
		if (!isEmpty(saved)) {
			// If decryption or parsing fails, the error is printed and the entity is returned with
			// whatever was set before the failure.
			try {
				Map<String, String> member = parseMember(DesUtils.decrypt(saved, DES_KEY));
				// A key missing from the saved string yields null from member.get.
				user.setLogintype(member.get("logintype"));
				user.setOpenId(member.get("openid"));
				user.setMobile(member.get("mobile"));
				user.setPassword(member.get("userpwd"));
				user.setNick(member.get("nick"));
				user.setThumb(member.get("thumb"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Splits the saved member string. The writers join raw values with '&' (no URL encoding), so a
	 * '&' only starts a new field when a known key and '=' follow it; the literal "null" (a null
	 * concatenated by a writer) reads as null.
	 */
	private static Map<String, String> parseMember(String text) {
		Map<String, String> result = new HashMap<String, String>();
		String currentKey = null;
		StringBuilder value = new StringBuilder();
		// The -1 limit keeps trailing empty parts. For example, "mobile=1&nick=a&b&thumb=" gives
		// nick "a&b" and thumb "".
		for (String part : text.split("&", -1)) {
			String key = null;
			for (String k : MEMBER_KEYS) {
				// The '=' is part of the match, so a part such as "mobilephone" stays inside the
				// current value.
				if (part.startsWith(k + "=")) {
					key = k;
					break;
				}
			}
			if (key != null) {
				// A repeated key overwrites its earlier value in the map.
				if (currentKey != null) {
					result.put(currentKey, value.toString());
				}
				currentKey = key;
				value.setLength(0);
				value.append(part.substring(key.length() + 1));
			} else if (currentKey != null) {
				value.append('&').append(part);
			}
		}
		if (currentKey != null) {
			result.put(currentKey, value.toString());
		}
		// Setting values through entrySet is allowed here because no keys are added or removed.
		for (Map.Entry<String, String> entry : result.entrySet()) {
			if ("null".equals(entry.getValue())) {
				entry.setValue(null);
			}
		}
		return result;
	}

	/**
	 * A new mutable map with the member's identity: mobile and userpwd (the MD5 the login
	 * sends) when a member is signed in, and logintype and openid for a QQ/WeChat/Weibo member.
	 * user may be null (then the map is empty).
	 */
	public static Map<String, String> getBaseParams(AppUserEntity user) {
		Map<String, String> params = new HashMap<String, String>();
		if (user == null) {
			return params;
		}
		// A mobile member sends both mobile and the stored password; a null password is sent as an
		// empty string.
		if (!isEmpty(user.getMobile())) {
			params.put("mobile", user.getMobile());
			params.put("userpwd", user.getPassword() == null ? "" : user.getPassword());
		}
		// logintype is put even when it is null. A member with both a mobile and an openid sends
		// all four keys.
		if (!isEmpty(user.getOpenId())) {
			params.put("logintype", user.getLogintype());
			params.put("openid", user.getOpenId());
		}
		return params;
	}

	/**
	 * Posts the member's base params plus fields (may be null) to url on a thread of its own; the
	 * handler then gets a message (what 0) whose obj is the JSON reply, or null when the request
	 * failed.
	 */
	public static void postInBackground(final AppUserEntity user, final String url, final Map<String, String> fields,
			final Handler handler) {
		new Thread() {
			public void run() {
				JSONObject result = null;
				try {
					Map<String, String> queryDic = getBaseParams(user);
					// Fields are added after the base params, so a field named mobile, userpwd,
					// logintype or openid replaces the member's value.
					if (fields != null) {
						queryDic.putAll(fields);
					}
					result = HttpUtils.post(url, queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This line is reached on success and on failure alike, so the handler gets
				// exactly one message, delivered on its own looper's thread.
				handler.obtainMessage(0, result).sendToTarget();
			}
		}.start();
	}

	/** Dismisses the dialog when it is showing (it may be null). */
	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/** Dismisses the dialog when it is showing (it may be null), then toasts msg. */
	public static void showMessage(Context context, Dialog dialog, String msg) {
		dismiss(dialog);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** A not yet shown loading dialog with a turning icon and "加载中…". */
	public static Dialog createLoadingDialog(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) view.findViewById(R.id.img_loading);
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.loading_animation));
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		// The back key can cancel the dialog, but touching outside it cannot.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	/** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff"
				// rather than a sign-extended value.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this only wraps checked
			// exceptions that are not expected to occur.
			throw new RuntimeException(e);
		}
	}

	/** An 11-digit mainland mobile number starting with 1. */
	public static boolean isMobile(String str) {
		// matches() requires the whole string to fit, so a leading "+" or a twelfth digit fails.
		return str != null && str.matches("1\\d{10}");
	}

	/** A non-negative decimal number such as 12, 0.5 or 99.00. */
	public static boolean isUDecmal(String str) {
		// ".5" and "5." both fail because digits are required on each side of the point.
		return str != null && str.matches("\\d+(\\.\\d+)?");
	}

	/** A non-negative integer. */
	public static boolean isUInt(String str) {
		return str != null && str.matches("\\d+");
	}

	/** A real date written yyyyMMdd, e.g. 19840223. */
	public static boolean isBirthday(String str) {
		// The 8-digit check runs first because parse() alone would also accept trailing text after
		// a valid date.
		if (str == null || !str.matches("\\d{8}")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Strict parsing rejects a date such as 20170230 instead of rolling it over into March.
		format.setLenient(false);
		try {
			format.parse(str);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/** Display length: a Chinese (non-ASCII) character counts 1, an ASCII character 0.5. */
	public static double getLength(String str) {
		double length = 0;
		if (str == null) {
			return length;
		}
		for (int i = 0; i < str.length(); i++) {
			// For example, "ab中" counts 0.5 + 0.5 + 1 = 2.0. Each UTF-16 unit is counted, so a
			// character outside the BMP counts 2.
			length += str.charAt(i) < 128 ? 0.5 : 1;
		}
		return length;
	}

	/** Puts the cursor after the last character. */
	public static void setEditTextCursorLocation(EditText editText) {
		editText.setSelection(editText.getText().length());
	}

	/** The JPush registration id of this device. */
	public static String getJPushId(Context context) {
		return JPushInterface.getRegistrationID(context);
	}

	/** Now, in Unix seconds. */
	public static long getTime() {
		// Integer division drops the milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package that cannot be found gives an empty name instead of an exception.
			return "";
		}
	}

	/** A new bitmap of src scaled to width x height (src is left as it is). */
	public static Bitmap zoomBitmap(Bitmap src, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// A null source rect draws all of src, stretched to fill the target without keeping its
		// aspect ratio; the filter flag smooths the scaling.
		canvas.drawBitmap(src, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** Writes the bitmap as a JPEG file at path, creating its folder; errors are only logged. */
	public static void saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		// If the folder still cannot be made, the FileOutputStream below throws and the error is
		// printed.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing in finally releases the file even when compress or flush fails.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
