/*
 * Swipe row for the needs list that records itself as the single open row in a static field of
 * NeedAdapter and clears that field when it closes.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The swipe row of R.layout.list_glideneed (rows of NeedAdapter). The open row is kept in
 * NeedAdapter.itemDelete, so opening one closes the row that was open before.
 */
public class NeedItem extends SwipeListItem {

	public NeedItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void opened() {
		if (NeedAdapter.itemDelete != this) {
			// The previously open row is reset before this one is recorded.
			NeedAdapter.ItemDeleteReset();
			NeedAdapter.itemDelete = this;
		}
	}

	@Override
	void closed() {
		if (NeedAdapter.itemDelete == this) {
			NeedAdapter.itemDelete = null;
		}
	}
}
