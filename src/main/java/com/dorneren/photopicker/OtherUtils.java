/*
 * Stateless static helpers for the photo picker and the camera code; each one reads only from the
 * Context it is given.
 */
package com.dorneren.photopicker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the photo picker: screen width, dp to px, a new file for a camera picture, and
 * whether a permission is granted.
 */
public class OtherUtils {

	public static int getWidthInPx(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int dip2px(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px
		// instead of the truncated 4.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * A new, not yet existing file for a camera picture: in the app's external pictures folder
	 * when storage is mounted, else in its cache folder.
	 */
	public static File createFile(Context context) {
		File dir = null;
		// getExternalFilesDir can still return null, hence the fallback to the cache folder below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Milliseconds in the name keep two calls within the same second apart; Locale.US keeps
		// the digits ASCII.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		return new File(dir, name);
	}

	public static boolean hasPermission(Context context, String permission) {
		// Checks the current pid and uid, that is, this process itself.
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}
}
