/*
 * Shows the signed-in user's questionnaires in a list fetched from the server. onCreate builds the
 * views through initialize and fires a one-off page-view stat post on a background thread. Every
 * onResume empties the shared lists field, blanks the adapter and starts a DownloadTask. Its
 * background step turns each JSON list entry into a key/value map, and its UI-thread step appends
 * those maps to lists and hides the loading view. The answer button switches to MyAnswerActivity
 * and closes this screen, while the add button opens QuestionAddActivity on top of it, so coming
 * back reloads through onResume.
 */
package com.dorneren.member;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.glide.QuestionAdapter;
import com.dorneren.glide.QuestionListView;
import com.dorneren.question.QuestionAddActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyQuestionActivity extends BaseActivity {
	/**
	 * Sent as the "page" parameter; it starts at 1 and nothing here changes it, so every load asks
	 * for the first page.
	 */
	private int pageNo=1;
	private TextView head_title;
	private LinearLayout btn_question_answer;
	private LinearLayout btn_question_add;
	private QuestionListView listView;
	private LinearLayout app_loading;
	private QuestionAdapter adapter;
	/**
	 * Rows held between onResume, which clears them, and onPostExecute, which appends to them;
	 * both run on the UI thread.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl ="https://api.sample-host.example/index.php?c=question&a=user";//问卷列表请求地址
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_myquestion);
		initialize();
		//用户页面统计
		new Thread() {
			public void run() {
				try {
					// The stat request runs on its own thread so the screen does not wait for it;
					// any exception is printed and dropped.
					Map<String, String> queryDic=Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MyQuestionActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://api.sample-host.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void initialize() {
		super.initialize();
		app_loading=(LinearLayout)findViewById(R.id.app_loading);
		
		checklogin();
		head_title=(TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_question);
		
		btn_question_answer=(LinearLayout)findViewById(R.id.btn_question_answer);
		btn_question_answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MyQuestionActivity.this, MyAnswerActivity.class);
				startActivity(intent);
				finish();
			}
		});
		btn_question_add=(LinearLayout)findViewById(R.id.btn_question_add);
		btn_question_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(MyQuestionActivity.this, QuestionAddActivity.class);
				startActivity(intent);
			}
		});
		
		// The adapter must exist before onResume, which runs after onCreate and calls setData on
		// it.
		adapter=new QuestionAdapter(MyQuestionActivity.this,appfilecache,userentity);
		listView=(QuestionListView)findViewById(R.id.list_myquestion);
		listView.setAdapter(adapter);
	}
	
	public void requestdata(){
		//进入task，下载数据
		new DownloadTask().execute(listurl,Integer.toString(pageNo));
	}
	
	//重载
	@Override
	public void onResume() {
		super.onResume();
		// Clearing first matters because onPostExecute appends rather than replaces, so without it
		// a returning user would see the old rows twice.
		lists.clear();//清空列表数据
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		requestdata();
	}
	
	//发送异步请求下载数据
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		/**
		 * params[0] is the URL and params[1] the page as a string. Any exception, such as a failed
		 * post or a missing "type" or "list" key, is printed and yields an empty list instead of a
		 * crash.
		 */
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url=params[0];
			String page=params[1];
			LogUtils.d("question", url);
			LogUtils.d("question", "page="+page);
			try {
				//准备请求参数
				Map<String, String> queryDic=Utils.getBaseParams(userentity);
				queryDic.put("page", page);
				JSONObject questionData = HttpUtils.post(url,queryDic);
				if (questionData.getString("type").equals("success")) { // 成功
					JSONArray questionlist = questionData.getJSONArray("list");
					// isNull(0) is true when the array is empty, because index 0 is out of range,
					// so an empty "list" skips the loop. Each object's keys are copied one to one
					// into a HashMap, so the adapter reads the server's field names as they are.
					if(!questionlist.isNull(0)){
						for (int i = 0; i < questionlist.length(); i++) {
							JSONObject jsonObject=questionlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							Iterator<String> iterator = jsonObject.keys();
							while(iterator.hasNext()){  
								String key = iterator.next();  
								Object value = jsonObject.get(key);
								map.put(key, value);  
							} 
							list.add(map);
						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// An empty result leaves the current rows untouched, but the loading view is still
			// hidden below.
			if(result.size()>0){
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			app_loading.setVisibility(View.GONE); //加载程序消失
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
