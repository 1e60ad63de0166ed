/*
 * Lists the member's favorites and reloads them from scratch each time the activity resumes.
 * onResume empties lists, refreshes the adapter and starts a DownloadTask for pageNo. The task
 * posts on a worker thread and flattens each returned JSON object into a map. Back on the main
 * thread it appends the maps to lists and hides the loading view. The task field marks the newest
 * task, so a result from an earlier one is dropped.
 */
package com.dorneren.member;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.glide.FavoriteAdapter;
import com.dorneren.glide.FavoriteListView;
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

public class MemberFavoriteActivity extends BaseActivity {
	private int pageNo = 1;
	private DownloadTask task;// 最近开始的列表请求，只有它的结果会显示
	private LinearLayout app_loading;
	private TextView head_title;
	private FavoriteListView listView;
	private FavoriteAdapter adapter;
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://app.shopmember.example/index.php?c=member&a=favorite_list";
	
	public void initialize(){
		super.initialize();
		app_loading = (LinearLayout)findViewById(R.id.app_loading);
		checklogin();
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_favorite);
		adapter = new FavoriteAdapter(this,appfilecache,userentity);
		listView = (FavoriteListView)findViewById(R.id.list_favorite);
		listView.setAdapter(adapter);
	}
	
	/**
	 * doInBackground returns an empty list rather than failing when the type is not "success",
	 * when the list is empty, or when any exception occurs.
	 */
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... params){
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];
			LogUtils.d("product",url);
			LogUtils.d("product","page="+page);
			try {
				Map<String, String> queryDic = Utils.getBaseParams(userentity);
				queryDic.put("page",page);
				JSONObject productData = HttpUtils.post(url, queryDic);
				if (productData.getString("type").equals("success")) {
					JSONArray productlist = productData.getJSONArray("list");
					// isNull(0) is true for an empty array, so an empty favorites list skips the
					// loop.
					if (!productlist.isNull(0)) {
						for (int i = 0; i < productlist.length(); i++) {
							JSONObject jsonObject = productlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							@SuppressWarnings("unchecked")
							Iterator<String> iterator = jsonObject.keys();
							while (iterator.hasNext()) {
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

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// 重新加载后，旧请求的结果不再加入列表
			if (task != this) {
				return;
			}
			// An empty result leaves the current rows unchanged but still hides the loading view.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			app_loading.setVisibility(LinearLayout.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the main thread inside execute(), so task already points at the
			// newest task before any older task's onPostExecute can run. For example, if task A
			// starts and then task B, A's result is discarded.
			task = this;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_favorite);
		initialize();
		// report the page view
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id",userentity.getDeviceId());
					queryDic.put("android_manufacturer",userentity.getManufacturer());
					queryDic.put("android_model",userentity.getModel());
					queryDic.put("viewpage","MemberFavoriteActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.shopmember.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}
	
	public void requestdata(){
		new DownloadTask().execute(listurl,Integer.toString(pageNo));
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Clearing before requesting means rows fetched on a previous resume are replaced, not
		// duplicated.
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		requestdata();
	}
}
