/*
 * Shows the member settings menu. The security, help and about entries each open their own screen.
 * Logout clears the stored member value, logs out of the messaging client and opens MainActivity.
 * onCreate sets the layout before initialize looks up views, then reports the page view on a
 * background thread.
 */
package com.dorneren.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.MainActivity;
import com.dorneren.app.NetworkActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

public class SettingActivity extends BaseActivity {

	private TextView head_title;
	private LinearLayout btn_setting_security,btn_setting_help,btn_setting_about,btn_loginout;

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_setting);
		
		
		btn_setting_security = (LinearLayout) findViewById(R.id.btn_setting_security);
		btn_setting_security.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplication(), SecurityActivity.class);
				startActivity(intent);
			}
		});
		
		btn_setting_help = (LinearLayout) findViewById(R.id.btn_setting_help);
		btn_setting_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplication(), NetworkActivity.class);
				startActivity(intent);
			}
		});
		
		btn_setting_about = (LinearLayout) findViewById(R.id.btn_setting_about);
		btn_setting_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplication(), AboutActivity.class);
				startActivity(intent);
			}
		});
		
		btn_loginout = (LinearLayout) findViewById(R.id.btn_loginout);
		btn_loginout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout writes an empty string under dorneren_member instead of removing the key,
				// then ends the messaging session before going back to the main screen.
				Utils.setAppSaveInfo(getApplication(), "dorneren_member", "");
				cn.jpush.im.android.api.JMessageClient.logout();
				Intent intent =new Intent();
				intent.setClass(getApplication(), MainActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_setting);
		initialize();

		// The network call stays off the UI thread. querystring is empty because this page has no
		// filter, and any failure is only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> queryDic = Utils
							.getBaseParams(userentity);
					queryDic.put("android_id",
							userentity.getDeviceId());
					queryDic.put("android_manufacturer",
							userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());

					queryDic.put("viewpage", "SettingActivity");
					queryDic.put("querystring", "");

					HttpUtils.post("https://app.market.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
