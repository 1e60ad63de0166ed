/*
 * Clips an ImageView's drawing to a shape a subclass supplies for the current size: each draw
 * rebuilds the path through addShape, clips the canvas to it, and lets ImageView draw inside.
 */
package com.dorneren.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the shape a subclass adds to the clip path (CircleImageView,
 * RoundImageView). The picture fills the shape unless the layout names its own scaleType.
 */
public abstract class ShapedImageView extends ImageView {
	private final Path clipPath = new Path();

	public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only the android-namespace scaleType counts; a view built in code has null attrs and
		// gets centre-crop.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	/** Adds the shape for a view of this size to the (reset) path. */
	protected abstract void addShape(Path path, int width, int height);

	@Override
	protected void onDraw(Canvas canvas) {
		// Before layout there is no size to build a shape for, so nothing is drawn.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		clipPath.reset();
		addShape(clipPath, getWidth(), getHeight());
		// Saving and restoring keeps the clip from reaching whatever is drawn after this view.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
