/*
 * List for favourite rows that, on each new touch, closes the open row when the touch begins
 * outside it, then handles the touch as usual.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List of FavoriteAdapter rows. A touch that starts outside the open row closes it.
 */
public class FavoriteListView extends ListView {

	public FavoriteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && FavoriteAdapter.itemDelete != null) {
			SwipeListItem open = FavoriteAdapter.itemDelete;
			// getTop and getBottom are in this list's coordinates only for a direct child, so a
			// row in another list is always closed.
			if (open.getParent() != this || ev.getY() < open.getTop() || ev.getY() >= open.getBottom()) {
				FavoriteAdapter.ItemDeleteReset();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
