/*
 * Shows the member's point history as a list. Each onResume empties the shared row list and starts
 * a DownloadTask. The task posts the page number with the base parameters, turns each JSON entry
 * of the reply into a map, and on the UI thread appends those maps to lists, which the
 * PointAdapter renders. The task field makes sure only the newest task's result is shown. onCreate
 * also sends a page-view record from a separate thread, and any failure there is only printed.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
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

/**
 * 我的积分
 */
public class MemberPointActivity extends BaseActivity {

	private TextView head_title;
	private PointAdapter adapter;
	private LinearLayout app_loading;
	private ListView listView;
	/**
	 * Sent as the "page" parameter of each list request, as a string; it starts at the first page.
	 */
	private int pageNo = 1;
	private DownloadTask task;// 最近开始的列表请求，只有它的结果会显示
	/**
	 * Accumulated rows. setData hands this same list to the adapter, so clearing or appending here
	 * changes what the adapter reports once notifyDataSetChanged runs.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://api.shop.example/index.php?c=member&a=point";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_point);

		initialize();

		//保存页面浏览信息
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MemberPointActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://api.shop.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	@Override
	public void initialize() {
		super.initialize();

		app_loading = (LinearLayout)findViewById(R.id.app_loading);
		
		checklogin();
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypoint);

		adapter = new PointAdapter(this);
		listView = (ListView) findViewById(R.id.list_point);
		// The adapter has no list until setData is called; getCount returns 0 for null, so
		// attaching it here is harmless.
		listView.setAdapter(adapter);
	}

	/**
	 * The order of the arguments matters: doInBackground reads params[0] as the URL and params[1]
	 * as the page.
	 */
	public void requestdata() {
		new DownloadTask().execute(new String[] { listurl,
				Integer.toString(pageNo) });
	}

	/**
	 * 任务-异步处理任务
	 */
	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, as onPostExecute does. The newest task therefore
			// always overwrites this field before any older task can compare against it.
			task = this;
		}

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// 积分列表
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

			String url = params[0];
			String page = params[1];

			LogUtils.d("question", url);
			LogUtils.d("question", "page=" + page);

			try {
				Map<String, String> queryDic = Utils
						.getBaseParams(userentity);
				queryDic.put("page", page);
				JSONObject questionData = HttpUtils.post(url, queryDic);

				// Only a reply whose type is exactly "success" is read; any other type yields an
				// empty list.
				if (questionData.getString("type").equals("success")) {
					JSONArray questionlist = questionData
							.getJSONArray("list");
					// isNull(0) is true when index 0 is missing or JSON null. For "list": []
					// nothing is added.
					if (!questionlist.isNull(0)) {
						for (int i = 0; i < questionlist.length(); i++) {
							JSONObject jsonObject = questionlist
									.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// Copies every key as-is, so the adapter can read fields such as
							// income, status, content, addtime and point by name. The values keep
							// their JSON types.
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

			// An empty result leaves the current rows untouched, but the loading view is still
			// hidden below.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			
			app_loading.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs every time the activity comes back to the foreground. Clearing first keeps the
		// reload from duplicating rows.
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();

		requestdata();
	}

	public class PointAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Map<String, Object>> list;

		public void setData(List<Map<String, Object>> list) {
			this.list = list;
		}

		public PointAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Object getItem(int i) {
			return list.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int i, View v, ViewGroup vg) {
			ViewHolder vhHolder;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (v == null) {
				vhHolder = new ViewHolder();
				v = inflater.inflate(R.layout.list_point, null);
				vhHolder.layout_point = (LinearLayout) v
						.findViewById(R.id.layout_point);
				vhHolder.text_usetype = (TextView) v
						.findViewById(R.id.text_usetype);
				vhHolder.text_content = (TextView) v
						.findViewById(R.id.text_content);
				vhHolder.text_endtime = (TextView) v
						.findViewById(R.id.text_endtime);
				vhHolder.text_status = (TextView) v
						.findViewById(R.id.text_status);
				vhHolder.text_amount = (TextView) v
						.findViewById(R.id.text_amount);
				v.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) v.getTag();
			}

			// usetype
			if (Byte.parseByte(this.list.get(i).get("income").toString()) == 1) {
				vhHolder.text_usetype.setText("收入");
				vhHolder.layout_point.setBackgroundResource(R.drawable.bg_redpacket);
			} else {
				vhHolder.text_usetype.setText("支出");
				vhHolder.layout_point.setBackgroundResource(R.drawable.bg_redpacket_use);
			}

			// content
			vhHolder.text_content.setText(this.list.get(i).get("content")
					.toString());
			// endtime
			vhHolder.text_endtime.setText("日期："
					+ this.list.get(i).get("addtime"));
			// status
			if (Byte.parseByte(this.list.get(i).get("status").toString()) == 99) {
				vhHolder.text_status.setText("有效");
			} else {
				vhHolder.text_status.setText("无效");
				vhHolder.layout_point.setBackgroundResource(R.drawable.bg_redpacket_end);
			}
			// amount
			vhHolder.text_amount.setText(this.list.get(i).get("point")
					.toString());

			return v;
		}

	}

	/**
	 * Caches the row's child views so a recycled row can be filled without looking them up again.
	 */
	static class ViewHolder {
		LinearLayout layout_point;
		TextView text_usetype;
		TextView text_content;
		TextView text_endtime;
		TextView text_status;
		TextView text_amount;
	}

}
