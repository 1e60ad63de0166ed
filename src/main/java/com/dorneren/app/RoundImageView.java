/*
 * Clips an image to a rounded rectangle that fills the view, with the corner radius fixed at
 * construction in density-scaled pixels.
 */
package com.dorneren.app;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * An ImageView drawn with rounded corners (radius 6dp).
 */
public class RoundImageView extends ShapedImageView {
	/**
	 * Reused on every draw so building the shape allocates nothing.
	 */
	private final RectF rect = new RectF();
	private final float radius;

	public RoundImageView(Context context) {
		this(context, null);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 6dp in pixels, e.g. 12 at density 2.
		radius = 6 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void addShape(Path path, int width, int height) {
		rect.set(0, 0, width, height);
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
	}
}
