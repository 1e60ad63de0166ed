/*
 * Slides a row's content sideways by scrolling the row itself: the action view sits just past the
 * right edge, and scrollX, from 0 to its width, says how much of it shows. Each touch first passes
 * through onInterceptTouchEvent, which records the start and takes over once a sideways drag
 * begins; onTouchEvent then follows the finger and on release snaps open or closed, calling the
 * subclass's opened or closed.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row with two children: the content (first child, as wide as the row) and the action
 * buttons (second child, laid out to the right of it, out of sight). Dragging the row to the left
 * reveals the buttons; when released past half of their width the row stays open, otherwise it
 * closes. reSet() closes it. Subclasses tell their adapter which row is open, so that only one
 * row is open at a time.
 */
abstract class SwipeListItem extends ViewGroup {
	private final int touchSlop;
	private float downX, downY;
	private int downScrollX;
	private boolean dragging;

	SwipeListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Called when this row has been opened. */
	abstract void opened();

	/** Called when this row has been closed. */
	abstract void closed();

	/** Closes the row, hiding its action buttons. */
	public void reSet() {
		scrollTo(0, 0);
		closed();
	}

	private void open() {
		scrollTo(menuWidth(), 0);
		opened();
	}

	private int menuWidth() {
		return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View content = getChildAt(0);
		LayoutParams lp = content.getLayoutParams();
		// The content is always measured at the row's full width; its height comes from its layout
		// params, or wraps when it has none, and becomes the row's height.
		content.measure(getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
				getChildMeasureSpec(heightMeasureSpec, 0, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
		int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
		int height = content.getMeasuredHeight();
		if (getChildCount() > 1) {
			// The action view gets its natural width and exactly the content's height.
			getChildAt(1).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		getChildAt(0).layout(0, 0, width, height);
		if (getChildCount() > 1) {
			View menu = getChildAt(1);
			// Placed off the right edge, so scrolling by its width brings it fully into view.
			menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture from the children; until a drag starts,
			// taps still reach the content and buttons.
			if (startDrag(ev)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || startDrag(ev)) {
				// Example: open with a 200px menu, a drag 50px to the right gives 200 - 50 = 150;
				// the result is clamped to 0..200.
				int x = downScrollX - (int) (ev.getX() - downX);
				scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// Past half opens: with a 200px menu, 101 opens and 100 closes.
				if (getScrollX() > menuWidth() / 2) {
					open();
				} else {
					reSet();
				}
			} else if (getScrollX() != 0) {
				// A tap on an open row without dragging closes it.
				reSet();
			}
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		downScrollX = getScrollX();
		dragging = false;
	}

	/** Starts a drag once the finger has moved sideways more than it has moved up or down. */
	private boolean startDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (dx > touchSlop && dx > dy) {
			dragging = true;
			if (getParent() != null) {
				// Stops the list from intercepting, so it does not scroll vertically during the
				// swipe.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}
}
