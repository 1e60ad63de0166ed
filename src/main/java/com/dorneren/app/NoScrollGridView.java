/*
 * Adds nothing to AutoHeightGridView except the three standard view constructors, which the layout
 * inflater needs to build it from XML.
 */
package com.dorneren.app;

import android.content.Context;
import android.util.AttributeSet;

import com.dorneren.utils.AutoHeightGridView;

/**
 * A GridView that measures all of its rows, for use inside a ListView row or a ScrollView: the
 * name the app's layouts use for an AutoHeightGridView.
 */
public class NoScrollGridView extends AutoHeightGridView {

	public NoScrollGridView(Context context) {
		super(context);
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
