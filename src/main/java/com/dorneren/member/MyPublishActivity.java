/*
 * Shows the products the signed-in member has published, with a button that opens
 * ProductAddActivity to add one. onCreate builds the views through initialize and posts a one-off
 * page-view report on a background thread. Every onResume empties lists, refreshes the
 * GlideItemAdapter and starts a DownloadTask for page pageNo. The task sends the base params with
 * the page number and converts each object in the reply's "list" array into a map. On the UI
 * thread it appends the maps to lists, hides the loading panel and reveals the publish button.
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
import com.dorneren.glide.GlideItemAdapter;
import com.dorneren.glide.GlideListView;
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

public class MyPublishActivity extends BaseActivity {
	private LinearLayout app_loading;
	private TextView head_title;
	private LinearLayout btn_publish;
	private GlideListView listView;
	private GlideItemAdapter adapter;
	private int pageNo = 1;
	/**
	 * Shared row store. It is cleared in onResume and filled in DownloadTask.onPostExecute, both
	 * on the UI thread.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://app.shop-demo.example/index.php?c=product&a=user_product_list";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_mypublish);
		initialize();
		// Keeps the stats post off the UI thread; a failure is only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> postdic = Utils
							.getBaseParams(userentity);
					postdic.put("android_id", userentity.getDeviceId());
					postdic.put("android_manufacturer",
							userentity.getManufacturer());
					postdic.put("android_model", userentity.getModel());
					postdic.put("viewpage", "MyPublishActivity");
					postdic.put("querystring", "");
					// 调用接口
					HttpUtils.post("https://app.shop-demo.example/index.php?c=stat&a=page",
							postdic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	@Override
	public void initialize() {
		super.initialize();
		app_loading = (LinearLayout) findViewById(R.id.app_loading);
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish);
		
		btn_publish = (LinearLayout) findViewById(R.id.btn_publish);
		btn_publish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyPublishActivity.this, ProductAddActivity.class); 
				MyPublishActivity.this.startActivity(intent);
			}
		});
		
		adapter = new GlideItemAdapter(this, appfilecache, userentity);
		listView = (GlideListView) findViewById(R.id.list_product);
		listView.setAdapter(adapter);
	}
	/**
	 * pageNo is never advanced, so this always requests page 1.
	 */
	public void requestdata() {
		DownloadTask task = new DownloadTask();
		task.execute(listurl, Integer.toString(pageNo));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Emptying first means returning from ProductAddActivity reloads page 1 without
		// duplicating the rows already shown.
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		requestdata();
	}

	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];
			LogUtils.d("product", url);
			LogUtils.d("product", "page=" + page);
			try {  
				Map<String, String> postdic = Utils.getBaseParams(userentity);
				postdic.put("page", page);
				JSONObject productData = HttpUtils.post(url, postdic);
				if (productData.getString("type").equals("success")) {
					JSONArray productlist = productData.getJSONArray("list");
					// isNull(0) is true for an empty array too, so no rows are added in that case.
					if (!productlist.isNull(0)) {
						for (int i = 0; i < productlist.length(); i++) {
							JSONObject jsonObject = productlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();  
							// Values are copied unchanged, so nested JSON stays as JSONObject or
							// JSONArray in the map.
							for (Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
								String key = (String) iterator.next();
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

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// An empty result skips the update, but the loading panel is still hidden and the
			// button shown, so a failed or empty load never leaves the spinner up.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			app_loading.setVisibility(View.GONE);
			btn_publish.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
