/*
 * Handles two requests. initialize, after the login check, posts the detail request, and
 * detailHandler shows the title and price and sets price. submit checks the form and posts the
 * order, which orderHandler answers. price is the shared state: showTotal multiplies it by the
 * quantity whenever the number changes or the detail arrives. The loading dialog is reused for
 * both requests and set to null once a handler has finished with it.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneren.utils.Utils;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders a skill: extra infoid (the product id). Needs a signed-in member. Shows the skill
 * (c=product&a=detail), takes the quantity, service address and a remark, and posts
 * c=order&a=add (productid, num, address, remark); the backend's message is shown and a
 * successful order goes on to the orders tab (MainActivity BOTTOM_INDEX 2). No payment is taken here.
 */
public class ProductOrderActivity extends BaseActivity {
	private static final String DETAIL_URL = "https://app.service.example/index.php?c=product&a=detail";
	private static final String ORDER_URL = "https://app.service.example/index.php?c=order&a=add";

	private TextView head_title;
	private TextView text_product_title;
	private TextView text_product_price;
	private TextView text_product_total;
	private EditText edit_num;
	private EditText edit_address;
	private EditText text_remark;
	private Button btn_order_submit;
	private Dialog progressDialog;
	private String product_id;
	/**
	 * Exact decimal arithmetic, so 9.90 × 3 gives 29.7 with no floating-point rounding.
	 */
	private BigDecimal price;

	private final Handler orderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject result = (JSONObject) msg.obj;
			// Re-enabled on every reply so a failed order can be sent again; on success the screen
			// finishes anyway.
			btn_order_submit.setEnabled(true);
			if (result == null) {
				Utils.showMessage(ProductOrderActivity.this, progressDialog, getString(R.string.product_order_fail));
				progressDialog = null;
				return;
			}
			String message = result.optString("message", "");
			// Only a type of exactly "success" counts. Any other or missing type is a failure,
			// even when a message comes with it.
			boolean success = "success".equals(result.optString("type"));
			if (Utils.isEmpty(message)) {
				message = getString(success ? R.string.product_order_success : R.string.product_order_fail);
			}
			Utils.showMessage(ProductOrderActivity.this, progressDialog, message);
			progressDialog = null;
			if (success) {
				// Both the static index and the infoid extra are set; either one makes
				// MainActivity show the orders tab when it resumes.
				MainActivity.BOTTOM_INDEX = 2;
				Intent intent = new Intent(ProductOrderActivity.this, MainActivity.class);
				intent.putExtra("infoid", "2");
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_order);
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		// If the screen is finishing after checklogin, no views, listeners or request are set up.
		if (isFinishing()) {
			return;
		}
		Bundle bundle = getIntent().getExtras();
		product_id = bundle != null ? bundle.getString("infoid") : null;
		if (product_id == null) {
			product_id = "";
		}

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.product_order_title);
		text_product_title = (TextView) findViewById(R.id.text_product_title);
		text_product_price = (TextView) findViewById(R.id.text_product_price);
		text_product_total = (TextView) findViewById(R.id.text_product_total);
		edit_num = (EditText) findViewById(R.id.edit_num);
		edit_address = (EditText) findViewById(R.id.edit_address);
		text_remark = (EditText) findViewById(R.id.text_remark);
		// Set before the watcher is added, so this first value shows no total; the total appears
		// once detailHandler has the price.
		edit_num.setText("1");

		findViewById(R.id.btn_numadd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An unreadable quantity counts as 0, so + gives 1.
				edit_num.setText(String.valueOf(getNum() + 1));
			}
		});
		findViewById(R.id.btn_numreduce).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int num = getNum();
				// Never goes below 1: from 1, or from an unreadable field, − gives 1.
				edit_num.setText(String.valueOf(num > 1 ? num - 1 : 1));
			}
		});
		edit_num.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				showTotal();
			}
		});

		btn_order_submit = (Button) findViewById(R.id.btn_order_submit);
		btn_order_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit();
			}
		});

		progressDialog = Utils.createLoadingDialog(ProductOrderActivity.this);
		progressDialog.show();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("id", product_id);
		Utils.postInBackground(userentity, DETAIL_URL, fields, detailHandler);
	}

	/**
	 * The quantity typed, 0 when it is not a number.
	 */
	private int getNum() {
		try {
			return Integer.parseInt(edit_num.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showTotal() {
		int num = getNum();
		// A blank or zero quantity, or no usable price, blanks the total rather than showing 0.
		if (price == null || num < 1) {
			text_product_total.setText("");
		} else {
			text_product_total.setText(getString(R.string.product_order_total,
					price.multiply(new BigDecimal(num)).stripTrailingZeros().toPlainString()));
		}
	}

	private void submit() {
		final int num = getNum();
		final String address = edit_address.getText().toString().trim();
		final String remark = text_remark.getText().toString().trim();
		// Checked in order, so only the first problem is reported; the remark may be empty.
		if (num < 1) {
			Utils.showMessage(this, null, getString(R.string.product_order_num_error));
			return;
		}
		if (Utils.isEmpty(address)) {
			Utils.showMessage(this, null, getString(R.string.product_order_address_empty));
			return;
		}
		// Disabled until orderHandler answers, so a second tap cannot post the order twice.
		btn_order_submit.setEnabled(false);
		// The detail load's dialog was set to null when it finished, so a new one is made here.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(ProductOrderActivity.this);
		}
		progressDialog.show();
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("productid", product_id);
		fields.put("num", String.valueOf(num));
		fields.put("address", address);
		fields.put("remark", remark);
		Utils.postInBackground(userentity, ORDER_URL, fields, orderHandler);
	}

	@SuppressLint("HandlerLeak")
	private final Handler detailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			JSONObject result = (JSONObject) msg.obj;
			JSONObject info = result != null ? result.optJSONObject("info") : null;
			if (info == null) {
				Utils.showMessage(ProductOrderActivity.this, progressDialog, getString(R.string.product_order_load_fail));
				progressDialog = null;
				// Without the detail no order can be placed, so the button stays disabled.
				btn_order_submit.setEnabled(false);
				return;
			}
			text_product_title.setText(info.optString("title", ""));
			String unit = info.optString("unit", "");
			String priceText = info.optString("price", "");
			// As on the skill's page: "￥" unless the unit is "%".
			if ("%".equals(unit)) {
				text_product_price.setText(priceText + unit);
			} else {
				text_product_price.setText("￥" + priceText + "/" + unit);
			}
			// A "%" price is a share, not an amount, so no total is shown for it.
			price = null;
			if (!"%".equals(unit)) {
				try {
					// trim allows spaces around the number; an empty or non-numeric price leaves
					// price null and the total blank.
					price = new BigDecimal(priceText.trim());
				} catch (NumberFormatException e) {
					price = null;
				}
			}
			// Called here because the quantity may have been changed before the price arrived.
			showTotal();
			Utils.dismiss(progressDialog);
			progressDialog = null;
		}
	};

	@Override
	public void onDestroy() {
		Utils.dismiss(progressDialog);
		super.onDestroy();
	}
}
