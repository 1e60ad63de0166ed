/*
 * Registers a member with a mobile number, a password and an SMS code. onActivityCreated finds the
 * views, attaches the two click listeners and sends a page-view report on a background thread. The
 * send button starts a 180-second countdown and asks SMSSDK for a code. The register button
 * validates the input, hashes the password and has SMSSDK check the code; only then does a worker
 * thread post the registration, whose reply reaches handler on the main thread. On success the
 * handler stores the encrypted credentials and adds MemberFragment; timer, timerTask and timess
 * are shared by startTimer, the ticking task and stopTimer.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {
	private Button btn_register;
	private Button btn_sendsms;
	private EditText edit_mobile, edit_mobilecode, edit_userpwd, edit_reuserpwd,edit_usercode;
	private TextView head_title;
	/**
	 * Input read at click time. text_pwd holds the MD5 of the password once the first checks pass,
	 * and the worker thread and handler read these fields later.
	 */
	private String text_pwd, text_repwd, text_mobile,text_mobilecode,text_usercode;
	/**
	 * One loading dialog shared by both buttons; it is nulled only after a successful
	 * registration, so the next use builds a fresh one.
	 */
	private Dialog progressDialog;
	
	private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left on the resend countdown. It only changes on the main thread, through
     * runOnUiThread from the timer task.
     */
    private int timess = 180;

	@Override
	public void initialize() {
		super.initialize();
		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_register);
		edit_userpwd = (EditText) getView().findViewById(R.id.edit_userpwd);
		edit_reuserpwd = (EditText) getView().findViewById(R.id.edit_reuserpwd);
		edit_mobile = (EditText) getView().findViewById(R.id.edit_mobile);
		edit_mobilecode = (EditText) getView().findViewById(R.id.edit_mobilecode);
		edit_usercode = (EditText) getView().findViewById(R.id.edit_usercode);
		edit_mobile.setText(userentity.getMobile());
		edit_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
		edit_mobilecode.setInputType(InputType.TYPE_CLASS_PHONE);
		btn_register = (Button) getView().findViewById(R.id.btn_register);
		btn_sendsms = (Button) getView().findViewById(R.id.btn_sendsms);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container,false);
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
		initialize();
		// Listeners are attached only after initialize, because the buttons are null until then.
		btn_register.setOnClickListener(click_register);
		btn_sendsms.setOnClickListener(click_sendsms);
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "RegisterFragment");
					queryDic.put("querystring","");
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}.start();
	}

	OnClickListener click_sendsms = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The button is disabled before validation. If the number is rejected, stopTimer runs
			// at once and makes it clickable again with the resend text.
			btn_sendsms.setClickable(false);
			btn_sendsms.setBackgroundResource(R.layout.button_beensms);
			startTimer();
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}
			text_mobile = edit_mobile.getText().toString().trim();
			if (!Utils.isMobile(text_mobile)) {
				stopTimer();
				Utils.showMessage(getActivity(), progressDialog, "手机号输入不对");
			}else{
				// On success the callback only closes the dialog and leaves the countdown running.
				// On failure it stops the countdown so the user can ask again at once.
				SMSSDK.getInstance().getSmsCodeAsyn(text_mobile, "5558", new SmscodeListener(){
					@Override
			        public void getCodeSuccess(String uuid){
						if(progressDialog!=null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
			        }
					
					@Override
			        public void getCodeFail(int errCode, String errmsg){
						LogUtils.d("sms",errmsg);
						stopTimer();
						Utils.showMessage(getActivity(), progressDialog, errmsg);
			        }
				});
			}
		}
	};

	OnClickListener click_register = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			} else {
				progressDialog.show();
			}
			text_pwd = edit_userpwd.getText().toString().trim();
			text_repwd = edit_reuserpwd.getText().toString().trim();
			text_mobile = edit_mobile.getText().toString().trim();
			text_mobilecode = edit_mobilecode.getText().toString().trim();
			text_usercode = edit_usercode.getText().toString().trim();
			// Checks run in order and stop at the first failure: empty password, mismatch, bad
			// mobile, then empty code.
			if (Utils.isEmpty(text_pwd)) {
				Utils.showMessage(getActivity(), progressDialog, "密码不能为空");
			} else if (!text_pwd.equals(text_repwd)) {
				Utils.showMessage(getActivity(), progressDialog, "两次密码输入不一致");
			} else {
				// Hashing overwrites text_pwd, but each click re-reads the field first, so a
				// rejected attempt never hashes an already hashed value.
				text_pwd = Utils.getMD5(text_pwd);
				if (!Utils.isMobile(text_mobile)) {
					Utils.showMessage(getActivity(), progressDialog, "手机号输入不对");
				} else if (Utils.isEmpty(text_mobilecode)) {
					Utils.showMessage(getActivity(), progressDialog, "手机验证码不能为空");
				}else{
					// The registration request is sent only after SMSSDK accepts the code; a
					// rejected code just shows the error and sends nothing.
					SMSSDK.getInstance().checkSmsCodeAsyn(text_mobile,text_mobilecode,new SmscheckListener(){
						@Override
				        public void checkCodeSuccess(String code){
							new Thread() {
								@Override
								public void run() {
									// The message is sent even when the post throws, with obj left
									// null, so the handler still runs and reports failure.
									Message message = new Message();
									try {
										Map<String, String> queryDic = new HashMap<String, String>();
										queryDic.put("mobile", text_mobile);
										queryDic.put("userpwd", text_pwd);
										queryDic.put("mobilecode", text_mobilecode);
										queryDic.put("android_id", userentity.getDeviceId());
										queryDic.put("android_version",userentity.getVersion());
										queryDic.put("android_manufacturer",userentity.getManufacturer());
										queryDic.put("android_model",userentity.getModel());
										queryDic.put("android_width", String.valueOf(userentity.getWidth()));
										queryDic.put("android_height", String.valueOf(userentity.getHeight()));
										queryDic.put("usercode", text_usercode);
										// xnum and ynum carry geoLat and geoLng as text.
										queryDic.put("xnum", String.valueOf(geoLat));
										queryDic.put("ynum", String.valueOf(geoLng));
										JSONObject regjson = HttpUtils.post("https://app.shop.example/index.php?c=member&a=register", queryDic);
										message.obj = regjson;
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.sendMessage(message);
								}
							}.start();
				        }
						
						@Override
				        public void checkCodeFail(int errCode, String errmsg){
							LogUtils.d("sms",errmsg);
							Utils.showMessage(getActivity(), progressDialog, "验证码输入错误");
				        }
					});
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// A form that was left before the answer came has nothing to show it on.
			if (!isAdded()) {
				return;
			}
			String msgType = "error";
			String msgInfo = "注册失败！";
			// A null obj, or a reply without type or message, makes the cast or getString fail and
			// leaves the defaults. For example, a network failure ends as type error with the
			// generic failure text.
			try {
				JSONObject loginInfo = (JSONObject) message.obj;
				msgType = loginInfo.getString("type");
				msgInfo = loginInfo.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any type other than exactly error counts as success.
			if (msgType.equals("error")) {
				Utils.showMessage(getActivity(), progressDialog, msgInfo);
			} else { 
				userentity.setMobile(text_mobile);
				userentity.setPassword( text_pwd);
				userentity.setNick(text_mobile);
				// Saved as key=value pairs joined by &, with the hashed password and an empty
				// thumb, then encrypted with the key from userentity before storage.
				String membersaveinfo = "mobile=" + text_mobile
						+ "&userpwd=" + text_pwd + "&nick="
						+ text_mobile + "&thumb=";
				try {
					membersaveinfo = DesUtils.encrypt(membersaveinfo,
							userentity.getDeskey());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utils.setAppSaveInfo(getActivity(), "dorneren_member",membersaveinfo);
				
				edit_userpwd.clearFocus();
				edit_reuserpwd.clearFocus();
				edit_mobile.clearFocus();
				edit_mobilecode.clearFocus();
				View view = getActivity().getWindow().peekDecorView();
				// The keyboard is hidden for each field only while the window has a decor view.
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_mobile.getWindowToken(),0);
					imm.hideSoftInputFromWindow(edit_userpwd.getWindowToken(),0);
					imm.hideSoftInputFromWindow(edit_reuserpwd.getWindowToken(),0);
					imm.hideSoftInputFromWindow(edit_mobilecode.getWindowToken(),0);
				}
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog = null;
				}
				FragmentManager fragmentManager = getFragmentManager();
        		FragmentTransaction transaction = fragmentManager.beginTransaction();
        		MemberFragment rightFragment = new MemberFragment();
        		transaction.add(R.id.content_main, rightFragment);
        		// commitAllowingStateLoss lets the transaction go through even after the
        		// activity's state has been saved, where commit would throw.
        		transaction.commitAllowingStateLoss();
			}
		}
	};
	
	private void startTimer() {
        LogUtils.d("sms", "startTimer");
        // each countdown starts from the full interval
        timess = 180;
        // The label shows 180 at once; the first decrement comes one second later.
        btn_sendsms.setText(timess + "秒后重新获取");
        // An existing task and timer are reused. stopTimer nulls both, because a cancelled Timer
        // or TimerTask cannot be scheduled again.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer runs the task on its own thread, so the decrement and the button text
                    // are moved to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timess--;
                            // After 180 ticks timess reaches 0 and stopTimer restores the button.
                            // For example, after the first tick the label reads 179 followed by
                            // the wait text.
                            if (timess <= 0) {
                                stopTimer();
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
        // Fires every second after a one-second delay.
        timer.schedule(timerTask, 1000, 1000);
    }

    private void stopTimer() {
        LogUtils.d("sms", "stopTimer");
        // Each part is cancelled only if it exists, so calling this with no countdown running just
        // resets the button.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        System.gc();
        // Restores the button to its sendable look whether the countdown ran out, the request
        // failed or the view was torn down.
        btn_sendsms.setClickable(true);
        btn_sendsms.setText("重新获取");
        btn_sendsms.setBackgroundResource(R.layout.button_sendsms);
    }
}
