/*
 * Shows a phone-and-password login form and signs the user in, with buttons that open
 * registration, password recovery, WeChat authorisation or a QQ login activity. A login tap checks
 * the input, hashes the password, and posts it with device and location details to the server on a
 * worker thread. The JSON reply comes back through the handler, which on success stores the member
 * details and opens the fragment named by returnwindow. The progress dialog is shared by every
 * button and is closed by initialize, onStart, onResume or the login reply.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseFragment;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.auth.QQLoginActivity;
import com.dorneren.question.QuestionFragment;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//对应：R.layout.fragment_login.xml
public class LoginFragmentBak extends BaseFragment {
	/**
	 * Created lazily by whichever button is tapped first; it is set back to null on dismissal, so
	 * the next tap builds a new one.
	 */
	private Dialog progressDialog; // 设置对话框
	private TextView head_title;
	private EditText username, userpwd;
	/**
	 * Written on each login tap and read later by the worker thread and the handler; by then
	 * user_pwd holds the MD5 hash, not the typed text.
	 */
	private String user_mobile, user_pwd;
	private Button btn_login;
	private LinearLayout btn_register, btn_auth_wechat, btn_auth_qq, btn_forget;
	/**
	 * Built on the first WeChat tap and reused, so registerApp runs only once per fragment
	 * instance.
	 */
	private IWXAPI wechat_api; // 微信api

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialize is called here rather than in onCreateView because every lookup in it goes
		// through getView(), which is only set after onCreateView returns.
		initialize();
	}

	@Override
	public void initialize() {
		super.initialize();

		// 设置对话框
		if (progressDialog != null && progressDialog.isShowing()) {
			// Closes a dialog left showing by an earlier pass through initialize on this instance.
			progressDialog.dismiss();
			progressDialog = null;
		}

		// 登录后返回的window
		if (getArguments() != null && getArguments().containsKey("returnwindow")) {
			// The fallback only applies when the key is present but mapped to null; without the
			// key, returnwindow keeps whatever value it already had.
			returnwindow = getArguments().getString("returnwindow",
					"MemberFragment");
		}

		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_login);

		username = (EditText) getView().findViewById(R.id.username);
		userpwd = (EditText) getView().findViewById(R.id.userpwd);
		// Prefills the last known mobile number; the phone input type brings up a numeric keypad.
		username.setText(userentity.getMobile());
		username.setInputType(InputType.TYPE_CLASS_PHONE);

		// 登录
		btn_login = (Button) getView().findViewById(R.id.btn_login);
		btn_login.setOnClickListener(click_login);

		// 到注册页面
		btn_register = (LinearLayout) getView().findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				RegisterFragment registerFragment = new RegisterFragment();
				// add, not replace, stacks the new fragment over this one in content_main without
				// a back-stack entry.
				transaction.add(R.id.content_main, registerFragment);
				transaction.commit();
			}
		});

		// 到忘记密码页面
		btn_forget = (LinearLayout) getView().findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				ForgetFragment forgetFragment = new ForgetFragment();
				transaction.add(R.id.content_main, forgetFragment);
				transaction.commit();
			}
		});

		// 微信授权登录
		btn_auth_wechat = (LinearLayout) getView().findViewById(
				R.id.btn_auth_wechat);
		btn_auth_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置对话框
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(getActivity());
					progressDialog.show();
				} else {
					progressDialog.show();
				}

				if (wechat_api == null) {
					wechat_api = WXAPIFactory.createWXAPI(getActivity(),
							"YOUR_WECHAT_APP_ID", true);
					wechat_api.registerApp("YOUR_WECHAT_APP_ID");
				}

				// When WeChat is missing, only the toast is shown and no request is sent.
				if (!wechat_api.isWXAppInstalled()) {
					Toast.makeText(getActivity(), "请先安装微信", Toast.LENGTH_SHORT)
							.show();
				} else {
					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "dorneren_app_wechat";
					// The request is handed to the WeChat app; this fragment does not receive its
					// result.
					wechat_api.sendReq(req);
				}
			}
		});

		// QQ授权登录
		btn_auth_qq = (LinearLayout) getView().findViewById(R.id.btn_auth_qq);
		btn_auth_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 设置对话框
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(getActivity());
					progressDialog.show();
				} else {
					progressDialog.show();
				}
				Intent intent = new Intent();
				intent.setClass(getActivity(), QQLoginActivity.class);
				// The dialog shown above is closed by onResume when this activity returns.
				startActivity(intent);
			}
		});
	}

	@Override
	public void onStart() { // 其他fragment进入到本fragment时
		// Returning from another fragment closes any leftover loading dialog, so the form is
		// usable again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onStart();
	}

	@Override
	public void onResume() { // 其他activity返回到本fragment时
		// Runs after the QQ activity or the WeChat app hands control back, closing the dialog
		// those buttons showed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onResume();
	}

	// 登录按钮事件
	View.OnClickListener click_login = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// 设置对话框
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			} else {
				progressDialog.show();
			}

			// Both fields are trimmed, so a typed "  abc123 " is checked and hashed as "abc123".
			user_mobile = username.getText().toString().trim();
			user_pwd = userpwd.getText().toString().trim();

			// The mobile format is checked before the password, so with both wrong only the mobile
			// error is shown.
			if (!Utils.isMobile(user_mobile)) {
				Utils.showMessage(
						getActivity(),
						progressDialog,
						getResources().getString(R.string.error_format_mobile));
			} else if (Utils.isEmpty(user_pwd)) {
				Utils.showMessage(
						getActivity(),
						progressDialog,
						getResources().getString(R.string.error_empty_password));
			} else {
				// Hashing happens on the UI thread before the worker starts, so the request and
				// the saved details both use the hash.
				user_pwd = Utils.getMD5(user_pwd);
				new Thread() {
					@Override
					public void run() {
						// obj stays null if building or posting the request throws, which the
						// handler turns into the generic login error.
						Message message = new Message();
						try {
							Map<String, String> queryDic = new HashMap<String, String>();
							queryDic.put("mobile", user_mobile);
							queryDic.put("userpwd", user_pwd);
							queryDic.put("android_id", userentity.getDeviceId());
							queryDic.put("android_version",
									userentity.getVersion());
							queryDic.put("android_manufacturer",
									userentity.getManufacturer());
							queryDic.put("android_model", userentity.getModel());
							queryDic.put("android_width",
									String.valueOf(userentity.getWidth()));
							queryDic.put("android_height",
									String.valueOf(userentity.getHeight()));
							// xnum carries the latitude and ynum the longitude.
							queryDic.put("xnum", String.valueOf(geoLat));
							queryDic.put("ynum", String.valueOf(geoLng));

							JSONObject loginInfo = HttpUtils
									.post("https://app.example/index.php?c=member&a=login",
											queryDic);
							message.obj = loginInfo;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent on every path, so the handler always runs once per login attempt.
						handler.sendMessage(message);
					}
				}.start();
			}
		}
	};

	// 返回handler
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Created with no Looper argument, the handler runs on the thread that built this
		// fragment, so the view and transaction work below happens there and not on the worker
		// thread.
		@Override
		public void handleMessage(Message message) {
			// A form that was left before the answer came has nothing to show it on.
			if (!isAdded()) {
				return;
			}
			// Defaults used when the reply can't be read: with a null obj, the getString call
			// throws, the catch keeps type "error", and the generic login message is shown.
			String loginType = "error";
			String loginMsg;
			loginMsg = getResources().getString(R.string.error_login);
			String user_nick = "", user_thumb = "";

			try {
				JSONObject loginInfo = (JSONObject) message.obj;
				loginType = loginInfo.getString("type");
				loginMsg = loginInfo.getString("message");
				// If "user" or one of its keys is missing, the exception leaves type as "success",
				// so login still proceeds with an empty nick or thumb.
				if (loginType.equals("success")) {
					JSONObject userInfo = loginInfo.getJSONObject("user");
					if (userInfo != null) {
						user_nick = userInfo.getString("nick");
						user_thumb = userInfo.getString("thumb");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any type other than exactly "error" takes the success path.
			if (loginType.equals("error")) {
				Utils.showMessage(getActivity(), progressDialog, loginMsg); // 消息提示
			} else {
				// The member entity gets the hashed password, the same value sent to the server.
				userentity.setMobile(user_mobile);
				userentity.setPassword(user_pwd);
				userentity.setNick(user_nick);
				userentity.setThumb(user_thumb);
				String membersaveinfo = "mobile=" + user_mobile + "&userpwd="
						+ user_pwd + "&nick=" + user_nick + "&thumb="
						+ user_thumb;
				try {
					membersaveinfo = DesUtils.encrypt(membersaveinfo,
							userentity.getDeskey());
					MainActivity.userMobile = membersaveinfo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(getActivity(), "dorneren_member",
						membersaveinfo); // app写入用户信息

				// 隐藏输入法
				username.clearFocus();
				userpwd.clearFocus();
				// peekDecorView returns null when the window has no decor yet; the keyboard calls
				// are skipped in that case.
				View view = getActivity().getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getActivity()
							.getSystemService(
									getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							username.getWindowToken(), 0);
					inputmanger.hideSoftInputFromWindow(userpwd.getWindowToken(),
							0);
				}

				// 关闭对话框
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				// 跳转
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				// Exact, case-sensitive names pick the destination; any other value opens
				// MemberFragment.
				if (returnwindow.equals("ProductFragment")) {
					ProductFragment productFragment = new ProductFragment();
					transaction.add(R.id.content_main, productFragment);
				} else if (returnwindow.equals("OrderFragment")) {
					OrderFragment orderFragment = new OrderFragment();
					transaction.add(R.id.content_main, orderFragment);
				} else if (returnwindow.equals("QuestionFragment")) {
					QuestionFragment questionFragment = new QuestionFragment();
					transaction.add(R.id.content_main, questionFragment);
				} else { // MemberFragment
					MemberFragment memberFragment = new MemberFragment();
					transaction.add(R.id.content_main, memberFragment);
				}

				// The reply can arrive after the activity has saved its state, and a plain commit
				// would throw then.
				transaction.commitAllowingStateLoss();
			}
		}
	};
}
