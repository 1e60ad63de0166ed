/*
 * Shows one product's details, looked up by the id in the "infoid" extra, and lets the user call
 * the seller, browse its images, open a report popup and buy it. Loading and buying each run a
 * worker thread that fetches a JSONObject and posts it in a Message to a Handler. Because those
 * Handlers are created in field initializers on the main thread, they fill the views there.
 * progressDialog is shared: onCreate and the buy button show it, and both handlers dismiss it and
 * set it to null, so the next show builds a new dialog. The product load starts from run() and is
 * guarded by isload so it happens only once.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dorneren.app.BaseActivity;
import com.dorneren.app.ProductImgBrowerActivity;
import com.dorneren.app.ProductViewImgAdapter;
import com.dorneren.app.R;
import com.dorneren.utils.AsyncImageTask;
import com.dorneren.utils.AutoHeightGridView;
import com.dorneren.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//商品详情
public class ProductViewActivity extends BaseActivity {

	private View user_product_view;					//视图层
	private TextView head_title;
	private AutoHeightGridView thumb_list;
	private TextView product_title;
	private TextView product_money;
	private ImageView product_logo;
	private TextView product_address;
	private TextView product_servicetime;
	private TextView product_range;
	private TextView product_nodename;
	private TextView product_content;
	private LinearLayout btn_product_link;			//联系按钮
    /**
     * Stays "0" when the extra is missing or empty, and is sent as "id" when loading and as
     * "productid" when buying.
     */
    private String product_id	=	"0";			//商品ID
    private Dialog progressDialog;					//进等待框
    /**
     * Cleared after the first run(), so later calls do not start another load.
     */
    private Boolean isload		=	true;				//是否首次加载
    private Spinner edit_report_type;				//选择下拉
	private LinearLayout product_report;			//举报
	private RelativeLayout btn_product_buy;			//购买
	private PopupWindow reportpopup = null;			//举报层
	private LinearLayout layout_reportpopup;		//举报视图
	private String productusermobile;				//联系手机
	
	@SuppressLint("InflateParams") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user_product_view = getLayoutInflater().inflate(R.layout.activity_product_view, null);
		setContentView(user_product_view);
		
		// The field always starts null, so the loading dialog is always shown on first creation,
		// before the views are bound.
		if(progressDialog == null){
			progressDialog = Utils.createLoadingDialog(ProductViewActivity.this);
			progressDialog.show();
		}
		initialize();                //初始化
	}

	@Override
	public void initialize() {
		super.initialize();
		
       
        Bundle extras =  this.getIntent().getExtras();
		if(extras!=null && extras.getString("infoid")!=null && !extras.getString("infoid").equals("")){
			product_id = extras.getString("infoid");
		}

		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.product_view_title);
		thumb_list = (AutoHeightGridView) findViewById(R.id.thumb_list);
		btn_product_link = (LinearLayout) findViewById(R.id.btn_product_link);
		product_title = (TextView) findViewById(R.id.product_title);
		product_money = (TextView) findViewById(R.id.product_money);
		product_address = (TextView) findViewById(R.id.product_address);
		product_servicetime = (TextView) findViewById(R.id.product_servicetime);
		product_range = (TextView) findViewById(R.id.product_range);
		product_nodename = (TextView) findViewById(R.id.product_nodename);
		product_content = (TextView) findViewById(R.id.product_content);
		product_logo = (ImageView) findViewById(R.id.product_logo);

		// 购买
		btn_product_buy = (RelativeLayout) findViewById(R.id.btn_product_buy);
		btn_product_buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A handler sets the dialog to null after dismissing it, so a second purchase tap
				// usually takes the create branch.
				if(progressDialog == null){
					progressDialog = Utils.createLoadingDialog(ProductViewActivity.this);
					progressDialog.show();
				} else{
					progressDialog.show();
				}
				// The purchase request runs off the main thread; its result reaches the UI only
				// through buyhandler.
				new Thread(){
					public void run() {
						Message message = new Message();
						message.obj = getBuyInfo();
						buyhandler.sendMessage(message);
					}
				}.start();
			}
		});

		//初始化举报层
		reportpopup = new PopupWindow(ProductViewActivity.this);
		@SuppressLint("InflateParams")
		View view_product_report = getLayoutInflater().inflate(R.layout.popup_report, null);
		layout_reportpopup = (LinearLayout) view_product_report.findViewById(R.id.layout_reportpopup);
		reportpopup.setWidth(LayoutParams.MATCH_PARENT);
		reportpopup.setHeight(LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a non-null background to close on outside touches, so an empty
		// BitmapDrawable is set.
		reportpopup.setBackgroundDrawable(new BitmapDrawable());
		reportpopup.setFocusable(true);
		reportpopup.setOutsideTouchable(true);
		reportpopup.setContentView(view_product_report);
		reportpopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		RelativeLayout reportpopup_parent = (RelativeLayout) view_product_report.findViewById(R.id.layout_reportpopup_parent);
		// The 700 is in raw pixels and is not scaled for screen density.
		reportpopup_parent.setPadding(0, 0, 0, 700);
		reportpopup_parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportpopup.dismiss();
				// Clearing the animation lets the slide-in start again on the next open.
				layout_reportpopup.clearAnimation();
			}
		});
		edit_report_type = (Spinner) reportpopup_parent.findViewById(R.id.edit_report_type);
		
		// 举报
		product_report = (LinearLayout) findViewById(R.id.product_report);
		product_report.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation starts on the content before the popup is shown, so it slides in
				// as it appears.
				layout_reportpopup.startAnimation(AnimationUtils.loadAnimation(ProductViewActivity.this, R.anim.activity_translate_in));
				reportpopup.showAtLocation(user_product_view, Gravity.BOTTOM, 0, 0);
			}
		});

	}

	
	// 加载信息接口
	public JSONObject getProductInfo() {
		try{
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("id", product_id);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	} 
	
	//处理代码
	@SuppressLint("HandlerLeak") 
	Handler producthandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				final JSONObject productData = (JSONObject)msg.obj;
				// Expects "info", "node" and "images" plus top-level "userthumb" and "mobile". A
				// missing key throws JSONException, which is caught below, so views after it stay
				// empty but the dialog is still dismissed.
				final JSONObject productInfo	=	productData.getJSONObject("info");
				final JSONObject nodeInfo	=	productData.getJSONObject("node");
				final JSONArray productImgs	=	productData.getJSONArray("images");
				
				//标题
				String text_title = productInfo.getString("title");
				product_title.setText(text_title);
				//金额
				String text_price = productInfo.getString("price");
				// The price string is shown unformatted after a yuan sign, for example "12.50"
				// becomes "￥12.50".
				product_money.setText("￥" + text_price);
				//头像
				String showthumb = productData.getString("userthumb");
				if(!Utils.isEmpty(showthumb)){
					AsyncImageTask task = new AsyncImageTask(product_logo, appfilecache, true);
					task.execute(showthumb);
				}
				//地址
				String city = productInfo.getString("city");
				String district = productInfo.getString("district");
				String street = productInfo.getString("street");
				product_address.setText("服务地点：" + city + " " + district + " " +street);
				//时间
				String text_start_time = productInfo.getString("start_time");
				String text_end_time = productInfo.getString("end_time");
				product_servicetime.setText("服务时间：" + text_start_time + " - " + text_end_time);
				//距离
				Double xnum = Double.parseDouble(productInfo.getString("xnum"));
				Double ynum = Double.parseDouble(productInfo.getString("ynum"));
				LatLng startLatlng = new LatLng(geoLat, geoLng);
				LatLng endLatlng = new LatLng(xnum, ynum);
				float range = AMapUtils.calculateLineDistance(startLatlng, endLatlng);
				// The distance is in meters, with two decimals in the default locale, for example
				// 1234.567 becomes "1234.57m".
				product_range.setText(String.format("%.2f", range) + "m");
				//节点
				String text_nodename = nodeInfo.getString("title");
				product_nodename.setText(text_nodename);
				//内容
				String text_content = productInfo.getString("content");
				product_content.setText(text_content);
				//手机
				productusermobile = productData.getString("mobile");
				// The call listener is attached only once data has loaded; ACTION_CALL dials
				// straight away and requires the CALL_PHONE permission.
				btn_product_link.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(Utils.isEmpty(productusermobile)){
							Toast.makeText(ProductViewActivity.this, "没有手机号码", Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + productusermobile));
					        startActivity(intent);
						}
					}
				});
				
				// 图片列表 
				final ArrayList<String> imageUrls = new ArrayList<String>(); 
				for (int i = 0; i < productImgs.length(); i++) {   
			        JSONObject imgdata = productImgs.getJSONObject(i);   
			        imageUrls.add(imgdata.getString("fileurl"));
			    }
				// imageUrls is never null here, so only an empty "images" array hides the grid.
				if(imageUrls == null || imageUrls.size() == 0){
					thumb_list.setVisibility(View.GONE);
				}else{
					 thumb_list.setAdapter(new ProductViewImgAdapter(ProductViewActivity.this, imageUrls));
				}
				thumb_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The position indexes imageUrls directly, which matches the order the
						// adapter was given.
						imageBrower(position, imageUrls);
					}
		        });
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			// This runs after both success and failure, so the dialog is always dismissed and
			// reset to null.
			if(progressDialog != null && progressDialog.isShowing()){
		        progressDialog.dismiss();
		        progressDialog = null;
			}
		}
	};
	
	public JSONObject getBuyInfo() {
		try{
			Map<String, String> queryDic = Utils.getBaseParams(userentity);
			queryDic.put("productid", product_id);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	} 
	
	//处理代码
	@SuppressLint("HandlerLeak") 
	Handler buyhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				final JSONObject buyData = (JSONObject)msg.obj;
				// A null result shows a generic failure message in place of the server's message.
				if (buyData == null) {
					Utils.showMessage(ProductViewActivity.this, progressDialog, "操作异常");
				} else {
					String buytype = buyData.getString("type");
					String buymsg = buyData.getString("message");
					// Only the exact type "success" closes the screen; any other type shows the
					// message and leaves the user here.
					if (buytype.equals("success")) {
						Utils.showMessage(ProductViewActivity.this, progressDialog, buymsg);
						ProductViewActivity.this.finish();
					} else {
						Utils.showMessage(ProductViewActivity.this, progressDialog, buymsg);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			if(progressDialog != null && progressDialog.isShowing()){
		        progressDialog.dismiss();
		        progressDialog = null;
			}
		}
	};
	
	/**
	 * Passes the whole URL list and the tapped index, so the browser can open at that image.
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		Intent intent = new Intent(ProductViewActivity.this, ProductImgBrowerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
	
	/**
	 * super.run() is called first; the product fetch is started only on the first call, while
	 * isload is still true.
	 */
	public void run() {
		super.run();
		if(isload){
			new Thread(){
				public void run() {
					Message message = new Message();
					message.obj = getProductInfo();
					producthandler.sendMessage(message);
				}
			}.start();
			isload = false;
		}
	}
}
