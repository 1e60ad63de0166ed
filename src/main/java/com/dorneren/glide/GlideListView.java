/*
 * List for product rows that, on each new touch, closes the open row when the touch begins outside
 * it, then handles the touch as usual.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List of GlideItemAdapter rows. A touch that starts outside the open row closes it.
 */
public class GlideListView extends ListView {

	public GlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && GlideItemAdapter.itemDelete != null) {
			SwipeListItem open = GlideItemAdapter.itemDelete;
			// getTop and getBottom are in this list's coordinates only for a direct child, so a
			// row in another list is always closed.
			if (open.getParent() != this || ev.getY() < open.getTop() || ev.getY() >= open.getBottom()) {
				GlideItemAdapter.ItemDeleteReset();
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
