/*
 * Collects a search keyword and hands it to the question list. The keyword box is focused with the
 * soft keyboard shown on start. An empty or blank entry shows a prompt and goes no further. A
 * non-empty entry is trimmed, passed to QuestionListActivity as the "keyword" extra, and this
 * screen finishes so Back skips it. A page-view statistic with an empty query string is posted
 * once on a background thread.
 */
package com.dorneren.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

public class QuestionSearchActivity extends BaseActivity {
	private LinearLayout btn_search;
	private TextView edit_keyword;
	Bundle extras;
	private String value_keyword = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_search);
		initialize();
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionSearchActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.qahub.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public void initialize() {
		super.initialize();
		edit_keyword = (TextView) findViewById(R.id.edit_keyword);
		// Focus must be on the field before showSoftInput, which opens the keyboard for the
		// focused view.
		edit_keyword.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit_keyword, 0);
		
		btn_search = (LinearLayout) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty and triggers the
				// prompt.
				value_keyword = edit_keyword.getText().toString().trim();
				if (Utils.isEmpty(value_keyword)){
					Utils.showMessage(QuestionSearchActivity.this, null, "请输入搜索关键字");
				}else{
					Intent intent = new Intent(); 
					Bundle bundle = new Bundle(); 
					bundle.putString("keyword", value_keyword); 
					intent.putExtras(bundle);
					intent.setClass(QuestionSearchActivity.this, QuestionListActivity.class); 
					startActivity(intent);
					QuestionSearchActivity.this.finish();
				}
			}
		});
	}
}
