/*
 * Decodes an image file in two passes. The first pass reads only the bounds into outWidth and
 * outHeight. calculateInSampleSize turns those bounds into a power-of-two step, and the second
 * pass decodes the pixels at that step.
 */
package com.dorneren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a local picture scaled down for upload.
 */
public class PictureUtil {

	private static final int REQ_WIDTH = 480;
	private static final int REQ_HEIGHT = 800;

	/**
	 * Decodes the file with a power-of-two inSampleSize so that the result is roughly 480x800
	 * or larger. Returns null only when the file is not a readable image.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap; it only fills the size fields
		// that the step is worked out from.
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, REQ_WIDTH, REQ_HEIGHT);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		// Doubles the step while the next halving still meets both targets. For example, 2000x3000
		// halves to 1000x1500, which fits, but 500x750 is too short, so the step is 2. Any image
		// under 480x800 keeps the step at 1.
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
