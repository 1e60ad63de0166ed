/*
 * Lists orders on the member's needs and opens NeedOrderViewActivity for a tapped row, passing
 * that row's "id" as the "orderid" extra. onCreate builds the views through initialize and reports
 * the page view on a plain thread. Each onResume clears the shared lists field and starts a
 * DownloadTask for page pageNo. The task records itself in currenttask before it runs, so only the
 * newest request's rows are appended. NeedOrderAdapter draws each map through a ViewHolder and
 * starts one AsyncImageTask per row thumbnail; that task only sets the image if the view's tag
 * still names the same URL.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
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

public class MyNeedOrderActivity extends BaseActivity {
	private LinearLayout app_loading;
	private TextView head_title;
	private ListView listView;
	private NeedOrderAdapter adapter;
	private int pageNo = 1;
	private DownloadTask currenttask;// 最近开始的列表请求，只有它的结果会显示
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://app.shop-demo.example/index.php?c=need&a=order_list";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_myneedorder);
		initialize();
		// The report runs on its own thread so the blocking post stays off the UI thread; errors
		// are only printed.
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
					postdic.put("viewpage", "MyNeedOrderActivity");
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
		head_title.setText(R.string.member_need_order);
		
		// The adapter has no list until setData is called, so getCount reports 0 and the list
		// starts empty.
		adapter = new NeedOrderAdapter(this);
		listView = (ListView) findViewById(R.id.list_needorder);
		listView.setAdapter(adapter);
	}
	
	/**
	 * pageNo stays 1, so each request fetches the first page.
	 */
	public void requestdata() {
		DownloadTask task = new DownloadTask();
		task.execute(listurl, Integer.toString(pageNo));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing before the new request keeps a return to this screen from stacking a second
		// copy of the rows.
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
			LogUtils.d("question", url);
			LogUtils.d("question", "page=" + page);
			try {  
				Map<String, String> postdic = Utils.getBaseParams(userentity);
				postdic.put("page", page);
				JSONObject questionData = HttpUtils.post(url, postdic);
				if (questionData.getString("type").equals("success")) {
					JSONArray questionlist = questionData.getJSONArray("list");
					// An empty "list" array also reports isNull(0) as true, so it yields no rows.
					if (!questionlist.isNull(0)) {
						for (int i = 0; i < questionlist.length(); i++) {
							JSONObject jsonObject = questionlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();  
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
			// 重新加载后，旧请求的结果不再加入列表
			if (currenttask != this) {
				return;
			}
			// Example: two quick resumes start task A, then task B, and B's onPreExecute sets
			// currenttask to B. When A finishes it returns early, so only B's rows are added and
			// each order appears once.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			app_loading.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread inside execute, before the background work
			// starts, so the most recently started task is always the current one.
			currenttask = this;
		}
	}
	
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;
		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			super();
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}
		@Override
		protected Uri doInBackground(String... params) {
			Uri imageURI = null;
			try {
				// Any failure leaves imageURI null, and onPostExecute then keeps the default
				// thumbnail.
				imageURI = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageURI;
		}
		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			if (iv_header != null && result != null) {
				// only set the image if the view still shows the same url
				if (iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
					iv_header.setImageURI(result);
				}
			}
		}
	}
	static class ViewHolder {
		TextView need_title;
		TextView need_content;
		RoundImageView user_thumb;
		TextView user_nick;
		TextView need_time;
	}
	public class NeedOrderAdapter extends BaseAdapter {  
		LayoutInflater inflater;
		List<Map<String, Object>> list;

		/**
		 * Keeps a reference to the passed list rather than a copy, so later additions to lists
		 * show up after notifyDataSetChanged.
		 */
		public void setData(List<Map<String, Object>> l) {
			list = l;
		}

		public NeedOrderAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 while no list has been set, before the first setData.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_needorder, null);
				holder.need_title = (TextView) convertView.findViewById(R.id.need_title);
				holder.need_content = (TextView) convertView.findViewById(R.id.need_content);
				holder.user_thumb = (RoundImageView) convertView.findViewById(R.id.user_thumb);
				holder.user_nick = (TextView) convertView.findViewById(R.id.user_nick);
				holder.need_time = (TextView) convertView.findViewById(R.id.need_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every row map must carry need_title, need_content, need_user_nick, need_time and
			// need_user_thumb. A missing key makes get return null and toString throw; a JSON null
			// is printed as its string form.
			holder.need_title.setText(list.get(position).get("need_title").toString());
			holder.need_content.setText(list.get(position).get("need_content").toString());
			holder.user_nick.setText(list.get(position).get("need_user_nick").toString());
			holder.need_time.setText(list.get(position).get("need_time").toString());
			
			String member_thumb = list.get(position).get("need_user_thumb").toString();
			// The tag is set before the load starts. If this recycled row is rebound to thumbnail
			// B while thumbnail A is still loading, A's task finds tag B and leaves the image
			// alone.
			holder.user_thumb.setTag(member_thumb);
			// The default image is shown until a load completes, and it stays when the thumbnail
			// URL is empty or the load fails.
			holder.user_thumb.setImageResource(R.drawable.member_defaultthumb);
			if (!Utils.isEmpty(member_thumb)) {
				AsyncImageTask task = new AsyncImageTask(holder.user_thumb, member_thumb);
				task.execute(member_thumb);
			}
			// The click listener is set again on every getView call, each one replacing the last.
			// It reads list at click time, so the position matches the data currently shown.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.d("list", position + "-index");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("orderid", list.get(position).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(MyNeedOrderActivity.this, NeedOrderViewActivity.class);
					MyNeedOrderActivity.this.startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
