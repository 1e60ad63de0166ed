package com.dorneren.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.MainActivity;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.stub.server.Backend;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared by the tests: waits for the app's background work, signs a member in as the login screen
 * does, and reads, types into and drives the screens.
 */
public final class AppTest {

	private AppTest() {
	}

	/** Runs the main looper until done is true (the app's requests run on their own threads). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Starts the backend stand-in and registers a member with this mobile unless there is one. */
	public static void member(String mobile, String password) {
		Backend.start();
		if (Backend.memberId(mobile) == null) {
			Backend.addMember(mobile, password);
		}
	}

	/** A member of the backend stand-in, saved on the device as LoginFragment saves a login. */
	public static void signIn(Context context, String mobile, String password) throws Exception {
		member(mobile, password);
		String saved = "mobile=" + mobile + "&userpwd=" + Utils.getMD5(password) + "&nick=" + mobile + "&thumb=";
		saved = DesUtils.encrypt(saved, Utils.getAppUser(context).getDeskey());
		MainActivity.userMobile = saved;
		Utils.setAppSaveInfo(context, "dorneren_member", saved);
	}

	/** Fails when any request has reached the backend over plain HTTP: the app sends its member's identity over HTTPS only. */
	public static void assertAllOverHttps() {
		assertEquals(Collections.<String>emptyList(), Backend.plainHttpCalls());
	}

	/** The saved member string (dorneren_member), decrypted. */
	public static String plainSaved(Context context) throws Exception {
		return DesUtils.decrypt(Utils.getAppSaveInfo(context, "dorneren_member"), Utils.getAppUser(context).getDeskey());
	}

	/** The latest code the JSMS stand-in logged for the number, or null. */
	public static String smsCode(String mobile) {
		String code = null;
		Pattern p = Pattern.compile("phone=" + mobile + " code=(\\d+)");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMSSDK")) {
			Matcher m = p.matcher(item.msg);
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	/** A six-digit code that is not this one. */
	public static String wrong(String code) {
		return code.equals("000000") ? "111111" : "000000";
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Starts the screen the intent asks for, after checking that it is that screen. */
	public static <T extends Activity> T open(Intent intent, Class<T> screen) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Drags a row of the list half the list's width to the left, as a finger would. */
	public static void swipe(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		float dx = list.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 4; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - dx * step / 4, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A real JPEG of one colour in the app's external cache folder, as the picker returns one; returns its path. */
	public static String photo(String name, int width, int height, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getAbsolutePath();
	}

	/** Answers the photo picker the screen started for a result with these pictures. */
	public static void pick(Activity host, String... paths) {
		Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(PhotoPickerActivity.class.getName(), asked.getComponent().getClassName());
		Intent data = new Intent().putStringArrayListExtra("picker_result", new ArrayList<String>(Arrays.asList(paths)));
		shadowOf(host).receiveResult(asked, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the QR code in the bitmap. */
	public static String qrText(Bitmap bitmap) throws Exception {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
