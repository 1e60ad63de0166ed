/*
 * A comparator for sorting lists of conversations by the date of their last message.
 */
package com.dorneren.message;

import cn.jpush.im.android.api.model.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by their last message, newest first.
 */
public class SortConvList implements Comparator<Conversation> {

	@Override
	public int compare(Conversation a, Conversation b) {
		long da = a.getLastMsgDate();
		long db = b.getLastMsgDate();
		// Comparing instead of subtracting avoids casting a long difference to int; for example
		// da=5, db=9 gives 1, so b sorts first.
		return da < db ? 1 : (da > db ? -1 : 0);
	}
}
