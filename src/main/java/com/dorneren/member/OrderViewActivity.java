/*
 * Shows one order and drives its next step. onCreate posts order/view, and handler fills the
 * fields, the review block and, through showOperate, the status and payment fields that the single
 * operate button acts on. Every step (pay, service, confirm, assess) goes through post, which
 * shows a loading dialog and adds order_id. The answer always comes back to actionHandler, which
 * on success closes both popups and loads the order again so that the button follows the new
 * status. Both popups are built once in initialize and are reset each time they are opened.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.stub.billing.Billing;
import com.dorneren.utils.Utils;
import com.jungly.gridpasswordview.GridPasswordView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One order, seen by its buyer or its seller (extra order_id), with the buyer's review once there
 * is one. btn_order_operate offers the one step the order's status and the member's side call for:
 * the buyer pays (popup_payment: from the balance with the payment password, or by Alipay or WeChat
 * through the billing stand-in), the seller marks the service done, the buyer confirms, and each
 * side reviews a finished order once (popup_order).
 */
public class OrderViewActivity extends BaseActivity {
	private TextView head_title;
	private TextView text_order_ordernum, text_order_title, text_order_price, text_order_buynum;
	private TextView text_order_servicetime, text_order_serviceaddress, text_order_remark;
	private TextView text_order_status, text_order_nick, text_order_mobile;
	/**
	 * Keeps "0" when the order_id extra is missing or empty.
	 */
	private String order_id = "0";
	/**
	 * Each post replaces this field with a new dialog, so the handlers always dismiss the dialog
	 * of the latest request.
	 */
	private Dialog progressDialog;
	private static final String ORDER_URL = "https://app.example/index.php?c=order&a=";
	private View view_assess;
	private ImageView assess_type;
	private TextView assess_buyernick, assess_time, assess_content;
	private TextView btn_order_operate;
	/** The shown order's status and payment. */
	private String status = "", payment = "0";
	private PopupWindow paypopup, orderpopup;
	private View view_pay_login, view_pay_confirm;
	private TextView text_pay_money, text_pay_user, text_radio_usermoney, payment_tips;
	private RadioButton radio_money, radio_alipay;
	private GridPasswordView pwd_payment;
	private TextView[] assessTexts;
	private EditText edit_assess_content;
	/**
	 * Stays null until good, middle or bad is tapped; the submit button refuses to send while it
	 * is null.
	 */
	private String assesstype;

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
		view_assess = findViewById(R.id.view_assess);
		assess_type = (ImageView) findViewById(R.id.assess_type);
		assess_buyernick = (TextView) findViewById(R.id.assess_buyernick);
		assess_time = (TextView) findViewById(R.id.assess_time);
		assess_content = (TextView) findViewById(R.id.assess_content);
		btn_order_operate = (TextView) findViewById(R.id.btn_order_operate);
		btn_order_operate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The click only tests status. showOperate has already hidden the button when the
				// member's side has nothing to do, so a seller never sees the pay step, for
				// example.
				if ("1".equals(status)) {
					showPayment();
				} else if ("10".equals(status)) {
					post("service", null, actionHandler);
				} else if ("80".equals(status)) {
					post("confirm", null, actionHandler);
				} else if ("99".equals(status)) {
					// The review popup is cleared every time it opens, so a failed earlier attempt
					// leaves no choice or text behind.
					selectAssess(null);
					edit_assess_content.setText("");
					orderpopup.showAtLocation(head_title, Gravity.BOTTOM, 0, 0);
				}
			}
		});
		initPayPopup();
		initOrderPopup();
	}

	/** A full-screen popup of the view that the views with closeIds (its dim parent, its close button) close. */
	private PopupWindow popup(View view, int... closeIds) {
		// The popup is focusable, so the review EditText and the password grid inside it can take
		// input. Each id in closeIds gets a listener that dismisses it.
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		for (int id : closeIds) {
			view.findViewById(id).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
				}
			});
		}
		return popup;
	}

	private void initPayPopup() {
		View view = getLayoutInflater().inflate(R.layout.popup_payment, null);
		// Both the dim parent and the title button close the payment popup.
		paypopup = popup(view, R.id.layout_paypopup_parent, R.id.btn_pay_title);
		view_pay_login = view.findViewById(R.id.view_pay_login);
		view_pay_confirm = view.findViewById(R.id.view_pay_confirm);
		text_pay_money = (TextView) view.findViewById(R.id.text_pay_money);
		text_pay_user = (TextView) view.findViewById(R.id.text_pay_user);
		text_radio_usermoney = (TextView) view.findViewById(R.id.text_radio_usermoney);
		radio_money = (RadioButton) view.findViewById(R.id.radio_money);
		radio_alipay = (RadioButton) view.findViewById(R.id.radio_alipay);
		payment_tips = (TextView) view.findViewById(R.id.payment_tips);
		pwd_payment = (GridPasswordView) view.findViewById(R.id.pwd_payment);
		pwd_payment.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
			public void onChanged(String psw) {
			}

			// onMaxLength fires once the grid is full. Only the MD5 of the entered password is
			// sent, as paypwd with paytype money.
			public void onMaxLength(String psw) {
				pay("money", Utils.getMD5(psw));
			}
		});
		view.findViewById(R.id.btn_payment_operate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// For the balance the first click only swaps to the password step; the payment
				// itself is sent when the grid is full.
				if (radio_money.isChecked()) {
					view_pay_login.setVisibility(View.GONE);
					view_pay_confirm.setVisibility(View.VISIBLE);
					return;
				}
				// Any checked radio other than Alipay and balance means WeChat.
				String channel = radio_alipay.isChecked() ? "alipay" : "wechat";
				// The amount passed is the payment value from the last order/view. The server is
				// told about a channel payment only after PAID, with a null paypwd.
				String result = Billing.pay(channel, payment);
				if (Billing.PAID.equals(result)) {
					pay(channel, null);
				} else {
					Utils.showMessage(OrderViewActivity.this, null, "支付未完成（" + result + "）");
				}
			}
		});
		view.findViewById(R.id.btn_payment_tips).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(OrderViewActivity.this, SecurityActivity.class));
			}
		});
	}

	private void initOrderPopup() {
		View view = getLayoutInflater().inflate(R.layout.popup_order, null);
		orderpopup = popup(view, R.id.layout_orderpopup_parent, R.id.btn_pay_cancel);
		// The order of assessTexts matches buttons, so index i stands for review type i + 1.
		assessTexts = new TextView[] { (TextView) view.findViewById(R.id.text_assess_good),
				(TextView) view.findViewById(R.id.text_assess_middle), (TextView) view.findViewById(R.id.text_assess_bad) };
		int[] buttons = { R.id.btn_assess_good, R.id.btn_assess_middle, R.id.btn_assess_bad };
		for (int i = 0; i < buttons.length; i++) {
			// The types are "1" good, "2" middle and "3" bad, the same values showAssess reads
			// back.
			final String type = String.valueOf(i + 1);
			view.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectAssess(type);
				}
			});
		}
		edit_assess_content = (EditText) view.findViewById(R.id.edit_assess_content);
		view.findViewById(R.id.btn_assess_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (assesstype == null) {
					Utils.showMessage(OrderViewActivity.this, null, "请选择评价");
					return;
				}
				Map<String, String> fields = new HashMap<String, String>();
				fields.put("assesstype", assesstype);
				// The content may be empty; only the review type is required.
				fields.put("content", edit_assess_content.getText().toString().trim());
				post("assess", fields, actionHandler);
			}
		});
	}

	/** Marks good (1), middle (2) or bad (3) as chosen; null chooses none. */
	private void selectAssess(String type) {
		assesstype = type;
		for (int i = 0; i < assessTexts.length; i++) {
			// A null type matches no index, so every label gets the normal colour.
			boolean selected = String.valueOf(i + 1).equals(type);
			assessTexts[i].setTextColor(getResources().getColor(selected ? R.color.order_assess_selected : R.color.order_assess_normal));
		}
	}

	/** The payment popup at its first step, with the amount and the member's balance (member/detail). */
	private void showPayment() {
		// Every opening starts at the first step with the balance radio checked, an empty grid and
		// no tips text.
		view_pay_login.setVisibility(View.VISIBLE);
		view_pay_confirm.setVisibility(View.GONE);
		radio_money.setChecked(true);
		pwd_payment.clearPassword();
		payment_tips.setText("");
		text_pay_money.setText("￥" + payment);
		text_pay_user.setText("付款账户：" + userentity.getNick());
		// The balance is cleared and stays blank until balanceHandler answers; it stays blank if
		// the request fails.
		text_radio_usermoney.setText("");
		Utils.postInBackground(userentity, "https://app.example/index.php?c=member&a=detail", null, balanceHandler);
		paypopup.showAtLocation(head_title, Gravity.BOTTOM, 0, 0);
	}

	/** order/pay by paytype money (with the payment password's MD5), alipay or wechat. */
	private void pay(String paytype, String paypwd) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("paytype", paytype);
		// paypwd is null for Alipay and WeChat, because only the balance needs the password.
		fields.put("paypwd", paypwd);
		post("pay", fields, actionHandler);
	}

	/** Posts order/action for this order, with a loading dialog, to the handler. */
	private void post(String action, Map<String, String> fields, Handler to) {
		progressDialog = Utils.createLoadingDialog(this);
		progressDialog.show();
		if (fields == null) {
			fields = new HashMap<String, String>();
		}
		// order_id is always added here, overriding any value in fields. The caller's map is
		// changed in place.
		fields.put("order_id", order_id);
		Utils.postInBackground(userentity, ORDER_URL + action, fields, to);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_view);
		initialize();

		// The first load runs after initialize, because handler writes into the views that
		// initialize found.
		post("view", null, handler);
	}

	/** A step's answer: its message; on success the popups close and the order is read again. */
	@SuppressLint("HandlerLeak")
	final Handler actionHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject results = (JSONObject) msg.obj;
			// A null msg.obj means the request failed and no JSON came back, so a network message
			// is shown instead.
			String message = results == null ? "网络错误，请稍后再试" : results.optString("message");
			Utils.showMessage(OrderViewActivity.this, progressDialog, message);
			// On failure the message also goes into the payment tips and the grid is cleared for
			// another try, even when the step was not a payment. The popups stay open.
			if (results == null || !"success".equals(results.optString("type"))) {
				payment_tips.setText(message);
				pwd_payment.clearPassword();
				return;
			}
			// On success both popups are dismissed, whichever one was open.
			paypopup.dismiss();
			orderpopup.dismiss();
			// The call is qualified because Handler has its own post methods, and an unqualified
			// post here would be looked up only in Handler.
			OrderViewActivity.this.post("view", null, handler);
		}
	};

	@SuppressLint("HandlerLeak")
	final Handler balanceHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject results = (JSONObject) msg.obj;
			// Only user.money is read; a missing user object leaves the balance line blank.
			JSONObject user = results == null ? null : results.optJSONObject("user");
			if (user != null) {
				text_radio_usermoney.setText("可用余额：￥" + user.optString("money"));
			}
		}
	};

	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String msgstring = "订单信息获取失败";
			try {
				JSONObject results = (JSONObject) msg.obj;
				// Any answer whose type is not "error" is read as an order. A missing key makes
				// getString throw, which is caught and ends in the generic failure message.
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
					showAssess(order.optJSONObject("assess"));
					showOperate(order);
					// The loading dialog is dismissed only on this success path. Every other path
					// reports msgstring through showMessage together with the dialog.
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

	/** The buyer's review of this order, when there is one. */
	private void showAssess(JSONObject assess) {
		// No review object, or an empty assesstype, hides the whole review block.
		if (assess == null || Utils.isEmpty(assess.optString("assesstype"))) {
			view_assess.setVisibility(View.GONE);
			return;
		}
		String type = assess.optString("assesstype");
		// "2" shows the middle icon and "3" the bad icon; any other value falls through to the
		// good icon.
		assess_type.setImageResource("2".equals(type) ? R.drawable.icon_assess_middle
				: "3".equals(type) ? R.drawable.icon_assess_bad : R.drawable.icon_assess_good);
		assess_buyernick.setText(assess.optString("buyernick"));
		assess_time.setText(assess.optString("assesstime"));
		assess_content.setText(assess.optString("content"));
		view_assess.setVisibility(View.VISIBLE);
	}

	/** The step this member can take now: pay, mark served, confirm or review; none hides the button. */
	private void showOperate(JSONObject order) {
		// These two fields feed the operate click and the payment popup's amount.
		status = order.optString("status");
		payment = order.optString("payment");
		String side = order.optString("side");
		String label = null;
		if ("buyer".equals(side) && "1".equals(status)) {
			label = "立即付款";
		} else if ("seller".equals(side) && "10".equals(status)) {
			label = "服务完成";
		} else if ("buyer".equals(side) && "80".equals(status)) {
			label = "确认完成";
		} else if ("99".equals(status) && "0".equals(order.optString(side + "_assess"))) {
			label = "评价";
		}
		// With no matching case the label stays null and the button is hidden.
		btn_order_operate.setText(label);
		btn_order_operate.setVisibility(label == null ? View.GONE : View.VISIBLE);
	}

	/** The order states as the order lists show them. */
	private static String statusText(String status) {
		// Any status other than 10, 80, 90 or 99, including "1", falls through to the last text.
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
