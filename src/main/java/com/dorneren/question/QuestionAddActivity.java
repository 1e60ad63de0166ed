/*
 * Lets a signed-in user publish a question. The save listener shows a loading dialog and checks
 * the trimmed title and content, then posts them on a worker thread. That worker always sends a
 * Message to savehandler, which runs on the main thread and either shows the server's text through
 * the dialog or closes the screen. onCreate sets the layout before initialize, because initialize
 * looks views up by id, and then reports a page view in the background.
 */
package com.dorneren.question;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class QuestionAddActivity extends BaseActivity {
	private TextView head_title;
	private EditText edit_text_title; 
	private EditText edit_text_content;   
	private Button btn_save;
	private String input_title;
	private String input_content;
	/**
	 * Created on the first save tap and reused after that; every validation or server message is
	 * shown through it by Utils.showMessage.
	 */
	private Dialog progressDialog;
	@Override
    public void initialize() {
    	super.initialize();
    	checklogin();
    	
    	head_title = (TextView)findViewById(R.id.head_title);
    	head_title.setText(R.string.question_publish);
    	
    	edit_text_title = (EditText) findViewById(R.id.edit_text_title);
    	Utils.setEditTextCursorLocation(edit_text_title);
    	
    	edit_text_content = (EditText) findViewById(R.id.edit_text_content);
    	
    	btn_save = (Button) findViewById(R.id.btn_save);
    	btn_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog is shown before any check, so each branch below hands it on, either
				// to Utils.showMessage or, through savehandler, to the server reply.
				if(progressDialog==null){
					progressDialog = Utils.createLoadingDialog(QuestionAddActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				input_title = edit_text_title.getText().toString().trim();
				if(Utils.isEmpty(input_title)){
					Utils.showMessage(QuestionAddActivity.this,progressDialog, "标题不能为空");
				}else{
					input_content = edit_text_content.getText().toString().trim();
					if(Utils.isEmpty(input_content)){
						Utils.showMessage(QuestionAddActivity.this,progressDialog, "内容不能为空");
					}else{
						if(Utils.getLength(input_title)>100){//提交的标题不能超过100个字符
							Utils.showMessage(QuestionAddActivity.this,progressDialog, "标题不能超过100个字符");
						}else{
							// 提交问题
							new Thread(){
								public void run() {
									// The message is sent even if the request throws, leaving obj
									// null so savehandler falls back to its failure defaults.
									Message message = new Message();
									try {
										Map<String, String> queryDic =Utils.getBaseParams(userentity);
										queryDic.put("title", input_title);
										queryDic.put("content", input_content);
										JSONObject saveInfo = HttpUtils.post("https://service.example/index.php?c=question&a=add", queryDic);
										message.obj = saveInfo;
									} catch (Exception e) {
										e.printStackTrace();
									}
									savehandler.sendMessage(message);			
								};
							}.start();
						}
						
					}
				}
			}
    	});
    }
	
	//发布
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler(){
		public void handleMessage(Message msg) {
			// The defaults hold when obj is null or lacks a field: the cast yields null, getString
			// throws, the catch swallows it, and "error" with the failure text is shown.
			String msgtype = "error";
			String msgcontent = "发布失败！";
			try{
				JSONObject saveInfo = (JSONObject) msg.obj;
				msgtype = saveInfo.getString("type");
				msgcontent = saveInfo.getString("message");
			}catch(Exception e){
				e.printStackTrace();
			}
			// Any type other than "error" counts as success: the dialog is dismissed and the
			// activity finishes.
			if(msgtype.equals("error")){
				Utils.showMessage(QuestionAddActivity.this,progressDialog,msgcontent);
			}else{
				if(progressDialog != null)progressDialog.dismiss();
				finish();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_add);
		
		initialize();
		
		// stat
		new Thread(){
			public void run() {
				try {
					Map<String, String> queryDic =Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionAddActivity");  
					queryDic.put("querystring", "");
					HttpUtils.post("https://service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	}
}
