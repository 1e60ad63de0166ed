/*
 * Swipe row for the questions list that records itself as the single open row in a static field of
 * QuestionAdapter and clears that field when it closes.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The swipe row of R.layout.list_glidequestion (rows of QuestionAdapter). The open row is kept in
 * QuestionAdapter.itemDelete, so opening one closes the row that was open before.
 */
public class QuestionListItem extends SwipeListItem {

	public QuestionListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void opened() {
		if (QuestionAdapter.itemDelete != this) {
			// The previously open row is reset before this one is recorded.
			QuestionAdapter.ItemDeleteReset();
			QuestionAdapter.itemDelete = this;
		}
	}

	@Override
	void closed() {
		if (QuestionAdapter.itemDelete == this) {
			QuestionAdapter.itemDelete = null;
		}
	}
}
