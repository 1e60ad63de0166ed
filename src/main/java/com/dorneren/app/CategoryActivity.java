/*
 * Shows a screen listing product categories fetched from a server, each row with an icon and a
 * grid of child categories that open a product list when tapped. onCreate sets the layout and
 * calls initialize, which shows a loading dialog, wires the back button, attaches an empty
 * CategoryListAdapter, starts CategoryTask and posts a page-visit record on a separate thread.
 * CategoryTask turns the response's "list" array into maps in the background, then on the UI
 * thread appends them to the shared lists field, hands that list to the adapter and dismisses the
 * dialog. Each row's getView builds a fresh ChildNodeGridViewAdapter from that row's "childlist"
 * array.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全部分类界面
 */
public class CategoryActivity extends BaseActivity {
	private CategoryListAdapter adapter;
	private ListView listView;
	private TextView head_title;
	private Dialog progressDialog;
	/**
	 * Holds every category row shown; onPostExecute appends with addAll and setData stores this
	 * same list object, so running the task twice would show each category twice.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();

		this.head_title = ((TextView) findViewById(R.id.head_title));
		this.head_title.setText(R.string.base_allcategory);

		// The dialog is created only when absent; onPreExecute shows it again and onPostExecute
		// dismisses it once loading ends.
		if (this.progressDialog == null) {
			this.progressDialog = Utils.createLoadingDialog(CategoryActivity.this);
			this.progressDialog.show();
		}

		this.btn_history = (ImageView) findViewById(R.id.btn_history);
		this.btn_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter is attached before any data arrives; while its list is still null getCount
		// returns 0, so the list draws no rows.
		adapter = new CategoryListAdapter(this);
		listView = (ListView) findViewById(R.id.list_category);
		listView.setAdapter(adapter);
		// 开始载入数据
		new CategoryTask().execute("https://app.shop.example/index.php?a=categorys");

		// 上报页面访问统计
		new Thread() {
			// The visit record is posted off the UI thread; its result is ignored and any
			// exception is only printed.
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());

					queryDic.put("viewpage", "CategoryActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", queryDic);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void run() {
		super.run();
	}

	/**
	 * Takes the request URL as params[0] and yields one map per category, holding that category's
	 * JSON fields.
	 */
	class CategoryTask extends AsyncTask<String, Void, List<Map<String, Object>>> {

		/**
		 * 在后台请求网络，读取分类列表。
		 */
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String url = params[0];

			try {
				// Unlike the visit record, the base parameters here are built from null rather
				// than the user entity.
				Map<String, String> queryDic = Utils.getBaseParams(null);

				JSONArray nodelist = HttpUtils.post(url, queryDic).getJSONArray("list");
				// isNull(0) is true for an empty array, so a response such as "list": [] skips the
				// loop and returns an empty list; it is also true when the first element is null,
				// which skips every element.
				if (!nodelist.isNull(0)) {
					for (int i = 0; i < nodelist.length(); i++) {
						JSONObject jsonObject = nodelist.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every key is copied as is, so nested values such as "childlist" stay
						// JSONArray objects, which getView later casts.
						Iterator<String> iterator = jsonObject.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							Object value = jsonObject.get(key);
							map.put(key, value);
						}

						list.add(map);
					}
				}
			} catch (Exception ex) {
				// Maps added before the failure stay in the list, so a network error or a
				// malformed element yields a partial or empty result instead of a crash.
				ex.printStackTrace();
			}
			return list;
		}

		/**
		 * 这个方法中可以对数据进行更新。<br>
		 * 在这里返回的值是doInBackground()的返回值。
		 */
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// 设置适配器内容
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			// 关闭等待框
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		/**
		 * 第一个执行方法
		 */
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	/**
	 * Feeds one category row's child grid; each cell shows a child title that opens
	 * ProductListActivity for that child.
	 */
	class ChildNodeGridViewAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> mList;
		private Context mContext;

		// 第一个参数为Activity上下文，第二个参数为列表数据
		public ChildNodeGridViewAdapter(Context mContext, ArrayList<HashMap<String, Object>> mList) {
			this.mContext = mContext;
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return this.mList == null ? 0 : this.mList.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mList == null ? null : this.mList.get(position);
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
				convertView = LayoutInflater.from(this.mContext).inflate(R.layout.list_category_gridview_item, null,
						false);
				holder.title_childnode = (TextView) convertView.findViewById(R.id.childnode_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mList != null) {
				HashMap<String, Object> hashMap = mList.get(position);
				// The id is captured as a final string for the listener below; the listener is set
				// again on every bind, so a recycled cell opens the child it now shows.
				final String childnodeid = hashMap.get("id").toString();
				holder.title_childnode.setText(hashMap.get("title").toString());

				holder.title_childnode.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The product list receives the child id under the "nodeid" key as a
						// string.
						bundle.putString("nodeid", childnodeid);
						intent.putExtras(bundle);
						intent.setClass(CategoryActivity.this, ProductListActivity.class);
						CategoryActivity.this.startActivity(intent);
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			TextView title_childnode;
		}
	}

	/**
	 * Row holder used by CategoryListAdapter; inside ChildNodeGridViewAdapter the name ViewHolder
	 * refers to that adapter's own nested class instead.
	 */
	static class ViewHolder {
		TextView node_title;
		ImageView node_logo;
		NoScrollGridView gridView;
	}

	/**
	 * 自定义适配器
	 */
	public class CategoryListAdapter extends BaseAdapter {

		List<Map<String, Object>> list;
		LayoutInflater inflater;

		public void setData(List<Map<String, Object>> list) {
			this.list = list;

		}

		/**
		 * 构造函数用来初始化"布局填充器"
		 * 
		 * @param context
		 *            上下文对象
		 */
		public CategoryListAdapter(Context context) {
			// 获取"布局填充器"对象
			inflater = LayoutInflater.from(context);
		}

		/**
		 * 获取行数的方法
		 */
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		/**
		 * 取出当前行数据
		 */
		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * 获取行号
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 获取每行对应的视图的方法
		 */
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vhHolder;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				// 获取每行的布局文件并且获取其中的元件
				convertView = inflater.inflate(R.layout.list_category, null);

				vhHolder.node_title = (TextView) convertView.findViewById(R.id.node_title);
				vhHolder.node_logo = (ImageView) convertView.findViewById(R.id.node_logo);
				vhHolder.gridView = (NoScrollGridView) convertView.findViewById(R.id.listview_item_gridview);
				// 把viewholder作为convertView的附属属性存起来
				convertView.setTag(vhHolder);
			} else {
				// 取出viewholder来复用
				vhHolder = (ViewHolder) convertView.getTag();
			}

			try {
				// The id goes through toString before parsing, so a JSON number 7 and a string "7"
				// both give 7; a non-numeric id throws and the catch below skips the rest of this
				// row's binding.
				final int nodeid = Integer.parseInt(list.get(position).get("id").toString());
				vhHolder.node_title.setText(list.get(position).get("title").toString());

				// Ids 2 through 11 each get their own icon; any other id, for example 1 or 12,
				// falls to icon_category_1.
				switch (nodeid) {
				case 2:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_2));
					break;
				case 3:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_3));
					break;
				case 4:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_4));
					break;
				case 5:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_5));
					break;
				case 6:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_6));
					break;
				case 7:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_7));
					break;
				case 8:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_8));
					break;
				case 9:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_9));
					break;
				case 10:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_10));
					break;
				case 11:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_11));
					break;
				default:
					vhHolder.node_logo.setImageDrawable(getResources().getDrawable(R.drawable.icon_category_1));
					break;
				}

				// This is the JSONArray that doInBackground stored unchanged; it is copied into
				// HashMaps because ChildNodeGridViewAdapter takes an ArrayList of HashMap, and the
				// copy is rebuilt on every bind, recycled views included.
				JSONArray childnodelist = (JSONArray) list.get(position).get("childlist");
				ArrayList<HashMap<String, Object>> childnodedic = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < childnodelist.length(); i++) {
					JSONObject nodeObject = childnodelist.getJSONObject(i);
					HashMap<String, Object> nodemap = new HashMap<String, Object>();
					Iterator<String> iterator = nodeObject.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						Object value = nodeObject.get(key);
						nodemap.put(key, value);
					}
					childnodedic.add(nodemap);
				}

				ChildNodeGridViewAdapter gridViewAdapter = new ChildNodeGridViewAdapter(CategoryActivity.this,
						childnodedic);
				// A new grid adapter replaces the one left from whatever row this view showed
				// before.
				vhHolder.gridView.setAdapter(gridViewAdapter);

			} catch (Exception ex) {
				// Errors are only printed, and the row is returned with whatever fields were bound
				// before the failure.
				ex.printStackTrace();
			}

			return convertView;
		}
	}
}
