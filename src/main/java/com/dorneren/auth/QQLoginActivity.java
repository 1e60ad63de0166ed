/*
 * Signs a user in with QQ and links the QQ account to a site member. onCreate starts the Tencent
 * login; loginListener stores the token and asks for the QQ profile; userInfoListener adds the
 * profile to siteparams and calls sitecheck, which posts everything to the member endpoint. The
 * server's reply either logs the user in, storing a DES-encrypted member string, or reveals a
 * binding form; there click_sendsms requests an SMS code under a countdown run by
 * startTimer/stopTimer, and click_register checks that code before posting the binding. Every exit
 * sets MainActivity.BOTTOM_INDEX to 3 and starts MainActivity with infoid "3", and the callbacks
 * share progressDialog, qqopenid and userentity.
 */
package com.dorneren.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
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
import com.loopj.android.http.RequestParams;
import com.dorneren.app.AppUserEntity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.R;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class QQLoginActivity extends Activity{
	private final static String TAG = "qqlogin";
	private TextView head_title;//头部标题
	private EditText edit_userpwd, edit_mobile, edit_mobilecode;//各种文本框
	private Button btn_register, btn_sendsms;//各种按钮
	private LinearLayout view_form;
	private Dialog progressDialog;//进度条
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * text_pwd first holds the trimmed typed password and is then overwritten in place by its MD5
	 * digest, so checkCodeSuccess sends and stores the digest, not the typed text.
	 */
	private String text_pwd, text_mobile, text_mobilecode;//文本框获取到的值
	private String scope;
	/**
	 * Countdown in seconds. The timer task lowers it by one per tick on the UI thread, and only
	 * stopTimer sets it back to 180.
	 */
	private int timess = 180;//获取短信验证码的时间
	
	private Tencent mTencent;
	private IUiListener loginListener;
	private UserInfo userInfo;
	private IUiListener userInfoListener;
	/**
	 * Shared request body: loginListener adds the token fields, userInfoListener adds the profile
	 * fields, and sitecheck posts it. Nothing in this class clears it.
	 */
	private RequestParams siteparams = new RequestParams();
	private AppUserEntity userentity;//app的用户实体类
	/**
	 * Set from the login response, then overwritten by the openid the server returns.
	 * click_register sends it, so it stays null until a login has completed.
	 */
	private String qqopenid;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_connect);
		/**
		 * 参数说明
		 * 参数1: 填写申请的APP_ID
		 * 参数2: 上下文环境
		 */
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
	    /**
	     * all 所有权限
	     * get_user_info 获取用户信息
	     */
	    scope = "all";
	    
	    // progressDialog starts null, so the loading dialog is always created here. It stays up
	    // for the whole login round trip until a sitecheck branch or a form message closes it.
	    if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(QQLoginActivity.this);
			progressDialog.show();
		}
	    
	    head_title = (TextView) findViewById(R.id.head_title);
	    head_title.setText("QQ登录");
	    // Read before the statistics thread and the response handlers use it; both call getters
	    // and setters on it without a null check.
	    userentity = Utils.getAppUser(getApplication());
	    
	    view_form = (LinearLayout) findViewById(R.id.view_form);
	    edit_userpwd = (EditText) findViewById(R.id.edit_userpwd);
	    edit_mobile = (EditText) findViewById(R.id.edit_mobile);
	    edit_mobilecode = (EditText) findViewById(R.id.edit_mobilecode);
	    // Both the mobile number and the SMS code field use the phone keypad.
	    edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
	    edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
	    btn_register = (Button) findViewById(R.id.btn_register);
	    btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
	    btn_register.setOnClickListener(click_register);
	    btn_sendsms.setOnClickListener(click_sendsms);
	    
	    // Receives the result of mTencent.login, either directly or through onActivityResult. It
	    // needs openid, access_token and expires_in to be non-empty before it goes on to fetch the
	    // profile.
	    loginListener = new IUiListener() {

			@Override
			public void onComplete(Object value) {
				if(value!=null)
				{
					try{
						JSONObject jo = (JSONObject) value;
						LogUtils.d(TAG, "login complete");	
						qqopenid = jo.getString("openid");
						String accessToken = jo.getString("access_token");
						String expires = jo.getString("expires_in");
						// If any of the three token values is empty, the flow returns to
						// MainActivity with a toast and this activity closes.
						if(Utils.isEmpty(qqopenid)||Utils.isEmpty(accessToken)||Utils.isEmpty(expires))
						{
							MainActivity.BOTTOM_INDEX = 3;
		    	        	Intent intent = new Intent();
		    	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
		    	        	intent.putExtra("infoid", "3");
		    	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
		        			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();   
		        			QQLoginActivity.this.finish();
						}
						else
						{
							// The open id and access token must be set before getQQToken below, so
							// that UserInfo is built on the new session.
							mTencent.setOpenId(qqopenid);
	                        mTencent.setAccessToken(accessToken, expires);
	                        
	                        siteparams.add("openid", qqopenid);
	                        siteparams.add("access_token", accessToken);
	                        // getString throws if pay_token, pf or pfkey is absent; the catch
	                        // below only prints the trace, and the profile request is then never
	                        // made.
	                        siteparams.add("pay_token", jo.getString("pay_token"));
	                        siteparams.add("pf", jo.getString("pf"));
	                        siteparams.add("pfkey", jo.getString("pfkey")); 	                    									
							userInfo = new UserInfo(QQLoginActivity.this, mTencent.getQQToken());
		                    // userInfoListener is assigned further down in onCreate, but still
		                    // before login is started, so it is non-null by the time this callback
		                    // runs.
		                    userInfo.getUserInfo(userInfoListener);					
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
            }

			// Sends the user back to MainActivity with a toast; this branch does not call finish.
			@Override
			public void onCancel() {
				MainActivity.BOTTOM_INDEX = 3;
	        	Intent intent = new Intent();
	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
	        	intent.putExtra("infoid", "3");
	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
    			Toast.makeText(QQLoginActivity.this, "授权取消", Toast.LENGTH_SHORT).show();   
			}

			@Override
			public void onError(UiError error) {
				MainActivity.BOTTOM_INDEX = 3;
	        	Intent intent = new Intent();
	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
	        	intent.putExtra("infoid", "3");
	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
    			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();   				
			}
	    	
	    };
		
	    // Handles the QQ profile reply. Each field is read with getString, so one missing key
	    // throws before sitecheck is reached, and the empty catch leaves the loading dialog up.
	    userInfoListener = new IUiListener() {

			public void onComplete(Object value) {
				if(value==null)
				{
					MainActivity.BOTTOM_INDEX = 3;
		        	Intent intent = new Intent();
		        	intent.setClass(QQLoginActivity.this, MainActivity.class);
		        	intent.putExtra("infoid", "3");
		        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
	    			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show();   	
	    			QQLoginActivity.this.finish();
				}
				else
				{
					try
					{
						JSONObject jo = (JSONObject) value;
						siteparams.add("nickname", jo.getString("nickname"));
						siteparams.add("figureurl_qq_1", jo.getString("figureurl_qq_1"));
						siteparams.add("figureurl_qq_2", jo.getString("figureurl_qq_2"));
						siteparams.add("figureurl", jo.getString("figureurl"));
						siteparams.add("figureurl_1", jo.getString("figureurl_1"));
						siteparams.add("figureurl_2", jo.getString("figureurl_2"));
						siteparams.add("gender", jo.getString("gender"));
						siteparams.add("province", jo.getString("province"));
						siteparams.add("city", jo.getString("city"));
						siteparams.add("vip", jo.getString("vip"));
						siteparams.add("level", jo.getString("level"));
						siteparams.add("is_yellow_vip", jo.getString("is_yellow_vip"));						
						siteparams.add("is_yellow_year_vip", jo.getString("is_yellow_year_vip"));						
						siteparams.add("yellow_vip_level", jo.getString("yellow_vip_level"));						
						siteparams.add("is_lost", jo.getString("is_lost"));
						// Called only after all profile fields are in siteparams, so the server
						// receives the token and the profile in one post.
						sitecheck();
					}catch(Exception e)
					{
						;						
					}	
				}
			}

			public void onCancel() {
				MainActivity.BOTTOM_INDEX = 3;
	        	Intent intent = new Intent();
	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
	        	intent.putExtra("infoid", "3");
	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
    			Toast.makeText(QQLoginActivity.this, "授权取消", Toast.LENGTH_SHORT).show();   
    			QQLoginActivity.this.finish();
			}

			public void onError(UiError error) {
				MainActivity.BOTTOM_INDEX = 3;
	        	Intent intent = new Intent();
	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
	        	intent.putExtra("infoid", "3");
	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
    			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show(); 
    			QQLoginActivity.this.finish();
			}
	    	
	    };
	    
	    // The login call is the only way into the flow; with a valid session already present,
	    // neither listener is triggered from here.
	    if (!mTencent.isSessionValid()) {
	        mTencent.login(this, scope, loginListener);
	    }
	    
	    //页面访问统计
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "QQLoginActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page",
							queryDic);				
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	    
	}
	
	/**
	 * Posts the gathered siteparams. The JSON reply carries type and message: "build" shows the
	 * binding form, "success" stores the returned user, and any other type shows message as a
	 * toast and goes back to MainActivity.
	 */
	private void sitecheck()
	{
		String url = "https://app.shop.example/index.php?c=member&a=qq";
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, siteparams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// new String(byte[]) decodes the body with the platform default charset.
				String result = new String(responseBody);
				LogUtils.d("applog", "result----------getWeiXinOpenId------------" + result);
				try {
					final JSONObject object = new JSONObject(result);
					String datatype = object.getString("type");
					String datamsg = object.getString("message");					
					if (datatype.equals("build")) {
						head_title.setText("会员QQ绑定");
						view_form.setVisibility(View.VISIBLE);
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
					    }
					} else if (datatype.equals("success")) {
						
						// This local userInfo hides the UserInfo field of the same name inside
						// this block.
						final JSONObject userInfo = object.getJSONObject("user");
						// The openid the server returns replaces the one from the QQ login.
						qqopenid = object.getString("openid");
						
						String user_mobile = userInfo.getString("mobile");
						String user_nick = userInfo.getString("nick");
						String user_thumb = userInfo.getString("thumb");
						userentity.setLogintype("qq");
						userentity.setMobile(user_mobile);
						userentity.setOpenId(qqopenid);
						userentity.setNick(user_nick);
						userentity.setThumb(user_thumb);
						
						//在客户端存放用户加密数据
						String membersaveinfo = "logintype=qq&mobile=" + user_mobile
								+ "&userpwd=&openid="
								+ qqopenid + "&nick=" + user_nick
								+ "&thumb=" + user_thumb;
						// The query-style string is DES-encrypted with the key from userentity,
						// then kept in MainActivity.userMobile and saved under "dorneren_member".
						// On this path userpwd is empty; the binding path fills it with the MD5
						// digest.
						membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
						MainActivity.userMobile = membersaveinfo;
						Utils.setAppSaveInfo(QQLoginActivity.this, "dorneren_member",
								membersaveinfo);
						
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
					    }				
													
						MainActivity.BOTTOM_INDEX = 3;
			        	Intent intent = new Intent();
			        	intent.setClass(QQLoginActivity.this, MainActivity.class);
			        	intent.putExtra("infoid", "3");
			        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
										
					} else {

						// An empty server message is replaced with a default text so the toast is
						// never blank.
						if(Utils.isEmpty(datamsg))
						{
							datamsg = "操作出现错误";
						}
						MainActivity.BOTTOM_INDEX = 3;
			        	Intent intent = new Intent();
			        	intent.setClass(QQLoginActivity.this, MainActivity.class);
			        	intent.putExtra("infoid", "3");
			        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
						Toast.makeText(QQLoginActivity.this, datamsg, Toast.LENGTH_SHORT).show();
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				QQLoginActivity.this.finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				LogUtils.d("applog", "result---------------------failure------------");
				MainActivity.BOTTOM_INDEX = 3;
	        	Intent intent = new Intent();
	        	intent.setClass(QQLoginActivity.this, MainActivity.class);
	        	intent.putExtra("infoid", "3");
	        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
    			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show(); 	
    			QQLoginActivity.this.finish();				
			}
		});			
	}
	
	//短信验证码
	View.OnClickListener click_sendsms = new View.OnClickListener(){
		@Override
	    public void onClick(View v) {
			// The button is disabled and the countdown started before the number is checked, so
			// the invalid-number branch must call stopTimer to undo both.
			btn_sendsms.setClickable(false);
			btn_sendsms.setBackgroundResource(R.layout.button_beensms);
			startTimer();
			
			// The dialog is created only if a branch has set it to null before; otherwise the same
			// instance is shown again.
			if(progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(QQLoginActivity.this);
				progressDialog.show();
		    }else{
		    	progressDialog.show();
		    }
			
			text_mobile = edit_mobile.getText().toString().trim();
			
			// On an invalid number the countdown is reset and Utils.showMessage gets the dialog
			// along with the error text.
			if(!Utils.isMobile(text_mobile))
			{
				stopTimer();
				Utils.showMessage(QQLoginActivity.this, progressDialog, "手机号输入不对");
				return;
			}

			//短信验证码接口
			SMSSDK.getInstance().getSmsCodeAsyn(text_mobile, "1", new SmscodeListener() {

			@Override
			public void getCodeSuccess(String uuid) {
				// Only the dialog is dismissed, and its reference is kept; the countdown keeps
				// running so the button stays disabled until it ends.
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void getCodeFail(int errCode, String errmsg) {
				LogUtils.d("sms", errmsg);
				// On failure the countdown is reset, which re-enables the button for another try.
				stopTimer();
				Utils.showMessage(QQLoginActivity.this, progressDialog, errmsg);
			}
		});				
		
	    }
    };
    
	//注册
    View.OnClickListener click_register = new View.OnClickListener(){
		@Override
	    public void onClick(View v) {
			// Shows the loading dialog before validating, because every validation message is
			// passed through Utils.showMessage together with this dialog.
			if(progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(QQLoginActivity.this);
				progressDialog.show();
		    }else{
		    	progressDialog.show();
		    }
			
			text_pwd = edit_userpwd.getText().toString().trim();
			text_mobile = edit_mobile.getText().toString().trim();
			text_mobilecode = edit_mobilecode.getText().toString().trim();
			
			if(Utils.isEmpty(text_pwd))
			{
				Utils.showMessage(QQLoginActivity.this, progressDialog, "密码不能为空");
				return;
			}
			
			// The password is hashed before the mobile and code checks, so text_pwd already holds
			// the digest even if a later check returns early.
			text_pwd = Utils.getMD5(text_pwd);//加密
			
			if(!Utils.isMobile(text_mobile))
			{
				Utils.showMessage(QQLoginActivity.this, progressDialog, "手机号输入不对");
				return;
			}
			
			// An empty code is rejected here; only a non-empty code goes on to the SMS check.
			if(Utils.isEmpty(text_mobilecode))
			{
				Utils.showMessage(QQLoginActivity.this, progressDialog, "手机验证码不能为空");
   				return;
			}
						
			//短信验证码校验接口
			SMSSDK.getInstance().checkSmsCodeAsyn(text_mobile, text_mobilecode, new SmscheckListener() {

			@Override
			public void checkCodeSuccess(String code) {
				// This local RequestParams hides the siteparams field, so the bind request carries
				// only these four values and none of the QQ profile fields.
				RequestParams siteparams = new RequestParams();
				siteparams.add("mobile", text_mobile);
				siteparams.add("userpwd", text_pwd);
				siteparams.add("mobilecode", text_mobilecode);
				// qqopenid comes from the login or from the sitecheck reply; the binding links the
				// typed mobile number to that open id.
				siteparams.add("openid", qqopenid);
				
				AsyncHttpClient client = new AsyncHttpClient();
				String url = "https://app.shop.example/index.php?c=member&a=build_qq";
				client.post(url, siteparams, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);
						LogUtils.d("applog", "result----------getWeiXinOpenId------------" + result);

						try {
							final JSONObject object = new JSONObject(result);
							String datatype = object.getString("type");
							String datamsg = object.getString("message");
							
							// Only type "error" counts as failure and keeps the form open with the
							// message. Any other type is handled as success and must include user
							// and openid, or the catch swallows the exception.
							if (datatype.equals("error")) {
								Utils.showMessage(QQLoginActivity.this, progressDialog, datamsg);
								
							}else{
								final JSONObject userInfo = object.getJSONObject("user");
								qqopenid = object.getString("openid");
								
								String user_mobile = userInfo.getString("mobile");
								String user_nick = userInfo.getString("nick");
								String user_thumb = userInfo.getString("thumb");
								userentity.setLogintype("qq");
								userentity.setMobile(user_mobile);
								// The stored password is the MD5 digest made in onClick, and the
								// same value goes into the encrypted member string below.
								userentity.setPassword(text_pwd);
								userentity.setOpenId(qqopenid);
								userentity.setNick(user_nick);
								userentity.setThumb(user_thumb);
																
								//在客户端存放用户加密数据
								String membersaveinfo = "logintype=qq&mobile=" + user_mobile
										+ "&userpwd=" + text_pwd + "&openid="
										+ qqopenid + "&nick=" + user_nick
										+ "&thumb=" + user_thumb;
								// Same storage as in sitecheck, but userpwd now carries the
								// digest, so the saved string has the password field filled.
								membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
								MainActivity.userMobile = membersaveinfo;
								Utils.setAppSaveInfo(QQLoginActivity.this, "dorneren_member",
										membersaveinfo);
								
								if(progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
									progressDialog = null;
							    }				
																
								MainActivity.BOTTOM_INDEX = 3;
					        	Intent intent = new Intent();
					        	intent.setClass(QQLoginActivity.this, MainActivity.class);
					        	intent.putExtra("infoid", "3");
					        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
					        	
					        	QQLoginActivity.this.finish();
					        	
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						LogUtils.d("applog", "result---------------------failure------------");
						MainActivity.BOTTOM_INDEX = 3;
			        	Intent intent = new Intent();
			        	intent.setClass(QQLoginActivity.this, MainActivity.class);
			        	intent.putExtra("infoid", "3");
			        	QQLoginActivity.this.startActivityForResult(intent,MainActivity.BOTTOM_INDEX);
		    			Toast.makeText(QQLoginActivity.this, "授权失败", Toast.LENGTH_SHORT).show(); 	
		    			QQLoginActivity.this.finish();				
					}
				});				
			}

			@Override
			public void checkCodeFail(int errCode, String errmsg) {
				LogUtils.d("sms", errmsg);
				Utils.showMessage(QQLoginActivity.this, progressDialog, "验证码输入错误");
			}
		});					
	    }
    };
			
	/**
	 * 开始计时
	 */
	private void startTimer() {
		// The full count is shown at once, because the first tick comes only after one second.
		btn_sendsms.setText(timess + "秒后重新获取");

		// 每隔1000ms执行一次
		if (timerTask == null) {
			// The task is created only while the field is null; stopTimer nulls it, so each new
			// countdown gets a fresh task.
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Timer runs the task on its own thread, so the count change and the button
					// update are posted to the UI thread.
					QQLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timess = timess - 1;
							// Starting from 180, the first tick shows 179 one second later; the
							// 180th tick brings it to 0 and calls stopTimer instead of updating
							// the text.
							if (timess <= 0) {
								stopTimer();
							} 
							else {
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

		// First run after 1000 ms, then every 1000 ms.
		timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * 停止计时
	 */
	private void stopTimer() {
		LogUtils.d("sms", "stopTimer");
		if (timer != null) {
			// A cancelled Timer cannot schedule again, so both references are nulled and
			// startTimer builds new ones.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		// 下次获取时重新开始倒计时
		timess = 180;

		System.gc();

		// Gives the button back its click, a retry label and the background that stands for the
		// enabled state.
		btn_sendsms.setClickable(true);
		btn_sendsms.setText("重新获取");
		btn_sendsms.setBackgroundResource(R.layout.button_sendsms);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to the Tencent SDK with loginListener, so the login
		// result from QQ's own screen reaches onComplete.
		Tencent.onActivityResultData(requestCode,resultCode,data,loginListener);
		// Only for this request code and result code pair is the result data also passed to
		// handleResultData with the same listener.
		if (requestCode == 10100) {
	        if (resultCode == 11101) {
	            Tencent.handleResultData(data, loginListener);
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
	    if (mTencent != null) {
	        // Logging out on destroy ends the QQ session, so the next visit sees no valid session
	        // and starts a fresh login.
	        mTencent.logout(this);
	    }
	    super.onDestroy();
	}
}
