/*
 * Shows a paged list of questions fetched from the server, optionally filtered by a keyword passed
 * in the intent extras or typed into the search box. DownloadTask fetches one page at a time and
 * appends it to the shared `lists`, which QuestionItemAdapter reads by reference. The scroll
 * listener starts the next page when scrolling stops on the last row. Page number, the `isload`
 * busy flag, `isScroll` and the `loadNo` generation counter are shared between the listeners and
 * the tasks. A new search resets paging and bumps the counter. Avatars load separately through
 * AsyncImageTask, and a page-view statistic is posted once on a background thread.
 */
package com.dorneren.question;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class QuestionListActivity extends BaseActivity {
	private ListView listView;
	private QuestionItemAdapter adapter;
	/**
	 * Busy flag: starts true, is set while a DownloadTask runs and is cleared when it finishes, so
	 * an idle scroll never starts a second page load.
	 */
	private Boolean isload = true;
	/**
	 * True when the last row, including the loading footer, is on screen; cleared when a page
	 * comes back short or empty.
	 */
	boolean isScroll = false;
	private byte typeid = 0;
	/**
	 * Next page to request; it advances only after a non-empty page is appended and returns to 1
	 * on a new search.
	 */
	private int pageNo = 1;
	private int loadNo = 0; //raised by each search: a task started before it drops its rows
	/**
	 * Rows from all loaded pages, in order; the adapter holds this same list, so appending here
	 * plus notifyDataSetChanged updates the screen.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://app.qahub.example/index.php?c=question";
	private LinearLayout loadingView = null;
	private View questionview;
	private TextView edit_keyword;
	private LinearLayout btn_search;
	private String keyword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		questionview = getLayoutInflater().inflate(R.layout.activity_question_list, null);
		setContentView(questionview);
		initialize();
		// The statistics post runs on its own thread to keep network I/O off the UI thread; a
		// failure is only printed and does not affect the list.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QuestionListActivity");
					queryDic.put("querystring", "typeid="+typeid+"&keyword="+keyword);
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
		loadingView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.data_loading, null);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && !Utils.isEmpty(extras.getString("keyword"))) {
			this.keyword = extras.getString("keyword");
		}
		edit_keyword = (TextView) findViewById(R.id.edit_keyword);
		if (!Utils.isEmpty(keyword)) {
			edit_keyword.setText(keyword);
		}
		btn_search = (LinearLayout) findViewById(R.id.btn_search);
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newkeyword = edit_keyword.getText().toString().trim();
				if (Utils.isEmpty(newkeyword)){
					Utils.showMessage(QuestionListActivity.this, null, "请输入搜索关键字");
				}else{
					// A new search restarts paging from page 1 and clears the shown rows before
					// fetching, so old and new results never mix.
					keyword = newkeyword;
					pageNo = 1;
					// A task already in flight keeps its old `no`, sees the mismatch in
					// onPostExecute and drops its rows.
					loadNo++;
					lists.clear();
					adapter.setData(lists);
					adapter.notifyDataSetChanged();
					new DownloadTask().execute(listurl);
				}
			}
		});
		

		listView = (ListView) findViewById(R.id.list_question);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (isload) break; //the next page is still loading
					// The next page is requested only if the last row was visible when scrolling
					// came to rest.
					if (isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						new DownloadTask().execute(listurl);
					}
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 判断是否滚到最后一行
				isScroll = firstVisibleItem + visibleItemCount == totalItemCount;
			}
		});

		// Created before the first download, but it is attached to the ListView only when page 1
		// arrives.
		adapter = new QuestionItemAdapter(this);

		new DownloadTask().execute(listurl);
	}

	/**
	 * Resolves an avatar URL to a local Uri through HttpUtils.getImageURI with `appfilecache`. The
	 * image is applied only if the view's tag still equals the URL it was started for, because a
	 * recycled row may since have been bound to another avatar.
	 */
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
		private ImageView iv_header;
		private String imageUrl;

		public AsyncImageTask(ImageView iv_header, String imageUrl) {
			this.iv_header = iv_header;
			this.imageUrl = imageUrl;
		}

		@Override
		protected Uri doInBackground(String... params) {
			Uri imageURI = null;
			try {
				imageURI = HttpUtils.getImageURI(params[0], appfilecache);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageURI;
		}

		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			if (iv_header != null) {
				if (result != null && iv_header.getTag() != null && iv_header.getTag().equals(imageUrl)) {
					iv_header.setImageURI(result);
				}
			}
		}
	}

	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		/**
		 * Captures the search generation when the task is created on the UI thread, before the
		 * counter can change again.
		 */
		private final int no = loadNo;
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			isload = true;
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];
			try {
				Map<String, String> queryDic = Utils.getBaseParams(userentity);
				queryDic.put("typeid", "0");
				queryDic.put("keyword", keyword);
				queryDic.put("page", String.valueOf(pageNo));

				JSONObject result = HttpUtils.post(url, queryDic);
				JSONArray productlist = result.getJSONArray("list");
				// For an empty array, isNull(0) is true (index out of range), so the loop is
				// skipped and an empty list is returned.
				if (!productlist.isNull(0)) {
					for (int i = 0; i < productlist.length(); i++) {
						JSONObject jsonObject = productlist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every JSON field is copied into the row map unchanged, so the adapter
						// can read any key the server sends.
						for (@SuppressWarnings("unchecked")
						Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
							String key = iterator.next();
							Object value = jsonObject.get(key);
							map.put(key, value);
						}
						list.add(map);
					}
					return list;
				}
			} catch (Exception e) {
				// On any failure the rows parsed so far are returned; that may be none or a
				// partial page.
				isload = false;
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			if (no != loadNo) return; //an earlier search's rows; the running task keeps the lock
			// A non-empty result is appended. A page under 10 rows is treated as the last one: for
			// example, 7 rows clears isScroll.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				if (pageNo == 1) {
					listView.setAdapter(adapter);
				}
				if (result.size() < 10) {
					isScroll = false;
				}
				adapter.notifyDataSetChanged();
				// Example: after page 1 returns 10 rows, pageNo becomes 2 and the next idle scroll
				// at the bottom requests page 2.
				pageNo++;
			} else {
				isScroll = false;
			}

			if (listView.getFooterViewsCount() != 0) {
				listView.removeFooterView(loadingView);
			}

			isload = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isload = true;
			// The footer is added only once. setSelection(lists.size()) points at the first
			// position after the rows, so the loading footer scrolls into view. The `false`
			// argument makes the footer non-selectable.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(loadingView, null, false);
				listView.setSelection(lists.size());
			}
		}

	}

	/**
	 * Binds row maps to the list_question layout. setData stores the caller's list reference, and
	 * getCount reports 0 until setData is called.
	 */
	public class QuestionItemAdapter extends BaseAdapter {
		List<Map<String, Object>> list;
		LayoutInflater inflater;

		public void setData(List<Map<String, Object>> data) {
			list = data;
		}

		public QuestionItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return (list == null ? 0 : list.size());
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vhHolder;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_question, null);
				vhHolder.user_thumb = (RoundImageView) convertView.findViewById(R.id.user_thumb);
				vhHolder.user_nick = (TextView) convertView.findViewById(R.id.user_nick);
				vhHolder.qa_title = (TextView) convertView.findViewById(R.id.qa_title);
				vhHolder.qa_time = (TextView) convertView.findViewById(R.id.qa_time);
				vhHolder.qa_content = (TextView) convertView.findViewById(R.id.qa_content);
				vhHolder.qa_clicknum = (TextView) convertView.findViewById(R.id.qa_clicknum);
				vhHolder.qa_answercount = (TextView) convertView.findViewById(R.id.qa_answercount);
				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}

			String member_thumb = list.get(position).get("user_thumb").toString();
			// Tagging the avatar view with its URL and resetting it to the default image stops a
			// recycled row from showing the previous row's avatar while the new one loads.
			vhHolder.user_thumb.setTag(member_thumb);
			vhHolder.user_thumb.setImageResource(R.drawable.member_defaultthumb);

			if (!Utils.isEmpty(member_thumb)) {
				AsyncImageTask task = new AsyncImageTask(vhHolder.user_thumb, member_thumb);
				task.execute(member_thumb);
			}

			vhHolder.qa_title.setText(list.get(position).get("title").toString());
			vhHolder.user_nick.setText(list.get(position).get("user_nick").toString());
			vhHolder.qa_time.setText(list.get(position).get("addtime").toString());
			vhHolder.qa_content.setText(list.get(position).get("content").toString());
			vhHolder.qa_clicknum.setText(list.get(position).get("clicknum").toString());
			vhHolder.qa_answercount.setText(list.get(position).get("answercount").toString());

			// The click listener is set on the whole ListView; the clicked position indexes the
			// adapter's list to find the question id passed to QuestionViewActivity.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.d("list", position + "-index");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("questionid", list.get(position).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(QuestionListActivity.this, QuestionViewActivity.class);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * 视图容器模式
	 * 
	 */
	static class ViewHolder {
		/**
		 * Child views of one row, looked up once when the row is inflated.
		 */
		TextView qa_title;
		TextView user_nick;
		TextView qa_time;
		TextView qa_content;
		TextView qa_clicknum;
		TextView qa_answercount;
		RoundImageView user_thumb;
	}
}
