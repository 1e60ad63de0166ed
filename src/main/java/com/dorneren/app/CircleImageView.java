/*
 * Supplies ShapedImageView with a circle path through addShape; the constructors only pass their
 * arguments on.
 */
package com.dorneren.app;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * An ImageView drawn as a circle (the largest circle centred in the view).
 */
public class CircleImageView extends ShapedImageView {

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void addShape(Path path, int width, int height) {
		// The radius is half the shorter side. For a 200×120 view the centre is (100, 60) and the
		// radius is 60, so the circle touches the top and bottom edges.
		path.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
	}
}
