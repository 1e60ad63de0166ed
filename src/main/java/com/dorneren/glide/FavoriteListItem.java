/*
 * Swipe row for the favourites list that records itself as the single open row in a static field
 * of FavoriteAdapter and clears that field when it closes.
 */
package com.dorneren.glide;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The swipe row of R.layout.list_glidefavorite (rows of FavoriteAdapter). The open row is kept in
 * FavoriteAdapter.itemDelete, so opening one closes the row that was open before.
 */
public class FavoriteListItem extends SwipeListItem {

	public FavoriteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	void opened() {
		if (FavoriteAdapter.itemDelete != this) {
			// The previously open row is reset before this one is recorded.
			FavoriteAdapter.ItemDeleteReset();
			FavoriteAdapter.itemDelete = this;
		}
	}

	@Override
	void closed() {
		if (FavoriteAdapter.itemDelete == this) {
			FavoriteAdapter.itemDelete = null;
		}
	}
}
