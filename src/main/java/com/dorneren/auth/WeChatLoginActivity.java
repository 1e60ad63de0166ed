/*
 * Runs the WeChat sign-in screen. init sends the WeChat code from the launching intent to the
 * server, and the response decides what happens next. A bound account is saved and MainActivity
 * opens; an unbound one shows a form to bind a mobile number; anything else returns to
 * MainActivity with a toast. The bind form sends an SMS code and runs a 180-second resend
 * countdown. A valid code posts the binding on a worker thread, and handler then saves the
 * encrypted member string on the main thread and opens MainActivity.
 */
package com.dorneren.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorneren.app.AppUserEntity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class WeChatLoginActivity extends Activity {
	private TextView head_title;
	private Dialog progressDialog;
	private EditText edit_userpwd;
	private EditText edit_mobile;
	private EditText edit_mobilecode;
	private Button btn_register;
	private Button btn_sendsms;
	/**
	 * Once the bind button passes the empty check, this holds the MD5 hash rather than the typed
	 * text. The next click reads the input again, so the hash is never hashed twice.
	 */
	private String text_pwd;
	private String text_mobile;
	private String text_mobilecode;
	/**
	 * Set only from the init response, in the build or success branch, and later sent with the
	 * binding request and saved.
	 */
	private String wechatopenid;
	private String wechatcode;
	private Timer timer;
	/**
	 * Seconds left before another SMS code can be requested; the timer task counts it down once
	 * per second.
	 */
	private int timess = 180;
	private TimerTask timerTask;
	private LinearLayout view_form;
	private AppUserEntity userentity;
	// 获取验证码
	View.OnClickListener click_sendsms = new View.OnClickListener() {
		public void onClick(View v) {
			// The button stays unclickable until stopTimer restores it, which happens on a bad
			// number, a send failure or the countdown reaching zero.
			btn_sendsms.setClickable(false);
			btn_sendsms.setBackgroundResource(R.layout.button_beensms);
			// The countdown starts before the number is checked, so an invalid number stops it
			// again at once. stopTimer does not reset timess, so a countdown stopped early resumes
			// from the seconds left.
			startTimer();
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(WeChatLoginActivity.this);
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			// 读取输入的手机号
			text_mobile = edit_mobile.getText().toString().trim();
			if (!Utils.isMobile(text_mobile)) {
				stopTimer();
				Utils.showMessage(WeChatLoginActivity.this, progressDialog, "手机号输入不对");
				return;
			}
			SMSSDK.getInstance().getSmsCodeAsyn(text_mobile, "1", new SmscodeListener() {
				// Success only closes the loading dialog; the countdown keeps running so the
				// button stays locked until it ends.
				public void getCodeSuccess(final String uuid) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

				public void getCodeFail(int errCode, String errmsg) {
					LogUtils.d("sms", errmsg);
					// On failure the button is released right away and the SDK's error text is
					// shown.
					stopTimer();
					Utils.showMessage(WeChatLoginActivity.this, progressDialog, errmsg);
				}
			});
		}
	};

	// 绑定手机号按钮点击
	View.OnClickListener click_register = new View.OnClickListener() {
		public void onClick(View v) {
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(WeChatLoginActivity.this);
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			// 读取输入的密码、手机号和验证码
			text_pwd = edit_userpwd.getText().toString().trim();
			text_mobile = edit_mobile.getText().toString().trim();
			text_mobilecode = edit_mobilecode.getText().toString().trim();
			if (Utils.isEmpty(text_pwd)) {
				Utils.showMessage(WeChatLoginActivity.this, progressDialog, "密码不能为空");
			} else {
				// The password is hashed before the other fields are checked, and this hash is
				// what is posted and later saved.
				text_pwd = Utils.getMD5(text_pwd);
				if (!Utils.isMobile(text_mobile)) {
					Utils.showMessage(WeChatLoginActivity.this, progressDialog, "手机号输入不对");
				} else if (Utils.isEmpty(text_mobilecode)) {
					Utils.showMessage(WeChatLoginActivity.this, progressDialog, "手机验证码不能为空");
				} else {
					// The SMS code is checked with the SDK before anything is sent to the server;
					// a wrong code only shows a message.
					SMSSDK.getInstance().checkSmsCodeAsyn(text_mobile, text_mobilecode, new SmscheckListener() {
						public void checkCodeSuccess(String code) {
							// HttpUtils.post returns its JSONObject only when the request
							// finishes, so it runs off the main thread and the result goes back
							// through handler.
							new Thread() {
								public void run() {
									Message message = new Message();
									try {
										Map<String, String> queryDic = new HashMap<String, String>();
										queryDic.put("mobile", text_mobile);
										queryDic.put("userpwd", text_pwd);
										queryDic.put("mobilecode", text_mobilecode);
										queryDic.put("openid", wechatopenid);
										JSONObject regjson = HttpUtils.post("https://app.service.example/index.php?c=member&a=build_wechat", queryDic);
										message.obj = regjson;
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Sent even when the post threw. obj is then null, and the
									// resulting exception in handleMessage reaches its catch,
									// which shows the generic error.
									handler.sendMessage(message);
								}
							}.start();
						}

						public void checkCodeFail(int errCode, String errmsg) {
							LogUtils.d("sms", errmsg);
							Utils.showMessage(WeChatLoginActivity.this, progressDialog, "验证码输入错误");
						}
					});
				}
			}
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. The server
	 * reply carries type and message; an error type only shows the message, and any other type
	 * must include a user object.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// 这里重写了handleMessage回调方法
		public void handleMessage(Message message) {
			try {
				// 得到JSONObject类型的返回值
				JSONObject loginInfo = (JSONObject) message.obj;
				String msgType = loginInfo.getString("type");
				String msgInfo = loginInfo.getString("message");
				if (msgType.equals("error")) {
					Utils.showMessage(WeChatLoginActivity.this, progressDialog, msgInfo);
				} else {
					JSONObject userInfo = loginInfo.getJSONObject("user");
					String user_mobile = userInfo.getString("mobile");
					String user_nick = userInfo.getString("nick");
					String user_thumb = userInfo.getString("thumb");
					userentity.setLogintype("wechat");
					userentity.setMobile(user_mobile);
					// The stored password is the MD5 hash from the click handler, not the typed
					// text.
					userentity.setPassword(text_pwd);
					userentity.setOpenId(wechatopenid);
					userentity.setNick(user_nick);
					userentity.setThumb(user_thumb);
					// Built as key=value pairs joined by ampersands, encrypted with the user
					// entity's DES key, then kept in MainActivity.userMobile and in saved app info
					// under dorneren_member.
					String membersaveinfo = "logintype=wechat&mobile=" + user_mobile + "&userpwd=" + text_pwd + "&openid=" + wechatopenid + "&nick=" + user_nick + "&thumb=" + user_thumb;
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
					MainActivity.userMobile = membersaveinfo;
					Utils.setAppSaveInfo(WeChatLoginActivity.this, "dorneren_member", membersaveinfo);// 将信息保存到本地
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// Tab index 3 is also used as the request code, with infoid "3" as an extra.
					MainActivity.BOTTOM_INDEX = 3;
					Intent intent = new Intent();
					intent.setClass(WeChatLoginActivity.this, MainActivity.class);
					intent.putExtra("infoid", "3");
					startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showMessage(WeChatLoginActivity.this, progressDialog, "操作出现错误");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_connect);
		// The dialog stays up while init's request runs and is dismissed only in the build or
		// success branch.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(WeChatLoginActivity.this);
			progressDialog.show();
		}
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("微信登录");
		userentity = Utils.getAppUser(getApplication());
		view_form = (LinearLayout) findViewById(R.id.view_form);
		edit_userpwd = (EditText) findViewById(R.id.edit_userpwd);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_mobilecode = (EditText) findViewById(R.id.edit_mobilecode);
		edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
		edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
		btn_register.setOnClickListener(click_register);
		btn_sendsms.setOnClickListener(click_sendsms);
		// init must run after the views are found, because its callbacks change head_title and
		// view_form.
		init();
		// Reports a page view on a worker thread; the response is ignored and any error is only
		// printed.
		new Thread() {
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "WeChatLoginActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.service.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void startTimer() {
		// The label is set at once, because the first tick only comes one second later.
		btn_sendsms.setText(timess + "秒后重新获取");
		if (timerTask == null) {
			timerTask = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// The tick changes timess and the button on the UI thread, keeping all
							// access to them on one thread.
							timess--;
							if (timess <= 0) {
								stopTimer();
								// Reset after stopTimer so the next request starts a full 180
								// seconds; tick 180 reaches zero and ends the countdown.
								timess = 180;
							} else {
								btn_sendsms.setText(timess + "秒后重新获取");
							}
						}
					});
				}
			};
		}
		if (timer == null) {
			timer = new Timer();
		}
		// A Timer cannot take a task twice or schedule after cancel, which is why stopTimer nulls
		// both so that this call gets fresh ones.
		timer.schedule(timerTask, 1000, 1000);
	}

	private void stopTimer() {
		LogUtils.d("sms", "stopTimer");
		if (timer != null) {
			// Both are nulled after cancel so the next startTimer creates new objects instead of
			// reusing cancelled ones.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		System.gc();
		btn_sendsms.setClickable(true);
		btn_sendsms.setText("重新获取");
		btn_sendsms.setBackgroundResource(R.layout.button_sendsms);
	}

	private void init() {
		Bundle bun = getIntent().getExtras();
		// The code is taken only when present and non-empty; otherwise wechatcode keeps its
		// earlier value.
		if (bun != null && bun.getString("wechatcode") != null && !bun.getString("wechatcode").equals("")) {
			wechatcode = bun.getString("wechatcode");
		}
		String url = "https://app.service.example/index.php?c=member&a=wechat&code=" + wechatcode;
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String result = new String(responseBody);
				LogUtils.d("wxlogin", "result----------getWeiXinOpenId------------" + result);
				try {
					JSONObject object = new JSONObject(result);
					String datatype = object.getString("type");
					String datamsg = object.getString("message");
					// build means the WeChat account has no member yet: the openid is kept for the
					// binding request and the form is shown.
					if (datatype.equals("build")) {
						head_title.setText("会员微信绑定");
						wechatopenid = object.getString("openid");
						view_form.setVisibility(View.VISIBLE);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} else if (datatype.equals("success")) {
						JSONObject userInfo = object.getJSONObject("user");
						wechatopenid = object.getString("openid");
						String user_mobile = userInfo.getString("mobile");
						String user_nick = userInfo.getString("nick");
						String user_thumb = userInfo.getString("thumb");
						userentity.setMobile(user_mobile);
						userentity.setOpenId(wechatopenid);
						userentity.setNick(user_nick);
						userentity.setThumb(user_thumb);
						// This path saves an empty userpwd, unlike the bind path, which saves the
						// hashed password.
						String membersaveinfo = "logintype=wechat&mobile=" + user_mobile + "&userpwd=&openid=" + wechatopenid + "&nick=" + user_nick + "&thumb=" + user_thumb;
						membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
						MainActivity.userMobile = membersaveinfo;
						Utils.setAppSaveInfo(WeChatLoginActivity.this, "dorneren_member", membersaveinfo);// 将信息保存到本地
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						MainActivity.BOTTOM_INDEX = 3;
						Intent intent = new Intent();
						intent.setClass(WeChatLoginActivity.this, MainActivity.class);
						intent.putExtra("infoid", "3");
						startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
					} else {
						// For any other type, an empty server message is replaced by the generic
						// error text before returning to MainActivity.
						if (Utils.isEmpty(datamsg)) {
							datamsg = "操作出现错误";
						}
						MainActivity.BOTTOM_INDEX = 3;
						Intent intent = new Intent();
						intent.setClass(WeChatLoginActivity.this, MainActivity.class);
						intent.putExtra("infoid", "3");
						startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
						Toast.makeText(WeChatLoginActivity.this, datamsg, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogUtils.d("wxlogin", "result---------------------failure------------");
				MainActivity.BOTTOM_INDEX = 3;
				Intent intent = new Intent();
				intent.setClass(WeChatLoginActivity.this, MainActivity.class);
				intent.putExtra("infoid", "3");
				startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
				Toast.makeText(WeChatLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
