/*
 * Lets a logged-in member top up the wallet by choosing a payment channel and entering an amount.
 * Tapping a channel row stores the choice in channel and highlights that row. The operate button
 * then checks the channel and the amount before it calls Billing.pay, which runs synchronously on
 * the UI thread. A PAID answer shows a toast and finishes the activity. Any other answer shows a
 * dialog that quotes the result and leaves the screen open so the member can retry.
 */
package com.dorneren.member;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.stub.billing.Billing;
import com.dorneren.utils.Utils;

/**
 * Top up the wallet: the member picks Alipay or WeChat and an amount, and the payment goes to that
 * channel (the billing stand-in, see README). When it answers paid the screen says so and closes,
 * so that the wallet reads the balance again; otherwise it says so and the balance stays as it is.
 */
public class MemberPaymentActivity extends BaseActivity {
	private TextView head_title;
	private LinearLayout btn_payment_alipay, btn_payment_weixin;
	private EditText text_amount;
	private Button btn_payment_operate;
	/**
	 * Stays null until a row is tapped, and then holds "alipay" or "weixin". The operate button
	 * refuses to pay while it is null.
	 */
	private String channel;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("充值");
		btn_payment_alipay = (LinearLayout) findViewById(R.id.btn_payment_alipay);
		btn_payment_weixin = (LinearLayout) findViewById(R.id.btn_payment_weixin);
		text_amount = (EditText) findViewById(R.id.text_amount);
		btn_payment_operate = (Button) findViewById(R.id.btn_payment_operate);

		btn_payment_alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select("alipay");
			}
		});
		btn_payment_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select("weixin");
			}
		});
		btn_payment_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The amount is trimmed, so leading or trailing spaces neither fail the decimal
				// check nor reach Billing.pay.
				String amount = text_amount.getText().toString().trim();
				// The channel is checked before the amount. parseDouble only runs after
				// Utils.isUDecmal accepts the text, because || short-circuits. A value such as
				// "0.00" that passes the decimal check is still refused, because it parses to 0.
				if (channel == null) {
					Toast.makeText(MemberPaymentActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
				} else if (!Utils.isUDecmal(amount) || Double.parseDouble(amount) <= 0) {
					Toast.makeText(MemberPaymentActivity.this, "请输入正确的充值金额", Toast.LENGTH_SHORT).show();
				} else {
					// The trimmed text goes to Billing.pay exactly as typed. The answer is
					// compared with Billing.PAID and is otherwise shown to the member.
					String result = Billing.pay(channel, amount);
					if (Billing.PAID.equals(result)) {
						Toast.makeText(MemberPaymentActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
						finish();
						// The return stops the failure dialog from being built on an activity that
						// is already finishing.
						return;
					}
					new AlertDialog.Builder(MemberPaymentActivity.this)
							.setMessage("支付未完成（" + result + "），账户余额未变动")
							.setPositiveButton(getResources().getString(R.string.base_confirm), null)
							.create().show();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize, because initialize looks up every view by id.
		setContentView(R.layout.activity_member_payment);
		initialize();
	}

	/**
	 * Sets channel and gives the matching row the highlight colour while the other row turns
	 * white, so exactly one row looks chosen.
	 */
	private void select(String name) {
		channel = name;
		btn_payment_alipay.setBackgroundColor("alipay".equals(name) ? 0xFFFFE8D6 : Color.WHITE);
		btn_payment_weixin.setBackgroundColor("weixin".equals(name) ? 0xFFFFE8D6 : Color.WHITE);
	}
}
