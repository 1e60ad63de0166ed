/*
 * Lets the user position a picture under a centred square crop frame and cuts out the framed part.
 * An ImageView in matrix mode draws the bitmap through one shared Matrix, and a FrameView on top
 * shades everything outside the frame. New bitmaps and size changes reset the matrix to fill the
 * frame, drags and pinches post translations and scales onto it, and keepFrameCovered pulls it
 * back after each change. clip maps the frame through the inverted matrix into bitmap pixels.
 */
package com.dorneren.clipimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a picture under a square crop frame. The picture can be moved with one finger and zoomed
 * with two, always covering the frame; clip() returns the part of the picture inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {
	private final ImageView imageView;
	private final FrameView frameView;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final int horizontalPadding;
	private Bitmap bitmap;
	/**
	 * Centroid of the pointers at the last handled event; with lastPointerCount it lets each move
	 * be measured against the same set of fingers.
	 */
	private float lastX, lastY;
	private int lastPointerCount;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalPadding = (int) (20 * context.getResources().getDisplayMetrics().density);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		frameView = new FrameView(context);
		addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (bitmap == null) {
					return false;
				}
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				keepFrameCovered();
				return true;
			}
		});
	}

	public void setImageBitmap(Bitmap bm) {
		bitmap = bm;
		imageView.setImageBitmap(bm);
		resetMatrix();
	}

	/**
	 * The square frame in this view's coordinates.
	 */
	private RectF getFrame() {
		int w = getWidth();
		int h = getHeight();
		// Example: width 1080, height 1600 and padding 60 at density 3 give size 960, left 60, top
		// 320. If the padding leaves no room, the frame is the smaller side of the view.
		float size = Math.min(w - 2 * horizontalPadding, h);
		if (size <= 0) {
			size = Math.min(w, h);
		}
		float left = (w - size) / 2f;
		float top = (h - size) / 2f;
		return new RectF(left, top, left + size, top + size);
	}

	private void resetMatrix() {
		matrix.reset();
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			RectF frame = getFrame();
			// The larger ratio makes the picture cover the frame both ways. Example: a 2000x1000
			// bitmap and a 960 frame give max(0.48, 0.96) = 0.96, a 1920x960 picture shifted so
			// its centre sits on the frame's centre.
			float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight());
			matrix.postScale(scale, scale);
			matrix.postTranslate(frame.centerX() - bitmap.getWidth() * scale / 2f, frame.centerY() - bitmap.getHeight() * scale / 2f);
		}
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any zoom or pan is dropped when the view is resized.
		resetMatrix();
	}

	/**
	 * Zooms back up and moves the picture so that it covers the whole frame.
	 */
	private void keepFrameCovered() {
		RectF frame = getFrame();
		RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(image);
		// Zooming out too far is undone by scaling about the frame's centre until the side that
		// fell short matches the frame; the bounds are then mapped again for the pan step.
		if (image.width() < frame.width() || image.height() < frame.height()) {
			float scale = Math.max(frame.width() / image.width(), frame.height() / image.height());
			matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
			image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(image);
		}
		float dx = 0, dy = 0;
		// The picture is now at least as large as the frame, so on each axis at most one edge can
		// leave a gap, and closing it never opens the other.
		if (image.left > frame.left) {
			dx = frame.left - image.left;
		} else if (image.right < frame.right) {
			dx = frame.right - image.right;
		}
		if (image.top > frame.top) {
			dy = frame.top - image.top;
		} else if (image.bottom < frame.bottom) {
			dy = frame.bottom - image.bottom;
		}
		matrix.postTranslate(dx, dy);
		imageView.setImageMatrix(matrix);
		imageView.invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		float x = 0, y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// The centroid of all fingers drives the pan, so a two-finger pinch also moves the
		// picture.
		x /= count;
		y /= count;
		// Adding or lifting a finger makes the centroid jump, so the reference point is reset
		// instead of producing a sudden move.
		if (count != lastPointerCount) {
			lastX = x;
			lastY = y;
			lastPointerCount = count;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(x - lastX, y - lastY);
			keepFrameCovered();
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Forcing the count to 0 makes the next gesture's first event re-anchor lastX and
			// lastY.
			lastPointerCount = 0;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The part of the picture inside the frame. Before the view has a size, the centred square of
	 * the picture. Null without a picture.
	 */
	public Bitmap clip() {
		Bitmap source = bitmap;
		if (source == null) {
			return null;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			int size = Math.min(source.getWidth(), source.getHeight());
			return Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
		}
		Matrix inverse = new Matrix();
		// The inverse maps view coordinates back to bitmap pixels, turning the frame into the
		// bitmap region it shows.
		new Matrix(matrix).invert(inverse);
		RectF area = getFrame();
		inverse.mapRect(area);
		// Rounded and clamped to the bitmap; if nothing is left the whole bitmap is returned.
		int left = Math.max(0, Math.round(area.left));
		int top = Math.max(0, Math.round(area.top));
		int right = Math.min(source.getWidth(), Math.round(area.right));
		int bottom = Math.min(source.getHeight(), Math.round(area.bottom));
		if (right - left <= 0 || bottom - top <= 0) {
			return Bitmap.createBitmap(source);
		}
		return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
	}

	/**
	 * Dims the picture outside the frame and draws the frame's border.
	 */
	private class FrameView extends View {
		private final Paint shadePaint = new Paint();
		private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		FrameView(Context context) {
			super(context);
			shadePaint.setColor(Color.parseColor("#AA000000"));
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF frame = getFrame();
			// Top and bottom bands span the full width and the side bands only the frame's height,
			// so no area is shaded twice and the dimming stays even.
			canvas.drawRect(0, 0, getWidth(), frame.top, shadePaint);
			canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), shadePaint);
			canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
			canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, shadePaint);
			canvas.drawRect(frame, borderPaint);
		}
	}
}
