/*
 * Shows the account-security screen, where the user picks a login-password or payment-password
 * change. Both paths go through one shared popup that asks for the current login password before
 * opening the matching editing screen. onCreate inflates the root view, which the popup later uses
 * as its anchor, then runs initialize and posts a page-view statistic on a background thread.
 * initialize wires the views, builds the popup, shows a loading dialog and fetches member details
 * off the UI thread. The handler then relabels the payment row and closes the dialog, while
 * modifypwdtype, set by ClickEvent and read by the popup's confirm button, decides which screen
 * opens.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class SecurityActivity extends BaseActivity
{
	private LinearLayout btn_setting_loginpwd;
	private LinearLayout btn_setting_paypwd;
	private TextView text_setting_paypwd;
	private TextView head_title;
	private Dialog progressDialog;
	/**
	 * Server flag copied from the member details; only "1" changes the payment row's label, and
	 * any other value keeps the layout's text.
	 */
	private String ispaypwd="0";
	private LinearLayout layout_loginpwdpopup;
	/**
	 * Root view of the screen, kept so ClickEvent can anchor the popup to it; it is assigned in
	 * onCreate before initialize runs.
	 */
	private View loginpwdview; 
	private EditText edit_text_pwd;
	private PopupWindow loginpwdpopup = null;
	/**
	 * Chooses the screen the confirm button opens: "pay" selects the payment screen, and any other
	 * value selects the login one.
	 */
	private String modifypwdtype="login";
	private TextView text_tpis_one;
	private TextView text_tpis_two;
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler(){			
		@Override
		public void handleMessage(Message msg){
			
			try
			{
				JSONObject userresultobject = (JSONObject)msg.obj;
				JSONObject userdata = userresultobject.getJSONObject("user");
				if (userdata != null)
				{
					ispaypwd = userdata.getString("ispaypwd");

					if (ispaypwd.equals("1"))
					{
						text_setting_paypwd.setText(R.string.member_security_resetpaypwd);
					}
					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			// Nulling the field lets a later initialize call build a fresh dialog.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
		}

	};	
	
	@Override
	public void initialize()
	{
		super.initialize();
		checklogin();
		// The dialog stays up until the handler receives the member details.
		if (progressDialog == null)
		{
			progressDialog = Utils.createLoadingDialog(SecurityActivity.this);
			progressDialog.show();
		}
		else
		{
			progressDialog.show();
		}
		
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_setting_security);
		btn_setting_paypwd = (LinearLayout)findViewById(R.id.btn_setting_paypwd);
		text_setting_paypwd = (TextView)findViewById(R.id.text_setting_paypwd);
		btn_setting_paypwd.setOnClickListener(new ClickEvent());
		btn_setting_loginpwd = (LinearLayout)findViewById(R.id.btn_setting_loginpwd);
		btn_setting_loginpwd.setOnClickListener(new ClickEvent());
		
		// The popup is focusable and uses INPUT_METHOD_NEEDED so the password field can get
		// keyboard input; the empty background drawable together with outside-touchable lets a
		// touch outside the popup dismiss it.
		loginpwdpopup = new PopupWindow(this);
        View popuploginpwdview = getLayoutInflater().inflate(R.layout.popup_loginpwd, null);
        layout_loginpwdpopup = (LinearLayout) popuploginpwdview.findViewById(R.id.layout_loginpwdpopup);
		loginpwdpopup.setWidth(LayoutParams.MATCH_PARENT);  
		loginpwdpopup.setHeight(LayoutParams.WRAP_CONTENT);  
		loginpwdpopup.setBackgroundDrawable(new BitmapDrawable());
		loginpwdpopup.setFocusable(true); 
		loginpwdpopup.setOutsideTouchable(true); 
		loginpwdpopup.setContentView(popuploginpwdview);	
		loginpwdpopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);  
		RelativeLayout loginpwdpopup_parent = (RelativeLayout)popuploginpwdview.findViewById(R.id.layout_loginpwdpopup_parent);	
		loginpwdpopup_parent.setPadding(0, 0, 0, 900);
		// Tapping the parent area around the form closes the popup and stops the slide-in
		// animation.
		loginpwdpopup_parent.setOnClickListener(new View.OnClickListener() 
        {  
            public void onClick(View v)
            {  
            	loginpwdpopup.dismiss();
            	layout_loginpwdpopup.clearAnimation();
            }

        });  
		
		edit_text_pwd = (EditText)loginpwdpopup_parent.findViewById(R.id.edit_text_pwd);
		TextView btn_loginpwd = (TextView)loginpwdpopup_parent.findViewById(R.id.btn_loginpwd);
		text_tpis_one = (TextView)loginpwdpopup_parent.findViewById(R.id.text_tpis_one);
		text_tpis_two = (TextView)loginpwdpopup_parent.findViewById(R.id.text_tpis_two);
		btn_loginpwd.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
	        {
				// The trimmed input is MD5-hashed and compared with the password held by
				// userentity; empty input is compared unhashed.
				String input_loginpwd = edit_text_pwd.getText().toString().trim();				
				if (!Utils.isEmpty(input_loginpwd))
				{
					input_loginpwd = Utils.getMD5(input_loginpwd);					
				}				
				if (!input_loginpwd.equals(userentity.getPassword()))
				{
					Utils.showMessage(SecurityActivity.this, progressDialog, "密码输入错误");
				}
				else
				{					
					// On a match the field is cleared before the target screen opens, so the
					// entered password is not shown if the popup is opened again.
					loginpwdpopup.dismiss();
	            	layout_loginpwdpopup.clearAnimation();
	            	edit_text_pwd.clearFocus();
	            	edit_text_pwd.setText("");
	            	Intent intent = new Intent();
	            	if (modifypwdtype.equals("pay")){
	            		intent.setClass(getApplication(), SecurityPayPwdActivity.class);
	            	}else{
	            		intent.setClass(getApplication(), SecurityLoginPwdActivity.class);
	            	}	            	
					startActivity(intent);
				}	
	        }
		});
		
		// The member-details request runs off the main thread and hands its result to handler.
		new Thread()
		{
		    public void run()
		    {
		        Message msg = new Message();
		        msg.obj = getUserInfo();
                handler.sendMessage(msg);
		    }	
		}.start();	 							   
	
	}
	
	
  	/**
  	 * Shared by both rows: each case sets modifypwdtype and the matching hint texts, clears
  	 * earlier input and slides the popup in at the bottom of loginpwdview.
  	 */
  	private class ClickEvent implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{	
			int id = v.getId();

			switch (id)
			{
			case R.id.btn_setting_paypwd:
				modifypwdtype = "pay";
				edit_text_pwd.setText("");
				text_tpis_one.setText(R.string.member_security_paypwd_tpis_one);
				text_tpis_two.setText(R.string.member_security_paypwd_tpis_two);
				layout_loginpwdpopup.startAnimation(AnimationUtils.loadAnimation(SecurityActivity.this, R.anim.activity_translate_in));  
				loginpwdpopup.showAtLocation(loginpwdview, Gravity.BOTTOM, 0, 0);
				break;
			case R.id.btn_setting_loginpwd:
				modifypwdtype = "login";
				edit_text_pwd.setText("");
				text_tpis_one.setText(R.string.member_security_loginpwd_tpis_one);
				text_tpis_two.setText(R.string.member_security_loginpwd_tpis_two);
				layout_loginpwdpopup.startAnimation(AnimationUtils.loadAnimation(SecurityActivity.this, R.anim.activity_translate_in));  
				loginpwdpopup.showAtLocation(loginpwdview, Gravity.BOTTOM, 0, 0);
				break;	
			default:
				break;			
			}		
			
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Inflated here and kept in a field so the same view can serve as the popup anchor.
		loginpwdview = getLayoutInflater().inflate(R.layout.activity_member_security, null);
		setContentView(loginpwdview);
		initialize();
		
		// Fire-and-forget page-view report; the response is ignored and failures are only logged.
		new Thread()
        {
            public void run()
            {
            	try 
        		{
            		Map<String, String> queryDic = Utils.getBaseParams(userentity);
        			queryDic.put("android_id", userentity.getDeviceId());
        			queryDic.put("android_manufacturer", userentity.getManufacturer());
        			queryDic.put("android_model", userentity.getModel());
        			queryDic.put("viewpage", "SecurityActivity");
        			queryDic.put("querystring", "");
        			HttpUtils.post("https://app.shopapp.example/index.php?c=stat&a=page", queryDic);
        		} 
        		catch (Exception e)
        		{
        			e.printStackTrace();
        		} 
            }
        }.start();	 
	}
	
	/**
	 * Blocking post for the member details, called from the background thread in initialize;
	 * returns null when the request throws.
	 */
	public JSONObject getUserInfo()
	{
		JSONObject ResultObject = null;

		try
		{
			Map<String, String> queryDic = Utils.getBaseParams(userentity);				
			ResultObject = HttpUtils.post("https://app.shopapp.example/index.php?c=member&a=detail", queryDic);			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return ResultObject;
		
	}

}
