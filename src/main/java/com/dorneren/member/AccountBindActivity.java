/*
 * Screen that shows the member's withdrawal accounts and lets each be changed through a small
 * dialog. Every resume posts a detail request whose JSON reply fills the three labels through
 * handler. Saving posts the typed fields plus a type name; savehandler shows the server's message
 * and reloads the labels unless the reply type is error. Both requests go through
 * Utils.postInBackground with the Handler that reads the reply.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows and sets the withdrawal accounts (Alipay, WeChat, bank card) that the case screens use.
 */
public class AccountBindActivity extends BaseActivity {
	private TextView head_title;
	private LinearLayout btn_bind_alipay, btn_bind_wechat, btn_bind_bank;
	private TextView text_bind_alipay, text_bind_wechat, text_bind_bank;
	private Dialog progressDialog;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("提现账户");
		btn_bind_alipay = (LinearLayout) findViewById(R.id.btn_bind_alipay);
		btn_bind_wechat = (LinearLayout) findViewById(R.id.btn_bind_wechat);
		btn_bind_bank = (LinearLayout) findViewById(R.id.btn_bind_bank);
		text_bind_alipay = (TextView) findViewById(R.id.text_bind_alipay);
		text_bind_wechat = (TextView) findViewById(R.id.text_bind_wechat);
		text_bind_bank = (TextView) findViewById(R.id.text_bind_bank);
		// One loading dialog is shared: bind shows it, and Utils.showMessage receives it along
		// with each message.
		progressDialog = Utils.createLoadingDialog(this);

		btn_bind_alipay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh field and dialog are built on every tap, so earlier input is never kept.
				final EditText edit = accountEdit("支付宝账号");
				askAccount("设置支付宝账户", edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> fields = new HashMap<String, String>();
						// Sent under account_alipay with type alipay; the wechat and bank buttons
						// follow the same pattern with their own keys.
						fields.put("account_alipay", edit.getText().toString().trim());
						bind("alipay", fields);
					}
				});
			}
		});
		btn_bind_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText edit = accountEdit("微信账号");
				askAccount("设置微信账户", edit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> fields = new HashMap<String, String>();
						fields.put("account_wechat", edit.getText().toString().trim());
						bind("wechat", fields);
					}
				});
			}
		});
		btn_bind_bank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText edit_name = accountEdit("开户人姓名");
				final EditText edit_num = accountEdit("银行卡号");
				// Number keyboard only for the card number; the holder's name stays free text, and
				// both fields sit stacked in one dialog.
				edit_num.setInputType(InputType.TYPE_CLASS_NUMBER);
				LinearLayout form = new LinearLayout(AccountBindActivity.this);
				form.setOrientation(LinearLayout.VERTICAL);
				form.addView(edit_name);
				form.addView(edit_num);
				askAccount("设置银行卡账户", form, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> fields = new HashMap<String, String>();
						fields.put("account_bank_username", edit_name.getText().toString().trim());
						fields.put("account_bank_num", edit_num.getText().toString().trim());
						bind("bank", fields);
					}
				});
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_bind);
		initialize();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume, not only on create, keeps the labels current after returning
		// to this screen.
		loadAccounts();
	}

	private EditText accountEdit(String hint) {
		EditText edit = new EditText(this);
		edit.setHint(hint);
		edit.setSingleLine(true);
		return edit;
	}

	/**
	 * The cancel button has no listener, so it only dismisses the dialog and nothing is sent.
	 */
	private void askAccount(String title, View form, DialogInterface.OnClickListener onSave) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(form)
				.setPositiveButton(getResources().getString(R.string.base_save), onSave)
				.setNegativeButton(getResources().getString(R.string.base_cancel), null)
				.create().show();
	}

	private void loadAccounts() {
		// A detail request with no fields; its reply goes to handler.
		Utils.postInBackground(userentity, "https://app.example/index.php?c=member&a=detail", null, handler);
	}

	private void bind(String type, Map<String, String> fields) {
		// Every entered field must be non-empty, else a message is shown and nothing is sent; type
		// is added only after this check.
		for (String value : fields.values()) {
			if (Utils.isEmpty(value)) {
				Utils.showMessage(this, progressDialog, "请填写完整的账户信息");
				return;
			}
		}
		progressDialog.show();
		fields.put("type", type);
		Utils.postInBackground(userentity, "https://app.example/index.php?c=member&a=account_bind", fields, savehandler);
	}

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Expects msg.obj to be a JSONObject holding a user object; any other reply throws
				// and leaves the labels as they were.
				JSONObject user = ((JSONObject) msg.obj).getJSONObject("user");
				text_bind_alipay.setText(shown(user.optString("account_alipay")));
				text_bind_wechat.setText(shown(user.optString("account_wechat")));
				// The bank label shows the account holder's name, not the card number.
				text_bind_bank.setText(shown(user.optString("account_bank_username")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	final Handler savehandler = new Handler() {
		public void handleMessage(Message msg) {
			// These defaults stand when the reply can't be read, so an unreadable reply is
			// reported as a failure and no reload follows.
			String msgtype = "error";
			String msgstring = "设置失败";
			try {
				JSONObject results = (JSONObject) msg.obj;
				msgtype = results.getString("type");
				msgstring = results.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.showMessage(AccountBindActivity.this, progressDialog, msgstring);
			if (!msgtype.equals("error")) {
				loadAccounts();
			}
		}
	};

	private static String shown(String account) {
		// When Utils.isEmpty reports the account empty, a fixed placeholder text is shown instead.
		return Utils.isEmpty(account) ? "未设置" : account;
	}
}
