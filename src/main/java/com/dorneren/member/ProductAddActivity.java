/*
 * Collects a new skill listing: a cropped cover image, title, price with a unit, daily service
 * hours, category, service address and up to nine detail photos. It validates these fields and
 * posts them as a multipart request on a background thread. onCreate inflates the layout and calls
 * initialize, which wires every control. Picker screens report back through onActivityResult,
 * which fills the input_ and select_ fields, while run copies the address once from location
 * fields held by the base class. tempSelectThumb is shared by the grid adapter, showResult and the
 * upload: showResult keeps a placeholder "add" image as its last entry while fewer than nine
 * photos exist, and thumb_max counts only real photos. savehandler receives the server reply on
 * the main thread and either finishes the screen or restores the grid and shows the error.
 */
package com.dorneren.member;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorneren.app.BaseActivity;
import com.dorneren.app.R;
import com.dorneren.app.SelectAddressActivity;
import com.dorneren.app.SelectCategoryActivity;
import com.dorneren.photopicker.ImageLoader;
import com.dorneren.photopicker.OtherUtils;
import com.dorneren.photopicker.PhotoPickerActivity;
import com.dorneren.utils.HttpUtils;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.PictureUtil;
import com.dorneren.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ProductAddActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
	 * value must stay distinct. PICK_PHOTO starts cover selection and PICK_THUMB the crop step
	 * that follows it.
	 */
	public static final int PICK_PHOTO = 1;
	public static final int CAMERA_PHOTO = 10;
	public static final int SELECT_CATEGORY = 2;
	public static final int PICK_THUMB = 11;
	public static final int SELECT_THUMB = 20;
	public static final int SELECT_ADDRESS = 101;
	private View productaddview;//主视图
	//头部分控件
	private TextView head_title;//头部分主标题
	
	private LinearLayout btn_select_category;//选择帮助类别按钮
	private  TextView text_select_category;//显示已选择类别
	private LinearLayout btn_select_address;//选择服务地址按钮
	private  TextView text_select_address;//显示服务地址
	
	private  ImageView img_thumb;//技能服务缩略图
	private EditText edit_title;//技能标题
	private EditText edit_price;//技能价格
	private Spinner edit_unit;  //单位
	
	private EditText edit_start_time; //服务开始时间
	private EditText edit_end_time; //服务结束时间
	private EditText edit_content; //技能服务详情
	private Button btn_product_save; //保存按钮
	/**
	 * Filled in initialize; the list order is the order of the spinner entries.
	 */
	private List<String> unitarray = new ArrayList<String>();//单位数据
	/**
	 * Paths shown in the thumbnail grid. After showResult it may end with the placeholder icon
	 * path, so its size can be one more than thumb_max.
	 */
	private ArrayList<String> tempSelectThumb = new ArrayList<String>();
	/**
	 * Number of real detail photos, recomputed by showResult. It is also the grid index of the
	 * placeholder cell, which is why an item click at this index opens the picker popup.
	 */
	private int thumb_max = 0;
	private ArrayAdapter<String> adapter;
	private ThumbGridAdapter thumbadapter;
	private GridView thumbgridview;
	/**
	 * Matches the first spinner entry and is overwritten by onItemSelected; it is sent as the unit
	 * parameter.
	 */
	private String input_unit = "次";//默认单位
	private PopupWindow thumbselectpop = null;
	private LinearLayout layout_popup;
	/**
	 * Created lazily by tpd_init and shared by both time fields; timeselecttype tells its callback
	 * which field to fill.
	 */
	private TimePickerDialog tpd = null;
	private String timeselecttype = "start";
	private Dialog progressDialog;//加载进度
	/*输入项*/
	private String input_title;
	/**
	 * Path of the cropped cover image, set from the PICK_THUMB result; saving is refused while it
	 * is empty.
	 */
	private String input_thumb;
	private String input_content;
	/**
	 * Category id from SELECT_CATEGORY; it stays null until chosen and must pass Utils.isUInt
	 * before saving.
	 */
	private String input_category;
	private String input_price;
	private String input_start_time;
	private String input_end_time;
	/**
	 * Set in initialize to a third of the screen width minus 4dp. For example, a 1080px screen at
	 * 3x density gives (1080 - 12) / 3 = 356px per cell.
	 */
	private int mColumnWidth; // 缩略图的宽度，高度和宽度相同
	private static final int MAX_THUMB_NUM = 9;//最大9图
	  
	/**
	 * Camera output file created by photo; its path is added to the grid when CAMERA_PHOTO returns
	 * OK.
	 */
	private File mTmpFile;
	
	/**
	 * Stays true until run copies the located address once, so later location updates don't
	 * overwrite an address the user picked.
	 */
	private Boolean isload = true;//判断缓存地址是否已经导入
	private String select_provincename = null;
	private String select_cityname = null;
	private String select_districtname = null;
	private String select_streetname = null;
	private String select_address = null;
	/**
	 * Sent as xnum and ynum; both stay 0.0 until the location callback or the address picker sets
	 * them.
	 */
	private Double select_geoLat = 0.00D;
	private Double select_geoLng = 0.00D;

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public void initialize() {
		super.initialize();
		//验证是否登录,否则转跳至登录页
		checklogin();
		//图片大小自适应
		int screenWidth = OtherUtils.getWidthInPx(getApplicationContext());
		// Three equal columns; the 4dp accounts for grid spacing, and the result is also used as
		// the square image size in the adapter.
		mColumnWidth = (screenWidth - OtherUtils.dip2px(getApplicationContext(), 4)) / 3;
		//头部分控件
		head_title = (TextView)findViewById(R.id.head_title);
		head_title.setText(R.string.member_mypublish_skill);
		//底部分控件
		text_select_category = (TextView)findViewById(R.id.text_select_category);//已选定服务类别
		
		text_select_address = (TextView)findViewById(R.id.text_select_address);//已选定服务地址

		img_thumb = (ImageView)findViewById(R.id.img_thumb);//技能服务缩略图
		// The cover uses single-pick mode with the camera shown and a maximum of 1. The result
		// returns as PICK_PHOTO and then goes through the crop screen.
		img_thumb.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductAddActivity.this,PhotoPickerActivity.class);
				intent.putExtra("is_show_camera", true);//拍照
				intent.putExtra("select_mode", PhotoPickerActivity.MODE_SINGLE);
				intent.putExtra("max_num", 1);
				startActivityForResult(intent, PICK_PHOTO);
			}
			
		});
		edit_title = (EditText)findViewById(R.id.edit_title);
		edit_price = (EditText)findViewById(R.id.edit_price);
		edit_start_time = (EditText)findViewById(R.id.edit_start_time);//服务开始时间
		// With no key listener the field can't be typed into, so it changes only through the time
		// picker; the defaults 9:00 and 18:00 are sent if untouched.
		edit_start_time.setKeyListener(null);//设置不可以手动编辑
		edit_start_time.setText("9:00");
		edit_start_time.setOnClickListener(new OnClickListener(){//服务时间
			@Override
			public void onClick(View v) {
				// Must be set before show, because the callback built in tpd_init reads it when a
				// time is chosen.
				timeselecttype = "start";//初始化时间选择类型
				//显示时间选择点
				if(tpd == null){
					tpd_init();
				}
				tpd.show();
			}
			
		});
		
		edit_end_time = (EditText)findViewById(R.id.edit_end_time);//服务结束时间
		edit_end_time.setKeyListener(null);//设置不可以手动编辑
		edit_end_time.setText("18:00");
		edit_end_time.setOnClickListener(new OnClickListener(){//服务时间
			@Override
			public void onClick(View v) {
				timeselecttype = "end";//初始化时间选择类型
				//显示时间选择点
				if(tpd == null){
					tpd_init();
				}
				tpd.show();
			}
			
		});
		
		edit_content = (EditText)findViewById(R.id.edit_content);
		// The phone input type brings up a numeric keypad; the price format is still checked by
		// Utils.isUDecmal on save.
		edit_price.setInputType(InputType.TYPE_CLASS_PHONE);//限制只能输入数字和句点符
		//头部按钮
		btn_history = (ImageView)findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				tempSelectThumb.clear();//清空缩略图数据
				finish();
			}
		});
		btn_select_category = (LinearLayout) findViewById(R.id.btn_select_category);
		btn_select_category.setOnClickListener(new OnClickListener(){//选择帮助类别
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProductAddActivity.this, SelectCategoryActivity.class);
				startActivityForResult(intent, SELECT_CATEGORY);
			}
			
		});
		
		btn_select_address = (LinearLayout) findViewById(R.id.btn_select_address);
		btn_select_address.setOnClickListener(new OnClickListener(){//选择服务地址
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ProductAddActivity.this, SelectAddressActivity.class);
				startActivityForResult(intent, SELECT_ADDRESS);
			}
			
		});
		
		btn_product_save = (Button)findViewById(R.id.btn_product_save);
		btn_product_save.setOnClickListener(click_save); //保存按钮
		
		//--缩略图处理--
		//初始化照片状态
		thumbselectpop=new PopupWindow(this);
		View popupthumbview = getLayoutInflater().inflate(R.layout.popup_thumb, null);
		layout_popup = (LinearLayout) popupthumbview.findViewById(R.id.layout_popup);
		//设置popup宽高
		thumbselectpop.setWidth(LayoutParams.MATCH_PARENT);
		thumbselectpop.setHeight(LayoutParams.WRAP_CONTENT);
		// A non-null background together with focusable and outside-touchable lets a touch outside
		// the popup dismiss it.
		thumbselectpop.setBackgroundDrawable(new BitmapDrawable());
		thumbselectpop.setFocusable(true);  
        thumbselectpop.setOutsideTouchable(true);  
        thumbselectpop.setContentView(popupthumbview);  	
		
        // 初始化popup内部的控件
        RelativeLayout popup_parent = (RelativeLayout)popupthumbview.findViewById(R.id.layout_popup_parent);
        Button btn_camera = (Button) popup_parent.findViewById(R.id.btn_popupwindows_camera);
  		Button btn_photo = (Button) popup_parent.findViewById(R.id.btn_popupwindows_photo);
  		Button btn_cancel = (Button) popup_parent.findViewById(R.id.btn_popupwindows_cancel);
        
  		// Tapping the area around the buttons dismisses the popup; clearAnimation resets the
  		// slide-in started by the grid click.
  		popup_parent.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				// 隐藏窗口
  				thumbselectpop.dismiss();
  				layout_popup.clearAnimation();
  			}
          }); 
        
  		btn_camera.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				// Both the camera and gallery buttons refuse once nine real photos exist; the
  				// placeholder never counts toward thumb_max.
  				if(thumb_max == MAX_THUMB_NUM){
  					Toast.makeText(getApplicationContext(), R.string.msg_maxi_capacity, Toast.LENGTH_SHORT).show();
  				}else{
  					photo();
  				}
  				// 隐藏窗口
  				thumbselectpop.dismiss();
  				layout_popup.clearAnimation();
  			}
          });
  		
  		btn_photo.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				//判断缩略图最多仅能9张
  				if(thumb_max == MAX_THUMB_NUM){
					Toast.makeText(getApplicationContext(), R.string.msg_maxi_capacity, Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(ProductAddActivity.this,PhotoPickerActivity.class);
	  				intent.putExtra("is_show_camera", false);//不显示拍照
	  				intent.putExtra("select_mode", PhotoPickerActivity.MODE_MULTI);
	  				// The picker is limited to the remaining slots. For example, with 6 photos it
	  				// allows 3 more, so the total can't pass nine.
	  				intent.putExtra("max_num", MAX_THUMB_NUM - thumb_max);//设置最大最大数量
	  				startActivityForResult(intent, SELECT_THUMB);
	  				//设置左右切换效果
	  				overridePendingTransition(R.anim.activity_translate_in,R.anim.activity_translate_out);
	  				// 隐藏窗口
	  				thumbselectpop.dismiss();
	  				layout_popup.clearAnimation();
				}
  			}
          });  		       
  		 		
  		btn_cancel.setOnClickListener(new OnClickListener() {
  			public void onClick(View v) {
  				// 隐藏窗口
  				thumbselectpop.dismiss();
  				layout_popup.clearAnimation();
  			}
          }); 		
  		
  		
		//--缩略图处理--
		// gridview中显示图片
		thumbgridview = (GridView) findViewById(R.id.thumbgridview);
		thumbgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// showResult runs before setAdapter: it adds the placeholder and, on this first call,
		// creates thumbadapter, so the adapter set here is non-null.
		showResult(tempSelectThumb);
		thumbgridview.setAdapter(thumbadapter);
		thumbgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				LogUtils.d("thumbgridview", "tempSelectThumb.size:"+tempSelectThumb.size());
				LogUtils.d("thumbgridview", "item click index:"+i);
				//匹配最后一个，打开添加缩略图
				if(i == thumb_max){
					LogUtils.i("ddddddd", "----------");
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard so it doesn't cover the popup, which is anchored at the
					// bottom of productaddview.
					imm.hideSoftInputFromWindow(
							edit_content.getWindowToken(), 0);
					
					layout_popup.startAnimation(AnimationUtils.loadAnimation(
								ProductAddActivity.this,R.anim.activity_translate_in));
					//选择照片
					thumbselectpop.showAtLocation(productaddview, Gravity.BOTTOM, 0, 0);
					
				} 
			}
		});
		
		//--单位初始化--
		edit_unit = (Spinner)findViewById(R.id.edit_unit);
		//初始化
		unitarray.add("次");
		unitarray.add("小时");
		unitarray.add("天");
		unitarray.add("月");
		unitarray.add("季");
		unitarray.add("年");
		unitarray.add("%");
		// Items use the app's spinner layout, and the dropdown uses the platform layout.
		adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,unitarray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		edit_unit.setAdapter(adapter);
		edit_unit.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				// The unit is read back from the adapter by position, so it is always one of the
				// unitarray strings.
				input_unit = adapter.getItem(position);
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				parent.setVisibility(View.VISIBLE);
			}});
		
		
		 edit_unit.setOnTouchListener(new View.OnTouchListener() {

			  @Override
			  public boolean onTouch(View v, MotionEvent event) {
			    // Returning false leaves the touch to the spinner, so it still opens its dropdown.
			    return false;
			  }

			 });
		 edit_unit.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			 @Override
			 public void onFocusChange(View v, boolean hasFocus) {
			  
			 }});
		
	}
	
	/**
	 * Builds the shared 24-hour TimePickerDialog, starting at the current local time. The dialog
	 * is created once, so its initial time is the time of the first tap.
	 */
	void tpd_init(){
		// 时间选择后回调
		 OnTimeSetListener otsl = new OnTimeSetListener(){

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String timeval = hourOfDay+":";
				// Minutes are zero-padded but hours are not, giving values such as 9:05 or 18:30.
				if(minute < 10){
					timeval += "0"+minute;
				}else{
					timeval += minute;
				}
				//赋值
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

		 //创建时间选择框
		 tpd = new TimePickerDialog(
		         this,
		         otsl,
		         hourOfDay,minute,
		         true);
	}
	//发布按钮
	OnClickListener click_save = new OnClickListener() {
		// The loading dialog is created on the first save and reused afterwards; every validation
		// failure passes it to Utils.showMessage.
		public void onClick(View v) {
			if (progressDialog == null){
				progressDialog = Utils.createLoadingDialog(ProductAddActivity.this);
				progressDialog.show();
            }else{
            	progressDialog.show();
            }
			LogUtils.d("add", input_unit);
			//验证输入
			input_title = edit_title.getText().toString().trim();
			input_price = edit_price.getText().toString().trim();
			input_start_time = edit_start_time.getText().toString().trim();
			input_end_time = edit_end_time.getText().toString().trim();
			input_content = edit_content.getText().toString().trim();//详情
			
			// Checks run in this order and only the first failure is reported, so nothing is sent
			// until every field passes.
			if(Utils.isEmpty(input_thumb)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入技能缩略图");
			}else if(Utils.isEmpty(input_title)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入技能描述标题");
			}
			else if(!Utils.isUDecmal(input_price)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入技能服务价格");
			}else if(Utils.isEmpty(input_start_time)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入服务开始时间");
			}else if(Utils.isEmpty(input_end_time)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入服务结束时间");
			}else if(!Utils.isUInt(input_category)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请选择服务类别");
			}else if(Utils.isEmpty(input_content)){
				Utils.showMessage(ProductAddActivity.this, progressDialog,"请输入技能服务详情");
			}
			else{
				
				//execute network
				// The upload works on its own copy, so the grid's list is only changed on the main thread.
				final ArrayList<String> uploadThumbs = new ArrayList<String>(tempSelectThumb);
				new Thread(){
					public void run() {
						Message message = new Message();
						try{
							// Base parameters come from userentity. The address entries can still
							// be null if neither the location callback nor the address picker set
							// them.
							Map<String, String> queryDic = Utils.getBaseParams(userentity);
							queryDic.put("title", input_title);//商品标题
							queryDic.put("price", input_price);//商品价格
							queryDic.put("unit", input_unit);//技能单位
							queryDic.put("start_time", input_start_time);//开始服务时间
							queryDic.put("end_time", input_end_time);//结束服务时间
							queryDic.put("categoryid", input_category);
							//--提交地址入库--
							queryDic.put("province",select_provincename);
							queryDic.put("city",select_cityname);
							queryDic.put("district",select_districtname);
							queryDic.put("street",select_streetname);
							queryDic.put("address",select_address);
							// Double.toString, so unset coordinates go out as 0.0.
							queryDic.put("xnum",select_geoLat.toString());
							queryDic.put("ynum",select_geoLng.toString());
							queryDic.put("content", input_content);
							// 提交文件
							Map<String, File> files = new HashMap<String, File>();
							//--上传缩略图--
							
							//移除添加图片的空白icon
							String selectfilename = appfilecache.getPath() + "/product_addpic_icon.jpg";
							// The placeholder path must leave the list before upload, or the blank
							// icon would be sent as a product image. The grid's list keeps it.
							uploadThumbs.remove(selectfilename);
							//--技能描述缩略图---
							String thumb_filename ="skill_thumb.jpg";
							// The cover is re-encoded at JPEG quality 100 under a fixed name in
							// the cache directory, so each save overwrites the previous file.
							File thumb_file = new File(appfilecache, thumb_filename);
							BufferedOutputStream thumb_bos = new BufferedOutputStream(
									new FileOutputStream(thumb_file));
							Bitmap thumb_pressbm = PictureUtil.getSmallBitmap(input_thumb);
							thumb_pressbm.compress(Bitmap.CompressFormat.JPEG, 100,
									thumb_bos);
							thumb_bos.flush();
							thumb_bos.close();
							files.put(thumb_filename, thumb_file);
							//--技能介绍缩略图--
							String filename;
							int productindex = 1;
							// Detail photos are numbered from 1 and encoded at quality 80.
							// productindex advances even when an image fails, so names keep their
							// list positions; if the third image fails, skill_img_3 is absent.
							for(String filepath : uploadThumbs){
								try {
									filename = "skill_img_"+productindex+".jpg";
									File file = new File(appfilecache, filename);
									BufferedOutputStream bos = new BufferedOutputStream(
											new FileOutputStream(file));
									Bitmap pressbm = PictureUtil.getSmallBitmap(filepath);
									pressbm.compress(Bitmap.CompressFormat.JPEG, 80,
											bos);
									bos.flush();
									bos.close();
									files.put(filename, file);
									System.out.println(file.getAbsolutePath());
								} catch (Exception e) {
									e.printStackTrace();
								}
								productindex++;
							}
							
							// 发送请求
							String requesturl = "https://app.skillmarket.example/index.php?c=product&a=user_product_add";
							
							// Each file is sent under its map key, the generated file name.
							JSONObject saveInfo = HttpUtils.post(requesturl, queryDic,files);
							message.obj = saveInfo;
						}catch(Exception e){
							e.printStackTrace();
						}
						// Sent in every case, so the handler always runs after a save attempt.
						savehandler.sendMessage(message);
					} 
				}.start();
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler savehandler =new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// These defaults are used when obj is null or lacks the type or message keys.
			String msgType = "error";
			String msgData = "发布失败！";
			try{
				JSONObject pushData = (JSONObject)msg.obj;
				msgType = pushData.getString("type");
				msgData = pushData.getString("message");
			}catch(Exception e){
				e.printStackTrace();
			}
			// Any type other than "error" is treated as success.
			if(msgType.equals("error")){
				//恢复添加图片的空白icon
				showResult(tempSelectThumb);
				//显示失败信息
				Utils.showMessage(ProductAddActivity.this, progressDialog,msgData);
			}else{//成功
				tempSelectThumb.clear();
				ProductAddActivity.this.finish();
			}
	     }
    };
    
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because the thumbnail popup is shown anchored to this root view.
		productaddview=getLayoutInflater().inflate(R.layout.activity_product_add, null);
        setContentView(productaddview);
		
		// Must follow setContentView, because initialize looks up views in this layout.
		initialize();
		
		//统计模块--请求
		new Thread(){
			public void run() {
				try{
					//获取当前打开的页面--开始
					Map<String, String> queryDic = Utils.getBaseParams(userentity);
					queryDic.put("android_id", userentity.getDeviceId());
					queryDic.put("android_manufacturer", userentity.getManufacturer());
					queryDic.put("android_model", userentity.getModel());
					queryDic.put("viewpage", "ProductAddActivity");
					queryDic.put("querystring", "");
					// 发送请求
					String requesturl = "https://app.skillmarket.example/index.php?c=stat&a=page";
					@SuppressWarnings("unused")
					JSONObject putjson = HttpUtils.post(requesturl, queryDic);
				}catch(Exception e){
					e.printStackTrace();
				}			
			}; 
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_PHOTO){//从相册选择服务缩略图
			if (resultCode == RESULT_OK) {
				try {
					ArrayList<String> result = data.getStringArrayListExtra("picker_result");
					// Only the first returned path is used; it is sent to the crop screen, whose
					// result returns as PICK_THUMB.
					if(result.size() > 0){
						if(!Utils.isEmpty(result.get(0))){
							LogUtils.d("thumb", result.get(0));
							//跳转缩略图编辑页
							Intent intent = new Intent();
							intent.setClass(ProductAddActivity.this, ProductThumbActivity.class);
							intent.putExtra("thumbpath", result.get(0));
							startActivityForResult(intent, PICK_THUMB);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(requestCode == PICK_THUMB){//返回缩略图裁剪
			// This branch checks for returned data rather than resultCode and accepts only a
			// non-empty crop_image path.
			if (data != null) {
				String infourl = data.getStringExtra("crop_image");
	        	try{
	        		LogUtils.d("product_thumb","返回："+infourl);
	        		if(!Utils.isEmpty(infourl)){
	        			input_thumb = infourl;
	        			// input_thumb is set even if the preview can't be decoded; the preview is
	        			// skipped when createBitmap returns null.
	        			Bitmap bitmap = createBitmap(input_thumb);
	        			if (bitmap != null) {
	        				img_thumb.setImageBitmap(bitmap);
	        			}	
	        		}
	        	}catch(Exception e){
	        		e.printStackTrace();
                }  				
			}
		}else if(requestCode == SELECT_CATEGORY && !"0".equals(data.getStringExtra("infoid"))){//当选择界面关闭时
			String infoid = data.getStringExtra("infoid");
			String infodata = data.getStringExtra("infodata");
			input_category = infoid;
			text_select_category.setText(infodata);
		}else if(requestCode == SELECT_ADDRESS){
			// Missing extras default to 0, and an address is accepted only when both coordinates
			// are positive.
			Double return_geoLat = data.getDoubleExtra("geoLat", 0);
			Double return_geoLng = data.getDoubleExtra("geoLng", 0);
			//系统地址选择存在
			if(return_geoLat > 0 && return_geoLng > 0){
				select_provincename = data.getStringExtra("provincename");
				select_cityname = data.getStringExtra("cityname");
				select_districtname = data.getStringExtra("districtname");
				select_streetname = data.getStringExtra("streetname");
				select_address = data.getStringExtra("address");
				String poititle = data.getStringExtra("poititle");
			
				select_geoLat = return_geoLat;
				select_geoLng = return_geoLng;
				//服务地址针对省进行简要显示
				String txt_select_address = select_address.replace(select_provincename, "");
				txt_select_address += " "+poititle;
				//提交内容
				select_address += " "+poititle;
				text_select_address.setText(txt_select_address);
			}
		}
		else if(requestCode == CAMERA_PHOTO){
			// A camera photo is added only while fewer than nine photos exist and the capture
			// returned OK.
			if(thumb_max < MAX_THUMB_NUM && resultCode == RESULT_OK){
				if (resultCode == RESULT_OK) {
					if (mTmpFile != null) {
						tempSelectThumb.add(mTmpFile.getAbsolutePath());
						showResult(tempSelectThumb);
					}
				} else {
					if (mTmpFile != null && mTmpFile.exists()) {
						mTmpFile.delete();
					}
				}		
			}
			
		}else if (requestCode == SELECT_THUMB) {
			//判断最大图片数量是否已满
			if(thumb_max < MAX_THUMB_NUM){
				if (resultCode == RESULT_OK) {
					ArrayList<String> result = data
							.getStringArrayListExtra("picker_result");
					for (String picpath : result) {
						tempSelectThumb.add(picpath);
					}
					showResult(tempSelectThumb);
				}
			}
		}
	}
	/**
	 * 从本地文件加载图片，宽度超过2000时缩小一半
	 */

	private Bitmap createBitmap(String filename) {
		// Returns null when filename is null or an IOException occurs; otherwise it decodes the
		// file at full sample size.
		Bitmap bitmap = null;
		if (filename != null) {
			// set memory
			BitmapFactory.Options opt = new BitmapFactory.Options();
			//压缩图片,1代表不压缩
			opt.inSampleSize = 1;
			// 这个属性设置为true,意味着decode只作边框检查,大小等信息不作任何返回
			opt.inJustDecodeBounds = false; 
			// 这个属性允许临时的Bitmap能够被再一次压缩像素开销
			opt.inPurgeable = true; 
			// 设置是否在bitmap里存储像素材 ，当为true 时bitmap能够通过一个共享的临时buffer
			// 分配空间来获取像素存储地址
			opt.inInputShareable = true; 
			// bitmap是否抖动。这个属性是针对bitmap的色彩模式比视频显示硬件模式丰富时采用的策略（一般都是如此）
			opt.inDither = false; 
			opt.inPurgeable = true; // 这个属性允许临时的Bitmap能够被再一次压缩像素开销
			
				//本地资源
			FileInputStream fis = null;
				try {
					fis = new FileInputStream(filename);
					Bitmap smallbitmap =  BitmapFactory.decodeFileDescriptor(fis.getFD(), null,opt);
					// Images wider than 2000px are halved and the full-size bitmap is recycled;
					// for example, 3000x4000 becomes 1500x2000.
					if(smallbitmap.getWidth() > 2000){
						bitmap = Utils.zoomBitmap(smallbitmap, smallbitmap.getWidth()/2, smallbitmap.getHeight()/2);
						smallbitmap.recycle();
					}else{
						bitmap = smallbitmap;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					// The stream is closed whether or not decoding succeeded.
					try {
						if(fis != null){
							fis.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
		return bitmap;
	}
	
    //首次导入当前地址数据
 	@Override
 	public void run() {
 		super.run();
		// 定位失败时还没有地址，等下一次定位再填
		if(address == null || provincename == null){
			return;
		}
 		//匹配地址初始化设置
		if(isload){
			select_provincename = provincename;
			select_cityname = cityname;
			select_districtname = districtname;
			select_streetname = streetname;
			select_address = address;
			select_geoLat = geoLat;
			select_geoLng = geoLng;
			//服务地址针对省进行简要显示
			String txt_select_address = address.replace(select_provincename, "");
			text_select_address.setText(txt_select_address);
			LogUtils.d("change", "x:"+select_geoLat+",y:"+select_geoLng);
			isload = false;
		}
 		 
 	}
 	
 	
 	public void photo() {
 		// Checks that a camera app can handle the intent before creating the output file.
 		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 		
 		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
 			mTmpFile = OtherUtils.createFile(getApplicationContext());
 			// The photo is written to mTmpFile through this file URI, so onActivityResult reads
 			// the path from mTmpFile rather than from the returned intent.
 			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
            startActivityForResult(cameraIntent, CAMERA_PHOTO);
 		} else {
 			Toast.makeText(getApplicationContext(), R.string.msg_no_camera, Toast.LENGTH_SHORT).show();
 		}
 	}
 	
 	private void showResult(ArrayList<String> paths) {
 		//移除添加图片的空白icon
		String selectfilename = appfilecache.getPath() + "/product_addpic_icon.jpg";
		// Removing the placeholder first and re-adding it after counting keeps exactly one
		// placeholder, always in the last position.
		tempSelectThumb.remove(selectfilename);
 		//统计画廊个数
 		thumb_max = tempSelectThumb.size();
 		if(tempSelectThumb.size() < MAX_THUMB_NUM){
 			//复制空icon
 			Utils.saveBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused), selectfilename);
 			tempSelectThumb.add(selectfilename);
 		}
 		// The adapter is created once; later calls point it at the same list and refresh the grid.
 		if(thumbadapter == null){
 			thumbadapter = new ThumbGridAdapter(tempSelectThumb);
 			thumbgridview.setAdapter(thumbadapter);
 		}else{
 			thumbadapter.setPathList(tempSelectThumb);
 			thumbadapter.notifyDataSetChanged();
 	    }
 	}
 	
 	/**
 	 * 画廊数据适配器
 	 */
 	private class ThumbGridAdapter extends BaseAdapter {
 		/**
 		 * Holds the list that is passed in, not a copy, so changes to tempSelectThumb appear after
 		 * notifyDataSetChanged.
 		 */
 		private List<String> pathList;

 		public ThumbGridAdapter(List<String> listUrls) {
 			pathList = listUrls;
 		}

 		public int getCount() {
 			return pathList.size();
 		}

 		public String getItem(int position) {
 			return pathList.get(position);
 		}
 		
 		public void setPathList(List<String> pathList) {
 			this.pathList = pathList;
 		}

 		public long getItemId(int position) {
 			return position;
 		}

 		@SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
 			LogUtils.d("thumb_view", "总数："+tempSelectThumb.size());
 			LogUtils.d("thumb_view", "索引："+position);
			LogUtils.d("thumb_view", "索引："+position);
			LogUtils.d("thumb_view", "路径："+getItem(position));
 			ImageView imageView;
 			// New cells are inflated once and keep their ImageView in the tag; recycled cells
 			// reuse it.
 			if (convertView == null) {
 				convertView = getLayoutInflater().inflate(
 						R.layout.thumb_select_item, null);
 				imageView = (ImageView) convertView.findViewById(R.id.thumb_select_item);
 				convertView.setTag(imageView);
 			} else {
 				imageView = (ImageView) convertView.getTag();
 			}
 			
 			//加载图片
 			ImageLoader.getInstance().display(getItem(position), imageView, mColumnWidth, mColumnWidth); // 这边可以选择动态设置宽和高
 			return convertView;
 		}
 	}

}
