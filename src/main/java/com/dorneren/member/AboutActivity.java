/*
 * Builds the about screen: a title, a label with the app name and version, and clickable rows. The
 * rating row opens this app's store listing through a market link, and shows a toast when no app
 * can handle it. The other three rows and the hidden text view all show the same not-open toast.
 * onCreate sets the layout, runs initialize, and then starts a background thread that posts a
 * page-view record with device details.
 */
package com.dorneren.member;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

/**
 * 关于活动类
 * 
 *
 */
public class AboutActivity extends BaseActivity {
	private TextView head_title;
	private TextView text_version;
	private LinearLayout btn_setting_score;
	private LinearLayout btn_setting_function;
	private LinearLayout btn_setting_notice;
	private LinearLayout btn_setting_check;
	
	private TextView text_about_hide;
	
	@Override
	public void initialize() {
		// The base setup and checklogin run before any view lookup, so every later findViewById
		// works on a screen that is already prepared.
		super.initialize();
		checklogin();
		head_title = (TextView) findViewById(R.id.head_title);	
		head_title.setText(R.string.member_setting_about);
		
		text_version = (TextView) findViewById(R.id.text_version);
		// The label is the app name, a space, then the version name, for example "Shop 2.1" when
		// the name is Shop and the version is 2.1.
		text_version.setText(getString(R.string.app_name) +" "+ Utils.getAppVersionName(getApplicationContext()));
		
		
		btn_setting_score = (LinearLayout)findViewById(R.id.btn_setting_score);
		btn_setting_score.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getPackageName makes the link point at this app's own listing rather than at a
				// fixed id.
				String url ="market://details?id=" + getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// A device with no store app has nothing to open it with.
				try {
				startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplication(), "没有可用的应用市场", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_setting_function = (LinearLayout)findViewById(R.id.btn_setting_function);
		btn_setting_function.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		
		btn_setting_notice = (LinearLayout)findViewById(R.id.btn_setting_notice);
		btn_setting_notice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		
		btn_setting_check = (LinearLayout)findViewById(R.id.btn_setting_check);
		btn_setting_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		
		text_about_hide = (TextView) findViewById(R.id.text_about_hide);
		text_about_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplication(), getResources().getString(R.string.error_notopen), Toast.LENGTH_SHORT).show();
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initialize runs, or findViewById returns null and the
		// first setText call throws.
		setContentView(R.layout.activity_member_about);		

		initialize();
		
		// The post runs off the main thread because Android forbids network calls there.
		new Thread() {  
            public void run() {  
        		try {
    				//启用线程统计
        			Map<String,String> params = Utils.getBaseParams(userentity);
    				// Device fields are added on top of the base map; viewpage names this screen
    				// and querystring is sent empty.
    				params.put("android_id", userentity.getDeviceId());
    				params.put("android_manufacturer", userentity.getManufacturer());
    				params.put("android_model", userentity.getModel());
    				params.put("viewpage", "AboutActivity");
    				params.put("querystring", "");
    				HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page",params);
        		}catch (Exception e) {
        			e.printStackTrace();
        		}
            };  
     }.start();
		
	}
	
	
}
