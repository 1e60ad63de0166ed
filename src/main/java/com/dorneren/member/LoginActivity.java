/*
 * Signs a member in with a mobile number and password, and offers registration, password reset and
 * third-party sign-in via Weibo, WeChat and QQ. The login button's listener checks the inputs,
 * MD5-hashes the password and posts the credentials on a background thread. The result goes back
 * through a main-thread Handler, which reads the JSON reply. On success it saves the member
 * details, encrypted, to local storage and reopens MainActivity on a tab chosen from the
 * returnwindow extra. The listener and the handler share the user_mobile and user_pwd fields, so
 * the handler always sees the values from the latest click.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.auth.QQLoginActivity;
import com.dorneren.auth.WeiboLoginActivity;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText username , userpwd;
	private Button btn_login;
	private Dialog progressDialog;
	/**
	 * Caller's screen name, overwritten by the "returnwindow" extra; after a successful login it
	 * picks MainActivity.BOTTOM_INDEX.
	 */
	private String returnwindow = "MemberFragment";
	/**
	 * Set by click_login and read later by handler; user_pwd holds the MD5 hash by the time the
	 * request is sent.
	 */
	private String user_mobile;
	private String user_pwd;
	// 头部
	private TextView head_title;
	// 注册
	private LinearLayout btn_register;
	// 忘记密码
	private LinearLayout btn_forget;
	// 微信登录
	private IWXAPI wechat_api;
	private LinearLayout btn_auth_wechat;
	// 微博登录
	private LinearLayout btn_auth_weibo;
	// QQ登录
	private LinearLayout btn_auth_qq;
	
	@Override
	public void initialize() {
		super.initialize();
		
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
	        progressDialog = null;
	    }
		
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			if (extras.containsKey("returnwindow")) {
				returnwindow = extras.getString("returnwindow");
			}
		}
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_login);
		
		username = (EditText) findViewById(R.id.username);
		userpwd = (EditText) findViewById(R.id.userpwd);
		// Prefills the mobile number stored on the inherited userentity, so a returning member
		// only types the password.
		username.setText(userentity.getMobile());
		username.setInputType(InputType.TYPE_CLASS_PHONE);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(click_login);
		
		btn_register = (LinearLayout) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 注册
				MainActivity.BOTTOM_INDEX = 4;
				Intent intent = new Intent(LoginActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		btn_forget = (LinearLayout) findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 忘记密码
				MainActivity.BOTTOM_INDEX = 5;
				Intent intent = new Intent(LoginActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		// 微博登录
		btn_auth_weibo = (LinearLayout) findViewById(R.id.btn_auth_weibo);
		btn_auth_weibo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, WeiboLoginActivity.class);
				startActivity(intent);
			}
		});
		
		// 微信登录
		btn_auth_wechat = (LinearLayout) findViewById(R.id.btn_auth_wechat);
		btn_auth_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is created once and reused, so later clicks show the same instance.
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(LoginActivity.this);
		            progressDialog.show();
		        } else {
		        	progressDialog.show();
		        }
				
				// The WeChat API object is built and registered only on the first tap, then kept
				// for the activity's lifetime.
				if (wechat_api == null) {
					wechat_api = WXAPIFactory.createWXAPI(LoginActivity.this, "YOUR_WECHAT_APP_ID", true);
					wechat_api.registerApp("YOUR_WECHAT_APP_ID");
				}
		        if (!wechat_api.isWXAppInstalled()) {
		        	Toast.makeText(LoginActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
		            return;
		        }
		        // Asks WeChat for user-info authorisation with a fixed state string; nothing in
		        // this activity handles the reply.
		        SendAuth.Req req = new SendAuth.Req();
		        req.scope = "snsapi_userinfo";
		        req.state = "dorneren_app_wechat";
		        wechat_api.sendReq(req);
			}
		});

		// QQ登录
		btn_auth_qq = (LinearLayout) findViewById(R.id.btn_auth_qq);
		btn_auth_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the loading dialog, then hands the whole QQ flow to QQLoginActivity.
				if (progressDialog == null) {
					progressDialog = Utils.createLoadingDialog(LoginActivity.this);
		            progressDialog.show();
		        } else {
		        	progressDialog.show();
		        }
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, QQLoginActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		if ( progressDialog != null && progressDialog.isShowing() ) {
			progressDialog.dismiss();
	        progressDialog = null;
	    }
		
		initialize();
        
        // 记录页面访问统计
        new Thread() {
            public void run() {
                try {
                    Map<String, String> queryDic = Utils.getBaseParams(userentity);
                    queryDic.put("android_id",userentity.getDeviceId());
                    queryDic.put("android_manufacturer",userentity.getManufacturer());
                    queryDic.put("android_model",userentity.getModel());
                    queryDic.put("viewpage","LoginActivity");
                    queryDic.put("querystring","");
                    HttpUtils.post("https://app.example/index.php?c=stat&a=page", queryDic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        
	}
	
	// 登录
	View.OnClickListener click_login = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The dialog is shown before validation because Utils.showMessage receives it for the
			// error path.
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(LoginActivity.this);
	            progressDialog.show();
	        } else {
	        	progressDialog.show();
	        }
			user_mobile = username.getText().toString().trim();
			user_pwd = userpwd.getText().toString().trim();
			
			// Checks run in order, mobile format first and then an empty password, and each one
			// returns early without starting a request.
			if (!Utils.isMobile(user_mobile)) {
				Utils.showMessage(LoginActivity.this, progressDialog,getResources().getString(R.string.error_format_mobile));
				return;
			}
			
			if (Utils.isEmpty(user_pwd)) {
				Utils.showMessage(LoginActivity.this, progressDialog,getResources().getString(R.string.error_empty_password));
				return;
			}
			
			// Hashing happens after the empty check, so an empty password is never hashed; the
			// hash is both what is sent and what is saved later.
			user_pwd = Utils.getMD5(user_pwd);
			
			// The network call runs off the main thread, and a message is always posted; on an
			// exception message.obj stays null.
			new Thread() {
				public void run() {
					Message message = new Message();
					try {
						Map<String, String> queryDic = new HashMap<String, String>();
						queryDic.put("mobile", user_mobile);
						queryDic.put("userpwd", user_pwd);
						
						queryDic.put("android_id", userentity.getDeviceId());
						queryDic.put("android_version", userentity.getVersion());
						queryDic.put("android_manufacturer", userentity.getManufacturer());
						queryDic.put("android_model", userentity.getModel());
						queryDic.put("android_width", String.valueOf(userentity.getWidth()));
						queryDic.put("android_height", String.valueOf(userentity.getHeight()));
						// geoLat and geoLng are inherited fields, sent as xnum and ynum.
						queryDic.put("xnum", String.valueOf(geoLat));
						queryDic.put("ynum", String.valueOf(geoLng));
						
						JSONObject jsonObject = HttpUtils.post("https://app.example/index.php?c=member&a=login", queryDic);
						message.obj = jsonObject;
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			}.start();
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){  
        @Override  
        public void handleMessage(Message message) {
        	// Defaults used when parsing fails: a null message.obj throws on getString, which is
        	// caught, so loginType stays "error" and the generic error_login text is shown.
        	String loginType = "error";
        	String loginMsg = getResources().getString(R.string.error_login);
        	String user_nick = "";
        	String user_thumb = "";
            try {
            	JSONObject jsonObject = (JSONObject)message.obj;
            	loginType = jsonObject.getString("type");
            	loginMsg = jsonObject.getString("message");
            	// The user object is read only on "success". getJSONObject and getString throw
            	// rather than return null, so a missing field leaves the nick, the thumb or both
            	// as "".
            	if (loginType.equals("success")) {
            		JSONObject jsonObject_user = jsonObject.getJSONObject("user");
            		if (jsonObject_user != null) {
	            		user_nick = jsonObject_user.getString("nick");
	            		user_thumb = jsonObject_user.getString("thumb");
	            	}
            	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
            
            // Only the exact type "error" stops here; any other type falls through and is handled
            // like a successful login.
            if (loginType.equals("error")) {
            	Utils.showMessage(LoginActivity.this, progressDialog,loginMsg);
            	return;
            }
            
        	// 会员信息保存到本地
            userentity.setMobile(user_mobile);
            userentity.setPassword(user_pwd);
            userentity.setNick(user_nick);
            userentity.setThumb(user_thumb);
            // Query-string style record, for example
            // mobile=13800000000&userpwd=<hash>&nick=Tom&thumb=a.jpg, with no escaping of the
            // values.
            String membersaveinfo = "mobile="+user_mobile+"&userpwd="+user_pwd+"&nick="+user_nick+"&thumb="+user_thumb;
            try {
				// Encrypts the record with DES under the member's key; the same ciphertext is also
				// published through MainActivity.userMobile.
				membersaveinfo = DesUtils.encrypt(membersaveinfo,userentity.getDeskey());
				MainActivity.userMobile = membersaveinfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
            // Stored under the key "dorneren_member".
            Utils.setAppSaveInfo(LoginActivity.this, "dorneren_member", membersaveinfo);
            
            username.clearFocus();
	      	userpwd.clearFocus();
	      	// Hides the soft keyboard for both fields before leaving, but only when the window's
	      	// decor view already exists.
	      	View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(username.getWindowToken(), 0);
				inputmanger.hideSoftInputFromWindow(userpwd.getWindowToken(), 0);
			}
			
	        // Dismissed and nulled so a later click creates a fresh dialog.
	        if ( progressDialog != null && progressDialog.isShowing() ) {
	        	progressDialog.dismiss();
	            progressDialog = null;
	        }
            
	        // Maps returnwindow to a tab: "OrderFragment" gives 2, "QuestionFragment" gives 1, and
	        // anything else, including the default "MemberFragment", gives 3.
	        if (returnwindow.equals("OrderFragment")) {
				MainActivity.BOTTOM_INDEX = 2;
			} else if (returnwindow.equals("QuestionFragment")) {
				MainActivity.BOTTOM_INDEX = 1;
			} else {
				MainActivity.BOTTOM_INDEX = 3;
			}
        	Intent intent = new Intent(LoginActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
        }
    };
	
}
