/*
 * Builds a QR code bitmap. ZXing's QRCodeWriter encodes the text into a BitMatrix at the requested
 * size, using UTF-8, level H and a one-module margin. Each matrix cell then becomes one black or
 * white ARGB pixel, and an optional logo is scaled onto the centre through a Canvas. Any
 * exception, such as a failed encode, is printed and turned into a null result.
 */
package com.dorneren.utils;

import java.util.HashMap;
import java.util.Map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * QR code pictures made with ZXing.
 */
public class QRCodeUtils {

	/**
	 * Draws content as a black-on-white QR code of width x height pixels. When logo is given it
	 * is drawn in the centre at a fifth of the code's size (high error correction keeps the code
	 * readable). Returns null on failure.
	 */
	public static Bitmap createQRImage(String content, int width, int height, Bitmap logo) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			// Pixels are stored row by row: the one at (x, y) sits at y * width + x, which is the
			// layout setPixels expects with a stride of width.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			// A logo with a zero width or height is skipped rather than drawn.
			if (logo != null && logo.getWidth() > 0 && logo.getHeight() > 0) {
				// For example, a 500x500 code gets a 100x100 logo whose top-left corner is at
				// (200, 200), so equal space is left on every side.
				int logoW = width / 5;
				int logoH = height / 5;
				int left = (width - logoW) / 2;
				int top = (height - logoH) / 2;
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(logo, null, new Rect(left, top, left + logoW, top + logoH), new Paint(Paint.FILTER_BITMAP_FLAG));
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
