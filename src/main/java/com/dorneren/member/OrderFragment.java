/*
 * Shows the member's order summary: counts of sell-side and buy-side orders in three states each,
 * with a badge for unread items and links into the order lists. initialize runs once the host
 * activity is created and wires up the views and the two main buttons. Each onResume resets the
 * button images and fetches statistics on a worker thread. The worker posts the parsed reply to
 * orderHandler, which runs on the fragment's thread, fills in the counts, rebinds the click
 * targets and swaps the loading view for the data view.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseFragment;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The view fields are filled only by initialize, so onResume and orderHandler depend on it having
 * run first.
 */
public class OrderFragment extends BaseFragment {
	
	private LinearLayout app_loading;
	private TextView head_title;
	private LinearLayout layout_order_data;
	private TextView text_sell_send;
	private TextView text_sell_confirm;
	private TextView text_sell_assess;
	private TextView text_buy_send;
	private TextView text_buy_confirm;
	private TextView text_buy_assess;
	private ImageView img_sell_send;
	private ImageView img_sell_confirm;
	private ImageView img_sell_assess;
	private ImageView img_buy_send;
	private ImageView img_buy_confirm;
	private ImageView img_buy_assess;
	private ImageView btn_order_sell;
	private ImageView btn_order_buy;
	
	@Override
	public void initialize() {
		// Set before super.initialize(), so the base class sees this value when it runs.
		returnwindow="OrderFragment";
		super.initialize();
		app_loading = (LinearLayout) getView().findViewById(R.id.app_loading);
		// The loading view is looked up before the login check, so it exists before the check
		// runs; it stays visible until orderHandler hides it.
		checklogin();
		head_title= (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_myorder);
		layout_order_data = (LinearLayout) getView().findViewById(R.id.layout_order_data);
		text_sell_send = (TextView) getView().findViewById(R.id.text_sell_send);
		text_sell_confirm = (TextView) getView().findViewById(R.id.text_sell_confirm);
		text_sell_assess = (TextView) getView().findViewById(R.id.text_sell_assess);
		text_buy_send = (TextView) getView().findViewById(R.id.text_buy_send);
		text_buy_confirm = (TextView) getView().findViewById(R.id.text_buy_confirm);
		text_buy_assess = (TextView) getView().findViewById(R.id.text_buy_assess);
		img_sell_send= (ImageView) getView().findViewById(R.id.img_sell_send);
		img_sell_confirm= (ImageView) getView().findViewById(R.id.img_sell_confirm);
		img_sell_assess= (ImageView) getView().findViewById(R.id.img_sell_assess);
		img_buy_send= (ImageView) getView().findViewById(R.id.img_buy_send);
		img_buy_confirm= (ImageView) getView().findViewById(R.id.img_buy_confirm);
		img_buy_assess= (ImageView) getView().findViewById(R.id.img_buy_assess);
		btn_order_sell =(ImageView) getView().findViewById(R.id.btn_order_sell);
		// Opening the full sell list passes status "0"; the label listeners in orderHandler pass
		// other values, and SellOrderActivity reads the extra as a string.
		btn_order_sell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected image stays in place until onResume resets it when the user
				// returns.
				btn_order_sell.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_sell_selected));
				Intent intent = new Intent(getActivity().getApplicationContext(),
						SellOrderActivity.class);
				intent.putExtra("status", "0");
				startActivity(intent);
			}
		});
		btn_order_buy =(ImageView) getView().findViewById(R.id.btn_order_buy);
		btn_order_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_order_buy.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_buy_selected));
				Intent intent = new Intent(getActivity().getApplicationContext(),
						BuyOrderActivity.class);
				intent.putExtra("status", "0");
				startActivity(intent);
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_order, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialize is called here, not in onCreateView, because it uses getView(), which only
		// returns the layout after onCreateView has returned it.
		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undoes the selected image set by any click listener before it started an order activity,
		// so both buttons look unselected on return.
		btn_order_buy.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_buy));
		btn_order_sell.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_sell));
		// Fetch order statistics in the background; the result is handed to orderHandler
		new Thread() {
			public void run() {
				try {
					Message message = new Message();
					// The request parameters are built from the base class's userentity.
					Map<String, String> queryDic = Utils
							.getBaseParams(userentity);
					message.obj = HttpUtils.post("https://app.shop.example/index.php?c=order&a=stat",
							queryDic);
					// If post or getBaseParams throws, no message is sent: the loading view stays
					// up and the counts keep their last values until the next onResume.
					orderHandler.sendMessage(message);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * handleMessage runs there and can update views, unlike the worker thread in onResume.
	 */
	@SuppressLint("HandlerLeak") final Handler orderHandler = new Handler() {
		public void handleMessage(Message message) {
			// Defaults used for any field the reply doesn't supply, so a failed request still
			// renders zero counts instead of leaving the labels empty.
			String sell_sendcount = "0";
			String sell_confirmcount = "0";
			String sell_assesscount = "0";
			String buy_sendcount = "0";
			String buy_confirmcount = "0";
			String buy_assesscount = "0";
			int unread_sell_sendcount = 0;
			int unread_sell_confirmcount = 0;
			int unread_sell_assesscount = 0;
			int unread_buy_sendcount = 0;
			int unread_buy_confirmcount = 0;
			int unread_buy_assesscount = 0;

			try {
				// A null obj skips parsing, and an object that isn't a JSONObject throws here;
				// either way every field keeps its default.
				JSONObject jsonInfo = (JSONObject) message.obj;
				if (jsonInfo != null) {
					// Fields are read in order inside one try, so a missing key stops parsing
					// there. For example, if buy_sendcount is absent, the three sell counts keep
					// their parsed values and every later field stays at its default.
					sell_sendcount = jsonInfo.getString("sell_sendcount");
					sell_confirmcount = jsonInfo.getString("sell_confirmcount");
					sell_assesscount = jsonInfo.getString("sell_assesscount");
					buy_sendcount = jsonInfo.getString("buy_sendcount");
					buy_confirmcount = jsonInfo.getString("buy_confirmcount");
					buy_assesscount = jsonInfo.getString("buy_assesscount");
					// getInt throws if the value can't be read as a number. That also ends parsing
					// and leaves this field and the ones after it at their defaults.
					unread_sell_sendcount = jsonInfo
							.getInt("unread_sell_sendcount");
					unread_sell_confirmcount = jsonInfo
							.getInt("unread_sell_confirmcount");
					unread_sell_assesscount = jsonInfo
							.getInt("unread_sell_assesscount");
					unread_buy_sendcount = jsonInfo
							.getInt("unread_buy_sendcount");
					unread_buy_confirmcount = jsonInfo
							.getInt("unread_buy_confirmcount");
					unread_buy_assesscount = jsonInfo
							.getInt("unread_buy_assesscount");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// A second try block so view updates still happen after a parse failure. It also
			// catches errors from getResources() if the fragment is no longer attached when the
			// message arrives.
			try 
			{
					// Each label is the localized status text, a full-width colon, and the count
					// wrapped in a font tag so Html.fromHtml colors only the number. A count of
					// "3" appears as the label, then "：3" with the 3 colored.
					text_sell_send.setText(Html.fromHtml(getResources().getString(R.string.order_status_send)+"："+"<font color=\"#ff6c00\">"+ sell_sendcount + "</font>"));
					// Listeners are set again on every reply, each replacing the last, so each
					// label always opens the matching list with its own status string.
					text_sell_send.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_sell.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_sell_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									SellOrderActivity.class);
							// The sell and buy sides use the same status strings, "1", "2" and
							// "4", for their three labels; the receiving activity decides what
							// each one selects.
							intent.putExtra("status", "1");
							startActivity(intent);
						}
					});
					text_sell_confirm.setText(Html.fromHtml(getResources().getString(R.string.order_status_wait)+"："+"<font color=\"#ff6c00\">"+ sell_confirmcount + "</font>"));
					text_sell_confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_sell.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_sell_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									SellOrderActivity.class);
							intent.putExtra("status", "2");
							startActivity(intent);
						}
					});
					text_sell_assess.setText(Html.fromHtml(getResources().getString(R.string.order_status_assess)+"："+"<font color=\"#ff6c00\">"+ sell_assesscount + "</font>"));
					text_sell_assess.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_sell.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_sell_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									SellOrderActivity.class);
							intent.putExtra("status", "4");
							startActivity(intent);
						}
					});
					// The buy-side first label uses order_status_pay where the sell side uses
					// order_status_send, even though the JSON field names match.
					text_buy_send.setText(Html.fromHtml(getResources().getString(R.string.order_status_pay)+"："+"<font color=\"#ff6c00\">"+ buy_sendcount + "</font>"));
					text_buy_send.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_buy.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_buy_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									BuyOrderActivity.class);
							intent.putExtra("status", "1");
							startActivity(intent);
						}
					});
					text_buy_confirm.setText(Html.fromHtml(getResources().getString(R.string.order_status_wait)+"："+"<font color=\"#ff6c00\">"+ buy_confirmcount + "</font>"));
					text_buy_confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_buy.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_buy_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									BuyOrderActivity.class);
							intent.putExtra("status", "2");
							startActivity(intent);
						}
					});
					text_buy_assess.setText(Html.fromHtml(getResources().getString(R.string.order_status_assess)+"："+"<font color=\"#ff6c00\">"+ buy_assesscount + "</font>"));
					text_buy_assess.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							btn_order_buy.setImageDrawable(getResources().getDrawable(R.drawable.order_icon_buy_selected));
							Intent intent = new Intent(getActivity().getApplicationContext(),
									BuyOrderActivity.class);
							intent.putExtra("status", "4");
							startActivity(intent);
						}
					});
					// A badge shows only for a positive unread count; zero, a negative value or a
					// parse failure hides it, so the badge from an earlier reply doesn't stay
					// visible.
					if(unread_sell_sendcount>0){
						img_sell_send.setVisibility(View.VISIBLE);
					}
					else {
						img_sell_send.setVisibility(View.GONE);
					}
					if(unread_sell_confirmcount>0){
						img_sell_confirm.setVisibility(View.VISIBLE);
					}
					else {
						img_sell_confirm.setVisibility(View.GONE);
					}
					if(unread_sell_assesscount>0){
						img_sell_assess.setVisibility(View.VISIBLE);
					}
					else {
						img_sell_assess.setVisibility(View.GONE);
					}
					if(unread_buy_sendcount>0){
						img_buy_send.setVisibility(View.VISIBLE);
					}
					else {
						img_buy_send.setVisibility(View.GONE);
					}
					if(unread_buy_confirmcount>0){
						img_buy_confirm.setVisibility(View.VISIBLE);
					}
					else {
						img_buy_confirm.setVisibility(View.GONE);
					}
					if(unread_buy_assesscount>0){
						img_buy_assess.setVisibility(View.VISIBLE);
					}
					else {
						img_buy_assess.setVisibility(View.GONE);
					}
					// Logged after the views are updated, so the log shows the values actually
					// applied, defaults included.
					LogUtils.d("count","unread_sell_sendcount:"+unread_sell_sendcount);
					LogUtils.d("count","unread_sell_confirmcount:"+unread_sell_confirmcount);
					LogUtils.d("count","unread_sell_assesscount:"+unread_sell_assesscount);
					LogUtils.d("count","unread_buy_sendcount:"+unread_buy_sendcount);
					LogUtils.d("count","unread_buy_confirmcount:"+unread_buy_confirmcount);
					LogUtils.d("count","unread_buy_assesscount:"+unread_buy_assesscount);
					// This is the only place the loading view is hidden. It runs only when every
					// view update above succeeded, since an exception skips it.
					app_loading.setVisibility(View.GONE);
					layout_order_data.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
