/*
 * Lets the logged-in user set a new login password: the save button validates two entries, hashes
 * the password and posts it on a background thread, and savehandler handles the reply on the main
 * thread. On success the hash replaces the password in userentity, and the stored login record is
 * rebuilt, encrypted with the user's DES key and saved before the screen closes. onCreate also
 * sends a page-view statistic in the background.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.DesUtils;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class SecurityLoginPwdActivity extends BaseActivity
{
	private TextView head_title;
	private TextView text_mobile;
	private EditText edit_text_pwd;
	private EditText edit_text_repwd;
	private Button btn_save;
	private Dialog progressDialog;
	/**
	 * Holds the raw entry until validation passes and the MD5 hash afterwards; both the request
	 * and savehandler read the hashed value.
	 */
	private String input_pwd;
	private String input_repwd;
	
	@Override
	public void initialize()
	{
		super.initialize();
		checklogin();

		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_security_modifyloginpwd);
		edit_text_pwd = (EditText)findViewById(R.id.edit_text_pwd);
		edit_text_repwd = (EditText)findViewById(R.id.edit_text_repwd);
		text_mobile = (TextView)findViewById(R.id.text_mobile);
		text_mobile.setText(userentity.getMobile());
		btn_save = (Button)findViewById(R.id.btn_list);
		btn_save.setText(R.string.base_save);
		btn_save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The loading dialog is shown before validation, so each validation message is
				// passed the dialog along with its text.
				if (progressDialog == null)
				{
					progressDialog = Utils.createLoadingDialog(SecurityLoginPwdActivity.this);
					progressDialog.show();
				}
				else
				{
					progressDialog.show();
				}
				
				input_pwd = edit_text_pwd.getText().toString().trim();
				// Checks run in order (new password present, confirmation present, both equal),
				// and only the first one that fails is reported.
				if (Utils.isEmpty(input_pwd))
				{
					Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, "密码不能为空");
				}
				else
				{
					input_repwd = edit_text_repwd.getText().toString().trim();
					if (Utils.isEmpty(input_repwd))
					{
						Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, "确认密码不能为空");						
					}
					else
					{
						if (!input_pwd.equals(input_repwd))
						{
							Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, "两次密码输入不一致");
						}
						else
						{							
							// Hashing before the thread starts means the request, the user entity
							// and the stored record all carry the same hash.
							input_pwd = Utils.getMD5(input_pwd); 		
							new Thread()
	                        {
	                            public void run()
	                            {
	                                Message msg = new Message();
	                                try 
	                        		{
	                                	Map<String, String> queryDic = Utils.getBaseParams(userentity);
	                        			queryDic.put("repwd", input_pwd);	                        												
	                        			JSONObject saveInfo = HttpUtils.post("https://app.shopapp.example/index.php?c=member&a=pwd", queryDic);	
	                        			msg.obj = saveInfo;	                        			
	                        		} 
	                        		catch (Exception e)
	                        		{
	                        			e.printStackTrace();
	                        		}                                
	                                // Sent even when the post throws, leaving msg.obj null so
	                                // savehandler falls back to its default failure.
	                                savehandler.sendMessage(msg);
	                            }	
	                        }.start();	
						}
					}
				}
			}
		});			
		
	}
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_modify_loginpwd);
		initialize();
		
		// Same page-view report as the security screen, tagged with this class's name.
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
        			queryDic.put("viewpage", "SecurityLoginPwdActivity");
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
	
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// These defaults make a null reply or missing keys count as an error with a fixed
			// failure message.
			String type = "error";
			String message = "修改失败！";
			try
			{
				JSONObject saveResult = (JSONObject) msg.obj;
				type = saveResult.getString("type");
				message = saveResult.getString("message");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Any type other than "error" counts as success.
			if (type.equals("error"))
			{
				Utils.showMessage(SecurityLoginPwdActivity.this, progressDialog, message);
			}
			else
			{
				
				userentity.setPassword(input_pwd);
				// Record fields in order: login type, openid, mobile, hashed password, nick and
				// thumb, joined as key=value pairs with "&".
				String membersaveinfo = "logintype="+userentity.getLogintype()+"&openid="+userentity.getOpenId()+"&mobile="+userentity.getMobile()
						+ "&userpwd="+input_pwd
						+ "&nick="+userentity.getNick()
						+ "&thumb="+userentity.getThumb();

				try
				{
					membersaveinfo = DesUtils.encrypt(membersaveinfo, userentity.getDeskey());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
									
				// Stored under the "dorneren_member" key.
				Utils.setAppSaveInfo(SecurityLoginPwdActivity.this, "dorneren_member", membersaveinfo);
				
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				
				SecurityLoginPwdActivity.this.finish();
			}
		}
	};
	
	/**
	 * Only delegates to BaseActivity's run.
	 */
	@Override
	public void run()
	{
		super.run();
	}
}
