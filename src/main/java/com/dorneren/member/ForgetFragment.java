/*
 * Runs a password-recovery form. The user enters a mobile number and requests an SMS code through
 * SMSSDK, then submits that code with a new password typed twice. Form values are checked locally
 * first. Only after SMSSDK accepts the code does a background thread post the mobile, code, MD5 of
 * the password and device fields, and the JSON reply returns to the main thread through handler. A
 * Timer-driven countdown, whose ticks hop onto the UI thread, keeps the send-code button disabled
 * until it reaches zero or stopTimer resets it early.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.dorneren.app.BaseFragment;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgetFragment extends BaseFragment{
		private TextView head_title;
		private EditText edit_userpwd,edit_reuserpwd,edit_mobile,edit_mobilecode;
		private Button btn_forget,btn_sendsms;
		private String text_pwd,text_repwd,text_mobile,text_mobilecode;
		/**
		 * Seconds left on the send-code countdown; startTimer overwrites this starting value with
		 * SMSSDK's interval before the first tick reads it.
		 */
		private int timess = 180;
		/**
		 * One loading dialog shared by both click handlers and handed to every showMessage call.
		 */
		private Dialog progressDialog;
		
		@Override  
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	            Bundle savedInstanceState) {  
	        // The inflated view is only returned here, so getView() is non-null only after this
	        // method and the lookups happen later in initialize.
	        View view = inflater.inflate(R.layout.fragment_forget, container, false);  
	          
	        return view;  
	    } 

	    @Override
	    public void onDestroyView() {
	        // A running countdown would tick on without the activity it draws through.
	        stopTimer();
	        super.onDestroyView();
	    }
	 
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Must run before the listeners are attached, because it is what fills btn_forget and
	        // btn_sendsms.
	        initialize();
	        
	        btn_forget.setOnClickListener(click_forget);
	        btn_sendsms.setOnClickListener(click_sendsms);
	        
	        // A page-view statistic is posted on a throwaway thread to keep the network call off
	        // the main thread; its reply is ignored and failures are only printed.
	        new Thread() {
                public void run() {
                    try {
                    	Map<String,String> queryDic=Utils.getBaseParams(userentity);
                   	    queryDic.put("android_id", userentity.getDeviceId());  
                   	 	queryDic.put("android_manufacturer", userentity.getManufacturer()); 
                   	    queryDic.put("android_model", userentity.getModel()); 
                        queryDic.put("viewpage", "ForgetFragment");
                        queryDic.put("querystring","");
                        HttpUtils.post("https://app.freshfruit.example/index.php?c=stat&a=page",queryDic);
                    } 
                    catch (Exception e) { e.printStackTrace(); } 
                }
            }.start();
	    }
	    public void initialize() {  
	    	super.initialize();
	    	head_title = (TextView) getView().findViewById(R.id.head_title);
	    	head_title.setText(R.string.member_forget);
	    	edit_userpwd = (EditText) getView().findViewById(R.id.edit_userpwd);
	    	edit_reuserpwd = (EditText) getView().findViewById(R.id.edit_reuserpwd);
	    	edit_mobile = (EditText) getView().findViewById(R.id.edit_mobile);
	    	edit_mobilecode = (EditText) getView().findViewById(R.id.edit_mobilecode);
	    	
	    	// Prefills the number from userentity so a known user only has to enter the code and
	    	// the new password.
	    	edit_mobile.setText(userentity.getMobile());
	    	edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
	    	edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
	    	btn_forget = (Button) getView().findViewById(R.id.btn_forget);
	    	btn_sendsms = (Button) getView().findViewById(R.id.btn_sendsms);
	    	
	    }
	    /**
	     * 重新获取验证码
	     */
	    View.OnClickListener click_sendsms = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Disabled first so a second tap cannot send another request or schedule the
	    		// countdown again while this one is pending.
	    		btn_sendsms.setClickable(false);
	    		btn_sendsms.setBackgroundResource(R.layout.button_beensms);
	    		
	    		// The countdown starts before the number is checked; an invalid number stops it at
	    		// once, and stopTimer re-enables the button.
	    		startTimer();
	    		if(progressDialog == null){
	    			progressDialog = Utils.createLoadingDialog(getActivity());
	    			progressDialog.show();
	    		}else{
	    			progressDialog.show();
	    		}
	    		text_mobile = edit_mobile.getText().toString().trim();
	    		if (!Utils.isMobile(text_mobile)) {
	    			stopTimer();
	    			Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_format_mobile));
	    		}else{
	    			// The request is asynchronous. On success only the loading dialog closes and
	    			// the countdown keeps running; on failure the countdown stops so the user can
	    			// retry right away.
	    			SMSSDK.getInstance().getSmsCodeAsyn(text_mobile, "5591", new SmscodeListener() {
	    				@Override
	    				public void getCodeSuccess(String uuid) {
	    					//获取验证码成功
	    					if(progressDialog != null && progressDialog.isShowing()){
	    						progressDialog.dismiss();
	    					}
	    				}
	    				@Override
	    				public void getCodeFail(int errCode, String errmsg) {
	    					//获取验证码失败
	    					LogUtils.d("sms", errmsg);
	    					stopTimer();
	    					Utils.showMessage(getActivity(),progressDialog,errmsg);
	    				}
	    			});  
	    		}
	    	}
	    };
	    /**
	     * 提交找回密码
	     */
	    View.OnClickListener click_forget = new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(progressDialog == null){
	    			progressDialog = Utils.createLoadingDialog(getActivity());
	    			progressDialog.show();
	    		}
	    		
	    		// Values are trimmed, so surrounding spaces never become part of the password and
	    		// a password of only spaces counts as empty.
	    		text_pwd = edit_userpwd.getText().toString().trim();
	    		text_repwd = edit_reuserpwd.getText().toString().trim();
	    		text_mobile = edit_mobile.getText().toString().trim();
	    		text_mobilecode = edit_mobilecode.getText().toString().trim();
	    		
	    		// Checks stop at the first failure, in this order: number format, empty code,
	    		// empty password, then the two passwords differing.
	    		if (!Utils.isMobile(text_mobile)) {
	    			Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_format_mobile));
	    		} else if (Utils.isEmpty(text_mobilecode)) {
	    			Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_empty_mobilecode));
	    		}else if (Utils.isEmpty(text_pwd)) {
	    			Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_empty_password));
	    		}else if (!text_pwd.equals(text_repwd)) {
	    			Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.error_equal_password));
	    		}else{
	    			// From here on text_pwd holds the MD5 digest, which is what the request thread
	    			// reads, not the typed text.
	    			text_pwd=Utils.getMD5(text_pwd);
	    			// The server is contacted only after SMSSDK accepts the code; a rejected code
	    			// shows a fixed message and nothing is posted.
	    			SMSSDK.getInstance().checkSmsCodeAsyn(text_mobile, text_mobilecode, new SmscheckListener() {
	    				@Override
	                   public void checkCodeSuccess(String code) {
                          
	    					new Thread() {
			                    public void run() {
			                        // Created before the try so handler always receives a message;
			                        // if the post throws, obj stays null and handleMessage falls
			                        // back to the error_modify text.
			                        Message message = new Message();
			                        try {
			                        	Map<String,String> queryDic = new HashMap<String,String>();
			                    		queryDic.put("mobile",text_mobile);
			                    		queryDic.put("userpwd", text_pwd);
			                    		queryDic.put("mobilecode", text_mobilecode);
			                    	    queryDic.put("android_id", userentity.getDeviceId());  
			                    		queryDic.put("android_version", userentity.getVersion()); 
			                    		queryDic.put("android_manufacturer", userentity.getManufacturer()); 
			                    	    queryDic.put("android_model", userentity.getModel()); 
			                    	    queryDic.put("android_width", String.valueOf(userentity.getWidth())); 
			                    	    queryDic.put("android_height", String.valueOf(userentity.getHeight())); 
			                    	    
			                    	    // The latitude is sent as xnum and the longitude as ynum.
			                    	    queryDic.put("xnum", String.valueOf(geoLat));
			                    	    queryDic.put("ynum", String.valueOf(geoLng));
			                    	    
			                    	    JSONObject returnjson = HttpUtils.post("https://app.freshfruit.example/index.php?c=member&a=forget",queryDic);
			                            message.obj = returnjson;
			                        } 
			                        catch (Exception e) { e.printStackTrace(); } 
			                        handler.sendMessage(message);
			                    }
			                }.start();
	    				}
	    				@Override
	    				public void checkCodeFail(int errCode, String errmsg) {
	    					//验证失败
	    					LogUtils.d("sms", errmsg);
	    					Utils.showMessage(getActivity(),progressDialog,"验证码输入错误");
	    				}
	    			});  
	    		
	    		}
	    	}
	    };
	    
	    /**
	     * 处理找回密码的结果
	     */
	    @SuppressLint("HandlerLeak")
	    Handler handler = new Handler() {
			@Override
	        public void handleMessage(Message message) {
				// A form that was left before the answer came has nothing to show it on.
				if(!isAdded()){
					return;
				}
				// Defaults cover a null reply or a missing field: any parse failure leaves msgType
				// at "error", so it is handled as a failure.
				String msgType = "error";
				String msgInfo = getResources().getString(R.string.error_modify);
				try {
					JSONObject loginInfo = (JSONObject)message.obj;
					msgType = loginInfo.getString("type");
					msgInfo = loginInfo.getString("message");
				} catch (Exception e) { e.printStackTrace(); }
				// Any type other than "error" counts as success, not only one specific value.
				if(msgType.equals("error")){
					Utils.showMessage(getActivity(),progressDialog,msgInfo);
				}else{
					// Focus is dropped from every field before the keyboard is hidden.
					edit_userpwd.clearFocus();
					edit_reuserpwd.clearFocus();
					edit_mobile.clearFocus();
					edit_mobilecode.clearFocus();
					/*关闭软键盘（密码输入框处于获取焦点状态）*/
					View view = getActivity().getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit_userpwd.getWindowToken(), 0);
					}
					
					// The dialog is dismissed and set to null before the success message, so
					// showMessage receives null here and the next tap builds a fresh dialog.
					if(ForgetFragment.this.progressDialog != null && ForgetFragment.this.progressDialog.isShowing()){
						ForgetFragment.this.progressDialog.dismiss();ForgetFragment.this.progressDialog = null;
					}
					
					Utils.showMessage(getActivity(),progressDialog,getResources().getString(R.string.success_modify_pwd));
					
					// Opens the login screen so the user can sign in with the new password.
					Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
					startActivity(loginIntent);
				}
	        }
			
	    };
	    private TimerTask timerTask;
		private Timer timer;
		private void startTimer(){
			LogUtils.d("sms", "startTimer");
			
			// The interval comes in milliseconds and is truncated to whole seconds, e.g. 59999 ms
			// gives 59.
			long milliss = SMSSDK.getInstance().getIntervalTime();
			timess = (int) (milliss/1000);
			btn_sendsms.setText(timess+"秒后重新获取");
			
			// Task and timer are built lazily; stopTimer nulls both, so a start after a stop
			// always gets fresh objects, since a cancelled Timer cannot schedule again.
			if(timerTask == null){
				timerTask = new TimerTask() { 
					@Override 
					public void run() {
						// Timer runs this on its own thread; the counter and label are changed
						// only on the UI thread.
						ForgetFragment.this.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								// The first tick comes after 1 s, then once a second: starting
								// from 60 the label shows 59, 58 and so on, and reaching 0 calls
								// stopTimer.
								timess--;
								if(timess <= 0){
									stopTimer();
								}else{
									btn_sendsms.setText(timess+"秒后重新获取");
								}
							}
						});
					} 
				}; 
			}
			if(timer == null){
				timer = new Timer();
			}
			timer.schedule(timerTask, 1000,1000);
		}
		private void stopTimer(){
			LogUtils.d("sms", "stopTimer");
			if(timer != null){
				timer.cancel(); timer = null;
			}
			if(timerTask != null){
				timerTask.cancel(); timerTask = null;
			}
			System.gc();
			
			// Restores the button both when the countdown ends and when a request fails.
			btn_sendsms.setClickable(true);
    		btn_sendsms.setText("重新获取");
    		btn_sendsms.setBackgroundResource(R.layout.button_sendsms);
		}
	}
