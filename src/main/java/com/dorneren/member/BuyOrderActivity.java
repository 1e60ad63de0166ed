/*
 * Shows the signed-in buyer's orders as a paged list filtered by a status tab, and reports a page
 * view when the screen is created. initialize wires four tab buttons and the list. Each tab click
 * sets the shared status field, highlights its button via resetstatus and restarts paging through
 * requestdata. DownloadTask posts the status and page number and turns each returned JSON order
 * into a map. On the UI thread it then appends those maps to the shared lists, advances pageNo and
 * refreshes the tab counts; the task field makes sure only the newest request's results are shown.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.CircleImageView;
import com.dorneren.app.R;
import com.dorneren.utils.AsyncCircleImageTask;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyOrderActivity extends BaseActivity {
	private TextView head_title, text_order_wait, text_order_pay, text_order_send, text_order_assess;
	private LinearLayout app_loading;
	/**
	 * Next page number to request; requestdata resets it to 1 and it grows only after a non-empty
	 * page is appended, so after pages 1 and 2 have loaded it holds 3.
	 */
	private int pageNo = 1;
	/**
	 * True while the last row is on screen, as recomputed by onScroll; onPostExecute clears it on
	 * an empty page, or when page 1 has fewer than 8 rows.
	 */
	boolean isScroll = false;
	private ProductListAdapter adapter;
	private ListView listView;
	/**
	 * Rows shown by the adapter, which holds this same list object, so clearing or appending here
	 * changes what it displays after notifyDataSetChanged.
	 */
	List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
	private String listurl = "https://app.example/index.php?c=order&a=buyer";
	/**
	 * Filter sent with every list request and with the page-view report; stays "0" unless the
	 * launching intent supplies a non-empty "status" extra, and becomes "5", "1", "2" or "4" when
	 * a tab is clicked.
	 */
	private String status = "0";
	/**
	 * Per-tab counts from the last successful response, written into the tab labels by setstatus.
	 */
	private String waitcount = "0", sendcount = "0", confirmcount = "0", assesscount = "0";
	private Dialog dialog;
	private DownloadTask task;// 最近开始的列表请求，只有它的结果会显示
	private LinearLayout btn_order_wait, btn_order_pay, btn_order_send, btn_order_assess;

	@Override
	@SuppressLint("SimpleDateFormat")
	public void initialize() {
		super.initialize();
		
		app_loading = (LinearLayout) findViewById(R.id.app_loading);

		// The extra must be read here, before onResume's first request, or that request would use
		// "0".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("status") != null && !bundle.getString("status").equals("")) {
				status = bundle.getString("status");
			}
		}
		
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_myorder_buy);

		text_order_wait = (TextView) findViewById(R.id.text_order_wait);
		text_order_pay = (TextView) findViewById(R.id.text_order_pay);
		text_order_send = (TextView) findViewById(R.id.text_order_send);
		text_order_assess = (TextView) findViewById(R.id.text_order_assess);

		text_order_pay.setText(R.string.order_status_pay);
		text_order_send.setText(R.string.order_status_wait);
		
		// 当前月
		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月");
		TextView text_select_month = (TextView) findViewById(R.id.text_select_month);
		text_select_month.setText(df.format(new Date()));

		btn_order_wait = (LinearLayout) findViewById(R.id.btn_order_wait);
		btn_order_wait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tab handler keeps this order: set status first, because resetstatus
				// highlights by it and the task started by requestdata reads the field when it
				// runs.
				status = "5";
				resetstatus(status);
				requestdata();
				app_loading.setVisibility(View.VISIBLE);
			}
		});
		
		btn_order_pay = (LinearLayout) findViewById(R.id.btn_order_pay);
		btn_order_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status = "1";
				resetstatus(status);
				requestdata();
				app_loading.setVisibility(View.VISIBLE);
			}
		});
		
		btn_order_send = (LinearLayout) findViewById(R.id.btn_order_send);
		btn_order_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status = "2";
				resetstatus(status);
				requestdata();
				app_loading.setVisibility(View.VISIBLE);
			}
		});
		
		btn_order_assess = (LinearLayout) findViewById(R.id.btn_order_assess);
		btn_order_assess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status = "4";
				resetstatus(status);
				requestdata();
				app_loading.setVisibility(View.VISIBLE);
			}
		});
		
		adapter = new ProductListAdapter(getApplication());
		listView = (ListView) findViewById(R.id.list_order);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 上一页还在加载时不再重复请求
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				// Fetches only when scrolling stops with the last row visible; pageNo is then the
				// page after the last one appended.
				if (isScroll && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					new DownloadTask().execute(listurl, Integer.toString(pageNo));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 12 plus visibleItemCount 8 equals totalItemCount 20,
				// so the last row is visible and this gives true.
				isScroll = (firstVisibleItem + visibleItemCount == totalItemCount) ? true : false;
				System.out.println("---count---->" + totalItemCount + ",firstVisibleItem-->" + firstVisibleItem
						+ ",visibleItemCount-->" + visibleItemCount);
			}
		});
	}
	
	/**
	 * Resets all four tabs to the normal background, then selects the one matching stat; any other
	 * value, such as the initial "0", leaves none selected.
	 */
	public void resetstatus(String stat) {
		btn_order_wait.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status));
		btn_order_pay.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status));
		btn_order_send.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status));
		btn_order_assess.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status));

		if (stat.equals("5")) {
			btn_order_wait.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status_selected));
		} else if (stat.equals("1")) {
			btn_order_pay.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status_selected));
		} else if (stat.equals("2")) {
			btn_order_send.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status_selected));
		} else if (stat.equals("4")) {
			btn_order_assess.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_order_status_selected));
		}
	}

	/**
	 * Empties the shared list and redraws at once, so rows of the previous filter vanish before
	 * the new page 1 arrives; the new task becomes the latest in onPreExecute, so results of an
	 * older request still running are discarded.
	 */
	public void requestdata() {
		pageNo = 1;
		lists.clear();
		adapter.setData(lists);
		adapter.notifyDataSetChanged();
		
		new DownloadTask().execute(listurl, Integer.toString(pageNo));
	}
	
	/**
	 * Appends each count in coloured brackets to a tab label: wait shows waitcount, pay shows
	 * sendcount, send shows confirmcount, assess shows assesscount. Exceptions are printed and
	 * ignored.
	 */
	public void setstatus() {
		try {
			text_order_wait.setText(Html.fromHtml(getResources().getString(R.string.order_status_waitpay) + "<font color=\"#ff6c00\">(" + waitcount + ")</font>"));
			text_order_pay.setText(Html.fromHtml(getResources().getString(R.string.order_status_pay) + "<font color=\"#ff6c00\">(" + sendcount + ")</font>"));
			text_order_send.setText(Html.fromHtml(getResources().getString(R.string.order_status_wait) + "<font color=\"#ff6c00\">(" + confirmcount + ")</font>"));
			text_order_assess.setText(Html.fromHtml(getResources().getString(R.string.order_status_assess) + "<font color=\"#ff6c00\">(" + assesscount + ")</font>"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_buyer);

		// Must run after setContentView, because initialize looks up views in that layout.
		initialize();

		// Posted on its own thread with the response ignored and failures only printed, so the
		// report never delays or breaks the screen.
		new Thread() {
			public void run() {
				try {
					String requrl = "https://app.example/index.php?c=stat&a=page";
					Map<String, String> params = Utils.getBaseParams(userentity);
					params.put("android_id", userentity.getDeviceId());
					params.put("android_manufacturer", userentity.getManufacturer());
					params.put("android_model", userentity.getModel());
					params.put("viewpage", "BuyOrderActivity");
					params.put("querystring", "status=" + status);
					HttpUtils.post(requrl, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen re-highlights the current tab and reloads from page 1.
		resetstatus(status);
		requestdata();
	}

	class DownloadTask extends AsyncTask<String, Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			// This local list shadows the activity's lists, so the background thread never touches
			// the list the adapter shows; merging happens in onPostExecute on the UI thread.
			List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
			String url = params[0];
			String page = params[1];

			LogUtils.d("product", url);
			LogUtils.d("product", "page=" + page);

			try {
				Map<String, String> querydic = Utils.getBaseParams(userentity);
				// status is read when the task runs, not when it was created.
				querydic.put("status", status);
				querydic.put("page", page);
				JSONObject dic = HttpUtils.post(url, querydic);
				// Counts and rows are taken only from a "success" response; any other response or
				// any exception yields an empty list.
				if (dic.getString("type").equals("success")) {
					JSONArray productlist = dic.getJSONArray("list");
					waitcount = dic.getString("waitcount");
					sendcount = dic.getString("sendcount");
					confirmcount = dic.getString("confirmcount");
					assesscount = dic.getString("assesscount");
					LogUtils.d("count", sendcount + "-" + confirmcount + "-" + assesscount);

					// isNull(0) is also true for an empty array, so an empty page returns an empty
					// list, which onPostExecute treats as the end of the data.
					if (!productlist.isNull(0)) {
						for (int i = 0; i < productlist.length(); i++) {
							JSONObject jsonObject = productlist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// Copies every key of the order object into the map, keeping the JSON
							// value types, so getView can read fields by name.
							Iterator<String> iterator = jsonObject.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								Object value = jsonObject.get(key);
								map.put(key, value);
							}
							lists.add(map);
						}
						return lists;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return lists;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// 换了状态或重新加载后，旧请求的结果不再加入列表
			if (task != this) {
				return;
			}

			// An empty result leaves pageNo unchanged and turns isScroll off.
			if (result.size() > 0) {
				lists.addAll(result);
				adapter.setData(lists);

				// On page 1 the adapter is set again on the list, and fewer than 8 rows turns off
				// isScroll.
				if (pageNo == 1) {
					listView.setAdapter(adapter);

					if (result.size() < 8) {
						isScroll = false;
					}
				}
				adapter.notifyDataSetChanged();
				// Advancing only after a non-empty page means an empty or failed request is
				// retried with the same page number.
				pageNo++;
			} else {
				isScroll = false;
			}
			// Counts are refreshed and the loading view hidden even when the result was empty.
			setstatus();
			app_loading.setVisibility(View.GONE);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground starts, making this the task that the
			// scroll listener and onPostExecute compare against.
			task = this;
			if (dialog != null) {
				dialog.show();
			}
			super.onPreExecute();
		}
	}

	/**
	 * Holds the row's view lookups; stored as the row's tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView order_date_month;
		TextView order_date_time;
		TextView product_title;
		TextView product_money;
		TextView product_status;
		LinearLayout btn_unread_order;
		CircleImageView member_logo;

	}

	public class ProductListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		List<Map<String, Object>> list;

		/**
		 * Keeps the reference it is given; the activity passes its own lists.
		 */
		public void setData(List<Map<String, Object>> lists) {
			list = lists;
		}

		public ProductListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// list is null until the first setData call, which counts as empty.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row map must hold order_month, order_time, producttitle, status, seller_assess,
			// buyer_assess, userthumb, unreadcount and, for clicks, id; calling toString on a
			// missing key throws NullPointerException, and unreadcount must parse as an integer.
			ViewHolder vhHolder;
			if (convertView == null) {
				vhHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_order, null);
				vhHolder.order_date_month = (TextView) convertView.findViewById(R.id.order_date_month);
				vhHolder.order_date_time = (TextView) convertView.findViewById(R.id.order_date_time);
				vhHolder.product_title = (TextView) convertView.findViewById(R.id.product_title);
				vhHolder.product_money = (TextView) convertView.findViewById(R.id.product_money);
				vhHolder.product_status = (TextView) convertView.findViewById(R.id.product_status);
				vhHolder.member_logo = (CircleImageView) convertView.findViewById(R.id.member_logo);
				vhHolder.btn_unread_order = (LinearLayout) convertView.findViewById(R.id.btn_unread_order);

				convertView.setTag(vhHolder);
			} else {
				vhHolder = (ViewHolder) convertView.getTag();
			}

			vhHolder.order_date_month.setText(list.get(position).get("order_month").toString());
			vhHolder.order_date_time.setText(list.get(position).get("order_time").toString());
			vhHolder.product_title.setText(list.get(position).get("producttitle").toString());
			vhHolder.product_money.setText("￥" + list.get(position).get("payment"));

			String order_status = list.get(position).get("status").toString();
			String seller_assess = list.get(position).get("seller_assess").toString();
			String buyer_assess = list.get(position).get("buyer_assess").toString();
			
			// Codes "10", "80" and "90" get fixed labels, "99" gets a base label extended by the
			// two assess flags, and any other code gets the last label; for "99", flags other than
			// "0" or "1" leave the base label alone.
			if (order_status.equals("10")) {
				vhHolder.product_status.setText("等待提供服务");
			} else if (order_status.equals("80")) {
				vhHolder.product_status.setText("等待您确认");
			} else if (order_status.equals("90")) {
				vhHolder.product_status.setText("交易关闭");
			} else if (order_status.equals("99")) {
				String finist_order_status = "交易成功";
				if (seller_assess.equals("0") && buyer_assess.equals("0")) {
					finist_order_status += "，等待评价";
				} else if (seller_assess.equals("1") && buyer_assess.equals("0")) {
					finist_order_status += "，对方已评";
				} else if (seller_assess.equals("0") && buyer_assess.equals("1")) {
					finist_order_status += "，我已评价";
				} else if (seller_assess.equals("1") && buyer_assess.equals("1")) {
					finist_order_status += "，双方已评";
				}
				vhHolder.product_status.setText(finist_order_status);
			} else {
				vhHolder.product_status.setText("等待付款");
			}
			
			// The per-row status label is shown only in the unfiltered "0" view; every tab hides
			// it.
			if (status.equals("0")) {
				vhHolder.product_status.setVisibility(View.VISIBLE);
			} else {
				vhHolder.product_status.setVisibility(View.GONE);
			}

			String user_thumb = list.get(position).get("userthumb").toString();
			// The tag holds the URL this row now wants, and the default picture is set before
			// loading so a recycled row does not keep the previous row's picture meanwhile.
			vhHolder.member_logo.setTag(user_thumb);
			vhHolder.member_logo.setImageResource(R.drawable.member_defaultthumb);

			if (!Utils.isEmpty(user_thumb)) {
				AsyncCircleImageTask task = new AsyncCircleImageTask(vhHolder.member_logo, appfilecache, user_thumb);
				task.execute(user_thumb);
			}
			
			// 未读信息数
			int unreadcount = Integer.parseInt(list.get(position).get("unreadcount").toString());
			// The unread marker shows only for a positive count.
			if (unreadcount > 0) {
				vhHolder.btn_unread_order.setVisibility(View.VISIBLE);
			} else {
				vhHolder.btn_unread_order.setVisibility(View.GONE);
			}

			// The listener is set on the whole ListView, replaced on every getView call; it uses
			// the clicked index and opens OrderViewActivity with that row's id as "order_id".
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("order_id", list.get(index).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(getApplication(), OrderViewActivity.class);
					startActivity(intent);
				}
			});

			return convertView;
		}

	}
}
