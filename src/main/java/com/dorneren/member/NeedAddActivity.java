/*
 * Lets a signed-in user publish a need with a title, details and a location, then posts it to the
 * server. The location starts from inherited position values that run() copies once, and can be
 * replaced by the result of SelectAddressActivity through onActivityResult. click_save checks the
 * two text fields, then sends the form from a background thread. That thread hands the JSON reply
 * to savehandler on the main thread, where an "error" type shows the message and any other type
 * closes the screen. onCreate also fires a one-off page-view stat post.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.SelectAddressActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class NeedAddActivity extends BaseActivity{
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int SELECT_ADDRESS=101;
	private EditText edit_title;
	private EditText edit_content;
	private LinearLayout btn_select_address;
	private TextView text_select_address;
	private TextView head_title;
	private Button btn_product_save;
	private Dialog progressDialog;
	private String input_title;
	private String input_content;
	private String select_provincename=null;
	private String select_cityname=null;
	private String select_districtname=null;
	private String select_streetname=null;
	private String select_address=null;
	/**
	 * Both stay 0.0 until run() or a picked address fills them; they are sent as xnum and ynum.
	 */
	private Double select_geoLat=0.0;
	private Double select_geoLng=0.0;
	/**
	 * Lets run() seed the location only the first time, so later calls do not overwrite an address
	 * the user picked.
	 */
	private Boolean isload=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_need_add);
		initialize();
		//用户页面统计
		new Thread() {
			public void run() {
				try {
					Map<String, String> queryDic=Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "NeedAddActivity");
					queryDic.put("querystring", "");
					HttpUtils.post("https://api.sample-host.example/index.php?c=stat&a=page", queryDic);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		head_title=(TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish_need);
		edit_title=(EditText)findViewById(R.id.edit_title);
		edit_content=(EditText)findViewById(R.id.edit_content);
		text_select_address=(TextView)findViewById(R.id.text_select_address);
		btn_select_address=(LinearLayout)findViewById(R.id.btn_select_address);
		btn_select_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(NeedAddActivity.this, SelectAddressActivity.class);
				startActivityForResult(intent, SELECT_ADDRESS);
			}
		});
		btn_product_save=(Button)findViewById(R.id.btn_product_save);
		btn_product_save.setOnClickListener(click_save);
	}
	
	//返回地址选择返回信息
	@Override   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coordinate extras that are missing default to 0.0 and fail the >0 check, so the previous
		// location is kept.
		if(requestCode==SELECT_ADDRESS && data!=null){
			Double return_geoLat=data.getDoubleExtra("geoLat",0.0);
			Double return_geoLng=data.getDoubleExtra("geoLng", 0.0);
			if(return_geoLat>0 && return_geoLng>0){
				select_provincename=data.getStringExtra("provincename");
				select_cityname=data.getStringExtra("cityname");
				select_districtname=data.getStringExtra("districtname");
				select_streetname=data.getStringExtra("streetname");
				select_address=data.getStringExtra("address");
				String poititle=data.getStringExtra("poititle");
				select_geoLat=return_geoLat;
				select_geoLng=return_geoLng;
				// The shown text drops the province name, but the stored address keeps it. For
				// example, address "P C Road" with province "P" and poititle "Mall" gives the text
				// " C Road Mall" and the select_address "P C Road Mall".
				String txt_select_address=select_address.replace(select_provincename, "");
				txt_select_address+=" "+poititle;
				select_address+=" "+poititle;
				text_select_address.setText(txt_select_address);
			}
		}
	}
	
	//重写run方法
	@Override
	public void run() {
		super.run();
		if(isload){
			select_provincename=provincename;
			select_cityname=cityname;
			select_districtname=districtname;
			select_streetname=streetname;
			select_address=address;
			select_geoLat=geoLat;
			select_geoLng=geoLng;
			// Same province stripping as in onActivityResult, applied to the inherited address.
			text_select_address.setText(address.replace(select_provincename, ""));
			LogUtils.d("change", "x:"+select_geoLat+",y:"+select_geoLng);
			isload=false;
		}
	}
	
	//点击保存发布
	View.OnClickListener click_save = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// The loading dialog is made on the first save and reused after that.
			if(progressDialog == null){
				progressDialog = Utils.createLoadingDialog(NeedAddActivity.this);
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			input_title=edit_title.getText().toString().trim();
			input_content=edit_content.getText().toString().trim();
			// The title is checked before the content, so when both are empty only the title
			// prompt shows and no request is sent.
			if(Utils.isEmpty(input_title)){
				//标题是必须的
				Utils.showMessage(NeedAddActivity.this, progressDialog, "请输入需求标题");
			}else if(Utils.isEmpty(input_content)){
				Utils.showMessage(NeedAddActivity.this, progressDialog, "请输入需求服务详情");
			}else{
				//提交需求
				new Thread() {
					public void run() {
						// The message is sent even when the post throws; its obj then stays null
						// and the handler falls back to its failure text.
						Message message=new Message();
						try {
							//准备提交字段
							Map<String, String> queryDic=Utils.getBaseParams(userentity);
							queryDic.put("title", input_title);
							queryDic.put("province", select_provincename);
							queryDic.put("city", select_cityname);
							queryDic.put("district",select_districtname);
							queryDic.put("street", select_streetname);
							queryDic.put("address", select_address);
							// Latitude goes out as xnum and longitude as ynum, both as
							// Double.toString text.
							queryDic.put("xnum", select_geoLat.toString());
							queryDic.put("ynum", select_geoLng.toString());
							queryDic.put("content", input_content);
							//提交post请求
							JSONObject saveInfo=HttpUtils.post("https://api.sample-host.example/index.php?c=need&a=add", queryDic);
							message.obj=saveInfo;
						} catch (Exception e) {
							e.printStackTrace();
						}
						savehandler.sendMessage(message); //发送消息
					};
				}.start();
			}
		}
	};
	
	/**
	 * Created along with the Activity on the main thread, so handleMessage runs there and can
	 * touch views and the dialog.
	 */
	@SuppressLint("HandlerLeak")
	Handler savehandler= new Handler() {
		public void handleMessage(Message message) {
			// These defaults cover a null or malformed reply: casting a null obj gives null,
			// getString then throws, and the catch leaves type "error" with the failure text
			// shown.
			String msgType="error";
			String msgData="发布失败！";
			try {
				JSONObject saveData = (JSONObject)message.obj;
				msgType=saveData.getString("type");
				msgData=saveData.getString("message");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any type other than exactly "error", "success" included, finishes the activity and
			// returns to the previous page.
			if(msgType.equals("error")){
				Utils.showMessage(NeedAddActivity.this, progressDialog,msgData);
			}else{
				//返回上页
				NeedAddActivity.this.finish();
			}
		}
	};
}
