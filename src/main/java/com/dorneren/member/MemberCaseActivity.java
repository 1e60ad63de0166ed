/*
 * Shows the member's withdrawable balance and three withdrawal methods, each of which opens its
 * own activity only when the matching account is set. onCreate lays out the screen, binds the
 * buttons and posts a page-view record in the background without reading the reply. Each onResume
 * fetches the member details on a worker thread, and the handler fills in the account fields and
 * balance, then closes the loading dialog.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class MemberCaseActivity extends BaseActivity {
	private Dialog progressDialog;
	private TextView head_title;

	/**
	 * Filled only by the handler, so a tap before the first detail reply is judged against their
	 * unset values.
	 */
	private String account_alipay, account_wechat, account_bank;
	private TextView text_myaccount;
	private LinearLayout btn_pay_alipay, btn_pay_weixin, btn_pay_bank;

	@Override
	public void initialize() {
		super.initialize();

		checklogin();

		// 设置对话框
		if (progressDialog == null) {
			// Shown during onCreate and closed by the handler after the first detail reply; later
			// refreshes from onResume run without a dialog.
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		} else {
			progressDialog.show();
		}

		// 头部
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_casetxt);

		btn_pay_alipay = (LinearLayout) findViewById(R.id.btn_pay_alipay);
		btn_pay_weixin = (LinearLayout) findViewById(R.id.btn_pay_weixin);
		btn_pay_bank = (LinearLayout) findViewById(R.id.btn_pay_bank);
		text_myaccount = (TextView) findViewById(R.id.text_myaccount);

		// 支付宝提现
		btn_pay_alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no Alipay account on record, a toast appears and the withdrawal screen is
				// not opened.
				if (Utils.isEmpty(account_alipay) == true) {
					Toast.makeText(MemberCaseActivity.this, "请先设置提现账户",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(MemberCaseActivity.this,
							CaseAlipayActivity.class);
					startActivity(intent);
				}
			}
		});

		// 微信提现
		btn_pay_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isEmpty(account_wechat) == true) {
					Toast.makeText(MemberCaseActivity.this, "请先设置提现账户",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(MemberCaseActivity.this,
							CaseWeixinActivity.class);
					startActivity(intent);
				}
			}
		});

		// 银行卡提现
		btn_pay_bank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isEmpty(account_bank) == true) {
					Toast.makeText(MemberCaseActivity.this, "请先设置提现账户",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setClass(MemberCaseActivity.this,
							CaseBankActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_case);
		// initialize must run after setContentView, since every findViewById in it depends on that
		// layout.
		initialize();

		// Fire-and-forget page-view record; the reply is discarded and failures are only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer",
							userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "MemberCaseActivity");
					queryDic.put("querystring", "");
					HttpUtils.post(
							"https://app.example/index.php?c=stat&a=page",
							queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Blocking network call, so it is only called from a worker thread; it returns null when the
	 * request throws.
	 */
	public JSONObject getUserInfo() {
		JSONObject userInfo = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			userInfo = HttpUtils.post(
					"https://app.example/index.php?c=member&a=detail",
					queryDic);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userInfo;
	}

	// 返回handler
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		// Built during activity construction with no Looper argument, so it runs on the main
		// thread and may touch the views.
		@Override
		public void handleMessage(Message message) {
			try {
				// A null reply makes this throw, and the catch leaves all fields and the balance
				// as they were.
				JSONObject userInfo = ((JSONObject) message.obj)
						.getJSONObject("user");
				if (userInfo != null) {
					// Each getString throws on a missing key, so a reply without account_wechat
					// updates only account_alipay and leaves the bank account and balance as
					// before.
					account_alipay = userInfo.getString("account_alipay");
					account_wechat = userInfo.getString("account_wechat");
					account_bank = userInfo
							.getString("account_bank_username");
					String user_money = userInfo.getString("money");
					// A money value of "12.50" is shown as "￥12.50".
					text_myaccount.setText("￥" + user_money);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs even when parsing failed, so the dialog never stays open after a reply.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the balance and accounts reflect any change made
		// in the withdrawal activities.
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
	}
}
