/*
 * Builds the untitled dialog that offers to delete a conversation, showing its title and calling
 * onDelete from the delete row.
 */
package com.dorneren.message;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.R;

/**
 * Dialogs of the conversation lists.
 */
public class DialogCreator {

	/** A dialog titled with the conversation's title, whose delete row runs onDelete. */
	public static Dialog createDelConversationDialog(Context context, String title, View.OnClickListener onDelete) {
		Dialog dialog = new Dialog(context);
		// Requesting the no-title feature has to happen before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_conv, null);
		dialog.setContentView(view);
		TextView dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		dialog_title.setText(title);
		LinearLayout delete_conv_ll = (LinearLayout) view.findViewById(R.id.delete_conv_ll);
		delete_conv_ll.setOnClickListener(onDelete);
		// Touching outside the dialog cancels it without running onDelete.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
