package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One order, seen by its buyer or its seller (extra order_id).
 */
public class OrderViewActivity extends BaseActivity {
	private TextView head_title;
	private TextView text_order_ordernum, text_order_title, text_order_price, text_order_buynum;
	private TextView text_order_servicetime, text_order_serviceaddress, text_order_remark;
	private TextView text_order_status, text_order_nick, text_order_mobile;
	private String order_id = "0";
	private Dialog progressDialog;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && !Utils.isEmpty(bundle.getString("order_id"))) {
			order_id = bundle.getString("order_id");
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("订单详情");
		text_order_ordernum = (TextView) findViewById(R.id.text_order_ordernum);
		text_order_title = (TextView) findViewById(R.id.text_order_title);
		text_order_price = (TextView) findViewById(R.id.text_order_price);
		text_order_buynum = (TextView) findViewById(R.id.text_order_buynum);
		text_order_servicetime = (TextView) findViewById(R.id.text_order_servicetime);
		text_order_serviceaddress = (TextView) findViewById(R.id.text_order_serviceaddress);
		text_order_remark = (TextView) findViewById(R.id.text_order_remark);
		text_order_status = (TextView) findViewById(R.id.text_order_status);
		text_order_nick = (TextView) findViewById(R.id.text_order_nick);
		text_order_mobile = (TextView) findViewById(R.id.text_order_mobile);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_view);
		initialize();

		progressDialog = Utils.createLoadingDialog(this);
		progressDialog.show();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("order_id", order_id);
		Utils.postInBackground(userentity, "http://app.example/index.php?c=order&a=view", fields, handler);
	}

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String msgstring = "订单信息获取失败";
			try {
				JSONObject results = (JSONObject) msg.obj;
				if (results != null && !"error".equals(results.optString("type"))) {
					JSONObject order = results.getJSONObject("order");
					text_order_ordernum.setText(order.getString("ordernum"));
					text_order_title.setText(order.getString("producttitle"));
					text_order_price.setText("￥" + order.getString("price"));
					text_order_buynum.setText(order.getString("buynum"));
					text_order_servicetime.setText(order.getString("servicetime"));
					text_order_serviceaddress.setText(order.getString("serviceaddress"));
					text_order_remark.setText(order.getString("remark"));
					text_order_status.setText(statusText(order.getString("status")));
					text_order_nick.setText(order.getString("nick"));
					text_order_mobile.setText(order.getString("mobile"));
					Utils.dismiss(progressDialog);
					return;
				}
				if (results != null && !Utils.isEmpty(results.optString("message"))) {
					msgstring = results.optString("message");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showMessage(OrderViewActivity.this, progressDialog, msgstring);
		}
	};

	/** The order states as the order lists show them. */
	private static String statusText(String status) {
		if ("10".equals(status)) {
			return "待服务";
		} else if ("80".equals(status)) {
			return "待确认";
		} else if ("90".equals(status)) {
			return "交易关闭";
		} else if ("99".equals(status)) {
			return "交易成功";
		}
		return "待付款";
	}
}
