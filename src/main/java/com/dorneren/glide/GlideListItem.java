/*
 * Swipe row for the product list that records itself as the single open row in a static field of
 * GlideItemAdapter and clears that field when it closes.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The swipe row of R.layout.list_glideproduct (rows of GlideItemAdapter). The open row is kept in
 * GlideItemAdapter.itemDelete, so opening one closes the row that was open before.
 */
public class GlideListItem extends SwipeListItem {

	public GlideListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void opened() {
		if (GlideItemAdapter.itemDelete != this) {
			// The previously open row is reset before this one is recorded.
			GlideItemAdapter.ItemDeleteReset();
			GlideItemAdapter.itemDelete = this;
		}
	}

	@Override
	void closed() {
		if (GlideItemAdapter.itemDelete == this) {
			GlideItemAdapter.itemDelete = null;
		}
	}
}
