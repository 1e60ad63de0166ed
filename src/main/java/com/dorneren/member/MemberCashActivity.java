/*
 * Shows the member's deposit in one of three panels and lets the member pay it or ask for it back.
 * initialize shows a loading dialog, wires both buttons and fetches the member detail on a worker
 * thread. handler then picks the panel and stores idcard_status, which the submit button checks.
 * Each button posts on its own thread and hands the JSON result, or null on failure, to
 * savehandler or refoundhandler on the main thread, and those switch panels. All of them share
 * progressDialog.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class MemberCashActivity extends BaseActivity {
	private TextView head_title;
	private LinearLayout view_cash_upload,view_cash_success,view_cash_refound;
	private Button btn_cash_submit,btn_cash_refund;
	private CheckBox cb_agree;
	/**
	 * Null until the detail response arrives, so an early tap on submit is refused.
	 */
	private String idcard_status;
	/**
	 * handler dismisses and nulls this, so every place that shows it first creates a new one when
	 * it is null.
	 */
	private Dialog progressDialog;
	
	public void initialize(){
		super.initialize();
		checklogin();
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_money_cashtxt);
		view_cash_upload = (LinearLayout)findViewById(R.id.view_cash_upload);
		view_cash_success = (LinearLayout)findViewById(R.id.view_cash_success);
		view_cash_refound = (LinearLayout)findViewById(R.id.view_cash_refound);
		cb_agree = (CheckBox)findViewById(R.id.cb_agree);
		btn_cash_submit = (Button)findViewById(R.id.btn_cash_submit);
		btn_cash_refund = (Button)findViewById(R.id.btn_cash_refund);
		btn_cash_submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Payment goes ahead only when idcard_status equals "99" and the agreement box is
				// ticked. The identity check comes first, so an unverified member sees that
				// message even with the box ticked.
				if(!"99".equals(idcard_status)){
					Utils.showMessage(MemberCashActivity.this, progressDialog,"身份认证之后才能交纳保证金");
				}else if(!cb_agree.isChecked()){
					Utils.showMessage(MemberCashActivity.this, progressDialog,"请先同意保证金管理协议");
				}else{
					if(progressDialog == null){
						progressDialog = Utils.createLoadingDialog(MemberCashActivity.this);
						progressDialog.show();
					}else{
						progressDialog.show();
					}
					new Thread(){
						@Override
						public void run() {
							// message.obj stays null if the post throws, and savehandler then
							// falls back to its failure text.
							Message message = new Message();
							try {
								Map<String, String> queryDic = Utils.getBaseParams(userentity);
								JSONObject saveInfo = HttpUtils.post("https://app.shopmember.example/index.php?c=member&a=cash_send", queryDic);
								message.obj = saveInfo;
							}catch(Exception e){
								e.printStackTrace();
							}
							savehandler.sendMessage(message);
						}
					}.start();
				}
			}
		});
		btn_cash_refund.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				if(progressDialog == null){
					progressDialog = Utils.createLoadingDialog(MemberCashActivity.this);
					progressDialog.show();
				}else{
					progressDialog.show();
				}
				new Thread(){
					@Override
					public void run() {
						Message message = new Message();
						try {
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							JSONObject saveInfo = HttpUtils.post("https://app.shopmember.example/index.php?c=member&a=cash_refound", queryDic);
							message.obj = saveInfo;
						}catch(Exception e){
							e.printStackTrace();
						}
						refoundhandler.sendMessage(message);
					}
				}.start();
			}
		});
		new Thread(){
			@Override
			public void run() {
				Message message = new Message();
				message.obj = getUserInfo();
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				JSONObject userInfo  = ((JSONObject) message.obj).getJSONObject("user");
				if(userInfo != null){
					// Read before cash_amount is parsed, so a non-numeric amount still leaves the
					// status set for the submit check while no panel is shown.
					idcard_status = userInfo.getString("idcard_status");
					Integer cash_money = Integer.parseInt(userInfo.getString("cash_amount"));
					if(userInfo.getString("cash_refound").equals("1")){
						view_cash_refound.setVisibility(LinearLayout.VISIBLE);
					}else if(cash_money == 0){
						view_cash_upload.setVisibility(LinearLayout.VISIBLE);
					}else{
						view_cash_success.setVisibility(LinearLayout.VISIBLE);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached even after a null response or a failed parse, so the first load closes the
			// dialog whatever the response.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// These defaults are used when the response is null or lacks "type" or "message". The
			// resulting exception is caught and the failure text is shown.
			String msgType = "error",msgData = "交纳失败！";
			try {
				JSONObject saveData  = (JSONObject) message.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtils.d("post.info", msgData);
			// Any type other than "error" counts as success, and only then does the paid panel
			// replace the other two.
			if(msgType.equals("error")){
				Utils.showMessage(MemberCashActivity.this, progressDialog,msgData);
			}else{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				view_cash_success.setVisibility(LinearLayout.VISIBLE);
				view_cash_upload.setVisibility(LinearLayout.GONE);
				view_cash_refound.setVisibility(LinearLayout.GONE);
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler refoundhandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Same shape as savehandler, but success switches to the refund panel instead.
			String msgType = "error",msgData = "申请失败！";
			try {
				JSONObject saveData  = (JSONObject) message.obj;
				msgType = saveData.getString("type");
				msgData = saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtils.d("post.info", msgData);
			if(msgType.equals("error")){
				Utils.showMessage(MemberCashActivity.this, progressDialog,msgData);
			}else{
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				view_cash_success.setVisibility(LinearLayout.GONE);
				view_cash_upload.setVisibility(LinearLayout.GONE);
				view_cash_refound.setVisibility(LinearLayout.VISIBLE);
			}
		}
	};
	
	/**
	 * Blocking network call, so it runs from a worker thread; any exception yields null rather
	 * than propagating.
	 */
	public JSONObject getUserInfo(){
		JSONObject object = null;
		try {
			Map<String, String> queryDic = Utils.getBaseParams(this.userentity);
			object = HttpUtils.post("https://app.shopmember.example/index.php?c=member&a=detail", queryDic);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return object;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_cash);
		initialize();
		// report the page view
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id",userentity.getDeviceId());
					queryDic.put("android_manufacturer",userentity.getManufacturer());
					queryDic.put("android_model",userentity.getModel());
					queryDic.put("viewpage","MemberCashActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.shopmember.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}
}
