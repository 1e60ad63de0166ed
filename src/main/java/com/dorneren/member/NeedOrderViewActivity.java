/*
 * Shows one need order to the signed-in member and lets them either respond with a price, address
 * and details or abandon it. Each server call runs on a plain background thread and posts its JSON
 * result to a matching Handler (needhandler, savehandler, badhandler), which updates the views on
 * the main thread. The order status from the first load decides which panels appear, and the save
 * and abandon handlers later switch the same panels. progressDialog is shared: every request shows
 * it, and each success path dismisses it and nulls it so the next request builds a fresh one.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.RoundImageView;
import com.dorneren.app.SelectAddressActivity;
import com.dorneren.message.MessageViewActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

// 查看需求订单
public class NeedOrderViewActivity extends BaseActivity{
	/**
	 * Stays "0" unless the launching intent carries a non-empty "orderid" extra; every request
	 * sends this value.
	 */
	private String orderid = "0";
	/**
	 * Set only from the server's orderinfo.status; the code acts on 1, 80 and 90 and leaves the
	 * panels untouched for any other value.
	 */
	byte order_status = 0;
	
	private Dialog progressDialog;
	
	TextView head_title;
	RoundImageView user_thumb;
	TextView user_nick, need_title, need_time, need_content, text_status;
	Button btn_link;
	private TextView text_price, text_address, text_content;
	ScrollView view_submit, view_order;
	
	private EditText edit_price, edit_content;
	private TextView text_select_address;
	private LinearLayout btn_select_address;
	private Button btn_save, btn_abandon;
	
	/**
	 * Request code that onActivityResult matches to recognise results coming back from
	 * SelectAddressActivity.
	 */
	public static final int SELECT_ADDRESS = 101;
	/**
	 * The select_* fields stay null until a valid address comes back, and click_save sends
	 * whatever they hold at that moment.
	 */
	private String select_provincename = null;
	private String select_cityname = null;
	private String select_districtname = null;
	private String select_streetname = null;
	private String select_address = null;
	
	/**
	 * Stays 0.0 until an address with both coordinates above zero is picked, so a save without
	 * picking sends "0.0" for xnum and ynum.
	 */
	private Double select_geoLat = 0.0, select_geoLng = 0.0;
	/**
	 * Captured on the UI thread before the save thread starts, then reused by savehandler to fill
	 * the read-only order panel.
	 */
	private String input_price, input_content;
	
	@Override
	public void initialize() {
		super.initialize();
		checklogin();
		
		// The dialog is shown before the order is fetched; needhandler dismisses it whether
		// parsing succeeds or fails.
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(this);
			progressDialog.show();
		}
		else{
			progressDialog.show();
		}
		
		// 获取订单id
		Bundle bundle = this.getIntent().getExtras();
		// A missing bundle, a missing extra or an empty string all leave orderid at "0".
		if (bundle != null){
			if(bundle.getString("orderid") != null && !bundle.getString("orderid").equals("")){
				this.orderid = bundle.getString("orderid");
			}
		}
		
		// 头部
		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText(R.string.member_need_order);
		
		user_thumb = (RoundImageView)findViewById(R.id.user_thumb);
		
		user_nick = (TextView)findViewById(R.id.user_nick);
		need_title = (TextView)findViewById(R.id.need_title);
		need_time = (TextView)findViewById(R.id.need_time);
		need_content = (TextView)findViewById(R.id.need_content);
		
		text_status = (TextView)findViewById(R.id.text_status);
		btn_link = (Button)findViewById(R.id.btn_link);
		
		text_price = (TextView)findViewById(R.id.text_price);
		text_address = (TextView)findViewById(R.id.text_address);
		text_content = (TextView)findViewById(R.id.text_content);
		
		view_submit = (ScrollView)findViewById(R.id.view_submit);
		view_order = (ScrollView)findViewById(R.id.view_order);
		
		edit_price = (EditText)findViewById(R.id.edit_price);
		edit_content = (EditText)findViewById(R.id.edit_content);
		text_select_address = (TextView)findViewById(R.id.text_select_address);
		
		// 地址
		btn_select_address = (LinearLayout)findViewById(R.id.btn_select_address);
		btn_select_address.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(NeedOrderViewActivity.this, SelectAddressActivity.class);
			    startActivityForResult(intent, SELECT_ADDRESS);
			}
		});
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(click_save);
		btn_abandon = (Button)findViewById(R.id.btn_abandon);
		btn_abandon.setOnClickListener(click_abandon);
		
		// 获取需求订单信息
		new Thread(){  
		    public void run() {  
		    	Message message = new Message();
		    	message.obj = getNeedInfo();
		    	needhandler.sendMessage(message);    	
		    }
		}.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_need_orderview);
		
		// 初始化
		this.initialize();
		
		// 统计代码
		new Thread(){  
		    public void run() {  
		    	try{
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "NeedOrderViewActivity");
					// Reads orderid after initialize has already filled it from the intent.
					queryDic.put("querystring", "orderid="+ orderid);
					HttpUtils.post("https://app.example/index.php?c=stat&a=page", queryDic);
		    	}
		    	catch(Exception e){
		    		e.printStackTrace();
		    	}
		    }
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		  // A cancelled picker usually returns null data, which is ignored here, so earlier
		  // selections stay in place.
		  if (requestCode == SELECT_ADDRESS && data != null) {
			  Double return_geoLat = data.getDoubleExtra("geoLat", 0);
			  Double return_geoLng = data.getDoubleExtra("geoLng", 0);
			  // Both coordinates must be strictly positive; a result with either at 0 (the default
			  // when the extra is missing) is discarded whole.
			  if(return_geoLat > 0 && return_geoLng > 0)
			  {
				  select_provincename = data.getStringExtra("provincename");
				  select_cityname = data.getStringExtra("cityname");
				  select_districtname = data.getStringExtra("districtname");
				  select_streetname = data.getStringExtra("streetname");
				  select_address = data.getStringExtra("address");
				  String poititle = data.getStringExtra("poititle");

				  select_geoLat = return_geoLat;
				  select_geoLng = return_geoLng;
				  // The shown text drops the province name, but the stored address keeps it.
				  // Example: address "P City Road" with province "P" and poititle "Mall" shows "
				  // City Road Mall" and stores "P City Road Mall".
				  String txt_select_address = select_address.replace(select_provincename, "");
				  txt_select_address = txt_select_address +" "+ poititle;
				  select_address = select_address +" "+ poititle;
				  
				  text_select_address.setText(txt_select_address);
		      }
		  }
	}
	
	// 提交数据
	OnClickListener click_save = new OnClickListener() {
		public void onClick(View arg0) {
			// The dialog is shown before validation, so a failed check relies on Utils.showMessage
			// receiving the same dialog.
			if(progressDialog == null){
				progressDialog = Utils.createLoadingDialog(NeedOrderViewActivity.this);
				progressDialog.show();
			}
			else{
				progressDialog.show();
			}
			
			input_price = edit_price.getText().toString().trim();
			input_content = edit_content.getText().toString().trim();
			
			// 验证数据
			if(!Utils.isUDecmal(input_price)){
				Utils.showMessage(NeedOrderViewActivity.this, progressDialog, "请输入价格");
			}
			else if(Utils.isEmpty(input_content)){
				Utils.showMessage(NeedOrderViewActivity.this, progressDialog, "请输入详情");
			}
			else{
				new Thread(){  
				    public void run() {  
				    	Message message = new Message();
				    	// If the post throws, message.obj stays null and savehandler falls back to
				    	// its default error text.
				    	try{
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							queryDic.put("orderid", orderid);
							queryDic.put("price", input_price);
							queryDic.put("province", select_provincename);
							queryDic.put("city", select_cityname);
							queryDic.put("district", select_districtname);
							queryDic.put("street", select_streetname);
							queryDic.put("address", select_address);
							queryDic.put("xnum", select_geoLat.toString());
							queryDic.put("ynum", select_geoLng.toString());
							queryDic.put("content", input_content);
							JSONObject jsonData = HttpUtils.post("https://app.example/index.php?c=need&a=order_good", queryDic);
							message.obj = jsonData;
				        }
				        catch(Exception e){
				        	e.printStackTrace();
				        }
				        savehandler.sendMessage(message);
				    }
				}.start();
			}
		}
	};
	
	// 等待提交数据
	@SuppressLint("HandlerLeak")
	Handler savehandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			// Defaults cover a null or malformed response: casting null and calling getString
			// throws, the catch keeps "error" and "发布失败！", and that message is shown.
			String msgType = "error";
			String msgData = "发布失败！";
			try{
				// 解析出返回值
				JSONObject jsonData = (JSONObject) message.obj;
				msgType = jsonData.getString("type");
				msgData = jsonData.getString("message");
			}
			catch(Exception e){
	    		e.printStackTrace();
	    	}
			
			// Any type other than "error" counts as success.
			if(msgType.equals("error")){
				Utils.showMessage(NeedOrderViewActivity.this, progressDialog, msgData);
			}
			else{
				// 显示成功
				text_price.setText(input_price);
				text_address.setText(select_address);
				text_content.setText(input_content);
				
				text_status.setText("已经响应");
				view_submit.setVisibility(View.GONE);
				view_order.setVisibility(View.VISIBLE);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					// Nulling the field makes the next button press create a new dialog instead of
					// reshowing this one.
					progressDialog = null;
				}
			}
		}
		
	};
	
	// 放弃按钮
	OnClickListener click_abandon = new OnClickListener() {
		public void onClick(View arg0) {
			// Abandon needs no confirmation or input; pressing the button immediately posts the
			// order id.
			if(progressDialog == null){
				progressDialog = Utils.createLoadingDialog(NeedOrderViewActivity.this);
				progressDialog.show();
			}
			else{
				progressDialog.show();
			}
			new Thread(){  
			    public void run() {  
			    	Message message = new Message();
			    	try{
						Map<String, String> queryDic = Utils.getBaseParams(userentity);
						queryDic.put("orderid", orderid);
						// The response goes to badhandler; on exception it receives an empty
						// message and reports "放弃失败".
						JSONObject jsonData = HttpUtils.post("https://app.example/index.php?c=need&a=order_bad", queryDic);
						message.obj = jsonData;
			        }
			        catch(Exception e){
			        	e.printStackTrace();
			        }
			        badhandler.sendMessage(message);
			    }
			}.start();
		}
	};
	
	// 等待放弃
	@SuppressLint("HandlerLeak")
	Handler badhandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			// Same fallback pattern as savehandler: a null or unparsable response becomes an error
			// with the default text.
			String msgType = "error";
			String msgData = "放弃失败";
			try{
				// 解析出返回值
				JSONObject jsonData = (JSONObject) message.obj;
				msgType = jsonData.getString("type");
				msgData = jsonData.getString("message");
			}
			catch(Exception e){
	    		e.printStackTrace();
	    	}
			
			if(msgType.equals("error")){
				Utils.showMessage(NeedOrderViewActivity.this, progressDialog, msgData);
			}
			else{
				// 显示成功
				text_status.setText("我已放弃");
				// Unlike a successful save, only the submit panel is hidden; view_order keeps its
				// current visibility.
				view_submit.setVisibility(View.GONE);

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
		
	};
	
	// 获取需求订单信息
	public JSONObject getNeedInfo(){
		// Returns null when the request throws; needhandler then fails on the first getJSONObject
		// call, skips all view updates and only dismisses the dialog.
		JSONObject jsonData = null;
		try{
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("orderid", orderid);
			jsonData = HttpUtils.post("https://app.example/index.php?c=need&a=order_view", queryDic);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return jsonData;
	}
	
	@SuppressLint("HandlerLeak")
	Handler needhandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			try{
				// 解析出返回值
				JSONObject getData = (JSONObject) message.obj;
				// Declared final because the btn_link listener below reads user_mobile and
				// user_nick from it when clicked.
				final JSONObject needInfo = getData.getJSONObject("needinfo");
				JSONObject orderinfo = getData.getJSONObject("orderinfo");
				
				String member_thumb = needInfo.get("user_thumb").toString();
		        // The tag records which URL this view wants; AsyncImageTask checks it before
		        // setting the downloaded image.
		        user_thumb.setTag(member_thumb);
		        // The default picture stays when the URL is empty or the download fails.
		        user_thumb.setImageResource(R.drawable.member_defaultthumb);
		        if(!Utils.isEmpty(member_thumb)){
		            AsyncImageTask task = new AsyncImageTask(user_thumb, member_thumb);
		            task.execute(member_thumb);
		        }
				
		        need_title.setText(needInfo.get("title").toString());
		        user_nick.setText(needInfo.get("user_nick").toString());
		        need_time.setText(needInfo.get("addtime").toString());
		        need_content.setText(needInfo.get("content").toString());
				
				// Byte.parseByte accepts only -128 to 127, so a status outside that range or not
				// numeric throws and skips the rest of this block, including the btn_link
				// listener.
				order_status = Byte.parseByte(orderinfo.get("status").toString());
				// Example: status 1 shows the submit form, 80 shows "我已放弃" with no form, 90 shows
				// "已经响应" with the filled order panel.
				if(order_status == 1)
				{
					view_submit.setVisibility(View.VISIBLE);
				}
				else
					if(order_status == 80)
					{
						text_status.setText("我已放弃");
						view_submit.setVisibility(View.GONE);
					}
					else
						if(order_status == 90)
						{
							text_status.setText("已经响应");
							view_submit.setVisibility(View.GONE);
							view_order.setVisibility(View.VISIBLE);
						}
				
				// Order fields are filled for every status, even when view_order stays hidden.
				text_price.setText(orderinfo.get("price").toString());
				text_address.setText(orderinfo.get("address").toString());
				text_content.setText(orderinfo.get("content").toString());
				
				// The listener is attached only after a successful parse, so btn_link does nothing
				// if loading failed.
				btn_link.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try{
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("friendmobile", needInfo.get("user_mobile").toString());
							bundle.putString("friendnick", needInfo.get("user_nick").toString());
							intent.putExtras(bundle);
							intent.setClass(NeedOrderViewActivity.this, MessageViewActivity.class);
							startActivity(intent);
						}
						catch(Exception e){
				    		e.printStackTrace();
				    	}
					}
				});
			}
			catch(Exception e){
	    		e.printStackTrace();
	    	}
			
			// Runs after both success and failure, so the loading dialog never stays open after
			// the first load.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
	};
	
	// 下载头像
	private final class AsyncImageTask extends AsyncTask<String, Integer, Uri> {
        /**
         * The task keeps the view and URL so onPostExecute can confirm the view still wants this
         * image.
         */
        private ImageView iv_header;
        private String imageUrl;
        public AsyncImageTask(ImageView iv_header, String imageUrl){
            this.iv_header = iv_header;
            this.imageUrl = imageUrl;
        }
        @Override
        protected Uri doInBackground(String... params) {
            Uri imageURI = null;
            try {
                // HttpUtils.getImageURI is given the cache from BaseActivity; any exception
                // becomes a null result, which onPostExecute ignores.
                imageURI = HttpUtils.getImageURI(params[0], appfilecache);
            }catch(Exception e){
                e.printStackTrace();
            }
            return imageURI;
        }

        @Override
        protected void onPostExecute(Uri result) {
            super.onPostExecute(result);
            // The image is applied only if the view's tag still equals this task's URL, so a
            // reused view never shows an outdated picture.
            if(iv_header != null && result != null && iv_header.getTag()!=null && iv_header.getTag().equals(imageUrl)){
                iv_header.setImageURI(result);
            }
        }
    }
}
