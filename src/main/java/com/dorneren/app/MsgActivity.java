package com.dorneren.app;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import org.json.JSONObject;

import java.util.Map;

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
			contentid = "";
		}
		progressDialog = Utils.createLoadingDialog(MsgActivity.this);
		progressDialog.show();
		new MsgTask().execute("http://app.example/index.php?c=msg&a=detail&id=" + contentid);
	}

	class MsgTask extends AsyncTask<String, Void, JSONObject> {
		protected JSONObject doInBackground(String... params) {
			try {
				Map<String, String> queryDic = Utils.getBaseParams(userentity);
				return HttpUtils.post(params[0], queryDic);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		protected void onPostExecute(JSONObject result) {
			if (isFinishing()) {
				return;
			}
			JSONObject info = result != null ? result.optJSONObject("info") : null;
			if (info == null) {
				String message = result != null ? result.optString("message", "") : "";
				Utils.showMessage(MsgActivity.this, progressDialog,
						Utils.isEmpty(message) ? getString(R.string.msg_detail_fail) : message);
				progressDialog = null;
				return;
			}
			text_msg_title.setText(info.optString("title", ""));
			text_msg_content.setText(info.optString("content", ""));
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
