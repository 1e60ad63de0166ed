/*
 * initialize reads contentid, shows a loading dialog and posts the detail request, and msgHandler
 * fills the two text views from the reply. The dialog is closed by whichever comes first: the
 * handler's reply, or onDestroy.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dorneren.utils.Utils;

import org.json.JSONObject;

/**
 * A notice opened from a push: extra contentid. Loads c=msg&a=detail&id=<contentid> and shows the
 * reply's info.title and info.content.
 */
public class MsgActivity extends BaseActivity {
	private TextView head_title;
	private TextView text_msg_title;
	private TextView text_msg_content;
	private Dialog progressDialog;
	private String contentid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.msg_detail_title);
		text_msg_title = (TextView) findViewById(R.id.text_msg_title);
		text_msg_content = (TextView) findViewById(R.id.text_msg_content);

		contentid = getIntent().getStringExtra("contentid");
		if (contentid == null) {
			// A missing extra becomes empty, so the request ends in an empty id rather than the
			// text "null" that string concatenation would give.
			contentid = "";
		}
		progressDialog = Utils.createLoadingDialog(MsgActivity.this);
		progressDialog.show();
		Utils.postInBackground(userentity, "https://app.example/index.php?c=msg&a=detail&id=" + contentid, null, msgHandler);
	}

	@SuppressLint("HandlerLeak")
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the user has left is dropped, so nothing is shown on a
			// finishing screen.
			if (isFinishing()) {
				return;
			}
			JSONObject result = (JSONObject) msg.obj;
			JSONObject info = result != null ? result.optJSONObject("info") : null;
			if (info == null) {
				String message = result != null ? result.optString("message", "") : "";
				Utils.showMessage(MsgActivity.this, progressDialog,
						Utils.isEmpty(message) ? getString(R.string.msg_detail_fail) : message);
				// Cleared after showMessage takes the dialog, so onDestroy does not touch it
				// again.
				progressDialog = null;
				return;
			}
			text_msg_title.setText(info.optString("title", ""));
			text_msg_content.setText(info.optString("content", ""));
			Utils.dismiss(progressDialog);
			progressDialog = null;
		}
	};

	@Override
	public void onDestroy() {
		Utils.dismiss(progressDialog);
		super.onDestroy();
	}
}
