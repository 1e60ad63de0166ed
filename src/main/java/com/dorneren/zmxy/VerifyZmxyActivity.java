/*
 * Runs an identity check through the credit SDK. A click posts the trimmed name and ID number to
 * the server, and savehandler receives the appId, params and sign from the reply and starts
 * CreditAuthHelper.creditAuth with them. On completion, the params and sign from the SDK's Bundle
 * are posted to the score endpoint, and scorehandler then finishes the activity or shows the
 * server's message. Both handlers run on the main thread. The loading dialog is shared and is
 * dismissed and cleared by toastMessage.
 */
package com.dorneren.zmxy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.moblie.zmxy.antgroup.creditsdk.app.CreditApp;
import com.android.moblie.zmxy.antgroup.creditsdk.app.ICreditListener;
import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 芝麻信用认证
 */
public class VerifyZmxyActivity extends BaseActivity {
    private String input_username,input_idcard;
	/**获取加密参数*/
    private String scoreparams="",scorsign="";
	private Dialog progressDialog;
	private TextView head_title;
	private Button btn_auth;
	private EditText edit_username,edit_idcard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_zmxy);
		this.initialize();
		
		// Page-view statistics are sent off the UI thread. The reply is ignored and failures are
		// only printed.
		new Thread(){
			public void run(){	
				try{
					Map<String,String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());					
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "VerifyZmxyActivity");					
					queryDic.put("querystring", "");
					HttpUtils.post("https://app.service-host.example/index.php?c=stat&a=page", queryDic);

				}catch(Exception e){
					e.printStackTrace();	
				}									
			}
		}.start();	
	}
	
	public void initialize(){
		super.initialize();	
		checklogin(); //检测登录
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_identification);		
		edit_username = (EditText)findViewById(R.id.edit_username);
		edit_idcard = (EditText)findViewById(R.id.edit_idcard);	
		btn_auth = (Button)findViewById(R.id.btn_auth);
		btn_auth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//授权
				zmxyrequest();
			}
		});
	}
	
	//上传至服务器加密
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {			
		// Runs on the thread that built the activity, because the Handler takes that thread's
		// looper. msg.obj is the server's JSON reply, or null when the request threw.
		public void handleMessage(Message msg) {

            String resparams = "";
            String resappId = "";
            String ressign = "";

		
			try{
				JSONObject jb = (JSONObject) msg.obj;
				resparams = jb.getString("params");
				resappId = jb.getString("appId");
				ressign = jb.getString("sign");
				
			}catch(Exception e){
				e.printStackTrace();
				// A null msg.obj or a missing key ends up here. If any value is still empty, the
				// check below then shows "验证失败" as well.
				toastMessage("请求失败");
			}
			
			if(!TextUtils.isEmpty(resparams) && !TextUtils.isEmpty(resappId) && !TextUtils.isEmpty(ressign)){
				// No extra parameters are sent; the map stays empty.
				Map<String, String> extParams = new HashMap<String, String>();
				
                try {
                            CreditAuthHelper.creditAuth(VerifyZmxyActivity.this, resappId, resparams, ressign, extParams,
                                    new ICreditListener() {
                                        @Override
                                        public void onComplete(Bundle result) {
                                            // 处理返回信息
                                            if (result != null) {
                                                // Every key is logged, but only "params" and "sign"
                                                // are kept. For example, a Bundle with both keys
                                                // fills both fields and starts the score upload.
                                                Set<String> keys = result.keySet();
                                                for (String key : keys) {
                                                	if(key.equals("params")){
                                                		scoreparams = result.getString(key);
                                                	}else if(key.equals("sign")){
                                                		scorsign = result.getString(key);
                                                	}
                                                	
                                                    LogUtils.d("zmxy", key + " = " + result.getString(key));
                                                }
                                                
                                                // Both values must be non-empty before the upload
                                                // starts; otherwise the authorization is reported as
                                                // an error.
                                                if(!TextUtils.isEmpty(scoreparams) && !TextUtils.isEmpty(scorsign)){
                                                    new Thread(){
                        					  			  public void run(){
                        					  					Message savemsg = new Message();	
                        					  					try{
                        					  						Map<String,String> queryDic = Utils.getBaseParams(userentity);
                        					  						queryDic.put("params", scoreparams);	  		
                        					  						queryDic.put("sign", scorsign);	
                        					  						
                        					  						JSONObject saveInfo = HttpUtils.post("https://app.service-host.example/index.php?c=zmxy&a=score",queryDic);
                        					  						savemsg.obj = saveInfo;
                        					  					}catch(Exception e){
                        					  						e.printStackTrace();
                        					  					}
                        					  					// Sent even when the post threw, with obj left null,
                        					  					// so scorehandler still shows a result and the
                        					  					// dialog is dismissed.
                        					  					scorehandler.sendMessage(savemsg);									
                        					  			  }  	
                        					    	}.start();
                                                	
                                                }else{
                                                	toastMessage("授权错误");
                                                }
                                                
                                            }else{
                                            	toastMessage("授权错误");
                                            }
                                        }

                                        @Override
                                        public void onError(Bundle result) {
                                        	toastMessage("授权错误");
                                            LogUtils.d("zmxy", "DemoPresenterImpl.doCreditAuthRequest.onError.");
                                        }

                                        @Override
                                        public void onCancel() {
                                        	toastMessage("授权取消");
                                            LogUtils.d("zmxy","DemoPresenterImpl.doCreditAuthRequest.onCancel.");
                                        }
                                    });
                        } catch (Exception e) {
                        	LogUtils.e("zmxy","DemoPresenterImpl.doCreditAuthRequest.exception=" + e.toString());
                        }
				
			}else{
				toastMessage("验证失败");
			}  	
		}	
	};
	
	//上传服务器返回结果
	@SuppressLint("HandlerLeak")
	Handler scorehandler = new Handler() {			
		public void handleMessage(Message msg) {
			// Failure defaults. If msg.obj is null, getString throws inside the try, resword stays
			// "error" and "授权失败" is shown.
			String resword = "error";
			String messagestr = "授权失败";
			try{
				JSONObject jb = (JSONObject) msg.obj;
				resword = jb.getString("type");
				messagestr = jb.getString("message");
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Any type other than "error" counts as success and closes the activity without a
			// toast.
			if(resword.equals("error")){
				toastMessage(messagestr);
			}else{
				finish();
			}  	
		}	
	};
	
	private void zmxyrequest(){	
		// The dialog is created lazily and reused. toastMessage dismisses it and sets it to null,
		// so the next click builds a new one.
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		
		input_username = edit_username.getText().toString().trim();
		input_idcard = edit_idcard.getText().toString().trim();	
		// Empty checks run on the trimmed text, so input made only of spaces is rejected.
		// Utils.showMessage receives the dialog that was just shown.
		if(Utils.isEmpty(input_username)){
			Utils.showMessage(this, progressDialog,"请输入姓名");
		}else if(Utils.isEmpty(input_idcard)){
			Utils.showMessage(this, progressDialog,"请输入身份证号码");
		}else{
			new Thread(){
			  public void run(){
					Message savemsg = new Message();	
					try{
						Map<String,String> queryDic = Utils.getBaseParams(userentity);
						queryDic.put("username", input_username);
						queryDic.put("idcard", input_idcard);
						JSONObject saveInfo = HttpUtils.post("https://app.service-host.example/index.php?c=zmxy",queryDic);
						savemsg.obj = saveInfo;
					}catch(Exception e){
						e.printStackTrace();
					}
					// Also sent when the post failed, with obj null, which savehandler turns into
					// the failure toasts.
					savehandler.sendMessage(savemsg);									
			  }  	
	    	}.start();
		}
	}
	
	//消息提示
	public void toastMessage(final String msg){
		// An empty message does nothing, which also leaves the loading dialog showing.
		if(!TextUtils.isEmpty(msg)){
	        // Wrapped in runOnUiThread so it can be called from the handlers, the SDK listener or
	        // any other thread.
	        runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(VerifyZmxyActivity.this, msg, Toast.LENGTH_LONG).show();
		    	    	// Clearing the field makes zmxyrequest create a fresh dialog next time.
		    	    	if (progressDialog != null && progressDialog.isShowing()) {
		    	    		progressDialog.dismiss();  
		    	    		progressDialog = null;  					
		    			}
		    	    }
		    	});
		}
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("zmxy", "VerifyZmxyActivity.onActivityResult");
		// Every activity result is passed to CreditApp unfiltered, whatever the requestCode or
		// resultCode.
		CreditApp.onActivityResult(requestCode, resultCode, data);
	}
	
}
