/*
 * Login screen that checks the mobile number and password, hashes the password, and posts both
 * with device details and location on a worker thread. `handler` takes the reply on the main
 * thread. On success it fills `userentity`, stores an encrypted login record, hides the keyboard
 * and adds the fragment named by `returnwindow` over the content area. The register and forget
 * buttons add their fragments the same way, while the WeChat button sends an SDK auth request and
 * the QQ button starts a separate activity. `onActivityCreated` calls `initialize`, because
 * `initialize` needs the view that `onCreateView` has already inflated.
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
import com.dorneren.auth.WeChatLoginActivity;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
	
	private Dialog progressDialog;
	
	private TextView head_title;
	private EditText username;
	private EditText userpwd;
	private Button btn_login;
	private LinearLayout btn_register;
	private LinearLayout btn_forget;
	
	private IWXAPI wechat_api;                //微信登录API		
	private LinearLayout btn_auth_wechat;     //微信登录
	
	private LinearLayout btn_auth_qq;         //QQ登录
	
	/**
	 * Set on the main thread when login is tapped and read by both the worker thread and
	 * `handler`, so a second tap before the reply comes back replaces them.
	 */
	private String user_mobile;     //用户手机号
	private String user_pwd;    //用户密码                     
	
	/**
	 * Shows the dialog before checking the fields, so a failed check passes the open dialog to
	 * `Utils.showMessage` along with the error text.
	 */
	View.OnClickListener click_login = new View.OnClickListener() {
		public void onClick(View v) {
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(getActivity());
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			
			user_mobile = username.getText().toString().trim();
			user_pwd = userpwd.getText().toString().trim();
			
			// The number is trimmed before the check, so leading or trailing spaces don't make it
			// fail.
			if(!Utils.isMobile(user_mobile)){
				Utils.showMessage(getActivity(),progressDialog, getResources().getString(R.string.error_format_mobile));
				return;
			}
			if(Utils.isEmpty(user_pwd)){
				Utils.showMessage(getActivity(),progressDialog, getResources().getString(R.string.error_empty_password));
				return;
			}else{
				// From here `user_pwd` holds the MD5 form, which is what gets sent and later
				// stored; the plain text is never kept.
				user_pwd = Utils.getMD5(user_pwd);
			}		
			
			new Thread(){
				 public void run() {
					 Message message = new Message();
					 try {
						 Map<String, String> queryDic = new HashMap<String, String>();
						 queryDic.put("mobile", user_mobile);
						 queryDic.put("userpwd", user_pwd);
						 // Device details and the inherited `geoLat`/`geoLng` go with every login
						 // request.
						 queryDic.put("android_id", userentity.getDeviceId());
						 queryDic.put("android_version", userentity.getVersion());
						 queryDic.put("android_manufacturer", userentity.getManufacturer());
						 queryDic.put("android_model", userentity.getModel());
						 queryDic.put("android_width", String.valueOf(userentity.getWidth()));
						 queryDic.put("android_height", String.valueOf(userentity.getHeight()));
						 queryDic.put("xnum", String.valueOf(geoLat));
						 queryDic.put("ynum", String.valueOf(geoLng));
						 
						 JSONObject datainfo = HttpUtils.post("https://app.shop.example/index.php?c=member&a=login", queryDic);
						 message.obj = datainfo;
					 } catch (Exception e) {
						e.printStackTrace();
					 }
					 // Posted even after an exception, in which case `obj` is null and `handler`
					 // falls back to the generic login error.
					 handler.sendMessage(message);
				}
			}.start();
			
		};
	};
	
	/**
	 * Receives the login reply on the main thread after the worker thread finishes.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message message) {
			// A form that was left before the answer came has nothing to show it on.
			if(!isAdded()){
				return;
			}
			// Defaults give a failed or unparsable reply the generic error text. Nick and thumb
			// stay empty unless the reply is a success that carries a `user` object.
			String type="error";
			String msg=getResources().getString(R.string.error_login);
			String user_nick="";
			String user_thumb="";
			try {
				JSONObject datainfo = (JSONObject) message.obj;
				type = datainfo.getString("type");
				msg = datainfo.getString("message");
				if(type.equals("success")){
					JSONObject data = datainfo.getJSONObject("user");
					if(data!=null){
						user_nick = data.getString("nick");
						user_thumb = data.getString("thumb");
					}
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// Only exactly "error" is a failure, so any other `type` value logs the member in.
			if(type.equals("error")){
				Utils.showMessage(getActivity(),progressDialog, msg);
			}else{
				userentity.setMobile(user_mobile);
				userentity.setPassword(user_pwd);
				userentity.setNick(user_nick);
				userentity.setThumb(user_thumb);
				// The record is built as "mobile=…&userpwd=…&nick=…&thumb=…" from the hashed
				// password, then encrypted with the key from `userentity.getDeskey()`.
				String membersaveinfo = "mobile="+user_mobile+"&userpwd="+user_pwd+"&nick="+user_nick+"&thumb="+user_thumb;
			    try {
			    	membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
			    	MainActivity.userMobile = membersaveinfo;
				} catch (Exception e) {
					e.printStackTrace();
				}	    
				// Saved under "dorneren_member"; `MainActivity.userMobile` receives the same value
				// only when encryption succeeds.
				Utils.setAppSaveInfo(getActivity(), "dorneren_member", membersaveinfo);
				username.clearFocus();
				userpwd.clearFocus();
				
				// 得到InputMethodManager的实例
				View view = getActivity().getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().getApplicationContext().INPUT_METHOD_SERVICE);
					// 不显示软键盘
					imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(userpwd.getWindowToken(), 0);
				}
				
				// The dialog is closed and nulled before navigation, so a later login attempt
				// creates a new one.
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
					progressDialog=null;
				}
				// `returnwindow` picks where to go after login: ProductFragment or OrderFragment
				// when named, otherwise MemberFragment. The new fragment is added over this one,
				// not in its place.
				FragmentManager fragmentManager = getFragmentManager();  
			    FragmentTransaction transaction = fragmentManager.beginTransaction();
			    if(returnwindow.equals("ProductFragment")){
			    	ProductFragment productFragment = new ProductFragment();
					transaction.add(R.id.content_main,productFragment);
			    }else if(returnwindow.equals("OrderFragment")){
			    	OrderFragment orderFragment = new OrderFragment();
					transaction.add(R.id.content_main, orderFragment);
				}else{
					MemberFragment memberFragment = new MemberFragment();
					transaction.add(R.id.content_main, memberFragment);
				}			    
			    // Allows state loss because the reply can arrive after the activity has saved its
			    // state, when a plain commit would throw.
			    transaction.commitAllowingStateLoss(); 
			}
		}
	};
	@Override
	public void initialize() {
		super.initialize();
		
		wechat_api=WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID",false);
		
		// A caller can set the post-login destination by argument; if the key holds null,
		// "MemberFragment" is used.
		if(getArguments()!=null && getArguments().containsKey("returnwindow")){
        	returnwindow=getArguments().getString("returnwindow","MemberFragment");
        }    
		
		head_title = (TextView) getView().findViewById(R.id.head_title);
		head_title.setText(R.string.member_login);
		username = (EditText) getView().findViewById(R.id.username);
		userpwd = (EditText) getView().findViewById(R.id.userpwd);
		
		// Prefills the last stored mobile and sets a phone keypad for the field.
		username.setText(userentity.getMobile());
		username.setInputType(InputType.TYPE_CLASS_PHONE);
		btn_login = (Button) getView().findViewById(R.id.btn_login);
		btn_login.setOnClickListener(click_login);
		
		btn_register = (LinearLayout) getView().findViewById(R.id.btn_register);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Register and forget screens are added over the login form with a plain commit,
				// since these run straight from a tap.
				FragmentManager fragmentManager = getFragmentManager();  
			    FragmentTransaction transaction = fragmentManager.beginTransaction();
			    RegisterFragment registerFragment = new RegisterFragment();
				transaction.add(R.id.content_main, registerFragment);
			    transaction.commit(); 
			}
		});
		
		btn_forget = (LinearLayout) getView().findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentManager fragmentManager = getFragmentManager();  
			    FragmentTransaction transaction = fragmentManager.beginTransaction();
			    ForgetFragment forgetFragment = new ForgetFragment();
				transaction.add(R.id.content_main, forgetFragment);
			    transaction.commit(); 
			}
		});
		
        btn_auth_wechat = (LinearLayout) getView().findViewById(R.id.btn_auth_wechat);
		
		btn_auth_wechat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The auth request goes through the WeChat SDK only when the app is installed;
				// otherwise a short toast asks the user to install it. The fixed `state` string is
				// sent with the request.
				if(wechat_api.isWXAppInstalled()){
					com.tencent.mm.sdk.modelmsg.SendAuth.Req req = new com.tencent.mm.sdk.modelmsg.SendAuth.Req();
					req.scope = "snsapi_userinfo"; req.state = "dorneren_app_wechat";
					wechat_api.sendReq(req);
				}else{
					Toast.makeText(getActivity(), "请先安装微信", Toast.LENGTH_SHORT).show();	
				} 
			}
		});
        
		btn_auth_qq = (LinearLayout) getView().findViewById(R.id.btn_auth_qq);
		btn_auth_qq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// QQ login runs in its own activity.
				Intent intent = new Intent();
				intent.setClass(getActivity(), QQLoginActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Inflates the layout only; the views are looked up later in `initialize`, once `getView()`
	 * can return them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container,
				false);
		return rootView;
	}
	

	/**
	 * Running `initialize` here ensures both the view and the activity exist, because the setup
	 * uses `getView()` and `getActivity()`.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		initialize();
	}

}
