/*
 * Runs Weibo single sign-on as soon as the screen opens and posts the resulting token to the shop
 * server, whose reply type decides the next step. If the reply is "success", the encrypted member
 * info is saved and MainActivity opens on tab 3. If it is "build", a form appears where the user
 * binds a phone number by SMS code and password, and that bind is posted together with weibo_uid.
 * Any other reply opens MainActivity with a toast. All steps share one lazily created loading
 * dialog, which each callback dismisses and sets to null.
 */
package com.dorneren.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import com.loopj.android.http.RequestParams;
import com.dorneren.app.AppUserEntity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 微博登陆
 */
public class WeiboLoginActivity extends Activity {

	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	private Dialog progressDialog;
	private TextView head_title;
	private EditText edit_mobile,edit_mobilecode,edit_userpwd;
	private Button btn_register,btn_sendsms;
	private LinearLayout view_form;
	/**
	 * Trimmed form input. text_pwd is replaced by its MD5 hash once the password check passes.
	 * weibo_uid is first set from the token in AuthListener and is sent as openid when binding, so
	 * binding works only after authorization has completed.
	 */
	private String text_mobile,text_mobilecode,text_pwd,weibo_uid;
	private AppUserEntity userentity;
	/**
	 * Seconds left before another SMS code may be requested. It is decremented once per tick and
	 * reset to 180 by stopTimer.
	 */
	private int timess = 180;  //重新获取时间
	/**
	 * Both timer and timerTask are null while no countdown runs. stopTimer cancels and nulls them
	 * so that the next startTimer builds fresh ones.
	 */
	private Timer timer;  
	private TimerTask timerTask;  
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_connect);

		// The dialog is shown right away so it covers the SSO round trip. AuthListener's callbacks
		// dismiss it.
		if(progressDialog==null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("微博登录");
		
		// Supplies the device fields for the stat post and the DES key used when saving the member
		// info. Its fields are overwritten on login.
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
		

		// Authorization starts immediately. The SDK result comes back through onActivityResult,
		// then authorizeCallBack, then AuthListener.
		mAuthInfo = new AuthInfo(this, WeiboUtils.APP_KEY, WeiboUtils.REDIRECT_URL,
				WeiboUtils.SCOPE);
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		mSsoHandler.authorize(new AuthListener());
		//授权结果由 AuthListener 回调处理
		
		new Thread(){
			@Override
			public void run() {
				try {
					// The base parameters are extended with device details and the page name, and
					// querystring is sent empty. Any exception in this thread is only printed, so
					// a failed stat post never affects login.
					Map<String, String> map = Utils.getBaseParams(userentity);
					String device_id = userentity.getDeviceId();
					String android_manufacturer = userentity.getManufacturer();
					String android_model = userentity.getModel();
					String viewpage = "WeiboLoginActivity";
					String viewPageParam = "";
					
					map.put("android_id", device_id);  
					map.put("android_manufacturer", android_manufacturer);  
					map.put("android_model", android_model);  
					map.put("viewpage", viewpage);  
					map.put("querystring", viewPageParam);  
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	
	/**
	 * Sets the first label, then after a 1000 ms delay ticks every 1000 ms. Starting from 180, the
	 * label counts down to 1, and on the 180th tick timess reaches 0 and stopTimer restores the
	 * button.
	 */
	private void startTimer() {
		btn_sendsms.setText(timess+"秒后重新获取");
		if (timerTask == null) {  
            timerTask = new TimerTask() {  
                @Override  
                public void run() {  
                	// TimerTask runs on the Timer's own thread, so the decrement and the button
                	// update are posted to the UI thread, which keeps all changes to timess on one
                	// thread.
                	WeiboLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timess--;
							if (timess<=0) {
								stopTimer();
							}else{
								btn_sendsms.setText(timess+"秒后重新获取");
							}
						}	
					});
                }  
            };  
        }  
  
        if (timer == null) {  
            timer = new Timer();  
        }  
  
        timer.schedule(timerTask, 1000, 1000);  
	}
	
	/**
	 * Undoes everything click_sendsms and startTimer set up: cancels the countdown, resets it to
	 * 180, re-enables the button and restores its label and background. It runs when the count
	 * reaches 0, when the number is invalid, or when the SMS send fails.
	 */
	private void stopTimer() {
		LogUtils.d("sms","stopTimer");
        if (timer != null) {  
            timer.cancel();  
            timer = null;  
        }  
        if (timerTask != null) {  
            timerTask.cancel();  
            timerTask = null;  
        }  
        System.gc();
        timess = 180;
        btn_sendsms.setClickable(true);
		btn_sendsms.setText("重新获取");
		btn_sendsms.setBackgroundResource(R.layout.button_sendsms);
    }
	
	View.OnClickListener click_sendsms = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is disabled and the countdown started before the number is checked, so
			// the invalid-number branch must call stopTimer to reverse this.
			btn_sendsms.setClickable(false);
			btn_sendsms.setBackgroundResource(R.layout.button_beensms);
			startTimer();
			
			if(progressDialog==null){
				progressDialog = Utils.createLoadingDialog(WeiboLoginActivity.this);
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			
			text_mobile=edit_mobile.getText().toString().trim();
			if(!Utils.isMobile(text_mobile)){
				stopTimer();
				Utils.showMessage(WeiboLoginActivity.this, progressDialog, "手机号输入不对");
			}else{
				// On success only the dialog is dismissed, and the countdown keeps running to
				// throttle requests. On failure the countdown is stopped and the SDK's message is
				// shown.
				SMSSDK.getInstance().getSmsCodeAsyn(text_mobile, "1", new SmscodeListener() {
					@Override
					public void getCodeSuccess(String uuid) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					
					@Override
					public void getCodeFail(int errCode, String errmsg) {
						LogUtils.d("sms",errmsg);
						stopTimer();
						Utils.showMessage(WeiboLoginActivity.this, progressDialog, errmsg);
					}
				});
			}
		}
	};
	
	/**
	 * Checks the inputs in order: password not empty, valid mobile, code not empty. The first
	 * failure is shown through Utils.showMessage with the dialog, and nothing is sent.
	 */
	View.OnClickListener click_register = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(progressDialog==null){
				progressDialog = Utils.createLoadingDialog(WeiboLoginActivity.this);
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			
			text_pwd=edit_userpwd.getText().toString().trim();
			text_mobile=edit_mobile.getText().toString().trim();
			text_mobilecode=edit_mobilecode.getText().toString().trim();
			
			if(Utils.isEmpty(text_pwd)){
				Utils.showMessage(WeiboLoginActivity.this, progressDialog, "密码不能为空");
			}else{
				// From here on text_pwd holds the hash, and that hash is what is sent and stored.
				text_pwd=Utils.getMD5(text_pwd);
				if(!Utils.isMobile(text_mobile)){
					Utils.showMessage(WeiboLoginActivity.this, progressDialog, "手机号输入不对");
				}else if(Utils.isEmpty(text_mobilecode)){
					Utils.showMessage(WeiboLoginActivity.this, progressDialog, "手机验证码不能为空");
				}else{
					// The SMS code is verified by the SDK first. Only checkCodeSuccess posts the
					// bind request.
					SMSSDK.getInstance().checkSmsCodeAsyn(text_mobile, text_mobilecode, new SmscheckListener() {
						@Override
						public void checkCodeSuccess(String code) {
							RequestParams buildparams = new RequestParams();
							buildparams.add("mobile", text_mobile);  
							buildparams.add("userpwd", text_pwd);  
							buildparams.add("mobilecode", text_mobilecode);  
							buildparams.add("openid", weibo_uid);  
							AsyncHttpClient client = new AsyncHttpClient();
						    client.post("https://app.shop.example/index.php?c=member&a=build_weibo",buildparams,new AsyncHttpResponseHandler() {

						        @Override
						        public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
						            String result = new String(responseBody);
						            LogUtils.d("gaolei","result----------getWeiXinOpenId------------"+result);
						            try {  
										JSONObject jb = new JSONObject(result);  
										// The reply must carry "type" and "message". A missing key
										// throws and is only printed, which leaves the dialog
										// showing.
										String datatype = jb.getString("type");
										String datamsg = jb.getString("message");
										if(datatype.equals("error")){
											Utils.showMessage(WeiboLoginActivity.this, progressDialog, datamsg);
										}else{
											JSONObject userinfo = jb.getJSONObject("user");
											
											String user_mobile = userinfo.getString("mobile");
											String user_nick = userinfo.getString("nick");
											String user_thumb= userinfo.getString("thumb"); 
											userentity.setLogintype("weibo");
											userentity.setMobile(user_mobile);
 										    userentity.setPassword(text_pwd);
 										    userentity.setOpenId(weibo_uid);
											userentity.setNick(user_nick);
											userentity.setThumb(user_thumb);
											// Query-style string holding the hashed password and
											// the openid. It is DES-encrypted with the user's key
											// and kept both in MainActivity.userMobile and in the
											// "dorneren_member" saved entry.
											String membersaveinfo = "logintype=weibo&mobile="+user_mobile+"&userpwd="+text_pwd+"&openid="+weibo_uid+"&nick="+user_nick+"&thumb="+user_thumb;
											membersaveinfo = DesUtils.encrypt(membersaveinfo,userentity.getDeskey());	
											MainActivity.userMobile = membersaveinfo;
											Utils.setAppSaveInfo(WeiboLoginActivity.this, "dorneren_member", membersaveinfo);
											
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
												progressDialog = null;
											}
											// BOTTOM_INDEX and the "infoid" extra both select tab
											// 3, and 3 is also the request code. finish closes the
											// login screen behind it.
											MainActivity.BOTTOM_INDEX	=3;
											Intent intent=new Intent();
											intent.setClass(WeiboLoginActivity.this, MainActivity.class);
											intent.putExtra("infoid", "3");
											startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
											finish();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
						        }
						         
						        // On network failure the user is still sent to MainActivity tab 3
						        // with a toast, and this screen is finished.
						        @Override
						        public void onFailure(int statusCode, Header[] headers,
						                byte[] responseBody, Throwable error) {
						        	LogUtils.d("gaolei","result---------------------failure------------");
						     		MainActivity.BOTTOM_INDEX	=3;
									Intent intent=new Intent();
									intent.setClass(WeiboLoginActivity.this, MainActivity.class);
									intent.putExtra("infoid", "3");
									startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
									Toast.makeText(WeiboLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
									finish();
						        }
						    });
							
						}
						
						@Override
						public void checkCodeFail(int errCode, String errmsg) {
							LogUtils.d("sms",errmsg);
							// Shows a fixed message whatever errmsg the SDK returns. The countdown
							// is left running.
							Utils.showMessage(WeiboLoginActivity.this, progressDialog, "验证码输入错误");
						}
					});
				}
			}
		}
	};

	/**
	 * Receives the SSO outcome: a token bundle, a cancel, or an SDK exception. Every branch ends
	 * with the shared dialog dismissed.
	 */
	class AuthListener implements WeiboAuthListener {

		
		@Override
		public void onComplete(Bundle values) {
			// Bundle转换为Oauth2AccessToken  
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);  
			mAccessToken.getPhoneNum();  
			// Only a valid session posts the uid, phone number, tokens and expiry time to the
			// server.
			if (mAccessToken.isSessionValid()) {
				LogUtils.d("weibo","UID:"+mAccessToken.getUid()+",EXPIRES_IN:"+mAccessToken.getExpiresTime());
				
				weibo_uid = mAccessToken.getUid();
				
				RequestParams siteparams = new RequestParams();
				siteparams.add("uid", mAccessToken.getUid());  
				siteparams.add("mobile", mAccessToken.getPhoneNum());  
				siteparams.add("access_token", mAccessToken.getToken());
				siteparams.add("refresh_token", mAccessToken.getRefreshToken());
				siteparams.add("expires_time", String.valueOf(mAccessToken.getExpiresTime())); 
				AsyncHttpClient client = new AsyncHttpClient();
			    client.post("https://app.shop.example/index.php?c=member&a=weibo",siteparams,new AsyncHttpResponseHandler() {

			        @Override
			        public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			            String result = new String(responseBody);
			            LogUtils.d("gaolei","result----------getWeiXinOpenId------------"+result);
			            try {  
							JSONObject jb = new JSONObject(result);  
							String datatype = jb.getString("type");
							String datamsg = jb.getString("message");
							// "build" means no member account is linked yet. The bind form is
							// revealed and the flow continues through click_sendsms and
							// click_register.
							if(datatype.equals("build")){
								head_title.setText("会员微博绑定");
								view_form.setVisibility(View.VISIBLE);
								
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							}else if(datatype.equals("success")){
								JSONObject userinfo = jb.getJSONObject("user");
								weibo_uid = jb.getString("openid");
								String user_mobile = userinfo.getString("mobile");
								String user_nick = userinfo.getString("nick");
								String user_thumb= userinfo.getString("thumb"); 
								userentity.setLogintype("weibo");
								userentity.setMobile(user_mobile);
							    userentity.setOpenId(weibo_uid);
								userentity.setNick(user_nick);
								userentity.setThumb(user_thumb);
								String membersaveinfo = "logintype=weibo&mobile="+user_mobile+"&userpwd=&openid="+weibo_uid+"&nick="+user_nick+"&thumb="+user_thumb;
								membersaveinfo = DesUtils.encrypt(membersaveinfo,userentity.getDeskey());	
								MainActivity.userMobile = membersaveinfo;
								Utils.setAppSaveInfo(WeiboLoginActivity.this, "dorneren_member", membersaveinfo);
								
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								MainActivity.BOTTOM_INDEX	=3;
								Intent intent=new Intent();
								intent.setClass(WeiboLoginActivity.this, MainActivity.class);
								intent.putExtra("infoid", "3");
								startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
								finish();
							}else{
								// Any other type falls back to a default message. MainActivity is
								// opened without finishing this activity.
								datamsg = Utils.isEmpty(datamsg)?"操作出现错误":datamsg;
								MainActivity.BOTTOM_INDEX	=3;
								Intent intent=new Intent();
								intent.setClass(WeiboLoginActivity.this, MainActivity.class);
								intent.putExtra("infoid", "3");
								startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
								Toast.makeText(WeiboLoginActivity.this, datamsg, Toast.LENGTH_SHORT).show();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
			        }
			         
			        @Override
			        public void onFailure(int statusCode, Header[] headers,
			                byte[] responseBody, Throwable error) {
			        	LogUtils.d("gaolei","result---------------------failure------------");
			     		MainActivity.BOTTOM_INDEX	=3;
						Intent intent=new Intent();
						intent.setClass(WeiboLoginActivity.this, MainActivity.class);
						intent.putExtra("infoid", "3");
						startActivityForResult(intent, MainActivity.BOTTOM_INDEX);
						Toast.makeText(WeiboLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
						finish();
			        }
			    });
				
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(WeiboLoginActivity.this, mAccessToken);
			} else {
				// The session is not valid. Any "code" in the bundle is appended to the failure
				// toast.
				String code = values.getString("code");
				String message = getString(R.string.weibosdk_demo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(WeiboLoginActivity.this, message, Toast.LENGTH_LONG).show();
			}
			
			// The post above is asynchronous, so for a valid session this dismisses the dialog
			// before the server replies. The reply callbacks check for null before dismissing
			// again.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
		}

		@Override
		public void onCancel() {
			Toast.makeText(WeiboLoginActivity.this, R.string.weibosdk_demo_toast_auth_canceled, Toast.LENGTH_LONG).show();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(WeiboLoginActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	//进行登陆授权的回调函数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Weibo SDK returns its SSO result here, and it reaches AuthListener only through this
		// forwarding.
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
