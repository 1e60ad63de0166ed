/*
 * Edits an existing published item. On creation it shows a loading dialog and wires the form, then
 * fetches the item's detail on a background thread and hands the JSON to producthandler, which
 * fills the fields on the main thread and dismisses the dialog. Category and address are chosen in
 * other activities, and their results arrive in onActivityResult, which updates the shared select_
 * and input_category fields. Start and end times come only from one lazily built TimePickerDialog.
 * Saving copies the form into the input_ fields, validates them and posts everything with
 * product_id from a worker thread; savehandler then either shows the server message or finishes
 * the activity.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.SelectAddressActivity;
import com.dorneren.app.SelectCategoryActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ProductEditActivity extends BaseActivity {
	private TextView head_title;
	
	private TextView text_select_category;
	private TextView text_select_address;
	private EditText edit_title;
	private EditText edit_price;
	private EditText edit_start_time;
	private EditText edit_end_time;
	private EditText edit_content;
	
	private LinearLayout btn_select_category;
	private LinearLayout btn_select_address;
	private Button btn_product_save;
	
	/**
	 * Stays "0" unless the launching intent carries a non-empty productid extra; the same value is
	 * sent when loading the detail, reporting the page and saving.
	 */
	private String product_id = "0";
	private String input_title;
	private String input_price;
	private String input_start_time;
	private String input_end_time;
	private String input_content;
	private String input_category;
	
	private TimePickerDialog tpd = null;
	/**
	 * Holds either "start" or "end", set by the field that opened the picker, so the shared
	 * dialog's callback knows which EditText receives the chosen time.
	 */
	private String timeselecttype = "start";
	
	private String select_provincename = null;
	private String select_cityname = null;
	private String select_districtname = null;
	private String select_streetname = null;
	private String select_address = null;
	/**
	 * Both stay at 0.0 until the detail load or a valid address selection overwrites them; their
	 * toString() text is what the save request sends as xnum and ynum.
	 */
	private Double select_geoLat = 0.0d;  	//latitude
	private Double select_geoLng = 0.0d;		//longitude
	private Dialog progressDialog;
	
	public static final int SELECT_CATEGORY = 2;		//定义分类选择状态码
	public static final int SELECT_THUMB = 20; 				//定义图像选择状态码
	public static final int CAMERA_PHOTO = 10;			//定义摄像头拍照状态码
	public static final int SELECT_ADDRESS = 101; 			//定义选择地址
	
	@Override
	@SuppressLint("InflateParams")
	public void initialize() {
		super.initialize();
		checklogin();
		
		// Read before onCreate starts any request thread, so the detail fetch and the page report
		// already use the chosen product_id.
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.getString("productid")!=null && (!bundle.getString("productid").equals(""))){
				product_id = bundle.getString("productid");
			}
		}
		
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish_skill);
		
		text_select_category = (TextView) findViewById(R.id.text_select_category);
		text_select_address = (TextView) findViewById(R.id.text_select_address);
		
		edit_title = (EditText) findViewById(R.id.edit_title);
		edit_price = (EditText) findViewById(R.id.edit_price);
		edit_start_time = (EditText) findViewById(R.id.edit_start_time);
		// Removing the key listener blocks keyboard input, so the time changes only through the
		// picker; the "9:00" and "18:00" defaults are replaced once the detail load succeeds.
		edit_start_time.setKeyListener(null);
		edit_start_time.setText("9:00");
		edit_start_time.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				timeselecttype = "start";
				// The picker is built once on first use and then reused for both time fields.
				if(tpd==null){
					tpd_init();
				}
				tpd.show();
			}
		});	
		edit_end_time = (EditText) findViewById(R.id.edit_end_time);
		edit_end_time.setKeyListener(null);
		edit_end_time.setText("18:00");
		edit_end_time.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				timeselecttype = "end";
				if(tpd==null){
					tpd_init();
				}
				tpd.show();
			}
		});	
		edit_content = (EditText) findViewById(R.id.edit_content);
		
		// The phone input type only brings up a numeric keypad; the price is still checked with
		// Utils.isUDecmal on save.
		edit_price.setInputType(InputType.TYPE_CLASS_PHONE);
		
		btn_history = (ImageView) findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ProductEditActivity.this.finish();
			}
		});
		
		//亲 实例化Button 做好点击事件的指引
		btn_select_category = (LinearLayout) findViewById(R.id.btn_select_category);
		btn_select_category.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(ProductEditActivity.this, SelectCategoryActivity.class);
				startActivityForResult(intent, SELECT_CATEGORY);
			}
		});
		
		btn_select_address = (LinearLayout) findViewById(R.id.btn_select_address);
		btn_select_address.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(ProductEditActivity.this, SelectAddressActivity.class);
				startActivityForResult(intent, SELECT_ADDRESS);
			}
		});
		
		btn_product_save = (Button) findViewById(R.id.btn_product_save);
		btn_product_save.setOnClickListener(click_save);
	}
	/**
	 * Builds the shared 24-hour picker, preset to the current local time only at creation, because
	 * later clicks reuse the same dialog instance.
	 */
	void tpd_init(){
		TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Only the minute is zero-padded: hour 9 and minute 5 give "9:05", while hour 14
				// and minute 30 give "14:30".
				String timeval = hourOfDay+":";
				if(minute<10){
					timeval+= "0"+minute;
				}else{
					timeval+= minute;
				}
				if(timeselecttype.equals("start")){
					edit_start_time.setText(timeval);
				}else{
					edit_end_time.setText(timeval);
				}
				tpd.dismiss();
			}
		};
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        
		tpd = new TimePickerDialog(this, otsl, hourOfDay, minute, true);
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_edit);
		
		//亲 实例化进度等待显示
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}else{
			progressDialog.show();
		}
		initialize();
		// The request runs off the main thread, and the result goes back through producthandler so
		// the views are touched only on the main thread.
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = getProductInfo();
				producthandler.sendMessage(msg);
			}
		}.start();
		// Reports the page view with the device details and the product id; the response is not
		// used, and a failure only prints a stack trace.
		new Thread(){
			@Override 
			public void run(){
				try{
					Map<String, String> map = Utils.getBaseParams(userentity);
					map.put("android_id", userentity.getDeviceId());
					map.put("android_manufacturer", userentity.getManufacturer());
					map.put("android_model", userentity.getModel());
					map.put("viewpage", "ProductEditActivity");
					map.put("querystring", "productid="+product_id);
					HttpUtils.post("https://app.shop.example/index.php?c=stat&a=page",map);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * Runs on the worker thread and returns null if building the parameters or the post throws,
	 * which producthandler then handles like any malformed response.
	 */
	public JSONObject getProductInfo(){
		JSONObject data = null;
		try{
			Map<String, String> map = Utils.getBaseParams(userentity);
			map.put("id", product_id);
			data = HttpUtils.post("https://app.shop.example/index.php?c=product&a=detail",map);
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there. It
	 * expects an "info" object with the item fields and a "node" object whose title names the
	 * category. A null or incomplete response throws, is caught, and leaves the remaining fields
	 * unfilled.
	 */
	@SuppressLint("HandlerLeak")
	Handler producthandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {   
			try{
	    		JSONObject object = (JSONObject)msg.obj;
	    		JSONObject info = object.getJSONObject("info");
	    		JSONObject node = object.getJSONObject("node");
	    		
		    	edit_title.setText(info.getString("title"));
		    	input_category = info.getString("categoryid");
		    	edit_price.setText(info.getString("price"));
		    	String text_start_time = info.getString("start_time");
		    	String text_end_time = info.getString("end_time");
		    	edit_start_time.setText(text_start_time);
		    	edit_end_time.setText(text_end_time);
		    	
		    	select_provincename = info.getString("province");
		    	select_cityname = info.getString("city");
		    	select_districtname = info.getString("district");
		    	select_streetname = info.getString("street");
		    	select_address = info.getString("address");
		    	// xnum and ynum arrive as strings and are stored as latitude and longitude; a
		    	// non-numeric value throws here and skips the address label, category label and
		    	// content below.
		    	select_geoLat = Double.parseDouble(info.getString("xnum"));
		    	select_geoLng = Double.parseDouble(info.getString("ynum"));
		    	
		    	text_select_address.setText(select_address);
				text_select_category.setText(node.getString("title"));
		    	
		    	
		    	edit_content.setText(info.getString("content"));

		    }catch(Exception e){
		    	e.printStackTrace();
		    }
			// Runs after the try block, so the dialog closes whether or not filling succeeded;
			// clearing the reference makes the save click build a new one.
			if (progressDialog != null && progressDialog.isShowing()) {
		    	progressDialog.dismiss();
	    		progressDialog = null;
	    	}
	    }
	};
	View.OnClickListener click_save = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Shown before validation; each failed check passes the dialog to Utils.showMessage
			// and returns without starting a request.
			if (progressDialog == null) {
				progressDialog = Utils.createLoadingDialog(ProductEditActivity.this);
				progressDialog.show();
			}else{
				progressDialog.show();
			}
			
			// Copied into fields on the main thread before the worker starts, so the thread sends
			// the trimmed values as they were at click time.
			input_title = edit_title.getText().toString().trim();
			input_price = edit_price.getText().toString().trim();
			input_start_time = edit_start_time.getText().toString().trim();
			input_end_time = edit_end_time.getText().toString().trim();
			input_content = edit_content.getText().toString().trim();
			
			if(Utils.isEmpty(input_title)) {
				Utils.showMessage(ProductEditActivity.this, progressDialog,"请输入技能描述标题");
				return;
			}
			if(!Utils.isUDecmal(input_price)) {
				Utils.showMessage(ProductEditActivity.this, progressDialog,"请输入技能服务价格");
				return;
			}
			
			if(Utils.isEmpty(input_start_time)) {
				Utils.showMessage(ProductEditActivity.this, progressDialog,"请输入服务开始时间");
				return;
			}
			if(Utils.isEmpty(input_end_time)) {
				Utils.showMessage(ProductEditActivity.this, progressDialog,"请输入服务结束时间");
				return;
			}
			if(Utils.isEmpty(input_content)) {
				Utils.showMessage(ProductEditActivity.this, progressDialog,"请输入技能服务详情");
				return;
			}
			new Thread(){
				@Override
				public void run() {
					// msg is sent even when the post throws, leaving obj null so that savehandler
					// falls back to its default failure text.
					Message msg = new Message();
					try {
						Map<String, String> map = Utils.getBaseParams(userentity);
						map.put("productid", product_id);
						map.put("title", input_title);
						map.put("price", input_price);
						map.put("start_time", input_start_time);
						map.put("end_time", input_end_time);
						// input_category comes from the detail load or from a category selection;
						// with neither it is null.
						map.put("categoryid", input_category);	
						map.put("province", select_provincename);
						map.put("city", select_cityname);
						map.put("district", select_districtname);
						map.put("street", select_streetname);
						map.put("address", select_address);

						map.put("xnum", select_geoLat.toString());
						map.put("ynum", select_geoLng.toString());
						
						map.put("content", input_content);				
						JSONObject data = HttpUtils.post("https://app.shop.example/index.php?c=product&a=user_product_edit",map);
						msg.obj = data;
					}catch(Exception e) {
						e.printStackTrace();
					}
					savehandler.sendMessage(msg);
				}
			}.start();
		}
	};
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {   
	    	// The defaults apply when the response is null or lacks type or message. Any type
	    	// other than "error" counts as success and closes the screen.
	    	String error_type = "error";
	    	String error_message = "修改失败！";
			try{
		    	JSONObject data  = (JSONObject)msg.obj;
		    	error_type = data.getString("type");
		    	error_message = data.getString("message");
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
			if(error_type.equals("error")) {
		    	Utils.showMessage(ProductEditActivity.this, progressDialog,error_message);
		    }else {
		    	ProductEditActivity.this.finish();
		    }
	    }
	};
	@Override 
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		// cancelled selections return no data
		if(data == null){
			return;
		}
		// Missing coordinates default to 0, so the address is applied only when both values are
		// greater than zero. Example: address "ProvA CityB", province "ProvA" and poititle "Mall"
		// give the label " CityB Mall" and the stored address "ProvA CityB Mall".
		if(requestCode==SELECT_ADDRESS){
			Double return_geoLat = data.getDoubleExtra("geoLat", 0D);
			Double return_geoLng = data.getDoubleExtra("geoLng", 0D);
			if(return_geoLat > 0D && return_geoLng > 0D) {
				select_provincename = data.getStringExtra("provincename");
				select_cityname = data.getStringExtra("cityname");
				select_districtname = data.getStringExtra("districtname");
				select_streetname = data.getStringExtra("streetname");
				select_address = data.getStringExtra("address");
				String poititle = data.getStringExtra("poititle");
				select_geoLat = return_geoLat;
				select_geoLng = return_geoLng;
				
				String txt_select_address = select_address.replace(select_provincename, "");
				txt_select_address += " "+poititle;
				select_address += " "+poititle;
				text_select_address.setText(txt_select_address);
			}
			
		}else if(requestCode==SELECT_CATEGORY && !"0".equals(data.getStringExtra("infoid"))){
			String infoid = data.getStringExtra("infoid");
			String infodata = data.getStringExtra("infodata");
			
			input_category = infoid;
			text_select_category.setText(infodata);
		}
	}
	@Override
	public void run() {
		super.run();
	}
}
